/*
 * Draws an eye icon at a fixed fraction of the height with a tip bitmap below it. Once setContent
 * has supplied a non-empty word, it also draws that word and its paraphrase as centred text whose
 * size scales with the width. The eye that is shown lives in the shared static
 * GlobalApplication.eyeBmp, which setContent and reset switch between the before and after
 * bitmaps. The translation tip is shown until a word is first drawn. After that the OCR tip
 * appears only while isClick is false.
 */
package com.tencent.qqvision.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;

public final class OcrResultView extends View{
	
	private Resources resources = null;
	private Paint textPaint = null;
	
	
	public OcrResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = this.getResources();
		
		if(GlobalApplication.eyeBeforeBmp == null || GlobalApplication.eyeBeforeBmp.isRecycled())
			GlobalApplication.eyeBeforeBmp = BitmapFactory.decodeResource(resources, R.drawable.eye_before);
		if(GlobalApplication.eyeAfterBmp == null || GlobalApplication.eyeAfterBmp.isRecycled())
			GlobalApplication.eyeAfterBmp = BitmapFactory.decodeResource(resources, R.drawable.eye_after);
		if(GlobalApplication.translationTipBmp == null || GlobalApplication.translationTipBmp.isRecycled())
			GlobalApplication.translationTipBmp = BitmapFactory.decodeResource(resources, R.drawable.translation_tip);
		if(GlobalApplication.ocrTipBmp == null || GlobalApplication.ocrTipBmp.isRecycled())
			GlobalApplication.ocrTipBmp = BitmapFactory.decodeResource(resources, R.drawable.ocr_focus_tip);
		// The eye is set to the "before" bitmap only when unset, so an eye chosen earlier through
		// the shared field is kept.
		if(GlobalApplication.eyeBmp == null || GlobalApplication.eyeBmp.isRecycled())
			GlobalApplication.eyeBmp  = GlobalApplication.eyeBeforeBmp;
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		
		if(GlobalApplication.product.equals("htc_chacha"))
			centerYRatio = 0.50f;
		else
			centerYRatio = 0.45f;
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		// Text size follows the width, for example 0.077083334 * 480 gives 37 px.
		textPaint.setTextSize(textSizeRatio * w);
		
		canvas.drawBitmap(GlobalApplication.eyeBmp, (w - GlobalApplication.eyeBmp.getWidth()) / 2, 
				h * centerYRatio - GlobalApplication.eyeBmp.getHeight() / 2, null);
		// The translation tip wins while isFirstTip holds, and the OCR tip is then hidden once
		// setClick(true) has been called.
		if(isFirstTip) {
			canvas.drawBitmap(GlobalApplication.translationTipBmp, (w - GlobalApplication.translationTipBmp.getWidth()) / 2, 
					h * 0.57f - GlobalApplication.translationTipBmp.getHeight() / 2, null);
		} else if(!isClick){
			canvas.drawBitmap(GlobalApplication.ocrTipBmp, (w - GlobalApplication.ocrTipBmp.getWidth()) / 2, 
					h * 0.57f - GlobalApplication.ocrTipBmp.getHeight() / 2, null);
		}
		
		if(!word.equals("")) {
			// Cleared permanently, because neither reset nor setContent sets it back to true.
			isFirstTip = false;
			// word
			float wordLength = textPaint.measureText(word);
			// Centres the word from its measured width; its baseline sits at 65% of the height.
			float wordPivotX = (w - wordLength) / 2;
			float wordPivotY = wordYRatio * h;
			canvas.drawText(word, wordPivotX, wordPivotY, textPaint);

			// paraphrase
			float paraLength = textPaint.measureText(paraphrase);
			// A paraphrase that measures narrower than the canvas is drawn as one line at 72% of
			// the height.
			if(paraLength < w) {
				drawParaphrase(canvas, paraphrase, paraYRatio);	
			} else {
				int paraLen = paraphrase.length();
				if(paraLen > 50) {
					Log.d("paraphrase", "paraphrase : " + paraLen);
					drawParaphrase(canvas, paraphrase.substring(0, paraLen / 3), paraYRatio);
					drawParaphrase(canvas, paraphrase.substring(paraLen / 3, paraLen * 2 / 3), paraYRatio + 0.05f);
					drawParaphrase(canvas, paraphrase.substring(paraLen * 2 / 3, paraLen), paraYRatio + 0.10f);
				} else {
					Log.d("paraphrase", "paraphrase : " + paraLen);
					drawParaphrase(canvas, paraphrase.substring(0, paraLen / 2), paraYRatio);
					drawParaphrase(canvas, paraphrase.substring(paraLen / 2, paraLen), paraYRatio + 0.05f);	
				}
			}
		}
	}
	
	
	/** 圆圈中心相对于父窗口的比例 */
	private float centerYRatio;
	/**
	 * All three ratios are fractions of the canvas size: text size of the width, baselines of the
	 * height.
	 */
	private float textSizeRatio = 0.077083334f;
	private float wordYRatio = 0.65f;
	private float paraYRatio = 0.72f;
	
	
	/**
	 * 画相关词语
	 * @param canvas
	 * @param para
	 * @param ratio
	 */
	private void drawParaphrase(Canvas canvas, String para, float ratio) {
		// Centres the given text horizontally from its measured width, with its baseline at ratio
		// times the canvas height.
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		float paraLength = textPaint.measureText(para);
		float paraPivotX = (w - paraLength) / 2;
		float paraPivotY = ratio * h;
		canvas.drawText(para, paraPivotX, paraPivotY, textPaint);
	}

	
	/** Ocr响应关键词 */
	private String word = "";
	/** Ocr响应相关词语 */ 
	private String paraphrase = "";
		
	
	/**
	 * Both arguments must be non-null, because they are used with equals and measureText. An empty
	 * word switches back to the "before" eye and hides the text.
	 */
	public void setContent(String w, String p) {
		word = w;
		paraphrase = p;
		
		if(word.equals(""))
			GlobalApplication.eyeBmp = GlobalApplication.eyeBeforeBmp;
		else
			GlobalApplication.eyeBmp = GlobalApplication.eyeAfterBmp;
		
		invalidate();
	}

	
	/**
	 * The tip state is left unchanged, so after a word has been shown once the translation tip
	 * does not return.
	 */
	public void reset() {
		word = "";
		paraphrase = "";
		GlobalApplication.eyeBmp = GlobalApplication.eyeBeforeBmp;
		invalidate();
	}
	
	
	private boolean isClick = false;
	private boolean isFirstTip = true;
	
	
	/**
	 * No invalidate is called here, so the change appears on the next redraw.
	 */
	public void setClick(boolean isClick) {
		this.isClick = isClick;
	}
}
