/*
 * Declares the tracker event types as constant string pairs with a fixed layout. Index 0 is a name
 * unique to each constant. Index 1 groups them: twelve pairs share "gc", two share
 * "game-features", and newSession, exchangeRate and userSource each have a value of their own.
 */
package com.ixtenix.funnetworks.tracker;

/**
 * Each event type has two strings associated with it.
 */
public interface TrackerEventTypes {

    public static final String[] newSession = new String[]
            {"new-session", "session"};
    public static final String[] iap = new String[]
            {"iap", "gc"};
    public static final String[] clips = new String[]
            {"clips", "gc"};
    public static final String[] offersInt = new String[]
            {"offers-int", "gc"};
    public static final String[] offersExt = new String[]
            {"offers-ext", "gc"};
    public static final String[] addonP = new String[]
            {"addon-p", "gc"};
    public static final String[] addonD = new String[]
            {"addon-d", "gc"};
    public static final String[] addonEu = new String[]
            {"addon-eu", "gc"};
    public static final String[] addonR = new String[]
            {"addon-r", "gc"};
    public static final String[] addonRf = new String[]
            {"addon-rf", "gc"};
    public static final String[] addonL = new String[]
            {"addon-l", "gc"};
    public static final String[] addonLf = new String[]
            {"addon-lf", "gc"};

    /**
     * Joins the same "gc" group as the iap, clips, offers and addon pairs above.
     */
    public static final String[] adjust = new String[]
            {"adjust", "gc"};
    public static final String[] exchangeRate = new String[]
            {"exchange-rate", "bee7"};
    /**
     * The only name written with an underscore instead of hyphens.
     */
    public static final String[] userSource = new String[]
            {"user_source", "source"};
    public static final String[] sharingEnabled = new String[]
            {"sharing-enabled", "game-features"};
    public static final String[] sharingQuestion = new String[]
            {"sharing-question", "game-features"};
}
