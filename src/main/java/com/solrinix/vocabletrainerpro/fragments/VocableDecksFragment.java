/*
 * Manages vocable decks: it loads all decks into a single-choice list and keeps the chosen deck's
 * id in the static VocableTrainerApplication.currentDeckId. Buttons add, edit, delete or
 * import/export decks, and menu items open search, sharing and a special deck. The checked
 * position and deck id are saved to the LastDeckId preferences on pause and restored when the
 * activity is created; onResume's reloadDecks then checks the row whose id matches currentDeckId.
 * It also fills the application's language name and code lists and shows a blocking about dialog
 * until the user agrees once.
 */
package com.solrinix.vocabletrainerpro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.translation.api.language.TranslationLanguage;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.SearchVocablesFragmentActivity;
import com.solrinix.vocabletrainerpro.SpecialDeckActivity;
import com.solrinix.vocabletrainerpro.VocableModifyDeck;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.adapters.DeckListAdapter;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.explorer.FileDialogShareViaActivity;
import com.solrinix.vocabletrainerpro.io.ImportExportViewDeck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VocableDecksFragment extends Fragment {

	/**
	 * Inflated in onCreateView, which the lifecycle runs before onActivityCreated looks up every
	 * view in it.
	 */
	private View rootView;
	private DeckListAdapter deckAdapter;
	private ListView deckList;
	private Button addButton;
	private Button deleteButton;
	private Button editButton;
	private Button importExportButton;
	private List<String> languages;
	/**
	 * Filled in onActivityCreated with one entry per TranslationLanguage constant.
	 */
	private List<String> languageCodes = new ArrayList<String>();
	private VocableStore database;

	/**
	 * The user cannot cancel it by back or by touching outside, so they must agree or disagree.
	 * The host must be a VocableOptionsActivity, whose version name fills the message.
	 */
	public static class AboutDialogFragment extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The dialog already exists here because DialogFragment builds it in onCreateDialog
			// before creating the view.
			getDialog().setCanceledOnTouchOutside(false);
			setCancelable(false);
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog myDialog;
			myDialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.abmenu_action_about)
					.setTitle(getString(R.string.aboutTitle))
					.setMessage(
							getString(R.string.aboutText,
									((VocableOptionsActivity) getActivity())
											.getVersionName()))
					.setPositiveButton(getString(R.string.agree),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferences prefs = getActivity()
											.getSharedPreferences(
													"ShowAboutDialog",
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs
											.edit();
									// Writing false keeps showAboutIfNeeded from showing the
									// dialog again.
									editor.putBoolean("show", false);
									editor.commit();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.disagree),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// Disagreeing also closes the host activity.
									getActivity().finish();
								}
							}).create();

			return myDialog;
		}
	}

	/**
	 * Confirms deleting the checked deck; it is shown through the child fragment manager, so
	 * getParentFragment returns this fragment.
	 */
	public static class DeleteDeckDialogFragment extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Touching outside does not dismiss it, but back still cancels it.
			getDialog().setCanceledOnTouchOutside(false);
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog myDialog;
			myDialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getString(R.string.dialog_title_notice))
					.setMessage(
							getString(R.string.dialog_message_reallydeletedeck))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									((VocableDecksFragment) getParentFragment()).deleteSelectedDeck();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();

			return myDialog;
		}
	}

	/**
	 * Sends the file as a file URI, using the MIME type looked up for the txt extension, through a
	 * chooser so the user picks the receiving app.
	 */
	private void shareFile(String filePath) {
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeTypeExtension = "txt";
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(mimeTypeExtension);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);
		shareIntent
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharedeck));
		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(filePath)));
		startActivity(Intent.createChooser(shareIntent,
				getString(R.string.sharevia)));
	}

	private boolean deleteSelectedDeck() {
		boolean result;
		// Deletes by the row id at the checked position. The adapter still holds the old cursor,
		// so the same id is readable again in the check below.
		result = database.deleteDeck(deckList.getItemIdAtPosition(deckList
				.getCheckedItemPosition()));
		// If the deleted deck was the current one, currentDeckId falls back to 0, which the
		// special-deck menu item treats as no deck. This must come before reloadDecks, which
		// clears the checked row.
		if (deckList.getItemIdAtPosition(deckList.getCheckedItemPosition()) == VocableTrainerApplication.currentDeckId) {
			VocableTrainerApplication.currentDeckId = Long.valueOf(0);
		}
		reloadDecks();
		return result;
	}

	private void reloadDecks() {
		Cursor cursor = database.getAllDecks();
		deckAdapter.changeCursor(cursor);
		deckAdapter.notifyDataSetChanged();
		// Clears the old check first, since after a delete or add the same position may hold a
		// different deck.
		deckList.setItemChecked(deckList.getCheckedItemPosition(), false);
		// Check the row of the current deck again
		for (int i = 0; i < cursor.getCount(); i++) {
			if (deckList.getItemIdAtPosition(i) == VocableTrainerApplication.currentDeckId) {
				deckList.setItemChecked(i, true);
				break;
			}
		}

	}

	private void showAboutIfNeeded() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"ShowAboutDialog", Context.MODE_PRIVATE);
		// The default is true, so the dialog shows until the user has agreed once.
		boolean showAbout = prefs.getBoolean("show", true);

		if (showAbout) {
			showAboutDialog();
		}

	}

	/**
	 * Stores the current deck id and the checked position, which is -1 when no row is checked.
	 */
	private void saveLastDeck() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"LastDeckId", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("deckid", VocableTrainerApplication.currentDeckId);
		editor.putInt("listselect", deckList.getCheckedItemPosition());
		editor.commit();
	}

	private void restoreLastDeck() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"LastDeckId", Context.MODE_PRIVATE);
		long lastDeckId = prefs.getLong("deckid", 0);
		int lastListSelect = prefs.getInt("listselect", -1);
		// -1 means no row was checked when saved. The restored position can point at another deck
		// if the list changed, but onResume's reloadDecks re-checks by id afterwards.
		if (lastListSelect != -1) {
			deckList.setItemChecked(lastListSelect, true);
		}
		// Falls back to 0, meaning no deck, when nothing was saved.
		VocableTrainerApplication.currentDeckId = lastDeckId;
	}

	protected void showAboutDialog() {
		DialogFragment summary = new AboutDialogFragment();
		summary.show(getChildFragmentManager(), "dialog");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		database = ((VocableOptionsActivity) getActivity()).getDatabase();
		// With readAgain false, the defaults from the preference XML are applied only once, not on
		// every start.
		PreferenceManager.setDefaultValues(
				getActivity().getBaseContext(),
				R.xml.vocabletrainerprefs,
				false);

		languages = Arrays.asList(getResources().getStringArray(
				R.array.languages));
		VocableTrainerApplication.languages = languages;

		// Each constant adds one code at its own index, with AUTO_DETECT stored as NONE, so the
		// codes keep the enum order.
		for (TranslationLanguage lang : TranslationLanguage.values()) {
			if (!lang.name().equals("AUTO_DETECT")) {
				languageCodes.add(lang.name());
			} else {
				languageCodes.add("NONE");
			}

		}
		VocableTrainerApplication.languageCodes = languageCodes;
		deckList = (ListView) rootView.findViewById(R.id.viewdeckslistview);
		// Single choice mode makes getCheckedItemPosition report the chosen deck for the edit,
		// delete and save steps.
		deckList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Cursor cursor = database.getAllDecks();

		deckAdapter = new DeckListAdapter(getActivity(),
				R.layout.textviews_invocabledeck, cursor,
				new String[] { "name" },
				new int[] { android.R.id.text1 }, 0);
		deckList.setAdapter(deckAdapter);

		if (cursor != null) {
			restoreLastDeck();
		}

		deckList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id is the deck id, and single choice mode checks the tapped row itself.
				VocableTrainerApplication.currentDeckId = id;

			}
		});
		registerForContextMenu(deckList);

		showAboutIfNeeded();

		addButton = (Button) rootView.findViewById(R.id.addvocabledeck_btn);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getActivity(),
						VocableModifyDeck.class);
				// Passes 0 as the deck id where the edit button passes the checked deck's id;
				// request code 1 reloads the list when the result is RESULT_OK.
				myIntent.putExtra(
						"deckrowidintent",
						Long.valueOf(0));
				startActivityForResult(myIntent, 1);
			}
		});

		deleteButton = (Button) rootView
				.findViewById(R.id.deletevocabledeck_btn);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCheckedItemPosition returns -1 when no row is checked, so a toast is shown
				// instead of the confirm dialog.
				if (deckList.getCheckedItemPosition() > -1) {
					DialogFragment summary = new DeleteDeckDialogFragment();
					summary.show(getChildFragmentManager(), "dialog");
				} else {
					VocableOptionsActivity.showToast(
							getString(R.string.dialog_title_notice),
							getString(R.string.dialog_message_nodeckselected),
							0, getActivity());
				}
			}
		});
		editButton = (Button) rootView.findViewById(R.id.editvocabledeck_btn);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deckList.getCheckedItemPosition() > -1) {
					Intent myIntent = new Intent(getActivity(),
							VocableModifyDeck.class);
					myIntent.putExtra("deckrowidintent",
							deckList.getItemIdAtPosition(deckList
									.getCheckedItemPosition()));
					startActivityForResult(myIntent, 1);
				} else {
					VocableOptionsActivity.showToast(
							getString(R.string.dialog_title_notice),
							getString(R.string.dialog_message_nodeckselected),
							0, getActivity());
				}
			}
		});

		importExportButton = (Button) rootView
				.findViewById(R.id.importexportvocabledeck_btn);
		importExportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getActivity(),
						ImportExportViewDeck.class);
				startActivity(myIntent);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 returns the file to share, request 1 an added or edited deck
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				// The instanceof check skips sharing when the result has no string under
				// RESULT_PATH.
				Object path = data.getExtras().get("RESULT_PATH");
				if (path instanceof String) {
					shareFile((String) path);
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				reloadDecks();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The ids 5, 3 and 4 given here are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 5, 0, getString(R.string.my_action_item_search))
				.setIcon(R.drawable.abmenu_content_action_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 3, 0, "Share")
				.setIcon(R.drawable.abmenu_social_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 4, 0, "Special Deck")
				.setIcon(R.drawable.box_small2_on)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_vocabledecks, container,
				false);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 3:
			startActivityForResult(new Intent(getActivity(),
					FileDialogShareViaActivity.class), 0);
			return true;
		case 4:
			// With no current deck (id 0), returning false leaves the item unhandled.
			if (VocableTrainerApplication.currentDeckId == 0) {
				return false;
			} else {
				Intent myIntent = new Intent(getActivity(),
						SpecialDeckActivity.class);
				startActivity(myIntent);
				return true;
			}
		case 5:
			Intent myIntent = new Intent(getActivity(),
					SearchVocablesFragmentActivity.class);
			startActivity(myIntent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause stores the last selection before the fragment can be destroyed.
		saveLastDeck();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume also covers activities started without a result callback, like
		// import/export, and checks the current deck's row again.
		reloadDecks();
	}

}
