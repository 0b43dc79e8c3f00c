package com.ixtenix.tomformessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.ixtenix.tomformessenger.gamelogic.background.UserBackgroundInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picked or taken photo into the user background: one copy the size of the animation and
 * one 480 pixels high for the video.
 */
public class PhotoResizer {

	/**
	 * Runs on the caller's thread. A photo that cannot be read leaves the user background as it was.
	 */
	public static void resize(Context context, Uri image, float width, float height, boolean fromCamera) {
		try {
			InputStream in = context.getContentResolver().openInputStream(image);
			Bitmap photo;
			try {
				photo = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (photo == null) {
				return;
			}
			write(photo, (int) width, (int) height, UserBackgroundInfo.getImageFile(false));
			write(photo, Math.round(width * 480 / height), 480, UserBackgroundInfo.getImageFile(true));
			UserBackgroundInfo.setFromCamera(context, fromCamera);
		} catch (IOException e) {
		}
	}

	/**
	 * Scales the photo to cover width x height and crops what is left over evenly on both sides.
	 */
	private static void write(Bitmap photo, int width, int height, File file) throws IOException {
		float scale = Math.max((float) width / photo.getWidth(), (float) height / photo.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - scale * photo.getWidth()) / 2, (height - scale * photo.getHeight()) / 2);
		Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		new Canvas(background).drawBitmap(photo, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			background.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}
}
