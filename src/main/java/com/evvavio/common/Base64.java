package com.evvavio.common;

/**
 * Standard Base64 without line breaks, used for the HTTP Basic "user:password" header.
 */
public class Base64
{
	public static String encode(String s)
	{
		return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);
	}
}
