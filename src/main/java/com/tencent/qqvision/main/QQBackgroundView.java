/*
 * Draws one bitmap that drifts left and right and redraws itself in a loop. setBitmapByID and then
 * initXYCenter must run before the view draws, because initXYCenter scales the bitmap and records
 * its size. Each onDraw moves the bitmap one pixel between 0 and twice display_X, reversing at
 * either end, and sleeps sleepTime ms. recycleImage releases the bitmap, and onDraw then stops
 * drawing and no longer schedules frames.
 */
package com.tencent.qqvision.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class QQBackgroundView extends View{
	
	
	private Bitmap mBitmap;
	private Resources mRes;
	private Paint mPaint = new Paint();
	/**
	 * Width and height are recorded after scaling in initXYCenter and stay zero until then.
	 */
	int mBitmapWidth;
	int mBitmapHeight;
	private int display_X; 	// 相关图片到中心点的宽度
	private int display_Y; 	// 相关图片到中心点的高度
	private int move_X;
	private int sleepTime;	// 睡眠的时间
	private boolean isRight = true;

	public QQBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRes = context.getResources();
	}
	
	
	/**
     * Set the view's bitmap by resource id
     * @param resId the bitmap id
     */
	public void setBitmapByID(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		// Replaces any earlier bitmap at its decoded size; initXYCenter applies the scaling
		// afterwards.
		mBitmap = BitmapFactory.decodeResource(mRes, resId);
	}
	
	
    @Override
	protected void onDraw(Canvas canvas) {
    	if(mBitmap != null) {
    		// The translation puts the bitmap's centre at (move_X, display_Y).
    		canvas.translate(move_X, display_Y);
    		canvas.drawBitmap(mBitmap, -mBitmapWidth / 2, -mBitmapHeight / 2, mPaint);
    		// Bounce: with display_X = 240 the position climbs from 240 to 480, where the flag
    		// flips, then falls to 0, where it flips back.
    		if(isRight && move_X < display_X*2)
    			move_X ++;
    		else if(move_X == display_X*2)
    			isRight = false;
    		if(!isRight && move_X > 0)
    			move_X --;
    		else if(move_X == 0)
    			isRight = true;
    		// Pauses the thread running onDraw for sleepTime ms per frame, which sets the drift
    		// speed.
    		if(sleepTime > 0) {
	    		try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		// Requesting the next frame here keeps the loop running for as long as mBitmap is
    		// non-null.
    		invalidate();
    	}
	}
    
    
    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
    
    
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
    
    
    /**
     * Init the 'XY' coordinate of center point
     * @param aX 
     * @param aY
     */
	public void initXYCenter(int aX, int aY){
		display_X = aX;
		display_Y = aY;
		// Drawing starts with the bitmap centred at aX, halfway through its 0 to 2aX range.
		move_X = aX;
		// Scales to 4·aX by 2·aY; for example, a 320x400 bitmap with aX = 240 and aY = 400 becomes
		// 960x800.
		float scaleX = display_X * 4.0f / mBitmap.getWidth();
		float scaleY = display_Y * 2.0f / mBitmap.getHeight();
	    Matrix matrix = new Matrix(); //创建操作图片用的Matrix对象  
	    matrix.postScale(scaleX, scaleY); //设置缩放比例  
	    mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true); //创建并返回缩放后的图片对象
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
		Log.d("mBitmapWidth", "mBitmapWidth: " + mBitmapWidth);
		Log.d("mBitmapHeight", "mBitmapHeight: " + mBitmapHeight);
	}
	
	
	/**
	 * Set the move along the right or left
	 * @param right
	 */
	public void setRight(boolean right) {
		isRight = right;
	}
	
	
	/**
	 * Set the sleep time
	 * @param sleep
	 */
	public void setSleepTime(int sleep) {
		sleepTime = sleep;
	}
	
	
	/**
     * Recycle the bitmap image.
     */
	public void recycleImage() {
		// Setting the field to null after recycling also makes onDraw stop drawing and stop its
		// redraw loop.
		if (mBitmap != null && (!mBitmap.isRecycled())) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
