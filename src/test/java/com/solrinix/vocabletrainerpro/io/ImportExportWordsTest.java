/*
 * Tests word list import and export on the sample deck ENG GER Example Beispiel under Robolectric,
 * from the word list menu through ImportExportView to FileDialog. openFileScreen starts a fresh
 * activity on every call, so main is always the latest one, and it writes the given files before
 * navigating so the file list can show them. export reads the folder and name back from the
 * screen, runs the export, waits for the workers and returns the written text. The tests cover the
 * lvt and csv layouts, numbering of a taken name, preview and insert, the layout hint and storage
 * that can't be listed.
 */
package com.solrinix.vocabletrainerpro.io;

import static com.solrinix.vocabletrainerpro.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportExportWordsTest {

    private VocableTrainerFreeActivity main;

    /**
     * Opens the word file screen from the word list menu: format position for export, -1 for
     * import; the storage then holds the given files (name, content, ...).
     */
    private FileDialog openFileScreen(int format, String... files) throws Exception {
        main = start();
        // Files come as name and content pairs, so an odd count makes files[i + 1] throw.
        for (int i = 0; i < files.length; i += 2) {
            writeFile(files[i], files[i + 1]);
        }
        // The deck is tapped before switching to the word list tab so that the list and
        // currentDeckId belong to it.
        tapDeck(main, "ENG GER Example Beispiel");
        selectTab(main, 1);
        clickMenu(main, R.id.optappendvoclist_importexportvocablelist);
        ImportExportView panel = follow(main, ImportExportView.class);
        if (format < 0) {
            panel.findViewById(R.id.import_csv_btn).performClick();
        } else {
            ((Spinner) panel.findViewById(R.id.spinner_filesuffix)).setSelection(format);
            panel.findViewById(R.id.export_csv_btn).performClick();
        }
        return follow(panel, FileDialog.class);
    }

    private static String export(FileDialog screen) throws Exception {
        // The path label reads "Location: " plus the folder, e.g. "Location: /s/sub" gives /s/sub,
        // the folder the file is then read from.
        String folder = text(screen, R.id.path).replace("Location: ", "");
        String name = ((EditText) screen.findViewById(R.id.fdEditTextFile)).getText().toString();
        ((Button) screen.findViewById(R.id.fdButtonExport)).performClick();
        waitForWorkers();
        assertEquals("The words were exported to\n" + folder + "/" + name,
                shadowOf(latestAlert()).getMessage().toString());
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWritesTheDeckWordsInTheChosenFormat() throws Exception {
        FileDialog screen = openFileScreen(1);
        // Position 1 suggests vocabletrainer.lvt, and each of the three sample words is written
        // quoted and tab separated, with box and date.
        assertEquals("vocabletrainer.lvt", ((EditText) screen.findViewById(R.id.fdEditTextFile)).getText().toString());
        assertEquals("\"accomodation\"\t\"Unterkunft\"\t\"1\"\t\"0\"\n\"light\"\t\"Licht\"\t\"1\"\t\"0\"\n"
                + "\"plane\"\t\"Flugzeug\"\t\"1\"\t\"0\"\n", export(screen));

        // A folder that holds the suggested name gets the next free one; words keep their ; and ".
        screen = openFileScreen(3, "sub/vocabletrainer.csv", "kept\n");
        // Inserted after the screen opened yet still exported, so the words are read when Export
        // is tapped.
        main.getDatabase().insertVocable("go; \"walk\"", "gehen", "1", VocableTrainerApplication.currentDeckId, 0);
        assertEquals("vocabletrainer.csv", ((EditText) screen.findViewById(R.id.fdEditTextFile)).getText().toString());
        // Opening sub, which already holds vocabletrainer.csv, turns the suggestion into
        // vocabletrainer.1.csv.
        shadowOf(screen.getListView()).performItemClick(position(screen.getListView(), R.id.fdrowtext, "sub"));
        assertEquals("vocabletrainer.1.csv", ((EditText) screen.findViewById(R.id.fdEditTextFile)).getText().toString());
        // In csv a quote inside a word is doubled and the cell quoted, so go; "walk" becomes "go;
        // ""walk""" and its semicolon does not split it.
        assertEquals("\"accomodation\";\"Unterkunft\"\n\"light\";\"Licht\"\n\"plane\";\"Flugzeug\"\n\"go; \"\"walk\"\"\";\"gehen\"\n",
                export(screen));
        assertEquals("kept\n", new String(Files.readAllBytes(new File(STORAGE, "sub/vocabletrainer.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void importPreviewsAndInsertsTheRowsIntoTheCurrentDeck() throws Exception {
        FileDialog screen = openFileScreen(-1, "words.txt", "house\tHaus\nmouse\tMaus\n",
                "boxes.lvt", "tree\tBaum\t4\t1700000000000\n",
                "more.csv", "\"go; \"\"walk\"\"\";\"gehen\"\nsit;sitzen;3\n");
        Dialog preview = importFile(screen, "words.txt");
        // The tab separated words.txt gives a preview counting its 2 lines before anything is
        // written.
        assertEquals("2 word pairs to import", ((TextView) preview.findViewById(R.id.numbvocabulepairstoimport)).getText().toString());
        preview.findViewById(R.id.start).performClick();
        waitForWorkers();
        AlertDialog result = latestAlert();
        assertEquals("Success", shadowOf(result).getTitle().toString());
        assertEquals("The words were imported from " + new File(STORAGE, "words.txt"), shadowOf(result).getMessage().toString());

        importFile(screen, "boxes.lvt").findViewById(R.id.start).performClick();
        waitForWorkers();
        Cursor words = main.getDatabase().getVocablesByDeckSorted(VocableTrainerApplication.currentDeckId, "_id", "ASC");
        // 3 sample words plus 2 from words.txt plus 1 from boxes.lvt give 6; position 3 is house
        // with box 1, while the lvt row keeps box 4 and its date.
        assertEquals(6, words.getCount());
        words.moveToPosition(3);
        assertEquals("house", words.getString(words.getColumnIndex("Word1")));
        assertEquals("1", words.getString(words.getColumnIndex("idBox")));
        words.moveToLast();
        assertEquals("Baum", words.getString(words.getColumnIndex("Word2")));
        assertEquals("4", words.getString(words.getColumnIndex("idBox")));
        assertEquals("1700000000000", words.getString(words.getColumnIndex("date")));

        // After an lvt file a csv file's extra columns are skipped again; quoted words keep their ; and ".
        importFile(screen, "more.csv").findViewById(R.id.start).performClick();
        waitForWorkers();
        words = main.getDatabase().getVocablesByDeckSorted(VocableTrainerApplication.currentDeckId, "_id", "ASC");
        // 6 plus one is 7 and the last row by _id is the quoted one, so the three-column sit line
        // added no word.
        assertEquals(7, words.getCount());
        words.moveToLast();
        assertEquals("go; \"walk\"", words.getString(words.getColumnIndex("Word1")));
    }

    @Test
    public void fileInNoKnownLayoutShowsTheFormatHint() throws Exception {
        // a,b,c has three comma columns, so importFile gets the hint alert in place of a preview.
        AlertDialog hint = (AlertDialog) importFile(openFileScreen(-1, "three.csv", "a,b,c\n"), "three.csv");
        assertEquals("The file needs two columns per row: word and translation, separated by a tab, a comma or a semicolon.",
                shadowOf(hint).getMessage().toString());
    }

    @Test
    public void unlistableStorageAsksForAccess() {
        main = start();
        tapDeck(main, "ENG GER Example Beispiel");
        // Storage is deleted before the export screen opens, so its folder listing has nothing to
        // read.
        delete(STORAGE);
        selectTab(main, 1);
        clickMenu(main, R.id.optappendvoclist_importexportvocablelist);
        ImportExportView panel = follow(main, ImportExportView.class);
        panel.findViewById(R.id.export_csv_btn).performClick();
        FileDialog screen = follow(panel, FileDialog.class);
        assertEquals("Notice: Please grant the app access to the storage.", ShadowToast.getTextOfLatestToast());
        // Then no file name is suggested and the list stays empty.
        assertEquals("", ((EditText) screen.findViewById(R.id.fdEditTextFile)).getText().toString());
        assertEquals(0, screen.getListView().getCount());
    }
}
