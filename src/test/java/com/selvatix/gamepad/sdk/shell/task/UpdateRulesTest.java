/*
 * Uses Robolectric's plain Application, so each test starts without the shell's state and gets
 * mContext from the @Before method. The tests cover case-insensitive MD5 checks, seeding the
 * version file from assets, the four-hour check throttle, installing a download only on an MD5
 * match, decoding pack blocks from short reads, channel lookup, and cancelling one task by id.
 */
package com.selvatix.gamepad.sdk.shell.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dorneTor.AppHost;
import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.UpdateServer;
import com.selvatix.gamepad.sdk.shell.task.update.UpdateChecker;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;
import com.selvatix.gamepad.sdk.shell.util.FileUtil;
import com.selvatix.gamepad.sdk.shell.util.StreamCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

/** The rules the update steps rest on, each called directly, with no shell start running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateRulesTest {

	@Before
	public void setContext() {
		ShellGlobal.mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void verifyMd5MatchesTheFileIgnoringCase() throws Exception {
		File file = File.createTempFile("md5", null);
		Files.write(file.toPath(), "abc".getBytes("UTF-8"));
		// The expected value is the well-known MD5 of "abc" written in upper case, so passing
		// shows case is ignored. After one byte changes to "abd", even the lower-case hash must
		// not match.
		assertTrue(AppInfoCache.verifyMd5(file.getPath(), "900150983CD24FB0D6963F7D28E17F72"));
		Files.write(file.toPath(), "abd".getBytes("UTF-8"));
		assertFalse(AppInfoCache.verifyMd5(file.getPath(), "900150983cd24fb0d6963f7d28e17f72"));
	}

	@Test
	public void getVersionCopiesTheAssetVersionToTheChannelFolder() {
		File version = new File(AppInfoCache.getChannelPath() + "/version");
		// Both the file and the in-memory cache are cleared, so getVersion can answer from
		// neither; the test expects the asset version back and the file written again.
		version.delete();
		AppInfoCache.cachedVersion = -1;
		assertEquals(AppInfoCache.readAssetVersion(ShellGlobal.mContext), AppInfoCache.getVersion(ShellGlobal.mContext));
		assertTrue(version.exists());
	}

	@Test
	public void secondCheckWithinFourHoursSendsNoRequest() throws Exception {
		// Removing the timestamp file lets the first execute send a request.
		new File(AppInfoCache.getChannelPath() + "/checkupdate").delete();
		UpdateServer server = new UpdateServer("0");
		server.start();
		try {
			new UpdateChecker().execute();
			// Polls at most 100 times at 50 ms, about 5 s, until the first reply is logged, since
			// that request completes off the test thread.
			for (int i = 0; i < 100 && !logged("kyx_update content"); i++)
				Thread.sleep(50);
			// Made at once after the first, inside the four-hour window, so the server count must
			// stay 1 and the checker must log check:false.
			new UpdateChecker().execute();
			assertEquals(1, server.checks.get());
			assertTrue(logged("kyx_update check:false"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void updateIsInstalledOnlyWhenTheDownloadMatchesItsMd5() throws Exception {
		int older = AppInfoCache.getVersion(ShellGlobal.mContext);
		int newer = older + 1;
		File pack = new File("src/main/assets/kyx_data");
		// A "broken" file is placed where the download lands, so it can be seen whether
		// checkVersion replaced it.
		File update = new File(AppInfoCache.getChannelPath() + "/" + newer + "/update");
		update.getParentFile().mkdirs();
		Files.write(update.toPath(), "broken".getBytes("UTF-8"));
		UpdateServer server = new UpdateServer("0").pack(newer, pack);
		server.start();
		try {
			// The made-up md5 cannot match the served pack, so both the old file contents and the
			// older version must stay.
			new UpdateChecker().checkVersion(ShellGlobal.mContext, newer,
					"http://api.update-host.example/packs/" + newer, "0123456789abcdef0123456789abcdef", false);
			assertEquals("broken", new String(Files.readAllBytes(update.toPath()), "UTF-8"));
			assertEquals(older, AppInfoCache.getVersion(ShellGlobal.mContext));
			// Called again with the pack's real md5, this time it must replace the file and raise
			// the version to newer.
			new UpdateChecker().checkVersion(ShellGlobal.mContext, newer,
					"http://api.update-host.example/packs/" + newer, FileUtil.computeMd5(pack), false);
		} finally {
			server.stop();
		}
		assertEquals(FileUtil.computeMd5(pack), FileUtil.computeMd5(update));
		assertEquals(newer, AppInfoCache.getVersion(ShellGlobal.mContext));
	}

	@Test
	public void copyStreamDecodesShortReadsAndFailsOnABadBlock() throws Exception {
		// The pack arrives in two uneven reads, the first only 10 bytes, so decoding must not rely
		// on each read filling a 1024-byte block.
		byte[] pack = UpdateServer.encodePack("dex".getBytes("UTF-8"));
		File out = File.createTempFile("pack", null);
		StreamCipher.copyStream(new SequenceInputStream(new ByteArrayInputStream(pack, 0, 10),
				new ByteArrayInputStream(pack, 10, pack.length - 10)), new FileOutputStream(out));
		assertNotNull(new ZipFile(out).getEntry("classes.dex"));
		// Flipping one bit in the first block no longer agrees with that block's two trailing
		// check bytes, and copyStream is expected to reject this with a RuntimeException.
		pack[0] ^= 1;
		assertThrows(RuntimeException.class, () -> StreamCipher.copyStream(new ByteArrayInputStream(pack), new FileOutputStream(out)));
	}

	@Test
	public void channelFallsBackToMetaDataThenDefault() {
		// The first value is what getChannel gives while the package has no kyx_channel meta-data.
		assertEquals("xiaomi_ad", AppInfoCache.getChannel(ShellGlobal.mContext));
		Bundle metaData = new Bundle();
		metaData.putString("kyx_channel", "meta_channel");
		// Puts kyx_channel into the package's meta-data, which getChannel must then return in
		// place of the earlier value.
		shadowOf(ShellGlobal.mContext.getPackageManager())
				.getInternalMutablePackageInfo(ShellGlobal.mContext.getPackageName()).applicationInfo.metaData = metaData;
		assertEquals("meta_channel", AppInfoCache.getChannel(ShellGlobal.mContext));
	}

	@Test
	public void cancelTaskCancelsOnlyTheTaskWithThatId() throws Exception {
		BaseTaskRunner runner = new BaseTaskRunner() {
		};
		// started reaches zero once both tasks are running, and release holds them blocked until
		// task 1 has been cancelled.
		CountDownLatch started = new CountDownLatch(2);
		CountDownLatch release = new CountDownLatch(1);
		List<Object> results = new Vector<Object>();
		for (int id = 1; id <= 2; id++) {
			final int taskId = id;
			runner.submitTask(() -> {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					return "interrupted " + taskId;
				}
				return "done " + taskId;
			}, results::add, taskId, false);
		}
		shadowOf(Looper.getMainLooper()).idle();
		started.await();
		// Task 1 is cancelled while blocked. The final check expects its result never to reach the
		// callback, while task 2 completes normally.
		runner.cancelTask(1);
		release.countDown();
		// The main looper is run until the runner's task list is empty, so results is complete
		// when compared.
		assertTrue(AppHost.runMainLooperUntil(() -> runner.tasks.isEmpty()));
		assertEquals(List.of("done 2"), results);
	}

	/**
	 * Looks through every log Robolectric captured in this test for a message containing the given
	 * text.
	 */
	private static boolean logged(String message) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
	}
}
