/*
 * Drives the web page screen under Robolectric. It opens the screen with a "url" extra and feeds
 * the WebView's shadow a two-page history. It then checks that the back and forward buttons'
 * drawables follow that history, and that the return button and the back key walk back through it.
 * Only at the first page does the screen finish, with result code 1.
 */
package com.tencent.qqvision.otherRecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.tencent.qqvision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen the scanner and the photo results open with a "url" extra. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	@Test
	public void backAndForwardFollowHistoryAndBackAtFirstPageClosesWithResult1() {
		String first = "http://search.example/s?key=123", second = "http://search.example/shop?site=2&key=123";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecogResultInfoWebviewActivity.class).putExtra("url", first);
		Activity web = Robolectric.buildActivity(RecogResultInfoWebviewActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webviewshow);
		ShadowWebView engine = shadowOf(view);
		assertEquals(first, engine.getLastLoadedUrl());
		engine.pushEntryToHistory(first); // what the browser engine records for the page it shows
		assertButtons(web, R.drawable.web_before_disable, R.drawable.web_next_disable);

		// a link on the page: the engine asks the client, which loads it in this view
		engine.performSuccessfulPageLoadClientCallbacks();
		// true means the client takes the link itself and loads it into the same view, so the last
		// loaded URL becomes the second page rather than the engine following it.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, second));
		assertEquals(second, engine.getLastLoadedUrl());
		engine.pushEntryToHistory(second);
		shadowOf(Looper.getMainLooper()).idle(); // page started and finished
		// Once the page has started and finished, the screen's latest dialog must no longer be
		// showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With two entries and the second one current, only back has somewhere to go, so only it
		// gets its selector drawable.
		assertButtons(web, R.drawable.web_before_selector, R.drawable.web_next_disable);

		web.findViewById(R.id.webBack).performClick();
		assertEquals(first, view.getOriginalUrl());
		assertButtons(web, R.drawable.web_before_disable, R.drawable.web_next_selector);
		web.findViewById(R.id.webForword).performClick();
		assertEquals(second, view.getOriginalUrl());
		assertButtons(web, R.drawable.web_before_selector, R.drawable.web_next_disable);

		web.findViewById(R.id.webReturn).performClick(); // return walks back first
		assertEquals(first, view.getOriginalUrl());
		assertFalse(web.isFinishing());
		// Back key down then up at the first page: history has nothing behind it, so the screen
		// finishes and reports result code 1.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		assertEquals(1, shadowOf(web).getResultCode());
	}

	private static void assertButtons(Activity web, int back, int forward) {
		// Compares the resource id each button's background was inflated from, which is how the
		// enabled and disabled states are told apart.
		assertEquals(back, shadowOf(web.findViewById(R.id.webBack).getBackground()).getCreatedFromResId());
		assertEquals(forward, shadowOf(web.findViewById(R.id.webForword).getBackground()).getCreatedFromResId());
	}
}
