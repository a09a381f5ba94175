/*
 * Passes an uncaught throwable to the platform's uncaught-exception pre-handler when running below
 * Android 9, and does nothing on newer versions. The pre-handler comes from Thread's
 * getUncaughtExceptionPreHandler, looked up by reflection once and cached in a volatile field.
 */
package app.uncaught;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import m6.d0_2;

import w5.g_2;

/**
 * Forwards uncaught exceptions to the platform's pre-handler on Android versions before 9.
 */
public final class LegacyUncaughtHandler extends w5.a_2 implements d0_2 {

    // Holds the looked-up method; "this" means the lookup has not run yet.
    private volatile Object preHandler = this;

    public LegacyUncaughtHandler() {
        super(d0_2.a0);
    }

    public final Method getPreHandlerMethod() {
        Object local = preHandler;
        if (local != this) {
            return (Method) local;
        }
        Method method = null;
        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static method is kept, since it is invoked with a null receiver; any
            // lookup failure also leaves null.
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                method = null;
            }
        } catch (Throwable ignored) {
            method = null;
        }
        // Null is cached too, so a failed lookup is not retried. Concurrent first calls may each
        // do the lookup, but they store equivalent results.
        preHandler = method;
        return method;
    }

    @Override
    public void h(g_2 context, Throwable th) throws IllegalAccessException, InvocationTargetException {
        boolean needPreHandling = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
        if (!needPreHandling) {
            return;
        }
        Method method = getPreHandlerMethod();
        Thread.UncaughtExceptionHandler preHandler = null;
        // Without a method, or when the call returns something other than a handler, nothing is
        // forwarded.
        Object invokeResult = method != null ? method.invoke(null) : null;
        if (invokeResult instanceof Thread.UncaughtExceptionHandler) {
            preHandler = (Thread.UncaughtExceptionHandler) invokeResult;
        }
        if (preHandler != null) {
            preHandler.uncaughtException(Thread.currentThread(), th);
        }
    }
}
