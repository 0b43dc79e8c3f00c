package com.ixtenix.tomformessenger;

import com.ixtenix.util.Bounds;

/**
 * Touch zones of the main scene, in design units (320 x 480).
 */
public class TouchZones {

	/**
	 * The whole character area.
	 */
	public static final Bounds largeZone = new Bounds(0, 0, 320, 480);
}
