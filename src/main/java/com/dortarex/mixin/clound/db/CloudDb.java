/*
 * Writes and reads rows of the Guesture table through the shared DBHelper. saveCloundFolder
 * inserts one row per call, and getCloundFolder reads Supper_pwd back for a user.
 */
package com.dortarex.mixin.clound.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.db.DBHelper;

public class CloudDb
{

	private DBHelper	dbHelper;

	private SQLiteDatabase	db;

	public CloudDb(Context context)
	{
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 将猜E码存入数据库
	 */
	public long saveCloundFolder(Long userId, String OpenFlag, String SupperPwd,
			String VisitPwd)
	{
		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("Open_Flag", OpenFlag);
		values.put("Supper_pwd", SupperPwd);
		values.put("Visit_pwd", VisitPwd);

		// Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
		return db.insert("Guesture", null, values);

	}

	/**
	 * 获取猜E手势存储的高级密码
	 */
	public String getCloundFolder(long userId)
	{
		String sql = "select Supper_pwd from Guesture where User_Id= " + userId;
		Cursor cursor = null;
		String superPwd = "";
		try
		{
			cursor = dbHelper.query(sql, null);
			// Only the first matching row is read. With no row, or on any exception, the empty
			// string is returned, and the cursor is always closed.
			if (cursor.moveToFirst())
			{
				superPwd = cursor.getString(cursor.getColumnIndex("Supper_pwd"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return superPwd;

	}

}
