/*
 * Lets the user browse external storage and either export the current deck's vocables to a
 * delimited file or parse a chosen .txt, .csv or .lvt file for import. onCreate reads FILE_MODE to
 * pick the extension and delimiter and SELECTION_MODE to pick the panel, then loadDirectory fills
 * the list with sorted folders and matching files, keeping itemPaths index-aligned with the list
 * rows. Export and import each do their file work on a new thread and report back by posting to a
 * Handler made on the UI thread. That handler swaps the progress dialog for a result dialog or,
 * after a successful parse, an ImportPreviewDialog. The parsed rows, the chosen path and the lvt
 * flag stay in fields that public getters expose.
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

import org.mozilla.universalchardet.UniversalDetector;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.io.dialog.ImportPreviewDialog;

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

/**
 * A dialog for importing and exporting vocabulary files from and to local storage.
 * Prepares raw imported vocabulary files for further processing by {@link ImportPreviewDialog}.
 */
public class FileDialog extends ListActivity {
    /**
     * Evaluated once when the class loads. It is the fallback folder when a listing fails and the
     * top of navigation: the root and "../" rows and the back key stop there.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Folder currently listed. loadDirectory sets it, and the export path and suggestFileName both
     * read it.
     */
    private String currentPath = storageRoot;
    /**
     * Absolute path for each list row, at the same index as listEntries, so onListItemClick can
     * turn a row position into a file.
     */
    private List<String> itemPaths = null;
    private TextView pathView;
    private EditText fileNameField;
    private InputMethodManager inputMethodManager;

    /** Panel containing the import controls. */
    private LinearLayout importLayout;
    /** Panel containing the export controls. */
    private LinearLayout exportLayout;

    /** Flag that determines whether the file dialog is used for importing or exporting data. {@code 0} indicates export, {@code 1} import. */
    private int selectionMode = 0;
    /**
     * Last file row tapped. It stays null until then, and both import triggers do nothing while it
     * is null.
     */
    private File selectedFile;
    /**
     * Result of the first parse pass, which uses the CSV reader's default comma separator before
     * any re-read with another delimiter.
     */
    private List<String[]> parsedRows;
    /** Stores previous scroll positions in the file list view */
    private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
    /**
     * Parent of the last folder listed below storageRoot. It is set only in that case, and the
     * back key and the scroll-position lookup in changeDirectory read it.
     */
    private String parentPath;
    private Button importButton;
    private Button cancelButton;
    private Button newButton;
    /**
     * One map per visible row, with keys "key" and "image" as addListEntry fills them. The
     * SimpleAdapter reads rows from this list.
     */
    private ArrayList<HashMap<String, Object>> listEntries;
    /**
     * Popup holding one import item, shown under a tapped file row only in import mode.
     */
    private QuickAction actionMenu;

    /**
     * Set from FILE_MODE in onCreate. It is the separator the export writer uses.
     */
    private char delimiter = '\t';
    /**
     * Set from FILE_MODE. suggestFileName uses it both to filter the folder and to build the
     * suggested name.
     */
    protected String fileExtension;

    /**
     * Holds the raw data parsed from the imported file.
     * If a .txt file is imported, this will contain data in the format {{word1, word2}, ...}.
     * If a .lvt file is imported, this will contain data in the format {{word1, word2, bucket, date},...}.
     */
    private List<String[]> rows = new ArrayList<String[]>();
    /**
     * Path of the file that was last chosen for import.
     */
    private String selectedPath = null;

    /**
     * Helper flag that determines whether a .lvt file was imported.
     */
    private boolean lvtImported = false;
    /**
     * Accepts a name with no dot at all, which lets folders and extensionless files through.
     * Otherwise only the text after the last dot counts, ignoring case: notes.CSV and a.b.lvt
     * pass, photo.jpg does not.
     */
    protected FilenameFilter extensionFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String s) {
            boolean accept = true;
            int lastDotIndex = s.lastIndexOf(".");
            if(lastDotIndex >= 0) {
                String extension = s.substring(lastDotIndex + 1);
                if(!extension.equalsIgnoreCase("txt")
                    && !extension.equalsIgnoreCase("csv")
                    && !extension.equalsIgnoreCase("lvt"))
                {
                    accept = false;
                }
            }
            return accept;
        }
    };

    // dialog ids for the progress and result dialogs of import and export
    private static final int EXPORT_START_DIALOG = 2;
    private static final int EXPORT_END_DIALOG = 1;
    private static final int IMPORT_START_DIALOG = 4;
    private static final int IMPORT_END_DIALOG = 3;
    private static final int IMPORT_INVALID_DIALOG = 6;
    protected static int resultMessageId;
    protected Runnable exportTask;
    protected Runnable parseTask = null;
    protected Handler parseHandler;
    /**
     * Created while the activity is constructed, so it runs on the main thread's looper. It
     * expects "title" and "msg" in the bundle and copies them into the static fields that
     * onCreateDialog reads before it shows the result dialog.
     */
    protected Handler exportResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog(EXPORT_START_DIALOG);
            Bundle bundle = msg.getData();
            dialogTitle = bundle.getString("title");
            dialogMessage = bundle.getString("msg");
            showDialog(EXPORT_END_DIALOG);
        }
    };
    // handler for the result of an import
    protected Handler importResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog(IMPORT_START_DIALOG);
            Bundle bundle = msg.getData();
            // A missing "success" key counts as failure, which picks the error string.
            Boolean success = bundle.getBoolean("success", false);
            resultMessageId = (success) ? R.string.success : R.string.error;
            importSucceeded = success;
            dialogMessage = bundle.getString("msg");
            showDialog(IMPORT_END_DIALOG);
        }
    };
    /**
     * Static, so every FileDialog instance in the process shares them. A handler writes them just
     * before showDialog, and onCreateDialog reads them when it builds the dialog.
     */
    protected static String dialogTitle = "";
    protected static String dialogMessage = "";
    protected static boolean importSucceeded = false;

    /**
     * Displays the panel containing the export controls.
     */
    private void showExportPanel(View view) {
        // Only one panel is visible at a time. loadDirectory checks which one is showing before it
        // replaces a taken file name.
        exportLayout.setVisibility(View.VISIBLE);
        importLayout.setVisibility(View.GONE);
        // The suggestion is for currentPath at this moment. From onCreate that is still
        // storageRoot, because changeDirectory runs later, and loadDirectory replaces the name if
        // it is already taken in the folder it lists.
        fileNameField.setText(suggestFileName());
    }

    /**
     * Builds a background task that detects the file's charset, parses it as CSV and picks the
     * delimiter from the file type and the first cell's content. It then builds the UI-thread
     * handler that shows the preview or an error, and starts the task behind a progress dialog.
     */
    private void importFile(final String path, final char delimiter) {
        this.parseTask = new Runnable() {
            @Override
            public void run() {
                String encoding;
                try {
                    // The detector is fed in 4096-byte chunks, so a large file is never read into
                    // memory in one go just to guess its encoding.
                    byte[] buf = new byte[4096];

                    String filePath = path;
                    FileInputStream fis = new FileInputStream(filePath);

                    // (1) Get the detector
                    UniversalDetector detector = new UniversalDetector(null);

                    // (4) Feed the bytes
                    boolean done = false;
                    // Stops at end of file or as soon as the detector reports it is done. After
                    // that, further chunks are read but not fed.
                    while (!done) {
                        int len = fis.read(buf);
                        if (len <= 0) {
                            done = true;
                        } else {
                            done = detector.isDone();
                            if (!done) {
                                detector.handleData(buf, 0, len);
                            }
                        }
                    }

                    // (5) Close the input
                    fis.close();
                    // dataEnd tells the detector that no more input follows, so it can settle on a
                    // charset even for short files.
                    detector.dataEnd();

                    // (6) Output the data
                    encoding = detector.getDetectedCharset();

                    // No detected charset, for example for a very short or pure ASCII file, falls
                    // back to UTF-8.
                    if (encoding == null) {
                        encoding = "UTF-8";
                    }
                    detector.reset();
                    // First pass with the default comma separator. Both parsedRows and rows hold
                    // its result until a branch below re-reads the file.
                    InputStreamReader reader = new InputStreamReader(new FileInputStream(path), Charset.forName(encoding));
                    CSVReader csvReader = new CSVReader(reader);
                    parsedRows = csvReader.readAll();
                    csvReader.close();
                    rows = parsedRows;
                    // The suffix test ignores case and has no dot, so "LVT" counts as lvt too.
                    lvtImported = false;
                    // The lvt branch does not check the column count, unlike the txt and other
                    // branches, because lvt rows carry extra columns.
                    if (path.toLowerCase().endsWith("lvt")) {
                        reader = new InputStreamReader(new FileInputStream(path), Charset.forName(encoding));
                        lvtImported = true;
                        // Throwing NullPointerException here marks an invalid file. It is caught
                        // below and reported with the import hint, so an empty file ends up in the
                        // invalid-file dialog.
                        if (rows.isEmpty() || rows.get(0) == null) {
                            throw new NullPointerException();
                        }
                        // A tab-separated line has no commas, so the first pass returns the whole
                        // line as one cell. A tab inside that cell triggers a re-read with '\t'.
                        if (rows.get(0) != null && rows.get(0)[0].contains("\t")) {
                            csvReader = new CSVReader(reader, '\t');
                            rows = csvReader.readAll();
                            csvReader.close();
                        }
                    } else if (path.toLowerCase().endsWith("txt")) {
                        // Reopened before the checks so that the close near the end always has a
                        // stream for this branch, even when no re-read uses it.
                        reader = new InputStreamReader(new FileInputStream(path), Charset.forName(encoding));
                        if (rows.isEmpty() || rows.get(0) == null) {
                            throw new NullPointerException();
                        }
                        // Example: the line "Hund<TAB>dog" is one cell after the comma pass,
                        // contains a tab, and comes back from the re-read as ["Hund", "dog"].
                        if (rows.get(0)[0].contains("\t")) {
                            csvReader = new CSVReader(reader, '\t');
                            rows = csvReader.readAll();
                            csvReader.close();
                        }
                        // Only the first row is checked: it must have exactly two columns. A
                        // comma-separated txt line "a,b" passes after the first pass alone.
                        if (rows.get(0).length < 2 || rows.get(0).length > 2) {
                            throw new NullPointerException();
                        }
                    } else {
                        
                        // Every name not ending in lvt or txt lands here, csv included. Semicolon
                        // is tried before tab.
                        reader = new InputStreamReader(new FileInputStream(path), Charset.forName(encoding));
                        if (rows.isEmpty() || rows.get(0) == null) {
                            throw new NullPointerException();
                        }
                        // Example: "Haus;house" is the single cell "Haus;house" after the comma
                        // pass. It contains ';', so the re-read gives ["Haus", "house"], which has
                        // the two columns required below.
                        if (rows.get(0)[0].contains(";")) {
                            csvReader = new CSVReader(reader, ';');
                            rows = csvReader.readAll();
                            csvReader.close();
                        } else if (rows.get(0)[0].contains("\t")) {
                            csvReader = new CSVReader(reader, '\t');
                            rows = csvReader.readAll();
                            csvReader.close();
                        }
                        if (rows.get(0).length < 2 || rows.get(0).length > 2) {
                            throw new NullPointerException();
                        }
                        
                    }
                    // Closes the last stream this branch opened. When a re-read ran, the CSV
                    // reader has already closed that stream.
                    reader.close();

                    // report the successful parsing to the parse handler
                    parseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("success", true);
                            Message msg = new Message();
                            msg.setData(bundle);
                            parseHandler.handleMessage(msg);
                        }
                    });
                } catch (final FileNotFoundException e) {
                    // report the failure to the parse handler
                    parseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", e.getMessage());
                            bundle.putBoolean("success", false);
                            Message msg = new Message();
                            msg.setData(bundle);
                            parseHandler.handleMessage(msg);
                        }
                    });
                } catch (final IOException | IllegalArgumentException e) {
                    // report the failure, or a charset the platform lacks, to the parse handler
                    parseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", e.getMessage());
                            bundle.putBoolean("success", false);
                            Message msg = new Message();
                            msg.setData(bundle);
                            parseHandler.handleMessage(msg);
                        }
                    });
                } catch (final NullPointerException e) {
                    // report the invalid file format to the parse handler
                    parseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", getString(R.string.import_csv_hint));
                            bundle.putBoolean("success", false);
                            Message msg = new Message();
                            msg.setData(bundle);
                            parseHandler.handleMessage(msg);
                        }
                    });
                }
            }
        };

        /*
        * handler for message at end of parsing thread
        * dismisses progress dialog and pops up dialog box describing result
        * */
        this.parseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().getBoolean("success", false)) {
                    dismissDialog(IMPORT_START_DIALOG);
                    ImportPreviewDialog dialog = new ImportPreviewDialog(FileDialog.this);
                    dialog.show();
                } else {
                    dismissDialog(IMPORT_START_DIALOG);
                    showDialog(IMPORT_INVALID_DIALOG);
                }
            }
        };

        // Reset before each parse so that an earlier import's result does not carry over.
        importSucceeded = false;
        Thread thread = new Thread(parseTask);
        thread.start();

        // Called after start, but the worker's posted result can only run on the main thread after
        // this method returns, so the dismiss in parseHandler still follows this show.
        this.showDialog(IMPORT_START_DIALOG);
    }

    private void addListEntry(String key, int imageId) {
        // The keys "key" and "image" must match the from-array of the SimpleAdapter in
        // loadDirectory, or the row text and icon stay empty.
        HashMap<String, Object> item1 = new HashMap <String, Object>();
        item1.put("key", key);
        item1.put("image", imageId);
        listEntries.add(item1);
    }

    private void showImportPanel(View view) {
        // The export panel is hidden so that loadDirectory's file-name check does not apply in
        // import mode.
        exportLayout.setVisibility(View.GONE);
        importLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the current directory.
     * @param path path of directory to change to
     */
    private void changeDirectory(String path) {
        // A shorter path means moving toward an ancestor. For example, going from /r/a/b/c to
        // /r/a/b counts as going up.
        boolean goingUp = (path.length() < currentPath.length());
        // get the last visited position in the directory contents list
        Integer scrollPosition = scrollPositions.get(this.parentPath);
        loadDirectory(path);
        // restore the visited position if we're going up
        if(scrollPosition != null && goingUp) {
            this.getListView().setSelection(scrollPosition);
        }
    }

    /**
     * Refreshes the contents of the file list.
     * Called when the current directory was changed.
     *
     * @param path the absolute path to the currently open folder
     */
    private void loadDirectory(String path) {
        // currentPath changes first because the fallback below and the label and row building all
        // read it.
        currentPath = path;
        List<String> file = new ArrayList<String>();
        itemPaths = new ArrayList<String>();
        listEntries = new ArrayList<HashMap<String, Object>>();
        File currentDirectory = new File(currentPath);
        File[] files = currentDirectory.listFiles(this.extensionFilter);
        // if files is null, the user didn't give the app permission
        // to list files at the selected path -> change to [phone storage root]
        if(files == null) {
            this.currentPath = storageRoot;
            currentDirectory = new File(currentPath);
            files = currentDirectory.listFiles(this.extensionFilter);
        }
        // Shows the folder actually listed, which is storageRoot after a fallback.
        pathView.setText(getText(R.string.location) + ": " + currentPath);

        String parentButtonText = "../";
        // Below the root, the root row and the "../" row take positions 0 and 1 in both
        // listEntries and itemPaths, which keeps the two lists aligned for onListItemClick.
        if (!currentPath.equals(storageRoot)) {
            file.add(storageRoot);
            addListEntry(storageRoot, R.drawable.folder);
            itemPaths.add(storageRoot);
            file.add(parentButtonText);
            addListEntry(parentButtonText, R.drawable.folder);
            itemPaths.add(currentDirectory.getParent());
            this.parentPath = currentDirectory.getParent();
        }

        // Sort directories and files alphabetically; ignore case
        TreeMap<String, String> directoryNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // Keys are ordered ignoring case, so "apple", "Banana" and "cherry" appear in that order
        // rather than with capitals first.
        TreeMap<String, String> directoryPaths = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, String> fileNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, String> filePaths = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        // Still null only when even storageRoot could not be listed. In that case the list shows
        // just the fixed rows.
        if(files != null) {
            for(File currentFile : files) {
                if(currentFile.isDirectory()) {
                    String directoryName = currentFile.getName();
                    directoryNames.put(directoryName, directoryName);
                    directoryPaths.put(directoryName, currentFile.getPath());
                } else {
                    fileNames.put(currentFile.getName(), currentFile.getName());
                    filePaths.put(currentFile.getName(), currentFile.getPath());
                }
            }
        } else {
            // the storage root can't be listed either
            VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_grant_access), 1, this.getApplicationContext());
        }

        // add sorted directory names to list of parent button + root button (if in a sub directory)
        file.addAll(directoryNames.tailMap("").values());
        // add file names to list
        file.addAll(fileNames.tailMap("").values());
        // add sorted directory paths to list of parent path + root path (if in a sub directory)
        itemPaths.addAll(directoryPaths.tailMap("").values());
        // add file paths to list
        itemPaths.addAll(filePaths.tailMap("").values());

        // The adapter keeps a reference to listEntries, so the rows added after this line still
        // appear.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listEntries, R.layout.file_dialog_row, new String[] {"key", "image"}, new int[] {R.id.fdrowtext, R.id.fdrowimage});

        // add sorted directory and file names to the list entries
        for (String dir : directoryNames.tailMap("").values()) {
            addListEntry(dir, R.drawable.folder);
        }
        for (String file1 : fileNames.tailMap("").values()) {
            addListEntry(file1, R.drawable.file);
        }
        simpleAdapter.notifyDataSetChanged();
        // A suggested or typed name that already stands in this folder gives way to a free one.
        if (exportLayout.getVisibility() == View.VISIBLE && fileNameField.getText().length() > 0
                && new File(currentPath, fileNameField.getText().toString()).exists()) {
            fileNameField.setText(suggestFileName());
        }

        // Setting the adapter last replaces the previous folder's list in one step.
        setListAdapter(simpleAdapter);

    }

    /**
     * Exports vocabulary list to file at {@code path}.
     * Iterates over list of vocables and adds them to a {@code CSVWriter}.
     *
     * @param path path of file to write to
     */
    private void exportFile(final String path) {
        // The task reads every vocable of the current deck on a worker thread and writes one CSV
        // record per vocable: four columns for a .lvt path, two otherwise. It then posts a success
        // or error bundle to exportResultHandler. The progress dialog is shown before the thread
        // starts.
        this.exportTask = new Runnable() {
            @Override
            public void run() {
                Cursor cursor;
                try {
                    // The store is opened and closed on the worker thread. Rows come from the deck
                    // whose id VocableTrainerApplication.currentDeckId holds when the task runs.
                    VocableStore store = new VocableStore(getApplicationContext());
                    store.open();
                    cursor = store.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
                    // For an empty deck the cursor is already after the last row, so nothing is
                    // written and an empty file is reported as a success.
                    cursor.moveToFirst();
                    // Fields are quoted and written with the delimiter chosen by FILE_MODE, so a
                    // delimiter or quote inside a word comes back on import.
                    CSVWriter writer = new CSVWriter(new FileWriter(path), delimiter);
                    // The suffix test is case-sensitive. For lvt, line breaks inside a word are
                    // swapped for a fixed marker string so that each vocable stays on one record,
                    // followed by its box id and date.
                    if (path.endsWith(".lvt")) {
                        while (!cursor.isAfterLast()) {
                            String[] entries = {
                                cursor.getString(cursor.getColumnIndex("Word1")).replace("\n", "&B6182"),
                                cursor.getString(cursor.getColumnIndex("Word2")).replace("\n", "&B6182"),
                                cursor.getString(cursor.getColumnIndex("idBox")), cursor.getString(cursor.getColumnIndex("date"))};
                            writer.writeNext(entries);
                            cursor.moveToNext();
                        }
                    } else {
                        // Other formats keep only the two words, with each line break replaced by
                        // two spaces.
                        while (!cursor.isAfterLast()) {
                            String[] entries = {
                                cursor.getString(cursor.getColumnIndex("Word1")).replace("\n", "  "),
                                cursor.getString(cursor.getColumnIndex("Word2")).replace("\n", "  ")};
                            writer.writeNext(entries);
                            cursor.moveToNext();
                        }
                    }
                    // The writer closes last. Until then its output may still be buffered.
                    cursor.close();
                    store.close();
                    writer.close();
                    // The success message ends with the full path written, on its own line.
                    exportResultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", getString(R.string.export_finished_msg) + "\n" + path);
                            bundle.putString("title", getString(R.string.success));
                            bundle.putBoolean("success", true);
                            Message msg = new Message();
                            msg.setData(bundle);
                            exportResultHandler.handleMessage(msg);
                        }
                    });
                } catch (final IOException e) {
                    e.printStackTrace();
                    exportResultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", e.getMessage());
                            bundle.putString("title", getString(R.string.error));
                            bundle.putBoolean("success", false);
                            Message msg = new Message();
                            msg.setData(bundle);
                            exportResultHandler.handleMessage(msg);
                        }
                    });
                } catch (final NullPointerException e) {
                    exportResultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", getString(R.string.dialog_message_emptyvocablelist));
                            bundle.putString("title", getString(R.string.error));
                            bundle.putBoolean("success", false);
                            Message msg = new Message();
                            msg.setData(bundle);
                            exportResultHandler.handleMessage(msg);
                        }
                    });
                }
            }
        };
        // The dialog is shown before the thread starts, so the posted result always finds it
        // showing when it dismisses it.
        this.showDialog(EXPORT_START_DIALOG);
        Thread thread = new Thread(exportTask);
        thread.start();

    }

    // public getters and setters
    public String getSelectedPath() {
        // These accessors expose the state the latest parse leaves behind. Each import replaces
        // rows and the lvt flag.
        return selectedPath;
    }

    /**
     * The parameter holds a path string, not a File.
     */
    public void setSelectedPath(String selectedFile) {
        this.selectedPath = selectedFile;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public boolean isLvtImported() {
        return lvtImported;
    }

    /**
     * Suggests a filename for the export file.
     *
     * @return suggested export file name
     */
    protected String suggestFileName() {
        // This local filter shadows the field of the same name and accepts only files whose last
        // extension equals fileExtension, ignoring case. A name with no dot is rejected.
        FilenameFilter extensionFilter = new FilenameFilter(){
            @Override
            public boolean accept(File dir, String s) {
                boolean accept = false;
                int lastDotIndex = s.lastIndexOf(".");
                if (lastDotIndex >= 0) {
                    String extension = s.substring(lastDotIndex + 1);
                    accept = extension.equalsIgnoreCase(fileExtension);
                }
                return accept;
            }
        };
        // The folder shown is searched. list returns null without read access, and the loop
        // below then throws NullPointerException.
        String[] fileNames = new File(currentPath).list(extensionFilter);
        // Example with fileExtension "csv": if the folder holds vocabletrainer.csv and
        // vocabletrainer.1.CSV, suffixes 0 and 1 both match ignoring case, and the loop returns
        // vocabletrainer.2.csv.
        int suffix = 0;
        String name;
        boolean exists;
        try {
            do {
                name = "vocabletrainer" + ((suffix > 0) ? "." + String.valueOf(suffix) : "") + "." + this.fileExtension;
                exists = false;
                //iterates through all files in the folder shown and breaks if the name matches with a file
                for (String fileName : fileNames) {
                    if (fileName.equalsIgnoreCase(name)) {
                        exists = true;
                        break;
                    }
                }
                suffix += 1;
            } while (exists);
        } catch (NullPointerException e) {
            // this will occur when the user didn't give the app storage access permission which it needs to function properly
            VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_grant_access), 1, this.getApplicationContext());
            // An empty name means the export button does nothing until the user types one.
            name = "";
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent goes back as RESULT_CANCELED by default.
        this.setResult(RESULT_CANCELED, this.getIntent());
        setContentView(R.layout.file_dialog_main);
        try {
            // A missing FILE_MODE counts as 4, which gives csv with tabs. Mode 3 is csv with
            // semicolons, and 1 and 2 are lvt and txt with tabs. Any other value leaves
            // fileExtension null. This must run before showExportPanel, which builds the suggested
            // name from the extension.
            switch(getIntent().getIntExtra("FILE_MODE", 4)) {
                case 1:
                    this.fileExtension = "lvt";
                    this.delimiter = '\t';
                    break;
                case 2:
                    this.fileExtension = "txt";
                    this.delimiter ='\t';
                    break;
                case 3:
                    this.fileExtension = "csv";
                    this.delimiter = ';';
                    break;
                case 4:
                    this.fileExtension = "csv";
                    this.delimiter = '\t';
                    break;
            }
            pathView = (TextView) findViewById(R.id.path);
            fileNameField = (EditText) findViewById(R.id.fdEditTextFile);
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            importButton = (Button) findViewById(R.id.fdButtonImport);
            // This button is hidden just below, so the quick action popup is how an import starts.
            // Both paths record the file's path before parsing.
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedFile != null) {
                        setSelectedPath(selectedFile.getPath());
                        importFile(selectedFile.getPath(), delimiter);
                    }
                }
            });
            importButton.setVisibility(View.GONE);

            ActionItem importItem = new ActionItem();
            importItem.setTitle(getString(R.string.importt));
            importItem.setIcon(getResources().getDrawable(R.drawable.import_export));
            this.actionMenu = new QuickAction(this);
            this.actionMenu.addActionItem(importItem);
            this.actionMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // Position 0 is the popup's only item, the import action.
                    if(pos == 0) {
                        if(selectedFile != null) {
                            setSelectedPath(selectedFile.getPath());
                            importFile(selectedFile.getPath(), delimiter);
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


            //Gets intent extras that indicate which panel (import or export) should be shown
            this.selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
            if(this.selectionMode == 1) {
                // import panel
                showImportPanel(null);
            } else if(this.selectionMode == 0) {
                // export panel
                showExportPanel(null);
            }

            //add a click listener for the export button that exports the vocabs in the file name pointed to by the EditText box
            Button exportButton = (Button) findViewById(R.id.fdButtonExport);
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty name is ignored. The file is written in the folder currently
                    // listed.
                    if(fileNameField.getText().length() > 0) {
                        exportFile(currentPath + "/" + fileNameField.getText());
                    }
                }
            });


            // START_PATH is optional. Without it the list opens at storageRoot, and an unlistable
            // start path falls back there too.
            String startPath = this.getIntent().getStringExtra("START_PATH");
            if(startPath != null) {
                changeDirectory(startPath);
            } else {
                changeDirectory(storageRoot);
            }
        }catch(Exception e){
            // Any failure during setup is reported through the export result path, with the error
            // title and the empty-list message.
            exportResultHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", getString(R.string.dialog_message_emptyvocablelist));
                    bundle.putString("title", getString(R.string.error));
                    bundle.putBoolean("success", false);
                    Message msg = new Message();
                    msg.setData(bundle);
                    exportResultHandler.handleMessage(msg);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this the first time each id is shown, so each dialog's text is fixed
        // when it is built.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch(id) {
            case EXPORT_START_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setTitle(R.string.exporting_title);
                progressDialog.setMessage(getString(R.string.exporting));
                break;
            case EXPORT_END_DIALOG:
                builder = new AlertDialog.Builder(this);
                // Built from the static title and message that exportResultHandler sets just
                // before showDialog.
                dialog = builder.setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(EXPORT_END_DIALOG);
                                // Confirming an export result closes the whole file dialog.
                                FileDialog.this.finish();
                            }
                        })
                        .create();
                break;

            case IMPORT_START_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setTitle(R.string.importing_title);
                progressDialog.setMessage(getString(R.string.importing));
                break;
            case IMPORT_END_DIALOG:
                builder = new AlertDialog.Builder(this);
                // Uses the same static title and message fields that the export result uses.
                dialog = builder.setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(EXPORT_END_DIALOG);
                                if (!importSucceeded) {
                                }
                            }
                        })
                        .create();
                break;
            case IMPORT_INVALID_DIALOG:
                builder = new AlertDialog.Builder(this);
                // Fixed text, so it needs no state from the parse that failed.
                dialog = builder.setTitle(getString(R.string.dialog_title_error))
                        .setMessage(getString(R.string.import_csv_hint))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // on back key, change to parent directory
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (!currentPath.equals(storageRoot))
            {
                this.changeDirectory(parentPath);
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes itemPaths, which loadDirectory builds in the same order as the
        // rows.
        File file = new File(itemPaths.get(position));
        if (file.isDirectory()) {
            if(file.canRead()) {
                // The position is saved under the folder being left, which changeDirectory looks
                // up when navigation returns there.
                scrollPositions.put(currentPath, position);
                changeDirectory(itemPaths.get(position));
            } else {
                // An unreadable folder stays unopened, and only a notice naming it is shown.
                new AlertDialog.Builder(this)
                    .setIcon(R.drawable.voc_trainer)
                    .setTitle("[" + file.getName() + "] " + getText(R.string.cant_read_folder))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            }
        } else {
            // if files are selectable, show import action if a file has been touched
            selectedFile = file;
            if(this.selectionMode == 1) {
                this.actionMenu.show(v);
            }

        }
    }
}
