/*
 * Shows saved recognition history as a grid of thumbnails, highest numeric file prefix first. On
 * creation init lists the history folder, sorts the names by the number before their first
 * underscore, trims the list to 40 by deleting the lowest-numbered files with their database rows,
 * then loads each record's image name and JSON from RecogHistoryDBHelper and deletes files that
 * have no record. ImageAdapter walks historyFileNames from its end, and a tap opens
 * RecogResultActivity with the file path and that file's stored JSON. Clearing everything is
 * confirmed in a dialog and then carried out on the UI thread through handler, which deletes every
 * file and record and shows the empty view.
 */
package com.tencent.qqvision.otherRecog.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.otherRecog.RecogResultActivity;
import com.tencent.qqvision.util.GlobalData;
import com.tencent.qqvision.util.RecogHistoryDBHelper;
import com.tencent.qqvision.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RecogHistoryActivity extends Activity implements View.OnClickListener {
	/**
	 * Message code that handler treats as a request to wipe the whole history.
	 */
	private static final int CLEAR_ALL_ITEMS = 0;
	
	private Button historyCancelButton = null;
	private Button historyClearButton = null;
	private GridView gridview = null;
	private ImageView noHistoryView = null;
	private ImageAdapter adapter = null;
	
	private String historyDirPath = null;
	/**
	 * Kept in ascending prefix order after init; the adapter and the click listener both count
	 * their indexes from its end.
	 */
	private ArrayList<String> historyFileNames = new ArrayList<String>();
	/**
	 * Maps image name to its stored JSON, filled from the database in init.
	 */
	private HashMap<String, String> historyNameAndJSON = null;
	private RecogHistoryDBHelper recogHistoryDBHelper = null;
	
	private Handler handler = null;

	/**
	 * Starts true so the first onStart skips the upload check; later starts run it unless a result
	 * screen was just opened.
	 */
	private boolean isGoOtherView = true;  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recog_history);
		init();
		// Created on the UI thread, so messages posted from the worker thread in onClick are
		// handled here, where views may be changed.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == CLEAR_ALL_ITEMS){
					clearAllImages();
					adapter.notifyDataSetChanged();
					noHistoryView.setVisibility(View.VISIBLE);
					historyClearButton.setTextColor(Color.GRAY);
					historyClearButton.setEnabled(false);
				}
				// Returning false lets the Handler's own handleMessage run too, which does nothing
				// here.
				return false;
			}
		});
	}
	
	private void init(){
		historyCancelButton = (Button) findViewById(R.id.historyCancelButton);
		historyCancelButton.setOnClickListener(this);
		historyClearButton = (Button) findViewById(R.id.historyClearButton);
		historyClearButton.setOnClickListener(this);
		gridview = (GridView) findViewById(R.id.gridview);
		noHistoryView = (ImageView) findViewById(R.id.noHistoryView);
		historyDirPath = GlobalData.DIR_QQVision + "/history";
		File historyDir = new File(historyDirPath);
		// A missing folder or a failed listing leaves the list empty.
		if(historyDir.isDirectory()){
			if(historyDir.list() != null){
				Collections.addAll(historyFileNames, historyDir.list());
			}
		}
		for (String fileName : historyFileNames) {
			Log.d("historyFileNames", "historyFileNames : " + fileName);
		}
		// Sorting must come before deleteExcessFiles, which drops names from the front and so
		// removes the lowest prefixes.
		sortAscending();
		recogHistoryDBHelper = RecogHistoryDBHelper.getInstance(this);
		deleteExcessFiles();
		for (String fileName : historyFileNames) {
			Log.d("historyFileNames", "historyFileNames : " + fileName);
		}
		historyNameAndJSON = new HashMap<String, String>();
		// Column 1 holds the image name and column 2 its JSON; on an empty result the cursor
		// already reports isAfterLast, so the loop reads nothing.
		Cursor cursor = recogHistoryDBHelper.select();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String imageName = cursor.getString(1);
			String itemJson = cursor.getString(2);
			historyNameAndJSON.put(imageName, itemJson);
			cursor.moveToNext();
		}
		cursor.close();
		recogHistoryDBHelper.close();
		// drop files that have no matching database record
		for(int i = 0;i<historyFileNames.size();i++){
			String itemKey = historyFileNames.get(i);
			if(!historyNameAndJSON.containsKey(itemKey)){
				// remove(Object) takes out this same entry, since a directory listing holds each
				// name once, and i-- revisits the index that the next name has shifted into.
				historyFileNames.remove(itemKey);
				Utils.deleteTempFile(historyDirPath, itemKey);
				i--;
			}
		}
		// No file left, as with an empty folder or no records, shows the empty view and disables
		// clear.
		if(historyFileNames.size() == 0){
			historyClearButton.setTextColor(Color.GRAY);
			historyClearButton.setEnabled(false);
			noHistoryView.setVisibility(View.VISIBLE);
		}
		Log.d("historyNameAndJSON Count", "count: " + historyNameAndJSON.size());
		Log.d("File Count", "file count: " + historyFileNames.size());
		adapter = new ImageAdapter();
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions run backwards: with 5 names, position 0 maps to index 4, the highest
				// prefix.
				String recogImageName = historyFileNames.get(historyFileNames.size() - position - 1);
				// Parses the text from just after the first underscore up to, but not including,
				// the character before the first dot, and stores it as the shared imageHeight.
				GlobalApplication.imageHeight = Integer.parseInt(recogImageName.substring(recogImageName.indexOf("_") + 1, recogImageName.indexOf(".") - 1));
				// Keeps the next onStart from running the upload check when the result screen
				// closes.
				isGoOtherView = true;
				final Intent intent = new Intent();
				intent.setClass(RecogHistoryActivity.this, RecogResultActivity.class);
				intent.putExtra("filePath", historyDirPath + "/" + recogImageName);
				intent.putExtra("historyJson", historyNameAndJSON.get(recogImageName));
				startActivity(intent);
			}
		});
	}
		
	/**
	 * Keeps at most 40 entries: with 43 names in ascending order it deletes the first three, both
	 * the database row and the file.
	 */
	private void deleteExcessFiles(){
		while(historyFileNames.size() > 40){
			String fileName = historyFileNames.get(0);
			recogHistoryDBHelper.delete(fileName);
			Utils.deleteTempFile(historyDirPath, fileName);
			historyFileNames.remove(0);
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.historyCancelButton){
			finish();
		} else if(id == R.id.historyClearButton){
			// An empty history shows no dialog.
			if(historyFileNames.size() > 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.mess_sure);
				builder.setMessage(R.string.history_clear_all);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The worker only posts CLEAR_ALL_ITEMS; the deletion and the view updates
						// run on the UI thread in handler.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								handler.sendEmptyMessage(CLEAR_ALL_ITEMS);
							}
						}).start();
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * Removes entries from the front, deleting each one's database row and file, until the list is
	 * empty, so the adapter's count drops to zero.
	 */
	private void clearAllImages(){
		while(historyFileNames.size() > 0){
			String fileName = historyFileNames.get(0);
			recogHistoryDBHelper.delete(fileName);
			Utils.deleteTempFile(historyDirPath, fileName);
			historyFileNames.remove(0);
		}
	}
	
	/**
	 * Each name must start with digits followed by an underscore, or Long.parseLong in partition
	 * throws; lists of fewer than two names are left as they are.
	 */
	private void sortAscending(){
		Log.d("changeToPositiveOrder", "changeToPositiveOrder");
		if(historyFileNames.size() > 1){
			qsort(historyFileNames, 0, historyFileNames.size() - 1);
		}
	}
 
    private void swap( ArrayList<String> fileNames, int i, int j) {
        String temp;
        temp = fileNames.get(i);
        fileNames.set(i,fileNames.get(j));
        fileNames.set(j,temp);
    }
 
    // sorts by the numeric prefix before "_" in each file name
    private int partition(ArrayList<String> historyFileNames, int p, int r)
    {
        // Lomuto partition around the last element: for prefixes [3, 1, 2] the pivot is 2, only 1
        // moves to the front (giving [1, 3, 2], j = 1), then the pivot swaps into index 1, giving
        // [1, 2, 3] and returning 1.
        long pivotPrefix = Long.parseLong(historyFileNames.get(r).substring(0, historyFileNames.get(r).indexOf("_")));
        int i = p, j;
        j = i;
        for (; i < r; i++) {
        	long prefix = Long.parseLong(historyFileNames.get(i).substring(0, historyFileNames.get(i).indexOf("_")));
            long v = prefix - pivotPrefix;
            if (v <= 0) {
                swap(historyFileNames, i, j);
                j++;
            }
        }
        swap(historyFileNames, j, r);
        return j;
    }
 
    /**
     * Recursive quicksort over indexes p to r inclusive; a range of one element or none returns at
     * once.
     */
    public void qsort(ArrayList<String> historyFileNames, int p, int r) {
        int q;
        if (p < r) {
            q = partition(historyFileNames, p, r);
 
            qsort(historyFileNames, p, q - 1);
            qsort(historyFileNames, q + 1, r);
        }
    }

	@Override
	protected void onStart() {
		if(!isGoOtherView){
			Utils.checkUploadOtherRecog(this);
		}
		isGoOtherView = false;
		super.onStart();
	}

	/**
	 * Supplies one thumbnail per history name, reading the names from the end of historyFileNames.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return historyFileNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Item and id are both just the position; the click listener looks the name up itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Four square cells across the display width minus 100 pixels, e.g. (1080 - 100) / 4 =
			// 245 pixels per side.
			int itemSide = (GlobalApplication.displayWidth - 100)/4;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemSide, itemSide);
			View view = View.inflate(RecogHistoryActivity.this, R.layout.recog_history_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			image.setLayoutParams(layoutParams);
			String imagePath = historyDirPath + "/" + historyFileNames.get(historyFileNames.size() - position - 1);
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image bounds without allocating pixels;
			// computeSampleSize turns them into a sample size used by the real decode below.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			options.inSampleSize = Utils.computeSampleSize(options, -1, 10000);
			options.inJustDecodeBounds = false;
			try{
				bitmap = BitmapFactory.decodeFile(imagePath, options);
				image.setImageBitmap(bitmap);
			}catch(OutOfMemoryError e){}
            return view;
		}

	}
	
}
