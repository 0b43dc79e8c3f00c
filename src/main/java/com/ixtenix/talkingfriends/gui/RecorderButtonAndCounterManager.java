/*
 * Drives a record button and a sliding counter tray from events with id -100 on an EventBus. Each
 * event carries a string: a number advances the blink and countdown display, and anything that
 * does not parse as an integer resets the button and hides the tray. The constructor looks up the
 * views and drawables once, asserts that each is present, and registers itself as the listener.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import org.springframework.util.Assert;

public class RecorderButtonAndCounterManager implements EventListener {

	private final ImageView recorderButton;
	private final ViewGroup counterView;
	private final TextView counterText;

	private final Drawable defaultDrawable;
	private final Drawable activeDrawable;
	private final Drawable recordDrawable;

	private final Context context;

	private int counterSlideAnimationId = R.anim.recorder_counter_slide_down;
	/**
	 * Value at or below which the counter tray slides in; the constructor raises it to 42 in debug
	 * mode.
	 */
	private int startAnimationFrame = 9;

	/**
	 * Number of numeric events since the last reset, used only to time the button blink.
	 */
	private int counter = 0;
	private int trayImageResId = R.drawable.record_tray;

	// The passed ids are ignored; the fixed resources of the messenger app are used instead.
	public static RecorderButtonAndCounterManager create(Activity a,
			EventBus eventBus, int recId, int counterViewId,
			int counterTextId, int defaultDrawableId, int activeDrawableId,
			int recordDrawableId, int counterSlideAnimationId) {
		return new RecorderButtonAndCounterManager(a, eventBus,
				com.ixtenix.tomformessengerfree.R.id.recButton,
				com.ixtenix.tomformessengerfree.R.id.counterView,
				com.ixtenix.tomformessengerfree.R.id.counterText,
				com.ixtenix.tomformessengerfree.R.drawable.record,
				com.ixtenix.tomformessengerfree.R.drawable.record,
				com.ixtenix.tomformessengerfree.R.drawable.record_active,
				com.ixtenix.tomformessengerfree.R.anim.recorder_counter_slide_up);
	}

	public RecorderButtonAndCounterManager(Activity a, EventBus eventBus,
			int recId, int counterViewId, int counterTextId,
			int defaultDrawableId, int activeDrawableId, int recDrawableId,
			int counterSlideAnimationId) {
		this.context = a;

		Assert.notNull(a);

		recorderButton = (ImageView) a.findViewById(recId);
		Assert.notNull(recorderButton);

		counterView = (ViewGroup) a.findViewById(counterViewId);
		Assert.notNull(counterView);

		counterText = (TextView) a.findViewById(counterTextId);
		Assert.notNull(counterText);

		defaultDrawable = a.getResources().getDrawable(defaultDrawableId);
		Assert.notNull(defaultDrawable);

		activeDrawable = a.getResources().getDrawable(activeDrawableId);
		Assert.notNull(activeDrawable);

		recordDrawable = a.getResources().getDrawable(recDrawableId);
		Assert.notNull(recordDrawable);

		this.counterSlideAnimationId = counterSlideAnimationId;

		// The listener is registered under -100, and onEvent asserts that this is the only id it
		// receives.
		eventBus.addListener(-100, this);

		if (TalkingFriendsApplication.isInDebugMode()) {
			startAnimationFrame = 42;
		}
	}

	@Override
	public void onEvent(int eventId, Object obj) {
		Assert.state(eventId == -100, "Unknown eventId="
				+ eventId);
		String valueString = (String) obj;
		int valueInt = Integer.MAX_VALUE;
		boolean stop = false;
		try {
			valueInt = Integer.parseInt(valueString);
		} catch (NumberFormatException e) {
			stop = true;
		}

		// A non-numeric value resets everything: the blink count, the button image, the tray
		// animation and visibility, and the text.
		if (stop) {
			counter = 0;
			recorderButton.setImageDrawable(defaultDrawable);
			counterView.clearAnimation();
			counterView.setVisibility(View.GONE);
			counterText.setText(null);
		} else {
			++counter;

			// Every fifth numeric event swaps the button between the record and active drawables,
			// so the button blinks. Any other current drawable, such as the default one, is
			// replaced by the record drawable.
			boolean changeDrawableNow = (counter % 5 == 0);
			if (changeDrawableNow) {
				Drawable currentDrawable = recorderButton.getDrawable();
				if (currentDrawable == recordDrawable) {
					recorderButton.setImageDrawable(activeDrawable);
				} else {
					recorderButton.setImageDrawable(recordDrawable);
				}
			}

			// The slide-in starts only while the tray is hidden, so later events do not restart
			// it. The text stays hidden until the animation ends.
			if (valueInt <= startAnimationFrame
					&& counterView.getVisibility() != View.VISIBLE) {
				Animation a = AnimationUtils.loadAnimation(context,
						counterSlideAnimationId);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						counterText.setVisibility(View.VISIBLE);
					}
				});
				counterText.setVisibility(View.GONE);
				counterView.setAnimation(a);
				counterView.setVisibility(View.VISIBLE);
			}
			// The strict comparison means the value equal to startAnimationFrame starts the slide
			// but sets no text. With the default of 9, a value of 9 only slides the tray in, and a
			// value of 8 shows "9", because the displayed number is value + 1.
			if (valueInt < startAnimationFrame) {
				counterText.setText("" + (valueInt + 1));
			}
		}
	}

	public void setCounterSlideAnimationId(int counterSlideAnimationId) {
		this.counterSlideAnimationId = counterSlideAnimationId;
	}

	public void setStartAnimationAtFrameNumber(int n) {
		startAnimationFrame = n;
	}
	
	public void setRecorderTrayImageRID(int resId) {

		trayImageResId = resId;
		// The background is set at once, as well as being stored in the field.
		counterView.setBackgroundResource(trayImageResId);
	}
}
