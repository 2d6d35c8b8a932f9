// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

/**
 * The size of an ad: this plug-in loads interstitials only.
 */
public enum AppLovinAdSize {
	INTERSTITIAL
}
