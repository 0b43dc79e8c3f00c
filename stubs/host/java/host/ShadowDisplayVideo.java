/*
 * Host stand-in for VideoView, which is a SurfaceView: it takes the display surface of ShadowDisplaySurface
 * (Robolectric's own VideoView shadow can't stand beside it) and lets the real VideoView keep the video it is
 * given; nothing is decoded or played.
 */
package host;

import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VideoView.class)
public class ShadowDisplayVideo extends ShadowDisplaySurface {

    @RealObject
    private VideoView videoView;

    /** The video the view was last given, or null. */
    public String getVideoURIString() {
        Uri uri = ReflectionHelpers.getField(videoView, "mUri");
        return uri == null ? null : uri.toString();
    }
}
