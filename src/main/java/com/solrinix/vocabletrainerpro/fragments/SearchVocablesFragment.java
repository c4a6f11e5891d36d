/*
 * Shows all vocables in a list and narrows it as the user types in an action-bar SearchView,
 * matching the text against both word columns. Sort column and sort order are read from default
 * shared preferences in onCreate, so they are set before onActivityCreated builds the adapter
 * whose filter provider queries the store with them. Tapping a row stores its id and opens a
 * quick-action popup. Its delete or edit choice acts on that id, and after a delete or a
 * successful edit, refreshList reloads the list with the current search text and sort.
 */
package com.solrinix.vocabletrainerpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.SearchVocablesFragmentActivity;
import com.solrinix.vocabletrainerpro.VocableModifyWord;
import com.solrinix.vocabletrainerpro.adapters.WordRowAdapter;
import com.solrinix.vocabletrainerpro.db.VocableStore;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SearchVocablesFragment extends ListFragment implements
		SearchView.OnQueryTextListener {

	public static SearchVocablesFragment newInstance() {
		return new SearchVocablesFragment();
	}

	/**
	 * Cursor adapter behind the list; its FilterQueryProvider runs the per-keystroke queries,
	 * while refreshList and SearchQueryTask swap its cursor directly.
	 */
	private SimpleCursorAdapter adapter;

	private VocableStore database;
	private String lastQuery;
	/**
	 * Row id of the last tapped row, set on each tap and read by the delete and edit quick
	 * actions.
	 */
	private long selectedWordId;

	/**
	 * Text placed after the column in ORDER BY, e.g. the default "COLLATE NOCASE ASC"; refreshList
	 * saves it back to preferences.
	 */
	private String sortOrder;

	private String orderColumn;

	private SharedPreferences preferences;

	/**
	 * Current search text, or null when the box is empty; refreshList uses it to choose between
	 * searching and listing everything.
	 */
	private String searchText;

	/**
	 * Runs the LIKE search off the UI thread and hands the cursor to the adapter on the UI thread.
	 * The three execute parameters must come in the order search text, order column, sort order.
	 */
	public class SearchQueryTask extends AsyncTask<String, Void, Cursor> {
		/**
		 * The searchable database
		 */
		private SQLiteDatabase database;

		/**
		 * @param database
		 *            The database to search in
		 */
		public SearchQueryTask(SQLiteDatabase database) {
			this.database = database;
		}

		/**
		 * @param query
		 *            The search text, the database column name to order by
		 *            and the SQL sort order (ASC or DESC with optional
		 *            collate)
		 * @return The query results
		 */
		protected Cursor runSearch(String... query) {
			// Wrapping the text in wildcards matches it anywhere in a word: "at" becomes "%at%",
			// which matches "cat" and "atlas". Both placeholders get the same pattern, and the
			// order clause is joined with a space, e.g. "Word1 COLLATE NOCASE ASC".
			String pattern = "%" + query[0] + "%";
			return this.database.query("Vocable", null,
					" (Word1 LIKE ? OR Word2 LIKE ?)",
					new String[] { pattern, pattern }, null, null,
					query[1] + " " + query[2]);
		}

		/**
		 * @param cursor
		 *            The results of the query
		 */
		protected void showResults(Cursor cursor) {
			// changeCursor closes the cursor it replaces; onPostExecute calls this on the UI
			// thread.
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Cursor doInBackground(String... params) {
			return runSearch(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showResults(result);
		}
	}

	private void refreshList() {
		// Saves the sort order under the key onCreate reads it from, and commit writes
		// synchronously; the order column is not written here.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("SHARED_PREFERENCE_SEARCH_ASC_OR_DESC", sortOrder);
		editor.commit();
		// Non-empty search text is re-run in the background, while with no text the full sorted
		// list is loaded on the calling thread.
		if (searchText != null) {
			new SearchQueryTask(database.getReadableDatabase()).execute(
					searchText, orderColumn, sortOrder);
		} else {
			Cursor cursor = ((SearchVocablesFragmentActivity) getActivity())
					.getDatabase().getAllVocablesSorted(orderColumn, sortOrder);

			adapter.changeCursor(cursor);

			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the submit as handled, because filtering already runs on every text
		// change.
		return true;
	}

	public void deleteSelected() {
		// The list is reloaded only when the store reports that the delete succeeded.
		if (((SearchVocablesFragmentActivity) getActivity())
				.getDatabase().deleteVocable(selectedWordId)) {
			refreshList();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text is stored as null so the filter provider falls back to the full sorted list
		// instead of searching with an empty pattern.
		searchText = TextUtils.isEmpty(newText) ? null : newText;
		// The filter runs runQuery on a worker thread and then gives the result cursor to the
		// adapter.
		adapter.getFilter().filter(searchText);
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Cursor cursor = ((SearchVocablesFragmentActivity) getActivity())
				.getDatabase().getAllVocablesSorted(orderColumn, sortOrder);

		adapter = new WordRowAdapter(getActivity(),
				R.layout.textviews_invocablelist, cursor, new String[] {
						"Word1", "Word2" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);

		setListAdapter(adapter);
		// Cursor filterquery
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor cursor = null;
				// A null constraint comes from empty search text or from collapsing the search
				// view.
				if (constraint == null) {
					cursor = database.getAllVocablesSorted(orderColumn,
							sortOrder);
				} else {
					lastQuery = constraint.toString();
					cursor = database.searchAllVocables(constraint.toString(),
							orderColumn, sortOrder);
				}
				return cursor;
			}
		});
		// Quickaction properties
		final ActionItem qaEdit = new ActionItem();
		qaEdit.setTitle(getString(R.string.my_quick_action_item_edit));
		qaEdit.setIcon(getResources().getDrawable(
				R.drawable.abmenu_content_edit_dark));

		final ActionItem qaDelete = new ActionItem();
		qaDelete
				.setTitle(getString(R.string.my_quick_action_item_delete));
		qaDelete.setIcon(getResources().getDrawable(
				R.drawable.abmenu_content_discard_dark));

		final QuickAction quickAction = new QuickAction(getActivity());
		quickAction.addActionItem(qaDelete);
		quickAction.addActionItem(qaEdit);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						// Position 0 is the delete item, position 1 the edit item
						if (pos == 0) {
							deleteSelected();
						} else if (pos == 1) {
							Intent myIntent = new Intent(getActivity(),
									VocableModifyWord.class);
							myIntent.putExtra("wordrowidintent", selectedWordId);
							startActivityForResult(myIntent, 0);
						}

					}
				});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is the adapter's row id for the tapped vocable; it is stored while the
				// popup opens, before the user can pick an action, so both actions see it.
				quickAction.show(view);
				selectedWordId = id;

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {

				refreshList();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		database = ((SearchVocablesFragmentActivity) getActivity())
				.getDatabase();
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		sortOrder = preferences.getString(
				"SHARED_PREFERENCE_SEARCH_ASC_OR_DESC",
				"COLLATE NOCASE ASC");
		orderColumn = preferences.getString(
				"SHARED_PREFERENCE__SEARCH_ORDER_BY",
				"Word1");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem myMenuItem = menu.add(
				getString(R.string.my_action_item_search)).setIcon(
				R.drawable.abmenu_content_action_search);

		SearchView mySearchView = new SearchView(
				getActivity());

		// COLLAPSE_ACTION_VIEW lets the search field shrink back to an icon, which fires the
		// collapse listener below.
		myMenuItem.setActionView(mySearchView).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		SearchView wordSearch = (SearchView) MenuItemCompat.getActionView(myMenuItem);
		wordSearch.setQueryHint(getString(R.string.my_action_item_search));
		wordSearch.setOnQueryTextListener(this);

		MenuItemCompat.setOnActionExpandListener(myMenuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Filtering with null restores the full sorted list when the search field
						// closes.
						adapter.getFilter().filter(null);
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment's getListView, called in onActivityCreated, looks up the list in this
		// layout by the id android.R.id.list.
		View rootView = inflater.inflate(R.layout.fragment_search_vocable,
				container, false);
		return rootView;
	}
}
