package com.solrinix.vocabletrainerpro.animation;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Swaps which image is visible and rotates the container back to 0 degrees, then notifies the
 * handler.
 */
public final class FlipRunnable implements Runnable {
	ImageView frontView;
	ImageView backView;
	private boolean showFirst;
	FrameLayout container;
	Handler handler;

	public FlipRunnable(boolean showFirst, ImageView frontView, ImageView backView, FrameLayout container, Handler handler) {
		this.showFirst = showFirst;
		this.frontView = frontView;
		this.backView = backView;
		this.container = container;
		this.handler = handler;
	}

	@Override
	public void run() { // This method initializes and runs the new animation
						// of
						// the second half of the flip
		final float centerX = frontView.getWidth() / 2.0f; // Compute the
															// center of the
															// view
		final float centerY = frontView.getHeight() / 2.0f;
		Flip3dAnimation rotation;
		if (showFirst) { // If the first image was visible, we'll want to
							// show the second image, so hide the first.
			frontView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE); // Show the second image
													// view
			backView.requestFocus(); // Make sure it's got focus

			// Create a new Flip3dAnimation to rotate the second view in the
			// same
			// way, from -90 to 0 degrees
			rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
		} else { // If the second view was visible we do exactly the
					// reverse.
			backView.setVisibility(View.GONE);
			frontView.setVisibility(View.VISIBLE);
			frontView.requestFocus();
			rotation = new Flip3dAnimation(90, 0, centerX, centerY);
		}
		// Fill-after holds the final 0 degree state once the 150 ms animation ends.
		rotation.setDuration(150); // Set the duration of the animation
		rotation.setFillAfter(true); // And make the changes persist
		rotation.setInterpolator(new DecelerateInterpolator()); // Set up an
																// interpolator
																// for the
																// second half

		if (showFirst) { // Now start up our containing image, but
			container.startAnimation(rotation); // the direction of the change
												// is
												// determined by the showFirst
												// member.
		} else {
			container.startAnimation(rotation);
		}

		// handleMessage is called directly on the handler's thread with an empty Message, so what
		// is 0.
		handler.post(new Runnable() { // notify the handler
					@Override
					public void run() {
						Message msg = new Message();
						handler.handleMessage(msg);
					}
				});
	}
}
