/*
 * Static helpers for an Android app: copying files and picking free file names, finding assets in
 * three places (a map from the main activity, files under a data directory, and packaged assets),
 * decoding images from files or URLs, and showing toasts, dialogs, hex hashes and device checks.
 * Image helpers do their blocking I/O on the calling thread and hand view changes to the UI thread
 * with View.post. The three nested Runnables pair a loader with those posts, so a caller can run
 * them off the UI thread. Asset lookups read the static packagedAssetsFirst flag of
 * TalkingFriendsApplication, and the class itself keeps no state beyond its two constants.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

public class Util {

	public static final String className = Util.class.getName();
	
	public static final Random random = new Random();
	
	/**
	 * Can be called from a worker thread because the toast is queued with runOnUiThread; the
	 * Throwable is not used.
	 */
	public static void showToastFromOutsideUiThread(Activity caller, Throwable t,
			final String message) {
		final Activity activity = caller;
		caller.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}	
	
	/**
	 * Builds a dialog with only a title and message, with no buttons, and shows it at once.
	 */
	public static void showAlert(Context ctx, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Truncates or creates dst, then copies the source in one transferFrom starting at position 0,
	 * up to the length the source had when the copy began. Both channels are closed in finally,
	 * even if the transfer throws.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if(!dst.exists()) {
			dst.createNewFile();
		}
		FileChannel inChannel = null;
		FileChannel outChannel = null; 
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if(inChannel != null) {
				inChannel.close();
			}
			
			if(outChannel != null) {
				outChannel.close();
			}
		}
	}
	
	/**
	 * Copies until read returns 0 or less, 4 KB at a time. Only the output stream is closed here,
	 * so the caller still owns src and must close it.
	 */
	public static void copyFile(InputStream src, File dst) throws IOException {
		if(!dst.exists()) {
			dst.createNewFile();
		}
		OutputStream os = new FileOutputStream(dst);
		try {
            final byte[] buffer = new byte[4096];
            int length;
			while ((length = src.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
			
		} finally {
			os.close();
		}
	}	
	
	public static void copyFile(byte[] src, File dst) throws IOException {
		if(!dst.exists()) {
			dst.createNewFile();
		}
		OutputStream os = new FileOutputStream(dst);
		try {
            os.write(src);
		} finally {
			os.close();
		}
	}
	
	/**
	 * Returns 1 when dst or its parent directory is missing; otherwise returns the first i from 2
	 * upward for which "base(i).ext" is free. Example: with photo.png and photo(2).png present, it
	 * returns 3. The extension is split at the last dot.
	 */
	public static int findFreeFileNumber(File dst) {
		int i = 1;
		if(dst.exists()) {
			File dir = dst.getParentFile();
			if(dir.exists()) {
				String name = dst.getName();
				int pos = name.lastIndexOf('.');
				String ext = name.substring(pos);
				String base = name.substring(0, pos);
				for(i=2; ; i++) {
					File f = new File(dir, base + "(" + i + ")" + ext);
					if(!f.exists()) break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Turns the number from findFreeFileNumber into a path: 1 keeps dst as it is, and 3 turns
	 * photo.png into photo(3).png. The parent directory is created after the name is chosen, and
	 * only one level deep, since mkdir is used.
	 */
	public static File getUniqueFile(File dst) {
		File dir = dst.getParentFile();
		String name = dst.getName();
		int i = findFreeFileNumber(dst);
		if(i != 1) {
			int pos = name.lastIndexOf('.');
			String ext = name.substring(pos);
			String base = name.substring(0, pos) + "(" + i + ")";
			dst = new File(dir, base + ext);
		}
		
		if(!dir.exists()) {
			dir.mkdir();
		}
		
		return dst;
	}
	
	/**
	 * Lists the entries under path from the first source that has them, in this order: the map
	 * from isSuperStarMode, files in dataDirectory, then packaged assets. When all three are
	 * empty, an IOException is wrapped in a RuntimeException, so callers get an unchecked
	 * exception.
	 */
	public static String[] listAssets(File dataDirectory, AssetManager assets, String path, FilenameFilter filter) {
		// A trailing slash is removed so that "a/" and "a" match the same map key, directory and
		// asset folder.
		if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        String[] strings = null;

        //first check superstar assets
		try {
			// Any exception here, including a missing main activity, counts as "no entry", and the
			// search moves on to the next source. A key that is present with an empty list returns
			// an empty array and stops the search.
			Map<String, List<String>> sb = TalkingFriendsApplication
					.getMainActivity().isSuperStarMode();
			if (sb != null) {
				List<String> list = sb.get(path);
				if (list != null) {
                    if (filter == null) {
                        strings = list.toArray(new String[0]);
                    } else {
                        List<String> filtered = new ArrayList<String>(list.size());
						for(String f: list) {
							// The filter gets "." as its directory here but null in the packaged
							// branch, so a filter must not rely on that argument.
							if(filter.accept(new File("."), f)) {
								filtered.add(f);
							}
						}
                        strings = filtered.toArray(new String[0]);
                    }
                }
			}
		} catch (Exception e) {
            strings = null;
        }

        if (strings != null) return strings;

        // next check selectable assets
		try {
        	// A missing directory makes list return null, and that, like an empty listing, falls
        	// through to the packaged assets.
        	File selectablePath = new File(dataDirectory, path);
            strings = selectablePath.list(filter);
			
			if (strings != null && strings.length > 0) {    // found cached selectable assets
				// Every ".sd" occurrence is removed, so "idle.mp3.sd" is listed as "idle.mp3". The
				// result is then sorted.
				for (int i = 0; i < strings.length; i++)  // remove ".sd" extensions
					strings[i] = strings[i].replace(".sd", "");

				Arrays.sort(strings);

				return strings;

            }
        } catch (Exception e) {
        }
        
        // finally check packaged assets
		try {
			strings = assets.list(path);

			// AssetManager.list returns an empty array for a missing folder rather than throwing,
			// so an empty result is turned into an error here.
			if (strings.length == 0) {// FileNotFound replacement
				throw new IOException("No assets for path: " + path);
			}

			if (filter != null) {
				List<String> sl = new LinkedList<String>();
				for (int i = 0; i < strings.length; i++) {
					if (filter.accept(null, strings[i])) {
						sl.add(strings[i]);
					}
				}
				
				strings = sl.toArray(new String[0]);
			}
			
			return strings;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * By default the order is: the ".sd" file in dataDirectory, then the plain file there, then
	 * the packaged asset. The last failure is thrown to the caller. When packagedAssetsFirst is
	 * set, the packaged asset is tried first instead.
	 */
	public static InputStream openAssetStream(File dataDirectory, AssetManager assets, String path) throws IOException {
		if(TalkingFriendsApplication.packagedAssetsFirst) {
			return openAssetOrFileStream(dataDirectory, assets, path);	
		}
		else {
			
			// Each "//" becomes "/", so "sounds//idle.mp3" becomes "sounds/idle.mp3".
			path = path.replace("//","/");  // collapse double slashes in the path

			// first try selectable assets
            try {
                File selectablePath = new File(dataDirectory, path + ".sd");
                return new FileInputStream(selectablePath);

			} catch (Exception frne) {// ok, there are no such cached
				// selectable assets, maybe it was
				// a non-selectable asset

				// try cached non-selectable asset
				try {

					File selectablePath = new File(dataDirectory, path);
                    return new FileInputStream(selectablePath);
					

				} catch (Exception frne2) { // no such file, go for packaged
					// asset
					return assets.open(path);
				}

			}
		}
	}
	
	/**
	 * Reverse of the default order: packaged asset, then the ".sd" file, then the plain file. Only
	 * the plain file's FileNotFoundException reaches the caller.
	 */
	private static InputStream openAssetOrFileStream(File dataDirectory, AssetManager assets, String path) throws IOException {
		path = path.replace("//","/");  // collapse double slashes in the path
        
		// first try packaged assets
		try {
			return assets.open(path);
		} catch (Exception frne) {
			// no such asset, check selectable
			try {
				File selectablePath = new File(dataDirectory, path + ".sd");
                return new FileInputStream(selectablePath);
			} catch (Exception frne2) { // ok, there are no such cached
				// selectable assets, maybe it was
				// a non-selectable asset
				File selectablePath = new File(dataDirectory, path);
				return new FileInputStream(selectablePath);			
			}
		}
	}	
	
	/**
	 * Works only for packaged assets, because openFd reads the APK. The offset and length pick the
	 * asset's slice of that file. The descriptor is closed in finally whether setDataSource
	 * succeeds or throws.
	 */
	public static void setMediaPlayerDataSource(MediaPlayer mediaPlayer, AssetManager assets, String path) throws IllegalArgumentException, IllegalStateException, IOException {
		AssetFileDescriptor afd = assets.openFd(path);
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}
	    
    /**
     * Any exception is swallowed, and the result is then an empty string instead of a hash.
     */
    public static String sha1Hex(final String str) {
        String out = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes one byte per char, so str.length() equals the byte count for
            // characters inside that charset.
            md.update(str.getBytes("iso-8859-1"), 0, str.length());
            byte[] sha1hash = md.digest();
            StringBuilder sbuf = new StringBuilder();


            for (int i = 0; i < sha1hash.length; i++) {
                // The first pass writes the high nibble and the second the low nibble. For byte
                // 0xAB (-85), the first gives 0xA, written as 'a', and the second gives 0xB,
                // written as 'b', producing "ab". The & 0xF removes the sign bits that the int
                // conversion spreads.
                int integer = ((int) sha1hash[i] >>> 4) & 0xF;
                for (int j = 0; j < 2; j++) {

                    if (0 <= integer && integer <= 9) {
                        sbuf.append((char) (integer + '0'));
                    } else {
                        sbuf.append((char) (integer - 10 + 'a'));
                    }
                    integer = (int) sha1hash[i] & 0xF;
                }
            }
            out = sbuf.toString();
        } catch (Exception ex) {

        }
        return out;
    }
    
    
    public static boolean isNetworkAvailable(Context ctx) {
    	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);  
    	NetworkInfo ni = cm.getActiveNetworkInfo();	
    	// Returns false when there is no active network, as getActiveNetworkInfo returns null
    	// then. A network that is still connecting counts as available.
    	return ni != null && ni.isConnectedOrConnecting();    	
    }
    
    public static String getDeviceIdentifier(Context ctx) {
    	 return com.ixtenix.funnetworks.util.Util.getDeviceIdentifier(ctx);
    }
    
    public static String getDeviceInfo(Context ctx, boolean includeNetworkDeviceId) {
    	return com.ixtenix.funnetworks.util.Util.getDeviceInfo(ctx, includeNetworkDeviceId);
    }
    
    public static String getDeviceHash(Context ctx) {
    	return com.ixtenix.funnetworks.util.Util.getDeviceHash(ctx);
    }
    
    public static boolean isDeviceRooted() {
    	// Returns true only if an su binary exists at either of these two fixed paths.
    	if ((new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists()) {                                                                                                                                
    		return true;
    	}    	
    	return false;
    }
    
    public static boolean fileExists(String filename) {
    	return fileExistsInPath(filename, false);
    }
    
    public static boolean fileExistsInPath(String filename, boolean prependDataPath) {
    	// The two parts are joined by plain string concatenation, so the data path or the filename
    	// must supply the separator.
    	filename = prependDataPath ? TalkingFriendsApplication.getDataDirectoryPath() + filename : filename;
        return (new File(filename)).exists();
    }
    
	/**
	 * The error view is built here and is not attached to any layout. It shows the system delete
	 * icon.
	 */
	public static void loadBitmapImageFromFile(final String path, final ImageView view) {
		ImageView errorView = new ImageView(view.getContext());
		errorView.setImageResource(android.R.drawable.ic_delete);
		
		loadBitmapImageFromFile(path, view, errorView);
		
	}
    
    public static void loadBitmapImageFromFile(final String path, final ImageView view, final ImageView errorView) {
    	
		try {
			// Decoding runs on the calling thread and is sized by the layout params, not by the
			// measured size. Only the view changes are posted.
			final Bitmap bitmap = UnscaledBitmapLoader.decodeFile(path, null,
					view.getLayoutParams().width,
					view.getLayoutParams().height);

			view.post(new Runnable() {
				@Override
				public void run() {
		                if (errorView != null) errorView.setVisibility(View.GONE);
						
		                view.setImageBitmap(bitmap);
		                view.setVisibility(View.VISIBLE);
						view.invalidate();
					}
			});        	

		} catch (Exception e) {
			e.getMessage();
			
            if (errorView != null) {
            	errorView.post(new Runnable() {
					@Override
					public void run() {
		                // On any failure, the main view is cleared and hidden and the error view
		                // is shown, but only when an error view was given.
		                view.setImageDrawable(null);
		                view.setVisibility(View.GONE);
						
		                errorView.setVisibility(View.VISIBLE);
		                errorView.invalidate();
					}
				});
            	
            }        	
        }    	
    }
    
    
    /**
     * Read timeout of 5 s. Any failure, from a bad URL to a decode error, gives null instead of an
     * exception.
     */
    public static Bitmap loadBitmapFromUrl(String url, int width, int height) {
		Bitmap bitmap = null;
		try {
			URL u = new URL(url);
			URLConnection urlConnection = u.openConnection();
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();
			try {
				bitmap = UnscaledBitmapLoader.decodeStream(is, null, width, height);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
    }
    
	/**
	 * Returns null if RESTClient gives no response, if the parent directory can't be created, or
	 * if writing or decoding fails. Only a 404 status throws; other status codes are read as image
	 * data.
	 */
	public static Bitmap downloadBitmap(String url, String localPath, int width, int height) throws Exception {
		Bitmap bitmap = null;

		HttpResponse response = RESTClient.get(url);
		if (response != null) {

			if (response.getStatusLine().getStatusCode() == 404) {
				throw new HttpException(response.getStatusLine()
						.getReasonPhrase());
			}

			InputStream input = response.getEntity().getContent();
			try {
			File localFile = new File(localPath);
			boolean dirExists = localFile.getParentFile().exists();
			// mkdirs runs only when the parent is missing. If it fails, nothing is written and
			// null is returned.
			if (dirExists || localFile.getParentFile().mkdirs()) {

				try {
					int readBytes = -1;
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream baos = new ByteArrayOutputStream(
							1024);
					FileOutputStream fos = new FileOutputStream(localPath);
					try {
						readBytes = input.read(buffer);
						// Each chunk goes both to the file and to memory, so the network is read
						// only once and then decoded from the in-memory copy.
						while (readBytes > 0) {
							fos.write(buffer, 0, readBytes);
							baos.write(buffer, 0, readBytes);
							readBytes = input.read(buffer);
						}

						input.close();
						fos.flush();
					} finally {
						fos.close();
					}
					baos.flush();
					baos.close();

					ByteArrayInputStream bais = new ByteArrayInputStream(
							baos.toByteArray());
					bitmap = UnscaledBitmapLoader.decodeStream(bais,
							null, width, height);
					bais.close();
				} catch (Exception e) {
				}

			}
			} finally {
				// Closes the response stream even when the directory check or the copy fails. A
				// close error is ignored, since input may already be closed.
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}
	    
	public static void showImage(final ImageView view, final Bitmap bitmap) {
		view.post(new Runnable() {
			
			@Override
			public void run() {
                view.setImageBitmap(bitmap);

                // The fade-in is set before the view becomes visible, so it plays when the view is
                // next drawn.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.net_icon_fade_in);
                view.setAnimation(fadeInAnimation);
                view.setVisibility(View.VISIBLE);
				view.invalidate();
			}
		});
	}
	
	public static void showErrorImage(final ImageView view) {
		view.post(new Runnable() {
			
			@Override
			public void run() {
                // CENTER scaling keeps the small icon at its own size instead of stretching it to
                // the view.
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageResource(android.R.drawable.ic_delete);
                view.setVisibility(View.VISIBLE);
				view.invalidate();
			}
		});
	}
    
    public static boolean isSdCardMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();

        // Only read-write media counts. MEDIA_MOUNTED_READ_ONLY and every other state give false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mounted = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mounted = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            mounted = false;
        }
        return mounted;
    }
    
    public static void showSdCardNeededMessage(Activity activity) {
    	Toast.makeText(activity, activity.getString(R.string.sd_card_missing), Toast.LENGTH_LONG).show();
    }
    
    public static void showNeutralAlertWindow(Activity activity, int strResId) {
    	String text = activity.getString(strResId);
    	showNeutralAlertWindow(activity, text);
    }
    
    /**
     * Safe to call from any thread, because the dialog is built inside runOnUiThread.
     */
    public static void showNeutralAlertWindow(final Activity activity, final String text) {
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNeutralAlert(activity, text);
			}
		});
    }
    
    public static AlertDialog showNeutralAlert(Activity activity, String text) {
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setMessage(text);
		// The single neutral OK button only dismisses the dialog. Any other reaction must be added
		// to the returned dialog by the caller.
		alertBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = alertBuilder.show();
		return dialog;
    }    
	
    /** Makes text safe to append to a link's query, e.g. the settings link's data. */
    public static String encode(String text) {
    	try {
    		return java.net.URLEncoder.encode(text, "UTF-8");
    	} catch (java.io.UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }

    public static String toHexString(byte[] result) {
    	StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		for (byte b : result) {
			// Formatter prints a negative byte as its two-digit two's-complement value, so -1
			// becomes "ff". Each byte always produces two characters.
			formatter.format("%02x", b);
		}
		
		return sb.toString();
    }
    
    public static void resizeDialog(Dialog dialog, Context context){
    	// Resizes only while MainProxy.sPaused is set and the scaleFactor resource is exactly
    	// "1.0". The width becomes 384 dp and the height wraps the content.
    	if(MainProxy.sPaused && context.getString(R.string.scaleFactor).equals("1.0")) {
    		dialog.getWindow().setLayout(com.ixtenix.funnetworks.util.Util.dpToPx(context, 384), LayoutParams.WRAP_CONTENT);
    	}
    }
    
    public static void sendEmailWithFileAttachments(String subject, String body, String[] files, Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        
        List<Uri> imageUris = new ArrayList<Uri>();
        for (String imageName : files) {
            File imageFile = new File(imageName);
            imageUris.add( Uri.fromFile(imageFile) );
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
       
        // The cast holds because imageUris was created as an ArrayList just above.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) imageUris);  
        emailIntent.setType("text/html");
        // Request code 1 identifies this send in the activity's onActivityResult.
        activity.startActivityForResult(emailIntent, 1);
    }

	/**
	 * The caller sets path and view before running it. The work happens on whichever thread calls
	 * run.
	 */
	static final class FileImageLoader implements Runnable {
	    String path;
	    ImageView view;

		@Override
		public final void run() {
			Util.loadBitmapImageFromFile(path, view);
		}
	}

	static final class UrlImageLoader implements Runnable {
	    String path;
	    ImageView view;

		@Override
		public final void run() {
			// Sized by the view's measured width and height, which are 0 before layout. A null
			// result from the loader clears the image.
			final Bitmap bitmap = Util.loadBitmapFromUrl(path, view.getWidth(), view.getHeight());
		
			view.post(new Runnable() {
				@Override
				public void run() {
	                view.setImageBitmap(bitmap);
	                view.setVisibility(View.VISIBLE);
					view.invalidate();
				}
			});        	
		}
	}

	/**
	 * The caller sets url, path and view before running it. Download and decode happen on the
	 * running thread, and the display is posted to the view.
	 */
	static final class ImageDownloader implements Runnable {
	    String url;
	    String path;
	    ImageView view;

		@Override
		public final void run() {
			Bitmap bitmap = null;
			try {
				bitmap = Util.downloadBitmap(url, path, view.getLayoutParams().width, view.getLayoutParams().height);
			}
			catch (Exception ignored) {
				Util.showErrorImage(view);
				return;
			}
		
			Util.showImage(view, bitmap);
		}
	}
}
