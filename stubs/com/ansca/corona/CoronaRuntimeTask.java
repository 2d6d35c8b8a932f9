// Stand-in for the game runtime's task interface (the host program, not rebuilt here).
package com.ansca.corona;

/**
 * Work that a CoronaRuntimeTaskDispatcher runs on the runtime's thread.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
