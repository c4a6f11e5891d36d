/*
 * Runs a review pass through the vocable box. A ViewPager fed by WordPagerAdapter shows one card
 * per word, and a page listener keeps currentPosition in step with the visible card. One shared
 * click listener on the four buttons writes a new due date for the current word to VocableStore
 * and moves to the next card, finishing the activity after the last one. The day counts are read
 * from the default shared preferences in onResume, which runs after onCreate and before any click.
 * Menu items open the word editor for the current card or toggle the stored word/translation
 * switch.
 */
package com.solrinix.vocabletrainerpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.adapters.WordPagerAdapter;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.fragments.VocableCardFragment;

/***
 * SpecialDeckActivity - Shows the words of the vocable box in a pager. The buttons below the cards set after how many
 * days a word is due again; the day counts are read from the vocabletrainer options.
 */

public class SpecialDeckActivity extends VocableOptionsActivity {

	private VocableStore database;
	/**
	 * Day offsets for the second, third and fourth buttons, loaded in onResume with the fallbacks
	 * 2, 4 and 6.
	 */
	private int secondDays, thirdDays, fourthDays;
	private Button soonButton, secondButton, thirdButton, fourthButton;
	private WordPagerAdapter adapter;
	private ViewPager pager;
	/**
	 * Index of the visible card, updated by the pager listener; every button and menu action works
	 * on this position.
	 */
	private int currentPosition = 0;
	private boolean cardAnimation, switched, shuffle;

	/**
	 * Example: 2 days gives 2 * 86,400,000 = 172,800,000 ms. The factor 24L makes the product a
	 * long.
	 */
	private long daysToMillis(int days) {
		return days * 24L * 60 * 60 * 1000;
	}

	/**
	 * Keeps the first nine decimal digits and appends four zeros, which cuts a 13-digit
	 * millisecond time down to a multiple of 10,000: 1234567891234 becomes 1234567890000. A value
	 * with fewer than nine digits makes substring throw, and the current time is rounded instead.
	 */
	public static long roundTimestamp(long value) {
		long rounded = 0;
		try {
			rounded = Long.parseLong(String.valueOf(value).substring(0, 9) + "0000");
		} catch (Exception ex) {
			long millis = System.currentTimeMillis();
			rounded = Long.parseLong(String.valueOf(millis).substring(0, 9) + "0000");
		}
		return rounded;
	}

	private void bindClickListeners() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A missing id or an id of 0 makes the click do nothing, and the pager does not
				// move.
				Long wordRowId = adapter.getWordId(currentPosition);

				if (wordRowId != null && wordRowId != 0) {
					// The soon button matches none of the branches below, so its due date is the
					// rounded current time itself.
					long milliseconds = roundTimestamp(System.currentTimeMillis());

					if (v.equals(secondButton)) {
						milliseconds = milliseconds + daysToMillis(secondDays);
					} else if (v.equals(thirdButton)) {
						milliseconds = milliseconds + daysToMillis(thirdDays);
					} else if (v.equals(fourthButton)) {
						milliseconds = milliseconds + daysToMillis(fourthDays);
					}

					database.updateVocableDate(wordRowId, milliseconds);

					// Advances unless this was the last card. Example: with 5 cards, a click at
					// position 4 shows the end-of-box toast and finishes the activity.
					if (adapter.getCount() != currentPosition + 1) {
						pager.setCurrentItem(currentPosition + 1);
					} else {
						showToast(getString(R.string.end_of_box_title), getString(R.string.end_of_box_message),
								Toast.LENGTH_SHORT, getApplicationContext());
						finish();
					}
				}
			}
		};

		soonButton.setOnClickListener(listener);
		secondButton.setOnClickListener(listener);
		thirdButton.setOnClickListener(listener);
		fourthButton.setOnClickListener(listener);
	}

	public boolean isCardAnimation() {
		return cardAnimation;
	}

	/**
	 * Reads the flag fresh from preferences, with false as the default, and caches it in switched,
	 * which the switch menu item then inverts.
	 */
	public boolean readSwitched() {
		SharedPreferences sharedPref = getSharedPreferences("Switched", Context.MODE_PRIVATE);
		switched = sharedPref.getBoolean("switch", false);
		return switched;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one used when the edit menu item starts VocableModifyWord; the
		// returned word pair replaces the words on the current card.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String word1, word2;

			if (extras != null) {
				word1 = extras.getString("intent_word1");
				word2 = extras.getString("intent_word2");

				((VocableCardFragment) adapter.getItem(currentPosition)).setWords(word1, word2);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_pager);

		// Ads load only when the package name contains com.solrinix.app.vocabletrainer.
		if (getPackageName().contains("com.solrinix.app.vocabletrainer")) {
			AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest.Builder builder = new AdRequest.Builder();
			AdRequest request = builder.build();
			adView.loadAd(request);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		soonButton = (Button) findViewById(R.id.vocbos_soon_button);
		secondButton = (Button) findViewById(R.id.vocbos_second_button);
		thirdButton = (Button) findViewById(R.id.vocbos_third_button);
		fourthButton = (Button) findViewById(R.id.vocbos_fourth_button);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		cardAnimation = sp.getBoolean("vocableboxcardanimation", true);
		shuffle = sp.getBoolean("vocableboxshuffle", false);

		database = new VocableStore(this);
		database.open();

		// The pager and adapter are assigned here before bindClickListeners runs, because the
		// listener reads both of them.
		if (database != null) {
			pager = (ViewPager) findViewById(R.id.pager);
			adapter = new WordPagerAdapter(getSupportFragmentManager(), database,
					shuffle, this);
			pager.setAdapter(adapter);
			// Remember the page that is shown
			ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					currentPosition = position;
				}
			};
			pager.setOnPageChangeListener(onPageChangeListener);
			bindClickListeners();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add modify option menu
		MenuItem modifyWordMenuItem = menu.add(0, 3, 0, getString(R.string.vlEditWord));
		modifyWordMenuItem.setIcon(R.drawable.abmenu_content_edit).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem switchWordWithTranslationMenuItem = menu.add(0, 2, 0,
				getString(R.string.optappendvocbox_switchword));
		switchWordWithTranslationMenuItem.setIcon(R.drawable.abmenu_content_import_export).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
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
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED, getIntent());
				finish();
				result = super.onOptionsItemSelected(item);
				break;
			// Passes the current word's id so that the editor can load it; the result comes back
			// through onActivityResult.
			case 3:
				intent = new Intent(this, VocableModifyWord.class);
				intent.putExtra("wordrowidintent", adapter.getWordId(currentPosition));
				startActivityForResult(intent, 0);
				break;
			case 2:
				SharedPreferences sharedPref = getSharedPreferences("Switched", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				boolean value = true;

				// The new value is the inverse of the cached field. It is written with commit, so
				// it is stored before the pager moves to the next card.
				if (switched) {
					value = false;
				}

				switched = value;
				editor.putBoolean("switch", value);
				editor.commit();

				pager.setCurrentItem(currentPosition + 1);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		cardAnimation = sp.getBoolean("vocableboxcardanimation", true);

		// Empty values and values containing a minus sign fall back to the default, so "-3" gives
		// 2 days for the second button. Any other text is parsed as an integer.
		String sdays = sp.getString("vocablevalidationsecond", "2");
		if (sdays.equals("") || sdays.contains("-")) {
			sdays = "2";
		}
		secondDays = Integer.parseInt(sdays);

		String tdays = sp.getString("vocablevalidationthird", "4");
		if (tdays.equals("") || tdays.contains("-")) {
			tdays = "4";
		}
		thirdDays = Integer.parseInt(tdays);

		String fdays = sp.getString("vocablevalidationfourth", "6");
		if (fdays.equals("") || fdays.contains("-")) {
			fdays = "6";
		}
		fourthDays = Integer.parseInt(fdays);

		soonButton.setText(R.string.special_deck_soon);
		// Each label is the loaded count followed by the days string, for example "4 " plus that
		// string.
		secondButton.setText(secondDays + " " + getString(R.string.special_deck_days));
		thirdButton.setText(thirdDays + " " + getString(R.string.special_deck_days));
		fourthButton.setText(fourthDays + " " + getString(R.string.special_deck_days));
	}
}
