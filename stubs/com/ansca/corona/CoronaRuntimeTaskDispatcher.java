// Stand-in for the game runtime's task dispatcher (the host program, not rebuilt here).
package com.ansca.corona;

/**
 * Sends tasks from any thread to the runtime's thread.
 */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public void send(final CoronaRuntimeTask task) {
		runtime.post(() -> task.executeUsing(runtime));
	}
}
