package com.ixtenix.engine.soundProcessing;

/**
 * A character's voice: pitch in semitones and rate change in percent.
 */
public class SoundProcessingSettings {
    public final int pitchSemiTones;
    public final float rateChange;
    /**
     * The rate change in percent: the voice comes out (100 + speedPercent) / 100 times as fast.
     */
    public final float speedPercent;

    public SoundProcessingSettings(int pitchSemiTones, float rateChange) {
        this.pitchSemiTones = pitchSemiTones;
        this.rateChange = rateChange;
        this.speedPercent = rateChange;
    }

    @Override
    public String toString() {
        return "SoundProcessingSettings [pitchSemiTones=" + pitchSemiTones + ", rateChange=" + rateChange + "]";
    }
}
