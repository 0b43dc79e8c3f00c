package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

/**
 * One video's flags in the gallery's event report (sent as JSON); a later thumbs up or down
 * replaces the earlier one.
 */
public class JSONVideoGalleryEventReport {

	private String videoId;
	private boolean up;
	private boolean down;
	private boolean offensive;

	public JSONVideoGalleryEventReport(String videoId, boolean up, boolean down, boolean offensive) {
		this.videoId = videoId;
		this.up = up;
		this.down = down;
		this.offensive = offensive;
	}

	public void rateUp() {
		up = true;
		down = false;
	}

	public void rateDown() {
		up = false;
		down = true;
	}

	public void rateOffensive() {
		offensive = true;
	}
}
