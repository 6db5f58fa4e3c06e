/*
 * Background thread that asks the update server whether a newer pack exists. It reads the bundled
 * asset version and the installed version, builds a signed query with the MAC address, channel and
 * package name, parses the JSON reply, and passes the first row to the owner's checkVersion. If
 * the reply is never handed on, because of a failure or an empty rows array, the finally block
 * calls UpdateManager.startUpdate so the update steps still go on. Once checked is set, that call
 * is skipped.
 */
package com.selvatix.gamepad.sdk.shell.task.update;

import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.task.UpdateManager;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.ShellLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

class UpdateCheckThread extends Thread {
    /**
     * Supplies the MAC address and the checkVersion step that receives a successful reply.
     */
    final UpdateChecker owner;

    UpdateCheckThread(UpdateChecker owner) {
        this.owner = owner;
    }

    /**
     * 关闭输入流和网络连接，以免有内存泄漏
     */
    private void closeConnection(InputStream is, HttpURLConnection connection) {
        //关闭网络链接
        if (is != null) {
            // Each close is caught on its own, so a failing stream close still lets the connection
            // be disconnected.
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void run() {
        HttpURLConnection connection = null;
        InputStream is = null;
        // 版本信息已交给owner处理时不再调用startUpdate
        boolean checked = false;
        try {
            int baseVersion = AppInfoCache.readAssetVersion(ShellGlobal.mContext);
            ShellLogger.logInfo("获取asset中的版本号信息：" + baseVersion);
            int currentVersion = AppInfoCache.getVersion(ShellGlobal.mContext);
            ShellLogger.logInfo("获取内置储存卡中的版本号信息：" + currentVersion);
            String mac = owner.getMacAddress();
            String channel = AppInfoCache.getChannel(ShellGlobal.mContext);
            String packageName = ShellGlobal.mContext.getPackageName();
            // signUrl gets the bare endpoint and the encoded parameters, and returns them with a
            // key appended, all of which follows the "?". A null MAC, channel or package name is
            // sent as an empty value. For example, baseVersion 3 and currentVersion 5 give
            // "mac=...&baseVersion=3&currentVersion=5&channel=...&packagename=...".
            String url = "http://api.update-host.example/tvapi/checkupdates.php?" +
                    UpdateChecker.signUrl("http://api.update-host.example/tvapi/checkupdates.php",
                            "mac=" + URLEncoder.encode(mac == null ? "" : mac, "UTF-8") +
                                    "&baseVersion=" + baseVersion +
                                    "&currentVersion=" + currentVersion +
                                    "&channel=" + URLEncoder.encode(channel == null ? "" : channel, "UTF-8") +
                                    "&packagename=" + URLEncoder.encode(packageName == null ? "" : packageName, "UTF-8"));
            ShellLogger.logInfo("kyx_update update url:" + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read timeout throws into the catch below, which leaves checked false,
            // so startUpdate still runs.
            connection.setConnectTimeout(3 * 1000);
            connection.setReadTimeout(5 * 1000);
            is = connection.getInputStream();
            // The whole body is gathered as bytes before decoding, so a UTF-8 character split
            // across two 1 KB reads is still decoded intact.
            byte[] buffer = new byte[1024];
            int read = -1;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            String content = new String(os.toByteArray(), "UTF-8");
            ShellLogger.logInfo("kyx_update content:" + content);

            JSONObject result = new JSONObject(content);
            JSONArray rows = result.getJSONArray("rows");
            // Empty rows means nothing newer. Returning here still runs finally with checked
            // false, so startUpdate is called.
            if (rows.length() <= 0) {
                return;
            }
            // Only the first row is read. A missing version, url, md5 or force key makes
            // getInt/getString throw, which also ends in startUpdate.
            JSONObject row = rows.getJSONObject(0);
            int newVersion = row.getInt("version");
            String updateUrl = row.getString("url");
            String md5 = row.getString("md5");
            String forceValue = row.getString("force");
            // force arrives as a string. An empty or non-numeric value stays 0 (not forced), while
            // any non-zero number, such as "1", counts as forced.
            int force = 0;
            if (!TextUtils.isEmpty(forceValue)) {
                try {
                    force = Integer.parseInt(forceValue);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            boolean isForce = force != 0;
            UpdateManager.getInstance().setChecking(isForce);
            // Set before checkVersion, so if checkVersion throws, finally does not also call
            // startUpdate.
            checked = true;
            this.owner.checkVersion(ShellGlobal.mContext, newVersion, updateUrl, md5, isForce);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeConnection(is, connection);
            if (!checked) {
                UpdateManager.getInstance().startUpdate();
            }
        }
    }


}
