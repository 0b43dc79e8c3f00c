/*
 * Edit text drawn through a movable transform matrix, with touches mapped back through its inverse
 * and the raw back key routed to a CancelableActivity. A caller edits the matrix from getMatrix
 * and then calls applyMatrix so drawing and touch mapping agree.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixtenix.talkingfriends.activity.CancelableActivity;


public class O7EditText extends EditText implements O7Button {

	private static final String TAG = O7EditText.class.getName();

	/**
	 * Set through setPhoto; it must be set before a back key release reaches this view.
	 */
	private CancelableActivity ac;

	private Matrix _matrix = new Matrix();
	private Matrix _inverse = new Matrix();
	public Matrix _content = new Matrix();

	
	public O7EditText(Context context) {
		this(context, null);
	}

	
	public O7EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every back key event is consumed before the input method sees it, and cancel runs only on
	 * key release. Other keys return false and go through normal handling.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Raw back key press.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_UP) {
				ac.cancel();
			}
			return true;
		}
		return false;
	}

	
	@Override
	public void setPhoto(CancelableActivity ac) {
		this.ac = ac;
	}


	/**
	 * Returns the live matrix, so changes take effect on the next draw but reach touch mapping
	 * only after applyMatrix.
	 */
	@Override
	public Matrix getMatrix() {
		return _matrix;
	}


	public void applyMatrix() {
		_matrix.invert(_inverse);
	}

	
	/**
	 * Has to override onDraw for matrix transformation.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		// _matrix is applied first, then _content is applied inside that transform.
		canvas.concat(_matrix);
		canvas.concat(_content);
		
		super.onDraw(canvas);
		
		canvas.restore();
	}
	
	
	/*
	 * Maps touch coordinates through the inverse matrix.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
			
		// Example: with _matrix scaling by 2 and applyMatrix called, a touch at (100, 50) is moved
		// to (50, 25) on the same event object.
		float[] f = new float[]{ event.getX(), event.getY() };
		_inverse.mapPoints(f);
		event.setLocation(f[0], f[1]);		
		return super.dispatchTouchEvent(event);
	}
	

}
