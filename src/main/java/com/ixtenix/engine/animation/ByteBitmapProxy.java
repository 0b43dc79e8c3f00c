/*
 * Serves a frame image from bytes given at construction instead of reading the asset at path.
 */
package com.ixtenix.engine.animation;

import android.content.Context;

import org.springframework.util.Assert;

public class ByteBitmapProxy extends BitmapProxy {
    private final byte[] bytes;

    public ByteBitmapProxy(String path, byte[] bytes) {
        super(path);
        // A null array fails here with an IllegalArgumentException.
        Assert.notNull(bytes, "bytes must not be null");
        this.bytes = bytes;
    }

    @Override
    public final byte[] readBytes(Context context) {
        return bytes;
    }
}
