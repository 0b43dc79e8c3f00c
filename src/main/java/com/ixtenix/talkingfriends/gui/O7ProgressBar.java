/*
 * Composites a determinate progress image from three bitmap resources and can switch to an
 * indeterminate spinner or show a caption. The child views are found in onFinishInflate, and init
 * then supplies the resources and draws the first frame. setPercentage stores a new value and
 * redraws through updateProgress, which decodes the bitmaps lazily and keeps them until hideView
 * drops them. showView redraws before it makes the layout visible, so bitmaps released by hideView
 * are decoded again.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;

public class O7ProgressBar extends LinearLayout {
	
	private ImageView progressImage;
	private ProgressBar indeterminateBar;
	private TextView progressText;

	private Bitmap frameBitmap;
	private Bitmap progressBitmap;
	private Bitmap maskBitmap;
	/**
	 * Progress value on a 0 to 100 scale that updateProgress uses to slide the progress bitmap
	 * across the frame.
	 */
	private double percentage = 0.0;
	
	private boolean isReady = false;
	
	private int frameResId;
	private int progressResId;
	private int maskResId;

	private long lastUpdateTime;
	/**
	 * Minimum number of milliseconds between applied percentage changes; the default of -1 lets
	 * every change through because any elapsed time is at least -1.
	 */
	private int updateEveryMs = -1;
	
	private Resources resources;

	public O7ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7ProgressBar(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The three children are looked up by id from the inflated layout, so every later call
		// assumes they exist.
		progressText = (TextView) findViewById(R.id.o7ProgressBarText);
		progressImage = (ImageView) findViewById(R.id.o7ProgressBarImage);
		indeterminateBar = (ProgressBar) findViewById(R.id.o7ProgressBarIndeterminateProgressBar);
		
		if (isInEditMode()) {
			setPercentage(50);
		} 	
	}
	
	/**
	 * Store the resource ids before showing the bar, because updateProgress decodes from them.
	 */
	public void init(Resources resources, int frameResId, int progressResId, int maskResId) {
		this.resources = resources;
		this.frameResId = frameResId;
		this.progressResId = progressResId;
		this.maskResId = maskResId;
		
		showProgressBar();
		updateProgress();
	}
	
	/**
	 * Builds the image in four steps: it shifts the progress strip by the percentage, keeps it
	 * only where the mask is opaque (DST_IN), draws the frame on top, and hands the result to the
	 * ImageView. It returns without drawing while any of the three bitmaps fails to decode.
	 */
	public void updateProgress() {
		
		// If not ready return
		if (frameBitmap == null) {
			frameBitmap = BitmapFactory.decodeResource(resources, frameResId);
			if (frameBitmap == null) {
				return;
			}
		}
		if (progressBitmap == null) {
			progressBitmap = BitmapFactory.decodeResource(resources, progressResId);
			if (progressBitmap == null) {
				return;
			}
		}
		if (maskBitmap == null) {
			maskBitmap = BitmapFactory.decodeResource(resources, maskResId);
			if (maskBitmap == null) {
				return;
			}
		}
		
		Bitmap result = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);

        // The offset runs from -1 at 0% to 0 at 100%. For example, with a 300 px strip, a 200 px
        // frame and 50%, the strip is drawn at 100 × -0.5 = -50 px, so its right part is shown.
        double offset = percentage / 100.0 - 1;
        double diff = (progressBitmap.getWidth() - resultCanvas.getWidth());
        diff = diff * offset;
    	
        resultCanvas.drawBitmap(progressBitmap, (float) diff, 0, null);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        resultCanvas.drawBitmap(maskBitmap, 0, 0, paint);
        resultCanvas.drawBitmap(frameBitmap, 0, 0, null);

        progressImage.setImageBitmap(result);
	}

	public void showView() {
		updateProgress();
		setVisibility(VISIBLE);
	}
	
	public void hideView() {
		setVisibility(View.GONE);
		
		progressImage.setImageDrawable(null);
		// The bitmaps are released here, and showView's call to updateProgress decodes them again.
		frameBitmap = null;
		progressBitmap = null;
		maskBitmap = null;
	}
		
	public void showProgressBar() {
		progressImage.setVisibility(View.VISIBLE); 
		indeterminateBar.setVisibility(View.GONE); 
	}
	
	public void showIndeterminateProgressBar() {
		progressImage.setVisibility(View.GONE); 
		indeterminateBar.setVisibility(View.VISIBLE); 
	}
	
	public void setProgressText(String text) {
		progressText.setText(text);
	}
	
	public void setProgressText(int resId) {
		progressText.setText(resId);
	}
	
	public void setProgressTextSizeInDp(int sizeInDp) {
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDp);
	}
	
	/**
	 * A change that arrives sooner than updateEveryMs after the last applied one is dropped and
	 * not stored, so the bar keeps its old value until a later call.
	 */
	public void setPercentage(double p) {
		if (percentage != p) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastUpdateTime) >= updateEveryMs) {
				lastUpdateTime = currentTime;
				percentage = p;
				updateProgress();
			}
		}
	}
	
	public double getPercentage() {
		return this.percentage;
	}

	public int getUpdateEveryMs() {
		return updateEveryMs;
	}

	public void setUpdateEveryMs(int uem) {
		this.updateEveryMs = uem;
	}
	
	public TextView getProgressText() {
		return this.progressText;
	}
}
