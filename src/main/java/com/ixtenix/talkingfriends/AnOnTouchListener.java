package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class AnOnTouchListener extends Thread implements View.OnTouchListener {
    volatile long upCount;

    /**
     * Blocks until run() has created the handler, so onTouch never posts to a null handler.
     */
    public AnOnTouchListener(Activity activity) {
        this.activity = activity;
        // The lock is taken before start(), so run() cannot signal until await releases the lock,
        // and the signal is never missed.
        lock.lock();
        try {
            start();

            try {
                startedCondition.await();
            } catch (InterruptedException e) {
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        lock.lock();
        try {
            HandlerThread onTouchHandlerThread = new HandlerThread("onTouch");
            onTouchHandlerThread.start();
            handler = new TouchHandler(onTouchHandlerThread.getLooper());
            startedCondition.signal();
        } finally {
            lock.unlock();
        }

        // Waits for a touch-down, then after 200 ms decides between a click and a long click, until
        // the activity is finishing; then the handler's looper quits too.
        while (!activity.isFinishing()) {
            lock.lock();
            try {
                // Zero means no touch is pending, so wait for ACTION_DOWN and then check again,
                // at least once a second so that a finishing activity is seen.
                if (downTime == 0) {
                    try {
                        touchCondition.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            } finally {
                lock.unlock();
            }
            // Sleeps without the lock so that onTouch and the up handler can run in the meantime.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            lock.lock();
            try {
                // Still nonzero means no up event was handled within 200 ms.
                if (downTime != 0) {
                    if (moveDistance < 5) {
                        handler.post(new Runnable() {
                            // Captured when posted, so the click fires only if no later ACTION_UP
                            // has raised upCount.
                            private long snapshot = upCount;

                            public void run() {
                                lock.lock();
                                try {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (snapshot >= upCount) {
                                                touchedView.performClick();
                                            }
                                        }
                                    });
                                } finally {
                                    lock.unlock();
                                }
                            }
                        });
                        downTime = 0;
                    } else {
                        // downTime stays set here, so this repeats every 200 ms until the up
                        // handler clears it.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (touchedView.isShown()) {
                                    touchedView.performLongClick();
                                }
                            }
                        });
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        handler.getLooper().quit();
    }

    @Override
    public synchronized boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                moveDistance = 0;
                touchedView = v;
                lock.lock();
                try {
                    downTime = System.currentTimeMillis();
                    touchCondition.signal();
                } finally {
                    lock.unlock();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Raised before posting, so clicks queued earlier see a newer count and are
                // dropped.
                upCount++;
                final long pressDuration = event.getEventTime() - event.getDownTime();
                handler.post(new Runnable() {
                    private long snapshot = upCount;

                    public void run() {
                        lock.lock();
                        try {
                            // Clearing downTime tells the watcher loop that the touch is finished.
                            if (downTime != 0) {
                                downTime = 0;
                                // Taps shorter than 200 ms click here; longer ones were already
                                // handled by the loop.
                                if (pressDuration < 200) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (snapshot >= upCount) {
                                                v.performClick();
                                            }
                                        }
                                    });
                                }
                            }
                        } finally {
                            lock.unlock();
                        }
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // moveDistance keeps the largest per-axis offset from the down point, e.g. dx 3
                // and dy 4 give 4.
                float moveDistX = Math.abs(event.getRawX() - downX);
                float moveDistY = Math.abs(event.getRawY() - downY);
                if (moveDistX > moveDistance) {
                    moveDistance = moveDistX;
                }
                if (moveDistY > moveDistance) {
                    moveDistance = moveDistY;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                lock.lock();
                try {
                    downTime = 0;
                } finally {
                    lock.unlock();
                }
                break;
        }
        // Consumes every event, so clicks come only from the performClick calls above.
        return true;
    }

    Lock lock = new ReentrantLock();
    private Condition startedCondition = lock.newCondition();
    private Condition touchCondition = lock.newCondition();
    private long downTime;
    private float moveDistance;
    private float downX;
    private float downY;
    View touchedView;
    Activity activity;
    private TouchHandler handler;

    private final class TouchHandler extends Handler {
        TouchHandler(Looper looper) {
            super(looper);
        }
    }
}
