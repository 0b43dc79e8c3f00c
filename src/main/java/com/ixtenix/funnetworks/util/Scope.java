package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scope
{

	private static final String TAG = Scope.class.getName();


	public static class BitmapIDScope
	{

		private final class BitmapEntry
		{
			int refCount;
			Bitmap bitmap;
		}

		private Activity activity;
		private Map<Integer, BitmapEntry> bitmapEntries = new HashMap<Integer, BitmapEntry>();
		private Set<Bitmap> bitmaps = new HashSet<Bitmap>();


		public BitmapIDScope(Activity activity)
		{
			this.activity = activity;
		}


		/**
		 * Recycles the given bitmap.
		 * @param bitmap Bitmap to unload.
		 */
		public synchronized void unloadBitmap(Bitmap bitmap)
		{
			bitmap.recycle();
		}


		/**
		 * Releases bitmap associated with a resource id.
		 * @param resId Resource id.
		 * @return True if bitmap is still in use else false if it is not used anymore or if there is any error.
		 */
		public final synchronized boolean releaseBitmap(int resId)
		{
			BitmapEntry entry = bitmapEntries.get(resId);


			if (entry == null)
			{
				return false;
			}

			if (entry.refCount == 0)
			{
				return false;
			}

			entry.refCount--;

			if (entry.refCount == 0)
			{
				if (entry.bitmap == null)
				{
					return false;
				}

				entry.bitmap.recycle();
				return false;
			}

			return true;
		}


		public synchronized void exit()
		{
			// Unload reference counted bitmaps
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int id : bitmapEntries.keySet())
					{
						while (releaseBitmap(id));
					}
					bitmapEntries.clear();

					// Unload non reference counted bitmaps
					for (Bitmap bitmap : bitmaps)
					{
						unloadBitmap(bitmap);
					}
					bitmaps.clear();
				}});
		}


	}



	public static class ImageViewIDScope
	{

		private Activity activity;
		private Set<ImageView> views = new HashSet<ImageView>();


		public ImageViewIDScope(Activity activity)
		{
			this.activity = activity;
		}


		public synchronized void exit()
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clear the images of all views in the scope
					for (ImageView view : views)
					{
						view.setImageDrawable(null);
					}
					views.clear();
				}});
		}

	}

}
