package com.ixtenix.util;

import android.widget.ImageView;

final class Util$4 implements Runnable {
    String path;
    ImageView view;

	@Override
	public final void run() {
		// Uses the default delete-icon error view.
		Util.loadBitmapImageFromFile(path, view);
	}
}
