/*
 * Default no-op callbacks for render progress, completion, errors and quitting; the MSG_ constants
 * are the Handler message codes that AviCreator maps onto these methods.
 */
package com.ixtenix.video.avi;

public class AviCreatorListener {

	public static final int MSG_PROGRESS_INIT = 14;
	public static final int MSG_PROGRESS = 1;

	public static final int MSG_DONE = 3;
	public static final int MSG_ERROR = 15;
	public static final int MSG_QUIT = 111;

	public void onProgressInit(double frameCount) {}
	public void onProgressUpdate(double progress) {}
	
	public void onComplete(AviData data) {}
	public void onError(Throwable exception) {}
	public void onQuit() {}

}
