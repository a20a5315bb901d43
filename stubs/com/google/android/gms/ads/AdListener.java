/*
 * Stand-in for the Google Mobile Ads service's ad listener, written from this app's callers.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdFailedToLoad(int errorCode) {}

	public void onAdLoaded() {}
}
