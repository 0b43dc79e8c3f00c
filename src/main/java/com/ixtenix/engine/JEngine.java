/*
 * A static facade that forwards each call to the JEngineJNI native methods. Engine.setupVP8Decoder
 * drives it in order: setVP8Data for each data chunk, updateIndex for each index line,
 * initDecoder, the image-size getters, then setPixelBuffer and setPixelBufferSize with the direct
 * buffer that the decoder writes into.
 */
package com.ixtenix.engine;

import java.nio.ByteBuffer;

public class JEngine {
    public static int initDecoder() {
        return JEngineJNI.initDecoder();
    }

    public static int decodeFrame(String name, int frame) {
        return JEngineJNI.decodeFrame(name, frame);
    }

    public static void setPixelBuffer(ByteBuffer byteBuffer) {
        JEngineJNI.setPixelBuffer(byteBuffer);
    }

    public static void setPixelBufferSize(int size) {
        JEngineJNI.setPixelBufferSize(size);
    }

    public static int getImageWidth() {
        return JEngineJNI.getImageWidth();
    }

    public static int getImageHeight() {
        return JEngineJNI.getImageHeight();
    }

    public static void updateIndex(String name, int offset) {
        JEngineJNI.updateIndex(name, offset);
    }

    public static int getNumFrames(String name) {
        return JEngineJNI.getNumFrames(name);
    }

    public static void setVP8Data(byte[] data) {
        JEngineJNI.setVP8Data(data);
    }
}
