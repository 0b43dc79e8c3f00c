package com.ixtenix.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Composes one recorded frame onto the shared static frameBitmap and hands its raw pixels to
 * JFFMPEG under frameIndex.
 */
class Recorder$VideoGenerator$ImgFetcher$2 extends Thread {
	final Recorder.VideoGenerator.ImgFetcher fetcher;
	final Recorder.VideoGenerator.FrameData frameData;
	final int frameIndex;
	Recorder$VideoGenerator$ImgFetcher$2(Recorder.VideoGenerator.ImgFetcher imgfetcher, Recorder.VideoGenerator.FrameData framedata, int i) {
		super();
		fetcher = imgfetcher;
		frameData = framedata;
		frameIndex = i;
	}

	@Override
	public void run() {
		// Nothing is composed or added unless the recorder files are ready.
		if (!fetcher.generator.recorder.filesReady)
			return;
		setPriority(Thread.MIN_PRIORITY);
		Recorder.VideoGenerator generator = fetcher.generator;
		try {
			MainProxy mainProxy = TalkingFriendsApplication.getMainActivity();
			Bitmap source = frameData.frame.bitmap;
			if (source == null) {
				source = frameData.frame.getBitmap(TalkingFriendsApplication.getContext(), false);
			}
			int width;
			// A zero width or height means the source bitmap's own size is used.
			if (frameData.frame.originX == 0) {
				width = source.getWidth();
			} else {
				width = frameData.frame.originX;
			}
			int height = frameData.frame.originY == 0 ? source.getHeight() : frameData.frame.originY;
			// Created at the design size only on first use; later frames reuse it, so size changes
			// are not picked up.
			if (Recorder.frameBitmap == null) {
				Recorder.frameBitmap = Bitmap.createBitmap((int) mainProxy.designWidth, (int) mainProxy.designHeight, Bitmap.Config.RGB_565);
			}
			// compose the frame and its add-ons onto the shared RGB565 bitmap
			Canvas canvas = new Canvas(Recorder.frameBitmap);
			canvas.drawBitmap(source, generator.createMatrix(width, height), generator.paint);
			if (frameData.addOns.size() != 0 && frameData.frame.showAddOns) {
				for (BitmapProxy addOn : frameData.addOns) {
					Bitmap loaded = addOn.bitmap;
					Bitmap addOnBitmap = loaded == null ? addOn.getBitmap(TalkingFriendsApplication.getContext(), false) : loaded;
					Matrix matrix = generator.createAddOnMatrix(addOn.originX == 0 ? width : addOn.originX);
					// Applied to the add-on, the frameOffset scale acts first, then scaleX, the
					// source shift, the add-on matrix, the frame shift, and scaleY last.
					matrix.preTranslate(addOn.sourceWidth, addOn.sourceHeight);
					matrix.postTranslate(addOn.frameWidth, addOn.frameHeight);
					matrix.preScale(addOn.scaleX, addOn.scaleX);
					matrix.postScale(addOn.scaleY, addOn.scaleY);
					if (addOn.frameOffset != 0) {
						// For example, originalHeight 480 over frameOffset 240 doubles the add-on;
						// zero skips the division.
						float scale = TalkingFriendsApplication.getMainActivity().originalHeight / addOn.frameOffset;
						matrix.preScale(scale, scale);
					}
					canvas.drawBitmap(addOnBitmap, matrix, generator.paint);
				}
			}
			// An effect is drawn only on this frame; generator.effect is cleared right after
			// drawing.
			if (frameData.effect != null) {
				generator.effect = frameData.effect;
				generator.effect.reset();
			}
			if (generator.effect != null) {
				generator.effect.nextEffectFrame();
				generator.effect.draw(canvas);
				generator.effect = null;
			}
			if (generator.recorder.composeListener != null) {
				generator.recorder.composeListener.onImageComposed(frameIndex, Recorder.frameBitmap);
			}
			Bitmap composed = Recorder.frameBitmap;
			if (Recorder.frameBuffer == null) {
				// RGB565 uses two bytes per pixel, so 320x480 needs 307200 bytes.
				Recorder.frameBuffer = new byte[composed.getWidth() * composed.getHeight() * 2];
			}
			ByteBuffer buffer = ByteBuffer.wrap(Recorder.frameBuffer);
			buffer.order(ByteOrder.nativeOrder());
			composed.copyPixelsToBuffer(buffer);
			JFFMPEG.addImage(frameIndex, Recorder.frameBuffer);
		} catch (IOException e) {
			// An IOException drops this frame; addImage is not called for it.
			String tag = Recorder.TAG;
			new StringBuilder().append(e);
		}
	}
}
