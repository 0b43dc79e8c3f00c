/*
 * Holds the ordered set of backgrounds, cycles through them, and remembers the chosen one across
 * launches in the "prefs" shared preferences file. The constructor registers six built-in entries.
 * It then adds any extra ids stored as a comma-separated list under "additionalBackgroundIds" and
 * restores the background whose id is stored under "lastBackgroundId". nextBackground advances a
 * shared iterator over the map and writes the new id back. addBackground clears both that iterator
 * and the current background, so every addition must be followed by restoreLastBackground or
 * nextBackground before currentBackground is read.
 */
package com.ixtenix.tomformessenger.gamelogic.background;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class BackgroundManager {

    private final Context context;
    /**
     * Keyed by getId. LinkedHashMap keeps registration order, which is the order nextBackground
     * cycles through.
     */
    private final Map<String, BackgroundInfo> backgrounds;

    /**
     * Position of the current background in the cycle. When null, the next nextBackground call
     * starts from the first entry.
     */
    private Iterator<BackgroundInfo> backgroundIterator;
    /**
     * Null between an addBackground call and the restore that follows it.
     */
    public BackgroundInfo currentBackground;

    public BackgroundManager(Context context) {
        this.context = context;
        this.backgrounds = new LinkedHashMap<String, BackgroundInfo>();

        // The user photo entry is registered second, so a cycle from the start goes beach,
        // "_user", loveletters.
        addBackground(new ParameterizedBackgroundInfo("beach"));
        addBackground(new UserBackgroundInfo(context));
        addBackground(new ParameterizedBackgroundInfo("loveletters"));
        addBackground(new ParameterizedBackgroundInfo("stage"));
        addBackground(new ParameterizedBackgroundInfo("toms_background"));
        addBackground(new ParameterizedBackgroundInfo("booth"));

        // Load additional backgrounds, if necessary
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String additionalBackgroundIds = prefs.getString("additionalBackgroundIds", null);
        if (additionalBackgroundIds != null) {
            // commaDelimitedListToSet merges repeated ids. An id equal to a built-in one still
            // makes addBackground throw IllegalStateException.
            Set<String> ids = StringUtils.commaDelimitedListToSet(additionalBackgroundIds);
            for (String id: ids) {
                addBackground(new ParameterizedBackgroundInfo(id));
            }
        }

        // Change to last background
        restoreLastBackground();
    }

    /**
     * Throws on a null entry and on an id already present, so callers must check containsKey first
     * when ids may repeat.
     */
    private void addBackground(BackgroundInfo backgroundInfo) {
        Assert.notNull(backgroundInfo);
        BackgroundInfo oldValue = backgrounds.put(backgroundInfo.getId(), backgroundInfo);
        Assert.state(oldValue == null, "Background with id=" + backgroundInfo.getId() + " already exists");

        // Reset iterator
        backgroundIterator = null;
        // Adding to the map makes its existing iterator throw ConcurrentModificationException on
        // next use, so the iterator and the selection are both dropped.
        currentBackground = null;
    }

    /**
     * The given set replaces the whole saved extra-id list, and only ids not yet in the map are
     * registered. Ids left out of the set stay registered until the next construction. Restoring
     * runs only when something was added, because only then were the iterator and current
     * background cleared. A set whose ids are all present leaves currentBackground untouched.
     */
    public void addAdditionalBackgrounds(Set<String> additionalBackgrounds) {
        // Save to preferences
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String toStore = StringUtils.collectionToCommaDelimitedString(additionalBackgrounds);
        editor.putString("additionalBackgroundIds", toStore);
        // commit writes to storage synchronously before returning.
        editor.commit();

        // Add new backgrounds
        boolean first = false;
        for (String background: additionalBackgrounds) {
            if (!backgrounds.containsKey(background)) {
                addBackground(new ParameterizedBackgroundInfo(background));
                first = true;
            }
        }

        // Change to last background
        if (first) {
            restoreLastBackground();
        }
    }

    /**
     * Rejects null. Persisting the id is left to the caller.
     */
    private void setCurrentBackground(BackgroundInfo currentBackground) {
        Assert.notNull(currentBackground);

        BackgroundInfo oldValue = this.currentBackground;
        this.currentBackground = currentBackground;

        new StringBuilder("Changed background from ").append(oldValue).append(" to ").append(this.currentBackground);
    }

    /**
     * Advances one step in registration order, wrapping to the first entry after the last one or
     * after a reset, then saves the new id as "lastBackgroundId". For example, with only the six
     * built-ins and "booth" current, the next call returns "beach".
     */
    public final BackgroundInfo nextBackground() {
        if (backgroundIterator == null || !backgroundIterator.hasNext()) {
            backgroundIterator = backgrounds.values().iterator();
        }
        BackgroundInfo backgroundInfo = backgroundIterator.next();
        setCurrentBackground(backgroundInfo);

        // Save to preferences
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastBackgroundId", currentBackground.getId());
        editor.commit();

        return currentBackground;
    }

    /**
     * Walks a fresh iterator to the saved id and leaves it on the match, so a later nextBackground
     * continues from there. When no id is saved or the id is no longer registered, it falls back
     * to nextBackground, which persists its choice. After a reset that yields the first entry.
     */
    private BackgroundInfo restoreLastBackground() {
        // Get last background id from preferences
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String lastBackgroundId = prefs.getString("lastBackgroundId", null);

        // Find last background id and restore it as current
        if (lastBackgroundId != null) {
            // Assigning the field, not a local, keeps the cycle position aligned with the restored
            // background.
            backgroundIterator = backgrounds.values().iterator();
            while (backgroundIterator.hasNext()) {
                BackgroundInfo backgroundInfo = backgroundIterator.next();
                if (backgroundInfo.getId().equals(lastBackgroundId)) {
                    setCurrentBackground(backgroundInfo);
                    return currentBackground;
                }
            }
        }

        // Otherwise, return next background
        return nextBackground();
    }

}
