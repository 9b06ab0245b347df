/*
 * Picks preview and picture resolutions from the sizes the camera supports by comparing them with
 * the screen size, axes swapped, and stores their ratios in GlobalApplication.
 * initFromCameraParameters must run before setDesiredCameraParameters, which reads the two
 * resolutions it fills in. It prefers a preview and picture pair with equal aspect ratio.
 * Otherwise it picks each size by closeness to the screen, or falls back to the camera's current
 * sizes.
 */
package com.tencent.qqvision.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;

import java.util.List;

/**
 * Chooses the preview and picture sizes and applies the camera parameters.
 */
class CameraConfigManager {

	private static final String TAG = CameraConfigManager.class.getSimpleName();

	private Context context;
	private Point screenResolution;
	private Point cameraResolution;
	private Point imageResolution;// 最终摄像头照片的分辨率
	private int previewFormat;
	private String previewFormatString;
	private boolean isHasSameSize = false;// 预览尺寸和照片尺寸等比缩放时为true

	CameraConfigManager(Context context) {
		this.context = context;
	}

	/**
	 * Reads, one time, values from the camera that are needed by the app.
	 */
	void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		screenResolution = new Point(display.getWidth(), display.getHeight());

		// 得到支持的预览和照片分辨率
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

		// When this returns true it has already set cameraResolution and imageResolution as a side
		// effect.
		isHasSameSize = isHasSameSize(previewSizes, pictureSizes, screenResolution);// 是否找到等比的预览和照片分辨率
		if (!isHasSameSize) {// 没有等比的预览和照片分辨率，即最好的预览和照片分辨率
			cameraResolution = findBestPreviewSizeValue(previewSizes, screenResolution);// 得到最终的预览分辨率
			if (cameraResolution == null) {// 对比支持的预览尺寸和当前屏幕分辨率，找不到合适的，仍然是旧方法
				cameraResolution = new Point(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
			}
			imageResolution = findBestPreviewSizeValue(pictureSizes, screenResolution);// 得到最终的照片分辨率
			if (imageResolution == null) {// 对比支持的照片尺寸和当前屏幕分辨率，找不到合适的，仍然是旧方法
				imageResolution = new Point(parameters.getPictureSize().width, parameters.getPictureSize().height);
			}
		}

		Log.d(TAG, "最终屏幕分辨率: " + cameraResolution);
		Log.d(TAG, "最终照片分辨率: " + imageResolution);
		Log.d(TAG, "Supported preview frameRates: " + parameters.getSupportedPreviewFrameRates());

		// Per-axis ratios of preview to picture size, stored with x and y swapped. For a 1280x720
		// preview and a 2560x1440 picture, both are 0.5.
		GlobalApplication.y_Relative = (float) cameraResolution.x / imageResolution.x;
		GlobalApplication.x_Relative = (float) cameraResolution.y / imageResolution.y;
		Log.e("point", cameraResolution + "   " + imageResolution + "   " + GlobalApplication.x_Relative + "  " + GlobalApplication.y_Relative);

		previewFormat = parameters.getPreviewFormat();
		previewFormatString = parameters.get("preview-format");
		Log.d(TAG, "Default preview format: " + previewFormat + '/' + previewFormatString);

	}

	/**
	 * 
	 * 初始化预览和照片分辨率，找到支持的合适的[相同ratio]预览和照片分辨率
	 * 
	 * @param previewSizes
	 *            摄像头支持的预览尺寸
	 * @param pictureSizes
	 *            摄像头支持的照片尺寸
	 * @param screenResolution
	 *            手机屏幕分辨率
	 * @return 是否找到相应的合适的[相同ratio]预览和照片分辨率
	 */
	private boolean isHasSameSize(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes, Point screenResolution) {
		for (Camera.Size previewSize : previewSizes) {
			for (Camera.Size pictureSize : pictureSizes) {
				// 预览尺寸和照片尺寸等比且接近
				if (previewSize.width >= screenResolution.y && pictureSize.height <= screenResolution.x * 2 && previewSize.height * pictureSize.width == pictureSize.height * previewSize.width) {
					cameraResolution = new Point(previewSize.width, previewSize.height);
					// Camera.Size equality compares width and height, so a picture size that
					// equals the preview size is used directly.
					if (pictureSizes.indexOf(previewSize) > -1) {// 预览尺寸和照片尺寸相同而且支持输出照片
						imageResolution = cameraResolution;
					} else {// 有等比预览和照片分辨率
						imageResolution = new Point(pictureSize.width, pictureSize.height);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 对比支持的预览尺寸和照片尺寸和当前屏幕分辨率，找到合适的预览分辨率
	 * 
	 * @param supportSizes
	 *            摄像头支持的尺寸
	 * @param screenResolution
	 *            手机屏幕分辨率
	 * @return 最终的预览分辨率
	 */
	private Point findBestPreviewSizeValue(List<Camera.Size> supportSizes, Point screenResolution) {
		Point bestSize = null;
		int bestDiff = Integer.MAX_VALUE;
		int bestX = 0;
		int bestY = 0;

		if (supportSizes != null) {

			for (Camera.Size supportPreviewSize : supportSizes) {

				int newX = supportPreviewSize.width;
				int newY = supportPreviewSize.height;
				Log.e("分辨率preview：", "width：" + supportPreviewSize.width + "height：" + supportPreviewSize.height);

				// If no size passes this check, the method returns null and the caller falls back
				// to the camera's current size.
				if (newX < screenResolution.y) {// 预览尺寸一定要大于手机屏幕，高度反向考虑
					continue;
				}

				// For a 1080x1920 screen, 1920x1080 scores 0 and ends the loop, while 2048x1152
				// scores 128+72=200. On equal scores the earlier size is kept.
				int newDiff = Math.abs(newX - screenResolution.y) + Math.abs(newY - screenResolution.x);// 尺寸差异
				if (newDiff == 0) {// 最好的，高、宽都相等
					bestX = newX;
					bestY = newY;
					break;
				} else if (newDiff < bestDiff) {// 选取尺寸差异最小的
					bestDiff = newDiff;
					bestX = newX;
					bestY = newY;
				}

			}
			// A null list or a list where every size is skipped leaves bestX at 0, so the result
			// is null.
			if (bestX > 0 && bestY > 0) {
				bestSize = new Point(bestX, bestY);
			}
		}
		return bestSize;
	}

	Point getImageResolution() {
		return imageResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	public boolean isHasSameSize() {
		return isHasSameSize;
	}

	int getPreviewFormat() {
		return previewFormat;
	}

	String getPreviewFormatString() {
		return previewFormatString;
	}

	public void setCameraDisplayOrientation(Activity activity, Camera camera) {
		// getRotation(): returns ‘0’ if the display is in its >natural< orientation
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {// rotation按顺时针排列
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		// The rotation maps as follows: natural orientation gives 90, ROTATION_90 gives 0,
		// ROTATION_180 gives 270, and ROTATION_270 gives 180 (90-270+360).
		int result = (90 - degrees + 360) % 360;

		camera.setDisplayOrientation(result);// 调整摄像头方向
	}

	void setDesiredCameraParameters(Camera camera, Activity activity) {
		Camera.Parameters parameters = camera.getParameters();
		Log.d(TAG, "CurZoom = " + parameters.getZoom());
		Log.d(TAG, "MaxZoom = " + parameters.getMaxZoom());

		Log.d(TAG, "Setting preview size: " + cameraResolution);
		// In other modes the preview size is set only when an equal-ratio pair was found, but the
		// picture size is always set.
		if (GlobalApplication.recogMode == R.id.ocr_mode || GlobalApplication.recogMode == R.id.barcode_mode || isHasSameSize) {// 文字识别、条码识别或者预览照片相宽比例相同才设置预览大小
			Log.d(TAG, "Preview size: " + cameraResolution);
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		}
		Log.d(TAG, "Setting picture size: " + imageResolution);
		parameters.setPictureSize(imageResolution.x, imageResolution.y);

		// Macro is chosen only if the supported focus-mode string contains it. Otherwise the focus
		// mode is left unchanged.
		String focusStr = parameters.get("focus-mode-values");
		if (focusStr != null) {
			if (focusStr.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			}
		}

		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

		camera.setParameters(parameters);

		// This product identifier gets a fixed 270-degree orientation instead of the
		// rotation-based value.
		if (GlobalApplication.product.equals("htc_chacha")) {
			camera.setDisplayOrientation(270);
		} else {
			setCameraDisplayOrientation(activity, camera);
		}
	}

}
