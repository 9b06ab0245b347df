// Stand-in for the renderer's JPEG encoder behind android.graphics.YuvImage.compressToJpeg,
// which the host (Robolectric) lacks: there it returns false and writes nothing. This one turns
// the NV21 rectangle into pixels (full-range YCbCr, as camera frames use) and writes them with
// Bitmap.compress(JPEG). Only NV21 is handled (the app's only format); other formats return false.
// Registered for every run in src/test/resources/robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

	@RealObject
	private YuvImage image;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		Rect whole = new Rect(0, 0, image.getWidth(), image.getHeight());
		if (!whole.contains(rect)) {
			throw new IllegalArgumentException("rectangle is not inside the image");
		}
		if (quality < 0 || quality > 100) {
			throw new IllegalArgumentException("quality must be 0..100");
		}
		if (stream == null) {
			throw new IllegalArgumentException("stream cannot be null");
		}
		// YUY2 images, which the platform encoder accepts, give false here.
		if (image.getYuvFormat() != ImageFormat.NV21 || rect.isEmpty()) {
			return false;
		}
		byte[] yuv = image.getYuvData();
		int[] strides = image.getStrides();
		int uvStart = strides[0] * image.getHeight();
		int w = rect.width(), h = rect.height();
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			int sy = rect.top + y;
			for (int x = 0; x < w; x++) {
				int sx = rect.left + x;
				int lum = yuv[sy * strides[0] + sx] & 0xff;
				int i = uvStart + (sy / 2) * strides[1] + (sx & ~1);
				int v = (yuv[i] & 0xff) - 128, u = (yuv[i + 1] & 0xff) - 128;
				int r = lum + ((359 * v) >> 8);
				int g = lum - ((88 * u + 183 * v) >> 8);
				int b = lum + ((454 * u) >> 8);
				argb[y * w + x] = 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		bitmap.recycle();
		return written;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
