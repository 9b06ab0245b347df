/*
 * Draws a circle marker centred horizontally, with its centre at a fixed fraction of the view
 * height. While radius is negative it draws the "before" bitmap at its natural size. Otherwise it
 * stretches the "after" bitmap into a square whose side is twice the radius. setRadius stores a
 * new radius and animates a scale from the previous radius to the new one, together with a pulsing
 * alpha. reset sets the radius back to negative.
 */
package com.tencent.qqvision.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;

public class CircleView extends View{
	
	private Resources resources = null;
	private Paint paint = null;
	private Animation alphaAnimation = null;
	private Animation scaleAnimation = null;
	
	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = getResources();
		// The circle centre sits at 50% of the height for this one product value and at 45% for
		// every other value.
		if(GlobalApplication.product.equals("htc_chacha"))
			centerYRatio = 0.50f;
		else
			centerYRatio = 0.45f;
		if(GlobalApplication.circleBeforeBmp == null || GlobalApplication.circleBeforeBmp.isRecycled())
			GlobalApplication.circleBeforeBmp = BitmapFactory.decodeResource(resources, R.drawable.circle_before);
		if(GlobalApplication.circleAfterBmp == null || GlobalApplication.circleAfterBmp.isRecycled())
			GlobalApplication.circleAfterBmp = BitmapFactory.decodeResource(resources, R.drawable.circle_after);
		
		alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		alphaAnimation.setDuration(250);
		alphaAnimation.setStartOffset(200);	
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		// Each fade lasts 250 ms after a 200 ms delay, then reverses indefinitely; setRadius adds
		// this animation to its set.
		alphaAnimation.setRepeatCount(Animation.INFINITE);  
		
		paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2);
        // The paint is passed only to the scaled drawBitmap call, where the filter flag smooths
        // the resampling.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// A negative radius (the initial -1, or -1 after reset) means no circle size has been set.
		if(radius < 0) {
			canvas.drawBitmap(GlobalApplication.circleBeforeBmp, (w - GlobalApplication.circleBeforeBmp.getWidth()) / 2, 
					h * centerYRatio - GlobalApplication.circleBeforeBmp.getHeight() / 2, null);
		} else {
			// With w = 480, h = 800, ratio 0.45 and radius 150, the destination is RectF(90, 210,
			// 390, 510).
			canvas.drawBitmap(GlobalApplication.circleAfterBmp, null, new RectF(w / 2 - radius, h * centerYRatio - radius, 
					w / 2 + radius, h * centerYRatio + radius), paint);
		}
		
	}
	
	
	/** 圆圈半径 */
	private float radius = -1;
	/** 圆圈中心相对于父窗口的比例 */
	private float centerYRatio;
	
	
	public void setRadius(float r, float w, float h) {
		this.clearAnimation();
		// A positive radius below 30% of w is raised to that floor; for example w = 480 and r =
		// 100 gives 144. Zero and negative values are kept as given.
		if(r > 0 && r < w * 0.3f)
			r = w * 0.3f;
		float preRadius = radius;
		radius = r;
		float changeRatio = 0.95f; 
		// When the radius is negative both before and after the call there is nothing to animate;
		// any running animation has already been cleared.
		if(preRadius < 0 && radius < 0)
			return;
		// Coming from no circle, the scale starts as if the old radius were 0.95 of w.
		if(preRadius < 0)
			preRadius = w * changeRatio;
		// a negative radius scales against the maximum size without storing it
		float startScale = preRadius / (radius < 0 ? w * changeRatio : radius);
		AnimationSet animationSet = new AnimationSet(true);
		// The pivot is the absolute point (w, h) supplied by the caller, not the circle centre.
		scaleAnimation = new ScaleAnimation(startScale, 1, startScale, 1, w, h);
		scaleAnimation.setDuration(200);
		// fillAfter holds the final scale of 1 once the 200 ms scale has ended.
		scaleAnimation.setFillAfter(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		// For this one product value no animation runs and the view only redraws at the new
		// radius.
		if(!GlobalApplication.product.equals("htc_chacha"))
			this.startAnimation(animationSet);
		else
			invalidate();
	}
	
	
	public void reset() {
		this.clearAnimation();
		radius = -1;
		invalidate();
	 }
}
