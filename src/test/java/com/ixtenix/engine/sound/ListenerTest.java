/*
 * Feeds the listener generated microphone input and checks what it does with voice. It either
 * pitch-shifts the voice and hands frames to the sound processor's callback, or only reports
 * speech to the current state. setUp installs a fake microphone that plays the parts list chunk by
 * chunk. It also installs a state that answers acceptsSpeech from the accepts field and counts
 * speechDetected calls, plus a callback that records every processed frame and its peak amplitude.
 * listen then runs the listener until all parts are played, followed by a stretch of silence.
 */
package com.ixtenix.engine.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.tomformessenger.gamelogic.TomsState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The microphone is fed with tones through ShadowAudioRecord; the listener runs on its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    /**
     * Used alike for the generated tone, the AudioRecord and the frequency measurement.
     */
    private static final int RATE = TalkingFriendsApplication.samplingRate;

    /** Amplitude and length in 100 ms chunks of each part of the microphone's input. */
    private final List<int[]> parts = new ArrayList<int[]>();
    /**
     * Set on the listener's thread by the microphone and polled by listen on the test thread,
     * hence volatile.
     */
    private volatile boolean inputDone;
    private final List<short[]> frames = new ArrayList<short[]>();
    private final List<Integer> amplitudes = new ArrayList<Integer>();
    private Listener listener;
    /**
     * Number of speechDetected calls the state received.
     */
    private int detected;
    /**
     * What the state answers from acceptsSpeech.
     */
    private boolean accepts;

    @Before
    public void setUp() {
        Engine.killEngine();
        final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            // part indexes parts, written counts reads within the current part, and n counts
            // samples over all reads so the sine runs on without a jump between reads.
            int part, written;
            long n;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Once all parts are played, it reports done and returns silence, sleeping 10 ms
                // so the reading thread does not spin.
                if (part == parts.size()) {
                    inputDone = true;
                    sleep(10);
                    Arrays.fill(buffer, offset, offset + size, (short) 0);
                    return size;
                }
                int[] p = parts.get(part);
                for (int i = 0; i < size; i++, n++) {
                    // A 440 Hz sine scaled by the part's amplitude; noise uses a random value
                    // between minus and plus the magnitude instead.
                    double tone = Math.sin(2 * Math.PI * 440 * n / RATE);
                    // a negative amplitude stands for noise
                    buffer[offset + i] = (short) (p[0] >= 0 ? p[0] * tone : -p[0] * (Math.random() * 2 - 1));
                }
                // Each read counts as one chunk, and after p[1] reads the next part begins; for
                // example {20000, 10} lasts ten reads.
                if (++written == p[1]) {
                    part++;
                    written = 0;
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                return microphone;
            }
        });
        StateManager.getInstance().setCurrentState(new TomsState() {
            @Override
            public boolean acceptsSpeech() {
                return accepts;
            }

            @Override
            public void speechDetected() {
                detected++;
            }

            @Override
            public State resolveState(int action) {
                return this;
            }

            @Override
            public AnimatingThread getAnimatingThread() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public SpeechAnimation getSpeechAnimation() {
                return null;
            }
        });
        listener = new Listener(null);
        listener.soundProcessor.setUpdateFramesCallback(new com.ixtenix.engine.soundProcessing.SoundProcessing.UpdateFramesCallback() {
            @Override
            public void update(int frameIndex, int maxSpAmp, short[] speech, boolean peakFound) {
                // Frames must arrive numbered 0, 1, 2 and so on, with none skipped.
                assertEquals(frames.size(), frameIndex);
                frames.add(speech);
                amplitudes.add(maxSpAmp);
            }
        });
    }

    @After
    public void tearDown() {
        listener.quit();
        ShadowAudioRecord.clearSource();
        Engine.killEngine();
    }

    private void listen() throws InterruptedException {
        // Set on the engine before the listener starts, with a buffer size of RATE bytes.
        Engine.getInstance().audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, RATE);
        // Starting inside the listener's monitor means its notify cannot be missed before wait
        // begins.
        synchronized (listener) {
            listener.start();
            listener.wait();
        }
        while (!inputDone) {
            Thread.sleep(20);
        }
        // the silence that follows
        Thread.sleep(300);
        listener.quit();
        // Gives the listener's thread time to stop before the assertions run.
        Thread.sleep(100);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Counts sign changes over frames from to to - 1; a tone crosses zero twice per cycle, so
     * crossings / 2 * RATE / samples is its frequency in Hz.
     */
    private double frequency(int from, int to) {
        int crossings = 0, samples = 0;
        short previous = 0;
        for (short[] frame : frames.subList(from, to)) {
            for (short s : frame) {
                if ((s < 0) != (previous < 0)) {
                    crossings++;
                }
                previous = s;
                samples++;
            }
        }
        return crossings / 2.0 * RATE / samples;
    }

    @Test
    public void voiceComesBackPitchedAndTalkFramesFollowItsLoudness() throws InterruptedException {
        accepts = true;
        parts.add(new int[] {0, 3});
        parts.add(new int[] {-800, 3});
        parts.add(new int[] {20000, 10});
        parts.add(new int[] {4000, 10});
        // Five semitones up: 440 * 2^(5/12) is about 587.3 Hz, the value measured below.
        listener.soundProcessor.setPitchSemiTones(5);
        listen();

        // the silence and noise before the voice were not processed, the pause after it is
        assertTrue(amplitudes.get(0) > 15000);
        assertTrue(frames.size() >= 22);
        // Frames 2 to 8 are measured, away from the voice's edges, with 6 Hz of tolerance.
        assertEquals(587.3, frequency(2, 9), 6);
        // The loud part, the quieter part and the trailing silence map to talk frames 3, 1 and 0.
        assertEquals(3, listener.getFrameForAmplitude(amplitudes.get(5)));
        assertEquals(1, listener.getFrameForAmplitude(amplitudes.get(15)));
        assertEquals(0, listener.getFrameForAmplitude(amplitudes.get(frames.size() - 1)));
        // With acceptsSpeech true the voice is processed rather than reported to the state.
        assertEquals(0, detected);
    }

    @Test
    public void voiceOutsideRecordingIsDetectedOncePerVoice() throws InterruptedException {
        parts.add(new int[] {0, 5});
        parts.add(new int[] {-800, 5});
        parts.add(new int[] {10000, 5});
        parts.add(new int[] {0, 10});
        parts.add(new int[] {10000, 5});
        listen();

        // With acceptsSpeech false nothing reaches the sound processor; the two tones, parted by
        // ten chunks of silence, are each reported once.
        assertTrue(frames.isEmpty());
        assertEquals(2, detected);
    }
}
