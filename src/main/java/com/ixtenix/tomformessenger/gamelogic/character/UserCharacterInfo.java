/*
 * Fixed character standing for the user, with id "_user" and name "You". It has no idle animation
 * directory, no high background and no speech effect, and its sound-processing settings are level
 * 0 and scale 0.
 */
package com.ixtenix.tomformessenger.gamelogic.character;

import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;

public class UserCharacterInfo implements CharacterInfo {

    @Override
    public final String getId() {
        return "_user";
    }

    @Override
    public final String getName() {
        return "You";
    }

    @Override
    public final String getIdleAnimationDir() {
        return null;
    }

    @Override
    public final int getIdleAnimationImageIndex() {
        return 0;
    }

    @Override
    public final boolean isHighBackground() {
        return false;
    }

    @Override
    public final SoundProcessingSettings getSoundProcessingSettings() {
        // Each call builds a new settings object, so callers never receive the same instance
        // twice.
        return new SoundProcessingSettings(0, 0.0F);
    }

    @Override
    public final CharacterSpeechEffect getSpeechEffect() {
        return CharacterSpeechEffect.NONE;
    }

    /**
     * Always reports ready.
     */
    @Override
    public final boolean isReady() {
        return true;
    }

}
