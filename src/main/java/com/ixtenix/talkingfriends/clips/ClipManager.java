/*
 * Placeholder clip handling: the lifecycle and clip methods have empty bodies, and getClipTitles
 * returns a fresh one-entry array on each call.
 */
package com.ixtenix.talkingfriends.clips;


public class ClipManager {

	
	public void setup() {
	}

	
	public void onResume() {
	}

	
	public void onPause() {
	}

	
	public void loadClip() {
	}

	
	public void showClip() {
	}
	

	
	public void checkPoints() {
	}
	

	
	public static String[] getClipTitles(){
		String[] items = new String[]{"None available"};
		return items;
	}
}
