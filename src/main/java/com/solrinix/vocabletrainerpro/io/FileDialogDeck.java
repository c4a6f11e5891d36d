/*
 * Lets the user browse external storage for deck files, and then either import a chosen file or
 * export the current deck to a file. Browsing keeps itemPaths and listData in the same row order,
 * so a click at a position maps to a path; folder clicks descend, and the back key climbs back to
 * the storage root. Import runs on a background thread that detects the charset, parses rows into
 * deckRows and sets deckName, then posts to importHandler. That handler closes progress dialog 4
 * and opens ImportConfirmDeckDialog or the format hint dialog 6. Export shows progress dialog 2
 * and writes the current deck on a thread, in a format chosen by the typed file name;
 * exportResultHandler then shows dialog 1, whose OK finishes the activity.
 */
package com.solrinix.vocabletrainerpro.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.mozilla.universalchardet.UniversalDetector;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.io.dialog.ImportConfirmDeckDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class FileDialogDeck extends ListActivity {

    /**
     * Root of external storage, captured once when the class loads; listing falls back to it, and
     * the back key stops here.
     */
    private static final String storageRoot = Environment
	    .getExternalStorageDirectory().getAbsolutePath();

    /**
     * Static result state shared by the handlers and onCreateDialog; dialogs 1 and 3 read
     * dialogTitle and dialogMessage when they are built.
     */
    protected static int	resultMessageRes;
    protected static String	dialogTitle	= "";
    protected static String	dialogMessage	= "";
    protected static boolean importSucceeded	= false;

    private Button newButton;
    private Button importButton;
    private Button cancelButton;
    
    private LinearLayout importLayout, exportLayout;
    private EditText fileNameEdit;
    private TextView pathView;
    private InputMethodManager inputMethodManager;
    private ArrayList<HashMap<String, Object>> listData;
    private String deckName;
    private QuickAction quickAction;

    protected String fileExtension;
    
    /**
     * Path of each list row, by position, with the storage-root and "../" shortcuts first when
     * they are shown, then folders, then files.
     */
    private List<String> itemPaths	= null;
    private String currentDir	= storageRoot;
    private String parentPath;
    /**
     * Taken from the SELECTION_MODE extra; 1 shows the import panel and enables the quick action
     * on file clicks, 0 shows the export panel.
     */
    private int	selectionMode	= 0;
    /**
     * Maps a folder path to the row clicked in it, so that going back up can scroll to that row
     * again.
     */
    private HashMap<String, Integer> scrollPositions	= new HashMap<String, Integer>();
    private File selectedFile;
    /**
     * Rows of the last import, exposed through getDeckRows; an empty list until an import has
     * parsed a file.
     */
    private List<String[]> deckRows	= new ArrayList<String[]>();
    private List<String[]> loadedRows;
    /**
     * Separator used when writing csv, txt and lvtdeck exports; import chooses its separator from
     * the file content instead.
     */
    private char separator	= '\t';

    protected FilenameFilter extensionFilter = new FilenameFilter() {

	// Only the text after the last dot is tested. "Verbs.CSV" and a dotless folder such as "Music"
	// are kept, while "notes.pdf" is dropped.
	public boolean accept(File dir, String filename) {
	    boolean result = true;
	    int startIndex = filename.lastIndexOf(".");
	    if (startIndex >= 0) {
		String fileExtension = filename.substring(startIndex + 1);
		if (!fileExtension.equalsIgnoreCase("txt")
			&& !fileExtension.equalsIgnoreCase("csv")
			&& !fileExtension.equalsIgnoreCase("lvtdeck")
			&& !fileExtension.equalsIgnoreCase("xls")) {
		    result = false;
		}
	    }
	    return result;
	}
    };

    /**
     * Set to the selected file's path just before each import starts.
     */
    private String targetPath = null;
    /**
     * Set to true by lvtdeck and xls imports; txt and csv imports leave it as it is.
     */
    private boolean deckFormat	= false;

    /**
     * Import task, run on a separate thread
     */
    protected Runnable importTask	= null;

    /**
     * Handler that reports the import result of the import thread
     */
    protected Handler importHandler;

    /**
     * Handler that shows the import result dialog
     */
    protected Handler importResultHandler = new Handler() {

	// Turns the success flag into resultMessageRes and importSucceeded, stores the message and
	// shows dialog 3 once import progress dialog 4 is closed.
	@Override
        public void handleMessage(Message msg) {

	    dismissDialog(4);
	    Bundle b = msg.getData();
	    boolean success = b.getBoolean("success", false);
	    resultMessageRes = (success) ? R.string.success : R.string.error;
	    importSucceeded = success;
	    dialogMessage = b.getString("msg");
	    showDialog(3); // Result Dialog
	}
    };

    protected Runnable exportTask = null;
    protected Handler exportResultHandler = new Handler() {

	// Takes title and message from the bundle, drops progress dialog 2 and shows result dialog 1.
	@Override

	public void handleMessage(Message msg) {
	    // Setup errors in onCreate come here before dialog 2 was ever shown.
	    removeDialog(2);
	    // Dialog 1 is built from the static title and message, so they must be set before
	    // showDialog(1).
	    Bundle b = msg.getData();
	    dialogTitle = b.getString("title");
	    dialogMessage = b.getString("msg");
	    showDialog(1); // Result Dialog
	}
    };

    /**
     * Shows the export panel and pre-fills a suggested file name.
     */
    private void showExportPanel(View view) {
	exportLayout.setVisibility(View.VISIBLE);
	importLayout.setVisibility(View.GONE);

	// At startup this runs before openDirectory, so the suggestion is checked against storageRoot;
	// listDirectory replaces the name later if it already exists in the folder shown.
	fileNameEdit.setText(suggestFileName());

    }

    private void importDeck(final String path, final char separator) {

	// Built before the thread starts; runs off the UI thread and hands every outcome to
	// importHandler through post.
	importTask	= new Runnable() {

		    public void run() {
			int startIndex, startIndexlastSlash;
			try {
			    // detect characterset of file
			    InputStreamReader inreader;
			    // Feeds the file in chunks of up to 4096 bytes to UniversalDetector until it
			    // reports done or the file ends; when no charset is found, UTF-8 is used.
			    byte[] buf	= new byte[4096];
			    FileInputStream fis = new FileInputStream(path);
			    UniversalDetector detector = new UniversalDetector(null);
			    int len;
			    while ((len = fis.read(buf)) > 0) {
				if (detector.isDone()) {
				    break;
				}
				detector.handleData(buf, 0, len);
			    }
			    detector.dataEnd();
			    String charset = detector.getDetectedCharset();
			    if (charset == null) {
				charset = "UTF-8";
			    }
			    detector.reset();
			    fis.close();

			    // parse the file
			    inreader = new InputStreamReader(new FileInputStream(
				    path), Charset.forName(charset));
			    // The first pass uses the CSVReader default separator, a comma. Other formats
			    // re-read the file when the first cell of the first row holds their separator.
			    CSVReader reader	= new CSVReader(inreader);
			    loadedRows = reader.readAll();

			    String stringArrayDeck[];
			    reader.close();
			    // For example, the line "house\tHaus" has no comma, so the first pass gives one
			    // cell, "house\tHaus"; that cell contains a tab, so the file is re-read and yields
			    // ["house", "Haus"].
			    deckRows = loadedRows;
			    // Backup decks use the lvtdeck file extension
			    if (path.toLowerCase().endsWith("lvtdeck")) {

				// Each re-read needs a fresh reader, because the first one has already been
				// consumed and closed.
				inreader = new InputStreamReader(new FileInputStream(
					path), Charset.forName(charset));
				deckFormat	= true;

				// the first row is required
				stringArrayDeck = deckRows.get(0);
				if (stringArrayDeck == null) {
				    throw new NullPointerException();
				}

				// parse tab delimited
				if (stringArrayDeck[0].contains("\t")) {
				    reader = new CSVReader(inreader, '\t');
				    deckRows = reader.readAll();
				    reader.close();
				}

			    }
			    // plain text deck
			    else if (path.toLowerCase().endsWith("txt")) {
				inreader = new InputStreamReader(new FileInputStream(
					path), Charset.forName(charset));
				
				// the first row is required
				stringArrayDeck = deckRows.get(0);
				if (stringArrayDeck == null) {
				    throw new NullPointerException();
				}
				// parse tab delimited
				if (stringArrayDeck[0].contains("\t")) {
				    reader = new CSVReader(inreader, '\t');
				    deckRows = reader.readAll();
				    reader.close();
				}
				
				stringArrayDeck = deckRows.get(0);
				// A txt deck must have exactly two columns in its first row. "a\tb\tc" gives
				// three, so the NullPointerException routes it to the format hint.
				if (stringArrayDeck.length < 2 || stringArrayDeck.length > 2) {
				    throw new NullPointerException();
				}
				
			    }
			    // If it is an old MS Excel file
			    else if (path.toLowerCase().endsWith("xls")) {
				// Only the first sheet is read, with Cp1252 text encoding, and the sheet's column
				// count fixes the shape of every row. Two columns get level "1" and date "0",
				// three get date "0", and four or more keep the first four. Sheets with fewer than
				// two columns add no rows.
				deckRows = new ArrayList<String[]>();
				deckFormat = true;
			        WorkbookSettings ws=new WorkbookSettings();
				ws.setEncoding("Cp1252");
				Workbook wb=Workbook.getWorkbook(new File(path), ws);
				Sheet sheet=wb.getSheet(0);
				int rows=sheet.getRows();
				int columns=sheet.getColumns();
				for(int i=0;i<rows;i++){
				if(columns==2){
				String word = sheet.getCell(0, i).getContents();
				String translation =sheet.getCell(1, i).getContents();
				
				String[] temp = {word, translation, "1", "0"};

				deckRows.add(temp);
				}
				else if(columns==3){
				    String word = sheet.getCell(0, i).getContents();
				    String translation =sheet.getCell(1, i).getContents();
				    String level = sheet.getCell(2, i).getContents();
				    
				    String[] temp = {word, translation, level, "0"};
				    deckRows.add(temp);
				}
				else if(columns>=4){
				    String word = sheet.getCell(0, i).getContents();
				    String translation =sheet.getCell(1, i).getContents();
				    String level = sheet.getCell(2, i).getContents();
				    String date = sheet.getCell(3, i).getContents();
				    String[] temp = {word, translation, level, date};
				    deckRows.add(temp);
				    }
				}
				wb.close();
			    }

			    // any other file, e.g. csv
			    else {

				// Semicolons are checked before tabs, so a first cell containing both is split on
				// semicolons.
				inreader = new InputStreamReader(new FileInputStream(
					path), Charset.forName(charset));
				
				// the first row is required
				stringArrayDeck = deckRows.get(0);
				if (stringArrayDeck == null) {
				    throw new NullPointerException();
				}
				
				// parse semicolon delimited
				if (stringArrayDeck[0].contains(";")) {
				    reader = new CSVReader(inreader, ';');
				    deckRows = reader.readAll();
				    reader.close();
				}
				else if (stringArrayDeck[0].contains("\t")) {
				    reader = new CSVReader(inreader, '\t');
				    deckRows = reader.readAll();
				    reader.close();
				}
				
				
				stringArrayDeck = deckRows.get(0);
				// As for txt, the first row must end up with exactly two columns.
				if (stringArrayDeck.length < 2 || stringArrayDeck.length > 2) {
				    throw new NullPointerException();
				}

				
			    }

			    inreader.close();

			    // determine the deckname

			    startIndex = path.lastIndexOf(".");
			    startIndexlastSlash = path.lastIndexOf("/");

			    if (startIndex >= 0) {
				deckName = path.substring(startIndexlastSlash + 1, startIndex);
			    }

			    // post runs the result on the thread that created importHandler; the runnable then
			    // calls handleMessage directly instead of sending the message.
			    importHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putBoolean("success", true);
				    Message m = new Message();
				    m.setData(b);
				    importHandler.handleMessage(m);
				}
			    });


			} catch (final FileNotFoundException e) {
			    importHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg", e.getMessage());
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    importHandler.handleMessage(m);
				}
			    });
			} catch (final IOException | IllegalArgumentException e) {
			    importHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg", e.getMessage());
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    importHandler.handleMessage(m);
				}
			    });
			} catch (final NullPointerException | IndexOutOfBoundsException e) {
			    importHandler.post(new Runnable() {

				public void run() {

				    Bundle b = new Bundle();
				    b.putString("msg", getString(R.string.import_csv_deck_hint));
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    importHandler.handleMessage(m);
				}
			    });
			}

			catch (final jxl.read.biff.BiffException e) {
			    importHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg", e.getMessage());
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    importHandler.handleMessage(m);
				}
			    });
			}

		    }
		};

	// Created on the calling UI thread and assigned before the thread starts, so the task finds it
	// when it posts its result.
	importHandler	= new Handler() {

		    public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Only the success flag is read here. Every failure ends in the deck-format hint
			// dialog 6, whatever its message, and a success opens ImportConfirmDeckDialog.
			boolean success = b.getBoolean("success", false);

			if (success) {
			    dismissDialog(4);
			    
			    // The confirm dialog is handed this activity, whose accessors expose deckRows,
			    // deckName, deckFormat and targetPath.
			    new ImportConfirmDeckDialog(FileDialogDeck.this).show();
			    
			}

			else {

			    dismissDialog(4); 
			    showDialog(6);  // hint on the expected deck format
			}

		    }
		};

	importSucceeded	= false; // reset the import result
	new Thread(importTask).start();
	// This runs on the UI thread before any posted result can run there, so dialog 4 is already
	// showing when the handler dismisses it.
	showDialog(4); // progress dialog during the import

    }

    private void addListEntry(String key, int image) {
	// "key" is the row label and "image" a drawable resource; the SimpleAdapter binds them to
	// fdrowtext and fdrowimage.
	HashMap<String, Object> item = new HashMap<String, Object>();
	item.put("key", key);
	item.put("image", image);

	listData.add(item);
    }

    /**
     * Shows the import panel.
     */
    private void showImportPanel(View view) {
	exportLayout.setVisibility(View.GONE);
	importLayout.setVisibility(View.VISIBLE);
    }

    private void openDirectory(String filePath) {
	// A shorter path means going up. The row saved for parentPath, the folder being returned to,
	// is restored after listing. For example, clicking row 5 in /sdcard saves 5 there, and the
	// back key from /sdcard/Decks scrolls /sdcard to row 5.
	boolean upOneLevel	= filePath.length() < currentDir.length();
	Integer lastPosition	= scrollPositions.get(parentPath);
	listDirectory(filePath);
	if (lastPosition != null && upOneLevel)
	    getListView().setSelection(lastPosition);
    }

    /**
     * Reads contents of passed path into list view objects
     */
    private void listDirectory(String filePath) {
	currentDir	= filePath;
	List<String> item = new ArrayList<String>();
	itemPaths	= new ArrayList<String>();
	listData	= new ArrayList<HashMap<String, Object>>();
	File file = new File(currentDir);
	File list[] = file.listFiles(extensionFilter);

	// listFiles returns null for an unreadable or missing folder; the listing then falls back to
	// storageRoot, and a second null shows the grant-access toast.
	if (list == null) {
	    currentDir = storageRoot;
	    file	= new File(currentDir);
	    list	= file.listFiles(extensionFilter);
	}
	pathView.setText(getText(R.string.location) + ": " + currentDir);
	// Outside the root, the first two rows are shortcuts to the root and to the parent folder;
	// parentPath also drives the back key.
	if (!currentDir.equals(storageRoot)) {
	    item.add(storageRoot);
	    addListEntry(storageRoot, R.drawable.folder);
	    itemPaths.add(storageRoot);
	    item.add("../");
	    addListEntry("../", R.drawable.folder);
	    itemPaths.add(file.getParent());
	    parentPath = file.getParent();

	}

	// Case-insensitive maps sort names ignoring case, with folders listed before files. Two names
	// that differ only in case share one key, and the later one is kept.
	TreeMap<String, String> dirMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	TreeMap<String, String> fileMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	TreeMap<String, String> dirPathMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	TreeMap<String, String> filePathMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	if (list != null) {
	    for (File loadedFile : list) {
		if (loadedFile.isDirectory()) {
		    String dirName = loadedFile.getName();
		    dirMap.put(dirName, dirName);
		    dirPathMap.put(dirName, loadedFile.getPath());
		} else {
		    fileMap.put(loadedFile.getName(), loadedFile.getName());
		    filePathMap.put(loadedFile.getName(), loadedFile.getPath());
		}
	    }
	} else {
	    VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice),
		    getString(R.string.dialog_message_grant_access),
		    1, getApplicationContext());
	}

	item.addAll(dirMap.tailMap("").values());
	item.addAll(fileMap.tailMap("").values());
	itemPaths.addAll(dirPathMap.tailMap("").values());
	itemPaths.addAll(filePathMap.tailMap("").values());

	// The adapter wraps listData, which is filled below, after the adapter exists, in the same
	// order as itemPaths.
	SimpleAdapter fileList = new SimpleAdapter(this, listData, R.layout.file_dialog_row, new String[] {
	    "key", "image"}, new int[] {R.id.fdrowtext, R.id.fdrowimage});
	for (String dir : dirMap.tailMap("").values()) {
	    addListEntry(dir, R.drawable.folder);
	}

	for (String file2 : fileMap.tailMap("").values()) {
	    addListEntry(file2, R.drawable.file);
	}

	fileList.notifyDataSetChanged();
	setListAdapter(fileList);
	// A suggested or typed name that already stands in this folder gives way to a free one.
	if (exportLayout.getVisibility() == View.VISIBLE && fileNameEdit.getText().length() > 0
		&& new File(currentDir, fileNameEdit.getText().toString()).exists()) {
	    fileNameEdit.setText(suggestFileName());
	}

    }

    /**
     * Reads the deck selected by VocableTrainerApplication.currentDeckId on a background thread.
     * The extension of filePath picks the format, compared with case, so "deck.XLS" is written as
     * two-column text.
     */
    private void exportDeck(final String filePath) {

	exportTask	= new Runnable() {

		    public void run() {
			try {
			    VocableStore store	= new VocableStore(
				    getApplicationContext());
			    store.open();

			    Cursor cDeck	= store
				    .getDeck(VocableTrainerApplication.currentDeckId.longValue());
			    cDeck.moveToFirst();

			    String deckName	= cDeck.getString(cDeck
				    .getColumnIndex("name"));

			    String lang1	= cDeck.getString(cDeck
				    .getColumnIndex("Lang1"));
			    String lang2	= cDeck.getString(cDeck
				    .getColumnIndex("Lang2"));
			    String trans1	= cDeck.getString(cDeck
				    .getColumnIndex("Trans1"));
			    String trans2	= cDeck.getString(cDeck
				    .getColumnIndex("Trans2"));
		    
			    Cursor cVocables	= store
				    .getVocablesByDeck(VocableTrainerApplication.currentDeckId);
			    cVocables.moveToFirst();
			    // lvtdeck writes two header rows with languages and transcriptions, then four
			    // columns per vocable. Newlines in words become a fixed marker text, so each
			    // vocable stays on one line.
			    if (filePath.endsWith(".lvtdeck")) {
			    CSVWriter writer;
			    writer	= new CSVWriter(new FileWriter(filePath),
				    separator);
			    writer.writeNext(new String[] {lang1, lang2});
			    writer.writeNext(new String[] {trans1, trans2});
			    while (!cVocables.isAfterLast()) {
				String word1, word2, idBox, date;
				word1	= cVocables.getString(cVocables
					.getColumnIndex("Word1"))
					.replace("\n", "&B6182");
				word2	= cVocables.getString(cVocables
					.getColumnIndex("Word2"))
					.replace("\n", "&B6182");
				idBox	= cVocables
					.getString(cVocables
						.getColumnIndex("idBox"));
				date = cVocables.getString(cVocables.getColumnIndex("date"));
				writer.writeNext(new String[] {word1, word2, idBox, date});
				cVocables.moveToNext();
			    }
			    writer.close();
			    }
			    
			    else if (filePath.endsWith(".xls")){
				    // The sheet is named after the deck; rows 0 and 1 hold the headers without
				    // wrapping, and vocables start at row 2 with a wrapping format.
				    WritableWorkbook workbook=Workbook.createWorkbook(new File(filePath));
				       WritableSheet sheet=workbook.createSheet(deckName, 0);
			
				       WritableCellFormat format= new WritableCellFormat();
				       format.setWrap(true);
				        
				       sheet.addCell(new Label(0,0,lang1));
				       sheet.addCell(new Label(1,0,lang2));
				       sheet.addCell(new Label(0,1,trans1));
				       sheet.addCell(new Label(1,1,trans2));

			   
				       // The end bound is count plus one, inclusive, so the loop runs once per
				       // vocable; with 3 vocables it fills rows 2, 3 and 4, and with none it
				       // writes no rows.
				       for(int row=2;row<=cVocables.getCount()+1;row++){
	//Word1
				   String w1=cVocables.getString(cVocables.getColumnIndex("Word1"));
				   Label word1=new Label(0,row,w1, format);
	//Word2
				   String w2=cVocables.getString(cVocables.getColumnIndex("Word2"));
				   Label word2=new Label(1,row,w2, format);
	//Level
				   String lvl=cVocables.getString(cVocables.getColumnIndex("idBox"));
				   Label level= new Label(2,row,lvl,format);
	//Date			   
				   String dateString= cVocables.getString(cVocables.getColumnIndex("date"));
				   Label date = new Label(3,row,dateString,format);
				   
	//Write Row
				   sheet.addCell(word1);
				   sheet.addCell(word2);
				   sheet.addCell(level);
				   sheet.addCell(date);
				   
					cVocables.moveToNext();
				       } 

				       
					workbook.write();
					workbook.close();
			    }
			    else {
				// Other names get two columns only: level and date are dropped, and newlines
				// become two spaces.
				CSVWriter writer;
				writer	= new CSVWriter(new FileWriter(filePath),
					separator);
				writer.writeNext(new String[] {lang1, lang2});
				writer.writeNext(new String[] {trans1, trans2});
				while (!cVocables.isAfterLast()) {
				    String word1, word2;
				    word1	= cVocables.getString(cVocables
					    .getColumnIndex("Word1"))
					    .replace("\n", "  ");
				    word2	= cVocables.getString(cVocables
					    .getColumnIndex("Word2"))
					    .replace("\n", "  ");
				    writer.writeNext(new String[] {word1, word2});
				    cVocables.moveToNext();
				}
				writer.close();
			    }
			    cVocables.close();
			    cDeck.close();
			    store.close();
			    // The success message includes the full path written, for the result dialog.
			    exportResultHandler.post(new Runnable() {
				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg",
					    getString(R.string.export_finished_msg)
						    + "\n" + filePath);
				    b.putString("title", getString(R.string.success));
				    b.putBoolean("success", true);
				    Message m = new Message();
				    m.setData(b);
				    exportResultHandler.handleMessage(m);

				}

			    });

			} catch (final IOException e) {
			    exportResultHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg", e.getMessage());
				    b.putString("title", getString(R.string.error));
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    exportResultHandler.handleMessage(m);
				}
			    });
			}

			catch (final NullPointerException e) {
			    exportResultHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg",
					    getString(R.string.dialog_message_emptyvocablelist));
				    b.putString("title", getString(R.string.error));
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    exportResultHandler.handleMessage(m);
				}

			    });

			}

			catch(Exception e){
			    exportResultHandler.post(new Runnable() {

				public void run() {
				    Bundle b = new Bundle();
				    b.putString("msg",
					    getString(R.string.dialog_message_error));
				    b.putString("title", getString(R.string.error));
				    b.putBoolean("success", false);
				    Message m = new Message();
				    m.setData(b);
				    exportResultHandler.handleMessage(m);
				}

			    });

			    
			}
		    }

		};

	// The progress dialog is shown before the thread starts; exportResultHandler removes it again.
	showDialog(2);
	new Thread(exportTask).start();

    }

    public String getTargetPath() {
	return targetPath;
    }

    /**
     * Sets the passed string as the target path
     */
    public void setTargetPath(String targetPath) {
	this.targetPath	= targetPath;
    }

    /**
     * Holds the rows of the last parse; before any import it is an empty list.
     */
    public List<String[]> getDeckRows() {
	return deckRows;
    }

    public boolean isDeckFormat() {
	return deckFormat;
    }

    /**
     * Suggests a file name for the current deck that does not yet exist
     * in the folder shown.
     */
    protected String suggestFileName() {
	// Reads the deck name from the store on the calling thread and also overwrites the deckName
	// field.
	String fileNameSuggestion = storageRoot;

	FilenameFilter extFilter = new FilenameFilter() {

	    // Only names whose last extension equals fileExtension, ignoring case, count as taken;
	    // folders are not excluded.
	    public boolean accept(File dir, String filename) {
		boolean result = false;
		int startIndex = filename.lastIndexOf(".");
		if (startIndex >= 0) {
		    String extension = filename.substring(startIndex + 1);
		    result = extension.equalsIgnoreCase(FileDialogDeck.this.fileExtension);
		}
		return result;
	    }
	};
	// list returns null when the folder cannot be read. The loop below then throws
	// NullPointerException, which shows the grant-access notice and returns an empty suggestion.
	String[] fileNames = new File(currentDir).list(extFilter);
	
	VocableStore helper = new VocableStore(getApplicationContext());
	helper.open();
	Cursor deckCursor = helper.getDeck(VocableTrainerApplication.currentDeckId.longValue());
	deckCursor.moveToFirst();
	deckName = deckCursor.getString(deckCursor.getColumnIndex("name"));
	
	deckCursor.close();
	helper.close();
	
	try
	{
	    
	    boolean fnfound = false;
	    // Tries deckName.ext, then deckName.1.ext, deckName.2.ext and so on, until no file in the
	    // folder shown matches ignoring case. For example, with "Verbs.csv" and "verbs.1.csv"
	    // present the result is "Verbs.2.csv".
	    for (int i = 0; ;) {
		fileNameSuggestion = deckName + ((i > 0) ? "." + String.valueOf(i) : "") + "."
			+ fileExtension;
		fnfound = false;
		for (int j = 0; j < fileNames.length; j++) {
		    if (fileNames[j].equalsIgnoreCase(fileNameSuggestion)) {
			fnfound = true;
			break;
		    }
		}
		if (fnfound) {
		    i++;
		} else {
		    break;
		}
	    }
	} catch (NullPointerException np)
	{
		VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice),
			    getString(R.string.dialog_message_grant_access),
			    1, getApplicationContext());
		fileNameSuggestion ="";
		
	}
	return fileNameSuggestion;
    }

    public String getDeckName() { 
	return deckName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Result code 0 is RESULT_CANCELED, so leaving without success reports a cancel.
	setResult(0, getIntent());
	setContentView(R.layout.file_dialog_main);
	
	try{
	// FILE_MODE picks the extension and the export separator: 0 xls, 1 lvtdeck with tab, 2 txt
	// with tab, 3 csv with semicolon, and 4, the default, csv with tab. Mode 0 keeps the tab from
	// the field, and other values leave fileExtension unset.
	int mode = getIntent().getIntExtra("FILE_MODE", 4);

	switch (mode) {
	case 0:
	    this.fileExtension	= "xls";

	    break;

	case 1:
	    this.fileExtension	= "lvtdeck";
	    this.separator	= '\t';
	    break;
	case 2:
	    this.fileExtension	= "txt";
	    this.separator	= '\t';
	    break;
	case 3:
	    this.fileExtension	= "csv";
	    this.separator	= ';';
	    break;
	case 4:
	    this.fileExtension	= "csv";
	    this.separator	= '\t';
	    break;
	}
	pathView = (TextView) findViewById(R.id.path);
	fileNameEdit = (EditText) findViewById(R.id.fdEditTextFile);
	inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	importButton = (Button) findViewById(R.id.fdButtonImport);
	// The import button is hidden below; the quick action on a file row starts the same import.
	importButton.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		if (selectedFile != null) {
		    setTargetPath(selectedFile.getPath());
		    importDeck(selectedFile.getPath(), separator);
		}

	    }
	});
	importButton.setVisibility(View.GONE);

	ActionItem importItem = new ActionItem();
	importItem.setTitle(getString(R.string.importt));
	importItem.setIcon(getResources().getDrawable(R.drawable.import_export));

	// The single action item has position 0, which the listener checks.
	quickAction	= new QuickAction(this);
	quickAction.addActionItem(importItem);
	quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

	    public void onItemClick(QuickAction source, int pos, int actionId) {

		if (pos == 0) {
		    if (selectedFile != null) {
			setTargetPath(selectedFile.getPath());
			importDeck(selectedFile.getPath(), separator);
		    }
		}
	    }
	});

	cancelButton = (Button) findViewById(R.id.fdButtonCancel);
	cancelButton.setVisibility(View.GONE);
	newButton = (Button) findViewById(R.id.fdButtonNew);
	newButton.setVisibility(View.GONE);
	importLayout = (LinearLayout) findViewById(R.id.fdLinearLayoutImport);
	exportLayout = (LinearLayout) findViewById(R.id.fdLinearLayoutExport);
	// Values other than 0 and 1 leave both panels as the layout defines them.
	selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
	if (selectionMode == 1) {
	    showImportPanel(null);
	} else if (selectionMode == 0) {
	    showExportPanel(null);
	}

	Button exportButton = (Button) findViewById(R.id.fdButtonExport);
	exportButton.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		// The name is taken as typed, so its extension decides the export format in exportDeck.
		if (fileNameEdit.getText().length() > 0) {
		    exportDeck(currentDir + "/" + fileNameEdit.getText());
		}
	    }
	});

	// An optional START_PATH opens that folder, with the storage root as the fallback.
	String startPath = getIntent().getStringExtra("START_PATH");

	if (startPath != null) {
	    openDirectory(startPath);
	} else {
	    openDirectory(storageRoot);
	}
    }
    catch (Exception e){
	// Any setup failure is shown through result dialog 1, with the empty-vocable-list message, and
	// OK then finishes the activity.
	exportResultHandler.post(new Runnable() {

	    public void run() {
		Bundle b = new Bundle();
		b.putString("msg",
			getString(R.string.dialog_message_emptyvocablelist));
		b.putString("title", getString(R.string.error));
		b.putBoolean("success", false);
		Message m = new Message();
		m.setData(b);
		exportResultHandler.handleMessage(m);
	    }

	});

    }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dlg = null;
	ProgressDialog dialog;

	switch (id) {
	case 1: // Dialog that displays result of exporting the deck
	    dlg = new AlertDialog.Builder(this)
		    .setTitle(dialogTitle)
		    .setMessage(dialogMessage)
		    .setPositiveButton(getString(android.R.string.ok),
			    new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				    dismissDialog(1);
				    finish();

				}
			    }).create();
	    break;
	case 2:
	    dialog	= new ProgressDialog(this);
	    dialog.setTitle(R.string.exporting_title);
	    dialog.setMessage(getString(R.string.exporting));
	    // Touches outside the progress dialog do not close it while a task runs.
	    dialog.setCanceledOnTouchOutside(false);
	    dlg	= dialog;
	    break;
	case 3: // Show result dialog after file import
	    dlg = new AlertDialog.Builder(this)
		    .setTitle(dialogTitle)
		    .setMessage(dialogMessage)
		    .setPositiveButton(getString(android.R.string.ok),
			    new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				    dismissDialog(1);
				    if (!importSucceeded) {

				    }
				}
			    }).create();
	    break;
	case 4:
	    dialog	= new ProgressDialog(this);
	    dialog.setTitle(R.string.importing_title);
	    dialog.setMessage(getString(R.string.importing));
	    dialog.setCanceledOnTouchOutside(false);
	    dlg	= dialog;
	    break;

	case 6:
	    dlg = new AlertDialog.Builder(this)
		    .setTitle(getString(R.string.dialog_title_error))
		    .setMessage(getString(R.string.import_csv_deck_hint))
		    .setPositiveButton(getString(android.R.string.ok),
			    new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
					int which) {
				    dialog.dismiss();

				}
			    }).create();
	    break;

	}

	return dlg;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean result = false;
	// Back goes up to parentPath until the storage root is reached; there the default handling
	// applies, which closes the activity.
	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    if (!currentDir.equals(storageRoot)) {
		openDirectory(parentPath);
		result	= true;
	    } else {
		result	= super.onKeyDown(keyCode, event);
	    }
	} else {
	    result	= super.onKeyDown(keyCode, event);
	}
	return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

	// The position indexes itemPaths, which matches the order of listData rows.
	final File file = new File(itemPaths.get(position));
	if (file.isDirectory()) {
	    if (file.canRead()) {
		// Saves the clicked row under the current folder, so that coming back up restores it.
		scrollPositions.put(currentDir, position);
		openDirectory(itemPaths.get(position));
	    } else {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.voc_trainer)
			.setTitle(
				"[" + file.getName() + "] "
					+ getText(R.string.cant_read_folder))
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

				    public void onClick(DialogInterface dialog,
					    int which) {
					dialog.dismiss();
				    }
				}).show();
	    }
	} else {
	    // In import mode the quick action is anchored at the clicked row; in export mode a click
	    // only records the file.
	    selectedFile = file;
	    if (selectionMode == 1) {
		quickAction.show(v);
	    }
	}
    }

}
