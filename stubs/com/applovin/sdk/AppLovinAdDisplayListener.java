// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

/**
 * Told when an ad is shown and hidden.
 */
public interface AppLovinAdDisplayListener {
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
