// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

import java.util.Map;

/**
 * Told of the validation of a rewarded ad's reward; response holds the server's answer.
 */
public interface AppLovinAdRewardListener {
	void userRewardVerified(AppLovinAd ad, Map<String, String> response);

	void userOverQuota(AppLovinAd ad, Map<String, String> response);

	void userRewardRejected(AppLovinAd ad, Map<String, String> response);

	void validationRequestFailed(AppLovinAd ad, int responseCode);

	void userDeclinedToViewAd(AppLovinAd ad);
}
