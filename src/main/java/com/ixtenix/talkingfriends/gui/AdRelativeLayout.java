/*
 * Relative layout that keeps a NullPointerException during descendant focus requests from
 * propagating.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;


public class AdRelativeLayout extends RelativeLayout {
	
	public AdRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	public AdRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	public AdRelativeLayout(Context context) {
		super(context);
	}
	
	@Override
	public boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		// Swallow NPE thrown by the framework during focus search
		boolean handled = false;
		// When the exception is caught, handled stays false, so the caller sees the focus request
		// as not taken.
		try {
			handled = super.onRequestFocusInDescendants(direction,
					previouslyFocusedRect);
		} catch (NullPointerException e) {
		}
		return handled;
	}
}
