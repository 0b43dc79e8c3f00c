package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full screen background picture shown behind the engine surface until the engine draws its first
 * frame; it tells its activity whether it shows, and the engine then hides it.
 */
public class BackgroundImageView extends ImageView {

	public BackgroundImageView(Context context) {
		super(context);
	}

	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		((ActivityWithBackground) getContext()).setBackgroundVisible(visibility == VISIBLE);
	}
}
