/*
 * Runs the camera screen for one of three recognition modes fixed at creation: OCR word lookup,
 * card code capture and barcode scanning. Lifecycle callbacks open the camera driver once the
 * preview surface exists, start a CameraActivityHandler for the OCR and barcode modes, and shut
 * that handler down on a worker thread when paused. Recognition results come back through
 * handleRecognize, which draws OCR matches or, for barcodes, opens a result panel. The panel's
 * lookup runs on a background thread and reports to a UI-thread Handler by message codes, and the
 * last code, kept in nowStatus, decides what tapping the panel opens.
 */
package com.tencent.qqvision.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.tencent.qqvision.http.RecogObject;
import com.tencent.qqvision.http.RecogRequest;
import com.tencent.qqvision.main.BarcodeResultView;
import com.tencent.qqvision.main.CircleView;
import com.tencent.qqvision.main.OcrResultView;
import com.tencent.qqvision.otherRecog.RecogResultInfoActivity;
import com.tencent.qqvision.otherRecog.RecogResultInfoWebviewActivity;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Opens the camera preview and shows the recognition UI for the current mode
 * (OCR, card code or barcode), overlaying the results as they arrive.
 */
public class CameraActivity extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * Id passed to showDialog by the language button and matched in onCreateDialog; Activity
	 * builds the dialog once per id and reuses it.
	 */
	private static final int DIALOG_TRANS_MODE = 1;
	private static String TAG = CameraActivity.class.getSimpleName();

	private CameraActivityHandler cameraActivityHandler = null;

	private SurfaceView surfaceView = null;

	private ImageView imBarcodeTip = null;

	private RelativeLayout toolbarRelativeLayout = null;

	public ImageButton pauseButton = null;

	private Button languageButton = null;

	private ImageButton buttonBackButton = null;

	private ImageButton buttonCloseButton = null;

	private ImageView barcodeIndexView = null;

	private ImageButton buttonInfoArrow = null;

	private CircleView circleView;

	private OcrResultView ocrResultView;

	private ImageView cardcodeResultView;

	private BarcodeResultView barcodeResultView;

	private ImageView barcodeImageView = null;

	private RelativeLayout barcodeResultLayout = null;

	private boolean hasSurface = false;

	private Result rawResult = null;

	private ParsedResult parsedResult = null;

	private boolean isTaking;

	/**
	 * Volatile because the card code focus thread reads it while the UI thread clears it in
	 * onPause and on the shutter press.
	 */
	private volatile boolean isFocus = true;

	/**
	 * Works as a token: each resume stores its new loop thread here, and a loop that finds a
	 * different thread stored stops at its next check.
	 */
	private volatile Thread focusThread = null;

	/**
	 * Kept so initCamera can join it before reopening the driver.
	 */
	private Thread pauseThread = null;

	/**
	 * Set before opening a result screen so the next onStart skips the upload check once; onStart
	 * then clears it.
	 */
	private boolean isGoOtherView = false;

	private RelativeLayout infoRelativeLayout = null;

	/**
	 * True while a barcode result panel is on screen; it stops new barcode results from opening
	 * another panel and makes Back close the panel instead of the screen.
	 */
	private boolean isBarcodeShow = false;
	private TextView tagTextView = null;
	private TextView baseTextView = null;
	private TextView nameTextView = null;
	private ImageView coverImageView = null;
	private String barcodeStr = null;
	private ProgressDialog progressDialog = null;
	private Handler handler = null;
	private String typeStr = null;
	private String formatStr = null;
	/**
	 * Holds the what code of the last message the barcode Handler handled, or -1 before any;
	 * goInfo branches on it.
	 */
	private int nowStatus = -1;

	private GlobalApplication globalApp;

	private int displayWidth;
	private int displayHeight;

	/**
	 * Copied once in onCreate, so this instance keeps its mode; surfaceCreated reads the global
	 * field directly instead.
	 */
	private int recogMode;

	private static final int TYPE_ISBN = 0;
	private static final int TYPE_URI = 1;
	private static final int TYPE_UNKNOWN = 2;
	/**
	 * One of the TYPE_ constants, set by getType from the parsed result's type name.
	 */
	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		globalApp = (GlobalApplication) getApplicationContext();
		displayWidth = GlobalApplication.displayWidth;
		// Cached for the OCR circle position, which is computed from these values in
		// handleRecognize.
		displayHeight = GlobalApplication.displayHeight;

		recogMode = GlobalApplication.recogMode;

		// Must run before any CameraManager.getCameraManager call in the later callbacks.
		CameraManager.init(getApplication(), this);

		toolbarRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.toolbarRelativeLayout);

		languageButton = (Button) this.findViewById(R.id.buttonTransMode);
		languageButton.setOnClickListener(this);

		pauseButton = (ImageButton) this.findViewById(R.id.buttonPause);
		pauseButton.setOnClickListener(this);

		buttonBackButton = (ImageButton) this.findViewById(R.id.buttonBack);
		buttonBackButton.setOnClickListener(this);
		buttonCloseButton = (ImageButton) this.findViewById(R.id.buttonClose);
		buttonCloseButton.setOnClickListener(this);

		barcodeIndexView = (ImageView) this.findViewById(R.id.barcodeIndexView);
		buttonInfoArrow = (ImageButton) this.findViewById(R.id.buttonInfoArrow);
		buttonInfoArrow.setOnClickListener(this);
		tagTextView = (TextView) this.findViewById(R.id.tagTextView);
		baseTextView = (TextView) this.findViewById(R.id.baseTextView);
		nameTextView = (TextView) this.findViewById(R.id.nameTextView);
		coverImageView = (ImageView) this.findViewById(R.id.coverImageView);

		circleView = (CircleView) this.findViewById(R.id.circle_view);
		ocrResultView = (OcrResultView) this.findViewById(R.id.ocr_result_view);
		cardcodeResultView = (ImageView) this
				.findViewById(R.id.cardcode_result_view);
		barcodeResultView = (BarcodeResultView) this
				.findViewById(R.id.barcode_result_view);
		imBarcodeTip = (ImageView) this.findViewById(R.id.im_barcode_tip);

		barcodeImageView = (ImageView) this
				.findViewById(R.id.barcodecode_result_view);

		infoRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.infoRelativeLayout);
		barcodeResultLayout = (RelativeLayout) this
				.findViewById(R.id.barcodeResultLayout);
		// The whole panel acts as a button and, like the arrow, leads to goInfo.
		barcodeResultLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		pauseButton.setEnabled(true);
		// The label is chosen by the stored language index, so the language_option array must keep
		// the same order as the index values.
		languageButton.setText(getResources().getStringArray(
				R.array.language_option)[globalApp.getLangIndex()]);

		// Only OCR mode adds keep-screen-on here; the other modes leave the window flags as they
		// are.
		if (recogMode == R.id.ocr_mode) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			showOcrUI();
		} else if (recogMode == R.id.cardcode_mode) {
			showCardcodeUI();
		} else if (recogMode == R.id.barcode_mode) {
			showBarcodeUI();
		}

		surfaceView = (SurfaceView) this.findViewById(R.id.preview_view);

		surfaceView.setVerticalScrollBarEnabled(true);
		surfaceView.setHorizontalScrollBarEnabled(true);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		if (hasSurface) {
			Log.d(TAG, "hasSurface = true");
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		isTaking = false;

		// In card code mode, a background loop asks for autofocus about every six seconds, with a
		// 3 second wait on each side of the request. It runs until onPause or the shutter button
		// clears isFocus, or a later resume starts the next loop.
		GlobalApplication.typeList.clear();
		if (recogMode == R.id.cardcode_mode) {
			isFocus = true;
			focusThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Both conditions are checked again after the first sleep, so a pause or a
					// newer loop within those 3 seconds suppresses the focus request.
					while (isFocus && focusThread == Thread.currentThread()) {
						try {
							Thread.sleep(3000);
							if (isFocus && focusThread == Thread.currentThread()) {
								CameraManager.getCameraManager()
										.requestAutoFocus(false);
								if (CameraManager.getCameraManager()
										.canCallFocus) {
									Log.d("focus", "focus : true");
								} else {
									Log.d("focus", "focus : false");
								}
							}
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			focusThread.start();
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		// Clearing isFocus ends the card code focus loop on its next check. Shutdown happens on a
		// worker thread so quitSynchronously does not block the UI thread; initCamera waits for it.
		isFocus = false;
		pauseThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler is null in card code mode or after an earlier pause, so only the
				// preview is stopped then.
				if (cameraActivityHandler != null) {
					cameraActivityHandler.quitSynchronously();
					cameraActivityHandler = null;
				} else {
					CameraManager.getCameraManager().stopPreview();
				}
			}
		});
		pauseThread.start();

		super.onPause();
	}

	@Override
	protected void onStart() {
		// Runs the mode's upload check on a fresh start but not when coming back from a result
		// screen this activity opened.
		if (!isGoOtherView) {
			switch (recogMode) {
			case R.id.ocr_mode:
				Utils.checkUploadTranslation(this);
				break;
			case R.id.cardcode_mode:
				Utils.checkUploadCard(this);
				break;
			case R.id.barcode_mode:
				Utils.checkUploadScan(this);
				break;
			default:
			}
		}
		isGoOtherView = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Releases the camera when the screen is no longer visible and marks it free for other
		// users of the global flag.
		CameraManager.getCameraManager().closeDriver();
		GlobalApplication.isCameraFree = true;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// With a barcode panel open, Back only closes the panel and resumes scanning.
		if (isBarcodeShow) {
			closeRecogResult();
		} else {
			finish();
			super.onBackPressed();
		}

	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// A quick resume must not see the handler that the pause is still shutting down.
		if (pauseThread != null) {
			try {
				pauseThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Any failure to open the driver ends the activity instead of leaving an empty preview.
		try {
			CameraManager.getCameraManager().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			finish();
			return;
		} catch (RuntimeException e) {
			finish();
			return;
		}

		if (!CameraManager.getCameraManager().startPreview()) {
			finish();
		}

		// Card code mode gets no handler; its capture goes through takePictureAutoFocus, and
		// closeRecogResult finishes the screen when the handler is null.
		if (cameraActivityHandler == null && recogMode != R.id.cardcode_mode) {
			cameraActivityHandler = new CameraActivityHandler(this,
					isBarcodeShow);
		}
	}

	/**
	 * Returns null in card code mode and after onPause has shut the handler down.
	 */
	public Handler getHandler() {
		return cameraActivityHandler;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard makes a second surfaceCreated without a surfaceDestroyed in between do
		// nothing.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);

			// In card code mode, when the camera image size differs from the screen, the preview
			// is resized so its aspect matches the camera's.
			if (!CameraManager.getCameraManager().isHasSameSize()
					&& GlobalApplication.recogMode == R.id.cardcode_mode) {
				Point imagePoint = CameraManager.getCameraManager()
						.getImagePoint();
				if (imagePoint != null) {
					// Multiplication comes first to keep integer precision; with displayWidth 480
					// and an image point of (640, 480) the height is 480 * 640 / 480 = 640.
					int surfaceHeight = GlobalApplication.displayWidth
							* imagePoint.x / imagePoint.y;
					Log.d("surfaceHeight", "" + surfaceHeight);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, surfaceHeight);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					surfaceView.setLayoutParams(layoutParams);
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera at once.
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger lift asks for autofocus unless an OCR capture is in progress; returning true
		// consumes every touch event.
		if (!isTaking) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ocrResultView.setClick(true);
				CameraManager.getCameraManager().requestAutoFocus(false);
			}
		}
		return true;
	}

	/**
	 * 处理识别结果
	 * 
	 * @param message
	 */
	public void handleRecognize(Message message) {
		// Each case acts only when it matches the current mode, so a message meant for another
		// mode changes nothing.
		switch (message.what) {
		case R.id.ocr_succeeded:
			if (recogMode == R.id.ocr_mode) {
				String recogResult = ((String) message.obj);
				int radius = message.arg1;

				if (null != recogResult) {
					// 查询知识库
					String paraphrase = globalApp.queryWord(recogResult);
					// A word with no lookup entry is shown as radius -1 and empty text, just as an
					// OCR failure is.
					if (null == paraphrase) {
						// The circle centre is fixed: on a 480 by 800 display it is at x 240, y
						// 800 * 0.45 = 360.
						circleView.setRadius(-1, displayWidth / 2,
								displayHeight * 0.45f);
						ocrResultView.setContent("", "");
					} else {
						// 画框显示识别结果
						circleView.setRadius(radius, displayWidth / 2,
								displayHeight * 0.45f);
						ocrResultView.setContent(recogResult, paraphrase);
					}
				}
			}
			;
			break;
		case R.id.ocr_failed:
			if (recogMode == R.id.ocr_mode) {
				ocrResultView.setContent("", "");
				circleView.setRadius(-1, displayWidth / 2,
						displayHeight * 0.45f);
			}
			break;
		case R.id.barcode_succeeded:
			if (recogMode == R.id.barcode_mode) {
				rawResult = (Result) message.obj;
				parsedResult = ResultParser.parseResult(rawResult);
				formatStr = rawResult.getBarcodeFormat().toString();
				typeStr = parsedResult.getType().toString();
				barcodeStr = parsedResult.getDisplayResult();

				// A result that arrives while a panel is shown still overwrites the fields above,
				// but it opens no second panel.
				if (!isBarcodeShow) {
					showBarcodeRecogInfo();
				}

			}
			break;
		case R.id.barcode_failed:

			if (recogMode == R.id.barcode_mode) {
			}
			break;
		default:
			break;
		}
	}

	private void showBarcodeRecogInfo() {
		// Marking the panel shown first blocks any later barcode_succeeded from calling this again
		// until the panel is closed.
		isBarcodeShow = true;
		barcodeResultView.setRecoged(isBarcodeShow);

		imBarcodeTip.setVisibility(View.GONE);
		barcodeImageView.setVisibility(View.VISIBLE);
		barcodeImageView.setImageBitmap(GlobalApplication.barcodeImage);

		type = getType(typeStr);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.connect_waiting_info));
		progressDialog.setCancelable(true);

		// Created on the UI thread with no Looper given, so handleMessage runs on the UI thread
		// even when the lookup thread sends to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					// Every handled code is recorded, including MESSAGE_SEARCH, so goInfo sees the
					// lookup's final answer only after it arrives.
					nowStatus = msg.what;
					switch (msg.what) {
					case GlobalData.MESSAGE_SUCCESS:// 上传成功
						barcodeIndexView
								.setBackgroundResource(R.drawable.otherrecog_type_barcode_0);
						infoRelativeLayout.setVisibility(View.VISIBLE);
						barcodeResultLayout.setVisibility(View.VISIBLE);
						barcodeResultLayout.setClickable(true);
						coverImageView.setVisibility(View.VISIBLE);
						baseTextView.setVisibility(View.VISIBLE);
						buttonInfoArrow.setVisibility(View.VISIBLE);
						progressDialog.dismiss();
						RecogObject recogObject = CameraManager
								.getCameraManager().getBarcodeRecogObject();
						// The cover is set only when the lookup object has a snapshot; otherwise
						// the view keeps its earlier image.
						if (recogObject.getSnapshot() != null) {
							coverImageView.setImageBitmap(recogObject
									.getSnapshot());
						}
						tagTextView.setText(barcodeStr);
						nameTextView.setTextColor(Color.BLACK);
						nameTextView.setText(recogObject.getName());
						// Detail lines are joined with a newline after each; an empty list leaves
						// the earlier text in baseTextView.
						if (recogObject.getDetailArray().size() > 0) {
							StringBuffer stringBuffer = new StringBuffer();
							for (String str : recogObject.getDetailArray()) {
								stringBuffer.append(str + "\n");
							}
							baseTextView.setText(stringBuffer.toString());
							baseTextView.setTextColor(Color.BLACK);
						}

						break;
					case GlobalData.MESSAGE_FAILED:// 上传失败
						showFailMessage(R.string.no_barcode_result);
						break;
					case GlobalData.MESSAGE_SEARCH:// 正在上传信息
						progressDialog.show();
						// QR codes skip the network: the worker only posts MESSAGE_SHOW_QR_CODE,
						// while other formats wait on uploadBarcode and post the code it returns.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								if (formatStr.equals("QR_CODE")) {
									msg.what = GlobalData.MESSAGE_SHOW_QR_CODE;
								} else {
									msg.what = uploadBarcode(barcodeStr);
								}
								handler.sendMessage(msg);
							}
						}).start();
						break;
					// Code 4 is the value uploadBarcode returns for a negative status with an
					// error code other than -2, -3 or -5.
					case 4:// 服务器繁忙
						showFailMessage(R.string.server_busy);
						break;
					case GlobalData.MESSAGE_SHOW_QR_CODE:// 二维码
						barcodeIndexView
								.setBackgroundResource(R.drawable.otherrecog_type_qr_2);
						infoRelativeLayout.setVisibility(View.VISIBLE);
						barcodeResultLayout.setVisibility(View.VISIBLE);
						barcodeResultLayout.setClickable(true);
						progressDialog.dismiss();
						tagTextView.setText(getResources().getString(
								R.string.qrcode));
						nameTextView.setTextColor(Color.BLACK);
						nameTextView.setText(barcodeStr);
						coverImageView.setVisibility(View.GONE);
						baseTextView.setText("");
						baseTextView.setVisibility(View.INVISIBLE);
						buttonInfoArrow.setVisibility(View.GONE);
						// A URI payload is underlined in blue, and goInfo opens it in the web view
						// when the panel is tapped.
						if (type == TYPE_URI) {
							nameTextView.setTextColor(Color.BLUE);
							nameTextView.setText(Html.fromHtml("<u>"
									+ barcodeStr + "</u>"));
						}

						break;
					case GlobalData.MESSAGE_NO_NETWORK:// 没有网络
						showFailMessage(R.string.no_network);
						break;
					case GlobalData.MESSAGE_CONNECT_TIMEOUT:// 网络不畅
						showFailMessage(R.string.connect_timeout);
						break;
					case GlobalData.MESSAGE_SEARCHSOSO:// 未找到该商品
						showFailMessage(R.string.click_search_more_info);
						break;
					default:
						break;
					}
				}
			}
		};
		// Starts the chain: MESSAGE_SEARCH shows the spinner and starts the worker whose reply
		// lands in this same handler.
		handler.sendEmptyMessage(GlobalData.MESSAGE_SEARCH);
	}

	private void showFailMessage(int resourceId) {
		infoRelativeLayout.setVisibility(View.VISIBLE);
		barcodeResultLayout.setVisibility(View.VISIBLE);
		nameTextView.setVisibility(View.VISIBLE);
		nameTextView.setTextColor(Color.BLACK);
		coverImageView.setVisibility(View.GONE);
		barcodeIndexView
				.setBackgroundResource(R.drawable.otherrecog_type_barcode_0);

		progressDialog.dismiss();
		tagTextView.setText(barcodeStr);
		// Only the not-found case keeps the panel clickable with the arrow, since goInfo can then
		// open the search page for MESSAGE_SEARCHSOSO; every other failure makes the panel inert.
		if (resourceId == R.string.click_search_more_info) {
			baseTextView.setVisibility(View.VISIBLE);
			barcodeResultLayout.setClickable(true);
			nameTextView.setText(R.string.no_barcode_result);

			baseTextView.setText(getResources().getString(resourceId));
			baseTextView.setTextColor(Color.BLUE);
			buttonInfoArrow.setVisibility(View.VISIBLE);
		} else {
			barcodeResultLayout.setClickable(false);
			nameTextView.setText(resourceId);
			baseTextView.setVisibility(View.INVISIBLE);
			buttonInfoArrow.setVisibility(View.GONE);
		}
	}

	private int uploadBarcode(String barcodeString) {
		// 使用后台配置的ip和端口地址上报条码
		int status;
		int errorCode;
		// Without a network no request is built and MESSAGE_NO_NETWORK goes straight back to the
		// handler.
		if (!Utils.isNetworkConnected(this)) {
			status = GlobalData.MESSAGE_NO_NETWORK;
		} else {
			ArrayList<String> netConfig = GlobalApplication
					.configNetworker(this);
			AndroidHttpClient client = AndroidHttpClient.newInstance(null);
			// Uses the configured pair when exactly two values come back; any other count falls
			// back to null and "0".
			if (netConfig.size() == 2) {
				CameraManager.getCameraManager().setRecogRequest(
						new RecogRequest(null, barcodeString,
								netConfig.get(0), netConfig.get(1)));
			} else {
				CameraManager.getCameraManager().setRecogRequest(
						new RecogRequest(null, barcodeString, null, "0"));
			}
			// The request object is stored in CameraManager, where the success path later reads
			// the lookup result through getBarcodeRecogObject.
			status = CameraManager.getCameraManager().getRecogRequest()
					.executeRequest(client);
			errorCode = CameraManager.getCameraManager().getRecogRequest()
					.getErrorCode();
			client.close();
			Log.e("Debug", "ret : " + status);
			// Maps the request status to a handler code: 0 gives MESSAGE_SUCCESS, 2 gives
			// MESSAGE_SEARCHSOSO, a negative status gives a timeout or code 4 by error code, and
			// any other positive value gives MESSAGE_FAILED; for example status -1 with error -3
			// becomes MESSAGE_CONNECT_TIMEOUT, and status 5 becomes MESSAGE_FAILED.
			if (status == 0) {
				Log.d("Debug", "errorCode = " + errorCode);
				status = GlobalData.MESSAGE_SUCCESS;
			} else if (status == 2) {
				status = GlobalData.MESSAGE_SEARCHSOSO;
			} else if (status <= 0 || status == 2) {
				if (errorCode == -2 || errorCode == -3 || errorCode == -5) {
					Log.d("Debug", "errorCode = " + errorCode);
					status = GlobalData.MESSAGE_CONNECT_TIMEOUT;
				} else {
					Log.d("Debug", "errorCode = " + errorCode);
					status = 4;
				}
			} else {
				Log.d("Debug", "ret = " + status);
				status = GlobalData.MESSAGE_FAILED;
			}

		}
		return status;
	}

	/**
	 * 获取参数类型
	 * 
	 * @param type
	 * @return
	 */
	private int getType(String type) {
		// Matching is exact and case-sensitive; null or any name other than "ISBN" and "URI" gives
		// TYPE_UNKNOWN.
		int t = TYPE_UNKNOWN;
		if (type == null) {
			return t;
		}
		if (type.equals("ISBN")) {
			t = TYPE_ISBN;
		} else if (type.equals("URI")) {
			t = TYPE_URI;
		}
		return t;
	}

	public GlobalApplication getGlobalApplication() {
		return globalApp;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRANS_MODE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.language_option);
			DialogInterface.OnClickListener listener = new ChoiceOnClickListener();
			builder.setItems(
					getResources().getStringArray(R.array.language_option),
					listener);
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	private class ChoiceOnClickListener implements DialogInterface.OnClickListener {  
        public void onClick(DialogInterface dialogInterface, int i) {  
        	// The tapped row index is used in three arrays, so langTable, langRecogFont and
        	// language_option must list languages in the same order.
        	globalApp.setLangIndex(i);
    		globalApp.setQueryTable(GlobalData.langTable[i]);
    		globalApp.setRecogFont(GlobalData.langRecogFont[i]);
    		languageButton.setText(getResources().getStringArray(
    				R.array.language_option)[i]);        } 
    }  
	
	// 当有触屏之类的用户交互时，保持屏幕长亮
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		keepScreenOn();
	}

	private void keepScreenOn() {
		// Each interaction removes the pending keep_screen_on message and posts it again 600000 ms
		// (ten minutes) later, so the delay counts from the latest touch; without a handler
		// nothing is done.
		if (cameraActivityHandler != null) {
			Log.d(TAG, "keepScreenOn()");
			cameraActivityHandler.removeMessages(R.id.keep_screen_on);
			// 有触屏操作时，保持屏幕常亮
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			cameraActivityHandler.sendEmptyMessageDelayed(R.id.keep_screen_on,
					600000);
		}
	}

	private void showOcrUI() {
		pauseButton.setEnabled(true);
		circleView.reset();
		circleView.setVisibility(View.VISIBLE);
		ocrResultView.reset();
		ocrResultView.setVisibility(View.VISIBLE);
		languageButton.setVisibility(View.VISIBLE);
	}

	private void showCardcodeUI() {
		pauseButton.setEnabled(true);
		cardcodeResultView.setVisibility(View.VISIBLE);
		toolbarRelativeLayout.setVisibility(View.VISIBLE);
	}

	private void showBarcodeUI() {
		// Barcode mode hides the toolbar and disables the shutter, since results arrive from
		// continuous scanning.
		toolbarRelativeLayout.setVisibility(View.INVISIBLE);
		pauseButton.setEnabled(false);
		barcodeResultView.setRecoged(isBarcodeShow);
		barcodeResultView.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.INVISIBLE);
		// The aiming tip returns only when no result is on screen, for example after a resume with
		// a panel open.
		if (!isBarcodeShow) {
			imBarcodeTip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the driver here too, in case onStop was not reached before destruction.
		CameraManager.getCameraManager().closeDriver();
		GlobalApplication.isCameraFree = true;
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonTransMode:
			showDialog(DIALOG_TRANS_MODE);
			break;
		case R.id.buttonPause:
			if (recogMode == R.id.ocr_mode) {
				// isTaking stops taps from triggering autofocus while this capture runs.
				isTaking = true;
				v.setEnabled(false);

				if (cameraActivityHandler != null) {
					cameraActivityHandler.setInTaking(true);
				}

				boolean autoFocus = CameraManager.getCameraManager()
						.requestAutoFocus(true);
				// When autofocus is not started, capture is asked for at once instead of after the
				// focus callback.
				if (!autoFocus && cameraActivityHandler != null) {
					cameraActivityHandler.sendEmptyMessage(R.id.capture);
				}
			} else if (recogMode == R.id.cardcode_mode) {
				// Clearing isFocus ends the periodic focus loop so it does not refocus during the
				// picture.
				isFocus = false;
				v.setEnabled(false);
				CameraManager.getCameraManager().takePictureAutoFocus(true,
						"card");
			}
			break;
		case R.id.barcodeResultLayout:
			goInfo();
			break;
		case R.id.buttonInfoArrow:
			goInfo();
			break;
		case R.id.buttonClose:
			closeRecogResult();
			break;
		default:
			break;
		}
	}

	private void goInfo() {
		// A URI opens in the web view whatever the lookup returned; otherwise a successful lookup
		// opens the detail screen, the not-found case opens the lookup's search URL, and any other
		// status does nothing.
		if (type == TYPE_URI) {
			isGoOtherView = true;
			Intent intent = new Intent(this,
					RecogResultInfoWebviewActivity.class);
			intent.putExtra("url", barcodeStr);
			startActivity(intent);
		} else if (nowStatus == GlobalData.MESSAGE_SUCCESS) {
			isGoOtherView = true;
			Intent intentBarcode = new Intent();
			intentBarcode.setClass(this, RecogResultInfoActivity.class);
			intentBarcode.putExtra("type", "barcode");
			startActivityForResult(intentBarcode, 0);

		} else if (nowStatus == GlobalData.MESSAGE_SEARCHSOSO) {
			isGoOtherView = true;
			Intent intent = new Intent(this,
					RecogResultInfoWebviewActivity.class);
			intent.putExtra("url", CameraManager.getCameraManager()
					.getBarcodeRecogObject().getUrl());
			startActivityForResult(intent, 0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d("DataUpload", "upload soso use times info!!!"
							+ CameraManager.getCameraManager()
									.getBarcodeRecogObject().getUrlCode() + "3");
					// The digit 3 is appended as text before parsing, so a URL code of 12 becomes
					// "123" and is sent as 123.
					Utils.uploadUseTimesData(
							CameraActivity.this,
							GlobalApplication.portList,
							(short) 4099,
							Integer.parseInt(String.valueOf(CameraManager
									.getCameraManager().getBarcodeRecogObject()
									.getUrlCode())
									+ 3), 1);
				}
			}).start();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER from the detail screen resets the panel to the scanning state without
		// restarting the preview, unlike closeRecogResult.
		if (resultCode == RESULT_FIRST_USER) {
			infoRelativeLayout.setVisibility(View.INVISIBLE);
			isBarcodeShow = false;
			barcodeImageView.setVisibility(View.INVISIBLE);
			imBarcodeTip.setVisibility(View.VISIBLE);
			barcodeResultView.setRecoged(isBarcodeShow);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void closeRecogResult() {
		infoRelativeLayout.setVisibility(View.INVISIBLE);
		// Restarts preview and recognition when a handler exists; without one, as in card code
		// mode, the screen closes instead.
		if (cameraActivityHandler != null) {
			cameraActivityHandler.restartPreviewAndRecognize();
		} else {
			finish();
		}
		isBarcodeShow = false;
		barcodeImageView.setVisibility(View.INVISIBLE);
		imBarcodeTip.setVisibility(View.VISIBLE);
		barcodeResultView.setRecoged(isBarcodeShow);
	}

	/**
	 * The recognition centre comes from the application object, shared with other screens.
	 */
	public float getRecogCenterX() {
		return globalApp.getRecogCenterX();
	}

	public float getRecogCenterY() {
		return globalApp.getRecogCenterY();
	}
	
	/**
	 * Lets other code mark that a result screen is being opened, so the next onStart skips the
	 * upload check.
	 */
	public void setGoOtherView(boolean isGoOtherView) {
		this.isGoOtherView = isGoOtherView;
	}

}
