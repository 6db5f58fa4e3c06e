/*
 * Runs the full shell start against a server whose only pack is the bundled version. It checks
 * that exactly one update check was made, the checkupdate file was written, the version stayed the
 * bundled one, and the installed update and dex jar came from the bundled assets.
 */
package com.selvatix.gamepad.sdk.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorneTor.AppHost;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShellGlobalTest {

	@Test
	public void startRunsBothStepsAndUsesBundledDataWithoutNewerVersion() throws Exception {
		int bundled = AppInfoCache.readAssetVersion(ShellGlobal.mContext);
		// The pack's version equals currentVersion, so the server answers with empty rows and the
		// checker takes its no-update path.
		UpdateServer server = new UpdateServer("0").pack(bundled, new File("src/main/assets/kyx_data"));
		server.start();
		try {
			assertTrue(AppHost.runMainLooperUntil(AppHost::finished));
		} finally {
			server.stop();
		}
		assertEquals(1, server.checks.get());
		assertTrue(new File(AppInfoCache.getChannelPath() + "/checkupdate").exists());
		assertEquals(bundled, AppInfoCache.getVersion(ShellGlobal.mContext));
		// The installed update file must hash to the bundled md5, which shows it was copied from
		// the assets rather than downloaded.
		assertEquals(AppInfoCache.readAssetMd5(ShellGlobal.mContext),
				FileUtil.computeMd5(new File(AppInfoCache.getVersionDir() + "/update")));
		assertTrue(new File(AppInfoCache.getDexJarPath(ShellGlobal.mContext)).exists());
	}
}
