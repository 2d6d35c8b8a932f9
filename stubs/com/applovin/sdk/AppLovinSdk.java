// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * An SDK instance for one SDK key.
 */
public class AppLovinSdk {
	private final String sdkKey;
	private final AppLovinSdkSettings settings;
	private final AppLovinAdService adService = new AppLovinAdService(this);

	private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
		this.sdkKey = sdkKey;
		this.settings = settings;
	}

	public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
		AppLovinSdk sdk = new AppLovinSdk(sdkKey, settings);
		sdk.log("SDK made for key " + sdkKey);
		return sdk;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}

	boolean hasSdkKey() {
		return sdkKey != null && !sdkKey.isEmpty();
	}

	/** Logs what the SDK does when verbose logging is on. */
	public void log(String message) {
		if (settings.isVerboseLoggingEnabled()) {
			Log.d("AppLovinSdk", message);
		}
	}
}
