// Stand-in for the game runtime's Lua helpers (the host program, not rebuilt here).
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

/**
 * Events and listener references on a LuaState.
 */
public class CoronaLua {
	/** Pushes a new event table whose name field is the event's name. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** A listener is a function or a table; dispatchEvent calls a table's method named as the event. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		return L.type(index) == LuaType.FUNCTION || L.type(index) == LuaType.TABLE;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** Pops the event on top and calls the referenced listener with it. */
	public static void dispatchEvent(LuaState L, int listenerRef, int resultCount) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		if (L.type(-1) == LuaType.TABLE) {
			L.getField(-2, "name");
			String eventName = L.toString(-1);
			L.pop(1);
			L.getField(-1, eventName);
			// method, event, listener; then method, listener, event
			L.insert(-3);
			L.insert(-2);
			L.call(2, resultCount);
		} else {
			L.insert(-2);
			L.call(1, resultCount);
		}
	}
}
