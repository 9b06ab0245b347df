/*
 * Shows a live camera preview and lets the user take a picture, pick one from the gallery, or open
 * the recognition history. The camera opens once the preview surface exists: onResume opens it
 * directly when hasSurface is already set, and otherwise surfaceCreated opens it and resizes the
 * SurfaceView to the image size's aspect. While the screen is resumed, a background thread asks
 * CameraManager for autofocus every few seconds until isFocus turns false in onPause or at the
 * shutter press. A gallery pick comes back through onActivityResult, is decoded at half size,
 * saved to the app's files directory and handed to RecogResultActivity by its path. isGoOtherView
 * makes onStart skip the upload check when this activity itself opened another screen.
 */
package com.tencent.qqvision.otherRecog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraManager;
import com.tencent.qqvision.otherRecog.history.RecogHistoryActivity;
import com.tencent.qqvision.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TakePictureActivity extends Activity implements SurfaceHolder.Callback,View.OnClickListener,DialogInterface.OnClickListener
{

	private static final String TAG=TakePictureActivity.class.getSimpleName();
	
	public ImageButton pauseButton=null;
	private ImageButton buttonBackButton = null;
	private ImageButton buttonHistoryButton = null;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera at once and waiting for surfaceCreated.
	 */
	private boolean hasSurface=false;
	/**
	 * Read by the focus thread and cleared from the UI thread (onPause, shutter press), hence
	 * volatile; the loop exits once it sees false.
	 */
	private volatile boolean isFocus=true;
	/**
	 * The focus thread compares itself with this field, so assigning a newer thread in onResume
	 * makes any older loop stop at its next check.
	 */
	private volatile Thread focusThread=null;
	private static final int DIALOG_HISTORY = 1;
	private String filePath = null;
	/**
	 * Set when this activity starts another screen; the next onStart skips
	 * Utils.checkUploadOtherRecog once and then resets it.
	 */
	private boolean isGoOtherView = false;
	/**
	 * True from the shutter press until the next onResume; while it is set, touches no longer
	 * request focus.
	 */
	private boolean isTaking;
	private SurfaceView surfaceView=null;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takepicture_preview);
		// CameraManager must be initialised here before any getCameraManager() call in the later
		// lifecycle methods.
		CameraManager.init(getApplication(),this);
		pauseButton = (ImageButton)findViewById(R.id.buttonPause);
		pauseButton.setOnClickListener(this);
		buttonBackButton = (ImageButton)findViewById(R.id.buttonBack);
		buttonBackButton.setOnClickListener(this);
		buttonHistoryButton = (ImageButton)findViewById(R.id.buttonHistory);
		buttonHistoryButton.setOnClickListener(this);
	}
	

	protected void onResume()
	{
		Log.d(TAG, "onResume()");
		super.onResume();
		pauseButton.setEnabled(true);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.setVerticalScrollBarEnabled(true);
		surfaceView.setHorizontalScrollBarEnabled(true);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// When the surface already exists its creation callback won't fire again, so the camera
		// has to be opened here; otherwise surfaceCreated opens it.
		if(hasSurface){
			Log.d(TAG, "hasSurface = true");
			initCamera(surfaceHolder);
		} else {
			Log.d(TAG, "hasSurface = false");
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		CameraManager.getCameraManager().startPreview();
		isTaking=false;
		GlobalApplication.typeList.clear();
		GlobalApplication.statusBarHeight = getStatusBarHeight();
		Log.d("statusBarHeight", "statusBarHeight : " + GlobalApplication.statusBarHeight);
		// Must be true before the thread starts, or its loop would exit at once.
		isFocus = true;
		// periodically re-focus the camera while the preview is active
		focusThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A loop sleeps about 6 seconds, so it may fire one more focus request after
				// isFocus turns false between the sleeps. Each resume starts a new thread, which
				// ends the one before.
				while(isFocus && focusThread == Thread.currentThread()){
					try {
						Thread.sleep(3000);
						if(isFocus && focusThread == Thread.currentThread()){
							CameraManager.getCameraManager().requestAutoFocus(false);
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
	   /**
	    * Reads the status bar height by reflection on the platform's internal dimen resource class
	    * and converts the found id to pixels; any failure, such as a missing class or field, is
	    * logged and 0 is returned.
	    */
	   private int getStatusBarHeight() {
		      int result = 0;
		      try {
		         Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
		         Object dimenInstance = dimenClass.newInstance();
		         int dimenId = Integer.parseInt(dimenClass
		               .getField("status_bar_height").get(dimenInstance).toString());
		         result = getResources().getDimensionPixelSize(dimenId);
		 
		      } catch (Exception e) {
		         Log.e("", "get status bar height fail");
		         e.printStackTrace();
		      }
		      return result;
		   }
	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause()");
		super.onPause();
		// Ends the focus loop before the preview stops.
		isFocus = false;
		CameraManager.getCameraManager().stopPreview();
	}
	protected void onStart()
	{
		
		// The flag is reset on every start, so each time it is set it suppresses the upload check
		// for one return to this screen only.
		if(!isGoOtherView){
			Utils.checkUploadOtherRecog(this);
		}
		isGoOtherView = false;
		super.onStart();
	}
	protected void onStop()
	{
		// The camera is released whenever the activity stops being visible and is opened again
		// through onResume or surfaceCreated; the shared isCameraFree flag is set alongside.
		CameraManager.getCameraManager().closeDriver();
		GlobalApplication.isCameraFree = true;
		super.onStop();
	}
	protected void onDestroy(){
		CameraManager.getCameraManager().closeDriver();
		GlobalApplication.isCameraFree = true;
		System.gc();
		super.onDestroy();
	}
	public void onBackPressed(){
		finish();
		super.onBackPressed();
	}
	/**
	 * Opens the camera on the given surface and starts its preview; an IOException or
	 * RuntimeException from opening, or a false return from startPreview, finishes the activity.
	 */
	private void initCamera(SurfaceHolder surfaceHolder)
	{
		try
		{
			CameraManager.getCameraManager().openDriver(surfaceHolder);
		}
		catch(IOException ioe)
		{
			finish();
			return;
			
		}
		catch(RuntimeException e){
			finish();
			return;
		}
		boolean isStart = CameraManager.getCameraManager().startPreview();
		if(!isStart){
			finish();
			return;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Opens the camera only on the first creation after the surface was destroyed.
		if(!hasSurface)
		{
			hasSurface=true;
			initCamera(holder);
			boolean isSameSize = CameraManager.getCameraManager().isHasSameSize();
			if(!isSameSize){
				Point imageSize = CameraManager.getCameraManager().getImagePoint();
				if(imageSize != null){
					// Keeps the image aspect with x along the height and y along the width; for an
					// image of 1280 by 720 and displayWidth 1080 this gives 1280 * 1080 / 720 =
					// 1920. Multiplying before dividing keeps the integer result exact in such
					// cases.
					int surfaceHeight = imageSize.x * GlobalApplication.displayWidth / imageSize.y;
					Log.d("surfaceHeight", surfaceHeight + "");
					// Full width with the computed height, centred in the parent layout.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, surfaceHeight);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					surfaceView.setLayoutParams(layoutParams);
				}
			} 
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// Tapping the preview requests a one-off focus when the finger lifts, but not once the
		// shutter has been pressed.
		if(!isTaking){
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				CameraManager.getCameraManager().requestAutoFocus(false);
			}
		}
		// Returning true consumes every touch event.
		return true;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonBack:
			onBackPressed();
			break;
		case R.id.buttonPause:
			// Stops the periodic focus, blocks tap focus and disables the button against repeated
			// presses; the button is enabled again on the next onResume or on a positive dialog
			// click.
			isFocus = false;
			isTaking = true;
			v.setEnabled(false);
			CameraManager.getCameraManager().takePictureAutoFocus(true, "takePicture");
			break;
		case R.id.buttonHistory:
			// showDialog builds the dialog through onCreateDialog, and its item clicks arrive at
			// onClick(DialogInterface, int).
			showDialog(DIALOG_HISTORY);
			break;
		default:
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_HISTORY:
			// The chosen item's index becomes the which argument of onClick: 0 opens the gallery
			// picker and 1 the history screen.
			builder.setItems(getResources().getStringArray(R.array.recog_option), this);
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private void getPicFromContent()
	{
		// Request code 0 is the value onActivityResult checks; the flag keeps the upload check
		// from running when the picker returns.
		isGoOtherView = true;
		Intent getImage=new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType("image/*");
		startActivityForResult(getImage,0);
	}
	
	/**
	 * Copies the whole stream into memory in 1024-byte chunks until read returns -1, e.g. 2500
	 * bytes arrive as reads of 1024, 1024 and 452, then closes both streams.
	 */
	private byte[] readStream(InputStream inStream) throws Exception
	{
		byte[] buffer=new byte[1024];
		int len=-1;
		ByteArrayOutputStream outStream=new ByteArrayOutputStream();
		while((len=inStream.read(buffer))!=-1)
		{
			outStream.write(buffer,0,len);
		}
		byte[] data=outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}
	
	/**
	 * Returns null for null bytes, and decodes with default options when opts is null.
	 */
	private Bitmap getPicFromBytes(byte[] bytes,BitmapFactory.Options opts)
	{
		if(bytes!=null)
			if(opts!=null)
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
			else
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver=getContentResolver();
		try
		{
			// Any failure below, including the null data intent of a cancelled pick, lands in the
			// catch block.
			if(requestCode==0)
			{
				Uri originalUri=data.getData();
				
				// The URI is rebuilt from its string form, and the full image is read into memory
				// before decoding.
				byte[] imageBytes=readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));
				BitmapFactory.Options opts=new BitmapFactory.Options();
				// Halves each dimension, so a 4000 by 3000 image decodes as 2000 by 1500, a
				// quarter of the pixels.
				opts.inSampleSize = 2;
				Bitmap uploadBitmap = getPicFromBytes(imageBytes, opts);
				// Each pick overwrites the same recog file in app-private storage; only its path
				// travels in the intent.
				filePath = getFilesDir() + "/recog";
				Log.d("Debug", filePath);
				boolean saveSuccessFlag = Utils.saveToImage(uploadBitmap, filePath, true);
				if(!saveSuccessFlag){
					Toast.makeText(this, "图片保存失败,请重新拍摄!", Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent();
					intent.setClass(this, RecogResultActivity.class);
					intent.putExtra("filePath", filePath);
					intent.putExtra("type", "album");
					startActivity(intent);
					setGoOtherView(true);
                    // The bitmap can be recycled once saved, since the result screen receives the
                    // path and not the bitmap.
                    if(uploadBitmap!=null && !uploadBitmap.isRecycled()){
                     uploadBitmap.recycle();
                    }
					finish();
				}
			}
		}
		catch(Exception e){
			Log.e(TAG, "album picture not read", e);
			// A cancelled pick has nothing to report.
			if(resultCode == RESULT_OK){
				Toast.makeText(this, getString(R.string.image_load_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which) {
		case 0:
			getPicFromContent();
			break;
		case 1:
			setGoOtherView(true);
			Intent intent = new Intent(TakePictureActivity.this,RecogHistoryActivity.class);
			startActivity(intent);
			break;
		// Only a dialog's positive button reaches this case; it restarts the preview and
		// re-enables the shutter that the press disabled.
		case DialogInterface.BUTTON_POSITIVE:
			CameraManager.getCameraManager().startPreview();
			pauseButton.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	public void setGoOtherView(boolean isGoOtherView){
		this.isGoOtherView = isGoOtherView;
	}
	

}
