/*
 * Displays one app as an icon plus a name. It finds its child image and text views once inflation
 * finishes, and each setter writes straight into one of them.
 */
package com.ixtenix.tomformessenger.sharing.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.tomformessengerfree.R;

public class SharingAppButton extends RelativeLayout {

    private ImageView icon;
    private TextView text;

    public SharingAppButton(Context context) {
        super(context);
    }

    public SharingAppButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SharingAppButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The setters rely on these lookups, so they can only be called after inflation has
        // finished. Before that, icon and text are still null.
        icon = (ImageView) findViewById(R.id.sharingMenuButtonIcon);
        text = (TextView) findViewById(R.id.sharingMenuButtonText);
    }

    public void setButtonIcon(Bitmap appIcon) {
        icon.setImageBitmap(appIcon);
    }

    /**
     * This overload takes a drawable; SharingSendShareView uses it to show each flow's icon.
     */
    public void setButtonIcon(Drawable appIcon) {
        icon.setImageDrawable(appIcon);
    }

    public void setButtonText(String appName) {
        text.setText(appName);
    }

}
