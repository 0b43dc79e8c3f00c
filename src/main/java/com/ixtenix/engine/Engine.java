/*
 * A process-wide singleton that ties the animation engine together: it renders stacks of bitmap
 * layers onto a SurfaceView, owns the microphone AudioRecord, and creates the sound listener, the
 * two message looper threads and the recorder. begin() on the UI thread builds the looper threads,
 * waiting for each to publish its handler, then the recorder, and attaches the main surface;
 * stop() halts drawing and sends a blocking action to the message handler. drawBitmap only paints
 * for the task that its MessageHandler reports as current. setupVP8Decoder loads the native
 * decoder and allocates the shared pixel buffer, and drawBitmap decodes layers into that buffer
 * while no layer of the call has loaded yet.
 */
package com.ixtenix.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.ARConsumer;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.WavSounds;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ActivityWithBackground;
import com.ixtenix.talkingfriends.gui.BackgroundImageView;
import com.ixtenix.talkingfriends.gui.SplashView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Engine {
    public static final String LOG_TAG = Engine.class.getName();

    /**
     * Built lazily by getInstance and set back to null by killEngine.
     */
    private static Engine instance;
    /**
     * The list passed to the last drawBitmap call that locked a canvas; it is the caller's list,
     * stored as is.
     */
    public List<BitmapProxy> lastBitmaps;
    /**
     * Set by stopDrawing and cleared by startDrawing; read without a lock in drawBitmap and again
     * inside the UI runnable that hides the background.
     */
    private boolean drawingStopped;
    /**
     * Read and written only under this object's monitor, the same one drawBitmap takes for its
     * pause check.
     */
    private boolean drawPaused;
    /**
     * When true, drawBitmap erases the whole canvas to transparent with PorterDuff CLEAR before
     * drawing a bitmap.
     */
    private boolean clearCanvas;
    private boolean running = false;

    /**
     * One-shot flag: the next completed draw resets it and posts a hide of the splash view to the
     * UI thread.
     */
    public boolean hideSplashOnNextDraw;

    public WavSounds sounds;
    public Recorder recorder;

    /**
     * Snapshotted at the start of each draw and applied with preTranslate, so these offsets are in
     * bitmap units, before the fit scale.
     */
    public int translateX;
    public int translateY;

    public int shiftX; // applied with postTranslate, after the per-bitmap translation
    public int shiftY;

    /**
     * Refreshed from the locked canvas on every draw that gets a canvas.
     */
    public int canvasWidth;
    public int canvasHeight;

    public Listener listener;
    public Map<String, List<String>> indexMap = new HashMap<String, List<String>>();

    /**
     * Direct buffer of pixelWidth * pixelHeight * 2 bytes, two bytes per RGB_565 pixel, allocated
     * in setupVP8Decoder and handed to the native decoder; while it is non-null drawBitmap loads
     * layers into pixelBitmap until one of them loads.
     */
    public static ByteBuffer pixelBuffer;
    public static int pixelWidth;
    public static int pixelHeight;

    /**
     * Raw resource ids of the decoder index and data; -1 means not set, and setupVP8Decoder does
     * nothing while either is -1.
     */
    protected static int indexResId = -1;
    protected static int dataResId = -1;

    /**
     * Counts decoder setups so the native library and data are loaded at most once per process.
     */
    private static int decoderInitCount = 0;

    /**
     * One-shot task posted to guiHandler after the next completed draw, then cleared.
     */
    private Runnable onNextDrawRunner;

    private SurfaceHolder holder;

    /**
     * Registered with the surface holder once per engine; the null check runs under this object's
     * monitor.
     */
    private HolderCallback holderCallback;

    private List<IdleAction> idleActions = new ArrayList<IdleAction>();

    /**
     * Held from a successful acquireMicrophone until releaseMicrophone; null otherwise.
     */
    public AudioRecord audioRecord;

    public MessageLooperThread messageLooperThread;
    public MessageLooperThread playbackLooperThread;

    /**
     * Set through runGUIOnUIThread; used to post onNextDrawRunner and by MessageHandler.remove.
     */
    @Deprecated
    public Handler guiHandler;

    /**
     * Fair lock guarding microphoneAcquired and audioRecord; micReady is signalled once per
     * successful acquisition, and waiters must hold micLock.
     */
    public Lock micLock = new ReentrantLock(true);
    public Condition micReady = micLock.newCondition();

    public Random random = new Random();

    /**
     * While blocked, the promo video dialog is not offered.
     */
    public static class PromoState {
        public boolean blocked;
    }

    public PromoState promoState = new PromoState();

    /**
     * listenerReady is signalled by initListener right after a new Listener is created.
     */
    private Lock listenerLock = new ReentrantLock();
    private Condition listenerReady = listenerLock.newCondition();

    private boolean microphoneAcquired = false;

    private Engine() {
    }

    /**
     * Fast path returns the existing instance without locking; otherwise it creates the engine
     * under the class lock, rechecking so that racing callers end up with one instance.
     */
    public static Engine getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (Engine.class) {
            if (instance == null) {
                instance = new Engine();
            }
            return instance;
        }
    }

    public void runGUIOnUIThread(Handler handler) {
        guiHandler = handler;
    }

    /**
     * Only drops the static reference; threads, recorder and microphone held by the old engine
     * stay as they are, and the next getInstance builds a new engine.
     */
    public static void killEngine() {
        instance = null;
    }

    public void startDrawing() {
        drawingStopped = false;
    }

    /**
     * Clears the stopped flag, takes this view's holder for later draws and registers the holder
     * callback the first time only.
     */
    public void startDrawing(SurfaceView view) {
        startDrawing();

        holder = view.getHolder();

        synchronized (this) {
            if (holderCallback == null) {
                holderCallback = new HolderCallback();
                holder.addCallback(holderCallback);
            }
        }
    }

    public void stopDrawing() {
        drawingStopped = true;
    }

    public void drawBitmap(BitmapProxy proxy, ActionThread thread) {
        List<BitmapProxy> proxies = new ArrayList<BitmapProxy>(1);
        proxies.add(proxy);

        drawBitmap(proxies, thread);
    }

    /**
     * Delegates with frames set to -1.
     */
    public void drawBitmap(List<BitmapProxy> proxies, ActionThread thread) {
        drawBitmap(proxies, thread, -1);
    }

    public synchronized void pauseDraw() {
        drawPaused = true;
    }

    public synchronized void resumeDraw() {
        drawPaused = false;
    }

    private Bitmap pixelBitmap;

    /**
     * Composes the layers in order onto one locked canvas. It returns without drawing when drawing
     * is stopped or paused, no holder is set, the list is empty, the thread is not the current
     * task of its handler, or no canvas can be locked. Afterwards it records the list, hides the
     * background and splash views on the UI thread as needed and posts any one-shot runner.
     */
    public void drawBitmap(List<BitmapProxy> proxies, ActionThread thread, int frames) {
        if (drawingStopped) {
            return;
        }

        synchronized (this) {
            if (drawPaused) {
                return;
            }
        }

        if (holder == null) {
            return;
        }

        if (proxies.size() == 0) {
            return;
        }

        // Only the task its MessageHandler holds as current may paint; a task that was replaced
        // returns here without touching the surface.
        if (!thread.messageHandler.isCurrent(thread)) {
            return;
        }

        // lockCanvas returns null while the surface is not available, which is handled just below.
        Canvas canvas = holder.lockCanvas();

        if (canvas == null) {
            return;
        }

        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // Offsets are copied once so every layer of this frame uses the same values even if the
        // fields change during the loop.
        int savedShiftY = shiftY;
        int savedShiftX = shiftX;
        int savedTranslateY = translateY;
        int savedTranslateX = translateX;

        try {
            MainProxy mp = TalkingFriendsApplication.getMainActivity();

            Iterator<BitmapProxy> iter = proxies.iterator();
            int i = 0;
            Matrix matrix = null;
            Matrix renderMatrix = null;

            while (iter.hasNext()) {
                BitmapProxy proxy = iter.next();
                Bitmap bitmap;

                // Counts every proxy, including ones skipped for failing to load, so i == 1 means
                // the first element of the list, not the first bitmap drawn.
                i++;

                // matrix stays null until a layer loads, so the decode path covers the leading
                // layers up to and including the first one that loads; pixelBitmap is created once
                // with the decoder's size and reused across draws.
                if (matrix == null && pixelBuffer != null) {
                    if (pixelBitmap == null) {
                        pixelBitmap = Bitmap.createBitmap(
                                pixelWidth, pixelHeight, Bitmap.Config.RGB_565);
                    }

                    try {
                        bitmap = proxy.loadBitmap(mp, pixelBitmap);
                    }
                    catch (IOException e) {
                        // A layer that fails to load is skipped; the remaining layers are still
                        // drawn.
                        continue;
                    }
                }
                else {
                    try {
                        bitmap = proxy.getBitmap(
                                TalkingFriendsApplication.getInstance(), false);
                    }
                    catch (IOException e) {
                        new StringBuilder()
                            .append("Cannot load bitmap from ")
                            .append(proxy.path);
                        continue;
                    }
                }

                if (bitmap == null) {
                    new StringBuilder()
                        .append("Cannot load bitmap from ")
                        .append(proxy.path);
                    continue;
                }

                // The fit matrices are computed once per call, from the first layer that loads.
                if (matrix == null) {
                    matrix = new Matrix();
                    renderMatrix = new Matrix();

                    /*
                     * originX/Y override the bitmap size when set.
                     * widthPixels Screen width in pixels
                     * heightPixels Screen height in pixels
                     */
                    float originalWidth;
                    float originalHeight;

                    // A zero originX or originY means the bitmap's own size is used; a non-zero
                    // mp.fixedHeight overrides the height in every case.
                    if (proxy.originX == 0) {
                        originalWidth = (float) bitmap.getWidth();
                    }
                    else {
                        originalWidth = proxy.originX;
                    }
                    if (mp.fixedHeight == 0) {
                        if (proxy.originY == 0) {
                            originalHeight = (float) bitmap.getHeight();
                        }
                        else {
                            originalHeight = proxy.originY;
                        }
                    }
                    else {
                        originalHeight = (float) mp.fixedHeight;
                    }

                    float screenWidth = (float) mp.displayMetrics.widthPixels;
                    float screenHeight = (float) mp.displayMetrics.heightPixels;

                    float translateX = 0, translateY = 0, scale;

                    // The scale fills the screen and crops the longer side. Example: screen
                    // 1080x1920 (aspect 0.5625) and bitmap 320x480 (aspect 0.667) take the first
                    // branch: scale = 1920 / 480 = 4 and translateX = (1080 - 1280) / 2 = -100, so
                    // 100 pixels are cut from each side. Otherwise the width fits and the image is
                    // centred vertically, with translateY zero or negative.
                    float screenAspect = screenWidth / screenHeight;
                    float bitmapAspect = originalWidth / originalHeight;

                    if (screenAspect < bitmapAspect) {
                        scale = screenHeight / originalHeight;
                        translateX = (screenWidth - (float) scale * originalWidth) / 2.0f;
                    }
                    else {
                        scale = screenWidth / originalWidth;
                        translateY = (screenHeight - (float) scale * originalHeight) / 2.0f;
                    }

                    // Only the vertical centring offset is passed through MainProxy.toPixelScale;
                    // the horizontal one is used as computed.
                    float pixelTranslateY = MainProxy.toPixelScale(translateY);

                    // Scaling the identity and then post-translating maps a bitmap point p to
                    // scale * p + offset.
                    matrix.preScale(scale, scale);
                    renderMatrix.preScale(scale, scale);

                    // With a fixed height, matrix (first bitmap) and renderMatrix (the rest)
                    // differ only in the vertical offset: offsetX (the first layer's vertical
                    // offset, as in MainProxy.composeBackground) versus offsetY, each multiplied
                    // by scale.
                    if (mp.fixedHeight == 0) {
                        matrix.postTranslate(translateX, pixelTranslateY);
                        renderMatrix.postTranslate(translateX, pixelTranslateY);
                    }
                    else {
                        matrix.postTranslate(translateX, mp.offsetX * scale);
                        renderMatrix.postTranslate(translateX, mp.offsetY * scale);
                    }
                }

                // A copy is taken so the per-layer changes below never touch the shared fit
                // matrices or proxy.transform. The first list element uses matrix, later ones use
                // renderMatrix, and a proxy with its own transform uses that instead.
                Matrix m = new Matrix(
                        (proxy.transform == null)
                        ? (i == 1) ? matrix : renderMatrix
                        : proxy.transform);

                // The pre operations act in bitmap space and the post operations in screen space,
                // so a point is first scaled by frameScale and scaleX, shifted by the saved
                // translate and the source offset, mapped by the base matrix, shifted by the frame
                // offset and shift, and finally scaled by scaleY about the screen origin. Both
                // scales are uniform.
                m.preTranslate(proxy.sourceWidth, proxy.sourceHeight);
                m.preTranslate(savedTranslateX, savedTranslateY);
                m.postTranslate(proxy.frameWidth, proxy.frameHeight);
                m.postTranslate(savedShiftX, savedShiftY);
                m.preScale(proxy.scaleX, proxy.scaleX);
                m.postScale(proxy.scaleY, proxy.scaleY);

                // Zero means no extra scale; for example mp.originalHeight 480 and frameOffset 240
                // give a factor of 2, applied before everything else.
                if (proxy.frameOffset != 0) {
                    float frameScale = mp.originalHeight / proxy.frameOffset;
                    m.preScale(frameScale, frameScale);
                }

                if (clearCanvas) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                }

                final Paint paint;

                // A layer with an owning thread draws with that thread's paint; otherwise the
                // canvas default is used.
                if (proxy.thread != null) {
                    paint = proxy.thread.paint;
                }
                else {
                    paint = null;
                }

                canvas.drawBitmap(bitmap, m, paint);

                // Recycles a bitmap right after drawing unless it is the shared pixelBitmap or the
                // proxy is disabled or cached.
                if (bitmap != pixelBitmap
                        && proxy.enabled
                        && !proxy.cached) {
                    bitmap.recycle();
                }
            }
        }
        finally {
            try {
                // Unlocking in finally posts the canvas even when drawing throws, so the surface
                // lock is always released; a failure here is printed and not rethrown.
                holder.unlockCanvasAndPost(canvas);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        lastBitmaps = proxies;

        final Activity activity;

        // The cast below requires the activity to be an ActivityWithBackground.
        activity = thread.activity == null ?
            TalkingFriendsApplication.getMainActivity() : thread.activity;

        if (((ActivityWithBackground) activity).isBackgroundVisible()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again on the UI thread because drawing can be stopped between
                    // posting and running.
                    if (!drawingStopped) {
                        BackgroundImageView backgroundImageView = (BackgroundImageView) activity
                                .findViewById(R.id.background);
                        backgroundImageView.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (hideSplashOnNextDraw) {
            // Reset before posting, so only one hide is queued per request.
            hideSplashOnNextDraw = false;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    SplashView splashView = (SplashView) activity
                            .findViewById(R.id.splashView);
                    if (splashView != null && splashView.isShown()) {
                        splashView.hideNow();
                    }
                }
            });
        }

        if (onNextDrawRunner != null) {
            Runnable runner = onNextDrawRunner;

            // Cleared before posting so the runner fires only once.
            onNextDrawRunner = null;
            guiHandler.post(runner);
        }
    }

    /**
     * Fills the surface with opaque black: 0xff << 24 is 0xFF000000, full alpha with zero red,
     * green and blue.
     */
    public void clearSurface() {
        if (holder != null) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(0xff << 24);
                }
                finally {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Erases the surface to fully transparent with PorterDuff CLEAR.
     */
    public void clearSurfaceTransparent() {
        if (holder != null) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(0x00 << 24, PorterDuff.Mode.CLEAR);
                }
                finally {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Without a live listener this writes the static Listener.silenceCountMax; with one it applies
     * the value to that listener. setSilenceNormFactor follows the same rule.
     */
    public void setSilenceCountMax(int silenceCountMax) {
        if (listener == null) {
            Listener.silenceCountMax = silenceCountMax;
        }
        else {
            listener.setSilenceCountMax(silenceCountMax);
        }
    }

    public void setSilenceNormFactor(double silenceNormFactor) {
        if (listener == null) {
            Listener.silenceNormFactor = silenceNormFactor;
        }
        else {
            listener.setSilenceNormFactor(silenceNormFactor);
        }
    }

    /**
     * Two presets: longer listening uses 30 and 0.6, normal listening uses 5 and 0.1.
     */
    public void setListenLonger(boolean listenLonger) {
        if (listenLonger) {
            Engine.getInstance().setSilenceCountMax(30);
            Engine.getInstance().setSilenceNormFactor(0.6);
        }
        else {
            Engine.getInstance().setSilenceCountMax(5);
            Engine.getInstance().setSilenceNormFactor(0.1);
        }
    }

    /**
     * UI thread only, under micLock. It returns true at once if the microphone is already held,
     * otherwise it waits for the activity's acquire delay and tries up to 30 times, 100 ms apart,
     * to get an initialized AudioRecord. An IllegalArgumentException ends the attempts at once. On
     * failure it calls ARConsumer.emergencyExit and returns false; on success it marks the
     * microphone held and signals one micReady waiter.
     */
    public final boolean acquireMicrophone() {
        Util.ensureUiThread();

        micLock.lock();

        try {
            if (microphoneAcquired == true) {
                return true;
            }

            TalkingFriendsApplication.getMainActivity().microphoneAcquireDelay();

            boolean success = false;

            for (int i = 0; i < 30; i++) {
                try {
                    audioRecord = new AudioRecord(
                            AudioSource.MIC, TalkingFriendsApplication.samplingRate,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            TalkingFriendsApplication.minBufferSize);
                }
                catch (IllegalArgumentException e) {
                    success = false;
                    break;
                }

                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    success = true;
                    break;
                }

                // An uninitialized recorder is released before the next attempt so no two
                // instances are held at once.
                audioRecord.release();
                audioRecord = null;

                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }
            }

            if (success == false) {
                ARConsumer.emergencyExit();
                return false;
            }

            microphoneAcquired = true;

            // Signalling needs micLock held, which it is here.
            micReady.signal();

            return true;
        }
        finally {
            micLock.unlock();
        }
    }

    /**
     * UI thread only; does nothing unless the microphone is held. It takes micLock and then the
     * listener loop's lock, an order any other code taking both must keep to avoid deadlock.
     */
    public void releaseMicrophone() {
        Util.ensureUiThread();

        micLock.lock();

        try {
            if (microphoneAcquired == false) {
                return;
            }

            // hold the listener loop's lock while the recorder is released
            if(listener != null && listener.loop != null){
                listener.loop.lock.lock();
            }

            try{
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;

                    // The activity's release delay runs only when an AudioRecord was actually
                    // released.
                    TalkingFriendsApplication.getMainActivity().microphoneReleaseDelay();
                }
            }finally{
                if(listener != null && listener.loop != null){
                    listener.loop.lock.unlock();
                }
            }

            microphoneAcquired = false;
        }
        finally {
            micLock.unlock();
        }
    }

    /**
     * Quits any previous listener, builds a new one on the main activity's listener loop, hands
     * its sound processor to the activity and signals listenerReady. Starting the thread while
     * holding its monitor means a notify from the new thread cannot happen before this wait
     * begins; an interrupt ends the wait early.
     */
    public void initListener() {
        if (listener != null) {
            listener.quit();
        }

        listener = new Listener(TalkingFriendsApplication.getMainActivity().getListenerLoop());
        TalkingFriendsApplication.getMainActivity().afterSoundProcessingInit(listener.soundProcessor);

        listenerLock.lock();

        try {
            listenerReady.signal();
        }
        finally {
            listenerLock.unlock();
        }

        synchronized (listener) {
            listener.start();

            try {
                listener.wait();
            }
            catch (InterruptedException e) {
            }
        }
    }

    public void initSoundPlayer() {

    }

    /**
     * Recycles only bitmaps not yet recycled.
     */
    public static void recycle(Bitmap bitmap) {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    final Object monitor = new Object();

    /**
     * UI thread only; does nothing when already running. The first call creates the sounds, both
     * looper threads and the recorder; later calls resume the existing listener. Each call
     * re-inits the recorder and reattaches the main surface.
     */
    public void begin() {
        Util.ensureUiThread();

        new StringBuilder().append("Engine.begin - running: ").append(running);

        if (running) {
            return;
        }

        if (sounds == null) {
            sounds = new WavSounds();
        }

        if (messageLooperThread == null) {
            messageLooperThread = new MessageLooperThread("MessageLooper");

            // Starting while holding the thread's monitor and then waiting means its notify, sent
            // after it creates its handler, cannot be missed; once wait returns, handler is set.
            synchronized (messageLooperThread) {
                messageLooperThread.start();
                try {
                    messageLooperThread.wait();
                }
                catch (InterruptedException e) {
                }
            }

            playbackLooperThread = new MessageLooperThread("PlaybackMessageLooper");

            synchronized (playbackLooperThread) {
                playbackLooperThread.start();
                try {
                    playbackLooperThread.wait();
                }
                catch (InterruptedException e) {
                }
            }

            // Created only on the first begin; recorder.init below runs on every begin.
            recorder = new Recorder(TalkingFriendsApplication.getMainActivity().getRecorderTimeoutMs());
        }
        else {
            if (listener != null) {
                listener.cont();
            }
        }

        recorder.init();

        startDrawing(TalkingFriendsApplication.getSurface());

        running = true;
    }

    /**
     * UI thread only; does nothing unless running. It stops drawing, sends a blocking message,
     * pauses the listener and stops recording.
     */
    public void stop() {
        Util.ensureUiThread();

        new StringBuilder().append("Engine.stop - running: ").append(running);

        if (!running) {
            return;
        }

        running = false;

        stopDrawing();

        if (messageLooperThread != null) {
            // In MessageHandler.handleMessage a blocking task that becomes current quits the
            // previous task and is removed at once, so afterwards no task is current and
            // drawBitmap's isCurrent check fails for every thread.
            ActionThread action = new ActionThread() {

                @Override
                public final boolean isBlocking() {
                    return true;
                }

                @Override
                public void execute() {
                }
            };

            // The highest int priority, so the handler's strict greater-than check cannot refuse
            // it in favour of the current task.
            action.withPriority(Integer.MAX_VALUE);

            messageLooperThread.handler.sendMessage(
                    messageLooperThread.handler.obtainMessage(0, action));

            if (listener != null) {
                listener.pause();
            }

            recorder.stopRecording(false, false);
        }
    }

    public void cacheAndBegin() {
    }

    /**
     * While the engine is stopped the animation is told so instead of being queued.
     */
    public void playAnimation(AnimatingThread animation) {
        if (!running) {
            animation.setIsEngineRunning(false);
        }
        else {
            messageLooperThread.handler.postAnimation(animation);
        }
    }

    public void setAlowedAnimToRunAfter(ActionThread actionThread) {
        messageLooperThread.handler.setAllowedTaskToRunAfter(actionThread);
    }

    /**
     * Aux animations are dropped while the engine is stopped.
     */
    public void playAuxAnimation(AnimatingThread animation) {
        if (running) {
            messageLooperThread.handler.queueAuxAnimation(animation);
        }
    }

    private class HolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder arg0) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
        }
    }

    public void setOnNextDrawRunner(Runnable runner) {
        onNextDrawRunner = runner;
    }

    public void setHideSplashOnNextDraw(boolean hide) {
        hideSplashOnNextDraw = hide;
    }

    public void setClearCanvas(boolean clearCanvas) {
        this.clearCanvas = clearCanvas;
    }

    /**
     * Records the resource ids on every call, but loads only once, and only when both ids are set.
     * It loads the native library for the device ABI, streams the data resource to the decoder,
     * feeds it each index line as name and offset, initialises the decoder, then allocates the
     * pixel buffer at two bytes per pixel; 320x480 gives 307,200 bytes.
     */
    public void setupVP8Decoder(int indexInRAW, int dataInRAW) {
        Engine.indexResId = indexInRAW;
        Engine.dataResId = dataInRAW;

        if ((decoderInitCount > 0) || (indexResId == -1) || (dataResId == -1)) {
            return;
        }

        decoderInitCount++;

        // armeabi-v7a tries its own library first and falls back to the generic one, x86 tries the
        // generic one first, and any other ABI loads the armeabi library with no fallback, so a
        // failure there propagates.
        if ("armeabi-v7a".equals(android.os.Build.CPU_ABI)) {
            try {
                System.loadLibrary("engine001.armeabi-v7a");
            }
            catch (Throwable e) {
                System.loadLibrary("engine001");
            }
        }
        else if ("x86".equals(android.os.Build.CPU_ABI)) {
            try {
                System.loadLibrary("engine001");
            }
            catch (Throwable e) {
                System.loadLibrary("engine001.armeabi-v7a");
            }
        }
        else {
            System.loadLibrary("engine001.armeabi");
        }

        InputStream dataStream = TalkingFriendsApplication.getMainActivity().getResources()
                .openRawResource(dataInRAW);
        try {
            try {
                byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = dataStream.read(buffer)) != -1) {
                    // Each chunk is passed at the exact length read: a short read is copied to an
                    // array of that length, and a full read passes the 1 MB buffer itself.
                    if (read < buffer.length && read > 0) {
                        byte[] largeEnough = new byte[read];
                        System.arraycopy(buffer, 0, largeEnough, 0, read);
                        JEngine.setVP8Data(largeEnough);
                    }
                    else {
                        JEngine.setVP8Data(buffer);
                    }
                }
            }
            catch (IOException e) {
                new StringBuilder().append(e);
            }
        }
        finally {
            try {
                dataStream.close();
            }
            catch (IOException e) {
                new StringBuilder().append(e);
            }
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(TalkingFriendsApplication
                .getMainActivity().getResources().openRawResource(indexInRAW)));
        try {
            try {
                for (;;) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] items;
                    // An empty line is fed to the decoder as name "" with offset 0.
                    if (line.length() == 0) {
                        items = new String[] {
                            "", "0"
                        };
                    }
                    else {
                        items = line.split(":");
                    }
                    // A line without exactly one ':' throws, which the catch below absorbs, so the
                    // remaining index lines are not read; a non-numeric offset throws
                    // NumberFormatException out of this method.
                    if (items.length != 2) {
                        throw new IOException("Index parse error.");
                    }
                    JEngine.updateIndex(items[0], Integer.parseInt(items[1]));
                }
            }
            catch (IOException e) {
                new StringBuilder().append(e);
            }
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
                new StringBuilder().append(e);
            }
        }

        JEngine.initDecoder();

        pixelWidth = JEngine.getImageWidth();
        pixelHeight = JEngine.getImageHeight();
        pixelBuffer = ByteBuffer.allocateDirect(pixelWidth * pixelHeight * 2);
        JEngine.setPixelBuffer(pixelBuffer);
        JEngine.setPixelBufferSize(pixelWidth * pixelHeight * 2);
        // The activity adjusts its height overrides only after the decoder's image size is known.
        TalkingFriendsApplication.getMainActivity().setupHeightOverrides();
    }
}
