/*
 * Offers the screen for importing or exporting word pairs through a file, and opens three external
 * web pages. onCreate sets the layout and, for a matching package, loads an ad. It then calls
 * setupListeners, which wires two image buttons to the file-chooser activity through buttonTargets
 * and three text buttons to browser intents. The export click reads the spinner position into the
 * intent extras. The spinner is filled inside setupListeners, before any click can happen.
 */
package com.solrinix.vocabletrainerpro.io;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * View which contains options for importing and exporting vocabulary pairs.
 */
public class ImportExportView extends VocableOptionsActivity {

	private Spinner fileSuffixSpinner;
	private Button helpButton;
	private Button registerButton;
	private Button vocabListsButton;

	/**
	 * Maps each import or export button to the activity it opens. The click handler looks up the
	 * clicked view itself, so a view missing from the map starts nothing.
	 */
	private Map<ImageButton,Class<?>> buttonTargets = new HashMap<ImageButton,Class<?>>();

	private void setupListeners(){
		buttonTargets.put((ImageButton)this.findViewById(R.id.import_csv_btn), FileDialog.class);
		buttonTargets.put((ImageButton)this.findViewById(R.id.export_csv_btn), FileDialog.class);

		for(ImageButton b : buttonTargets.keySet()){
			b.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {

					Intent i = new Intent();
					Class<?> c = buttonTargets.get(v);
					if(c != null){
						i.setClass(ImportExportView.this,c);
						// Export sends SELECTION_MODE 0 plus the spinner position as FILE_MODE;
						// for example, position 2 gives FILE_MODE 2. Position 0, and any position
						// past 4, adds no FILE_MODE extra at all.
						if(R.id.export_csv_btn == v.getId()){
							i.putExtra("SELECTION_MODE", 0);
							switch(fileSuffixSpinner.getSelectedItemPosition()){
							case 0: break;
							case 1: i.putExtra("FILE_MODE",1); break;
							case 2: i.putExtra("FILE_MODE",2); break;
							case 3: i.putExtra("FILE_MODE",3); break;
							case 4: i.putExtra("FILE_MODE",4); break;

							}
						}
						else{
							// Import sends SELECTION_MODE 1 and never a FILE_MODE.
							i.putExtra("SELECTION_MODE", 1);
						}
						if(i != null){
							ImportExportView.this.startActivity(i);
						}
					}			    
				}
			});
		}

		// This is assigned after the click listeners exist, which works because they only read it
		// on a click that comes after onCreate.
		fileSuffixSpinner = (Spinner) this.findViewById(R.id.spinner_filesuffix);
		setupSuffixSpinner();

		helpButton = (Button) this.findViewById(R.id.dictcc_help_button);
		registerButton = (Button) this.findViewById(R.id.dictcc_register_button);
		vocabListsButton = (Button) this.findViewById(R.id.dictcc_vocablelists_button);

		// One listener serves all three buttons and picks the page by comparing the clicked view.
		// Each page opens in whatever app handles ACTION_VIEW.
		View.OnClickListener ocl = new View.OnClickListener() {			
			public void onClick(View v) {
				if(v.equals(helpButton)){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://my.dict.cc/help/"));
					ImportExportView.this.startActivity(i);
				}
				else if(v.equals(registerButton)){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://users.dict.cc/new-account/"));
					ImportExportView.this.startActivity(i);
				}
				else if(v.equals(vocabListsButton)){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://users.dict.cc/urc_logn.php?next=goto%3Ahttp%3A%2F%2Fmy.dict.cc%2F"));
					ImportExportView.this.startActivity(i);
				}
			}
		};
		helpButton.setOnClickListener(ocl);
		registerButton.setOnClickListener(ocl);
		vocabListsButton.setOnClickListener(ocl);
	}



	/**
	 * The spinner entries come from the filesuffix string array, whose order decides which
	 * FILE_MODE each position sends on export.
	 */
	private void setupSuffixSpinner(){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Arrays.asList(this.getResources().getStringArray(R.array.filesuffix)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSuffixSpinner.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedBundle){
		super.onCreate(savedBundle);		
		this.setContentView(R.layout.importexport);				
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Ads are loaded only when the package name contains the "com.solrinix.app.vocabletrainer"
		// prefix.
		if(this.getPackageName().contains("com."+"solrinix.app.vocabletrainer")){
			// Look up the AdView as a resource and load a request.
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
		}

		// Must run after setContentView, since every view it binds is looked up in that layout.
		setupListeners();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// Up navigation returns RESULT_CANCELED with the launching intent and closes the
			// screen, yet still passes the item on to the superclass.
			this.setResult(Activity.RESULT_CANCELED, this.getIntent());
			this.finish();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
