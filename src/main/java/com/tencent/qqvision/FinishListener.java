/*
 * Dialog click listener that finishes the Activity passed to its constructor, whichever button was
 * pressed; the which argument is ignored.
 */
package com.tencent.qqvision;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 对话框按钮：关闭当前Activity
 */
public class FinishListener implements DialogInterface.OnClickListener {

	private final Activity activityToFinish;

	public FinishListener(Activity activityToFinish) {
		this.activityToFinish = activityToFinish;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		activityToFinish.finish();
	}
}
