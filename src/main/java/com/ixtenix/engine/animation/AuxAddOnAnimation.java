/*
 * Positions an add-on overlay frame by frame over a character animation. loadAnimation builds a
 * scaling matrix once, reads the add-on's default coordinates and then per-frame coordinates from
 * CSV assets, and resolves one image path per frame. Enabled frames take their image from the
 * requested animation and the rest from the default package, and the path lists are cached in the
 * engine's shared index map. During playback markFrameVisible records the coordinates of each
 * shown frame, and getMappedElement maps them through the matrix into the element's position and
 * layer. coords and frameEnabled are always appended together, one entry per frame.
 */
package com.ixtenix.engine.animation;

import android.graphics.Matrix;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public class AuxAddOnAnimation extends AddOnLessAnimation {
    public static final String className = AuxAddOnAnimation.class.getName();
    /**
     * Shared by every instance; the x offset works out to -43 and is applied before scaling in
     * loadAnimation.
     */
    public static float offsetX = -(253 - 210), offsetY = 0;
    /**
     * Name of the fallback package directory under animations, read for default coordinates and
     * default frame images.
     */
    public static String defaultAnimation = "default";
    protected String addOnId = "";
    protected List<float[]> coords = new ArrayList<float[]>();
    protected List<float[]> selectedCoords = new ArrayList<float[]>();
    protected String[] frameNames;
    private float[] defaultCoords, fullCoords;
    /**
     * Parallel to coords: true where the frame image comes from the requested animation, false
     * where the default package image is used.
     */
    private List<Boolean> frameEnabled = new ArrayList<Boolean>();
    protected Matrix matrix;
    protected int playCount;
    /**
     * Caps how many CSV lines loadFrameCoords reads.
     */
    protected int maxFrames = Integer.MAX_VALUE;
    protected boolean forceFallback;
    /**
     * Sets the length of frameNames in loadAnimation, which fixes how many frames are padded and
     * resolved.
     */
    int frameCount;

    /**
     * Sets only the draw layer; addOnId stays empty, so asset paths get an empty id segment.
     */
    public AuxAddOnAnimation(int i) {
        this.zOrder = i;
    }

    /**
     * Takes id, old height and layer from the add-on; the id becomes a path segment in every asset
     * looked up later.
     */
    public AuxAddOnAnimation(AddOn addOn) {
        addOnId = addOn.getId();
        coords = new ArrayList<float[]>();
        selectedCoords = new ArrayList<float[]>();
        oldHeight = addOn.getOldHeight();
        zOrder = addOn.getZ();
    }

    /**
     * Fills defaultCoords (x, y, z) and fullCoords (every parsed field) from the buffer's cache,
     * or else from the first line of the default package's coordsIpad.csv, caching what was read.
     */
    private void loadCoordinates(String name) {
        float[] coords = AddOnCoordinateBuffer.getDefaultCoordinates(name);
        float[] fullCoords = AddOnCoordinateBuffer.getFullDefaultCoordinates(name);
        // The locals coords and fullCoords shadow the fields; the fields are assigned only after
        // the lookup or the file read.
        if (coords != null) {
            this.fullCoords = fullCoords;
            this.defaultCoords = coords;
        } else {

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(Util.openAssetStream(TalkingFriendsApplication.getAssetsDirectory(), TalkingFriendsApplication.getAppAssets(), "animations/"
                        + (defaultAnimation) + "/" + addOnId + "/" + "coordsIpad" + ".csv")));
                try  {
                    String line = reader.readLine();
                    if (line != null) {
                        // At most five fields, the fifth holding the rest of the line. Example:
                        // "10,20,a,b,3" gives coords {10, 20, 3} and fullCoords {10, 20, 0, 0, 3},
                        // since unparsable fields become 0; "10,20" gives {10, 20, zOrder} and
                        // {10, 20}.
                        String[] fields = line.split(",", 5);
						/* Check if there is an extra field */
                        try {
                            coords = new float[3];
                            coords[0] = Float.parseFloat(fields[0]);
                            coords[1] = Float.parseFloat(fields[1]);
                            if (fields.length == 5)
                                coords[2] = Float.parseFloat(fields[4]);
                            else
                                coords[2] = zOrder;

                        } catch (NumberFormatException ex) {
                            // A bad x, y or z discards the whole line: the add-on sits at the
                            // origin on its own layer.
                            coords = new float[3];
                            coords[0] = 0;
                            coords[1] = 0;
                            coords[2] = zOrder;
                        }
                        fullCoords = new float[fields.length];
                        for (int coor = 0; coor < fullCoords.length; coor++) {
                            try {
                                fullCoords[coor] = Float.parseFloat(fields[coor]);
                            } catch (NumberFormatException ex) {
                                fullCoords[coor] = 0;
                            }
                        }
                    }
                }
                finally {
                    reader.close();
                }
            } catch (FileNotFoundException fileEx) {
                AddOnCoordinateBuffer.addDefaultCoordinates(name, coords);
                AddOnCoordinateBuffer.addFullDefaultCoordinates(name, fullCoords);

            } catch (IOException bogusNumberEx) {
				/* Ignore */
            }
            // Null results are not passed to the buffer here, and the fields receive null when no
            // line was read.
            if (coords != null)
                AddOnCoordinateBuffer.addDefaultCoordinates(name, coords);
            if (fullCoords != null)
                AddOnCoordinateBuffer.addFullDefaultCoordinates(name, fullCoords);
            this.fullCoords = fullCoords;
            this.defaultCoords = coords;
        }
    }

    /**
     * Appends one coordinate entry and one enabled flag per frame from at most maxFrames lines of
     * the animation's coordsIpad.csv. defaultCoords must be loaded and frameNames allocated first,
     * because "def" lines and padding reuse defaultCoords and padding runs to frameNames.length.
     */
    private void loadFrameCoords(String name) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Util.openAssetStream(TalkingFriendsApplication.getAssetsDirectory(), TalkingFriendsApplication.getAppAssets(), "animations/"
                    + (name) + "/" + "coordsIpad" + ".csv")));
            try  {
                String line;
                int counter = 0;
                while ((line = reader.readLine()) != null && counter < maxFrames) {
                    // A line of exactly "def" keeps the default position and default image, so the
                    // frame is marked disabled.
                    if (line.equals("def")) {
                        coords.add(defaultCoords);
                        //add record if frame is enabled
                        frameEnabled.add(false);
                    } else {
                        // Same parsing as loadCoordinates: x, y, and z from the fifth field, or
                        // zOrder when there are fewer than five fields.
                        String[] fields = line.split(",", 5);
						/* TODO: refactor
						     * Check if there is an extra field
						     */
                        float[] frameCoords;
                        try {
                            frameCoords = new float[3];
                            frameCoords[0] = Float.parseFloat(fields[0]);
                            frameCoords[1] = Float.parseFloat(fields[1]);
                            if (fields.length == 5)
                                frameCoords[2] = Float.parseFloat(fields[4]);
                            else
                                frameCoords[2] = zOrder;

                        } catch (NumberFormatException ex) {
                            frameCoords = new float[3];
                            frameCoords[0] = 0;
                            frameCoords[1] = 0;
                            frameCoords[2] = zOrder;
                        }
                        coords.add(frameCoords);
                        frameEnabled.add(true);
                    }
                    counter++;
                }
                //add default coordinates, if file have less frames then sprite
                while (counter < frameNames.length) {
                    coords.add(defaultCoords);
                    frameEnabled.add(false);
                    counter++;
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException fileEx) {
            // With no file at all, every frame gets the default position but stays enabled, so its
            // image still comes from the requested animation.
            for (int i = 0; i < frameNames.length; i++) {

                coords.add(defaultCoords);
                frameEnabled.add(true);
            }
        } catch (IOException bogusNumberEx) {
			/* Ignore */
        }
    }

    /**
     * Builds the matrix once per instance, loads coordinates for the key name/addOnId, then
     * resolves frame paths; a null name returns the animation untouched.
     */
    @Override
    public final AnimatingThread loadAnimation(String name, FilenameFilter fileFilter) {
        // This double check is used in both loadAnimation and loadAnimationFrames, hence the duality
        if (name != null) {
            if (matrix == null) {
                // Scale maps a 1024-wide layout to the current width, and the translate is applied
                // first: with scaleWidth 512, point (100, 50) maps to ((100 - 43) * 0.5, 50 * 0.5)
                // = (28.5, 25).
                float scale = scaleWidth / 1024f;
                matrix = new Matrix();
                matrix.preTranslate(offsetX, offsetY);
                matrix.postScale(scale, scale);
            }

            String runtimeName = name + "/" + addOnId;
            File dir = new File(TalkingFriendsApplication.getAssetsDirectory(), "animations/" + name);

            synchronized (Engine.getInstance().indexMap) {
                // Only the length matters in the code shown: it drives padding in loadFrameCoords
                // and the frame count in loadAnimationFrames.
                frameNames = new String[frameCount];
            }
            // Order matters: loadFrameCoords reuses the defaultCoords set by loadCoordinates.
            loadCoordinates(runtimeName);
            loadFrameCoords(runtimeName);

            new StringBuilder("animations/").append(runtimeName);
            return loadAnimationFrames(name, runtimeName, fileFilter);
        }
        return this;
    }

    /**
     * Resolves one asset path per frame under animationKey, reusing the engine-wide cached list
     * unless skipIndexCache is set, and appends the result to framePaths.
     */
    private AnimatingThread loadAnimationFrames(String animationName, String animationKey, FilenameFilter fileFilter) {
        if (animationKey != null) {
            List<String> frames = null;

            /* Don't reload frame name if it's already loaded */
            if (skipIndexCache == false) {
                synchronized (Engine.getInstance().indexMap) {
                    frames = Engine.getInstance().indexMap.get(animationKey);
                }
            }

            // An empty cached list is treated as missing and rebuilt.
            if (frames == null || frames.size() == 0) {

                frames = new ArrayList<String>();

                try {
                    // A forced fallback jumps straight to the catch, so every frame uses the
                    // default package image.
                    if (forceFallback) throw new Exception();

                    String[] names = Util.listAssets(TalkingFriendsApplication.getAssetsDirectory(), TalkingFriendsApplication.getAppAssets(), "animations/" + animationKey, fileFilter);

                    /* Check whether the default add-on animation package exists */
                    String[] defaultNames = new String[0];
                    try {
                        File assets = TalkingFriendsApplication.getAssetsDirectory();
                        String path = assets + "/" + "animations/" + defaultAnimation + "/" + addOnId;
                        File defaultAddOnDir = new File(path);
                        if (defaultAddOnDir.exists()) {
                            defaultNames = Util.listAssets(TalkingFriendsApplication.getAssetsDirectory(), TalkingFriendsApplication.getAppAssets(), "animations/" + defaultAnimation + "/" + addOnId, fileFilter);
                        }
                    } catch (Exception e) {
                    }

                    // The default package may hold no frame or one frame.
                    Assert.assertTrue("Wrong default addOn anim size ", defaultNames.length <= 1);

                    if (defaultNames.length == 1) {
                        int defaultFrameNumber = 0;
                        String defaultRewriteName = defaultNames[0];
                        // defaultFrameNumber walks frameEnabled while nameIndex advances only on
                        // enabled frames. Example: flags [true, false, true] with names [a, b]
                        // yield a, the default image, b; frames beyond the flags use the default
                        // image.
                        boolean nextEnabled = frameEnabled.get(defaultFrameNumber++);
                        // an empty frame list counts as a single frame
                        int frameTotal = frameNames.length == 0 ? 1 : frameNames.length;
                        int nameIndex = 0;

                        for (int friendFrameNumber = 0; friendFrameNumber < frameTotal; friendFrameNumber++) {

                            // enabled frames come from the requested animation, the others from the default package
                            if (nextEnabled) {
                                frames.add("animations/" + animationName + "/" + addOnId + "/" + names[nameIndex++]);

                            } else if (!nextEnabled) {
                                frames.add("animations/" + defaultAnimation + "/" + addOnId + "/" + defaultRewriteName);
                            }

                            if (defaultFrameNumber < frameEnabled.size()) {
                                nextEnabled = frameEnabled.get(defaultFrameNumber++);
                            } else {
                                nextEnabled = false;
                            }
                        }
                    } else {
                        // an empty frame list counts as a single frame
                        int frameTotal = frameNames.length == 0 ? 1 : frameNames.length;
                        // Without a default image, frame i takes the i-th listed name.
                        for (int friendFrameNumber = 0; friendFrameNumber < frameTotal; friendFrameNumber++)
                            frames.add("animations/" + animationName + "/" + addOnId + "/" + names[friendFrameNumber]);
                    }
                } catch (Exception e) {
                    // Any exception, including too few listed names, switches every frame to the
                    // default image; if that yields nothing, the paths collected so far are kept.
                    List<String> partialFrames = frames;
                    //get default names for all frames from default add on package
                    frames = loadDefaultFrames(animationName, fileFilter);
                    if (frames.size() == 0) {
                        frames = partialFrames;
                    }
                }

                if (skipIndexCache == false) {
                    synchronized (Engine.getInstance().indexMap) {
                        // Stored under animationKey so later loads of the same key reuse the list.
                        Engine.getInstance().indexMap.put(animationKey, frames);
                    }
                }
            }
            framePaths.addAll(frames);
            // Each nested aux animation gets this width and prepares frames for the same key.
            for (AuxAddOnAnimation anim: auxAnimations) {
                anim.scaleWidth = scaleWidth;
                anim.prepareFrames(animationKey);
            }
        }
        return this;
    }

    /**
     * Repeats the single default-package image once per frame name; returns an empty list when the
     * package is missing, unreadable or does not hold exactly one image.
     */
    private List<String> loadDefaultFrames(String animationName, FilenameFilter fileFilter) {

        List<String> frames = new ArrayList<String>();
        try {
            String[] names = Util.listAssets(TalkingFriendsApplication.getAssetsDirectory(), TalkingFriendsApplication.getAppAssets(), "animations/" + defaultAnimation + "/" + addOnId, fileFilter);
            File dir = new File(TalkingFriendsApplication.getAssetsDirectory(), "animations/" + animationName);

            // only a default package with exactly one frame is supported
            Assert.assertTrue("Wrong default addOn anim size ", names.length == 1);

            //load same file to all frames

            String defaultRewriteName = names[0];
            defaultRewriteName = "animations/" + defaultAnimation + "/" + addOnId + "/" + defaultRewriteName;
            for (int i = 0; i < frameNames.length; i++) {
                frames.add(defaultRewriteName);
            }

        } catch (Exception ex) {
        } catch (AssertionFailedError ex) {
        }

        return frames;
    }

    @Override
    protected final AnimatingThread startAnimation(int anim, int pos) {
        return super.startAnimation(anim, pos);
    }

    @Override
    protected final void markFrameVisible(int visible) {
        // Indices past the coordinate list are skipped, so selectedCoords can be shorter than the
        // shown frames; getMappedElement leaves those positions unmapped.
        if (visible < coords.size())
            selectedCoords.add(coords.get(visible));
    }

    @Override
    public void playAnimation() {
        // Only the first call starts playback; later calls just raise playCount, which is checked
        // and increased under the instance lock.
        synchronized (this) {
            if (playCount++ > 0)
                return;
        }

        super.playAuxAnimation();
    }

    @Override
    public final synchronized AnimationElt createElement(boolean enqueue) {
        // Elements for this animation are not created through this path; any call throws.
        throw new RuntimeException("Can't be called on this one!");
    }

    /**
     * Returns the element at position after setting posX, posY and its layer from that position's
     * selected coordinates, mapped through the matrix that loadAnimation must already have built.
     */
    public final synchronized AnimationElt getMappedElement(int position) {
        AnimationElt elt = elements.get(position);
        if (selectedCoords != null && position < selectedCoords.size()) {
			/*
			 * If selected coords contain null value at position return the last previous not null.
			 */
            float[] ftmp = new float[2];
            // A null entry borrows the nearest earlier non-null one; if position 0 is also null
            // the element is returned unchanged.
            while (selectedCoords.get(position) == null && position > 0)
                position--;
            if (selectedCoords.get(position) == null)
                return elt;
            matrix.mapPoints(ftmp, new float[]{selectedCoords.get(position)[0],
                    selectedCoords.get(position)[1]});
            // Rounding the earlier example gives posX 29 and posY 25.
            posX = (int) java.lang.Math.round(ftmp[0]);
            posY = (int) java.lang.Math.round(ftmp[1]);
            // add z level to addon
            elt.layer = (int) selectedCoords.get(position)[2];
        }
        return elt;
    }

    @Override
    public void quit() {
        super.quit();
        // Cleanup runs on its own thread after the superclass has quit, so quit returns without
        // waiting for it.
        new Thread() {
            @Override
            public void run() {
                cleanUp();
            }
        }.start();
    }
}
