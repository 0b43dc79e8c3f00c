/*
 * One frame of an animating thread's animation, holding its frame name, index, bitmap, sound,
 * delay and drawing flags; loadFrame fills the name and index from the owner's frame list.
 */
package com.ixtenix.engine.animation;

import com.ixtenix.engine.sound.Sound;

public class AnimationElt {
    final private AnimatingThread owner;

    public Sound sound;
    public BitmapProxy bitmap;
    public String frameName;
    public int delay;

    public long timestamp;

    boolean cacheable = true;
    public boolean looping;
    boolean ready;

    int layer;
    public int index;

    public String fileName;
    Effect effect;

    public AnimationElt(AnimatingThread owner) {
        this.owner = owner;
    }

    /**
     * Returns this for chaining; the name is looked up in the owner's frame list by position.
     */
    final AnimationElt loadFrame(int frameIndex) {
        this.frameName = (String) owner.getFrameNames().get(frameIndex);
        index = frameIndex;
        return this;
    }

    public void dontCache() {
        if (bitmap != null && bitmap.bitmap != null && bitmap.enabled) {
            bitmap.bitmap.recycle();
        }
    }

    @Override
    public String toString() {
        return frameName;
    }
}
