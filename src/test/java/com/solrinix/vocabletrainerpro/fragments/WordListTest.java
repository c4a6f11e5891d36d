/*
 * Tests the word list tab, tab 1, for the current deck. The list shows the deck's words and can be
 * sorted by tapping a column header and filtered from the search action. Menu 1 opens
 * VocableModifyWord in add mode, and the row popup opens it in edit mode or deletes a word. The
 * reset dialog sends chosen boxes back to box 1. Results come back through returnResult and show
 * up in the list; the store is read to check dates and blocks.
 */
package com.solrinix.vocabletrainerpro.fragments;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.VocableModifyWord;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {

    @Test
    public void wordListShowsSortsAndFiltersTheCurrentDeck() {
        VocableTrainerFreeActivity main = start();
        selectTab(main, 1);
        // With no deck current, the header shows a notice instead of a deck name.
        assertEquals("No deck selected", text(main, R.id.viewvocablelist_tv_deckname));

        selectTab(main, 0);
        tapDeck(main, "ENG GER Example Beispiel");
        selectTab(main, 1);
        assertEquals("ENG GER Example Beispiel", text(main, R.id.viewvocablelist_tv_deckname));
        assertEquals("Englisch UK", text(main, R.id.viewvocablelist_tv_lang1));
        assertEquals("Deutsch", text(main, R.id.viewvocablelist_tv_lang2));
        assertEquals("Box", text(main, R.id.viewvocablelist_tv_box));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals("accomodation,light,plane", words(list));

        main.findViewById(R.id.viewvocablelist_tv_lang2).performClick();
        // The first tap on a header sorts by that column and the second tap reverses it: the
        // German column gives plane,light,accomodation, then the reverse.
        assertEquals("plane,light,accomodation", words(list));
        main.findViewById(R.id.viewvocablelist_tv_lang2).performClick();
        assertEquals("accomodation,light,plane", words(list));
        main.findViewById(R.id.viewvocablelist_tv_lang1).performClick();
        assertEquals("accomodation,light,plane", words(list));
        main.findViewById(R.id.viewvocablelist_tv_lang1).performClick();
        assertEquals("plane,light,accomodation", words(list));

        MenuItem search = actionItem(main, "Search");
        MenuItemCompat.expandActionView(search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        assertNotNull(searchView);
        searchView.setQuery("li", false);
        // Filtering happens later, so the test waits for the count to change; "li" matches only
        // light.
        waitUntil(() -> list.getCount() == 1);
        assertEquals("light", words(list));
        MenuItemCompat.collapseActionView(search);
        // Collapsing the search brings back all three words.
        waitUntil(() -> list.getCount() == 3);
        assertEquals("accomodation,light,plane", words(list));
    }

    static VocableTrainerFreeActivity openSampleDeckList() {
        VocableTrainerFreeActivity main = start();
        tapDeck(main, "ENG GER Example Beispiel");
        selectTab(main, 1);
        return main;
    }

    @Test
    public void addWordStoresItInTheCurrentDeckAndClearsTheFields() {
        VocableTrainerFreeActivity main = openSampleDeckList();
        clickMenu(main, 1);
        VocableModifyWord form = follow(main, VocableModifyWord.class);
        // A row id of 0 means add mode, in which the switch and date buttons are hidden.
        assertEquals(0L, form.getIntent().getLongExtra("wordrowidintent", -1));
        assertEquals(View.GONE, form.findViewById(R.id.switchedittext_button).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.modify_word_button_datepicker).getVisibility());
        assertEquals("Englisch UK", text(form, R.id.addword1name_view));
        EditText word1 = (EditText) form.findViewById(R.id.addword1name_edit);
        EditText word2 = (EditText) form.findViewById(R.id.addword2name_edit);
        word1.setText("house");
        word2.setText("Haus");
        ((Spinner) form.findViewById(R.id.editword_boxid_spinner)).setSelection(2);
        clickMenu(form, 1);
        // Saving in add mode clears both fields and leaves the form open for the next word.
        assertEquals("", word1.getText().toString());
        assertEquals("", word2.getText().toString());
        assertFalse(form.isFinishing());

        // Home closes the form, and returnResult passes its result back so the list reloads.
        clickMenu(form, android.R.id.home);
        returnResult(main, form);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The new word is listed after the three sample words.
        assertEquals("accomodation,light,plane,house", words(list));
        assertEquals("Haus", text(row(list, 3), R.id.TextView02));
        assertEquals("3", text(row(list, 3), R.id.TextView03));
    }

    @Test
    public void rowPopupEditsAndDeletesWords() {
        VocableTrainerFreeActivity main = openSampleDeckList();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        pickFromPopup(list, 1, "Edit word");
        VocableModifyWord form = follow(main, VocableModifyWord.class);
        form.findViewById(R.id.modify_word_button_datepicker).performClick();
        idle();
        // The date picker is brought back after rotation; it is dismissed before the rebuilt
        // form's fields are read.
        form = rotate(form);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        EditText word1 = (EditText) form.findViewById(R.id.addword1name_edit);
        EditText word2 = (EditText) form.findViewById(R.id.addword2name_edit);
        Spinner box = (Spinner) form.findViewById(R.id.editword_boxid_spinner);
        assertEquals("light", word1.getText().toString());
        assertEquals("Licht", word2.getText().toString());
        assertEquals("1", box.getSelectedItem());
        assertEquals(View.GONE, form.findViewById(R.id.translateword1_button).getVisibility());
        // A stored date of 0 is shown as "1970-1-1 ", with the month counted from 1 and a trailing
        // space.
        assertEquals("1970-1-1 ", text(form, R.id.modify_word_text_view_datepicker));

        // The switch button swaps the contents of the two fields.
        form.findViewById(R.id.switchedittext_button).performClick();
        assertEquals("Licht", word1.getText().toString());
        assertEquals("light", word2.getText().toString());
        word2.setText("lamp");
        box.setSelection(3);
        form.findViewById(R.id.modify_word_button_datepicker).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the label reads "2027-1-5 ".
        picker.updateDate(2027, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2027-1-5 ", text(form, R.id.modify_word_text_view_datepicker));
        clickMenu(form, 2);
        // The saved value goes back to the list in the result extra intent_word2.
        assertEquals("lamp", shadowOf(form).getResultIntent().getStringExtra("intent_word2"));
        returnResult(main, form);

        assertEquals("accomodation,Licht,plane", words(list));
        assertEquals("lamp", text(row(list, 1), R.id.TextView02));
        // Spinner index 3 is stored as box "4".
        assertEquals("4", text(row(list, 1), R.id.TextView03));
        VocableStore store = main.getDatabase();
        Cursor word = store.getVocable(list.getItemIdAtPosition(1));
        word.moveToFirst();
        Calendar date = Calendar.getInstance();
        // The date is stored in milliseconds; only the year and day of the month are checked.
        date.setTimeInMillis(word.getLong(word.getColumnIndex("date")));
        assertEquals(2027, date.get(Calendar.YEAR));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));

        pickFromPopup(list, 0, "Delete word");
        // Delete word takes effect at once, with no question.
        assertEquals("Licht,plane", words(list));
        assertEquals(2, store.getVocablesByDeck(VocableTrainerApplication.currentDeckId).getCount());
    }

    @Test
    public void resetMovesTheChosenBoxesBackToBoxOneAndClearsDates() {
        VocableTrainerFreeActivity main = openSampleDeckList();
        VocableStore store = main.getDatabase();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        store.updateVocableBlockAndBox(list.getItemIdAtPosition(0), "3", "3");
        store.updateVocableBox(list.getItemIdAtPosition(1), "4");
        store.updateVocableBox(list.getItemIdAtPosition(2), "6");
        // Setup: the first word is in block 3 and box 3, the second in box 4, and the third in box
        // 6 with a date set.
        store.updateVocableDate(list.getItemIdAtPosition(2), 1700000000000L);

        clickMenu(main, R.id.optappendvoclist_resetall);
        AlertDialog reset = latestAlert();
        ListView rows = reset.getListView();
        // The reset dialog lists six rows; items 1, 4 and 5 are picked.
        assertEquals(6, rows.getCount());
        shadowOf(rows).performItemClick(1);
        shadowOf(rows).performItemClick(4);
        shadowOf(rows).performItemClick(5);
        clickButton(reset, DialogInterface.BUTTON_POSITIVE);
        waitForWorkers();

        assertEquals("1", text(row(list, 0), R.id.TextView03));
        assertEquals("4", text(row(list, 1), R.id.TextView03));
        // The box 3 and box 6 words are back in box 1, and the box 4 word stays where it was.
        assertEquals("1", text(row(list, 2), R.id.TextView03));
        Cursor words = store.getVocablesByDeck(VocableTrainerApplication.currentDeckId);
        while (words.moveToNext()) {
            // The reset leaves every word of the deck with date "0".
            assertEquals("0", words.getString(words.getColumnIndex("date")));
        }
        Cursor first = store.getVocable(list.getItemIdAtPosition(0));
        first.moveToFirst();
        // The moved word's block is reset to "0".
        assertEquals("0", first.getString(first.getColumnIndex("idBlock")));

        // A rotation rebuilds the screen on the decks tab; the question goes with the word list.
        clickMenu(main, R.id.optappendvoclist_resetall);
        rotate(main);
        // After the rotation, the reset question is no longer showing.
        assertFalse(latestAlert().isShowing());
    }
}
