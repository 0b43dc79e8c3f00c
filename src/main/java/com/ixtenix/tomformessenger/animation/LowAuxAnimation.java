/*
 * Aux animation whose add-on creation is sealed: createAddOnAnimation just defers to AuxAnimation
 * and cannot be overridden further.
 */
package com.ixtenix.tomformessenger.animation;

import com.ixtenix.engine.animation.AuxAddOnAnimation;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.animations.AuxAnimation;

public class LowAuxAnimation extends AuxAnimation{
	
	@Override
	protected final AuxAddOnAnimation createAddOnAnimation(AddOn addon) {
		return super.createAddOnAnimation(addon);
	}
}
