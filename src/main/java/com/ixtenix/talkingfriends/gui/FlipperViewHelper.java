package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.R;

/**
 * Helper class for android.widget.ViewFlipper transitions.
 * Subclass can use protected viewFlipper and activity object.
 * Helper will flip to new view depending on child index. 
 */


public abstract class FlipperViewHelper extends AbstractSoftViewHelper {

						/**
						 * ViewFlipper whose children are displayed.
						 */
	protected ViewFlipper viewFlipper;
						
						/**
						 * Activity.
						 */
	protected Activity activity;
						
						/**
						 * Animation listener set on the out animation.
						 */
	private Animation.AnimationListener animationOutListener;
						
						/**
						 * When set, animations are not replaced while one is running.
						 */
	private boolean animationEnabled = false;


	/**
	 * Constructor for FlipperViewHelper class.
	 * 
	 * @param activity
	 *            Activity
	 */
	public FlipperViewHelper(Activity activity) {
		// viewFlipper is not set here; a subclass must assign it before any flipToView call.
		this.activity = activity;
	}


	/**
	 * Check whether animation is in progress.
	 * 
	 * @return True / False
	 */
	private boolean isAnimating() {
		// Counts as animating only between start and end of the current in-animation.
		return viewFlipper.getInAnimation() != null
				&& viewFlipper.getInAnimation().hasStarted()
				&& !viewFlipper.getInAnimation().hasEnded();
	}


	/**
	 * Do transition for ViewFlipper and view entering and leaving.
	 *
	 * @param nextView
	 *            View
	 */
	public void flipToView(int nextView) {
		// A higher child index uses the push-left pair, a lower index the push-right pair.
		if (viewFlipper.getDisplayedChild() < nextView) {
			// Animations are replaced unless animationEnabled is set and one is still running.
			if (!animationEnabled || !isAnimating()) {
				viewFlipper.setOutAnimation(activity, R.anim.push_left_out);
				viewFlipper.setInAnimation(activity, R.anim.push_left_in);
				// New Animation objects are loaded each time, so the listener has to be attached
				// again.
				if (animationOutListener != null) {
					viewFlipper.getOutAnimation().setAnimationListener(
							animationOutListener);
				}
			}
		} else if (viewFlipper.getDisplayedChild() > nextView) {
			if (!animationEnabled || !isAnimating()) {
				viewFlipper.setOutAnimation(activity, R.anim.push_right_out);
				viewFlipper.setInAnimation(activity, R.anim.push_right_in);
				if (animationOutListener != null) {
					viewFlipper.getOutAnimation().setAnimationListener(
							animationOutListener);
				}
			}
		} else {
			// Same child: no animation change and no flip.
			return;
		}

		viewFlipper.setDisplayedChild(nextView);
	}

	/**
	 * Do transition for ViewFlipper and view entering and leaving.
	 * Can manually set animations.
	 * 
	 * @param nextView
	 *            View
	 *            
	 * @param inAnimation
	 * 			  Animation that view has when it enters the screen.
	 * 
	 * @param outAnimation
	 * 			  Animation that view has when it leaves the screen.
	 */
	public void flipToView(int nextView, Animation inAnimation, Animation outAnimation) {
		// Null animations switch without animating; the out listener is not attached here.
		viewFlipper.setInAnimation(inAnimation);
		viewFlipper.setOutAnimation(outAnimation);

		viewFlipper.setDisplayedChild(nextView);
	}


	/**
	 * Sets AnimationListener to exit animation.
	 * 
	 * @param listener
	 *            AnimationListener.
	 */
	public void setAnimationOutListener(Animation.AnimationListener listener) {
		this.animationOutListener = listener;
	}


}
