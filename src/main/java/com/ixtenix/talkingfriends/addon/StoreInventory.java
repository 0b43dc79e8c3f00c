package com.ixtenix.talkingfriends.addon;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public class StoreInventory {

    /**
     * These are filled only by setup(). Before it runs, baseUrl is null and imageSize and
     * addOnLimit are 0.
     */
    public int addOnLimit;
    public String baseUrl;
    public int imageSize;
    public final Context context;

    private boolean showCategories;
    private int iconSize = 148;

    public StoreInventory(Context context) {
        this.context = context;
    }

    public void setup() {
        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // If the keys are unset, addOnLimit defaults to 2 and showCategories to true.
        addOnLimit = prefs.getInt("addonLimit", 2);
        baseUrl = prefs.getString("dlBaseUrl", null);
        showCategories = prefs.getBoolean("storeInventory.showCategories", true);
        // Reads Engine.pixelHeight once, when setup() runs. A value of 1024 turns on the 1023
        // image fallback in AddOnImageDownloader.
        imageSize = Engine.pixelHeight;
    }

    /**
     * Creates the preview-on image url for specific addon
     * @param addon addon whos preview-on url to build
     * @return the constructed url
     */
    public final String buildOnUrl(AddOn addon) {
        // For example, base "base/", folder "p", id "hat", imageSize 1024 and previewOnUrl "png"
        // give "base/p/hat.on.1024.a.png".
        return baseUrl + addon.getPreviewFolder() + "/" + addon.getId() + ".on." + imageSize
                + ".a." + addon.getPreviewOnUrl();
    }

    /**
     * Creates the icon url for specific addon
     * @param addon addon whos icon url to build
     * @return the constructed url
     */
    public final String buildIconUrl(AddOn addon) {
        // Unlike the preview URL, there is no ".a." part here. With the default iconSize, the
        // result is "base/i/hat.148.png".
        return baseUrl + addon.getIconFolder() + "/" + addon.getId() + "." + iconSize + "."
                + addon.getIconUrl();
    }

    /**
     * Creates animation url
     * @param addOn addon whose animation url to build
     * @param extension optional parameter to obtain different
     *  animations. If it's null - its ignored.
     * @return the constructed url
     */
    public final String buildAnimationUrl(AddOn addOn, String extension) {
        // When baseUrl is null, the "assetsURLPrefix" preference is used, and then the
        // application's fallback prefix.
        return (this.hasBaseUrl() ? baseUrl : context.getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getString("assetsURLPrefix",
                TalkingFriendsApplication.assetsUrlPrefixFallback)) + addOn.getAnimationFolder() + "/"
                + addOn.getId() + "." + imageSize + ".a." + (extension != null ? extension :
                        addOn.getAnimationUrls());
    }

    /**
     * Generates appropriate image URL for the given image size and locality
     * @param baseUrl url to build upon
     * @param loMem whether to use the 480 size instead of the image size
     * @param isLocal whether the image is local, so no size suffix is added
     * @return url to fit needs and availability of specified image size
     */
    public final String buildImageUrl(String baseUrl, boolean loMem, boolean isLocal) {
        // The parameter hides the baseUrl field. "bg" gives "bg.480.a.jpg" with loMem and "bg.jpg"
        // with isLocal; isLocal overrides loMem.
        return baseUrl
                + (isLocal ? ""
                        : ("." + (loMem ? 480 : imageSize) + ".a"))
                + ".jpg";
    }

    public final boolean hasBaseUrl() {
        return baseUrl != null;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }
}
