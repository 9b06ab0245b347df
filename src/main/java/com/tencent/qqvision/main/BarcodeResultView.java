/*
 * Draws a square marker that is centred horizontally on the canvas and vertically inside the
 * barcode rectangle reported by CameraManager. It draws the "before" bitmap until setRecoged(true)
 * is called, and the "after" bitmap from then on. The bitmaps are decoded once into static
 * GlobalApplication fields and shared. setRecoged also starts or stops a pulsing alpha animation
 * and then asks for a redraw.
 */
package com.tencent.qqvision.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraManager;

public class BarcodeResultView extends View{
	
	private Rect frame = null;
	private Animation alphaAnimation = null;
	private boolean isRecoged = false;
	

	public BarcodeResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = this.getResources();
		// Decodes only when the shared bitmap is absent or recycled, so later instances reuse the
		// static bitmap that is already loaded.
		if(GlobalApplication.squareBeforeBmp == null || GlobalApplication.squareBeforeBmp.isRecycled())
			GlobalApplication.squareBeforeBmp = BitmapFactory.decodeResource(res, R.drawable.square_before);
		if(GlobalApplication.squareAfterBmp == null || GlobalApplication.squareAfterBmp.isRecycled())
			GlobalApplication.squareAfterBmp = BitmapFactory.decodeResource(res, R.drawable.square_after);
		
		// Fades from full opacity to 0.3 over 500 ms after a 200 ms delay, then reverses without
		// end, which gives a pulse.
		alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setStartOffset(200);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setRepeatCount(Animation.INFINITE);  
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		int w = canvas.getWidth();
		
		// The rectangle is fetched on every draw; when it is null nothing is drawn.
		frame = CameraManager.getCameraManager().getBarcodeRect();
		if(frame != null) {
			if(!isRecoged) {
				// Integer centring: with canvas width 480 and a 200x200 bitmap, x = 140; with
				// frame top 100 and bottom 400, y = 100 + (300 - 200) / 2 = 150.
				canvas.drawBitmap(GlobalApplication.squareBeforeBmp, (w - GlobalApplication.squareBeforeBmp.getWidth())/2, 
						frame.top + ((frame.bottom - frame.top) - GlobalApplication.squareBeforeBmp.getHeight())/2, null);
			} else {
				canvas.drawBitmap(GlobalApplication.squareAfterBmp, (w - GlobalApplication.squareAfterBmp.getWidth())/2, 
						frame.top + ((frame.bottom - frame.top) - GlobalApplication.squareAfterBmp.getHeight())/2, null);
			}	
		}	
	}
	
	
	public void reset() {
		invalidate();
	 }
	
	
	public void setRecoged(boolean isRecoged) {
		this.isRecoged = isRecoged;
		if(isRecoged) {
			this.clearAnimation();
		} else {
			// When GlobalApplication.product equals this one value the pulse is skipped and the
			// marker stays static.
			if(!GlobalApplication.product.equals("htc_chacha"))
			  this.startAnimation(alphaAnimation);	
		}
		// reset only calls invalidate, so the next onDraw picks the bitmap that matches the new
		// flag.
		reset();
	}
}
