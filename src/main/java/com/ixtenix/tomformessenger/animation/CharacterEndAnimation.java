/*
 * Appends a character's closing clip to a recording once capture has stopped. The constructor
 * prepares a 480-resolution background and the character's end frames. recorderHasStopped then
 * writes one recorder frame per end frame after currentFrame, followed by ten copies of the last
 * end frame. It attaches the end sound to the first appended frame, sets endFrame, then stops and
 * flushes the encoder.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.talkingfriends.animations.AuxAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

import java.util.ArrayList;
import java.util.List;

public class CharacterEndAnimation {
	
	private final AddOnLessAnimation addOnAnimation;
	private final AuxAnimation auxAnimation;
	private final String soundName;
	
	public CharacterEndAnimation(final BackgroundInfo background, final CharacterInfo character) {
		
		this.addOnAnimation = new AddOnLessAnimation() {{
			resolution = 480f;
			setImageDir(background.getResourceName()+"_480");
			addImage(background.getAnimationIndex(character.isHighBackground()));
		}};
		
		this.auxAnimation = new LowAuxAnimation() {{
			resolution =480f;
			setImageDir(character.getId()+"_end");
			addAllImages();
		}};
		
		this.soundName = character.getId()+"_end";	
	}
	
	private BitmapProxy createFirstFrameProxy(){
		return new BitmapProxy(addOnAnimation.getElement(0).frameName);
	}
	
	/**
	 * Builds the layer list for one recorder frame: the aux frame at index comes first, followed
	 * by that frame's add-on frames.
	 */
	private ArrayList<BitmapProxy> createFrameProxies(int index){
		List<BitmapProxy> list = auxAnimation.getAddOnFrames(index);
		
		ArrayList<BitmapProxy> frameProxies = new ArrayList<BitmapProxy>(list.size() + 1);
		frameProxies.add(new BitmapProxy(auxAnimation.getElement(index).frameName));
		frameProxies.addAll(list);
		return frameProxies;
	}
	
	
    
	public void recorderHasStopped(Recorder recorder) {
		
		int nbFrames = auxAnimation.getFrames().size();

		Sound soundToPlay = Engine.getInstance().sounds.getSound(soundName);

		int i = recorder.currentFrame;
		for (int j = 0; j < nbFrames; j++) {
			++i;
			
			// The sound goes only on the first appended frame and is then cleared. If that frame
			// lies beyond frameSounds, the sound is dropped rather than moved to a later frame.
			if (soundToPlay != null) {
				if (i < recorder.frameSounds.length) {
					if (recorder.frameSounds[i] == null)
						recorder.frameSounds[i] = new ArrayList<Sound>(1);
					recorder.frameSounds[i].add(soundToPlay);
				}
				soundToPlay = null;
			}
			
            recorder.backgroundFrames[i] = createFirstFrameProxy();
            recorder.auxFrames[i] = createFrameProxies(j);
            recorder.encoder.update(i);
		}

		// Holds the last end frame for ten more frames. It is skipped when there are no end
		// frames, because index nbFrames - 1 would then be -1.
		for (int j = 0; j < 10 && nbFrames > 0; j++) {
			
			++i;
            recorder.backgroundFrames[i] = createFirstFrameProxy();
            recorder.auxFrames[i] = createFrameProxies(nbFrames - 1);
            recorder.encoder.update(i);
		}

		// For currentFrame 40 and 5 end frames, frames 41 to 45 play the clip, frames 46 to 55
		// repeat its last frame, and endFrame becomes 55.
		recorder.endFrame = i;
		recorder.encoder.stop();
		recorder.encoder.flush();
	}
	
}
