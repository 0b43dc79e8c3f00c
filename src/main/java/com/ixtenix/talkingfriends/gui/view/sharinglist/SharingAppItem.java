/*
 * Holds one sharing grid entry: a title, an icon given as either a Drawable or a resource id, and
 * the UiAction that SharingIconsView fires with the item itself as actionObject when the entry is
 * tapped. The fields are package-private so the grid adapter can read them directly.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public class SharingAppItem {

    String appTitle;
    private String appDescription;
    /**
     * The adapter uses this whenever it is non-null, ignoring appIconResId.
     */
    Drawable appIcon;
    int appIconResId;
    /**
     * Fired unchanged on click; for BUTTON_DEFAULT the states cast actionObject back to this
     * class.
     */
    UiAction appUiAction;
    ResolveInfo resolveInfo;
    String packageName;

    public SharingAppItem() {
    }

    public SharingAppItem(String appTitle, int appIconResId, UiAction appUiAction) {
        super();
        this.appTitle = appTitle;
        this.appIconResId = appIconResId;
        this.appUiAction = appUiAction;
    }

    public SharingAppItem(String appTitle, Drawable appIcon, UiAction appUiAction) {
        super();
        this.appTitle = appTitle;
        this.appIcon = appIcon;
        this.appUiAction = appUiAction;
    }


    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppUiAction(UiAction appUiAction) {
        this.appUiAction = appUiAction;
    }

    public void setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    /**
     * Sets appIconResId, which is used only while appIcon is null.
     */
    public void setAppIconRID(int appIcon) {
        this.appIconResId = appIcon;
    }
}
