/*
 * Serialises background work on one lazily started HandlerThread. getInstance creates it on the
 * first call and is synchronized, so two callers cannot start two threads. post, postFirst and
 * removeCallbacks all go to the same Handler.
 */
package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread that runs posted tasks one after another.
 */
public class QueueDispatcher {

    private static QueueDispatcher instance;

    private final Handler handler;

    private QueueDispatcher() {
        HandlerThread thread = new HandlerThread("QueueDispatcher");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized QueueDispatcher getInstance() {
        if (instance == null) {
            instance = new QueueDispatcher();
        }
        return instance;
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Runs the task next, ahead of those already queued. It does not interrupt a task that is
     * running.
     */
    public void postFirst(Runnable task) {
        handler.postAtFrontOfQueue(task);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}
