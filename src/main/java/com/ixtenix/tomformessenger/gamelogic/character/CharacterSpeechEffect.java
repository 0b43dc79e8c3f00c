/*
 * Speech effects a character can use. NONE is the default, and PIERRE comes from add-on voice
 * options.
 */
package com.ixtenix.tomformessenger.gamelogic.character;

public enum CharacterSpeechEffect {
    NONE, PIERRE
}
