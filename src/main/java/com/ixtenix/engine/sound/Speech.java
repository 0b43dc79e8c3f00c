package com.ixtenix.engine.sound;

/**
 * A voice that grows while it is processed: the first length samples of buffer are its sound so
 * far, and extendSound appends after them.
 */
public class Speech extends Sound {

    public Speech(short[] buffer, int length) {
        super(buffer, length);
    }

    /**
     * Samples past the end of the buffer are dropped.
     */
    public synchronized void extendSound(short[] more) {
        int count = Math.min(more.length, samples.length - length);
        System.arraycopy(more, 0, samples, length, count);
        length += count;
    }
}
