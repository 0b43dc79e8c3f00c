/*
 * Recording state. On every entry, it applies the current character's pitch and rate settings to
 * the engine's sound processor and clears its buffer. When entered from mainState, it also starts
 * voice recording, with a callback that writes composed snapshots as JPEG, and plays a listen
 * animation. Exit stops the recording and quits that animation. Action -2 returns to mainState,
 * action 5 stops the recording while staying in this state, and action -15 opens sharing after a
 * delay.
 */
package com.ixtenix.tomformessenger.gamelogic;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;
import com.ixtenix.gamelogic.State;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.animation.CharacterListenAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundManager;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterManager;
import com.ixtenix.tomformessenger.scene.RecordingScene;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessenger.sharing.shareto.PlaybackShareToFlow;

import java.io.File;
import java.io.FileOutputStream;

public class RecordingState extends TomsState {

	private static final String className = RecordingState.class.getName();

	private final Main main;
	
	private final BackgroundManager backgroundManager;
	
	private final CharacterManager characterManager;

	private final RecordingScene scene;
	
	/**
	 * Created only on entries from mainState.
	 */
	private CharacterListenAnimation listenAnimation;
	
	public RecordingState(Main main, 
			BackgroundManager backgroundManager,
			CharacterManager characterManager) {
		this.main = main;
		this.backgroundManager = backgroundManager;
		this.characterManager = characterManager;
		
		scene = new RecordingScene(main);
	}

	@Override
	public void onEnter(Integer fromAction, State fromState) {
		super.onEnter(fromAction, fromState);
		scene.onEnter();
		
		// Sound settings are applied on every entry, before the check on the previous state.
		SoundProcessingSettings soundProcessingSettings =
			characterManager.getCurrentCharacter().getSoundProcessingSettings();
		// set pitch and rate shift
		Engine.getInstance().listener.soundProcessor.setPitchSemiTones(
				soundProcessingSettings.pitchSemiTones);
		// set rate change
		Engine.getInstance().listener.soundProcessor.setRateChange(
				soundProcessingSettings.rateChange);
		// clear sound processor buffer
		Engine.getInstance().listener.clearSPBuffer();
		
		if (fromState == main.mainState) {
			// start voice recording
			Engine.getInstance().recorder.setComposeImageCallback(
					new Recorder.ComposeImageCallback() {
				
				@Override
				public void onImageComposed(int errorCode,
						Bitmap bitmap) {
					// Only error code 0 writes a file. The old JPEG is deleted first and replaced
					// at quality 50, and any failure is logged, not rethrown.
					if (errorCode == 0) {
						try {
							File outFile = TalkingFriendsApplication.getJpgFile();
							outFile.delete();
							FileOutputStream out = new FileOutputStream(outFile);
							try {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
							} finally {
								// Closed in finally, so the stream is released even if compress
								// throws.
								out.close();
							}
						} catch (Exception e) {
							Log.e(className, "Could not write snapshot image", e);
						}
					}
				}
			});
			try {
				Engine.getInstance().recorder.startRecording();
				Engine.getInstance().recorder.recordingListener.enabled = true;
			} catch (Recorder.CantRecordException e) {
				TalkingFriendsApplication.getMainActivity().cantRecord();
			}
			// These calls run whether or not startRecording succeeded, and frameCount restarts at
			// zero for the new recording.
			Engine.getInstance().recorder.disableRecorder();
			Engine.getInstance().recorder.disableAuxRecording();
			Engine.getInstance().recorder.frameCount = 0;
			
			// animate listening character
			listenAnimation = new CharacterListenAnimation(
					backgroundManager.currentBackground,
					characterManager.getCurrentCharacter());
			listenAnimation.playAnimation();
		}
	}
	
	@Override
	public void onExit(Integer leavingAction, State toState) {
		super.onExit(leavingAction, toState);
		scene.onExit();
		
		// Recording is stopped on every exit, whatever the target state.
		Engine.getInstance().recorder.stopRecording(false, false);
		listenAnimation.quit();
	}

	@Override
	public final State resolveState(int action) {
		State toState = this;
		new StringBuilder("onAction(): action = ").append(action);
		switch (action) {
		case -2:
			toState = main.mainState;
			break;
			
		case 5:
			// stop recording
			Engine.getInstance().recorder.stopRecording(false, true);
			break;
			
		case -15:
			// share after a short delay
			main.mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					SharingViewHelper helper = (SharingViewHelper) main
							.showSoftView(1);
					if (helper != null) {
						PlaybackShareToFlow flow = new PlaybackShareToFlow();
						flow.setActivity(main);
						flow.setEventBus(main.eventBus);
						// Fires the last-used-app share action on the sharing view's state
						// manager, with a flow bound to this activity and event bus.
						helper.stateManager.fireAction(helper.shareState,
								SharingAction.BUTTON_LAST_USED_APP, flow);
					}
				}
			}, 500L);
			
			break;
			
		default:
			throw new IllegalStateException("Unkown action " + action);
		}
		return toState;
	}
	
	@Override
	public final AnimatingThread getAnimatingThread() {
		return null;
	}
	
	@Override
	public final boolean isActive() {
		// Always active, and it accepts speech, unlike MainState.
		return true;
	}

	@Override
	public final SpeechAnimation getSpeechAnimation() {
		return null;
	}

	@Override
	public final boolean acceptsSpeech() {
		return true;
	}	
}
