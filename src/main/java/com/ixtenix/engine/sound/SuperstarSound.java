/*
 * Plays one beep code as 16-bit mono PCM at 44.1 kHz on the calling thread, then keeps the stream
 * open for any codes other threads queue with appendBeep meanwhile, turning each into samples
 * through SuperstarsSoundGenerator. The queue is guarded by synchronizing on it; playing and
 * stopped are volatile so that other threads can poll isPlaying and call stopPlaying.
 */
package com.ixtenix.engine.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixtenix.superstars.SuperstarsSoundGenerator;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A beep code played at 44.1 kHz on the calling thread; codes appended while it plays follow it.
 */
public class SuperstarSound {
    public int soundIndex;
    private final short[] samples;
    private final Queue<Integer> appended = new LinkedList<Integer>();
    private volatile boolean playing;
    private volatile boolean stopped;

    public SuperstarSound(short[] samples) {
        this.samples = samples;
    }

    /**
     * Blocks until the sound and every appended code have played, or stopPlaying is called.
     */
    public void play(int soundIndex) {
        this.soundIndex = soundIndex;
        stopped = false;
        playing = true;
        // The buffer holds the first code whole, at two bytes per sample, and is never smaller
        // than 4096 bytes.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(samples.length * 2, 4096), AudioTrack.MODE_STREAM);
        try {
            track.play();
            short[] next = samples;
            // The stop flag is checked only between writes, so a code already handed to the track
            // is written in full before playback ends.
            while (next != null && !stopped) {
                track.write(next, 0, next.length);
                Integer code;
                synchronized (appended) {
                    code = appended.poll();
                }
                next = code == null ? null : SuperstarsSoundGenerator.getInstance().createSound(code).samples;
            }
            track.stop();
        } finally {
            track.release();
            // Cleared in finally, so isPlaying turns false even when a write throws.
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlaying() {
        stopped = true;
    }

    public void appendBeep(int code) {
        synchronized (appended) {
            appended.add(code);
        }
    }
}
