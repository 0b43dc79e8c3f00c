/*
 * Immutable background description with separate normal and high animation indices. Its category
 * is the id itself.
 */
package com.ixtenix.tomformessenger.gamelogic.background;

public class DefaultBackgroundInfo implements BackgroundInfo {

    private final String id;
    private final String resourceName;
    private final int animationIndex;
    private final int highAnimationIndex;

    public DefaultBackgroundInfo(String id, String resourceName, int animationIndex, int highAnimationIndex) {
        this.id = id;
        this.resourceName = resourceName;
        this.animationIndex = animationIndex;
        this.highAnimationIndex = highAnimationIndex;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getResourceName() {
        return resourceName;
    }

    @Override
    public final int getAnimationIndex(boolean useHighAnimation) {
        // Returns highAnimationIndex for the high variant, otherwise animationIndex.
        return useHighAnimation ? highAnimationIndex : animationIndex;
    }

    @Override
    public final String getCategory() {
        // Because the category is the id, two backgrounds share a category only when they share an
        // id.
        return id;
    }
}
