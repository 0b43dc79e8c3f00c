/*
 * Represents the background made from the user's own picture under the fixed id "_user". Its
 * resource name and category are computed on each call. The name depends on whether both image
 * files exist under the assets directory. The category depends on a flag that setFromCamera writes
 * to the "prefs" shared preferences file.
 */
package com.ixtenix.tomformessenger.gamelogic.background;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;

public class UserBackgroundInfo implements BackgroundInfo {

    /**
     * Created lazily by getImageFile and then reused for the life of the process.
     */
    private static File largeImageFile;
    private static File imageFile;

    /**
     * A true flag selects the file under "animations/_user_480", otherwise "animations/_user".
     * Each File is built from the assets directory on first use only, so a later change of that
     * directory is not seen.
     */
    public static File getImageFile(boolean large) {
        File result;
        if (large) {
            if (largeImageFile == null) {
                largeImageFile = new File(TalkingFriendsApplication.getAssetsDirectory(), "animations/_user_480/_user.jpg.sd");
            }
            result = largeImageFile;
        } else {
            if (imageFile == null) {
                imageFile = new File(TalkingFriendsApplication.getAssetsDirectory(), "animations/_user/_user.jpg.sd");
            }
            result = imageFile;
        }
        return result;
    }

    public static boolean hasUserImages() {
        // Both sizes are required. With only one present, getResourceName falls back to
        // "bg_your_photo".
        return getImageFile(false).exists() && getImageFile(true).exists();
    }

    /**
     * Stored under "userBackgroundType"; true means the picture came from the camera.
     */
    public static void setFromCamera(Context context, boolean fromCamera) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("userBackgroundType", fromCamera);
        editor.commit();
    }

    private final Context context;

    public UserBackgroundInfo(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final String getId() {
        return "_user";
    }

    @Override
    public final String getResourceName() {
        // The files are checked on every call, so the name switches to "_user" as soon as both
        // images exist.
        return hasUserImages() ? "_user" : "bg_your_photo";
    }

    @Override
    public final int getAnimationIndex(boolean useHighAnimation) {
        return 0;
    }

    @Override
    public final String getCategory() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean fromCamera = prefs.getBoolean("userBackgroundType", false);
        // Returns "userphoto" when setFromCamera was never called.
        return fromCamera ? "usercamera" : "userphoto";
    }
}
