/*
 * Plays a flip-style transition on an ImageView from a start bitmap to an end bitmap. Frames are
 * drawn on the calling thread and posted to the view one at a time, frameDelay ms apart. animate
 * squeezes the start image toward zero width about its centre, widens the end image back to full
 * width, and waits until the view shows the real end bitmap. Only then does it recycle every frame
 * it made.
 */
package com.ixtenix.talkingfriends.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageViewAnimator {

	private ImageView imageView;
	private Bitmap startBitmap, endBitmap;
	private int frameCount, frameDelay;
	private List<Bitmap> frames;
	
	public ImageViewAnimator(ImageView imageView, Bitmap startBitmap,
			Bitmap endBitmap, int frameCount, int frameDelay) {
		this.imageView = imageView;
		this.startBitmap = startBitmap;
		this.endBitmap = endBitmap;
		this.frameCount = frameCount;
		this.frameDelay = frameDelay;
		frames = new LinkedList<Bitmap>();
	}
	
	private void showFrame(int i, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		final Bitmap frame = 
				Bitmap.createBitmap(
						bitmap.getWidth(), bitmap.getHeight(), 
						Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);

		// Scale x is i/frameCount around the horizontal centre. With frameCount 4, the start image
		// goes 0.75, 0.5, 0.25, 0 and the end image goes 0.25 up to 1.0.
		matrix.setScale( ((float)i) / frameCount, 1, 
				(float)bitmap.getWidth()/2, 0);
		canvas.drawBitmap(bitmap, matrix, null);
		frames.add(frame);

		imageView.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(frame);
			}
		});
	}
	
	public void animate() {
		for (int i=frameCount-1; i>=0; i--) {
			showFrame(i, startBitmap);
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
		}
		for (int i=1; i<=frameCount; i++) {
			showFrame(i, endBitmap);
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
		}
		
		final Lock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		// The lock is held before posting, so the UI runnable blocks at lock() until await
		// releases it and the signal cannot come before the wait begins. animate must therefore
		// not run on the view's UI thread, or it would wait forever; an interrupt during await
		// skips recycling.
		lock.lock();
		
		try {
			imageView.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(endBitmap);
					lock.lock();
					try {
						condition.signal();
					} finally {
						lock.unlock();
					}
				}
			});
			condition.await();
			
			for (Bitmap bitmap : frames) {
				bitmap.recycle();
			}
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}
	}

}
