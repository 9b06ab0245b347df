/*
 * Exercises the scan button end to end. Each test uses ZXing to draw a QR or EAN-13 code into a
 * white camera scene, opens the scanner from a freshly launched home screen and waits for the
 * result panel. It then checks what the panel shows, which screen a tap starts and what StubServer
 * received. setUp resets process state and starts the server, and tearDown stops it.
 */
package com.tencent.qqvision.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.otherRecog.RecogResultInfoActivity;
import com.tencent.qqvision.otherRecog.RecogResultInfoWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowCameraDevice;
import host.StubServer;

/** Home's scan button, a code in the camera's scene decoded, shown and looked up. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

	/**
	 * Set by scan; the view, text and tapPanel helpers all read from it, so they must only run
	 * after scan.
	 */
	private Activity scanner;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startWithServer();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** A 320x470 (the screen's size) white scene with the code drawn at the scan frame. */
	private static Bitmap scene(BitMatrix code) {
		Bitmap scene = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.WHITE);
		// The code is centred horizontally with its middle at y=150. A 160x160 QR code lands at
		// left 80, top 70; a 226x90 EAN-13 lands at left 47, top 105.
		int left = (320 - code.getWidth()) / 2, top = 150 - code.getHeight() / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Only dark modules are painted, since the scene was already erased to white.
					scene.setPixel(left + x, top + y, Color.BLACK);
				}
			}
		}
		return scene;
	}

	private static Bitmap qr(String text) throws Exception {
		return scene(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160));
	}

	private static Bitmap ean13(String code) {
		return scene(new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 226, 90));
	}

	private void scan(Bitmap scene) {
		scanner = AppTestSupport.openCamera(AppTestSupport.launchHome().get(), R.id.scanButton, scene);
		// Returns only once the result panel is visible, that is after a code has been decoded and
		// shown.
		waitForPanel(View.VISIBLE);
	}

	private void waitForPanel(final int visibility) {
		// Polls through waitFor, which also advances one frame per pass while the choreographer is
		// paused, and gives up after its 20-second limit.
		AppTestSupport.waitFor(() -> view(R.id.infoRelativeLayout).getVisibility() == visibility);
	}

	private View view(int id) {
		return scanner.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps the panel; the screen it opens, by its intent. */
	private Intent tapPanel() {
		view(R.id.barcodeResultLayout).performClick();
		// getNextStartedActivity also removes the intent from Robolectric's queue, so a later
		// tap's intent is not confused with this one.
		Intent intent = shadowOf(scanner).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** The shown texts of a list row, joined by spaces. */
	private static String row(ListView list, int index) {
		StringBuilder texts = new StringBuilder();
		// The key, name and value cells are read in that order. Hidden or empty cells are skipped,
		// so a row without a heading yields only its name and value.
		for (int id : new int[] { R.id.recognitionItemKey, R.id.recognitionItemName, R.id.recognitionItemValue }) {
			TextView text = (TextView) list.getChildAt(index).findViewById(id);
			if (text.getVisibility() == View.VISIBLE && text.length() > 0) {
				texts.append(texts.length() > 0 ? " " : "").append(text.getText());
			}
		}
		return texts.toString();
	}

	/** Waits for the statistics upload of one use of a link with this key. */
	private static void awaitUseCount(final int key) {
		AppTestSupport.waitFor(() -> {
			for (StubServer.Upload upload : StubServer.uploads()) {
				// Polled rather than asserted once, because the upload is sent off the main thread
				// and may arrive after the click.
				if (upload.command == 4099 && upload.json.optInt("Key") == key && upload.json.optInt("Value") == 1) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void qrLinkIsUnderlinedOpensTheWebPageAndClosingResumesScanning() throws Exception {
		String url = "http://search.example/s?key=qr";
		scan(qr(url));
		ImageView picture = (ImageView) view(R.id.barcodecode_result_view);
		assertEquals(View.VISIBLE, picture.getVisibility());
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// The panel shows the very bitmap held in GlobalApplication.barcodeImage, not a copy.
		assertSame(GlobalApplication.barcodeImage, shown);
		assertTrue(shown.getHeight() > shown.getWidth()); // the frame turned upright
		assertEquals(View.GONE, view(R.id.im_barcode_tip).getVisibility());
		assertEquals("二维码", text(R.id.tagTextView));
		assertEquals(url, text(R.id.nameTextView));
		Spanned name = (Spanned) ((TextView) view(R.id.nameTextView)).getText();
		assertEquals(1, name.getSpans(0, name.length(), UnderlineSpan.class).length);
		assertEquals(0, StubServer.requestCount("/barcode")); // a QR code is not looked up

		Intent web = tapPanel();
		assertEquals(RecogResultInfoWebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));

		// Closing hides the panel and brings back the tip, and the camera keeps decoding, so a new
		// scene brings the panel back with the new text.
		view(R.id.buttonClose).performClick();
		assertEquals(View.INVISIBLE, view(R.id.infoRelativeLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.im_barcode_tip).getVisibility());
		ShadowCameraDevice.setScene(qr("second code"));
		waitForPanel(View.VISIBLE);
		assertEquals("second code", text(R.id.nameTextView));
	}

	@Test
	public void bookInTheCatalogueShowsNameCoverAndDetailsThenTheInfoScreen() {
		// A 13-digit code the stub catalogue knows; name, code, details and cover all come from
		// the lookup.
		scan(ean13("9787111213826"));
		assertEquals("程序设计实践札记", text(R.id.nameTextView));
		assertEquals("9787111213826", text(R.id.tagTextView));
		assertTrue(text(R.id.baseTextView).startsWith("作者：林远\n出版社：示例工业出版社\n"));
		Bitmap cover = ((BitmapDrawable) ((ImageView) view(R.id.coverImageView)).getDrawable()).getBitmap();
		assertEquals(View.VISIBLE, view(R.id.coverImageView).getVisibility());
		assertEquals(60, cover.getWidth()); // stubs/data/covers/book1.png
		assertEquals(80, cover.getHeight());
		// The index badge is checked through the resource id Robolectric records for the drawable
		// it was created from.
		assertEquals(R.drawable.otherrecog_type_barcode_0, shadowOf(view(R.id.barcodeIndexView).getBackground()).getCreatedFromResId());

		Intent info = tapPanel();
		assertEquals(RecogResultInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("barcode", info.getStringExtra("type"));
		// Robolectric only records started activities, so the info screen is built by hand from
		// the captured intent.
		Activity screen = Robolectric.buildActivity(RecogResultInfoActivity.class, info).setup().get();
		assertEquals("程序设计实践札记", ((TextView) screen.findViewById(R.id.recogInfoTagTextView)).getText().toString());
		assertEquals("作者：林远\n出版社：示例工业出版社\n出版日期：2008-01\n定价：45.00元",
				((TextView) screen.findViewById(R.id.recogInfoBaseTextView)).getText().toString());
		final ListView list = (ListView) screen.findViewById(R.id.recogInfoResultList);
		AppTestSupport.waitFor(() -> list.getChildCount() == 5); // the head and four operations
		assertEquals("简介 本书以一个个小程序为线索，讲述编写、调试和整理代码时的实用做法，适合初学者阅读。", row(list, 1));
		assertEquals("购物 示例书店 http://search.example/shop?site=2&key=9787111213826", row(list, 2));
		assertEquals("示例商城 http://search.example/shop?site=3&key=9787111213826", row(list, 3)); // one 购物 heading
		assertEquals("书评 读者评论 http://search.example/review?key=9787111213826", row(list, 4));

		// Row 2 is the first shopping row. Clicking it opens that row's link in the web screen and
		// sends a statistics upload.
		list.getChildAt(2).performClick();
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecogResultInfoWebviewActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("http://search.example/shop?site=2&key=9787111213826", shop.getStringExtra("url"));
		awaitUseCount(23); // op_site 2 of a barcode result (3)
	}

	@Test
	public void codeNotInTheCatalogueOffersTheSearchPage() {
		// A 12-digit code the catalogue lacks.
		scan(ean13("690000000000"));
		String code = text(R.id.tagTextView);
		// The decoded text has 13 digits, the check digit included.
		assertEquals(13, code.length());
		// The not-found message appears only after the lookup answers, so it is waited for instead
		// of asserted at once.
		AppTestSupport.waitFor(() -> text(R.id.baseTextView).equals("未找到该商品，点击搜索更多信息"));
		Intent search = tapPanel();
		assertEquals(RecogResultInfoWebviewActivity.class.getName(), search.getComponent().getClassName());
		// The search link is the fixed search address with the full 13-digit code appended.
		assertEquals("http://search.example/s?key=" + code, search.getStringExtra("url"));
		awaitUseCount(13); // the search site's code 1
	}

	@Test
	public void offlineOrUnreachableServerShowsItsMessageAndTheRowOpensNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored later; a null active network makes
		// the app see no connection.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		scan(ean13("9787111213826"));
		AppTestSupport.waitFor(() -> text(R.id.nameTextView).equals("网络不可用，请检查网络连接"));
		// While the error message fills the name line, the detail line stays hidden.
		assertEquals(View.INVISIBLE, view(R.id.baseTextView).getVisibility());
		view(R.id.barcodeResultLayout).performClick();
		// After a failed lookup the panel has no target, so a click starts nothing.
		assertNull(shadowOf(scanner).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is back but the server is stopped, so the retry fails to connect, no
		// /barcode request is recorded and the timeout message shows.
		StubServer.stop();
		view(R.id.buttonClose).performClick(); // scans the same code again
		AppTestSupport.waitFor(() -> text(R.id.nameTextView).equals("网络连接超时，请稍后再试"));
		assertEquals(0, StubServer.requestCount("/barcode"));

		// A QR link scanned after the failure can be tapped again, with a finger's touch events.
		String url = "http://search.example/second";
		ShadowCameraDevice.setScene(qr(url));
		// Closing again resumes scanning, now of the QR scene.
		view(R.id.buttonClose).performClick();
		AppTestSupport.waitFor(() -> text(R.id.nameTextView).equals(url));
		View row = view(R.id.barcodeResultLayout);
		// A down and an up at the same point 10 ms apart form a tap through the view's own touch
		// handling. The click may be posted rather than run at once, so the started activity is
		// polled with peek, which leaves it queued for getNextStartedActivity.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		AppTestSupport.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent web = shadowOf(scanner).getNextStartedActivity();
		assertEquals(RecogResultInfoWebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
	}
}
