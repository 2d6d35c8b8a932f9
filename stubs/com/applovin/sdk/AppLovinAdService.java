// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Loads ads for its SDK. No network: an SDK with a key gets an ad, one without gets error -1.
 */
public class AppLovinAdService {
	private final AppLovinSdk sdk;

	AppLovinAdService(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	/** Answers the listener later, on the Android main thread. */
	public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		sdk.log("loading an ad of size " + size);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sdk.hasSdkKey()) {
				sdk.log("ad received");
				listener.adReceived(new AppLovinAd() {
				});
			} else {
				sdk.log("no SDK key: no ad");
				listener.failedToReceiveAd(-1);
			}
		});
	}
}
