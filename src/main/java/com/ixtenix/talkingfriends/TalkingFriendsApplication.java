package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.facebook.Session;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.animation.Effect;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.settings.BaseSettings;
import com.ixtenix.video.avi.AviData;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The application: holds the main activity, the audio and video output settings, the files a
 * recording is written to and the app-wide modes. Nearly every member is static, since the code
 * reaches it from threads and views that hold no context.
 */
public class TalkingFriendsApplication extends Application
{
	public static int samplingRate = 44100;
	public static int minBufferSize;

	/** Output video size and aspect handed to ffmpeg. */
	public static int screenWidth = 320;
	public static int screenHeight = 480;
	public static String resolutionString = "320x480";

	/** Set when the assets directory is on external storage (the "SD card"). */
	public static boolean sdCardAssets;
	public static boolean packagedAssetsFirst;

	public static String flurryApiKey = "";
	public static String seoKeywords = "talking,messenger,video";
	public static String settingsLinkBase = "http://apps.backend.example/settings?data=";
	public static String settingsDataPrefix = "android:";
	public static String youTubeApiKey = "";
	public static String youTubeClientId = "";
	public static String assetsUrlPrefixFallback = "http://apps.backend.example/assets/";

	private static TalkingFriendsApplication instance;
	private static MainProxy mainActivity;
	private static BaseSettings settings = new BaseSettings();
	private static boolean superStarMode;

	private AviData aviData;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		minBufferSize = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		sdCardAssets = getExternalFilesDir(null) != null;
		superStarMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("superstarMode", false);

		FunNetworks.setPackageName(getPackageName());
		try
		{
			FunNetworks.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		FunNetworks.setUserAgent(getUserAgent());
		FunNetworks.setUseUid(false);
		FunNetworks.setUDID(Util.getDeviceIdentifier(this));
		FunNetworks.setGridURLPrefix("http://apps.backend.example/rest/talkingFriends/v2/Android");
		FunNetworks.setFrontCamera(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	public static TalkingFriendsApplication getInstance()
	{
		return instance;
	}

	public static Context getContext()
	{
		return instance;
	}

	public static MainProxy getMainActivity()
	{
		return mainActivity;
	}

	public static void setMainActivity(MainProxy activity)
	{
		mainActivity = activity;
	}

	public static BaseSettings getSettings()
	{
		return settings;
	}

	public static AssetManager getAppAssets()
	{
		return instance.getAssets();
	}

	/** The frame, under animations/, whose size is the size of every frame (MainProxy.setupImgDim). */
	public static String getAnimationFileName()
	{
		return "tom_nono/00.png";
	}

	/**
	 * Downloaded assets (add-ons, backgrounds) and the files written at run time; on external
	 * storage when there is one.
	 */
	public static File getAssetsDirectoryForContext(Context context)
	{
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	public static File getAssetsDirectory()
	{
		return getAssetsDirectoryForContext(instance);
	}

	/** The application's data directory, ending in "/". */
	public static String getDataDirectoryPath()
	{
		return instance.getApplicationInfo().dataDir + "/";
	}

	public static SurfaceView getSurface()
	{
		return (SurfaceView) mainActivity.findViewById(R.id.surface);
	}

	public static ImageView getBackgroundView()
	{
		return (ImageView) mainActivity.findViewById(R.id.background);
	}

	public static int getSampleRate()
	{
		return samplingRate;
	}

	public static File getJpgFile()
	{
		return new File(getAssetsDirectory(), "video.jpg");
	}

	public static File getMp3File()
	{
		return new File(getAssetsDirectory(), "video.mp3");
	}

	/** The recording as the recorder writes it, for sending. */
	public static File getVideoFile(boolean isMMS)
	{
		return new File(getAssetsDirectory(), isMMS ? "video.3gp" : "video.mp4");
	}

	public static File getVideoFile()
	{
		return getVideoFile(false);
	}

	/** A copy of the recording kept for playing and uploading. */
	public static File getMovieFile(boolean isMMS)
	{
		return new File(getAssetsDirectory(), isMMS ? "movie.3gp" : "movie.mp4");
	}

	public static File getMovieFile()
	{
		return getMovieFile(false);
	}

	/*
	 * The last recording frame by frame, as AviCreator.renderAvi1 renders it: the frames, the
	 * add-ons over them and the sounds starting at each frame. The recorder keeps no effects and
	 * no sounds that stop or fade at a frame, so those lists stay empty.
	 */
	public static BitmapProxy[] getBitmapProxies()
	{
		Recorder recorder = Engine.getInstance().recorder;
		return Arrays.copyOf(recorder.backgroundFrames, recorder.frameCount);
	}

	public static List<Sound>[] getSoundListsFirst()
	{
		return Engine.getInstance().recorder.frameSounds;
	}

	@SuppressWarnings("unchecked")
	public static List<Sound>[] getSoundListsSecond()
	{
		return new List[Engine.getInstance().recorder.frameCount];
	}

	public static List<Sound>[] getSoundListsThird()
	{
		return getSoundListsSecond();
	}

	public static List<BitmapProxy>[] getBitmapProxyLists()
	{
		return Engine.getInstance().recorder.auxFrames;
	}

	public static Effect[] getEffects()
	{
		return null;
	}

	public void setAviData(AviData aviData)
	{
		this.aviData = aviData;
	}

	public AviData getAviData()
	{
		return aviData;
	}

	private static SharedPreferences getAppPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	public static boolean isChildMode()
	{
		return getAppPreferences().getBoolean("childMode", false);
	}

	public static boolean alwaysShowPromoDialogs()
	{
		return getAppPreferences().getBoolean("settings.alwaysShowPromoVideoDialog", false);
	}

	public static boolean isInDebugMode()
	{
		return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isSuperStarMode()
	{
		return superStarMode;
	}

	public static void setSuperStarMode(boolean enabled)
	{
		superStarMode = enabled;
	}

	public static String getAppName()
	{
		return instance.getString(R.string.app_name);
	}

	public static String getUserAgent()
	{
		String version = "";
		try
		{
			version = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
		}
		return getAppName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Moves a value stored under key in the "prefs" preferences into the data store, where
	 * Util.readData/readJson look for it. Does nothing when the preference is absent.
	 */
	public static void prefToData(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String value = prefs.getString(key, null);
		if (value == null)
		{
			return;
		}
		try
		{
			Util.storeData(context, key, value);
			prefs.edit().remove(key).commit();
		}
		catch (Exception e)
		{
		}
	}

	/** The app's usage time runs in the event tracker's session, also while the settings are up. */
	public static void startUsageTimer()
	{
		if (mainActivity != null && mainActivity.eventTracker != null)
		{
			mainActivity.eventTracker.startSession();
		}
	}

	public static void stopUsageTimer()
	{
		if (mainActivity != null && mainActivity.eventTracker != null)
		{
			mainActivity.eventTracker.endSession();
		}
	}

	public interface FacebookLogout
	{
		void logout(Context context);
	}

	/** Closes the Facebook session and forgets its token. */
	public static FacebookLogout getFacebookLogout()
	{
		return new FacebookLogout()
		{
			@Override
			public void logout(Context context)
			{
				Session session = Session.getActiveSession();
				if (session != null)
				{
					session.closeAndClearTokenInformation();
				}
			}
		};
	}

	/** Reports an uploaded video (service, add-ons in it, where it can be watched). */
	public static void videoUploadRegister(Activity activity, String service, String addOnIds, String watchUrl,
			String response)
	{
		Analytics.logEvent("VideoUploaded", "service", service, "addOns", addOnIds, "url", watchUrl);
	}
}
