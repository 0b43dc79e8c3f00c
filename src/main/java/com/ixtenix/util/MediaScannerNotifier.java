package com.ixtenix.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scans one file into the media store; subclasses override onScanCompleted (calling super) to
 * act on the Uri the scan gives. A null mime type lets the scanner infer it from the extension.
 */
public class MediaScannerNotifier implements MediaScannerConnection.OnScanCompletedListener {
	private final Context context;
	private final String mimeType;
	private File path;
	private Uri scannedUri;

	public MediaScannerNotifier(Context context, String mimeType) {
		this.context = context;
		this.mimeType = mimeType;
	}

	public void setPath(File path) {
		this.path = path;
	}

	public void startMediaScan() {
		scannedUri = null;
		MediaScannerConnection.scanFile(context, new String[] { path.getAbsolutePath() },
				new String[] { mimeType }, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scannedUri = uri;
	}

	public Uri getScannedUri() {
		return scannedUri;
	}
}
