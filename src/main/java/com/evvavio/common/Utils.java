package com.evvavio.common;

public class Utils
{
	private static long _lastClickTime = 0;

	/**
	 * True when called again within half a second of the previous accepted click; one timestamp
	 * serves every button and dialog.
	 */
	public static synchronized boolean isFastDoubleClick()
	{
		long time = System.currentTimeMillis();
		if (time - _lastClickTime >= 0 && time - _lastClickTime < 500)
		{
			return true;
		}
		_lastClickTime = time;
		return false;
	}
}
