// Stand-in for JNLua's NamedJavaFunction (JNLua is served by no registry here).
package com.naef.jnlua;

/**
 * A Java function with the name that LuaState.register gives it in a module table.
 */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
