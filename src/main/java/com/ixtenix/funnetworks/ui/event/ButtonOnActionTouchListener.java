/*
 * Gives visual press feedback on top of the press/release/cancel split of
 * DefaultOnActionTouchListener. Each of the three callbacks marks the view pressed or not and sets
 * or clears a multiply colour filter on one drawable.
 */
package com.ixtenix.funnetworks.ui.event;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A button's touches: while pressed its image (or, with tintBackground, its background) is
 * tinted with the pressed colour.
 */
public class ButtonOnActionTouchListener extends DefaultOnActionTouchListener {

	private final boolean tintBackground;
	private final int pressedColor;

	public ButtonOnActionTouchListener() {
		this(false, Color.GRAY);
	}

	public ButtonOnActionTouchListener(boolean tintBackground, int pressedColor) {
		this.tintBackground = tintBackground;
		this.pressedColor = pressedColor;
	}

	@Override
	public void onPress(View v, MotionEvent event) {
		setPressedLook(v, true);
	}

	@Override
	public void onRelease(View v, MotionEvent event) {
		setPressedLook(v, false);
	}

	@Override
	public void onCancel(View v, MotionEvent event) {
		setPressedLook(v, false);
	}

	private void setPressedLook(View v, boolean pressed) {
		v.setPressed(pressed);
		// Without tintBackground, an ImageView's own image is tinted. Any other view, or any view
		// when tintBackground is set, has its background tinted. A view with no such drawable only
		// changes its pressed state.
		Drawable d = !tintBackground && v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
		if (d != null) {
			if (pressed) {
				// MULTIPLY darkens the drawable: the default grey (0x88 per channel) scales each
				// channel to about 53 percent.
				d.setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
			} else {
				d.clearColorFilter();
			}
			v.invalidate();
		}
	}
}
