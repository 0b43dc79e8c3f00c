/*
 * Serves named sounds from the assets with a per-name cache: getSound decodes a file once, keeps
 * its samples, and wraps them in a new WavSound on each call. Each caller therefore gets its own
 * position, volume and looping, while all of them share one sample array. load reads the whole
 * file into memory, walks its RIFF chunks for the rate and the little-endian samples, then
 * resamples them to the app rate.
 */
package com.ixtenix.engine.sound;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's sounds by name, each the 16-bit mono WAV file sounds/&lt;name&gt;.wav among the
 * assets, loaded on first use and brought to TalkingFriendsApplication.samplingRate.
 */
public class WavSounds {
    private final Map<String, short[]> loaded = new HashMap<String, short[]>();

    /**
     * A new sound over the named samples, or null when there is no such file.
     */
    public synchronized Sound getSound(String name) {
        short[] pcm = loaded.get(name);
        if (pcm == null) {
            try {
                pcm = load("sounds/" + name + ".wav");
            } catch (IOException e) {
                // Nothing is cached on failure, so the next call for this name tries the file
                // again.
                return null;
            }
            loaded.put(name, pcm);
        }
        return new WavSound(pcm);
    }

    private static short[] load(String path) throws IOException {
        InputStream in = Util.openAssetStream(TalkingFriendsApplication.getAssetsDirectory(),
                TalkingFriendsApplication.getAppAssets(), path);
        byte[] wav;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            wav = out.toByteArray();
        } finally {
            in.close();
        }
        // RIFF chunks after the 12-byte header: "fmt " gives the rate, "data" the samples.
        int rate = TalkingFriendsApplication.samplingRate;
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, "US-ASCII");
            int size = readInt(wav, pos + 4);
            if (id.equals("fmt ")) {
                // The rate sits four bytes into the fmt body. If no fmt chunk comes before data,
                // the app rate is kept and no resampling is done.
                rate = readInt(wav, pos + 12);
            } else if (id.equals("data")) {
                // The smaller of the declared size and the bytes actually left, halved, so an odd
                // byte is dropped: size 1001 with 1100 bytes left gives 500 samples.
                short[] pcm = new short[Math.min(size, wav.length - pos - 8) / 2];
                for (int i = 0; i < pcm.length; i++) {
                    int at = pos + 8 + i * 2;
                    // Only the low byte is masked, so the high byte's sign gives the sample its
                    // sign.
                    pcm[i] = (short) ((wav[at] & 0xff) | (wav[at + 1] << 8));
                }
                return resample(pcm, rate, TalkingFriendsApplication.samplingRate);
            }
            // Chunks are padded to even length: a size of 5 moves pos on by 14.
            pos += 8 + size + (size & 1);
        }
        throw new IOException("No data chunk in " + path);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static short[] resample(short[] pcm, int from, int to) {
        if (from == to || pcm.length == 0) {
            return pcm;
        }
        // Nearest-lower-sample resampling: 1000 samples at 22050 Hz become 2000 at 44100, output i
        // taking input i/2. The long math avoids overflow, and the min keeps the index in range.
        short[] out = new short[(int) ((long) pcm.length * to / from)];
        for (int i = 0; i < out.length; i++) {
            out[i] = pcm[Math.min(pcm.length - 1, (int) ((long) i * from / to))];
        }
        return out;
    }
}
