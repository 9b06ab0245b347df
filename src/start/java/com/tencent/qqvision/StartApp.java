package com.tencent.qqvision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qqvision.main.OcrResultView;
import com.tencent.qqvision.main.QQVisionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import host.ShadowCameraDevice;
import host.StubServer;

/**
 * Starts the app as the phone's launcher does, with Robolectric as the host: the application
 * from the manifest, the launcher activity from its intent, the main looper run; then prints what
 * the screen shows and saves a screenshot to target/start-screen.png.
 * Optional system properties: -Dpress=translation|scan|card|photo presses that home button, with
 * the image -Dscene=FILE (PNG or JPEG, upright, filling the camera's view; none: plain white) in
 * front of the camera; -Dlanguage=0..3 then picks that entry of the translation language dialog
 * (0 English, 1 Chinese, 2 French, 3 German). The camera screen then runs for a few seconds
 * before it is printed and saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		// the phone's state that Robolectric leaves out: a mounted card with free space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block counts of the card (total, free, available), so that the app's space checks see
		// room to write.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.tencent.qqvision", QQVisionActivity.class.getName());
		Activity activity = Robolectric.buildActivity(QQVisionActivity.class, intent).setup().get();
		// About two seconds of real time: 100 idle passes with 20 ms sleeps. Background threads
		// need this time to post their results to the main looper.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		String press = System.getProperty("press");
		if (press != null && press.length() > 0) {
			activity = pressCameraButton(activity, press);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + activity.getClass().getName() + " (" + activity.getApplication().getClass().getName() + ")");
		print(root, "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("  dialog:");
				print(dialog.getWindow().getDecorView(), "    ");
			}
		}
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static Activity pressCameraButton(Activity home, String press) throws Exception {
		// The ids and the names below must stay in the same order, because the index of the name
		// picks the id.
		int[] ids = { R.id.translationButton, R.id.scanButton, R.id.cardButton, R.id.takePhotoImageView };
		int button = Arrays.asList("translation", "scan", "card", "photo").indexOf(press);
		if (button < 0) {
			throw new IllegalArgumentException("-Dpress must be translation, scan, card or photo: " + press);
		}
		String scene = System.getProperty("scene");
		if (scene != null && scene.length() > 0) {
			ShadowCameraDevice.setScene(new File(scene));
		}
		// If no scene was set, this passes whatever scene the camera already holds; null means
		// plain white.
		Activity camera = AppTestSupport.openCamera(home, ids[button], ShadowCameraDevice.getScene());
		String language = System.getProperty("language");
		if (language != null && language.length() > 0) {
			camera.findViewById(R.id.buttonTransMode).performClick();
			// The language number is the list index of the dialog item. A value that is not a
			// number throws NumberFormatException.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(language));
		}
		System.out.println("Pressed " + press + " with " + (ShadowCameraDevice.getScene() == null ? "a plain white scene"
				: "the scene " + new File(scene).getAbsolutePath()));
		// openCamera paused the frames, so each pass advances the clock by one frame and draws it.
		// Over 200 passes with 20 ms sleeps, the camera screen runs for about four seconds.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			Thread.sleep(20);
		}
		return camera;
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		// An ImageView counts as a button only if it is clickable. An ImageButton is a
		// TextView-less ImageView, so its label part stays empty.
		if (view instanceof Button || view instanceof ImageButton || (view instanceof ImageView && view.isClickable())) {
			System.out.println(indent + "[button] " + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "[text] " + ((TextView) view).getText());
		} else if (view instanceof OcrResultView && ((String) ReflectionHelpers.getField(view, "word")).length() > 0) {
			System.out.println(indent + "[word] " + ReflectionHelpers.getField(view, "word") + "  "
					+ ReflectionHelpers.getField(view, "paraphrase"));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children keep the parent's indent, so the output is a flat list in drawing
				// order.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
