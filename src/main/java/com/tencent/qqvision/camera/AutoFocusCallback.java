/*
 * Receives the camera's auto-focus result and, if setType asked for it, has the CameraManager take
 * a picture of the stored type.
 */
package com.tencent.qqvision.camera;

import android.hardware.Camera;

/**
 * 
 * 自动聚焦完成后按需拍照
 *
 */
public class AutoFocusCallback implements Camera.AutoFocusCallback {
	private CameraManager cameraManager = null;
	private boolean forTaking;
	private String type = null;

	public AutoFocusCallback(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	void setType(boolean forTaking, String type) {
		this.forTaking = forTaking;
		this.type = type;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (forTaking) {
			cameraManager.takePicture(type);
		}
		// This runs whether focus succeeded or not, so the next focus request is allowed even
		// after a failed focus.
		cameraManager.canCallFocus = true;
	}

}
