package com.squareup.duktape;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.Closeable;
import java.lang.reflect.Method;

/**
 * Stand-in for Duktape's Android library, whose native engine does not load on this JVM. Only the
 * members the app calls: it runs the scripts in Mozilla Rhino (interpreted, ES6), in one scope
 * per instance.
 */
public final class Duktape implements Closeable {
    private final ScriptableObject mScope;

    private Duktape() {
        Context context = enter();
        try {
            mScope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static Duktape create() {
        return new Duktape();
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    /**
     * Makes a global object named name whose functions call the methods of type on object.
     */
    public synchronized <T> void set(String name, Class<T> type, final T object) {
        Context context = enter();
        try {
            NativeObject global = new NativeObject();
            for (final Method method : type.getMethods()) {
                method.setAccessible(true);
                global.put(method.getName(), global, new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        Class<?>[] types = method.getParameterTypes();
                        Object[] javaArgs = new Object[types.length];
                        for (int i = 0; i < types.length; i++) {
                            Object arg = i < args.length ? args[i] : Undefined.instance;
                            javaArgs[i] = toJava(arg, types[i]);
                        }
                        try {
                            Object result = method.invoke(object, javaArgs);
                            return result == null ? (method.getReturnType() == void.class ? Undefined.instance : null) : result;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            mScope.put(name, mScope, global);
        } finally {
            Context.exit();
        }
    }

    private static Object toJava(Object value, Class<?> type) {
        if (value == null || value instanceof Undefined) {
            return type == int.class ? 0 : type == double.class ? 0.0 : type == boolean.class ? false : null;
        }
        if (type == int.class || type == Integer.class) {
            return (int) Context.toNumber(value);
        }
        if (type == double.class || type == Double.class) {
            return Context.toNumber(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Context.toBoolean(value);
        }
        if (type == String.class) {
            return Context.toString(value);
        }
        return value;
    }

    /**
     * Returns a String, Double, Boolean or null (also for undefined); throws on a script error.
     */
    public synchronized Object evaluate(String script) {
        Context context = enter();
        try {
            Object result = context.evaluateString(mScope, script, "?", 1, null);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof CharSequence) {
                return result.toString();
            }
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            if (result instanceof Boolean) {
                return result;
            }
            return Context.toString(result);
        } catch (RhinoException e) {
            // Script errors come out as a plain RuntimeException here, where the real library
            // throws its own DuktapeException.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Releases nothing and leaves the instance usable, whereas the real library frees its native
     * context on close.
     */
    @Override
    public synchronized void close() {
    }
}
