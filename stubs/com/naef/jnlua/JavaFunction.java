// Stand-in for JNLua's JavaFunction (JNLua is served by no registry here).
package com.naef.jnlua;

/**
 * A Java function that Lua can call. It sees its arguments at stack indexes 1..n and returns how many
 * results it left on top of the stack.
 */
public interface JavaFunction {
	int invoke(LuaState luaState);
}
