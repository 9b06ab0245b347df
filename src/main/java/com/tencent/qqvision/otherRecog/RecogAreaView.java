/*
 * Overlay view that draws detected object rectangles over the camera image and lets the user pick
 * one by touch. showRecogArea turns the result positions from CameraManager into screen
 * coordinates in recogArea. Touches and showFirstRecog fill touchAreas with the areas under a
 * point, and getTouchArea picks the smallest of them and loads it into boundRect. onDraw dims
 * everything outside boundRect, outlines it, then draws every area with a three-colour border. A
 * touched choice is reported to RecogResultActivity.showRecogChooseBubble, so the view must be
 * hosted by that activity.
 */
package com.tencent.qqvision.otherRecog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraManager;
import com.tencent.qqvision.http.RecogObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 识别区域的可视类
 *
 */
public class RecogAreaView extends View {
	private static final String TAG = TakePictureActivity.class.getSimpleName();
	
	private Context context = null;
	private Resources resources = null;
	private Paint paint;					// 画笔
	private RectF boundRect = new RectF();
	private float touchPointX;				// 触摸点横坐标
	private float touchPointY;				// 触摸点纵坐标
	/**
	 * One map per colour with "up", "middle" and "down" keys, filled once in the constructor;
	 * onDraw reads entry i for area i.
	 */
	private ArrayList<HashMap<String, Integer>> colorList = new ArrayList<HashMap<String, Integer>>(); // 颜色序列
	private int bgColor;							// 背景色
	/**
	 * Set before each touch pass so that the first hit in the pass clears the earlier touchAreas.
	 */
	private boolean isFirst = true;
	private boolean isCanSwitch = true;				// 禁止滑动标志
	/**
	 * Each map holds "recStartX", "recStartY", "recEndX" and "recEndY" in view pixels.
	 */
	private ArrayList<HashMap<String, Float>> recogArea = new ArrayList<HashMap<String, Float>>();  // 识别的位置坐标信息
	/**
	 * Each map holds "position", the area index stored as a float, and "area", its width times
	 * height.
	 */
	private ArrayList<HashMap<String, Float>> touchAreas = new ArrayList<HashMap<String, Float>>();  // 滑动触摸时所触动识别区域列表
	
	public RecogAreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resources = this.getResources();
		bgColor = resources.getColor(R.color.crossing_bg);
		InitListColors();
		paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isCanSwitch){
			// With a single area, only lifting the finger selects it. With several, drags also
			// reselect, so the highlight follows the finger. ACTION_DOWN never selects.
			if(recogArea.size()==1 && event.getAction()==MotionEvent.ACTION_UP){
				// 仅有一个识别区域
				showResult(event);
			}
			else if(recogArea.size()!=1 && (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_MOVE)){
				showResult(event);
			}
		}
		// Returns true for every event, even while switching is off, so this view keeps the whole
		// gesture.
		return true;
	}
	
	private void showResult(MotionEvent event){
		touchPointX = event.getX();
		touchPointY = event.getY();
		Log.d(TAG, "end point: (" + touchPointX + "," + touchPointY + ")");
		for (int i = 0; i < recogArea.size(); i++) {
			addTouchRecog(i);
		}
		// Reset after the loop so the next touch clears the old hits again.
		isFirst = true;
		int position = getTouchArea();
		// If the touch misses every area, touchAreas still holds the earlier hits, so the earlier
		// choice is reported again. -1 appears only while nothing has been chosen yet.
		if(position > -1){
				((RecogResultActivity)context).showRecogChooseBubble(position);
		}
		this.invalidate(); // 触发onDraw()方法
	}

	@Override
	public void onDraw(Canvas canvas) {
		int area_width = canvas.getWidth();
		int area_height = canvas.getHeight();

		// Called for its side effect of loading the chosen area into boundRect; the returned index
		// is not needed here.
		getTouchArea();

		// 四个方向绘制的背景矩形
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL);

		// Widens the chosen box by 2 px on the left, 3 px on the right and 1 px at the bottom, so
		// the dimmed fill stays clear of the outline stroke.
		boundRect.left = boundRect.left - 2;
		boundRect.bottom = boundRect.bottom + 1;
		boundRect.right = boundRect.right + 3;
		
		// Four fills cover the top band, the left and right strips and the bottom band, leaving
		// only boundRect undimmed.
		canvas.drawRect(0, 0, area_width, boundRect.top, paint);
		canvas.drawRect(0, boundRect.top, boundRect.left, boundRect.bottom,
				paint);
		canvas.drawRect(boundRect.right, boundRect.top, area_width,
				boundRect.bottom, paint);
		canvas.drawRect(0, boundRect.bottom, area_width, area_height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8.0f);
		
		canvas.drawRoundRect(boundRect, 5, 5, paint);
		
		// boundRect is reused as scratch for every area, so after this loop it no longer holds the
		// chosen box; getTouchArea reloads it on the next draw once something is chosen.
		for (int i = 0; i < recogArea.size(); i++) {
			boundRect.left = Math.min(
					recogArea.get(i).get("recStartX"), recogArea.get(i).get(
							"recEndX"));
			boundRect.top = Math.min(
					recogArea.get(i).get("recStartY"), recogArea.get(i).get(
							"recEndY"));
			boundRect.right = Math.max(
					recogArea.get(i).get("recStartX"), recogArea.get(i).get(
							"recEndX"));
			boundRect.bottom = Math.max(
					recogArea.get(i).get("recStartY"), recogArea.get(i).get(
							"recEndY"));

			// colorList holds five entries, one for each of the at most five results that
			// CameraManager.getRecogResult gives.
			paint.setColor(colorList.get(i).get("up"));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);

			canvas.drawRoundRect(boundRect, 5, 5, paint);

			paint.setColor(colorList.get(i).get("down"));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);

			// The "down" stroke is the box moved 8 px down, and the 7 px wide "middle" stroke sits
			// between them at a 4 px shift, giving a layered shadow.
			boundRect.top = boundRect.top + 8;
			boundRect.bottom = boundRect.bottom + 8;

			canvas.drawRoundRect(boundRect, 5, 5, paint);

			paint.setColor(colorList.get(i).get("middle"));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(7.0f);

			boundRect.top = boundRect.top - 4;
			boundRect.bottom = boundRect.bottom - 4;

			canvas.drawRoundRect(boundRect, 5, 5, paint);
		}
	}
	
	// 处理最小区域
	private int getTouchArea(){
		int position = -1;
		
		if(touchAreas.size()>0){
			// Only a strictly smaller area replaces the best one, so on a tie the hit with the
			// lower index wins; for example, two areas of 400 pick the first.
			float minArea = Float.MAX_VALUE;
			for(HashMap<String, Float> touchArea : touchAreas){
				float area = touchArea.get("area");
				if(area < minArea){
					minArea = area;
					position = touchArea.get("position").intValue();
				}
			}
			
			// 记录新的识别区域
			boundRect.left = Math.min(
					recogArea.get(position).get("recStartX"), recogArea.get(position).get(
							"recEndX"));
			boundRect.top = Math.min(
					recogArea.get(position).get("recStartY"), recogArea.get(position).get(
							"recEndY"));
			boundRect.right = Math.max(
					recogArea.get(position).get("recStartX"), recogArea.get(position).get(
							"recEndX"));
			boundRect.bottom = Math.max(
					recogArea.get(position).get("recStartY"), recogArea.get(position).get(
							"recEndY")) + 3;  // 边角防止被截取
			Log.d("position", "position:" + position);
		}
		
		return position;
	}

	
	// 根据取得的xy数组显示矩形框	
	public void showRecogArea(){
		recogArea.clear();
		// Vertical offset that centres the image below the status bar. For example, display 1280,
		// status bar 50 and image 1000 give (1280 - 50 - 1000) / 2 = 115; the integer division
		// drops any half pixel.
		int upDistance = (GlobalApplication.displayHeight - GlobalApplication.statusBarHeight - GlobalApplication.imageHeight) / 2;
		
		// 回归返回数据具体坐标值
		ArrayList<RecogObject> recogObjectList = CameraManager.getCameraManager().getRecogResult();
		
		for(RecogObject recogObject : recogObjectList){
			// position must read "x1,y1,x2,y2". Fewer than four fields throws
			// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
			String[] coords = recogObject.getPosition().split(",");
			HashMap<String, Float> areaHashMap =  new HashMap<String, Float>();
			// Both axes scale by the same factor, displayWidth / WIDTHSCALE; y is then shifted
			// down by upDistance.
			areaHashMap.put("recStartX", Float.parseFloat(coords[0]) * GlobalApplication.displayWidth/GlobalApplication.WIDTHSCALE);
			areaHashMap.put("recStartY", Float.parseFloat(coords[1]) * GlobalApplication.displayWidth/GlobalApplication.WIDTHSCALE + upDistance);
			areaHashMap.put("recEndX", Float.parseFloat(coords[2]) * GlobalApplication.displayWidth/GlobalApplication.WIDTHSCALE);
			areaHashMap.put("recEndY", Float.parseFloat(coords[3])* GlobalApplication.displayWidth/GlobalApplication.WIDTHSCALE + upDistance);
			Log.e("point", "length: " + CameraManager.getCameraManager().getRecogResult().size() + coords[0] + "  " + coords[1] + "   " + coords[2] + "   " + coords[3]);
			recogArea.add(areaHashMap);		
		}
		
		invalidate();// 触发onDraw()方法
	}
	
	private void InitListColors() {
		addColor(R.color.otherrecog_red_shadow_up);
		addColor(R.color.otherrecog_yellow_shadow_up);
		addColor(R.color.otherrecog_green_shadow_up);
		addColor(R.color.otherrecog_blue_shadow_up);
		addColor(R.color.otherrecog_purple_shadow_up);
	}
	
	// middle和down颜色的资源id紧跟在up之后
	private void addColor(int shadowUp){
		HashMap<String, Integer> colorHashMap =  new HashMap<String, Integer>();
		colorHashMap.put("up", this.resources.getColor(shadowUp));
		colorHashMap.put("middle", this.resources.getColor(shadowUp+1));
		colorHashMap.put("down", this.resources.getColor(shadowUp+2));
		colorList.add(colorHashMap);
	}

	private void addTouchRecog(int i) {
		// 获取各个识别信息的矩形区域
		HashMap<String, Float> point = recogArea.get(i);
		float recStartX = point.get("recStartX");
		float recStartY = point.get("recStartY");
		float recEndX = point.get("recEndX");
		// The hit test below counts edges as inside and expects start to be no larger than end on
		// each axis.
		float recEndY = point.get("recEndY");

		// 触摸点位于该矩形区域内
		if (touchPointX >= recStartX && touchPointX <= recEndX
				&& touchPointY >= recStartY && touchPointY <= recEndY) {
			
			// 清空之前保存的识别区域
			if(isFirst){
				isFirst = false;
				touchAreas.clear();
			}
			
			// For example, a 100 by 50 box stores 5000. Because the smallest area wins, a small
			// box inside a larger one can still be chosen.
			float area = (recEndX - recStartX) * (recEndY - recStartY);
			HashMap<String, Float> map = new HashMap<String, Float>();
			map.put("position", (float)i);
			
			// 计算面积存储
			map.put("area", area);

			touchAreas.add(map);
		}
	}
	
	// 展示指定位置的结果
	public void showFirstRecog(int i) {
		// i must be a valid index into recogArea, so call this after showRecogArea. It replaces
		// any touch selection with area i without calling the activity.
		HashMap<String, Float> point = recogArea.get(i);
		float recStartX = point.get("recStartX");
		float recStartY = point.get("recStartY");
		float recEndX = point.get("recEndX");
		float recEndY = point.get("recEndY");

		touchAreas.clear();
			
		float area = (recEndX - recStartX) * (recEndY - recStartY);
		HashMap<String, Float> map = new HashMap<String, Float>();
		map.put("position", (float)i);
			
		// 计算面积存储
		map.put("area", area);

		touchAreas.add(map);
		this.invalidate(); // 触发onDraw()方法
	}
	
	public void setCanSwitch(boolean isCanSwitch){
		// Passing false makes onTouchEvent ignore touches while still consuming them.
		this.isCanSwitch =  isCanSwitch;
	}
}
