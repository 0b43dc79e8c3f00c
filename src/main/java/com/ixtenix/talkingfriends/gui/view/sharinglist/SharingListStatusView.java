/*
 * Wraps a status row inflated from XML: an icon, a text line, an indeterminate spinner, and an
 * invite section with its own button text. The child views are looked up once inflation finishes,
 * so every setter and getter needs the view to come from a layout holding those ids. The
 * constructors alone leave the fields null. Callers switch the row and its parts between VISIBLE
 * and GONE and swap the icon and text through the setters.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;

public class SharingListStatusView extends RelativeLayout {

	private ImageView statusIcon;
	private TextView statusText;
	private ProgressBar indeterminateProgressBar;
	private LinearLayout sharingListStatusInviteLayout;

	private TextView sharingListStatusInviteButton;
	
	public SharingListStatusView(Context context) {
		super(context);
	}

	public SharingListStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharingListStatusView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs after the children are inflated, which is the earliest point at which findViewById can
	 * resolve them; the spinner starts hidden so a fresh status shows no progress.
	 */
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		statusIcon = ((ImageView) findViewById(R.id.sharingListStatusIcon));
		statusText = ((TextView) findViewById(R.id.sharingListStatusText));
		indeterminateProgressBar = ((ProgressBar) findViewById(R.id.sharingListStatusIndeterminateProgressBar));
		
		sharingListStatusInviteLayout = (LinearLayout) findViewById(R.id.sharingListStatusInvite);
		sharingListStatusInviteButton = (TextView) findViewById(R.id.sharingListStatusInviteButton);

		showIndeterminateProgressBar(false);

	}

	/**
	 * Hides the row, drops the icon's image and clears the icon, text and spinner references, so
	 * it must follow the last call to their setters, which would otherwise throw
	 * NullPointerException; the invite layout and button stay referenced.
	 */
	public void destroyView() {

		hideView();

		statusIcon.setImageDrawable(null);

		statusIcon = null;
		statusText = null;
		indeterminateProgressBar = null;

	}

	public void showView() {
		this.setVisibility(View.VISIBLE);
	}

	public void hideView() {
		this.setVisibility(View.GONE);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so a hidden spinner takes no space in the layout.
	 */
	public void showIndeterminateProgressBar(boolean show) {
		if (show) {
			indeterminateProgressBar.setVisibility(View.VISIBLE);
		} else {
			indeterminateProgressBar.setVisibility(View.GONE);
		}
	}

	public void showSharingListStatusInviteLayout(boolean show) {
		if (show) {
			sharingListStatusInviteLayout.setVisibility(View.VISIBLE);
		} else {
			sharingListStatusInviteLayout.setVisibility(View.GONE);
		}
	}
	
	public void setStatusText(String text) {
		statusText.setText(text);
	}

	public void setStatusText(int resId) {
		statusText.setText(resId);
	}

	public ImageView getStatusIcon() {
		return statusIcon;
	}
	
	public void setStatusIcon(int resId) {
		statusIcon.setImageResource(resId);
	}

	public void setStatusIcon(Bitmap bm) {
		statusIcon.setImageBitmap(bm);
	}
	
	public void setStatusIcon(Drawable draw) {
		statusIcon.setImageDrawable(draw);
	}

	
	public TextView getStatusText() {
		return statusText;
	}
	
	public void setSharingListStatusInviteButtonText(String text) {
		sharingListStatusInviteButton.setText(text);
	}
	
	public LinearLayout getSharingListStatusInviteLayout() {
		return sharingListStatusInviteLayout;
	}
	
}
