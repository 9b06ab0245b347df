/*
 * Gathers static helpers for an Android camera app: timing, storage checks, JPEG saving and
 * scaling, hashing, network checks, sample-size math for bitmap decoding, preferences, usage
 * reporting, version lookup and file download. The reporting path starts in the check* methods.
 * Each starts a thread, reads a counter or flag from shared preferences and, when a network is up,
 * calls uploadInstallData or uploadUseTimesData. Those fill the static uploadData through
 * setInstallData or setUseTimesData, build a JSON object and pass it to uploadJsonData, which
 * frames, encrypts and POSTs it. The static sp and editor fields are reassigned by every method
 * that touches preferences, and getCostTime only gives a meaningful span after startTiming and
 * then endTiming have run.
 */
package com.tencent.qqvision.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.tencent.qqvision.FinishListener;
import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Millisecond timestamps set by startTiming and endTiming; both start at 0, so getCostTime
	 * before any timing returns "0".
	 */
	private static long startTime = 0;
	private static long endTime = 0;
	/**
	 * Report fields of the most recent upload; replaced by setInstallData or setUseTimesData at
	 * the start of each synchronized upload method and read right after.
	 */
	private static UploadData uploadData = null;
	/**
	 * Preference handle and editor shared by every method here; each caller reassigns them from
	 * SP_NAME before use instead of relying on an earlier value.
	 */
	private static Editor editor = null;
	private static SharedPreferences sp = null;

	/**
	 * 开始计时
	 */
	public static void startTiming() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * 结束计时
	 */
	public static void endTiming() {
		endTime = System.currentTimeMillis();
	}

	/**
	 * 计算耗时
	 * 
	 * @return
	 */
	public static String getCostTime() {
		// Plain difference of the last two timestamps; if endTiming ran before startTiming the
		// result is negative.
		return Long.toString(endTime - startTime);
	}

	/** Check if the external storage has been mounted. */
	public static boolean sdcardIsMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 检查是否有足够的磁盘空间容纳预期大小的文件
	 * 
	 * @return 空间是否足够
	 */
	public static boolean isAvailableSpace(int sizeMb) {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		StatFs statFs = new StatFs(sdcard);
		long blockSize = statFs.getBlockSize();
		long blocks = statFs.getAvailableBlocks();
		// Free space is available blocks times block size as a long, floor-divided to whole
		// megabytes: 1000 free blocks of 4096 bytes give 4,096,000 bytes, which rounds down to 3,
		// so a request for 4 MB returns false.
		long availableMb = (blocks * blockSize) / (1024 * 1024);

		return (sizeMb <= availableMb);
	}

	/**
	 * 保存图片到指定文件夹中
	 * 
	 * @param mode
	 * @param fileDir
	 * @param bitmap
	 * @param FileName
	 * @return 0 表示保存成功，3 表示写入失败
	 */
	public static int savePicture(int mode, String fileDir, Bitmap bitmap,
			String FileName) {
		// The return code stays 0 unless the write throws; a failed mkdirs is only logged and does
		// not stop the write attempt.
		int state = 0;
		File dirFile = new File(fileDir);
		boolean result = true;
		BufferedOutputStream bos = null;
		if (!dirFile.exists()) {
			result = dirFile.mkdirs();
			if (!result) {
				Log.w("Make Dir", "Make Dir Failed!");
			}
		}
		try {
			File file = new File(dirFile, FileName);
			// Any existing file of the same name is deleted and recreated before writing.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			bos = new BufferedOutputStream(
					new FileOutputStream(file));
			// Quality is 100 when mode equals R.id.cardcode_mode and 80 for every other mode.
			bitmap.compress(Bitmap.CompressFormat.JPEG,
					(mode == R.id.cardcode_mode) ? 100 : 80, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			// bos is still null if opening the file failed; closeQuietly accepts null and ignores
			// close errors.
			IOUtils.closeQuietly(bos);
			state = 3;
		}
		return state;
	}

	/**
	 * 删除指定目录下的临时文件
	 * 
	 * @param mPath
	 *            文件路径
	 * @param mName
	 *            文件名
	 */
	public static void deleteTempFile(String mPath, String mName) {
		// Does nothing when the file is absent; the result of delete is ignored.
		File file = new File(mPath, mName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * MD5加密
	 * 
	 * @param password
	 * @return
	 */
	public static String MD5(String password) {
		MessageDigest md = null;
		try {
			// If no MD5 provider exists the method returns an empty string instead of throwing.
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		char[] charArray = password.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		// Each char is narrowed to its low 8 bits, so the input is hashed as one byte per
		// character rather than through a charset; characters above 0xFF lose their high byte.
		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}

		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Each digest byte is masked to 0..255 and zero-padded to two hex digits, so 0x0A
			// prints as "0a" and the result is 32 lowercase hex characters.
			int val = md5Bytes[i] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * 缩放图片并保存为原图和裁剪后的上传图两个jpg文件
	 * 
	 * @param filepath
	 *            不带扩展名的文件路径
	 * @return 是否保存成功
	 */
	public static boolean saveToImage(Bitmap rgbBitmap, String filepath,
			boolean fromGallery) {
		// widthScale maps the bitmap width onto the screen width, and heightScale maps its height
		// onto the screen height below the status bar; a 640-pixel-wide bitmap on a 480-pixel-wide
		// display gives widthScale 0.75.
		float widthScale = GlobalApplication.displayWidth
				/ (float) rgbBitmap.getWidth();
		float heightScale = (GlobalApplication.displayHeight - GlobalApplication.statusBarHeight)
				/ (float) rgbBitmap.getHeight();
		Log.d("Size", GlobalApplication.displayHeight + "    "
				+ GlobalApplication.displayWidth + "     "
				+ rgbBitmap.getHeight() + "    " + rgbBitmap.getWidth());
		Matrix matrixFirst = new Matrix();
		// For one specific GlobalApplication.product value the image is turned 180 degrees before
		// scaling.
		if (GlobalApplication.product.equals("htc_chacha")) {
			matrixFirst.postRotate(180);
		}
		// Camera frames scale separately on each axis when CameraManager reports isHasSameSize,
		// filling the area below the status bar. Gallery images and other frames use widthScale on
		// both axes, which keeps their aspect ratio, so their height may differ from the screen.
		if (!fromGallery && CameraManager.getCameraManager().isHasSameSize()) {
			matrixFirst.postScale(widthScale, heightScale);
		} else {
			matrixFirst.postScale(widthScale, widthScale);
		}
		Bitmap bitmap = Bitmap.createBitmap(rgbBitmap, 0, 0,
				rgbBitmap.getWidth(), rgbBitmap.getHeight(), matrixFirst, true);
		// scaleSize maps the on-screen width to GlobalApplication.WIDTHSCALE for the upload copy;
		// imageHeight records the height after the first scale for other code to read.
		float scaleSize = GlobalApplication.WIDTHSCALE / (float) GlobalApplication.displayWidth;
		GlobalApplication.imageHeight = bitmap.getHeight();
		Log.d("Size",
				(GlobalApplication.displayHeight - GlobalApplication.statusBarHeight)
						+ "    " + GlobalApplication.displayWidth + "     "
						+ bitmap.getHeight() + "    " + bitmap.getWidth());
		// filepath carries no extension: the full copy goes to filepath.jpg and the upload copy to
		// filepath_1.jpg, and both streams are opened before either is written.
		File file = new File(filepath + ".jpg");
		File fileupload = new File(filepath + "_1" + ".jpg");
		FileOutputStream out = null;
		FileOutputStream outupload = null;

		try {
			out = new FileOutputStream(file);
			outupload = new FileOutputStream(fileupload);

			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				Log.d("Debug", "图片保存成功!");
			}
			out.flush();
			out.close();
			int disCut = 0;
			// disHeight is the screen height below the status bar that the scaled image leaves
			// over. The bottom is cut only when half that gap is at most bottomLayoutHeight. With
			// no gap or an overlap, the cut is bottomLayoutHeight plus 20; otherwise it is twice
			// bottomLayoutHeight minus the gap. Example: screen 800, status bar 38 and image 700
			// give a gap of 62; with bottomLayoutHeight 100, 31 <= 100, so disCut is 200 - 62 =
			// 138.
			int disHeight = (GlobalApplication.displayHeight
					- GlobalApplication.statusBarHeight - bitmap.getHeight());
			if (disHeight / 2 <= GlobalApplication.bottomLayoutHeight) {
				if (disHeight <= 0) {
					disCut = GlobalApplication.bottomLayoutHeight + 20;
				} else {
					disCut = 2 * GlobalApplication.bottomLayoutHeight
							- disHeight;
				}
			}
			Log.d("Height", "Height: " + bitmap.getHeight());
			Log.d("Width", "Width: " + bitmap.getWidth());
			Log.d("disCut", "disCut: " + disCut);
			Matrix matrixUpload = new Matrix();
			matrixUpload.postScale(scaleSize, scaleSize);
			// Keeps the top getHeight() - disCut rows at full width and scales them by scaleSize
			// in one step; the example above keeps 562 rows.
			Bitmap croppedImage = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight() - disCut,
					matrixUpload, true);

			// The upload copy uses JPEG quality 70, against 100 for the full copy.
			if (croppedImage.compress(Bitmap.CompressFormat.JPEG, 70,
					outupload)) {
				Log.d("Debug", "图片保存成功!");
			}
			outupload.flush();
			outupload.close();

			// True only after both files are written and closed; the finally block closes both
			// again, which closeQuietly allows, and any I/O error falls through to return false.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(outupload);
		}
		return false;
	}

	/**
	 * 上传数据
	 * 
	 * @param dataJson
	 * @param command
	 */
	public static void uploadJsonData(JSONObject dataJson, short command,
			String mProxy, String mProxyPort) {
		try {
			// The JSON is encoded with the platform default charset.
			String uploadString = dataJson.toString();
			byte[] content = uploadString.getBytes();
			int version = 9;
			int contentLength = content.length;
			short flags = 0;
			int sequence = 0;

			String SossoVisionKey = "<ENCRYPTION_KEY>";

			// The inner frame is a 16-byte big-endian header followed by the payload. The header
			// holds int version 9, short command, short flags 0, int sequence 0 and int payload
			// length. A 100-byte JSON body gives a 116-byte buffer that is filled exactly.
			ByteBuffer target = ByteBuffer.allocate(16 + content.length);
			target.putInt(version);
			target.putShort(command);
			target.putShort(flags);
			target.putInt(sequence);
			target.putInt(contentLength);
			target.put(content);

			// The whole inner frame, header included, is passed to SimpleCrypto.encrypt with the
			// UTF-8 bytes of the key string; the output length sets the size of the outer frame.
			byte[] encryptedText = SimpleCrypto.encrypt(
					SossoVisionKey.getBytes("UTF-8"), target.array());
			int qq = 0;
			String kid = "cloud.qq" + qq;
			java.security.MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(kid.getBytes("UTF-8"));
			// The outer frame is one marker byte 0x01, the int qq (0 here), the 16-byte MD5 of
			// "cloud.qq" followed by qq, and then the encrypted bytes, so 21 bytes precede the
			// ciphertext.
			ByteBuffer qqBuffer = ByteBuffer.allocate(1 + Integer.SIZE / 8 + 16
					+ encryptedText.length);
			byte[] md5bytes = md.digest();

			qqBuffer.put((byte) 0x01);
			qqBuffer.putInt(qq);
			qqBuffer.put(md5bytes);

			qqBuffer.put(encryptedText);
			// A connect attempt gives up after 5 seconds and a stalled read after 8, each
			// surfacing as one of the timeout exceptions caught below.
			int timeoutConnection = 5000;
			int timeoutSocket = 8000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			ByteArrayEntity entity = new ByteArrayEntity(qqBuffer.array());
			HttpPost request = new HttpPost(
					"http://upload.example/cloud_sf_dr");
			request.setEntity(entity);
			HttpClient client = new DefaultHttpClient(httpParameters);

			// 设置网络代理
			if (mProxy != null) {
				// The port is parsed from a string; a non-numeric port throws
				// NumberFormatException, which the final catch absorbs, so nothing is sent.
				HttpHost proxy = new HttpHost(mProxy,
						Integer.parseInt(mProxyPort));
				Log.d("mProxy", "mProxy :　" + mProxy);
				Log.d("mProxyPort", "mProxyPort :　" + mProxyPort);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxy);
			}
			// The response is neither read nor checked; only exceptions signal failure, and each
			// is logged under "Util" except in the final catch-all, which drops them without a
			// trace.
			client.execute(request);
			client.getConnectionManager().shutdown();
		} catch (ConnectTimeoutException e) {
			Log.d("Util", "ConnectTimeoutException");
		} catch (SocketTimeoutException e) {
			Log.d("Util", "SocketTimeoutException");
		} catch (ClientProtocolException e) {
			Log.d("Util", "ClientProtocolException");
		} catch (IOException e) {
			Log.d("Util", "IOException");
		} catch (Exception e) {
		}
	}

	/**
	 * 判断是否有网络
	 * 
	 * @param mContext
	 * @return 是否有网络连接
	 */
	public static boolean isNetworkConnected(Context mContext) {
		ConnectivityManager mConnectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when there is an active network that reports both connected and available;
		// with no active network the result is false.
		NetworkInfo network = mConnectivity.getActiveNetworkInfo();
		if (network != null) {
			if (network.isConnected()) {
				return network.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 显示错误Dialog并通知关闭程序
	 * 
	 * @param activity
	 * @param message
	 */
	public static void displayBugMessageAndExit(final Activity activity,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.app_name));
		builder.setMessage(message);
		// The OK button gets a FinishListener built on the same activity; the dialog is shown
		// immediately.
		builder.setPositiveButton(R.string.button_ok, new FinishListener(
				activity));
		builder.show();
	}

	/**
	 * Rounds the raw sample size for BitmapFactory decoding. Values up to 8 go up to the next
	 * power of two, and larger ones go up to the next multiple of 8. Example: 3 becomes 4, 8 stays
	 * 8, and 10 becomes 16 through (10 + 7) / 8 * 8.
	 */
	public static int computeSampleSize(Options options, int minSideLength,
			int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Bounds the sample size from the dimensions held in options. lowerBound is the smallest
	 * factor that keeps w*h within maxNumOfPixels, and upperBound the largest that keeps the
	 * shorter side at least minSideLength. Passing -1 for either limit removes it, giving a bound
	 * of 1 or 128.
	 */
	private static int computeInitialSampleSize(Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel cap wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		// With both limits off the answer is 1, with only the pixel cap it is lowerBound, and
		// otherwise it is upperBound; the 4000x3000 example with no side limit returns 4, which
		// computeSampleSize leaves at 4.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static boolean isAutoSave(Activity activity) {
		Utils.sp = activity.getSharedPreferences(GlobalData.SP_NAME,
				Activity.MODE_PRIVATE);
		// Defaults to false when the flag was never stored.
		return Utils.sp.getBoolean(GlobalData.SP_KEY_AUTO_SAVE, false);
	}

	public static void setAutoSave(Activity activity, boolean isAutoSave) {
		sp = activity.getSharedPreferences(GlobalData.SP_NAME,
				Activity.MODE_PRIVATE);
		editor = sp.edit();
		editor.putBoolean(GlobalData.SP_KEY_AUTO_SAVE, isAutoSave);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * 上传安装信息
	 * 
	 * @param context
	 * @param portList
	 * @param type
	 */
	public static synchronized void uploadInstallData(Context context,
			ArrayList<String> portList, short type) {
		try {
			// setInstallData must run first, because it replaces the uploadData read below. This
			// method and uploadUseTimesData are both synchronized on the class, so their
			// fill-and-read of uploadData cannot interleave.
			setInstallData(context);
			JSONObject dataJson = new JSONObject();
			dataJson.put("GUIDType", 1);
			dataJson.put("GUID", uploadData.getImei());
			dataJson.put("Version", uploadData.getVersion());
			dataJson.put("NetSupplier", uploadData.getNetSupplier());
			dataJson.put("PackageId", uploadData.getPackageId());
			dataJson.put("SoftwareVer", uploadData.getSoftwareVer());
			dataJson.put("PlatformVer", uploadData.getPlatformVer());
			dataJson.put("Manufacturer", uploadData.getManufacturer());
			dataJson.put("Brand", uploadData.getBrand());
			dataJson.put("SupplyID", context.getResources().getString(
					R.string.SupplyID));
			dataJson.put("Source", 1);
			Log.e("SupplyID",
					context.getResources().getString(R.string.SupplyID));
			// A proxy is used only when portList has exactly two entries, host then port; any
			// other size, or null, sends directly, as does a null host, since uploadJsonData
			// checks it.
			if (portList != null && portList.size() == 2) {
				uploadJsonData(dataJson, type, portList.get(0),
						portList.get(1));
			} else {
				uploadJsonData(dataJson, type, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 上传开启程序次数等信息
	 * 
	 * @param context
	 * @param portList
	 * @param type
	 * @param cardKey
	 * @param value
	 */
	public static synchronized void uploadUseTimesData(Context context,
			ArrayList<String> portList, short type, int cardKey, int value) {
		try {
			// setUseTimesData fills only the version and device id, the two uploadData fields read
			// below.
			setUseTimesData(context);
			JSONObject dataJson = new JSONObject();
			dataJson.put("GUIDType", 1);
			dataJson.put("GUID", uploadData.getImei());
			dataJson.put("Version", uploadData.getVersion());
			dataJson.put("SupplyID", context.getResources().getString(
					R.string.SupplyID));
			dataJson.put("Source", 1);

			// The count goes with every upload; only the mode counters (0x1003) carry a key.
			if (cardKey >= 0) {
				dataJson.put("Key", cardKey);
			}
			dataJson.put("Value", value);
			if (portList != null && portList.size() == 2) {
				uploadJsonData(dataJson, type, portList.get(0),
						portList.get(1));
			} else {
				uploadJsonData(dataJson, type, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds uploadData with the version_num string (also used as the software version), device
	 * id, operator name, package id, OS release and SDK level, manufacturer, product plus model,
	 * and type "install".
	 */
	private static void setInstallData(Context context) {

		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		uploadData = new UploadData();
		uploadData.setVersion(context.getResources().getString(
				R.string.version_num));
		uploadData.setImei(telephonyManager.getDeviceId());
		uploadData.setNetSupplier(telephonyManager.getNetworkOperatorName());
		uploadData.setPackageId(context.getResources().getString(
				R.string.packageId));
		uploadData.setSoftwareVer(context.getResources().getString(
				R.string.version_num));
		uploadData.setPlatformName(android.os.Build.VERSION.RELEASE);
		uploadData.setPlatformVer(android.os.Build.VERSION.SDK);
		uploadData.setManufacturer(android.os.Build.MANUFACTURER);
		uploadData.setBrand(android.os.Build.PRODUCT + " "
				+ android.os.Build.MODEL);
		uploadData.setType("install");

	}

	/**
	 * Usage-report variant of setInstallData that sets only version, device id and type "use".
	 */
	private static void setUseTimesData(Context context) {

		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		uploadData = new UploadData();
		uploadData.setVersion(context.getResources().getString(
				R.string.version_num));
		uploadData.setImei(telephonyManager.getDeviceId());
		uploadData.setType("use");

	}

	/**
	 * 检查安装次数上传
	 * 
	 * @param context
	 */
	public static void checkInstallUpload(final Context context) {
		// Runs on a new thread because the upload does blocking network I/O. When online it sends
		// the install report as command 0x1001 and stores version_num under
		// SP_KEY_FIRST_LAUNCH_VERSION; offline it stores "1" there instead. The value is written
		// whether or not the send succeeded, since uploadJsonData returns normally on errors.
		new Thread(new Runnable() {
			@Override
			public void run() {

				sp = context.getSharedPreferences(GlobalData.SP_NAME,
						Activity.MODE_PRIVATE);
				editor = sp.edit();
				if (Utils.isNetworkConnected(context)) {
					Log.d("DataUpload", "upload install info!!!");
					Utils.uploadInstallData(context,
							GlobalApplication.portList, (short) 0x1001);
					editor.putString(GlobalData.SP_KEY_FIRST_LAUNCH_VERSION, context
							.getResources().getString(R.string.version_num));
					editor.commit();
				} else {
					editor.putString(GlobalData.SP_KEY_FIRST_LAUNCH_VERSION, "1");
					editor.commit();
				}

			}
		}).start();
	}

	/**
	 * 检查启动次数上传
	 * 
	 * @param context
	 */
	public static void checkUploadUseTime(final Context context) {

		// Counts launches locally and flushes them when online. The stored count plus this launch
		// is sent as command 0x1002 with no Key (cardKey -1), and the counter then resets to 0;
		// offline the counter just grows. Example: a stored 2 becomes 3 offline, and the next
		// online launch uploads 4 and stores 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sp = context.getSharedPreferences(GlobalData.SP_NAME,
						Activity.MODE_PRIVATE);
				editor = sp.edit();
				int count = sp.getInt(GlobalData.SP_KEY_USE_COUNT, 0);
				if (Utils.isNetworkConnected(context)) {
					Log.d("DataUpload", "upload use times info!!!");
					Log.d("DataUpload", "internet is connected!!! with count ： "
							+ (count + 1));
					Utils.uploadUseTimesData(context,
							GlobalApplication.portList, (short) 0x1002, -1,
							count + 1);
					editor.putInt(GlobalData.SP_KEY_USE_COUNT, 0);
				} else {
					editor.putInt(GlobalData.SP_KEY_USE_COUNT, count + 1);
				}
				// Committed in both branches; the reset happens even when the send failed, because
				// uploadUseTimesData reports no result.
				editor.commit();
			}
		}).start();
	}

	/**
	 * 检查名片识别次数上传
	 * 
	 * @param context
	 */
	public static void checkUploadCard(final Context context) {

		// Same counting scheme as checkUploadUseTime, on SP_KEY_CARD_COUNT, sent as command 0x1003
		// with Key 2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sp = context.getSharedPreferences(GlobalData.SP_NAME,
						Activity.MODE_PRIVATE);
				editor = sp.edit();
				int count = sp.getInt(GlobalData.SP_KEY_CARD_COUNT, 0);
				if (Utils.isNetworkConnected(context)) {
					Log.d("DataUpload", "upload card use times info!!!");
					Log.d("DataUpload", "internet is connected!!! with count ： "
							+ (count + 1));
					Utils.uploadUseTimesData(context,
							GlobalApplication.portList, (short) 0x1003,
							2, count + 1);
					editor.putInt(GlobalData.SP_KEY_CARD_COUNT, 0);
				} else {
					editor.putInt(GlobalData.SP_KEY_CARD_COUNT, count + 1);
				}
				editor.commit();
			}
		}).start();
	}

	/**
	 * 检查OCR启动次数上传
	 * 
	 * @param context
	 */
	public static void checkUploadTranslation(final Context context) {

		// Same counting scheme, on SP_KEY_OCR_COUNT, sent as command 0x1003 with Key 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sp = context.getSharedPreferences(GlobalData.SP_NAME,
						Activity.MODE_PRIVATE);
				editor = sp.edit();
				int count = sp.getInt(GlobalData.SP_KEY_OCR_COUNT, 0);
				if (Utils.isNetworkConnected(context)) {
					Log.d("DataUpload", "upload ocr use times info!!!");
					Log.d("DataUpload", "internet is connected!!! with count ： "
							+ (count + 1));
					Utils.uploadUseTimesData(context,
							GlobalApplication.portList, (short) 0x1003,
							1, count + 1);
					editor.putInt(GlobalData.SP_KEY_OCR_COUNT, 0);
				} else {
					editor.putInt(GlobalData.SP_KEY_OCR_COUNT, count + 1);
				}
				editor.commit();
			}
		}).start();
	}

	/**
	 * 检查其他识别启动次数上传
	 * 
	 * @param context
	 */
	public static void checkUploadOtherRecog(final Context context) {
		// Same counting scheme, on SP_KEY_OTHERRECOG_COUNT, sent as command 0x1003 with Key 4.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sp = context.getSharedPreferences(GlobalData.SP_NAME,
						Activity.MODE_PRIVATE);
				editor = sp.edit();
				int count = sp.getInt(GlobalData.SP_KEY_OTHERRECOG_COUNT, 0);
				if (Utils.isNetworkConnected(context)) {
					Log.d("DataUpload", "upload otherRecog use times info!!!");
					Log.d("DataUpload", "internet is connected!!! with count ： "
							+ (count + 1));
					Utils.uploadUseTimesData(context,
							GlobalApplication.portList, (short) 0x1003,
							4, count + 1);
					editor.putInt(GlobalData.SP_KEY_OTHERRECOG_COUNT, 0);
				} else {
					editor.putInt(GlobalData.SP_KEY_OTHERRECOG_COUNT, count + 1);
				}
				editor.commit();
			}
		}).start();

	}

	/**
	 * 检查扫描次数上传
	 * 
	 * @param context
	 */
	public static void checkUploadScan(final Context context) {
		// Same counting scheme, on SP_KEY_SCAN_COUNT, sent as command 0x1003 with Key 3.
		new Thread(new Runnable() {

			@Override
			public void run() {

				sp = context.getSharedPreferences(GlobalData.SP_NAME,
						Activity.MODE_PRIVATE);
				editor = sp.edit();
				int count = sp.getInt(GlobalData.SP_KEY_SCAN_COUNT, 0);
				if (Utils.isNetworkConnected(context)) {
					Log.d("DataUpload", "upload scan use times info!!!");
					Log.d("DataUpload", "internet is connected!!! with count ： "
							+ (count + 1));
					Utils.uploadUseTimesData(context,
							GlobalApplication.portList, (short) 0x1003,
							3, count + 1);
					editor.putInt(GlobalData.SP_KEY_SCAN_COUNT, 0);
				} else {
					editor.putInt(GlobalData.SP_KEY_SCAN_COUNT, count + 1);
				}
				editor.commit();
			}
		}).start();
	}

	/**
	 * 取得 最新的版本号
	 */
	public static String getLastVersionNum(Context context, String strUrl,
			boolean isNotificate) {
		String version = null;
		HttpGet httpRequest = new HttpGet(strUrl);
		boolean isCheck = false;
		Calendar cal = Calendar.getInstance();
		int nYear = cal.get(Calendar.YEAR);
		int nMonth = cal.get(Calendar.MONTH);
		int nDay = cal.get(Calendar.DAY_OF_MONTH);
		sp = context.getSharedPreferences(GlobalData.SP_NAME,
				Activity.MODE_PRIVATE);
		editor = sp.edit();
		// Checks the server at most once per calendar day unless isNotificate forces it. The last
		// successful check is stored as year-month-day, with the zero-based Calendar.MONTH, and
		// compared field by field with today; an empty stored value always triggers a check.
		String dateIndex = sp.getString(GlobalData.SP_KEY_DATE_OPTION, "");
		if (!dateIndex.equals("")) {
			String[] dates = dateIndex.split("-");
			// The stored value must be three dash-separated integers, as written below; it is
			// parsed outside the try block.
			int year = Integer.parseInt(dates[0]);
			int month = Integer.parseInt(dates[1]);
			int day = Integer.parseInt(dates[2]);
			if (year < nYear)
				isCheck = true;
			else if (year == nYear && month < nMonth)
				isCheck = true;
			else if (year == nYear && month == nMonth && day < nDay)
				isCheck = true;
		} else {
			isCheck = true;
		}
		// The request blocks the calling thread; when no check is due, null is returned without
		// any network access.
		if (isCheck || isNotificate) {
			try {
				HttpClient client = new DefaultHttpClient();

				// Proxy host and port come from GlobalApplication.portList, used only when it
				// holds two entries and the host is non-null.
				if (GlobalApplication.portList.size() == 2
						&& GlobalApplication.portList.get(0) != null) {
					final HttpHost proxy = new HttpHost(
							GlobalApplication.portList.get(0),
							Integer.parseInt(GlobalApplication.portList.get(1)));
					Log.d("mProxy", "mProxy :　" + GlobalApplication.portList.get(0));
					Log.d("mProxyPort",
							"mProxyPort :　" + GlobalApplication.portList.get(1));
					client.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}

				HttpResponse response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == 200) {
					String json = EntityUtils.toString(response.getEntity());
					Log.d("versionJson", "versionJson: " + json);
					JSONObject jsonObject = new JSONObject(json);
					// Returns version and android_build joined by a dot, and only then records
					// today as the check date; a 200 reply without "version" returns null and
					// leaves the date unchanged, so the next call checks again.
					if (jsonObject.has("version")) {
						version = jsonObject.getString("version") + "."
								+ jsonObject.getString("android_build");
						editor.putString(GlobalData.SP_KEY_DATE_OPTION, nYear + "-" + nMonth
								+ "-" + nDay);
						editor.commit();
					}

				}
			} catch (Exception e) {
				// Any failure, including a JSON parse error or a missing android_build, yields
				// null.
				e.printStackTrace();
				version = null;
			}
		}
		return version;
	}

	/**
	 * Downloads a network URL into a new temp file with an .apk suffix, copying 128 bytes at a
	 * time until read returns 0 or -1; any other path returns null, and connection errors
	 * propagate to the caller.
	 */
	public static File getDataSource(String strPath) throws Exception {
		if (URLUtil.isNetworkUrl(strPath)) {
			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			if (is == null) {
				Log.d("tag", "error");
				throw new RuntimeException("stream is null");
			}
			File myTempFile = File.createTempFile("SOSOVision", ".apk");
			myTempFile.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(myTempFile);
			byte buf[] = new byte[128];
			try {
				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
			} finally {
				try {
					is.close();
					fos.close();
				} catch (Exception ex) {
					Log.e("Error", "error: " + ex.getMessage(), ex);
				}
			}
			return myTempFile;
		} else {
			Log.d("Tag", "error");
		}
		return null;
	}

	public static String getMIMEType(File f) {
		String type = "";
		// The extension is everything after the last dot, lowercased; a name with no dot makes
		// lastIndexOf return -1, so the whole name is compared instead.
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		/* 非apk类型补上通配子类型 */
		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}
}
