/*
 * Covers the options reached from menus. The settings screen must hold its checkbox and text keys,
 * and a changed validation interval must reach the special deck's buttons. The about dialog must
 * survive a rotation; its positive button starts a view intent and its negative button starts
 * nothing. Each screen with an ad view must request an ad, the main screen only once its Box tab
 * is selected.
 */
package com.solrinix.vocabletrainerpro;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.io.ImportExportView;
import com.solrinix.vocabletrainerpro.io.ImportExportViewDeck;
import com.solrinix.vocabletrainerpro.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void settingsScreenShowsTheKeysAndItsValuesReachTheScreens() {
        VocableTrainerFreeActivity main = start();
        clickMenu(main, R.id.preference);
        Preference settings = follow(main, Preference.class);
        for (String key : new String[]{"vocableboxcardanimation", "vocableboxshuffle", "vocableboxdifference"}) {
            // The casts also check the preference kind: a key bound to another kind of preference
            // fails with a ClassCastException.
            assertNotNull(key, (CheckBoxPreference) settings.findPreference(key));
        }
        for (String key : new String[]{"vocableboxqueuesize", "vocablevalidationsecond", "vocablevalidationthird",
                "vocablevalidationfourth", "vocabletextsize"}) {
            assertNotNull(key, (EditTextPreference) settings.findPreference(key));
        }
        ((EditTextPreference) settings.findPreference("vocablevalidationsecond")).setText("3");

        // The setText above stores 3 days for the second interval, so the special deck shows it;
        // the third interval is unchanged and shows 4 days.
        tapDeck(main, "ENG GER Example Beispiel");
        // Menu item 4 opens the special deck only when a deck is current, which the tap above
        // provides.
        clickMenu(main, 4);
        SpecialDeckActivity special = follow(main, SpecialDeckActivity.class);
        assertEquals("3 days", ((Button) special.findViewById(R.id.vocbos_second_button)).getText().toString());
        assertEquals("4 days", ((Button) special.findViewById(R.id.vocbos_third_button)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheHomepage() {
        VocableTrainerFreeActivity main = start();
        clickMenu(main, R.id.optmain_about);
        // Rotating while the dialog shows checks that it is restored for the new instance; later
        // steps use the returned screen.
        main = rotate(main);
        AlertDialog about = latestAlert();
        assertTrue(about.isShowing());
        assertTrue(shadowOf(about).getMessage().toString().contains("version 1.0"));
        clickButton(about, DialogInterface.BUTTON_POSITIVE);
        // The view intent is started by the rotated instance, so it is read from that one.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.solrinix.com", browser.getDataString());

        clickMenu(main, R.id.optmain_about);
        about = latestAlert();
        clickButton(about, DialogInterface.BUTTON_NEGATIVE);
        // The negative button only dismisses, so no intent is queued.
        assertFalse(about.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private static boolean adLoading(Activity screen) {
        // isLoading reports an ad request still in progress, so true means the screen has asked
        // for an ad.
        return ((AdView) screen.findViewById(R.id.adView)).isLoading();
    }

    @Test
    public void everyScreenWithAnAdViewRequestsAnAd() {
        VocableTrainerFreeActivity main = start();
        tapDeck(main, "ENG GER Example Beispiel");
        main.findViewById(R.id.addvocabledeck_btn).performClick();
        Activity screen = follow(main, VocableModifyDeck.class);
        assertTrue(adLoading(screen));
        // The add screen is started for a result and is closed with returnResult; the other
        // screens are closed with back.
        returnResult(main, screen);
        main.findViewById(R.id.importexportvocabledeck_btn).performClick();
        screen = follow(main, ImportExportViewDeck.class);
        assertTrue(adLoading(screen));
        back(main, screen);
        clickMenu(main, 4);
        screen = follow(main, SpecialDeckActivity.class);
        assertTrue(adLoading(screen));
        back(main, screen);

        // The word list's import and export menu item is clicked with the word list tab selected.
        selectTab(main, 1);
        clickMenu(main, R.id.optappendvoclist_importexportvocablelist);
        screen = follow(main, ImportExportView.class);
        assertTrue(adLoading(screen));
        back(main, screen);

        // The main screen's ad is not requested on the decks or word list tab; selecting the Box
        // tab starts the request.
        AdView mainAd = (AdView) main.findViewById(R.id.adView);
        assertFalse(mainAd.isLoading());
        selectTab(main, 2);
        assertTrue(mainAd.isLoading());
    }
}
