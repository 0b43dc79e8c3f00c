/*
 * Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): the log-in button. A click
 * opens no session; it tells the user that signing in is not available.
 */
package com.facebook.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.Toast;

public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
	}

	@Override
	public boolean performClick() {
		Toast.makeText(getContext(), "Facebook sign-in is not available", Toast.LENGTH_SHORT).show();
		return true;
	}
}
