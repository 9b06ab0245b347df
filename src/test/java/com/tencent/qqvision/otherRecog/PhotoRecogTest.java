package com.tencent.qqvision.otherRecog;

import static org.junit.Assert.assertEquals;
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
import android.provider.MediaStore;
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
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.RecogHistoryDBHelper;
import com.tencent.qqvision.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import host.StubServer;

/** Job 11: home's photo button, the shutter or the album choice, the recognition server's answer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRecogTest {

	public static final String EAN = "9787302023685";
	public static final String BOOK = "数据结构入门教程";
	public static final String QR = "http://search.example/photo-qr";
	/** Where the 640x960 scene has the codes' centres. */
	static final int BOOK_X = 320, BOOK_Y = 180, QR_X = 320, QR_Y = 620;

	/** The host's state: a mounted card with room, the server up; the app's last process gone. */
	public static void setUpHost() throws Exception {
		AppTestSupport.resetProcessState();
		StubServer.start();
		StubServer.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ReflectionHelpers.setStaticField(RecogHistoryDBHelper.class, "recogHistoryDBHelper", null);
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

	/** A 640x960 picture with the book's barcode above and/or a QR code below. */
	public static Bitmap scene(String ean, String qr) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		if (ean != null) {
			paint(bmp, new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 560, 160), BOOK_X, BOOK_Y);
		}
		if (qr != null) {
			paint(bmp, new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 280, 280), QR_X, QR_Y);
		}
		return bmp;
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

	public static TakePictureActivity openCamera(Bitmap scene) {
		return (TakePictureActivity) AppTestSupport.openCamera(AppTestSupport.launchHome().get(), R.id.takePhotoImageView, scene);
	}

	/** The history button's choice 0 or 1 (album, history): the intent it starts. */
	public static Intent chooseOption(TakePictureActivity camera, int which) {
		camera.findViewById(R.id.buttonHistory).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(camera).getNextStartedActivity();
	}

	/** The album choice; the gallery hands back the picture, a JPEG, as a content Uri. */
	public static RecogResultActivity pickFromAlbum(TakePictureActivity camera, Bitmap scene) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		Intent pick = chooseOption(camera, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/" + jpeg.size());
		shadowOf(camera.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		return showResult(shadowOf(camera).getNextStartedActivity());
	}

	/** Starts the result screen and waits until it shows the answer or the failure. */
	public static RecogResultActivity showResult(Intent intent) {
		RecogResultActivity result = Robolectric.buildActivity(RecogResultActivity.class, intent).setup().get();
		AppTestSupport.waitFor(() -> result.findViewById(R.id.bottomLayout).isShown()
				|| result.findViewById(R.id.bottomToastLayout).isShown());
		return result;
	}

	public static void waitForHistory(int records) {
		AppTestSupport.waitFor(() -> historyDir().list() != null && historyDir().list().length == records);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static int shownResource(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** True when each of the four directions from (x, y) meets a frame drawn in this colour. */
	static boolean framed(Bitmap shot, int colour, int x, int y) {
		for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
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
	 * The book-and-QR scene's result: both framed and named, the info panel with the book's
	 * operations, a tap on the other frame switching the result, the history record. The picture
	 * is shown screen-wide and centred; the scene fills it.
	 */
	static void checkBookAndQr(RecogResultActivity result) {
		View area = result.findViewById(R.id.otherRecog_result_view);
		float sx = area.getWidth() / 640f, sy = GlobalApplication.imageHeight / 960f;
		int top = (area.getHeight() - GlobalApplication.imageHeight) / 2;
		int qrX = (int) (QR_X * sx), qrY = (int) (QR_Y * sy) + top;
		Bitmap shot = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
		area.draw(new Canvas(shot));
		assertTrue(framed(shot, result.getColor(R.color.otherrecog_red_middle), (int) (BOOK_X * sx), (int) (BOOK_Y * sy) + top));
		assertTrue(framed(shot, result.getColor(R.color.otherrecog_yellow_middle), qrX, qrY));
		assertEquals(BOOK, text(result, R.id.recogName));
		assertEquals(R.drawable.otherrecog_type_book_0, shownResource(result, R.id.indexImageView));
		assertEquals(R.drawable.otherrecog_smallred_highlight, shownResource(result, R.id.recogResult_1));
		assertEquals(R.drawable.otherrecog_smallyellow_normal, shownResource(result, R.id.recogResult_2));
		assertEquals(View.GONE, result.findViewById(R.id.recogResult_3).getVisibility());
		assertEquals("2" + result.getString(R.string.recog_result_num), text(ShadowToast.getLatestToast().getView(), R.id.toastTextView));

		// the info panel slides in with the book's details and operations; a shop opens the web page screen
		result.findViewById(R.id.buttonInfo).performClick();
		AppTestSupport.waitFor(() -> result.findViewById(R.id.hideLayout).isShown());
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

		// Back closes the panel; a tap on the other frame shows the QR code's result
		result.onBackPressed();
		AppTestSupport.waitFor(() -> result.findViewById(R.id.recogResultLayout).isShown());
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, qrX, qrY, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, qrX, qrY, 0));
		assertEquals("二维码", text(result, R.id.recogName));
		assertEquals(QR, text(head, R.id.recogInfoBaseTextView));
		assertEquals(R.drawable.otherrecog_type_qr_1, shownResource(result, R.id.indexImageView));
		assertEquals(R.drawable.otherrecog_smallyellow_highlight, shownResource(result, R.id.recogResult_2));

		// the picture and the answer are kept for the history
		waitForHistory(1);
		String name = historyDir().list()[0];
		assertTrue(name.endsWith("_" + GlobalApplication.imageHeight + "_.jpg"));
		Cursor c = RecogHistoryDBHelper.getInstance(result).select();
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(name, c.getString(1));
		assertTrue(c.getString(2).contains(BOOK));
	}

	@Test
	public void shutterPictureIsRecognisedFramedKeptAndAutoSavedToGallery() throws Exception {
		Utils.setAutoSave(AppTestSupport.launchHome().get(), true);
		TakePictureActivity camera = openCamera(scene(EAN, QR));
		camera.findViewById(R.id.buttonPause).performClick();
		AppTestSupport.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		RecogResultActivity result = showResult(shadowOf(camera).getNextStartedActivity());
		checkBookAndQr(result);
		boolean inGallery = false;
		for (ShadowContentResolver.InsertStatement s : shadowOf(result.getContentResolver()).getInsertStatements()) {
			inGallery |= s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
					&& "image/jpeg".equals(s.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		}
		assertTrue(inGallery);
	}

	@Test
	public void albumPictureIsRecognisedTheSameWay() throws Exception {
		checkBookAndQr(pickFromAlbum(openCamera(null), scene(EAN, QR)));
	}

	@Test
	public void albumPictureWithoutCodesShowsNoResult() throws Exception {
		RecogResultActivity result = pickFromAlbum(openCamera(null), scene(null, null));
		assertEquals(result.getString(R.string.no_product_result), text(result, R.id.tostTextView));
		assertTrue(!result.findViewById(R.id.bottomLayout).isShown());
	}

	@Test
	public void offlineShowsNoNetwork() throws Exception {
		TakePictureActivity camera = openCamera(null);
		shadowOf((ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RecogResultActivity result = pickFromAlbum(camera, scene(EAN, QR));
		assertEquals(result.getString(R.string.no_network), text(result, R.id.tostTextView));
		assertEquals(0, StubServer.requestCount("/search"));
	}
}
