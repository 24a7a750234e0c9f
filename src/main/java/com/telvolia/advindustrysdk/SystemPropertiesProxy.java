/*
 * Calls the hidden android.os.SystemProperties by reflection, so a read comes back as a string
 * (empty rather than null or an exception) and a write passes its errors up to the caller. Each
 * call loads the class and looks up the method again, and no state is kept between calls.
 */
package com.telvolia.advindustrysdk;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads and writes Android system properties through the hidden android.os.SystemProperties,
 * reached by reflection through the given context's class loader.
 */
public class SystemPropertiesProxy {
    public static final String TAG = "SystemPropertiesProxy";

    /**
     * Returns the property's value, or "" (never null) when it is unset or can't be read.
     */
    public static String get(Context context, String key) {
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.d(TAG, "get: Exception = " + e.getMessage());
            return "";
        }
    }

    /**
     * Writes the property. A failure, such as a denied write, reaches the caller as an exception.
     */
    public static void set(Context context, String key, String value) throws Exception {
        Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
        Method set = systemProperties.getMethod("set", String.class, String.class);
        // The receiver passed to invoke is null because set is static; an exception thrown by set
        // itself arrives wrapped in InvocationTargetException.
        set.invoke(null, key, value);
    }
}
