/*
 * Shows deck rows from a cursor in a list, writing each deck's name, its two language labels and a
 * word count into the row's views. newView inflates a bare row and bindView fills it. The count
 * comes from a second query per row, made only when the adapter's context is a
 * VocableOptionsActivity. Filtering hands the constraint to whatever FilterQueryProvider has been
 * set.
 */
package com.solrinix.vocabletrainerpro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filterable;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;

public class DeckListAdapter extends SimpleCursorAdapter implements Filterable {
	/**
	 * Held so bindView can test whether the adapter belongs to a VocableOptionsActivity before
	 * asking for word counts.
	 */
	private Context context;
	private int layoutRes;

	public DeckListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layoutRes = layout;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Returns the provider's cursor for the constraint, or null when no provider has been set.
		return (this.getFilterQueryProvider() != null) ? this.getFilterQueryProvider().runQuery(constraint) : null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because the list view adds the row itself; parent only supplies
		// layout params.
		View v = inflater.inflate(this.layoutRes, parent, false);
		v.setBackgroundColor(Color.TRANSPARENT);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor != null) {
			CheckedTextView deckname = (CheckedTextView) view
					.findViewById(R.id.decktextitemdeckname);
			TextView numWords = (TextView) view
					.findViewById(R.id.decktextitemnumwords);
			TextView lang1 = (TextView) view
					.findViewById(R.id.decktextitemlang1);
			TextView lang2 = (TextView) view
					.findViewById(R.id.decktextitemlang2);

			try {
				int idColumnIndex = cursor.getColumnIndex("_id");
				int nameColumnIndex = cursor.getColumnIndex("name");
				int lang1ColumnIndex = cursor.getColumnIndex("Lang1");
				int lang2ColumnIndex = cursor.getColumnIndex("Lang2");

				long id = cursor.getLong(idColumnIndex);
				String name = cursor.getString(nameColumnIndex);
				String lang1string = cursor.getString(lang1ColumnIndex);
				String lang2string = cursor.getString(lang2ColumnIndex);
				
				// Stays "0" unless the activity's database returns a cursor; the count is that
				// cursor's row count, and the cursor is closed at once, so each bind opens and
				// releases one query.
				String wordCount = "0";
				if (this.context instanceof VocableOptionsActivity) {
					Cursor dataCursor = ((VocableOptionsActivity) context)
							.getDatabase().getVocablesByDeck(Long.valueOf(id));
					if (dataCursor != null) {
						wordCount = String.valueOf(dataCursor.getCount());
						dataCursor.close();
					}
				}

				if (deckname != null && lang1 != null && lang2 != null
						&& numWords != null) {
					deckname.setText(name);
					// With 12 matching vocables the line reads the label string, a space, then
					// "12".
					numWords.setText(context.getResources().getString(
							R.string.layout_vocabledecks_wordscount)
							+ " " + wordCount);
					lang1.setText(lang1string);
					lang2.setText(lang2string);
				}
			} catch (Exception e) {
				// Any failure while reading the deck row or counting words blanks all four views.
				deckname.setText("");
				numWords.setText("");
				lang1.setText("");
				lang2.setText("");
			}
		}
	}
}
