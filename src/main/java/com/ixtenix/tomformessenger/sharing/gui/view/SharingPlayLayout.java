/*
 * A relative layout that, on every measure pass, sets the layout width of another given view to
 * the width offered to this layout, so a separately placed buttons layout follows its size.
 */
package com.ixtenix.tomformessenger.sharing.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SharingPlayLayout extends RelativeLayout {

    private View sharingMenuButtonsLayout;

    public SharingPlayLayout(Context context) {
        super(context);
    }

    public SharingPlayLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SharingPlayLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (sharingMenuButtonsLayout != null) {
            // The target view must sit inside a LinearLayout, because its params are cast to
            // LinearLayout.LayoutParams; any other parent makes this cast throw.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sharingMenuButtonsLayout.getLayoutParams();
            // Uses the size from the spec, not the measured width. For example, an AT_MOST spec of
            // 720 px sets a width of 720 even if this layout measured narrower.
            layoutParams.width = MeasureSpec.getSize(widthMeasureSpec);
            sharingMenuButtonsLayout.setLayoutParams(layoutParams);
        }
    }

    public void setSharingMenuButtonsLayout(View sharingMenuButtonsLayout) {
        this.sharingMenuButtonsLayout = sharingMenuButtonsLayout;
    }

}
