package com.ixtenix.engine.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

/**
 * 16-bit mono PCM at TalkingFriendsApplication.samplingRate, read in 100 ms chunks. The same
 * chunks feed the speaker (play) and the recorder's mix (readSamples).
 */
public abstract class Sound {
    protected short[] samples;
    protected int length;
    protected int position;
    protected boolean looping;
    private boolean loopingAtStart;
    private boolean fadingOut;
    private float fade = 1f;
    private float volume = 1f;
    private volatile boolean stopped;
    private volatile Thread playThread;

    protected Sound(short[] samples, int length) {
        this.samples = samples;
        this.length = length;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        loopingAtStart = looping;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * The next chunk of at most samplingRate/10 samples, scaled by volume and fade, or null once
     * the sound has ended. A looping sound starts over at its end.
     */
    public synchronized short[] readSamples() {
        if (position >= length) {
            if (!looping || length == 0) {
                return null;
            }
            position = 0;
        }
        int count = Math.min(TalkingFriendsApplication.samplingRate / 10, length - position);
        short[] chunk = new short[count];
        float gain = volume * fade;
        for (int i = 0; i < count; i++) {
            chunk[i] = (short) (samples[position + i] * gain);
        }
        position += count;
        return chunk;
    }

    /**
     * Plays the sound from its current position on its own thread.
     */
    public void play() {
        stopped = false;
        Thread thread = new Thread("Sound") {
            @Override
            public void run() {
                int rate = TalkingFriendsApplication.samplingRate;
                int bufferSize = Math.max(rate / 5, AudioTrack.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
                try {
                    track.play();
                    short[] chunk;
                    while (!stopped && playThread == this && (chunk = readSamples()) != null) {
                        byte[] pcm = new byte[chunk.length * 2];
                        for (int i = 0; i < chunk.length; i++) {
                            pcm[2 * i] = (byte) chunk[i];
                            pcm[2 * i + 1] = (byte) (chunk[i] >> 8);
                        }
                        track.write(pcm, 0, pcm.length);
                    }
                    track.stop();
                } finally {
                    track.release();
                }
            }
        };
        playThread = thread;
        thread.start();
    }

    public void stopPlaying() {
        stopped = true;
    }

    public synchronized void resetSoundPosition() {
        position = 0;
    }

    public synchronized void resetFadeOut() {
        fadingOut = false;
        fade = 1f;
    }

    public synchronized void resetLooping() {
        looping = loopingAtStart;
    }

    public synchronized void stopLooping() {
        looping = false;
    }

    public synchronized void startFadeOut() {
        fadingOut = true;
    }

    /**
     * One frame of a started fade-out: the gain drops by a tenth, so it is silent after a second.
     */
    public synchronized void fadeOut() {
        if (fadingOut) {
            fade = Math.max(0f, fade - 0.1f);
        }
    }
}
