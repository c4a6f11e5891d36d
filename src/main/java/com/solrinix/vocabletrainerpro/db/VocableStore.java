/*
 * Wraps the helper's database with insert, update, delete, query and search operations on decks
 * and their vocables. Call open() first, because it creates the helper and both database handles;
 * until then every other method fails on a null field, and close() releases the helper. Each write
 * compiles one statement and runs it in its own transaction. Reads hand back Cursors that the
 * caller must close. Several reads return null instead of an empty cursor, so callers must check
 * for null. Box and block are stored as text, deck ids as integers and dates as long timestamps.
 */
package com.solrinix.vocabletrainerpro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.solrinix.vocabletrainerpro.SpecialDeckActivity;

public class VocableStore {

    /**
     * Null until open() runs. close() dereferences it.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private Context context;

    public VocableStore(Context context) {
        this.context = context;
    }

    /**
     * Must follow open(). Closing the helper closes the databases it opened, so cursors taken from
     * this store should be finished first.
     */
    public void close() {
        helper.close();
    }

    /**
     * New vocables always start in block "0". The row id comes from executeInsert, which gives -1
     * if the insert fails. The return inside try still runs the finally block, and that block
     * commits because success was already set. A null idDeck throws when it is unboxed for
     * bindLong.
     */
    public long insertVocable(String word1, String word2, String idBox, Long idDeck, long time) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "INSERT INTO Vocable (Word1, Word2, idBox, idDeck, idBlock, date) VALUES (?,?,?,?,?,?)");

            stmt.bindString(1, word1);
            stmt.bindString(2, word2);
            stmt.bindString(3, idBox);
            stmt.bindLong(4, idDeck);
            stmt.bindString(5, "0");
            stmt.bindLong(6, time);
            long record = stmt.executeInsert();
            writableDb.setTransactionSuccessful();
            return record;
        } finally {
            writableDb.endTransaction();
        }

    }

    /**
     * Returns true whether or not a row matched. An exception rolls the transaction back and
     * propagates.
     */
    public boolean deleteVocable(long vocableId) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement("DELETE FROM Vocable WHERE _id = ?");
            stmt.bindLong(1, vocableId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }


    /**
     * Sets date to 0, the same value that sample and upgraded rows start with.
     */
    public boolean resetVocableDate(Long vocableId) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement("UPDATE Vocable SET date = ? WHERE _id = ?");
            stmt.bindLong(1, 0);
            stmt.bindLong(2, vocableId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }

    /**
     * Overwrites all five text fields of the deck. Returns true even if no deck has that id.
     */
    public boolean updateDeck(long deckId, String deckName, String lang1, String lang2, String trans1, String trans2) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "UPDATE Deck SET name = ?, Lang1 = ?, Lang2 = ?, Trans1 = ?, Trans2 = ? WHERE _id = ?");
            stmt.bindString(1, deckName);
            stmt.bindString(2, lang1);
            stmt.bindString(3, lang2);
            stmt.bindString(4, trans1);
            stmt.bindString(5, trans2);
            stmt.bindLong(6, deckId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }

    public boolean updateVocable(long vocableId, String word1, String word2, long date) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "UPDATE Vocable SET Word1 = ?, Word2 = ?, date = ? WHERE _id = ?");
            stmt.bindString(1, word1);
            stmt.bindString(2, word2);
            stmt.bindLong(3, date);
            stmt.bindLong(4, vocableId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }

    /**
     * Returns the new deck's _id, or -1 if executeInsert fails.
     */
    public Long insertDeck(String deckName, String lang1, String lang2, String trans1, String trans2) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "INSERT INTO Deck (name, Lang1, Lang2,Trans1,Trans2) VALUES (?,?,?,?,?)");

            stmt.bindString(1, deckName);
            stmt.bindString(2, lang1);
            stmt.bindString(3, lang2);
            stmt.bindString(4, trans1);
            stmt.bindString(5, trans2);
            long record = stmt.executeInsert();
            writableDb.setTransactionSuccessful();
            return record;
        } finally {
            writableDb.endTransaction();
        }

    }

    /**
     * The deck row and all of its vocables are deleted in one transaction, so either both
     * deletions commit or neither does.
     */
    public boolean deleteDeck(long deckId) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement("DELETE FROM Deck WHERE _id = ?");
            stmt.bindLong(1, deckId);
            stmt.execute();
            SQLiteStatement stmt1 = writableDb.compileStatement("DELETE FROM Vocable WHERE idDeck = ?");
            stmt1.bindLong(1, deckId);
            stmt1.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;
    }

    /**
     * box is compared as text against the TEXT idBox column, so it must be written the same way it
     * was stored, for example "1".
     */
    public boolean deleteVocablesInBox(long deckId, String box) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt1 = writableDb.compileStatement("DELETE FROM Vocable WHERE idDeck = ? AND idBox = ?");
            stmt1.bindLong(1, deckId);
            stmt1.bindString(2, box);
            stmt1.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;
    }

    /**
     * Returns this so a caller can chain new VocableStore(ctx).open(). The first
     * getWritableDatabase call is what triggers onCreate or onUpgrade.
     */
    public VocableStore open() {
        helper = new DatabaseHelper(context);
        writableDb = helper.getWritableDatabase();
        readableDb = helper.getReadableDatabase();
        return this;
    }

    /**
     * Unlike several reads below, this returns the cursor even when it is empty, never null.
     */
    public Cursor getVocable(long vocableId) {
        return readableDb.rawQuery("SELECT * FROM Vocable WHERE _id = ? ", new String[]{String.valueOf(vocableId)});
    }

    public Cursor getDeck(long deckId) {
        return readableDb.rawQuery("SELECT * FROM Deck WHERE _id = ? ", new String[]{String.valueOf(deckId)});
    }

    public boolean updateVocableBox(Long vocableId, String box) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "UPDATE Vocable SET idBox = ? WHERE _id = ?");
            stmt.bindString(1, box);
            stmt.bindLong(2, vocableId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }

    /**
     * deckId is written into the SQL text instead of being bound. A null deckId becomes "idDeck =
     * null", which matches no row, so the method returns null. When no rows match, the empty
     * cursor is closed and null is returned.
     */
    public Cursor getVocablesByBoxAndDeck(Long deckId, String idBox) {
        String query = "SELECT * FROM Vocable WHERE idBox = ? AND idDeck = " + deckId;
        Cursor cursor = readableDb.rawQuery(query, new String[]{idBox});
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    public boolean updateVocableBlockAndBox(long vocableId, String block, String box) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "UPDATE Vocable SET idBlock = ?, idBox = ? WHERE _id = ?");
            stmt.bindString(1, block);
            stmt.bindString(2, box);
            stmt.bindLong(3, vocableId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }

    /**
     * The int box is turned into a string so it matches the text idBox column. The result may be
     * an empty cursor but is never null.
     */
    public Cursor getVocablesByBox(int box, Long deckId) {
        return readableDb.rawQuery("SELECT * FROM Vocable WHERE idBox = ? AND idDeck = ?", new String[]{String.valueOf(box), String.valueOf(deckId)});
    }

    /**
     * Returns null rather than an empty cursor when nothing matches, after closing that cursor.
     */
    public Cursor getVocablesByBoxAndBlock(Long deckId, String idBox) {
        Cursor cursor = readableDb.rawQuery("SELECT * FROM Vocable WHERE idBox = ? AND idDeck = ? AND idBlock = ?", new String[]{idBox, String.valueOf(deckId), idBox});
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * A vocable is due when its date is at or before roundTimestamp of the current time. Returns null
     * when none are due.
     */
    public Cursor getDueVocables(Long deckId) {
        // The current time is rounded with SpecialDeckActivity.roundTimestamp before the
        // comparison, and it is bound as a string together with the deck id.
        Cursor cursor = readableDb.rawQuery("SELECT * FROM Vocable WHERE idDeck = ? AND date <= ?", new String[]{String.valueOf(deckId), String.valueOf(SpecialDeckActivity.roundTimestamp(System.currentTimeMillis()))});
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns null for a deck with no vocables, so callers must check for null.
     */
    public Cursor getVocablesByDeck(Long deckId) {
        Cursor cursor = readableDb.rawQuery("SELECT * FROM Vocable WHERE idDeck = ?", new String[]{String.valueOf(deckId)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Wrapping the query in % matches it anywhere in either word, so "ig" finds "light". An empty
     * query matches every vocable in the deck. SQLite LIKE ignores ASCII case, and any % or _
     * typed by the user acts as a wildcard.
     */
    public Cursor searchVocables(String query, long deckId) {
        return readableDb.query("Vocable", null, "idDeck = " + String.valueOf(deckId) + " AND (Word1 LIKE ? OR Word2 LIKE ?)", new String[]{"%" + query + "%", "%" + query + "%"}, null, null, null);
    }

    /**
     * Exposes the shared handle. It is null before open().
     */
    public SQLiteDatabase getReadableDatabase() {
        return readableDb;
    }

    /**
     * The deck list is sorted by name ignoring case. The empty array means the query binds no
     * parameters.
     */
    public Cursor getAllDecks() {
        return readableDb.rawQuery("SELECT * FROM Deck ORDER BY name COLLATE NOCASE ASC", new String[0]);
    }

    /**
     * field and searchOrder are placed verbatim after ORDER BY, so they must be a column name and
     * ASC or DESC. For example, "Word1" with "DESC" gives "ORDER BY Word1 DESC".
     */
    public Cursor getVocablesByDeckSorted(Long deckId, String field, String searchOrder) {
        String query = "SELECT * FROM Vocable WHERE idDeck = ? ORDER BY " + field + " " + searchOrder;
        Cursor cursor = readableDb.rawQuery(query, new String[]{String.valueOf(deckId)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    public boolean updateVocableDate(long vocableId, long date) {
        writableDb.beginTransaction();
        try {
            SQLiteStatement stmt = writableDb.compileStatement(
                    "UPDATE Vocable SET date = ? WHERE _id = ?");
            stmt.bindLong(1, date);
            stmt.bindLong(2, vocableId);
            stmt.execute();
            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
        return true;

    }

    /**
     * Here searchOrder is the whole ORDER BY clause, such as "Word1 ASC", unlike the split
     * field/order pair in getVocablesByDeckSorted. A null searchOrder leaves the rows unsorted.
     */
    public Cursor searchVocablesSorted(String query, long deckId, String searchOrder) {
        return readableDb.query("Vocable", null, "idDeck = " + String.valueOf(deckId) + " AND (Word1 LIKE ? OR Word2 LIKE ?)", new String[]{"%" + query + "%", "%" + query + "%"}, null, null, searchOrder);
    }

    /**
     * Sorts the vocables of every deck. Returns null only when the Vocable table is empty.
     */
    public Cursor getAllVocablesSorted(String field, String searchOrder) {
        String query = "SELECT * FROM Vocable ORDER BY  " + field + " " + searchOrder;
        Cursor cursor = readableDb.rawQuery(query, new String[]{});
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Searches across all decks with no idDeck filter. The orderBy clause is built as field + " "
     * + searchOrder, for example "Word2 ASC".
     */
    public Cursor searchAllVocables(String query, String field, String searchOrder) {
        return readableDb.query("Vocable", null, " (Word1 LIKE ? OR Word2 LIKE ?)", new String[]{"%" + query + "%", "%" + query + "%"}, null, null, field + " " + searchOrder);
    }
}
