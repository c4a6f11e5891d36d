/*
 * Drives the box tab, tab 2, with the sample deck current. Five toggles open boxes 1 to 5, and
 * five TextViews show how many words each box holds. The tests flip cards, step between words and
 * move words between boxes. They also check the difference, animation, shuffle and queue-size
 * settings, the box action mode, go-to-card, the direction switch and text-to-speech. openBoxTab
 * sets the shared field main, which every helper reads, so each test calls it before anything
 * else.
 */
package com.solrinix.vocabletrainerpro.fragments;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {

    /**
     * Both arrays list boxes 1 to 5 in order, so box n sits at index n - 1.
     */
    private static final int[] COUNTS = {R.id.TVbox1, R.id.TVbox2, R.id.TVbox3, R.id.TVbox4, R.id.TVbox5};
    private static final int[] TOGGLES = {R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5};

    private VocableTrainerFreeActivity main;

    private void openBoxTab() {
        main = start();
        tapDeck(main, "ENG GER Example Beispiel");
        selectTab(main, 2);
    }

    /**
     * Joins the five counts, so "21000" means two words in box 1, one in box 2 and none above;
     * this only reads right while every count is a single digit.
     */
    private String counts() {
        StringBuilder all = new StringBuilder();
        for (int id : COUNTS) {
            all.append(text(main, id));
        }
        return all.toString();
    }

    /**
     * box runs from 1 to 5; any other value falls outside TOGGLES and throws.
     */
    private ToggleButton toggle(int box) {
        return (ToggleButton) main.findViewById(TOGGLES[box - 1]);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private String card() {
        return text(main, R.id.vocableText);
    }

    private void tapCard() {
        click(R.id.card);
        // After the tap the main looper runs a further second, so a delayed flip has finished
        // before the card text is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void boxShowsItsWordsFlipsStepsMovesAndEnds() {
        openBoxTab();
        assertEquals("30000", counts());
        toggle(1).performClick();
        idle();
        assertEquals("accomodation", card());
        assertEquals("1", text(main, R.id.countVocText));
        assertEquals("Englisch UK", text(main, R.id.langVocText));
        // While box 1 is open the other box toggles are disabled.
        assertFalse(toggle(2).isEnabled());
        tapCard();
        assertEquals("Unterkunft", card());
        assertEquals("Deutsch", text(main, R.id.langVocText));

        click(R.id.vocbos_nextword_button);
        assertEquals("light", card());
        assertEquals("2", text(main, R.id.countVocText));
        click(R.id.vocbos_prevword_button);
        assertEquals("accomodation", card());
        // Next box moves accomodation up to box 2 and shows the following word of box 1.
        click(R.id.vocbos_nextbox_button);
        assertEquals("light", card());
        // Previous box on a box-1 word keeps it in box 1 and moves on to plane; the final counts
        // show only accomodation has left.
        click(R.id.vocbos_prevbox_button);
        assertEquals("plane", card());
        click(R.id.vocbos_nextword_button);
        // Going past the last word ends the box: a toast, box 1 closed, and box 2 enabled again.
        assertEquals("End of box: No more words", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle(1).isChecked());
        assertTrue(toggle(2).isEnabled());
        assertEquals("21000", counts());

        toggle(2).performClick();
        idle();
        assertEquals("accomodation", card());
        // Tapping the toggle of the open box closes it and clears the card without changing any
        // count.
        toggle(2).performClick();
        idle();
        assertEquals("", card());
        assertEquals("21000", counts());
    }

    /** Puts every word of the sample deck into the given box. */
    private void moveAllTo(String box) {
        VocableStore store = main.getDatabase();
        for (long id = 1; id <= 3; id++) {
            store.updateVocableBox(id, box);
        }
    }

    @Test
    public void withDifferencePreviousBoxSendsTheWordBackToBoxOneAndTapsTurnAtOnce() {
        setting("vocableboxdifference", true);
        setting("vocableboxcardanimation", false);
        openBoxTab();
        // The moves go straight to the store; leaving tab 2 and returning to it is what precedes
        // the counts reading 00300.
        moveAllTo("3");
        selectTab(main, 0);
        selectTab(main, 2);
        assertEquals("00300", counts());
        toggle(3).performClick();
        idle();
        // With animation off, a tap turns the card within the extra second that tapCard idles, and
        // a second tap turns it back.
        tapCard();
        assertEquals("Unterkunft", card());
        tapCard();
        assertEquals("accomodation", card());
        click(R.id.vocbos_prevbox_button);
        assertEquals("light", card());
        toggle(3).performClick();
        idle();
        // accomodation went from box 3 straight to box 1 rather than to box 2, giving 10200.
        assertEquals("10200", counts());
    }

    @Test
    public void shuffleShowsEveryWordOnceInSomeOrder() {
        setting("vocableboxshuffle", true);
        openBoxTab();
        toggle(1).performClick();
        idle();
        Set<String> seen = new HashSet<String>();
        seen.add(card());
        click(R.id.vocbos_nextword_button);
        seen.add(card());
        click(R.id.vocbos_nextword_button);
        seen.add(card());
        // Shuffle fixes no order, so only the set of shown words is compared; a repeat would leave
        // the set short of three.
        assertEquals(new HashSet<String>(Arrays.asList("accomodation", "light", "plane")), seen);
        click(R.id.vocbos_nextword_button);
        assertEquals("End of box: No more words", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queueBlockCyclesThroughItsFirstWordsAndRefillsWhenOneMoves() {
        setting("vocableboxqueuesize", "2");
        openBoxTab();
        // tree makes four words in box 1, so a queue of 2 holds only the first two of them.
        store().insertVocable("tree", "Baum", "1", VocableTrainerApplication.currentDeckId, 0);
        toggle(1).performClick();
        waitForWorkers();
        assertEquals("accomodation", card());
        click(R.id.vocbos_nextword_button);
        assertEquals("light", card());
        click(R.id.vocbos_nextword_button);
        // The third next goes back to accomodation and the counter resets to 1, because only the
        // two queued words cycle.
        assertEquals("accomodation", card());
        assertEquals("1", text(main, R.id.countVocText));

        click(R.id.vocbos_nextbox_button);
        assertEquals("light", card());
        assertEquals("1", text(main, R.id.countVocText));
        click(R.id.vocbos_nextword_button);
        // Moving accomodation out frees a queue place, so plane now follows light.
        assertEquals("plane", card());
        Cursor block = store().getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, "1");
        assertEquals(2, block.getCount());
        // The store then reports 2 words for "1" and 1 for "2".
        assertEquals(1, store().getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, "2").getCount());
    }

    private VocableStore store() {
        return main.getDatabase();
    }

    /**
     * Depth-first search that returns the first ActionMenuView under view, or null. pickBoxAction
     * calls getMenu on the result, so a missing action bar fails there.
     */
    private static ActionMenuView menuViewIn(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = menuViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of the action mode that box options started. */
    private void pickBoxAction(int itemId) {
        // action_context_bar is the appcompat bar that holds the menu of the running action mode.
        Menu menu = menuViewIn(main.findViewById(android.support.v7.appcompat.R.id.action_context_bar)).getMenu();
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void boxOptionsMoveOrDeleteTheOpenBox() {
        openBoxTab();
        // With no box open, box options only shows a notice.
        clickMenu(main, 666);
        assertEquals("Notice: No box selected", ShadowToast.getTextOfLatestToast());

        toggle(1).performClick();
        idle();
        click(R.id.vocbos_nextbox_button);
        clickMenu(main, 666);
        // Box 1 now holds light and plane. After action 3333 and its worker, both are counted in
        // box 3 (01200), the progress dialog is gone and box 1 is closed.
        pickBoxAction(3333);
        waitForWorkers();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("01200", counts());
        assertFalse(toggle(1).isChecked());

        toggle(3).performClick();
        idle();
        clickMenu(main, 666);
        // Action 1 asks first; confirming removes the two words of the open box 3, so 01200
        // becomes 01000.
        pickBoxAction(1);
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("01000", counts());

        // A rotation rebuilds the screen on the decks tab; the question goes with the box tab.
        toggle(2).performClick();
        idle();
        clickMenu(main, 666);
        pickBoxAction(1);
        rotate(main);
        // After the rotation, the question asked on the old box tab is no longer showing.
        assertFalse(latestAlert().isShowing());
    }

    @Test
    public void gotoJumpsToTheChosenCardButNotInShuffleMode() {
        openBoxTab();
        clickMenu(main, R.id.optappendvocbox_gotocard);
        AlertDialog dialog = latestAlert();
        // The go-to dialog names the current deck.
        assertEquals("ENG GER Example Beispiel", ((TextView) dialog.findViewById(R.id.gotodiag_deckname)).getText());
        ((EditText) dialog.findViewById(R.id.gotodiag_cardnum_edittext)).setText("2");
        // Card 2 opens box 1 at its second word and sets the counter to 2.
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(toggle(1).isChecked());
        assertEquals("light", card());
        assertEquals("2", text(main, R.id.countVocText));

        setting("vocableboxshuffle", true);
        // The shuffle setting is changed, then the tab is left and reopened before go-to is tried
        // again.
        selectTab(main, 0);
        selectTab(main, 2);
        clickMenu(main, R.id.optappendvocbox_gotocard);
        assertEquals("Notice: Not supported in shuffle mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchWordsTurnsTheDirectionAndKeepsIt() {
        openBoxTab();
        toggle(1).performClick();
        idle();
        // Switching direction shows the second word first, with its language label.
        clickMenu(main, R.id.optappendvocbox_switchword);
        assertEquals("Licht", card());
        assertEquals("Deutsch", text(main, R.id.langVocText));

        close();
        // After close and a fresh start, box 1 still opens on the German side, so the direction is
        // kept.
        openBoxTab();
        toggle(1).performClick();
        idle();
        assertEquals("Unterkunft", card());
    }

    /** The speech engine the app created reports that it is ready. */
    private static TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init listener is called by hand with SUCCESS, standing for the engine reporting it
        // is ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    @Test
    public void textToSpeechSpeaksTheShownWordInItsLanguage() {
        // Only Locale.UK is reported as available, so the English deck can be spoken and the Latin
        // deck cannot.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        openBoxTab();
        toggle(1).performClick();
        idle();
        clickMenu(main, 777);
        // Speech starts with the voice-data check activity; answering it with
        // CHECK_VOICE_DATA_PASS lets the app go on to create the engine.
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = engineReady();
        // Speaking can come after init on a later looper step, so the test waits until some text
        // has been spoken.
        waitUntil(() -> shadowOf(tts).getLastSpokenText() != null);
        assertEquals("accomodation", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());

        store().insertDeck("Latin", "Latin", "German", "NONE", "NONE");
        selectTab(main, 0);
        tapDeck(main, "Latin");
        // The word is added after the Latin deck is tapped, so currentDeckId is already the Latin
        // deck's id.
        store().insertVocable("rosa", "Rose", "1", VocableTrainerApplication.currentDeckId, 0);
        selectTab(main, 2);
        toggle(1).performClick();
        idle();
        clickMenu(main, 777);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(),
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        engineReady();
        // Latin has no available locale, so a notice is shown instead of speech.
        assertEquals("Notice: Language not available", ShadowToast.getTextOfLatestToast());
    }
}
