/*
 * Builds the settings screen from the vocabletrainerprefs XML resource; PreferenceActivity stores
 * each edit in the default shared preferences, and no code here handles the values.
 */
package com.solrinix.vocabletrainerpro.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solrinix.app.vocabletrainer.R;

/**
 * Settings screen; its values land in the default shared preferences that the screens read.
 */
public class Preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.vocabletrainerprefs);
	}
}
