/*
 * Static file helpers. They open an output stream after creating missing parent directories, copy
 * a whole stream into a file and close both ends, and hash a file with MD5, which
 * UpdateChecker.toHex turns into text.
 */
package com.selvatix.gamepad.sdk.shell.util;

import com.selvatix.gamepad.sdk.shell.task.update.UpdateChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil {

	/**
	 * 打开文件输出流，目录不存在时先创建
	 */
	public static FileOutputStream openOutputStream(String path) throws IOException {
		File parent = new File(path).getParentFile();
		// A path without a parent, such as a bare file name, skips directory creation and opens
		// relative to the working directory.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		return new FileOutputStream(path);
	}

	/**
	 * 拷贝整个流，完成后关闭两端
	 */
	public static void copyStream(InputStream in, FileOutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Delegates straight to copyStream, so it too closes both streams.
	 */
	public static void copyAsset(InputStream in, FileOutputStream out) throws IOException {
		copyStream(in, out);
	}

	public static String computeMd5(File file) throws Exception {
		// The file is hashed in 1 KB chunks, so a large pack is never held in memory whole.
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				digest.update(buffer, 0, len);
		} finally {
			in.close();
		}
		return UpdateChecker.toHex(digest.digest());
	}
}
