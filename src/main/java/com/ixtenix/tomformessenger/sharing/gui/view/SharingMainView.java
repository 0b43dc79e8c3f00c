package com.ixtenix.tomformessenger.sharing.gui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.tomformessenger.sharing.SharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessengerfree.R;

import java.io.File;

import org.springframework.util.Assert;

/**
 * Main sharing screen. setMainProxy and setStateManager must be called before init(). Buttons fire
 * actions only while this view is enabled, which onActivate and onDeactivate switch.
 */
public class SharingMainView extends RelativeLayout implements ActivateListener {

    private MainProxy mainProxy;
    private UiStateManager stateManager;
    private boolean initialized = false;

    private SharingPlayLayout playLayout;
    private VideoView videoView;

    private ImageView closeButton;
    private View galleryButton;
    private View lastUsedAppButton;
    private View appstoreButton;
    private View replayButton;
    private TextView lastUsedAppText;
    private TextView galleryText;

    private Pair<File, File> videoFilePair;

    private int remaining;

    public SharingMainView(Context context) {
        super(context);
    }

    public SharingMainView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SharingMainView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Runs only on the first call; later calls do nothing, so state set here, such as the gallery
     * button's look, is never reapplied.
     */
    public void init() {
        if (!initialized) {
            initialized = true;
            // Spring's Assert throws IllegalArgumentException if a setter was not called first.
            Assert.notNull(getMainProxy());
            Assert.notNull(getStateManager());

            videoView = (VideoView) findViewById(R.id.videoView);
            playLayout = (SharingPlayLayout) findViewById(R.id.sharingMenuButtonPlayLayoutInner);
            // The play layout sizes this buttons layout to its own measured width on every measure
            // pass.
            playLayout.setSharingMenuButtonsLayout(findViewById(R.id.sharingMenuButtonsLayout));
            replayButton = findViewById(R.id.replayVideo);

            remaining = 0;
            PlayRemainingCallback playRemainingCallback = new PlayRemainingCallback();
            // The engine reports play counts through this callback; setRemaining copies them into
            // remaining.
            Engine.getInstance().listener.setRemainingCallback(
                    playRemainingCallback);

            closeButton = (ImageView) findViewById(R.id.sharingMenuButtonClose);
            ButtonOnActionTouchListener closeOnTouchListener = new ButtonOnActionTouchListener() {
                @Override
                public void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);
                    if (isEnabled()) {
                        getStateManager().fireAction(SharingAction.CLOSE);
                    }
                }
            };
            closeButton.setOnTouchListener(closeOnTouchListener);

            replayButton.setOnTouchListener(new ButtonOnActionTouchListener() {
                @Override
                public void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);
                    // Replays the pair last passed to playVideo.
                    if (videoFilePair != null) {
                        playVideo(videoFilePair);
                    }
                }
            });

            // Last Used App Button
            lastUsedAppButton = findViewById(R.id.sharingMenuButtonLastUsedApp);
            // Hidden until showLastUsedAppButton picks which of this and the appstore button is
            // shown.
            lastUsedAppButton.setVisibility(GONE);
            lastUsedAppButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEnabled()) {
                        getStateManager().fireAction(SharingAction.BUTTON_LAST_USED_APP);
                    }
                }
            });
            lastUsedAppText = (TextView) findViewById(R.id.sharingMenuButtonLastUsedAppText);

            // Market Button
            appstoreButton = findViewById(R.id.sharingMenuButtonAppstore);
            // Hidden until showLastUsedAppButton makes it visible for a null flow.
            appstoreButton.setVisibility(GONE);
            appstoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEnabled()) {
                        getStateManager().fireAction(SharingAction.BUTTON_APPSTORE);
                    }
                }
            });

            // Gallery Button
            galleryText = (TextView) findViewById(R.id.messenger_gallery_button_text);
            galleryButton = findViewById(R.id.sharingMenuButtonGallery);
            galleryButton.setVisibility(VISIBLE);
            galleryButton.setEnabled(true);
            // Clearing both filters removes the greyed look applied after a tap. Index 0 is the
            // text's left drawable, which must exist or this throws.
            galleryButton.getBackground().setColorFilter(null);
            galleryText.getCompoundDrawables()[0].setColorFilter(null);
            galleryText.setTextColor(0xff0084ff);
            galleryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEnabled()) {
                        getStateManager().fireAction(SharingAction.BUTTON_GALLERY);
                        // After one tap the button stays disabled and greyed, since init never
                        // runs twice to re-enable it.
                        galleryButton.setEnabled(false);
                        PorterDuffColorFilter disableColor = new PorterDuffColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
                        galleryButton.getBackground().setColorFilter(disableColor);
                        galleryText.getCompoundDrawables()[0].setColorFilter(disableColor);
                        galleryText.setTextColor(0xff124c85);
                    }
                }
            });

        }
    }

    /**
     * A null flow shows the appstore button; any other flow shows the last-used-app button with
     * the flow's icon and label. Exactly one of the two ends up visible.
     */
    public void showLastUsedAppButton(SharingFlow lastUsedSharingFlow) {
        if (lastUsedSharingFlow == null) {
            lastUsedAppButton.setVisibility(GONE);
            appstoreButton.setVisibility(VISIBLE);
        } else {
            lastUsedAppText.setCompoundDrawablesWithIntrinsicBounds(lastUsedSharingFlow.getIcon(), null, null, null);
            lastUsedAppText.setText(lastUsedSharingFlow.getLabel());
            appstoreButton.setVisibility(GONE);
            lastUsedAppButton.setVisibility(VISIBLE);
        }
    }

    public void onActivate() {
        this.setEnabled(true);
    }

    public void onDeactivate() {
        this.setEnabled(false);
    }

    public MainProxy getMainProxy() {
        return mainProxy;
    }

    public void setMainProxy(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public void setStateManager(UiStateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * first is the video to play and second is an image that stopVideo decodes as a still. The
     * background is cleared so the video is not covered. Replay stays hidden until playback
     * completes.
     */
    public void playVideo(Pair<File, File> videoFilePath) {
        videoFilePair = videoFilePath;

        replayButton.setVisibility(View.GONE);

        videoView.setBackgroundDrawable(null);

        videoView.setVideoURI(Uri.fromFile(videoFilePath.first));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                replayButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.requestFocus();
        videoView.start();
    }

    /**
     * Once a pair has been played, its still image is shown behind the stopped video. The replay
     * button is shown in every case.
     */
    public void stopVideo() {
        videoView.stopPlayback();

        if (videoFilePair != null) {
            videoView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
                    .decodeFile(videoFilePair.second.getAbsolutePath())));
        }
        replayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Throws NullPointerException if playVideo was never called.
     */
    public File getLastVideoFile() {
        return videoFilePair.first;
    }

    /**
     * Only setRemaining copies the count into remaining. decRemaining leaves that field unchanged.
     */
    private class PlayRemainingCallback extends Listener.RemainingCallback {
        // Called whenever the remaining count changes; currently does nothing.
        private synchronized void refresh() {
        }

        @Override
        public synchronized void setRemaining(int playsRemaining) {
            super.setRemaining(playsRemaining);
            remaining = playsRemaining;
            refresh();
        }

        @Override
        public synchronized void decRemaining() {
            super.decRemaining();
            refresh();
        }
    }

}
