package com.ixtenix.talkingfriends.addon;

/**
 * A change of an add-on's state; a list of these is fired as -302.
 */
public class AddOnChangeEvent {

    public final AddOn addOn;
    public final AddOn.State previousState;

    public AddOnChangeEvent(AddOn addOn, AddOn.State previousState) {
        this.addOn = addOn;
        this.previousState = previousState;
    }
}
