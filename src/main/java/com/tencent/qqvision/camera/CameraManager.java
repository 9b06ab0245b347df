package com.tencent.qqvision.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.card.CardRecgResultActivity;
import com.tencent.qqvision.http.RecogObject;
import com.tencent.qqvision.http.RecogRequest;
import com.tencent.qqvision.http.RecogResult;
import com.tencent.qqvision.otherRecog.RecogResultActivity;
import com.tencent.qqvision.otherRecog.TakePictureActivity;
import com.tencent.qqvision.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class implements the methods of the following interfaces to manage the
 * Android camera.
 * Camera.ShutterCallback
 * Camera.ErrorCallback 
 */
public class CameraManager implements Camera.ErrorCallback, Camera.ShutterCallback {

	/**
	 * TAG string for debugging.
	 */
	private static final String TAG = CameraManager.class.getSimpleName();

	/**
	 * CameraConfigManager object 
	 */
	private CameraConfigManager cameraConfigManager;

	/**
	 * The android camera.
	 */
	private Camera camera;

	/**
	 * Specify if the camera parameters have been initialized.
	 */
	private boolean initialized;

	/**
	 * Specify if preview of camera is started.
	 */
	private boolean previewing;

	/**
	 * object which is notified after by PreviewCallback.onPreviewFrame(byte[],
	 * Camera) be called
	 */
	private PreviewCallback previewCallback;

	/**
	 * object which is notified after by AutoFocusCallback.onAutoFocus(boolean,
	 * Camera) be called
	 */
	private AutoFocusCallback autoFocusCallback;

	/**
	 * The activity which owns the preview.
	 */
	private Activity activity;

	/**
	 * The singleton manager
	 */
	private static CameraManager cameraManager = null;
	
	/**
	 * Creates the manager and its configuration and callback helpers.
	 */
	private CameraManager(Context context, Activity activity) {
		this.activity = activity;
		cameraConfigManager = new CameraConfigManager(context);
		previewCallback = new PreviewCallback(cameraConfigManager);
		autoFocusCallback = new AutoFocusCallback(this);
	}

	/**
	 * 初始化manager
	 */
	static public void init(Context context, Activity activity) {
		
		if (cameraManager != null) {
			Log.e("Manager初始化", "cameraManager 非空");
			cameraManager = null;
		} else {
			Log.e("Manager初始化", "cameraManager 为空");
		}
		// Any earlier instance is dropped without closing its camera, so callers should call
		// closeDriver() on the old manager before re-initializing.
		cameraManager = new CameraManager(context, activity);
		
	}

	/*
	 * 关闭manager
	 */
	static public void closeManage() {	
		// Only clears the singleton; an open camera is not released here, and getCameraManager()
		// returns null until init() runs again.
		cameraManager = null;
	}
	
	/**
	 * Opens the camera driver and initializes the hardware parameters. <br>
	 * @param the SurfaceHolder object which is used to display the preview
	 * @exception IOException Indicates the camera driver failed to open.
	 *            Camera.open() return null.
	 * @see android.hardware.Camera#open()
	 * @see android.hardware.Camera#setPreviewDisplay(SurfaceHolder)
	 */
	public void openDriver(SurfaceHolder surfaceHolder) throws IOException {

		Log.d(TAG, "openDriver()");
		// A second call while the camera is open is a no-op, so the surface holder passed then is
		// ignored.
		if (camera == null) {
			
			this.camera = Camera.open();
			if (this.camera == null) {
				throw new IOException();
			}
			this.camera.setPreviewDisplay(surfaceHolder);
			this.camera.setErrorCallback(this);

			// Parameters are read from the hardware only once per manager, but the desired
			// parameters are applied on every open, because release() discards them.
			if (!initialized) {
				Log.d(TAG, "camera init");
				initialized = true;
				cameraConfigManager.initFromCameraParameters(camera);
			}
			Log.d(TAG, "camera set");
			cameraConfigManager.setDesiredCameraParameters(camera, activity);
		}
	}

	/**
	 * Closes the camera driver if it is already opened.<br>
	 */
	public void closeDriver() {
		Log.d(TAG, "closeDriver()");
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 * @return false if starting the preview threw, true otherwise
	 * @see android.hardware.Camera#startPreview()
	 */
	public boolean startPreview() {
		
		Log.d(TAG, "startPreview()");
		try {
			if (camera != null && !previewing) {
				camera.startPreview();
				previewing = true;
				
				// Clearing the focus gate here lets the first autofocus of each preview session
				// run; requestAutoFocus() closes the gate again until the callback reopens it.
				canCallFocus = true;
				requestAutoFocus(false);
				return true;
			}
			// Already previewing or no camera also reports true; false means only that
			// startPreview() threw.
			return true;
		} catch (RuntimeException e) {
			//IllegalStateException is a subclass of RuntimeException
			return false;
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 * @see android.hardware.Camera#stopPreview()
	 */
	public void stopPreview() {
		
		Log.d(TAG, "stopPreview()");
		if (camera != null && previewing) {
			try {
				// If stopping throws, previewing stays true and the handler stays set, so a later
				// stopPreview() will try again.
				camera.stopPreview();
			} catch (RuntimeException e) {
				//IllegalStateException is a subclass of RuntimeException
				return;
			}
			// Drops any pending one-shot handler so a frame arriving after the stop is not
			// delivered.
			previewCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	private String typeName = null;
	private byte[] cameraData;
	
	/**
	 * Takes a photo in order to call OC or others.
	 */
	public void takePicture(String type) {
		
		Log.d(TAG, "takePicture()");
		
		typeName = type;
		
		if (camera != null && previewing) {
			
			// Cleared before the capture because the hardware stops preview while taking a
			// picture; startPreview() must be called again afterwards.
			previewing = false;
			
			camera.takePicture(null, null, new Camera.PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// typeName is read when the picture arrives, so a later takePicture() call
					// before the callback fires changes which branch runs.
					if (typeName.equals("takePicture")) {
						// Kept in a field so the worker thread can reach the JPEG bytes after this
						// callback has returned.
						cameraData = data;
						
						// Decoding, rotating and saving run off the callback thread; only the
						// toast is posted back to the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								//将图片解码
								Bitmap bmp = BitmapFactory.decodeByteArray(cameraData, 0, cameraData.length);
								
								Log.d("Debug", "(width,height)=(" + bmp.getWidth() + "," + bmp.getHeight() +")");
								
								Matrix matrix = new Matrix();
								// Rotates the landscape sensor image by 90 degrees into portrait
								// before saving.
								matrix.postRotate(90);
								bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), 
												bmp.getHeight(), matrix, true);
								
								String PicPath = activity.getFilesDir() + "/recog";
								boolean flag = Utils.saveToImage(bmp, PicPath, false);
								
								if (!flag) {
									// Toasts must be shown from the UI thread
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, activity.getResources().
															getString(R.string.image_save_failed), Toast.LENGTH_LONG).show();
										}
									});
								} else {
									((TakePictureActivity)activity).setGoOtherView(true);
									// Starting an activity does not require the UI thread, so this
									// runs directly from the worker thread.
									Intent intent = new Intent();
									intent.setClass(activity, RecogResultActivity.class);
									intent.putExtra("filePath", PicPath);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.fade, R.anim.hold);
									
									recycleImage(bmp);
								}
								
							}
						}).start();
						
					} 
					//card identify
					else {
						
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						Log.d(TAG, "Size of picture is (" + bmp.getWidth() +"," + bmp.getHeight()+")");
						
						int recogMode = GlobalApplication.recogMode;
						
						// Any other mode leaves the decoded bitmap unused and opens no result
						// screen.
						if (recogMode == R.id.cardcode_mode) {
							
							Matrix matrix = new Matrix();
							if (GlobalApplication.product.equals("htc_chacha"))
								matrix.postRotate(180);
							
							// 过大的图片缩放到800像素宽
							if (bmp.getWidth() > 1500) {
								int w = 800;
								float scale = ((float)w)/bmp.getWidth();
								matrix.postScale(scale, scale);
							}
							
							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), 
									bmp.getHeight(), matrix, true);
							Log.d("rgbBitmap.getWidth()", "rgbBitmap.getWidth() : " + bmp.getWidth());
							Log.d("rgbBitmap.getHeight()", "rgbBitmap.getHeight() : " + bmp.getHeight());
							
							Log.d("Path", activity.getFilesDir().getAbsolutePath());
							Utils.savePicture(recogMode, activity.getFilesDir().getAbsolutePath(), bmp, "/card.jpg");	
							
							// 释放图片空间
							recycleImage(bmp);
							
							// Cleared before the result screen opens so it starts without entries
							// from an earlier recognition.
							GlobalApplication.typeList.clear();
							
							((CameraActivity)activity).setGoOtherView(true);
							Intent intent = new Intent();
							intent.setClass(activity, CardRecgResultActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					}
				}
			});

		}
	}
	
	/**
	 * 释放图片占用的资源。
	 * @param bmp 目标图片
	 */
	private void recycleImage(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled())
			bmp.recycle();
	}

	/**
	 * Asks the camera hardware to send a single preview frame.
	 * @param recogHandler the handler which is notified after by
	 *            PreviewCallback.onPreviewFrame(byte[], Camera) be called
	 * @param recogMessage the user defined message which is used for identifying,
	 *            and sent to recogHandler an identifying number
	 * @see android.hardware.Camera#setOneShotPreviewCallback(PreviewCallback)
	 */
	public void requestPreviewFrame(Handler recogHandler, int recogMessage) {
	
		if (camera != null && previewing) {
			previewCallback.setHandler(recogHandler, recogMessage);
			// One-shot: the camera delivers only the next frame, so each frame needs another call.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public boolean canCallFocus;

	/**
	 * Asks the camera hardware to perform an autofocus.
	 * @param forTaking passed on to the AutoFocusCallback
	 * @see android.hardware.Camera#autoFocus(AutoFocusCallback)
	 */
	public boolean requestAutoFocus(boolean forTaking) {
		boolean flag = false;
		
		// canCallFocus allows only one autofocus in flight; until it is set true again, later
		// requests return false without calling the hardware.
		if (camera != null && previewing && canCallFocus) {
			canCallFocus = false;
			autoFocusCallback.setType(forTaking, "");
			try {
				camera.autoFocus(autoFocusCallback);
				flag = true;
			} catch (RuntimeException e) {
				//IllegalStateException is a subclass of RuntimeException
				canCallFocus = true;
				flag =  false;
			}
		}
		return flag;
	}
	
	/**
	 * Unlike requestAutoFocus(), this skips the canCallFocus gate and lets exceptions from
	 * autoFocus() escape.
	 */
	public void takePictureAutoFocus(boolean forTaking, String type) {
		
		if (camera != null && previewing) {
			autoFocusCallback.setType(forTaking, type);
			camera.autoFocus(autoFocusCallback);
		}
	}

	public static CameraManager getCameraManager() {
		return cameraManager;
	}

	public Point getImagePoint() {
		return cameraConfigManager.getImageResolution();
	}
	
	public boolean isHasSameSize() {
		return cameraConfigManager.isHasSameSize();
	}
	
	/**
	 * 针对不同的识别模式返回预览区域大小
	 * @param recogMode 不同模式的标志位
	 * @return 返回预览区域大小
	 */
	public Rect getRecogSize(int recogMode){

		// Modes other than OCR and barcode get an empty rectangle, not null.
		Rect curRecog = new Rect();

		if (recogMode == R.id.ocr_mode) {
			curRecog = getOcrPrevRect();
		} else if (recogMode == R.id.barcode_mode) {
			curRecog = getBarcodePrevRect();
		}

		return curRecog;
	}

	public Rect getPrevRect(Rect rawRect) {
		Point width_height = cameraConfigManager.getScreenResolution();
		Point PreviewWH = cameraConfigManager.getCameraResolution();
		// Returns null until the camera resolution is known, which the caller caches as a null
		// rectangle.
		if (PreviewWH == null) {
			return null;
		}
		Rect recogRect = new Rect(rawRect);
		// Screen x maps to preview y because the preview is landscape and the screen portrait.
		// Example: screen 480x800, preview 800x480, left 48 gives 48*480/480 = 48, top 300 gives
		// 300*800/800 = 300.
		recogRect.left = recogRect.left * PreviewWH.y / width_height.x;
		recogRect.right = recogRect.right * PreviewWH.y / width_height.x;
		recogRect.top = recogRect.top * PreviewWH.x / width_height.y;
		recogRect.bottom = recogRect.bottom * PreviewWH.x / width_height.y;
		
		Log.d(TAG, "摄像头取像区域范围：" +recogRect);
		
		return recogRect;
	}

	public Rect getRect(float widthProp, float heightProp, int offsetY) {
		Point width_height = cameraConfigManager.getScreenResolution();
		if (width_height == null) {
			return null;
		}
		
		// Example: a 480x800 screen with 0.8 and 0.5 gives a 384x400 box centred on the activity's
		// recognition centre, moved up by offsetY.
		int width = (int) (width_height.x * widthProp);
		int height = (int) (width_height.y * heightProp);
		
		// The activity must be a CameraActivity, or this cast throws.
		int x = (int) ((CameraActivity)activity).getRecogCenterX();
		int y = (int) ((CameraActivity)activity).getRecogCenterY();
		
		Rect rect = new Rect(x - width / 2, y - height / 2 - offsetY, 
						x + width / 2, y + height / 2 - offsetY);
		
		Log.d(TAG, "界面识别区域范围：" +rect);
		
		return rect;
	}

	private Rect barcodeRect;
	
	public Rect getBarcodeRect() {
		// Computed once per manager; a later change to screen size or recognition centre is not
		// seen.
		if (barcodeRect == null) {
			float wp = 0.8f, hp = 0.5f;
			int dy = 70;
			if (GlobalApplication.product.equals("htc_chacha"))
				dy = 20;
			barcodeRect = getRect(wp, hp, dy);
		}
		return barcodeRect;
	}

	private Rect barcodePrevRect;
	
	public Rect getBarcodePrevRect() {
		if (barcodePrevRect == null) {
			barcodePrevRect = getPrevRect(getBarcodeRect());
		}
		return barcodePrevRect;
	}
	
	private Rect ocrRect;
	public Rect getOcrRect() {
		if (ocrRect == null) {
			float wp = 0.75f, hp = 0.1875f;
			ocrRect = getRect(wp, hp, 0);
		}
		return ocrRect;
	}

	private Rect ocrPrevRect;
	
	public Rect getOcrPrevRect() {
		if (ocrPrevRect == null) {
			ocrPrevRect = getPrevRect(getOcrRect());
		}
		return ocrPrevRect;
	}
	
	@Override
	public void onError(int error, Camera camera) {
	}

	@Override
	public void onShutter() {
	}

	private RecogRequest recogRequest = null;

	public RecogRequest getRecogRequest() {
		return recogRequest;
	}

	public void setRecogRequest(RecogRequest recogRequest) {
		this.recogRequest = recogRequest;
	}

	/**
	 * Throws if no request was set; results from all entries are flattened in order into one new
	 * list, of at most five: the result screen has five slots (colours, buttons, index icons).
	 */
	public ArrayList<RecogObject> getRecogResult() {

		ArrayList<RecogObject> objList = new ArrayList<RecogObject>();
		for (RecogResult r : recogRequest.getRecogResult()) {
			for (RecogObject robj : r.getResult()) {
				if (objList.size() < 5) {
					objList.add(robj);
				}
			}
		}
		return objList;
	}

	public RecogObject getBarcodeRecogObject() {
		return recogRequest.getBarcodeRecogObject();
	}

	public String getRecog_result_json() {
		return recogRequest.getRecog_result_json();
	}
}
