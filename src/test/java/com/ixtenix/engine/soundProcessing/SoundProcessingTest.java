/*
 * Pushes two seconds of a 440 Hz sine through SoundProcessing with -2 semitones and a -10 rate
 * change. It gathers the frames the callback hands back up to flush, and measures their frequency
 * by counting zero crossings.
 */
package com.ixtenix.engine.soundProcessing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SoundProcessingTest {

    @Test
    public void lowerPitchAndSlowerRateComeBackLowerAndLonger() {
        final int rate = 16000;
        final List<short[]> frames = new ArrayList<short[]>();
        SoundProcessing processing = new SoundProcessing(rate);
        // The settings only carry the two values into the processor's setters below.
        SoundProcessingSettings ben = new SoundProcessingSettings(-2, -10);
        processing.setPitchSemiTones(ben.pitchSemiTones);
        processing.setRateChange(ben.rateChange);
        processing.setUpdateFramesCallback(new SoundProcessing.UpdateFramesCallback() {
            @Override
            public void update(int frameIndex, int maxSpAmp, short[] speech, boolean peakFound) {
                frames.add(speech);
            }
        });
        // 1600 samples, or 100 ms at 16000 Hz; the same array is refilled and passed 20 times.
        short[] chunk = new short[rate / 10];
        int n = 0;
        for (int c = 0; c < 20; c++) {
            // n runs on across chunks so the sine has no jump at chunk edges.
            for (int i = 0; i < chunk.length; i++, n++) {
                chunk[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * n / rate));
            }
            processing.putSamples(chunk, chunk.length);
        }
        // Pushes out what is still buffered so the last frames reach the callback.
        processing.flush();

        // 2 s at 90 % of the speed
        assertEquals(23, frames.size());
        int crossings = 0, samples = 0;
        short previous = 0;
        // Frames 2 to 17, leaving out the start and end of the output.
        for (short[] frame : frames.subList(2, 18)) {
            for (short s : frame) {
                if ((s < 0) != (previous < 0)) {
                    crossings++;
                }
                previous = s;
                samples++;
            }
        }
        // 440 Hz two semitones down is 392 Hz, and 90 % of that 352.8 Hz
        assertEquals(352.8, crossings / 2.0 * rate / samples, 5);
    }
}
