package com.ixtenix.talkingfriends.gui;

/**
 * A test on a rectangle given by its edges; O7RelativeLayout skips laying out its children when it
 * answers true.
 */
public interface IntRectPredicate {

	boolean hitTest(int l, int t, int r, int b);
}
