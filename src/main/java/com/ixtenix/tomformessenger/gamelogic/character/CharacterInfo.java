package com.ixtenix.tomformessenger.gamelogic.character;

import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;

/**
 * Read-only view of a character. getId2 is the key that CharacterManager stores and persists.
 */
public interface CharacterInfo {

    String getId2();

    String getName2();

    String getIdleAnimationDir2();

    int getIdleAnimationImageIndex2();

    boolean isHighBackground2();

    SoundProcessingSettings getSoundProcessingSettings2();

    CharacterSpeechEffect getSpeechEffect();

    boolean isReady2();

}
