/*
 * Static, process-wide store of float coordinate arrays keyed by name, kept in two separate maps,
 * default and full default; a get returns null for an unknown key, and a put under an existing key
 * replaces the stored array.
 */
package com.ixtenix.engine.animation;

import java.util.HashMap;
import java.util.Map;

public class AddOnCoordinateBuffer {

    public static Map<String,float[]> defaultCoordinates = new HashMap<String,float[]>();
    public static Map<String,float[]> fullDefaultCoordinates = new HashMap<String, float[]>();


    public static float[] getDefaultCoordinates(String key) {
        return defaultCoordinates.get(key);
    }

    public static void addDefaultCoordinates(String key, float[] c) {
        defaultCoordinates.put(key, c);
    }

    public static float[] getFullDefaultCoordinates(String key) {
        return fullDefaultCoordinates.get(key);
    }

    public static void addFullDefaultCoordinates(String key, float[] c) {
        fullDefaultCoordinates.put(key, c);
    }
}
