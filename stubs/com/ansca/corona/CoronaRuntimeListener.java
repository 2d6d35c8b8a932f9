// Stand-in for the game runtime's listener interface (the host program, not rebuilt here).
package com.ansca.corona;

/**
 * Told of the runtime's life: all calls come on the runtime's thread.
 */
public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
