/*
 * Popup overlay that fires its close action through a UiStateManager when tapped anywhere, and can
 * reveal an inner bubble layout. Both the state manager and the close action are set from outside.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class ChildmodePopupView extends RelativeLayout {

	UiStateManager stateManager;
	UiAction uiActionClose;
	
	private View bubbleLayout;
	


	public ChildmodePopupView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChildmodePopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChildmodePopupView(Context context) {
		super(context);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap with either value unset does nothing, so the popup stays visible until
				// both setters have been called.
				if(stateManager!=null && uiActionClose!=null){
					stateManager.fireAction(uiActionClose);
				}
			}
		});
		
		// bubbleLayout stays null until inflation finishes, so showChildmodeBubble depends on this
		// lookup finding childmodeBubbleLayout.
		bubbleLayout = this.findViewById(R.id.childmodeBubbleLayout);
		
		if(isInEditMode()) {
		}
	}


	public void showChildmodeBubble(){
		bubbleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the whole popup with GONE, which also removes it from layout, not only the bubble.
	 */
	public void hideView(){
		this.setVisibility(View.GONE);
	}
	
	
	
	public UiStateManager getStateManager() {
		return stateManager;
	}

	
	public void setStateManager(UiStateManager stateManager) {
		this.stateManager = stateManager;
	}
	
	
	public UiAction getUiActionClose() {
		return uiActionClose;
	}
	
	public void setUiActionClose(UiAction uiActionClose) {
		this.uiActionClose = uiActionClose;
	}
}
