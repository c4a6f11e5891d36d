/*
 * Lets the user browse external storage and pick a file to share, returning the chosen path to the
 * calling activity. The activity only hosts a list fragment and handles the home button. The
 * fragment sets the result to canceled, opens START_PATH or the storage root, and relists a folder
 * on each navigation. The fragment keeps two lists in step, one of paths and one of row data. A
 * tap on a file stores it and opens a one-item share menu. Choosing that item puts RESULT_PATH on
 * the intent, sets RESULT_OK and finishes.
 */
package com.solrinix.vocabletrainerpro.explorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class FileDialogShareViaActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.actionbar_text);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
		// The fragment fills the whole content area, so the layout set above only supplies the
		// theme's action bar context.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FileDialogFragment()).commit();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation ends the picker as a cancel, with the original intent and no
                // RESULT_PATH extra.
                this.setResult(RESULT_CANCELED, getIntent());
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


	public static class FileDialogFragment extends ListFragment{
		
		/**
		 * The panel that holds the share button, shown once when the fragment starts.
		 */
		private LinearLayout importLayout;
		private View rootView;
		private TextView pathView;
		private InputMethodManager inputMethodManager;
		private String parentPath;
		private List<String> filePaths = null;
		/**
		 * Read once when the class is loaded; it is both the default start folder and the fallback
		 * for any folder that cannot be listed.
		 */
		private static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		private String currentPath = rootPath;
		private Button importButton;
        private QuickAction shareMenu;
		private ArrayList<HashMap<String, Object>> rowData;
		private int position = 0;
		/**
		 * Maps a folder path to the list position that was tapped in it, so returning to that
		 * folder can scroll back.
		 */
		private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
		private List<String[]> entries = new ArrayList<String[]>();
        private File selectedFile;
		protected static String primaryTag = "";
		protected static String secondaryTag = "";
		protected static boolean tagged = false;


		// names without an extension (e.g. most folders) are always accepted
		protected FilenameFilter fileFilter = new FilenameFilter() { 		
			
			@Override
			public boolean accept(File dir, String filename) {
				// Names with no dot always pass; otherwise the text after the last dot must match
				// one of five extensions, ignoring case. For example, "words.CSV" and "Download"
				// pass, while "photo.jpg" and a folder named "my.backup" are hidden.
				boolean includeFile = true;

				int lastDotPosition = filename.lastIndexOf(".");
				if (lastDotPosition >= 0) {

					final String myFileType = filename.substring(lastDotPosition+1);

					if (!myFileType.equalsIgnoreCase("txt") && !myFileType.equalsIgnoreCase("lvt") && !myFileType.equalsIgnoreCase("csv") && !myFileType.equalsIgnoreCase("lvtdeck") && !myFileType.equalsIgnoreCase("xls")) {
						includeFile = false;
					}
				}
				return includeFile;
			}        	
		};                 

		private void showImportPanel(View v){
			importLayout.setVisibility(View.VISIBLE);
			// The button is disabled until a file is chosen, although it is hidden in
			// onActivityCreated; sharing goes through the quick-action menu.
			importButton.setEnabled(false);        
		}

		private void navigateTo(String path){
			boolean goingUp = false;

			// A shorter target path is taken to mean moving up, as in "/sdcard/A" to "/sdcard".
			int length1 = path.length();
			int length2 = currentPath.length();

			if(length1 < length2){
				goingUp = true;
			}
			// Read before listDirectory overwrites parentPath, so the key is the parent of the
			// folder being left. For example, tapping row 5 in /sdcard/A stores 5 under /sdcard/A
			// and opens /sdcard/A/B, which sets parentPath to /sdcard/A. Going "../" then restores
			// row 5.
			Integer myInteger = scrollPositions.get(parentPath); 
			listDirectory(path);
			// restore the scroll position when moving up to a parent folder
			if(myInteger != null && goingUp){
				ListView filesList = this.getListView();
				filesList.setSelection(myInteger);
			}
		}	

		private void addRow(String keyString, int imageId){
			HashMap <String, Object> m = new HashMap<String, Object>();
			m.put("key", keyString);
			m.put("image", imageId);  
			rowData.add(m);
		}

		private void listDirectory(String path) {
			// filePaths and rowData must stay index-aligned, because onListItemClick looks up a
			// path by the tapped row's position.
			currentPath = path;
			List<String> subfolders = new ArrayList<String>();
			filePaths 								= new ArrayList<String>();
			rowData 								= new ArrayList<HashMap<String, Object>>();
			File f 									= new File(currentPath);
			File[] files 							= f.listFiles(fileFilter);
			// listFiles gives null for a path that is missing, unreadable or not a folder. The
			// listing then falls back to the root, and if that also fails, the access toast below
			// is shown.
			if(files == null){
				currentPath 						= rootPath;
				f 									= new File(currentPath);
				files 								= f.listFiles(fileFilter);
			}
			pathView.setText(getText(R.string.location) + ": " + currentPath);
			// The root and parent rows come first, and only below the root; parentPath is updated
			// only here.
			if (!currentPath.equals(rootPath)){   
				subfolders.add(rootPath);
				addRow(rootPath, R.drawable.folder);
				filePaths.add(rootPath);

				subfolders.add("../");
				addRow("../", R.drawable.folder);
				filePaths.add(f.getParent());
				parentPath 							= f.getParent(); 
			}
			// Case-insensitive TreeMaps sort folders and files separately by name. Two names
			// differing only in case share one key, so only the later one keeps a row.
			TreeMap<String, String> dirsMap 		= new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			TreeMap<String, String> dirsPathMap 	= new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			TreeMap<String, String> filesMap 		= new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			TreeMap<String, String> filesPathMap 	= new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			if (files != null){
				for (File file : files) {
					if (file.isDirectory()) {
						String dirName = file.getName();
						dirsMap.put(dirName, dirName);
						dirsPathMap.put(dirName, file.getPath());
					} else {
						filesMap.put(file.getName(), file.getName());
						filesPathMap.put(file.getName(), file.getPath());
					}
				}
			} else {
				VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_grant_access), 1, getContext());
			}
			subfolders.addAll(dirsMap.tailMap("").values());
			subfolders.addAll(filesMap.tailMap("").values());
			filePaths.addAll(dirsPathMap.tailMap("").values());
			filePaths.addAll(filesPathMap.tailMap("").values());
			// The adapter keeps a reference to rowData, so the rows added after it is built still
			// appear.
			SimpleAdapter directoryList = new SimpleAdapter(getActivity(), rowData, R.layout.file_dialog_row, new String[] { "key", "image" }, new int[] { R.id.fdrowtext, R.id.fdrowimage }	);  
			for (String dir : dirsMap.tailMap("").values()){
				addRow(dir, R.drawable.folder);	
			}
			for (String file : filesMap.tailMap("").values()){
				addRow(file, R.drawable.file);	
			}
			directoryList.notifyDataSetChanged(); 
			this.setListAdapter(directoryList);  
		}	

		@Override    	
		public void onActivityCreated(Bundle savedInstanceState) { 
			super.onActivityCreated(savedInstanceState);
			// Set first, so leaving by the back key reports a cancel unless a file is later
			// shared.
			getActivity().setResult(RESULT_CANCELED, getActivity().getIntent());
			// rootView comes from onCreateView, which the fragment lifecycle runs before this
			// method.
			pathView 						= (TextView) rootView.findViewById(R.id.path);
			inputMethodManager 				= (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			importButton 					= (Button)rootView.findViewById(R.id.fdButtonImport);
			importButton.setText(getString(R.string.sharestart));
        	importButton.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
					if(selectedFile != null){
						getActivity().getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
						getActivity().setResult(RESULT_OK, getActivity().getIntent());
						getActivity().finish();
					}
				}
			});
			// The button's click handler stays wired but the button is removed from the layout,
			// leaving the quick-action menu as the share path.
			importButton.setVisibility(Button.GONE);
			ActionItem sharestartAction = new ActionItem();
            sharestartAction.setTitle(getString(R.string.sharestart));
            sharestartAction.setIcon(getResources().getDrawable(R.drawable.abmenu_social_share_dark));
            shareMenu = new QuickAction(getActivity());
            shareMenu.addActionItem(sharestartAction);
            shareMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // here we can filter which action item was clicked with pos or actionId parameter
                    if (pos == 0 && selectedFile != null) {
                        getActivity().getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
                        getActivity().setResult(RESULT_OK, getActivity().getIntent());
                        getActivity().finish();
                    }
                }
            });
			importLayout 					= (LinearLayout)rootView.findViewById(R.id.fdLinearLayoutImport);

			showImportPanel(null);  

			// A caller may pass START_PATH to open a particular folder; an unlistable path still
			// ends at the root through listDirectory.
			String startPath = getActivity().getIntent().getStringExtra("START_PATH");
			if (startPath != null){
				navigateTo(startPath);
			}
			else{
				navigateTo(rootPath);
			}
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
			rootView = inflater.inflate(R.layout.file_dialog_sharevia,parent,false);
			return rootView;
		}

		@Override
		public void onListItemClick(ListView listView, View view, int myPosition, long id) {
			// Row positions map straight to filePaths, including the root and "../" rows at
			// positions 0 and 1 below the root.
			File file = new File((String)filePaths.get(myPosition));
			if (file.isDirectory()){
				importButton.setEnabled(false);
				if (file.canRead()){
					// Records where in the current folder the user tapped, before navigating
					// changes currentPath.
					scrollPositions.put(currentPath, myPosition);
					navigateTo((String)filePaths.get(myPosition));
				}
				else {
					// A folder that exists but cannot be read stays on the current listing and
					// only shows a notice.
					new AlertDialog.Builder(this.getActivity()).setTitle("[" + file.getName() + "] " + getText(R.string.cant_read_folder))
					.setPositiveButton("OK", 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); 
						}
					}).show();
				}
			}
			else {
                // The file is remembered for the share action, and the menu is anchored to the
                // tapped row.
                selectedFile = file;
                shareMenu.show(view);
			}
		}
	}
}
