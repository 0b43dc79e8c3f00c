/*
 * Opens the camera on each resume and releases it on each pause. When the surface appears, it
 * shows the camera preview on it. One tap takes a picture, stores it in the cache as camera.jpg,
 * and passes it to PhotoResizer as the camera-sourced user background. The activity then closes,
 * whether or not the save succeeded.
 */
package com.ixtenix.tomformessenger.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixtenix.tomformessenger.PhotoResizer;
import com.ixtenix.tomformessengerfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the camera preview; the button takes a picture, which becomes the user background sized
 * by the extras "width" and "height", and closes the activity.
 */
public class O7CamcorderActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	/**
	 * Opened in onResume and released in onPause, so it is valid only between them.
	 */
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camcorder);
		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
		findViewById(R.id.stopbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One picture per visit.
				v.setEnabled(false);
				// The JPEG arrives in onPictureTaken, because this activity is the picture
				// callback.
				camera.takePicture(null, null, O7CamcorderActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
	}

	@Override
	protected void onPause() {
		// Released before super.onPause so another app can open the camera.
		camera.release();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If attaching the preview throws, there is no preview, but the activity stays open.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// onPause releases the camera, which ends the preview.
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The same cache file is overwritten on each picture.
		File picture = new File(getCacheDir(), "camera.jpg");
		try {
			FileOutputStream out = new FileOutputStream(picture);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// If the bytes cannot be written, the activity closes and the background stays as it
			// was.
			finish();
			return;
		}
		// Missing extras give 0 for width and height.
		PhotoResizer.resize(this, Uri.fromFile(picture), getIntent().getFloatExtra("width", 0),
				getIntent().getFloatExtra("height", 0), true);
		finish();
	}
}
