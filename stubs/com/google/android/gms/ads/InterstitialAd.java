/*
 * Stand-in for the Google Mobile Ads service's interstitial ad, written from this app's callers.
 * No ad network is reached here, so an interstitial never becomes loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	public void loadAd(AdRequest request) {}

	public boolean isLoaded()
	{
		return false;
	}

	public void show() {}
}
