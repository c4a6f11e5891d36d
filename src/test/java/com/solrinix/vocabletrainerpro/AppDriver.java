/*
 * Runs the app under Robolectric the way a user would, keeping each open screen's
 * ActivityController in an identity map so screens can be rotated, sent home, reopened and closed
 * in the lifecycle order the system uses. Each test calls start first: it resets the current deck
 * and external storage, launches the main screen and accepts the agreement. follow builds the
 * screen an activity last started, and returnResult or back tears it down and hands control back
 * to its caller. The wait helpers keep idling the main looper until background work has posted
 * back.
 */
package com.solrinix.vocabletrainerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.app.vocabletrainer.VocableTrainerFreeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives the app the way a user does: start through the launcher intent, tap, follow the screens
 * the app starts and hand their results back.
 */
public final class AppDriver {

    /**
     * The screen launched by start; close acts on it, so close before any start throws a
     * NullPointerException.
     */
    private static ActivityController<VocableTrainerFreeActivity> main;
    /**
     * Looked up by instance identity rather than equals. A screen missing from the map makes home,
     * reopen and rotate throw, while follow and returnTo skip the lifecycle steps for it.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> screens =
            new IdentityHashMap<Activity, ActivityController<? extends Activity>>();

    private AppDriver() {
    }

    /** External storage, empty at every start; one folder for all tests, as the file screens keep it. */
    public static final File STORAGE = new File("target/storage").getAbsoluteFile();

    /** A fresh process: no current deck until the decks tab restores one. */
    public static VocableTrainerFreeActivity start() {
        // Static state lives on between tests in the same JVM, so it is reset here to match a
        // fresh process.
        VocableTrainerApplication.currentDeckId = 0L;
        // All tests share one path, so wiping and recreating the folder gives each test empty
        // storage.
        delete(STORAGE);
        STORAGE.mkdirs();
        // Points the app's external storage at the folder, so files written with writeFile are
        // where the app looks.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        main = Robolectric.buildActivity(VocableTrainerFreeActivity.class, launcher).setup();
        VocableTrainerFreeActivity activity = main.get();
        // Controllers from an earlier test are dropped, so the map holds only the screens of this
        // start.
        screens.clear();
        screens.put(activity, main);
        idle();
        // The agreement shows only while it has not been accepted, so it is accepted when it is
        // showing; otherwise nothing is clicked.
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            clickButton(agreement, DialogInterface.BUTTON_POSITIVE);
        }
        return activity;
    }

    /** Leaves the main screen the way the system does: pause, stop, destroy. */
    public static void close() {
        // Runs the full teardown in system order, so the screen's pause, stop and destroy code
        // executes.
        main.pause().stop().destroy();
        idle();
    }

    /** Turns the device: the screen is destroyed and built again from its saved state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate(T screen) {
        // The old instance is removed and the new one registered, so callers must go on with the
        // returned screen; the one passed in is destroyed.
        ActivityController<? extends Activity> controller = screens.remove(screen);
        controller.recreate();
        screens.put(controller.get(), controller);
        idle();
        return (T) controller.get();
    }

    /** Leaves the screen with Home: it pauses, saves its state and stops. */
    public static void home(Activity screen) {
        // The Bundle only makes onSaveInstanceState run; it is not kept, so reopen restores
        // nothing from it.
        screens.get(screen).pause().saveInstanceState(new Bundle()).stop();
    }

    /** Comes back to a screen left with Home. */
    public static void reopen(Activity screen) {
        // restart and then resume mirror a return from Home, so the screen must have been stopped
        // with home first.
        screens.get(screen).restart().resume();
        idle();
    }

    /** Stores a setting as the settings screen does. */
    public static void setting(String key, Object value) {
        // Writes the same default shared preferences the settings screen uses; screens see the
        // value the next time they read preferences, so set it before the screen that reads it is
        // built.
        SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Only Boolean and String values are handled; any other type fails with a
        // ClassCastException at the String cast.
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else {
            edit.putString(key, (String) value);
        }
        // commit writes synchronously, so the value is in place before the next step runs.
        edit.commit();
    }

    public static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion; a
        // false result from delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, which is where work posted by the app and by
        // background threads lands.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the work behind the shown progress dialog has posted back. */
    public static void waitForWorkers() {
        // Waits only while the newest dialog is a ProgressDialog that is still showing; if none is
        // showing it returns after one idle.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Uses wall time rather than the looper's clock because background threads need real time
        // to finish; the 10 ms sleeps give it to them. After 20 seconds it returns without
        // failing, so callers assert the outcome themselves.
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /**
     * The cast fails for a dialog that is not an AlertDialog, and getButton returns null for a
     * button the dialog does not have.
     */
    public static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the screen that {@code from} started last, with the intent it was sent; {@code from}
     * goes to the background meanwhile.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // peek leaves the intent queued, so returnTo can later take the same intent with
        // getNextStartedActivity and use it as the request for receiveResult.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("no screen was started", intent);
        // An intent without a component, such as an implicit browser intent, throws at
        // getComponent instead of comparing.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> caller = screens.get(from);
        if (caller != null) {
            // The caller is paused and stopped, as the system does when a new screen covers it;
            // unregistered callers are left as they are.
            caller.pause().stop();
        }
        // setup takes the new screen through create, start and resume, so it is visible and
        // interactive when returned.
        ActivityController<T> next = Robolectric.buildActivity(screen, intent).setup();
        screens.put(next.get(), next);
        idle();
        return next.get();
    }

    /** Closes the finished screen and hands its result back to the screen that started it. */
    public static void returnResult(Activity from, Activity finished) {
        returnTo(from, finished, true);
    }

    /** Closes a screen started without asking for a result. */
    public static void back(Activity from, Activity finished) {
        returnTo(from, finished, false);
    }

    private static void returnTo(Activity from, Activity finished, boolean withResult) {
        // Removing it from the map keeps it from being driven again; a screen that was never
        // registered is not torn down.
        ActivityController<? extends Activity> closed = screens.remove(finished);
        if (closed != null) {
            closed.pause().stop().destroy();
        }
        // Consumes the intent that follow only peeked, so the next follow sees the screen started
        // after this one.
        Intent request = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> caller = screens.get(from);
        if (caller != null) {
            // The result is delivered between restart and resume, the order in which Android calls
            // onActivityResult before onResume.
            caller.restart();
        }
        if (withResult) {
            // Hands over the code and intent the finished screen set, as the caller's
            // onActivityResult would receive them.
            shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        if (caller != null) {
            caller.resume();
        }
        idle();
    }

    public static void selectTab(VocableTrainerFreeActivity activity, int position) {
        // Selecting a tab commits a fragment transaction; executing the pending ones at once makes
        // the new fragment's views available to the next step.
        activity.getSupportActionBar().getTabAt(position).select();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
    }

    public static void clickMenu(Activity activity, int itemId) {
        // Item ids may be resource ids or plain numbers a screen assigns in code, as the tests
        // pass 2 to 5.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The action-bar menu item with the given title, after the screen has built its menu. */
    public static MenuItem actionItem(AppCompatActivity screen, String title) {
        // Invalidating makes the screen build its menu again, so the items exist before the
        // toolbar is searched.
        screen.supportInvalidateOptionsMenu();
        idle();
        // Searches the AppCompat action bar toolbar, so it works only for screens using the
        // support action bar; the first item whose title matches wins.
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    public static ListView deckList(Activity activity) {
        return (ListView) activity.findViewById(R.id.viewdeckslistview);
    }

    /** The position of the row whose view {@code id} shows the given text. */
    public static int position(ListView list, int id, String shown) {
        // Builds each row view from the adapter and compares its text exactly; with duplicate
        // texts the lowest position always wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (shown.equals(text(row(list, i), id))) {
                return i;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    /** Taps the deck row whose name is given and returns its position. */
    public static int tapDeck(Activity activity, String name) {
        ListView decks = deckList(activity);
        int position = position(decks, R.id.decktextitemdeckname, name);
        // Fires the list's item click listener at that position, as a tap would.
        shadowOf(decks).performItemClick(position);
        idle();
        return position;
    }

    /** In a file screen, taps the file, picks Import in its popup and returns the dialog that opens. */
    public static Dialog importFile(ListActivity screen, String name) {
        ListView files = screen.getListView();
        // The dialog returned is the newest one after the worker has posted back; it is the
        // import's own dialog only if the import opened one.
        pickFromPopup(files, position(files, R.id.fdrowtext, name), "Import");
        waitForWorkers();
        return ShadowDialog.getLatestDialog();
    }

    /** Writes a file into external storage, as another app would put it there. */
    public static File writeFile(String name, String content) throws IOException {
        File file = new File(STORAGE, name);
        // Creates any folders named in the path first, so "a/b.txt" makes the folder a inside
        // STORAGE before the file is written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    /** Taps a row of a list and picks an entry of the popup that opens. */
    public static void pickFromPopup(ListView list, int position, String entry) {
        shadowOf(list).performItemClick(position);
        idle();
        // Takes the application's latest PopupWindow, so it must be the one this tap opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Expects the popup content to be a LinearLayout whose children are all TextViews, one per
        // entry; another child type fails the cast.
        LinearLayout entries = (LinearLayout) popup.getContentView();
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView shown = (TextView) entries.getChildAt(i);
            if (entry.equals(shown.getText().toString())) {
                shown.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + entry);
    }

    /** The first words of the rows of a word list, comma-separated. */
    public static String words(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Example: rows accomodation, light and plane give "accomodation,light,plane"; an
            // empty list gives an empty string.
            all.append(i == 0 ? "" : ",").append(text(row(list, i), R.id.TextView01));
        }
        return all.toString();
    }

    public static View row(ListView list, int position) {
        // Passes no recycled view, so each call builds a fresh row and rows off screen can be read
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
