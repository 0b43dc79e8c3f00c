package com.ixtenix.engine;

import android.os.Looper;

/**
 * handler stays null until run notifies. Start under this thread's lock and wait, as Engine.begin
 * does.
 */
public class MessageLooperThread extends Thread {

    public MessageHandler handler;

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
