/*
 * Registers touch zones as children of one container and routes all touches on that container
 * through a DefaultTouchZoneListener that holds the same zone list, so zones added or removed here
 * are seen at once by its hit testing. The add*Zone methods attach a ClickGesture, SlideGesture or
 * TrackGesture to a zone and turn the gesture callbacks into integer action codes fired on the
 * StateManager. Button zones are ordinary views, found by id in the main activity, that get an
 * action touch listener and are kept in buttonViews for bulk visibility, debug background and
 * removal. The value -4 throughout means no action.
 */
package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.event.DefaultOnActionTouchListener;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Bounds;

import java.util.ArrayList;
import java.util.LinkedList;

import org.springframework.util.Assert;

public class TouchZoneManager {
    private final StateManager stateManager;
    private final ViewGroup container;
    /**
     * The touch listener stores this same list object, not a copy, and scans it from the end, so a
     * later-added zone wins where zones overlap.
     */
    private final ArrayList<TouchZone> zones = new ArrayList<TouchZone>();
    private final LinkedList<View> buttonViews = new LinkedList<View>();
    
    /**
     * Applied by the setDebugBackground methods only while the application is in debug mode.
     */
    private int debugBackgroundColor = 0x80FFFFFF; // half-transparent white

    public TouchZoneManager(final StateManager stateManager, final ViewGroup container) {
        Assert.notNull(stateManager);
        Assert.notNull(container);

        this.stateManager = stateManager;
        this.container = container;

        container.setOnTouchListener(new DefaultTouchZoneListener(zones));
    }

    /**
     * The zone is appended last, so it takes priority in hit testing over every zone added before
     * it.
     */
    public void addTouchZone(final TouchZone zone, final Bounds geom) {
        container.addView(zone);
        zones.add(zone);
        zone.setGeom(geom);
    }

    public void removeTouchZone(final TouchZone zone) {
        container.removeView(zone);
        zones.remove(zone);
    }

    public void removeAllTouchZones() {
        // iterate over a copy, removeTouchZone modifies the list
        for (TouchZone zone : new ArrayList<TouchZone>(zones)) {
            removeTouchZone(zone);
        }
    }

    /**
     * Passing -4 as releaseAction makes the release callback fire nothing.
     */
    public void addClickZone(final TouchZone zone, final int action) {
        addClickZone(zone, action, -4);
    }

    /**
     * Click fires action; release fires releaseAction unless it is -4, and ClickGesture calls it
     * when the pointer lifts after moving more than 15 px or holding past the click delay, or when
     * the zone cancels the event.
     */
    public void addClickZone(final TouchZone zone, final int action, final int releaseAction) {
        final ClickGesture gesture = new ClickGesture(zone);
        gesture.listener = new ClickGestureListener() {

            @Override
            public void click() {
                stateManager.fireAction(action);
            }

            @Override
            public void release() {
                if (releaseAction != -4) stateManager.fireAction(releaseAction);
            }
        };
        zone.newGesture(gesture);
    }

    /**
     * leftAction fires for slide(-1), which comes from the pointer moving left by more than 20 px,
     * and rightAction for slide(1); vertical slides fire nothing because no vertical listener is
     * set.
     */
    public void addHorizontalOnlySlideZone(final TouchZone zone,
            final int leftAction, final int rightAction) {
        addHorizontalAndVerticalSlideZone(zone, new int[] {leftAction, rightAction}, null);
    }
    
    public void addHorizontalOnlySlideZone(final TouchZone zone,
            final int leftAction, final int rightAction, boolean onlyTriggerOnDirectionChange) {
        addHorizontalAndVerticalSlideZone(zone, new int[] {leftAction, rightAction}, null, onlyTriggerOnDirectionChange);
    }
    
    /**
     * downAction sits at index 0, which fires on slide(1), the pointer moving down on screen since
     * y grows downward; upAction fires on upward movement.
     */
    public void addVerticalOnlySlideZone(final TouchZone zone,
            final int downAction, final int upAction) {
        addHorizontalAndVerticalSlideZone(zone, null, new int[] {downAction, upAction});
    }
    
    public void addVerticalOnlySlideZone(final TouchZone zone,
            final int downAction, final int upAction, boolean onlyTriggerOnDirectionChange) {
        addHorizontalAndVerticalSlideZone(zone, null, new int[] {downAction, upAction}, onlyTriggerOnDirectionChange);
    }
    
    /**
     * The same action fires for all four directions, with the direction-change filter on.
     */
    public void addHorizontalAndVerticalSlideZone(final TouchZone zone, final int slideAction) {
        addHorizontalAndVerticalSlideZone(zone, new int[] {slideAction, slideAction}, new int[] {slideAction, slideAction}, true);
    }

    public void addHorizontalAndVerticalSlideZone(final TouchZone zone, final int slideAction, boolean onlyTriggerOnDirectionChange) {
        addHorizontalAndVerticalSlideZone(zone, new int[] {slideAction, slideAction}, new int[] {slideAction, slideAction}, onlyTriggerOnDirectionChange);
    }
    
    
    public void addHorizontalAndVerticalSlideZone(final TouchZone zone,
            final int leftAction, final int rightAction,
            final int downAction, final int upAction) {
        addHorizontalAndVerticalSlideZone(zone, new int[] {leftAction, rightAction}, new int[] {downAction, upAction}, true);
    }
    
    
    public void addHorizontalAndVerticalSlideZone(final TouchZone zone,
            final int leftAction, final int rightAction,
            final int downAction, final int upAction, boolean onlyTriggerOnDirectionChange) {
        addHorizontalAndVerticalSlideZone(zone, new int[] {leftAction, rightAction}, new int[] {downAction, upAction}, onlyTriggerOnDirectionChange);
    }
    
    public void addHorizontalAndVerticalSlideZone(final TouchZone zone,
            final int[] horizontalActions,
            final int[] verticalActions) {
        addHorizontalAndVerticalSlideZone(zone, horizontalActions, verticalActions, true);
    }
    
    /**
     * A null array or one with fewer than 2 entries leaves that axis without a listener; an
     * optional third entry fires on slide(0), which SlideGesture sends when the pointer lifts or
     * the event is cancelled, and since the two listeners here are always separate objects, both
     * get that slide(0).
     */
    public void addHorizontalAndVerticalSlideZone(final TouchZone zone,
            final int[] horizontalActions,
            final int[] verticalActions, boolean onlyTriggerOnDirectionChange) {
        final SlideGesture gesture = new SlideGesture(zone, onlyTriggerOnDirectionChange);
        if (horizontalActions != null && horizontalActions.length >= 2) {
            gesture.setHorizontalListener(new SlideGestureListener() {
                
                @Override
                public void slide(int direction) {
                    // For example, a swipe of 25 px to the right gives slide(1) and fires
                    // horizontalActions[1]; a 25 px swipe left gives slide(-1) and fires
                    // horizontalActions[0].
                    if (direction < 0) {
                        stateManager.fireAction(horizontalActions[0]);
                    } else if (direction > 0) {
                        stateManager.fireAction(horizontalActions[1]);
                    } else if (horizontalActions.length == 3) {
                        stateManager.fireAction(horizontalActions[2]);
                    }
                }
            });
        }
        if (verticalActions != null && verticalActions.length >= 2) {
            gesture.setVerticalListener(new SlideGestureListener() {
                
                @Override
                public void slide(int direction) {
                    // The vertical mapping is reversed against the horizontal one: slide(-1) comes
                    // from upward movement and fires index 1, slide(1) from downward movement and
                    // fires index 0.
                    if (direction < 0) {
                        stateManager.fireAction(verticalActions[1]);
                    } else if (direction > 0) {
                        stateManager.fireAction(verticalActions[0]);
                    } else if (verticalActions.length == 3) {
                        stateManager.fireAction(verticalActions[2]);
                    }
                }
            });
        }
        zone.newGesture(gesture);
    }

    /**
     * The listener is called only for pointer id 0; TrackGesture passes other pointers on without
     * tracking them.
     */
    public void addTrackZone(final TouchZone zone, final TrackGestureListener listener) {
        final TrackGesture gesture = new TrackGesture(zone);
        gesture.setListener(listener);
        zone.newGesture(gesture);
    }

    /**
     * Hidden zones are set to GONE, and the touch listener skips any zone that is not VISIBLE, so
     * they stop receiving touches.
     */
    public void setTouchZonesVisible(final boolean visible) {
        for (TouchZone zone : zones) {
            zone.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Outside debug mode the zones are made fully transparent instead.
     */
    public void setDebugBackgroundToAllTouchZones() {
        for (TouchZone zone : zones) {
            if (TalkingFriendsApplication.isInDebugMode()) {
                zone.setBackgroundColor(debugBackgroundColor);
            } else {
                zone.setBackgroundColor(0x00000000);
            }
        }
    }

    /**
     * -4 for release and cancel means lifting the button fires nothing and a cancel withdraws
     * pressAction.
     */
    public void addButtonZone(final int buttonId, final int pressAction) {
        addButtonZone(buttonId, pressAction, -4, -4);
    }

    public void addButtonZone(final int buttonId, final int pressAction, final int releaseAction) {
        addButtonZone(buttonId, pressAction, releaseAction, -4);
    }

    /**
     * With cancelAction left at -4, a cancel asks the StateManager to cancel pressAction rather
     * than firing a separate action; each super call keeps the base listener's own handling first.
     */
    public void addButtonZone(final int buttonId, final int pressAction, final int releaseAction, final int cancelAction) {
        addButtonZone(buttonId, new ButtonOnActionTouchListener() {
            @Override
            public void onPress(final View view, final MotionEvent event) {
                super.onPress(view, event);
                if (pressAction != -4) stateManager.fireAction(pressAction);
            }

            @Override
            public void onRelease(final View view, final MotionEvent event) {
                super.onRelease(view, event);
                if (releaseAction != -4) {
                    stateManager.fireAction(releaseAction);
                }
            }

            @Override
            public void onCancel(final View view, final MotionEvent event) {
                super.onCancel(view, event);
                if (cancelAction == -4) {
                    if (pressAction != -4) stateManager.cancelAction(pressAction);
                } else {
                    stateManager.fireAction(cancelAction);
                }
            }
        });
    }

    /**
     * buttonId is looked up in the main activity's current layout, not in the container, so the
     * button must already be in that layout when this is called.
     */
    public void addButtonZone(final int buttonId, final DefaultOnActionTouchListener listener) {
        final View button = TalkingFriendsApplication.getMainActivity().findViewById(buttonId);
        button.setOnTouchListener(listener);
        buttonViews.add(button);
    }

    /**
     * The same lookup is repeated, and the view is removed from buttonViews by identity, so the id
     * must still resolve to the same view object.
     */
    public void removeButtonZone(final int buttonId) {
        final View button = TalkingFriendsApplication.getMainActivity().findViewById(buttonId);
        button.setOnTouchListener(null);
        buttonViews.remove(button);
    }

    public void removeAllButtonZones() {
        // iterate over a copy, removeButtonZone modifies the list
        for (View buttonView : new LinkedList<View>(buttonViews)) {
            removeButtonZone(buttonView.getId());
        }
    }

    /**
     * Only buttons registered through addButtonZone are affected; touch zones have their own
     * setTouchZonesVisible.
     */
    public void setButtonsVisible(final boolean visible) {
        for (View buttonView : buttonViews) {
            buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDebugBackgroundToAllButtons() {
        for (View buttonView : buttonViews) {
            if (TalkingFriendsApplication.isInDebugMode()) {
                buttonView.setBackgroundColor(debugBackgroundColor);
            } else {
                buttonView.setBackgroundColor(0x00000000);
            }
        }
    }

    public void setDebugBackgroundColor(final int debugBackgroundColor) {
        this.debugBackgroundColor = debugBackgroundColor;
    }

    /**
     * Asks each registered zone, in registration order, to lay itself out; button views are not
     * affected.
     */
    public void layoutTouchZones() {
        for (TouchZone zone : zones) {
            zone.layout();
        }
    }

}
