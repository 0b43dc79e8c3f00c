package com.ixtenix.talkingfriends.animations;

/**
 * The animation a state plays to a voice it hears.
 */
public abstract class SpeechAnimation extends AddOnLessAnimation {
}
