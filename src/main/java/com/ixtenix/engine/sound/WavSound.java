package com.ixtenix.engine.sound;

/**
 * A sound over a whole PCM array.
 */
public class WavSound extends Sound {

    public WavSound(short[] pcm) {
        super(pcm, pcm.length);
    }
}
