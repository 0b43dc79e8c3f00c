/*
 * Checks how StateManager moves between states on fired actions, using two Step states that point
 * at each other. The test starts the manager on a, fires actions, and checks the current state and
 * the log of enter and exit calls. It then blocks and unblocks the manager and stops it. Finally
 * it expects a null next state to be refused with IllegalArgumentException.
 */
package com.ixtenix.gamelogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {

    /**
     * Shared log of enter and exit calls from both steps, in call order.
     */
    private final List<String> log = new ArrayList<String>();

    /** Goes to next on action 1, stays on any other, and answers null on action 9. */
    private class Step extends State {
        final String name;
        State next;

        Step(String name) {
            this.name = name;
        }

        @Override
        public void onEnter(Integer action, State previousState) {
            super.onEnter(action, previousState);
            log.add("enter " + name + " " + action);
        }

        @Override
        public void onExit(Integer action, State nextState) {
            super.onExit(action, nextState);
            log.add("exit " + name);
        }

        @Override
        public State resolveState(int action) {
            return action == 9 ? null : action == 1 ? next : this;
        }

        @Override
        public AnimatingThread getAnimatingThread() {
            return null;
        }

        @Override
        public boolean isActive() {
            // Uses the entered field from State, which the test reads after stop.
            return entered;
        }

        @Override
        public SpeechAnimation getSpeechAnimation() {
            return null;
        }
    }

    @Test
    public void firedActionsMoveBetweenStatesUnlessBlocked() {
        Step a = new Step("a"), b = new Step("b");
        a.next = b;
        b.next = a;
        StateManager manager = new StateManager();
        manager.setCurrentState(a);

        // start enters a with action -1; action 2 keeps a, and the log shows no exit or enter for
        // it.
        manager.start();
        manager.fireAction(2);
        manager.fireAction(1);
        assertSame(b, manager.getCurrentState());
        assertEquals("[enter a -1, exit a, enter b 1]", log.toString());

        manager.block();
        // While blocked, action 1 does not move the manager to a.
        manager.fireAction(1);
        assertSame(b, manager.getCurrentState());
        manager.unblock();
        manager.fireAction(1);
        assertSame(a, manager.getCurrentState());

        // After stop, a is no longer entered.
        manager.stop();
        assertFalse(a.entered);
        try {
            // Action 9 makes resolveState return null; the manager must throw, and exit a stays
            // the last log entry, so no state was entered.
            manager.fireAction(9);
        } catch (IllegalArgumentException e) {
            assertTrue(log.get(log.size() - 1).equals("exit a"));
            return;
        }
        // Reached only if no exception was thrown.
        throw new AssertionError("a null next state must be refused");
    }
}
