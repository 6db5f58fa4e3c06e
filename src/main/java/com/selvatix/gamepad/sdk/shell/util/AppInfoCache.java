/*
 * Resolves and stores per-app install data: the channel ID, a version number and an MD5 digest,
 * plus file paths built from them. The channel picks a data directory through DataDirectory. The
 * version file lives in that directory; it is seeded from the "kyx_version" asset on first read
 * and cached in cachedVersion. The MD5 file lives in a subdirectory named after the version.
 * Version files hold a Java-serialized int, so they must be written with ObjectOutputStream and
 * read with ObjectInputStream. The synchronized methods share the class lock, and the versioned
 * path getters call getVersion themselves.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AppInfoCache {
	/**
	 * In-memory copy of the version; -1 means not loaded yet, and getVersion treats only values
	 * above zero as cached.
	 */
	public static int cachedVersion = -1;

	/**
	 * 获取当前版本的目录
	 * 
	 * @return 版本目录
	 */
	public static String getVersionDir() {
		// For example, channel "abc" and version 5 give DataDirectory.getDataPath("abc") + "/5".
		// Because getVersion reads a file under getChannelPath, the channel resolves before the
		// version.
		return getChannelPath() + "/" + getVersion(ShellGlobal.mContext);
	}

	/**
	 * 获取渠道目录
	 * 
	 * @return 渠道存放点
	 */
	public static String getChannelPath() {
		return DataDirectory.getDataPath(getChannel(ShellGlobal.mContext));
	}

	/**
	 * 获取App签名hash值
	 * 
	 * @param context
	 *            当前Context
	 * @return App签名hash
	 */
	public static int getSignatureHash(Context context) {
		// Stays -1 if the package lookup fails or there are no signatures, since the indexing
		// exception is caught below.
		int signatureHash = -1;
		try {
			// Only the first signing certificate is hashed, via its string form; any further
			// certificates do not change the result.
			signatureHash = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().hashCode();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return signatureHash;
	}

	/**
	 * 获取渠道ID，先由ChannelReader读取，其次读取Manifest的meta-data
	 * <key>kyx_channel</key>，都没有时返回默认渠道
	 * 
	 * @param context
	 *            当前Context
	 * @return 渠道ID
	 */
	public static String getChannel(Context context) {
		String channel = ChannelReader.getChannel(context);
		// Meta-data is consulted only when ChannelReader yields null or an empty string.
		if (TextUtils.isEmpty(channel)) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = appInfo.metaData;
				// A missing or empty bundle leaves channel empty, so it falls through to the
				// default below.
				if (bundle != null && bundle.size() > 0) {
					channel = bundle.getString("kyx_channel");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(channel)) {
			// Hard-coded default, so every path built from the channel has a non-empty directory
			// name.
			channel = "xiaomi_ad";
		}
		return channel;
	}

	/**
	 * 从assets读取版本号
	 * 
	 * @param context
	 *            当前Context
	 * @return 版本号
	 */
	public static synchronized int readAssetVersion(Context context) {
		ObjectInputStream ois = null;
		try {
			// The asset holds a serialized int, so reading raw bytes would return stream-header
			// bytes rather than the number.
			InputStream inputStream = context.getAssets().open("kyx_version");
			ois = new ObjectInputStream(inputStream);
			return ois.readInt();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the asset cannot be opened or parsed.
		return 0;
	}

	/**
	 * 读取版本号，先读取硬盘中的版本号，如果不存在，则从Asset里面拷贝一份到硬盘
	 * 
	 * @param context
	 *            当前Context
	 * @return 版本号
	 */
	public static synchronized int getVersion(Context context) {
		// 已有缓存时直接返回
		if (cachedVersion > 0)
			return cachedVersion;

		// A cached 0 or -1 falls through, so the file is reread on every call until a positive
		// version is loaded.
		ObjectInputStream ois = null;
		try {
			String versionPath = getChannelPath() + "/version";
			// On first run the asset is copied byte for byte, keeping its serialization header, so
			// the ObjectInputStream below can parse the copy.
			if (!new File(versionPath).exists()) {
				// 不存在，拷贝一份到硬盘
				InputStream inputStream = context.getAssets().open("kyx_version");
				FileOutputStream os = FileUtil.openOutputStream(versionPath);
				FileUtil.copyStream(inputStream, os);
			}

			ois = new ObjectInputStream(new FileInputStream(versionPath));
			// If anything above throws, cachedVersion keeps its old value, so a caller that never
			// loaded a version gets -1.
			cachedVersion = ois.readInt();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cachedVersion;
	}

	/**
	 * 保存版本号
	 * 
	 * @param version
	 *            版本号
	 */
	public static synchronized void saveVersion(int version) {
		// The cache is set before writing, so later getVersion calls return the new number even if
		// the file write fails.
		cachedVersion = version;

		ObjectOutputStream oos = null;
		try {
			// Overwrites the same file getVersion reads, so the asset is not copied over it again.
			oos = new ObjectOutputStream(FileUtil.openOutputStream(getChannelPath() + "/version"));
			oos.writeInt(version);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null)
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存版本号到config目录
	 */
	public static synchronized void saveConfigVersion() {
		ObjectOutputStream oos = null;
		try {
			// Targets config/version through DataDirectory.getFilePath, a different place from the
			// channel's version file; getVersion may load the value from disk first.
			oos = new ObjectOutputStream(FileUtil.openOutputStream(DataDirectory.getFilePath("config/version")));
			oos.writeInt(getVersion(ShellGlobal.mContext));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null)
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从assets读取MD5
	 * 
	 * @param context
	 *            当前Context
	 * @return 读取的MD5
	 */
	public static synchronized String readAssetMd5(Context context) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("kyx_md5");
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			// Returns the whole asset content as UTF-8 text, including any trailing newline; null
			// below means it could not be read.
			return new String(outStream.toByteArray(), "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * MD5的读取，读取存放在硬盘的，如果不存在，则从asset拷贝一份
	 * 
	 * @param context
	 *            当前Context
	 * @return MD5的读取
	 */
	public static synchronized String readMd5(Context context) {
		FileInputStream inputStream = null;
		try {
			// Stored under the version directory, so each version gets its own MD5 file, seeded
			// from the "kyx_md5" asset.
			String md5Path = getVersionDir() + "/md5";
			if (!new File(md5Path).exists()) {
				// 不存在，拷贝一份到硬盘
				InputStream assetStream = context.getAssets().open("kyx_md5");
				FileOutputStream os = FileUtil.openOutputStream(md5Path);
				FileUtil.copyStream(assetStream, os);
			}
			inputStream = new FileInputStream(md5Path);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			return new String(outStream.toByteArray(), "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 校验文件的摘要值
	 * 
	 * @param filePath
	 *            文件路径
	 * @param md5
	 *            摘要值
	 * @return true 校验成功，false校验失败
	 */
	@SuppressLint("DefaultLocale")
	public static boolean verifyMd5(String filePath, String md5) {
		boolean checked = false;
		try {
			String fileMd5 = FileUtil.computeMd5(new File(filePath));
			// The comparison ignores case; a null md5 or a failed digest throws, is caught, and
			// yields false.
			checked = md5.toLowerCase().equals(fileMd5.toLowerCase());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return checked;
	}

	/**
	 * 保存MD5
	 * 
	 * @param md5
	 *            软件的MD5值
	 */
	public static synchronized void saveMd5(String md5) {
		FileOutputStream outputStream = null;
		try {
			// Written as plain UTF-8 bytes with no serialization header, which matches how readMd5
			// decodes it.
			outputStream = FileUtil.openOutputStream(getVersionDir() + "/md5");
			outputStream.write(md5.getBytes("UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取包的路径
	 * 
	 * @param context
	 *            当前Context
	 * @return 包的路径
	 */
	public static synchronized String getPackPath(Context context) {
		// Versioned resources sit under res/<version> via DataDirectory.getFilePath, not in the
		// channel directory; version 5 gives the path for "res/5/pack".
		return DataDirectory.getFilePath("res/" + getVersion(context) + "/pack");
	}

	/**
	 * 获取代码包路径
	 * 
	 * @param context
	 *            当前Context
	 * @return 代码包路径
	 */
	public static synchronized String getDexJarPath(Context context) {
		return DataDirectory.getFilePath("res/" + getVersion(context) + "/dex.jar");
	}

	/**
	 * 获取dex的缓存路径
	 * 
	 * @param context
	 *            当前Context
	 * @return dex缓存路径
	 */
	public static synchronized String getDexTempPath(Context context) {
		// The trailing slash makes this a directory path, unlike the pack and dex.jar file paths.
		return DataDirectory.getFilePath("res/" + getVersion(context) + "/dextemp/");
	}
}
