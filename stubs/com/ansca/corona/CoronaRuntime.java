// Stand-in for the game runtime (the host program, not rebuilt here): it runs a main.lua with LuaJ.
package com.ansca.corona;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.function.Consumer;

/**
 * Holds the LuaState and runs all Lua on its own thread, never on the Android main thread. require "a.b"
 * finds the plug-in class a.b.LuaLoader and calls it with the module name, as the runtime loads plug-ins.
 */
public class CoronaRuntime {
	private final LuaState luaState = new LuaState();
	private final HandlerThread thread = new HandlerThread("CoronaRuntime");
	private final Handler handler;

	/** A new runtime starts with no runtime listeners: plug-ins add theirs when they are required. */
	public CoronaRuntime() {
		CoronaEnvironment.runtimeListeners.clear();
		thread.start();
		handler = new Handler(thread.getLooper());
		post(() -> {
			luaState.pushJavaFunction(L -> {
				String className = L.toString(1) + ".LuaLoader";
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(className).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno plug-in class " + className);
				}
				return 1;
			});
			luaState.setGlobal("pluginSearcher");
			luaState.load("table.insert(package.searchers, pluginSearcher) pluginSearcher = nil", "=runtime");
			luaState.call(0, 0);
		});
	}

	public LuaState getLuaState() {
		return luaState;
	}

	public Looper getLooper() {
		return thread.getLooper();
	}

	void post(Runnable runnable) {
		handler.post(runnable);
	}

	/** Runs main.lua, then calls onLoaded and onStarted. */
	public void start(final String mainLua) {
		post(() -> {
			try {
				luaState.load(mainLua, "=main.lua");
				luaState.call(0, 0);
			} catch (RuntimeException e) {
				Log.e("Corona", "Runtime error: " + e.getMessage());
			}
			tellListeners(listener -> listener.onLoaded(this));
			tellListeners(listener -> listener.onStarted(this));
		});
	}

	public void suspend() {
		post(() -> tellListeners(listener -> listener.onSuspended(this)));
	}

	public void resume() {
		post(() -> tellListeners(listener -> listener.onResumed(this)));
	}

	public void exit() {
		post(() -> tellListeners(listener -> listener.onExiting(this)));
	}

	private void tellListeners(Consumer<CoronaRuntimeListener> call) {
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			call.accept(listener);
		}
	}
}
