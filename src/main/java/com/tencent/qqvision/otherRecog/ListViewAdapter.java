/*
 * Turns a list of string maps, keyed by "op_func", "op_name" and "op_info", into recognition
 * result rows. getView inflates a new row on each call and lays it out by category: an intro row
 * shows only its text, shopping rows show the category label on the first shopping row only, and
 * other rows show label, name and value. Clicking a non-intro row treats its op_info as a URL. If
 * the row has a positive op_site, it first uploads a usage tag built from op_site and key on a
 * background thread. It then flags the host activity as leaving and opens the web view activity.
 */
package com.tencent.qqvision.otherRecog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图像识别结果列表
 */
public class ListViewAdapter extends BaseAdapter {

	// 非"简介"的条目点击后会打开其URL
	private Context context = null;								// 上下文

	/**
	 * Every map must carry "op_func", because getView and getMinIndex call equals on it and a map
	 * without it throws.
	 */
	private ArrayList<HashMap<String, String>> operations = null;//列表的信息
	
	/**
	 * Picks which activity class the context is cast to when a row opens a URL, so it must match
	 * the real host.
	 */
	private boolean isBarcode = false;							// 是否是一维码
	private int op_site;					// 统计使用标签
	/**
	 * Appended after op_site to form the decimal usage tag; RecogResultInfoActivity passes 3.
	 */
	private int key;
	
	// 自定义控件集合
	private LayoutInflater mInflater;

	public ListViewAdapter(Context context, ArrayList<HashMap<String, String>> operations, boolean isBarcode, int key) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.operations = operations;
		this.isBarcode = isBarcode;
		
		this.key = key;
	}

	@Override
	public int getCount() {
		return this.operations.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// 自定义视图(转化xml文件)
		View myView = mInflater.inflate(R.layout.takepicture_recogresult_item, null);

		// 获取控件对象
		TextView recognitionItemKey = (TextView) myView.findViewById(R.id.recognitionItemKey);
		TextView recognitionItemName = (TextView) myView.findViewById(R.id.recognitionItemName);
		TextView recognitionItemValue = (TextView) myView.findViewById(R.id.recognitionItemValue);
		
		// 取出一条记录
		ImageView forward = (ImageView) myView.findViewById(R.id.forward);
		HashMap<String, String> map = operations.get(index);

		if (map.get("op_func").equals("简介")) {			// 简介(只有Text)
			// 将数据显示在相应位置上
			recognitionItemKey.setText(map.get("op_func"));
			recognitionItemName.setText(map.get("op_info").trim());
			recognitionItemName.setTextSize(14f);
			recognitionItemValue.setVisibility(View.GONE);
			forward.setVisibility(View.GONE);
		}else if(map.get("op_func").equals("购物")){
			// Only the first shopping row shows the category label. For example, with rows intro,
			// 购物, 购物, getMinIndex returns 1, so row 1 shows the label, row 2 hides it, and the
			// entries appear under one heading.
			if(getMinIndex() == index)
				recognitionItemKey.setText(map.get("op_func"));
			else
				recognitionItemKey.setVisibility(View.GONE);
			
			recognitionItemName.setText(map.get("op_name"));
			recognitionItemValue.setText(map.get("op_info"));
			
		}else {									// 其它
			recognitionItemKey.setText(map.get("op_func"));
			recognitionItemName.setText(map.get("op_name"));
			recognitionItemValue.setText(map.get("op_info"));
		}
		
		myView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = null;
				
				// Read again from operations by index at click time, so the list must still hold
				// that index when the row is clicked.
				if (!operations.get(index).get("op_func").equals("简介")) {// 可跳转的列表
					url = operations.get(index).get("op_info");
					
					if(operations.get(index).containsKey("op_site")){
						// op_site must parse as an integer or parseInt throws on the UI thread; a
						// value of zero or less skips the upload.
						op_site = Integer.parseInt(operations.get(index).get("op_site"));
						final int site = op_site;
						if(op_site > 0){						// 采集
							Log.d("DataUpload", "Op_Site starts upload!" + op_site + key);
						
							// The upload runs off the UI thread with this click's own copy of
							// op_site, so a second click cannot change the tag sent.
							new Thread(new Runnable(){
								public void run() {
									Log.d("DataUpload","upload site use times info!!!");
									// The tag joins site and key as decimal text, so site 12 with
									// key 3 gives 123.
									Utils.uploadUseTimesData(context, GlobalApplication.portList, (short) 4099, Integer.parseInt(site + "" + key),1);
								}
							}).start();
						}
					}
				}

				// url stays null for intro rows, so clicking them opens nothing.
				if (url != null) {
					// The flag is set before the web page opens. For RecogResultInfoActivity this
					// makes onStart skip its scan upload when the user comes back.
					if (isBarcode)
						((RecogResultInfoActivity) context).setGoOtherView(true);
					else
						((RecogResultActivity) context).setGoOtherView(true);

					Intent it = new Intent(context, RecogResultInfoWebviewActivity.class);
					it.putExtra("url", url);
					context.startActivity(it);
				}
			}
		});
		
		return myView;
	}
	
	// 第一个"购物"条目的位置
	private int getMinIndex(){
		// Returns -1 when there is no shopping row; getView compares it only with a real index, so
		// then no row matches.
		int minIndex = -1;
		for(int i = 0; i < operations.size(); i++)
			if(operations.get(i).get("op_func").equals("购物")){
				minIndex = i;
				break;
			}
		return minIndex;
	}
}
