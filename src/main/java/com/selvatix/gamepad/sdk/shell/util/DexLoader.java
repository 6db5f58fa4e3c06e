/*
 * Loads an external dex file into the running app. It creates a DexClassLoader and installs it,
 * via reflection, as the parent of the context's class loader, so classes from the dex are found
 * through normal parent delegation. The new loader's own parent is the original parent, keeping
 * system classes reachable. A static flag turns repeated calls into no-ops unless forceReload is
 * set.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;

public class DexLoader {
    private static Application application;
    private static boolean loaded;
    private static ClassLoader parentLoader;

    public static void setApplication(Application application) {
        DexLoader.application = application;
    }

    public static void loadDex(Context context, String dexPath, String odexPath, boolean forceReload) {
        File dexFile = new File(dexPath);
        if(dexFile.exists() && (!loaded || forceReload)) {
            // Captured only once, so a forced reload chains to the original parent rather than to
            // a previously installed DexClassLoader.
            if(parentLoader == null) {
                parentLoader = context.getClassLoader().getParent();
            }

            DexClassLoader loader = new DexClassLoader(dexPath, odexPath, getNativeLibraryDir(context), parentLoader);
            ReflectFields.setFieldValue(context.getClassLoader(), "parent", loader);
            loaded = true;
        }

    }

    private static String getNativeLibraryDir(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Class<?> infoClass = info.getClass();

            try {
                Field field = infoClass.getDeclaredField("nativeLibraryDir");
                return (String)field.get(info);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            return new File(info.dataDir, "lib").getAbsolutePath();
        }
    }
}
