/*
 * Shows the barcode result held by CameraManager: a title, a header with the snapshot and detail
 * lines, and an operations list drawn by ListViewAdapter. isGoOtherView, which the adapter sets
 * before opening a web page, makes onStart skip Utils.checkUploadScan on the way back. The flag
 * starts true, so the first start skips it as well. Closing by button or back returns
 * RESULT_FIRST_USER to the caller.
 */
package com.tencent.qqvision.otherRecog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qqvision.R;
import com.tencent.qqvision.camera.CameraManager;
import com.tencent.qqvision.http.RecogObject;
import com.tencent.qqvision.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图像识别展示明细
 */
public class RecogResultInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = RecogResultInfoActivity.class.getSimpleName();
	
	private TextView recogInfoTagTextView = null;	// 条码信息
	private ImageView recogInfoCoverImageView = null; // 条码封面
	private TextView recogInfoBaseTextView = null;	 // 条码基本信息
	private ListView recogInfoResultList = null;	// 列表

	private ImageView recogInfoIndexView = null;	// 封面分类背景
	private ImageButton buttonCloseButton = null;	// 关闭按钮
	private View head = null;			// 展示结果头部信息

	/**
	 * The same list object the adapter reads; initInfoResultList loads it before the adapter is
	 * built.
	 */
	private ArrayList<HashMap<String, String>> operations = null;
	
	private boolean isGoOtherView = true;				// 是否跳转界面

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.takepicture_recogresult_info);

		// 获取控件对象
		recogInfoTagTextView = (TextView) this
				.findViewById(R.id.recogInfoTagTextView);
		recogInfoIndexView = (ImageView) this
				.findViewById(R.id.recogInfoIndexView);
		buttonCloseButton = (ImageButton) this
				.findViewById(R.id.recogInfoCloseView);

		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		head = factory.inflate(R.layout.takepicture_recogresult_head, null,
				false);
		
		recogInfoCoverImageView = (ImageView) head
				.findViewById(R.id.recogInfoCoverImageView);
		recogInfoBaseTextView = (TextView) head
				.findViewById(R.id.recogInfoBaseTextView);

		recogInfoResultList = (ListView) this.findViewById(R.id.recogInfoResultList);
		
		
		// Must run before the adapter is created, because the adapter keeps the operations
		// reference it receives.
		initInfoResultList(); // 初始化展示信息
		
		// 设置适配器
		ListViewAdapter adapter = new ListViewAdapter(this, operations, true, 3); // 3代表一维码
		
		// 必须在setAdapter前加入HeaderView
		recogInfoResultList.addHeaderView(head);
		// The adapter was built with isBarcode true, so row clicks cast this activity to
		// RecogResultInfoActivity; the header occupies list position 0, ahead of the adapter rows.
		recogInfoResultList.setAdapter(adapter);

		// 设置封面
		String resultSource = this.getIntent().getStringExtra("type");
		// The "type" extra must be present, since a missing extra gives null and equals throws;
		// any other type keeps the layout's default background.
		if(resultSource.equals("barcode")) // 一维条码
			recogInfoIndexView.setBackgroundResource(R.drawable.otherrecog_type_barcode_0);
		
		// 获取一条条码识别信息
		RecogObject resultObject = CameraManager.getCameraManager().getBarcodeRecogObject();
		
		recogInfoTagTextView.setText(resultObject.getName());										// 标题显示
		recogInfoCoverImageView.setImageBitmap(resultObject.getSnapshot()); 						// 显示封面
		
		// 基本信息显示
		StringBuffer baseTextBuffer = new StringBuffer();
		// Joins the detail lines with newlines and none after the last, so ["A", "B"] shows
		// "A\nB"; an empty array shows nothing.
		for(int i = 0; i < resultObject.getDetailArray().size(); i++){
			baseTextBuffer.append(resultObject.getDetailArray().get(i));
			if(i != resultObject.getDetailArray().size() - 1)
				baseTextBuffer.append("\n");
		}
		recogInfoBaseTextView.setText(baseTextBuffer.toString());
		buttonCloseButton.setOnClickListener(this);
	}
		
	// 初始化展示列表
	private void initInfoResultList() {
		RecogObject resultObject = CameraManager.getCameraManager().getBarcodeRecogObject();
		operations = resultObject.getOperations();
		
		Log.d("operations Size", "Size: " + operations.size());
	}

	// 点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recogInfoCloseView:	// 关闭按钮
			onBackPressed();
			break;
		}
	}
	
	@Override
	protected void onStart() {	
		// Runs on every start. The first start and each return from a web page skip the upload,
		// later restarts upload, and the flag is then cleared.
		if (!isGoOtherView) {
			// 扫描识别数据回传
			Utils.checkUploadScan(this);
		}
		isGoOtherView = false;
		
		super.onStart();
	}
	
	public void setGoOtherView(boolean isGoOtherView) {
		this.isGoOtherView = isGoOtherView;
	}
	
	public void onBackPressed(){
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_FIRST_USER.
		this.setResult(RESULT_FIRST_USER);
		super.onBackPressed();
	}
}
