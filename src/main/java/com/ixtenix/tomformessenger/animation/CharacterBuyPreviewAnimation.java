/*
 * Shows a purchase preview of a character: it loops on a single background frame, and that frame
 * can draw a bitmap from supplied bytes in place of the background resource.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.animation.AnimationElt;
import com.ixtenix.engine.animation.ByteBitmapProxy;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;

public class CharacterBuyPreviewAnimation extends AddOnLessAnimation {

	private final CharacterInfo character;
	private final byte[] bitmapBytes;
	private final BackgroundInfo background;
	
	public CharacterBuyPreviewAnimation(CharacterInfo character, byte[] bitmapBytes, BackgroundInfo background) {
		this.character = character;
		this.bitmapBytes = bitmapBytes;
		this.background = background;
	}

	@Override
	public void onEntry() {
		super.onEntry();
		setImageDir(background.getResourceName());
		addImage(background.getAnimationIndex(character.isHighBackground()));
		// When the bytes are null, the background resource frame is shown unchanged. Otherwise
		// element 0 keeps its place in the sequence but draws the supplied bytes.
		if (bitmapBytes != null) {
			AnimationElt animationElt = getElement(0);
			animationElt.looping = true;
			animationElt.bitmap = new ByteBitmapProxy("netBitmap", bitmapBytes);
		}
		// The loop range covers only the first element, so playback stays on that one frame.
		loopStart = 0;
		loopEnd = 1;
	}
	
	
}
