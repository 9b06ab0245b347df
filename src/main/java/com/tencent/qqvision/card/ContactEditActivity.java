/*
 * Lets the user edit a contact card as a scrolling list of label and value rows. The rows are
 * backed by the shared GlobalApplication.contact_oldList, a working copy of
 * GlobalApplication.typeList. onCreate reads an optional insert position, key and focus row from
 * the intent. setValues then fills the working copy from typeList when it is empty and no position
 * was given, inserts a blank entry for the new key, and has addScrollViewItem build one row per
 * entry. Text edits and deletions write straight into the working copy. The done button copies it
 * back into typeList and clears it, the back button leaves it as it is, and the footer opens
 * AddMoreActivity.
 */
package com.tencent.qqvision.card;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactEditActivity extends Activity implements
		View.OnClickListener {

	private ScrollView scrollView = null;
	private LinearLayout layout = null;
	private View beforeBtn = null;
	private View doneBtn = null;
	/**
	 * Index at which a blank entry for key is inserted; -1 when the intent has no extras, which is
	 * also the only case where the working copy may be filled from typeList.
	 */
	private int position = -1;
	private String key = null;
	private TextView addLabelTextView = null;
	private View foot = null;
	/**
	 * Row that gets focus when the rows are built and that text edits are written to; it is reset
	 * to -1 as soon as any row gains focus, after which editIndex takes over.
	 */
	private int focusPosition = -1;
	private final LinearLayout.LayoutParams EDIT_LAYOUT = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams LABEL_LAYOUT = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * closeImageList, editTextList and the rows of layout stay parallel to contact_oldList: index
	 * i in each refers to the same entry, so a deletion removes that index from all four.
	 */
	private ArrayList<ImageView> closeImageList = new ArrayList<ImageView>();
	private ArrayList<EditText> editTextList = new ArrayList<EditText>();
	/**
	 * Row index of the EditText that last gained focus; it is the write target while focusPosition
	 * is -1.
	 */
	private int editIndex = -1;
	/**
	 * Starts true so the first onStart skips the upload check.
	 */
	private boolean isGoOtherView = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			position = bundle.getInt("position");
			key = bundle.getString("key");
			focusPosition = bundle.getInt("focusPosition");
		}
		findViews();
		setValues();
	}

	@Override
	protected void onStart() {
		// The check is skipped on the first start; on any later restart, such as returning from
		// another screen, Utils.checkUploadCard runs.
		if (!isGoOtherView) {
			Utils.checkUploadCard(this);
		}
		isGoOtherView = false;
		super.onStart();
	}

	private void findViews() {
		scrollView = (ScrollView) findViewById(R.id.contact_edit_scrollview);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		foot = inflater.inflate(R.layout.recognition_result_foot, null, false);
		addLabelTextView = (TextView) foot.findViewById(R.id.addlabel_text);
		addLabelTextView.setOnClickListener(this);
	}

	private void setValues() {
		doneBtn = findViewById(R.id.edit_done);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the edits: typeList is refilled entry by entry, and clearing
				// contact_oldList makes the next opening fill it again from typeList.
				GlobalApplication.typeList.clear();
				for (int i = 0; i < GlobalApplication.contact_oldList.size(); i++){
					GlobalApplication.typeList.add(GlobalApplication.contact_oldList.get(i));
				}
				GlobalApplication.contact_oldList.clear();
				onBackPressed();
			}
		});
		beforeBtn = findViewById(R.id.edit_back);
		beforeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToActivity();
			}
		});
		// Fills the working copy only when it is empty and no insert position was passed, so
		// unsaved edits survive a trip through AddMoreActivity.
		if (GlobalApplication.contact_oldList.size() == 0) {
			if (position == -1) {
				for (Map<String, Object> item : GlobalApplication.typeList) {
					GlobalApplication.contact_oldList.add(item);
				}
			}
		}
		int size = GlobalApplication.contact_oldList.size();
		if (position != -1 && key != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("key", key);
			map.put("value", "");
			// A position past the end appends instead. For example, with 3 entries and position 5
			// the new entry goes to index 3, and focusPosition becomes 3 so that row is focused;
			// otherwise the focusPosition from the intent is kept.
			if (position > size - 1) {
				focusPosition = size;
				GlobalApplication.contact_oldList.add(map);
			} else {
				GlobalApplication.contact_oldList.add(position, map);
			}
		}
		addScrollViewItem();
	}

	/**
	 * 添加自定义布局页
	 */
	private void addScrollViewItem() {
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < GlobalApplication.contact_oldList.size(); i++) {
			LinearLayout layoutOut = new LinearLayout(this);
			layoutOut.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout relativeIn = new RelativeLayout(this);
			ImageView closeImageView = new ImageView(this);
			final TextView tv = new TextView(this);
			EditText edit_item = new EditText(this);
			// Ids 1 and 2 are what the LEFT_OF and RIGHT_OF rules below refer to; they only need
			// to be unique inside one row.
			closeImageView.setId(1);
			tv.setId(2);
			edit_item.setId(3);
			closeImageList.add(closeImageView);
			closeImageView
					.setBackgroundResource(R.drawable.contact_item_delete_selector);
			closeImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds the row through its close view rather than the loop index, because
					// earlier deletions shift every later row down.
					int index = closeImageList.indexOf(v);
					GlobalApplication.contact_oldList.remove(index);
					closeImageList.remove(index);
					editTextList.remove(index);
					layout.removeViewAt(index);
					// Shifts editIndex down when the removed row is at or before it, e.g. deleting
					// row 1 while editIndex is 3 gives 2; otherwise focusPosition is shifted in
					// the same way when it is set.
					if (index <= editIndex) {
						editIndex--;
					} else {
						if (focusPosition != -1 && index <= focusPosition) {
							focusPosition--;
						}
					}
				}
			});
			tv.setTextSize(16);
			tv.setText((String) GlobalApplication.contact_oldList.get(i).get(
					"key"));
			tv.setPadding(18, 0, 10, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(LABEL_LAYOUT);

			editTextList.add(edit_item); // 添加入EditText的数组链表中
			edit_item.setLayoutParams(EDIT_LAYOUT);
			edit_item.setTextSize(16);

			ColorStateList editColor = getResources().getColorStateList(
					R.color.editcolor);
			if (editColor != null) {
				edit_item.setTextColor(Color.BLACK);
			}

			// The text is set before the TextWatcher is attached, so building the rows does not
			// write anything back into the list.
			edit_item.setText((String) GlobalApplication.contact_oldList.get(i)
					.get("value"));
			// Only the row at focusPosition asks for focus, so typing before the user picks
			// another row goes into that entry.
			if (i == focusPosition) {
				edit_item.requestFocus();
			} else {
				edit_item.clearFocus();
			}
			edit_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == true) {
						// Gaining focus moves the write target to this row by clearing
						// focusPosition.
						editIndex = editTextList.indexOf(v);
						focusPosition = -1;
					}
				}
			});

			edit_item.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Replaces the entry with a new map holding the same key and the current text,
					// at focusPosition if that is still set and at editIndex otherwise.
					String key = (String) GlobalApplication.contact_oldList.get(
							focusPosition == -1 ? editIndex : focusPosition)
							.get("key");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("key", key);
					map.put("value", s.toString());
					GlobalApplication.contact_oldList
							.set(focusPosition == -1 ? editIndex
									: focusPosition, map);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			TextView separator = new TextView(this);
			// Separator line two pixels high spanning the full row width.
			LinearLayout.LayoutParams layoutLine = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 2);
			separator.setLayoutParams(layoutLine);
			separator.setBackgroundResource(R.color.divider);

			RelativeLayout.LayoutParams param_tv = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param_tv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param_tv.addRule(RelativeLayout.CENTER_VERTICAL);
			relativeIn.addView(tv, param_tv);

			RelativeLayout.LayoutParams param_CloseView = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param_CloseView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param_CloseView.addRule(RelativeLayout.CENTER_VERTICAL);
			relativeIn.addView(closeImageView, param_CloseView);

			RelativeLayout.LayoutParams param_Divider = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			param_Divider.addRule(RelativeLayout.LEFT_OF, 1);
			param_Divider.addRule(RelativeLayout.CENTER_VERTICAL);
			param_Divider.leftMargin = 10;

			RelativeLayout.LayoutParams param_EditText = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param_EditText.addRule(RelativeLayout.LEFT_OF, 1);
			param_EditText.addRule(RelativeLayout.RIGHT_OF, 2);
			param_EditText.addRule(RelativeLayout.CENTER_VERTICAL);
			relativeIn.addView(edit_item, param_EditText);
			layoutOut.addView(relativeIn);
			layoutOut.addView(separator);
			layout.addView(layoutOut);
		}
		// The footer is added after all rows, so child i of layout is row i and
		// removeViewAt(index) matches the list indexes.
		layout.addView(foot);
		scrollView.addView(layout);
	}

	/**
	 * 跳转新建列表
	 */
	private void changeToActivity() {
		// Finishing here leaves contact_oldList as it is, so the pending edits are still there
		// when this screen is opened again.
		isGoOtherView = true;
		startActivity(new Intent(this, AddMoreActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		position = -1;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// A click on the add-label text and a click on the footer both lead to changeToActivity.
		if (v.getId() == R.id.addlabel_text) {
			changeToActivity();
		}
	}

}
