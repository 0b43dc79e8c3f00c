/*
 * A multipart HTTP body that counts its bytes as they are written and reports progress to an
 * optional callback, with the same kilobyte scaling, one percent throttle and cancel flag as the
 * file entity in this package. Array writes on a FilterOutputStream pass through write(int) one
 * byte at a time, so every byte of the body is counted and checked against the cancel flag.
 */
package com.ixtenix.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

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
        	// The total is the content length of the whole multipart body, boundaries and part
        	// headers included, so the reported maximum covers more than the attached data alone.
        	this.total = getContentLength();
        	scale = (float) (Math.min(total / 1024d, 10000) / total);
        	if (callback != null) {
        		callback.setMax(total * scale);
        	}
        }
        
        @Override
        public void write(int oneByte) throws IOException {
        	if (cancelled) {
        		throw new UploadCancelledException();
        	}
        	
        	// The cancel check comes before this write, so no byte is sent once cancelUpload has
        	// been called.
        	out.write(oneByte);
            written++;

            if((((float) written / (float) total) - 0.01) > lastProgress || written == total) {
                lastProgress = (float) written / (float) total;

                if(callback != null) {
                    callback.done(written * scale);
                }
            }
        }
    }

    public ProgressMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressCallback callback) {
    	super(mode, boundary, charset);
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
