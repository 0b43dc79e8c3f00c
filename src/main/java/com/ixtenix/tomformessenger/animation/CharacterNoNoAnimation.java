/*
 * Plays the character's no-no clip once over a looping background, then ends itself: when the aux
 * clip exits, it calls quit on the enclosing animation. Unlike the listen state, it can be
 * interrupted.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

public class CharacterNoNoAnimation extends AddOnLessAnimation {
	
	private final BackgroundInfo background;
	private final CharacterInfo character;
	private AnimatingThread noNoAuxAnimation;
	
	public CharacterNoNoAnimation(final BackgroundInfo background, final CharacterInfo character) {
		this.background = background;
		this.character = character;
		this.interruptible = true;
	}
	
	@Override
	public void onEntry() {
		super.onEntry();
		setImageDir(background.getResourceName());
		addImage(background.getAnimationIndex(character.isHighBackground()));
		
		// The background loops on its single frame, so the aux clip alone decides how long the
		// state lasts.
		elements.get(0).looping = true;
		loopStart = 0;
		loopEnd = 1;
		
		noNoAuxAnimation = new BaseAuxAnimation() {
	        @Override
	        public void onEntry() {
	            super.onEntry();
	            setImageDir(character.getId()+"_nono");
	            addAllImages();
	        }

	        @Override
	        public void onExit() {
	            super.onExit();
	            // Ends the enclosing animation when the clip finishes. Without this call the
	            // looping background would have nothing to stop it.
	            CharacterNoNoAnimation.this.quit();
	        }
	
		};
        addAuxAnimation(noNoAuxAnimation);
    }
    
    @Override
    public void onExit() {
    	super.onExit();
    	// The background element is marked not to be cached after exit.
    	elements.get(0).dontCache();
	}


}
