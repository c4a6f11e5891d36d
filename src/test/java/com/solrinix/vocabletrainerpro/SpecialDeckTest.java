/*
 * Exercises the special deck screen, which pages through the current deck's due words as cards; a
 * word due next year is added to prove only due words appear. Tapping a card turns it to its other
 * word, with or without animation; an interval button reschedules the shown word and moves to the
 * next card, and rating the last card ends the box with a toast. Rotation, editing from the menu,
 * switching the reading direction and the menu with no current deck are covered too.
 */
package com.solrinix.vocabletrainerpro;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.db.VocableStore;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpecialDeckTest {

    /**
     * One day in milliseconds, the unit of the Vocable date column the tests compare against.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Kept so the tests can reach the database after the special deck has opened.
     */
    private VocableTrainerFreeActivity main;

    /** The sample deck, with one more word that is due only next year, opened as the special deck. */
    private SpecialDeckActivity openSpecialDeck() {
        main = start();
        tapDeck(main, "ENG GER Example Beispiel");
        // currentDeckId names the sample deck only after tapDeck, so the insert must follow the
        // tap; a due date 365 days ahead keeps this word out of the due cards.
        main.getDatabase().insertVocable("later", "später", "1", VocableTrainerApplication.currentDeckId,
                System.currentTimeMillis() + 365 * DAY);
        clickMenu(main, 4);
        return follow(main, SpecialDeckActivity.class);
    }

    /** The view of the card the pager shows. */
    private static View shownCard(SpecialDeckActivity special) {
        ViewPager pager = (ViewPager) special.findViewById(R.id.pager);
        // Finds the card fragment by the tag FragmentPagerAdapter gives each page,
        // android:switcher:<pager id>:<position>, so this works only while the pager uses that
        // kind of adapter.
        return special.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
    }

    private static String card(SpecialDeckActivity special) {
        return text(shownCard(special), R.id.vocableText1);
    }

    /** Taps the shown card and lets its turn animation run. */
    private static void tapCard(SpecialDeckActivity special) {
        shownCard(special).findViewById(R.id.vocableText1).performClick();
        // Advances the looper clock one second so the turn animation can finish before the card is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idle();
    }

    private static long dateOf(VocableStore store, String word1) {
        // Reads the stored due date directly; the first row with that Word1 is used, and a missing
        // word makes getLong throw.
        Cursor words = store.getReadableDatabase().rawQuery("SELECT date FROM Vocable WHERE Word1 = ?", new String[]{word1});
        words.moveToFirst();
        return words.getLong(0);
    }

    @Test
    public void dueWordsArePagedFlippedAndRescheduled() {
        SpecialDeckActivity special = openSpecialDeck();
        ViewPager pager = (ViewPager) special.findViewById(R.id.pager);
        // Three pages for the sample deck's three words; the word due next year is not among them.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Soon", text(special, R.id.vocbos_soon_button));
        assertEquals("2 days", text(special, R.id.vocbos_second_button));
        assertEquals("6 days", text(special, R.id.vocbos_fourth_button));
        assertEquals("accomodation", card(special));
        tapCard(special);
        assertEquals("Unterkunft", card(special));

        // Rounding before and after the click brackets the due date, so a day boundary passing
        // during the step cannot break the check: the stored value must lie between the earlier
        // rounded time plus 2 days and the later one plus 2 days.
        long before = SpecialDeckActivity.roundTimestamp(System.currentTimeMillis());
        special.findViewById(R.id.vocbos_second_button).performClick();
        idle();
        long due = dateOf(main.getDatabase(), "accomodation");
        assertTrue(due >= before + 2 * DAY && due <= SpecialDeckActivity.roundTimestamp(System.currentTimeMillis()) + 2 * DAY);
        // Rating a card moves the pager on by one page, here from accomodation to light.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("light", card(special));

        special.findViewById(R.id.vocbos_soon_button).performClick();
        idle();
        assertEquals("plane", card(special));
        // Soon keeps light's due date at or before the current rounded time.
        assertTrue(dateOf(main.getDatabase(), "light") <= SpecialDeckActivity.roundTimestamp(System.currentTimeMillis()));

        special.findViewById(R.id.vocbos_fourth_button).performClick();
        idle();
        // The fourth button on the last card ends the box: the toast appears and the screen
        // finishes.
        assertEquals("End of box: No more words", ShadowToast.getTextOfLatestToast());
        assertTrue(special.isFinishing());
    }

    @Test
    public void afterARotationAPageShowsItsOwnWord() {
        // The pager's fragments are rebuilt from saved state, and page 2 must still show plane,
        // the third word.
        SpecialDeckActivity special = rotate(openSpecialDeck());
        ((ViewPager) special.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertEquals("plane", card(special));
    }

    @Test
    public void withoutAnimationATapTurnsTheCardAtOnce() {
        // Written before start, so the special deck reads animation off when it is built.
        setting("vocableboxcardanimation", false);
        SpecialDeckActivity special = openSpecialDeck();
        // Only a plain idle follows this tap, so the card must turn without the clock being
        // advanced.
        shownCard(special).findViewById(R.id.vocableText1).performClick();
        idle();
        assertEquals("Unterkunft", card(special));
        tapCard(special);
        assertEquals("accomodation", card(special));
    }

    @Test
    public void menuEditsTheShownWordAndSwitchTurnsTheDirection() {
        SpecialDeckActivity special = openSpecialDeck();
        // Menu item 3 opens the edit form for the shown card, here accomodation.
        clickMenu(special, 3);
        VocableModifyWord form = follow(special, VocableModifyWord.class);
        assertEquals("accomodation", text(form, R.id.addword1name_edit));
        ((EditText) form.findViewById(R.id.addword1name_edit)).setText("accommodation");
        clickMenu(form, 2);
        returnResult(special, form);
        assertEquals("accommodation", card(special));

        // Item 2 switches the reading direction: cards then show the second word first and the
        // pager stands on page 1.
        clickMenu(special, 2);
        assertTrue(special.readSwitched());
        ViewPager pager = (ViewPager) special.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        idle();
        assertEquals("Flugzeug", card(special));
        tapCard(special);
        assertEquals("plane", card(special));

        // With the direction switched, the shown word is the second one, so the form's second
        // field changes what the card shows.
        clickMenu(special, 3);
        form = follow(special, VocableModifyWord.class);
        ((EditText) form.findViewById(R.id.addword2name_edit)).setText("Flieger");
        clickMenu(form, 2);
        returnResult(special, form);
        assertEquals("Flieger", card(special));
    }

    @Test
    public void withNoCurrentDeckTheMenuOpensNothing() {
        main = start();
        clickMenu(main, 4);
        // After start no deck is current, so menu item 4 starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
