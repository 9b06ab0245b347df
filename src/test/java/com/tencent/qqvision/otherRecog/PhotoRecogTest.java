package com.tencent.qqvision.otherRecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.main.QQVisionActivity;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.RecogHistoryDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import host.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoRecogTest {

	public static final String EAN = "9787302023685";
	public static final String BOOK = "数据结构入门教程";
	public static final String QR = "http://search.example/photo-qr";
	/** Where the scene puts the codes' centres (scene pixels, 640 wide). */
	static final int BOOK_X = 320, BOOK_Y = 180, QR_X = 320, QR_Y = 640;

	/** The host's state these jobs need: a mounted card with room, the server, no history left over. */
	public static void setUpHost() throws Exception {
		AppTestSupport.resetProcessState();
		StubServer.start();
		StubServer.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Field helper = RecogHistoryDBHelper.class.getDeclaredField("recogHistoryDBHelper");
		helper.setAccessible(true);
		helper.set(null, null); // the app's process ends between tests, and its helper with it
		File[] old = historyDir().listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	public static File historyDir() {
		return new File(GlobalData.DIR_QQVison, "history");
	}

	@Before
	public void setUp() throws Exception {
		setUpHost();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** A 640x960 JPEG with the book's barcode above and/or a QR code below. */
	public static byte[] scene(String ean, String qr) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		if (ean != null) {
			paint(bmp, new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 560, 160), BOOK_X, BOOK_Y);
		}
		if (qr != null) {
			paint(bmp, new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 280, 280), QR_X, QR_Y);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static void paint(Bitmap bmp, BitMatrix m, int cx, int cy) {
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				if (m.get(x, y)) {
					bmp.setPixel(cx - m.getWidth() / 2 + x, cy - m.getHeight() / 2 + y, Color.BLACK);
				}
			}
		}
	}

	/** Home's photo button opens the photo camera. */
	public static TakePictureActivity openCamera() {
		QQVisionActivity home = AppTestSupport.launchHome().get();
		home.findViewById(R.id.takePhotoImageView).performClick();
		return Robolectric.buildActivity(TakePictureActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** The history button's choice 0 or 1 (album, history). */
	public static Intent chooseOption(TakePictureActivity camera, int which) {
		camera.findViewById(R.id.buttonHistory).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(camera).getNextStartedActivity();
	}

	/** The album choice; the gallery hands back the picture as a content Uri. */
	public static RecogResultActivity pickFromAlbum(TakePictureActivity camera, byte[] picture) {
		Intent pick = chooseOption(camera, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/" + picture.length);
		shadowOf(camera.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		return showResult(shadowOf(camera).getNextStartedActivity());
	}

	/** Starts the result screen and waits until it shows the answer (or its failure). */
	public static RecogResultActivity showResult(Intent intent) {
		final RecogResultActivity result = Robolectric.buildActivity(RecogResultActivity.class, intent).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result.findViewById(R.id.bottomLayout).getVisibility() == View.VISIBLE
						|| result.findViewById(R.id.bottomToastLayout).getVisibility() == View.VISIBLE;
			}
		});
		return result;
	}

	public static void waitForHistory(final int records) {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return historyDir().list() != null && historyDir().list().length == records;
			}
		});
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static int shownResource(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** True when, from (x, y), each of the four directions meets a frame drawn in this colour. */
	static boolean framed(Bitmap shot, int colour, int x, int y) {
		int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (int[] d : steps) {
			int i = x, j = y;
			while (i >= 0 && j >= 0 && i < shot.getWidth() && j < shot.getHeight() && shot.getPixel(i, j) != colour) {
				i += d[0];
				j += d[1];
			}
			if (i < 0 || j < 0 || i >= shot.getWidth() || j >= shot.getHeight()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The result screen for the book-and-QR scene: both framed and named, the info panel with the
	 * book's operations, a tap on the other frame switching the result, and the history record.
	 * sceneScale and the picture's place map scene pixels to the screen's.
	 */
	public static void checkBookAndQr(RecogResultActivity result, float sceneScale) {
		View area = result.findViewById(R.id.otherRecog_result_view);
		int top = (area.getHeight() - GlobalApplication.imageHeight) / 2;
		int bookX = (int) (BOOK_X * sceneScale), bookY = (int) (BOOK_Y * sceneScale) + top;
		int qrX = (int) (QR_X * sceneScale), qrY = (int) (QR_Y * sceneScale) + top;
		Bitmap shot = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
		area.draw(new Canvas(shot));
		assertTrue(framed(shot, result.getResources().getColor(R.color.otherrecog_red_middle), bookX, bookY));
		assertTrue(framed(shot, result.getResources().getColor(R.color.otherrecog_yellow_middle), qrX, qrY));
		assertEquals(BOOK, text(result, R.id.recogName));
		assertEquals(R.drawable.otherrecog_type_book_0, shownResource(result.findViewById(R.id.indexImageView)));
		assertEquals(R.drawable.otherrecog_smallred_highlight, shownResource(result.findViewById(R.id.recogResult_1)));
		assertEquals(R.drawable.otherrecog_smallyellow_normal, shownResource(result.findViewById(R.id.recogResult_2)));
		assertEquals(View.GONE, result.findViewById(R.id.recogResult_3).getVisibility());
		assertEquals("2" + result.getString(R.string.recog_result_num), text(ShadowToast.getLatestToast().getView(), R.id.toastTextView));

		// the info panel slides in with the book's details and operations; a shop opens the web page screen
		result.findViewById(R.id.buttonInfo).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, result.findViewById(R.id.hideLayout).getVisibility());
		ListView list = (ListView) result.findViewById(R.id.hide_resultList);
		ListAdapter rows = list.getAdapter();
		assertEquals(3, rows.getCount());
		View head = rows.getView(0, null, list);
		assertTrue(text(head, R.id.recogInfoBaseTextView).startsWith("作者：周明"));
		assertEquals("简介", text(rows.getView(1, null, list), R.id.recognitionItemKey));
		View shop = rows.getView(2, null, list);
		assertEquals("示例书店", text(shop, R.id.recognitionItemName));
		shop.performClick();
		Intent web = shadowOf(result).getNextStartedActivity();
		assertEquals(RecogResultInfoWebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://search.example/shop?site=2&key=" + EAN, web.getStringExtra("url"));

		// Back closes the panel; tapping the other frame shows the QR code's result
		result.onBackPressed();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		long now = SystemClock.uptimeMillis();
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, qrX, qrY, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, qrX, qrY, 0));
		assertEquals("二维码", text(result, R.id.recogName));
		assertEquals(R.drawable.otherrecog_type_qr_1, shownResource(result.findViewById(R.id.indexImageView)));
		assertEquals(R.drawable.otherrecog_smallyellow_highlight, shownResource(result.findViewById(R.id.recogResult_2)));
		assertEquals(QR, text(head, R.id.recogInfoBaseTextView));

		// the picture and its answer are kept for the history
		waitForHistory(1);
		String name = historyDir().list()[0];
		assertTrue(name.endsWith("_" + GlobalApplication.imageHeight + "_.jpg"));
		Cursor c = RecogHistoryDBHelper.getInstance(result).select();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(name, c.getString(1));
		assertTrue(c.getString(2).contains(BOOK));
		c.close();
	}

	@Test
	public void albumPictureIsRecognisedFramedAndKept() throws Exception {
		RecogResultActivity result = pickFromAlbum(openCamera(), scene(EAN, QR));
		checkBookAndQr(result, GlobalApplication.displayWidth / 640f);
	}

	@Test
	public void albumPictureWithoutCodesShowsNoResult() throws Exception {
		RecogResultActivity result = pickFromAlbum(openCamera(), scene(null, null));
		assertEquals(result.getString(R.string.no_product_result), text(result, R.id.tostTextView));
		assertEquals(View.INVISIBLE, result.findViewById(R.id.bottomLayout).getVisibility());
	}

	@Test
	public void offlineShowsNoNetwork() throws Exception {
		TakePictureActivity camera = openCamera();
		ConnectivityManager cm = (ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		RecogResultActivity result = pickFromAlbum(camera, scene(EAN, QR));
		assertEquals(result.getString(R.string.no_network), text(result, R.id.tostTextView));
		assertEquals(0, StubServer.requestCount("/search"));
	}
}
