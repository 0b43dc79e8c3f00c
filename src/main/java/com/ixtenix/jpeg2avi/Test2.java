/*
 * Manual experiments with the AVI writer and Java Sound. main adds every file in a frame directory
 * as one image to an Avi. Interleaved with the frames, it appends chunks of raw 16-bit mono audio
 * read through one shared buffer. test2 prints the formats of WAV files, and testPlay converts a
 * WAV to 16-bit signed PCM and plays it through playAudio.
 */
package com.ixtenix.jpeg2avi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class Test2 {
	
	private AviAudio audioHeader;
	private InputStream rawAudioStream;
	private byte[] audioBuffer;

	String rawFilePath = "D:/out.raw";
	
	public static void main(String[] args) throws Exception {
		
		Test2 test = new Test2();
		test.audioHeader = new AviAudio(1, 16, 11025);
		// (16 / 8) * 11025 = 22050 bytes, one second of 16-bit mono at 11025 Hz.
		test.audioBuffer = new byte[(test.audioHeader.bits / 8) * test.audioHeader.samplesPerSecond];
		test.rawAudioStream = new FileInputStream(test.rawFilePath);

		
		// listFiles returns null for a missing directory and gives no order, so the frames are
		// sorted by file name.
		File[] files = new File("D:/Animations/Cat_Drink").listFiles();
		Arrays.sort(files);
		Avi avi = new Avi("d:/out-raw.avi", 320, 480, "MJPG", 10, test.audioHeader);
		
		int k = 0;
		for (File file :  files) {
			System.out.println(file.getCanonicalPath());
			RandomAccessFile f = new RandomAccessFile(file, "r");
			int n = (int) f.length();
			byte[] b = new byte[n];
			f.read(b);
			f.close();
			
			// The whole file's bytes become one frame, with its length as the size.
			avi.addFrame(b, n);
			
			// one second of audio for every tenth frame
			if (k % 10 == 0) {
				// n is reused for the audio byte count. At end of stream read returns -1 and
				// nothing is added; a short last read adds only the bytes read.
				n = test.rawAudioStream.read(test.audioBuffer, 0, test.audioBuffer.length);
				if (n != -1) {
					avi.addAudio(test.audioBuffer, n);
				}
			}
			
			k++;
		}
		avi.close();
		test.rawAudioStream.close();
	}
	
	public void test2() throws Exception {
		AudioInputStream mWavAudioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream("d:/sounds/p_drink_milk.wav")));
		PrintStream out = System.out;
		AudioFormat format = mWavAudioInputStream.getFormat();
		if (out != null) {
			out.println("  -----  " + "d:/sounds/p_drink_milk.wav" + "  -----");
			out.println("    Available=" + mWavAudioInputStream.available());
			out.println("    FrameLength=" + mWavAudioInputStream.getFrameLength());
			out.println("    SourceFormat=" + format.toString());
			out.println("    Channels=" + format.getChannels());
			out.println("    FrameRate=" + format.getFrameRate());
			out.println("    FrameSize=" + format.getFrameSize());
			out.println("    SampleRate=" + format.getSampleRate());
			out.println("    SampleSizeInBits=" + format.getSampleSizeInBits());
			out.println("    Encoding=" + format.getEncoding());
		}
		
		System.out.println(" ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ ");

		String filePath = "d:/sounds/";
		File path = new File(filePath);
		
		
		for (File f : path.listFiles()) {
			AudioInputStream ais = AudioSystem.getAudioInputStream(f);
			long length = f.length();
			int available = ais.available();
			ais.close();
			// The file size minus the bytes the stream reports available is printed as the header
			// size.
			long n = length - available;
			
			String s = "Header size: " + n + "     " + f.getCanonicalPath();
			
			System.out.println(s);
		}
		

		// Reads in 22050-byte chunks, printing any shorter read. i counts every read, including a
		// short last one.
		byte[] b = new byte[22050];
		int i = 0;
		while (true) {
			int n = mWavAudioInputStream.read(b);
			if (n == -1) {
				break;
			}
			if (n != 22050) {
				System.out.println("n: " + n);
			}
			i++;
		}
		System.out.println("i: " + i);
		mWavAudioInputStream.close();
	}
	
	public void testPlay() {
		try {
			AudioInputStream mWavAudioInputStream = AudioSystem.getAudioInputStream(new File("d:/pour_milk.wav"));
			try {
			AudioFormat sourceFormat = mWavAudioInputStream.getFormat();
			// Each sample becomes 16 bits, so the frame size is channels * 2. The frame rate
			// equals the sample rate, and false selects little-endian byte order.
			AudioFormat convertFormat =
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
								sourceFormat.getSampleRate(),
								16,
								sourceFormat.getChannels(),
								sourceFormat.getChannels() * 2,
								sourceFormat.getSampleRate(),
								false);   
    
			playAudio(convertFormat, AudioSystem.getAudioInputStream(convertFormat, mWavAudioInputStream));
			} finally {
				mWavAudioInputStream.close();
			}
    
		} catch (Exception exc) {
		}
	}
	
	
	private void playAudio(AudioFormat convFormat, AudioInputStream converted) throws IOException, LineUnavailableException {
		byte[] bytesBuffer = new byte[4096];

		SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, convFormat));
		line.open(convFormat);
    
		if (line != null) {
			//play back the captured audio data
			line.start();

			int bytesRead = 0;
			// The loop ends only when read returns -1. Each positive read is written to the line,
			// which waits until it has room.
			while (bytesRead != -1){
					if( (bytesRead = converted.read(bytesBuffer, 0, 4096)) != -1) {
						line.write(bytesBuffer, 0, bytesRead);
					}
			}
      
			// drain waits until the queued audio has played, so stop and close don't cut off the
			// end.
			line.drain();
			line.stop();
			line.close();
			converted.close();
		}
	}
	
}
