// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Shows interstitial ads that were loaded through the SDK's ad service.
 */
public class AppLovinInterstitialAdDialog {
	private final AppLovinSdk sdk;
	private AppLovinAdDisplayListener displayListener;
	private AppLovinAdVideoPlaybackListener videoPlaybackListener;

	AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	/** Loads go through the ad service; this stand-in's dialog loads nothing itself. */
	public void setAdLoadListener(AppLovinAdLoadListener listener) {
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		displayListener = listener;
	}

	/** A stand-in ad is never clicked. */
	public void setAdClickListener(AppLovinAdClickListener listener) {
	}

	public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
		videoPlaybackListener = listener;
	}

	/** Plays the ad through to its end, as a user who watches it all. */
	public void showAndRender(AppLovinAd ad) {
		sdk.log("showing an interstitial ad");
		displayListener.adDisplayed(ad);
		videoPlaybackListener.videoPlaybackBegan(ad);
		videoPlaybackListener.videoPlaybackEnded(ad, 100, true);
		displayListener.adHidden(ad);
	}
}
