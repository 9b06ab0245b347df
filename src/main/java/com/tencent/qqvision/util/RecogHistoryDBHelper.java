/*
 * SQLite helper for one history table whose rows hold an auto id, an image file name and a result
 * string. getInstance lazily creates one shared helper. select, insert and delete each store a
 * fresh database handle in the shared db field. insert and delete close that handle when done, but
 * select leaves it open, because the returned Cursor still reads from it.
 */
package com.tencent.qqvision.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecogHistoryDBHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "regog_history_db";
	private static final int    DATABASE_VERSION = 1;

	/**
	 * Holds the first helper created; the Context passed on later getInstance calls is ignored.
	 */
	private static RecogHistoryDBHelper recogHistoryDBHelper = null;
	
	//数据表名称
	private static final String TABLE_NAME = "history_table";
	
	//数据库表字段
	public static final String FIELD_id = "_id";
	public static final String FIELD_IMAGE_NAME = "_file_name";
	public static final String FIELD_RECOG_JSON = "_recog_result";
	
    private RecogHistoryDBHelper(Context context) 
    {
        // Raising DATABASE_VERSION triggers onUpgrade, which deletes every stored history row.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    public static RecogHistoryDBHelper getInstance(Context context){
        
    	if(recogHistoryDBHelper != null){
    		return recogHistoryDBHelper;
    	} else {
    		recogHistoryDBHelper = new RecogHistoryDBHelper(context);
    	    
    		return recogHistoryDBHelper; 
    	}  	
    }
    /**
     * Overwritten by each select, insert and delete; close acts only on the handle stored last.
     */
    private SQLiteDatabase db = null;
    
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		String sql = "CREATE TABLE " + TABLE_NAME + " ("
				+ FIELD_id + " INTEGER primary key autoincrement,  "
				+ FIELD_IMAGE_NAME + " text,  "
				+ FIELD_RECOG_JSON + " text" + ")";
		
		db.execSQL(sql);		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{

		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;

		db.execSQL(sql);

		// The table is dropped and rebuilt, so an upgrade keeps no old records.
		onCreate(db);	   

	}
	
	/**
	 * 用于查询
	 * @return 全部记录的游标
	 */
	
	public Cursor select(){			
		db = getReadableDatabase();
		// Every column and every row is returned, with no ORDER BY, so the row order is not
		// specified.
		return db.query(TABLE_NAME, null,	null, null,null, null, null);		
		
	}
	
	/**
	 * 插入一条记录
	 * @param fileName 图片文件名
	 * @param recogResult 识别结果
	 * @return 新记录的行号
	 */
	public long insert(String fileName, String recogResult){
		
		db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		cv.put(FIELD_IMAGE_NAME, fileName);
		cv.put(FIELD_RECOG_JSON, recogResult);
		
		// SQLiteDatabase.insert returns -1 when the insert fails, and that value is passed on
		// unchanged.
		long row = db.insert(TABLE_NAME, null, cv);
		close();
		return row;
		
	}
	
	/**
	 * 根据图片名删除数据库记录（删除原图时记录也要相应删除）
	 * @param fileName
	 */
	

	public void delete(String fileName) {
		db = getWritableDatabase();
		String where = FIELD_IMAGE_NAME + " = ?";
		String[] whereValue = {fileName};
		// All rows with this file name are removed, duplicates included.
		db.delete(TABLE_NAME, where, whereValue);
		close();
	}
	
	@Override
    public void close()
    {
        // This overrides SQLiteOpenHelper.close and closes only the handle tracked in db.
        if (db != null && db.isOpen())
            db.close();
    }

}
