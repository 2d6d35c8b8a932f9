// Stand-in for JNLua's LuaState (JNLua is served by no registry here): the Lua work is handed on to LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

/**
 * A Lua state with JNLua's stack rules: a positive index counts from the bottom of the current call's
 * frame (1 is its first value), a negative one from the top (-1 is the top value).
 */
public class LuaState {
	/** Pseudo-index of the registry table. */
	public static final int REGISTRYINDEX = -1001000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	private int base = 0;
	private int lastRef = 0;

	private int position(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int position = position(index);
		return position >= base && position < stack.size() ? stack.get(position) : null;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public LuaType type(int index) {
		LuaValue value = value(index);
		return value == null ? LuaType.NONE : LuaType.values()[value.type() + 1];
	}

	public String typeName(int index) {
		LuaValue value = value(index);
		return value == null ? "no value" : value.typename();
	}

	public boolean isNoneOrNil(int index) {
		LuaValue value = value(index);
		return value == null || value.isnil();
	}

	public boolean toBoolean(int index) {
		LuaValue value = value(index);
		return value != null && value.toboolean();
	}

	/** The string or number at the index as a string, else null. */
	public String toString(int index) {
		LuaValue value = value(index);
		return value != null && value.isstring() ? value.tojstring() : null;
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void pushJavaFunction(JavaFunction function) {
		push(luaFunction(function));
	}

	/** The Java function as a Lua function that runs it in a frame of its own. */
	private LuaValue luaFunction(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int results = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - results, stack.size()).toArray(new LuaValue[results]));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		};
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	/** Moves the top value to the index, shifting the values above it up. */
	public void insert(int index) {
		stack.add(position(index), popValue());
	}

	/** Pushes t[key], where t is the table at the index. */
	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	/** Pops the top value and sets it as t[key], where t is the table at the index. */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, popValue());
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	/** Pops the top value, stores it in the table at the index, and returns its new integer key. */
	public int ref(int index) {
		value(index).rawset(++lastRef, popValue());
		return lastRef;
	}

	public void unref(int index, int ref) {
		value(index).rawset(ref, LuaValue.NIL);
	}

	/** Pushes t[key], where t is the table at the index. */
	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	/** Compiles the chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	/** Calls the function below the arguments on top, popping both, and pushes its first results. */
	public void call(int argCount, int returnCount) {
		LuaValue[] args = stack.subList(stack.size() - argCount, stack.size()).toArray(new LuaValue[argCount]);
		pop(argCount);
		Varargs results = popValue().invoke(args);
		for (int i = 1; i <= returnCount; i++) {
			push(results.arg(i));
		}
	}

	/**
	 * Sets the functions into the module's table, package.loaded[moduleName], made if missing, and
	 * leaves that table on the stack.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue loaded = globals.get("package").get("loaded");
		LuaValue module = loaded.get(moduleName);
		if (!module.istable()) {
			module = new LuaTable();
			loaded.set(moduleName, module);
		}
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), luaFunction(function));
		}
		push(module);
	}
}
