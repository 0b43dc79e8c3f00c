package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Splash overlay shown while the app starts; the engine hides it at once after its first frame.
 */
public class SplashView extends FrameLayout {

	public SplashView(Context context) {
		super(context);
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void hideNow() {
		clearAnimation();
		setVisibility(GONE);
	}
}
