/*
 * Wraps one animation frame image that comes either from an asset path, decoded from its bytes, or
 * from a resource name and id that are decoded natively into the engine's shared pixel buffer.
 * loadBitmap and getBitmap reuse the held bitmap while it is not recycled and decode again
 * otherwise. Only cached proxies keep a decoded asset image.
 */
package com.ixtenix.engine.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.JEngine;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

public class BitmapProxy {
    private String resourceName;
    /**
     * -1 means no resource, so the proxy decodes from path.
     */
    private int resourceId = -1;
    public Bitmap bitmap;
    public Matrix transform;
    public boolean enabled = true;
    public boolean smooth = true;
    public boolean flipped;
    public int sourceWidth, sourceHeight;
    public int originX, originY;
    public int frameWidth, frameHeight;
    public int frameOffset;
    public float scaleX = 1f, scaleY = 1f;
    public boolean recyclable = true;
    public String path;
    public int frameIndex;
    public long sizeBytes;
    public boolean cached;
    public AnimatingThread thread;
    /**
     * Whether the recorder draws the frame's add-on overlays with it.
     */
    public boolean showAddOns = true;

    public BitmapProxy(String path) {
        this.path = path;
    }

    public BitmapProxy(String resourceName, int resourceId) {
        this.resourceName = resourceName;
        this.resourceId = resourceId;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Prefers the held bitmap, then an asset decode; for a resource, the caller's bitmap is the
     * target its pixels are copied into, and null is returned when native decoding fails.
     */
    public final Bitmap loadBitmap(Context context, Bitmap bitmap) throws IOException {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            bitmap = this.bitmap;
        } else if (resourceId < 0) {
            bitmap = getBitmap(context, false);
        } else {
            TalkingFriendsApplication.getMainActivity();
            bitmap = decodeInto(bitmap);
        }
        return bitmap;
    }

    public final Bitmap getBitmap(Context context, boolean force) throws IOException {
        Bitmap bitmap = this.bitmap;
        // force re-decodes only when the proxy is not cached; a cached bitmap that is not recycled
        // is returned as is.
        if (bitmap == null || bitmap.isRecycled() || (force && !cached)) {
            if (resourceId < 0 || Engine.pixelBuffer == null) {
                bitmap = UnscaledBitmapLoader.decodeByteArray(readBytes(context));
                // The decoded image is kept only for cached proxies on a non-forced call.
                if (cached && !force)
                    this.bitmap = bitmap;
            } else {
                TalkingFriendsApplication.getMainActivity();
                Bitmap.Config config = Bitmap.Config.RGB_565;
                // The target matches the engine's pixel dimensions in RGB_565.
                bitmap = Bitmap.createBitmap(Engine.pixelWidth, Engine.pixelHeight, config);
                bitmap = decodeInto(bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap decodeInto(Bitmap bitmap) {
        // The class lock serialises use of the single shared pixel buffer between the native
        // decode and the copy.
        synchronized (BitmapProxy.class) {
            if (JEngine.decodeFrame(resourceName, resourceId) != 0)
                return null;
            ((Buffer) Engine.pixelBuffer).rewind();
            // The buffer is rewound just before so the copy starts at its beginning.
            bitmap.copyPixelsFromBuffer(Engine.pixelBuffer);
        }
        return bitmap;
    }

    public byte[] readBytes(Context context) throws IOException {
        File assetsDir = TalkingFriendsApplication.getAssetsDirectoryForContext(context);
        InputStream isStream = null;
        byte[] bytes;
        try {
            isStream = Util.openAssetStream(assetsDir, context.getAssets(), path);
            // The array is sized from available() and filled by a single read call.
            bytes = new byte[isStream.available()];
            isStream.read(bytes);
        } finally {
            if (isStream != null)
                isStream.close();
        }
        return bytes;
    }
}
