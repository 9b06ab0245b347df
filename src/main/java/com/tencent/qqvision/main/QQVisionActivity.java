/*
 * Runs the app's home screen. On creation it starts the native recognition engine and stores the
 * display size and status-bar height in the application object. A background loader then copies
 * the dictionary database out of raw resources and opens it. The same loader decides whether to
 * show the first-launch guide and fetches the latest version string, posting to a main-thread
 * Handler by message code. While the activity is resumed, a slide thread posts code 2 every four
 * seconds to rotate the banner. Update downloads are installed only when their package name and
 * signatures match this app.
 */
package com.tencent.qqvision.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraActivity;
import com.tencent.qqvision.otherRecog.TakePictureActivity;
import com.tencent.qqvision.setting.SettingActivity;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.NativeLib;
import com.tencent.qqvision.util.Utils;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

public class QQVisionActivity
		extends Activity
		implements
		View.OnClickListener,
		ViewSwitcher.ViewFactory,
		OnViewChangeListener {

	/**
	 * Created in onCreate after the loader Runnable is built but before the loader starts. It runs
	 * on the main thread, so image changes, the guide and dialogs are all handled there.
	 */
	private Handler handler = null;
	private ProgressDialog loadingDataDialog = null;

	private ImageView setting = null;
	private ImageView helpView = null;
	private ImageButton scanButton = null;
	private ImageButton cardButton = null;
	private ImageButton translationButton = null;
	private ImageView takePhotoImageView = null;
	private ImageSwitcher takePhotoImageSwitcher = null;
	private GuideScrollLayout guideScrollLayout = null;
	private LinearLayout guideLinearLayout = null;
	/**
	 * Written by onResume and onPause on the main thread and read by the slide thread; volatile
	 * makes the cleared value visible so the loop ends.
	 */
	private volatile boolean isSwitch = true;

	/**
	 * Identifies the current slide thread, so an older thread stops at its next check once a newer
	 * one replaces it.
	 */
	private volatile Thread slideThread = null;
	/**
	 * Set before opening another screen of this app so the next onStart skips the usage-time
	 * upload; onStart clears it again.
	 */
	private boolean isGoOtherView = false;

	private static final int DIALOG_EXIT_PROMPT = 2;

	private GlobalApplication globalApp = null;

	private int displayWidth, displayHeight;

	private String nowVersion;
	public ProgressDialog pBar;

	/**
	 * Index of the next banner image, advanced by message 2 and wrapped back by the slide thread
	 * once it passes the last index.
	 */
	private int switchPosition = 0;
	private static final int[] switchImages = { R.drawable.home_anim_0, R.drawable.home_anim_1, R.drawable.home_anim_2, R.drawable.home_anim_3, R.drawable.home_anim_4,
			R.drawable.home_anim_5 };

	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 获取像素
		WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		// 初始化引擎
		int ret = NativeLib.OcrInit();
		// A nonzero return counts as failure; after reporting it, onCreate still goes on to build
		// the screen.
		if (ret != 0) {
			Utils.displayBugMessageAndExit(this, getResources().getString(R.string.lib_init_fail));
		}

		// 获取分辨率，存在全局变量中
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		globalApp = (GlobalApplication) getApplicationContext();
		globalApp.init(displayWidth, displayHeight);

		GlobalApplication.product = Build.PRODUCT;
		GlobalApplication.statusBarHeight = getStatusBarHeight();

		setting = (ImageView) findViewById(R.id.setting);
		helpView = (ImageView) findViewById(R.id.help);
		scanButton = (ImageButton) findViewById(R.id.scanButton);
		scanButton.setOnClickListener(this);
		cardButton = (ImageButton) findViewById(R.id.cardButton);
		cardButton.setOnClickListener(this);
		translationButton = (ImageButton) findViewById(R.id.translationButton);
		translationButton.setOnClickListener(this);
		takePhotoImageView = (ImageView) findViewById(R.id.takePhotoImageView);
		takePhotoImageSwitcher = (ImageSwitcher) findViewById(R.id.takePhotoImageSwitcher);
		takePhotoImageSwitcher.setFactory(this);

		takePhotoImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		takePhotoImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));

		takePhotoImageView.setOnClickListener(this);

		setting.setOnClickListener(this);
		helpView.setOnClickListener(this);

		// isFirstLoad is static, so the loading dialog appears only on the first creation in the
		// process; the loader dismisses it and clears the flag.
		if (GlobalApplication.isFirstLoad) {
			loadingDataDialog = ProgressDialog.show(this, "", getString(R.string.waiting_for_loading), true);
		}

		GlobalApplication.portList = GlobalApplication.configNetworker(this);

		// The dictionary work sits in try so that finally still dismisses the loading dialog and
		// runs the launch check if copying throws; initDb is skipped when initDictFile returns
		// false.
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The path must match the folders and file name built by initDictFile.
					if (initDictFile()) {
						globalApp.initDb(getFilesDir().getAbsolutePath() + "/Tencent/QQVision/Dict/dict_1.0.db");
					}
				} finally {
					if (GlobalApplication.isFirstLoad) {
						loadingDataDialog.dismiss();
						GlobalApplication.isFirstLoad = false;
					}
					int launchNum = isFirstLaunch();
					// -1 (no stored version) posts code 3 so initGuide runs on the main thread.
					// Both -1 and 0 call checkInstallUpload; 1 does neither.
					if (launchNum == -1) {
						Message message = new Message();
						message.what = 3;
						handler.sendMessage(message);
						Utils.checkInstallUpload(QQVisionActivity.this);
					} else if (launchNum == 0) {
						Utils.checkInstallUpload(QQVisionActivity.this);
					}
				}
				// The version fetch runs only with a network; nowVersion is written here and read
				// by the handler when message 4 arrives.
				if (Utils.isNetworkConnected(QQVisionActivity.this)) {
					nowVersion = Utils.getLastVersionNum(QQVisionActivity.this, "http://version.example/version.html", false);
					Log.d("nowVersion", "nowVersion: "+nowVersion);
					handler.sendEmptyMessage(4);
				}
			}
		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					finish();
				} else if (msg.what == 2) {
					// Past the array end the image is left unchanged but the position still
					// advances; the slide thread wraps it, e.g. with six images position 6 becomes
					// 6 % 6 = 0.
					if (switchPosition < switchImages.length) {
						Log.d("switchPosition", "switchPosition : " + switchPosition);
						takePhotoImageSwitcher.setImageResource(switchImages[switchPosition]);
					}
					switchPosition++;
				} else if (msg.what == 3) {
					initGuide();
				} else if (msg.what == 4) {
					if (nowVersion != null) {
						final String pastVersion = getResources().getString(R.string.version_num);
						Log.d("pastVersion", "pastVersion: "+pastVersion);
						// Any difference from the bundled version_num string, not only a newer
						// one, brings up the update dialog.
						if (pastVersion != null&&!pastVersion.equals(nowVersion)) {
							Dialog dialog = new AlertDialog.Builder(QQVisionActivity.this)
							.setIcon(R.drawable.icon)
							.setTitle(getResources().getString(R.string.versionUpdate))
							.setMessage(getResources().getString(R.string.findNewVersion))
							.setPositiveButton(getResources().getString(R.string.button_update), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// pBar is built here and shown in getNewVersionFile; openFile
									// and the failure runnable cancel it.
									pBar = new ProgressDialog(QQVisionActivity.this);
									pBar.setIcon(R.drawable.icon);
									pBar.setTitle(getResources().getString(R.string.versionUpdate));
									pBar.setMessage(getResources().getString(R.string.downloadingNewVersion));
									pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									getNewVersionFile("http://download.example/latest.apk");
								}
							})
							.setNegativeButton(getResources().getString(R.string.button_update_late),new  DialogInterface.OnClickListener() {  
                            	// Only dismisses the dialog; the check runs again on the next
                            	// creation.
                            	public void onClick(DialogInterface dialog, int whichButton) {  
                                }  
                            })  
                            .create();
							dialog.show();
						}
					}
				}
			}
		};
		// The loader posts to handler, so it starts only once handler exists.
		loader.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalApplication.recycleBarcodeImage();

		// Launch clicks made these unclickable to block double taps; returning here enables them
		// again.
		takePhotoImageView.setClickable(true);
		translationButton.setClickable(true);
		scanButton.setClickable(true);
		cardButton.setClickable(true);

		isSwitch = true;

		slideThread = new Thread(new Runnable() {
			public void run() {
				// A new slide thread starts on every resume and runs until onPause clears
				// isSwitch or a later resume starts the next one, changing the image every 4
				// seconds.
				while (isSwitch && slideThread == Thread.currentThread()) {
					// A wrapping pass posts nothing, so one 4-second period keeps the current
					// image. With six images, after image 5 the position is 6; this pass resets it
					// to 0, and the next pass posts image 0.
					if (switchPosition > switchImages.length-1) {
						switchPosition = switchPosition % switchImages.length;
					} else {
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
					}
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		slideThread.start();

	}

	@Override
	protected void onStart() {
		// Skips the usage-time upload when returning from a screen this activity opened.
		if (!isGoOtherView) {
			Utils.checkUploadUseTime(this);
		}
		isGoOtherView = false;
		super.onStart();
	}

	/**
	 * Shows the guide pager and its indicator row; the disabled indicator marks the current page,
	 * starting at page 0.
	 */
	private void initGuide() {
		guideScrollLayout = (GuideScrollLayout) findViewById(R.id.scrollLayout);
		guideLinearLayout = (LinearLayout) findViewById(R.id.guide_round_layout);

		guideScrollLayout.setVisibility(View.VISIBLE);
		guideLinearLayout.setVisibility(View.VISIBLE);

		guideScrollLayout.SetOnViewChangeListener(QQVisionActivity.this);
		// Each indicator carries its page number as tag, which onClick snaps the guide to.
		for (int i = 0; i < guideLinearLayout.getChildCount(); i++) {
			guideLinearLayout.getChildAt(i).setTag(i);
			guideLinearLayout.getChildAt(i).setOnClickListener(this);
		}
		guideLinearLayout.getChildAt(0).setEnabled(false);
	}

	@Override
	public void OnViewChange(
			int index) {
		Log.d("view index", "index: " + index);

		// Page 3 is treated as leaving the guide and hides both views. Other pages enable every
		// indicator and disable only the current one, which needs at least index + 1 indicators.
		if (index != 3) {
			for (int i = 0; i < guideLinearLayout.getChildCount(); i++) {
				guideLinearLayout.getChildAt(i).setEnabled(true);
			}

			guideLinearLayout.getChildAt(index).setEnabled(false);
		} else {
			guideScrollLayout.setVisibility(View.GONE);
			guideLinearLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(
			View v) {
		GlobalApplication.recogMode = -1;// reset the
										// flag in
										// case
										// users
										// quit via
										// `back'

		if (v.getId() == R.id.setting) {
			isGoOtherView = true;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, SettingActivity.class.getName());
			startActivity(intent);
		} else if (v.getId() == R.id.help) {
			isGoOtherView = true;
			Intent intent = new Intent(this, QQVisionHelpActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.takePhotoImageView && GlobalApplication.isCameraFree) {
			isGoOtherView = true;
			takePhotoImageView.setClickable(false);
			Intent intent = new Intent(this, TakePictureActivity.class);
			startActivity(intent);
			GlobalApplication.isCameraFree = false;
		} else if (v.getId() == R.id.scanButton && GlobalApplication.isCameraFree) {
			isGoOtherView = true;
			scanButton.setClickable(false);

			Intent intent = new Intent(this, CameraActivity.class);
			// recogMode was reset to -1 at the top of onClick, so only the branch taken sets a
			// mode.
			GlobalApplication.recogMode = R.id.barcode_mode;
			startActivity(intent);
			GlobalApplication.isCameraFree = false;
		} else if (v.getId() == R.id.cardButton && GlobalApplication.isCameraFree) {// 名片识别
			isGoOtherView = true;
			cardButton.setClickable(false);

			Intent intent = new Intent(this, CameraActivity.class);
			GlobalApplication.recogMode = R.id.cardcode_mode;
			startActivity(intent);
			GlobalApplication.isCameraFree = false;
		} else if (v.getId() == R.id.translationButton && GlobalApplication.isCameraFree) {// 翻译
			isGoOtherView = true;
			translationButton.setClickable(false);
			Intent intent = new Intent(this, CameraActivity.class);
			GlobalApplication.recogMode = R.id.ocr_mode;
			startActivity(intent);
			GlobalApplication.isCameraFree = false;
		}

		else if (v.getTag() != null) {
			int pos = (Integer) v.getTag();
			guideScrollLayout.snapToScreen(pos);
		}
	}

	@Override
	protected Dialog onCreateDialog(
			int id) {
		// Only DIALOG_EXIT_PROMPT builds a dialog; other ids fall through to null.
		switch (id) {
		case DIALOG_EXIT_PROMPT: {
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.exit_dialog_title).setMessage(getString(R.string.exit_dialog_message))
					.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
						}
					}).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							// Confirming closes the home screen; cancel only dismisses.
							finish();
						}
					}).create();
		}
		}
		return null;
	}

	/**
	 * 功能：按下返回键时弹出退出确认对话框
	 */
	@Override
	public void onBackPressed() {
		// Back does not finish directly; the exit prompt decides.
		showDialog(DIALOG_EXIT_PROMPT);
	}

	/**
	 * @return false when rebuilding the dictionary failed; the partial file is then removed, so
	 *         the next launch rebuilds it.
	 */
	private boolean initDictFile() {
		Log.d("初始化", "初始化SD卡");
		// Builds Tencent/QQVision/Dict under the app's files directory one level at a time,
		// because each mkdir creates a single directory.
		File filesDir = new File(getFilesDir().getAbsolutePath());
		File tencentDir = new File(filesDir, "Tencent");
		if (!tencentDir.exists()) {
			tencentDir.mkdir();
		}
		File qqVisionDir = new File(tencentDir, "QQVision");
		if (!qqVisionDir.exists()) {
			qqVisionDir.mkdir();
		}
		File dictDir = new File(qqVisionDir, "Dict");
		if (!dictDir.exists()) {
			dictDir.mkdir();
		}
		File dict_db = new File(dictDir, "dict_1.0.db");
		// A file under 1000 bytes counts as missing, so a truncated copy is rebuilt.
		if (!dict_db.exists() || dict_db.length() < 1000) {
			FileOutputStream outputStream = null;
			InputStream inputStream = null;
			try {
				dict_db.createNewFile();
				// Copy database file from res/raw to data folder
				int[] dictInRaw = { R.raw.dict_1, R.raw.dict_2, R.raw.dict_3, R.raw.dict_4, R.raw.dict_5, R.raw.dict_6, R.raw.dict_7, R.raw.dict_8 }; // Resource ids of the parts in res/raw
				byte[] buffer = new byte[8192];
				int count = 0;
				outputStream = new FileOutputStream(dict_db);
				for (int i = 0; i < dictInRaw.length; i++) {
					inputStream = getResources().openRawResource(dictInRaw[i]);
					// read returns -1 at the end of each part, which ends the loop.
					while ((count = inputStream.read(buffer)) > 0)
						outputStream.write(buffer, 0, count);
					outputStream.flush();
					inputStream.close();
				}
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
				dict_db.delete();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The slide loop ends after its current sleep, at most four seconds later.
		isSwitch = false;
	}

	@Override
	protected void onDestroy() {
		// 关闭引擎
		NativeLib.OcrTerm();
		globalApp.closeDb();
		System.gc();

		GlobalApplication.recycleAllImage();
		super.onDestroy();
	}

	public GlobalApplication getGlobalApplication() {
		return globalApp;
	}

	/**
	 * -1表示尚未记录版本（第一次启动）
	 * 0表示记录的版本为"1"
	 * 1表示记录的是其他版本
	 */
	public int isFirstLaunch() {

		// The empty default means no version was ever recorded; nothing here writes this key.
		String localVersion = getSharedPreferences(GlobalData.SP_NAME, MODE_PRIVATE).getString(GlobalData.SP_KEY_FIRST_LAUNCH_VERSION, "");
		final String VERSION_NUMBER = "1";
		if (localVersion.equals(VERSION_NUMBER)) {
			return 0;
		}
		if (localVersion.equals("")) {
			return -1;
		}
		return 1;
	}

	/**
	 * ImageSwitcher factory: each child fills the switcher and stretches images to fit with
	 * FIT_XY.
	 */
	public View makeView() {

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			// Reads the platform's internal status_bar_height dimen id by reflection; any failure
			// leaves the height at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int statusBarHeightResId = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightResId);
		} catch (Exception e1) {
			Log.e("", "get status bar height fail");
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * Shows the spinner on the UI thread, then downloads on a worker thread. The file is opened
	 * for install only if it exists and passes the signature check; otherwise the toast runs
	 * through runOnUiThread.
	 */
	private void getNewVersionFile(
			final String newVersionPath) {
		pBar.show();
		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Toast must be shown on the UI thread
					Runnable failed = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(QQVisionActivity.this, "新版本下载失败", Toast.LENGTH_LONG).show();
							pBar.cancel();
						}
					};
					try {
						File file = Utils.getDataSource(newVersionPath);
						if (file != null && isSignedLikeThisApp(file)) {
							openFile(file);
						} else {
							runOnUiThread(failed);
						}
					} catch (Exception e) {
						Log.e("Error", e.getMessage(), e);
						runOnUiThread(failed);
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts the archive only if it parses with signatures and has this app's package name, the
	 * installed app has at least one signature, and both signature arrays are equal element by
	 * element in order.
	 */
	private boolean isSignedLikeThisApp(
			File f) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开(安装)文件
	 */
	private void openFile(
			File f) {
		// Runs on the download thread. It cancels the spinner and asks the system to view the file
		// with the MIME type from Utils. NEW_TASK starts the viewer in its own task.
		pBar.cancel();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = Utils.getMIMEType(f);
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(f), type);
		// 跳转
		startActivity(intent);
	}
}
