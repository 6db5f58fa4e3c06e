/*
 * Eager singleton that creates files/selvatix/datas under the app's internal storage when the
 * class is first loaded, then builds file paths inside it. ShellGlobal.mContext must already be
 * set by then, since the constructor reads it.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

import java.io.File;

public class DataDirectory {
    private static DataDirectory instance = new DataDirectory();
    private File dataDir;

    private DataDirectory() {
        initDataDir(ShellGlobal.mContext);
    }

    private void initDataDir(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + "/selvatix/datas/";
        this.dataDir = new File(path);
        this.dataDir.mkdirs();
    }

    public static String getDataPath(String fileName) {
        return instance.dataDir != null?instance.dataDir.getAbsolutePath() + "/" + fileName:null;
    }

    public static String getFilePath(String fileName) {
        return instance.dataDir != null?instance.dataDir.getAbsolutePath() + "/" + fileName:null;
    }
}
