/*
 * Stores and reads per-user password rows in the "Guesture" table through the shared DBHelper. The
 * constructor opens the writable database once, and the instance reuses it. saveCloundFolder
 * inserts a row, and getCloundFolder reads back that user's Supper_pwd column.
 */
package com.dortarex.mixin.clound.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.db.DBHelper;

public class CloundDb {
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	public CloundDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long saveCloundFolder(Long userId, String openFlag, String superPwd, String visitPwd) {

		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("Open_Flag", openFlag);
		values.put("Supper_pwd", superPwd);
		values.put("Visit_pwd", visitPwd);
		return db.insert("Guesture", null, values);
	}
	public String getCloundFolder(long id){
		// The id is a long concatenated into the SQL, so it only ever adds digits and an optional
		// sign.
		String selectGesture = "select " +
				"Supper_pwd"
				+" from "+"Guesture"+" where "+"User_Id" +
				"= "+id;
		Cursor cursor = null;
		// The empty string is returned when no row matches or the query throws.
		String cloudPwd="";
		try {
			cursor = dbHelper.query(selectGesture,null);
			// Only the first matching row is read, even if several rows share the same User_Id.
			if (cursor.moveToFirst()) {
				cloudPwd=cursor.getString(cursor.getColumnIndex("Supper_pwd"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();	
			}
		}
		return cloudPwd;
	}
}
