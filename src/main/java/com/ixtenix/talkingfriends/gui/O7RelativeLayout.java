/*
 * A RelativeLayout with two hooks. One callback can stop the normal child layout pass. The other
 * can take over every key event before the input method sees it.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class O7RelativeLayout extends RelativeLayout {

	private IntRectPredicate onLayoutCallback;
	KeyPreImeCallback keyPreImeCallback;
	
	public O7RelativeLayout(Context context) {
		super(context);
	}
	
	public O7RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public O7RelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// When the callback's hitTest returns true for the new bounds, the children are not laid
		// out on this pass.
		if (onLayoutCallback == null || !onLayoutCallback.hitTest(l, t, r, b)) {
			try {
				super.onLayout(changed, l, t, r, b);
			} catch (NullPointerException e) {
			}
		}
	}

	public IntRectPredicate getOnLayoutCallback() {
		return onLayoutCallback;
	}

	public void setOnLayoutCallback(IntRectPredicate onLayoutCallback) {
		this.onLayoutCallback = onLayoutCallback;
	}
	
	public interface KeyPreImeCallback {
		boolean handleKeyPreIme();
	}

	public synchronized void registerKeyPreImeCallback(KeyPreImeCallback kc) {
		keyPreImeCallback = kc;
	}

	@Override
	public synchronized boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Once a callback is registered, it decides the result for every pre-IME key event and the
		// default dispatch is never reached.
		return keyPreImeCallback != null ? keyPreImeCallback.handleKeyPreIme() : super
				.dispatchKeyEventPreIme(event);
	}

}
