/*
 * Turns an add-on record into a character entry. fromAddOn reads the add-on's id, description,
 * state, background flag and voice-option string. From these it derives readiness, background
 * height, sound-processing level and scale, and speech effect. It also keeps the add-on itself, so
 * CharacterManager can match change events and purchase state against it.
 */
package com.ixtenix.tomformessenger.gamelogic.character;

import com.ixtenix.talkingfriends.addon.AddOn;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class AddOnCharacterInfo extends ParameterizedCharacterInfo {

    @SuppressWarnings("unused")
    private final static String className = AddOnCharacterInfo.class.getName();

    /**
     * CharacterManager.onEvent compares this by reference, so it must be the same object the
     * add-on manager reports in its events.
     */
    public AddOn addOn;

    public AddOnCharacterInfo(String id, String name, boolean highBackground, boolean ready, int soundProcessingLevel, float soundProcessingScale, AddOn addOn, CharacterSpeechEffect speechEffect) {
        super(id, name, highBackground, ready, soundProcessingLevel, soundProcessingScale, speechEffect);
        this.addOn = addOn;
    }

    public void setAddOn(AddOn addOn) {
        this.addOn = addOn;
    }

    public static AddOnCharacterInfo fromAddOn(AddOn addOn) {
        // Get values from add-on
        String characterId = addOn.getId();
        // Throws IllegalArgumentException for a null or blank id. CharacterManager.setupCharacters
        // catches this and skips the add-on.
        Assert.hasText(characterId, "id must not be empty");
        String characterName = addOn.getDescription();
        // The five built-in ids count as ready whatever the add-on state.
        boolean characterReady = addOn.getState().isReady()
            || "tom".equals(characterId)
            || "ben".equals(characterId) || "angela".equals(characterId)
            || "hank".equals(characterId) || "ginger".equals(characterId);
        String bg = addOn.getBackgrounds();
        String vopt = addOn.getVopt();

        // Do simple transformations
        boolean characterHighBackground = !"lo".equals(bg);

        // Parse voice options string
        int soundProcessingLevel = 0;
        float soundProcessingScale = 0.0F;
        CharacterSpeechEffect speechEffect = CharacterSpeechEffect.NONE;
        // Any exception, such as a non-numeric token, is swallowed, and values assigned before the
        // failing parse are kept. A bad token 3 after a valid token 2 leaves the level set and the
        // scale at 0.
        try {
            // tokenizeToStringArray trims tokens and drops empty ones, so an empty field shifts
            // every later position.
            String[] options = StringUtils.tokenizeToStringArray(vopt, "|");
            // Needs at least six tokens with "s" first; otherwise level and scale stay 0. The
            // level is token 2 divided by 64 and rounded, and the scale is token 3 divided by 64.
            // For example, "s|a|320|96|b|c" gives level 5 and scale 1.5.
            if (options.length > 5 && "s".equals(options[0])) {
                soundProcessingLevel = Math.round(Float.parseFloat(options[2]) / 64.0F);
                soundProcessingScale = Float.parseFloat(options[3]) / 64.0F;

                // Pierre speech effect is marked by "1" and "p" at positions 6 and 7
                if (options.length > 7 && "1".equals(options[6]) && "p".equals(options[7])) {
                    speechEffect = CharacterSpeechEffect.PIERRE;
                }
            } else {
                soundProcessingScale = 0.0F;
                soundProcessingLevel = 0;
            }
        } catch (Exception e) {
            new StringBuilder("Cannot parse voice parameters ").append(vopt).append(" for characterId=").append(characterId);
        }

        return new AddOnCharacterInfo(characterId, characterName, characterHighBackground, characterReady, soundProcessingLevel, soundProcessingScale, addOn, speechEffect);
    }

    @Override
    public String toString() {
        return "AddOnCharacterInfo [getId()=" + getId() + ", getName()=" + getName() + ", getIdleAnimationDir()="
                + getIdleAnimationDir() + ", getIdleAnimationImageIndex()=" + getIdleAnimationImageIndex()
                + ", isHighBackground()=" + isHighBackground() + ", getSoundProcessingSettings()="
                + getSoundProcessingSettings() + ", isReady()=" + isReady() + ", addOn=" + addOn + "]";
    }
}
