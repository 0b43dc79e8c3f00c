/*
 * Host stand-in for the native library ffmpeg001 behind com.ixtenix.ffmpeg.JFFMPEGJNI (registered
 * in robolectric.properties). main_ffmpeg reads the ffmpeg command lines the recorder builds and
 * really encodes: raw RGB565 frames (handed over by addImage, else read from the numbered files
 * of the image2 pattern) and s16le PCM become an MP4 (H.264 and PCM, JCodec), also for the .3gp
 * of the MMS command, scaled and padded as asked; "-acodec libmp3lame" gives an MP3 (jump3r).
 */
package host;

import com.ixtenix.ffmpeg.JFFMPEGJNI;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.jcodec.scale.RgbToYuv420j;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

@Implements(JFFMPEGJNI.class)
public class ShadowJFFMPEGJNI {
	/** Frames by index, kept from setIsRunning(1) (a new input) until the next one. */
	private static final Map<Integer, byte[]> frames = new ConcurrentHashMap<>();
	private static volatile boolean running;
	private static volatile boolean quit;
	private static volatile int frameNumber;

	@Resetter
	public static void reset() {
		frames.clear();
		running = quit = false;
		frameNumber = 0;
	}

	@Implementation
	protected static void addImage(int index, byte[] data) {
		frames.put(index, data.clone());
	}

	@Implementation
	protected static void setIsRunning(int isRunning) {
		if (isRunning != 0 && !running) {
			frames.clear();
		}
		running = isRunning != 0;
	}

	@Implementation
	protected static int getFrameNumber() {
		return frameNumber;
	}

	@Implementation
	protected static void quit() {
		quit = true;
	}

	@Implementation
	protected static void test_ffmpeg(String nativeObjPath, String soundObjLocalId) {
	}

	@Implementation
	protected static int getCPUFamily() {
		return 0;
	}

	@Implementation
	protected static int getCPUFeatures() {
		return 0;
	}

	/** 0 when the output is written; otherwise (bad command, error, quit) there is no output. */
	@Implementation
	protected static int main_ffmpeg(int argc, String[] argv) {
		quit = false;
		frameNumber = 0;
		List<Map<String, String>> inputs = new ArrayList<>();
		Map<String, String> options = new HashMap<>();
		// Unlike ffmpeg, every option other than -y and -i is read as taking the next argument as
		// its value, so a flag without one, such as -an, swallows the option after it; options
		// before an -i belong to that input, and the rest to the output.
		for (int i = 1; i < argc - 1; i++) {
			if (argv[i].equals("-i")) {
				options.put("path", argv[++i]);
				inputs.add(options);
				options = new HashMap<>();
			} else if (!argv[i].equals("-y") && i + 2 < argc) {
				options.put(argv[i], argv[++i]);
			}
		}
		File output = new File(argv[argc - 1]);
		try {
			Map<String, String> video = null;
			short[] pcm = new short[0];
			int rate = Integer.parseInt(options.getOrDefault("-ar", "44100"));
			for (Map<String, String> input : inputs) {
				if ("s16le".equals(input.get("-f"))) {
					pcm = resample(Files.readAllBytes(new File(input.get("path")).toPath()),
							Integer.parseInt(input.get("-ar")), rate);
				} else {
					video = input;
				}
			}
			// Only -acodec libmp3lame is honoured: any other -acodec or -vcodec still gives H.264
			// video with raw PCM audio, where ffmpeg would use the codec asked for, and with no
			// video input the output is MP3 whatever its file name.
			if ("libmp3lame".equals(options.get("-acodec")) || video == null) {
				writeMp3(pcm, rate, output);
			} else {
				writeVideo(video, options, pcm, rate, output);
			}
			if (quit) {
				throw new IOException("quit");
			}
			return 0;
		} catch (Exception e) {
			output.delete();
			return 255;
		}
	}

	private static short[] resample(byte[] s16le, int from, int to) {
		ByteBuffer in = ByteBuffer.wrap(s16le).order(ByteOrder.LITTLE_ENDIAN);
		short[] src = new short[s16le.length / 2];
		in.asShortBuffer().get(src);
		short[] out = new short[(int) ((long) src.length * to / from)];
		for (int i = 0; i < out.length; i++) {
			double at = (double) i * from / to;
			int j = (int) at;
			double next = j + 1 < src.length ? src[j + 1] : src[j];
			out[i] = (short) Math.round(src[j] + (next - src[j]) * (at - j));
		}
		return out;
	}

	private static void writeMp3(short[] pcm, int rate, File output) throws IOException {
		LameEncoder encoder = new LameEncoder(new AudioFormat(rate, 16, 1, true, false),
				LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(pcm);
		byte[] in = bytes.array();
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int chunk = encoder.getPCMBufferSize();
		try (OutputStream out = new FileOutputStream(output)) {
			for (int at = 0; at < in.length && !quit; at += chunk) {
				out.write(mp3, 0, encoder.encodeBuffer(in, at, Math.min(chunk, in.length - at), mp3));
				frameNumber = at / (rate / 10 * 2);
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			frameNumber = in.length / (rate / 10 * 2);
		} finally {
			encoder.close();
		}
	}

	private static int[] size(String value) {
		String[] parts = value.split("[x:]");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	/**
	 * Frame i is the one handed over, else the file of the pattern; a frame missing below the
	 * highest one handed over shows the frame before it. While more frames are announced the
	 * next one is awaited.
	 */
	private static byte[] frame(String pattern, int i, byte[] previous) throws InterruptedException, IOException {
		while (true) {
			byte[] data = frames.get(i);
			File file = new File(String.format(pattern, i));
			if (data == null && file.isFile()) {
				data = Files.readAllBytes(file.toPath());
			}
			if (data != null || quit) {
				return data;
			}
			if (previous != null && !frames.isEmpty() && i < Collections.max(frames.keySet())) {
				return previous;
			}
			if (!running) {
				return null;
			}
			Thread.sleep(20);
		}
	}

	private static void writeVideo(Map<String, String> input, Map<String, String> options, short[] pcm, int rate,
			File output) throws Exception {
		int[] in = size(input.get("-s"));
		int[] scaled = size(options.getOrDefault("-s", input.get("-s")));
		int[] box = { scaled[0], scaled[1], 0, 0 };
		String filter = options.get("-vf");
		// Only a pad filter of four plain integers is understood; ffmpeg also takes expressions
		// and other filters, which here are ignored or make the run fail.
		if (filter != null && filter.startsWith("pad=")) {
			String[] pad = filter.substring(4).split(":");
			for (int k = 0; k < 4; k++) {
				box[k] = Integer.parseInt(pad[k]);
			}
		}
		// Without -r this uses 10 frames a second, where ffmpeg's image2 input defaults to 25.
		int fps = Integer.parseInt(options.getOrDefault("-r", "10"));
		SeekableByteChannel channel = NIOUtils.writableChannel(output);
		try {
			MP4Muxer muxer = MP4Muxer.createMP4Muxer(channel, Brand.MP4);
			MuxerTrack videoTrack = muxer.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(new Size(box[0], box[1]), ColorSpace.YUV420J));
			H264Encoder encoder = H264Encoder.createH264Encoder();
			RgbToYuv420j toYuv = new RgbToYuv420j();
			ByteBuffer buffer = ByteBuffer.allocate(box[0] * box[1] * 3);
			byte[] data = null;
			for (int i = 0; (data = frame(input.get("path"), i, data)) != null && !quit; i++) {
				Picture rgb = Picture.create(box[0], box[1], ColorSpace.RGB);
				byte[] out = rgb.getPlaneData(0);
				java.util.Arrays.fill(out, (byte) -128);
				for (int y = 0; y < scaled[1]; y++) {
					for (int x = 0; x < scaled[0]; x++) {
						int at = 2 * ((y * in[1] / scaled[1]) * in[0] + x * in[0] / scaled[0]);
						int p = (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
						int o = 3 * ((y + box[3]) * box[0] + x + box[2]);
						out[o] = (byte) (((p >> 11 & 0x1f) * 255 / 31) - 128);
						out[o + 1] = (byte) (((p >> 5 & 0x3f) * 255 / 63) - 128);
						out[o + 2] = (byte) (((p & 0x1f) * 255 / 31) - 128);
					}
				}
				Picture yuv = Picture.create(box[0], box[1], ColorSpace.YUV420J);
				toYuv.transform(rgb, yuv);
				buffer.clear();
				VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuv, buffer);
				videoTrack.addFrame(Packet.createPacket(encoded.getData(), i, fps, 1, i,
						encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
				frameNumber = i + 1;
			}
			PCMMP4MuxerTrack audioTrack = muxer.addPCMAudioTrack(org.jcodec.common.AudioFormat.MONO_S16_LE(rate));
			ByteBuffer samples = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
			samples.asShortBuffer().put(pcm);
			audioTrack.addSamples(samples);
			muxer.finish();
		} finally {
			channel.close();
		}
	}
}
