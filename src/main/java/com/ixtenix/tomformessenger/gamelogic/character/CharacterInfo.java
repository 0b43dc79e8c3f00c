package com.ixtenix.tomformessenger.gamelogic.character;

import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;

/**
 * Read-only view of a character. getId is the key that CharacterManager stores and persists.
 */
public interface CharacterInfo {

    String getId();

    String getName();

    String getIdleAnimationDir();

    int getIdleAnimationImageIndex();

    boolean isHighBackground();

    SoundProcessingSettings getSoundProcessingSettings();

    CharacterSpeechEffect getSpeechEffect();

    boolean isReady();

}
