package com.ixtenix.funnetworks.ui;

/**
 * The answer to a yes/no dialog; onCancel when it was closed without one.
 */
public interface YesNoDialogCallback {

	void onYes();

	void onNo();

	void onCancel();
}
