// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

/**
 * Told of the answer to a load.
 */
public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}
