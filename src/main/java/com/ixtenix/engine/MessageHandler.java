/*
 * Runs on a looper thread and lets at most one ActionThread task be current at a time. Each
 * message either runs a RunnableMessage directly or offers an ActionThread, which is started,
 * refused or dropped depending on the allowed-task gate and on how its priority compares with the
 * current task's. Animations queued while no task is current are attached to the next animating
 * task. remove() clears the current task when it finishes, except that a finished animating task
 * stays current at the lowest priority until the GUI thread queues the current state's animation.
 */
package com.ixtenix.engine;

import android.os.Handler;
import android.os.Message;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.ArrayList;
import java.util.List;

public class MessageHandler extends Handler {
    public static interface RunnableMessage {
        public void run();
    }

    private static final String LOG_TAG = MessageHandler.class.getName();
    /**
     * Guarded by this handler's monitor; drawBitmap reads it through isCurrent.
     */
    private ActionThread currentTask;
    private ActionThread nextAllowedTask;
    private List<AnimatingThread> auxAnimations = new ArrayList<AnimatingThread>();

    @Override
    public synchronized void handleMessage(Message msg) {
        if (msg.obj != null && msg.obj instanceof RunnableMessage) {
            ((RunnableMessage) msg.obj).run();
            return;
        }

        ActionThread actionThread = (ActionThread) msg.obj;

        // Offering the task that is already current does nothing.
        if ((actionThread == null) || (currentTask == actionThread)) {
            return;
        }

        ActionThread.canBeInterrupted();
        actionThread.messageHandler = this;

        // While a gate is set, tasks with priority 10 or less are dropped; a higher one is also
        // dropped and clears the gate unless the gate task is the current one.
        if (nextAllowedTask != null) {
            if (actionThread.currentPriority() <= 10) {
                return;
            }
            if (nextAllowedTask != currentTask) {
                nextAllowedTask = null;
                return;
            }
        }

        if (currentTask != null) {
            // Strictly greater wins, so an equal priority replaces: current 20 versus new 20
            // replaces it, current 30 versus new 20 is refused, and any thread waiting on the
            // refused task is woken.
            if (currentTask.currentPriority() > actionThread.currentPriority()) {
                actionThread.onRefuse();

                synchronized (actionThread) {
                    actionThread.notify();
                }
                return;
            }

            currentTask.quit();
            actionThread.takeOver(currentTask);
        }

        currentTask = actionThread;

        if (currentTask instanceof AnimatingThread && !auxAnimations.isEmpty()) {
            for (AnimatingThread anim : auxAnimations) {
                ((AnimatingThread) currentTask).addAuxAnimation(anim);
            }

            auxAnimations.clear();
        }

        actionThread.setupListener();
        actionThread.setInitialPriority();

        if (TalkingFriendsApplication.isInDebugMode()) {
            actionThread.setName(actionThread.getClass().getSimpleName());
        }

        // A blocking task is never started; it is removed right away, leaving no task current.
        if (actionThread.isBlocking()) {
            remove(actionThread);
        }
        else {
            actionThread.start();
        }
    }

    public synchronized void remove(ActionThread releasedTask) {
        if (currentTask == releasedTask) {
            if (!(releasedTask instanceof AnimatingThread)) {
                currentTask = null;

                auxAnimations.clear();
            }
            else {
                // The finished animation keeps its slot at the lowest priority, so any offered
                // task replaces it; if it is still current when the GUI thread runs, the state's
                // animation is queued, or everything is cleared when there is no state.
                currentTask.withPriority(Integer.MIN_VALUE);

                final ActionThread previous = currentTask;

                Engine.getInstance().guiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MessageHandler.this) {
                            if (previous == currentTask) {
                                State current = StateManager.getInstance().getCurrentState();

                                if (current != null) {
                                    AnimatingThread animatingThread = current.getAnimatingThread();
                                    postAnimation(animatingThread);
                                }
                                else {
                                    auxAnimations.clear();
                                    currentTask = null;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public synchronized final boolean isCurrent(ActionThread task) {
        return (task == currentTask);
    }

    protected final void postAnimation(AnimatingThread anim) {
        sendMessage(obtainMessage(0, anim));
    }

    /**
     * Returns true only when the animation is attached to a running animating task; with no
     * current task it is queued for later, and with a non-animating current task it is dropped.
     */
    protected final synchronized boolean queueAuxAnimation(AnimatingThread anim) {
        boolean scheduled = false;

        if (currentTask == null) {
            auxAnimations.add(anim);
        }
        else if (currentTask instanceof AnimatingThread) {
            ((AnimatingThread) currentTask).addAuxAnimation(anim);

            scheduled = true;
        }

        return scheduled;
    }

    public void setAllowedTaskToRunAfter(ActionThread actionThread) {
        nextAllowedTask = actionThread;
    }
}
