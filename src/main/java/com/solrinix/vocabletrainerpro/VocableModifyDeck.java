/*
 * Lets the user create a new deck or edit an existing one, chosen by the "deckrowidintent" extra:
 * 0 means new, and any other value is the row id of the deck to edit. onCreate fills the language
 * list from a string array, with an empty entry first, and fills the translation list from the
 * TranslationLanguage names. populateForm then binds both lists to spinners and, in edit mode,
 * preselects the stored values. The menu offers Add or Edit accordingly, and the chosen item
 * writes the deck name and spinner texts to VocableStore before finishing with RESULT_OK.
 */
package com.solrinix.vocabletrainerpro;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.translation.api.language.TranslationLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * Class for add or editing a deck
 */
public class VocableModifyDeck extends VocableOptionsActivity {

	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private VocableStore database;
	/**
	 * 0 for a new deck; otherwise the deck row that the Edit item updates.
	 */
	private long deckRowId;
	private EditText deckNameEdit;
	private Spinner lang1Spinner, lang2Spinner, translation1Spinner, translation2Spinner;
	/**
	 * Filled once in onCreate before populateForm runs. Spinner positions are indexes into these
	 * lists, so their order must not change between filling and selection.
	 */
	private List<String> languageNames = new ArrayList<>();
	private List<String> translationNames = new ArrayList<>();

	/**
	 * Method to populate (if edit mode) or setup (if new mode) the editText fields
	 *
	 * @param rowid if 0 then new mode, otherwise edit mode.
	 */
	private void populateForm(long rowid) {
		if (rowid != 0) {
			Cursor cursor;

			deckNameEdit = (EditText) findViewById(R.id.adddeckname_edit);
			lang1Spinner = (Spinner) findViewById(R.id.adddecklang1_spinner);
			lang2Spinner = (Spinner) findViewById(R.id.adddecklang2_spinner);
			translation1Spinner = (Spinner) findViewById(R.id.adddecklangtranslation1_spinner);
			translation2Spinner = (Spinner) findViewById(R.id.adddecklangtranslation2_spinner);

			ArrayAdapter<String> languages = new ArrayAdapter<>(getApplicationContext(),
					android.R.layout.simple_spinner_item, languageNames);
			languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			lang1Spinner.setAdapter(languages);
			lang2Spinner.setAdapter(languages);

			ArrayAdapter<String> translations = new ArrayAdapter<>(getApplicationContext(),
					android.R.layout.simple_spinner_item, translationNames);

			translation1Spinner.setAdapter(translations);
			translation2Spinner.setAdapter(translations);

			cursor = database.getDeck(rowid);
			// Moves from before the first row onto the deck's row, from which the columns below
			// are read.
			cursor.moveToNext();
			int nameColumnIndex = cursor.getColumnIndex("name");
			String deckname = cursor.getString(nameColumnIndex);
			deckNameEdit.setText(deckname);

			String lang1 = cursor.getString(cursor.getColumnIndex("Lang1"));
			String lang2 = cursor.getString(cursor.getColumnIndex("Lang2"));

			// Selection relies on an exact string match between the stored value and a list entry,
			// because saving stores the spinner text that was shown.
			lang1Spinner.setSelection(languageNames.indexOf(lang1));
			lang2Spinner.setSelection(languageNames.indexOf(lang2));

			String trans1 = cursor.getString(cursor.getColumnIndex("Trans1"));
			String trans2 = cursor.getString(cursor.getColumnIndex("Trans2"));

			translation1Spinner.setSelection(translationNames.indexOf(trans1));
			translation2Spinner.setSelection(translationNames.indexOf(trans2));

			cursor.close();
		} else {
			deckNameEdit = (EditText) findViewById(R.id.adddeckname_edit);
			lang1Spinner = (Spinner) findViewById(R.id.adddecklang1_spinner);
			lang2Spinner = (Spinner) findViewById(R.id.adddecklang2_spinner);
			translation1Spinner = (Spinner) findViewById(R.id.adddecklangtranslation1_spinner);
			translation2Spinner = (Spinner) findViewById(R.id.adddecklangtranslation2_spinner);

			ArrayAdapter<String> languages = new ArrayAdapter<>(getApplicationContext(),
					android.R.layout.simple_spinner_item, languageNames);
			languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			lang1Spinner.setAdapter(languages);
			lang2Spinner.setAdapter(languages);

			ArrayAdapter<String> translations = new ArrayAdapter<>(getApplicationContext(),
					android.R.layout.simple_spinner_item, translationNames);

			translation1Spinner.setAdapter(translations);
			translation2Spinner.setAdapter(translations);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modifydeck);

		if (getPackageName().contains("com.solrinix.app.vocabletrainer")) {
			AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest.Builder builder = new AdRequest.Builder();
			AdRequest request = builder.build();
			adView.loadAd(request);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Preset so that leaving with the back key reports RESULT_CANCELED; the menu actions
		// overwrite it with RESULT_OK.
		setResult(RESULT_CANCELED, getIntent());

		database = new VocableStore(this);
		database.open();

		languageNames.add(getString(R.string.empty));
		// The empty entry sits at index 0, ahead of the languages from the array.
		languageNames.addAll(Arrays.asList(getResources().getStringArray(R.array.languages)));

		for (TranslationLanguage lang : TranslationLanguage.values()) {
			// AUTO_DETECT is listed as "NONE", so a deck saved with that choice stores "NONE" and
			// not the enum name.
			if (lang.name().equals("AUTO_DETECT")) {
				translationNames.add("NONE");
			} else {
				translationNames.add(lang.name());
			}
		}

		// Requires the launching intent to carry extras; the id chooses between add mode and edit
		// mode.
		deckRowId = getIntent().getExtras().getLong("deckrowidintent");

		if (deckRowId != 0) {
			populateForm(deckRowId);
		} else {
			populateForm(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add menu items, which are shown in the action bar / menu button
		if (deckRowId != 0) {
			// Item id 2 is Edit and id 1 is Add; onOptionsItemSelected maps them to updateDeck and
			// insertDeck.
			menu.add(0, 2, 0, "Edit").setIcon(R.drawable.abmenu_content_edit).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, 1, 0, "Add").setIcon(R.drawable.abmenu_content_new).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case 1:
				// Stores the displayed text of each spinner, which populateForm later matches with
				// indexOf.
				database.insertDeck(deckNameEdit.getText().toString(), lang1Spinner.getSelectedItem().toString(),
						lang2Spinner.getSelectedItem().toString(), translation1Spinner.getSelectedItem().toString(),
						translation2Spinner.getSelectedItem().toString());
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			case 2:
				String deckName = deckNameEdit.getText().toString();
				database.updateDeck(deckRowId, deckName, lang1Spinner.getSelectedItem().toString(),
						lang2Spinner.getSelectedItem().toString(), translation1Spinner.getSelectedItem().toString(),
						translation2Spinner.getSelectedItem().toString());

				setResult(RESULT_OK, getIntent());
				finish();
				break;
			case android.R.id.home:
				// The up button also reports RESULT_OK, without saving anything.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
