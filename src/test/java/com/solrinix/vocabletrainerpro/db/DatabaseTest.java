/*
 * Checks how the vocable store sets itself up when the main activity starts. On a fresh install it
 * holds one sample deck with three words. When the test writes a schema version 1 file by hand,
 * the store upgrades it to version 4 without losing rows. New columns get defaults: Trans1 becomes
 * "NONE", idBlock and date become "0". Each test opens the database only by starting the activity.
 */
package com.solrinix.vocabletrainerpro.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private VocableTrainerFreeActivity start() {
        // setup() runs the activity through its whole lifecycle, so the database is opened, and
        // created or upgraded, before the test reads it.
        return Robolectric.buildActivity(VocableTrainerFreeActivity.class).setup().get();
    }

    @Test
    public void freshInstallHoldsTheSampleDeckWithThreeWords() {
        VocableStore store = start().getDatabase();
        Cursor decks = store.getAllDecks();
        // A fresh database holds exactly the sample deck.
        assertEquals(1, decks.getCount());
        decks.moveToFirst();
        assertEquals("ENG GER Example Beispiel", decks.getString(decks.getColumnIndex("name")));
        assertEquals(3, store.getVocablesByDeck(decks.getLong(decks.getColumnIndex("_id"))).getCount());
    }

    @Test
    public void versionOneDatabaseIsUpgradedAndKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // The databases folder may not exist yet in a fresh test environment, and
        // openOrCreateDatabase needs it.
        context.getDatabasePath("vocableapp.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("vocableapp.db"), null);
        // The version-1 schema has no translation columns on Deck and no idBlock or date on
        // Vocable; the upgrade must add these.
        old.execSQL("CREATE TABLE Deck (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, Lang1 TEXT NOT NULL, Lang2 TEXT NOT NULL)");
        old.execSQL("CREATE TABLE Vocable (_id INTEGER PRIMARY KEY AUTOINCREMENT, Word1 TEXT NOT NULL, Word2 TEXT NOT NULL, idBox TEXT NOT NULL, idDeck INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE NotificationStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, deckid TEXT NOT NULL, boxid INTEGER NOT NULL, last TEXT NOT NULL, active TEXT NOT NULL, freezetime TEXT NOT NULL)");
        old.execSQL("INSERT INTO Deck (name, Lang1, Lang2) VALUES (?,?,?)", new Object[]{"Old deck", "French", "German"});
        // idDeck 1 points at the deck just inserted, since it is the first AUTOINCREMENT id in an
        // empty table.
        old.execSQL("INSERT INTO Vocable (Word1, Word2, idBox, idDeck) VALUES (?,?,?,?)", new Object[]{"maison", "Haus", "3", 1});
        old.execSQL("INSERT INTO NotificationStatus (deckid, boxid, last, active, freezetime) VALUES ('1', 1, '0', '0', '0')");
        // A version of 1 makes the open helper run its upgrade from 1 when the activity opens the
        // file; closing first lets the helper open it again.
        old.setVersion(1);
        old.close();

        VocableTrainerFreeActivity activity = start();
        ListView decks = (ListView) activity.findViewById(R.id.viewdeckslistview);
        // Only the old deck is listed, so the upgrade does not add the sample deck.
        assertEquals(1, decks.getCount());
        android.view.View row = decks.getAdapter().getView(0, null, decks);
        assertEquals("Old deck", ((android.widget.TextView) row.findViewById(R.id.decktextitemdeckname)).getText().toString());
        // The word count in the row comes from the upgraded Vocable table.
        assertEquals("Words: 1", ((android.widget.TextView) row.findViewById(R.id.decktextitemnumwords)).getText().toString());

        VocableStore store = activity.getDatabase();
        assertEquals(4, store.getReadableDatabase().getVersion());
        Cursor deck = store.getDeck(1);
        deck.moveToFirst();
        // A deck upgraded from version 1 gets "NONE" as its first translation language.
        assertEquals("NONE", deck.getString(deck.getColumnIndex("Trans1")));
        Cursor word = store.getVocable(1);
        word.moveToFirst();
        assertEquals("maison", word.getString(word.getColumnIndex("Word1")));
        // The old box value "3" survives; the added columns read "0".
        assertEquals("3", word.getString(word.getColumnIndex("idBox")));
        assertEquals("0", word.getString(word.getColumnIndex("idBlock")));
        assertEquals("0", word.getString(word.getColumnIndex("date")));
        // The notification row written under version 1 is still there.
        assertEquals(1, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "NotificationStatus"));
    }
}
