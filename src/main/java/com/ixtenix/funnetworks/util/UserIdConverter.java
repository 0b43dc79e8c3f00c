package com.ixtenix.funnetworks.util;

import android.util.Base64;

import java.util.Random;

public class UserIdConverter
{
	
	private static int insertPositions[] = {};
	
	private static int xorKey[] =
	{};
	
	public static String scrambleUserId(String userId)
	{
		StringBuilder b = new StringBuilder(userId);
		
		Random rnd = new Random(); // pads the user id with random characters
		
		for (int i = insertPositions.length - 1; i >= 0; --i)
		{
			// for every position where random character should be inserted, create new random number between 33 and 126 (ASCII)
			final char c = (char) (rnd.nextInt(94) + 33);
			if (insertPositions[i] <= b.length())
			{ 
				b.insert(insertPositions[i], c);
			}
		}
		
		try
		{
			byte[] tmp = b.toString().getBytes("ISO-8859-1");
			
			// reverse byte order
			for (int i = 0; i < tmp.length / 2; i++)
			{
				// swap tmp[i] and tmp[tmp.length-i-1]
				byte t = tmp[i];
				tmp[i] = tmp[tmp.length - i - 1];
				tmp[tmp.length - i - 1] = t;
			}
			
			// xor
			for (int i = 0; i < tmp.length && i < xorKey.length; i++)
			{
				tmp[i] = (byte) (tmp[i] ^ xorKey[i]);
			}
			
			// Base64 Url Safe
			userId = Base64.encodeToString(tmp, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		}
		catch (Exception e)
		{
		}
		
		return userId;
	}
	
}
