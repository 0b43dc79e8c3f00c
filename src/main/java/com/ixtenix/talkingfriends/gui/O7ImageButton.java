package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Util;

/**
 * Button with text and image on the left.
 */
public class O7ImageButton extends TextView {

	public O7ImageButton(Context context) {
		super(context);
	}
	
	
	public O7ImageButton(Context context, AttributeSet ats) {
		super(context, ats);
	}
	
	
	public O7ImageButton(Context context, AttributeSet ats, int defStyle) {
		super(context, ats, defStyle);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if(isInEditMode()) {
			setText("A very long string not for single line button");
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requires a background drawable; its intrinsic size caps the measured width and height.
		int dwW = getBackground().getIntrinsicWidth();
		int dwH = getBackground().getIntrinsicHeight();

		// Width is the smaller of drawable and offered width; e.g. drawable 200 px, parent 150 px
		// gives at most 150.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(dwW,
				MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.AT_MOST);
		// Height ignores the parent's offer and uses the drawable height as the limit.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(dwH, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	/**
	 * Inits button with provided resources (IDs that are not positive are skipped).
	 * 
	 * @param textId
	 *            Text ID
	 * @param drawableId
	 *            Drawable ID
	 */
	public void init(int textId, int drawableId) {

		// Resource ids are positive, so 0 or a negative id skips that part.
		if(textId > 0) {
			setText(textId);
		}
		if(drawableId > 0) {
			Drawable d = getResources().getDrawable(drawableId);
			// setCompoundDrawables needs the bounds set, here taken from the background.
			d.setBounds(Util.getDrawableBounds(getBackground()));
			setCompoundDrawables(d, null, null, null);
		}
	}

	
	/**
	 * Init button with provided text and icon.
	 * 
	 * @param label
	 *            Text
	 * @param icon
	 *            Drawable
	 */
	public void init(CharSequence label, Drawable icon) {

		setText(label);

		// icon must not be null.
		icon.setBounds(Util.getDrawableBounds(getBackground()));

		setCompoundDrawables(icon, null, null, null);
	}
}
