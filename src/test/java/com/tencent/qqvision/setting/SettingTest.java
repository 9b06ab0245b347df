/*
 * Exercises the settings screen reached from the home screen's setting button. The auto-save check
 * box must persist across reopenings. Check-update must show a new-version dialog whose positive
 * button downloads the APK from StubServer and starts the package installer, or show toasts for a
 * current version and for no network. The feedback, about and finish entries are checked as well.
 * Setup resets process state and starts StubServer announcing version 1.0 build 0 before home
 * launches. openSettings and click reach every screen and row the way a tap would.
 */
package com.tencent.qqvision.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.R;
import com.tencent.qqvision.main.QQVisionActivity;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.Utils;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private QQVisionActivity home;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetProcessState();
		AppTestSupport.waitForAppThreads();
		// reset clears the recorded uploads and request counts and returns to the data file's
		// version, which the next line then overrides.
		StubServer.reset();
		StubServer.setAnnouncedVersion("1.0", "0"); // the home start offers nothing
		StubServer.start();
		home = AppTestSupport.launchHome().get();
		// Waiting again lets the threads home started at launch finish before a test clicks
		// anything.
		AppTestSupport.waitForAppThreads();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void autoSaveIsStoredAndShownOnReopening() {
		ActivityController<SettingActivity> first = openSettings();
		CheckBoxPreference box = (CheckBoxPreference) first.get().findPreference("save_picture_preference");
		assertFalse(box.isChecked());
		// Clicking the row toggles the box and the stored value Utils.isAutoSave reads.
		click(first.get(), box);
		assertTrue(Utils.isAutoSave(home));
		// Destroying the first screen makes the second one read the value back from storage
		// instead of sharing the first one's state.
		first.pause().stop().destroy();

		ActivityController<SettingActivity> second = openSettings();
		box = (CheckBoxPreference) second.get().findPreference("save_picture_preference");
		assertTrue(box.isChecked());
		click(second.get(), box);
		assertFalse(Utils.isAutoSave(home));
	}

	@Test
	public void checkUpdateOffersTheNewVersionAndOpensTheInstaller() {
		// Announces a version newer than the 1.0 build 0 that offered nothing at setup, before the
		// screen opens.
		StubServer.setAnnouncedVersion("1.1", "2");
		SettingActivity setting = openSettings().get();
		click(setting, setting.findPreference("preference_tencent_checkUpdate"));
		// Idling the main looper runs whatever the check posted back to it, before the latest
		// dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals(setting.getString(R.string.findNewVersion), shadowOf(offer).getMessage().toString());

		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download finishes off the main thread, so the test polls until an installer intent
		// has been recorded.
		AppTestSupport.waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
		Intent installer = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The APK path was requested exactly once.
		assertEquals(1, StubServer.requestCount(Uri.parse(GlobalData.NEW_APK_URL).getPath()));
		// The installer's file must match the length of stubs/data/latest.apk, the bytes the stub
		// serves for any APK request.
		assertEquals(new File("stubs/data/latest.apk").length(), new File(installer.getData().getPath()).length());
	}

	@Test
	public void checkUpdateSameVersionAndNoNetworkShowTheirToasts() {
		SettingActivity setting = openSettings().get();
		Preference check = setting.findPreference("preference_tencent_checkUpdate");
		click(setting, check);
		shadowOf(Looper.getMainLooper()).idle();
		// With setup's 1.0 build 0 still announced, the check finds nothing newer.
		assertEquals(setting.getString(R.string.nowVersionNew), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a disconnected Wi-Fi network the active one, so the next check must report no
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		click(setting, check);
		// No looper idle precedes this: the no-network toast is already the latest when the click
		// returns.
		assertEquals(setting.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackAboutAndFinish() {
		SettingActivity setting = openSettings().get();
		click(setting, setting.findPreference("preference_tencent_feedback"));
		Intent browse = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(GlobalData.FEEDBACK_URL), browse.getData());

		click(setting, setting.findPreference("preference_tencent_about"));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(setting.getString(R.string.about), shadowOf(about).getTitle().toString());
		// The about text sits in the dialog's custom view, so that view's inner text is searched
		// for the about_info string.
		assertTrue(shadowOf((android.view.View) about.findViewById(android.R.id.custom)).innerText()
				.contains(setting.getString(R.string.about_info)));

		setting.findViewById(R.id.setting_finish).performClick();
		assertTrue(setting.isFinishing());
	}

	/** The home setting button's intent, started as the system would. */
	private ActivityController<SettingActivity> openSettings() {
		home.findViewById(R.id.setting).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Checks that the recorded intent targets SettingActivity before building that activity
		// from it, since the click only records the intent.
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup();
	}

	/** Taps the preference's row in the settings list. */
	private static void click(SettingActivity setting, Preference preference) {
		ListView list = setting.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the preference object.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		// A preference with no row in the list fails the test here.
		throw new AssertionError("no row for " + preference.getKey());
	}
}
