package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.AnimationElt;
import com.ixtenix.gamelogic.StateManager;

/**
 * Shows one image of a directory for as long as its state is the current one, at priority 10 so
 * that any action replaces it.
 */
public class AddOnLessIdleAnimation extends AddOnLessAnimation {
    private final StateManager stateManager;
    private final com.ixtenix.gamelogic.State parentState;
    private final String idleImageDir;
    private final int imageIndex;

    public AddOnLessIdleAnimation(StateManager stateManager, com.ixtenix.gamelogic.State parentState,
            String imageDir, int imageIndex) {
        this.stateManager = stateManager;
        this.parentState = parentState;
        this.idleImageDir = imageDir;
        this.imageIndex = imageIndex;
        withPriority(10);
    }

    @Override
    public void onEntry() {
        super.onEntry();
        setImageDir(idleImageDir);
        addImage(imageIndex);
    }

    @Override
    public AnimationElt nextElement(boolean check) {
        if (stateManager.getCurrentState() != parentState) {
            return null;
        }
        return super.nextElement(check);
    }
}
