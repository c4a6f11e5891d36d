/*
 * Drives a five-box flashcard screen: the user checks one box toggle, that box's vocables for the
 * current deck are loaded from VocableStore into a cursor, and the card shows one word until a tap
 * flips it to the other. Each visit to a box runs in one of three modes chosen from the default
 * preferences in onResume: a shuffled permutation of cursor rows, a queue block of up to queueSize
 * cards copied into queueItems and tagged in the database, or plain cursor order. The prev/next
 * box buttons rewrite the current card's box and then advance with nextCard. An action mode
 * deletes the whole box, or moves it on a worker thread by inserting copies into the target box
 * and then deleting the originals. Worker threads report back only by posting to Handlers made in
 * the constructor, and the reading position (cardNumber, seenCount, boxMoves) is stored in the
 * "Boxid" and "Cardnum" preference files for the go-to dialog.
 */
package com.solrinix.vocabletrainerpro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.VocableOptionsActivity;
import com.solrinix.vocabletrainerpro.VocableTrainerApplication;
import com.solrinix.vocabletrainerpro.animation.Flip3dAnimation;
import com.solrinix.vocabletrainerpro.animation.FlipListener;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.model.VocableEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class VocableBoxFragment extends Fragment
{
	/**
	 * Box a card is written to by the prev/next box buttons; set to the opened box in
	 * onBoxToggled, 6 after "next" from box 5, and 0 when no box is open.
	 */
	protected int targetBox;
	protected Handler flipHandler;
	/**
	 * Number 1 to 5 of the open box, or 0 when none is open; the move menu, deleteBox and the
	 * queue refill all read it.
	 */
	private int currentBoxNumber;
	/**
	 * Rows of the open box in the current deck, or null when no box is open; outside queue mode
	 * its position is the card on screen.
	 */
	private Cursor boxCursor;
	protected Handler dismissHandler;
	protected Handler errorHandler;
	protected Handler loadHandler;
	private VocableStore database;
	private Cursor queueCursor;
	private TextToSpeech tts;
	private Runnable moveRunnable;
	private Runnable queueRunnable;
	private Runnable speakRunnable;
	private View rootView;
	private List<ToggleButton> boxToggles = new ArrayList<ToggleButton>();
	private TextView box1CountView;
	private TextView box2CountView;
	private TextView box3CountView;
	private TextView box4CountView;
	private TextView box5CountView;
	private TextView cardNumberView;
	private TextView langView;
	private TextView cardTextView;
	private ImageView frontImage;
	private ImageView backImage;
	private FrameLayout cardFrame;
	private ProgressDialogFragment progressDialog;
	private ErrorDialogFragment errorDialog;
	private Button prevBoxButton;
	private Button nextBoxButton;
	private Button nextWordButton;
	private Button prevWordButton;
	private ActionMode actionMode;
	private String shownWordColumn;
	/**
	 * One-based position of the shown card in the active order (shuffleOrder, queueItems or cursor
	 * rows); 0 when no box is open.
	 */
	private int cardNumber;
	private String hiddenWordColumn;
	/**
	 * Copy of the queue block; the loader thread fills it, the UI thread reads and edits it, and
	 * showEndOfBox sets it to null.
	 */
	private ArrayList<VocableEntry> queueItems;
	private Long lastDeckId;
	private String hiddenLang;
	private String shownLang;
	private boolean cardAnimation;
	/**
	 * True while the shown-word side is on screen; flipHandler toggles it and resetCard turns it
	 * back to true before each new card.
	 */
	private boolean showingQuestion = true;
	private int savedBoxId;
	private int savedCardNum;
	private boolean switchedWords;
	private boolean shuffle;
	/**
	 * Cursor row indexes as boxed Integers in random order; entry cardNumber - 1 is the row shown
	 * in shuffle mode.
	 */
	private Object[] shuffleOrder;
	/**
	 * Set just before the TTS data check is launched so the onResume that follows its result skips
	 * recounting the boxes.
	 */
	private boolean ttsCheckPending;
	/**
	 * Together with lastDeckId, lets onResume tell a return to the same deck (keep state) from a
	 * fresh start or deck change (reset state).
	 */
	private boolean paused;
	/**
	 * When true, "previous box" sends a card straight to box 1 instead of one box down.
	 */
	private boolean difference;
	/**
	 * Cards in a queue block; 0 turns queue mode off, and onResume forces 0 whenever shuffle is
	 * on, so the two modes never mix.
	 */
	private int queueSize;
	/**
	 * The saved position is seenCount - boxMoves because every moved card leaves the box and
	 * shifts the later cards forward; after seeing 5 cards and moving 2 of them, position 3 is
	 * stored.
	 */
	private int boxMoves = 0;
	private int seenCount = 0;
	/**
	 * Written by the move worker when copying throws and read by dismissHandler on the UI thread
	 * to decide whether the source box is deleted.
	 */
	private boolean moveFailed;

	public VocableBoxFragment()
	{
		super();
		
		// Swaps the card text to the other column and toggles showingQuestion. Queue mode reads
		// queueItems at cardNumber - 1; other modes read the current boxCursor row. With no box
		// checked nothing changes, so the flag and the text cannot drift apart. FlipListener is
		// given this handler, and the card click posts to it directly when animation is off.
		flipHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The question is showing, so the hidden column and its language are displayed
				// next.
				if (showingQuestion)
				{
					//show back image (switching words when queue block running)
					if (queueSize > 0 && anyBoxChecked())
					{
						showingQuestion = !showingQuestion;
						VocableEntry entry = queueItems.get(cardNumber - 1);
						showCardText(entry.getWord(hiddenWordColumn));
						setLanguageLabel(hiddenLang);
					} else
					{
						if (boxCursor != null && anyBoxChecked())
						{
							showingQuestion = !showingQuestion;
							int columnIndex = boxCursor.getColumnIndex(hiddenWordColumn);
							String text = boxCursor.getString(columnIndex);
							showCardText(text);
							setLanguageLabel(hiddenLang);
						}
					}
				} else
				{
					//show front image (switching words when queue block running)
					if (queueSize > 0 && anyBoxChecked())
					{
						showingQuestion = !showingQuestion;
						VocableEntry entry = queueItems.get(cardNumber - 1);
						showCardText(entry.getWord(shownWordColumn));
						setLanguageLabel(shownLang);
					} else
					{
						if (boxCursor != null && anyBoxChecked())
						{
							showingQuestion = !showingQuestion;
							int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
							String text = boxCursor.getString(columnIndex);
							showCardText(text);
							setLanguageLabel(shownLang);
						}
					}
				}
			}
		};
		
		// Runs after every move attempt; closes the progress dialog, and only a complete copy
		// leads to deleting the source box, which ends the box through showEndOfBox.
		dismissHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				progressDialog.dismiss();
				if (!moveFailed)
				{
					deleteBox();
				}
			}
		};
		
		// Workers reach this by posting a runnable that calls handleMessage, so the dialog is
		// created on this handler's thread rather than the worker's.
		errorHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				errorDialog = new ErrorDialogFragment();
				errorDialog.show(getFragmentManager(), "dialog");
			}
		};
		
		// Called after the queue loader finishes, whether or not it failed; shows the first queued
		// word behind the closed progress dialog.
		loadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					// A loader that failed may have put no item in queueItems.
					if (!queueItems.isEmpty())
					{
						VocableEntry entry = queueItems.get(0);
						showCardText(entry.getWord(shownWordColumn));
					}
				}
			}
		};
	}
	
	/**
	 * Flips the card frame between the angles given: the click handler passes 0 to 90 from the
	 * question side and 0 to -90 from the answer side. Nothing is animated when cardAnimation is
	 * off; that path goes straight to flipHandler instead.
	 */
	private void animateFlip(float start, float end)
	{
		if (cardAnimation)
		{
			// Find the center of image
			final float centerX = frontImage.getWidth() / 2.0f;
			final float centerY = frontImage.getHeight() / 2.0f;

			// Create a new 3D rotation with the supplied parameters
			final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
			rotation.setDuration(150);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			// showingQuestion is passed by value, so the listener sees the side that was up when
			// the flip started, even after flipHandler toggles the field.
			rotation.setAnimationListener(new FlipListener(showingQuestion, frontImage, backImage, cardFrame, flipHandler));

			if (showingQuestion)
			{
				cardFrame.startAnimation(rotation);
			} else
			{
				cardFrame.startAnimation(rotation);
			}
		}
	}

	/**
	 * Stores box and position in two separate preference files, each committed synchronously. A
	 * position of 0 is stored as 1, so with no box open (box 0, seenCount 0, boxMoves 0) the saved
	 * card is 1.
	 */
	private void saveBoxSettings(int boxid, int cardnum)
	{
		if (cardnum == 0)
		{
			cardnum = 1;
		}
		SharedPreferences prefsBoxId = getActivity().getSharedPreferences("Boxid", Context.MODE_PRIVATE);
		SharedPreferences.Editor editBoxId = prefsBoxId.edit();
		editBoxId.putInt("boxid", boxid);
		editBoxId.commit();

		SharedPreferences prefsCardNum = getActivity().getSharedPreferences("Cardnum", Context.MODE_PRIVATE);
		SharedPreferences.Editor editCardNum = prefsCardNum.edit();
		editCardNum.putInt("cardnum", cardnum);
		editCardNum.commit();
	}

	/**
	 * Greys out every toggle except the opened one so only one box can be open at a time;
	 * enableBoxButtons undoes this.
	 */
	private void disableOtherBoxes(ToggleButton checkedToggle)
	{
		Iterator<ToggleButton> it = boxToggles.iterator();
		while (it.hasNext())
		{
			ToggleButton tb = it.next();
			if (!tb.equals(checkedToggle))
			{
				tb.setClickable(false);
				tb.setEnabled(false);
			}
		}
	}
	
	/**
	 * Does nothing while no deck is selected. Checking a box opens it; unchecking closes it and
	 * stores the position.
	 */
	private void onBoxToggled(ToggleButton button, int boxid)
	{
		// load data when a box number was selected
		if (VocableTrainerApplication.currentDeckId != null)
		{
			if (button.isChecked())
			{
				// cardNumber must be 1 before loadBox, because the shuffle branch there reads
				// shuffleOrder[cardNumber - 1] to pick the first row.
				this.targetBox = boxid;
				currentBoxNumber = boxid;
				cardNumber = 1;
				seenCount = 1;
				setLanguageLabel(shownLang);
				updateCardNumber();
				disableOtherBoxes(button);
				// loadBox returns false only for a null cursor, and in that case it has already
				// run showEndOfBox, so the word buttons stay disabled.
				boolean result = loadBox(String.valueOf(boxid));
				if (result)
				{
					enableWordButtons();
				}
			} else
			{
				// finish actionmode
				if (actionMode != null)
				{
					actionMode.finish();
				}
				// save settings + update the box counts
				saveBoxSettings(currentBoxNumber, seenCount - boxMoves);
				resetCard();
				setLanguageLabel(shownLang);
				updateBoxCounts();
				// reset boxes/cursor
				this.targetBox = 0;
				currentBoxNumber = 0;
				enableBoxButtons();
				clearCursor();
				disableWordButtons();
				showCardText("");
				resetCounters();
				clearLanguageLabel();
			}
		}
	}

	/**
	 * Moves every card of the open box to targetBoxId on a worker thread: each row is inserted
	 * again in the target box with the same words and date, and dismissHandler later deletes the
	 * whole source box. An empty box copies nothing and is still deleted.
	 */
	private void moveBoxInBackground(final String targetBoxId)
	{
		moveRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					Cursor cr = database.getVocablesByBoxAndDeck(VocableTrainerApplication.currentDeckId, String.valueOf(currentBoxNumber));

					cr.moveToFirst();

					for (int i = 0; i < cr.getCount(); i++)
					{
						database.insertVocable(cr.getString(cr.getColumnIndex("Word1")), cr.getString(cr.getColumnIndex("Word2")), targetBoxId, VocableTrainerApplication.currentDeckId, cr.getLong(cr.getColumnIndex("date")));
						cr.moveToNext();
					}
					cr.close();
				} catch (Exception e)
				{
					e.printStackTrace();
					// Set before the posts below so dismissHandler, which runs later on the
					// handler's thread, sees the failure and keeps the source box.
					moveFailed = true;
					errorHandler.post(new Runnable()
					{
						public void run()
						{
							errorHandler.handleMessage(new Message());
						}
					});
				} finally
				{
					// This runs from finally, so the dialog closes whether or not the copy loop
					// completed; deleteBox runs only when it did.
					dismissHandler.post(new Runnable()
					{
						public void run()
						{
							dismissHandler.handleMessage(new Message());
						}
					});
				}
			}

		};
		// Reset and dialog shown before the thread starts, so the worker's finally always has a
		// dialog to dismiss and never sees a stale failure flag.
		moveFailed = false;
		progressDialog = new ProgressDialogFragment();
		progressDialog.show(getFragmentManager(), "dialog");
		new Thread(moveRunnable).start();
	}

	/**
	 * Word navigation for the prev/next word buttons; unlike nextCard it never changes the
	 * database. Shuffle and plain modes end the box at either end, while queue mode wraps around
	 * both ends. seenCount grows only when going past the furthest card reached: after going to 4,
	 * back to 2 and forward to 3, it stays 4.
	 */
	private void moveCard(boolean forward)
	{
		// reset the card for backwards and forwards navigation
		resetCard();
		setLanguageLabel(shownLang);

		if (shuffle)
		{
			// get the word at the position generated from internal array
			if (forward)
			{
				// forward navigation
				if (shuffleOrder.length == cardNumber)
				{
					showEndOfBox();
					return;
				} else
				{
					cardNumber++;
					boxCursor.moveToPosition((Integer) shuffleOrder[cardNumber - 1]);
					int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
					showCardText(boxCursor.getString(columnIndex));

					if (seenCount < cardNumber)
					{
						seenCount++;
					}
				}
			} else if (!forward)
			{
				// backward navigation
				if (cardNumber == 1)
				{
					showEndOfBox();
					return;
				} else
				{
					cardNumber--;
					boxCursor.moveToPosition((Integer) shuffleOrder[cardNumber - 1]);
					int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
					showCardText(boxCursor.getString(columnIndex));
				}
			}
		} else
		{
			if (queueSize > 0)
			{
				// queue mode
				if (forward)
				{
					// forward navigation
					if (cardNumber < queueItems.size())
					{
						// cardNumber is one-based, so index cardNumber is the next item; it is
						// read before the increment.
						showCardText(queueItems.get(cardNumber).getWord(shownWordColumn));
						cardNumber++;
						updateCardNumber();
					} else
					{
						// Past the end of the queue the view wraps to the first item; with three
						// items, card 3 forward becomes card 1.
						showCardText(queueItems.get(0).getWord(shownWordColumn));
						cardNumber = 1;
						setLanguageLabel(shownLang);
						updateCardNumber();
					}
				} else if (!forward)
				{
					// backward navigation
					if (cardNumber != 1)
					{
						cardNumber--;
						showCardText(queueItems.get(cardNumber - 1).getWord(shownWordColumn));
						updateCardNumber();
					} else
					{
						// Before card 1 the view wraps to the last item, so card 1 back becomes
						// card queueItems.size().
						showCardText(queueItems.get(queueItems.size() - 1).getWord(shownWordColumn));
						cardNumber = queueItems.size();
						setLanguageLabel(shownLang);
						updateCardNumber();
					}
				}
			} else
			{
				// normal navigation
				if (forward)
				{
					// forward navigation
					if (!boxCursor.isLast())
					{
						boxCursor.moveToNext();
						int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
						showCardText(boxCursor.getString(columnIndex));
						cardNumber++;

						if (seenCount < cardNumber)
						{
							seenCount++;
						}
					} else
					{
						showEndOfBox();
						return;
					}
				} else if (!forward)
				{
					// backward navigation
					if (!boxCursor.isFirst())
					{
						boxCursor.moveToPrevious();
						int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
						showCardText(boxCursor.getString(columnIndex));
						cardNumber--;
					} else
					{
						showEndOfBox();
						return;
					}
				}
			}
		}
		// Reached only when a card was shown; the early returns skip it because showEndOfBox has
		// already reset the counter display.
		updateCardNumber();
	}

	/**
	 * Opens one box for the current deck and shows its first card in the active mode. Returns
	 * false only when the query gives null; an empty cursor still returns true. Queue mode
	 * finishes asynchronously: the first word appears only when loadHandler runs.
	 */
	private boolean loadBox(String targetBoxId)
	{
		// load data into cursors when a box number was selected
		this.boxCursor = database.getVocablesByBoxAndDeck(VocableTrainerApplication.currentDeckId, targetBoxId);

		if (boxCursor == null)
		{
			showEndOfBox();
			if (actionMode != null)
			{
				actionMode.finish();
			}
			return false;
		} else
		{
			// Hands the cursor to the activity's managed-cursor lifecycle, so clearCursor later
			// only drops the reference.
			getActivity().startManagingCursor(boxCursor);

			if (shuffle)
			{
				// shuffle algorithm when boxshuffle is enabled
				int boxCount = boxCursor.getCount();
				//use a LinkedHashSet to get a unique combination that can include Strings or Integers
				Set<Integer> boxes = new LinkedHashSet<Integer>();
				//create a random object
				Random rand = new Random();
				// Keeps drawing until every index 0..count-1 has appeared; the LinkedHashSet
				// ignores repeats and keeps first-seen order. For 3 rows, draws 2, 2, 0, 1 give
				// the order [2, 0, 1].
				while (boxes.size() < boxCount)
				{
					//generate random row indexes up to the length of the cursor
					int random = rand.nextInt(boxCount);
					boxes.add(random);
				}
				//convert the set to an object array
				Object[] rowIndexes = boxes.toArray();

				//set the shuffleOrder array so this can be used in the display logic
				shuffleOrder = rowIndexes;

				//use the first value from the shuffleOrder array and move to the position to fetch the first card on a shuffled box
				boxCursor.moveToPosition((Integer) shuffleOrder[cardNumber - 1]);
				int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
				showCardText(boxCursor.getString(columnIndex));
			} else if (queueSize > 0)
			{
				// load queue block
				queueItems = new ArrayList<VocableEntry>();

				// A block is tagged with its box number (block and box both set to targetBoxId),
				// and "0" marks a card outside any block.
				queueCursor = database.getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, targetBoxId);

				// Loader on a worker thread: builds or adjusts the tagged block in the database,
				// then copies its rows into queueItems.
				queueRunnable = new Runnable()
				{
					public void run()
					{
						try
						{
							if (queueCursor == null || queueCursor.getCount() == 0)
							{
								// queue block is empty, grab new cards from box
								int tagCount;
								// Tags min(box size, queueSize) cards; with 10 cards and queueSize
								// 4, rows 0 to 3 join the block.
								if (boxCursor.getCount() < queueSize)
								{
									tagCount = boxCursor.getCount();
								} else
								{
									tagCount = queueSize;
								}
								for (int i = 0; i < tagCount; i++)
								{
									// move cards
									boxCursor.moveToPosition(i);
									database.updateVocableBlockAndBox(boxCursor.getLong(boxCursor.getColumnIndex("_id")), targetBoxId, targetBoxId);
								}
								// query again for new block and grab data
								queueCursor = database.getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, targetBoxId);
								int count = queueCursor.getCount();
								queueCursor.moveToFirst();
								for (int i = 0; i < count; i++)
								{
									Long _id = queueCursor.getLong(queueCursor.getColumnIndex("_id"));
									String word1 = queueCursor.getString(queueCursor.getColumnIndex("Word1"));
									String word2 = queueCursor.getString(queueCursor.getColumnIndex("Word2"));
									queueItems.add(new VocableEntry(_id, word1, word2));
									queueCursor.moveToNext();
								}
							} else
							{
								int oldCount = queueCursor.getCount();
								// The box holds fewer cards than queueSize and the block does not
								// yet hold them all, so every card is tagged.
								if (boxCursor.getCount() < queueSize && oldCount != boxCursor.getCount())
								{
									// box contains less cards than queuesize but not all are in the queue, move all remaining cards to queue
									boxCursor.moveToFirst();
									for (int i = 0; i < boxCursor.getCount(); i++)
									{
										// move cards
										database.updateVocableBlockAndBox(boxCursor.getLong(boxCursor.getColumnIndex("_id")), targetBoxId, targetBoxId);
										boxCursor.moveToNext();
									}
									// query again once for new block and grab data
									queueCursor = database.getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, targetBoxId);
								} else
								{
									// check if prefs changed and correct
									if (queueSize > oldCount)
									{
										// queuesize has changed bigger, grab new cards and put them into old queue block, try to find new cards in box
										boxCursor.moveToFirst();
										int counter = 0;
										for (int i = 0; i < boxCursor.getCount(); i++)
										{
											if (boxCursor.getString(boxCursor.getColumnIndex("idBlock")).equals("0"))
											{
												// move cards
												database.updateVocableBlockAndBox(boxCursor.getLong(boxCursor.getColumnIndex("_id")), targetBoxId, targetBoxId);
												counter++;
												if (counter == queueSize - oldCount)
												{
													break;
												}
											}
											boxCursor.moveToNext();
										}
										// query again once for new block and grab queue
										queueCursor = database.getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, targetBoxId);
									} else if (queueSize < oldCount)
									{
										// queuesize has changed smaller, reset remaining cards to 0 from old queue block
										queueCursor.moveToFirst();
										int counter = 0;
										for (int i = 0; i < queueCursor.getCount(); i++)
										{
											database.updateVocableBlockAndBox(queueCursor.getLong(queueCursor.getColumnIndex("_id")), "0", targetBoxId);
											counter++;
											if (counter == oldCount - queueSize)
											{
												break;
											}
											queueCursor.moveToNext();
										}
										// query again once for new block and grab data
										queueCursor = database.getVocablesByBoxAndBlock(VocableTrainerApplication.currentDeckId, targetBoxId);
									}
								}
								// grab data from cursor for queueblock
								int count = queueCursor.getCount();
								queueCursor.moveToFirst();
								for (int i = 0; i < count; i++)
								{
									Long _id = queueCursor.getLong(queueCursor.getColumnIndex("_id"));
									String word1 = queueCursor.getString(queueCursor.getColumnIndex("Word1"));
									String word2 = queueCursor.getString(queueCursor.getColumnIndex("Word2"));
									queueItems.add(new VocableEntry(_id, word1, word2));
									queueCursor.moveToNext();
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							errorHandler.post(new Runnable()
							{
								public void run()
								{
									errorHandler.handleMessage(new Message());
								}
							});
						} finally
						{
							// Posted from finally, so the progress dialog always closes, even
							// after an error.
							loadHandler.post(new Runnable()
							{
								public void run()
								{
									loadHandler.handleMessage(new Message());
								}
							});
						}
					}
				};
				// The dialog is shown before the thread starts so loadHandler always has one to
				// dismiss.
				progressDialog = new ProgressDialogFragment();
				progressDialog.show(getFragmentManager(), "dialog");
				new Thread(queueRunnable).start();
			} else
			{
				// no shuffle, no queue block, get first word from cursor
				boxCursor.moveToFirst();
				int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
				showCardText(boxCursor.getString(columnIndex));
			}
			return true;
		}
	}

	/**
	 * Maps the language label currently on screen, in English or German wording, to a Locale, so
	 * speech follows whichever side is showing. Any other label gives null, which TtsInitListener
	 * reports as an unavailable language.
	 */
	private Locale getLanguageLocale()
	{
		Locale result;
		String lang = langView.getText().toString();
		if (lang.equals("Chinese") || lang.equals("Chinesisch"))
		{
			result = Locale.CHINESE;
		} else if (lang.equals("English US") || lang.equals("Englisch US"))
		{
			result = Locale.US;
		} else if (lang.equals("English UK") || lang.equals("Englisch UK"))
		{
			result = Locale.UK;
		} else if (lang.equals("French") || lang.equals("Französisch"))
		{
			result = Locale.FRENCH;
		} else if (lang.equals("German") || lang.equals("Deutsch"))
		{
			result = Locale.GERMAN;
		} else if (lang.equals("Italian") || lang.equals("Italienisch"))
		{
			result = Locale.ITALIAN;
		} else if (lang.equals("Japanese") || lang.equals("Japanisch"))
		{
			result = Locale.JAPANESE;
		} else if (lang.equals("Korean") || lang.equals("Koreanisch"))
		{
			result = Locale.KOREAN;
		} else if (lang.equals("Spanish") || lang.equals("Spanisch"))
		{
			result = new Locale("es");
		} else if (lang.equals("Thai") || lang.equals("Thailändisch"))
		{
			result = new Locale("th");
		} else if (lang.equals("Polish") || lang.equals("Polnisch"))
		{
			result = new Locale("pl");
		} else if (lang.equals("Russian") || lang.equals("Russisch"))
		{
			result = new Locale("ru");
		} else if (lang.equals("Dutch") || lang.equals("Niederländisch"))
		{
			result = new Locale("nl");
		} else if (lang.equals("Hindi"))
		{
			result = new Locale("hi");
		} else if (lang.equals("Portuguese") || lang.equals("Portugiesisch"))
		{
			result = new Locale("pt");
		} else if (lang.equals("Arabic") || lang.equals("Arabisch"))
		{
			result = new Locale("ar");
		} else if (lang.equals("Albanian") || lang.equals("Albanisch"))
		{
			result = new Locale("sq");
		} else if (lang.equals("Bulgarian") || lang.equals("Bulgarisch"))
		{
			result = new Locale("bg");
		} else if (lang.equals("Croatian") || lang.equals("Kroatisch"))
		{
			result = new Locale("hr");
		} else if (lang.equals("Czech") || lang.equals("Tschechisch"))
		{
			result = new Locale("cs");
		} else if (lang.equals("Danish") || lang.equals("Dänisch"))
		{
			result = new Locale("da");
		} else if (lang.equals("Estonian") || lang.equals("Estländisch"))
		{
			result = new Locale("et");
		} else if (lang.equals("Finnish") || lang.equals("Finnisch"))
		{
			result = new Locale("fi");
		} else if (lang.equals("Greek") || lang.equals("Griechisch"))
		{
			result = new Locale("el");
		} else if (lang.equals("Icelandic") || lang.equals("Isländisch"))
		{
			result = new Locale("is");
		} else if (lang.equals("Swedish") || lang.equals("Schwedisch"))
		{
			result = new Locale("sv");
		} else if (lang.equals("Thai") || lang.equals("Thailändisch"))
		{
			result = new Locale("th");
		} else if (lang.equals("Turkish") || lang.equals("Türkisch"))
		{
			result = new Locale("tr");
		} else if (lang.equals("Ukrainian") || lang.equals("Ukrainisch"))
		{
			result = new Locale("uk");
		} else if (lang.equals("Vietnamese") || lang.equals("Vietnamesisch"))
		{
			result = new Locale("vi");
		} else if (lang.equals("Slovak") || lang.equals("Slowakisch"))
		{
			result = new Locale("sk");
		} else if (lang.equals("Norwegian") || lang.equals("Norwegisch"))
		{
			result = new Locale("no");
		} else
		{
			result = null;
		}

		return result;
	}

	private void showCardText(String text)
	{
		cardTextView.setText(text);
	}

	/**
	 * Speaks the shown card text on a new thread. An empty card is skipped. Text from the first
	 * '[' onward is dropped only when '[' is not the first character: "Haus [haus]" speaks "Haus
	 * ", while "[x]" is spoken whole. QUEUE_FLUSH cancels any speech still pending.
	 */
	private void speakCard()
	{
		speakRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					String speak = cardTextView.getText().toString();
					if (!speak.equals(""))
					{
						//read text without phonetic code in [] 
						int delimiterIndex = speak.indexOf('[');
						if (delimiterIndex > 0)
						{
							speak = speak.substring(0, delimiterIndex);
						}

						tts.speak(speak, TextToSpeech.QUEUE_FLUSH, null);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					errorHandler.post(new Runnable()
					{
						public void run()
						{
							errorHandler.handleMessage(new Message());
						}
					});
				}
			}

		};
		new Thread(speakRunnable).start();
	}

	/**
	 * Both null and "Empty" in any letter case leave the label blank.
	 */
	private void setLanguageLabel(String lang)
	{
		if (lang != null)
		{
			if (!lang.equalsIgnoreCase("Empty"))
			{
				langView.setText(lang);
			} else
			{
				langView.setText("");
			}
		} else
		{
			langView.setText("");
		}
	}

	/**
	 * Returns the card to the question side before a new card is shown; the caller sets the text.
	 * With animation on, a zero-length rotation from 90 to 0 snaps the frame flat and the front
	 * image is shown again; without animation only the flag changes.
	 */
	private void resetCard()
	{
		if (cardAnimation)
		{
			if (!showingQuestion)
			{
				// reset back to fron image1 if currently showing image2
				final float centerX = frontImage.getWidth() / 2.0f;
				final float centerY = frontImage.getHeight() / 2.0f;
  
				Flip3dAnimation rotation = new Flip3dAnimation(90, 0, centerX, centerY);
				rotation.setDuration(0);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());

				// rotate non-visible imageview back to starting pos
				cardFrame.startAnimation(rotation);

				// make image1 visible again
				backImage.setVisibility(View.GONE);
				frontImage.setVisibility(View.VISIBLE);
				frontImage.requestFocus();
				//mark the question side as shown again
				showingQuestion = !showingQuestion;
			}
		} else
		{
			if (!showingQuestion)
			{
				//mark the question side as shown again
				showingQuestion = !showingQuestion;
			}

		}
	}

	/**
	 * Also locks the prev/next box buttons, since moving a card needs an open box.
	 */
	private void disableWordButtons()
	{
		prevBoxButton.setClickable(false);
		prevBoxButton.setEnabled(false);
		nextBoxButton.setClickable(false);
		nextBoxButton.setEnabled(false);
		nextWordButton.setClickable(false);
		nextWordButton.setEnabled(false);
		prevWordButton.setClickable(false);
		prevWordButton.setEnabled(false);
	}

	private void enableWordButtons()
	{
		prevBoxButton.setClickable(true);
		prevBoxButton.setEnabled(true);
		nextBoxButton.setClickable(true);
		nextBoxButton.setEnabled(true);
		nextWordButton.setClickable(true);
		nextWordButton.setEnabled(true);
		prevWordButton.setClickable(true);
		prevWordButton.setEnabled(true);
	}

	private void enableBoxButtons()
	{
		Iterator<ToggleButton> it = boxToggles.iterator();
		while (it.hasNext())
		{
			ToggleButton toggle = it.next();
			toggle.setClickable(true);
			toggle.setEnabled(true);
		}
	}

	private void uncheckBoxes()
	{
		Iterator<ToggleButton> it = boxToggles.iterator();
		while (it.hasNext())
		{
			ToggleButton toggle = it.next();
			toggle.setChecked(false);
		}
	}

	/**
	 * Guards flips and card reads so nothing touches a cursor or queue while no box is checked.
	 */
	private boolean anyBoxChecked()
	{
		Iterator<ToggleButton> it = boxToggles.iterator();
		while (it.hasNext())
		{
			ToggleButton toggle = it.next();
			if (toggle.isChecked())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The toggles are added in order box 1 to 5, so the go-to dialog can reach box n at index n -
	 * 1. Each call appends again, and onActivityCreated makes it once.
	 */
	private void setupBoxToggles()
	{
		ToggleButton box1 = (ToggleButton) rootView.findViewById(R.id.box1);
		box1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBoxToggled(box1, 1);
			}
		});
		ToggleButton box2 = (ToggleButton) rootView.findViewById(R.id.box2);
		box2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBoxToggled(box2, 2);
			}
		});
		ToggleButton box3 = (ToggleButton) rootView.findViewById(R.id.box3);
		box3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBoxToggled(box3, 3);
			}
		});
		ToggleButton box4 = (ToggleButton) rootView.findViewById(R.id.box4);
		box4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBoxToggled(box4, 4);
			}
		});
		ToggleButton box5 = (ToggleButton) rootView.findViewById(R.id.box5);
		box5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBoxToggled(box5, 5);
			}
		});

		boxToggles.add(box1);
		boxToggles.add(box2);
		boxToggles.add(box3);
		boxToggles.add(box4);
		boxToggles.add(box5);
	}

	/**
	 * One listener serves both box buttons. It sets targetBox, and in queue mode it takes the
	 * current card out of queueItems and refills the block with the first untagged card of the
	 * open box when the re-queried box still holds at least queueSize cards. cardNumber is
	 * decreased so that nextCard then shows the item now at that index: with [A, B, C] at card 2,
	 * B leaves, D is appended, and the next card shown is C as card 2.
	 */
	private void setupBoxNavButtons()
	{
		prevBoxButton = (Button) rootView.findViewById(R.id.vocbos_prevbox_button);
		nextBoxButton = (Button) rootView.findViewById(R.id.vocbos_nextbox_button);

		OnClickListener listener = new OnClickListener()
		{
			public void onClick(View v)
			{
				if (v.equals(prevBoxButton))
				{
					// From box 1 the card is only rewritten to box 1, and boxMoves is not counted.
					if (currentBoxNumber != 1)
					{
						if (difference)
						{
							//difference move set
							targetBox = 1;
						} else
						{
							targetBox = currentBoxNumber - 1;
						}

						//increase the moves counter
						boxMoves++;

						// switch queue block
						if (queueSize > 0)
						{
							// get current entry
							VocableEntry entry = queueItems.get(cardNumber - 1);
							// reset block to 0, new box value
							database.updateVocableBlockAndBox(entry.getId(), "0", String.valueOf(targetBox));
							// remove entry from arraylist
							queueItems.remove(cardNumber - 1);
							cardNumber--;
							// requery box cursor
							boxCursor = database.getVocablesByBoxAndDeck(VocableTrainerApplication.currentDeckId, String.valueOf(currentBoxNumber));
							// switch block to this box
							if ((boxCursor != null && queueSize <= boxCursor.getCount()))
							{
								boxCursor.moveToFirst();
								for (int i = 0; i < boxCursor.getCount(); i++)
								{
									String block = boxCursor.getString(boxCursor.getColumnIndex("idBlock"));
									if (block.equals("0"))
									{
										// get details of moved card
										Long _id = boxCursor.getLong(boxCursor.getColumnIndex("_id"));
										String word1 = boxCursor.getString(boxCursor.getColumnIndex("Word1"));
										String word2 = boxCursor.getString(boxCursor.getColumnIndex("Word2"));
										// insert card end of list
										queueItems.add(new VocableEntry(_id, word1, word2));
										// move card
										database.updateVocableBlockAndBox(_id, String.valueOf(currentBoxNumber), String.valueOf(currentBoxNumber));
										break;
									}
									boxCursor.moveToNext();
								}
							}
						}
					} else
					{
						targetBox = currentBoxNumber;
					}
				} else if (v.equals(nextBoxButton))
				{
					// From box 5 targetBox becomes 6 and boxMoves is not counted; the queue
					// removal for that case follows below.
					if (currentBoxNumber != 5)
					{
						targetBox = currentBoxNumber + 1;
						
						//increase the moves counter
						boxMoves++;

						// switch queue block
						if (queueSize > 0)
						{
							// get current entry
							VocableEntry entry = queueItems.get(cardNumber - 1);
							// set block and box to the new box value
							database.updateVocableBlockAndBox(entry.getId(), String.valueOf(targetBox), String.valueOf(targetBox));
							// remove entry from arraylist
							queueItems.remove(cardNumber - 1);
							cardNumber--;
							// requery box cursor
							boxCursor = database.getVocablesByBoxAndDeck(VocableTrainerApplication.currentDeckId, String.valueOf(currentBoxNumber));
							// switch block to this box
							if ((boxCursor != null && queueSize <= boxCursor.getCount()))
							{
								boxCursor.moveToFirst();
								for (int i = 0; i < boxCursor.getCount(); i++)
								{
									String block = boxCursor.getString(boxCursor.getColumnIndex("idBlock"));
									if (block.equals("0"))
									{
										// get details of moved card
										Long _id = boxCursor.getLong(boxCursor.getColumnIndex("_id"));
										String word1 = boxCursor.getString(boxCursor.getColumnIndex("Word1"));
										String word2 = boxCursor.getString(boxCursor.getColumnIndex("Word2"));
										// insert card end of list
										queueItems.add(new VocableEntry(_id, word1, word2));
										// move card
										database.updateVocableBlockAndBox(_id, String.valueOf(currentBoxNumber), String.valueOf(currentBoxNumber));
										break;
									}
									boxCursor.moveToNext();
								}
							}
						}
					} else
					{
						targetBox = 6;
					}
				}

				// move to target box
				if (queueSize == 0)
				{
					// Without a queue the card under boxCursor is rewritten to targetBox with
					// block "0". Going "next" from box 5 writes box 6, which is outside the five
					// box totals.
					database.updateVocableBlockAndBox(boxCursor.getLong(boxCursor.getColumnIndex("_id")), "0", String.valueOf(targetBox));
				} else if (queueSize > 0 && v.equals(nextBoxButton))
				{
					// The box-5 case was skipped above, so the queue item is removed and the block
					// refilled here.
					if (currentBoxNumber == 5)
					{
						// get current entry
						VocableEntry entry = queueItems.get(cardNumber - 1);
						// set block and box to the new box value
						database.updateVocableBlockAndBox(entry.getId(), String.valueOf(targetBox), String.valueOf(targetBox));
						// remove entry from arraylist
						queueItems.remove(cardNumber - 1);
						cardNumber--;
						// requery box cursor
						boxCursor = database.getVocablesByBoxAndDeck(VocableTrainerApplication.currentDeckId, String.valueOf(currentBoxNumber));
						// switch block to this box
						if ((boxCursor != null && queueSize <= boxCursor.getCount()))
						{
							boxCursor.moveToFirst();
							for (int i = 0; i < boxCursor.getCount(); i++)
							{
								String block = boxCursor.getString(boxCursor.getColumnIndex("idBlock"));
								if (block.equals("0"))
								{
									// get details of moved card
									Long _id = boxCursor.getLong(boxCursor.getColumnIndex("_id"));
									String word1 = boxCursor.getString(boxCursor.getColumnIndex("Word1"));
									String word2 = boxCursor.getString(boxCursor.getColumnIndex("Word2"));
									// insert card end of list
									queueItems.add(new VocableEntry(_id, word1, word2));
									// move card
									database.updateVocableBlockAndBox(_id, String.valueOf(currentBoxNumber), String.valueOf(currentBoxNumber));
									break;
								}
								boxCursor.moveToNext();
							}
						}
					}
				}

				// display the next card
				nextCard();
			}
		};

		prevBoxButton.setOnClickListener(listener);
		nextBoxButton.setOnClickListener(listener);
	}

	/**
	 * Both word buttons share one listener and are told apart by view id.
	 */
	private void setupWordNavButtons()
	{
		nextWordButton = (Button) rootView.findViewById(R.id.vocbos_nextword_button);
		prevWordButton = (Button) rootView.findViewById(R.id.vocbos_prevword_button);

		OnClickListener listener = new OnClickListener()
		{
			public void onClick(View v)
			{
				if (v.getId() == R.id.vocbos_nextword_button)
				{
					moveCard(true);
				} else if (v.getId() == R.id.vocbos_prevword_button)
				{
					moveCard(false);
				}
			}
		};

		nextWordButton.setOnClickListener(listener);
		prevWordButton.setOnClickListener(listener);
	}

	/**
	 * Reads the deck row to choose which word column is asked and which is answered, and their
	 * labels. It has to run before loadBox, which reads shownWordColumn; moveToNext moves from
	 * before the first row onto the first row.
	 */
	private void loadLanguages()
	{
		Cursor c = database.getDeck(VocableTrainerApplication.currentDeckId.longValue());
		c.moveToNext();
		if (switchedWords)
		{
			// switched
			shownWordColumn = "Word2";
			hiddenWordColumn = "Word1";
			hiddenLang = c.getString(c.getColumnIndex("Lang1"));
			shownLang = c.getString(c.getColumnIndex("Lang2"));
		} else
		{
			// normal direction
			shownWordColumn = "Word1";
			hiddenWordColumn = "Word2";
			shownLang = c.getString(c.getColumnIndex("Lang1"));
			hiddenLang = c.getString(c.getColumnIndex("Lang2"));
		}
		c.close();
	}

	/**
	 * Ends the open box: shows a notice, unlocks the toggles, clears the queue, cursor, counters
	 * and card, closes the action mode and recounts the boxes. It also runs after a failed load
	 * and after deleteBox.
	 */
	private void showEndOfBox()
	{
		VocableOptionsActivity.showToast(getString(R.string.end_of_box_title), getString(R.string.end_of_box_message), 0, getActivity());
		// uncheck boxes
		uncheckBoxes();
		// enable boxes
		enableBoxButtons();
		// disable word nav
		disableWordButtons();
		// clear queue data if present
		queueCursor = null;
		queueItems = null;
		// clear cursor
		clearCursor();
		// reset boxid
		currentBoxNumber = 0;
		targetBox = 0;
		// clear card
		showCardText("");
		// reset counters
		resetCounters();
		// clear label
		clearLanguageLabel();
		// destroy actionmode when end of box is reached!
		if (actionMode != null)
		{
			actionMode.finish();
		}
		// update boxcounts
		updateBoxCounts();
	}

	private void clearCursor()
	{
		// Only drops the reference; the activity manages the cursor's lifecycle since loadBox.
		boxCursor = null;
	}

	private void resetCounters()
	{
		seenCount = 0;
		boxMoves = 0;
		cardNumber = 0;
		updateCardNumber();
	}

	private void clearLanguageLabel()
	{
		setLanguageLabel("");
	}

	private void updateCardNumber()
	{
		cardNumberView.setText(String.valueOf(cardNumber));
	}

	/**
	 * Counts each box by querying it and taking the cursor size. Cards written to box 6 appear in
	 * none of the five totals.
	 */
	private void updateBoxCounts()
	{
		Cursor countCursor = database.getVocablesByBox(1, VocableTrainerApplication.currentDeckId);
		getActivity().startManagingCursor(countCursor);
		box1CountView.setText(String.valueOf(countCursor.getCount()));
		countCursor = database.getVocablesByBox(2, VocableTrainerApplication.currentDeckId);
		getActivity().startManagingCursor(countCursor);
		box2CountView.setText(String.valueOf(countCursor.getCount()));
		countCursor = database.getVocablesByBox(3, VocableTrainerApplication.currentDeckId);
		getActivity().startManagingCursor(countCursor);
		box3CountView.setText(String.valueOf(countCursor.getCount()));
		countCursor = database.getVocablesByBox(4, VocableTrainerApplication.currentDeckId);
		getActivity().startManagingCursor(countCursor);
		box4CountView.setText(String.valueOf(countCursor.getCount()));
		countCursor = database.getVocablesByBox(5, VocableTrainerApplication.currentDeckId);
		getActivity().startManagingCursor(countCursor);
		box5CountView.setText(String.valueOf(countCursor.getCount()));
	}
	
	/**
	 * With nothing stored, savedBoxId is 0 (the dialog keeps its defaults) and savedCardNum is 1.
	 */
	private void loadPreferences()
	{
		SharedPreferences prefsBoxId = getActivity().getSharedPreferences("Boxid", Context.MODE_PRIVATE);
		savedBoxId = prefsBoxId.getInt("boxid", 0);
		SharedPreferences prefsCurrentCard = getActivity().getSharedPreferences("Cardnum", Context.MODE_PRIVATE);
		savedCardNum = prefsCurrentCard.getInt("cardnum", 1);
	}

	/**
	 * Removes every card of the open box in the current deck, then resets the screen; called after
	 * a complete move and from DeleteBoxDialog.
	 */
	private void deleteBox()
	{
		database.deleteVocablesInBox(VocableTrainerApplication.currentDeckId.longValue(), String.valueOf(currentBoxNumber));
		showEndOfBox();
	}

	/**
	 * Builds the go-to dialog, preset from the stored box and card. Spinner position p stands for
	 * box p + 1. It is opened only when neither shuffle nor queue is on, so cursor row n - 1 is
	 * card n.
	 */
	private AlertDialog createGotoDialog()
	{
		final View gotoEntryLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialoggoto, null);
		TextView deckNameTv = (TextView) gotoEntryLayout.findViewById(R.id.gotodiag_deckname);
		final Spinner boxSpinner = (Spinner) gotoEntryLayout.findViewById(R.id.gotodiag_boxid_spinner);
		final EditText cardNumEditText = (EditText) gotoEntryLayout.findViewById(R.id.gotodiag_cardnum_edittext);

		//load deckname
		Cursor deckCursor = database.getDeck(VocableTrainerApplication.currentDeckId.longValue());
		deckCursor.moveToNext();
		String name = deckCursor.getString(deckCursor.getColumnIndex("name"));
		deckNameTv.setText(name);
		deckCursor.close();

		//init spinner
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.boxids)));
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		boxSpinner.setAdapter(spinnerArrayAdapter);

		//load prefs to restore spinner/cardnum
		loadPreferences();
		if (savedBoxId != 0)
		{
			boxSpinner.setSelection(savedBoxId - 1);
			if (savedCardNum == 0)
			{
				cardNumEditText.setText("");
			} else
			{
				cardNumEditText.setText(String.valueOf(savedCardNum));
			}
		}

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.gotoentrytitle).setView(gotoEntryLayout).setPositiveButton(R.string.alert_dialog_goto, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				int boxid = boxSpinner.getSelectedItemPosition() + 1;
				int cardnum = 1;
				try
				{
					// An input of exactly "0" or one containing '-' becomes card 1; text that does
					// not parse, such as "" or "abc", keeps the default 1.
					if (cardNumEditText.getText().toString().equalsIgnoreCase("0") || cardNumEditText.getText().toString().contains("-"))
					{
						cardnum = 1;
					} else
					{
						cardnum = Integer.parseInt(cardNumEditText.getText().toString());
					}
				} catch (NumberFormatException e)
				{
					// ignore exception
				}
				// Settings are written only when they differ from what was stored.
				if (boxid == savedBoxId && cardnum == savedCardNum)
				{
					applyBoxAndCard(savedBoxId, savedCardNum);
				} else
				{
					applyBoxAndCard(boxid, cardnum);
					saveBoxSettings(boxid, cardnum);
				}

			}

			// Unchecks and locks every toggle, checks the chosen one, then calls onBoxToggled,
			// which opens the box at card 1. The jump happens only when the box holds at least
			// cardnum cards: box 3 with 10 cards and cardnum 12 stays on card 1.
			private void applyBoxAndCard(int boxid, int cardnum)
			{
				// set new settings
				Iterator<ToggleButton> it = boxToggles.iterator();
				while (it.hasNext())
				{
					ToggleButton toggle = it.next();
					toggle.setChecked(false);
					toggle.setEnabled(false);
					toggle.setClickable(false);
				}
				boxToggles.get(boxid - 1).setChecked(true);
				boxToggles.get(boxid - 1).setEnabled(true);
				boxToggles.get(boxid - 1).setClickable(true);
				onBoxToggled(boxToggles.get(boxid - 1), boxid);

				// set card
				if (boxCursor == null || boxCursor.getCount() == 0 || boxCursor.getCount() < cardnum)
				{
					return;
				}

				cardNumber = cardnum;
				seenCount = cardnum;
				updateCardNumber();
				boxCursor.moveToPosition(cardnum - 1);
				int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
				String text = boxCursor.getString(columnIndex);
				showCardText(text);
			}
		}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		}).create();
	}

	/**
	 * Advances after a box move or a direction switch. Shuffle and plain modes end the box after
	 * the last card; queue mode ends it only when the list is empty and otherwise wraps to item 0
	 * with seenCount reset to 1. Unlike moveCard, seenCount grows on every step.
	 */
	protected void nextCard()
	{
		resetCard();
		setLanguageLabel(shownLang);

		if (shuffle)
		{
			if (shuffleOrder.length != cardNumber)
			{
				cardNumber++;
				boxCursor.moveToPosition((Integer) shuffleOrder[cardNumber - 1]);
				int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
				showCardText(boxCursor.getString(columnIndex));
				updateCardNumber();
				seenCount++;
			} else
			{
				showEndOfBox();
			}
		} else
		{
			if (queueSize > 0)
			{
				//set the main queue logic
				if (queueItems.size() == 0)
				{
					showEndOfBox();
				} else
				{
					if (cardNumber < queueItems.size())
					{
						showCardText(queueItems.get(cardNumber).getWord(shownWordColumn));
						cardNumber++;
						updateCardNumber();
						//set seen
						seenCount++;
					} else
					{
						showCardText(queueItems.get(0).getWord(shownWordColumn));
						cardNumber = 1;
						seenCount = 1;
						setLanguageLabel(shownLang);
						updateCardNumber();
					}
				}
			} else
			{
				//set the main view logic
				if (!boxCursor.isLast())
				{
					boxCursor.moveToNext();
					int columnIndex = boxCursor.getColumnIndex(shownWordColumn);
					showCardText(boxCursor.getString(columnIndex));
					cardNumber++;
					updateCardNumber();
					seenCount++;
				} else
				{
					showEndOfBox();
				}
			}
		}
	}

	/**
	 * Adds one "move box" item for each box other than the open one; the ids 1111 to 5555 are read
	 * back in onActionItemClicked as targets 1 to 5. Box 0 adds nothing.
	 */
	protected void addMoveMenuItems(Menu menu)
	{
		switch (currentBoxNumber)
		{
		case 1:
			menu.add(0, 2222, 0, getString(R.string.am_move_box_to) + " 2").setIcon(R.drawable.abmenu_content_split2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3333, 0, getString(R.string.am_move_box_to) + " 3").setIcon(R.drawable.abmenu_content_split3).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 4444, 0, getString(R.string.am_move_box_to) + " 4").setIcon(R.drawable.abmenu_content_split4).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 5555, 0, getString(R.string.am_move_box_to) + " 5").setIcon(R.drawable.abmenu_content_split5).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			break;
		case 2:
			menu.add(0, 1111, 0, getString(R.string.am_move_box_to) + " 1").setIcon(R.drawable.abmenu_content_split1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3333, 0, getString(R.string.am_move_box_to) + " 3").setIcon(R.drawable.abmenu_content_split3).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 4444, 0, getString(R.string.am_move_box_to) + " 4").setIcon(R.drawable.abmenu_content_split4).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 5555, 0, getString(R.string.am_move_box_to) + " 5").setIcon(R.drawable.abmenu_content_split5).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			break;
		case 3:
			menu.add(0, 1111, 0, getString(R.string.am_move_box_to) + " 1").setIcon(R.drawable.abmenu_content_split1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2222, 0, getString(R.string.am_move_box_to) + " 2").setIcon(R.drawable.abmenu_content_split2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 4444, 0, getString(R.string.am_move_box_to) + " 4").setIcon(R.drawable.abmenu_content_split4).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 5555, 0, getString(R.string.am_move_box_to) + " 5").setIcon(R.drawable.abmenu_content_split5).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			break;
		case 4:
			menu.add(0, 1111, 0, getString(R.string.am_move_box_to) + " 1").setIcon(R.drawable.abmenu_content_split1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2222, 0, getString(R.string.am_move_box_to) + " 2").setIcon(R.drawable.abmenu_content_split2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3333, 0, getString(R.string.am_move_box_to) + " 3").setIcon(R.drawable.abmenu_content_split3).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 5555, 0, getString(R.string.am_move_box_to) + " 5").setIcon(R.drawable.abmenu_content_split5).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			break;
		case 5:
			menu.add(0, 1111, 0, getString(R.string.am_move_box_to) + " 1").setIcon(R.drawable.abmenu_content_split1).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2222, 0, getString(R.string.am_move_box_to) + " 2").setIcon(R.drawable.abmenu_content_split2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3333, 0, getString(R.string.am_move_box_to) + " 3").setIcon(R.drawable.abmenu_content_split3).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 4444, 0, getString(R.string.am_move_box_to) + " 4").setIcon(R.drawable.abmenu_content_split4).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			break;
		}
	}

	/**
	 * onCreateView has already set rootView. The buttons are found in the setup calls, so
	 * disableWordButtons has to come after them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);

		lastDeckId = VocableTrainerApplication.currentDeckId;

		database = ((VocableOptionsActivity) getActivity()).getDatabase();

		// setup button controls
		setupBoxToggles();
		setupBoxNavButtons();
		setupWordNavButtons();
		disableWordButtons();

		// setup adView
		if (getActivity().getPackageName().contains("com.solrinix.app.vocabletrainer"))
		{
			AdView adView = (AdView) getActivity().findViewById(R.id.adView);
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}
		
		//setup vocabletrainer view content related views
		box1CountView = (TextView) rootView.findViewById(R.id.TVbox1);
		box2CountView = (TextView) rootView.findViewById(R.id.TVbox2);
		box3CountView = (TextView) rootView.findViewById(R.id.TVbox3);
		box4CountView = (TextView) rootView.findViewById(R.id.TVbox4);
		box5CountView = (TextView) rootView.findViewById(R.id.TVbox5);
		cardNumberView = (TextView) rootView.findViewById(R.id.countVocText);
		langView = (TextView) rootView.findViewById(R.id.langVocText);
		cardTextView = (TextView) rootView.findViewById(R.id.vocableText);
		frontImage = (ImageView) rootView.findViewById(R.id.ImageView01);
		backImage = (ImageView) rootView.findViewById(R.id.ImageView02);
		backImage.setVisibility(View.GONE);
		cardFrame = (FrameLayout) rootView.findViewById(R.id.card);

		// With animation on, a tap starts a quarter turn whose direction depends on the side
		// showing; with it off, the text swap is posted to flipHandler.
		cardFrame.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (cardAnimation)
				{
					if (showingQuestion)
					{
						//animate vocable
						if (queueSize > 0 && anyBoxChecked())
						{
							animateFlip(0, 90);
						} else
						{
							if (boxCursor != null && anyBoxChecked())
							{
								animateFlip(0, 90);
							}
						}
					} else
					{
						if (queueSize > 0 && anyBoxChecked())
						{
							animateFlip(0, -90);
						} else
						{
							if (boxCursor != null && anyBoxChecked())
							{
								animateFlip(0, -90);
							}
						}
					}
				} else
				{
					//show the other side without animation
					flipHandler.post(new Runnable()
					{
						public void run()
						{
							flipHandler.handleMessage(new Message());
						}
					});
				}
			}
		});
	}
	
	/**
	 * Request code 0 is the TTS data check started from menu item 777. When data is present, any
	 * old engine is shut down and a new one is made, and its init listener speaks the card;
	 * otherwise the install activity is opened.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0)
		{
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				if (tts != null)
				{
					tts.shutdown();
				}
				tts = new TextToSpeech(getActivity(), new TtsInitListener());
			} else
			{
				Intent install = new Intent();
				install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(install);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Items 777 (speech) and 666 (box actions) are handled in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.add(0, 777, 0, getString(R.string.am_text_to_speech)).setIcon(R.drawable.abmenu_device_access_volume_on).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, 666, 0, getString(R.string.am_box_options)).setIcon(R.drawable.abmenu_collections_view_as_grid).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		inflater.inflate(R.menu.append_vocablebox_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.layout_vocablebox, container, false);
		return rootView;
	}

	/**
	 * Handles the menu items. For 666, "checked" stays true only when no toggle is checked, which
	 * shows the notice instead of the action mode. For 777 the TTS check is started and
	 * ttsCheckPending is set. The direction switch is stored in the "Switched" file that onResume
	 * reads. Go-to is refused in shuffle and queue modes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean checked = false;
		switch (item.getItemId())
		{
		//am menu
		case 666:
			//fetch checked boolean outside of iteration
			checked = true;
			Iterator<ToggleButton> it = boxToggles.iterator();
			while (it.hasNext())
			{
				ToggleButton tb = it.next();
				if (tb.isChecked())
				{
					if (VocableTrainerApplication.currentDeckId != null && VocableTrainerApplication.currentDeckId != 0)
					{
						actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
								new BoxActionModeCallback());
					}
					checked = false;
				}
			}
			if (checked)
			{
				VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice),
						getString(R.string.no_box_selected), 0, getActivity());
			}
			break;
			//text to speech menu
		case 777:
			//check if tts data is available
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, 0);
			ttsCheckPending = true;
			break;
			//switch words menu
		case R.id.optappendvocbox_switchword:
			if (VocableTrainerApplication.currentDeckId != 0)
			{
				switchedWords = !switchedWords;
				loadLanguages();
				SharedPreferences prefs = getActivity().getSharedPreferences("Switched", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("switch", switchedWords);
				edit.commit();
				if (boxCursor != null)
				{
					// Redraws by advancing one card in the new direction instead of re-showing the
					// current one.
					nextCard();
					setLanguageLabel(shownLang);
				}
			}
			break;
			//goto menu
		case R.id.optappendvocbox_gotocard:
			if (VocableTrainerApplication.currentDeckId == 0)
			{
				VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_nodeckselected), 0, getActivity());
			} else
			{
				if (shuffle)
				{
					VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_notsupifshuffle), 0, getActivity());
				} else if (queueSize > 0)
				{
					VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_notsupifqueueblock), 0, getActivity());
				} else
				{
					createGotoDialog().show();
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The position is saved in every mode except shuffle.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		paused = true;
		lastDeckId = VocableTrainerApplication.currentDeckId;
		if (!shuffle)
		{
			saveBoxSettings(currentBoxNumber, seenCount - boxMoves);
		}
	}

	/**
	 * Runs on every return to the screen. With no deck only the counts update. The same deck after
	 * a pause keeps its open box; otherwise the view is reset and the direction and saved position
	 * are reloaded. View settings are re-read every time, so changes in the settings screen apply
	 * at once.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		//no deck selected, only update the box counts
		if (VocableTrainerApplication.currentDeckId == 0)
		{
			updateBoxCounts();
			return;
		}

		if (paused && lastDeckId == VocableTrainerApplication.currentDeckId)
		{
			// just a redraw of once tabbed window, don't clear state
		} else
		{
			// select another deck or clear current deck
			SharedPreferences prefs = getActivity().getSharedPreferences("Switched", Context.MODE_PRIVATE);
			switchedWords = prefs.getBoolean("switch", false);

			loadLanguages();

			if (anyBoxChecked())
			{
				uncheckBoxes();
			}
			showCardText("");
			disableWordButtons();
			enableBoxButtons();
			clearCursor();
			resetCounters();
			clearLanguageLabel();
			loadPreferences();
		}

		// read view settings
		SharedPreferences vocablePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		cardAnimation = vocablePrefs.getBoolean("vocableboxcardanimation",true);
		shuffle = vocablePrefs.getBoolean("vocableboxshuffle", false);
		difference = vocablePrefs.getBoolean("vocableboxdifference", false);
		String queueSizeString = vocablePrefs.getString("vocableboxqueuesize", "0");
		// An empty or negative queue size counts as 0, e.g. "-3" turns the queue off.
		if (queueSizeString.equals("") || queueSizeString.contains("-"))
		{
			queueSizeString = "0";
		}
		queueSize = Integer.parseInt(queueSizeString);

		//if shuffle, deactivate the queue size
		if (shuffle)
		{
			queueSize = 0;
		}

		if (!ttsCheckPending)
		{
			updateBoxCounts();
		}

		//reset textsize to newest value
		cardTextView.setTextSize(Float.parseFloat(getTextSizePref()));

		// Cleared here, so only the single resume after the TTS check skips the recount.
		ttsCheckPending = false;
	}

	/**
	 * Clearing paused makes the next onResume reset the screen even for the same deck; the action
	 * mode is closed and the speech engine released.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		//destroy actionmode on stop
		paused = false;
		if (actionMode != null)
		{
			actionMode.finish();
		}

		//release tts on stop
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * Card text size from preferences, "20" when unset or empty; onResume parses it as a float.
	 */
	public String getTextSizePref()
	{
		String cardSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vocabletextsize", "20");
		if (cardSize.equals(""))
		{
			cardSize = "20";
		}
		return cardSize;
	}

	/**
	 * Once the engine is ready, it sets the language of the label now on screen and speaks the
	 * card. An unknown or unsupported language shows a notice, and a failed init shows the error
	 * dialog.
	 */
	private class TtsInitListener implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
	{
		public void onInit(int status)
		{
			if (status == TextToSpeech.SUCCESS)
			{
				Locale result = getLanguageLocale();
				if (result == null)
				{
					VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.language_not_available), 0, getActivity());
				} else
				{
					int success = tts.setLanguage(result);
					if (success != TextToSpeech.LANG_MISSING_DATA && success != TextToSpeech.LANG_NOT_SUPPORTED)
					{
						speakCard();
					} else
					{
						VocableOptionsActivity.showToast(getString(R.string.dialog_title_notice), getString(R.string.language_not_available), 0, getActivity());
					}
				}
			} else
			{
				errorDialog = new ErrorDialogFragment();
				errorDialog.show(getFragmentManager(), "dialog");
			}
		}

		public void onUtteranceCompleted(String utteranceId)
		{
			//utterance finished
		}
	}

	//progressbar dialog
	public static class ProgressDialogFragment extends DialogFragment 
	{
		/**
		 * Progress dialog shown by the move and queue workers; only dismissHandler and loadHandler
		 * close it.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.dialog_message_progress_message));
			return pd;
		}
		
		@Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Touches outside the dialog do not close it, so it stays up until the worker's
            // handler dismisses it.
            getDialog().setCanceledOnTouchOutside(false);

            return super.onCreateView(inflater, container, savedInstanceState);
        }
	}

	//error dialog
	public static class ErrorDialogFragment extends DialogFragment 
	{
		/**
		 * Error notice shown by errorHandler and by a failed speech engine init.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.dialog_title_error))
			.setMessage(getString(R.string.dialog_message_error))
			.setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// Create the AlertDialog object and return it
			return builder.create();
		}
		
		@Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            getDialog().setCanceledOnTouchOutside(false);

            return super.onCreateView(inflater, container, savedInstanceState);
        }
	}
	
	//delete box dialog
	public static class DeleteBoxDialog extends DialogFragment
	{
		/**
		 * Asks before deleting the open box. It is shown with the child fragment manager, so
		 * getParentFragment is this fragment and OK can call deleteBox.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getString(R.string.dialog_title_notice))
					.setMessage(getString(R.string.dialog_message_reallydeletedeck))
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton)
						{
							((VocableBoxFragment) getParentFragment()).deleteBox();
							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					}).create();
		}
		
		@Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            getDialog().setCanceledOnTouchOutside(false);

            return super.onCreateView(inflater, container, savedInstanceState);
        }
		
	}
	
	/**
	 * Action mode opened from menu item 666 while a box is checked; it offers deleting the box and
	 * moving it to another box.
	 */
	private final class BoxActionModeCallback implements ActionMode.Callback
	{
		// adds the delete item and the move items to the action mode menu
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			menu.add(0, 1, 0, R.string.am_delete_box).setIcon(R.drawable.abmenu_content_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			// The move items are added only while a box is open.
			if(currentBoxNumber != 0) addMoveMenuItems(menu);
			
			return true;
		}

		// leaves the action mode menu unchanged
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
		
		//called when editmode is closed
		public void onDestroyActionMode(ActionMode mode)
		{
			
		}

		/**
		 * The delete item opens a confirmation dialog, and each move item moves the box on a
		 * worker thread. The mode is finished after every item, and the delete dialog is shown
		 * before that happens.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			String target =  "1"; 
			switch (item.getItemId())
			{
			case 1:
				new DeleteBoxDialog().show(getChildFragmentManager(), "dialog");
				break;
			case 1111:
				target = "1";
				moveBoxInBackground(target);
				break;
			case 2222:
				target = "2";
				moveBoxInBackground(target);
				break;
			case 3333:
				target = "3";
				moveBoxInBackground(target);
				break;
			case 4444:
				target = "4";
				moveBoxInBackground(target);
				break;
			case 5555:
				target = "5";
				moveBoxInBackground(target);
				break;
			default:
				moveBoxInBackground(target);
				break;
			}
			
			// finish the action mode
			mode.finish();

			return true;
		}
	};
}
