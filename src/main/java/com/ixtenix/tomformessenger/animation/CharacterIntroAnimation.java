/*
 * Writes a character's intro clip at the very start of a recording. The constructor prepares a
 * 480-resolution background and the character's intro frames. recorderHasStarted fills frames 0
 * onward with them. It also puts one Speech on frame 0, and that Speech grows by a tenth of a
 * second of zero samples for each intro frame.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Speech;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.talkingfriends.animations.AuxAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

import java.util.ArrayList;
import java.util.List;

public class CharacterIntroAnimation {
	
	private final AddOnLessAnimation addOnAnimation;
	public final AuxAnimation auxAnimation;
	
	public CharacterIntroAnimation(final BackgroundInfo background, final CharacterInfo character) {
		
		this.addOnAnimation = new AddOnLessAnimation() {{
			resolution = 480f;
			setImageDir(background.getResourceName()+"_480");
			addImage(background.getAnimationIndex(character.isHighBackground()));
		}};
		
		this.auxAnimation = new LowAuxAnimation() {{
			resolution =480f;
			setImageDir(character.getId()+"_intro");
			addAllImages();
		}};
	}
	
	public void recorderHasStarted(Recorder rec) {
		int nbFrames = auxAnimation.getFrames().size();		
		rec.frameSounds[0] = new ArrayList<>();
		
		// The buffer length is samplingRate × timeout in seconds × 2. For example, 44100 Hz and
		// 5000 ms give 44100 * 5000 / 1000 * 2 = 441000 samples. The division comes after the
		// multiply, so fractional seconds are not lost.
		short[] buffer = new short[TalkingFriendsApplication.samplingRate * TalkingFriendsApplication.getMainActivity().getRecorderTimeoutMs() / 1000 * 2];
		Speech s = new Speech(buffer, 0);
		rec.frameSounds[0].add(s);
		rec.endFrame = 0;
		// The loop leaves endFrame equal to the number of intro frames. With no intro frames it
		// stays 0, and frame 0 carries only the Speech.
		while (rec.endFrame < nbFrames) {
			// Each intro frame adds samplingRate / 10 zero samples, so the sound stays aligned at
			// 100 ms per frame.
			s.extendSound(new short[TalkingFriendsApplication.samplingRate / 10]);
	        rec.backgroundFrames[rec.endFrame] = new BitmapProxy(addOnAnimation.getElement(0).frameName);
	        rec.auxFrames[rec.endFrame] = createFrameProxies(rec.endFrame);
	        rec.encoder.update(rec.endFrame);
			rec.endFrame++;
		}
	}
	
	private ArrayList<BitmapProxy> createFrameProxies(int index){
		List<BitmapProxy> list = auxAnimation.getAddOnFrames(index);
		
		ArrayList<BitmapProxy> frameProxies = new ArrayList<BitmapProxy>(list.size() + 1);
		frameProxies.add(new BitmapProxy(auxAnimation.getElement(index).frameName));
		frameProxies.addAll(list);
		return frameProxies;
	}
	
}
