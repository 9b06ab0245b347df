/*
 * Horizontal pager: children sit side by side from x=0 and a drag scrolls them with the finger. On
 * release, snapToScreen picks the nearest page and starts a Scroller, and computeScroll plays it
 * back frame by frame. When the animation ends, the listener gets the page index.
 */
package com.tencent.qqvision.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 引导页：子View横向并排，每页占满宽度，可拖动，松手后停在某一页
 */
public class GuideScrollLayout extends ViewGroup {

	private final Scroller scroller;
	private int curScreen = 0;
	private float lastMotionX;
	private OnViewChangeListener onViewChangeListener;

	public GuideScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child is measured with this layout's own specs, so a child that fills its width
			// becomes one page exactly as wide as the layout.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
			childLeft += childWidth;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is positive when the finger moves left, which moves the content toward the
			// next page; a drag is not clamped and can run past the first or last page.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int screenWidth = getWidth();
			// This rounds to the nearest page. With width 480 and scrollX 300, (300 + 240) / 480 =
			// 1.
			snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
			break;
		}
		return true;
	}

	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The index is clamped first. The duration is twice the distance in milliseconds, so 180
		// px takes 360 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		curScreen = whichScreen;
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
			// The listener is told once, on the frame where the animation finishes, with the page
			// chosen in snapToScreen.
			if (scroller.isFinished() && onViewChangeListener != null) {
				onViewChangeListener.OnViewChange(curScreen);
			}
		}
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}
}
