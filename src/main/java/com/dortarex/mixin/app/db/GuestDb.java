/*
 * Keeps per-user settings in the Guesture table: Open_Flag, Supper_pwd, Visit_pwd and Random_key,
 * each row found by User_Id. saveGuest inserts a row, the update methods rewrite one or more
 * columns of the user's rows, and the getters read the first matching row back. Most lookups and
 * updates catch and print exceptions and fall back to a default: "" for strings, false for
 * booleans, -1 for update counts. getAllGuestRandKey and updateAllGuestRandKey form a
 * read-then-rewrite pair for Random_key, and the rewrite runs inside a single transaction.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class GuestDb {
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    public GuestDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Inserts without looking for an existing row (getGuestExist answers that question). It
     * returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long saveGuest(Long User_Id, String Open_Flag, String Supper_pwd, String Visit_pwd,
            String Random_key) {
        ContentValues values = new ContentValues();
        values.put("User_Id", User_Id);
        values.put("Open_Flag", Open_Flag);
        values.put("Supper_pwd", Supper_pwd);
        values.put("Visit_pwd", Visit_pwd);
        values.put("Random_key", Random_key);
        long iret = db.insert("Guesture", null, values);
        getGuestVisitPWd(User_Id);
        getGuestSuperPWd(User_Id);
        return iret;
    }

    // 用户id 对应 的 超级口令
    public String getGuestSuperPWd(long User_Id) {
        String str;
        String sql;
        sql = "select Supper_pwd from Guesture where User_Id= " + User_Id;
        Cursor cursor = null;
        str = "";
        try {
            cursor = dbHelper.query(sql, null);
            // Only the first matching row is read; with no row, or if the query throws, the
            // initial empty string is returned.
            if (cursor.moveToFirst()) {
                str = cursor.getString(cursor
                        .getColumnIndex("Supper_pwd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return str;
    }

    /**
     * Same lookup pattern as getGuestSuperPWd, for Visit_pwd.
     */
    public String getGuestVisitPWd(long User_Id) {
        String str;
        String sql;
        sql = "select Visit_pwd from Guesture where User_Id= " + User_Id;
        Cursor cursor = null;
        str = "";
        try {
            cursor = dbHelper.query(sql, null);
            if (cursor.moveToFirst()) {
                str = cursor.getString(cursor
                        .getColumnIndex("Visit_pwd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return str;
    }

    /**
     * True only when the stored Open_Flag is exactly "on"; any other text, a NULL value, a missing
     * row or a failed query gives false.
     */
    public boolean getGuestOpenFlag(long User_Id) {
        String str;
        String sql;
        sql = "select Open_Flag from Guesture where User_Id= " + User_Id;
        Cursor cursor = null;
        str = "";
        try {
            cursor = dbHelper.query(sql, null);
            if (cursor.moveToFirst()) {
                str = cursor.getString(cursor
                        .getColumnIndex("Open_Flag"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        boolean bFlag = false;
        if ("on".equals(str)) {
            bFlag = true;
        }
        return bFlag;
    }

    /**
     * Reopens the handle if it is null or closed, then deletes every row for this user. Unlike the
     * other methods, it does not catch exceptions.
     */
    public void deleteGuestBtId(long loginUserId) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete("Guesture",
                "User_Id = ?",
                new String[] { String.valueOf(loginUserId) });
    }

    // 密码，用户id
    public int updateGuestSuper(String pwd, long User_Id) {
        int ret = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("Supper_pwd", pwd);
            String strWhere = "User_Id = " + User_Id;
            ret = db.update("Guesture", args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // 密码，用户id
    public int updateGuestVisit(String pwd, long User_Id) {
        int ret = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("Visit_pwd", pwd);
            String strWhere = "User_Id = " + User_Id;
            ret = db.update("Guesture", args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The flag is stored as given, and getGuestOpenFlag reads back true only for "on".
     */
    public int updateGuestOpenFlag(String flag, long User_Id) {
        int ret = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("Open_Flag", flag);
            String strWhere = "User_Id = " + User_Id;
            ret = db.update("Guesture", args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // 密码，用户id
    public int updateGuestPWd(Long User_Id, String Open_Flag, String Supper_pwd,
            String Visit_pwd) {
        int ret = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("Open_Flag", Open_Flag);
            args.put("Supper_pwd", Supper_pwd);
            args.put("Visit_pwd", Visit_pwd);
            String strWhere = "User_Id = " + User_Id;
            ret = db.update("Guesture", args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Replaces only Random_key and returns the rows changed, or -1 on an exception.
     */
    public int updateGuestRandomKey(Long User_Id, String newRandomKey) {
        int ret = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("Random_key", newRandomKey);
            String strWhere = "User_Id = " + User_Id;
            ret = db.update("Guesture", args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getGuestRandomKey(long User_Id) {
        String str;
        // A user id of 0 or less returns "" without touching the database.
        if (User_Id <= 0) {
            return "";
        }

        String sql;
        sql = "select Random_key from Guesture where User_Id= " + User_Id;
        Cursor cursor = null;
        str = "";
        try {
            cursor = dbHelper.query(sql, null);
            if (cursor.moveToFirst()) {
                str = cursor.getString(cursor
                        .getColumnIndex("Random_key"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return str;
    }

    /**
     * btId is unboxed to long, so it must not be null. The result is true when the stored key is
     * neither null nor empty.
     */
    public boolean getRandomKeyFlag(Long btId) {
        String RandomKey = getGuestRandomKey(btId);
        if (TextUtils.isEmpty(RandomKey)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 确定数据库中是否存在改ID
     *
     * @param User_Id
     */
    public boolean getGuestExist(long User_Id) {
        boolean rs = false;
        if (User_Id <= 0) {
            return rs;
        }

        String sql;
        sql = "select count(*) from Guesture where User_Id= " + User_Id;
        Cursor cursor = null;
        try {
            int iret = 0;
            cursor = dbHelper.query(sql, null);
            if (cursor.moveToFirst()) {
                iret = cursor.getInt(0);
            }
            // Any count above zero counts as present, including duplicate rows.
            rs = iret > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return rs;
    }

    /**
     * The query is limited to the one given userid. Because the map is keyed by User_Id, duplicate
     * rows collapse to the last key read. An empty map means no rows, while null is returned if
     * the cursor is null or the query throws before the map exists.
     */
    public Map<Long, String> getAllGuestRandKey(long userid) {
        Map<Long, String> keyList = null;
        Cursor cursor = null;
        try {
            String sql = "select User_Id,Random_key from Guesture where User_Id="
                    + userid;
            cursor = dbHelper.query(sql);
            if (cursor != null) {
                keyList = new HashMap<Long, String>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndex("User_Id"));
                    String randKey = cursor
                            .getString(cursor
                                    .getColumnIndex("Random_key"));
                    keyList.put(id, randKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keyList;
    }

    /**
     * A null or empty map does nothing. Each entry writes its value as Random_key for the User_Id
     * in its key, value bound first to match the SQL. If any statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every entry.
     */
    public void updateAllGuestRandKey(Map<Long, String> keyList) {
        if (keyList != null && keyList.size() > 0) {
            String sql = "update Guesture set Random_key=? where User_Id=?";
            try {
                db.beginTransaction();
                Iterator<Entry<Long, String>> entries = keyList.entrySet()
                        .iterator();
                while (entries.hasNext()) {
                    Entry<Long, String> entry = entries.next();
                    db.execSQL(sql, new Object[] { entry.getValue(),
                            entry.getKey() });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }
}
