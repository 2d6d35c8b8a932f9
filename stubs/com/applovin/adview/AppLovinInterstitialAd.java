// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/**
 * Makes interstitial ad dialogs.
 */
public class AppLovinInterstitialAd {
	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog(sdk);
	}
}
