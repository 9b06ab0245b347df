/*
 * Lists the contact field types from a string array so the user can pick one to add, and leaves
 * out the first entry when the shared contact_oldList already has a name row. A tap turns the row
 * back into an array index and finds where that type sits, or would sit, in one of two shared
 * lists. The launching intent's flags choose the list: contact_oldList when they are zero,
 * typeList otherwise. It then opens ContactEditActivity with that position and the type name. Back
 * uses the same flags.
 */
package com.tencent.qqvision.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMoreActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView mListView;
	private View beforeBtn = null;
	/**
	 * Holds the launching intent's flags, read in onCreate; onBackPressed and onItemClick branch
	 * on whether they are zero.
	 */
	private int flag = 0;
	private boolean hasName = false;
	private String[] listViewRes;
	/**
	 * Starts true so the first onStart skips the upload check; it is never set true again, so each
	 * later onStart runs Utils.checkUploadCard.
	 */
	private boolean isGoOtherView = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.label_addmore);

		listViewRes = getResources().getStringArray(R.array.recog_result_typename);

		hasName = isHasName();
		mListView = (ListView) findViewById(R.id.label_listview);
		beforeBtn = findViewById(R.id.back_before);
		SimpleAdapter adapter = new SimpleAdapter(this, getData(),
				R.layout.label_addmore_item, new String[] { "item" },
				new int[] { R.id.add_item_1 });

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		beforeBtn.setOnClickListener(this);
		flag = getIntent().getFlags();
	}

	@Override
	protected void onStart() {
		if (!isGoOtherView) {
			Utils.checkUploadCard(this);
		}
		isGoOtherView=false;
		super.onStart();
	}

	/**
	 * Starting the loop at 1 when hasName skips array entry 0, so a 15-entry array gives 14 rows;
	 * "item" is the only key the adapter binds.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int i = 0;
		if (hasName) {
			i = 1;
		}
		for (; i < listViewRes.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("item", listViewRes[i]);
			list.add(map);
		}
		return list;
	}

	private boolean isHasName() {
		for (Map<String, Object> mapCurrent : GlobalApplication.contact_oldList) {
			if (mapCurrent.get("key").equals(
					getResources().getString(R.string.name))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_before) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (flag == 0) {
			Intent intent = new Intent(this, ContactEditActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Turns the row back into an array index: with hasName, row 0 is listViewRes[1].
		if (hasName) {
			position++;
		}
		int focusPosition = 0;
		if (flag == 0) {
			focusPosition = findPosition(position,
					GlobalApplication.contact_oldList);
		} else {

			focusPosition = findPosition(position, GlobalApplication.typeList);
		}
		Intent intent = new Intent(this, ContactEditActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("position", focusPosition);
		extras.putInt("focusPosition", focusPosition);
		extras.putString("key", listViewRes[position]);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns the last row whose key matches listViewRes[id]. With no match it recurses to id-1
	 * and adds 1, and id 0 with no match gives 0. Example: no match for 4 or 3, listViewRes[2] at
	 * row 1, so 3 is returned.
	 */
	private int findPosition(int id, List<Map<String, Object>> oldList) {
		int result = -1;
		for (int i = 0; i < oldList.size(); i++) {
			if (oldList.get(i).get("key")
					.equals(listViewRes[id])) {
				result = i;
			}
		}
		if (result == -1) {
			if (id == 0) {
				result = 0;
			} else {
				result = findPosition(id - 1, oldList) + 1;
			}
		}
		return result;
	}
}
