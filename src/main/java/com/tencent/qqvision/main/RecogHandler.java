/*
 * Runs recognition on preview frames for the camera screen and sends each outcome to the
 * activity's handler. A recognise message wraps the frame in a Run and posts it, but only if no
 * earlier Run is still working. Run copies the frame's luma region into a greyscale buffer that is
 * allocated once and then reused. It then either decodes it with ZXing or hands it to NativeLib
 * OCR, which fills the shared result array. The OCR path picks the word nearest the region centre
 * and drops a word identical to the previous one.
 */
package com.tencent.qqvision.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.qqvision.GlobalApplication;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.tencent.qqvision.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.qqvision.camera.CameraActivity;
import com.tencent.qqvision.camera.CameraManager;
import com.tencent.qqvision.util.NativeLib;
import com.tencent.qqvision.util.OcrResChar;
import com.tencent.qqvision.util.RecogRegion;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class RecogHandler extends Handler {

	/**
	 * Field-----------------------------------------------------------------
	 */
	private CameraActivity activity;
	// 预览区域的识别结果
	OcrResChar[] recogResultPreview;

	// OCR
	private byte[] ocrData; // OCR灰度数据缓存区

	// Barcode
	// 二维码识别
	private MultiFormatReader multiFormatReader;
	private byte[] barcodeData;

	// 相邻识别控制
	private String preWord = null;
	/**
	 * preWord holds the last word sent as a success, so a repeat of it on the next frame is not
	 * sent again.
	 */
	private String curWord = null;

	private static final String TAG = RecogHandler.class.getSimpleName();

	/*
	 * 3、构造函数-------------------------------------------
	 */
	public RecogHandler(CameraActivity activity,
			Map<DecodeHintType, Object> hints) {
		super();

		this.activity = activity;
		// 获取识别结果的数据缓存区
		this.recogResultPreview = activity.getGlobalApplication()
				.getRecogResultPreview();

		// 二维码初始化
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		// 初始化识别区域  （宽高60*40）
		Rect recogRect = CameraManager.getCameraManager().getOcrPrevRect();
		// Centres a 60x40 box in the OCR preview rectangle, stored as char values; for a 320x240
		// rectangle this gives left 130, top 100, right 190, bottom 140.
		RecogRegion.left = (char) (recogRect.width() / 2 - 30);
		RecogRegion.top = (char) (recogRect.height() / 2 - 20);
		RecogRegion.right = (char) (recogRect.width() / 2 + 30);
		RecogRegion.bottom = (char) (recogRect.height() / 2 + 20);
	}

	/*
	 * 6.监听消息并进行相应的处理---------------------------------------
	 */
	Run mOldRun;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case R.id.recognise:
			// 执行线程
			if (mOldRun == null || (mOldRun != null && !mOldRun.running)) {
				// Removes the old Run from the queue if it is still pending, so only the newest
				// frame gets processed.
				removeCallbacks(mOldRun);
				Run run = new Run((byte[]) msg.obj, msg.arg1, msg.arg2,
						GlobalApplication.recogMode);
				post(run);
				mOldRun = run;
			}
			break;
		case R.id.quit:
			// 等待识别结束后退出（线程在运行时OCR必执行完才能退出）
			while (mOldRun != null && mOldRun.running)
				;
			// Ends this thread's message loop once the busy-wait above sees that the last Run has
			// finished.
			Looper.myLooper().quit();		// 结束Looper
			break;
		}
	}

	/*
	 * 7. Run扩展Runnable类，用于识别功能--------------------------------
	 */
	class Run implements Runnable {

		// 帧数据信息
		byte[] yuvData;
		/**
		 * Frame size as passed in arg1 and arg2 of the recognise message; yuvWidth is also the row
		 * stride used when reading the luma plane.
		 */
		int yuvWidth, yuvHeight;
		int recogMode;
		boolean running = false;

		public Run(byte[] yuvData, int yuvWidth, int yuvHeight, int recogMode) {
			this.yuvData = yuvData;
			this.yuvWidth = yuvWidth;
			this.yuvHeight = yuvHeight;
			this.recogMode = recogMode;
		}

		/**
		 * 根据需求对所取数据进行灰度化处理
		 * 灰度化内容是预览帧yuvData的识别区域
		 * 灰度数据存储到recogData
		 */
		public void setGreyscaleRegion(byte[] recogData, Rect recogRect) {
			int i, j;
			byte luma;
			int rowLength, columnLength;
			int rowStart, index;
			int sourceRow, sourceColumn;

			rowLength = recogRect.width();
			columnLength = recogRect.height();

			// Reads only the luma plane at the start of the NV21 frame, turning the region by a
			// quarter turn. Each source row i becomes destination column rowLength-1-i, and source
			// byte j becomes destination row j.
			sourceRow = yuvHeight - recogRect.right - 1;
			sourceColumn = recogRect.top;

			rowStart = sourceRow * yuvWidth + sourceColumn;
			for (i = 0; i < rowLength; i++) {
				for (j = 0; j < columnLength; j++) {
					if (GlobalApplication.product.equals("htc_chacha")) {	// chacha
						// Mirrors the hero index through the whole buffer, giving the 180-degree
						// opposite orientation; with rowLength 4, position i=0, j=0 goes to index
						// 3 on hero and to length-4 here.
						index = recogData.length
								- ((j * rowLength) + rowLength - i - 1) - 1;
						luma = (byte) (yuvData[rowStart + j] & 0xff);
						recogData[index] = luma;
					} else {						// hero
						index = (j * rowLength) + rowLength - i - 1;	// 取出扭转区域的数据
						// Stops before reading past the frame, so destination bytes not reached
						// keep their contents from the previous frame.
						if (rowStart + j >= yuvData.length - 1) {
							return;
						}
						luma = (byte) (yuvData[rowStart + j] & 0xff);      // 处理成“灰度”
						recogData[index] = luma;
					}

				}
				rowStart += yuvWidth;
			}
		}

		@Override
		public void run() {
			int recogWidth, recogHeight;
			Rect recogRect;

			running = true;

			// 扭转后识别区域宽高
			recogRect = CameraManager.getCameraManager().getRecogSize(recogMode);
			recogWidth = recogRect.width();
			recogHeight = recogRect.height();

			// OCR
			if (recogMode == R.id.ocr_mode) {

				// 分配存储空间（首次）
				if (ocrData == null) {
					// Sized from the first OCR run's region and then reused, so later regions are
					// assumed to be no larger.
					ocrData = new byte[recogWidth * recogHeight];
				}

				// 灰度化处理
				if (yuvData != null) {
					setGreyscaleRegion(ocrData, recogRect);
				} else {
					Message msg = Message.obtain(activity.getHandler(),
							R.id.ocr_failed);
					msg.arg1 = 1;
					msg.sendToTarget();

					running = false;
					return;
				}

				ocrRecognize(recogWidth, recogHeight);
			}
			// BARCODE
			else if (recogMode == R.id.barcode_mode) {
				// 分配存储空间 (首次)
				if (barcodeData == null) {
					barcodeData = new byte[recogWidth * recogHeight];
				}

				Log.d(TAG, "Barcode's recogSize is (" + recogWidth + ","
						+ recogHeight + " )");
				// 灰度化处理
				if (yuvData != null) {
					setGreyscaleRegion(barcodeData, recogRect);
				} else {
					Message msg = Message.obtain(activity.getHandler(),
							R.id.barcode_failed);
					msg.sendToTarget();

					running = false;
					return;
				}

				// 识别
				barcodeRecognize(recogWidth, recogHeight);
			}
		}

		/* 8.1 二维码识别---------------------------------------------------------- */
		private void barcodeRecognize(int recogWidth, int recogHeight) {
			// 在识别区域取数据（只取灰度）
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
					barcodeData, recogWidth, recogHeight, 0, 0, recogWidth, recogHeight, false);
			// Uses the whole rotated buffer as the luminance source, with no crop and no
			// horizontal flip.
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

			try {
				// Uses the hints given to the constructor; the finally block resets the reader
				// after every attempt, whether it succeeded or not.
				Result rawResult = multiFormatReader.decodeWithState(bitmap);
				Log.d(TAG, "识别格式：" + rawResult.getBarcodeFormat());
				Log.d(TAG, "识别内容：" + rawResult.getText());
				
				// 存储二维码图片部分，方便展示
				Log.d(TAG, "yuvData Length：" + yuvData.length);
				try {
					
					// Builds a display copy of the full frame by compressing the NV21 data to a
					// JPEG at quality 80, decoding that back to a Bitmap, and rotating it to match
					// the device.
					YuvImage yuvimage = new YuvImage(
							yuvData, // 拍摄的原数据 
							ImageFormat.NV21,      // data的格式
							yuvWidth, // data的宽度，需指定为调用getPreviewSize获取的宽度
							yuvHeight, // data的高度，需指定为调用getPreviewSize获取的高度
							null
							);
					if(yuvimage != null){
					    ByteArrayOutputStream baos = new ByteArrayOutputStream();
					    yuvimage.compressToJpeg(new Rect(0,0,yuvWidth, yuvHeight),80,baos);
					    {
					    
						    //生成jpeg图片  
						    byte[] jdata = baos.toByteArray();

						    // Use BitmapFactory for decoding data to Bitmap
					    	GlobalApplication.barcodeImage = BitmapFactory.decodeByteArray(
					    				jdata,	// Byte array of compressed image data
					    				0,		// Offset to the start of image data in data
					    				jdata.length);	// Length of the image data
					    	
							 baos.close();
							 
							Matrix matrix = new Matrix();   
							
							if(GlobalApplication.product.equals("htc_chacha")){
								matrix.postRotate(-90);	// chacha
							}else{
								matrix.postRotate(90);
							}
					        
							/* 生成旋转后图片 */
							GlobalApplication.barcodeImage = Bitmap.createBitmap(		
									GlobalApplication.barcodeImage,
									0, //start dex of x  
									0, //start dex of y 
									GlobalApplication.barcodeImage.getWidth()-GlobalApplication.statusBarHeight,            
									GlobalApplication.barcodeImage.getHeight(), 
									matrix, //rotate matrix  
									true); 	
					    }
					}
				}catch(Exception ex){
					// A failure here only loses the preview image; the success message below is
					// still sent.
					Log.e("Sys","Error:"+ex.getMessage());
				}

				// 二维码处理
				Message msg = Message.obtain(activity.getHandler(),
						R.id.barcode_succeeded);
				msg.obj = rawResult;
				msg.sendToTarget();

				running = false;
			} catch (ReaderException re) {
				Log.d(TAG, "识别不成功！");

				// 二维码处理
				Message msg = Message.obtain(activity.getHandler(),
						R.id.barcode_failed);
				msg.sendToTarget();

				running = false;
				return;
			} finally {
				multiFormatReader.reset();
			}
		}

		/* 8.2 OCR识别---------------------------------------------------------- */
		// 将识别结果处理成一个完整单词
		private void ocrRecognize(int recogWidth, int recogHeight) {
			int recogRet;

			// 设置待识别图片
			recogRet = NativeLib.OcrSetImage(ocrData, recogWidth, recogHeight);
			// A non-zero status is only logged, and recognition still runs on whatever image the
			// native side holds.
			if (recogRet != 0) {
				Log.d(TAG, "Ocr识别数据设置出错！！！");
			}

			// 获取对应语言
			RecogRegion.recogFont = activity.getGlobalApplication().getRecogFont();

			// 识别
			recogRet = NativeLib.OcrRecogCenter(RecogRegion.class,
					recogResultPreview);
			if (recogRet == 0) // 识别成功
			{

				// 距离中心最近点
				int cIndex = -1;
				// A large starting value, so the first legal character always becomes the
				// candidate.
				double minDis2 = 10000000000.0;
				char centerX, centerY;

				centerX = (char) (recogWidth / 2);
				centerY = (char) (recogHeight / 2);

				// 寻找距离框中心点最近字符
				double x, y, dis2;
				for (int i = 0; i < NativeLib.resSize; ++i) {
					if (!isLegal(recogResultPreview[i].code)) {
						continue;
					}

					x = (recogResultPreview[i].right + recogResultPreview[i].left) / 2;
					y = (recogResultPreview[i].bottom + recogResultPreview[i].top) / 2;
					// Squared distance from the character box centre to the region centre; the
					// square root is skipped because only the order matters.
					dis2 = (x - centerX) * (x - centerX) + (y - centerY)
							* (y - centerY);

					if (dis2 < minDis2) {
						cIndex = i;
						minDis2 = dis2;
					}
				}

				if (cIndex != -1) {
					// 存储选中位置
					int l = cIndex, r = cIndex;
					
					// 向左查找
					for (l = cIndex; l >= 0; --l) {
						// Walks left until a character that is not legal, or one marked
						// spaceBefore. The ++l below lands on the first character of the word. For
						// example, with cIndex 3 and spaceBefore set at index 2, l stops at 1 and
						// becomes 2.
						if (!isLegal(recogResultPreview[l].code)) {
							break;
						}
						if (recogResultPreview[l].spaceBefore > 0) {
							--l;
							break;
						}
					}
					++l;

					// 向右查找
					for (r = cIndex + 1; r < NativeLib.resSize; ++r) {
						if (!isLegal(recogResultPreview[r].code)) {
							break;
						}
						if (recogResultPreview[r].spaceBefore <= 0) {
							continue;
						}
						break;
					}
					--r;

					// 合并成word
					StringBuffer word = new StringBuffer();
					for (int i = l; i <= r; ++i) {
						word.append(Character
								.toLowerCase(recogResultPreview[i].code));

					}
					// Character.isLetter is true for CJK ideographs, so a Chinese run counts as
					// one word and is narrowed by a dictionary lookup.
					if (activity.getGlobalApplication().getRecogFont() == NativeLib.TH_LANGUAGE_SCHINESE) {
						
						// searching turns false once a dictionary match is made; it ends the outer
						// loop.
						boolean searching = true;
						
						// 对于中文处理————从长词到短词查词典
						int k = 0;
						int offset = cIndex - l;
						
						// Tries lengths 3 and then 2, taking each window that contains the centre
						// character at word position offset. With 5 characters and offset 2,
						// length 3 tests windows starting at 0, 1 and 2, and the first dictionary
						// hit wins.
						for(k = Math.min(r-l+1, 3); k > 1; --k){		// 优先匹配长词

							for (int i = Math.max(offset - k + 1, 0); i <= offset; ++i) {
								
								if (i + k > word.length()){
									break;								// 过界
								}
								
								if (activity.getGlobalApplication().queryWord(word.substring(i, i + k)) == null){
									continue;
								}
								
								searching = false;
								l += i;
								r = l + k - 1;
								curWord = word.substring(i, i + k);
								break;
							}
							if (searching == false){
								break;
							}
						}
						
						// k only reaches 1 when no window matched, or when the word has one
						// character. In that case the centre character alone is used, and l, r
						// collapse onto cIndex.
						if (k == 1){
							curWord = word.substring(cIndex-l, cIndex-l+1);
							l = r = cIndex;
						}
						
					} else {	// 非中文
						curWord = word.toString();
					}
					

					// 如果不是相邻冗余识别结果，送给主线程处理
					if (!curWord.equals(preWord)) {

						preWord = curWord;

						// 识别成功的消息
						Message msg = Message.obtain(
								activity.getHandler(), R.id.ocr_succeeded,
								getRadius(centerX, centerY, l, r), 0, curWord);
						msg.sendToTarget();
					} else {

						// 识别成功的消息（相邻重复，不用送结果）
						Message msg = Message.obtain(
								activity.getHandler(), R.id.ocr_failed);
						// arg1 1 marks a repeated word, the same value the null-frame path uses;
						// arg1 0 means nothing was recognised.
						msg.arg1 = 1;
						msg.sendToTarget();
					}

				} else {

					// 未找到合法字符
					Message msg = Message.obtain(activity.getHandler(),
							R.id.ocr_failed);
					msg.arg1 = 0;
					msg.sendToTarget();
				}

				// 运行结束
				running = false;
			} else // 识别失败
			{
				// 识别失败的消息
				Message msg = Message.obtain(activity.getHandler(),
						R.id.ocr_failed);
				msg.arg1 = 0;
				msg.sendToTarget();

				// 运行结束
				running = false;
			}
		}

		// 判断是否为合法的ocr字符
		private boolean isLegal(char code) {
			return ((code == '\'') || (Character.isLetter(code)));
		}

		// 计算两个点的距离的平方
		private int getDistance2(int x0, int y0, int x1, int y1) {
			return (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
		}

		// 选中单词的半径（到最远顶点处的距离）
		private int getRadius(char centerX, char centerY, int l, int r) {
			int radius2 = 0;

			radius2 = Math.max(radius2,
					getDistance2(centerX, centerY, recogResultPreview[l].left,	// 左下
							recogResultPreview[l].bottom));
			radius2 = Math.max(radius2,
					getDistance2(centerX, centerY, recogResultPreview[l].left,	// 左上
							recogResultPreview[l].top));
			radius2 = Math.max(radius2,
					getDistance2(centerX, centerY, recogResultPreview[r].right,	// 右下
							recogResultPreview[r].bottom));
			radius2 = Math.max(radius2,
					getDistance2(centerX, centerY, recogResultPreview[r].right,	// 右上
							recogResultPreview[r].top));

			return (int) (Math.sqrt(radius2));
		}
	}
}
