package com.ixtenix.video.publish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Copies a recorded video or a picture into the device's public Movies or Pictures folder under
 * a free name, enters it in the media store and, when a notifier is given, scans it. One item can
 * be prepared first and published later.
 */
public class GalleryPublisher {
	private static final GalleryPublisher instance = new GalleryPublisher();

	/** The prepared item. */
	public Activity activity;
	public File file;
	public MediaScannerNotifier notifier;

	public static GalleryPublisher getInstance() {
		return instance;
	}

	public static void init() {
		reset();
	}

	public static void reset() {
		prepare(null, null, null);
	}

	public static void prepare(Activity activity, File file, MediaScannerNotifier notifier) {
		instance.activity = activity;
		instance.file = file;
		instance.notifier = notifier;
	}

	public static boolean publish(Activity activity, File file, MediaScannerNotifier notifier) {
		prepare(activity, file, notifier);
		return saveToGallery(activity, file, notifier);
	}

	/**
	 * Returns false when the file cannot be copied.
	 */
	public static boolean saveToGallery(Context context, File file, MediaScannerNotifier notifier) {
		String mimeType = mimeType(file);
		boolean video = mimeType.startsWith("video");
		try {
			File copy = copyToMedia(context, file,
					video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES,
					video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					mimeType, new ContentValues()).first;
			if (notifier != null) {
				notifier.setPath(copy);
				notifier.startMediaScan();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static String mimeType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : file.getName().endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
	}

	/**
	 * Copies file into the public folder of the given type and adds its row, with values, to the
	 * media table; gives the copy and the row's Uri.
	 */
	static Pair<File, Uri> copyToMedia(Context context, File file, String folder, Uri table,
			String mimeType, ContentValues values) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(folder);
		dir.mkdirs();
		File copy = Util.getUniqueFile(new File(dir, file.getName()));
		Util.copyFile(file, copy);
		values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, copy.getName());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, copy.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, copy.length());
		Uri uri = context.getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("Cannot add " + copy + " to " + table);
		}
		return new Pair<File, Uri>(copy, uri);
	}
}
