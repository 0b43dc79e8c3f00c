package com.ixtenix.funnetworks.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for decoding bitmap files and resources without android auto-scaling.
 */
public class UnscaledBitmapLoader
{
	
	/**
	 * Decode unscaled bitmap from file.
	 * @param file File containing the bitmap.
	 * @return Unscaled bitmap.
	 */
	public static Bitmap decodeFile(String file, int w, int h)
	{
		return decodeFile(file, null, w, h);
	}

	
	/**
	 * Decode unscaled bitmap from file.
	 * @param file File containing the bitmap.
	 * @param options Options.
	 * @return Unscaled bitmap.
	 */
	public static Bitmap decodeFile(String file, BitmapFactory.Options options, int w, int h)
	{
		BitmapFactory.Options ops = options == null ? createOptions() : options;
		if (w > 0 && h > 0)
		{
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, ops);
			
			ops.inJustDecodeBounds = false;
			ops.inSampleSize = calculateInSampleSize(ops.outWidth, ops.outHeight, w, h);
		}
		ops.inScaled = false;
		
		return BitmapFactory.decodeFile(file, ops);
	}
	
	
	/**
	 * Decode unscaled bitmap from input stream.
	 * @param is Input stream.
	 * @param options Options.
	 * @return Unscaled bitmap.
	 */
	public static Bitmap decodeStream(InputStream is, BitmapFactory.Options options)
	{
		return decodeStream(is, options, 0, 0);
	}

	
	/**
	 * Decode unscaled bitmap from input stream.
	 * @param is Input stream.
	 * @param options Options.
	 * @return Unscaled bitmap.
	 */
	public static Bitmap decodeStream(InputStream is, BitmapFactory.Options options, int w, int h)
	{
		try
		{
			if (options == null)
			{
				options = createOptions();
			}
			if (w > 0 && h > 0)
			{
				byte[] buf = new byte[4096];
				ByteArrayOutputStream baosA = new ByteArrayOutputStream(4096);
				ByteArrayOutputStream baosB = new ByteArrayOutputStream(4096);
				int len;
				
				options.inJustDecodeBounds = true;
				
				while ((len = is.read(buf)) > 0)
				{
					baosA.write(buf, 0, len);
					baosB.write(buf, 0, len);
				}
				baosA.flush();
				baosA.close();
				baosB.flush();
				baosB.close();
				is.close();
				
				BitmapFactory.decodeStream(new ByteArrayInputStream(baosA.toByteArray()), null, options);
				is = new ByteArrayInputStream(baosB.toByteArray());
				
				options.inJustDecodeBounds = false;
				options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, w, h);
			}
			options.inScaled = false;
			return BitmapFactory.decodeStream(is, null, options);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * Decode unscaled bitmap from resources.
	 * @param getResources Application resources.
	 * @param id Resource id.
	 * @return Unscaled bitmap.
	 */
	public static Bitmap decodeResource(Resources getResources, int id)
	{
		BitmapFactory.Options options = null;
		if (options == null)
		{
			options = createOptions();
		}
		options.inScaled = false;
		
		return BitmapFactory.decodeResource(getResources, id, options);
	}
	
	
	/**
	 * Decode unscaled bitmap from byte array.
	 * @param array Array of bytes.
	 * @return Unscaled bitmap.
	 */
	public static Bitmap decodeByteArray(byte[] array)
	{
		BitmapFactory.Options options = null;
		if (options == null)
		{
			options = createOptions();
		}
		options.inScaled = false;
		
		return BitmapFactory.decodeByteArray(array, 0, array.length, options);
	}
	

	private static int calculateInSampleSize(int w1, int h1, int w2, int h2)
	{
		return Math.min(w1 / w2, h1 / h2);
	}
	
	
	private static BitmapFactory.Options createOptions()
	{
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inPurgeable = true;
		ops.inInputShareable = true;
		ops.inPreferredConfig = Bitmap.Config.RGB_565;
		ops.inDither = true;
		return ops;
	}
}
