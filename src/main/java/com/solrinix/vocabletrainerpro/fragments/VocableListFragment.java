/*
 * Lists the vocables of the deck whose id is in VocableTrainerApplication.currentDeckId, with
 * header columns that toggle sort direction, a text filter, a popup to delete or edit a row and
 * menu entries to add words, import/export and reset boxes. The sort directions, activeSortField,
 * orderBy and searchText are shared by the header listener, the adapter's FilterQueryProvider and
 * reloadCursor, which rebuild the adapter's cursor from the host's VocableStore. onResume rereads
 * the deck header and rebuilds the adapter except right after the edit screen returns. The reset
 * dialog works on a worker thread and posts back to two handlers.
 */
package com.solrinix.vocabletrainerpro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableModifyWord;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.adapters.WordListAdapter;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.io.ImportExportView;

import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class VocableListFragment extends ListFragment implements SearchView.OnQueryTextListener {
	/**
	 * Taken from the host VocableOptionsActivity in onActivityCreated; the reset dialog's worker
	 * thread also uses it through its host reference.
	 */
	private VocableStore database;
	private WordListAdapter cursorAdapter;
	/**
	 * Row id of the last tapped list item, set by the item click listener and read when a popup
	 * action is chosen.
	 */
	long selectedWordRowId;
	/**
	 * ORDER BY text such as "Word1 COLLATE NOCASE ASC"; only the filter provider builds it, when a
	 * header is active, and reloadCursor reuses it for searches.
	 */
	private String orderBy;
	private String deckName, lang1Name, lang2Name;
	private TextView lang1View, lang2View, boxView, deckNameView;
	/**
	 * activeSortField is 0 until a header is tapped, then holds that header's view id.
	 * modifyRequested becomes 1 when the edit screen returns and -1 on the next onResume.
	 */
	private int activeSortField, modifyRequested;
	/**
	 * Each direction starts at DESC, so the first tap on a header sorts ascending; onResume resets
	 * all three.
	 */
	private String sortLang1 = "COLLATE NOCASE DESC";
	private String sortLang2 = "COLLATE NOCASE DESC";
	private String sortBox = "COLLATE NOCASE DESC";
	/**
	 * Current search text, or null for an empty query; while set, reloadCursor runs a sorted
	 * search instead of listing the deck.
	 */
	private String searchText;
	protected ProgressDialogFragment progressDialog;
	private ResetDialogFragment resetDialog;
	private View rootView;
	private ErrorDialogFragment errorDialog;
	private EditText searchBox;
	
	//Errorhandler
	protected Handler showErrorHandler =  new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
           // The dialog is only shown while the fragment is visible; the reset worker posts here
           // so the dialog is built on this handler's thread, not on the worker.
           if (isVisible()) {
        	   	errorDialog = new ErrorDialogFragment();
			   	errorDialog.show(getFragmentManager(), "dialog");
		   }
        }
        
    };
    
	//Progresshandler
	protected Handler dismissProgressHandler =  new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
           // When the fragment is not visible neither step runs, so the progress dialog stays
           // open; dismissAllowingStateLoss does not fail if state was already saved.
           if (isVisible()) {
        	   progressDialog.dismissAllowingStateLoss();
        	   reloadCursor();
		   }
        }
        
    };
    
	/**
	 * Re-queries the whole deck sorted on one column, ignoring any search text, and hands the
	 * cursor to the adapter. Returns null without querying when no deck is selected, that is when
	 * the id is null or 0.
	 */
	private Cursor queryWords(String field, String sortOrder) {
		Cursor cursor = null;
		if (VocableTrainerApplication.currentDeckId != null && VocableTrainerApplication.currentDeckId != 0) {
			cursor = database.getVocablesByDeckSorted(
					VocableTrainerApplication.currentDeckId, field, sortOrder);
			cursorAdapter.changeCursor(cursor);
			cursorAdapter.notifyDataSetChanged();
		}
		return cursor;
	}

	/**
	 * Builds a fresh adapter on the current deck's vocables with the same filter rules as
	 * onActivityCreated; onResume calls it, so the adapter is replaced on most resumes.
	 */
	private void setupAdapter(){
		Cursor cursor = database.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
		String fieldArray[] = { "Word1", "Word2" };
		cursorAdapter = new WordListAdapter(
				getActivity().getApplicationContext(), R.layout.textviews_invocablelist,
				cursor, fieldArray, new int[] { R.id.TextView01, R.id.TextView02 }, 0);
		getListView().setAdapter(cursorAdapter);
		getListView().setTextFilterEnabled(true);
		
		cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {

				Cursor cursor;
				// Filter calls this on a background thread. A null constraint lists the whole
				// deck; otherwise the search is unsorted until a header has been tapped, then
				// ordered by that header and its direction, e.g. after one tap on the second
				// language header orderBy is "Word2 COLLATE NOCASE ASC".
				if (constraint == "" || constraint == null) {
					cursor = database.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
				} else {
					if (activeSortField == 0) {
						cursor = database.searchVocables(constraint.toString(),
								VocableTrainerApplication.currentDeckId);
					} else {
						switch(activeSortField){
						case R.id.viewvocablelist_tv_lang1:
							orderBy = "Word1 " + sortLang1;
							break;
						case R.id.viewvocablelist_tv_lang2:
							orderBy = "Word2 " + sortLang2;
							break;
						case R.id.viewvocablelist_tv_box:
							orderBy = "idBox " + sortBox;
							break;
						}
						cursor = database.searchVocablesSorted(constraint.toString(),
								VocableTrainerApplication.currentDeckId, orderBy);
					}
				}
				return cursor;
			}
		});
	}
	
	/**
	 * Rebuilds the cursor from the current state without going through the filter: a sorted search
	 * while searchText is set, otherwise the whole deck. Runs after deletes, add or edit results
	 * and resets.
	 */
	private void reloadCursor(){
		Cursor cursor;
    	if(searchText != null){
    		cursor = database.searchVocablesSorted(searchText,
					VocableTrainerApplication.currentDeckId, orderBy);
    	} else {
    		cursor = database.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
    	}
    	cursorAdapter.changeCursor(cursor);
		cursorAdapter.notifyDataSetChanged();
	}
	
	//searchview listeners
	 @Override
	 public boolean onQueryTextSubmit(String query) {
		 // Nothing more to do on submit, since filtering already follows each text change.
		 return true;
	 }
	
	 @Override
	 public boolean onQueryTextChange(String newText) {
		 // An empty query becomes null so the filter provider falls back to the full deck.
		 searchText = TextUtils.isEmpty(newText) ? null : newText;
		 cursorAdapter.getFilter().filter(searchText);
		 return true;
	 }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The host must be a VocableOptionsActivity; rootView was set in onCreateView, which runs
		// before this method.
		database = ((VocableOptionsActivity) getActivity()).getDatabase();
		//Get references
		searchBox = (EditText) rootView.findViewById(R.id.search_box);
		deckNameView = (TextView) rootView.findViewById(R.id.viewvocablelist_tv_deckname);
		lang1View = (TextView) rootView.findViewById(R.id.viewvocablelist_tv_lang1);
		lang2View = (TextView) rootView.findViewById(R.id.viewvocablelist_tv_lang2);
		boxView = (TextView) rootView.findViewById(R.id.viewvocablelist_tv_box);
        // Above ECLAIR_MR1 the plain box is hidden because onCreateOptionsMenu adds a SearchView
        // under the same condition; at exactly ECLAIR_MR1 onResume wires the box to the filter
        // instead.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1){
	        searchBox.setVisibility(View.GONE);
        }
		//Setup Adapter
		Cursor cursor = database.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
		String fieldArray[] = { "Word1", "Word2" };
		cursorAdapter = new WordListAdapter(
				getActivity(), R.layout.textviews_invocablelist,
				cursor, fieldArray, new int[] { R.id.TextView01, R.id.TextView02 }, 0);
		getListView().setAdapter(cursorAdapter);
		getListView().setTextFilterEnabled(true);
		// Same filter rules as in setupAdapter; this first adapter uses the activity rather than
		// the application context.
		cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor cursor;
				if (constraint == "" || constraint == null) {
					cursor = database.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
				} else {
					if (activeSortField == 0) {
						cursor = database.searchVocables(constraint.toString(),
								VocableTrainerApplication.currentDeckId);
					} else {
						switch(activeSortField){
						case R.id.viewvocablelist_tv_lang1:
							orderBy = "Word1 " + sortLang1;
							break;
						case R.id.viewvocablelist_tv_lang2:
							orderBy = "Word2 " + sortLang2;
							break;
						case R.id.viewvocablelist_tv_box:
							orderBy = "idBox " + sortBox;
							break;
						}
						cursor = database.searchVocablesSorted(constraint.toString(),
								VocableTrainerApplication.currentDeckId, orderBy);
					}
				}
				return cursor;
			}
		});
		// Register the ListView for Context menu
		registerForContextMenu(getListView());
		// Set the onclicklisteners of the topbar fields
		final View.OnClickListener sortOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Each header toggles its own direction between DESC and ASC, then re-queries the
				// deck sorted on its column.
				switch (v.getId()) {

				case R.id.viewvocablelist_tv_lang1:
					if (sortLang1.equals("COLLATE NOCASE DESC")) {
						sortLang1 = "COLLATE NOCASE ASC";
					} else {
						sortLang1 = "COLLATE NOCASE DESC";
					}
					queryWords("Word1", sortLang1);
					break;
				case R.id.viewvocablelist_tv_lang2:
					if (sortLang2.equals("COLLATE NOCASE DESC")) {
						sortLang2 = "COLLATE NOCASE ASC";
					} else {
						sortLang2 = "COLLATE NOCASE DESC";
					}
					queryWords("Word2", sortLang2);
					break;
				case R.id.viewvocablelist_tv_box:
					if (sortBox.equals("COLLATE NOCASE DESC")) {
						sortBox = "COLLATE NOCASE ASC";
					} else {
						sortBox = "COLLATE NOCASE DESC";
					}
					queryWords("idBox", sortBox);
					break;
				}
				// Stored after the query so later filtering orders by this header's column and its
				// new direction.
				activeSortField = v.getId();
			}
		};
		lang1View.setOnClickListener(sortOnClickListener);
		lang2View.setOnClickListener(sortOnClickListener);
		boxView.setOnClickListener(sortOnClickListener);

		ActionItem delete = new ActionItem();
		delete.setTitle(getString(R.string.vlDeleteWord));
		delete.setIcon(getResources().getDrawable(R.drawable.abmenu_content_discard_dark));
		ActionItem edit = new ActionItem();
		edit.setTitle(getString(R.string.vlEditWord));
		edit.setIcon(getResources().getDrawable(R.drawable.abmenu_content_edit_dark));

		final QuickAction quickAction = new QuickAction(
				getActivity());
		quickAction.addActionItem(delete);
		quickAction.addActionItem(edit);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {

				// Position 0 is delete and 1 is edit, in the order the items were added; edit uses
				// request code 1, which onActivityResult treats as an edit.
				if (pos == 0) {
					database.deleteVocable(selectedWordRowId);
					reloadCursor();
				} else if (pos == 1) {
					Intent i = new Intent(getActivity(),
							VocableModifyWord.class);
					i.putExtra("wordrowidintent", selectedWordRowId);
					startActivityForResult(i, 1);
				}
			}
		});

		final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				// The popup reports a choice only after a later tap, so the row id is in place
				// before any action reads it.
				quickAction.show(view);
				selectedWordRowId = rowid;
			}
		};
		getListView().setOnItemClickListener(itemClickListener);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request 0 comes from the Add item and only reloads on success. Request 1 comes from the
    	// edit action and always sets modifyRequested, so the onResume that follows keeps the
    	// current adapter; on success the list is reloaded here.
    	if(requestCode==0 && resultCode==Activity.RESULT_OK){
    		reloadCursor();
    	}
    	if(requestCode==1){
        	modifyRequested=1;
        	if(resultCode==Activity.RESULT_OK){
        		reloadCursor();
        	}
        	
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
	    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
	        final MenuItem actionItem = menu.add(getString(R.string.my_action_item_search));
	        actionItem.setIcon(R.drawable.abmenu_content_action_search)
	                .setActionView(new SearchView(getActivity()))
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	
	        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(actionItem);
	        searchView.setQueryHint(getString(R.string.my_action_item_search));
	        searchView.setOnQueryTextListener(this);
	
	        MenuItemCompat.setOnActionExpandListener(actionItem, new MenuItemCompat.OnActionExpandListener() {
	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	                return true;
	            }
	
	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {
	                // Collapsing the search view clears the filter, so the whole deck is listed
	                // again.
	                cursorAdapter.getFilter().filter(null);
	                return true;
	            }
	        });
	    }
		// Item id 1 is matched by case 1 in onOptionsItemSelected.
		MenuItem addItem = menu.add(0, 1, 0, "Add");
		addItem.setIcon(R.drawable.abmenu_collections_new_label)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		getActivity().getMenuInflater().inflate(R.menu.append_vocablelist_menu,
				menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.layout_vocablelist, container, false);
        return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// With no deck selected the headers are blanked and the list gets an empty adapter.
		if(VocableTrainerApplication.currentDeckId == 0){
			deckNameView.setText(R.string.vlNoDeckSelected);
			lang1View.setText("");
			lang2View.setText("");
			boxView.setText("");
			getListView().setAdapter(new ArrayAdapter(getActivity().getApplicationContext(), R.layout.layout_vocablelist));
			if(Build.VERSION.SDK_INT==Build.VERSION_CODES.ECLAIR_MR1){
				searchBox.setText("");
        	}
		} else {
			//set the 4 header views
			Cursor cursor = database.getDeck(VocableTrainerApplication.currentDeckId);
			// moveToNext steps from before the first row onto the deck's row before its columns
			// are read.
			cursor.moveToNext();
			deckName = cursor.getString(cursor
					.getColumnIndex("name"));
			deckNameView.setText(deckName);
			lang1Name = cursor.getString(cursor
					.getColumnIndex("Lang1"));
			lang1View.setText(lang1Name);
			lang2Name = cursor.getString(cursor
					.getColumnIndex("Lang2"));
			lang2View.setText(lang2Name);
			cursor.close();
			boxView.setText("Box");
			if(Build.VERSION.SDK_INT==Build.VERSION_CODES.ECLAIR_MR1){
				searchBox.setText("");
				// Only at ECLAIR_MR1: typed text goes to the adapter's filter when a deck is
				// selected and the list holds a WordListAdapter rather than the empty placeholder.
				searchBox.addTextChangedListener(new TextWatcher(){

				    @Override
				    public void afterTextChanged(Editable s) {}

				    @Override
				    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

				    @Override
				    public void onTextChanged(CharSequence s, int start, int before, int count){
				    	if(VocableTrainerApplication.currentDeckId !=null && VocableTrainerApplication.currentDeckId != 0){
				    		ListAdapter adapter = getListView().getAdapter();
				    		if (adapter instanceof WordListAdapter) {
				    			WordListAdapter filterableAdapter = (WordListAdapter) adapter;
				    			filterableAdapter.getFilter().filter(s);
				    		}
				    	}
				    }
				});
			}
			// Each resume starts with no active header and every direction at DESC, so the first
			// header tap sorts ascending.
			sortLang1 = "COLLATE NOCASE DESC";
			sortLang2 = "COLLATE NOCASE DESC";
			sortBox = "COLLATE NOCASE DESC";
			activeSortField = 0;
			// Right after the edit screen returns, the flag is consumed and the adapter kept; in
			// every other case the adapter is rebuilt and reloaded.
			if(modifyRequested == 1){
				modifyRequested = -1;
			} else {
				setupAdapter();
				reloadCursor();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
        switch (item.getItemId()) {
        case 1:
    		// Each action needs a selected deck; the add screen gets row id 0 and request code 0.
    		if (VocableTrainerApplication.currentDeckId != 0) {
    			Intent i = new Intent(getActivity(), VocableModifyWord.class);
    			i.putExtra("wordrowidintent", Long.valueOf(0));
    			startActivityForResult(i, 0);
    		}
    		return true;	
        case R.id.optappendvoclist_importexportvocablelist:
    		if (VocableTrainerApplication.currentDeckId != 0) {
    			startActivity(new Intent(getActivity(), ImportExportView.class));
    		}
    		return true;
        case R.id.optappendvoclist_resetall:
			if (VocableTrainerApplication.currentDeckId != 0) {
				resetDialog = new ResetDialogFragment();
				// Shown through the child fragment manager so the dialog's getParentFragment
				// returns this fragment.
				resetDialog.show(getChildFragmentManager(), "dialog");
			}
			return true;
        default:
            return super.onOptionsItemSelected(item);
    }
	}

	public static class ErrorDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			return ab
					.setTitle(getString(R.string.dialog_title_error))
					.setMessage(getString(R.string.dialog_message_error))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();

		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup parent, final Bundle savedInstanceState) {
			// DialogFragment builds the dialog before its view, so getDialog is set here; taps
			// outside the dialog do not close it.
			getDialog().setCanceledOnTouchOutside(false);
			return super.onCreateView(inflater, parent, savedInstanceState);
		}
	}

	public static class ProgressDialogFragment extends DialogFragment {

		// Wird beim ersten Zeichnen des Dialogs aufgerufen
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.dialog_message_progress_message));
			return dialog;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup parent, final Bundle savedInstanceState) {
			getDialog().setCanceledOnTouchOutside(false);
			return super.onCreateView(inflater, parent, savedInstanceState);
		}
	}
	
	public static class ResetDialogFragment extends DialogFragment{

		/**
		 * Maps each checked item index to a value: indices 0 to 4 map to "2" through "6" and index
		 * 5 to "dates"; unchecking removes the entry. Checking items 1 and 5 leaves {1="3",
		 * 5="dates"}.
		 */
		HashMap<Integer, String> selectedOptions = new HashMap<Integer, String>();
		
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final VocableListFragment host = (VocableListFragment) getParentFragment();
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getString(R.string.dialog_message_reallyreset))
					.setMultiChoiceItems(getActivity().getResources()
						.getStringArray(R.array.reset_checkboxes),
							null, 
							new DialogInterface.OnMultiChoiceClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							if (isChecked) {
								switch(which){
								case 0:
									selectedOptions.put(Integer.valueOf(which), "2");
									break;
								case 1:
									selectedOptions.put(Integer.valueOf(which), "3");
									break;
								case 2:
									selectedOptions.put(Integer.valueOf(which), "4");
									break;
								case 3:
									selectedOptions.put(Integer.valueOf(which), "5");
									break;
								case 4:
									selectedOptions.put(Integer.valueOf(which), "6");
									break;
								case 5:
									selectedOptions.put(Integer.valueOf(which), "dates");
									break;
								}
							} else {
								selectedOptions.remove(Integer.valueOf(which));
							}
						}
					})
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								
								private Runnable task;

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The choice dialog closes first, then the progress dialog is
									// shown and the reset runs on a new thread.
									dialog.dismiss();
									task = new Runnable() {
										Cursor cursor = null;
										long id;

										@Override
										public void run() {
											try {
												// When "dates" is checked, every vocable of the deck
												// has its date reset, and the entry is then taken
												// out of the map.
												if(selectedOptions.get(Integer.valueOf(5)) != null){
													cursor = host.database
															.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
													if (cursor != null) {
														// The first moveToNext lands on row 0; on an empty
														// cursor it lands after the last row, so the loop
														// body never runs.
														cursor.moveToNext();
														while (!cursor
																.isAfterLast()) {
															id = cursor
																	.getLong(cursor
																			.getColumnIndex("_id"));
															host.database.resetVocableDate(Long.valueOf(id));
															cursor.moveToNext();
														}
														cursor.close();
													}
													selectedOptions.remove(Integer.valueOf(5));
												}
												// For each checked index 0 to 4, the deck's vocables
												// fetched for the mapped box value are updated with
												// "0" and "1"; with {1="3"} only the "3" query runs.
												for(int i=0;i<=4;i++){
													if(selectedOptions.get(Integer.valueOf(i)) != null){
														cursor = host.database.getVocablesByBoxAndDeck(VocableTrainerApplication.currentDeckId, selectedOptions.get(Integer.valueOf(i)));
														if(cursor != null){
															cursor.moveToNext();
															while (!cursor.isAfterLast()) {
																id = cursor
																		.getLong(cursor
																				.getColumnIndex("_id"));
																host.database.updateVocableBlockAndBox(Long.valueOf(id), "0", "1");
																cursor.moveToNext();
															}
															cursor.close();
														}
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
												// Any exception stops the rest of the reset and
												// posts the error dialog to the host's handler.
												host.showErrorHandler.post(new Runnable () {

													@Override
													public void run() {
														host.showErrorHandler
																.handleMessage(new Message());
													}
												});
											} finally {
												// Runs whether or not the reset failed, closing the
												// progress dialog and reloading the list on the
												// handler's thread.
												host.dismissProgressHandler
														.post(new Runnable() {
															@Override
															public void run() {

																host.dismissProgressHandler
																		.handleMessage(new Message());
															}
														});
											}
										}
									};
									// Assigned before the thread starts, so dismissProgressHandler
									// finds the dialog already set when the worker finishes.
									host.progressDialog = new ProgressDialogFragment();
									host.progressDialog.show(getFragmentManager(), "dialog");
									new Thread(task).start();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
		}
		
	}

}
