package com.ixtenix.engine.sound;

import android.media.AudioRecord;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.soundProcessing.SoundProcessing;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.tomformessenger.gamelogic.TomsState;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Listens to the microphone on its own thread in 100 ms chunks. A chunk whose peak reaches
 * SPEECH_LEVEL starts a voice; the voice ends after more than silenceCountMax chunks below that
 * level or below silenceNormFactor of its loudest chunk. When a voice starts while the current
 * state does not accept speech, the state is told speech was detected. When it starts in a state
 * that accepts speech, it and every chunk after it, pauses included, go through the sound
 * processor, so the processed voice keeps time, until stop or clear, or until the state no
 * longer accepts speech.
 */
public class Listener {
    public static int silenceCountMax = 5;
    public static double silenceNormFactor = 0.1;

    /**
     * Peak amplitude of a chunk that counts as voice; quieter sound is silence or noise.
     */
    public static final int SPEECH_LEVEL = 1500;

    /**
     * The loudness from which each talk frame is shown.
     */
    private static final int[] FRAME_AMPLITUDES = {0, 3000, 8000, 16000};

    public static class ListenerLoop {
        public final Lock lock = new ReentrantLock();
    }

    /**
     * Told how many plays remain.
     */
    public static class RemainingCallback {
        protected int remaining;

        public void setRemaining(int remaining) {
            this.remaining = remaining;
        }

        public void decRemaining() {
            remaining--;
        }
    }

    public final ListenerLoop loop;
    public final SoundProcessing soundProcessor;
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean paused;
    private volatile boolean listening = true;
    private int countMax = silenceCountMax;
    private double normFactor = silenceNormFactor;
    private RemainingCallback remainingCallback;

    private boolean inSpeech;
    private boolean feeding;
    private int silenceCount;
    private int peak;

    public Listener(ListenerLoop loop) {
        this.loop = loop;
        soundProcessor = new SoundProcessing(TalkingFriendsApplication.samplingRate);
        thread = new Thread("Listener") {
            @Override
            public void run() {
                synchronized (Listener.this) {
                    Listener.this.notify();
                }
                short[] chunk = new short[TalkingFriendsApplication.samplingRate / 10];
                while (running) {
                    int read = read(chunk);
                    if (read > 0) {
                        hear(chunk, read);
                    }
                }
            }
        };
    }

    public void start() {
        thread.start();
    }

    /**
     * Waits for the engine's microphone, then reads one chunk from it.
     */
    private int read(short[] chunk) {
        Engine engine = Engine.getInstance();
        engine.micLock.lock();
        try {
            while (running && (paused || engine.audioRecord == null)) {
                engine.micReady.await(100, TimeUnit.MILLISECONDS);
            }
            if (!running) {
                return 0;
            }
            AudioRecord audioRecord = engine.audioRecord;
            if (loop != null) {
                loop.lock.lock();
            }
            try {
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.startRecording();
                }
                return audioRecord.read(chunk, 0, chunk.length);
            } finally {
                if (loop != null) {
                    loop.lock.unlock();
                }
            }
        } catch (InterruptedException e) {
            return 0;
        } finally {
            engine.micLock.unlock();
        }
    }

    private synchronized void hear(short[] chunk, int count) {
        if (!listening) {
            return;
        }
        int amplitude = 0;
        for (int i = 0; i < count; i++) {
            amplitude = Math.max(amplitude, Math.abs(chunk[i]));
        }
        boolean voice = amplitude >= SPEECH_LEVEL && amplitude >= normFactor * peak;
        State state = StateManager.getInstance().getCurrentState();
        boolean accepts = state instanceof TomsState && ((TomsState) state).acceptsSpeech();

        if (!inSpeech) {
            if (!voice) {
                return;
            }
            inSpeech = true;
            silenceCount = 0;
            feeding = accepts;
            if (!accepts && state instanceof TomsState) {
                ((TomsState) state).speechDetected();
            }
        } else if (voice) {
            silenceCount = 0;
        } else if (++silenceCount > countMax && !feeding) {
            clear();
            return;
        }
        peak = Math.max(peak, amplitude);
        if (feeding && !accepts) {
            soundProcessor.flush();
            clear();
        } else if (feeding) {
            soundProcessor.putSamples(chunk, count);
        }
    }

    /**
     * The talk frame for a loudness, 0 (mouth shut) to 3.
     */
    public int getFrameForAmplitude(int amplitude) {
        int frame = 0;
        while (frame + 1 < FRAME_AMPLITUDES.length && amplitude >= FRAME_AMPLITUDES[frame + 1]) {
            frame++;
        }
        return frame;
    }

    /**
     * The rest of the voice being heard is not processed.
     */
    public synchronized void stop() {
        feeding = false;
    }

    /**
     * Forgets the voice being heard; the next loud chunk starts a new one.
     */
    public synchronized void clear() {
        inSpeech = false;
        feeding = false;
        silenceCount = 0;
        peak = 0;
    }

    public void clearSPBuffer() {
        soundProcessor.clearBuffer();
    }

    public void listen() {
        listening = true;
    }

    public void dontListen() {
        listening = false;
    }

    public void pause() {
        paused = true;
    }

    public void cont() {
        paused = false;
    }

    public void quit() {
        running = false;
    }

    public synchronized void setSilenceCountMax(int silenceCountMax) {
        countMax = silenceCountMax;
    }

    public synchronized void setSilenceNormFactor(double silenceNormFactor) {
        normFactor = silenceNormFactor;
    }

    public void setRemainingCallback(RemainingCallback remainingCallback) {
        this.remainingCallback = remainingCallback;
    }
}
