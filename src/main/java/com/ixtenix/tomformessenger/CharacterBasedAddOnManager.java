/*
 * Handles enabled add-ons per character. getEnabledAddOns returns only the add-ons whose
 * compatible-characters value equals the current character id. disableExcessAddOns applies
 * storeInventory.addOnLimit separately to each character in CharacterManager. The CharacterManager
 * is set through setCharacterManager and must be present before afterPropertiesSet, which asserts
 * it.
 */
package com.ixtenix.tomformessenger;

import android.content.Context;

import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.AddOnChangeEvent;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class CharacterBasedAddOnManager extends AddOnManager {

    private static final String TAG = CharacterBasedAddOnManager.class.getName();

    // DI
    private CharacterManager characterManager;


    public CharacterBasedAddOnManager(Context context) {
        super(context);
    }


    @Override
    public void afterPropertiesSet() {

        super.afterPropertiesSet();

        // Spring's Assert throws IllegalArgumentException here if setCharacterManager was not
        // called first.
        Assert.notNull(characterManager, "characterManager must not be null");
    }


    /* (non-Javadoc)
     * @see com.ixtenix.talkingfriends.addon.AddOnManager#disableExcessAddOns()
     */
    @Override
    public final List<AddOnChangeEvent> disableExcessAddOns() {

        List<AddOnChangeEvent> result = new LinkedList<AddOnChangeEvent>();

        // Each key of the characters map is treated as a character id and gets its own limit
        // check. The events from all characters are collected into one list.
        for(String get : Collections.unmodifiableMap(characterManager.characters).keySet())
        {
            result.addAll(findAddOnByIapId(get));
        }

        return result;
    }

    private List<AddOnChangeEvent> findAddOnByIapId(String iapId)
    {
        List<AddOnChangeEvent> result = null;

        List<AddOn> addOns = getAddOnsForCharacter(iapId);

        // getAddOnsForCharacter returns null when no add-on is enabled at all, so the character
        // contributes no events.
        if (addOns == null) {
            result = Collections.emptyList();
        } else {
            int maxNumberOfAddOns = storeInventory.addOnLimit;

            int enabledAddOnCount = addOns.size();

            int toDisableCount = enabledAddOnCount - maxNumberOfAddOns;
            // A limit of zero or less disables all of the character's add-ons. With 5 enabled, a
            // limit of 3 disables 2, and a limit of 0 disables all 5.
            if (maxNumberOfAddOns <= 0) {
                toDisableCount = enabledAddOnCount;

            }
            if (toDisableCount <= 0) {
                // Nothing to do anymore...
                result = Collections.emptyList();

            } else {

                new StringBuilder("Disabling ").append(toDisableCount).append(" too many add-ons (max=")
                        .append(maxNumberOfAddOns).append(")");

                result = new ArrayList<AddOnChangeEvent>(toDisableCount);
                for (int i = 0; i < toDisableCount; i++) {

                    // The add-ons disabled are the first ones in enabledAddOns iteration order,
                    // because addOns keeps that order.
                    AddOn addOn = addOns.get(i);

                    // addOns is a separate list built by getAddOnsForCharacter, so removing from
                    // enabledAddOns leaves the indexes used here unchanged.
                    enabledAddOns.remove(addOn);

                    // Throws IllegalStateException if the add-on is not ENABLED, after it has
                    // already been removed from enabledAddOns.
                    Assert.state(addOn.getState() == AddOn.State.ENABLED,
                            "Add-on is NOT enabled: " + addOn);

                    // Revert state to READY.
                    addOn.setState(AddOn.State.READY);

                    new StringBuilder("Add-on ").append(addOn.getId())
                            .append(" disabled due to max number limit: ").append(maxNumberOfAddOns);

                    // The event carries ENABLED, the state the add-on had before this change.
                    result.add(new AddOnChangeEvent(addOn, AddOn.State.ENABLED));
                }

            }

        }

        return result;

    }

    @Override
    public final List<AddOn> getEnabledAddOns() {
        // Returns null when there is no current character id or no add-on is enabled, not an empty
        // list.
        return getAddOnsForCharacter(characterManager.currentCharacterId);
    }

    private List<AddOn> getAddOnsForCharacter(String characterIapId) {
        List<AddOn> result = null;
        if (characterIapId != null && !enabledAddOns.isEmpty()) {
            result = new LinkedList<AddOn>();
            for (AddOn addOn: enabledAddOns) {
                // An add-on counts for a character only when the id equals its
                // getCompatibleCharacters value exactly.
                if (characterIapId.equals(addOn.getCompatibleCharacters())) {
                    result.add(addOn);
                }
            }
        }
        return result;
    }

    public void setCharacterManager(CharacterManager characterManager) {
        this.characterManager = characterManager;
    }
}
