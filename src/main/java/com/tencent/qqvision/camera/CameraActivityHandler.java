/*
 * Runs the capture loop on the UI thread. It starts a recognition thread, asks the camera for one
 * preview frame at a time for that thread's handler, and reacts to the result messages sent back.
 * Most results lead to another single-frame request, so recognition goes on frame by frame until
 * quitSynchronously stops it. While inTaking is set, result messages are ignored, and failCount
 * limits how often failures reach the activity.
 */
package com.tencent.qqvision.camera;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.tencent.qqvision.R;
import com.tencent.qqvision.main.RecogThread;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public class CameraActivityHandler extends Handler {

	private CameraActivity cameraActivity;
	private RecogThread recogThread;
	private boolean inTaking;
	private int failCount;

	/**
	 * The thread is started before any frame request, because restartPreviewAndRecognize sends
	 * frames to its handler. When the barcode view is shown, no first frame is requested here.
	 */
	public CameraActivityHandler(CameraActivity cameraActivity, boolean isBarcodeShow) {
		this.cameraActivity = cameraActivity;
		recogThread = new RecogThread(cameraActivity);
		recogThread.start();
		if (!CameraManager.getCameraManager().startPreview()) {// 如果预览出问题，退出
			this.cameraActivity.onBackPressed();
		}
		inTaking = false;
		failCount = 0;
		if (!isBarcodeShow) {
			restartPreviewAndRecognize();
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.capture:
			cameraActivity.pauseButton.performClick(); // 模拟点击事件
			break;
		case R.id.restart_preview:
			// 开启识别线程
			restartPreviewAndRecognize();
			break;
		case R.id.keep_screen_on:
			cameraActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;

		case R.id.ocr_succeeded:// 发现字符
			if (!inTaking) {
				cameraActivity.handleRecognize(message);
				restartPreviewAndRecognize();
				failCount = 0;
			}
			break;
		case R.id.ocr_failed:// 未发现字符
			if (!inTaking) {
				// With arg1 equal to 0 the counter runs 1 to 9 and then wraps to 0, so only every
				// tenth failure in a row is reported. Any other arg1 resets the count without
				// reporting.
				if (message.arg1 == 0) {// arg1=0时每连续10次未发现字符才通知界面一次
					failCount = (failCount + 1) % 10;
					if (failCount == 0) {
						cameraActivity.handleRecognize(message);
					}
				} else {
					failCount = 0;
				}
				// 开启识别线程
				restartPreviewAndRecognize();
			}
			break;
		case R.id.barcode_succeeded:// 发现条码
			if (!inTaking) {
				cameraActivity.handleRecognize(message);
				failCount = 0;
			}
			break;
		case R.id.barcode_failed:// 未发现条码
			if (!inTaking) {
				// The counter wraps at 5, so focus without a picture is requested on the 1st, 6th,
				// 11th and later failures in that series. Every failure is still reported.
				if (failCount == 0) {
					CameraManager.getCameraManager().requestAutoFocus(false);
				}
				failCount = (failCount + 1) % 5;
				cameraActivity.handleRecognize(message);
				restartPreviewAndRecognize();
			}
			break;
		default:
			break;
		}
	}

	void restartPreviewAndRecognize() {
		CameraManager.getCameraManager().requestPreviewFrame(recogThread.getHandler(), R.id.recognise);
	}

	/**
	 * Sends quit, removes pending recognise requests and joins the thread. It then drops result
	 * messages still queued on this handler so none reach the activity after shutdown.
	 */
	public void quitSynchronously() {
		CameraManager.getCameraManager().stopPreview();
		Message quit = Message.obtain(recogThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			recogThread.getHandler().removeMessages(R.id.recognise);
			recogThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		removeMessages(R.id.ocr_failed);
		removeMessages(R.id.ocr_succeeded);
		removeMessages(R.id.barcode_failed);
		removeMessages(R.id.barcode_succeeded);
	}

	public void setInTaking(boolean inTaking) {
		this.inTaking = inTaking;
	}

}
