/*
 * Mutable character record whose getters are final and return their fields, while public setters
 * let subclasses and CharacterManager fill or change values after construction. Most fields are
 * package-private, so classes in this package can also write them directly; ready is public.
 */
package com.ixtenix.tomformessenger.gamelogic.character;

import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;

public class DefaultCharacterInfo implements CharacterInfo {

    String id;
    String name;
    /**
     * CharacterManager.onEvent changes this through setReady when the backing add-on's readiness
     * flips.
     */
    public boolean ready;

    String idleAnimationDir;
    int idleAnimationImageIndex;
    boolean highBackground;
    SoundProcessingSettings soundProcessingSettings;
    /**
     * Defaults to NONE for instances built with the no-argument constructor. The full constructor
     * overwrites it with whatever is passed.
     */
    private CharacterSpeechEffect speechEffect = CharacterSpeechEffect.NONE;

    /**
     * Leaves id, name and the other fields null, zero or false until the setters fill them, as
     * ParameterizedCharacterInfo does.
     */
    public DefaultCharacterInfo() {
    }

    public DefaultCharacterInfo(String id, String name, boolean ready, String idleAnimationDir, int idleAnimationImageIndex, boolean highBackground, SoundProcessingSettings soundProcessingSettings, CharacterSpeechEffect speechEffect) {
        this.id = id;
        this.name = name;
        this.ready = ready;
        this.idleAnimationDir = idleAnimationDir;
        this.idleAnimationImageIndex = idleAnimationImageIndex;
        this.highBackground = highBackground;
        this.soundProcessingSettings = soundProcessingSettings;
        this.speechEffect = speechEffect;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getIdleAnimationDir() {
        return idleAnimationDir;
    }

    @Override
    public final int getIdleAnimationImageIndex() {
        return idleAnimationImageIndex;
    }

    @Override
    public final boolean isHighBackground() {
        return highBackground;
    }

    @Override
    public final SoundProcessingSettings getSoundProcessingSettings() {
        return soundProcessingSettings;
    }

    @Override
    public final CharacterSpeechEffect getSpeechEffect() {
        return speechEffect;
    }

    @Override
    public final boolean isReady() {
        return ready;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdleAnimationDir(String idleAnimationDir) {
        this.idleAnimationDir = idleAnimationDir;
    }

    public void setIdleAnimationImageIndex(int idleAnimationImageIndex) {
        this.idleAnimationImageIndex = idleAnimationImageIndex;
    }

    public void setHighBackground(boolean highBackground) {
        this.highBackground = highBackground;
    }

    public void setSoundProcessingSettings(SoundProcessingSettings soundProcessingSettings) {
        this.soundProcessingSettings = soundProcessingSettings;
    }

    public void setSpeechEffect(CharacterSpeechEffect speechEffect) {
        this.speechEffect = speechEffect;
    }

    /**
     * CharacterManager calls this when an add-on's readiness changes, and the next isReady call
     * sees the new value.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String toString() {
        return "DefaultCharacterInfo [id=" + id + ", name=" + name + ", idleAnimationDir=" + idleAnimationDir
                + ", idleAnimationImageIndex=" + idleAnimationImageIndex + ", highBackground=" + highBackground
                + ", soundProcessingSettings=" + soundProcessingSettings + ", speechEffect=" + speechEffect
                + ", ready=" + ready + "]";
    }
}
