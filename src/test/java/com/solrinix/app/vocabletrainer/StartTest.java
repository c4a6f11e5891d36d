/*
 * Checks the first start: three tabs with the decks tab selected and its fragment in the content
 * area, plus an agreement dialog that Back cannot dismiss. Accepting it closes it, and a second
 * launch in the same test shows no dialog at all, so the acceptance is remembered. Declining it,
 * even after the activity was recreated, finishes the activity.
 */
package com.solrinix.app.vocabletrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import com.solrinix.vocabletrainerpro.fragments.VocableDecksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Used by both tests; the assertNotNull fails early if the manifest gives this package no
     * launcher activity.
     */
    private ActivityController<VocableTrainerFreeActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        ActivityController<VocableTrainerFreeActivity> controller =
                Robolectric.buildActivity(VocableTrainerFreeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startShowsThreeTabsWithDecksFirstAndTheAgreementOnce() {
        VocableTrainerFreeActivity activity = launch().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Decks", bar.getTabAt(0).getText());
        assertEquals("Word list", bar.getTabAt(1).getText());
        assertEquals("Box", bar.getTabAt(2).getText());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof VocableDecksFragment);

        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // Back is pressed while the dialog shows to prove it cannot be cancelled that way; it must
        // still be showing afterwards.
        agreement.onBackPressed();
        assertTrue(agreement.isShowing());
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted, so the looper is idled before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agreement.isShowing());

        // Clears Robolectric's record of dialogs, so a null latest dialog after the relaunch means
        // that launch showed no agreement.
        ShadowDialog.reset();
        launch();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeClosesTheApp() {
        ActivityController<VocableTrainerFreeActivity> controller = launch();
        // Recreate destroys the activity and rebuilds it from saved state, as a rotation does; the
        // filter below counts only dialogs still showing, so an old dismissed one is not counted.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after recreate, so it is the new instance that must finish, not the destroyed one.
        VocableTrainerFreeActivity activity = controller.get();
        // A rotation keeps one agreement on screen.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        agreement.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
