package com.tencent.qqvision;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.qqvision.main.QQVisionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Starts the app the way the launcher does and waits on the work its threads hand back. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Static state the app keeps for the life of its process; a new test is a new process. */
	public static void resetProcessState() {
		GlobalApplication.isFirstLoad = true;
		GlobalApplication.isCameraFree = true;
		GlobalApplication.recogMode = 0;
		GlobalApplication.typeList.clear();
		GlobalApplication.contact_oldList.clear();
	}

	/** The launcher intent, as the home screen of the phone sends it. */
	public static ActivityController<QQVisionActivity> launchHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.tencent.qqvision", QQVisionActivity.class.getName());
		ActivityController<QQVisionActivity> controller = Robolectric.buildActivity(QQVisionActivity.class, intent).setup();
		final QQVisionActivity home = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.getGlobalApplication().getDictDb() != null;
			}
		});
		return controller;
	}

	/** Runs the main looper until the condition holds (background threads post their results there). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
