/*
 * Holds one gallery video entry that Gson fills from JSON. Fields marked transient (user rating,
 * visibility, removal and impression flags) are skipped by Gson, so they live only in memory and
 * return to their defaults when a list is reloaded. parseJSONVideoListObject accepts an entry only
 * when the id, video URL, thumbnail URL and title are all non-empty.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.google.gson.Gson;

import org.json.JSONObject;

public class VideoSharingGalleryObject implements NonObfuscatable {

	private String videoId;

	private String videoUrl;

	private String thumbnailUrl;
	
	private String title;

	private String description;

	private String author;

	private int duration;

	private long viewCount;

	private int thumbsUpCount;

	private int thumbsDownCount;

	// not serialized
	private transient int userThumbsCount = 0;

	// not serialized
	private transient boolean visible;
	
	// not serialized
	private transient boolean removed;

	private String promoText;
	
	private String promoUrl;

	private String impUrl;
	
	private String clickUrl;

	// not serialized
	private transient boolean impressionShown;

	/**
	 * Round-trips the JSONObject through its string form into Gson. It returns null when a
	 * required string is missing or empty, or when parsing throws, and the gallery then skips the
	 * entry.
	 */
	public static VideoSharingGalleryObject parseJSONVideoListObject(
			JSONObject jsonListObject) {

		try {
			
			Gson gson = new Gson();
			
			VideoSharingGalleryObject videoSharingGalleryObject = 
					gson.fromJson(jsonListObject.toString(), VideoSharingGalleryObject.class);

			if (checkForInvalidStrings(videoSharingGalleryObject)) {
				return videoSharingGalleryObject;
			} else {
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
			return null;
		}
	}

	private static boolean checkForInvalidStrings(VideoSharingGalleryObject videoSharingGalleryObject) {
		
		if (videoSharingGalleryObject.videoId != null &&
				videoSharingGalleryObject.videoId.equals("") == false &&
				videoSharingGalleryObject.videoUrl != null &&
				videoSharingGalleryObject.videoUrl.equals("") == false &&
				videoSharingGalleryObject.thumbnailUrl != null &&
				videoSharingGalleryObject.thumbnailUrl.equals("") == false &&
				videoSharingGalleryObject.title != null &&
				videoSharingGalleryObject.title.equals("") == false
				) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * With thumbsUpCount at 10, this returns 11 after rateThumbsUp; a later rateThumbsDown brings
	 * it back to 10 and adds one to the thumbs-down count instead, since only one rating is kept.
	 */
	public int getThumbsUpCount() {
		return (userThumbsCount > 0 ? thumbsUpCount + 1 : thumbsUpCount);
	}

	public int getThumbsDownCount() {
		return (userThumbsCount < 0 ? thumbsDownCount + 1 : thumbsDownCount);
	}

	public void rateThumbsUp() {
		this.userThumbsCount = 1;
	}
	
	public void rateThumbsDown() {
		this.userThumbsCount = -1;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public int getDuration() {
		return duration;
	}
	
	public long getViewCount() {
		return viewCount;
	}
	
	public boolean isRemoved() {
		return removed;
	}
	
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getPromoText() {
		return promoText;
	}
	
	public String getPromoUrl() {
		return promoUrl;
	}

	public boolean isImpressionShown() {
		return impressionShown;
	}
	
	public void setImpressionShown(boolean impressionShown) {
		this.impressionShown = impressionShown;
	}

	public String getImpUrl() {
		return impUrl;
	}
	
	public String getClickUrl() {
		return clickUrl;
	}
	
}
