/*
 * Shows a three-tab video gallery (Top, New, My videos) inside an activity container, with one
 * list row for each video object in the shared VideoSharingGallery lists. show() inflates the
 * layout, builds the three list views through setupListView and registers a ViewHandler with the
 * MainProxy; selectTab then points currentListView and videos at one tab's list, and getRowView
 * builds each row fresh. Thumbnails are downloaded, or read from a per-video cache file, in
 * runnables queued on QueueDispatcher and are set back on the UI thread with post; rows whose
 * thumbnail cannot be had are dropped from their tab's list. Ratings and offensive reports are
 * buffered in eventReports and flushed, together with list saving and cache pruning, by a runnable
 * that hide() queues. Playing a video sends the user out to YouTube, and the returning activity
 * result brings up the rating controls and an optional promo dialog.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.ViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.event.DelayedButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ViewHandler;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class VideoSharingGalleryView extends ViewHelper {

	public static final String TAG = VideoSharingGalleryView.class.getName();
	
	/**
	 * Request code for every video launch, in the app or the browser; onActivityResult matches it
	 * to show the rating row and the promo dialog once the user comes back.
	 */
	private static final int YOUTUBE_VIDEO_REQUEST_CODE = 93845;
	/**
	 * Request code for promo deep links; onActivityResult answers false for it, just as for the
	 * video code, while any other code gets true.
	 */
	private static final int DEEP_LINK_REQUEST_CODE = 6548;
	
	// Static
	private static String cachePath = TalkingFriendsApplication.getDataDirectoryPath() + "files/cache/";
	/**
	 * Chooses between asking the user before the browser fallback and opening the browser directly
	 * when the YouTube app cannot be started; after the dialog has been shown once it is cleared,
	 * so later failures go straight to the browser.
	 */
	private static boolean showNoYoutubeDialog = false;
	/**
	 * Shared by all rows to turn a duration in seconds into "m:ss" text, for example 95 seconds
	 * becomes 95000 ms and is printed as "1:35".
	 */
	private static SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance();
	/**
	 * Default DecimalFormat for the current locale, used to print view counts with the locale's
	 * grouping before they are put into the views string.
	 */
	private static DecimalFormat viewCountFormat = new DecimalFormat();
	static {
		timeFormat.applyPattern("m:ss");	// minutes:seconds are 'm' and 's'
		// Durations are formatted as offsets from the epoch, so no local time zone offset may apply.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	};

	// The context in which this view is embedded.
	Activity activity;
	/**
	 * Id of the activity's container that show() fills and hide() empties; a container that
	 * already has children makes show() refuse.
	 */
	private int containerId;
	private LayoutInflater inflater;
	
	// Tabs
	private int currentTab;
	
	// The listView of the current layout tab.
	protected ListView currentListView;

	// The listView object for the "Top" tab.
	ListView topVideoListView;

	// The listView object for the "New" tab.
	ListView newVideoListView;

	// The listView object for the "My videos" tab.
	ListView myVideoListView;

	// The list of the current layout tab.
	protected List<VideoSharingGalleryObject> videos;
	/**
	 * The thumbnails of the most recently built rows; getRowView caps its length at one more than
	 * the current list's child count.
	 */
	protected LinkedList<ImageView> recentThumbnails = new LinkedList<ImageView>();
	
	// Event reports
	protected Hashtable<String, JSONVideoGalleryEventReport> eventReports = new Hashtable<String, JSONVideoGalleryEventReport>();
	
	// MainProxy instance
	MainProxy proxy;
	
	/**
	 * Starts the asynchronous list load at once, since show() returns false until
	 * VideoSharingGallery reports that it has loaded.
	 */
	public VideoSharingGalleryView(Activity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Caches, per video id, whether the thumbnail URL answered something other than 404, so
		// loadBitmapImageFromFileAsynch sends at most one HEAD request per id while the view
		// object lives.
		urlAvailable = new Hashtable<String, Boolean>();
		
		viewCount = 0;
		
		proxy = TalkingFriendsApplication.getMainActivity();
		
		VideoSharingGallery.getInstance().loadListsAsync();
	}
	
	/**
	 * Must run after show() has set rootView. Each call also makes the found list the
	 * currentListView, so after show's three calls the "My videos" list is current until
	 * selectTab(0) replaces it.
	 */
	private ListView setupListView(int listViewId) {
		currentListView = (ListView) rootView.findViewById(listViewId);
		currentListView.setFastScrollEnabled(true);
		currentListView.setSmoothScrollbarEnabled(true);
		
		// Used to free resources when appropriate.
		currentListView.setRecyclerListener(new AbsListView.RecyclerListener() {			
			// Called when a row is scrapped: it marks the object invisible and sets the row to
			// GONE, which the thumbnail runnables check so that they drop work for rows that are
			// no longer shown.
			public void onMovedToScrapHeap(View view) {
				if (view != null) {
					if (view.getTag() != null) {
						((VideoSharingGalleryObject) view.getTag()).setVisible(false);
					}
					if (view.findViewById(R.id.videoGalleryObjectThumbnail) != null) {
						((ImageView) view.findViewById(R.id.videoGalleryObjectThumbnail)).setImageDrawable(null);
						((ImageView) view.findViewById(R.id.videoGalleryObjectThumbnail)).destroyDrawingCache();
					}
					view.destroyDrawingCache();
					view.setVisibility(View.GONE);
				}
			}
		});
		
		// All three list views get their own adapter, but each adapter reads the shared videos
		// field, so the data behind every list is whichever tab selectTab picked last.
		BaseAdapter adapter = new BaseAdapter() {
			public final int getCount() {
				// Before any tab is selected videos is null, so the list reports zero rows instead
				// of throwing.
				if (videos == null) {
					return 0 ;
				} else {
					return videos.size();
				}
			}

			public final Object getItem(int position) {
				return videos.get(position);
			}

			public final long getItemId(int position) {
				return position;
			}
			
			
			
			// convertView is ignored and a new row is inflated for each position, so recycling
			// here only serves the RecyclerListener's cleanup.
			public final View getView(int position, View convertView, ViewGroup parent) {
				return getRowView(position);
			}
		};
		
		currentListView.setAdapter(adapter);
		
		return currentListView;
	}
	
	/**
	 * Synchronized on the view, so building rows cannot overlap with hide(), the other
	 * synchronized method.
	 */
	protected final synchronized View getRowView(int rowPosition) {
		if (currentListView == null) {
			// If the list view is null,
			// something is wrong, so return an empty View.
			return new View(activity);
		}
		// A position past the end can come up after a video was removed from the list while the
		// list still shows old rows; the list is invalidated so that it asks for views again, and
		// an empty placeholder is returned meanwhile.
		if (videos == null || rowPosition >= videos.size()) {
			currentListView.invalidateViews();
			return new View(activity);
		}
		
		View rowView;
		
		final VideoSharingGalleryObject videoObject = videos.get(rowPosition);
		
		// Inflate the row view.
		rowView = inflater.inflate(R.layout.video_sharing_gallery_object, null);
		
		// Image thumbnail for this row.
		final ImageView thumbnailImageView = (ImageView) rowView.findViewById(R.id.videoGalleryObjectThumbnail);
	  //	 Set the image source to blank so it won't show up before the correct image.
		thumbnailImageView.setImageDrawable(null);
		
		// Marking the object visible and tagging the row with it lets the recycler listener,
		// removeVideoView and showPromoDialogOnVideoEnd find the video again from the row view.
		videoObject.setVisible(true);
		rowView.setTag(videoObject);
		
		// Drawing caches stay off on the row and the thumbnail, so only the bitmap set by
		// setThumbnailBitmap holds image memory.
		rowView.setDrawingCacheEnabled(false);
		rowView.setWillNotCacheDrawing(true);
		
		thumbnailImageView.setDrawingCacheEnabled(false);
		thumbnailImageView.setWillNotCacheDrawing(true);
		
		// Get and set the thumbnail for this video.
		String cacheFile = getCacheFile(videoObject.getVideoId());
		// A null cache path means the video id would resolve outside the cache folder; that case
		// takes the download path, which then throws and removes the row.
		if (cacheFile == null || !Util.fileExists(cacheFile)) {
			// currentTab is passed as the position argument, so a failed thumbnail later removes
			// the video from the list of the tab that was current when the row was built, even if
			// the user has switched tabs since.
			fetchAndSaveImageToCacheFromURLAsynch(videoObject, thumbnailImageView, rowView, currentTab);
		} else {
			loadBitmapImageFromFileAsynch(videoObject, thumbnailImageView, cacheFile, rowView, currentTab);
		}
		
		// The impression URL is requested at most once per video object, because the flag is set
		// right after, even when no URL was present.
		if (!videoObject.isImpressionShown()) {
			if ((videoObject.getImpUrl()!=null) && (!videoObject.getImpUrl().equals(""))) {
				QueueDispatcher.getInstance().post(new Runnable() { public void run() { try { RESTClient.get(FunNetworks.resolveUrl(videoObject.getImpUrl(), false)); } catch (Exception e) { e.printStackTrace(); } } });
			}
		}
		videoObject.setImpressionShown(true);
		
		// Progress bar for thumbnail loading.
		View pb = rowView.findViewById(R.id.videoGalleryThumbnailProgressBar);
		// Only the animation is attached here; the progress bar's visibility is left to the
		// layout.
		pb.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.net_loading_icon_fade_in));
		
		// Title for this video.
		TextView videoTitle = (TextView) rowView.findViewById(R.id.videoGalleryObjectTitle);
		videoTitle.setText((videoObject.getTitle()));
		
		// Description for this video.
		TextView videoDescription = (TextView) rowView.findViewById(R.id.videoGalleryObjectDescription);
		videoDescription.setText((videoObject.getDescription()));
		
		// Set the percentage of how many thumbs up there are, and display the thumbs up icon.
		
		int totalRatings = videoObject.getThumbsUpCount() + videoObject.getThumbsDownCount();
		// Worked case: 3 up and 1 down give 100.0 * 3 / 4 = 75.0, shown as "75%"; 2 up and 1 down
		// give 66.66…, truncated by the int cast to "66%".
		double percentage = 0;
		TextView thumbUpPercentageTextView = (TextView) rowView.findViewById(R.id.videoGalleryObjectThumbUpCount);
		
		// Show the thumbs up-icon and the percentage-text if there are ratings for this video.
		if (totalRatings > 0) {
			// The 100.0 literal forces floating-point division; with integer division every mixed
			// rating would come out as 0.
			percentage = 100.0 * videoObject.getThumbsUpCount() / totalRatings;
			thumbUpPercentageTextView.setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.videoGalleryObjectThumbUpIcon).setVisibility(View.VISIBLE);
		} else {
			thumbUpPercentageTextView.setVisibility(View.GONE);
			rowView.findViewById(R.id.videoGalleryObjectThumbUpIcon).setVisibility(View.GONE);
		}
		// The text is set even when there are no ratings, but the view is GONE then, so the "0%"
		// is not shown.
		thumbUpPercentageTextView.setText(((int) percentage) + "%");
		
		// Set the number of views tag.
		TextView viewsCountTextView = (TextView) rowView.findViewById(R.id.videoGalleryObjectViewsCount);
		// Zero or negative counts hide the label; other counts are grouped by viewCountFormat and
		// inserted into the localized views string.
		if (videoObject.getViewCount() > 0) {
			String viewsCountText = viewCountFormat.format(videoObject.getViewCount());
			viewsCountTextView.setText(String.format(activity.getString(R.string.views), viewsCountText));
			viewsCountTextView.setVisibility(View.VISIBLE);
		} else {
			viewsCountTextView.setVisibility(View.GONE);
		}
		
		// Set the author.
		String author = videoObject.getAuthor();
		TextView authorTextView = (TextView) rowView.findViewById(R.id.videoGalleryObjectAuthor);
		if ((author != null) && (!author.equalsIgnoreCase(""))) {
			authorTextView.setText(author);
			authorTextView.setVisibility(View.VISIBLE);
		} else {
			authorTextView.setVisibility(View.GONE);
		}
		
		// Set the duration.
		String duration = timeFormat.format(videoObject.getDuration() * 1000);
		TextView durationTextView = (TextView) rowView.findViewById(R.id.videoGalleryObjectDuration);
		// A zero duration would print "0:00", so the label is hidden in that case instead.
		if ((duration != null) && (videoObject.getDuration() != 0)) {
			durationTextView.setText(duration);
			durationTextView.setVisibility(View.VISIBLE);
		} else {
			durationTextView.setVisibility(View.GONE);
		}
		
		// OnClick listener for the whole view.
		rowView.setOnClickListener(new View.OnClickListener() {
			// Sends the click-tracking URL if there is one, tells the view handler that an
			// external app is being launched, releases the microphone and opens the video.
			public void onClick(View v) {
				if (videoObject.getClickUrl() != null) {
					if (!videoObject.getClickUrl().equals("")) {
						QueueDispatcher.getInstance().post(new Runnable() { public void run() { try { RESTClient.get(FunNetworks.resolveUrl(videoObject.getClickUrl(), false)); } catch (Exception e) { e.printStackTrace(); } } });
					}
				}
				
				viewHandler.setFlagExternalAppLaunched();
				Engine.getInstance().releaseMicrophone();
				startYouTubeActivityWithLink(videoObject.getVideoId());
				// viewCount feeds the analytics bucket that hide() reports.
				viewCount++;
				// A video whose thumbnail failed is flagged removed; leaving lastClickedView null
				// then stops showRatingView and the promo dialog from acting on that row after the
				// video returns.
				if (videoObject.isRemoved()) {
					lastClickedView = null;
				} else {
					lastClickedView = v;
				}
			}
		});
		
		// OnTouch listener for the rating buttons.
		ImageView buttonRateUp = (ImageView) rowView.findViewById(R.id.videoGalleryObjectButtonRateUp);
		// Both rating buttons act on release, through the listener's onRelease hook, after calling
		// the superclass handler.
		buttonRateUp.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				rateUp(videoObject);
			}
		});
		ImageView buttonRateDown = (ImageView) rowView.findViewById(R.id.videoGalleryObjectButtonRateDown);
		buttonRateDown.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				rateDown(videoObject);
			}
		});
		
		// OnTouch listener for the report button.
		ImageView buttonReport = (ImageView) rowView.findViewById(R.id.videoGalleryObjectButtonReport);
		// The report button is given a 3000 ms delay (1000 * holdTime); the same holdTime is put
		// into the hint that the shorter-press callback shows.
		final long holdTime = 3;
		buttonReport.setOnTouchListener(new DelayedButtonOnActionTouchListener(1000 * holdTime) {

			@Override
			public void onPrematureRelease(View v) {
				// Shown on the shorter-press callback: a single OK dialog whose text is formatted
				// with holdTime.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(String.format(activity.getString(R.string.video_gallery_report_hold_button), holdTime));
				alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				promptDialog = alertDialogBuilder.show();
			}

			@Override
			public void onMaturePress(View v) {
				// Shown on the longer-press callback: a yes/no confirmation, and only "yes" calls
				// reportOffensive.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(activity.getString(R.string.video_gallery_report_video_question));
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						reportOffensive(videoObject);					
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				promptDialog = alertDialogBuilder.show();
			}
		});
		
		// Keep at most one more thumbnail than the list has child views;
		// when full, remove the oldest thumbnail before adding the most recent one.
		if (recentThumbnails.size() < currentListView.getChildCount() + 1) {
			recentThumbnails.add((ImageView) rowView.findViewById(R.id.videoGalleryObjectThumbnail));
		} else {
			recentThumbnails.removeFirst();
			recentThumbnails.add((ImageView) rowView.findViewById(R.id.videoGalleryObjectThumbnail));
		}

		return rowView;
	}
	
		/**
		 * Returns false without any change when the lists have not loaded, when the proxy reports
		 * an open dialog for id -9, or when the container already holds views; this last check
		 * stops a second show() from stacking a second gallery.
		 */
		@Override
		protected final boolean show() {
			if (!VideoSharingGallery.getInstance().loaded) {
				return false;
			}
			if (proxy.openDialog(-9) != null) {
				return false;
			}
			
			ViewGroup container = (ViewGroup) activity.findViewById(containerId);
			
			if (container.getChildCount() > 0) {
				return false;
			}
			
			// Adds the view structure of the gallery to the main container.
			rootView = activity.getLayoutInflater().inflate(
					R.layout.video_sharing_gallery, container);
			
			// Adds the OnTouchListener for the Top-button.
			View.OnTouchListener buttonTopOnTouchListener = new ButtonOnActionTouchListener() {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					selectTab(0);
				}
			};
			topButtonText = (TextView) rootView.findViewById(R.id.videoGalleryTopButtonText);
			topButtonText.setOnTouchListener(buttonTopOnTouchListener);
			if (topButtonText.getLayoutParams() != null) {
				// Each tab label is made as wide as its background drawable's intrinsic width, but
				// only if layout params already exist.
				topButtonText.getLayoutParams().width = topButtonText.getBackground().getIntrinsicWidth();
			}
			
			// Adds the OnTouchListener for the New-button.
			View.OnTouchListener buttonNewOnTouchListener = new ButtonOnActionTouchListener() {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					selectTab(1);
				}
			};
			newButtonText = (TextView) rootView.findViewById(R.id.videoGalleryNewButtonText);
			newButtonText.setOnTouchListener(buttonNewOnTouchListener);
			if (newButtonText.getLayoutParams() != null) {
				newButtonText.getLayoutParams().width = newButtonText.getBackground().getIntrinsicWidth();
			}
			
			// Adds the OnTouchListener for the Thumbs up-button.
				View.OnTouchListener thumbsUpOnTouchListener = new ButtonOnActionTouchListener() {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					selectTab(2);
				}
			};
			thumbsUpButton = (ImageView) rootView.findViewById(R.id.videoGalleryThumbsUpImageButton);
			thumbsUpButton.setOnTouchListener(thumbsUpOnTouchListener);
			
			// Adds the OnTouchListener for the close button.
			View.OnTouchListener closeOnTouchListener = new ButtonOnActionTouchListener() {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					close();
				}
			};
			ImageView closeButton = (ImageView) rootView.findViewById(R.id.videoGalleryCloseButton);
			closeButton.setOnTouchListener(closeOnTouchListener);
			
			// The handler is created once and reused on every later show(), so its flags must be
			// reset in showView rather than here.
			if (viewHandler == null) {
				viewHandler = new ViewHandler() {
	
					@Override
					public final boolean onPause() {
						// onPause marks that a hard resume is needed; hideView reads this mark to
						// choose between hardResume and softResume on the proxy.
						proxy.isLegacyMode();
						
						hardResumeNeeded = true;
						return false;
					}
	
					@Override
					public final boolean onBackPressed() {
						// Any open prompt is dismissed first. The first back press after showView
						// returns true and sets backPressed; later presses return false until
						// showView clears the flag again.
						if ((promptDialog != null) && (promptDialog.isShowing())) {
							promptDialog.dismiss();
						}
						
						if (backPressed) {
							return false;
						} else {
							backPressed = true;
							return true;
						}
					}
	
					@Override
					public final boolean onActivityResult(int requestCode) {
						// Coming back from a video first switches the rating controls to the last
						// clicked row and then may offer the promo; returning false for the two
						// known codes and true for others is the contract with the ViewHandler
						// caller.
						if (YOUTUBE_VIDEO_REQUEST_CODE == requestCode) {
							showRatingView();			
							showPromoDialogOnVideoEnd();
							return false;
						} else if (DEEP_LINK_REQUEST_CODE == requestCode) {
							return false;
						} else {
							return true;
						}
					}
					
					@Override
					public final boolean canClose() {
						return close();
					}
					
					@Override
					public final boolean isVisible() {
						return rootView.isShown();
					}
					
					@Override
					public void showView() {
						// Both flags are reset on each show, the proxy is soft-paused and this
						// handler is registered, in that order.
						super.showView();
						
						hardResumeNeeded = false;
						backPressed = false;
						
						proxy.softPause();
						proxy.registerViewHandler(this);
					}
					
					@Override
					public void hideView() {
						super.hideView();
	
						proxy.isLegacyMode();
	
						// The proxy is resumed hard only when onPause ran while the gallery was
						// open; otherwise a soft resume matches the softPause done in showView.
						if (hardResumeNeeded) {
							proxy.hardResume();
						} else {
							proxy.softResume();
						}
						proxy.unregisterViewHandler(this);
					}
					
				};
			}
			
			// setupListView reads rootView, so the three lists can only be set up after the
			// inflate above; selectTab further down needs all three of them and the tab buttons.
			ListView topListView = setupListView(R.id.topVideoList);
			topVideoListView = topListView;
			ListView newListView = setupListView(R.id.newVideoList);
			newVideoListView = newListView;
			ListView myListView = setupListView(R.id.myVideoList);
			myVideoListView = myListView;
			
			proxy.enterVideoGallery();
			
			// Registering the handler with the proxy happens before the first tab is selected and
			// before the container is made visible.
			viewHandler.showView();
			
			currentTab = 0;
			selectTab(currentTab);
			
			currentListView.invalidateViews();

			rootView.setVisibility(View.VISIBLE);

			container.setVisibility(View.VISIBLE);
			
			// The counter restarts on each show, so the bucket logged by hide() covers one gallery
			// session.
			viewCount = 0;
			
			Analytics.startTimedEvent("VideoGallery");
			
			return true;
		}
		
		@Override
		public synchronized boolean hide() {
			// Buckets viewCount for analytics: 0 or less gives "0", 1 to 4 give "1-5", 5 to 14
			// give "5-15", 15 to 49 give "15-50", and 50 or more give ">50". Worked case:
			// viewCount 5 fails "< 5" and passes "< 15", so it is logged as "5-15".
			String viewCountLabel = "";
			if (viewCount <= 0) {
				viewCountLabel = "0";
			} else if (viewCount < 5) {
				 viewCountLabel = "1-5";
			} else if (viewCount < 15) {
				 viewCountLabel = "5-15";
			} else if (viewCount < 50) {
				viewCountLabel = "15-50";
			} else {
				viewCountLabel = ">50";
			}
			
			Analytics.logEvent("VideoGallery", new Object[]{"views", viewCountLabel});
			Analytics.endTimedEvent("VideoGallery");
			
			rootView.setVisibility(View.GONE);
			

			ViewGroup container = (ViewGroup) activity.findViewById(containerId);
			// The container's touch listener is cleared, then the container is hidden and its
			// gallery layout removed, so a later show() sees an empty container again.
			container.setOnTouchListener(null);
			
			container.setVisibility(View.GONE);
			if (container.getChildCount() > 0) {
				container.removeAllViews();
			}
			
			rootView = null;
			currentListView = null;
			// The save runnable is created once and reused on later hides; it reads the gallery
			// singleton and the cache folder at run time, not at creation time.
			if (saveListsRunnable == null) {
				saveListsRunnable = new Runnable() {
					public void run() {
						// Save the top, new, and my tabs lists
						VideoSharingGallery.getInstance().saveLists();
						
						File folder = new File(VideoSharingGalleryView.getCachePath());

						// Cache files are named by video id; any file whose name is not an id in
						// one of the three lists is deleted, so thumbnails of dropped or
						// blacklisted videos do not pile up.
						if (folder.listFiles() != null) {
							HashSet<String> validIds = new HashSet<String>();
							collectVideoIds(VideoSharingGallery.getInstance().topGalleryList, validIds);
							collectVideoIds(VideoSharingGallery.getInstance().newGalleryList, validIds);
							collectVideoIds(VideoSharingGallery.getInstance().myGalleryList, validIds);
							
							for(File file : folder.listFiles()) {
								if (!validIds.contains(file.getName())) {
									file.delete();
								}
							}
						}
						
						// Sent after saving and pruning, from the same queued runnable, so the
						// network request runs on the dispatcher's queue and not inside hide().
						sendEventReports();
					}
				};
			}
			QueueDispatcher.getInstance().post(saveListsRunnable);
			
			// hideView resumes the proxy and unregisters the handler; the view references are
			// cleared afterwards, and recentThumbnails gets a new list rather than being emptied.
			viewHandler.hideView();
			topVideoListView = null;
			newVideoListView = null;
			myVideoListView = null;
			recentThumbnails = new LinkedList<ImageView>();
			ratingRowView = null;
			lastClickedView = null;
			
			return true;
		}
	
	/**
	 * Locks each list while reading it, so the ids are collected without the list being changed by
	 * other code that synchronizes on the same list.
	 */
	static void collectVideoIds(List<VideoSharingGalleryObject> gallery, HashSet<String> ids) {
		synchronized (gallery) {
			for (VideoSharingGalleryObject obj : gallery) {
				ids.add(obj.getVideoId());
			}
		}
	}

	private Runnable saveListsRunnable;

	private ImageView thumbsUpButton;

	private TextView newButtonText;

	private TextView topButtonText;

	/**
	 * Maps a video id to the result of its thumbnail HEAD check; false is also stored when the
	 * check or the decode throws.
	 */
	Hashtable<String, Boolean> urlAvailable;

	protected int viewCount;

	private ViewHandler viewHandler;

	/**
	 * The most recent dialog this view opened; onBackPressed dismisses it if it is still showing.
	 */
	AlertDialog promptDialog;

	/**
	 * The row whose rating controls are currently shown; it is cleared when the tab's list changes
	 * or the gallery hides.
	 */
	protected View ratingRowView;

	/**
	 * Row of the last played video, or null if that video was flagged removed; showRatingView and
	 * showPromoDialogOnVideoEnd read it after the video returns.
	 */
	protected View lastClickedView;
	
	// Starts YouTube with a specific video, falling back to the mobile YouTube site if the app can't be started.
	public void startYouTubeActivityWithLink(final String link) {
		// The video id is appended to the vnd.youtube scheme; if no activity can handle that URI,
		// startActivityForResult throws and the browser fallback below runs.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + link));
		
		try {
			activity.startActivityForResult(intent, YOUTUBE_VIDEO_REQUEST_CODE);
		} catch (Exception ex) {
			if (showNoYoutubeDialog) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);					
				alertDialogBuilder.setMessage(activity.getString(R.string.video_gallery_no_youtube_app));
				alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dialog, int id) {
						startYouTubeInBrowserActivityWithLink(link);
						dialog.dismiss();
					}
				});		
				alertDialogBuilder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				promptDialog = alertDialogBuilder.show();
				showNoYoutubeDialog = false;
			} else {
				startYouTubeInBrowserActivityWithLink(link);
			}
		}
	}
	
	// Starts a mobile YouTube browser activity with a specific video.
	public void startYouTubeInBrowserActivityWithLink(final String link) {
		// The browser fallback uses the same request code as the app launch, so onActivityResult
		// treats a return from either one the same way.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.youtube.com/watch?v=" + link));
		activity.startActivityForResult(intent, YOUTUBE_VIDEO_REQUEST_CODE);
	}
	
	// Opens a URI for result. If the url contains the keyword "o7wardrobe",
	// close the video gallery.
	public void startActivityForResultWithLink(String url) {
		// URLs that contain this keyword close the gallery before the link is opened.
		if (url.contains("o7wardrobe")) {
			close();
		}
		ActionUtils.openUriForResult(activity, Uri.parse(url), DEEP_LINK_REQUEST_CODE);
	}
	
	// Displays the thumbs up/down buttons over the video object the user last chose to play.
	public void showRatingView() {
		// The previous rating row gets its controls hidden and its background set back to black
		// before another row is marked.
		if (ratingRowView != null) {
			ratingRowView.findViewById(R.id.videoGalleryObjectRateVideoLayout).setVisibility(View.GONE);
			ratingRowView.setBackgroundColor(0xFF000000);
		}
		
		if (lastClickedView != null) {
			ratingRowView = lastClickedView;
			ratingRowView.findViewById(R.id.videoGalleryObjectRateVideoLayout).setVisibility(View.VISIBLE);
			// The row of the video just watched shows the rating controls on a dark blue
			// background until another row is chosen or the tab's list changes.
			ratingRowView.setBackgroundColor(0xFF1F3C4C);
		}
	}

	/**
	 * Offers the promo of the last played video once the user is back from it; the dialog goes
	 * through the proxy with id -12, and the answer or cancel is reported to the proxy with the
	 * same id.
	 */
	public void showPromoDialogOnVideoEnd() {
		SharedPreferences prefs = activity.getSharedPreferences(proxy.getPreferencesName(), Context.MODE_PRIVATE);
		// The childMode flag is read from the proxy's preferences file; when it is missing it
		// counts as off.
		boolean isChildModeOn = prefs.getBoolean("childMode", false);
		
		// If child mode is enabled, don't show the promo video dialog.
		if (isChildModeOn == true) {
			return;
		}
		
		final VideoSharingGalleryObject object;
		
		if (lastClickedView == null) {
			return;
		} else {
			object = (VideoSharingGalleryObject) lastClickedView.getTag();
		}
		
		// A promo needs both a URL and a text; if either one is null nothing is shown.
		if (object.getPromoUrl() == null) {
			return;
		}
		
		if (object.getPromoText() == null) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setMessage(object.getPromoText());
		builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				proxy.onDialogAnswered(-12);
				// "Yes" opens the promo URL with the deep-link request code, which may first close
				// the gallery if the URL holds the keyword.
				startActivityForResultWithLink(object.getPromoUrl());
			}
		});
		
		builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				proxy.onDialogAnswered(-12);
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				proxy.onDialogCanceled(-12);
			}
		});
		
		// create() is used instead of show(), so the proxy decides when the dialog actually
		// appears.
		promptDialog = builder.create();
		proxy.showDialogWith(-12, promptDialog);
	}
	
	/**
	 * Changes the view to use a specified tab set.
	 * 
	 * @param tab The tab to select.
	 */
	protected final void selectTab(int tab) {
		// Values other than 0, 1 and 2 only change currentTab and leave the list, the buttons and
		// the visibility as they were.
		currentTab = tab;
		
		switch (currentTab) {
		case 0:
			currentListView = topVideoListView;
			// currentListView is set before setVideoList because setVideoList invalidates the
			// current list.
			setVideoList(VideoSharingGallery.getInstance().topGalleryList);
			topButtonText.setSelected(true);
			newButtonText.setSelected(false);
			thumbsUpButton.setSelected(false);
			topVideoListView.setVisibility(View.VISIBLE);
			newVideoListView.setVisibility(View.GONE);
			myVideoListView.setVisibility(View.GONE);
			break;
		case 1:
			currentListView = newVideoListView;
			setVideoList(VideoSharingGallery.getInstance().newGalleryList);
			topButtonText.setSelected(false);
			newButtonText.setSelected(true);
			thumbsUpButton.setSelected(false);
			topVideoListView.setVisibility(View.GONE);
			newVideoListView.setVisibility(View.VISIBLE);
			myVideoListView.setVisibility(View.GONE);
			break;
		case 2:
			currentListView = myVideoListView;
			setVideoList(VideoSharingGallery.getInstance().myGalleryList);
			topButtonText.setSelected(false);
			newButtonText.setSelected(false);
			thumbsUpButton.setSelected(true);
			topVideoListView.setVisibility(View.GONE);
			newVideoListView.setVisibility(View.GONE);
			myVideoListView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Acts only when the list reference changes: the open rating controls are hidden and
	 * forgotten, since ratingRowView belongs to the old list's rows, and the list is invalidated
	 * so that rows are rebuilt from the new data.
	 */
	private void setVideoList(List<VideoSharingGalleryObject> gallery) {
		if (this.videos != gallery) {			
			if (ratingRowView != null) {
				ratingRowView.findViewById(R.id.videoGalleryObjectRateVideoLayout).setVisibility(View.GONE);
			}
			
			this.ratingRowView = null;
			this.videos = gallery;
			
			currentListView.invalidateViews();
		}
	}
	
	/**
	 * Records the vote on the object, then in eventReports, where the first vote for an id creates
	 * a report with only the up flag set and later votes update that report; the video is then
	 * added to "My videos" unless an entry with the same id, ignoring case, is already there.
	 */
	protected final void rateUp(VideoSharingGalleryObject videoObject) {
		Analytics.logEvent("VideoGalleryFlags", new Object[]{"flags", "up"});

		videoObject.rateThumbsUp();
		
		JSONVideoGalleryEventReport report = eventReports.get(videoObject.getVideoId());
		if (report == null) {
			report = new JSONVideoGalleryEventReport(videoObject.getVideoId(), true, false, false);
			eventReports.put(videoObject.getVideoId(), report);
		} else {
			report.rateUp();
		}
		
		// Invalidating rebuilds the visible rows, so the new thumbs-up percentage appears at once.
		currentListView.invalidateViews();
		
		for (VideoSharingGalleryObject obj : VideoSharingGallery.getInstance().myGalleryList) {
			if (obj.getVideoId().equalsIgnoreCase(videoObject.getVideoId())) {
				return;
			}
		}
		
		VideoSharingGallery.getInstance().addToMyGallery(videoObject);
	}

	protected final void rateDown(VideoSharingGalleryObject videoObject) {
		Analytics.logEvent("VideoGalleryFlags", new Object[]{"flags", "down"});

		videoObject.rateThumbsDown();

		// Remove the video from the "My videos" list.
		List<VideoSharingGalleryObject> myGallery = VideoSharingGallery.getInstance().myGalleryList;
		
		// First removes by object equality, then removes the first entry whose id matches ignoring
		// case, so a distinct object with the same id is removed too.
		myGallery.remove(videoObject);
		
		for (int i = 0; i < myGallery.size(); i++) {
			if (myGallery.get(i).getVideoId().equalsIgnoreCase(videoObject.getVideoId())) {
				myGallery.remove(i);
				break;
			}
		}
		
		JSONVideoGalleryEventReport report = eventReports.get(videoObject.getVideoId());
		if (report == null) {
			// The first vote for an id creates a report with only the down flag set; later votes
			// update the existing report.
			report = new JSONVideoGalleryEventReport(videoObject.getVideoId(), false, true, false);
			eventReports.put(videoObject.getVideoId(), report);
		} else {
			report.rateDown();
		}
		
		currentListView.invalidateViews();
	}
	
	// Reports a video as offensive, this video will not show up in the gallery again.
	protected final void reportOffensive(final VideoSharingGalleryObject videoObject) {
		Analytics.logEvent("VideoGalleryFlags", new Object[]{"flags", "offensive"});

		// The id goes on the blacklist and the object leaves the visible list at once; clearing it
		// from all three gallery lists and recording the report are queued to run later on
		// QueueDispatcher.
		VideoSharingGallery.getInstance().addToBlacklist(videoObject.getVideoId());
		videos.remove(videoObject);
		currentListView.invalidateViews();
		
		Runnable runnable = new Runnable() {
			public void run() {
				removeFromList(videoObject, VideoSharingGallery.getInstance().topGalleryList);
				removeFromList(videoObject, VideoSharingGallery.getInstance().newGalleryList);
				removeFromList(videoObject, VideoSharingGallery.getInstance().myGalleryList);
				
				JSONVideoGalleryEventReport report = eventReports.get(videoObject.getVideoId());
				if (report == null) {
					// The first report for an id has only the offensive flag set; an existing
					// report for that id is updated instead.
					report = new JSONVideoGalleryEventReport(videoObject.getVideoId(), false, false, true);
					eventReports.put(videoObject.getVideoId(), report);
				} else {
					report.rateOffensive();
				}
			}
		};
		QueueDispatcher.getInstance().post(runnable);
	}
	
	/**
	 * Removes only the first entry whose video id matches ignoring case; later duplicates stay in
	 * the list.
	 */
	protected static void removeFromList(
			VideoSharingGalleryObject videoObject,
			List<VideoSharingGalleryObject> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getVideoId().equalsIgnoreCase(videoObject.getVideoId())) {
				list.remove(i);
				break;
			}
		}
	}
	
	// Send all buffered event reports.
	protected final void sendEventReports() {
		// The request carries a device identifier, a millisecond timestamp and a SHA-1 signature
		// over the fixed sign-in name, the identifier, the timestamp, the JSON body and a fixed
		// trailing string.
		String clientId = Util.getDeviceIdentifier(activity);
		String timestamp = "" + System.currentTimeMillis();
		String signIn = "YouTube";
		
		JSONVideoGalleryEventReport[] reports;
		// The reports are copied into an array while the table is locked, so the JSON and the
		// later removal both use this same set even if new reports come in during the request.
		synchronized (eventReports) {
			reports = new JSONVideoGalleryEventReport[eventReports.size()];
			Iterator<JSONVideoGalleryEventReport> it = eventReports.values().iterator();
			int i = 0;
			while (it.hasNext()) {
				reports[i] = it.next();
				i++;
			}
		}
		
		JSONVideoGalleryEventReports videoGalleryEventReports = new JSONVideoGalleryEventReports(reports);
		
		Gson gson = new Gson();
		
		String jsonString = gson.toJson(videoGalleryEventReports);
		
		String sig = Util.sha1Hex(signIn + clientId + timestamp + jsonString + "SIGNATURE_SALT");
		
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("http");
		uriBuilder.authority(FunNetworks.getHostName(activity));
		uriBuilder.path("rest/talkingFriends/v1/video/report-event/" + signIn + "/");
		
		String clientIdKey = "did";
		// The FunNetworks setting chooses whether the identifier is sent as "did" or as "uid".
		if (FunNetworks.isUseUid()) {
			clientIdKey = "uid";
		}
		
		uriBuilder.appendQueryParameter(clientIdKey, clientId);
		uriBuilder.appendQueryParameter("timestamp", timestamp);
		uriBuilder.appendQueryParameter("sig", sig);

		try {
			String url = uriBuilder.build().toString();
			
			// If the request was successful, remove the sent reports from the eventReports data structure.
			if (RESTClient.sendRequest(FunNetworks.resolveUrlForContext(url, activity), jsonString, false, FunNetworks.getUserAgent()).getStatusLine().getStatusCode() == 200) {
				eventReports.values().removeAll(Arrays.asList(reports));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The position argument is the tab index (0 Top, 1 New, 2 My videos), which removeVideoView
	 * uses to choose the list that a failed video is removed from.
	 */
	public void fetchAndSaveImageToCacheFromURLAsynch(final VideoSharingGalleryObject videoObject, final ImageView thumbnailImageView, final View rowView, final int position) {
		// Download the thumbnail into the cache and show it.
		Runnable runnable = new Runnable() {
			public void run() {
				Bitmap bitmap;
				
				try {
					// Visibility is checked before and after the download, because the recycler
					// listener sets scrapped rows to GONE; a row scrapped meanwhile skips the
					// download, or has its new bitmap recycled instead of shown.
					if (rowView.getVisibility() != View.VISIBLE) {
						return;
					}
					String cacheFile = getCacheFile(videoObject.getVideoId());
					if (cacheFile == null) {
						// A null cache path is turned into an exception, so it takes the same path
						// as a failed download.
						throw new IOException("Invalid video id: " + videoObject.getVideoId());
					}
					bitmap = Util.downloadBitmap(FunNetworks.resolveUrl(videoObject.getThumbnailUrl(), false), cacheFile, thumbnailImageView.getLayoutParams().width, thumbnailImageView.getLayoutParams().height);
					if (rowView.getVisibility() != View.VISIBLE) {
						bitmap.recycle();
						return;
					}
				} catch (Exception e) { 
					// Any failure marks the video removed and not visible, fades the empty
					// thumbnail in and drops the video from its tab's list.
					videoObject.setRemoved(true);
					videoObject.setVisible(false);
					showThumbnailFadeIn(thumbnailImageView);
					removeVideoView(videoObject, rowView, position);
					return;
				}
				setThumbnailBitmap(thumbnailImageView, bitmap); 
			}
		};
		
		QueueDispatcher.getInstance().postFirst(runnable);
	}
	
	public void loadBitmapImageFromFileAsynch(final VideoSharingGalleryObject videoObject, final ImageView thumbnailImageView, final String fileName, final View rowView, final int position) {
		// Load the image from persistent storage.
		
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (rowView.getVisibility() != View.VISIBLE) {
						return;
					}

					// Check once per video whether its thumbnail is still available online.
					boolean urlAccess;
					// The first HEAD request for an id decides whether that id is available; a 404
					// stores false, and on later calls the cached value is used without another
					// request.
					Boolean urlAccessObject = urlAvailable.get(videoObject.getVideoId());
					if (urlAccessObject == null) {
						urlAccess = RESTClient.head(FunNetworks.resolveUrl(videoObject.getThumbnailUrl(), false)).getStatusLine().getStatusCode() != 404;
						urlAvailable.put(videoObject.getVideoId(), urlAccess);
					} else {
						urlAccess = urlAccessObject;
					}
					if (urlAccess) {
						// Decoding only happens while the row is still visible; if it is scrapped
						// during decoding the bitmap is recycled.
						if (rowView.getVisibility() == View.VISIBLE) {
							Bitmap bitmap = UnscaledBitmapLoader.decodeFile(fileName, thumbnailImageView.getLayoutParams().width, thumbnailImageView.getLayoutParams().height);
							if (rowView.getVisibility() != View.VISIBLE) {
								bitmap.recycle();
								return;
							}
							setThumbnailBitmap(thumbnailImageView, bitmap);
						}
						// A reachable thumbnail always returns here, even when the row was hidden
						// and nothing was decoded, so only a 404 or an exception reaches the
						// removal below.
						return;
					}
				} catch (Exception e) {
					// An exception counts as unavailable for good, so later rows for this id are
					// removed without another HEAD request.
					urlAvailable.put(videoObject.getVideoId(), false);
					e.printStackTrace();
				}
				videoObject.setRemoved(true);
				videoObject.setVisible(false);
				showThumbnailFadeIn(thumbnailImageView);
				removeVideoView(videoObject, rowView, position);
			}
		};
		
		QueueDispatcher.getInstance().postFirst(runnable);
	}
	
	/**
	 * Runs on the image view's UI thread through post, which lets the worker runnables call it
	 * safely.
	 */
	protected static void showThumbnailFadeIn(final ImageView img) {
		img.post(new Runnable() {
			public final void run() {
				img.setAnimation(AnimationUtils.loadAnimation(img.getContext(), R.anim.net_icon_fade_in));
				img.setScaleType(ImageView.ScaleType.CENTER);
				img.setVisibility(View.VISIBLE);
				img.invalidate();
			}
		});
	}
	
	/**
	 * Posted to the row view's UI thread. The position argument is the tab index: 0, 1 or 2 select
	 * the gallery list and the list view to change, and any other value does nothing.
	 */
	protected final void removeVideoView(final VideoSharingGalleryObject videoObject, final View thumbnailView, final int position) {
		thumbnailView.post(new Runnable() {
			public void run() {
				List<VideoSharingGalleryObject> personalGallery = null;
				ListView listView = null;
				
				switch(position) {
				case 0:
					personalGallery = VideoSharingGallery.getInstance().topGalleryList;
					listView = topVideoListView;
					break;
				case 1:
					personalGallery = VideoSharingGallery.getInstance().newGalleryList;
					listView = newVideoListView;
					break;
				case 2:
					personalGallery = VideoSharingGallery.getInstance().myGalleryList;
					listView = myVideoListView;
					break;
				default:
					return;
				}
				
				// The video is taken from the backing list first, so the adapter no longer counts
				// it whatever happens to the view below.
				personalGallery.remove(videoObject);
				
				if (listView != null) {
					// Looks for a child row tagged with this video; if one is found, the given row
					// view is removed from the layout.
					for (int i = 0; i < listView.getChildCount(); i++) {
						if (listView.getChildAt(i).getTag() != null && listView.getChildAt(i).getTag().equals(videoObject)) {
							listView.removeViewInLayout(thumbnailView);							
							try {
								listView.removeViews(0, 0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							return;
						}
					}
					// When no visible child shows the video, the list's first child view is
					// removed instead, and any exception from that is caught and printed.
					try {
						listView.removeViews(0, 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Posts the bitmap to the thumbnail's UI thread with a fade-in animation; the worker runnables
	 * call this because they may not touch views directly.
	 */
	protected final void setThumbnailBitmap(final ImageView thumbnail, final Bitmap b) {
		thumbnail.post(new Runnable() { public void run() { 
			thumbnail.setAnimation(AnimationUtils.loadAnimation(thumbnail.getContext(), R.anim.net_icon_fade_in));
			thumbnail.setImageBitmap(b);
			thumbnail.setVisibility(View.VISIBLE);
			thumbnail.invalidate();
		} });
	}
	
	/**
	 * The save runnable queued by hide() uses this to list the cache folder when it prunes files.
	 */
	public static String getCachePath() {
		return cachePath;
	}

	// Returns the cache file path for a video id, or null if it does not lie inside the cache folder.
	private static String getCacheFile(String videoId) {
		// Worked case: id "abc" gives cachePath + "abc", whose canonical path starts with the
		// cache folder's canonical path plus the separator, so it is returned; an id holding "../"
		// resolves outside that folder and gives null.
		String path = cachePath + videoId;
		try {
			String base = new File(cachePath).getCanonicalPath();
			// The separator is added to the prefix so that a sibling folder whose name only begins
			// with the cache folder's name does not pass the check.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (new File(path).getCanonicalPath().startsWith(prefix)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
