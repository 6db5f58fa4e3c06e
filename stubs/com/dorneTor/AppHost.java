package com.dorneTor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.UpdateServer;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.DataDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The start, with Robolectric as the host that Android would be: the Application (ShellGlobal) is
 * created, WPActivity launched (created, started, resumed) and the main looper run until the
 * update listener has logged that it finished and the newer pack is on disk; the log goes to
 * stdout, then the dialogs shown and the shell's data files are listed. The update server
 * stand-in holds the bundled pack as the next version and answers with the force flag given as
 * -Dforce (1 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		int newVersion = AppInfoCache.readAssetVersion(ShellGlobal.mContext) + 1;
		UpdateServer server = new UpdateServer(System.getProperty("force", "1")).pack(newVersion, new File("src/main/assets/kyx_data"));
		server.start();
		Robolectric.buildActivity(WPActivity.class).setup();
		File update = new File(AppInfoCache.getChannelPath() + "/" + newVersion + "/update");
		runMainLooperUntil(() -> finished() && update.exists());
		server.stop();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			System.out.println("dialog shown: " + shadowOf(dialog).getTitle());
		File data = new File(DataDirectory.getFilePath(""));
		try (Stream<Path> files = Files.walk(data.toPath())) {
			files.filter(path -> path.toFile().isFile())
					.forEach(path -> System.out.println("file: " + data.toPath().relativize(path) + " (" + path.toFile().length() + " bytes)"));
		}
		assertTrue(finished());
	}

	/** Runs the main looper until done holds, for 15 seconds at most; tells whether it holds. */
	public static boolean runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	/** Whether the shell's update listener has logged that the update steps finished. */
	public static boolean finished() {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("kyx_update finished"));
	}
}
