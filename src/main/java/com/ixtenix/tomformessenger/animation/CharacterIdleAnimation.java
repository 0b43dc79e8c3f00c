/*
 * Idle state for a character: it loops the background image and overlays one idle frame, taken
 * from the character's idle directory, as an aux animation. The constructor applies priority 50
 * when incSoundNbr is true, and setInitialPriority applies priority 10.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationElt;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.animations.AddOnLessIdleAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

public class CharacterIdleAnimation extends AddOnLessIdleAnimation {
	
	private final CharacterInfo character;
	private AnimatingThread idleAuxAnimation;
	
	public CharacterIdleAnimation(StateManager stateManager, com.ixtenix.gamelogic.State parentState, final BackgroundInfo background, final CharacterInfo character, boolean incSoundNbr) {
		super(stateManager, parentState, background.getResourceName(), background.getAnimationIndex(character.isHighBackground()));
		
		this.character = character;
		
		if (incSoundNbr) withPriority(50);
	}

    @Override
    public void setInitialPriority() {
    	super.setInitialPriority();
    	withPriority(10);
    }
	
	@Override
	public void onEntry() {
		super.onEntry();
		
		// Making element 0 loop keeps the background on screen for as long as the idle state runs.
		elements.get(0).looping = true;
		// A new aux animation is built on every entry, so it picks up the character's current idle
		// directory and image index.
		idleAuxAnimation = new BaseAuxAnimation() {
	        @Override
	        public void onEntry() {
	        	super.onEntry();
	            setImageDir(character.getIdleAnimationDir());
	            addImage(character.getIdleAnimationImageIndex());
	        }
	        
	        // Resetting elementIndex before each step keeps the aux animation on its single frame
	        // instead of running past it.
	        @Override
			public final AnimationElt nextElement(boolean check){
	            elementIndex = 0;
	            return super.nextElement(check);
	        }
		};
		
		addAuxAnimation(idleAuxAnimation);
	}
	
	@Override
	public void onExit() {
		super.onExit();
		// The background element is marked not to be cached once the state is left.
		elements.get(0).dontCache();
	}

}
