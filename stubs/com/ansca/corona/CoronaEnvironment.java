// Stand-in for the game runtime's environment (the host program, not rebuilt here).
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the runtime listeners, the activity and the application context.
 */
public class CoronaEnvironment {
	static CoronaActivity coronaActivity;
	static final List<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return coronaActivity == null ? null : coronaActivity.getApplicationContext();
	}
}
