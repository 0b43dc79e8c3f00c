package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ixtenix.talkingfriends.activity.CancelableActivity;

public class O7RotatedEditText extends EditText implements O7Button {
	
	private static final String TAG = O7RotatedEditText.class.getName();
	private CancelableActivity activity;
	
    /**
     * Simple constructor to use when creating a view from code.
     * 
     * @param context
     *            The Context the view is running in, through which it can access
     *            the current theme, resources, etc.
     */
    public O7RotatedEditText(Context context) {
        this(context, null);
    }
    public O7RotatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
	}
    
    /**
     * Back calls activity.cancel() and is consumed, so setPhoto must have been called first. Other
     * keys return false without reaching the default pre-IME handling.
     */
    @Override 
    public boolean dispatchKeyEventPreIme(KeyEvent event) { 
       if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    	   activity.cancel(); 
    	   return true;
       }
       return false;
    }

	/**
	 * Stores the activity that Back cancels.
	 */
	@Override
	public void setPhoto(CancelableActivity a) {
		activity = a;
	}
  
}
