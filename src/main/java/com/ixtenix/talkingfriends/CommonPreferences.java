/*
 * Builds a settings screen from a common and a debug preference resource, then adjusts it. The
 * push-notification entry is dropped when unavailable, and the debug provider lists are filled
 * with their choices. An intent extra can open the daily-reminder time dialog straight away.
 * Clicks on keyed entries run side effects and stage edits to the app and global preference
 * stores. While resumed, the screen listens for changes and copies the age-gate and grid-interval
 * values into static fields through updateOtherSettings. On pause it stops listening,
 * re-initialises offers if the offer provider changed, and has the main activity set up clips
 * again.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.offers.Offers;

import java.util.prefs.Preferences;

public class CommonPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = Preferences.class.getName();
	/**
	 * Set by the offer-provider list's change listener and cleared in onPause, so Offers.init runs
	 * at most once per pause however many times the provider changed.
	 */
	boolean offersChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The common resource goes first, so its categories come before the debug ones in the list
		// positions that getPreferenceIndex counts.
		addPreferencesCommon();

		addPreferencesDebug();
		// Both init steps look preferences up by key, so they must run after both resources are
		// loaded.
		initPreferencesCommon();
		initPreferencesDebug();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so change callbacks arrive only while this screen
		// is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		TalkingFriendsApplication.startUsageTimer();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
            this);
        
        TalkingFriendsApplication.stopUsageTimer();
        
        // The flag is cleared before reinitialising, so a later pause reinitialises only after a
        // new change.
        if (offersChanged) {
        	offersChanged = false;
        	Offers.init(getApplicationContext());
        }
        
    	// Runs on every pause, whether or not any setting changed.
    	TalkingFriendsApplication.getMainActivity().setupClips();
    }

    /**
     * Dispatches on the clicked preference's key. For check boxes, isChecked() gives the state
     * after the click. Returns true for every click, including keyless ones.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String key = preference.getKey();
        
        if (key != null) {
        	// Both editors are opened up front and committed once after the branch chain, so each
        	// branch only stages removals or puts.
        	SharedPreferences.Editor editorSharedPreferencesApp = Util.getAppPreferences(this).edit();
        	SharedPreferences.Editor editorSharedPreferencesGlobal = Util.getGlobalPreferences(this).edit();
        	
	        if (key.equals("clearData")) {
	        	// log out on a background thread
	        	new Thread() {
	        		@Override
	        		public void run() {
	        			try {
	        				TalkingFriendsApplication.getFacebookLogout().logout(CommonPreferences.this);
	        			} catch (Exception e) {
	        				// a failed logout is ignored
	        			}				        			
	        		}
	        	}.start();
	        	
	        	// clean up YouTube
	        	editorSharedPreferencesGlobal.remove("youtubeUsername");
	        	// These removals take effect only at the commit after the branch chain.
	        	editorSharedPreferencesGlobal.remove("youtubePassword");
	        	
				Toast.makeText(this, getResources().getString(R.string.clear_toast), Toast.LENGTH_SHORT).show();	        	
	        } else if(key.equals("notifications")) {
	        	// Checked means the user has just turned notifications on, so the app registers
	        	// for push and logs the subscription.
	        	if(((CheckBoxPreference)preference).isChecked()) {
	        		PushHandler.register(getApplicationContext());
	        		Analytics.logEvent("PushNotifications", new Object[] {"subscribed", "yes"});
	        	} else {
	        		PushHandler.unregister(getApplicationContext());
	        		Analytics.logEvent("PushNotifications", new Object[] {"subscribed", "no"});
	        	}
	        } else if (key.equals("devBackend")) {
	        	if (((CheckBoxPreference)preference).isChecked()) {
	        		try {
	        			// The file's existence is the development-backend flag, which
	        			// initPreferencesDebug reads back with exists(). A failed creation is
	        			// ignored.
	        			FunNetworks.getDevelFile().createNewFile();
	        		} catch (Exception e) {
	        			
	        		}
	        	} else {
	        		FunNetworks.getDevelFile().delete();
	        	}
	        } else if (key.equals("localizationTesting")) {
	        	if (((CheckBoxPreference)preference).isChecked()) {
	        		// Copies the check-box state into the global preferences under the same key.
	        		editorSharedPreferencesGlobal.putBoolean("localizationTesting", true);
	        	} else {
	        		editorSharedPreferencesGlobal.putBoolean("localizationTesting", false);
	        	}
	        } else if (key.equals("superstarMode")) {
	        	TalkingFriendsApplication.setSuperStarMode(((CheckBoxPreference)preference).isChecked()); 
	        } else if (key.equals("consume")) { 
				TalkingFriendsApplication.getMainActivity().getPurchaseManager().consumeDebug();
	        } else if (key.equals("ageGateCheckClear")) {
				editorSharedPreferencesApp.remove("ageScreenOldEnough");
				Toast.makeText(this, "Age gate setting removed.", Toast.LENGTH_SHORT).show();	        	
	        } else if (key.equals("gridCheckIntervalMillisDebug")) {
	        	EditTextPreference etp = (EditTextPreference)preference;
	        	// The text is set to the current interval in seconds, so 60000 ms shows as "60".
	        	// updateOtherSettings multiplies it back by 1000.
	        	etp.setText(""+(GridManager.GRID_CHECK_INTERVAL/1000L));
	        }

        	// commit() writes synchronously on the UI thread; the global store is committed right
        	// after.
        	editorSharedPreferencesApp.commit();
        	editorSharedPreferencesGlobal.commit();
        } 
        
        return true;
    }
    
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for keys not on this screen, and instanceof is false for null,
        // so those keys skip the summary update.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The summary shows the label of the entry that was just stored.
            pref.setSummary(listPref.getEntry());
        }
        
        // Any change, whatever its key, re-applies the derived static settings.
        updateOtherSettings(getApplicationContext());
	}
	
	/**
	 * Static so it can run from any Context. It reads the app preferences and writes two static
	 * fields.
	 */
	public static void updateOtherSettings(Context c) {
		SharedPreferences sharedPreferencesApp = Util.getAppPreferences(c);
		Util.getGlobalPreferences(c);

        // age gate
        AgeGateUtil.ageCheckDebug = sharedPreferencesApp.getBoolean("ageGateCheck", false) ? 
        		AgeGateUtil.AgeCheckDebug.ONCE : AgeGateUtil.AgeCheckDebug.SET_BY_GRID;

		// update grid check interval
		try {
			// The stored value is in seconds, and the default is the current interval, so a
			// missing key leaves it unchanged; "30" becomes 30000 ms. Non-numeric text throws and
			// is caught, keeping the old interval. A very large number wraps when multiplied.
			GridManager.GRID_CHECK_INTERVAL = Long.parseLong(sharedPreferencesApp.getString("gridCheckIntervalMillisDebug", ""+(GridManager.GRID_CHECK_INTERVAL/1000L)))*1000L;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	public void addPreferencesCommon() {
        addPreferencesFromResource(R.xml.preferences_common);
	}
	
	public void addPreferencesDebug() {
        addPreferencesFromResource(R.xml.preferences_debug);
	}

	public void initPreferencesCommon() {
		// The notifications box and its category are removed if push is disabled in settings, the
		// SDK is below 8, or the private "prefs" file lacks "pnp". Both keys must exist in the
		// resource, or the casts and removals throw.
		if (!TalkingFriendsApplication.getSettings().arePushNotificationsEnabled() || Build.VERSION.SDK_INT < 8 ||
				!getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("pnp")) {
	        CheckBoxPreference notificationsCheckBox = (CheckBoxPreference)findPreference("notifications");
	        PreferenceCategory notificationsCategory = (PreferenceCategory)findPreference("notifications_category");
			// The box is taken out of its category before the category is taken off the screen.
			notificationsCategory.removePreference(notificationsCheckBox);
			getPreferenceScreen().removePreference(notificationsCategory);
		}

		// open time picker if needed
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("openTimePicker", false)) {
				final CheckBoxPreference dailyReminder = (CheckBoxPreference)findPreference("dailyReminder");
				if (!dailyReminder.isChecked()) {
					// Taps the reminder check box by its flat list position to turn it on. The
					// null views leave only the position to locate the row.
					getPreferenceScreen().onItemClick(null, null, getPreferenceIndex("dailyReminder"), 0);	
				}

				// after time select, close preferences
				TimePreference dailyReminderTime = (TimePreference)findPreference("dailyReminderTime");
				// Closing the time dialog finishes the activity. On cancel, a checked reminder is
				// tapped again to turn it off, even if it was already on before the screen opened.
				dailyReminderTime.setOnDialogClosed(new TimePreference.OnDialogClosedInterface() {
					@Override
					public void onDialogClosed(boolean positiveResult) {
						if (!positiveResult && dailyReminder.isChecked()) {
							getPreferenceScreen().onItemClick(null, null, getPreferenceIndex("dailyReminder"), 0);
						}
						finish();
					}
				});

				// Opens the time dialog by tapping its row position.
				getPreferenceScreen().onItemClick(null, null, getPreferenceIndex("dailyReminderTime"), 0);
			}
		}
	}

	public void initPreferencesDebug() {
		// Each debug lookup is null-checked, since findPreference returns null for keys the loaded
		// resources lack.
		CheckBoxPreference devBackendCheckBox = (CheckBoxPreference)findPreference("devBackend");
		if (devBackendCheckBox != null) {
        	// The box mirrors the marker file, not a stored value.
        	devBackendCheckBox.setChecked(FunNetworks.getDevelFile().exists());
		}

		Preference debugInfoPreference = findPreference("debugInfo");
		if (debugInfoPreference != null) {
			debugInfoPreference.setSummary("Is AdManager being used: false\n" +
					FunNetworks.getDebugInfo(this) + "\n" +
					debugInfoPreference.getSummary());
		}
		
		ListPreference offerProvidersManualList = (ListPreference)findPreference("offerProvidersManualList");
		if (offerProvidersManualList != null) {
			// Entries and values are the same array, so the stored value is the provider name
			// itself.
			offerProvidersManualList.setEntries(Offers.PROVIDER_NAMES);
			offerProvidersManualList.setEntryValues(Offers.PROVIDER_NAMES);

			// getEntry is null when nothing is stored or the stored value is not in the array.
			// Index 0 then picks the first name, which requires a non-empty array.
			if (offerProvidersManualList.getEntry() == null) {
				offerProvidersManualList.setValueIndex(0); // default value, if not already set by manual list
			}
			offerProvidersManualList.setSummary(offerProvidersManualList.getEntry());
			
			offerProvidersManualList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only the offer list records changes; onPause acts on the flag.
					offersChanged = true;
					return true;
				}
			});
		}
		
		ListPreference bannerProvidersManualList = (ListPreference)findPreference("bannerProvidersManualList");
		if (bannerProvidersManualList != null) {
			bannerProvidersManualList.setEntries(AdManager.availableProviders);
			bannerProvidersManualList.setEntryValues(AdManager.availableProviders);

			if (bannerProvidersManualList.getEntry() == null) {
				bannerProvidersManualList.setValueIndex(0); // default value, if not already set by manual list
			}
			bannerProvidersManualList.setSummary(bannerProvidersManualList.getEntry());
			
			// Accepts every value with no side effect, so the new value is stored as usual.
			bannerProvidersManualList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					return true;
				}
			});
		}

		ListPreference interstitialProvidersManualList = (ListPreference)findPreference("interstitialProvidersManualList");
		if (interstitialProvidersManualList != null) {
			// Needs the main activity to exist; its interstitial supplies the provider names.
			Interstitial interstitial = TalkingFriendsApplication.getMainActivity().getInterstitial();
	
			interstitialProvidersManualList.setEntries(interstitial.getAvailableProviders());
			interstitialProvidersManualList.setEntryValues(interstitial.getAvailableProviders());
			
			if (interstitialProvidersManualList.getEntry() == null) {
				interstitialProvidersManualList.setValueIndex(0); // default value, if not already set by manual list
			} 
	
			interstitialProvidersManualList.setSummary(interstitialProvidersManualList.getEntry());
			
			interstitialProvidersManualList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					return true;
				}
			});
		}
		
		ListPreference clipProvidersManualList = (ListPreference)findPreference("clipProvidersManualList");
		if (clipProvidersManualList != null) { 
			clipProvidersManualList.setEntries(ClipManager.getClipTitles());
			clipProvidersManualList.setEntryValues(ClipManager.getClipTitles());
			
			if (clipProvidersManualList.getEntry() == null) {
				clipProvidersManualList.setValueIndex(0); // default value, if not already set by manual list
			}
			
			clipProvidersManualList.setSummary(clipProvidersManualList.getEntry());
			
			clipProvidersManualList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					return true;
				}
			});			
		}
	}

	/**
	 * Finds a preference's flat list position, where each category header takes one slot before
	 * its children. With categories [a,b] and [c], a is at 1, b at 2 and c at 4. An unknown key
	 * gives 0, the first header's position. Every top-level item must be a PreferenceCategory, and
	 * every child must have a key.
	 */
	private int getPreferenceIndex(String preferenceKey) {
		String preferenceTitle = "";
		
		PreferenceScreen prefs = getPreferenceScreen();
		
		int counter = 0;
		for (int i = 0; i < prefs.getPreferenceCount(); i++) {
			PreferenceCategory preferenceCategory = ((PreferenceCategory)prefs.getPreference(i));
			
	        // the category header takes a list position too
	        counter++;
			for (int k = 0; k < preferenceCategory.getPreferenceCount(); k++) {
				preferenceTitle = preferenceCategory.getPreference(k).getKey();
				if (preferenceTitle.contentEquals(preferenceKey)) {
					return counter;
				}
				counter++;
			}
		}
		
		return 0;
	}
	
}
