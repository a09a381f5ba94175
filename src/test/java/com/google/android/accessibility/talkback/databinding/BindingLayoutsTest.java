package com.google.android.accessibility.talkback.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every view-binding class in the build that looks its views up (has bind(View)) gets its layout
 * through the code's own inflate() (the holder field that it reads) or, without one, through the
 * layout named after it, and binds it: a missing view or a view of another type fails here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {
    private static final String[] PACKAGES = {
        "com/google/android/accessibility/talkback/databinding",
        "com/google/android/accessibility/utils/databinding",
        "com/velsatro/app/databinding",
        "com/velsatro/base/databinding",
        "com/velsatro/chat/databinding",
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> bindings() {
        TreeSet<String> names = new TreeSet<>();
        for (String pkg : PACKAGES) {
            String[] files = new File("target/classes", pkg).list();
            if (files == null) {
                continue;
            }
            for (String f : files) {
                String name = pkg.replace('/', '.') + "." + f.substring(0, f.length() - 6);
                if (f.endsWith("Binding.class") && looksViewsUp(name)) {
                    names.add(name);
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (String n : names) {
            out.add(new Object[] {n});
        }
        return out;
    }

    private static boolean looksViewsUp(String name) {
        try {
            Class.forName(name, false, BindingLayoutsTest.class.getClassLoader())
                    .getMethod("bind", View.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError rootOnly) {
            return false; // a binding with only its root looks nothing up
        }
    }

    private final String className;

    public BindingLayoutsTest(String className) {
        this.className = className;
    }

    @Test
    public void bindsItsLayout() throws Exception {
        Class<?> cls = Class.forName(className);
        Method bind = cls.getMethod("bind", View.class);
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat_Light));
        FrameLayout parent = new FrameLayout(inflater.getContext());
        try {
            Method inflate = null;
            try {
                inflate = cls.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            } catch (NoSuchMethodException noInflate) {
                // bound by its callers on a view that they inflate themselves
            }
            ViewBinding binding;
            if (inflate != null) {
                binding = (ViewBinding) inflate.invoke(null, inflater, parent, false);
            } else {
                String simple = cls.getSimpleName();
                String layout = simple.substring(0, simple.length() - "Binding".length())
                        .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
                int id = app.getResources().getIdentifier(layout, "layout", app.getPackageName());
                View root = inflater.inflate(id, parent, false);
                binding = (ViewBinding) bind.invoke(null, root);
                assertSame(root, binding.getRoot());
            }
            assertNotNull(binding.getRoot());
        } catch (InvocationTargetException e) {
            throw new AssertionError(className + ": " + e.getCause(), e.getCause());
        }
    }
}
