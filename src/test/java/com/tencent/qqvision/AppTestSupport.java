package com.tencent.qqvision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqvision.main.QQVisionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import host.ShadowCameraDevice;
import host.StubServer;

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

	/** A fresh process with the stand-in server up; work left by earlier tests must not reach it. */
	public static void startWithServer() throws Exception {
		resetProcessState();
		// Wait for earlier tests' threads before resetting the server, so their uploads and
		// requests do not land in this test's log.
		waitForAppThreads();
		StubServer.reset();
		StubServer.start();
	}

	/** The launcher intent, as the home screen of the phone sends it. */
	public static ActivityController<QQVisionActivity> launchHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.tencent.qqvision", QQVisionActivity.class.getName());
		ActivityController<QQVisionActivity> controller = Robolectric.buildActivity(QQVisionActivity.class, intent).setup();
		final QQVisionActivity home = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A non-null dictionary database marks the end of the app's background start-up.
				return home.getGlobalApplication().getDictDb() != null;
			}
		});
		return controller;
	}

	/**
	 * Runs the main looper until the condition holds (background threads post their results there).
	 * Once a camera screen has paused the frames (openCamera), each pass also draws one frame.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		// The 20-second limit is measured in real time. The sleep below gives background threads
		// time to run.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				// While frames are paused, idle() would not run them. idleFor moves the clock by
				// one frame delay, so a pending layout and the messages behind it get through.
				if (ShadowChoreographer.isPaused()) {
					shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
				} else {
					shadowOf(Looper.getMainLooper()).idle();
				}
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// A timeout is rethrown unwrapped so that it fails the test as an assertion. Other
			// exceptions from the condition are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper until no thread is in the app's code, but for threads waiting for work:
	 * the slide show's sleeping between slides, a camera screen's recognition thread idle in its
	 * looper. What the app's threads post has then been handled.
	 */
	public static void waitForAppThreads() {
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = e.getValue();
				// The calling thread is skipped because it is itself running this code, which
				// lives in com.tencent.qqvision.
				for (int i = 0; i < stack.length && e.getKey() != Thread.currentThread(); i++) {
					if (stack[i].getClassName().startsWith("com.tencent.qqvision.")) {
						// stack[i] is the innermost app frame and stack[i - 1] is what it is
						// calling. With i == 0, app code is at the top of the stack and the thread
						// counts as busy.
						String waiting = i == 0 ? "" : stack[i - 1].getClassName() + "." + stack[i - 1].getMethodName();
						if (!waiting.equals("java.lang.Thread.sleep") && !waiting.equals("android.os.Looper.loop")) {
							return false;
						}
						// Only the innermost app frame of each thread is checked.
						break;
					}
				}
			}
			return true;
		});
		// One more pass handles what was posted after the last check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A scene image from src/test/resources/scenes (null: none, the camera sees plain white). */
	public static Bitmap scene(String name) {
		if (name == null) {
			return null;
		}
		try (InputStream in = AppTestSupport.class.getResourceAsStream("/scenes/" + name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Puts the scene in front of the camera, presses the home screen's button and brings up the
	 * screen it starts, with its preview surface created as the window system does. The camera
	 * screens run endless animations (the circle's and the barcode frame's pulse), which would keep
	 * idle() busy forever: from here on, frames are drawn only when the clock moves. Run the looper
	 * with waitFor or idleFor: a pending layout holds the main thread's messages until its frame.
	 */
	public static Activity openCamera(Activity home, int buttonId, Bitmap scene) {
		// Frames must be paused before the click, or the new screen's endless animations start and
		// idle() never returns.
		ShadowChoreographer.setPaused(true);
		ShadowCameraDevice.setScene(scene);
		home.findViewById(buttonId).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity screen;
		try {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Surfaces are created only after this first layout pass. The second frame then runs what
		// the surface callbacks posted.
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // lay it out
		createSurfaces(screen.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		return screen;
	}

	/** Tells every SurfaceView's callbacks that its surface exists (the window system's part). */
	public static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			// The callbacks are registered on Robolectric's fake holder, but they are handed the
			// view's own holder, as the window system would do.
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
