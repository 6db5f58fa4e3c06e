/*
 * Launches WPActivity under three default locales and checks the language number it hands to the
 * engine, as recorded by ShadowWPActivity. "ja" must give 1, while "en" and "zh" both give 2. The
 * locale code serves as the assertion message.
 */
package com.dorneTor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WPActivityTest {

	@Test
	public void launchHandsTheLocalesLanguageToTheEngine() {
		String[] languages = { "ja", "en", "zh" };
		int[] expected = { 1, 2, 2 };
		for (int i = 0; i < languages.length; i++) {
			Locale.setDefault(new Locale(languages[i]));
			Robolectric.buildActivity(WPActivity.class).setup();
			assertEquals(languages[i], expected[i], ShadowWPActivity.language);
		}
	}
}
