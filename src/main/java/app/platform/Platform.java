/*
 * Picks one platform at class load and exposes it through get. The base class logs to standard
 * output and offers no services. The Android subclass silences both log methods and offers
 * formatters for Bundle and Intent, keyed by those classes.
 */
package app.platform;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.elvishew.xlog.formatter.message.object.BundleFormatter;
import com.elvishew.xlog.formatter.message.object.IntentFormatter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Platform {
    /**
     * Built by create during static initialization, so the platform probe runs once per class
     * loader.
     */
    public static final Platform INSTANCE = create();

    public static Platform get() {
        return INSTANCE;
    }

    public Map<Class<?>, Object> getServices() {
        return Collections.emptyMap();
    }

    public void logDebug(String message) {
        System.out.println(message);
    }

    @SuppressLint("NewApi")
    public String getLineSeparator() {
        return System.lineSeparator();
    }

    public void logWarning(String message) {
        System.out.println(message);
    }

    public static class AndroidPlatform extends Platform {

        /**
         * Built in the static block and wrapped as unmodifiable, so callers of getServices cannot
         * add or remove entries.
         */
        public static final Map<Class<?>, Object> SERVICES;

        static {
            Map<Class<?>, Object> services = new HashMap<>();
            services.put(Bundle.class, new BundleFormatter());
            services.put(Intent.class, new IntentFormatter());
            SERVICES = Collections.unmodifiableMap(services);
        }

        @Override
        public Map<Class<?>, Object> getServices() {
            return SERVICES;
        }

        @Override
        public void logDebug(String message) {
        }

        @Override
        public String getLineSeparator() {
            return System.lineSeparator();
        }

        @Override
        public void logWarning(String message) {
        }
    }

    public static Platform create() {
        try {
            // The probe succeeds only when android.os.Build can be loaded; otherwise
            // ClassNotFoundException selects the plain JVM platform.
            Class.forName("android.os.Build");
            return new AndroidPlatform();
        } catch (ClassNotFoundException ignored) {
            // Must be running on the JVM.
            return new Platform();
        }
    }
}
