/*
 * Worker thread with its own Looper. Its handler is built inside run, so the handler's messages
 * execute on this thread, and getHandler blocks callers until run has created it.
 */
package com.tencent.qqvision.main;

import android.os.Handler;
import android.os.Looper;

import com.tencent.qqvision.camera.CameraActivity;

import java.util.concurrent.CountDownLatch;

/**
 * 识别线程：在自己的Looper中创建RecogHandler，处理预览帧
 */
public class RecogThread extends Thread {

	private final CameraActivity activity;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public RecogThread(CameraActivity activity) {
		this.activity = activity;
	}

	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new RecogHandler(activity, null);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
