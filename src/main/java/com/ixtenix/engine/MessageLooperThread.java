/*
 * A named thread that owns a Looper and its MessageHandler. run() creates the handler and then
 * notifies on the thread object, so a starter waiting on it, as Engine.begin does, sees a non-null
 * handler, and then it processes messages until its looper quits.
 */
package com.ixtenix.engine;

import android.os.Looper;

import com.ixtenix.engine.animation.ActionThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MessageLooperThread extends Thread {

    public MessageHandler handler;

    /**
     * The actions that are running.
     */
    public final Set<ActionThread> activeThreads = Collections.synchronizedSet(new HashSet<ActionThread>());

    public MessageLooperThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new MessageHandler();
        synchronized (this) {
            notify();
        }
        Looper.loop();

    }
}
