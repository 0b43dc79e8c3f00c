/*
 * Streams a file as an HTTP request body while counting the bytes written and reporting progress
 * to an optional callback, and lets another thread stop the upload. writeTo wraps the target
 * stream in ProgressOutputStream, whose constructor sets the callback's maximum before any byte is
 * sent. cancelUpload sets a volatile flag that the next written byte checks, throwing
 * UploadCancelledException to abort the write.
 */
package com.ixtenix.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressFileEntity extends FileEntity {

    volatile boolean cancelled;
    protected ProgressCallback callback;

    public static class UploadCancelledException extends IOException {
        private static final long serialVersionUID = 1L;
    }
    
    private class ProgressOutputStream extends FilterOutputStream  {

        private float scale = 1f;
        
    	private long written;
        private long total;
        private float lastProgress;
        
        public ProgressOutputStream(OutputStream out) {
        	super(out);
        	this.total = getContentLength();
        	// Maps bytes to about one unit per kilobyte, capped at 10000 units: 2,048,000 bytes
        	// gives a maximum of 2000, while 100 MiB caps at 10000.
        	scale = (float) (Math.min(total / 1024d, 10000) / total);
        	if (callback != null) {
        		callback.setMax(total * scale);
        	}
        }
        
        public void write(int oneByte) throws IOException {
        	if (cancelled) {
        		throw new UploadCancelledException();
        	}
        	
        	out.write(oneByte);
            written++;

            // Reports about every one percent, and always once on the final byte so the callback
            // reaches its maximum.
            if((((float) written / (float) total)-0.01) > lastProgress || written == total) {
                lastProgress = ((float) written / (float) total);

                if(callback != null) {
                    callback.done(written * scale);
                }
            }
        }

    }

    public ProgressFileEntity(File file, String contentType, ProgressCallback callback) {
    	super(file, contentType);
        this.callback = callback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new ProgressOutputStream(out));
    }
    
    public void cancelUpload() {
    	cancelled = true;
    }
}
