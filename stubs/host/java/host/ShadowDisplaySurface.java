/*
 * Host stand-in for the display surface: Robolectric's SurfaceView holder gives no canvas, so the engine
 * would draw nothing. This one locks a Canvas over a Bitmap the size of the view, and keeps the last posted
 * frame, which the start launcher composes under the window's views.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final CanvasHolder holder = new CanvasHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last frame posted to this view's surface, or null before the first. */
    public Bitmap getFrame() {
        return holder.posted;
    }

    private class CanvasHolder extends FakeSurfaceHolder {
        private Bitmap drawing;
        private Bitmap posted;

        @Override
        public synchronized Canvas lockCanvas() {
            if (!view.isLaidOut() || view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            if (drawing == null || drawing.getWidth() != view.getWidth() || drawing.getHeight() != view.getHeight()) {
                drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
