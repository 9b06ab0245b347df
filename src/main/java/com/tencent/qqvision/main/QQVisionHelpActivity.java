/*
 * Help screen: shows the help layout and finishes itself when the view with id help_finish is
 * clicked.
 */
package com.tencent.qqvision.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tencent.qqvision.R;

/**
 * 帮助界面
 */
public class QQVisionHelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		findViewById(R.id.help_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
