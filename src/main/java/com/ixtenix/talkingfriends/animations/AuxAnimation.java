package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AuxAddOnAnimation;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;

import java.util.List;

/**
 * An animation drawn over another, with the overlays of the add-ons the character wears.
 */
public class AuxAnimation extends AnimatingThread {
    private boolean addOnsLoaded;

    protected AuxAddOnAnimation createAddOnAnimation(AddOn addOn) {
        return new AuxAddOnAnimation(addOn);
    }

    /**
     * The enabled add-ons' overlays are loaded on first use, for the frames listed by then.
     */
    @Override
    public synchronized List<BitmapProxy> getAddOnFrames(int frameIndex) {
        if (!addOnsLoaded) {
            addOnsLoaded = true;
            List<AddOn> addOns = TalkingFriendsApplication.getMainActivity().getAddOnManager().getEnabledAddOns();
            if (addOns != null) {
                for (AddOn addOn : addOns) {
                    auxAnimations.add(prepareAddOn(createAddOnAnimation(addOn)));
                }
            }
        }
        return super.getAddOnFrames(frameIndex);
    }
}
