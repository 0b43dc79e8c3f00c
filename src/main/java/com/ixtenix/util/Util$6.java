package com.ixtenix.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class Util$6 implements Runnable {
    String url;
    String path;
    ImageView view;

	@Override
	public final void run() {
		Bitmap bitmap = null;
		try {
			bitmap = Util.downloadBitmap(url, path, view.getLayoutParams().width, view.getLayoutParams().height);
		}
		catch (Exception ignored) {
			// Only an exception shows the error image. A null bitmap still goes to showImage.
			Util.showErrorImage(view);
			return;
		}
		
		Util.showImage(view, bitmap);
	}
}
