/*
 * Launches the home screen through the launcher intent and checks its start-up state. No
 * engine-failure dialog may appear and no progress dialog may still be showing. The dictionary
 * file must be extracted and answer lookups, and the six home buttons must be present and visible.
 */
package com.tencent.qqvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.tencent.qqvision.main.QQVisionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Static app state outlives a single test in the same JVM, so it is reset before each
		// launch.
		AppTestSupport.resetProcessState();
	}

	@Test
	public void launcherStartsHomeWithEngineAndDictionary() {
		QQVisionActivity home = AppTestSupport.launchHome().get();
		GlobalApplication app = home.getGlobalApplication();

		// the engine answered its init: a failure puts up the exit dialog; the loading one is gone
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				assertFalse(dialog.isShowing());
			} else {
				assertNotEquals(home.getString(R.string.lib_init_fail), shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		File db = new File(home.getFilesDir(), "Tencent/QQVision/Dict/dict_1.0.db");
		// A size over 1000 bytes shows the file was written with content, not merely created.
		assertTrue(db.length() > 1000);
		assertEquals("v. 跑；奔跑；经营", app.queryWord("Run"));
		// The lookup ignores case and maps the inflected form to the same entry as its base word;
		// an unknown word gives null.
		assertEquals("v. 跑；奔跑；经营", app.queryWord("running"));
		assertNull(app.queryWord("xyzzy"));

		for (int id : new int[] { R.id.setting, R.id.help, R.id.scanButton, R.id.cardButton,
				R.id.translationButton, R.id.takePhotoImageView }) {
			assertNotNull(home.findViewById(id));
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
	}
}
