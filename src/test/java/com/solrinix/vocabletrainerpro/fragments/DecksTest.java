/*
 * Covers the decks tab: how its rows look, adding and editing decks through the VocableModifyDeck
 * form, and deleting a deck. select and markShown read spinner items and the radio look of a row.
 * addDeck fills and saves the form, then hands its result back to the main activity so the new
 * deck can be found by name. The tapped deck becomes currentDeckId, its row is checked, and both
 * stay that way after a restart.
 */
package com.solrinix.vocabletrainerpro.fragments;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.VocableModifyDeck;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DecksTest {

    /**
     * Selects the first item equal to value and fails when none matches, rather than keeping the
     * default item.
     */
    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + value);
    }

    /** Whether the radio of the row on screen shows its checked look. */
    private static boolean markShown(ListView list, int position) {
        // getChildAt counts only rows on screen, so the first visible position is subtracted; a
        // row that is scrolled off returns null.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        CheckedTextView name = (CheckedTextView) shown.findViewById(R.id.decktextitemdeckname);
        // The check mark is a state-dependent drawable; the resource its current state was made
        // from tells the checked look from the unchecked one.
        int look = shadowOf(name.getCheckMarkDrawable().getCurrent()).getCreatedFromResId();
        return look == android.R.drawable.radiobutton_on_background;
    }

    private static VocableModifyDeck addDeck(VocableTrainerFreeActivity main, String name) {
        main.findViewById(R.id.addvocabledeck_btn).performClick();
        VocableModifyDeck form = follow(main, VocableModifyDeck.class);
        // A row id of 0 in the extra is what an add request carries; the edit test later opens the
        // same form for an existing deck.
        assertEquals(0L, form.getIntent().getLongExtra("deckrowidintent", -1));
        ((EditText) form.findViewById(R.id.adddeckname_edit)).setText(name);
        select((Spinner) form.findViewById(R.id.adddecklang1_spinner), "Französisch");
        select((Spinner) form.findViewById(R.id.adddecklang2_spinner), "Deutsch");
        // The translation spinners list codes such as FRENCH, while the language spinners list
        // display names.
        select((Spinner) form.findViewById(R.id.adddecklangtranslation1_spinner), "FRENCH");
        select((Spinner) form.findViewById(R.id.adddecklangtranslation2_spinner), "GERMAN");
        clickMenu(form, 1);
        assertTrue(form.isFinishing());
        // Saving finishes the form; returnResult passes its result to main so the list shows the
        // new deck.
        returnResult(main, form);
        return form;
    }

    @Test
    public void deckRowsShowLanguagesAndCountAndTheTappedDeckStaysCurrent() {
        VocableTrainerFreeActivity main = start();
        ListView decks = deckList(main);
        assertEquals("ENG GER Example Beispiel", text(row(decks, 0), R.id.decktextitemdeckname));
        assertEquals("Englisch UK", text(row(decks, 0), R.id.decktextitemlang1));
        assertEquals("Deutsch", text(row(decks, 0), R.id.decktextitemlang2));
        assertEquals("Words: 3", text(row(decks, 0), R.id.decktextitemnumwords));

        addDeck(main, "Verbs");
        // tapDeck returns the row position, and that row's id becomes currentDeckId.
        int position = tapDeck(main, "Verbs");
        long verbsId = decks.getItemIdAtPosition(position);
        assertEquals(Long.valueOf(verbsId), VocableTrainerApplication.currentDeckId);
        assertTrue(markShown(decks, position));
        // Only the tapped row shows the checked radio.
        assertFalse(markShown(decks, position(decks, R.id.decktextitemdeckname, "ENG GER Example Beispiel")));

        close();
        VocableTrainerFreeActivity again = start();
        assertEquals(Long.valueOf(verbsId), VocableTrainerApplication.currentDeckId);
        // After close and start the same deck is current and its row is still checked.
        assertEquals(position, deckList(again).getCheckedItemPosition());
    }

    @Test
    public void addedDeckIsListedAndEditShowsAndSavesItsValues() {
        VocableTrainerFreeActivity main = start();
        addDeck(main, "Animals");
        ListView decks = deckList(main);
        int position = tapDeck(main, "Animals");
        assertEquals("Französisch", text(row(decks, position), R.id.decktextitemlang1));
        assertEquals("Deutsch", text(row(decks, position), R.id.decktextitemlang2));
        // A new deck starts with no words.
        assertEquals("Words: 0", text(row(decks, position), R.id.decktextitemnumwords));

        tapDeck(main, "ENG GER Example Beispiel");
        main.findViewById(R.id.editvocabledeck_btn).performClick();
        VocableModifyDeck form = follow(main, VocableModifyDeck.class);
        EditText name = (EditText) form.findViewById(R.id.adddeckname_edit);
        assertEquals("ENG GER Example Beispiel", name.getText().toString());
        assertEquals("Englisch UK", ((Spinner) form.findViewById(R.id.adddecklang1_spinner)).getSelectedItem());
        assertEquals("Deutsch", ((Spinner) form.findViewById(R.id.adddecklang2_spinner)).getSelectedItem());
        // The edit form preselects the stored values; the sample deck's second translation
        // language is NONE.
        assertEquals("NONE", ((Spinner) form.findViewById(R.id.adddecklangtranslation2_spinner)).getSelectedItem());
        name.setText("Example");
        // Menu 2 saves an existing deck, where the add form used menu 1.
        clickMenu(form, 2);
        returnResult(main, form);

        position = tapDeck(main, "Example");
        // The renamed deck is found under its new name, and its languages are unchanged.
        assertEquals("Englisch UK", text(row(decks, position), R.id.decktextitemlang1));
        assertEquals("Deutsch", text(row(decks, position), R.id.decktextitemlang2));
    }

    @Test
    public void editAndDeleteWithNoDeckCheckedShowTheNotice() {
        VocableTrainerFreeActivity main = start();
        main.findViewById(R.id.editvocabledeck_btn).performClick();
        assertEquals("Notice: No deck selected", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.deletevocabledeck_btn).performClick();
        assertEquals("Notice: No deck selected", ShadowToast.getTextOfLatestToast());
        // With no deck checked, both buttons show only a toast and start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deleteAsksAndRemovesTheDeckWithItsWords() {
        VocableTrainerFreeActivity main = start();
        VocableStore store = main.getDatabase();
        tapDeck(main, "ENG GER Example Beispiel");
        long sampleId = VocableTrainerApplication.currentDeckId;

        main.findViewById(R.id.deletevocabledeck_btn).performClick();
        idle();
        // Cancel keeps the deck.
        clickButton(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, deckList(main).getCount());

        main.findViewById(R.id.deletevocabledeck_btn).performClick();
        idle();
        // A rotation rebuilds the decks tab; the question goes with the old one, the deck stays checked.
        main = rotate(main);
        // rotate hands back the rebuilt activity, so the store is fetched again from it.
        store = main.getDatabase();
        assertFalse(latestAlert().isShowing());
        main.findViewById(R.id.deletevocabledeck_btn).performClick();
        idle();
        assertEquals("Do you really want to delete it?", shadowOf(latestAlert()).getMessage().toString());
        clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, deckList(main).getCount());
        // For a deck with no rows left, getVocablesByDeck returns null rather than an empty
        // cursor.
        assertNull(store.getVocablesByDeck(sampleId));
        // Deleting the current deck resets currentDeckId to 0.
        assertEquals(Long.valueOf(0), VocableTrainerApplication.currentDeckId);
        assertFalse(store.getDeck(sampleId).moveToFirst());
    }
}
