/*
 * Shows progress for a single sharing flow: a header with the flow's label, a progress bar with a
 * status line, and a close button. init needs the state manager to be set first; it prepares the
 * bar's drawables and wires the close press. Loading contacts and publishing put the bar into
 * indeterminate mode. Converting and uploading reset it to a percentage bar at 0, and
 * updateProgress then advances it.
 */
package com.ixtenix.tomformessenger.sharing.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.gui.O7ProgressBar;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.tomformessenger.sharing.SharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessengerfree.R;

import org.springframework.util.Assert;

public class SharingProgressView extends RelativeLayout implements ActivateListener {

    private UiStateManager stateManager;
    /**
     * Makes init a one-time setup; later calls return without touching the views.
     */
    private boolean initialized = false;
    private TextView headerText;
    private O7ProgressBar progressBar;
    private ImageView closeButton;

    public SharingProgressView(Context context) {
        super(context);
    }

    public SharingProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SharingProgressView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void init() {
        if (!initialized) {
            initialized = true;
            // Spring's Assert.notNull throws IllegalArgumentException if setStateManager has not
            // run before init.
            Assert.notNull(getStateManager());

            headerText = (TextView) findViewById(R.id.sharingMenuHeaderText);

            progressBar = (O7ProgressBar) findViewById(R.id.sharingMenuProgressProgressBar);
            // Gives the bar two layer drawables and a mask. The show methods all use progressBar,
            // so init must come before them or they fail on a null field.
            progressBar.init(getResources(),
                    R.drawable.progress_bar1_layer1,
                    R.drawable.progress_bar1_layer2,
                    R.drawable.progress_bar1_mask);

            closeButton = (ImageView) findViewById(R.id.sharingMenuButtonClose);
            ButtonOnActionTouchListener closeOnTouchListener = new ButtonOnActionTouchListener() {
                @Override
                public void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);
                    // Close only fires while the view is enabled, that is, between onActivate and
                    // onDeactivate.
                    if (isEnabled()) {
                        getStateManager().fireAction(SharingAction.CLOSE);
                    }
                }
            };
            closeButton.setOnTouchListener(closeOnTouchListener);
        }
    }

    public void onActivate() {
        this.setEnabled(true);
    }

    public void onDeactivate() {
        this.setEnabled(false);
    }

    /**
     * Contact loading switches the bar to indeterminate mode. Unlike the convert and upload
     * states, it does not reset the percentage.
     */
    public void showLoadingContacts(SharingFlow sharingFlow) {
        setHeaderText(sharingFlow.getLabel());
        setProgressText(getContext().getString(R.string.sharing_menu_text_loading_contacts));
        setIndeterminateProgressBar(true);
    }

    public void showConvertVideo(SharingFlow sharingFlow) {
        // Resets the bar to 0 before showing it, so the last value of an earlier conversion or
        // upload does not reappear.
        updateProgress(0);
        setHeaderText(sharingFlow.getLabel());
        // This string comes from the talkingfriends resource class rather than the app's own R.
        setProgressText(getContext().getString(com.ixtenix.talkingfriends.R.string.converting_video));
        setIndeterminateProgressBar(false);
    }

    public void showUploadVideo(SharingFlow sharingFlow) {
        updateProgress(0);
        setHeaderText(sharingFlow.getLabel());
        setProgressText(getContext().getString(com.ixtenix.talkingfriends.R.string.uploading_video));
        setIndeterminateProgressBar(false);
    }

    public void showPublishing(SharingFlow sharingFlow) {
        setHeaderText(sharingFlow.getLabel());
        setProgressText(getContext().getString(R.string.sharing_menu_text_please_wait));
        setIndeterminateProgressBar(true);
    }

    /**
     * Takes text that is already resolved; callers pass the flow's label.
     */
    private void setHeaderText(String textResId) {
        headerText.setText(textResId);
    }

    private void setProgressText(String textResId) {
        progressBar.setProgressText(textResId);
    }

    /**
     * There is no range check here, so the value reaches the bar unchanged; the convert and upload
     * states start it from 0.
     */
    public void updateProgress(int progress) {
        progressBar.setPercentage(progress);
    }

    /**
     * true selects indeterminate mode (loading contacts, publishing), and false selects the
     * percentage bar (converting, uploading).
     */
    private void setIndeterminateProgressBar(boolean indeterminate) {
        if (indeterminate) {
            progressBar.showIndeterminateProgressBar();
        } else {
            progressBar.showProgressBar();
        }
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public void setStateManager(UiStateManager stateManager) {
        this.stateManager = stateManager;
    }
}
