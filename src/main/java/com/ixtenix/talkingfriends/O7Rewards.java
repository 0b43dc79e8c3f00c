/*
 * Checks a server for pending rewards and reports them as spent. checkRewards continues only when
 * the cached "jsonResponse" has checkReward set. It then fetches a comma-separated list of reward
 * ids on a shared background thread, hands each id to the main activity on the UI thread, and
 * queues a spend request for the same ids. Each request URL carries sorted parameters plus a SHA-1
 * signature over them.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.util.Util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class O7Rewards {
	
	/**
	 * One thread, started in the static block, serves every instance, so posted tasks run one at a
	 * time in order.
	 */
	private static final HandlerThread workerThread = new HandlerThread("O7Rewards");

	private static Handler handler;
	
	private MainProxy proxy;
	
	private static class GridResponse implements NonObfuscatable {
		public boolean checkReward;
	}
	
	static {
		workerThread.start();
		handler = new Handler(workerThread.getLooper());
	}
	
	O7Rewards(MainProxy proxy) {
		this.proxy = proxy;
	}
		
	private String buildUrl(final String service, final String packIds) {
		Uri.Builder b = new Uri.Builder();
		
		b.scheme("http");
		b.authority(FunNetworks.getHostName((Context) proxy));
		b.path("/rest/talkingFriends/v1/reward/o7/" + service);
		// TreeMap sorts the keys, so the signed string follows key order, for example
		// "app=x&provider=o7&ts=1&udid=u&" followed by the fixed string. "provider" is signed but
		// not sent.
		Map<String, String> p = new TreeMap<String, String>();
		p.put("udid", Util.getDeviceInfo(proxy, false));
		p.put("app", "" + proxy.getPackageName());
		p.put("provider", "o7");
		p.put("ts", "" + System.currentTimeMillis());
		if (packIds != null) p.put("packIds", packIds);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> i : p.entrySet()) {
			sb.append(i.getKey()).append("=").append(i.getValue()).append("&");
			if (!i.getKey().equals("provider"))
				b.appendQueryParameter(i.getKey(), i.getValue());
		}
		sb.append("YOUR_SIGNING_SALT");
		try {
			MessageDigest d = MessageDigest.getInstance("SHA1");
			d.update(sb.toString().getBytes());
			b.appendQueryParameter("s", Util.toHexString(d.digest()));
		} catch (NoSuchAlgorithmException e) {
			// the request is then sent without a signature
		}
		String url = FunNetworks.resolveUrl(b.build().toString(), false);
		return url;
	}
	
	/**
	 * Returns the body only for status 200 with an entity. Other statuses and IOExceptions give
	 * null. Each call creates its own client and shuts it down.
	 */
	private static String fetchUrl(String url) {
		HttpGet httpGet = new HttpGet(url);
		String s = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					try {
						s = EntityUtils.toString(httpEntity);
					} finally {
						httpEntity.consumeContent();
					}
				}
			}
		} catch (IOException e) {
			// a failed request yields null
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return s;
	}
	
	final synchronized void checkRewards() {
		try {
			GridResponse gr = com.ixtenix.funnetworks.util.Util.readJson(proxy, "jsonResponse", GridResponse.class);
			// A missing cache counts as checkReward false.
			if (gr == null)
				gr = new GridResponse();
			if (!gr.checkReward) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		handler.post(new Runnable() {
			@Override public void run() {
				String s = fetchUrl(buildUrl("get-reward", null));
				if (s == null)
					return;
				s = s.trim();
				if (s.length() == 0)
					return;
				final String[] ss = s.split(",");
				// A body of only commas, such as ",,", splits to zero elements.
				if (ss.length == 0)
					return;
				TalkingFriendsApplication.getMainActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						// The bubble is hidden while each id is passed to gotO7Reward and shown
						// again afterwards.
						TalkingFriendsApplication.getMainActivity().toggleBubble(false);
						for (String i : ss) {
							TalkingFriendsApplication.getMainActivity().gotO7Reward(i);
						}
						TalkingFriendsApplication.getMainActivity().toggleBubble(true);
					}
				});
				// Queued on the worker without waiting for the UI task to run.
				spendRewards(ss);
			}
		});
	}
	
	private synchronized void spendRewards(final String[] rewardIds) {
		handler.post(new Runnable() {
			@Override public void run() {
				if ((rewardIds) == null || (rewardIds.length == 0))
					return;
				StringBuilder sb = new StringBuilder();
				for (String i : rewardIds)
					sb.append(i).append(",");
				// Drops the trailing comma, so ["a","b"] becomes "a,b"; the length check above
				// keeps this from going negative.
				sb.setLength(sb.length() - 1);
				fetchUrl(buildUrl("spend-reward", sb.toString()));
			}
		});
	}
}
