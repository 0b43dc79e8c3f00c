package com.ixtenix.video.publish;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Copies a recorded video or a picture into the gallery: the device's public Movies or Pictures
 * folder, under a free name, entered in the media store. One item can be prepared first and
 * published later.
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
	 * Returns false when the file cannot be copied. The notifier is told the gallery's Uri of the
	 * copy, through a media scan where the copy is a plain file.
	 */
	public static boolean saveToGallery(Context context, File file, MediaScannerNotifier notifier) {
		String mimeType = mimeType(file);
		boolean video = mimeType.startsWith("video");
		try {
			Pair<File, Uri> saved = copyToMedia(context, file,
					video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES,
					video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					mimeType, new ContentValues());
			if (notifier != null && saved.first != null) {
				notifier.setPath(saved.first);
				notifier.startMediaScan();
			} else if (notifier != null) {
				notifier.onScanCompleted(null, saved.second);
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
	 * Adds a copy of file, with values, to the media table, in the public folder of the given
	 * type; gives the copy's file (none where the media store keeps the files itself, from
	 * Android 10 on) and its Uri.
	 */
	static Pair<File, Uri> copyToMedia(Context context, File file, String folder, Uri table, String mimeType,
			ContentValues values) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		File copy = null;
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(folder);
			dir.mkdirs();
			copy = Util.getUniqueFile(new File(dir, file.getName()));
			Util.copyFile(file, copy);
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, copy.getName());
		}
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IOException("Cannot add " + file + " to " + table);
		}
		if (copy == null) {
			OutputStream out = resolver.openOutputStream(uri);
			try {
				Files.copy(file.toPath(), out);
			} finally {
				out.close();
			}
		}
		return new Pair<File, Uri>(copy, uri);
	}
}
