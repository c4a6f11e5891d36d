/*
 * Waits for the first half of a card flip to finish, then queues a FlipRunnable that swaps the
 * front and back images and starts the second half.
 */
package com.solrinix.vocabletrainerpro.animation;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class FlipListener implements Animation.AnimationListener {
	ImageView frontView;
	ImageView backView;
	private boolean showFirst;
	FrameLayout container;
	Handler handler;
	
	public FlipListener(boolean showFirst, ImageView frontView, ImageView backView, FrameLayout container, Handler handler) {
		this.showFirst = showFirst;
		this.frontView = frontView;
		this.backView = backView;
		this.container = container;
		this.handler = handler;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Posting to the view's queue runs the swap after this callback returns rather than inside
		// it.
		frontView.post(new FlipRunnable(showFirst, frontView, backView, container, handler));
	}
}
