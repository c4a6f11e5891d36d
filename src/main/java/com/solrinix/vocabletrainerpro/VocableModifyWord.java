/*
 * Runs a screen that adds a new word pair to the current deck, or edits a stored pair when the
 * intent carries a nonzero row id. loadWord reads the deck's two language labels and sets up the
 * widgets: edit mode fills the fields, the box spinner and the date from the stored vocable, while
 * add mode wires the two translate buttons instead. A translate click runs Translator.translate on
 * a background thread and stores the candidate list in choices2 or choices1, then posts to
 * uiHandler on the main thread. uiHandler closes the progress dialog and opens
 * ChoiceDialogFragment, which joins the ticked candidates into the opposite field and clears the
 * list. The menu item saves by insert (id 1) or by update (id 2), and the update uses the year,
 * month and day the date picker last wrote.
 */
package com.solrinix.vocabletrainerpro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.translation.api.language.TranslationLanguage;
import com.translation.api.translate.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The nested fragments reach this state by casting getActivity(), so they only work while hosted
 * by this activity.
 */
public class VocableModifyWord extends VocableOptionsActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; it is separate from the private store field of
	 * the base class.
	 */
	private VocableStore database;
	private EditText word2Edit, word1Edit;
	private TextView datePickerText, word1NameView, word2NameView;
	private Spinner boxSpinner;
	/**
	 * Zero selects add mode and any other value is the row being edited; it also decides which
	 * menu item is offered.
	 */
	private long wordRowId;
	private Button datePickerButton, translateButton1, translateButton2,
			switchButton;
	/**
	 * month is 0-based, as in Calendar and DatePicker; these are seeded from the stored date in
	 * edit mode, changed by dateSetListener and read only when the Edit item saves.
	 */
	private int year, month, day;
	private Calendar calendar;
	private ProgressFragment progressFragment;
	/**
	 * When set, uiHandler copies the text, lower-cased, into the matching field and resets it to
	 * null.
	 */
	private String translation2 = null, translation1 = null;
	/**
	 * choices2 holds candidates for word2Edit, translated from word1, and choices1 holds
	 * candidates for word1Edit; each stays set until the choice dialog's OK with at least one
	 * tick, its Cancel, or back clears it.
	 */
	private String[] choices2 = null, choices1 = null;
	/**
	 * Index 0 is the source language and index 1 the target; it is written on the main thread
	 * before the worker starts and read by the worker.
	 */
	private TranslationLanguage[] languagePair = new TranslationLanguage[2];
	/**
	 * Built on the main thread, so the runnables the worker posts here run there. Those runnables
	 * call handleMessage directly with an empty Message, so the handler acts only on the shared
	 * fields and never on the message.
	 */
	protected Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A screen destroyed by a rotation has no views or dialogs left to fill.
			if (getSupportFragmentManager().isDestroyed())
				return;
			if (translation2 != null) {
				word2Edit.setText(translation2.toLowerCase());
				translation2 = null;
			} else if (choices2 != null) {
				// The choice dialog reads the host's lists itself in onCreateDialog;
				// commitAllowingStateLoss lets the add go through even after the activity state
				// has been saved.
				getSupportFragmentManager().beginTransaction()
						.add(new ChoiceDialogFragment(), "choice").commitAllowingStateLoss();
			}
			if (translation1 != null) {
				word1Edit.setText(translation1.toLowerCase());
				translation1 = null;
			} else if (choices1 != null) {
				getSupportFragmentManager().beginTransaction()
						.add(new ChoiceDialogFragment(), "choice").commitAllowingStateLoss();
			}
			// The posted runnable only runs after the click handler that started the worker has
			// returned, so progressFragment has been assigned by then.
			if(progressFragment != null){
				progressFragment.dismissAllowingStateLoss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modifyword);

		datePickerText = (TextView) findViewById(R.id.modify_word_text_view_datepicker);
		datePickerButton = (Button) findViewById(R.id.modify_word_button_datepicker);

		datePickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "dialog");
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Starting from RESULT_CANCELED means back or any early finish reports no change; only the
		// Edit item switches the result to RESULT_OK.
		setResult(RESULT_CANCELED, getIntent());
		database = new VocableStore(this);
		database.open();

		Bundle extras = getIntent().getExtras();
		if (extras == null)
			finish();
		// getLong returns 0 when the key is absent, which leads to add mode.
		wordRowId = extras.getLong("wordrowidintent");

		if (wordRowId != 0) {
			loadWord(wordRowId);
		} else
			loadWord(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item id chosen here is the one onOptionsItemSelected switches on: 2 updates the word
		// and 1 inserts a new one. The super call then inflates the base menu as well.
		if (wordRowId != 0)
			menu.add(Menu.NONE, 2, Menu.NONE, "Edit")
					.setIcon(R.drawable.abmenu_content_edit)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			menu.add(Menu.NONE, 1, Menu.NONE, "Add")
					.setIcon(R.drawable.abmenu_content_new)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null)
			database.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Calendar calendar;
		switch (item.getItemId()) {
		// Box is the spinner position plus 1, so position 0 stores "1". Clearing the fields and
		// refocusing word1 keeps the screen open for the next pair.
		case 1:			
			database.insertVocable(word1Edit.getText().toString(), word2Edit
					.getText().toString(), String.valueOf(boxSpinner
					.getSelectedItemPosition() + 1),  VocableTrainerApplication.currentDeckId,  SpecialDeckActivity.roundTimestamp(System
					.currentTimeMillis()));
			word1Edit.setText("");
			word2Edit.setText("");
			word1Edit.setFocusable(true);
			word1Edit.requestFocus();
			break;
		case 2:
			// Calendar.getInstance keeps the current time of day, and set replaces only the date
			// before roundTimestamp. Text and date are saved in one store call and the box in a
			// second, then the edited words go back to the caller as intent extras.
			calendar = Calendar.getInstance();
			calendar.set(year, month, day);
			database.updateVocable(wordRowId, word1Edit.getText().toString(),
					word2Edit.getText().toString(), SpecialDeckActivity.roundTimestamp(calendar
							.getTimeInMillis()));
			int newBoxId = boxSpinner.getSelectedItemPosition() + 1;	
			database.updateVocableBox(wordRowId, String.valueOf(newBoxId));
			getIntent().putExtra("intent_word1", word1Edit.getText().toString());
			getIntent().putExtra("intent_word2", word2Edit.getText().toString());
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		case android.R.id.home:
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		}
		// Super still runs for every id, so the base class handles the preference and about items.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finishes with RESULT_CANCELED when there is no current deck, no store, or no row for the
	 * deck. Otherwise the first deck row's Lang1 and Lang2 columns become the field labels.
	 */
	private void loadWord(long rowId) {

		if (VocableTrainerApplication.currentDeckId == null) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else if (database == null) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else {
			Cursor deckCursor = database.getDeck(VocableTrainerApplication.currentDeckId);

			if (deckCursor == null || deckCursor.getCount() == 0) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			} else {
				deckCursor.moveToNext();
				String word1Name = deckCursor.getString(deckCursor
						.getColumnIndex("Lang1"));
				String word2Name = deckCursor.getString(deckCursor
						.getColumnIndex("Lang2"));
				deckCursor.close();

				// case: editing an existing word
				if (rowId != 0) {
					// image buttons
					translateButton1 = (Button) findViewById(R.id.translateword1_button);
					translateButton2 = (Button) findViewById(R.id.translateword2_button);
					translateButton1.setVisibility(Button.GONE);
					translateButton2.setVisibility(Button.GONE);
					this.switchButton = (Button) findViewById(R.id.switchedittext_button);

					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Editable swap = word1Edit.getText();
							word1Edit.setText(word2Edit.getText());
							word2Edit.setText(swap);
						}
					};
					this.switchButton.setOnClickListener(listener);

					boxSpinner = (Spinner) findViewById(R.id.editword_boxid_spinner);

					// Spinner position i stands for box i+1, so the list order in R.array.boxids
					// must match the box numbers.
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							getApplicationContext(),
							android.R.layout.simple_spinner_item, Arrays
									.asList(getResources().getStringArray(
											R.array.boxids)));

					dataAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					boxSpinner.setAdapter(dataAdapter);

					// textviews/edittext
					this.word1NameView = (TextView) findViewById(R.id.addword1name_view);
					this.word2NameView = (TextView) findViewById(R.id.addword2name_view);

					word1Edit = (EditText) findViewById(R.id.addword1name_edit);
					word2Edit = (EditText) findViewById(R.id.addword2name_edit);

					word1NameView.setText(word1Name);
					word2NameView.setText(word2Name);

					Cursor cursor;
					(cursor = database.getVocable(rowId)).moveToNext();
					int index1 = cursor
							.getColumnIndex("Word1");
					word1Edit.setText(cursor.getString(index1));
					int index2 = cursor
							.getColumnIndex("Word2");
					word2Edit.setText(cursor.getString(index2));

					String vocableBoxId = cursor
							.getString(cursor
									.getColumnIndex("idBox"));

					// An empty idBox counts as box 1; the selection is box minus 1, so a stored
					// "3" selects position 2.
					if (vocableBoxId.equals(""))
						vocableBoxId = String.valueOf(1);

					boxSpinner
							.setSelection(Integer.parseInt(vocableBoxId) - 1);

					String date = cursor
							.getString(cursor
									.getColumnIndex("date"));

					calendar = Calendar.getInstance();
					// The date column holds epoch milliseconds as text.
					calendar.setTimeInMillis(Long.valueOf(date));
					// take the stored date of the word for the date picker
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);

					updateDateText();
					cursor.close();
				} else {

					this.switchButton = (Button) findViewById(R.id.switchedittext_button);
					boxSpinner = (Spinner) findViewById(R.id.editword_boxid_spinner);
					// Add mode hides the swap and date widgets because an insert always stamps the
					// current time.
					switchButton.setVisibility(Button.GONE);
					datePickerText.setVisibility(Button.GONE);
					datePickerButton.setVisibility(Button.GONE);
					
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							getApplicationContext(),
							android.R.layout.simple_spinner_item, Arrays
									.asList(getResources().getStringArray(
											R.array.boxids)));

					dataAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					boxSpinner.setAdapter(dataAdapter);

					// textviews/edittext
					this.word1NameView = (TextView) findViewById(R.id.addword1name_view);
					this.word2NameView = (TextView) findViewById(R.id.addword2name_view);

					word1Edit = (EditText) findViewById(R.id.addword1name_edit);
					word2Edit = (EditText) findViewById(R.id.addword2name_edit);

					// image buttons
					translateButton1 = (Button) findViewById(R.id.translateword1_button);
					translateButton2 = (Button) findViewById(R.id.translateword2_button);

					View.OnClickListener listener = new View.OnClickListener() {

						// These hold the field text captured on the main thread, so the worker
						// never has to read an EditText.
						private String text1;
						private String text2;

						@Override
						public void onClick(final View v) {

							// Checks run in order: a network first, then both fields under 31
							// characters (30 at most); failing either shows dialog 4 or dialog 5.
							if (isNetworkAvailable()) {

								if (word1Edit.getText().toString().length() < 31
										&& word2Edit.getText().toString().length() < 31) {

									try {
										// Trans1 and Trans2 hold language names matched against
										// TranslationLanguage constants; "NONE" marks a side with
										// no translation.
										Cursor deckCursor2 = database
												.getDeck(VocableTrainerApplication.currentDeckId);
										// Managing the cursor ties its life to the activity, which
										// is why it is not closed here.
										startManagingCursor(deckCursor2);
										deckCursor2.moveToNext();

										String word1lang = deckCursor2
												.getString(deckCursor2
														.getColumnIndex("Trans1"));

										String word2lang = deckCursor2
												.getString(deckCursor2
														.getColumnIndex("Trans2"));

										// key of the translation service
										Translator.setKey("YOUR_TRANSLATOR_APP_ID");

										// Button 1 translates word1 from word1lang into word2lang,
										// and the result lands in choices2 for word2Edit.
										if (v.equals(translateButton1)
												&& !word1Edit.getText()
														.toString()
														.equalsIgnoreCase("")
												&& !word1lang
														.equalsIgnoreCase("NONE")
												&& !word2lang
														.equalsIgnoreCase("NONE")) {
											languagePair = matchLanguages(
													word1lang, word2lang);

											text1 = word1Edit.getText()
													.toString();

											Runnable task = new Runnable() {

												@Override
												public void run() {
													try {

														// If translate throws, choices2 is not assigned and
														// error dialog 3 is posted; the finally block always
														// posts to uiHandler, so the progress dialog closes
														// on failure too.
														choices2 = Translator
																.translate(new String[] { text1 },
																		languagePair[0],
																		languagePair[1],
																		"10");

													} catch (Exception e) {
														e.printStackTrace();
														dialogHandler
																.post(new Runnable() {

																	@Override
																	public void run() {
																		Message error = new Message();
																		error.getData().putInt(dialogIdKey, 3);
																		dialogHandler
																				.handleMessage(error);
																	}
																});
													} finally {
														uiHandler
																.post(new Runnable() {

																	@Override
																	public void run() {
																		uiHandler
																				.handleMessage(new Message());
																	}
																});
													}
												}
											};
											new Thread(task).start();
											progressFragment = new ProgressFragment();
											progressFragment.show(getSupportFragmentManager(), "dialog");
										} else if (v.equals(translateButton2)
												&& !word2Edit.getText()
														.toString()
														.equalsIgnoreCase("")
												&& !word2lang
														.equalsIgnoreCase("NONE")
												&& !word1lang
														.equalsIgnoreCase("NONE")) {
											// The reverse direction translates word2 into word1's
											// language, and the result lands in choices1 for
											// word1Edit.
											languagePair = matchLanguages(
													word2lang, word1lang);

											text2 = word2Edit.getText()
													.toString();

											Runnable task = new Runnable() {

												@Override
												public void run() {
													try {

														choices1 = Translator
																.translate(new String[] { text2 },
																		languagePair[0],
																		languagePair[1],
																		"10");

													} catch (Exception e) {
														e.printStackTrace();
														dialogHandler
																.post(new Runnable() {

																	@Override
																	public void run() {
																		Message error = new Message();
																		error.getData().putInt(dialogIdKey, 3);
																		dialogHandler
																				.handleMessage(error);
																	}
																});
													} finally {
														uiHandler
																.post(new Runnable() {

																	@Override
																	public void run() {
																		uiHandler
																				.handleMessage(new Message());
																	}
																});
													}
												}
											};
											new Thread(task).start();
											progressFragment = new ProgressFragment();
											progressFragment.show(getSupportFragmentManager(), "dialog");
										} else if (word2lang
												.equalsIgnoreCase("NONE")
												|| word1lang
														.equalsIgnoreCase("NONE")) {
											// no translation available
											showDialog(2);
										}

									} catch (Exception e) {
										// error
										showDialog(3);
									}

								} else {
									// character limit
									showDialog(5);
								}
							} else {
								// no internet connection
								showDialog(4);
							}
						}
					};
					// One listener serves both buttons and tells them apart by the clicked view v.
					translateButton1.setOnClickListener(listener);
					translateButton2.setOnClickListener(listener);

					word1NameView.setText(word1Name);
					word2NameView.setText(word2Name);

				}
			}
		}

	}
	
	/**
	 * No zero padding is added, so month field 0 prints as 1 and day 5 prints as 5.
	 */
	private void updateDateText() {
		datePickerText.setText(new StringBuilder()
		// Month is 0 based, just add 1
				.append(year).append("-").append(month + 1).append("-")
				.append(day).append(" "));
	}

	/**
	 * Names match without regard to case; a slot stays null when no constant matches its string.
	 */
	protected TranslationLanguage[] matchLanguages(String word1lang, String word2lang) {
		TranslationLanguage[] langPair = new TranslationLanguage[2];
		for (TranslationLanguage l : TranslationLanguage.values()) {
			if (l.name().equalsIgnoreCase(word1lang))
				langPair[0] = l;
			else if (l.name().equalsIgnoreCase(word2lang))
				langPair[1] = l;
		}
		return langPair;
	}
	
	/**
	 * Seeds the picker from the host's fields; the picked date comes back through dateSetListener.
	 */
	public static class DatePickerFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Create a new instance of DatePickerDialog and return it
			VocableModifyWord host = (VocableModifyWord) getActivity();
			return new DatePickerDialog(getActivity(), host.dateSetListener, host.year,
					host.month, host.day);
		}
	}
	
	/**
	 * Only the fields and the label change here; nothing is stored until the Edit item is chosen.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			VocableModifyWord.this.year = year;
			VocableModifyWord.this.month = monthOfYear;
			VocableModifyWord.this.day = dayOfMonth;
			updateDateText();
		}
	};

	/**
	 * Shown while a translation runs and dismissed by uiHandler; touches outside the dialog do not
	 * close it.
	 */
	public static class ProgressFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.dialog_message_progress_message));

			return progressDialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			getDialog().setCanceledOnTouchOutside(false);
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	public static class ChoiceDialogFragment extends DialogFragment {

		String[] choices = null;
		/**
		 * Indices are kept in click order, and the text is joined in that order: ticking 2 and
		 * then 0 of [a, b, c] gives "c a".
		 */
		ArrayList<Integer> selectedIndices = new ArrayList<Integer>();

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final VocableModifyWord host = (VocableModifyWord) getActivity();
			// Checked second, choices1 wins if both lists are set.
			if (host.choices2 != null)
				choices = host.choices2;
			if (host.choices1 != null)
				choices = host.choices1;

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.dialog_message_select_elements))
					.setIcon(R.drawable.abmenu_collections_labels)
					.setMultiChoiceItems(choices, null,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int indexSelected, boolean isChecked) {
									// Integer.valueOf makes remove drop the value rather than the
									// element at that position.
									if (isChecked)
										selectedIndices.add(indexSelected);

									else
										selectedIndices
												.remove(Integer
														.valueOf(indexSelected));
								}
							})
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// With no ticks, OK closes without touching the fields and
									// both lists stay set.
									if (selectedIndices.size() != 0) {
										if (host.choices2 != null) {
											StringBuilder builder = new StringBuilder();
											for (int i = 0; i < selectedIndices
													.size(); i++) {
												builder.append(host.choices2[selectedIndices
														.get(i)]).append(" ");

											}
											// trim drops the space appended after the last entry.
											host.word2Edit.setText(builder.toString()
													.trim());
											host.choices2 = null;
										}
										if (host.choices1 != null) {
											StringBuilder builder = new StringBuilder();
											for (int i = 0; i < selectedIndices
													.size(); i++) {
												builder.append(host.choices1[selectedIndices
														.get(i)]).append(" ");
											}
											host.word1Edit.setText(builder.toString()
													.trim());
											host.choices1 = null;
										}
									}
								}
							})
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									host.choices2 = null;
									host.choices1 = null;
									dialog.dismiss();
								}
							}).create();
			return alertDialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Back drops both lists as Cancel does.
			VocableModifyWord host = (VocableModifyWord) getActivity();
			host.choices2 = null;
			host.choices1 = null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			getDialog().setCanceledOnTouchOutside(false);
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
}
