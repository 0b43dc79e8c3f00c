/*
 * A BitmapDrawable that clips its bitmap to a rounded rectangle when drawn. draw paints the
 * rounded shape into an offscreen layer, then composites the bitmap into it with SRC_IN so that
 * only pixels inside the shape remain. The corner radius can be set in pixels, in dp through the
 * Resources kept by each constructor, or as a share of the smaller intrinsic side, and a change
 * invalidates the drawable.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.ixtenix.funnetworks.util.Util;

import java.io.InputStream;

import org.springframework.util.Assert;

public class RoundedBitmapDrawable extends BitmapDrawable {
	private float cornerRadius = 18;
	private Resources resources;

	public RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		this.resources = res;
	}

	public RoundedBitmapDrawable(Resources res, InputStream is) {
		super(res, is);
		this.resources = res;
	}

	public RoundedBitmapDrawable(Resources res, String filepath) {
		super(res, filepath);
		this.resources = res;
	}

	public RoundedBitmapDrawable(Resources res) {
		super(res);
		this.resources = res;
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			Rect bounds = getBounds();
	
			RectF rect = new RectF(bounds);
			
			int sc = canvas.saveLayer(rect, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
	
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The colour is arbitrary: only the alpha of this opaque rounded rectangle matters,
			// because it acts as the mask.
			paint.setColor(0xFFFF0000);
	
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	
			paint.setXfermode(new PorterDuffXfermode(
					android.graphics.PorterDuff.Mode.SRC_IN));
			
			// The inner layer is composited with the SRC_IN paint when restored, so the bitmap
			// drawn by super.draw survives only where the rounded rectangle is opaque.
			int sc2 = canvas.saveLayer(rect, paint , Canvas.MATRIX_SAVE_FLAG
					| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
			| Canvas.ALL_SAVE_FLAG);
			super.draw(canvas);
	
			// The layers are restored innermost first so that the masked bitmap merges into the
			// outer layer before that layer reaches the canvas.
			canvas.restoreToCount(sc2);
			canvas.restoreToCount(sc);
		}
	}

	public void setCornerRadius(float cornderRadius) {
		Assert.isTrue(cornderRadius >= 0, "cornderRadius must be >= 0");
		if (cornderRadius != this.cornerRadius) {
			this.cornerRadius = cornderRadius;
			invalidateSelf();
		}
	}

	public void setCornerRadiusInDP(float cornderRadius) {
		DisplayMetrics dm = resources.getDisplayMetrics();
		setCornerRadius(Util.dpToPx(dm, cornderRadius));
	}

	public void setCornerRadiusInSWPercent(float percent) {
		// For example, an intrinsic size of 100 × 80 with percent 0.5 gives a radius of 80 × 0.5 /
		// 2 = 20.
		float smallerWidth = Math.min(getIntrinsicWidth(), getIntrinsicHeight())*percent / 2f;
		setCornerRadius(smallerWidth);
	}
	
	public void destroyDrawable(){
		setCallback(null);
		this.resources = null;
	}
}
