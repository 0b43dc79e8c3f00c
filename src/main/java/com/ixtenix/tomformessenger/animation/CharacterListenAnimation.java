/*
 * Listening state: it loops the background image indefinitely and overlays the character's single
 * listen frame, and neither layer is recordable. The state cannot be interrupted, and a
 * repeatCount of Integer.MAX_VALUE keeps it repeating until it is left. On exit it uncaches the
 * background element and turns aux recording back on in the engine's recorder.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationElt;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

public class CharacterListenAnimation extends AddOnLessAnimation {
	
	private final CharacterInfo character;
	private final BackgroundInfo background;
	private AnimatingThread listenAuxAnimation;
    
    public CharacterListenAnimation(final BackgroundInfo background, final CharacterInfo character) {
    	this.background = background;
    	this.character = character;
		
        repeatCount = Integer.MAX_VALUE;
        interruptible = false;
        recordable = false;
    }

    @Override
    public void onEntry() {
		setImageDir(background.getResourceName());
		addImage(background.getAnimationIndex(character.isHighBackground()));
		
        // Looping element 0 with a loop range of 0 to 1 holds the background on one frame.
        elements.get(0).looping = true;
        loopStart = 0;
        loopEnd = 1;
        
        listenAuxAnimation = new BaseAuxAnimation() {
            @Override
            public void onEntry() {
            	super.onEntry();
                setImageDir(character.getId()+"_listen");
                addImage(0);
                // Keeps the listen overlay out of recordings. The outer onExit re-enables aux
                // recording.
                recordable = false;
            }

            @Override
			public final AnimationElt nextElement(boolean check){
                // Forcing elementIndex to 0 makes every step return the one listen frame.
                elementIndex = 0;
                return super.nextElement(check);
            }
        };
        
        addAuxAnimation(listenAuxAnimation);
    }

    @Override
    public void onExit() {
        super.onExit();
        elements.get(0).dontCache();
        Engine.getInstance().recorder.enableAuxRecording();
    }
}
