package com.selvatix.gamepad.sdk.shell.task.update;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.task.UpdateManager;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.DexLoader;
import com.selvatix.gamepad.sdk.shell.util.FileUtil;
import com.selvatix.gamepad.sdk.shell.util.ShellLogger;
import com.selvatix.gamepad.sdk.shell.util.StreamCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateStep implements Step {

	private int version;
	private String md5;
	private String resPath;

	@Override
	public void execute() {
		ShellLogger.logInfo(this.getClass().getSimpleName());
		prepareResources();
		UpdateManager.getInstance().startUpdate();
	}

	public void prepareResources() {
		version = AppInfoCache.getVersion(ShellGlobal.mContext);
		md5 = AppInfoCache.readMd5(ShellGlobal.mContext);
		resPath = AppInfoCache.getVersionDir() + "/update";
		ShellLogger.logInfo("version=" + version + ", md5=" + md5 + ", resPath=" + resPath);

		File file = new File(resPath);
		if (!file.exists() || AppInfoCache.readAssetVersion(ShellGlobal.mContext) > version) {
			extractAssets();
		} else if (!AppInfoCache.verifyMd5(this.resPath, this.md5)) {
			extractAssets();
		}

		if (!isDexReady()) {
			ShellLogger.logInfo("分解resc和dex");
			copyUpdate();
			extractDex();
			AppInfoCache.saveConfigVersion();
		}
		
		loadDex();
	}

	private void loadDex() {
		ShellLogger.logInfo("加载dex");
		String dexJarPath = AppInfoCache.getDexJarPath(ShellGlobal.mContext);
		String dexTempPath = AppInfoCache.getDexTempPath(ShellGlobal.mContext);
		new File(dexTempPath).mkdirs();
		DexLoader.loadDex(ShellGlobal.mContext, dexJarPath, dexTempPath, UpdateManager.getInstance().isChecking());
	}

	private boolean isDexReady() {
		String packPath = AppInfoCache.getPackPath(ShellGlobal.mContext);
		String dexJarPath = AppInfoCache.getDexJarPath(ShellGlobal.mContext);
		File packFile = new File(packPath);
		File dexJarFile = new File(dexJarPath);
		
		return packFile.exists() && dexJarFile.exists();
	}

	private void extractDex() {
		InputStream in = null;
		OutputStream out = null;
		try {
			String packPath = AppInfoCache.getPackPath(ShellGlobal.mContext);
			String dexJarPath = AppInfoCache.getDexJarPath(ShellGlobal.mContext);

			ZipFile zipFile = new ZipFile(new File(packPath));
			ZipEntry entry = zipFile.getEntry("classes.dex");
			in = zipFile.getInputStream(entry);
			out = FileUtil.openOutputStream(dexJarPath);
			
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			zipFile.close();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void copyUpdate() {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(resPath);
			out = FileUtil.openOutputStream(AppInfoCache.getPackPath(ShellGlobal.mContext));
			
			StreamCipher.copyStream(in, out);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void extractAssets() {
		try {
			this.version = AppInfoCache.readAssetVersion(ShellGlobal.mContext);
			this.resPath = AppInfoCache.getChannelPath() + "/" + this.version + "/update";
			this.md5 = AppInfoCache.readAssetMd5(ShellGlobal.mContext);
			FileUtil.copyAsset(ShellGlobal.mContext.getAssets().open("kyx_data"), FileUtil.openOutputStream(this.resPath));
			AppInfoCache.saveVersion(this.version);
			AppInfoCache.saveMd5(this.md5);
		} catch (Exception ex) {
			ShellLogger.logThrowable(ex);
		}
	}

}
