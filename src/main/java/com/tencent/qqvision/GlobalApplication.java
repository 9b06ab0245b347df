/*
 * Holds process-wide state for a camera-based recognition app: static screen metrics and shared
 * bitmaps, preallocated recognition result buffers, and a word lookup against an SQLite
 * dictionary. init must run before queryWord, because it creates the stemmer and chooses the query
 * table and recognition font from the saved language index. initDb must open the dictionary first,
 * or queryWord returns an empty string. The language index lives in SharedPreferences through
 * setLangIndex and getLangIndex. closeDb and recycleAllImage release the database and the bitmaps.
 */
package com.tencent.qqvision;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tencent.qqvision.util.CardResChar;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.NativeLib;
import com.tencent.qqvision.util.OcrResChar;
import opennlp.tools.stemmer.PorterStemmer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GlobalApplication extends Application {
	private static final String TAG = GlobalApplication.class.getSimpleName();
	private SQLiteDatabase dictDb;
	private PorterStemmer stemmer;

	// scale pixel keep the same scale
	public static final int WIDTHSCALE = 380;
	// display relative
	public static int displayWidth = 0;
	public static int displayHeight = 0;
	public static float x_Relative;
	public static float y_Relative;
	public static int imageHeight;
	public static int bottomLayoutHeight;
	public static int statusBarHeight;
	// 个人版识别中心区域
	private int recogCenterX;
	private int recogCenterY;
	
	public static int recogMode = 0;
	
	// query table and recog font
	private String queryTable;
	private int recogFont;

	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;

	private OcrResChar[] recogResultPreview;
	private OcrResChar[] recogResult;
	private CardResChar[] cardRecogResult;

	private String channelNum;
	private String installNum;

	public static List<Map<String, Object>> typeList = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> contact_oldList = new ArrayList<Map<String, Object>>();

	public static boolean install = true;
	public static boolean isFirstLoad = true;

	public static String product = "";

	// 闪光灯状态，0:关闭,1:打开
	public static int flashStatus = 0;
	
	// 联系人拍照图像
	public static Bitmap barcodeImage = null;
	
	// 情景识别加帧框和光圈图片的分配
	public static Bitmap circleBeforeBmp = null;
	public static Bitmap circleAfterBmp = null;
	public static Bitmap squareBeforeBmp = null;
	public static Bitmap squareAfterBmp = null;
	public static Bitmap eyeBeforeBmp = null;
	public static Bitmap eyeAfterBmp = null;
	
	// 护眼模式1K位图
	public static Bitmap eyeBmp = null;
	// 翻译扫描tip bmp
	public static Bitmap translationTipBmp = null;
	// OCR扫描tip bmp
	public static Bitmap ocrTipBmp = null; 
	
	// 相机能否使用
	public static boolean isCameraFree = true;
	
	// 记录wap端口号信息
	public static ArrayList<String> portList = null;
	
	// 分配并初始化OCR、递加模式的识别结果数据缓冲区
	@SuppressWarnings("deprecation")
	public void init(int width, int height) {
		
		// Each buffer is allocated only once, so calling init again keeps the existing arrays and
		// their contents. The preview buffer holds 50 slots, and the full OCR and card buffers
		// hold 1000 each.
		if (recogResultPreview == null) {
			recogResultPreview = new OcrResChar[50];
			for (int i = 0; i < recogResultPreview.length; i++)
				recogResultPreview[i] = new OcrResChar();
		}
		if (recogResult == null) {
			recogResult = new OcrResChar[1000];
			for (int i = 0; i < recogResult.length; i++)
				recogResult[i] = new OcrResChar();
		}
		
		
		if(cardRecogResult==null){
			cardRecogResult = new CardResChar[1000];
			for (int i = 0; i < cardRecogResult.length; i++)
				cardRecogResult[i] = new CardResChar();
		}
		

		// 记录手机屏幕分辨率
		displayWidth = width;
		displayHeight = height;
		
		//记录个人版识别中心区域
		recogCenterX = displayWidth/2;
		// The recognition center is half the width across and 47% of the height down, so a 480x800
		// screen gives (240, 376).
		recogCenterY = (int)(height*0.47);

		// Screens narrower than 480 get a 52-pixel bottom bar, and wider ones get 90. A width of
		// 320 gives 52, and 480 gives 90.
		if (displayWidth < 480) {
			bottomLayoutHeight = 52;
		} else {
			bottomLayoutHeight = 90;
		}

		stemmer = new PorterStemmer();
		
		// The saved index, which defaults to 0, picks the matching entries from
		// GlobalData.langTable and GlobalData.langRecogFont, so both arrays must be indexed the
		// same way.
		int langIndex = getLangIndex();
		setQueryTable(GlobalData.langTable[langIndex]);
		setRecogFont(GlobalData.langRecogFont[langIndex]);
	}

	public void initDb(String fileName) {
		// 打开存在SD卡中的词典库
		dictDb = SQLiteDatabase.openDatabase(fileName, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Log.d(TAG, "Open the database!!!");
	}
	
	/**
	 * Returns an empty string when no dictionary is open, null when neither the word nor its stem
	 * is found, and otherwise the paraphrase column of the first matching row.
	 */
	public String queryWord(String queryWord) {
		if (dictDb == null)
			return "";

		String mean = null;	
		// 将查询词转成小写，因为查询的字典中的单词全部是小写字母
		queryWord = queryWord.toLowerCase();
		
		Cursor cursor = dictDb.query(queryTable,       // 词典表名
				new String[] { "paraphrase" },        // 返回的字段
				"word = ?", 	                   // 条件，防止sql语句攻击
				new String[] { queryWord },             // 条件的值
				null, null, null);	
		
		
		// Only the first matching row is read.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			mean = cursor.getString(cursor.getColumnIndex("paraphrase"));
			
			cursor.close();
			return mean;
		}else{
			cursor.close();
			// 未查到，进行词干还原
			if(recogFont == NativeLib.TH_LANGUAGE_ENGLISH){
				// The one stemmer instance is reused across calls, and the stemmed word is read
				// back through toString right after stem.
				stemmer.stem(queryWord.toCharArray(), queryWord.length());
				String newquery = stemmer.toString();

				cursor = dictDb
					.query(queryTable,       // 词典表名
						new String[] { "paraphrase" },        // 返回的字段
						"word = ?", 	                   // 条件，防止sql语句攻击
						new String[] { newquery },  // 条件的值
						null, null, null);	

				// If the stem also misses, mean stays null.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					mean = cursor.getString(cursor.getColumnIndex("paraphrase"));
				}
				
				cursor.close();
			}
		}

		return mean;
	}
	
	/**
	 * 获取wap接入点
	 */
	public static ArrayList<String> configNetworker(Context context) {
		// This local list shadows the static portList field, so callers must store the result
		// themselves. The list is empty when Wi-Fi is enabled, when there is no preferred APN row,
		// or when the proxy is blank. Otherwise it holds the host followed by the port.
		ArrayList<String> portList = new ArrayList<String>();
		String proxyHost;
		String proxyPort;

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {

			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor cursor = context.getContentResolver().query(uri, null,
					null, null, null);

			// Only the first row of the preferred APN cursor is used.
			if (cursor != null && cursor.moveToNext()) {
				proxyHost = cursor.getString(cursor.getColumnIndex("proxy"));
				proxyPort = cursor.getString(cursor.getColumnIndex("port"));

				if (proxyHost != null && proxyHost.trim().length() != 0) {
					portList.add(proxyHost);
					portList.add(proxyPort);
				}
			}
			if (cursor != null) {
				cursor.close();
			}

		}
		return portList;
	}

	public void closeDb() {
		Log.d(TAG, "close Db");
		// Clearing the field makes later queryWord calls return an empty string, and a second
		// closeDb does nothing.
		if (dictDb != null) {
			dictDb.close();
			dictDb = null;
		}
		
	}
	
	
	/**
	 * 回收图像
	 */
	public static void recycleAllImage(){
		// The fields still point at the recycled bitmaps afterwards. The isRecycled check in
		// recycleImage lets a repeat call skip them.
		recycleImage(barcodeImage);
		recycleImage(circleBeforeBmp);
		recycleImage(circleAfterBmp);
		recycleImage(squareBeforeBmp);
		recycleImage(squareAfterBmp);
		recycleImage(eyeBeforeBmp);
		recycleImage(eyeAfterBmp);
		recycleImage(eyeBmp);
		recycleImage(translationTipBmp);
		recycleImage(ocrTipBmp);	
	}
	private static void recycleImage(Bitmap image){
		if(image != null && !image.isRecycled()){
			image.recycle();
		}
	}
	public static void recycleBarcodeImage(){
		// Unlike recycleAllImage, this also clears the field, so a new barcode image can be
		// assigned.
		if(barcodeImage != null && !barcodeImage.isRecycled()){
			barcodeImage.recycle();
			barcodeImage = null;
		}	
	}
	public OcrResChar[] getRecogResultPreview() {
		return recogResultPreview;
	}
	public OcrResChar[] getRecogResult() {
		return recogResult;
	}
	
	public CardResChar[] getCardRecogResult(){
		return cardRecogResult;
	}

	public SQLiteDatabase getDictDb() {
		return dictDb;
	}
	
	public float getRecogCenterX(){
		return recogCenterX;
	}
	
	public float getRecogCenterY(){
		return recogCenterY;
	}

	public void setLangIndex(int langIndex) {
		// commit writes synchronously. Only the stored index changes here; the current query table
		// and font stay as they are until init runs again or their setters are called.
		sp = getSharedPreferences(GlobalData.SP_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
		editor.putInt(GlobalData.SP_KEY_LANGUAGE_OPTION, langIndex);
		editor.commit();
	}

	public void setQueryTable(String value) {
		queryTable = value;
	}

	public void setRecogFont(int value) {
		recogFont = value;
	}

	public int getLangIndex() {
		sp = getSharedPreferences(GlobalData.SP_NAME, Context.MODE_PRIVATE);
		return sp.getInt(GlobalData.SP_KEY_LANGUAGE_OPTION, 0);
	}

	public int getRecogFont() {
		return recogFont;
	}

	public void free() {
		Log.d(TAG, "free memory");
	}
	
	// 获取手机屏幕分辨率
	public int getResolution()
	{
		// A 480x800 screen gives 384000, and the value is 0 until init sets the dimensions.
		return displayWidth * displayHeight;
	}
	
	// 获取渠道
	public String getChannelNum() {
		return channelNum;
	}

	// 获取推广码
	public String getInstallNum() {
		return installNum;
	}
}
