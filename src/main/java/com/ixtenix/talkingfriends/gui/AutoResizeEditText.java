package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import org.springframework.util.Assert;

/**
 * Changes its own text size, in pixels, so the text height fits the view, bounded by min and max.
 */
public class AutoResizeEditText extends EditText{
	
	private boolean needsResize = false;
	
	/**
	 * The defaults allow any size from 1 px upward.
	 */
	private float minTextSize = 1;
	private float maxTextSize = Float.MAX_VALUE;

	private float lineSpacingMultiplier = 1f;
	private float lineSpacingExtra = 0f;

	public AutoResizeEditText(Context context) {
		super(context);
	
		initTextWatcher();
	}
	
	public AutoResizeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		initTextWatcher();
	}
	
	public AutoResizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		initTextWatcher();
	}
	
	private void initTextWatcher(){
		addTextChangedListener(new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
	        	// Resizes after every edit; only the size changes, not the text, so this watcher
	        	// is not re-entered.
	        	resizeText();
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    });
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only flags the change; the resize runs in the next onLayout.
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs on any layout change, or after onSizeChanged set the flag.
		if (changed || needsResize) {
			resizeText();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Resize the text size with string that fits into the text box.
	 */
	public void resizeText() {
		String text = getText().toString();

		// Don't do anything if there is no text
		if (text.length() == 0)
			return;

		// Get the size of the text box and calculate height available for text
		final int viewWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		final int viewHeight = getHeight();

		float textSize = getTextSize();

		int availableHeight = viewHeight - (getPaddingTop() + getPaddingBottom());
		// Measured at the view width minus horizontal padding; vertical padding is subtracted above.
		int textHeight = measureTextHeight(textSize, viewWidth, text);

		// Check if the text fits in the text box
		if (textHeight != availableHeight) {
			if (textHeight < availableHeight) {
				// Grows one pixel at a time; e.g. starting at 20 px, with 21 and 22 fitting and 23
				// overflowing, it ends at 22.
				while (true) {
					// Increase the size of the text
					textSize++;

					// Stops at the cap without measuring it.
					if (textSize > maxTextSize) {
						textSize = maxTextSize;
						break;
					}

					if (measureTextHeight(textSize, viewWidth, text) > availableHeight) {
						// Reduce text size to the largest that will fit
						textSize--;
						break;
					}
				}

			} else {
				// Shrinks one pixel at a time; at minTextSize it stops even if the text still
				// overflows.
				while (true) {
					// Reduce the size of the text
					textSize--;
					
					if(textSize <= minTextSize){
						textSize = minTextSize;
						break;
					}
					
					if (measureTextHeight(textSize, viewWidth, text) <= availableHeight) {
						break; // Don't reduce text size any more
					}
				}

			}
		} else {
			// Text fills full box exactly, but keep the size within limits
			if (textSize >= maxTextSize) {
				textSize = maxTextSize;
			}else if(textSize <= minTextSize){
				textSize = minTextSize;
			}
		}

		// Finally set the new text size
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		// Not reached for empty text, so the flag stays set and every layout retries.
		needsResize = false;
	}
	
	/**
	 * Measure height of provided string.
	 * 
	 * @param textSize
	 *            Text size
	 * @param viewWidth
	 *            View width
	 * @param text
	 *            Text
	 * @return Measured text height
	 */
	private int measureTextHeight(float textSize, int viewWidth, CharSequence text) {
		// A copy, so measuring at other sizes does not change the paint used for drawing.
		TextPaint editTextPaint = new TextPaint(getPaint());
		editTextPaint.setTextSize(textSize);

		// Uses the spacing stored by setLineSpacing, so the measurement matches the view's own
		// layout.
		StaticLayout layoutMeasure = new StaticLayout(text, editTextPaint, viewWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);

		return layoutMeasure.getHeight();
	}
	
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		
		// Kept because measureTextHeight builds its own layout and needs the same spacing.
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	/** Set the lower text size limit and invalidate the view.
	 * @see #setMaxTextSize(float)
	 */
	public void setMinTextSize(float minTextSize) {
		// Assert.state throws IllegalStateException on a bad value.
		Assert.state(minTextSize > 0, "minTextSize must be > 0");
		Assert.state(minTextSize <= maxTextSize, "minTextSize must be <= max text size");
		
		this.minTextSize = minTextSize;
		
		// A relayout is requested only when the current size is below the new limit.
		if(getTextSize() < minTextSize){
			needsResize = true;
			// Request new layout calculation and schedule a draw
			requestLayout();
			invalidate();
		}
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	/** Set the upper text size limit and invalidate the view.
	 * @see #setMinTextSize(float)
	 */
	public void setMaxTextSize(float maxTextSize) {
		// Unlike setMinTextSize, a positive value is not checked here.
		Assert.state(maxTextSize >= minTextSize, "maxTextSize must be >= min text size");
		
		this.maxTextSize = maxTextSize;
		
		if(getTextSize() > maxTextSize){
			needsResize = true;
			// Request new layout calculation and schedule a draw
			requestLayout();
			invalidate();
		}
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}


}
