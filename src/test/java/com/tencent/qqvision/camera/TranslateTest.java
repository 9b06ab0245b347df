/*
 * Drives the translation camera from start to finish under Robolectric. Each test opens the home
 * screen and presses its translation button to reach the camera with a scene. It then swaps scenes
 * through ShadowCameraDevice and polls the result view's private "word" and "paraphrase" fields
 * until the expected text appears. Process state is reset before every test, so each one starts
 * from a fresh launch.
 */
package com.tencent.qqvision.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.Button;

import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.main.CircleView;
import com.tencent.qqvision.main.RecogThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import host.ShadowCameraDevice;

/** Home's translation button, the camera's scene read at the centre and looked up. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

	/**
	 * Set by open(); every test calls open() before it reads any view from this activity.
	 */
	private Activity camera;

	@Before
	public void setUp() {
		AppTestSupport.resetProcessState();
	}

	/**
	 * Tests that pass null here set their scene later through ShadowCameraDevice.
	 */
	private void open(String scene) {
		Activity home = AppTestSupport.launchHome().get();
		camera = AppTestSupport.openCamera(home, R.id.translationButton, AppTestSupport.scene(scene));
	}

	/** What OcrResultView draws: "word" or "paraphrase". */
	private String shown(String field) {
		// Reads the private field by reflection, so renaming the field in the view breaks these
		// helpers.
		return ReflectionHelpers.getField(camera.findViewById(R.id.ocr_result_view), field);
	}

	private void waitUntilShown(final String word) {
		// Polls instead of asserting once, because recognition finishes on its own thread some
		// frames after the scene changes.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown("word").equals(word);
			}
		});
	}

	@Test
	public void wordAtCentreShowsWithItsMeaningInTheCircle() {
		open("apple.png");
		waitUntilShown("apple");
		assertEquals("n. 苹果", shown("paraphrase"));
		// A positive radius shows that the circle around the recognised word was sized.
		float radius = ReflectionHelpers.getField(camera.findViewById(R.id.circle_view), "radius");
		assertTrue(radius > 0);
	}

	@Test
	public void inflectedWordShowsTheMeaningOfItsStem() {
		open("walked.png");
		waitUntilShown("walked");
		// The paraphrase belongs to the stem, while the shown word stays as printed.
		assertEquals("v. 走；步行 n. 散步", shown("paraphrase"));
	}

	@Test
	public void wordStartingAtTheCentreIsNotJoinedToTheWordBefore() {
		open("hello_world.png");
		// The centre falls on the start of the second word, so only that word is expected, not
		// both words joined.
		waitUntilShown("world");
		assertEquals("n. 世界", shown("paraphrase"));
	}

	@Test
	public void chineseFromTheLanguageDialogShowsTheLongestWordAtCentre() {
		open(null);
		Button language = (Button) camera.findViewById(R.id.buttonTransMode);
		assertEquals("英汉", language.getText().toString());
		language.performClick();
		// Item 1 of the language dialog switches the mode, and the button label confirms it before
		// the scene changes.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("汉英", language.getText().toString());

		ShadowCameraDevice.setScene(AppTestSupport.scene("daxuesheng.png")); // 大学生, centred on 学
		waitUntilShown("大学生");
		assertEquals("college student", shown("paraphrase"));
	}

	@Test
	public void blankSceneOrUnknownWordShowsNothingAndScanningGoesOn() {
		open(null);
		final int later = ShadowCameraDevice.frames() + 12; // past the tenth miss, which reaches the screen
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowCameraDevice.frames() >= later;
			}
		});
		assertEquals("", shown("word"));

		ShadowCameraDevice.setScene(AppTestSupport.scene("apple.png"));
		waitUntilShown("apple");
		ShadowCameraDevice.setScene(AppTestSupport.scene("table.png")); // not in the dictionary
		// Waiting for an empty word shows that a miss clears the earlier result instead of leaving
		// it on screen.
		waitUntilShown("");
		assertEquals("", shown("paraphrase"));
		ShadowCameraDevice.setScene(AppTestSupport.scene("apple.png"));
		waitUntilShown("apple");
		ShadowCameraDevice.setScene((Bitmap) null); // plain white
		waitUntilShown("");
	}

	@Test
	public void circleIsRedrawnOnTheProductThatSkipsItsAnimation() {
		open(null);
		CircleView circle = (CircleView) camera.findViewById(R.id.circle_view);
		String product = GlobalApplication.product;
		// The product name is a shared static, so it is restored in finally for the tests that run
		// after this one.
		GlobalApplication.product = "htc_chacha";
		try {
			// Clearing the flag first makes the assertion depend only on setRadius.
			shadowOf(circle).clearWasInvalidated();
			circle.setRadius(100, 320, 470);
			assertTrue(shadowOf(circle).wasInvalidated());
		} finally {
			GlobalApplication.product = product;
		}
	}

	@Test
	public void pausedAndQuicklyResumedWithTheSurfaceKeptGoesOnReading() {
		open(null);
		RecogThread recognition = ReflectionHelpers.getField(((CameraActivity) camera).getHandler(), "recogThread");
		// The sleep keeps the recognition handler busy for 300 ms across the pause and resume
		// below.
		recognition.getHandler().post(() -> { // a frame still being read at the pause
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		((CameraActivity) camera).onPause();
		((CameraActivity) camera).onResume(); // the surface survived
		// The new scene can only be recognised if reading started again once the busy handler was
		// free.
		ShadowCameraDevice.setScene(AppTestSupport.scene("apple.png"));
		waitUntilShown("apple");
	}
}
