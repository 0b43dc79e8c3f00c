/*
 * Drives a preview panel that shows a character's name with one of four control states: a buy
 * button with the in-app price, a download button, a determinate progress bar labelled as
 * downloading or extracting, or an indeterminate "waiting for download" bar. The child views are
 * looked up once in init, which runs from onFinishInflate, and every show method depends on those
 * fields. Each show method sets the name text and hides the controls its state does not use, so
 * callers can switch between states in any order.
 */
package com.ixtenix.tomformessenger.scene;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.gui.O7ProgressBar;
import com.ixtenix.tomformessenger.gamelogic.character.AddOnCharacterInfo;
import com.ixtenix.tomformessenger.gamelogic.character.CharacterInfo;
import com.ixtenix.tomformessengerfree.R;

public class CharacterBuyPreviewView extends RelativeLayout {

	/**
	 * These views are bound in init and stay null until it has run.
	 */
	private TextView characterText;
	
	private Button buyButton;
	private Button downloadButton;
	private O7ProgressBar progressBar;
	
	public CharacterBuyPreviewView(Context context) {
		super(context);
	}
	
	public CharacterBuyPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CharacterBuyPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Child views exist only after inflation finishes, so the lookups happen here rather than in
	 * the constructors.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		init();
	}

	/**
	 * The progress bar is given its three drawables and starts in indeterminate mode, so it looks
	 * the same as the waiting state until it is switched to a percentage.
	 */
	public void init() {
		characterText = (TextView) this.findViewById(R.id.characterBuyText);
    	buyButton = (Button) this.findViewById(R.id.characterBuyButtonBuy);
    	downloadButton = (Button) this.findViewById(R.id.characterBuyButtonDownload);
    	progressBar = (O7ProgressBar) this.findViewById(R.id.characterBuyProgressBar);
    	progressBar.init(getResources(), R.drawable.progress_bar1_layer1, R.drawable.progress_bar1_layer2, R.drawable.progress_bar1_mask);
		progressBar.showIndeterminateProgressBar();
	}
	
	/**
	 * The cast requires an AddOnCharacterInfo, because the price shown comes from its add-on's
	 * in-app price, formatted through the buy_for string. The progress bar is hidden because only
	 * the buy button applies in this state.
	 */
	public void showBuyButtonView(CharacterInfo newCharacter, OnClickListener listener) {
		characterText.setText(newCharacter.getName());
		buyButton.setOnClickListener(listener);
		AddOnCharacterInfo addonChar = (AddOnCharacterInfo)newCharacter;
		String price = addonChar.addOn.getIapPrice();
		buyButton.setVisibility(View.VISIBLE);
		buyButton.setText(getResources().getString(R.string.buy_for, price));
		
		downloadButton.setVisibility(View.GONE);
		
		progressBar.hideView();
	}
	
	/**
	 * Unlike showBuyButtonView, this sets no button text; only the listener and visibility change.
	 */
	public void showDownloadButtonView(CharacterInfo newCharacter, OnClickListener listener) {
		characterText.setText(newCharacter.getName());
		downloadButton.setOnClickListener(listener);
		
		buyButton.setVisibility(View.GONE);
		
		downloadButton.setVisibility(View.VISIBLE);
		
		progressBar.hideView();
	}
	
	/**
	 * The percentage is set before the bar is shown, and unpack picks the label. For example,
	 * (character, 40, true) shows 40% with the extracting text, while unpack false shows the
	 * downloading text.
	 */
	public void showProgressBarView(CharacterInfo newCharacter, int percentage, boolean unpack) {
		setProgress(percentage);
    	if (!unpack) {
    		progressBar.setProgressText(com.ixtenix.talkingfriends.R.string.downloading);
    	} else {
    		progressBar.setProgressText(com.ixtenix.talkingfriends.R.string.extracting);
    	}
		characterText.setText(newCharacter.getName());
		
		buyButton.setVisibility(View.GONE);
		
		downloadButton.setVisibility(View.GONE);
		
		progressBar.showProgressBar();
		progressBar.showView();
	}
	
	/**
	 * Switches the bar back to indeterminate mode because no percentage is known yet.
	 */
	public void showWaitingForDownload(CharacterInfo newCharacter) {
		characterText.setText(newCharacter.getName());
		
		buyButton.setVisibility(View.GONE);
		
		downloadButton.setVisibility(View.GONE);
		
		progressBar.setProgressText(com.ixtenix.talkingfriends.R.string.waiting_for_download);
		progressBar.showIndeterminateProgressBar();
		progressBar.showView();
	}
	
	private void setProgress(int progress) {
		progressBar.setPercentage(progress);
	}

}
