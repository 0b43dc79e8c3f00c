/*
 * Builds the untitled one-button "no internet connection" dialog; OK and Back go to the given
 * callback.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;

public class NoInternetConnectionDialogManager {

	public static Dialog createNoInternetDialog(MainProxy mainProxy, SimpleOkDialogCallback callback) {
		return CommonOkDialogFactory.createOkDialog(mainProxy, -1, R.string.no_internet_connection, callback);
	}
}
