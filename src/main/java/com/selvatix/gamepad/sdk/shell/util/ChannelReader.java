/*
 * Resolves a distribution channel string by checking an in-memory cache, then default shared
 * preferences, then a marker entry inside the installed APK. A value found in the APK is written
 * to preferences together with the current versionCode. Preferences are used only when that stored
 * versionCode matches the installed one, so an upgraded APK is read again.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelReader {
    /**
     * Process-wide cache; it stays empty when no channel is found, so each later call repeats the
     * preference and APK lookups.
     */
    private static String cachedChannel;

    public static String getChannel(Context context) {
        return getChannelOr(context, "");
    }

    /**
     * defaultChannel is returned only when both sources are empty; it is never cached or saved.
     */
    public static String getChannelOr(Context context, String defaultChannel) {
        String channel;
        if(TextUtils.isEmpty(cachedChannel)) {
            cachedChannel = readChannelFromPrefs(context);
            if(TextUtils.isEmpty(cachedChannel)) {
                cachedChannel = readChannelFromApk(context, "cztchannel");
                if(TextUtils.isEmpty(cachedChannel)) {
                    channel = defaultChannel;
                } else {
                    // Persisting here lets later launches of the same version skip scanning the
                    // APK.
                    saveChannel(context, cachedChannel);
                    channel = cachedChannel;
                }
            } else {
                channel = cachedChannel;
            }
        } else {
            channel = cachedChannel;
        }

        return channel;
    }

    private static String readChannelFromPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int versionCode = getVersionCode(context);
        // -1 means the package info lookup failed.
        if(versionCode == -1) {
            return "";
        } else {
            int oldVersionCode = prefs.getInt("cztchannel_version", -1);
            // Example: saved version 12 with installed 12 returns the saved channel; installed 13
            // returns empty, forcing a fresh APK read.
            return oldVersionCode == -1?"":(versionCode != oldVersionCode?"":prefs.getString("cztchannel", ""));
        }
    }

    private static String readChannelFromApk(Context context, String key) {
        String result = "";
        // sourceDir is the path of the installed APK, which is opened as a zip archive.
        String filePath = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            String entryName = "META-INF/" + key;

            String name;
            // Stops at the first entry whose name starts with META-INF/ plus key; if none matches,
            // the empty result is returned.
            do {
                if(!entries.hasMoreElements()) {
                    return result;
                }

                ZipEntry entry = entries.nextElement();
                name = entry.getName();
            } while(!name.startsWith(entryName));

            // Example: META-INF/cztchannel_abc_1 splits into three parts, and the substring after
            // the first underscore gives abc_1; a name with nothing after an underscore yields
            // empty.
            String[] splitResult = name.split("_");
            if(splitResult != null && splitResult.length >= 2) {
                result = name.substring(splitResult[0].length() + 1);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    private static void saveChannel(Context context, String channel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cztchannel", channel);
        editor.putInt("cztchannel_version", getVersionCode(context));
        // commit writes synchronously, so the value is stored before getChannelOr returns.
        editor.commit();
    }

    private static int getVersionCode(Context context) {
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 tells readChannelFromPrefs to ignore saved preferences.
            versionCode = -1;
        }

        return versionCode;
    }
}
