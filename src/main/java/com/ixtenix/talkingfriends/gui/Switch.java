package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the app's layouts (child mode screen).
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
