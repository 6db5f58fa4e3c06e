package com.selvatix.gamepad.sdk.shell.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.AppInfoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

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
		assertTrue(AppInfoCache.verifyMd5(file.getPath(), "900150983CD24FB0D6963F7D28E17F72"));
		Files.write(file.toPath(), "abd".getBytes("UTF-8"));
		assertFalse(AppInfoCache.verifyMd5(file.getPath(), "900150983cd24fb0d6963f7d28e17f72"));
	}
}
