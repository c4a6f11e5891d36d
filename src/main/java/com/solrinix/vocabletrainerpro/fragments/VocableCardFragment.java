/*
 * Shows one vocable card whose single text view displays either the front or the back word, and
 * switches between them on tap. The words come from the fragment arguments and are swapped when
 * the host reports switched mode. onResume asks the host whether card animation is on, returns the
 * card to its front and shows the front word. With animation on, a tap starts a 3D rotation whose
 * FlipListener gets flipHandler; with it off, a tap posts a direct call to flipHandler, which
 * toggles showingFront and the displayed word.
 */
package com.solrinix.vocabletrainerpro.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.SpecialDeckActivity;
import com.solrinix.vocabletrainerpro.animation.Flip3dAnimation;
import com.solrinix.vocabletrainerpro.animation.FlipListener;

/**
 * A Vocable Card fragment containing a simple view.
 */
public class VocableCardFragment extends Fragment{
	
	/**
	 * When swapped is true these already hold the exchanged order, so the rest of the class reads
	 * them without checking swapped.
	 */
	private String frontWord, backWord;
	private TextView wordTextView;
	private ImageView frontImageView, backImageView;
	/**
	 * showingFront tracks which word is displayed; flipHandler toggles it and updateFlipState
	 * forces it back to true.
	 */
	private boolean showingFront = true, flippable, swapped;
	private FrameLayout cardLayout;

	/**
	 * Only the two words go into the arguments, under "word1" and "word2", which onCreate reads
	 * back.
	 */
	public static VocableCardFragment newInstance(String frontWord,
			String backWord, String lang1, String lang2) {
		VocableCardFragment fragment = new VocableCardFragment();

		Bundle args = new Bundle();
		args.putString("word1", frontWord);
		args.putString("word2", backWord);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Rotates the whole card layout about the centre of the front image over 150 ms and keeps the
	 * end pose; the FlipListener gets the current showingFront and flipHandler.
	 */
	private void flipCard(float fromDegrees, float toDegrees) {
        // Find the center of image
        final float centerX = frontImageView.getWidth() / 2.0f;
        final float centerY = frontImageView.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Flip3dAnimation rotation = new Flip3dAnimation(fromDegrees, toDegrees, centerX, centerY);
        rotation.setDuration(150);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipListener(showingFront, frontImageView, backImageView, cardLayout, flipHandler));
        
        if (showingFront) {
            cardLayout.startAnimation(rotation);
        } else {
            cardLayout.startAnimation(rotation);
        }
    }
	
	private void setDisplayedText(String word) {
		wordTextView.setText(word);
    }
	
    //Update flip state based on whether or not we can flip
    private void updateFlipState() {
    	// showingFront ends up true either way: with animation on and the back showing, a
    	// zero-length 90-to-0 rotation returns the layout to rest and the front image is shown
    	// again; with animation off only the flag is reset.
    	if (flippable) {
	    	if (!showingFront){
	    		//Roll back animation if possible
	    		final float centerX = frontImageView.getWidth() / 2.0f;
	            final float centerY = frontImageView.getHeight() / 2.0f;
	            final Flip3dAnimation rotation = new Flip3dAnimation(90.0f, 0.0f, centerX, centerY);
	            rotation.setDuration(0);
	            rotation.setFillAfter(true);
	            rotation.setInterpolator(new DecelerateInterpolator());
	            cardLayout.startAnimation(rotation);
	
	    		backImageView.setVisibility(View.GONE);
	            frontImageView.setVisibility(View.VISIBLE);
	        	frontImageView.requestFocus();
	        	showingFront = !showingFront;
	    	}
    	} else {
    		if (!showingFront){
        		showingFront = !showingFront;
        	}
    	}
    }
    
    protected Handler flipHandler =  new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each message flips the flag and shows the matching word, so successive messages
            // alternate back, front, back.
            if (showingFront) {
            	showingFront = !showingFront;
                setDisplayedText(backWord);
            } else {
            	showingFront = !showingFront;
            	setDisplayedText(frontWord);
            }
        }
        
    };
    
    public String getTextSize(){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	String vocableTextSize = preferences.getString("vocabletextsize", "20");
    	// An empty stored preference also falls back to 20; onCreateView needs the value to parse
    	// as a float.
    	if(vocableTextSize.equals("")){
    		vocableTextSize = "20";
    	}
    	return vocableTextSize;
    }
    
    public void setWords(String frontWord, String backWord){
    	// Uses the same orientation rule as onCreate, so in switched mode the given back word
    	// becomes the front.
    	this.frontWord = swapped ? backWord : frontWord;
    	this.backWord = swapped ? frontWord : backWord;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frontWord = getArguments().getString("word1");
		backWord = getArguments().getString("word2");
		// The host must be a SpecialDeckActivity, or this cast throws ClassCastException.
		swapped = ((SpecialDeckActivity)getActivity()).readSwitched();
		if(swapped){
			String swap = frontWord;
			frontWord = backWord;
			backWord = swap;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_vocable, container, false);
		wordTextView = (TextView) v.findViewById(R.id.vocableText1);
		wordTextView.setTextSize(Float.valueOf(getTextSize()));
		frontImageView = (ImageView) v.findViewById(R.id.SpecialImageView01);
		backImageView = (ImageView) v.findViewById(R.id.SpecialImageView02);
		// The card starts on its front image.
		backImageView.setVisibility(View.GONE);
		cardLayout = (FrameLayout) v.findViewById(R.id.card1);
		
		View.OnClickListener flipListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(flippable){
					if (showingFront) {
		                flipCard(0, 90);
		            } else {
		                flipCard(0, -90);
		            }
				} else {
                    // Without animation, handleMessage runs through post on the handler's thread
                    // and toggles the word at once.
                    flipHandler.post(new Runnable () {

						@Override
						public void run() {
							flipHandler
									.handleMessage(new Message());
						}
					});
				}
			}

		};
		
		View txt = v.findViewById(R.id.vocableText1);
        // Taps on the text and on the surrounding card go to the same listener.
        txt.setOnClickListener(flipListener);
        cardLayout.setOnClickListener(flipListener);
		
		return v;
	}
	
	@Override
	 public void onDestroy() {
		 super.onDestroy();
	 }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume so a changed animation setting applies; updateFlipState then
		// returns the card to its front before the front word is shown.
		flippable = ((SpecialDeckActivity)getActivity()).isCardAnimation();
		updateFlipState();
		setDisplayedText(frontWord);
	}
}
