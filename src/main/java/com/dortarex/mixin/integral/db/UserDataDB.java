/*
 * Stores and reads per-user account data in the UserDataInfo table of the SQLite database obtained
 * from the DBHelper singleton. The data covers invite counts and flag, cloud and friend space, VIP
 * state and deadline, email binding, a last-sync time, and the latest message ids and times per
 * message kind. saveUserInfo, saveLastTime, updateFriendParams and updateCloudSpace update the
 * User_Id row and insert one when nothing matched. The other update and set methods change only a
 * row that already exists, so one of those four must run first for a new user. Readers fall back
 * to zero or false values when no row matches.
 */
package com.dortarex.mixin.integral.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.integral.bean.IntegralInfo;

/**
 * 用于操作用户信息的数据库类
 * 
 */
public class UserDataDB {

	/**
	 * Shared helper used for some queries; the other reads and all writes go through db.
	 */
	private DBHelper dbHelper;
	private final String table = "UserDataInfo";
	/**
	 * Writable handle opened once in the constructor and reused by every write and by several
	 * reads for the object's lifetime.
	 */
	private SQLiteDatabase db;

	public UserDataDB(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Always inserts and never updates, so a second call for the same user does not change the
	 * first row's values. VIP, deadline and email columns are not written here. Errors are printed
	 * and swallowed.
	 */
	public void saveInviteCodeFlag(long userId, int useFlag, int total,
			long cloudSpace, long cloudSpaceTotal, long frendSpace,
			long frendSpaceTotal) {
		try {
			ContentValues values = new ContentValues();
			values.put("User_Id", userId);
			values.put("Used_Flag", useFlag);
			values.put("Invite_total", total);
			values.put("cloundSpaceNow", cloudSpace); // 云盘空间已使用
			values.put("cloundSpaceMax", cloudSpaceTotal); // 云盘总空间
			values.put("friendSpaceNow", frendSpace); // 好友空间已使用
			values.put("friendSpaceMax", frendSpaceTotal); // 好友总空间
			db.insert(table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向数据库中保存整个用户的数据信息，不修改小秘书标志
	 */
	public long saveUserInfo(long userId, long invitetotal, long cloundSpaceNow,
			long cloundSpaceMax, int isVip, long deadLine, String email) {
		// Passing -1 makes the full overload skip Is_Assistant, so an existing assistant flag
		// survives the save.
		return saveUserInfo(userId, invitetotal, cloundSpaceNow, cloundSpaceMax, isVip, deadLine, email, -1);
	}
	
	/**
	 * 向数据库中保存整个用户的数据信息，已有记录则更新，否则插入
	 * @param isAssistantFlag 是否为小秘书信息，-1 表示不修改
	 */
	public long saveUserInfo(long userId, long invitetotal, long cloundSpaceNow,
			long cloundSpaceMax, int isVip, long deadLine, String email, int isAssistantFlag) {
		// Stays -1 if an exception is thrown before update or insert returns a value.
		long ret = -1;
		try {

			ContentValues values = new ContentValues();
			values.put("User_Id", userId);
			values.put("Invite_total", invitetotal); // 邀请码总用数
			values.put("cloundSpaceNow", cloundSpaceNow); // 云盘空间已使用
			values.put("cloundSpaceMax", cloundSpaceMax); // 云盘总空间
			values.put("isvip", isVip);
			values.put("deadline", deadLine);
			
			// -1 is the sentinel for not changing the flag; any other value, including 0, is
			// written.
			if(isAssistantFlag != -1) {
				values.put("Is_Assistant", isAssistantFlag);
			}
			// For a null or empty email only the status is set to UNBIND. The email column is not
			// touched, so on update the previously stored address remains.
			if (TextUtils.isEmpty(email)) {
				values.put("emailBindStatus",
						EnumType.EMAILBINDRSTATUS.UNBIND.value);
			} else {
				values.put("email", email);
				values.put("emailBindStatus",
						EnumType.EMAILBINDRSTATUS.BIND.value);
			}
			// Update returns the number of rows changed; 0 means no row exists yet, so the same
			// values, including User_Id, are inserted. For example, the first save for user 42
			// inserts and returns the new row id (or -1 on failure), and a later save returns 1.
			ret = db.update(table, values, "User_Id=?",
					new String[] { String.valueOf(userId) });
			if (ret <= 0) {
				ret = db.insert(table, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 向数据库中保存用户的 lastTime 时间信息
	 */
	public long saveLastTime(long userId, long lastTime) {
		long ret = -1;
		try {

			// Only lastTime goes into the update, so the row's other columns are left as they are.
			ContentValues values = new ContentValues();
			values.put("lastTime", lastTime);
			ret = db.update(table, values, "User_Id = ?", new String[] { String.valueOf(userId) });
			if (ret <= 0) {
				// User_Id is added only on the insert path, because the update already matched on
				// it.
				values.put("User_Id", userId);
				ret = db.insert(table, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public long getLastTime(long userId) {
		Cursor cursor = null;
		long last = 0;
		try {
			// A non-positive id skips the query and yields 0, the same value returned when no row
			// or no time exists.
			if (userId > 0) {
				String sql = "select lastTime from " + table + " where User_Id = ? ";
				cursor = dbHelper.query(sql, new String[] { String.valueOf(userId) });

				if (cursor != null && cursor.moveToFirst()) {
					last = cursor.getLong(0);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return last;
	}
	/**
	 * 查询数据库中该用户的记录条数
	 */
	public int quetyCnt(long userId) {
		int cnt = 0;
		Cursor cursor = null;
		try {
			// Returns 0 when there is no matching row or the query fails.
			String sql = "select count(*) from " + table + " where User_Id = ? ";
			cursor = dbHelper.query(sql, new String[] { String.valueOf(userId) });

			if (cursor != null && cursor.moveToFirst()) {

				cnt = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cnt;
	}
	
	/**
	 * Like the update methods that follow, this builds the WHERE clause from the numeric id and
	 * only changes an existing row. With no row it does nothing and inserts nothing.
	 */
	public void updateUseFlag(long userId, int useFlag) {
		try {
			ContentValues values = new ContentValues();
			values.put("Used_Flag", useFlag);
			String sql = "User_Id = " + userId;
			db.update(table, values, sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateTotal(long userId, int total) {
		try {
			ContentValues values = new ContentValues();
			values.put("Invite_total", total);
			String sql = "User_Id = " + userId;
			db.update(table, values, sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null email is stored as NULL in the column.
	 */
	public void updateEmail(long userId, String email) {
		try {
			ContentValues values = new ContentValues();
			values.put("email", email);
			String sql = "User_Id = " + userId;
			db.update(table, values, sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the status; the email column is left as it is.
	 */
	public void updateEmailBindStatus(long userId, int bindStatus) {
		try {
			ContentValues values = new ContentValues();
			values.put("emailBindStatus", bindStatus);
			String sql = "User_Id = " + userId;
			db.update(table, values, sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int updateCloudSpace(long userId, long cloudSpace, long cloudSpaceTotal) {
		int ret = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("cloundSpaceNow", cloudSpace); // 云盘已使用
			values.put("cloundSpaceMax", cloudSpaceTotal); // 云盘总空间
			String sql = "User_Id = " + userId;
			// This value is returned even when the insert below runs, so a first-time save reports
			// 0 rather than the new row id.
			ret = db.update(table, values, sql, null);
			if (ret <= 0) { values.put("User_Id", userId); db.insert(table, null, values); } // no row before Setting's fetch
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	

	public void updateFriendSpace(long userId, long frendSpace,
			long frendSpaceTotal) {
		try {
			ContentValues values = new ContentValues();
			values.put("friendSpaceNow", frendSpace); // 好友空间已使用
			values.put("friendSpaceMax", frendSpaceTotal); // 好友总空间
			String sql = "User_Id = " + userId;
			// Friend space has no insert fallback, unlike cloud space.
			db.update(table, values, sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any nonzero stored value counts as VIP. A missing row or any exception gives false without
	 * logging.
	 */
	public boolean getIsVip(long userID) {
		boolean result = false;
		String sql = "select isVip from " + table
				+ "  where User_Id = ? ";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(userID) });
			if (cursor != null && cursor.moveToFirst()) {
				int isVip = cursor.getInt(cursor.getColumnIndex("isVip"));
				if (isVip == 0) {
					result = false;
				} else {
					result = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// 更新用户的 VIP、截止时间和使用标志，没有记录时插入
	public long updateFriendParams(long userId, int isVip, long deadLine,
			int useFlag) {
		// Follows the same update-then-insert sequence as saveUserInfo. User_Id is included in the
		// values, so an update rewrites the same id.
		long ret = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("User_Id", userId);
			values.put("isvip", isVip);
			values.put("deadline", deadLine);
			values.put("Used_Flag", useFlag);
			ret = db.update(table, values, "User_Id=?",
					new String[] { String.valueOf(userId) });
			if (ret <= 0) {
				ret = db.insert(table, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 返回查询到的用户积分等的所有相关信息
	 * 
	 * @param userId
	 *            用户ID
	 * @return 用户积分信息各属性数据对象
	 */
	public IntegralInfo getInviteInfo(long userId) {
		// Returned as constructed when no row matches or the query fails, so callers get default
		// field values rather than null.
		IntegralInfo info = new IntegralInfo();
		Cursor cursor = null;
		String sql = "select * from " + table + "  where User_Id = ? ";
		try {
			cursor = dbHelper.query(sql, new String[] { String.valueOf(userId) });
			// Every matching row overwrites the same object, so if several rows share the id, the
			// last one read wins.
			while (cursor.moveToNext()) {
				info.setUserFlag(cursor.getInt(cursor
						.getColumnIndex("Used_Flag")));// 邀请码使用状态
				info.setIntegralTotal(cursor.getLong(cursor
						.getColumnIndex("Invite_total"))); // 邀请码总用数
				info.setCloundSpaceNow(cursor.getLong(cursor
						.getColumnIndex("cloundSpaceNow"))); // 云盘空间已使用
				info.setCloundSpaceMax(cursor.getLong(cursor
						.getColumnIndex("cloundSpaceMax"))); // 云盘总空间
				info.setFriendSpaceNow(cursor.getLong(cursor
						.getColumnIndex("friendSpaceNow")));// 好友空间已使用
				info.setFriendSpaceMax(cursor.getLong(cursor
						.getColumnIndex("friendSpaceMax"))); // 好友总空间
				// A nonzero stored value maps to true, and 0 maps to false.
				info.setIsVip(cursor.getInt(cursor
						.getColumnIndex("isVip")) == 0 ? false
						: true);
				info.setDeadline(cursor.getLong(cursor.getColumnIndex("deadline")));
				info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				info.setEmailBindStatus(cursor.getInt(cursor.getColumnIndex("emailBindStatus")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}

	/**
	 * 查询获取当前用户的云盘空间信息
	 * 
	 * @param userID 用户ID
	 * @return 数组[0]：已使用空间，数组[1]：总空间
	 */
	public long[] getCloudSpace(long userID) {
		// Returns null for a non-positive id but {0, 0} when the id is valid and no row exists, so
		// callers must handle both results.
		if (userID <= 0)
			return null;
		long[] result = new long[2];
		
		Cursor cursor = null;
		String sql = "select cloundSpaceNow,cloundSpaceMax from " + table + "  where User_Id = ? ";
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(userID) });
			if (cursor != null && cursor.moveToFirst()) {
				result[0] = cursor.getLong(cursor
						.getColumnIndex("cloundSpaceNow")); // 云盘空间已使用
				result[1] = cursor.getLong(cursor
						.getColumnIndex("cloundSpaceMax")); // 云盘总空间
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * A plain UPDATE, so nothing changes until a row for the user exists. Unlike most writers
	 * here, SQL errors are not caught and reach the caller.
	 */
	public void setMaxMsgId(long userId, long maxMsgId) {
		String sql = "UPDATE UserDataInfo SET maxMsgId = ? WHERE User_Id = ?";
		db.execSQL(sql, new String[]{""+maxMsgId, ""+userId});
	}
	public void setMaxGroupMsgId(long userId, long maxMsgId) {
		String sql = "UPDATE UserDataInfo SET maxGroupMsgId = ? WHERE User_Id = ?";
		db.execSQL(sql, new String[]{""+maxMsgId, ""+userId});
	}
	public void setMaxNoticeMsgId(long userId, long maxMsgId) {
		String sql = "UPDATE UserDataInfo SET maxNoticeMsgId = ? WHERE User_Id = ?";
		db.execSQL(sql, new String[]{""+maxMsgId, ""+userId});
	}
	
	/**
	 * The time setters follow the same pattern as the id setters: update only, no insert, no
	 * exception handling.
	 */
	public void setMaxMsgTime(long userId, long time) {
		String sql = "UPDATE UserDataInfo SET msglastTime = ? WHERE User_Id = ?";
		db.execSQL(sql, new String[]{""+time, ""+userId});
	}
	public void setMaxGroupMsgTime(long userId, long time) {
		String sql = "UPDATE UserDataInfo SET groupMsgLastTime = ? WHERE User_Id = ?";
		db.execSQL(sql, new String[]{""+time, ""+userId});
	}
	public void setMaxNoticeMsgTime(long userId, long time) {
		String sql = "UPDATE UserDataInfo SET maxNoticeMsgTime = ? WHERE User_Id = ?";
		db.execSQL(sql, new String[]{""+time, ""+userId});
	}

	/**
	 * Returns 0 when no row exists. Each id getter has no try/catch, so query errors propagate.
	 * The cursor is closed before returning.
	 */
	public long getMaxMsgId(long userId){
		String sql = "SELECT maxMsgId FROM UserDataInfo WHERE User_Id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{""+userId});
		long maxMsgId = 0;
		if (cursor.moveToFirst()) {
			maxMsgId = cursor.getLong(0);
		}
		cursor.close();
		return maxMsgId;
	}
	public long getMaxGroupMsgId(long userId){
		String sql = "SELECT maxGroupMsgId FROM UserDataInfo WHERE User_Id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{""+userId});
		long maxMsgId = 0;
		if (cursor.moveToFirst()) {
			maxMsgId = cursor.getLong(0);
		}
		cursor.close();
		return maxMsgId;
	}
	public long getMaxNoticeMsgId(long userId){
		String sql = "SELECT maxNoticeMsgId FROM UserDataInfo WHERE User_Id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{""+userId});
		long maxMsgId = 0;
		if (cursor.moveToFirst()) {
			maxMsgId = cursor.getLong(0);
		}
		cursor.close();
		return maxMsgId;
	}

	/**
	 * Each time getter follows the id getters: 0 for a missing row, and errors propagate to the
	 * caller.
	 */
	public long getMaxMsgTime(long userId){
		String sql = "SELECT msglastTime FROM UserDataInfo WHERE User_Id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{""+userId});
		long time = 0;
		if (cursor.moveToFirst()) {
			time = cursor.getLong(0);
		}
		cursor.close();
		return time;
	}
	public long getMaxGroupMsgTime(long userId){
		String sql = "SELECT groupMsgLastTime FROM UserDataInfo WHERE User_Id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{""+userId});
		long time = 0;
		if (cursor.moveToFirst()) {
			time = cursor.getLong(0);
		}
		cursor.close();
		return time;
	}
	public long getMaxNoticeMsgTime(long userId){
		String sql = "SELECT maxNoticeMsgTime FROM UserDataInfo WHERE User_Id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{""+userId});
		long time = 0;
		if (cursor.moveToFirst()) {
			time = cursor.getLong(0);
		}
		cursor.close();
		return time;
	}
}
