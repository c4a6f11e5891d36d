/*
 * Keeps this state in static fields, so it outlives any one screen for the life of the process;
 * AppDriver.start sets currentDeckId back to 0 to mimic a fresh start.
 */
package com.solrinix.vocabletrainerpro;

import android.app.Application;

import java.util.List;

/**
 * Application object holding the state the screens share: the current deck (0 means no deck) and
 * the deck languages and translation language codes that VocableDecksFragment loads.
 */
public class VocableTrainerApplication extends Application {

	public static Long currentDeckId = Long.valueOf(0);
	/**
	 * Null until code assigns it, so readers cannot assume it is filled.
	 */
	public static List<String> languages;
	public static List<String> languageCodes;
}
