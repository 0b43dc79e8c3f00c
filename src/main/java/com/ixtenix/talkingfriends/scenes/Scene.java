package com.ixtenix.talkingfriends.scenes;

/**
 * A screen's views and touch zones, shown while its game state is entered.
 */
public abstract class Scene {

	protected boolean entered = false;

	public void onEnter() {
		entered = true;
	}

	public void onExit() {
		entered = false;
	}
}
