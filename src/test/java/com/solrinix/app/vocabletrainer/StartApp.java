/*
 * Launches the main screen under Robolectric and prints what a user sees first: the action bar
 * tabs with the selected one in brackets, one line per deck row with name, both languages and word
 * count, and the title and message of an alert still showing. It asserts nothing, so it passes
 * whatever the screen shows; its printed output is its whole purpose.
 */
package com.solrinix.app.vocabletrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, through the manifest's launcher intent and prints the
 * main screen: the README's start command runs it (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Passes the intent the manifest declares for the launcher, so the activity starts with
        // the same intent as a real launch.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        VocableTrainerFreeActivity activity =
                Robolectric.buildActivity(VocableTrainerFreeActivity.class, launcher).setup().get();
        // Runs the work posted to the main looper during setup before anything on the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Example: with tabs Decks, Word list and Box and the first one selected, the loop
            // builds "[Decks] Word list  Box ".
            tabs.append(i == bar.getSelectedNavigationIndex() ? "[" + bar.getTabAt(i).getText() + "]"
                    : " " + bar.getTabAt(i).getText() + " ");
        }
        System.out.println("Tabs: " + tabs);
        ListView decks = (ListView) activity.findViewById(R.id.viewdeckslistview);
        for (int i = 0; i < decks.getCount(); i++) {
            // Asks the adapter for a new view per row with no recycled view, so rows beyond the
            // visible ones are printed too.
            View row = decks.getAdapter().getView(i, null, decks);
            System.out.println("Deck: " + text(row, R.id.decktextitemdeckname) + " | "
                    + text(row, R.id.decktextitemlang1) + " - " + text(row, R.id.decktextitemlang2) + " | "
                    + text(row, R.id.decktextitemnumwords));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be null, a non-alert dialog or one already dismissed; only an
        // alert still showing is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
    }

    /**
     * Assumes the id is in the row and is a TextView; otherwise it throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
