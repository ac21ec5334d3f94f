/*
 * Keeps one LockTime value per user in the LockScreenTime table. getLockTime reads that value and
 * seeds a row holding LockType.NEVER when none exists. HasContainUser writes a new value by update
 * or insert, and Clear removes the rows of all users.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.config.EnumType;

public class LockScreenTimeDb {
    private final String table = "LockScreenTime";
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    public LockScreenTimeDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 获取锁屏时间
     *
     * @param User_Id
     *            用户ID
     * @return 时间长度
     */
    public int getLockTime(long User_Id) {
        int iret;
        String sql;
        sql = "select LockTime from LockScreenTime where User_Id= " + User_Id;
        Cursor cursor = null;
        // NEVER is what the method returns for a non-positive id, a missing row or a failed query.
        iret = EnumType.LockType.NEVER.value;
        if (User_Id > 0) {
            try {
                cursor = dbHelper.query(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    iret = cursor.getInt(cursor
                            .getColumnIndex("LockTime"));
                } else {
                    // Seeds the missing row with NEVER so that later reads find it; this call
                    // returns NEVER as well.
                    insertTimes(
                            EnumType.LockType.NEVER.value,
                            User_Id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return iret;
    }

    /**
     * Deletes every user's row, reopening the handle first if it is null or closed.
     */
    public void Clear() {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete(table, null, null);
    }

    /**
     * Writes the lock time for one user, choosing update or insert by whether a row exists. Errors
     * are printed and not returned.
     */
    public void HasContainUser(int time, long User_Id) {
        Cursor cursor = null;
        try {
            cursor = db.query(table,
                    new String[] { "User_Id" },
                    "User_Id=?",
                    new String[] { "" + User_Id }, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                // 表中存在数据就更新
                updateTimes(time, User_Id);
            } else {
                // 第一次改变设置值时就向表中插一条记录
                insertTimes(time, User_Id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Returns the number of rows changed, or -1 if the update throws.
     */
    private int updateTimes(int time, long User_Id) {
        int ret = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("LockTime", time);
            String strWhere = "User_Id = "
                    + User_Id;
            ret = db.update(table, args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private long insertTimes(int time, long user_id) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("LockTime", time);
            values.put("User_Id", user_id);
            // The nullColumnHack argument applies only to an empty ContentValues; here both
            // columns are always set, so it has no effect.
            result = db.insert(table,
                    "User_Id,LockTime", values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
