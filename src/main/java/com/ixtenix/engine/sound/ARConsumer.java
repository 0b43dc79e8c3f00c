package com.ixtenix.engine.sound;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

/**
 * What the app does when the microphone cannot be had.
 */
public class ARConsumer {

    /**
     * Tells the user that recording is not possible and closes the main activity.
     */
    public static void emergencyExit() {
        final MainProxy main = TalkingFriendsApplication.getMainActivity();
        main.cantRecord();
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                main.finish();
            }
        });
    }
}
