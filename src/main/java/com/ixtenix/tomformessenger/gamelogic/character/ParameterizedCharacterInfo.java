/*
 * Fills a DefaultCharacterInfo from a few parameters. The idle animation directory is the id
 * followed by "_nono", with image index 0, and the level and scale become a new
 * SoundProcessingSettings.
 */
package com.ixtenix.tomformessenger.gamelogic.character;

import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;

public class ParameterizedCharacterInfo extends DefaultCharacterInfo {

    public ParameterizedCharacterInfo(String id, String name, boolean highBackground, boolean ready, int soundProcessingLevel, float soundProcessingScale, CharacterSpeechEffect speechEffect) {
        setId(id);
        setName(name);
        setReady(ready);
        setIdleAnimationDir(id + "_nono");
        setIdleAnimationImageIndex(0);
        setHighBackground(highBackground);
        // Whole-number scales such as 15 are widened to float when passed.
        setSoundProcessingSettings(new SoundProcessingSettings(soundProcessingLevel, soundProcessingScale));
        setSpeechEffect(speechEffect);
    }

}
