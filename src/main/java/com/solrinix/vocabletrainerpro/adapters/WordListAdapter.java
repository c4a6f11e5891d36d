/*
 * Binds vocable rows to a list item, putting the Word1 and Word2 columns and the idBox value, read
 * as text, into three TextViews. newView inflates the layout given to the constructor with a
 * transparent background, and filter queries go to the FilterQueryProvider if one is set.
 */
package com.solrinix.vocabletrainerpro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;

public class WordListAdapter extends SimpleCursorAdapter implements Filterable {

	/**
	 * Layout passed to the constructor, reused by newView for every row.
	 */
	private int layoutRes;

	public WordListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.layoutRes = layout;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Null when no FilterQueryProvider has been set.
		return (this.getFilterQueryProvider() != null) ? this.getFilterQueryProvider().runQuery(constraint) : null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(this.layoutRes, parent, false);
		v.setBackgroundColor(Color.TRANSPARENT);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor != null) {
			int word1Index = cursor.getColumnIndex("Word1");
			int word2Index = cursor.getColumnIndex("Word2");
			int boxIndex = cursor.getColumnIndex("idBox");

			// idBox is read with getString, so a numeric box id shows as its decimal text, e.g. 3
			// becomes "3".
			String word1Data = cursor.getString(word1Index);
			String word2Data = cursor.getString(word2Index);
			String boxData = cursor.getString(boxIndex);

			TextView word1 = (TextView) view.findViewById(R.id.TextView01);
			TextView word2 = (TextView) view.findViewById(R.id.TextView02);
			TextView box = (TextView) view.findViewById(R.id.TextView03);

			// Rows whose layout lacks either word view are left untouched.
			if (word1 != null && word2 != null) {
				word1.setText(word1Data);
				word2.setText(word2Data);
				box.setText(boxData);
			}

		}
	}
}
