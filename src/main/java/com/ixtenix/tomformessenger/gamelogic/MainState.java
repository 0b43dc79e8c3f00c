/*
 * Main game state. resolveState maps numeric actions to scene updates, background and character
 * changes, stopping recorder processing, picking an image, launching the camera, and the switch to
 * recordingState. Each change of character, background or resume ends in updateCharacterPreview.
 * That method shows the buy preview for a character that is not ready, or hides it and plays the
 * idle animation. Taps (action 1) and detected speech play a no-no animation, and noNoCount
 * decides when a hint goes with it. The state listens for event -9 only while an image pick from
 * request 300 is pending.
 */
package com.ixtenix.tomformessenger.gamelogic;

import android.app.Activity;
import android.content.Intent;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.PhotoResizer;
import com.ixtenix.tomformessenger.activity.O7CamcorderActivity;
import com.ixtenix.tomformessenger.animation.CharacterIdleAnimation;
import com.ixtenix.tomformessenger.animation.CharacterNoNoAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundManager;
import com.ixtenix.tomformessenger.gamelogic.background.UserBackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.AddOnCharacterInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterManager;
import com.ixtenix.tomformessenger.gamelogic.character.UserCharacterInfo;
import com.ixtenix.tomformessenger.scene.MainScene;
import com.ixtenix.video.avi.AviCreator;

import org.springframework.util.Assert;

public class MainState extends TomsState implements EventListener {

	private final Main main;

	private final MainScene scene;
	
	private final BackgroundManager backgroundManager;
	
	private final CharacterManager characterManager;

	private CharacterNoNoAnimation noNoAnimation;

	private int noNoCount;

	public MainState(Main main, MainScene scene,
			BackgroundManager backgroundManager,
			CharacterManager characterManager) {
		this.main = main;
		this.scene = scene;
		this.backgroundManager = backgroundManager;
		this.characterManager = characterManager;
	}
	
	@Override
	public void onEnter(Integer fromAction, State fromState) {
		super.onEnter(fromAction, fromState);
		scene.onEnter();
		// Reset so the first no-no after each entry shows a hint.
		noNoCount = 0;
		
		// resume game when coming back from the recording state
		if (fromAction != null && 
			(fromAction.intValue() == -2
			|| fromAction.intValue() == 5)
			&& fromState == main.recordingState) {
			
			// Resumes only when coming back from recordingState through action -2 or 5; other
			// entries wait for the start action -1.
			resumeGame();
		}
	}

	@Override
	public void onExit(Integer leavingAction, State toState) {
		super.onExit(leavingAction, toState);
		scene.onExit();
		// Cleared so the playing check in playNoNoAnimation starts fresh on the next entry.
		noNoAnimation = null;
	}

	@Override
	public final State resolveState(int action) {
		// Stays in this state unless action 5 picks recordingState.
		State toState = this;
		new StringBuilder("onAction(): action = ").append(action);
		switch (action) {
		case -2:
			resumeGame();
			break;
			
		case -5:
			break;
		case -15:
			// Recorder processing and AVI conversion are stopped only while the processing flag is
			// set.
			if (Engine.getInstance().recorder.processing) {
				Engine.getInstance().recorder.stopProcessing();
				AviCreator.quitConverting();
			}
			break;

		case 5:
			// Throws IllegalStateException if the current character is not ready.
			Assert.state(characterManager.getCurrentCharacter().isReady(),
					"Cannot record if character is not ready");
			// A user background with no user images and a character that is not user-made shows
			// the hint and keeps this state instead of recording.
			if (canRecordWithBackground()) {
				scene.showBackgroundHint();
			} else {
				toState = main.recordingState;
			}			
			break;

		case -3:
			// ignore
			break;

		case -1:
			main.getNewsManager().onGamePlayStart();
			scene.onStartAction();
			updateCharacterPreview();
			break;

		case 3:
			Assert.state(characterManager.getCurrentCharacter().isReady(),
					"Cannot change background if character is not ready");
			backgroundManager.nextBackground();
			scene.onBackgroundChange();
			updateCharacterPreview();
			break;

		case 2:
			resetCharacter();
			break;

		case 1:
			playNoNoAnimation();
			break;
			
		case 7:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			
			// Registered before the chooser starts so the -9 result event reaches onEvent, which
			// removes it again when request 300 comes back.
			main.eventBus.addListener(-9, this);
			main.startActivityForResult(Intent.createChooser(intent, null), 300);
			
			break;
			
		case 6:
			Intent cameraIntent = new Intent(main, O7CamcorderActivity.class);
			// The camera activity receives the current character id and the original screen width
			// and height.
			cameraIntent.putExtra("character", characterManager.getCurrentCharacter().getId());
			cameraIntent.putExtra("width", main.originalWidth);
			cameraIntent.putExtra("height", main.originalHeight);
			main.startActivity(cameraIntent);
			break;
			
		default:
			// Any action not listed throws.
			throw new IllegalStateException("Unkown action " + action);
		}
		return toState;
	}

	private void resumeGame() {
		main.getNewsManager().onGamePlayStart();
		scene.onResumeAction();
		updateCharacterPreview();
	}
	
	private void updateCharacterPreview() {
		CharacterInfo character = characterManager.getCurrentCharacter();
		// Relies on every character that is not ready being an AddOnCharacterInfo; the cast throws
		// ClassCastException otherwise.
		if (!character.isReady()) {
			main.characterBuyPreviewController.showPreview((AddOnCharacterInfo) character,
					backgroundManager.currentBackground);
		} else {
			main.characterBuyPreviewController.hidePreview();
			createIdleAnimation(true).playAnimation();
		}
	}

	/**
	 * Synchronized on this instance, like resetCharacter, isActive and getSpeechAnimation.
	 */
	public synchronized void changeToCharacter(String newCharacterId) {
		characterManager.changeCharacter(newCharacterId);
		scene.onCharacterChange();
		updateCharacterPreview();
	}

	private synchronized void resetCharacter() {
		characterManager.selectCharacter();
		scene.onCharacterChange();
		updateCharacterPreview();
	}
	
	private void playNoNoAnimation() {
		// Plays nothing for a character that is not ready, or while the previous no-no animation
		// is still playing.
		if (!characterManager.getCurrentCharacter().isReady()) {
			return;
		}
		if (noNoAnimation != null && noNoAnimation.playing) {
			return;
		}
		noNoAnimation = new CharacterNoNoAnimation(
				backgroundManager.currentBackground, 
				characterManager.getCurrentCharacter());
		noNoAnimation.playAnimation();
		// A hint goes with every other play: counts 0, 2 and 4 show one, while 1 and 3 do not.
		if (noNoCount % 2 == 0) {
			if (canRecordWithBackground()) {
				scene.showBackgroundHint();
			} else {
				scene.showRecordingHint();
			}
		}
		noNoCount++;
	}

	public void onCharacterReadinessChange() {
		scene.onCharacterChange();
		updateCharacterPreview();
	}
	
	private boolean canRecordWithBackground() {
		// True only when all three hold: the background is a UserBackgroundInfo, the character is
		// not a UserCharacterInfo, and no user images exist.
		return backgroundManager.currentBackground instanceof UserBackgroundInfo &&
				!(characterManager.getCurrentCharacter() instanceof UserCharacterInfo) &&
				!UserBackgroundInfo.hasUserImages();
	}

	@Override
	public void onEvent(int eventId, Object data) {
		// Throws IllegalStateException for any id other than -9.
		Assert.state(eventId == -9, "Unknown eventId=" + eventId);
		
		ActivityResult result = (ActivityResult) data;
		
		// Results for other request codes are ignored, and the listener stays registered for them.
		if (result.requestCode == 300) {
			main.eventBus.removeListener(-9, this);
			
			// Any result except a cancel passes the picked image's URI to the resizer at the
			// original screen size.
			if (result.resultCode != Activity.RESULT_CANCELED) {
				PhotoResizer.resize(main, result.data.getData(), main.originalWidth, main.originalHeight, false);
			}
		}
	}

	private CharacterIdleAnimation createIdleAnimation(boolean animate) {
		return new CharacterIdleAnimation(Main.getStateManager(), this, 
				backgroundManager.currentBackground, 
				characterManager.getCurrentCharacter(), 
				animate);
	}
	
	@Override
	public final AnimatingThread getAnimatingThread() {
		// A new non-animating idle animation is created on each call.
		return createIdleAnimation(false);
	}

	@Override
	public final synchronized boolean isActive() {
		// Active only while the current character is ready.
		return characterManager.getCurrentCharacter().isReady();
	}

	@Override
	public final synchronized SpeechAnimation getSpeechAnimation() {
		return null;
	}

	@Override
	public final boolean acceptsSpeech() {
		return false;
	}
	
	@Override
	public void speechDetected() {
		// Moves onto the UI thread and checks entered there, because the state may have been left
		// before the runnable runs.
		main.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (entered) {
					playNoNoAnimation();
				}
			}
		});
	}
}
