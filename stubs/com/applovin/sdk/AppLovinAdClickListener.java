// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

/**
 * Told when the user clicks an ad.
 */
public interface AppLovinAdClickListener {
	void adClicked(AppLovinAd ad);
}
