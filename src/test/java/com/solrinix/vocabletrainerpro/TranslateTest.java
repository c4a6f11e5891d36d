/*
 * Exercises the translate buttons of the add-word form under Robolectric. Each test first inserts
 * a deck with the wanted translation languages, then reaches the form through the main activity,
 * presses a translate button and checks the dialog that follows. A candidate list writes the
 * picked entries into the opposite field, joined by spaces. The choice list and the progress
 * dialog come back after the form is left or rotated. Requests the form turns down show a message
 * dialog instead.
 */
package com.solrinix.vocabletrainerpro;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    /** Opens the add-word screen on a deck with the given translation languages. */
    private static VocableModifyWord addWordScreen(String deck, String trans1, String trans2) {
        VocableTrainerFreeActivity main = start();
        // The deck is written straight into the store, so no screen has shown it yet; tapDeck
        // later has to find it in the decks list by this name.
        main.getDatabase().insertDeck(deck, "French", "German", trans1, trans2);
        // Leaving the decks tab and coming back to it is the step that runs before tapDeck looks
        // for the inserted deck.
        selectTab(main, 1);
        selectTab(main, 0);
        tapDeck(main, deck);
        selectTab(main, 1);
        // On the word list tab, menu item 1 starts the add-word form, and follow hands back that
        // started VocableModifyWord.
        clickMenu(main, 1);
        return follow(main, VocableModifyWord.class);
    }

    private static String shownMessage() {
        // Reads the message of the most recent alert, which is where each refusal reason is shown.
        return shadowOf(latestAlert()).getMessage().toString();
    }

    @Test
    public void translateOffersCandidatesAndThePicksFillTheOtherField() {
        VocableModifyWord form = addWordScreen("Greetings", "FRENCH", "GERMAN");
        ((EditText) form.findViewById(R.id.addword1name_edit)).setText("bonne nuit");
        form.findViewById(R.id.translateword1_button).performClick();
        // The candidates come from background work, so the dialog can only be read once the
        // workers have finished.
        waitForWorkers();

        AlertDialog choice = latestAlert();
        ListView candidates = choice.getListView();
        assertEquals(2, candidates.getCount());
        assertEquals("bonne (german)", candidates.getItemAtPosition(0));
        // Picks are joined in the order they were made, so tapping 0 then 1 and confirming gives
        // "bonne (german) nuit (german)" in field 2.
        shadowOf(candidates).performItemClick(0);
        shadowOf(candidates).performItemClick(1);
        clickButton(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("bonne (german) nuit (german)", text(form, R.id.addword2name_edit));

        // A list closed with Back is dropped like one closed with Cancel.
        form.findViewById(R.id.translateword1_button).performClick();
        waitForWorkers();
        // The second list is closed with Back and not used; idle lets the dismissal take effect
        // before the next request.
        latestAlert().onBackPressed();
        idle();
        ((EditText) form.findViewById(R.id.addword2name_edit)).setText("Haus");
        form.findViewById(R.id.translateword2_button).performClick();
        waitForWorkers();
        choice = latestAlert();
        // Only one dialog is still showing, which proves the list closed with Back was not left
        // behind under the new one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        shadowOf(choice.getListView()).performItemClick(0);
        clickButton(choice, DialogInterface.BUTTON_POSITIVE);
        // Translating from field 2 writes its pick into field 1 and leaves the source field as
        // typed.
        assertEquals("Haus (french)", text(form, R.id.addword1name_edit));
        assertEquals("Haus", text(form, R.id.addword2name_edit));
    }

    @Test
    public void translationOutlivesHomeAndRotation() {
        VocableModifyWord form = addWordScreen("Greetings", "FRENCH", "GERMAN");
        ((EditText) form.findViewById(R.id.addword1name_edit)).setText("bonne nuit");
        form.findViewById(R.id.translateword1_button).performClick();
        // The form goes to the background while the request is still running.
        home(form);
        // The result arrives while the form is hidden, so the test waits for the fragment tagged
        // "choice"; reopening then shows the same two candidates.
        waitUntil(() -> form.getSupportFragmentManager().findFragmentByTag("choice") != null);
        reopen(form);
        assertEquals(2, latestAlert().getListView().getCount());
        // Cancel closes the list before the second request starts.
        clickButton(latestAlert(), DialogInterface.BUTTON_NEGATIVE);

        form.findViewById(R.id.translateword1_button).performClick();
        // A rotation during the request must bring the progress dialog back on the rebuilt form.
        rotate(form);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void translateExplainsWhyItCannotRun() {
        // The first translation language is NONE, so this deck has no translation pair.
        VocableModifyWord form = addWordScreen("Untranslated", "NONE", "GERMAN");
        EditText word1 = (EditText) form.findViewById(R.id.addword1name_edit);
        word1.setText("maison");
        form.findViewById(R.id.translateword1_button).performClick();
        idle();
        assertEquals("No translation is available for the languages of this deck.", shownMessage());

        // This text is 44 characters long. The deck still has no translation pair, so getting the
        // length message shows the length check comes before the language check.
        word1.setText("a word that is longer than thirty characters");
        form.findViewById(R.id.translateword1_button).performClick();
        idle();
        assertEquals("Only words of up to 30 characters can be translated.", shownMessage());

        ConnectivityManager network = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, and the word and deck both still failing their own checks, this
        // message shows the network check comes first of the three.
        shadowOf(network).setActiveNetworkInfo(null);
        form.findViewById(R.id.translateword1_button).performClick();
        idle();
        assertEquals("No internet connection.", shownMessage());
    }

    @Test
    public void refusedTranslationShowsTheError() {
        // Both translation languages are ENGLISH, so the request is turned down rather than
        // answered with candidates.
        VocableModifyWord form = addWordScreen("Same", "ENGLISH", "ENGLISH");
        ((EditText) form.findViewById(R.id.addword1name_edit)).setText("colour");
        form.findViewById(R.id.translateword1_button).performClick();
        waitForWorkers();
        // The worker may refuse before the progress dialog comes up, so read dialog 3 itself.
        AlertDialog error = (AlertDialog) shadowOf(form).getDialogById(3);
        assertTrue(error.isShowing());
        // The refusal is shown as an alert titled "Error".
        assertEquals("Error", shadowOf(error).getTitle().toString());
    }
}
