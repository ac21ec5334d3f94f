/*
 * Stores and reads per-user error records in the FeedErrorBack table, each holding a type string
 * and a number. The constructor fetches the shared DBHelper and keeps one writable database
 * handle, which every method here uses except getAllErrorData, which goes through the helper's
 * query method instead. Records are inserted one at a time, read back per user, and deleted per
 * user.
 */
package com.dortarex.mixin.friend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.friend.bean.FeedErrorBackBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedErrorBackDb {

	private DBHelper dbHelper;
	/**
	 * Opened once in the constructor; deleteAllErrorData reopens it if it has been closed.
	 */
	private SQLiteDatabase db;
	private final String table = "FeedErrorBack"; // 错误表表名

	public FeedErrorBackDb(Context cont) {
		dbHelper = DBHelper.getInstance(cont);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 保存报错信息
	 * 
	 * @param userId
	 * @param type
	 * @param number
	 */
	public void saveErrorData(long userId, String type, int number) {
		// Any exception from building or inserting the row is printed and swallowed, so the caller
		// is never told that saving failed.
		try {
			ContentValues values = new ContentValues();
			values.put("User_Id", userId);
			values.put("type", type);
			values.put("number", number);
			db.insert(table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除指定用户相关的所有报错信息
	 * 
	 * @param userId
	 */
	public void deleteAllErrorData(long userId) {
		// Reopens the handle if it is null or closed, so a delete still works after the shared
		// database was closed elsewhere.
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String where = "User_Id = ?";
		db.delete(table, where, new String[] { String.valueOf(userId) });
	}

	/**
	 * 根据用户id，查询指定用户的报错信息
	 * 
	 * @param userId
	 * @return
	 */
	public List<Map<String, Object>> getAllErrorData(long userId) {
		Cursor cursor = null;
		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
		// A userId of zero or below skips the query and returns an empty list. Each map in the
		// list holds the keys "type" and "number".
		if (userId > 0) {
			try {
				String sql = "select * from " + table + " where User_Id = " + userId;
				cursor = dbHelper.query(sql);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Map<String, Object> map = new HashMap<String, Object>();
						FeedErrorBackBean cm = new FeedErrorBackBean();
						String type = cursor.getString(cursor
								.getColumnIndex("type"));
						int number = cursor.getInt(cursor
								.getColumnIndex("number"));
						map.put("type", type);
						map.put("number", number);
						lst.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return lst;
	}

}
