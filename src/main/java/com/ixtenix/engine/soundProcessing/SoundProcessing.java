package com.ixtenix.engine.soundProcessing;

import java.util.Arrays;

/**
 * Changes the pitch of a voice and its rate. The pitch change is a time stretch that keeps the
 * pitch (overlap-add of segments aligned by cross-correlation) followed by resampling, so the
 * voice comes back higher or lower at the same length; a rate change resamples further and
 * changes length and pitch together. The output goes to the callback in 100 ms frames.
 */
public class SoundProcessing {

    public interface UpdateFramesCallback {
        void update(int frameIndex, int maxSpAmp, short[] speech, boolean peakFound);
    }

    private final int sequence;
    private final int overlap;
    private final int seek;
    private final int frameLength;

    private double pitch = 1;
    private double rate = 1;
    private UpdateFramesCallback callback;

    private float[] input = new float[0];
    private int inputLength;
    private double inputPosition;
    private final float[] tail;
    private boolean haveTail;

    private float[] stretched = new float[0];
    private int stretchedLength;
    private double stretchedPosition;

    private short[] frame;
    private int frameFill;
    private int frameIndex;
    private int loudest;

    public SoundProcessing(int samplingRate) {
        sequence = samplingRate * 40 / 1000;
        overlap = samplingRate * 8 / 1000;
        seek = samplingRate * 15 / 1000;
        frameLength = samplingRate / 10;
        tail = new float[overlap];
        frame = new short[frameLength];
    }

    public synchronized void setPitchSemiTones(int semiTones) {
        pitch = Math.pow(2, semiTones / 12.0);
    }

    /**
     * percent faster (or slower when negative), and as much higher (or lower).
     */
    public synchronized void setRateChange(float percent) {
        rate = 1 + percent / 100.0;
    }

    /**
     * The callback's frames count from 0.
     */
    public synchronized void setUpdateFramesCallback(UpdateFramesCallback callback) {
        this.callback = callback;
        frameIndex = 0;
    }

    public synchronized void putSamples(short[] samples, int count) {
        input = ensure(input, inputLength + count);
        for (int i = 0; i < count; i++) {
            input[inputLength++] = samples[i];
        }
        process();
    }

    /**
     * Ends the voice: what is left comes out, the last frame filled up with silence.
     */
    public synchronized void flush() {
        double steps = Math.ceil((inputLength - inputPosition) * pitch / (sequence - overlap));
        input = ensure(input, inputLength + sequence + seek);
        Arrays.fill(input, inputLength, inputLength + sequence + seek, 0f);
        inputLength += sequence + seek;
        for (int i = 0; i < steps; i++) {
            stretch();
        }
        if (haveTail) {
            addStretched(tail, 0, overlap);
        }
        resample();
        if (frameFill > 0) {
            while (frameFill < frameLength) {
                frame[frameFill++] = 0;
            }
            emitFrame();
        }
        reset();
    }

    /**
     * Drops the buffered voice; frames count from 0 again.
     */
    public synchronized void clearBuffer() {
        reset();
        frameIndex = 0;
        loudest = 0;
    }

    private void reset() {
        inputLength = 0;
        inputPosition = 0;
        haveTail = false;
        stretchedLength = 0;
        stretchedPosition = 0;
        frameFill = 0;
    }

    private void process() {
        while (stretch()) {
        }
        resample();
    }

    /**
     * One segment of the time stretch by the pitch factor; false when the input is too short.
     */
    private boolean stretch() {
        int start = (int) inputPosition;
        if (start + seek + sequence > inputLength) {
            return false;
        }
        int best = 0;
        if (haveTail) {
            double bestScore = -Double.MAX_VALUE;
            for (int k = 0; k < seek; k++) {
                double dot = 0, energy = 1e-9;
                for (int i = 0; i < overlap; i++) {
                    float s = input[start + k + i];
                    dot += tail[i] * s;
                    energy += s * s;
                }
                double score = dot / Math.sqrt(energy);
                if (score > bestScore) {
                    bestScore = score;
                    best = k;
                }
            }
        }
        int from = start + best;
        float[] segment = new float[sequence - overlap];
        for (int i = 0; i < overlap; i++) {
            float w = (float) i / overlap;
            segment[i] = haveTail ? tail[i] * (1 - w) + input[from + i] * w : input[from + i];
        }
        System.arraycopy(input, from + overlap, segment, overlap, sequence - 2 * overlap);
        System.arraycopy(input, from + sequence - overlap, tail, 0, overlap);
        haveTail = true;
        addStretched(segment, 0, segment.length);

        inputPosition += (sequence - overlap) / pitch;
        int drop = (int) inputPosition;
        System.arraycopy(input, drop, input, 0, inputLength - drop);
        inputLength -= drop;
        inputPosition -= drop;
        return true;
    }

    private void addStretched(float[] samples, int offset, int count) {
        stretched = ensure(stretched, stretchedLength + count);
        System.arraycopy(samples, offset, stretched, stretchedLength, count);
        stretchedLength += count;
    }

    /**
     * Reads the stretched voice pitch × rate times as fast, into frames.
     */
    private void resample() {
        double step = pitch * rate;
        while (stretchedPosition + 1 < stretchedLength) {
            int i = (int) stretchedPosition;
            double f = stretchedPosition - i;
            double v = stretched[i] * (1 - f) + stretched[i + 1] * f;
            frame[frameFill++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
            if (frameFill == frameLength) {
                emitFrame();
            }
            stretchedPosition += step;
        }
        int drop = Math.min((int) stretchedPosition, stretchedLength);
        System.arraycopy(stretched, drop, stretched, 0, stretchedLength - drop);
        stretchedLength -= drop;
        stretchedPosition -= drop;
    }

    private void emitFrame() {
        int max = 0;
        for (short s : frame) {
            max = Math.max(max, Math.abs(s));
        }
        boolean peakFound = max > loudest;
        loudest = Math.max(loudest, max);
        short[] speech = frame;
        frame = new short[frameLength];
        frameFill = 0;
        if (callback != null) {
            callback.update(frameIndex, max, speech, peakFound);
        }
        frameIndex++;
    }

    private static float[] ensure(float[] buffer, int length) {
        if (buffer.length >= length) {
            return buffer;
        }
        float[] bigger = new float[Math.max(length, buffer.length * 2)];
        System.arraycopy(buffer, 0, bigger, 0, buffer.length);
        return bigger;
    }
}
