// Stand-in for the ad SDK (an ad service, not rebuilt here).
package com.applovin.sdk;

/**
 * Settings of an SDK instance.
 */
public class AppLovinSdkSettings {
	private boolean verboseLogging;

	/** This stand-in never preloads by itself, whatever the types. */
	public void setAutoPreloadTypes(String autoPreloadTypes) {
	}

	public void setVerboseLogging(boolean verboseLogging) {
		this.verboseLogging = verboseLogging;
	}

	boolean isVerboseLoggingEnabled() {
		return verboseLogging;
	}
}
