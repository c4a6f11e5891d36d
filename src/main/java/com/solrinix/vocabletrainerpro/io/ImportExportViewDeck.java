/*
 * Deck variant of the import/export screen: it uses the deck layout and suffix list, and its
 * buttons open the deck file chooser. onCreate loads the layout and, for a matching package, an
 * ad, then setupListeners binds the two image buttons and fills the spinner. The shared
 * currentDeckId is read at click time, so whether export is allowed depends on the deck selected
 * at that moment.
 */
package com.solrinix.vocabletrainerpro.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ImportExportViewDeck extends VocableOptionsActivity {

	private Spinner fileSuffixSpinner;

	/**
	 * Both buttons map to the same chooser; the intent extras, not the map, tell import from
	 * export.
	 */
	private Map<ImageButton,Class<?>> buttonTargets = new HashMap<ImageButton,Class<?>>();

	private void setupListeners(){
		buttonTargets.put((ImageButton)this.findViewById(R.id.import_csv_btn), FileDialogDeck.class);
		buttonTargets.put((ImageButton)this.findViewById(R.id.export_csv_btn), FileDialogDeck.class);

		for(ImageButton b : buttonTargets.keySet()){
			b.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {

					// The export button does nothing while no deck is selected
					if(VocableTrainerApplication.currentDeckId != 0 || !v.equals(findViewById(R.id.export_csv_btn))){
						Intent i = new Intent();
						Class<?> c = buttonTargets.get(v);
						if(c != null){
							i.setClass(ImportExportViewDeck.this,c);
							if(R.id.export_csv_btn == v.getId()){
								i.putExtra("SELECTION_MODE", 0);
								// Unlike the non-deck screen, position 0 sends FILE_MODE 0
								// explicitly. Positions 1 to 4 send the same number, and any later
								// position sends none.
								switch(fileSuffixSpinner.getSelectedItemPosition()){
								case 0: i.putExtra("FILE_MODE",0); break;
								case 1: i.putExtra("FILE_MODE",1); break;
								case 2: i.putExtra("FILE_MODE",2); break;
								case 3: i.putExtra("FILE_MODE",3); break;
								case 4: i.putExtra("FILE_MODE",4); break;
								}
							}
							else{
								// Import sends SELECTION_MODE 1 whether or not a deck is selected.
								i.putExtra("SELECTION_MODE", 1);
							}
							ImportExportViewDeck.this.startActivity(i);
						}
					}
				}
			});
		}

		fileSuffixSpinner = (Spinner) this.findViewById(R.id.spinner_filesuffix);
		setupSuffixSpinner();
	}

	/**
	 * Entries come from the filesuffixdeck array, whose order sets the FILE_MODE each position
	 * sends.
	 */
	private void setupSuffixSpinner(){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Arrays.asList(this.getResources().getStringArray(R.array.filesuffixdeck)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSuffixSpinner.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedBundle){
		super.onCreate(savedBundle);		
		this.setContentView(R.layout.importexportdeck);				
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Ads are loaded only when the package name contains the "com.solrinix.app.vocabletrainer"
		// prefix.
		if(this.getPackageName().contains("com."+"solrinix.app.vocabletrainer")){
			// Look up the AdView as a resource and load a request.
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());	
		}

		setupListeners();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// Up navigation cancels with the launching intent and finishes, then still defers to
			// the superclass.
			this.setResult(Activity.RESULT_CANCELED, this.getIntent());
			this.finish();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
