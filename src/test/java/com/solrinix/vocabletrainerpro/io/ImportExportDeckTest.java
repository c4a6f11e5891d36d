/*
 * Drives deck export and import end to end under Robolectric, from the decks tab through
 * ImportExportViewDeck and FileDialogDeck to files in STORAGE, and checks both the files and the
 * decks read back into VocableStore. openFileScreen keeps the panel and screen in fields, and
 * closeFileScreen backs out of those same two, so each open needs its close before the next open.
 * export and importDeck each run one full round and wait for the workers before reading the result
 * alert. The share test walks the file browser and follows its result into a send chooser.
 */
package com.solrinix.vocabletrainerpro.io;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.explorer.FileDialogShareViaActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportExportDeckTest {

    private VocableTrainerFreeActivity main;
    private ImportExportViewDeck panel;
    private FileDialogDeck screen;

    /** Starts with a deck "Animals" (Französisch, Deutsch; FRENCH, GERMAN) holding two words, made current. */
    private VocableStore startWithAnimals() {
        main = start();
        VocableStore store = main.getDatabase();
        // Arguments fill name, Lang1, Lang2 and two translation codes; assertDeck later reads
        // Lang1 and Trans2 back, here Französisch and GERMAN.
        Long deck = store.insertDeck("Animals", "Französisch", "Deutsch", "FRENCH", "GERMAN");
        // Arguments are word, translation, box and date; the export tests expect exactly these
        // four values in each word row.
        store.insertVocable("chat", "Katze", "2", deck, 1700000000000L);
        store.insertVocable("chien", "Hund", "1", deck, 0);
        // The deck was inserted straight into the store; the trip to tab 1 and back comes before
        // tapDeck looks for it on the decks tab.
        selectTab(main, 1);
        selectTab(main, 0);
        tapDeck(main, "Animals");
        return store;
    }

    /** Opens the deck file screen from the decks tab: format position for export, -1 for import. */
    private FileDialogDeck openFileScreen(int format) {
        main.findViewById(R.id.importexportvocabledeck_btn).performClick();
        panel = follow(main, ImportExportViewDeck.class);
        if (format < 0) {
            panel.findViewById(R.id.import_csv_btn).performClick();
        } else {
            ((Spinner) panel.findViewById(R.id.spinner_filesuffix)).setSelection(format);
            panel.findViewById(R.id.export_csv_btn).performClick();
        }
        screen = follow(panel, FileDialogDeck.class);
        return screen;
    }

    /** Leaves the file screen and the import/export screen for the decks tab again. */
    private void closeFileScreen() {
        back(panel, screen);
        back(main, panel);
    }

    private File export(int format, String expectedName) {
        openFileScreen(format);
        // The suggested name is the deck name plus the suffix, e.g. Animals at position 1 gives
        // Animals.lvtdeck.
        assertEquals(expectedName, ((EditText) screen.findViewById(R.id.fdEditTextFile)).getText().toString());
        screen.findViewById(R.id.fdButtonExport).performClick();
        waitForWorkers();
        assertEquals("Success", shadowOf(latestAlert()).getTitle().toString());
        closeFileScreen();
        return new File(STORAGE, expectedName);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private long importDeck(String fileName) {
        importFile(openFileScreen(-1), fileName).findViewById(R.id.start).performClick();
        waitForWorkers();
        assertEquals("Success", shadowOf(latestAlert()).getTitle().toString());
        closeFileScreen();
        // The new deck's id is taken as the highest Deck _id, which holds only while this import
        // made the latest deck.
        Cursor decks = main.getDatabase().getReadableDatabase().rawQuery("SELECT MAX(_id) FROM Deck", null);
        decks.moveToFirst();
        return decks.getLong(0);
    }

    private static void assertDeck(VocableStore store, long deck, String name, String lang1, String trans2) {
        Cursor row = store.getDeck(deck);
        row.moveToFirst();
        assertEquals(name, row.getString(row.getColumnIndex("name")));
        assertEquals(lang1, row.getString(row.getColumnIndex("Lang1")));
        assertEquals(trans2, row.getString(row.getColumnIndex("Trans2")));
    }

    @Test
    public void deckExportWritesHeaderRowsThenTheWords() throws Exception {
        startWithAnimals();
        // Row 0 holds the two languages, row 1 the two codes, and word rows hold word,
        // translation, box and date in columns 0 to 3, so two words give 4 rows.
        Workbook workbook = Workbook.getWorkbook(export(0, "Animals.xls"));
        Sheet sheet = workbook.getSheet(0);
        assertEquals("Animals", sheet.getName());
        assertEquals("Französisch", sheet.getCell(0, 0).getContents());
        assertEquals("GERMAN", sheet.getCell(1, 1).getContents());
        assertEquals("chat", sheet.getCell(0, 2).getContents());
        assertEquals("2", sheet.getCell(2, 2).getContents());
        assertEquals("1700000000000", sheet.getCell(3, 2).getContents());
        assertEquals(4, sheet.getRows());
        workbook.close();

        // The lvtdeck text repeats that layout with each cell quoted and tab separated; the csv
        // keeps the header rows but drops box and date.
        assertEquals("\"Französisch\"\t\"Deutsch\"\n\"FRENCH\"\t\"GERMAN\"\n\"chat\"\t\"Katze\"\t\"2\"\t\"1700000000000\"\n"
                + "\"chien\"\t\"Hund\"\t\"1\"\t\"0\"\n", read(export(1, "Animals.lvtdeck")));
        assertEquals("\"Französisch\";\"Deutsch\"\n\"FRENCH\";\"GERMAN\"\n\"chat\";\"Katze\"\n\"chien\";\"Hund\"\n",
                read(export(3, "Animals.csv")));
    }

    @Test
    public void deckImportMakesADeckNamedAfterTheFileWithItsLanguagesAndWords() throws Exception {
        VocableStore store = startWithAnimals();
        export(1, "Animals.lvtdeck");
        export(0, "Animals.xls");
        // Renamed so that its import yields a deck named Backup, apart from the existing Animals
        // deck.
        new File(STORAGE, "Animals.lvtdeck").renameTo(new File(STORAGE, "Backup.lvtdeck"));
        writeFile("Fruit.csv", "apple;Apfel\npear;Birne\n");

        // The deck name is the file name without its suffix; the languages come from the file's
        // two header rows.
        long backup = importDeck("Backup.lvtdeck");
        assertDeck(store, backup, "Backup", "Französisch", "GERMAN");
        // Sorted by Word1, the first row is chat, so its box 2 and date show they survived the
        // round trip.
        Cursor words = store.getVocablesByDeckSorted(backup, "Word1", "ASC");
        assertEquals(2, words.getCount());
        words.moveToFirst();
        assertEquals("Katze", words.getString(words.getColumnIndex("Word2")));
        assertEquals("2", words.getString(words.getColumnIndex("idBox")));
        assertEquals("1700000000000", words.getString(words.getColumnIndex("date")));

        long sheet = importDeck("Animals.xls");
        assertDeck(store, sheet, "Animals", "Französisch", "GERMAN");
        assertEquals(2, store.getVocablesByDeck(sheet).getCount());

        long fruit = importDeck("Fruit.csv");
        // A csv with no header rows gets Empty and NONE, and both of its lines become words.
        assertDeck(store, fruit, "Fruit", "Empty", "NONE");
        assertEquals(2, store.getVocablesByDeck(fruit).getCount());

        writeFile("Nothing.csv", "");
        // An empty file gets no preview: importFile returns the layout hint alert and nothing is
        // imported.
        assertEquals("A deck file needs two columns per row: word and translation, separated by a tab, a comma or a semicolon.",
                shadowOf((AlertDialog) importFile(openFileScreen(-1), "Nothing.csv")).getMessage().toString());
    }

    @Test
    public void shareReturnsTheTappedFileAndSendsIt() throws Exception {
        main = start();
        File folder = writeFile("decks/Animals.lvtdeck", "").getParentFile();
        clickMenu(main, 3);
        FileDialogShareViaActivity browser = follow(main, FileDialogShareViaActivity.class);
        ListView files = (ListView) browser.findViewById(android.R.id.list);
        assertEquals("decks", text(row(files, 0), R.id.fdrowtext));
        shadowOf(files).performItemClick(0);
        idle();
        // Inside a folder, row 1 is ../, which leads back up, and row 2 is the file.
        assertEquals("../", text(row(files, 1), R.id.fdrowtext));
        assertEquals("Animals.lvtdeck", text(row(files, 2), R.id.fdrowtext));
        shadowOf(files).performItemClick(1);
        idle();
        assertEquals("decks", text(row(files, 0), R.id.fdrowtext));
        shadowOf(files).performItemClick(0);
        idle();

        pickFromPopup(files, 2, "Share");
        assertTrue(browser.isFinishing());
        String path = new File(folder, "Animals.lvtdeck").getPath();
        assertEquals(path, shadowOf(browser).getResultIntent().getStringExtra("RESULT_PATH"));
        // Main answers the browser's RESULT_PATH with a chooser wrapping ACTION_SEND, carrying the
        // file as a file Uri in EXTRA_STREAM.
        returnResult(main, browser);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
