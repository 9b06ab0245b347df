/*
 * Checks the recognition history screen opened from the camera with the intent
 * chooseOption(camera, 1) gives. Two album recognitions must be listed newest first and must still
 * show their results with StubServer stopped. Clearing after confirmation must empty the grid, the
 * history folder and the database. On opening, pictures without a database record must be deleted
 * and only the 40 newest record-and-picture pairs kept. Each test starts the stub host through
 * PhotoRecogTest's setUpHost, and the server is stopped afterwards.
 */
package com.tencent.qqvision.otherRecog.history;

import static com.tencent.qqvision.otherRecog.PhotoRecogTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.R;
import com.tencent.qqvision.otherRecog.RecogResultActivity;
import com.tencent.qqvision.otherRecog.TakePictureActivity;
import com.tencent.qqvision.util.RecogHistoryDBHelper;
import com.tencent.qqvision.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import host.StubServer;

/** The photo camera's history choice. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Before
	public void setUp() throws Exception {
		setUpHost();
	}

	@After
	public void tearDown() {
		// stop() returns at once when the server is already down, as it is after the first test
		// stops it itself.
		StubServer.stop();
	}

	private static RecogHistoryActivity openHistory(TakePictureActivity camera) {
		return Robolectric.buildActivity(RecogHistoryActivity.class, chooseOption(camera, 1)).setup().get();
	}

	/** Taps a picture of the grid; returns the intent it starts. */
	private static Intent tap(RecogHistoryActivity history, int position) {
		GridView grid = (GridView) history.findViewById(R.id.gridview);
		// The adapter builds the row view itself, so the click reaches the grid's item listener as
		// a tap would. getNextStartedActivity then takes the recorded intent off the shadow's
		// queue.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return shadowOf(history).getNextStartedActivity();
	}

	private static int count(RecogHistoryActivity history) {
		return ((GridView) history.findViewById(R.id.gridview)).getAdapter().getCount();
	}

	@Test
	public void recognitionsListedNewestFirstShownOfflineAndCleared() throws Exception {
		TakePictureActivity camera = openCamera(null);
		RecogResultActivity result = pickFromAlbum(camera, scene(EAN, null));
		waitForHistory(1);
		// Back from an album result goes back to the camera
		result.onBackPressed();
		// The result screen's back only records a camera intent. The test builds that camera
		// itself and recreates its surfaces before picking again.
		camera = Robolectric.buildActivity(TakePictureActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
		AppTestSupport.createSurfaces(camera.getWindow().getDecorView());
		pickFromAlbum(camera, scene(null, QR));
		waitForHistory(2);

		// With the server stopped, a new request could not succeed, so the results checked below
		// come from what the history stored.
		StubServer.stop();
		RecogHistoryActivity history = openHistory(camera);
		assertEquals(2, count(history));
		// Position 0 is the later, QR recognition and position 1 the earlier EAN one that showed
		// BOOK: newest first.
		assertEquals("二维码", text(showResult(tap(history, 0)), R.id.recogName));
		assertEquals(BOOK, text(showResult(tap(history, 1)), R.id.recogName));

		history.findViewById(R.id.historyClearButton).performClick();
		// Clearing goes through the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The grid empties only after a while, so the test polls for a count of 0 before checking
		// the empty view, the button, the folder and the table.
		AppTestSupport.waitFor(() -> count(history) == 0);
		assertEquals(View.VISIBLE, history.findViewById(R.id.noHistoryView).getVisibility());
		assertFalse(history.findViewById(R.id.historyClearButton).isEnabled());
		assertEquals(0, historyDir().list().length);
		assertEquals(0, RecogHistoryDBHelper.getInstance(history).select().getCount());
	}

	@Test
	public void onlyNewest40KeptAndFilesWithoutRecordDropped() throws Exception {
		TakePictureActivity camera = openCamera(null);
		Bitmap picture = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
		String dir = historyDir().getPath();
		RecogHistoryDBHelper db = RecogHistoryDBHelper.getInstance(camera);
		// recognitions kept as the result screen keeps them: a record and its picture
		for (int i = 0; i < 2; i++) {
			// 1000 + i + "_24_.jpg" adds the ints first and then concatenates, so i = 0 gives
			// "1000_24_.jpg"; the numbers give the order newest last.
			db.insert(1000 + i + "_24_.jpg", "{\"ret\":1}");
			Utils.savePicture(0, dir, picture, 1000 + i + "_24_.jpg");
		}
		// A picture with no matching record, which opening the history must delete.
		Utils.savePicture(0, dir, picture, "1005_24_.jpg");
		RecogHistoryActivity history = openHistory(camera);
		assertEquals(2, count(history));
		assertFalse(new File(dir, "1005_24_.jpg").exists());
		history.finish();

		// Records 1002 to 1041 bring the total to 42, two more than the 40 kept.
		for (int i = 2; i < 42; i++) {
			db.insert(1000 + i + "_24_.jpg", "{\"ret\":1}");
			Utils.savePicture(0, dir, picture, 1000 + i + "_24_.jpg");
		}
		history = openHistory(camera);
		assertEquals(40, count(history));
		assertEquals(40, historyDir().list().length);
		assertEquals(40, db.select().getCount());
		// The two oldest, 1000 and 1001, lose their files and records. Position 0 is the newest,
		// 1041, and position 39 is the oldest kept, 1002.
		assertFalse(new File(dir, "1001_24_.jpg").exists());
		assertTrue(tap(history, 0).getStringExtra("filePath").endsWith("/1041_24_.jpg"));
		assertTrue(tap(history, 39).getStringExtra("filePath").endsWith("/1002_24_.jpg"));
	}
}
