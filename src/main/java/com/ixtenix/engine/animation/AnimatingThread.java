package com.ixtenix.engine.animation;

import android.graphics.Paint;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the frames of animations/&lt;dir&gt;/ at 10 fps through Engine.drawBitmap, with the frames
 * of its aux animations and their add-on overlays drawn over them. Frames are the image files
 * of a directory in name order, e.g. animations/tom_talk/00.png, 01.png, and so on.
 */
public abstract class AnimatingThread extends ActionThread {
    /**
     * Accepts image files, also the ".sd" copies in the data directory.
     */
    public static final FilenameFilter IMAGES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            name = name.replace(".sd", "").toLowerCase();
            return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp");
        }
    };

    public List<AnimationElt> elements = new ArrayList<AnimationElt>();
    public int elementIndex;
    /**
     * While repeatCount is above 0, reaching loopEnd goes back to loopStart.
     */
    public int loopStart, loopEnd;
    public float resolution;
    public volatile boolean playing;
    /**
     * When false, a quit lets the animation finish its current pass instead of stopping at once.
     */
    public boolean interruptible = true;
    public boolean recordable = true;
    public boolean auxMode;
    public volatile boolean stopRequested;
    public Paint paint;
    /**
     * The aux animations drawn over this one, stepped by this thread.
     */
    public final List<AnimatingThread> subThreads = new ArrayList<AnimatingThread>();
    /**
     * The add-on overlays placed over this animation's frames.
     */
    public final List<AuxAddOnAnimation> auxAnimations = new ArrayList<AuxAddOnAnimation>();
    public int zOrder;
    public int oldHeight;
    public float scaleWidth;
    public boolean skipIndexCache;
    public List<String> framePaths = new ArrayList<String>();
    public int posX, posY;
    protected String imageDir;
    private volatile boolean engineRunning = true;

    public void onEntry() {
    }

    public void onExit() {
    }

    /**
     * Lists the frames of animations/&lt;dir&gt;/; addImage and addAllImages then pick among them.
     */
    public void setImageDir(String dir) {
        framePaths = new ArrayList<String>();
        loadAnimation(dir, IMAGES);
    }

    public void addImage(int index) {
        startAnimation(index, index + 1);
    }

    public void addAllImages() {
        startAnimation(0, framePaths.size());
    }

    /**
     * Appends the frame paths of animations/&lt;name&gt;/, cached in Engine.indexMap.
     */
    public AnimatingThread loadAnimation(String name, FilenameFilter filter) {
        imageDir = name;
        List<String> frames;
        synchronized (Engine.getInstance().indexMap) {
            frames = Engine.getInstance().indexMap.get(name);
        }
        if (frames == null || skipIndexCache) {
            String[] names = Util.listAssets(TalkingFriendsApplication.getAssetsDirectory(),
                    TalkingFriendsApplication.getAppAssets(), "animations/" + name, filter);
            Arrays.sort(names);
            frames = new ArrayList<String>(names.length);
            for (String file : names) {
                frames.add("animations/" + name + "/" + file);
            }
            synchronized (Engine.getInstance().indexMap) {
                Engine.getInstance().indexMap.put(name, frames);
            }
        }
        framePaths.addAll(frames);
        return this;
    }

    /**
     * Loads the frames of dir and makes an element of each.
     */
    protected AnimatingThread prepareFrames(String dir) {
        loadAnimation(dir, IMAGES);
        return startAnimation(0, framePaths.size());
    }

    /**
     * Adds an element for each listed frame from first up to end.
     */
    protected AnimatingThread startAnimation(int first, int end) {
        synchronized (this) {
            for (int i = first; i < end; i++) {
                elements.add(new AnimationElt(this).loadFrame(i));
                markFrameVisible(i);
            }
        }
        return this;
    }

    /**
     * Called for each frame that gets an element, in order.
     */
    protected void markFrameVisible(int frame) {
    }

    public synchronized AnimationElt createElement(boolean enqueue) {
        AnimationElt elt = new AnimationElt(this);
        if (enqueue) {
            elements.add(elt);
        }
        return elt;
    }

    public AnimationElt getElement(int index) {
        return elements.get(index);
    }

    public List<AnimationElt> getFrames() {
        return elements;
    }

    public List<String> getFrameNames() {
        return framePaths;
    }

    /**
     * The element to show now, or null when the animation is over. A looping element is shown
     * again until a quit; with check, a quit ends an interruptible animation at once.
     */
    public AnimationElt nextElement(boolean check) {
        if (check && quitRequested && interruptible) {
            return null;
        }
        if (elementIndex >= loopEnd && loopStart < loopEnd && repeatCount > 0 && !quitRequested) {
            repeatCount--;
            elementIndex = loopStart;
        }
        if (elementIndex >= elements.size()) {
            return null;
        }
        AnimationElt elt = elements.get(elementIndex);
        if (!elt.looping || quitRequested) {
            elementIndex++;
        }
        return elt;
    }

    public void addAuxAnimation(AnimatingThread anim) {
        synchronized (subThreads) {
            subThreads.add(anim);
        }
    }

    public void playAnimation() {
        Engine.getInstance().playAnimation(this);
    }

    public void playAuxAnimation() {
        Engine.getInstance().playAuxAnimation(this);
    }

    public void setIsEngineRunning(boolean running) {
        engineRunning = running;
    }

    /**
     * Plays the sound now, in place of the one this animation played before.
     */
    public void playSound(Sound s) {
        synchronized (this) {
            if (sound != null) {
                sound.stopPlaying();
            }
            sound = s;
        }
        s.resetSoundPosition();
        s.play();
    }

    /**
     * The add-on overlay frames over frame frameIndex, placed from their coordinates, lowest layer
     * first.
     */
    public List<BitmapProxy> getAddOnFrames(int frameIndex) {
        List<BitmapProxy> frames = new ArrayList<BitmapProxy>();
        List<Integer> layers = new ArrayList<Integer>();
        for (AuxAddOnAnimation addOn : auxAnimations) {
            if (frameIndex < addOn.elements.size()) {
                AnimationElt elt = addOn.getMappedElement(frameIndex);
                BitmapProxy proxy = new BitmapProxy(elt.frameName);
                proxy.sourceWidth = addOn.posX;
                proxy.sourceHeight = addOn.posY;
                int at = 0;
                while (at < layers.size() && layers.get(at) <= elt.layer) {
                    at++;
                }
                layers.add(at, elt.layer);
                frames.add(at, proxy);
            }
        }
        return frames;
    }

    /**
     * Readies an add-on's overlay for the frames of this animation.
     */
    protected final AuxAddOnAnimation prepareAddOn(AuxAddOnAnimation addOn) {
        addOn.frameCount = framePaths.size();
        addOn.scaleWidth = Engine.pixelWidth;
        addOn.prepareFrames(imageDir);
        return addOn;
    }

    @Override
    public void execute() {
        Engine engine = Engine.getInstance();
        engine.messageLooperThread.activeThreads.add(this);
        playing = true;
        try {
            onEntry();
            FrameMarker marker = new FrameMarker();
            while (engineRunning && !stopRequested) {
                AnimationElt elt = nextElement(true);
                if (elt == null) {
                    break;
                }
                List<BitmapProxy> layers = new ArrayList<BitmapProxy>();
                show(elt, layers);
                stepAuxAnimations(layers);
                engine.drawBitmap(layers, this);
                if (!marker.isFrameDue()) {
                    marker.sleep();
                }
            }
        } finally {
            playing = false;
            List<AnimatingThread> subs;
            synchronized (subThreads) {
                subs = new ArrayList<AnimatingThread>(subThreads);
                subThreads.clear();
            }
            for (AnimatingThread sub : subs) {
                if (sub.playing) {
                    sub.playing = false;
                    sub.onExit();
                }
            }
            onExit();
            if (messageHandler != null) {
                messageHandler.remove(this);
            }
        }
    }

    private void show(AnimationElt elt, List<BitmapProxy> layers) {
        if (elt.bitmap == null) {
            elt.bitmap = new BitmapProxy(elt.frameName);
            elt.bitmap.cached = elt.cacheable;
        }
        elt.bitmap.thread = this;
        layers.add(elt.bitmap);
        layers.addAll(getAddOnFrames(elt.index));
        if (elt.sound != null) {
            playSound(elt.sound);
        }
    }

    /**
     * Starts aux animations that were added, shows the next frame of each, lowest zOrder first,
     * and ends those that are over.
     */
    private void stepAuxAnimations(List<BitmapProxy> layers) {
        List<AnimatingThread> subs;
        synchronized (subThreads) {
            subs = new ArrayList<AnimatingThread>(subThreads);
        }
        Collections.sort(subs, new java.util.Comparator<AnimatingThread>() {
            @Override
            public int compare(AnimatingThread a, AnimatingThread b) {
                return a.zOrder < b.zOrder ? -1 : (a.zOrder == b.zOrder ? 0 : 1);
            }
        });
        for (AnimatingThread sub : subs) {
            if (!sub.playing) {
                sub.playing = true;
                sub.onEntry();
            }
            AnimationElt elt = sub.stopRequested ? null : sub.nextElement(true);
            if (elt == null) {
                synchronized (subThreads) {
                    subThreads.remove(sub);
                }
                sub.playing = false;
                sub.onExit();
            } else {
                sub.show(elt, layers);
            }
        }
    }
}
