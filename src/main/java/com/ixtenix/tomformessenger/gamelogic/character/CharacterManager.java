/*
 * Keeps the ordered map of playable characters and the id of the current one, persisted under
 * "lastCharacterId" in the "prefs" shared preferences. afterPropertiesSet must run first: it
 * creates the map with five built-in characters, reads the saved id and subscribes to event -302
 * on the main event bus. setupCharacters then adds or replaces characters built from add-ons and
 * makes sure a selection exists. onEvent updates readiness when an add-on's state changes, and
 * selectCharacter steps to the next character the user may use.
 */
package com.ixtenix.tomformessenger.gamelogic.character;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.AddOnChangeEvent;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.context.InitializingBean;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.tomformessenger.Main;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class CharacterManager implements InitializingBean, EventListener {

    @SuppressWarnings("unused")
    private static final String className = CharacterManager.class.getName();

    private final Main main;
    private final AddOnManager addOnManager;
    private final PurchaseManager purchaseManager;

    /**
     * May hold an id that is not in the map, in which case getCurrentCharacter returns null.
     */
    public String currentCharacterId;
    /**
     * Null until afterPropertiesSet runs. Insertion order is the order selectCharacter follows.
     */
    public Map<String, CharacterInfo> characters;

    public CharacterManager(Main main, AddOnManager addOnManager, PurchaseManager purchaseManager) {
        this.main = main;
        this.addOnManager = addOnManager;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public void afterPropertiesSet() {
        Assert.notNull(addOnManager, "addOnManager must not be null");
        Assert.notNull(purchaseManager, "purchaseManager must not be null");

        // A fresh map is made on each call, so running afterPropertiesSet again drops add-on
        // characters.
        characters = new LinkedHashMap<String, CharacterInfo>();
        addCharacter(new ParameterizedCharacterInfo("tom", "Tom", false, true, 5, 15, CharacterSpeechEffect.NONE));
        addCharacter(new ParameterizedCharacterInfo("angela", "Angela", false, true, 7, 10, CharacterSpeechEffect.NONE));
        addCharacter(new ParameterizedCharacterInfo("ben", "Ben", false, true, -2, -10, CharacterSpeechEffect.NONE));
        addCharacter(new ParameterizedCharacterInfo("hank", "Hank", false, true, 4, 10, CharacterSpeechEffect.NONE));
        addCharacter(new ParameterizedCharacterInfo("ginger", "Ginger", true, true, 7, 10, CharacterSpeechEffect.NONE));

        // Get last character from preferences
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // May name an add-on character that is not loaded yet. setupCharacters clears the id if it
        // still matches nothing.
        currentCharacterId = prefs.getString("lastCharacterId", null);

        // Listen for add-on changes
        main.eventBus.addListener(-302, this);
    }

    /**
     * Reads the add-on manager's map through a read-only view. With no add-ons, only the selection
     * is checked. Otherwise each add-on in the "characters" category becomes an
     * AddOnCharacterInfo, and one that fromAddOn rejects is skipped. An id already present is
     * overwritten, and a LinkedHashMap keeps it in its original position. A built-in id such as
     * "tom" therefore stays first but carries the add-on's data.
     */
    public void setupCharacters() {
        Map<String, AddOn> addOns;
        if (addOnManager.addOnsById == null) {
            addOns = null;
        } else {
            addOns = Collections.unmodifiableMap(addOnManager.addOnsById);
        }

        if (addOns == null) {
            // A saved id that matches no character is dropped, so ensureCharacterSelected picks a
            // usable one instead.
            if (getCurrentCharacter() == null) {
                currentCharacterId = null;
            }

            ensureCharacterSelected();
        } else {
            for (AddOn addOn: addOns.values()) {
                Map<String, ?> categories = addOn.getCategoryMap();
                if (categories.containsKey("characters")) {
                    CharacterInfo characterInfo = null;
                    try {
                        // Create character info
                        characterInfo = AddOnCharacterInfo.fromAddOn(addOn);
                    } catch (Exception e) {
                        continue;
                    }
                    Assert.notNull(characterInfo);

                    CharacterInfo oldValue = characters.get(characterInfo.getId());
                    if (oldValue == null) {
                        addCharacter(characterInfo);
                    } else {
                        characters.put(characterInfo.getId(), characterInfo);
                    }
                }
            }

            if (getCurrentCharacter() == null) {
                currentCharacterId = null;
            }

            // Ensure a character is selected
            ensureCharacterSelected();
        }
    }

    /**
     * For each change event, finds the add-on character holding the same AddOn instance. If its
     * readiness changed, it copies the new value and notifies the main readiness listener when
     * that character is current. The break stops at the first matching character per event. Any
     * event id other than -302 fails the state assertion.
     */
    @Override
    public void onEvent(int eventID, Object eventParam) {
        Assert.state(eventID == -302, "Unknown eventId=" + eventID);
        List<AddOnChangeEvent> addOnChangeEvents = (List<AddOnChangeEvent>) eventParam;

        for (AddOnChangeEvent e: addOnChangeEvents) {
            for (CharacterInfo characterInfo: characters.values()) {
                if (characterInfo instanceof AddOnCharacterInfo) {
                    AddOnCharacterInfo addOnCharacterInfo = (AddOnCharacterInfo)characterInfo;
                    if (e.addOn == addOnCharacterInfo.addOn) {
                        // Update character data
                        boolean ready = e.addOn.getState().isReady();
                        if (e.previousState.isReady() != ready) {
                            addOnCharacterInfo.setReady(ready);

                            if (addOnCharacterInfo == getCurrentCharacter()) {
                                main.characterReadinessListener.onCharacterReadinessChange();
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Throws on a null entry, a null id, or an id already present. setupCharacters avoids the last
     * case by checking first.
     */
    private void addCharacter(CharacterInfo characterInfo) {
        Assert.notNull(characterInfo);
        Assert.notNull(characterInfo.getId(), "character ID must not be null");
        CharacterInfo oldValue = characters.put(characterInfo.getId(), characterInfo);
        Assert.state(oldValue == null, "Character with id=" + characterInfo.getId() + " already exists");
    }

    /**
     * Changes only the id field. Persisting it is left to selectCharacter.
     */
    public void changeCharacter(String characterId) {
        Assert.notNull(characterId);
        String oldValue = currentCharacterId;
        if (!characterId.equals(oldValue)) {
            currentCharacterId = characterId;
            new StringBuilder("Changed character from ").append(oldValue).append(" to ").append(currentCharacterId);
        }
    }

    /**
     * Moves to the character after the current one in map order, wrapping to the first when the
     * current one is last or absent. It repeats while the choice is an add-on character that is
     * neither purchased nor covered by the full version. For example, with order tom, angela, ben,
     * hank, ginger, X and "ginger" current, X is tried; if X is locked, the loop runs again from X
     * and wraps to "tom".
     */
    public final CharacterInfo selectCharacter() {
        boolean retry;
        do {
            retry = false;
            String characterId = null;

            // Get next character
            if (currentCharacterId != null) {
                Iterator<String> iterator = characters.keySet().iterator();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    if (id.equals(currentCharacterId)) {
                        if (iterator.hasNext()) {
                            characterId = iterator.next();
                        }
                        break;
                    }
                }
            }

            // If not set, return first character
            if (characterId == null) {
                // Iterator.next throws NoSuchElementException on an empty map. The five built-ins
                // added in afterPropertiesSet keep the map from being empty.
                characterId = characters.keySet().iterator().next();
            }

            // Update character
            changeCharacter(characterId);

            // Skip add-on characters the user has no access to
            CharacterInfo currentCharacter = getCurrentCharacter();
            // The five built-in ids never cause a retry, even when an add-on has replaced their
            // entry.
            if (!"tom".equals(currentCharacter.getId())
                    && !"ben".equals(currentCharacter.getId())
                    && !"angela".equals(currentCharacter.getId())
                    && !"hank".equals(currentCharacter.getId())
                    && !"ginger".equals(currentCharacter.getId())) {
                if (currentCharacter instanceof AddOnCharacterInfo) {
                    AddOnCharacterInfo addOnCharacterInfo = (AddOnCharacterInfo)currentCharacter;
                    retry = !purchaseManager.isFullVersion() && !addOnCharacterInfo.addOn.getState().isPurchased();
                }
            }
        } while (retry);

        // Save character to preferences
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastCharacterId", currentCharacterId);
        editor.commit();

        return getCurrentCharacter();
    }

    /**
     * A set id is kept as it is, without advancing or saving. With no id, selectCharacter picks
     * the first usable character and persists it.
     */
    private void ensureCharacterSelected() {
        if (currentCharacterId == null) {
            selectCharacter();
        } else {
            changeCharacter(currentCharacterId);
        }
    }

    /**
     * Null when no id is set or the id is not registered.
     */
    public final CharacterInfo getCurrentCharacter() {
        return characters.get(currentCharacterId);
    }

}
