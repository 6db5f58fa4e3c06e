/*
 * Runs the shell start against a server offering a forced version one above the bundled one, built
 * from a known dex text. It checks the whole path: a dialog was shown, the version was raised, the
 * downloaded file matches the pack's MD5, the unpacked dex jar holds exactly that text, and
 * config/version holds the new version.
 */
package com.selvatix.gamepad.sdk.shell.task.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorneTor.AppHost;
import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.UpdateServer;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.DataDirectory;
import com.selvatix.gamepad.sdk.shell.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	@Test
	public void forcedNewerVersionIsDownloadedVerifiedAndUnpacked() throws Exception {
		int newer = AppInfoCache.readAssetVersion(ShellGlobal.mContext) + 1;
		File pack = File.createTempFile("pack", null);
		// The "dex" is plain text, so after decoding and unzipping, the dex jar can be compared
		// byte for byte with the string.
		Files.write(pack.toPath(), UpdateServer.encodePack("dex\n035\0 newer".getBytes("UTF-8")));
		UpdateServer server = new UpdateServer("1").pack(newer, pack);
		server.start();
		try {
			assertTrue(AppHost.runMainLooperUntil(AppHost::finished));
		} finally {
			server.stop();
		}
		assertFalse(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(newer, AppInfoCache.getVersion(ShellGlobal.mContext));
		assertEquals(FileUtil.computeMd5(pack), FileUtil.computeMd5(new File(AppInfoCache.getVersionDir() + "/update")));
		assertEquals("dex\n035\0 newer", new String(Files.readAllBytes(
				new File(AppInfoCache.getDexJarPath(ShellGlobal.mContext)).toPath()), "UTF-8"));
		// config/version is read as a serialized int, so whatever writes it must use
		// ObjectOutputStream.writeInt for this to pass.
		ObjectInputStream config = new ObjectInputStream(new FileInputStream(DataDirectory.getFilePath("config/version")));
		assertEquals(newer, config.readInt());
		config.close();
	}
}
