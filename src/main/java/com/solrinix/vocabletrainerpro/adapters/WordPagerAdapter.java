/*
 * Feeds a ViewPager with one VocableCardFragment per vocable that is due in the current deck,
 * optionally in random order. The constructor loads the due-vocable cursor and the deck's two
 * language names, then builds the order. getItem reads a row through readWord, caches the fragment
 * and records the vocable id, so getWordId can map a page back to its word. Rows are read lazily
 * as pages are requested.
 */
package com.solrinix.vocabletrainerpro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.fragments.VocableCardFragment;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class WordPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Filled only by getItem, so getWordId returns null for a page not yet created.
	 */
	private Map<Integer, Long> idsByPosition = new HashMap<Integer, Long>();
	private Map<Integer, Fragment> fragmentsByPosition = new HashMap<Integer, Fragment>();
	
	/**
	 * When shuffling, order[page] is the cursor row shown on that page; null means page equals
	 * row.
	 */
	private Object[] order;

	private int firstPosition;
	private boolean shuffle;
	

	private Cursor cursor;
	private VocableStore database;
	private Context context;

	private String lang1;
	private String lang2;

	public WordPagerAdapter(FragmentManager fragmentManager,
			VocableStore database, boolean shuffle, Context context) {
		super(fragmentManager);
		this.database = database;
		this.context = context;
		cursor = database
				.getDueVocables(VocableTrainerApplication.currentDeckId);
		// moveToNext moves to the deck's first row; both language names are read once and passed
		// to every card.
		Cursor deck = database
				.getDeck(VocableTrainerApplication.currentDeckId.longValue());
		deck.moveToNext();
		lang1 = deck.getString(deck.getColumnIndex("Lang1"));
		lang2 = deck.getString(deck.getColumnIndex("Lang2"));
		deck.close();

		this.shuffle = shuffle;

		// Must run after cursor is set, because shuffleOrder sizes the permutation with getCount.
		shuffleOrder();
	}

	// Builds a random permutation of all cursor positions when shuffling is enabled
	private void shuffleOrder() {
		firstPosition = 1;
		if (shuffle) {
			int size = getCount();
			Set<Integer> sequence = new LinkedHashSet<Integer>();
			Random rnd = new Random();
			// Draws random rows until every row from 0 to size-1 is present; the LinkedHashSet
			// drops repeats and keeps first-draw order, so size 3 with draws 2,2,0,1 gives order
			// 2,0,1. An empty cursor yields an empty array.
			while (sequence.size() < size) {
				sequence.add(rnd.nextInt(size));
			}
			order = sequence.toArray();
		} else {
			order = null;
		}
	}

	private String[] readWord(int position) {
		// Unshuffled, the row read is the row at position.
		if (order != null) {
			cursor.moveToPosition((Integer) order[position]);
		} else {
			cursor.moveToPosition(position);
		}
		int word1Index = cursor.getColumnIndex("Word1");
		String word1 = cursor.getString(word1Index);
		int word2Index = cursor.getColumnIndex("Word2");
		String word2 = cursor.getString(word2Index);
		int idIndex = cursor.getColumnIndex("_id");
		String tag = String.valueOf(cursor.getLong(idIndex));
		return new String[] { word1, word2, tag };
	}

	public Long getWordId(int position) {
		return idsByPosition.get(position);
	}

	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public Fragment getItem(int position) {
			// The cache ensures each position reads the cursor only once.
			if (fragmentsByPosition.get(position) == null) {
				String[] word = readWord(position);
				idsByPosition.put(position, Long.parseLong(word[2]));
				fragmentsByPosition.put(position, VocableCardFragment.newInstance(word[0], word[1], lang1, lang2));
			}
			return fragmentsByPosition.get(position);
	}
}
