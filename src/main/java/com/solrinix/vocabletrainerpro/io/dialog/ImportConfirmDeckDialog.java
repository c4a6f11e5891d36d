/*
 * Confirms and runs the import of parsed rows into a newly created deck. onCreate takes the rows,
 * the extended-format flag and the deck name from the owning file chooser. The start button
 * launches a worker thread and then closes this dialog. The thread writes through a VocableStore
 * and reports back through three Handlers: one advances the progress bar, one is the target for
 * posted result code, and one shows the success or error alert. The first two rows may be used as
 * the deck's language settings instead of as entries.
 */
package com.solrinix.vocabletrainerpro.io.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.SpecialDeckActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.io.FileDialogDeck;

import java.util.ArrayList;
import java.util.List;

public class ImportConfirmDeckDialog extends Dialog{
	/**
	 * Parsed file rows; each array's length decides how the row is stored. The list stays empty
	 * when the owner is not a FileDialogDeck.
	 */
	private List<String[]> rows;
	private Button startButton;
	private ProgressDialog progressDialog;
	private Activity ownerActivity;
	private boolean includeExtended = false;
	private String deckName;
	/**
	 * These Handlers are built when the dialog is constructed, so they bind to the constructing
	 * thread's looper. The worker thread only posts to them and never touches views itself.
	 */
	protected Handler dismissHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			dismiss();
		}
	};
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each message adds one step. The bar's maximum is the row count, and one step is
			// spent once the store opens.
			progressDialog.setProgress(progressDialog.getProgress()+1);
		}
	};
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The alert appears only while the progress dialog is still showing. If the progress
			// dialog was already closed, no result is shown.
			if(progressDialog.isShowing()){
				if(progressDialog != null) progressDialog.dismiss();
				Bundle b = msg.getData();
				AlertDialog alertDialog = new AlertDialog.Builder(ownerActivity).create();
				if(b.getBoolean("success", false)){
					alertDialog.setTitle(R.string.success);
				}
				else{
					alertDialog.setTitle(R.string.error);
				}
				// The message is followed by the owner's target path, so the owner must be a
				// FileDialogDeck for this cast.
				alertDialog.setMessage(b.getString("msg")+ ((FileDialogDeck) ownerActivity).getTargetPath());
				alertDialog.setButton(ownerActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
	};

	private void initViews(){

		((TextView) findViewById(R.id.numbvocabulepairstoimport)).setText(this.rows.size() + " " + ownerActivity.getString(R.string.import_vocabl_pairs_txt));
		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {	
				// Order matters here: the progress dialog is shown on the owner activity first, so
				// it stays visible after this dialog is dismissed.
				startImport();							
				dismiss();
			}
		});
	}

	private void startImport(){
		progressDialog = new ProgressDialog(ownerActivity);
		progressDialog.setTitle(R.string.importing_title);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(rows.size());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		new Thread(new Runnable(){
			private VocableStore store;
			public void run(){

				try {
					// The store is opened on the worker thread. Any exception from here on leads
					// to the error alert.
					store = new VocableStore(ownerActivity);
					store.open();
					progressHandler.post(new Runnable(){
						public void run() {			
							progressHandler.sendEmptyMessage(1);					
						}
					});	
					// The first two rows may name the deck's languages; if either is known, both are skipped
					String[] firstRow = rows.get(0);
					// A file of one row has no second row to compare.
					String[] secondRow = rows.size() > 1 ? rows.get(1) : new String[] {""};
					// A first-row cell matching a name in languages fills the foreign pair, and a
					// second-row cell matching an entry in languageCodes fills the native pair. A
					// match on either side sets offset to 2, so both rows are skipped. An empty
					// row list makes rows.get(0) throw and ends in the error alert.
					String[] foreignLanguageMatch = null;
					String[] nativeLanguageMatch = null;
					int offset = 0;
					for(String s : VocableTrainerApplication.languages){
						if(s.equalsIgnoreCase(firstRow[0])){
							offset = 2;
							foreignLanguageMatch = firstRow;
							break;
						}
					}
					for(String s: VocableTrainerApplication.languageCodes){
						if(s.equalsIgnoreCase(secondRow[0])){
							offset = 2;
							nativeLanguageMatch = secondRow;
							break;
						}
					}
					// A side with no match falls back to a placeholder pair, so insertDeck always
					// receives four values.
					if (foreignLanguageMatch == null){
						foreignLanguageMatch = new String[]{"Empty", "Empty"};
					}
					if(nativeLanguageMatch== null){
						nativeLanguageMatch = new String[]{"NONE","NONE"};
					}
					// The deck is created before any entry so that every insert can carry its id.
					Long deckId = store.insertDeck(deckName, foreignLanguageMatch[0], foreignLanguageMatch[1],nativeLanguageMatch[0], nativeLanguageMatch[1]);
					for (int i = offset; i < rows.size(); i++) {
						String[] row = rows.get(i);
						// Two cells always import with third value "1" and the rounded current
						// time. Three or four cells import only in extended format, and any other
						// length is skipped without a progress step.
						if(row.length == 2){
							store.insertVocable(row[0], row[1], "1", deckId, SpecialDeckActivity.roundTimestamp(System.currentTimeMillis()));
							progressHandler.post(new Runnable(){
								public void run() {			
									progressHandler.sendEmptyMessage(1);					
								}
							});	
						}
						else if( row.length == 3){
							if(includeExtended){
								row = replaceNewlines(row);
								store.insertVocable(row[0], row[1], row[2], deckId, SpecialDeckActivity.roundTimestamp(System.currentTimeMillis()));
								progressHandler.post(new Runnable(){
									public void run() {			
										progressHandler.sendEmptyMessage(1);					
									}
								});	
							}
						}
						else if(row.length == 4){
							if(includeExtended){
								row = replaceNewlines(row);
								// An unparsable fourth cell leaves the date at 0 instead of
								// failing the import. For example, "abc" stores 0, while "12345"
								// stores 12345.
								long date = 0;
								try{
									date = Long.valueOf(row[3]);
								}
								catch(Exception e){}
								// A third value of "0" is stored as "1".
								if(row[2].equals("0")){
									row[2] = "1";
								}
								store.insertVocable(row[0], row[1], row[2],deckId,date);
								progressHandler.post(new Runnable(){
									public void run() {			
										progressHandler.sendEmptyMessage(1);					
									}
								});	
							}
						}										
					}				

					store.close();

					// The success result is built on the UI thread inside the posted runnable,
					// then handed straight to resultHandler rather than sent as a message.
					dismissHandler.post(new Runnable(){
						public void run() {	
							Bundle b = new Bundle();
							b.putString("msg", ownerActivity.getString(R.string.import_done_msg));
							b.putBoolean("success", true);
							Message m = new Message();
							m.setData(b);
							resultHandler.handleMessage(m);						
						}
					});
				} 
				catch (Exception e) {	
					// The error text is the error string, then the exception's message, then the
					// target path.
					dismissHandler.post(new Runnable(){ 
						public void run() {		
							store.close();
							Bundle b = new Bundle();
							b.putString("msg", ownerActivity.getString(R.string.error) + e.getMessage());
							b.putBoolean("success", false);
							Message m = new Message();
							m.setData(b);
							resultHandler.handleMessage(m);						
						}
					});			
				}
			}

			// Turns the "&B6182" marker back into line breaks
			private String[] replaceNewlines(String[] row) {
				// Edits the row in place and returns the same array; cells without the marker stay
				// as they are.
				int index = 0;
				for(String cell : row){
					if(cell.contains("&B6182")){
						row[index] = cell.replace("&B6182", "\n");
					}
					index++;
				}
				return row;
			}
		}).start();	
	}

	public ImportConfirmDeckDialog(Activity ownerActivity) {
		super(ownerActivity);
		this.ownerActivity = ownerActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rows = new ArrayList<String[]>();
		// Without a FileDialogDeck owner, the rows stay empty, the flag stays false and the deck
		// name stays null.
		if (ownerActivity instanceof FileDialogDeck) {
			FileDialogDeck parent = (FileDialogDeck) ownerActivity;
			rows = parent.getDeckRows();
			includeExtended = parent.isDeckFormat();
			deckName = parent.getDeckName();
		}
		// The layout must be set before initViews, which finds its views in it.
		setContentView(R.layout.import_csv_confirm);
		initViews();
	}
}
