/*
 * Plays a named sound from WavSounds and captures the PCM bytes written to AudioTrack through
 * Robolectric's shadow. It checks their length after conversion to the app's rate, and that the
 * tone is loud enough. An unknown name yields null.
 */
package com.ixtenix.engine.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WavSoundsTest {

    @Test
    public void namedSoundPlaysAndAnUnknownNameHasNone() throws InterruptedException {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Written under the same lock the read below takes, as the data can arrive on the playing
        // thread.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
                synchronized (played) {
                    played.write(audioData, 0, audioData.length);
                }
            }
        });
        WavSounds sounds = new WavSounds();

        sounds.getSound("tom_end").play();
        // Gives playback time to write all its data.
        Thread.sleep(500);

        byte[] pcm;
        synchronized (played) {
            pcm = played.toByteArray();
        }
        // 0.6 s of a tone, brought to the app's sampling rate
        assertEquals(TalkingFriendsApplication.samplingRate * 6 / 10 * 2, pcm.length);
        int peak = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            // Little-endian 16-bit samples: the low byte is masked to stay unsigned, and the
            // shifted high byte keeps the sign.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // Well above silence, so the tone itself came through.
        assertTrue(peak > 7000);
        assertNull(sounds.getSound("nobody_end"));
    }
}
