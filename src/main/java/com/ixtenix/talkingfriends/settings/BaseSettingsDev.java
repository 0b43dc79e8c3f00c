/*
 * A development settings variant whose channel is fixed to "-devel"; the final method keeps
 * subclasses from changing it.
 */
package com.ixtenix.talkingfriends.settings;

public class BaseSettingsDev extends BaseSettings {

	public static final String TAG = BaseSettingsDev.class.getName();

	@Override
	public final String getChannel() {
		return "-devel";
	}

}
