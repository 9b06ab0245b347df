/*
 * Forwards one camera preview frame to a handler: CameraManager.requestPreviewFrame sets the
 * handler and message code and registers this as a one-shot callback, and each frame delivered is
 * posted with the camera resolution as arg1 and arg2.
 */
package com.tencent.qqvision.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 用于回调预览类<br>
 * 实现预览功能的类，回调后返回给界面层<br>
 */
class PreviewCallback implements Camera.PreviewCallback {

	private static String TAG = PreviewCallback.class.getSimpleName();

	private CameraConfigManager cameraConfigManager;
	private Handler recogHandler;
	private int recogMessage;

	PreviewCallback(CameraConfigManager configManager) {
		this.cameraConfigManager = configManager;
	}

	void setHandler(Handler recogHandler, int recogMessage) {
		this.recogHandler = recogHandler;
		this.recogMessage = recogMessage;
	}

	/**
	 * 返回预览信息，并处理<br>
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (recogHandler != null) {
			Point cameraResolution = cameraConfigManager.getCameraResolution();
			Message message = recogHandler.obtainMessage(recogMessage,
					cameraResolution.x, cameraResolution.y, data);
			message.sendToTarget();
			// Cleared so that no later frame is sent until a new request sets a handler again.
			recogHandler = null;
		} else {
			Log.d(TAG, "Got preview callback, but no recog handler for it");
		}
	}
}
