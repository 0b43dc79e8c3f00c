/*
 * Renders one grid cell as a LinearLayout with an icon and a text, both looked up among the
 * inflated children once inflation finishes. SharingIconsView inflates the cell, fills it through
 * the setters and records the bound item in appItem.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;

public class SharingIconsItemView extends LinearLayout {

    private ImageView iconView;
    private TextView textView;
    /**
     * The last item bound to this cell. The adapter compares it by identity and skips rebinding a
     * recycled cell that already shows the same item.
     */
    SharingAppItem appItem;

    public SharingIconsItemView(Context context) {
        super(context);
    }

    public SharingIconsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The setters dereference these views, so they work only after inflation has run this
        // method.
        textView = (TextView) findViewById(R.id.sharingIconsItemTextView);
        iconView = (ImageView) findViewById(R.id.sharingIconsItemIcon);
    }

    public void setItemText(String text) {
        textView.setText(text);
    }

    public void setItemText(int textResId) {
        textView.setText(textResId);
    }

    public void setItemIcon(int iconResId) {
        iconView.setImageResource(iconResId);
    }

    public void setItemIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }
}
