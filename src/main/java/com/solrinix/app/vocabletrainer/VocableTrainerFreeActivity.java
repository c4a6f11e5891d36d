/*
 * Hosts the main three-tab screen. onCreate opens a VocableStore, hands it to the
 * VocableOptionsActivity parent through setDatabase, and adds action bar tabs for decks, the word
 * list and the box. Selecting a tab swaps a new fragment into the activity's content area, chosen
 * by the tab's position, so the order in which onCreate adds the tabs must match the switch cases.
 * The store stays open for the activity's lifetime and is closed in onDestroy.
 */
package com.solrinix.app.vocabletrainer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.fragments.VocableBoxFragment;
import com.solrinix.vocabletrainerpro.fragments.VocableDecksFragment;
import com.solrinix.vocabletrainerpro.fragments.VocableListFragment;

public class VocableTrainerFreeActivity extends VocableOptionsActivity implements ActionBar.TabListener {

    /**
     * Opened in onCreate and shared with the parent activity; closed in onDestroy.
     */
    private VocableStore database;

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Positions follow the order in which onCreate adds the tabs: 0 is decks, 1 is the list
        // and 2 is the box. Any other position leaves the content as it is.
        switch (tab.getPosition()) {
            case 0:
                this.getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new VocableDecksFragment()).commit();
                break;
            case 1:
                this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new VocableListFragment())
                        .commit();
                break;
            case 2:
                this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new VocableBoxFragment())
                        .commit();
                break;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actionbar_text);

        // If opening the store with the activity context throws, a second store is built on the
        // application context and opened.
        try {
            database = new VocableStore(this);
            database.open();
        } catch (Exception ex) {
            database.close();
            database = new VocableStore(getApplicationContext());
            database.open();
        }

        super.setDatabase(database);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The three tabs are added in the fixed order that the position switch expects, and the
        // first tab added becomes the selected one.
        ActionBar.Tab tabDecks = getSupportActionBar().newTab();
        tabDecks.setText(getString(R.string.tabdeck));
        tabDecks.setTabListener(this);
        getSupportActionBar().addTab(tabDecks);
        ActionBar.Tab tabWords = getSupportActionBar().newTab();
        tabWords.setText(getString(R.string.tablist));
        tabWords.setTabListener(this);
        this.getSupportActionBar().addTab(tabWords);
        ActionBar.Tab tabBox = getSupportActionBar().newTab();
        tabBox.setText(getString(R.string.tabbox));
        tabBox.setTabListener(this);
        this.getSupportActionBar().addTab(tabBox);
    }

    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
