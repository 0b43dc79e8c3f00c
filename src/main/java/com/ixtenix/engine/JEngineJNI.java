package com.ixtenix.engine;

import java.nio.ByteBuffer;

/**
 * The frame decoder of the native engine library, which Engine loads by CPU ABI.
 */
public class JEngineJNI {

	public final static native int initDecoder();

	public final static native int decodeFrame(String name, int frame);

	public final static native void setPixelBuffer(ByteBuffer byteBuffer);

	public final static native void setPixelBufferSize(int size);

	public final static native int getImageWidth();

	public final static native int getImageHeight();

	public final static native void updateIndex(String name, int offset);

	public final static native int getNumFrames(String name);

	public final static native void setVP8Data(byte[] data);
}
