// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

/**
 * An ad that the SDK delivered.
 */
public interface AppLovinAd {
}
