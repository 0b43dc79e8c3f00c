/*
 * Aux animation base that switches aux mode on as soon as it is constructed.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.talkingfriends.animations.AuxAnimation;

public abstract class BaseAuxAnimation extends AuxAnimation {
	
	public BaseAuxAnimation() {
		this.auxMode = true;
	}	
	
}
