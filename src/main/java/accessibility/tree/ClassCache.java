/*
 * Tells whether a class name reported by a node names a given class or one of its subclasses. An
 * exact name match is accepted first. Otherwise the name is loaded through this class's own
 * loader, and the result, found or not, is kept in a static map by name. Names that loader cannot
 * resolve are stored as null, so later lookups return false without trying again.
 */
package accessibility.tree;

import app.accessibility.LogUtils;

import android.text.TextUtils;

import java.util.HashMap;

public class ClassCache {
    public static final HashMap<String, Class<?>> classCache = new HashMap<>();

    public static boolean isClassMatch(CharSequence clsName, Class<?> cls) {
        if (clsName == null || cls == null) {
            return false;
        }

        if (TextUtils.equals(clsName, cls.getName())) {
            return true;
        }

        Class<?> clazz = loadClassCached(clsName.toString());
        // For example "android.widget.CheckBox" checked against CompoundButton loads CheckBox and
        // passes because CheckBox extends CompoundButton.
        return clazz != null && cls.isAssignableFrom(clazz);
    }

    public static Class<?> loadClassCached(String className) {
        if (TextUtils.isEmpty(className)) {
            LogUtils.logDebugLong("ClassLoadingCache", "Missing class name. Failed to load class.");
            return null;
        }
        if (classCache.containsKey(className)) {
            return classCache.get(className);
        }
        Class<?> clazz = null;
        try {
            ClassLoader loader = ClassCache.class.getClassLoader();
            if (loader != null) {
                clazz = loader.loadClass(className);
            }
            if (clazz == null) {
                LogUtils.logDebugLong("ClassLoadingCache", "Failed to load class: " + className);
            }
        } catch (ClassNotFoundException e) {
            LogUtils.logDebugLong("ClassLoadingCache", "Failed to load class: " + className);
        }

        classCache.put(className, clazz);
        return clazz;
    }


}
