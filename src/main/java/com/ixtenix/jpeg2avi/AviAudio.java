/*
 * Holds an audio track's channel count, bits per sample and sample rate, set through the
 * constructor or setters. Test2 reads the fields directly to size its buffer.
 */
package com.ixtenix.jpeg2avi;

public class AviAudio {
	int channels;
	int bits;
	int samplesPerSecond;
	
	public AviAudio() {}
	
	public AviAudio(int channels, int bits, int samplesPerSecond) {
		this.channels = channels;
		this.bits = bits;
		this.samplesPerSecond = samplesPerSecond;
	}
	
	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	public void setBits(int bits) {
		this.bits = bits;
	}
	
	public void setSamplesPerSecond(int samplesPerSecond) {
		this.samplesPerSecond = samplesPerSecond;
	}
	
}
