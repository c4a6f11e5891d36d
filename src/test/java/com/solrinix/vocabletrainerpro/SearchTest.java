/*
 * Drives the search screen opened from the main menu. It lists the words of every deck, not only
 * the current one, narrows them as a query is set, and its row popup either deletes a word or
 * opens the edit form whose saved result updates the list. Editing while no deck is current closes
 * the form at once with a cancelled result and leaves the list unchanged.
 */
package com.solrinix.vocabletrainerpro;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchListsFiltersDeletesAndEditsWordsOfEveryDeck() {
        VocableTrainerFreeActivity main = start();
        // A second deck with one word shows that the search lists every deck; the expected order
        // puts Bird between accomodation and light.
        Long other = main.getDatabase().insertDeck("Other", "French", "German", "NONE", "NONE");
        main.getDatabase().insertVocable("Bird", "Vogel", "1", other, 0);
        tapDeck(main, "ENG GER Example Beispiel");
        clickMenu(main, 5);
        SearchVocablesFragmentActivity search = follow(main, SearchVocablesFragmentActivity.class);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        assertEquals("accomodation,Bird,light,plane", words(list));

        MenuItem item = actionItem(search, "Search");
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("l", false);
        // The list changes after posted work, so the test waits for the count; "l" matches Bird
        // through Vogel, and light and plane, but not accomodation.
        waitUntil(() -> list.getCount() == 3);
        assertEquals("Bird,light,plane", words(list));

        // The first filtered row is Bird, so deleting it leaves light and plane.
        pickFromPopup(list, 0, "Delete");
        waitUntil(() -> list.getCount() == 2);
        assertEquals("light,plane", words(list));

        pickFromPopup(list, 0, "Edit");
        VocableModifyWord form = follow(search, VocableModifyWord.class);
        assertEquals("light", text(form, R.id.addword1name_edit));
        ((EditText) form.findViewById(R.id.addword1name_edit)).setText("lamp");
        // Menu item 2 saves the form; the returned list shows the changed word.
        clickMenu(form, 2);
        returnResult(search, form);
        waitUntil(() -> "lamp,plane".equals(words(list)));
        assertEquals("lamp,plane", words(list));
    }

    @Test
    public void editWithNoCurrentDeckClosesTheFormAndKeepsTheList() {
        VocableTrainerFreeActivity main = start();
        clickMenu(main, 5);
        SearchVocablesFragmentActivity search = follow(main, SearchVocablesFragmentActivity.class);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        // Row 1 is light; with no deck current the form finishes before anything can be edited.
        pickFromPopup(list, 1, "Edit");
        VocableModifyWord form = follow(search, VocableModifyWord.class);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        returnResult(search, form);
        // The query was never set here, so all three sample words are still listed.
        assertEquals("accomodation,light,plane", words(list));
    }
}
