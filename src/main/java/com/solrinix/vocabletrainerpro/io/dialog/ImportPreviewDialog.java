/*
 * Confirms and runs the import of parsed rows into the currently selected deck. onCreate takes the
 * rows and the extended-format flag from an owning FileDialog. The start button opens a progress
 * dialog, launches a worker thread and then closes this dialog. The worker inserts each row
 * through a VocableStore under VocableTrainerApplication.currentDeckId and reports progress and
 * the result through Handlers built with the dialog. Unlike the deck dialog, no rows are treated
 * as language headers.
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
import com.solrinix.vocabletrainerpro.io.FileDialog;

import java.util.ArrayList;
import java.util.List;

public class ImportPreviewDialog extends Dialog{
	private List<String[]> rows;
	private Button startButton;
	private ProgressDialog progressDialog;
	private Activity ownerActivity;
	private boolean includeExtended = false;
	/**
	 * These Handlers are created with the dialog, so they run on the constructing thread. The
	 * worker thread never touches views directly.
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
			// One step per message, against a maximum of rows.size(); opening the store uses up
			// one step.
			progressDialog.setProgress(progressDialog.getProgress()+1);
		}
	};
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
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
				// The path is appended only when the owner is a FileDialog; otherwise nothing is
				// added.
				alertDialog.setMessage(b.getString("msg")+ (ownerActivity instanceof FileDialog ? ((FileDialog) ownerActivity).getSelectedPath() : ""));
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
				// The progress dialog belongs to the owner activity, so dismissing this dialog
				// afterwards leaves it on screen.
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
					store = new VocableStore(ownerActivity);
					store.open();
					progressHandler.post(new Runnable(){
						public void run() {			
							progressHandler.sendEmptyMessage(1);					
						}
					});	

					// Rows are imported from index 0. Each row goes to the deck that currentDeckId
					// names when that row is written.
					for (int i = 0; i < rows.size(); i++) {
						String[] row = rows.get(i);
						// Two cells store third value "1" with the rounded current time.
						if(row.length == 2){
							store.insertVocable(row[0], row[1], "1", VocableTrainerApplication.currentDeckId, SpecialDeckActivity.roundTimestamp(System.currentTimeMillis()));
							progressHandler.post(new Runnable(){
								public void run() {			
									progressHandler.sendEmptyMessage(1);					
								}
							});	
						}
						else if( row.length == 3){
							if(includeExtended){
								// Three cells use the unrounded current time, unlike the two-cell
								// case.
								store.insertVocable(row[0], row[1], row[2], VocableTrainerApplication.currentDeckId, System.currentTimeMillis());
								progressHandler.post(new Runnable(){
									public void run() {			
										progressHandler.sendEmptyMessage(1);					
									}
								});	
							}
						}
						else if(row.length == 4){
							if(includeExtended){
								// A non-numeric fourth cell throws here, which ends the loop and
								// leads to the error alert. Rows before it have already been
								// passed to the store.
								store.insertVocable(row[0], row[1], row[2], VocableTrainerApplication.currentDeckId, Long.parseLong(row[3]));
								progressHandler.post(new Runnable(){
									public void run() {			
										progressHandler.sendEmptyMessage(1);					
									}
								});	
							}
						}										
					}				

					store.close();

					// Success reporting runs on the UI thread and calls resultHandler directly
					// with the built message.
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
					dismissHandler.post(new Runnable(){ 
						public void run() {		
							// The error path closes the store on the UI thread and shows the error
							// string followed by the exception message.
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
		}).start();	
	}

	public ImportPreviewDialog(Activity ownerActivity) {
		super(ownerActivity);
		this.ownerActivity = ownerActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rows = new ArrayList<String[]>();
		if (ownerActivity instanceof FileDialog) {
			FileDialog parent = (FileDialog) ownerActivity;
			rows = parent.getRows();
			// Three- and four-cell rows are imported only when the owner reports this flag.
			includeExtended = parent.isLvtImported();
		}
		// The layout is set before initViews, which looks up its views in it.
		setContentView(R.layout.import_csv_confirm);
		initViews();
	}
}
