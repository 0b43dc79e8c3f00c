/*
 * Shows the gallery panel of the recorder menu. Showing it makes the panel visible, publishes the
 * recorded video file to the gallery through GalleryPublisher, opens a dialog on the main
 * activity, and makes a tap anywhere on the panel act as a back press. Hiding it hides the panel
 * and removes that tap listener.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.view.View;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.video.publish.GalleryPublisher;

public class RecorderMenuSDCardView extends RecorderViewHelper {

    private RecorderMenuView menuView;
    private Activity activity;

    /**
     * The panel is looked up in the menu's activity, so the activity's current layout must already
     * contain recorderMenuSDCardInclude.
     */
    public RecorderMenuSDCardView(RecorderMenuView menuView) {
        this.menuView = menuView;
        activity = menuView.activity;
        rootView = activity.findViewById(R.id.recorderMenuSDCardInclude);
        iconResId = R.drawable.recorder_menu_button_icon_gallery;
    }

    @Override
    protected final boolean show() {
        rootView.setVisibility(View.VISIBLE);
        GalleryPublisher.init();
        GalleryPublisher.publish(activity, TalkingFriendsApplication.getVideoFile(false), null);
        TalkingFriendsApplication.getMainActivity().openDialog(-26);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuView.handleBackPress();
            }
        });
        return true;
    }

    @Override
    protected final boolean hide() {
        rootView.setVisibility(View.GONE);
        rootView.setOnClickListener(null);
        return true;
    }

}
