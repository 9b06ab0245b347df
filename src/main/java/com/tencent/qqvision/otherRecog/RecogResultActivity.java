/*
 * Shows the outcome of a picture recognition. For a fresh capture it displays the photo under a
 * scanning animation while a worker thread may save the photo to the gallery and then uploads a
 * second JPEG for recognition; for a history entry it decodes the stored JSON instead. Every
 * outcome reaches the UI as a Message on the Handler made in onCreate, and handleMessage stops the
 * animation and then shows either the results or an error bar. Results are read by index from the
 * shared CameraManager, and the chosen one fills a detail header and an operation list.
 * recogItemClick slides that detail panel up or down, with isDetailShown tracking which state is
 * current.
 */
package com.tencent.qqvision.otherRecog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraManager;
import com.tencent.qqvision.http.RecogObject;
import com.tencent.qqvision.http.RecogRequest;
import org.apache.commons.io.FileUtils;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.RecogHistoryDBHelper;
import com.tencent.qqvision.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity is both the click listener of its own buttons and the callback of its own Handler,
 * so worker-thread results and taps meet on the UI thread.
 */
public class RecogResultActivity extends Activity implements View.OnClickListener,
		Handler.Callback {
	private static final String TAG = RecogResultActivity.class
			.getSimpleName();

	private RecogAreaView recogAreaView = null;
	private ImageView indexImageView = null;
	/**
	 * Indexed by result position, so each small button keeps its own colour; both arrays and
	 * recogResultList hold five entries, which bounds the usable result index.
	 */
	private static final int[] smallIconHighLight = {
			R.drawable.otherrecog_smallred_highlight,
			R.drawable.otherrecog_smallyellow_highlight,
			R.drawable.otherrecog_smallgreen_highlight,
			R.drawable.otherrecog_smallblue_highlight,
			R.drawable.otherrecog_smallpurple_highlight };
	private static final int[] smallIconNormal = {
			R.drawable.otherrecog_smallred_normal,
			R.drawable.otherrecog_smallyellow_normal,
			R.drawable.otherrecog_smallgreen_normal,
			R.drawable.otherrecog_smallblue_normal,
			R.drawable.otherrecog_smallpurple_normal };

	/**
	 * Decoded photo shown behind the results; the upload thread reads it to save a history picture
	 * and onDestroy recycles it, both inside synchronized blocks on the activity.
	 */
	private Bitmap backgroundBitmap = null;
	/**
	 * The five small result buttons looked up in onCreate; entry i stands for the i-th recognition
	 * result.
	 */
	private ArrayList<ImageButton> recogResultList = new ArrayList<ImageButton>();

	private RelativeLayout bottomLayout = null;
	private RelativeLayout recogResultLayout = null;
	private RelativeLayout recogItemLayout = null;
	private RelativeLayout moveLayout = null;
	private RelativeLayout hideLayout = null;
	private ImageButton buttonInfo = null;
	private TextView recogNameTextView = null;
	private ImageView recogImageView = null;

	/**
	 * Scratch layout params; onCreate and the slide end handler each build a fresh instance before
	 * handing it to a view.
	 */
	private RelativeLayout.LayoutParams params = null;

	private ListView moveResultListView = null;
	private ListView hideResultListView = null;
	/**
	 * head sits in the hidden list, moveHead in the sliding list; recogItemClick copies head's
	 * content into moveHead.
	 */
	private View head = null;
	private View moveHead = null;

	private ImageView recogInfoCoverImageView = null;
	private TextView recogInfoBaseTextView = null;
	private ImageView recogInfoExtendImage = null;

	private RelativeLayout bottomToastLayout = null;
	private ImageButton tostCloseButton = null;
	private TextView tostTextView = null;

	private ListViewAdapter adapter = null;
	/**
	 * Rows of the operation list; replaced by the selected result's operations in showRecogResult.
	 */
	private ArrayList<HashMap<String, String>> operations = new ArrayList<HashMap<String, String>>();

	private ImageView scanMoveBarView = null;
	private RelativeLayout scanBottomLayout = null;

	private TranslateAnimation animationLayoutGoDown = null;
	private TranslateAnimation animationLayoutGoRight = null;
	private TranslateAnimation animationLayoutGoLeft = null;
	private TranslateAnimation animationButtonGoRight = null;
	private TranslateAnimation animationButtonGoLeft = null;

	private RelativeLayout bottomBarLayout = null;
	private Button leftButton = null;
	/**
	 * Width in pixels used as the travel limit of the bottom bar's back-and-forth animation.
	 */
	private int moveBarWidth;

	/**
	 * True from startScanAnim until stopScanAnim; onBackPressed does nothing while it is set.
	 */
	private boolean isScanStarted = false;
	/**
	 * Makes the bottom bar animation start on the first repeat of the scan line only.
	 */
	private boolean isScanRepeated = false;

	private Handler handler = null;

	/**
	 * Base path of the capture; a fresh capture appends ".jpg" for display and "_1.jpg" for
	 * upload, while a history entry uses it unchanged.
	 */
	private String filePath = null;
	private String historyJson = null;
	private String type = null;

	/**
	 * Full detail text, kept so the expand toggle can set it again after changing the line limit.
	 */
	private String recogInfoBaseText = null;

	private boolean isExtended = false;
	/**
	 * True while the detail panel is up; recogItemClick flips it before its slide animations
	 * start.
	 */
	private Boolean isDetailShown = false;
	/**
	 * Starts true so the first onStart after creation skips the upload check.
	 */
	private boolean isGoOtherView = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takepicture_recogresult);
		// Created on the UI thread, so messages sent from the worker thread are handled there.
		handler = new Handler(this);

		scanMoveBarView = (ImageView) findViewById(R.id.scanMoveBarView);
		scanBottomLayout = (RelativeLayout) findViewById(R.id.scanBottomLayout);
		bottomBarLayout = (RelativeLayout) findViewById(R.id.scanBottomRight);
		leftButton = (Button) findViewById(R.id.scanBottomLeft);
		recogImageView = (ImageView) findViewById(R.id.recog_imageview);
		buttonInfo = (ImageButton) findViewById(R.id.buttonInfo);
		buttonInfo.setOnClickListener(this);

		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");
		historyJson = getIntent().getStringExtra("historyJson");
		type = intent.getStringExtra("type");
		// No file path means nothing to show; otherwise a missing historyJson marks a fresh
		// capture and a present one a history entry.
		if (filePath != null) {
			if (historyJson == null) {
				startScanAnim();
				backgroundBitmap = BitmapFactory.decodeFile(filePath + ".jpg");
				recogImageView.setImageBitmap(backgroundBitmap);
				// The worker thread runs the optional gallery save first and then the blocking
				// upload, keeping file and network work off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Pictures whose type is "album" are not saved again.
						if (type == null || !type.equals("album")) {
							checkAutoSave(backgroundBitmap);
						}
						uploadPicture(filePath + "_1" + ".jpg");
					}
				}).start();
			} else {
				backgroundBitmap = BitmapFactory.decodeFile(filePath);
				recogImageView.setImageBitmap(backgroundBitmap);
				// showHistoryRecog only queues a message; it is handled after onCreate returns, so
				// the views looked up further down are set by then.
				showHistoryRecog(historyJson);
			}
		} else {
			// finish only schedules the close, so the lookups below still run.
			finish();
		}

		bottomToastLayout = (RelativeLayout) findViewById(R.id.bottomToastLayout);
		tostTextView = (TextView) findViewById(R.id.tostTextView);
		tostCloseButton = (ImageButton) findViewById(R.id.tostCloseButton);
		tostCloseButton.setOnClickListener(this);

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		bottomLayout.setOnClickListener(this);
		recogResultLayout = (RelativeLayout) findViewById(R.id.recogResultLayout);
		recogItemLayout = (RelativeLayout) findViewById(R.id.recogItemLayout);
		moveLayout = (RelativeLayout) findViewById(R.id.moveLayout);
		// moveLayout fills the screen but starts just below its bottom edge; with displayHeight
		// 800 and statusBarHeight 38 its top margin is 763.
		params = new RelativeLayout.LayoutParams(0, 0);
		params.height = GlobalApplication.displayHeight;
		params.width = GlobalApplication.displayWidth;
		params.setMargins(
				0,
				GlobalApplication.displayHeight
						- GlobalApplication.statusBarHeight + 1, 0, 0);
		moveLayout.setLayoutParams(params);
		hideLayout = (RelativeLayout) findViewById(R.id.hideLayout);
		recogNameTextView = (TextView) findViewById(R.id.recogName);
		moveResultListView = (ListView) findViewById(R.id.move_resultList);
		hideResultListView = (ListView) findViewById(R.id.hide_resultList);
		head = ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.takepicture_recogresult_head, null, false);
		recogInfoCoverImageView = (ImageView) head
				.findViewById(R.id.recogInfoCoverImageView);
		recogInfoBaseTextView = (TextView) head
				.findViewById(R.id.recogInfoBaseTextView);
		recogInfoExtendImage = (ImageView) head
				.findViewById(R.id.recogInfoExtendImage);
		recogInfoExtendImage.setOnClickListener(this);
		moveHead = ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.takepicture_recogresult_head, null, false);

		// Starts over the empty operations list; showRecogResult sets a new adapter for each
		// selected result.
		adapter = new ListViewAdapter(this, operations, false, 4);

		// A view has one parent, so the sliding list gets a head of its own; recogItemClick copies
		// the hidden list's head into it before each slide.
		moveResultListView.addHeaderView(moveHead);
		hideResultListView.addHeaderView(head);

		moveResultListView.setAdapter(adapter);
		hideResultListView.setAdapter(adapter);

		recogAreaView = (RecogAreaView) findViewById(R.id.otherRecog_result_view);
		indexImageView = (ImageView) findViewById(R.id.indexImageView);

		// Relies on the five recogResult ids being consecutive in R, so adding 1 reaches the next
		// button.
		int id = R.id.recogResult_1;
		for (int i = 0; i < 5; i++) {
			recogResultList.add((ImageButton) findViewById(id));
			id++;
		}

	}

	@Override
	protected void onStart() {
		// 当跳转到其他界面后，再切换到该应用，则不上传拍照页面没上传的数据。
		if (!isGoOtherView) {
			Utils.checkUploadOtherRecog(this);
		}
		// Cleared so the next return to this screen runs the upload check, unless
		// setGoOtherView(true) is called before leaving.
		isGoOtherView = false;
		super.onStart();
	}

	/**
	 * 是否跳转到其他界面
	 */
	public void setGoOtherView(boolean value) {
		// A caller sets this to true before opening another screen so that the following onStart
		// skips the upload check.
		isGoOtherView = value;

	}

	/**
	 * The scan line sweeps down and repeats without end; after its first sweep the bottom bar and
	 * the left button each bounce back and forth by chaining two animations whose end listeners
	 * start each other.
	 */
	private void startScanAnim() {
		isScanStarted = true;
		scanMoveBarView.setVisibility(View.VISIBLE);

		moveBarWidth = 180;
		// Moves from 140 px above the view to just above the bottom; with height 800 and status
		// bar 38 the end point is 747, covered in 3 seconds.
		animationLayoutGoDown = new TranslateAnimation(0.0f, 0.0f, -140,
				GlobalApplication.displayHeight
						- GlobalApplication.statusBarHeight - 15);
		animationLayoutGoDown.setDuration(3000);
		animationLayoutGoDown.setRepeatCount(Animation.INFINITE);

		// The bar travels from -1 to displayWidth - moveBarWidth - 1; on a 480 px wide screen that
		// is -1 to 299, and GoLeft runs the same path back.
		animationLayoutGoRight = new TranslateAnimation(-1,
				GlobalApplication.displayWidth - moveBarWidth - 1, 0.0f, 0.0f);
		animationLayoutGoRight.setDuration(2000);
		animationLayoutGoLeft = new TranslateAnimation(
				GlobalApplication.displayWidth - moveBarWidth - 1, -1, 0.0f,
				0.0f);
		animationLayoutGoLeft.setDuration(2000);

		// The button slides from a full screen width to the left up to -moveBarWidth, for example
		// from -480 to -180, and GoLeft reverses it.
		animationButtonGoRight = new TranslateAnimation(
				-GlobalApplication.displayWidth, -moveBarWidth, 0.0f, 0.0f);
		animationButtonGoRight.setDuration(2000);
		animationButtonGoLeft = new TranslateAnimation(-moveBarWidth,
				-GlobalApplication.displayWidth, 0.0f, 0.0f);
		animationButtonGoLeft.setDuration(2000);

		// setAnimation only attaches the animation; it runs when the view is next drawn.
		scanMoveBarView.setAnimation(animationLayoutGoDown);
		findViewById(R.id.otherRecog_blackback).setVisibility(View.VISIBLE);
		animationLayoutGoDown
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// The first repeat comes after one full 3-second sweep, so the bottom bar
						// appears with a delay and is set up once.
						if (isScanRepeated == false) {
							isScanRepeated = true;
							scanBottomLayout.setVisibility(View.VISIBLE);
							bottomBarLayout
									.setAnimation(animationLayoutGoRight);
							leftButton.setAnimation(animationButtonGoRight);
						}

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});

		animationLayoutGoRight
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Each end starts the opposite direction, so the two animations loop until
						// stopScanAnim clears them.
						bottomBarLayout.setAnimation(animationLayoutGoLeft);
						animationLayoutGoLeft.start();
					}
				});

		animationLayoutGoLeft
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bottomBarLayout.setAnimation(animationLayoutGoRight);
						animationLayoutGoRight.start();
					}
				});

		animationButtonGoRight
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Same ping-pong chain as the bottom bar, applied to the left button.
						leftButton.setAnimation(animationButtonGoLeft);
						animationButtonGoLeft.start();
					}
				});

		animationButtonGoLeft
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						leftButton.setAnimation(animationButtonGoRight);
						animationButtonGoRight.start();
					}
				});
	}

	/**
	 * Clearing the animations is what ends the chained loops, since each loop only restarts from
	 * an end listener.
	 */
	private void stopScanAnim() {
		isScanStarted = false;
		scanBottomLayout.setVisibility(View.GONE);
		scanMoveBarView.setVisibility(View.GONE);
		findViewById(R.id.otherRecog_blackback).setVisibility(View.GONE);
		bottomBarLayout.clearAnimation();
		leftButton.clearAnimation();
		scanMoveBarView.clearAnimation();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The decoded bitmap can be large. It is recycled here and nulled so it cannot be drawn
		// after the activity is gone; the upload thread saves it under the same lock.
		synchronized (this) {
			if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored during the scan; with the panel up it closes the panel instead of
		// leaving.
		if (!isScanStarted) {
			if (isDetailShown) {
				recogItemClick();
				return;
			} else {
				// For album pictures the camera screen is opened before this one closes.
				if (type != null && type.equals("album")) {
					Intent intent = new Intent(this, TakePictureActivity.class);
					startActivity(intent);
				}
				finish();
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The error bar's close button leaves through onBackPressed; the scan has stopped by then
		// because handleMessage stops it before showing the bar.
		case R.id.tostCloseButton:
			onBackPressed();
			break;
		case R.id.bottomLayout:
		case R.id.buttonInfo:
			recogItemClick();
			break;
		case R.id.recogInfoExtendImage:
			// Expanded shows up to 100 lines, collapsed 5, the same limit LineCountCheckTask uses
			// to decide whether the toggle is shown.
			if (!isExtended) {
				recogInfoBaseTextView.setMaxLines(100);
				recogInfoBaseTextView.setText(recogInfoBaseText);

				recogInfoExtendImage
						.setBackgroundResource(R.drawable.im_recog_info_collapse);
				isExtended = true;
			} else {
				recogInfoBaseTextView.setMaxLines(5);
				recogInfoBaseTextView.setText(recogInfoBaseText);

				recogInfoExtendImage
						.setBackgroundResource(R.drawable.im_recog_info_extend);
				isExtended = false;

			}
			break;
		}
	}

	/**
	 * Toggles the detail panel: the bottom bar slides to the top or back down while moveLayout
	 * slides in or out beside it, and once the slide ends the new positions are fixed with layout
	 * params and hideLayout takes over the settled panel.
	 */
	private void recogItemClick() {
		((ImageView) moveHead.findViewById(R.id.recogInfoCoverImageView))
				.setImageDrawable(recogInfoCoverImageView.getDrawable());
		TextView moveBaseTextView = (TextView) moveHead
				.findViewById(R.id.recogInfoBaseTextView);
		moveBaseTextView.setMaxLines(recogInfoBaseTextView.getMaxLines());
		moveBaseTextView.setText(recogInfoBaseTextView.getText());
		View moveExtendImage = moveHead.findViewById(R.id.recogInfoExtendImage);
		moveExtendImage.setVisibility(recogInfoExtendImage.getVisibility());
		moveExtendImage.setBackgroundResource(isExtended ? R.drawable.im_recog_info_collapse
				: R.drawable.im_recog_info_extend);
		// hideLayout stays hidden during the slide so only the moving copy is seen.
		hideLayout.setVisibility(View.INVISIBLE);
		TranslateAnimation itemAnimationTranslate;
		TranslateAnimation moveAnimationTranslate;
		// Distance between the bottom bar's resting place and the top; for height 800, status bar
		// 38 and bar height 100 it is 662.
		int moveDistance = GlobalApplication.displayHeight
				- GlobalApplication.statusBarHeight
				- GlobalApplication.bottomLayoutHeight;

		if (isDetailShown) {
			isDetailShown = false;
			recogAreaView.setCanSwitch(true); // 让RecogAreaView可以切换
			buttonInfo.setBackgroundResource(R.drawable.other_recog_up);
			// Closing: the bar moves back down 662 px and moveLayout runs from 663 px up back to
			// its place below the screen.
			itemAnimationTranslate = new TranslateAnimation(0, 0, 0,
					moveDistance);
			moveAnimationTranslate = new TranslateAnimation(0, 0,
					-moveDistance - 1, 0);
		} else {
			isDetailShown = true;
			recogAreaView.setCanSwitch(false); // 让RecogAreaView不可以切换
			buttonInfo.setBackgroundResource(R.drawable.other_recog_down);
			// Opening: the bar rises 662 px to the top, and moveLayout rises 663 px from its top
			// margin of 763 to 100, right under the bar.
			itemAnimationTranslate = new TranslateAnimation(0, 0, 0,
					-moveDistance);
			moveAnimationTranslate = new TranslateAnimation(0, 0, 0,
					-moveDistance - 1);
		}
		moveAnimationTranslate.setDuration(400);
		itemAnimationTranslate.setDuration(400);
		// Both slides start together and last 400 ms, so the bar and the panel move as one.
		bottomLayout.startAnimation(itemAnimationTranslate);
		moveLayout.startAnimation(moveAnimationTranslate);
		itemAnimationTranslate
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Animations move only the drawing, so the end handler sets real margins
						// and then clears the animation to avoid a jump back.
						params = new RelativeLayout.LayoutParams(0, 0);
						params.height = GlobalApplication.bottomLayoutHeight;
						params.width = GlobalApplication.displayWidth;
						// isDetailShown has already been flipped at this point, so false means
						// the panel is closing and the bar returns to the bottom.
						if (isDetailShown == false) {
							recogResultLayout.setVisibility(View.VISIBLE);
							params.setMargins(
									0,
									GlobalApplication.displayHeight
											- GlobalApplication.statusBarHeight
											- GlobalApplication.bottomLayoutHeight,
									0, 0);
						} else {

							recogResultLayout.setVisibility(View.INVISIBLE);
							bottomLayout
									.setBackgroundColor(Color.WHITE);
							params.setMargins(0, 0, 0, 0);
						}

						bottomLayout.setLayoutParams(params);
						bottomLayout.clearAnimation();

						params = new RelativeLayout.LayoutParams(0, 0);
						params.height = GlobalApplication.displayHeight
								- GlobalApplication.statusBarHeight;
						params.width = GlobalApplication.displayWidth;
						// hideLayout is placed at top margin bottomLayoutHeight, where moveLayout
						// ended; moveLayout has no fill-after, so it returns below the screen.
						if (isDetailShown) {
							params.setMargins(0,
									GlobalApplication.bottomLayoutHeight, 0, 0);
							hideLayout.setLayoutParams(params);
							hideLayout.setVisibility(View.VISIBLE);
						}

					}
				});
	}

	/**
	 * With a single result there is nothing to choose, so the detail panel opens straight away.
	 */
	public void showRecogChooseBubble(int position) {
		if (CameraManager.getCameraManager().getRecogResult().size() == 1) {
			recogItemClick();
		}
		showRecogResult(position);
	}

	public void showResult(int num) {
		// The small buttons appear only when there are several results; every index used must be
		// below 5.
		if (CameraManager.getCameraManager().getRecogResult().size() > 1) {
			for (int i = 0; i < CameraManager.getCameraManager()
					.getRecogResult().size(); i++) {
				recogResultList.get(i).setVisibility(View.VISIBLE);
				if (i == num) {
					Log.d("position", "position: " + i);
					recogResultList.get(i).setBackgroundResource(
							smallIconHighLight[i]);
				} else {
					recogResultList.get(i).setBackgroundResource(
							smallIconNormal[i]);
				}
			}
		}
		// 每种类型有一组连续的序号图标，按位置偏移取用
		if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("book")) {
			// Types not listed leave the previous icon; poster uses the movie set and brand the
			// logo set.
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_book_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("music")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_music_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("movie")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_movie_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("logo")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_logo_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("poster")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_movie_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("banknote")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_money_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("1dcode")) {
			indexImageView
					.setBackgroundResource((R.drawable.otherrecog_type_barcode_0 + num));
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("2dcode")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_qr_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("face")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_face_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("ticket")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_ticket_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("coupon")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_quan_0
					+ num);
		} else if (CameraManager.getCameraManager().getRecogResult().get(num)
				.getType().equals("brand")) {
			indexImageView.setBackgroundResource(R.drawable.otherrecog_type_logo_0
					+ num);
		}
	}

	public void showHistoryRecog(String json) {
		// A request without image data and with "0" as its last argument only serves to decode the
		// stored JSON into results.
		CameraManager.getCameraManager().setRecogRequest(
				new RecogRequest(null, null, null, "0"));
		CameraManager.getCameraManager().getRecogRequest().decodeHttpJSON(json);
		// Takes the same success path as a live recognition.
		getHandler().sendEmptyMessage(GlobalData.MESSAGE_SUCCESS);
	}

	/**
	 * Runs on the worker thread: builds a request from the JPEG at filePath, runs it, and reports
	 * the outcome as a Handler message; on success it also stores a history entry.
	 */
	public void uploadPicture(String filePath) {
		int ret = 0;
		int errorCode = 0;

		// 判断网络是否连接成功
		if (Utils.isNetworkConnected(this)) {
			// When configNetworker returns exactly two entries they go into the request; otherwise
			// null and "0" are used.
			ArrayList<String> result = GlobalApplication
					.configNetworker(RecogResultActivity.this);
			AndroidHttpClient client = AndroidHttpClient.newInstance(null);
			if (CameraManager.getCameraManager() == null) {
				getHandler().sendEmptyMessage(GlobalData.MESSAGE_FAILED);
			}
			try {
				if (result.size() == 2) {
					CameraManager.getCameraManager().setRecogRequest(
							new RecogRequest(FileUtils
									.readFileToByteArray(new File(filePath)),
									null, result.get(0), result.get(1)));
				} else {
					CameraManager.getCameraManager().setRecogRequest(
							new RecogRequest(FileUtils
									.readFileToByteArray(new File(filePath)),
									null, null, "0"));
				}
			} catch (IOException e) {
				// A file that cannot be read ends the upload with a save-failure message; the
				// client is closed first.
				getHandler().sendEmptyMessage(GlobalData.MESSAGE_SAVE_FILE_FAILED);
				if (client != null) {
					client.close();
				}
				return;
			}
			if (client != null) {
				// executeRequest blocks until the server answers; its return value and error code
				// choose the message below.
				ret = CameraManager.getCameraManager().getRecogRequest()
						.executeRequest(client);
				errorCode = CameraManager.getCameraManager().getRecogRequest()
						.getErrorCode();
				client.close();
			} else {
				getHandler().sendEmptyMessage(GlobalData.MESSAGE_FAILED);
			}

			Log.d("ret", "ret: " + ret);

			// 根据返回的错误码发送事件
			if (ret == 0) {
				// Success is sent before the history save, so the results appear without waiting
				// for the disk.
				getHandler().sendEmptyMessage(GlobalData.MESSAGE_SUCCESS);

				// 保存识别历史记录
				if (!Utils.sdcardIsMounted()) {
					getHandler().sendEmptyMessage(GlobalData.SDCARD_HISTORY_NOT_MOUNTED);
				} else if (!Utils.isAvailableSpace(10)) {
					getHandler().sendEmptyMessage(GlobalData.SDCARD_HISTORY_NO_SPACE);
				} else {
					String dirPath = GlobalData.DIR_QQVision + "/history";
					// onDestroy recycles the bitmap under the same lock, so it is whole while saved.
					synchronized (this) {
						if (backgroundBitmap != null) {
							// Name is the current time in milliseconds, the bitmap height and
							// "_.jpg"; for a 600 px high photo it looks like "<millis>_600_.jpg".
							// The same name links the database row to the saved picture.
							String fileName = new Date().getTime() + "_"
									+ backgroundBitmap.getHeight() + "_" + ".jpg";

							RecogHistoryDBHelper.getInstance(this).insert(
									fileName,
									CameraManager.getCameraManager()
											.getRecog_result_json());
							Utils.savePicture(0, dirPath, backgroundBitmap,
									fileName);
						}
					}
				}

			} else if (ret > 0) {
				Log.d("Debug", "ret = " + ret);
				getHandler().sendEmptyMessage(GlobalData.MESSAGE_FAILED);
			} else if (errorCode == -2 || errorCode == -3 || errorCode == -5) {
				Log.d("Debug", "errorCode = " + errorCode);
				getHandler().sendEmptyMessage(GlobalData.MESSAGE_CONNECT_TIMEOUT);
			} else {
				Log.d("Debug", "errorCode = " + errorCode);
				// Message 4 is shown by handleMessage with the server_busy text.
				getHandler().sendEmptyMessage(4);
			}
		} else {
			getHandler().sendEmptyMessage(GlobalData.MESSAGE_NO_NETWORK);
		}
	}

	/**
	 * Runs on the worker thread: when auto-save is on and storage has room, it writes the photo to
	 * the gallery; storage problems become Handler messages.
	 */
	@SuppressWarnings("deprecation")
	private void checkAutoSave(Bitmap bmp) {
		if (Utils.isAutoSave(this)) {
			if (!Utils.sdcardIsMounted()) {
				getHandler().sendEmptyMessage(GlobalData.SDCARD_AUTOSAVE_NOT_MOUNTED);
			} else if (!Utils.isAvailableSpace(10)) {
				getHandler().sendEmptyMessage(GlobalData.SDCARD_AUTOSAVE_NO_SPACE);
			} else {
				Bitmap saveBitmap = bmp;
				// On this product the saved copy is rotated by 180 degrees; other devices save the
				// bitmap as shown.
				if (GlobalApplication.product.equals("htc_chacha")) {
					Matrix mat = new Matrix();
					mat.postRotate(180);
					saveBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), mat, true);
				}
				Date date = new Date();
				// The gallery title follows the pattern year-month-day-hour.minute.second plus
				// ".jpg".
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd-HH.mm.ss");
				String fileName = simpleDateFormat.format(date) + ".jpg";
				String savedUri = null;
				try {
					ContentResolver cr = getContentResolver();
					// insertImage returns the new image's URI as a string, or null when the insert
					// fails; an exception also leaves savedUri null.
					savedUri = MediaStore.Images.Media.insertImage(cr, saveBitmap,
							fileName, "");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (savedUri == null) {
					// checkAutoSave runs on a worker thread; the toast is shown on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RecogResultActivity.this, "图片保存失败!",
									Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// This broadcast asks the media scanner to read the new picture, so it
					// appears in the gallery.
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.parse(savedUri));
					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Handles every message on the UI thread: the scan stops first, then the result or a failure
	 * text is shown, and storage problems become toasts.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (!Thread.currentThread().isInterrupted()) {
			// Every message, storage warnings included, ends the scan animation.
			stopScanAnim();
			switch (msg.what) {
			case GlobalData.MESSAGE_SUCCESS:
				bottomLayout.setVisibility(View.VISIBLE);
				recogResultLayout.setVisibility(View.VISIBLE);
				showRecogResult(0);
				recogAreaView.showFirstRecog(0); // 应该自动点击第一个泡泡
				int resultNum = CameraManager.getCameraManager()
						.getRecogResult().size();
				// The count toast appears only when there is more than one result to choose from.
				if (resultNum > 1) {
					initToast(resultNum);
				}
				break;
			case GlobalData.MESSAGE_FAILED:
				showFailMessage(R.string.no_product_result);
				break;
			case 4:
				showFailMessage(R.string.server_busy);
				break;
			case GlobalData.MESSAGE_NO_NETWORK:
				showFailMessage(R.string.no_network);
				break;
			case GlobalData.MESSAGE_CONNECT_TIMEOUT:
				showFailMessage(R.string.connect_timeout);
				break;
			case GlobalData.MESSAGE_SAVE_FILE_FAILED:
				showFailMessage(R.string.file_save_fail);
				break;
			case GlobalData.SDCARD_HISTORY_NOT_MOUNTED:
				Toast.makeText(this,
						getResources().getString(R.string.no_sdcard_history_fail),
						Toast.LENGTH_LONG).show();
				break;
			case GlobalData.SDCARD_HISTORY_NO_SPACE:
				Toast.makeText(this,
						getResources().getString(R.string.sdcard_full_history_fail),
						Toast.LENGTH_LONG).show();
				break;
			case GlobalData.SDCARD_AUTOSAVE_NOT_MOUNTED:
				Toast.makeText(this,
						getResources().getString(R.string.no_sdcard_autosave_fail),
						Toast.LENGTH_LONG).show();
				break;
			case GlobalData.SDCARD_AUTOSAVE_NO_SPACE:
				Toast.makeText(this,
						getResources().getString(R.string.sdcard_full_autosave_fail),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
		// Returning false lets the Handler's own handleMessage run too, which does nothing for a
		// plain Handler.
		return false;
	}

	/**
	 * Shows the bottom error bar with the given string resource.
	 */
	private void showFailMessage(int stringId) {
		bottomToastLayout.setVisibility(View.VISIBLE);
		tostTextView.setText(stringId);
	}

	/**
	 * Fills the detail header and operation list from the result at index num, then redraws the
	 * recognition areas and small buttons; a null result list only shows a toast.
	 */
	private void showRecogResult(int num) {
		if (CameraManager.getCameraManager().getRecogResult() != null) {
			if (CameraManager.getCameraManager().getRecogResult().size() > 0) {
				Log.d("Size",
						CameraManager.getCameraManager().getRecogResult()
								.size()
								+ "");
				recogItemLayout.setVisibility(View.VISIBLE);
				ArrayList<RecogObject> recogObjects = CameraManager
						.getCameraManager().getRecogResult();
				String name = recogObjects.get(num).getName();
				recogNameTextView.setText(name);

				recogInfoCoverImageView.setImageBitmap(recogObjects.get(num)
						.getSnapshot());

				// A 2D code shows only the first detail entry, so its detail array must not be
				// empty. It is kept for the expand toggle and checked like the others.
				if (recogObjects.get(num).getType().equals("2dcode")) {
					recogInfoBaseText = recogObjects.get(num).getDetailArray()
							.get(0);
					recogInfoBaseTextView.setText(recogInfoBaseText);
					new LineCountCheckTask().execute();
				} else {
					if (recogObjects.get(num).getDetailArray().size() > 0) {
						// Detail lines are joined with newlines and trimmed, so ["A", "B"] becomes
						// "A\nB".
						StringBuffer buffer = new StringBuffer();
						ArrayList<String> arrayList = recogObjects.get(num)
								.getDetailArray();
						for (int i = 0; i < arrayList.size(); i++) {
							buffer.append(arrayList.get(i));
							if (i != arrayList.size() - 1) {
								buffer.append("\n");
							}
						}
						recogInfoBaseText = buffer.toString().trim();
						recogInfoBaseTextView.setText(recogInfoBaseText);
					} else {
						recogInfoBaseTextView.setText("");
					}
					new LineCountCheckTask().execute();
				}

				// A new adapter is built for each selected result and set on both lists, each with
				// a header view of its own.
				operations = recogObjects.get(num).getOperations();
				adapter = new ListViewAdapter(
						RecogResultActivity.this, operations, false, 4);
				moveResultListView.setAdapter(adapter);
				hideResultListView.setAdapter(adapter);
			}
			recogAreaView.setVisibility(View.VISIBLE);
			recogAreaView.showRecogArea();
			showResult(num);
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.recog_result_null),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does no background work; it only defers the line count check to a later turn of the UI
	 * thread, after the new text has been set.
	 */
	private class LineCountCheckTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("Buffer", "Line Count: "
					+ recogInfoBaseTextView.getLineCount());
			// More than 5 lines, the collapsed limit, makes the expand toggle visible.
			if (recogInfoBaseTextView.getLineCount() > 5) {
				recogInfoExtendImage.setVisibility(View.VISIBLE);
			} else {
				recogInfoExtendImage.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Shows a short custom toast with the result count in front of the text, for example "3"
	 * followed by the recog_result_num string.
	 */
	private void initToast(int num) {
		TextView toastTextView;
		View toastRoot = getLayoutInflater().inflate(
				R.layout.takepicture_recogresult_toast, null);
		toastTextView = (TextView) toastRoot.findViewById(R.id.toastTextView);
		toastTextView.setText(num + getResources().getString(R.string.recog_result_num));
		Toast toastStart;
		toastStart = new Toast(this);
		toastStart.setDuration(Toast.LENGTH_SHORT);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Used by both the worker thread and the UI thread to send messages to handleMessage.
	 */
	public Handler getHandler() {
		return handler;
	}
}
