/*
 * Shows a search screen. onCreate places a single SearchVocablesFragment in the content area with
 * a fade transition and opens a VocableStore, which getDatabase exposes. The row id from the
 * "rowidintent" extra is kept and stays 0 when the intent has no extras. The store is closed in
 * onDestroy, and the up button returns RESULT_OK with the starting intent.
 */
package com.solrinix.vocabletrainerpro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.fragments.SearchVocablesFragment;

public class SearchVocablesFragmentActivity extends AppCompatActivity {

    /**
     * Stays 0 unless the launching intent carries extras.
     */
    private long rowId = 0;
    private SearchVocablesFragment searchFragment;
    private VocableStore database;
    
    /**
     * Returns null until onCreate has opened the store.
     */
    public VocableStore getDatabase() {
       return database;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
        
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            rowId = extras.getLong("rowidintent");
        }

        //create our fragment which will be shown in the content view
        searchFragment = SearchVocablesFragment.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, searchFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
       
        // The store is opened after the fragment transaction is committed. If opening with the
        // activity context fails, it retries with the application context.
        try {
            database = new VocableStore(this);
            database.open();
        } catch (Exception ex) {
            database.close();
            database = new VocableStore(getApplicationContext());
            database.open();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hands back the intent that started the activity, unchanged, with RESULT_OK.
                this.setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
