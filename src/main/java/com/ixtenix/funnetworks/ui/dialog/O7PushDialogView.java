package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

/**
 * The push opt-in dialog's content: an alert view that can also show the reward for opting in.
 */
public class O7PushDialogView extends O7AlertDialogView {

	public O7PushDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPushRewardAmountAndIcon(int amount, int iconResId) {
		TextView reward = (TextView) findViewById(R.id.o7DialogPushTextReward);
		reward.setText("+" + amount);
		reward.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		reward.setVisibility(View.VISIBLE);
	}
}
