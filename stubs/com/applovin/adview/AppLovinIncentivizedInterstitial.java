// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * A rewarded ad: preloaded, then shown with its reward validated for the user set here.
 */
public class AppLovinIncentivizedInterstitial {
	private final AppLovinSdk sdk;
	private AppLovinAd preloadedAd;
	private String userIdentifier;

	private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial(sdk);
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public void preload(final AppLovinAdLoadListener listener) {
		sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd ad) {
				preloadedAd = ad;
				listener.adReceived(ad);
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				listener.failedToReceiveAd(errorCode);
			}
		});
	}

	/** Plays the preloaded ad through to its end, then validates the reward for the user. */
	public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoPlaybackListener,
			AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
		sdk.log("showing a rewarded ad to user " + userIdentifier);
		displayListener.adDisplayed(preloadedAd);
		videoPlaybackListener.videoPlaybackBegan(preloadedAd);
		videoPlaybackListener.videoPlaybackEnded(preloadedAd, 100, true);
		Map<String, String> response = new HashMap<String, String>();
		response.put("userId", userIdentifier);
		rewardListener.userRewardVerified(preloadedAd, response);
		displayListener.adHidden(preloadedAd);
	}
}
