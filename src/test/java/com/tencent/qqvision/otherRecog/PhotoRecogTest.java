/*
 * Tests photo recognition from the home screen's photo button. A scene painted with ZXing EAN-13
 * and QR writers is fed to the camera or handed back as an album JPEG. The result screen is then
 * started from the intent the camera fires, and a stub server answers the search. Static helpers
 * set up the host, build scenes, drive the album choice, and find coloured frames around the
 * codes' centres in the drawn result. History is checked through the files in the history
 * directory and the history database.
 */
package com.tencent.qqvision.otherRecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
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
import com.tencent.qqvision.http.RecogRequest;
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
import java.util.ArrayList;
import java.util.List;

import host.StubServer;

/** Home's photo button, the shutter or the album choice, the recognition server's answer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRecogTest {

	/**
	 * The book's digits, its title and the QR text, compared against what the result screen shows.
	 */
	public static final String EAN = "9787302023685";
	public static final String BOOK = "数据结构入门教程";
	public static final String QR = "http://search.example/photo-qr";
	/** A music album with eight lines of details. */
	public static final String LONG_EAN = "6901234567809";
	/** Where the 640x960 scene has the codes' centres. */
	static final int BOOK_X = 320, BOOK_Y = 180, QR_X = 320, QR_Y = 620;

	/** The host's state: a mounted card with room, the server up; the app's last process gone. */
	public static void setUpHost() throws Exception {
		AppTestSupport.resetProcessState();
		StubServer.start();
		StubServer.reset();
		// Reports the card as mounted and registers StatFs figures for it: 100000 blocks, 50000
		// free and 50000 available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Clears the helper's static instance field so a database object from an earlier test is
		// not found there.
		ReflectionHelpers.setStaticField(RecogHistoryDBHelper.class, "recogHistoryDBHelper", null);
		// Empties the history directory; listFiles returns null when the directory is missing, and
		// the loop guard allows for that.
		File[] old = historyDir().listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	public static File historyDir() {
		return new File(GlobalData.DIR_QQVision, "history");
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
		// A white background means only the painted modules are dark.
		Bitmap bmp = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		if (ean != null) {
			// The 560x160 barcode centred at (320, 180) spans x 40 to 600 and y 100 to 260.
			paint(bmp, new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 560, 160), BOOK_X, BOOK_Y);
		}
		if (qr != null) {
			// The 280x280 QR code centred at (320, 620) covers y 480 to 760, below the barcode.
			paint(bmp, new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 280, 280), QR_X, QR_Y);
		}
		return bmp;
	}

	private static void paint(Bitmap bmp, BitMatrix m, int cx, int cy) {
		// Each set module becomes a black pixel offset so the matrix centre lands on (cx, cy); for
		// example, a 560-wide matrix at cx 320 starts at x 40.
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
		// Returns null if the choice started nothing.
		return shadowOf(camera).getNextStartedActivity();
	}

	/** The album choice; the gallery hands back the picture, a JPEG, as a content Uri. */
	public static RecogResultActivity pickFromAlbum(TakePictureActivity camera, Bitmap scene) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 95 means the decoded picture is close to the scene but not identical to it pixel
		// for pixel.
		scene.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		Intent pick = chooseOption(camera, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The resolver serves the registered bytes for this exact Uri; the byte count only fills
		// the id segment.
		Uri uri = Uri.parse("content://media/external/images/media/" + jpeg.size());
		shadowOf(camera.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
		// A RESULT_OK carrying the Uri plays the gallery's answer, after which the camera starts
		// the result screen.
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		return showResult(shadowOf(camera).getNextStartedActivity());
	}

	/** Starts the result screen and waits until it shows the answer or the failure. */
	public static RecogResultActivity showResult(Intent intent) {
		RecogResultActivity result = Robolectric.buildActivity(RecogResultActivity.class, intent).setup().get();
		// The wait ends when either the answer bar or the failure bar is shown, so callers check
		// which one appeared.
		AppTestSupport.waitFor(() -> result.findViewById(R.id.bottomLayout).isShown()
				|| result.findViewById(R.id.bottomToastLayout).isShown());
		return result;
	}

	public static void waitForHistory(int records) {
		// list() is null until the directory exists, so that is checked before the count.
		AppTestSupport.waitFor(() -> historyDir().list() != null && historyDir().list().length == records);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static int shownResource(Activity a, int id) {
		// Gives the resource the view's background was created from, so icons can be asserted by
		// id.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** True when each of the four directions from (x, y) meets a frame drawn in this colour. */
	static boolean framed(Bitmap shot, int colour, int x, int y) {
		// Walks right, left, down and up until a pixel of exactly this colour is found; reaching
		// an edge first in any direction means the point is not enclosed.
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
		// Maps scene coordinates into the view: x by the view width, y by the shown image height,
		// with top centring the image; for example, a 480-wide view gives sx 0.75, putting x 320
		// at 240.
		float sx = area.getWidth() / 640f, sy = GlobalApplication.imageHeight / 960f;
		int top = (area.getHeight() - GlobalApplication.imageHeight) / 2;
		Bitmap shot = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the result view into a bitmap renders the frames the next assertions look for.
		area.draw(new Canvas(shot));
		// The book gets the red frame and the QR code the yellow one.
		assertTrue(framed(shot, result.getColor(R.color.otherrecog_red_middle), (int) (BOOK_X * sx), (int) (BOOK_Y * sy) + top));
		assertTrue(framed(shot, result.getColor(R.color.otherrecog_yellow_middle), (int) (QR_X * sx), (int) (QR_Y * sy) + top));
		assertEquals(BOOK, text(result, R.id.recogName));
		// The book, as the first result, is selected: its red marker is highlighted, the yellow
		// one is not, and with two codes the third marker is hidden.
		assertEquals(R.drawable.otherrecog_type_book_0, shownResource(result, R.id.indexImageView));
		assertEquals(R.drawable.otherrecog_smallred_highlight, shownResource(result, R.id.recogResult_1));
		assertEquals(R.drawable.otherrecog_smallyellow_normal, shownResource(result, R.id.recogResult_2));
		assertEquals(View.GONE, result.findViewById(R.id.recogResult_3).getVisibility());
		// The toast counts the results: two codes give "2" followed by the resource suffix.
		assertEquals("2" + result.getString(R.string.recog_result_num), text(ShadowToast.getLatestToast().getView(), R.id.toastTextView));

		// the info panel slides in with the book's details and operations; a shop opens the web page screen
		result.findViewById(R.id.buttonInfo).performClick();
		AppTestSupport.waitFor(() -> result.findViewById(R.id.hideLayout).isShown());
		ListView list = (ListView) result.findViewById(R.id.hide_resultList);
		ListAdapter rows = list.getAdapter();
		// Three rows: the head, the summary row and one shop.
		assertEquals(3, rows.getCount());
		View head = rows.getView(0, null, list);
		// each list lays out a head of its own: a view has one parent
		assertNotSame(((ListView) result.findViewById(R.id.move_resultList)).getChildAt(0), list.getChildAt(0));
		assertTrue(text(head, R.id.recogInfoBaseTextView).startsWith("作者：周明"));
		assertEquals("简介", text(rows.getView(1, null, list), R.id.recognitionItemKey));
		View shop = rows.getView(2, null, list);
		assertEquals("示例书店", text(shop, R.id.recognitionItemName));
		shop.performClick();
		Intent web = shadowOf(result).getNextStartedActivity();
		assertEquals(RecogResultInfoWebviewActivity.class.getName(), web.getComponent().getClassName());
		// The shop link carries the book's EAN as its key parameter.
		assertEquals("http://search.example/shop?site=2&key=" + EAN, web.getStringExtra("url"));

		// Back closes the panel; a tap on the other frame shows the QR code's result
		result.onBackPressed();
		// The panel slides out asynchronously, so the test waits for the result layout before
		// tapping.
		AppTestSupport.waitFor(() -> result.findViewById(R.id.recogResultLayout).isShown());
		tapQr(area);
		assertEquals("二维码", text(result, R.id.recogName));
		// The same head view, fetched before the switch, now shows the QR text.
		assertEquals(QR, text(head, R.id.recogInfoBaseTextView));
		assertEquals(R.drawable.otherrecog_type_qr_1, shownResource(result, R.id.indexImageView));
		assertEquals(R.drawable.otherrecog_smallyellow_highlight, shownResource(result, R.id.recogResult_2));

		// the picture and the answer are kept for the history
		waitForHistory(1);
		String name = historyDir().list()[0];
		// The stored picture's name ends with the shown image height between underscores, then
		// .jpg.
		assertTrue(name.endsWith("_" + GlobalApplication.imageHeight + "_.jpg"));
		Cursor c = RecogHistoryDBHelper.getInstance(result).select();
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		// Column 1 holds the picture's file name and column 2 the answer, which contains the book
		// title.
		assertEquals(name, c.getString(1));
		assertTrue(c.getString(2).contains(BOOK));
	}

	/** A tap on the QR code's frame in the result's picture. */
	static void tapQr(View area) {
		int top = (area.getHeight() - GlobalApplication.imageHeight) / 2;
		// Uses the same mapping as checkBookAndQr: x scaled by the width, y by the image height
		// plus the top margin.
		int qrX = (int) (QR_X * area.getWidth() / 640f), qrY = (int) (QR_Y * GlobalApplication.imageHeight / 960f) + top;
		// A down and an up at one point with zero times read as a tap.
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, qrX, qrY, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, qrX, qrY, 0));
	}

	@Test
	public void shutterPictureIsRecognisedFramedKeptAndAutoSavedToGallery() throws Exception {
		// Auto-save is turned on through a home activity before the camera opens.
		Utils.setAutoSave(AppTestSupport.launchHome().get(), true);
		TakePictureActivity camera = openCamera(scene(EAN, QR));
		camera.findViewById(R.id.buttonPause).performClick();
		AppTestSupport.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		RecogResultActivity result = showResult(shadowOf(camera).getNextStartedActivity());
		checkBookAndQr(result);
		boolean inGallery = false;
		// Any insert of a JPEG into the external images table counts as the gallery save.
		for (ShadowContentResolver.InsertStatement s : shadowOf(result.getContentResolver()).getInsertStatements()) {
			inGallery |= s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
					&& "image/jpeg".equals(s.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		}
		assertTrue(inGallery);
		// the scanner is asked for that picture; the mount broadcast is the system's own
		boolean scanned = false;
		for (Intent sent : shadowOf(result.getApplication()).getBroadcastIntents()) {
			assertTrue(!Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()));
			// The scan request has to point at a Uri under the external images table.
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
					&& sent.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/");
		}
		assertTrue(scanned);
	}

	/** A gallery that takes no new pictures. */
	public static class RefusingGallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert throws, so auto-save meets a failing provider.
			throw new IllegalStateException("no room for " + uri);
		}

		/**
		 * The other operations do nothing; only insert matters to the test.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void autoSaveRefusedByTheGalleryShowsItsToastAndRecognitionGoesOn() throws Exception {
		Utils.setAutoSave(AppTestSupport.launchHome().get(), true);
		// Registers the refusing provider under the media authority for the rest of the test.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingGallery());
		TakePictureActivity camera = openCamera(scene(EAN, null));
		camera.findViewById(R.id.buttonPause).performClick();
		AppTestSupport.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		RecogResultActivity result = showResult(shadowOf(camera).getNextStartedActivity());
		assertEquals(BOOK, text(result, R.id.recogName));
		// The failed save only shows a toast; the title check above shows recognition still
		// finished.
		assertTrue(ShadowToast.showedToast("图片保存失败!"));
	}

	@Test
	public void leavingWhileTheUploadRunsKeepsTheAppAlive() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Installs a handler that records crashes; the host's handler is put back in finally so
		// later tests keep it.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			TakePictureActivity camera = openCamera(scene(EAN, null));
			camera.findViewById(R.id.buttonPause).performClick();
			AppTestSupport.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
			Robolectric.buildActivity(RecogResultActivity.class, shadowOf(camera).getNextStartedActivity()).setup()
					.pause().stop().destroy(); // before the server answers
			// Once the app's threads have finished, exactly one search reached the server and no
			// thread threw.
			AppTestSupport.waitForAppThreads();
			assertEquals(1, StubServer.requestCount("/search"));
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	@Test
	public void albumPictureIsRecognisedTheSameWay() throws Exception {
		checkBookAndQr(pickFromAlbum(openCamera(null), scene(EAN, QR)));
	}

	@Test
	public void albumPictureWithoutCodesShowsNoResult() throws Exception {
		RecogResultActivity result = pickFromAlbum(openCamera(null), scene(null, null));
		// A picture without codes shows the no-result message and keeps the answer bar hidden.
		assertEquals(result.getString(R.string.no_product_result), text(result, R.id.tostTextView));
		assertTrue(!result.findViewById(R.id.bottomLayout).isShown());
	}

	@Test
	public void moreThanFiveCodesShowTheFirstFive() throws Exception {
		// Six EAN-13 codes, each 90 high, centred every 130 pixels from y 70 to 720, so they do
		// not overlap.
		Bitmap six = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		six.eraseColor(Color.WHITE);
		String[] codes = { "9787111213826", EAN, "9787532724864", "6901234567892", "6909876543212", LONG_EAN };
		for (int i = 0; i < codes.length; i++) {
			paint(six, new EAN13Writer().encode(codes[i], BarcodeFormat.EAN_13, 560, 90), 320, 70 + 130 * i);
		}
		RecogResultActivity result = pickFromAlbum(openCamera(null), six);
		// Only five results are counted, and the fifth marker is visible.
		assertEquals("5" + result.getString(R.string.recog_result_num), text(ShadowToast.getLatestToast().getView(), R.id.toastTextView));
		assertEquals(View.VISIBLE, result.findViewById(R.id.recogResult_5).getVisibility());
		View area = result.findViewById(R.id.otherRecog_result_view);
		// The picture with six detected codes has to draw without throwing.
		area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void expandToggleFollowsTheShownResult() throws Exception {
		RecogResultActivity result = pickFromAlbum(openCamera(null), scene(LONG_EAN, QR));
		ListView list = (ListView) result.findViewById(R.id.hide_resultList);
		// The head is fetched once and kept, so the test can check that it follows the shown
		// result.
		View head = list.getAdapter().getView(0, null, list);
		View toggle = head.findViewById(R.id.recogInfoExtendImage);
		AppTestSupport.waitFor(() -> toggle.getVisibility() == View.VISIBLE); // eight lines, five shown
		// Pressed while the album is shown; after the tap moves to the QR code, the toggle has to
		// hide and a further press leaves the QR text as it was.
		toggle.performClick();
		tapQr(result.findViewById(R.id.otherRecog_result_view));
		assertEquals(QR, text(head, R.id.recogInfoBaseTextView));
		AppTestSupport.waitFor(() -> toggle.getVisibility() == View.GONE); // one line
		toggle.performClick();
		assertEquals(QR, text(head, R.id.recogInfoBaseTextView));
	}

	@Test
	public void unreadablePictureShowsItsMessageAndNoEarlierResult() throws Exception {
		RecogResultActivity first = pickFromAlbum(openCamera(null), scene(EAN, null));
		assertEquals(BOOK, text(first, R.id.recogName));
		// Starts the result screen directly with a path where no file exists.
		RecogResultActivity result = showResult(new Intent(first, RecogResultActivity.class)
				.putExtra("filePath", first.getFilesDir() + "/missing"));
		AppTestSupport.waitForAppThreads();
		assertEquals(result.getString(R.string.file_save_fail), text(result, R.id.tostTextView));
		assertTrue(!result.findViewById(R.id.bottomLayout).isShown());
		// The count stays at the first picture's single search, so the failed picture sent
		// nothing.
		assertEquals(1, StubServer.requestCount("/search"));
	}

	@Test
	public void serverAnswerThatIsNotJsonIsNoResult() {
		// decodeHttpJSON returns 1 for a body that is not JSON.
		assertEquals(1, new RecogRequest(null, null, null, "0").decodeHttpJSON("<html>busy</html>"));
	}

	@Test
	public void offlineShowsNoNetwork() throws Exception {
		TakePictureActivity camera = openCamera(null);
		// The active network is cleared before the album pick, so the result screen reports no
		// network and the server is never asked.
		shadowOf((ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RecogResultActivity result = pickFromAlbum(camera, scene(EAN, QR));
		assertEquals(result.getString(R.string.no_network), text(result, R.id.tostTextView));
		assertEquals(0, StubServer.requestCount("/search"));
	}
}
