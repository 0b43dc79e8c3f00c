/*
 * Acts as the root of the sharing list screen. It keeps references to the included status row, the
 * main content view, the buttons container, its scroll view and the close button, all found once
 * inflation finishes, and hands them out through getters so other code can fill and wire them. It
 * also swallows every touch that reaches it.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixtenix.talkingfriends.R;

public class SharingListView extends RelativeLayout {

	private SharingListStatusView statusView;
	private View sharingListMainView;
	
	private LinearLayout buttonsListView;
	private ScrollView sharingListScrollView;
	private View buttonClose;
	
	public SharingListView(Context context) {
		super(context);
	}

	public SharingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		
		statusView = (SharingListStatusView) findViewById(R.id.sharingListStatusViewInclude);
		sharingListMainView = (View) findViewById(R.id.sharingListMainView);
		
		
		buttonsListView = (LinearLayout) findViewById(R.id.sharingListButtonsList);
		sharingListScrollView = (ScrollView) findViewById(R.id.sharingListScrollView);
		buttonClose = findViewById(R.id.sharingListButtonClose);
		
		// Returning true consumes each touch that reaches this view itself, so taps on its empty
		// areas are not passed back up to the parent views; children that handle a touch still
		// receive it first.
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
		
	}
	
	public SharingListStatusView getStatusView() {
		return statusView;
	}
	
	public View getSharingListMainView() {
		return sharingListMainView;
	}
	
	public LinearLayout getButtonsListView() {
		return buttonsListView;
	}

	public ScrollView getSharingListScrollView() {
		return sharingListScrollView;
	}

	public View getButtonClose() {
		return buttonClose;
	}
}
