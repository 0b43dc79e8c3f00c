/*
 * Holds an array of event reports, set by the constructor or replaced whole by the setter, stored
 * as the given reference.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

public class JSONVideoGalleryEventReports {

	private JSONVideoGalleryEventReport[] eventReports;
	
	public JSONVideoGalleryEventReports(
			JSONVideoGalleryEventReport[] eventReports) {
		super();
		this.eventReports = eventReports;
	}

	public void setEventReports(JSONVideoGalleryEventReport[] eventReports) {
		this.eventReports = eventReports;
	}
	
}
