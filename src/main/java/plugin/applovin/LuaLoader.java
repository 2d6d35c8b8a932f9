package plugin.applovin;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

// @formatter:off
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	// @formatter:on

	private static Random rand = new Random();

	/**
	 * *************************************************
	 * member variables
	 */
	private final String kName = "plugin.applovin";
	private final String kVersionNumber = "1";

	// Corona-specific member variables
	private final String kEvent = "adRequest";
	private final String kProviderName = "applovin";
	private final String kPerkApplovinSdkKey = "YOUR_PERK_APPLOVIN_SDK_KEY";

	// Ad names and type ids
	private final String  INTERSTITIAL_AD_NAME  					= "interstitial";
	private final String  INCENTIVIZED_INTERSTITIAL_AD_NAME 		= "incentivizedInterstitial";
	private final String  USER_INTERSTITIAL_TYPE_ID         		= "userInterstitial";
	private final String  PERK_INTERSTITIAL_TYPE_ID         		= "perkInterstitial";
	private final String  USER_INCENTIVIZED_INTERSTITIAL_TYPE_ID 	= "userIncentivizedInterstitial";
	private final String  PERK_INCENTIVIZED_INTERSTITIAL_TYPE_ID 	= "perkIncentivizedInterstitial";

	// For logging
	private final String CORONA_LOG_TAG = "Corona";

	// Ads members
	private Map<String, Object> applovinAds;

	// Loaded member variables
	private AppLovinAd loadedAd;

	// Applovin listeners
	private AdLoadListener adLoadListener;
	private AdDisplayListener adDisplayListener;
	private AdClickListener adClickListener;
	private AdVideoPlaybackListener adVideoPlaybackListener;

	private AdLoadListener incentivizedAdLoadListener;
	private AdDisplayListener incentivizedAdDisplayListener;
	private AdClickListener incentivizedAdClickListener;
	private AdVideoPlaybackListener incentivizedAdVideoPlaybackListener;
	private AdRewardListener incentivizedAdRewardListener;

	// SDKs
	private volatile AppLovinSdk applovinSDK;
	private AppLovinSdk applovinPerkSDK;

	// A flag that indicates if we should use the perk Applovin SDK key
	private volatile boolean usePerkApplovinSdkKey = false;
	/**
	 * Counted out of 1000. With 50, rand.nextInt(1000) < 50 sends about 1 in 20 load() calls to
	 * the Perk SDK.
	 */
	private final int perkPlacementRatio = 50; // ratio out of 1000
	private boolean userAdFailedToLoad = false;


	// Corona runtime task dispatcher
	private CoronaRuntimeTaskDispatcher fRuntimeTaskDispatcher;

	// Corona listener id
	private int fListener = -1;


	/**
	 * Constructor
	 */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to which we
		// are going to respond.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Helper method that cleans up the interstitial ads and releases the listeners
	 *
	 * @return
	 */
	private int cleanupInterstitialAds() {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Without an activity, nothing here is cleared, not even the listener fields.
		if (activity != null) {
			// Remove all Applovin ads
			if (applovinAds != null) {
				Iterator<Map.Entry<String, Object>> ads = applovinAds.entrySet().iterator();
				while (ads.hasNext()) {
					Map.Entry<String, Object> pair = ads.next();
					Map ad = (Map) applovinAds.get(pair.getKey());

					if (!Boolean.TRUE.equals(ad.get("isIncentivized"))) {
						// non-incentivized interstitial: detach its listeners
						AppLovinInterstitialAdDialog adDialog = (AppLovinInterstitialAdDialog) ad.get("adView");
						adDialog.setAdLoadListener(null);
						adDialog.setAdDisplayListener(null);
						adDialog.setAdClickListener(null);
						adDialog.setAdVideoPlaybackListener(null);
					}
					// Removing through the iterator keeps the loop valid while the map shrinks.
					// clear() then empties the entry's own map.
					ads.remove();
					ad.clear();
				}
			}

			adLoadListener = null;
			adDisplayListener = null;
			adClickListener = null;
			adVideoPlaybackListener = null;

			incentivizedAdLoadListener = null;
			incentivizedAdDisplayListener = null;
			incentivizedAdClickListener = null;
			incentivizedAdVideoPlaybackListener = null;
			incentivizedAdRewardListener = null;

			loadedAd = null;
		}
		return 0;
	}

	/**
	 * Helper method that creates Applovin SDks
	 *
	 * @param userApplovinSDKKey Applovin's full SDK Key string (text provided by user)
	 * @param verboseLogging     whether or not to enable verboseLogging for Applovin common sdk
	 * @return
	 */
	private int createApplovinSdks(final String userApplovinSDKKey, boolean verboseLogging) {
		// Initialize the Applovin SDK with the user Applovin SDK key
		AppLovinSdkSettings settings = new AppLovinSdkSettings();
		// Prevent applovin sdk from automatically loading interstitial ads (NONE).
		settings.setAutoPreloadTypes("NONE");
		// Enables or disables verbose logging for Applovin common sdk
		settings.setVerboseLogging(verboseLogging);

		final Context appContext = CoronaEnvironment.getApplicationContext();

		final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if (coronaActivity != null) {
			coronaActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This runs on the UI thread, so applovinSDK may still be null when init()
					// returns. Until it has run, load, isLoaded, show and setUserDetails see
					// applovinSDK == null and log the init error. It is set last, once the four
					// entries exist.
					final AppLovinSdk userSDK = AppLovinSdk.getInstance(userApplovinSDKKey, settings, appContext);
					// Initialize Perk Applovin SDK
					applovinPerkSDK = AppLovinSdk.getInstance(kPerkApplovinSdkKey, settings, appContext);

					// Create default interstitial ad instances
					createInterstitialAdInstance(coronaActivity, userSDK, USER_INTERSTITIAL_TYPE_ID);
					// Four entries end up in applovinAds, one per type id, and both SDKs share the
					// same settings.
					createInterstitialAdInstance(coronaActivity, applovinPerkSDK, PERK_INTERSTITIAL_TYPE_ID);

					// Create default interstitial incentivized ad instances
					createIncentivizedInterstitialAdInstance(userSDK, USER_INCENTIVIZED_INTERSTITIAL_TYPE_ID);
					createIncentivizedInterstitialAdInstance(applovinPerkSDK, PERK_INCENTIVIZED_INTERSTITIAL_TYPE_ID);
					applovinSDK = userSDK;
				}
			});
		}

		return 0;
	}

	/**
	 * Create incentivized interstitial ads
	 *
	 * @param appLovinSdk
	 * @return
	 */
	private AppLovinIncentivizedInterstitial createIncentivizedInterstitialAd(final AppLovinSdk appLovinSdk) {
		// Listeners are passed later, on preload and show
		return AppLovinIncentivizedInterstitial.create(appLovinSdk);
	}

	/**
	 * createIncentivizedInterstitialAdInstance
	 *
	 * @param appLovinSdk
	 * @param typeId id of ad
	 * @return
	 */
	private int createIncentivizedInterstitialAdInstance(final AppLovinSdk appLovinSdk, String typeId) {
		AppLovinIncentivizedInterstitial adView = createIncentivizedInterstitialAd(appLovinSdk);
		Map ad = new ConcurrentHashMap();
		ad.put("adView", adView);
		ad.put("isIncentivized", true);
		ad.put("requestedLoad", false);
		ad.put("hasLoaded", false);
		applovinAds.put(typeId, ad);

		return 0;
	}

	/**
	 * Create an interstitial ad dialog with the global listeners
	 */
	private AppLovinInterstitialAdDialog createInterstitialAd(final CoronaActivity coronaActivity, final AppLovinSdk appLovinSdk) {
		// this is all on the UI thread
		AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(appLovinSdk, coronaActivity);
		// Listeners are attached once, when the dialog is created. If the listener fields are
		// still null at that point, the dialog gets null listeners.
		adDialog.setAdLoadListener(adLoadListener);
		adDialog.setAdDisplayListener(adDisplayListener);
		adDialog.setAdClickListener(adClickListener);
		adDialog.setAdVideoPlaybackListener(adVideoPlaybackListener);

		return adDialog;
	}

	/**
	 * createInterstitialAdInstance
	 *
	 * @param coronaActivity
	 * @param appLovinSdk
	 * @param typeId id of ad
	 * @return
	 */
	private int createInterstitialAdInstance(final CoronaActivity coronaActivity, final AppLovinSdk appLovinSdk, String typeId) {
		AppLovinInterstitialAdDialog adDialog = createInterstitialAd(coronaActivity, appLovinSdk);
		Map ad = new ConcurrentHashMap();
		ad.put("adView", adDialog);
		ad.put("isIncentivized", false);
		ad.put("requestedLoad", false);
		ad.put("hasLoaded", false);
		applovinAds.put(typeId, ad);

		return 0;
	}

	/**
	 * Return the Applovin SDK currently in use
	 *
	 * @return
	 */
	private AppLovinSdk getCurrentApplovinSDK() {
		return usePerkApplovinSdkKey ? applovinPerkSDK : applovinSDK;
	}

	/**
	 * Get interstitial type id based on applovin sdk key and provided ad type
	 */
	private String getInterstitialTypeId(boolean isIncentivized) {
		String typeId = usePerkApplovinSdkKey ? PERK_INTERSTITIAL_TYPE_ID : USER_INTERSTITIAL_TYPE_ID;

		if (isIncentivized) {
			typeId = usePerkApplovinSdkKey ? PERK_INCENTIVIZED_INTERSTITIAL_TYPE_ID : USER_INCENTIVIZED_INTERSTITIAL_TYPE_ID;
		}
		return typeId;
	}

	/**
	 * Reset interstitial ads state so they can be reused once dismissed or error occurs
	 * There is no support for non-interstitial ads atm
	 *
	 * @param isIncentivized whether the interstitial ad is incentivized or not
	 * @return
	 */
	private int resetInterstitialAd(boolean isIncentivized) {
		String typeId = getInterstitialTypeId(isIncentivized);

		// Reset the ad's load state
		if (applovinAds != null && applovinAds.containsKey(typeId)) {
			Map ad = (Map) applovinAds.get(typeId);
			ad.put("requestedLoad", false); // reset requested load
			ad.put("hasLoaded", false); // reset has loaded

			// Only the non-incentivized path reads loadedAd, which show() passes to showAndRender.
			// Incentivized ads show through their own adView.
			if (isIncentivized == false) {
				loadedAd = null;
			}
		}
		// Set back to NO perk after error, ad display, or on resume.
		usePerkApplovinSdkKey = false;

		return 0;
	}

	// Dispatch to Lua
	public void dispatchLuaEvent(final String phase, final String type) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The LuaState is touched only inside executeUsing, which the dispatcher runs
					// on the Corona runtime thread.
					fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							try {
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent(L, kEvent);

								if (phase != null) {
									L.pushString(phase);
									// Once the value is pushed, the event table sits at -2.
									// setField pops the value and leaves the table on top.
									L.setField(-2, "phase");
								}

								if (type != null) {
									L.pushString(type);
									L.setField(-2, "type");
								}

								if (kProviderName != null) {
									L.pushString(kProviderName);
									L.setField(-2, "provider");
								}

								// fListener is the reference taken in init(). The 0 means no
								// results are expected back.
								CoronaLua.dispatchEvent(L, fListener, 0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			});
		}
	}

	// Dispatch to Lua
	public void dispatchLuaEvent(final String phase, final String type, final String response) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							try {
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent(L, kEvent);

								if (phase != null) {
									L.pushString(phase);
									L.setField(-2, "phase");
								}

								if (type != null) {
									L.pushString(type);
									L.setField(-2, "type");
								}

								// A non-null response marks the event as an error. The
								// two-argument overload never sets isError.
								if (response != null) {
									L.pushBoolean(true);
									L.setField(-2, "isError");

									L.pushString(response);
									L.setField(-2, "response");
								}

								if (kProviderName != null) {
									L.pushString(kProviderName);
									L.setField(-2, "provider");
								}

								CoronaLua.dispatchEvent(L, fListener, 0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			});
		}
	}

	// Dispatch to Lua
	public void dispatchLuaEvent(final String phase, final String type, final Map data) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							try {
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent(L, kEvent);

								if (phase != null) {
									L.pushString(phase);
									L.setField(-2, "phase");
								}

								if (type != null) {
									L.pushString(type);
									L.setField(-2, "type");
								}

								if (data != null) {
									L.newTable();
									Iterator it = data.entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry pairs = (Map.Entry) it.next();
										// Keys must be Strings; any other key throws here, and the
										// catch below drops the whole event. Values that are not
										// Strings are skipped.
										String key = (String) pairs.getKey();
										Object val = pairs.getValue();
										if (val instanceof String) {
											L.pushString(val.toString());
											L.setField(-2, key);
										}
									}
									// Stores the nested table as event.data, which leaves the
									// event table on top again.
									L.setField(-2, "data");
								}

								if (kProviderName != null) {
									L.pushString(kProviderName);
									L.setField(-2, "provider");
								}

								CoronaLua.dispatchEvent(L, fListener, 0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * *************************************************
	 * Corona's Lua API listeners, requests to show ads and set user details
	 */

	/**
	 * [Lua] init(listener, options)
	 */
	private class init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			// Init the SDK only once
			if (fListener == -1) {
				// The map and the global listeners must exist before createApplovinSdks runs.
				// createInterstitialAd attaches these listeners, and both create methods put their
				// entries into applovinAds.
				applovinAds = new HashMap();

				// Initialize global ad listeners
				adLoadListener = new AdLoadListener(false);
				adDisplayListener = new AdDisplayListener(false);
				adClickListener = new AdClickListener(false);
				adVideoPlaybackListener = new AdVideoPlaybackListener(false);

				// Initialize incentivized callback listeners
				incentivizedAdLoadListener = new AdLoadListener(true);
				incentivizedAdDisplayListener = new AdDisplayListener(true);
				incentivizedAdClickListener = new AdClickListener(true);
				incentivizedAdVideoPlaybackListener = new AdVideoPlaybackListener(true);
				incentivizedAdRewardListener = new AdRewardListener();

				boolean isListenerReady = CoronaLua.isListener(L, 1, kProviderName);

				String sdkKey = null;
				boolean verboseLogging = false;

				if (isListenerReady) {
					// fListener is set before the options are checked. A bad sdkKey or
					// verboseLogging below frees it again, so a later init() runs its full setup.
					fListener = CoronaLua.newRef(L, 1);
				} else {
					Log.v(CORONA_LOG_TAG, String.format("ERROR: " + kProviderName + ".init() adListener expected, got %s", L.typeName(1)));
					return 0;
				}

				// Check for an options table that contains the Applovin App Key
				// and verbose logging settings.
				if (L.type(2) == LuaType.TABLE) {
					// Get the Applovin App Key
					L.getField(-1, "sdkKey");
					if (L.type(-1) == LuaType.STRING) {
						sdkKey = L.toString(-1);
					} else {
						Log.v(CORONA_LOG_TAG, String.format("ERROR: " + kProviderName + ".init() sdkKey expected, got %s", L.typeName(-1)));
						CoronaLua.deleteRef(L, fListener);
						fListener = -1;
						return 0;
					}
					// Pops the sdkKey string, which leaves the options table back at -1.
					L.pop(1);
					// Get verbose logging setting
					L.getField(-1, "verboseLogging");
					if (!L.isNoneOrNil(-1)) {
						if (L.type(-1) == LuaType.BOOLEAN) {
							verboseLogging = L.toBoolean(-1);
						} else {
							Log.v(CORONA_LOG_TAG, String.format("ERROR: " + kProviderName + ".init() useVerboseLogging (boolean) expected, got %s", L.typeName(-1)));
							CoronaLua.deleteRef(L, fListener);
							fListener = -1;
							return 0;
						}
					}

					// Pops the verboseLogging value and the options table. getField pushes nil
					// when the field is absent, so there are always two values to pop.
					L.pop(2);
				} else {
					// Without an options table, init continues with a null sdk key and verbose
					// logging off.
					Log.v(CORONA_LOG_TAG, String.format("ERROR: " + kProviderName + ".init() options table expected, got %s", L.typeName(2)));
				}

				// Collect device info for the beacon server
				CoronaBeacon.getDeviceInfo();

				// init applovin sdks
				createApplovinSdks(sdkKey, verboseLogging);

				dispatchLuaEvent("init", null);
			}

			return 0;
		}
	}

	/**
	 * [Lua] load(isIncentivized)
	 */
	private class load implements NamedJavaFunction {

		@Override
		public String getName() {
			return "load";
		}

		@Override
		public int invoke(LuaState L) {
			// Get fListener
			if (fListener != -1 && applovinSDK != null) {
				// Default to no video ads
				final boolean isIncentivized = !L.isNoneOrNil(1) && L.type(1) == LuaType.BOOLEAN ? L.toBoolean(1) : false;

				final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
				if (coronaActivity != null) {
					coronaActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// if the userAd did not fail to load, roll a dice on whether or not to use
							// a Perk ad request.
							if (!usePerkApplovinSdkKey && rand.nextInt(1000) < perkPlacementRatio && userAdFailedToLoad == false) {
								usePerkApplovinSdkKey = true;
							}

							String typeId = getInterstitialTypeId(isIncentivized);

							if (applovinAds.containsKey(typeId)) {
								// Fetch ad metrics
								CoronaBeacon.sendDeviceDataToBeacon(
									fRuntimeTaskDispatcher,
									kName,
									kVersionNumber,
									"request",
									typeId,
									new PerkBeaconListener());

								Map ad = (Map) applovinAds.get(typeId);
								// requestedLoad blocks a second request for the same type id until
								// a callback or onResumed resets it. Repeated load() calls before
								// a result therefore issue a single request.
								if (Boolean.FALSE.equals(ad.get("requestedLoad"))) {
									if (isIncentivized) {
										AppLovinIncentivizedInterstitial adView = (AppLovinIncentivizedInterstitial) ad.get("adView");
										// The incentivized load listener is handed to preload
										// itself instead of being set on the adView beforehand.
										adView.preload(incentivizedAdLoadListener); // hook listener directly.
									} else {
										// Non-incentivized ads are fetched through the SDK's ad
										// service rather than the dialog. The result arrives in
										// adLoadListener.adReceived, which stores it in loadedAd
										// for show().
										getCurrentApplovinSDK().getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, adLoadListener);
									}

									ad.put("requestedLoad", true);
								}
							}
						}
					});
				}
			} else {
				Log.v(CORONA_LOG_TAG, "ERROR: " + kProviderName + ".load() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}

			return 0;
		}
	}

	/**
	 * [Lua] isLoaded(isIncentivized)
	 */
	private class isLoaded implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isLoaded";
		}

		@Override
		public int invoke(LuaState L) {
			// Get fListener
			if (fListener != -1 && applovinSDK != null) {
				// Check for optional parameters.
				final boolean isIncentivized = !L.isNoneOrNil(1) && L.type(1) == LuaType.BOOLEAN ? L.toBoolean(1) : false;

				boolean isLoaded = false;
				String typeId = getInterstitialTypeId(isIncentivized);

				if (applovinAds.containsKey(typeId)) {
					Map ad = (Map) applovinAds.get(typeId);
					// Only hasLoaded counts. An ad that was requested but not yet received reports
					// false.
					isLoaded = Boolean.TRUE.equals(ad.get("hasLoaded"));
				}
				L.pushBoolean(isLoaded);
			} else {
				// Log error
				Log.v(CORONA_LOG_TAG, "ERROR: " + kProviderName + ".isLoaded() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
				// Returning 0 gives Lua no value, so the caller sees nil rather than false.
				return 0;
			}

			return 1;
		}
	}

	/**
	 * [Lua] show(isIncentivized)
	 */
	private class show implements NamedJavaFunction {

		@Override
		public String getName() {
			return "show";
		}

		@Override
		public int invoke(LuaState L) {
			// Get fListener
			if (fListener != -1 && applovinSDK != null) {
				final boolean isIncentivized = !L.isNoneOrNil(1) && L.type(1) == LuaType.BOOLEAN ? L.toBoolean(1) : false;

				final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String typeId = getInterstitialTypeId(isIncentivized);

							if (applovinAds.containsKey(typeId)) {
								Map ad = (Map) applovinAds.get(typeId);

								// This is only a warning. The hasLoaded check below still decides
								// whether anything is shown.
								if (Boolean.FALSE.equals(ad.get("requestedLoad"))) {
									Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".show() An Interstitial Ad has not been loaded. Use " + kProviderName + ".load() to load an Interstitial Ad before attempting to show it");
								}

								if (Boolean.TRUE.equals(ad.get("hasLoaded"))) {
									// Fetch impression metric once ad is loaded and ready to display
									// This will also get called during a perk request.
									CoronaBeacon.sendDeviceDataToBeacon(
										fRuntimeTaskDispatcher,
										kName,
										kVersionNumber,
										"impression",
										typeId,
										new PerkBeaconListener());

									// Once the ad is displayed, the user's response to ad display will
									// be tracked through callbacks:
									//
									//      incentivizedAdVideoPlaybackListener.videoPlaybackBegan( ad )
									//      incentivizedAdVideoPlaybackListener.videoPlaybackEnded( ad, percentViewed, fullyWatched )
									// or:
									//      incentivizedAdClickListener.adClicked( ad )
									//      incentivizedAdDisplayListener.adHidden( ad )
									//
									// These callbacks reset the ad state once they tick off
									if (isIncentivized) {
										AppLovinIncentivizedInterstitial adView = (AppLovinIncentivizedInterstitial) ad.get("adView");
										// Show the incentivized ad and check for rewards.
										adView.show(
											activity,
											incentivizedAdRewardListener,
											incentivizedAdVideoPlaybackListener,
											incentivizedAdDisplayListener,
											incentivizedAdClickListener);
									} else {
										AppLovinInterstitialAdDialog adView = (AppLovinInterstitialAdDialog) ad.get("adView");
										// loadedAd was captured by adReceived. Any reset in
										// between sets it back to null.
										adView.showAndRender(loadedAd);
									}
								} else {
									Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".show() " + "The Interstitial Ad has not finished loading yet");
								}
							}
						}
					});
				}
			} else {
				Log.v(CORONA_LOG_TAG, "ERROR: " + kProviderName + ".show() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}

			return 0;
		}
	}

	/**
	 * [Lua] setUserDetails(options)
	 */
	private class setUserDetails implements NamedJavaFunction {

		@Override
		public String getName() {
			return "setUserDetails";
		}

		@Override
		public int invoke(LuaState L) {
			// Get fListener
			if (fListener != -1 && applovinSDK != null) {
				if (L.type(1) == LuaType.TABLE) {
					// Only the user incentivized ad receives the user id; the Perk incentivized ad
					// is left unchanged.
					Map ad = (Map) applovinAds.get(USER_INCENTIVIZED_INTERSTITIAL_TYPE_ID);

					// Set user id
					L.getField(1, "userId");
					if (!L.isNoneOrNil(-1)) {
						if (L.type(-1) == LuaType.STRING) {
							final String userId = L.toString(-1);
							AppLovinIncentivizedInterstitial adView = (AppLovinIncentivizedInterstitial) ad.get("adView");
							adView.setUserIdentifier(userId);
						} else {
							Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".setUserDetails(options) options.userId (string) expected, got " + L.typeName(-1));
						}
					}
					L.pop(1);
				} else {
					// Invalid value provided
					Log.i(CORONA_LOG_TAG, "ERROR: " + kProviderName + ".setUserDetails(options) options (table) expected, got " + L.typeName(1));
				}
			} else {
				// Log error
				Log.v(CORONA_LOG_TAG, "ERROR: " + kProviderName + ".setUserDetails() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}

			return 0;
		}
	}

	/**
	 * Ad callback listeners
	 */
	public class AdLoadListener implements AppLovinAdLoadListener {

		private boolean isIncentivized;
		private final String eventType;

		public AdLoadListener(boolean isIncentivized) {
			super();
			this.isIncentivized = isIncentivized;
			// eventType becomes the Lua event's type field, either "incentivizedInterstitial" or
			// "interstitial".
			this.eventType = this.isIncentivized ? INCENTIVIZED_INTERSTITIAL_AD_NAME : INTERSTITIAL_AD_NAME;
		}

		@Override
		public void adReceived(final AppLovinAd ad) {
			// Capture the loaded ad for interstitial ads so that we can show later
			if (!this.isIncentivized) {
				loadedAd = ad;
			}

			// The type id comes from the perk flag at callback time, not at request time. If the
			// flag was reset between request and callback, the user entry is the one marked
			// loaded.
			final String typeId = getInterstitialTypeId(this.isIncentivized);

			if (typeId.equalsIgnoreCase(USER_INTERSTITIAL_TYPE_ID) || typeId.equalsIgnoreCase(USER_INCENTIVIZED_INTERSTITIAL_TYPE_ID)) {
				userAdFailedToLoad = false;
			}

			if (applovinAds != null && applovinAds.containsKey(typeId)) {
				Map _ad = (Map) applovinAds.get(typeId);
				_ad.put("hasLoaded", true);
			}

			dispatchLuaEvent("loaded", this.eventType);
		}

		@Override
		public void failedToReceiveAd(int errorCode) {
			String errorString = "Unknown Error";

			switch (errorCode) {
				case -202:
					errorString = "Unable to precache video resources";
					break;
				case -201:
					errorString = "Unable to precache image resources";
					break;
				case -200:
					errorString = "Unable to precache resources";
					break;
				case -103:
					errorString = "No connectivity";
					break;
				case -1:
					errorString = "Unspecified error";
					break;
				case 204:
					errorString = "No fill";
					break;
				default:
					break;
			}

			// Add Error Code
			errorString = String.format("%s - Error code %d", errorString, errorCode);

			// typeId is taken before the reset below clears the perk flag, so only a user ad's
			// failure sets userAdFailedToLoad.
			final String typeId = getInterstitialTypeId(this.isIncentivized);

			if (typeId.equalsIgnoreCase(USER_INTERSTITIAL_TYPE_ID) || typeId.equalsIgnoreCase(USER_INCENTIVIZED_INTERSTITIAL_TYPE_ID)) {
				userAdFailedToLoad = true;
			}

			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(this.isIncentivized);

			dispatchLuaEvent("failed", this.eventType, errorString);
		}
	}

	public class AdDisplayListener implements AppLovinAdDisplayListener {

		private boolean isIncentivized;
		private final String eventType;

		public AdDisplayListener(boolean isIncentivized) {
			super();
			this.isIncentivized = isIncentivized;
			this.eventType = this.isIncentivized ? INCENTIVIZED_INTERSTITIAL_AD_NAME : INTERSTITIAL_AD_NAME;
		}

		@Override
		public void adDisplayed(AppLovinAd ad) {
			dispatchLuaEvent("displayed", this.eventType);
		}

		@Override
		public void adHidden(AppLovinAd ad) {
			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(this.isIncentivized);
			dispatchLuaEvent("hidden", this.eventType);
		}
	}

	public class AdClickListener implements AppLovinAdClickListener {

		private boolean isIncentivized;
		private final String eventType;

		public AdClickListener(boolean isIncentivized) {
			super();
			this.isIncentivized = isIncentivized;
			this.eventType = this.isIncentivized ? INCENTIVIZED_INTERSTITIAL_AD_NAME : INTERSTITIAL_AD_NAME;
		}

		@Override
		public void adClicked(AppLovinAd ad) {
			// click
			resetInterstitialAd(this.isIncentivized);
			dispatchLuaEvent("clicked", this.eventType);
		}
	}

	public class AdVideoPlaybackListener implements AppLovinAdVideoPlaybackListener {

		private boolean isIncentivized;
		private final String eventType;

		public AdVideoPlaybackListener(boolean isIncentivized) {
			super();
			this.isIncentivized = isIncentivized;
			this.eventType = this.isIncentivized ? INCENTIVIZED_INTERSTITIAL_AD_NAME : INTERSTITIAL_AD_NAME;
		}

		@Override
		public void videoPlaybackBegan(AppLovinAd ad) {
			dispatchLuaEvent("playbackBegan", this.eventType);
		}

		@Override
		public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
			// playbackEnded
			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(this.isIncentivized);
			dispatchLuaEvent("playbackEnded", this.eventType);
		}
	}

	/**
	 * This AppLovinAdRewardListener implementation is passed in when checking incentive reward validations.
	 */
	public class AdRewardListener implements AppLovinAdRewardListener {

		@Override
		public void userDeclinedToViewAd(final AppLovinAd ad) {
			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(true);
			dispatchLuaEvent("declinedToView", INCENTIVIZED_INTERSTITIAL_AD_NAME);
		}

		@Override
		public void userOverQuota(final AppLovinAd ad, final Map response) {
			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(true);
			dispatchLuaEvent("validationExceededQuota", INCENTIVIZED_INTERSTITIAL_AD_NAME, response);
		}

		@Override
		public void userRewardRejected(final AppLovinAd ad, final Map response) {
			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(true);
			dispatchLuaEvent("validationRejected", INCENTIVIZED_INTERSTITIAL_AD_NAME, response);
		}

		@Override
		public void userRewardVerified(final AppLovinAd ad, final Map response) {
			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(true);
			dispatchLuaEvent("validationSucceeded", INCENTIVIZED_INTERSTITIAL_AD_NAME, response);
		}

		@Override
		public void validationRequestFailed(final AppLovinAd ad, final int responseCode) {
			String errorString = "Unknown Error";

			switch (responseCode) {
				case -103:
					errorString = "No connectivity";
					break;
				case -1:
					errorString = "Unspecified error";
					break;
				default:
					break;
			}

			// Add Error Code
			errorString = String.format("%s - Error code %d", errorString, responseCode);

			// Reset ad
			// This will also reset the perk flag if enabled
			resetInterstitialAd(true);
			dispatchLuaEvent("validationFailed", INCENTIVIZED_INTERSTITIAL_AD_NAME, errorString);
		}
	}

	/**
	 * Perk Beacon listener
	 */
	public class PerkBeaconListener implements JavaFunction {

		@Override
		public int invoke(LuaState L) {
			// Noop
			return 0;
		}
	}

	// --------------------------------------------------------------------------
	// CoronaRuntimeListener
	// --------------------------------------------------------------------------

	/**
	 * Called just after the Corona runtime has executed the main.lua file.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		if (fRuntimeTaskDispatcher == null) {
			// The dispatcher is created once per runtime. Every dispatchLuaEvent sends through it,
			// and onExiting sets it back to null.
			fRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		}
	}

	/**
	 * Called just before the Corona runtime terminates.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Clean up ads
		cleanupInterstitialAds();

		// Remove reference to Corona listener
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// -1 marks the plugin as uninitialized again, so a later init() runs its full setup.
		fListener = -1;

		if (applovinAds != null) {
			// Destroy object refs
			applovinAds.clear();
		}

		applovinAds = null;
		applovinSDK = null;
		applovinPerkSDK = null;
		fRuntimeTaskDispatcher = null;
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		// Clean up ads - This will also reset the perk flag if enabled
		resetInterstitialAd(false);
		resetInterstitialAd(true);
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
			new init(),
			new load(),
			new isLoaded(),
			new show(),
			new setUserDetails()
		};

		// require() passes the module name first. register leaves the library table on the stack
		// for the return value below.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		// Returning 1 indicates that the Lua require() function will
		// return the above library.
		return 1;
	}
}
