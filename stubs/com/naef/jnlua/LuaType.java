// Stand-in for JNLua's LuaType (JNLua is served by no registry here).
package com.naef.jnlua;

/**
 * The Lua value types. After NONE they stand in the order of LuaJ's type numbers (nil = 0).
 */
public enum LuaType {
	NONE, NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
