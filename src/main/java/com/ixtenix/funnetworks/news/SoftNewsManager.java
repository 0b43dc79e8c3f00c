/*
 * Decides whether a full-screen HTML news page may be shown, and preloads it into a web view
 * helper. newSession resets the per-session state and records a first-run timestamp in the "prefs"
 * store. onGamePlayStart must run next, because checkImpression refuses until gameplayStartTs is
 * set. preloadNewsAsync runs loadNews on a background thread, which checks eligibility and
 * resolves the stored index URL. When a container SHA-1 is configured, that step downloads and
 * extracts a zip named by it. The final URL, with extra query parameters, then goes to the web
 * view helper on the UI thread, and most refusals are logged as "no-imp" events through the
 * reporting client.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SoftNewsManager
{
	private static final String logTag = SoftNewsManager.class.getName();
	
	/**
	 * Source of the reporting API used for every logged event; the two-argument constructor
	 * requires the activity itself to implement this interface.
	 */
	public static interface NewsReportingClient
	{
		ReportingAPI getReportingApi();
		void setNewsShownTime(long timestamp);
	}
	
	/**
	 * Parsed from the "jsonResponse" store in resolveIndexUrl; a non-null newsContainerSha1 both
	 * names the zip to fetch (sha1 + ".zip") and is the hash the extracted index.html must match.
	 */
	public static class GridResponse implements NonObfuscatable
	{
		public String newsContainerSha1;
		
		@Override
		public String toString()
		{
			String result = "";
			result += "newsContainerSha1 = " + this.newsContainerSha1;
			return result;
		}
	}
	
	private final Activity activity;
	private final NewsReportingClient reportingClient;
	private final SoftHTMLNewsViewHelper webViewHelper;
	private NewsLoadedCallback newsLoadedCallback;
	/**
	 * Replaced by a fresh not-shown state in every newSession and handed to the web view helper,
	 * so its alreadyShown flag gates both loadNews and checkImpression.
	 */
	private NewsState newsState;
	
	/**
	 * Set to the current time only in the session that found the "newsFreshInstall" key missing;
	 * isEligible uses it to hold news back for the first hour.
	 */
	private long freshInstallTs;
	/**
	 * -1 means onGamePlayStart has not run in this session.
	 */
	private long gameplayStartTs = -1;
	private boolean freshInstall = false;
	
	/**
	 * Cleared in newSession; while true, checkImpression refuses unless ignoreTimeout is set.
	 */
	private boolean timedOut = false;
	
	private boolean gotPushNotification;
	
	/**
	 * Logs "new-instance" and starts a session at once, so reportingClient must already be
	 * non-null here.
	 */
	public SoftNewsManager(Activity activity, NewsReportingClient reportingClient, SoftHTMLNewsViewHelper webViewHelper)
	{
		this.activity = activity;
		this.reportingClient = reportingClient;
		this.webViewHelper = webViewHelper;
		
		this.reportingClient.getReportingApi().logEvent("new-instance");
		newSession();
	}
	
	public SoftNewsManager(Activity activity, SoftHTMLNewsViewHelper webViewHelper)
	{
		// The cast throws ClassCastException if the activity does not implement
		// NewsReportingClient.
		this(activity, (NewsReportingClient)activity, webViewHelper);
	}
	
	public void newSession()
	{
		this.newsState = new NewsState(false);
		this.timedOut = false;
		this.gameplayStartTs = -1;
		freshInstallTs = 0;
		
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Only the key's presence marks an earlier run, not its stored value; commit writes
		// synchronously, so the next newSession sees the key.
		freshInstall = (prefs.contains("newsFreshInstall") == false);
		if(freshInstall)
		{
			freshInstallTs = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("newsFreshInstall", false);
			editor.commit();
		}
		
		if(webViewHelper != null)
		{
			webViewHelper.setNewsState(this.newsState);
		}
		
		this.reportingClient.getReportingApi().logEvent("new-session");
	}
	
	public void onGamePlayStart()
	{
		// Setting this unlocks checkImpression for the session.
		gameplayStartTs = System.currentTimeMillis();
		
		//action
		if(activity.getIntent() != null && activity.getIntent().getExtras() != null
				&& activity.getIntent().getExtras().containsKey("action"))
		{
			final String action = activity.getIntent().getExtras().getString("action");
			final long actionTs = activity.getIntent().getExtras().getLong("actionTs");
			final SharedPreferences prefs = activity.getSharedPreferences("actionDuplicates", Context.MODE_PRIVATE);
			// The action string joined with its timestamp is recorded before the URI is opened, so
			// relaunching with the same intent opens nothing. A missing actionTs reads as 0, so
			// "x" with no timestamp is stored as "x0".
			if(!prefs.contains(action + actionTs))
			{
				prefs.edit().putBoolean(action + actionTs, true).commit();
				ActionUtils.openUri(activity, Uri.parse(action));
			}
		}
	}
	
	public final boolean canShowNews(final boolean timedout)
	{
		// Note: The parameter is ignored
		return checkImpression(false, false, false);	
	}
	
	/**
	 * Checks run in order: gameplay started, not already shown, not timed out, then preloaded
	 * HTML, eligibility and connectivity. For example, requiredConnectivity "wifi" while online on
	 * mobile data logs connectivity-mismatch unless silent, and returns false.
	 */
	public final boolean checkImpression(final boolean ignoreTimeout, final boolean ignoreShown, final boolean silent)
	{
		if(gameplayStartTs == -1)
		{
			reportingClient.getReportingApi().logEvent("no-imp", "reason", "gameplay-start-not-called");
			return false;
		}
		
		// Returns without logging, whatever silent says.
		if(newsState.alreadyShown && !ignoreShown)
		{
			//already shown so don't check other conditions
			return false;
		}
		
		if(timedOut && !ignoreTimeout)
		{
			if(!silent)
			{
				reportingClient.getReportingApi().logEvent("no-imp", "reason", "timeout");
			}
			return false;
		}
		
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Requires both a stored news URL and a web view helper; the preloaded flag is checked
		// next.
		final boolean hasHtmlUrl = prefs.contains("fullScreenNewsHtmlUrl") && webViewHelper != null; 
		if(hasHtmlUrl && webViewHelper.preloaded)
		{

			if(isEligible(prefs))
			{
				final String requiredConnectivity = prefs.getString("requiredConnectivity", "none");
				// Values other than "none", "any" and "wifi" reach the final else branch and are
				// refused.
				boolean connectivityOk = false;//default false for unknown values
				
				
				if(requiredConnectivity.equals("none"))
				{
					connectivityOk = true;
				}
				else 
				{
					final boolean online = Util.isOnline(activity);
					if(requiredConnectivity.equals("any") &&
							online)
					{
						connectivityOk = true;
					}
					else if(requiredConnectivity.equals("wifi") &&
							online && Util.isOnWifi(activity))
					{
						connectivityOk = true;
					}
					else
					{
						new StringBuilder("News required connectivity false; requiredConnectivity=")
							.append(requiredConnectivity)
							.append(", online=")
							.append(online);
						if(!silent)
						{
							reportingClient.getReportingApi().logEvent("no-imp", "reason", "connectivity-mismatch");
						}
					}
				}
				
				
				if(connectivityOk)
				{
					return true;
				}
			}
		}
		return false;
	}
		
	/**
	 * Clears alreadyShown on the state shared with the web view helper, so news can be shown again
	 * this session.
	 */
	public void resetNewsState()
	{
		newsState.setAlreadyShown(false);
	}
	
	/**
	 * Returns an HTTP-style status. It is 200 on success, the server's code for any non-200 reply
	 * with no file written, and 204 when the response has no entity. An IOException gives 500
	 * after the partial file is deleted. IllegalArgumentException and SecurityException are caught
	 * and 200 is returned. The client's connection manager is shut down on every path.
	 */
	public static int downloadFile(String url, File outputFile)
	{
		int responseCode = HttpURLConnection.HTTP_OK;
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet getRequest = new HttpGet(url);
			{
				new StringBuilder("url = ").append(url);
			}

			HttpResponse response = httpClient.execute(getRequest);
			StatusLine statusLine = response.getStatusLine();
			{
				new StringBuilder("statusLine = ").append(statusLine);
			}
			
			if(statusLine.getStatusCode() != HttpURLConnection.HTTP_OK)
			{
				return statusLine.getStatusCode();
			}
			
			HttpEntity entity = response.getEntity();
			if(entity != null)
			{
				try
				{
					{
						new StringBuilder("encoding = ").append(entity.getContentEncoding());
						new StringBuilder("length = ").append(entity.getContentLength());
						new StringBuilder("type = ").append(entity.getContentType());
					}
					
					InputStream input = new BufferedInputStream(entity.getContent());
					try
					{
						OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
						try
						{
							int bytesRead;
							byte[] buffer = new byte[1024 * 16];
							// Copies in 16 KB chunks until read reports end of stream.
							while( (bytesRead = input.read(buffer)) > 0 )
							{
								output.write(buffer, 0, bytesRead);
							}
							
						}
						finally
						{
							output.close();
						}
					}
					finally
					{
						input.close();
					}
				}
				finally
				{
					// consumeContent releases the remaining response content even when the copy
					// throws.
					entity.consumeContent();
				}
			}
			else
			{
				responseCode = HttpURLConnection.HTTP_NO_CONTENT;
			}
		}
		catch(IOException e)
		{
			new StringBuilder()
				.append(e);
			outputFile.delete();
			responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		catch(IllegalArgumentException e)
		{
			new StringBuilder()
				.append(e);
		}
		catch(SecurityException e)
		{
			new StringBuilder()
				.append(e);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		
		return responseCode;
	}
	
	/**
	 * Deletes depth-first, because a directory must be empty before delete succeeds; a path that
	 * does not exist is ignored.
	 */
	public static void deltree(File file)
	{
		if(file.exists())
		{
			if(file.isFile())
			{
				file.delete();
			}
			else if(file.isDirectory())
			{
				File[] files = file.listFiles();
				for(File f : files)
				{
					deltree(f);
				}
				file.delete();
			}
		}
	}
	
	/**
	 * Empties the parent folder of the given file but keeps the folder itself; if that parent is a
	 * plain file, it is deleted instead.
	 */
	private static void clearDownloadFolder(File downloadFile)
	{
		File downloadFolder = downloadFile.getParentFile();
		{
			new StringBuilder("download folder = ").append(downloadFolder);
		}
		if(downloadFolder.exists())
		{
			if(downloadFolder.isFile())
			{
				downloadFolder.delete();
			}
			else
			{
				File[] files = downloadFolder.listFiles();
				for(File f : files)
				{
					deltree(f);
				}
			}
		}
	}
	
	/**
	 * Empties the extract folder and keeps it; a missing folder is left alone.
	 */
	private static void clearExtractFolder(File extractFolder)
	{
		{
			new StringBuilder("extract folder = ").append(extractFolder);
		}
		if(extractFolder.exists())
		{
			File[] files = extractFolder.listFiles();
			for(File f : files)
			{
				deltree(f);
			}
		}
	}
	
	/**
	 * Reports the cached container: the zip's name without ".zip" when exactly one zip is in
	 * html/download, as "abc.zip" gives "abc", otherwise "none", including for zero or several
	 * zips.
	 */
	public static String getDownloadedSha1(Activity activity)
	{
		String result = "none";
		
		File downloadFolder = new File(Util.getDataDir(activity), "html/download");
		if(downloadFolder.exists() && !downloadFolder.isFile())
		{
			File[] files = downloadFolder.listFiles(new FilenameFilter()
			{
				@Override
				public final boolean accept(File dir, String filename)
				{
					return filename.endsWith(".zip");
				}
			});
			if(files != null && files.length == 1)
			{
				result = files[0].getName().replace(".zip", "");
			}
		}
		
		return result;
	}
	
	/**
	 * Rewrites only URLs containing "/index.html"; any failure returns the URL as given. A missing
	 * zip is fetched after old downloads and extractions are cleared. The zip is then extracted on
	 * every call, and a matching index.html hash turns the result into a local file URL.
	 */
	private String resolveIndexUrl(String url)
	{
		if(url.contains("/index.html"))
		{
			GridResponse gridResponse = null;
			try
			{
				// A read failure counts as no response, so no sha1 is known and the URL passes
				// through.
				gridResponse = Util.readJson(activity, "jsonResponse", GridResponse.class); 
			}
			catch(IOException e)
			{
				// do nothing
			}
			if(gridResponse == null)
			{
				gridResponse = new GridResponse();
			}
			
			new StringBuilder("gridResponse = ").append(gridResponse);
			if(gridResponse.newsContainerSha1 != null)
			{
				File zipFolder = new File(Util.getDataDir(activity), "html/download");
				zipFolder.mkdirs();
				File extractFolder = new File(Util.getDataDir(activity), "html/extract");
				extractFolder.mkdirs();
				
				String zipName = gridResponse.newsContainerSha1 + ".zip";
				
				File zipFile = new File(zipFolder, zipName);
				if(!zipFile.exists())
				{
					clearDownloadFolder(zipFile);
					clearExtractFolder(extractFolder);
					
					boolean success = false;
					final long start = System.currentTimeMillis();
					try
					{
						StringBuilder sb = new StringBuilder();
						int index = url.indexOf("index.html");
						sb.append(index == -1 ? url : url.substring(0, index));
						sb.append(zipName);
						downloadFile(sb.toString(), zipFile);
						// Success is judged by the file existing, not by the status downloadFile
						// returns.
						success = zipFile.exists();
					}
					finally
					{
						final long duration = System.currentTimeMillis() - start;
						if(zipFile.exists())
						{
							reportingClient.getReportingApi().logEvent("zip-load", "duration", "" + duration);
						}
						else
						{
							reportingClient.getReportingApi().logEvent("zip-load-error", "duration", "" + duration);
						}
					}
					
					if(!success)
					{
						return url;
					}
				}
				
				// extract
				try
				{
					// One digest is fed only the bytes of the entry named exactly "index.html",
					// and digest() is taken when that entry ends.
					MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

					ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile));
					try
					{
					ZipEntry entry = zipInput.getNextEntry();
					while(entry != null)
					{
						String name = entry.getName();
						boolean isIndex = "index.html".equals(name);
						
						File entryFile = new File(extractFolder, name);
						String extractPath = extractFolder.getCanonicalPath() + File.separator;
						// The canonical-path test rejects entries such as "../x" that resolve
						// outside the extract folder. The trailing separator stops a sibling
						// folder whose name shares the prefix from passing.
						if(!entryFile.getCanonicalPath().startsWith(extractPath))
						{
							throw new IOException("Zip entry is outside of the extract folder: " + name);
						}
						// Directory entries only create folders and carry no data to hash or
						// write.
						if(entry.isDirectory())
						{
							entryFile.mkdirs();
							entry = zipInput.getNextEntry();
							continue;
						}
						File entryFolder = new File(entryFile.getParent());
						entryFolder.mkdirs();
						
						FileOutputStream output = new FileOutputStream(entryFile);
						try
						{
							int bytesRead;
							byte[] buffer = new byte[1024 * 16];
							while((bytesRead = zipInput.read(buffer)) > 0)
							{
								output.write(buffer, 0, bytesRead);
								if(isIndex)
								{
									messageDigest.update(buffer, 0, bytesRead);
								}
							}
							
							if(isIndex)
							{
								String hash = Util.toHexString(messageDigest.digest());
								{
									new StringBuilder("hash = ").append(hash);
									new StringBuilder("sha1 = ").append(gridResponse.newsContainerSha1);
								}
								// Hex case is ignored. A mismatch goes to the IOException handler,
								// which logs unzip-error and returns the URL unchanged; files
								// already written stay in the extract folder.
								if(!hash.equalsIgnoreCase(gridResponse.newsContainerSha1))
								{
									throw new IOException("index.html does not match the expected hash");
								}
							}
						}
						finally
						{
							output.close();
						}
						
						entry = zipInput.getNextEntry();
					}
					zipInput.closeEntry();
					}
					finally
					{
						zipInput.close();
					}
					
					File index = new File(extractFolder, "index.html");
					final int i = url.indexOf('?');
					url = "file://" + index + url.substring(i);
				}
				catch(NoSuchAlgorithmException e)
				{
					new StringBuilder()
						.append(e);
				}
				catch(IOException e)
				{
					reportingClient.getReportingApi().logEvent("unzip-error");
					new StringBuilder()
						.append(e);
				}
			}
		}
		
		return url;
	}
	
	/**
	 * Must be called on the UI thread, while loadNews itself rejects the UI thread, hence the new
	 * thread.
	 */
	public void preloadNewsAsync()
	{
		Util.ensureUiThread();
		new Thread()
		{
			@Override
			public void run()
			{
				loadNews();
			}
		}.start();
	}
	
	/**
	 * Synchronized, so overlapping preloads on one manager run one at a time. It returns true once
	 * the URL is handed off, not once the page has loaded.
	 */
	private synchronized boolean loadNews()
	{
		Util.ensureNotUiThread();
		
		// No log is written for this case or for the offline case below, unlike isEligible's
		// refusals.
		if(newsState.alreadyShown)
		{
			return false;
		}
		
		
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if(!isEligible(prefs))
		{
			//already installed, already shown, first start, no grid data or older than 6 days
			return false;
		}
		
		final boolean hasHtmlUrl = prefs.contains("fullScreenNewsHtmlUrl") && webViewHelper != null; 
		if(!hasHtmlUrl)
		{
			//no url or no webView
			return false;			
		}
		
		if(!Util.isOnline(activity))
		{
			return false;
		}
		
		
		if(newsLoadedCallback != null)
		{
			// The callback hears of the start before the possibly slow zip download in
			// resolveIndexUrl.
			newsLoadedCallback.loadingStarted();
		}
		
		final String indexUrl = prefs.getString("fullScreenNewsHtmlUrl", null);
		if(indexUrl != null)
		{
			// Resolved on this background thread because resolveIndexUrl may download and unzip.
			final String resolvedUrl = resolveIndexUrl(FunNetworks.resolveUrl(indexUrl, false));
			// The load is queued on the reporting API's log handler, then posted to the UI thread,
			// where ensureUiThread below requires it to run.
			reportingClient.getReportingApi().runOnLogHandler(new Runnable()
			{
				@Override
				public void run()
				{	
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							StringBuilder sb = new StringBuilder(resolvedUrl);
							long newsDownloaded = prefs.getLong("newsDownloaded", 0);
							// Parameters are joined with "&" only, so they extend the query string
							// already carried by the resolved URL.
							sb.append("&rp=").append(gotPushNotification)
								.append("&jb=")
								.append((new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists())
								.append("&cwifi=").append(Util.isOnWifi(activity))
								.append("&crpx=").append(FunNetworks.isApps2((Context) activity))
								.append("&appStartTs=").append(reportingClient.getReportingApi().appStartTs)
								.append("&sessions=");
							ReportingAPI reportingApi = reportingClient.getReportingApi();
							Util.ensureUiThread();
							sb.append(reportingApi.sessionCounter.getSessionCount(reportingApi.reportingConfig.newsReportingId))
								.append("&cacheDuration=")
								.append(newsDownloaded == 0 ? -1L : System.currentTimeMillis() - newsDownloaded);
							// reportingUrl is appended only when non-empty.
							if(!reportingClient.getReportingApi().getReportingUrl().equals(""))
							{
								sb.append("&reportingUrl=").append(reportingClient.getReportingApi().getReportingUrl());
							}
							
							String url = sb.toString();
							{
								new StringBuilder("url = ").append(url);
							}
							webViewHelper.loadUrl(url, prefs.getString("appId", ""), newsLoadedCallback);
						}
					});
				}
			});
			return true;
		}

		return false;
	}
	
	/**
	 * Refuses, in order: news disabled, target app installed, "shown" set, first hour after a
	 * fresh install, no download timestamp, and data older than six days. For example, data stored
	 * seven days ago gives 604800000 > 518400000 and logs too-old.
	 */
	private boolean isEligible(final SharedPreferences prefs)
	{
		if(GridManager.isNewsDisabled())
		{
			return false;
		}
		else
		{
			final String appId = prefs.getString("appId", "");

			if(Util.isAppInstalled(activity, appId))
			{
				new StringBuilder("App is already installed; appId=").append(appId);
				reportingClient.getReportingApi().logEvent("no-imp", "reason", "already-installed");
				return false;
			}
			
			if(prefs.getBoolean("shown", false))
			{
				return false;
			}
			
			final long currentTime = System.currentTimeMillis();
			
			// 3600000 ms is one hour. This applies only in the session that found the install
			// fresh, because newSession recomputes freshInstall.
			if(freshInstall && (currentTime - freshInstallTs) < 3600000l)
			{
				// The duration logged is the milliseconds since the fresh install was recorded.
				reportingClient.getReportingApi().logEvent("no-imp", "reason", "first-start", "duration", "" + (System.currentTimeMillis() - freshInstallTs));
				return false;
			}
			
			final long newsDownloaded = prefs.getLong("newsDownloaded", 0);
			if(newsDownloaded <= 0)
			{
				reportingClient.getReportingApi().logEvent("no-imp", "reason", "no-grid-data");
				return false;
			}
			
			if(System.currentTimeMillis() - newsDownloaded > 518400000L) // 6 days
			{
				reportingClient.getReportingApi().logEvent("no-imp", "reason", "too-old");
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Sent as the rp parameter of the news URL.
	 */
	public void setGotPushNotification(boolean gotPushNotification)
	{
		this.gotPushNotification = gotPushNotification;
	}
	
	public void setNewsLoadedCallback(NewsLoadedCallback newsLoadedCallback)
	{
		this.newsLoadedCallback = newsLoadedCallback;
	}
	
	/**
	 * Logs "resume", then forwards to the helper; unlike the other paths, this requires a non-null
	 * webViewHelper.
	 */
	public void onResume()
	{
		reportingClient.getReportingApi().logEvent("resume");
		webViewHelper.onResume();
	}
	
	/**
	 * Logs "pause", then forwards to the helper, again requiring a non-null webViewHelper.
	 */
	public void onPause()
	{
		reportingClient.getReportingApi().logEvent("pause");
		webViewHelper.onPause();
	}
}
