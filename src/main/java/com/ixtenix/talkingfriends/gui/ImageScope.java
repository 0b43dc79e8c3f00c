package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Set bitmap to image view and take care of recycling and releasing.
 * Use clear method to release.
 */
public class ImageScope {

	private Context context;
	/**
	 * Maps each view to the bitmap this scope owns for it; null marks a resource bitmap that must
	 * not be recycled.
	 */
	private Map<ImageView, Bitmap> bitmaps;

	
	/**
	 * Constructor.
	 * @param context Context
	 */
	public ImageScope(Context context) {
		this.context = context;
		
		bitmaps = new HashMap<ImageView, Bitmap>();
	}
	
	/**
	 * Sets Bitmap object as new image for provided ImageView and takes care of disposing old Bitmap.
	 * @param iv ImageView
	 * @param b New Bitmap
	 */
	public synchronized void setBitmap(ImageView iv, Bitmap b) {
		// The view gets the new bitmap before the old one is recycled, so it never draws a
		// recycled bitmap.
		iv.setImageBitmap(b);
		
		Bitmap oldVal = bitmaps.put(iv, b);
		if(oldVal != null && oldVal != b) {
			oldVal.recycle();
		}
	}
	
	
	/**
	 * Sets Bitmap resource from application's R.drawable.*
	 * @param iv ImageView
	 * @param resourceId Resource ID
	 */
	public synchronized void setBitmapResource(ImageView iv, int resourceId) {
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resourceId);
		iv.setImageBitmap(bd.getBitmap());
		
		// Null keeps clear from recycling the shared resource bitmap.
		Bitmap oldVal = bitmaps.put(iv, null);
		if(oldVal != null) {
			oldVal.recycle();
		}
	}
	
	
	/**
	 * Clears and dispose all active bitmaps.
	 */
	public synchronized void clear() {
		for(ImageView iv : bitmaps.keySet()) {
			Bitmap b = bitmaps.get(iv);
			// Detaches the view first so it does not draw the bitmap after it is recycled.
			iv.setImageDrawable(null);
			if(b != null) {
				b.recycle();					
			}
		}
		bitmaps.clear();
	}
	

}
