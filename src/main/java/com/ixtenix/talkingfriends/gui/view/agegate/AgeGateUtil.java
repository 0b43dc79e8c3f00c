package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The age gate's answer. Once the user has given a birth year, "ageScreenOldEnough" in the app
 * preferences holds whether they are old enough, and every check returns that. Until then the
 * gate asks only when ageCheckDebug is ONCE (debug settings or a debug-mode newsletter answer).
 */
public class AgeGateUtil {

	public enum AgeCheckResult {
		IS_OLD_ENOUGH, NOT_OLD_ENOUGH, ASK_FOR_AGE, DONT_ASK_FOR_AGE
	}

	public enum AgeCheckDebug {
		ONCE, SET_BY_GRID
	}

	/** Users younger than this are not old enough. */
	public static final int MINIMUM_AGE = 13;
	static final String KEY_OLD_ENOUGH = "ageScreenOldEnough";

	public static AgeCheckDebug ageCheckDebug = AgeCheckDebug.SET_BY_GRID;

	/**
	 * Reads the state without changing it.
	 */
	public static AgeCheckResult getAgeCheckResult(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains(KEY_OLD_ENOUGH)) {
			return prefs.getBoolean(KEY_OLD_ENOUGH, false) ? AgeCheckResult.IS_OLD_ENOUGH : AgeCheckResult.NOT_OLD_ENOUGH;
		}
		return ageCheckDebug == AgeCheckDebug.ONCE ? AgeCheckResult.ASK_FOR_AGE : AgeCheckResult.DONT_ASK_FOR_AGE;
	}

	/**
	 * Like getAgeCheckResult, but an ASK_FOR_AGE answer uses up the ONCE override.
	 */
	public static AgeCheckResult checkAge(Context context) {
		AgeCheckResult result = getAgeCheckResult(context);
		if (result == AgeCheckResult.ASK_FOR_AGE) {
			ageCheckDebug = AgeCheckDebug.SET_BY_GRID;
		}
		return result;
	}

	/**
	 * Stores the answer for a birth year and returns it.
	 */
	static AgeCheckResult storeBirthYear(Context context, int birthYear) {
		boolean oldEnough = Calendar.getInstance().get(Calendar.YEAR) - birthYear >= MINIMUM_AGE;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_OLD_ENOUGH, oldEnough).commit();
		return oldEnough ? AgeCheckResult.IS_OLD_ENOUGH : AgeCheckResult.NOT_OLD_ENOUGH;
	}
}
