package com.talronia.talronia.view;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
* A helper factory for dealing with google ads.
*/
public class AdFactory
{
	private static InterstitialAd interstitialAd = null;
	
	/**
	 * Return an interstitial ad singleton instance with the specified
	 * ad unit id.
	 */
	public static InterstitialAd getInterstitial(String adMobUnitId, Context context)
	{
		if(interstitialAd == null) {
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdUnitId(adMobUnitId);
		}

		return interstitialAd;
	}
	
	/**
	 * Return an ad request.
	 */
	public static AdRequest buildAdRequest()
	{
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.build();
		return adRequest;
	}
}
