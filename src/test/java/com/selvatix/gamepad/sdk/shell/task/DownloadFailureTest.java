/*
 * Makes the download of a forced newer version fail by putting a directory where the temporary
 * download file would be written. It checks that the update steps still report completion exactly
 * once and that the last dialog is no longer showing.
 */
package com.selvatix.gamepad.sdk.shell.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorneTor.AppHost;
import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.UpdateServer;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

	@Test
	public void failedForcedDownloadClosesTheDialogAndFinishesOnce() throws Exception {
		int newer = AppInfoCache.readAssetVersion(ShellGlobal.mContext) + 1;
		// a folder where the download is to be written makes it fail
		new File(AppInfoCache.getChannelPath() + "/" + newer + "/updatetemp").mkdirs();
		// Force "1" makes the reply forced, which is why a dialog is expected and must be closed
		// after the failure.
		UpdateServer server = new UpdateServer("1").pack(newer, new File("src/main/assets/kyx_data"));
		server.start();
		try {
			// It also waits for UpdateManager's task list to empty, so a second finish from a
			// leftover task would already be logged when the count is taken.
			assertTrue(AppHost.runMainLooperUntil(() -> AppHost.finished() && UpdateManager.getInstance().tasks.isEmpty()));
		} finally {
			server.stop();
		}
		assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("kyx_update finished")).count());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
