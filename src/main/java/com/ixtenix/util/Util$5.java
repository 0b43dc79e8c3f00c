package com.ixtenix.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

final class Util$5 implements Runnable {
    String path;
    ImageView view;

	@Override
	public final void run() {
		// Uses the measured size, which is 0 before layout. The result is posted to the UI thread
		// even if it is null.
		final Bitmap bitmap = Util.loadBitmapFromUrl(path, view.getWidth(), view.getHeight());
		
		view.post(new Runnable() {
			@Override
			public void run() {
                view.setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);
				view.invalidate();
			}
		});        	
	}
}
