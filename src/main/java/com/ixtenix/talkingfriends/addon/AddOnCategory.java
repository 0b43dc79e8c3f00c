/*
 * Immutable value for one add-on catalogue category. Only the id, folder and icon URL have
 * getters. Description, hidden, position and showInList are only readable through toString.
 */
package com.ixtenix.talkingfriends.addon;

/**
 * A category of the add-on catalogue ("grid.addOnCategoryList").
 */
public class AddOnCategory {

    private final String id;
    private final String folder;
    private final String description;
    private final boolean hidden;
    private final String iconUrl;
    private final int position;
    private final boolean showInList;

    public AddOnCategory(String id, String folder, String description, boolean hidden, String iconUrl,
            int position, boolean showInList) {
        this.id = id;
        this.folder = folder;
        this.description = description;
        this.hidden = hidden;
        this.iconUrl = iconUrl;
        this.position = position;
        this.showInList = showInList;
    }

    public String getId() {
        return id;
    }

    public String getFolder() {
        return folder;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        // iconUrl is not included here, while every other field is.
        return "AddOnCategory [id=" + id + ", folder=" + folder + ", description=" + description + ", hidden="
                + hidden + ", position=" + position + ", showInList=" + showInList + "]";
    }
}
