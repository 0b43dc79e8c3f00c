/*
 * Base for effects with live and recording variants; attachActivity stores the activity and
 * returns the effect for chaining, and the reset, frame and draw hooks default to doing nothing.
 */
package com.ixtenix.engine.animation;

import android.app.Activity;
import android.graphics.Canvas;

public abstract class Effect {
    protected Activity activity;

    public final Effect attachActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void reset() {}
    public void nextEffectFrame() {}
    public void draw(Canvas canvas) {}
    public abstract void executeLive();
    public abstract void executeRecording();
}
