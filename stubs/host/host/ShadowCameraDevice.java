// Stand-in for the phone's back camera (android.hardware.Camera's device side), which the host
// (Robolectric) does not have: its ShadowCamera opens a camera but shows it nothing.
// The scene in front of the lens is an image set with setScene (a test or the start command); it
// fills the camera's whole field of view, upright as the person holding the phone sees it.
// Like a back camera's landscape sensor (orientation 90), frames and pictures come turned a
// quarter turn anticlockwise, so the app's own quarter turn clockwise puts them upright.
// - each one-shot preview request gets the next frame afterwards (posted to the main looper, the
//   looper of the thread that opened the camera): NV21 in the preview size set in the parameters;
// - autofocus requests are answered afterwards with success;
// - takePicture stops the preview and hands its callbacks (afterwards) a real JPEG of the scene
//   in the picture size set in the parameters.
// Registered for every run in src/test/resources/robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

	private static volatile Bitmap scene;
	private static volatile int frames;

	@RealObject
	private Camera camera;

	private Camera.PreviewCallback oneShot;

	/** Puts an image in front of the lens (null: a plain white view). */
	public static void setScene(Bitmap image) {
		scene = image;
	}

	/** Puts a PNG or JPEG file in front of the lens. */
	public static void setScene(File image) throws IOException {
		byte[] data = Files.readAllBytes(image.toPath()); // decodeFile needs java.io opened to it
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image: " + image);
		}
		scene = bitmap;
	}

	public static Bitmap getScene() {
		return scene;
	}

	/** How many preview frames the camera has delivered since the JVM started. */
	public static int frames() {
		return frames;
	}

	@Implementation
	@Override
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		super.setOneShotPreviewCallback(callback);
		oneShot = callback;
		if (callback != null) {
			post(new Runnable() {
				public void run() {
					deliverFrame();
				}
			});
		}
	}

	private void deliverFrame() {
		Camera.PreviewCallback callback = oneShot;
		if (callback == null || !isPreviewing() || isReleased()) {
			return;
		}
		oneShot = null;
		super.setOneShotPreviewCallback(null);
		Camera.Size size = getParameters().getPreviewSize();
		frames++;
		callback.onPreviewFrame(nv21(sensorPixels(size.width, size.height), size.width, size.height), camera);
	}

	@Implementation
	@Override
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		post(new Runnable() {
			public void run() {
				if (hasRequestedAutoFocus() && !isReleased()) {
					// Focus always succeeds here, unlike a real camera, which passes false to
					// onAutoFocus when it cannot focus.
					invokeAutoFocusCallback(true, camera);
				}
			}
		});
	}

	@Implementation
	@Override
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		stopPreview();
		Camera.Size size = getParameters().getPictureSize();
		int[] pixels = sensorPixels(size.width, size.height);
		Bitmap picture = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		picture.recycle();
		final byte[] data = out.toByteArray();
		post(new Runnable() {
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, camera); // no raw buffer, as on most phones
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, camera);
				}
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The scene as the sensor sees it, width x height (landscape): the upright scene stretched to
	 * height x width and turned a quarter turn anticlockwise.
	 */
	static int[] sensorPixels(int width, int height) {
		int[] upright = new int[width * height];
		Bitmap image = scene;
		if (image == null) {
			java.util.Arrays.fill(upright, Color.WHITE);
		} else {
			Bitmap scaled = Bitmap.createScaledBitmap(image, height, width, true);
			scaled.getPixels(upright, 0, height, 0, 0, height, width);
			if (scaled != image) {
				scaled.recycle();
			}
		}
		// sensor (x, y) shows upright (height - 1 - y, x)
		int[] sensor = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				sensor[y * width + x] = upright[x * height + (height - 1 - y)];
			}
		}
		return sensor;
	}

	/** ARGB pixels to NV21 (full-range YCbCr as camera frames and JPEG use). */
	static byte[] nv21(int[] argb, int width, int height) {
		byte[] out = new byte[width * height * 3 / 2];
		int uv = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				out[y * width + x] = (byte) clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int i = uv + (y / 2) * width + x;
					out[i] = (byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128); // V
					out[i + 1] = (byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128); // U
				}
			}
		}
		return out;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
