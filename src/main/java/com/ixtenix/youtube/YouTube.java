package com.ixtenix.youtube;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.util.ProgressFileEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The YouTube session of the recorder menu: the sign-in state kept in the "prefs" preferences,
 * the running upload and its cancel, and channel subscription.
 */
public class YouTube {
	public boolean uploadCancelled;
	public ProgressFileEntity uploadEntity;

	public void cancelUpload() {
		uploadCancelled = true;
		if (uploadEntity != null) {
			uploadEntity.cancelUpload();
		}
	}

	public static String readResponse(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * First: whether the user must sign in; second: the refresh token to trade for a new access
	 * token when the stored one has expired. A valid access token gives (false, null).
	 */
	public static Pair<Boolean, String> getLoginState(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
		if (prefs.getString("youtubeUsername", null) != null
				&& prefs.getLong("youtubePassword", 0) > System.currentTimeMillis()) {
			return new Pair<Boolean, String>(false, null);
		}
		String refreshToken = prefs.getString("youtubeRefreshToken", null);
		return new Pair<Boolean, String>(refreshToken == null, refreshToken);
	}

	/**
	 * Subscribes the signed-in user to the channel; true when YouTube accepts it.
	 */
	public static boolean subscribe(String channelId, String accessToken) {
		try {
			JSONObject resourceId = new JSONObject().put("kind", "youtube#channel").put("channelId", channelId);
			JSONObject body = new JSONObject().put("snippet", new JSONObject().put("resourceId", resourceId));
			Map<String, String> headers = new TreeMap<String, String>();
			headers.put("Authorization", "Bearer " + accessToken);
			headers.put("Content-Type", "application/json; charset=UTF-8");
			int status = RESTClient.executeRequest(
					FunNetworks.resolveUrl("https://www.googleapis.com/youtube/v3/subscriptions?part=snippet", false),
					body.toString(), false, FunNetworks.getUserAgent(), new StringBuilder(), headers)
					.getStatusLine().getStatusCode();
			return status / 100 == 2;
		} catch (Exception e) {
			return false;
		}
	}
}
