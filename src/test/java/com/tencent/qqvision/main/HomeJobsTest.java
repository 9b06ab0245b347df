/*
 * Covers the home screen's background and first-run jobs against a stub server that is started
 * before each test and stopped after it. The jobs are the swipeable guide with its page dots, the
 * help screen, the exit dialog, the version check with its download, and statistics uploads held
 * back while offline. Guide tests send touches and dot clicks, then settle() runs the main looper
 * and draws so the guide reports its page. Network work runs on app threads, so tests wait on
 * preferences, logs, dialogs or server request counts.
 */
package com.tencent.qqvision.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.R;

import host.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startWithServer();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void guideOnFirstLaunchFollowsSwipesAndDotsThenNeverAgain() {
		ActivityController<QQVisionActivity> first = AppTestSupport.launchHome();
		QQVisionActivity home = first.get();
		GuideScrollLayout guide = (GuideScrollLayout) home.findViewById(R.id.scrollLayout);
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.guide_round_layout);
		// The guide turns visible asynchronously, so the test waits for it before reading scroll
		// positions.
		AppTestSupport.waitFor(() -> guide.getVisibility() == View.VISIBLE);
		settle(home);
		// Page 0 is current at the start.
		assertCurrentDot(dots, 0);

		swipeLeft(guide);
		settle(home);
		// One left swipe scrolls exactly one page width; for example, a 480-pixel guide ends at
		// scrollX 480.
		assertEquals(guide.getWidth(), guide.getScrollX());
		assertCurrentDot(dots, 1);

		// Clicking the third dot jumps straight to page 2, which is twice the width.
		dots.getChildAt(2).performClick();
		settle(home);
		assertEquals(2 * guide.getWidth(), guide.getScrollX());
		assertCurrentDot(dots, 2);

		swipeLeft(guide); // the page after the last ends the guide
		settle(home);
		// Leaving the guide hides both the pages and the row of dots.
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(View.GONE, dots.getVisibility());

		AppTestSupport.waitForAppThreads(); // the launch is recorded
		// The first activity is destroyed before the second launch, which has to read the recorded
		// launch and skip the guide.
		first.pause().stop().destroy();
		QQVisionActivity again = AppTestSupport.launchHome().get();
		AppTestSupport.waitForAppThreads();
		assertEquals(View.GONE, again.findViewById(R.id.scrollLayout).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.guide_round_layout).getVisibility());
	}

	@Test
	public void helpOpensAndItsFinishButtonClosesIt() {
		QQVisionActivity home = AppTestSupport.launchHome().get();
		home.findViewById(R.id.help).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(QQVisionHelpActivity.class.getName(), intent.getComponent().getClassName());

		QQVisionHelpActivity help = Robolectric.buildActivity(QQVisionHelpActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpMianImage).getVisibility());
		assertFalse(help.isFinishing());
		// The finish button closes only the help screen.
		help.findViewById(R.id.help_finish).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void backAsksToExitCancelStaysOkFinishes() {
		StubServer.setAnnouncedVersion("1.0", "0"); // no update dialog to race the exit one
		QQVisionActivity home = AppTestSupport.launchHome().get();
		pressBack(home);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Back raises the exit confirmation instead of finishing at once.
		assertEquals(home.getString(R.string.exit_dialog_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dismissal, and anything the click posted, run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		pressBack(home);
		assertTrue(dialog.isShowing()); // the same managed dialog again
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void anotherVersionOffersUpdateAndTheUnsignedDownloadIsRefused() {
		QQVisionActivity home = AppTestSupport.launchHome().get();
		// The version check runs in the background, so the test waits until an update dialog
		// exists and is showing.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.findNewVersion), shadowOf(offer).getMessage().toString());

		// Accepting the update fetches the package from the stub server; it is refused, so a
		// failure toast appears and the progress dialog closes.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> "新版本下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one download request was made.
		assertEquals(1, StubServer.requestCount("/latest.apk"));
		assertFalse(home.pBar.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity()); // no installer for it
	}

	@Test
	public void sameVersionOffersNothing() {
		StubServer.setAnnouncedVersion("1.0", "0");
		AppTestSupport.launchHome();
		AppTestSupport.waitForAppThreads();
		// One log line under that tag shows the version message ran, so the missing dialog is not
		// a matter of timing.
		assertEquals(1, ShadowLog.getLogsForTag("pastVersion").size()); // the update message has run
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !dialog.isShowing());
		assertEquals(1, StubServer.requestCount("/version.html"));
	}

	@Test
	public void startsUploadInstallAndUseCountsOfflineStartsAreCounted() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Replaces the active network with a disconnected Wi-Fi one; the original is kept so it
		// can be restored.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Each offline launch raises use_count, which is awaited as 1 and then 2; each activity is
		// destroyed before the next launch.
		for (int i = 1; i <= 2; i++) {
			final int count = i;
			ActivityController<QQVisionActivity> offline = AppTestSupport.launchHome();
			AppTestSupport.waitFor(() -> prefs().getInt("use_count", 0) == count);
			offline.pause().stop().destroy();
		}
		assertEquals("1", prefs().getString("first_launch_version", "")); // install not sent yet
		assertEquals(0, StubServer.uploads().size());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, one more launch sends both pending reports.
		AppTestSupport.launchHome();
		// Waits up to 10000 ms for two uploads.
		assertTrue(StubServer.awaitUploads(2, 10000));
		// After the uploads the counter is back at 0 and the stored version holds the full version
		// string.
		AppTestSupport.waitFor(() -> prefs().getInt("use_count", -1) == 0
				&& "1.0.0".equals(prefs().getString("first_launch_version", "")));
		List<StubServer.Upload> uploads = StubServer.uploads();
		assertEquals(2, uploads.size());
		// The two uploads may arrive in either order, so each is picked out by its command value.
		StubServer.Upload install = uploads.get(0).command == 0x1001 ? uploads.get(0) : uploads.get(1);
		StubServer.Upload use = uploads.get(0).command == 0x1002 ? uploads.get(0) : uploads.get(1);
		assertEquals(0x1001, install.command);
		assertEquals("1.0.0", install.json.getString("Version"));
		assertEquals("1001", install.json.getString("PackageId"));
		assertEquals("10000", install.json.getString("SupplyID"));
		assertEquals(0x1002, use.command);
		assertFalse(use.json.has("Key"));
		assertEquals(3, use.json.getInt("Value")); // two offline starts and this one
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sosovision_pref", Context.MODE_PRIVATE);
	}

	private static void pressBack(QQVisionActivity home) {
		// A down event followed by an up event makes a full key press; the idle then lets the
		// resulting dialog show.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipeLeft(View guide) {
		int w = guide.getWidth(), y = guide.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Drags from 90% to 20% of the width, for example from 432 to 96 on a 480-pixel guide, a
		// leftward move of 70%.
		float[] xs = { w * 0.9f, w * 0.2f, w * 0.2f };
		for (int i = 0; i < actions.length; i++) {
			// All three events share one down time and step by 10 ms, so they form a single
			// gesture.
			MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], y, 0);
			guide.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Lets the guide's scroller come to rest and draws the screen, which reports the page it stopped on. */
	private static void settle(QQVisionActivity home) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View decor = home.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// Idles again to run whatever the draw posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertCurrentDot(ViewGroup dots, int page) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Only the current page's dot is disabled; every other dot must be enabled.
			assertEquals("dot " + i, i != page, dots.getChildAt(i).isEnabled());
		}
	}
}
