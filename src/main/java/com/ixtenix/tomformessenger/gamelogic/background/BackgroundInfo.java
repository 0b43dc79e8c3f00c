/*
 * Describes one selectable background: its key, image resource name, animation index and category.
 */
package com.ixtenix.tomformessenger.gamelogic.background;

public interface BackgroundInfo {

    public int getAnimationIndex(boolean useHighAnimation);
    public String getId();
    public String getResourceName();
    public String getCategory();
}
