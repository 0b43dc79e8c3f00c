/*
 * Keeps three in-memory video lists (top, new and the user's own) and a blacklist of video ids in
 * one shared instance. Loads and saveListAsync run as tasks on a single background HandlerThread,
 * so they execute one at a time in posting order. The load tasks, saveLists and addToMyGallery
 * also hold the same lock, and the lists are synchronized wrappers. Each list is stored as a Gson
 * array under its own name and the blacklist under galleryBlacklist. loadListsAsync reads them
 * back, dropping blacklisted ids.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Util;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSharingGallery {

	List<VideoSharingGalleryObject> topGalleryList;
	List<VideoSharingGalleryObject> newGalleryList;
	List<VideoSharingGalleryObject> myGalleryList;

	private Hashtable<String, String> blacklist;
	
	private Object lock;
	
	//  multithreading support for loading
	private HandlerThread thread;
	private Handler handler;

	/**
	 * Cleared at the start of each load task and set only when that task finishes without an early
	 * return, so it stays false after a failed loadVideoList.
	 */
	boolean loaded;
	
	private static VideoSharingGallery instance;
	
	private VideoSharingGallery() {
		
		topGalleryList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
		newGalleryList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
		myGalleryList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
		
		blacklist = new Hashtable<String, String>();
		lock = new Object();
		
		// multithreading support for loading
		thread = new HandlerThread("VideoSharingGalleryThread");
		thread.start();
		Looper looper = thread.getLooper();
		handler = new Handler(looper);
		
	}
	
	public static synchronized VideoSharingGallery getInstance() {
		if (instance == null) {
			instance = new VideoSharingGallery();

			// After construction, prefToData is called once for each of the four storage names
			// used by the lists and the blacklist.
			TalkingFriendsApplication.prefToData(
					TalkingFriendsApplication.getMainActivity(),
					"topGalleryList");

			TalkingFriendsApplication.prefToData(
					TalkingFriendsApplication.getMainActivity(),
					"newGalleryList");
 
			TalkingFriendsApplication.prefToData(
					TalkingFriendsApplication.getMainActivity(),
					"myGalleryList");

			TalkingFriendsApplication.prefToData(
					TalkingFriendsApplication.getMainActivity(),
					"galleryBlacklist");
			
		}
		return instance;
	}
	
	/**
	 * Fills the new and top lists from the stored videoLists JSON, which must hold both a newList
	 * and a topList array, then saves both lists; myGalleryList is untouched. Any failure returns
	 * early with loaded false and nothing saved, though the new list may already have been
	 * refilled when the top list fails.
	 */
	public void loadVideoList(final Context context) {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				synchronized (lock) {

					loaded = false;

					JSONObject root;
					try {
						root = new JSONObject(Util.readData(context, "videoLists"));
					} catch (Exception e) {
						e.printStackTrace();
						e.getMessage();
						return;
					}

					if (!root.has("newList") || !root.has("topList")) {
						return;
					}

					try {
						JSONArray mostNewListArray = root.getJSONArray("newList");
						if (!fillListFromJson(mostNewListArray, newGalleryList)) {
							return;
						}

						JSONArray topListArray = root.getJSONArray("topList");
						if (!fillListFromJson(topListArray, topGalleryList)) {
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						e.getMessage();
						return;
					}

					loaded = true;

					storeListToPrefs("topGalleryList", topGalleryList);
					storeListToPrefs("newGalleryList", newGalleryList);

				}
			}
		});
	}
	
	/**
	 * Clears the list, then keeps each parsed element unless parsing rejected it or its id is
	 * blacklisted. It returns false at the first element that is not a JSON object and keeps the
	 * entries read before it: for the elements valid, not-an-object, valid, the list ends with one
	 * entry.
	 */
	private boolean fillListFromJson(JSONArray jsonListObjects, List<VideoSharingGalleryObject> list) {
		
		list.clear();
		
		for (int i = 0; i < jsonListObjects.length(); i++) {
			try {
				JSONObject jsonListObject = 
					(JSONObject) jsonListObjects.getJSONObject(i);

				VideoSharingGalleryObject videoSharingGalleryObject = 
					VideoSharingGalleryObject.parseJSONVideoListObject(jsonListObject);
				if (videoSharingGalleryObject != null && blacklist != null) {
					if (blacklist.get(videoSharingGalleryObject.getVideoId()) == null) {
						list.add(videoSharingGalleryObject);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				e.getMessage();
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Runs on the background thread without taking the lock, so it is ordered only against other
	 * posted tasks.
	 */
	public void saveListAsync(final String listName, final List<VideoSharingGalleryObject> listToSave) {
        
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				VideoSharingGallery.storeListToPrefs(listName, listToSave);
				
			}
		});
		
	}
	
	/**
	 * Copies the list while holding the list's own monitor, as synchronizedList requires for a
	 * consistent walk, then serializes the copy. impressionShown is reset on the live objects too,
	 * so after a save each listed object reports its impression as not shown. A failed write is
	 * only logged.
	 */
	private static void storeListToPrefs(String name, List<VideoSharingGalleryObject> list) {

		Gson gson = new Gson();

		VideoSharingGalleryObject[] videoSharingGalleryObjectArray;

		synchronized (list) {
			videoSharingGalleryObjectArray = new VideoSharingGalleryObject[list.size()];

			for (int i = 0; i < list.size(); i++) {
				videoSharingGalleryObjectArray[i] = list.get(i);
				videoSharingGalleryObjectArray[i].setImpressionShown(false);
			}
		}

		final String listString = gson.toJson(videoSharingGalleryObjectArray, VideoSharingGalleryObject[].class);
		try {
			Util.storeData(TalkingFriendsApplication.getMainActivity(), name, listString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Always starts from an empty list, so missing or unreadable data or a Gson failure leaves it
	 * empty; entries that are null, lack a video id or are blacklisted are dropped.
	 */
	private void loadListFromPrefs(String name, List<VideoSharingGalleryObject> list) {
				
		list.clear();
		
		String listString = null;
		try {
			listString = Util.readData(TalkingFriendsApplication.getMainActivity(), name);
		} catch (IOException e) {
		}
		
		if (listString == null) {
			return;
		}
		
		Gson gson = new Gson();
		VideoSharingGalleryObject[] videoSharingGalleryObjectArray;
		try {
			videoSharingGalleryObjectArray = gson.fromJson(listString,
					VideoSharingGalleryObject[].class);

			if (videoSharingGalleryObjectArray == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// skip null and blacklisted objects
		for (VideoSharingGalleryObject videoSharingGalleryObject : videoSharingGalleryObjectArray) {
			if (videoSharingGalleryObject != null && videoSharingGalleryObject.getVideoId() != null) {
				if (blacklist == null || blacklist.get(videoSharingGalleryObject.getVideoId()) == null) {
					list.add(videoSharingGalleryObject);
				}
			}
		}
		
	}

	public void loadListsAsync() {
        
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				synchronized (lock) {

					loaded = false;

					// The blacklist is rebuilt before the lists are read because loadListFromPrefs
					// filters against it.
					blacklist.clear();
					
					String listString = null;
					try {
						listString = Util.readData(TalkingFriendsApplication.getMainActivity(), "galleryBlacklist");
					} catch (IOException e) {
					}
					
					if (listString != null) {
						String[] blackListArray;
						Gson gson = new Gson();
						blackListArray = gson.fromJson(listString, String[].class);
						if (blackListArray != null) {
							for (String string : blackListArray) {
								blacklist.put(string, string);
							}
						}
					}

					loadListFromPrefs("topGalleryList", topGalleryList);
					loadListFromPrefs("newGalleryList", newGalleryList);
					loadListFromPrefs("myGalleryList", myGalleryList);

					loaded = true;

				}
			}
		});
		
	}
	
	/**
	 * Runs on the calling thread and, by taking the lock, waits for any running load task before
	 * writing the blacklist and all three lists.
	 */
	public void saveLists() {
		synchronized (lock) {
			
			{
				Gson gson = new Gson();
				
				String[] blackListArray = new String[blacklist.size()];
				
				Collection<String> blacklistValues = blacklist.values();
				int i = 0;
				for (String string : blacklistValues) {
					blackListArray[i] = string;
					i++;
				}
				 
				final String blackListString = gson.toJson(blackListArray, String[].class);
				
				try {
					Util.storeData(TalkingFriendsApplication.getMainActivity(), "galleryBlacklist", blackListString);
				} catch (IOException e) {
				}
			}

			storeListToPrefs("topGalleryList", topGalleryList);
			storeListToPrefs("newGalleryList", newGalleryList);
			storeListToPrefs("myGalleryList", myGalleryList);

		}
	}
	
	public final boolean addToMyGallery(VideoSharingGalleryObject videoSharingGalleryObject) {
		
		synchronized (lock) {
			
			boolean ret = false;
			// contains relies on equals, which VideoSharingGalleryObject does not override, so
			// only the same instance counts as present. New entries go to the front and are not
			// written out until a later save.
			if (myGalleryList.contains(videoSharingGalleryObject) == false) {
				myGalleryList.add(0, videoSharingGalleryObject);
				ret = true;
			}
			return ret;
		}
		
	}
	
	/**
	 * Affects only later loads, which skip this id; entries already in the lists stay until they
	 * are reloaded.
	 */
	public void addToBlacklist(String videoId) {
		blacklist.put(videoId, videoId);
	}

}
