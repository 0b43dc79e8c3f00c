/*
 * Runs the recording scene. The constructor finds the scene view and registers the record button
 * and its counter with RecorderButtonAndCounterManager on Main's event bus. On the first onEnter,
 * init builds a touch zone manager with a single button zone for the record button. onEnter shows
 * the scene view and onExit hides it.
 */
package com.ixtenix.tomformessenger.scene;

import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.talkingfriends.gui.RecorderButtonAndCounterManager;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessengerfree.R;

import org.springframework.util.Assert;

public class RecordingScene extends Scene {

	private final Main main;
	private final ViewGroup sceneView;

	private TouchZoneManager touchZoneManager;
	
	private boolean initialized = false;
	
	/**
	 * Registration happens at construction, before any entry, so the recorder and counter are
	 * already wired to the event bus when the scene is first shown.
	 */
	public RecordingScene(Main main) {
		this.main = main;
		sceneView = (ViewGroup) main.findViewById(R.id.recordingScene);
		
		RecorderButtonAndCounterManager.create(main, main.eventBus,
				R.id.recButton, R.id.counterView, R.id.counterText,
				R.drawable.record, R.drawable.record,
				R.drawable.record_active, R.anim.recorder_counter_slide_up);

	}

	/**
	 * Like MainScene.init, a second call fails the Assert.state check.
	 */
	public void init() {
		Assert.state(!initialized, "Already initialized");
    	
    	touchZoneManager = new TouchZoneManager(Main.getStateManager(), sceneView);
    	
		touchZoneManager.addButtonZone(R.id.recButton,
				5);
    	
    	initialized = true;
	}

	/**
	 * Initialization is deferred to the first entry; later entries only refresh the debug
	 * backgrounds and visibility.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
		if (!initialized) {
			init();
		}
		
		
		touchZoneManager.setDebugBackgroundToAllButtons();
		touchZoneManager.setDebugBackgroundToAllTouchZones();
		sceneView.setVisibility(View.VISIBLE);

	}
	
	@Override
	public void onExit() {
		super.onExit();
		sceneView.setVisibility(View.GONE);
	}

}
