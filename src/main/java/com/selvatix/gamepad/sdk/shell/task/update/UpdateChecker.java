package com.selvatix.gamepad.sdk.shell.task.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.task.UpdateManager;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.ShellLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;

public class UpdateChecker implements Step {

	private static final char[] hex = { 
			'0', '1', '2', '3', 
			'4', '5', '6', '7', 
			'8', '9', 'a', 'b', 
			'c', 'd', 'e', 'f' };

	public static String signUrl(String urlString, String params) {
		try {
			URI uri = new URI(urlString);
			String hash = md5(uri.getHost() + uri.getPath(), "UTF-8");
			params = params + "&key=" + md5(hash + params, "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static String md5(String str, String enc) {
		String result = "";
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.update(str.getBytes(enc));
			result = toHex(msgDigest.digest());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String toHex(byte[] digests) {
		StringBuilder builder = new StringBuilder(digests.length * 2);
		for (int i = 0; i < digests.length; ++i) {
			builder.append(hex[(digests[i] & 0xF0) >>> 4]);
			builder.append(hex[digests[i] & 0xF]);
		}
		return builder.toString();
	}
	
	@Override
	public void execute() {
		boolean needCheck = needsCheck();
		ShellLogger.logInfo("kyx_update check:" + needCheck);
		if (needCheck)
		{
			recordCheckTime();
			new UpdateCheckThread(this).start();
		}
		else
			UpdateManager.getInstance().startUpdate();
	}

	ProgressDialog progressDialog;
	private boolean needsCheck() {
		String checkPath = AppInfoCache.getChannelPath() + "/checkupdate";
		File checkFile = new File(checkPath);
		if (!checkFile.exists())
			return true;
		
		DataInputStream ds = null;
		try {
			ds = new DataInputStream(new FileInputStream(checkFile));
			long lastTime = ds.readLong();
			long currentTime = System.currentTimeMillis();
			long diff = currentTime - lastTime;
			return diff > 4 * 60 * 60 * 1000;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (ds != null)
					ds.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	private void recordCheckTime() {
		DataOutputStream ds = null;
		try {
			String checkPath = AppInfoCache.getChannelPath() + "/checkupdate";
			File checkFile = new File(checkPath);
			File parent = checkFile.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			ds = new DataOutputStream(new FileOutputStream(checkFile));
			ds.writeLong(System.currentTimeMillis());
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (ds != null)
					ds.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	}
	
	final String getMacAddress() {
		String macAddress = "";
		try {
			WifiManager wifiMgr = (WifiManager) ShellGlobal.mContext.getSystemService(Context.WIFI_SERVICE);
			macAddress = wifiMgr.getConnectionInfo().getMacAddress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return macAddress;
	}
	
	public void checkVersion(Context context, int version, String updateUrl, String md5, boolean needProgress) {
		if (version <= AppInfoCache.getVersion(context)) {
			// ignore update
			UpdateManager.getInstance().startUpdate();
			return;
		}
		
		ShellLogger.logInfo("kyx_update version low");

		if (!TextUtils.isEmpty(updateUrl)) {
			
			downloadUpdate(version, updateUrl, md5, needProgress);
		} else {
			// no valid url
			UpdateManager.getInstance().startUpdate();
		}
	}
	
	private void downloadUpdate(int version, String url, String md5, boolean needProgress) {
		InputStream input = null;
		OutputStream output = null;
		File updateFile = null;
		File tempFile = null;
		
		try {
			String updatePath = AppInfoCache.getChannelPath() + "/" + version + "/update";
			updateFile = new File(updatePath);
			if (updateFile.exists()) {
				ShellLogger.logInfo("kyx_update version file exists");
				boolean md5Matched = AppInfoCache.verifyMd5(updatePath, md5);
				ShellLogger.logInfo("kyx_update check md5:" + md5Matched);
				if (md5Matched)
				{
					ShellLogger.logInfo("kyx_update local have");
					AppInfoCache.saveVersion(version);
					AppInfoCache.saveMd5(md5);
					UpdateManager.getInstance().startUpdate();
					return;
				}
			}
			
			if (!needProgress)
				UpdateManager.getInstance().startUpdate();
			else
			{
				showProgress();
			}
			
			ShellLogger.logInfo("kyx_update download");
			String tempPath = AppInfoCache.getChannelPath() + "/" + version  + "/updatetemp";
			
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3 * 1000);
			conn.setReadTimeout(5 * 1000);
			
			long totalSize = conn.getContentLength();
			long size = 0;
			
			tempFile = new File(tempPath);
			File updateTempDir = tempFile.getParentFile();
			if (!updateTempDir.exists())
				updateTempDir.mkdirs();
			
			// 获取下载的数据
			input = conn.getInputStream();
			// 获取updatetemp的OutputStream以便写入数据
			output = new FileOutputStream(tempFile);

			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
				// 长度未知（-1）时不显示进度
				if (needProgress && totalSize > 0) {
					size += len;
					double progress = size / (double)totalSize * 100;
					publishProgress((int)progress);
				}
			}
			if (needProgress)
				dismissProgress();
		} catch (Throwable e) {
			// 后台下载时startUpdate已调用；强制更新失败时关闭进度框并继续更新
			if (needProgress) {
				dismissProgress();
				UpdateManager.getInstance().startUpdate();
			}
			throw sneakyThrow(e);
		} finally {
			if (null != output) {
				try {
					output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (null != input) {
				try {
					input.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		if (null != tempFile && tempFile.exists() && AppInfoCache.verifyMd5(tempFile.getPath(), md5)) {
			tempFile.renameTo(updateFile);
			AppInfoCache.saveVersion(version);
			AppInfoCache.saveMd5(md5);
		}
		
		if (needProgress)
			UpdateManager.getInstance().startUpdate();
	}
	
	private void showProgress() {
		ShellGlobal.runOnMainThread(new UpdateDialogShower(this));
	}
	
	private void publishProgress(int progress) {
		ShellGlobal.runOnMainThread(new ProgressUpdater(this, progress));
	}
	
	private void dismissProgress() {
		ShellGlobal.runOnMainThread(new DialogDismisser(this));
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
