/*
 * Stand-in for the Crashlytics crash-reporting service, written from this app's callers.
 * No report leaves the device: everything is written to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	public static void log(int priority, String tag, String msg)
	{
		Log.println(priority, tag, msg);
	}

	public static void logException(Throwable throwable)
	{
		Log.e("Crashlytics", "Logged exception", throwable);
	}
}
