package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.AnimatingThread;

/**
 * An animation of its own frames and aux animations, with no add-on overlays of its own.
 */
public class AddOnLessAnimation extends AnimatingThread {
}
