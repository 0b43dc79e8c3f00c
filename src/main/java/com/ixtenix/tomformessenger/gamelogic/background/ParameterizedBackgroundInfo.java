/*
 * Builds a background from an id alone: the resource is "bg_" plus the id, and both animation
 * indices are 0.
 */
package com.ixtenix.tomformessenger.gamelogic.background;

public class ParameterizedBackgroundInfo extends DefaultBackgroundInfo {

    public ParameterizedBackgroundInfo(String id) {
        super(id, "bg_" + id, 0, 0);
    }

}
