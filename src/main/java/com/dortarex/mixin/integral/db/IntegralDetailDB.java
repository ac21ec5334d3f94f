/*
 * Stores and reads a user's points change records in the InviteDetail table of the shared SQLite
 * database. Writes go straight to the writable handle taken in the constructor. Reads go through
 * DBHelper.query, and cursorFind turns each row into an IntegralDetail. saveIntegralDetail updates
 * a row by id and inserts only when nothing was updated, so saving the same record twice leaves
 * one row. The transaction methods let a caller wrap many saves in one transaction, and read
 * methods print errors and return their default or partly filled result instead of throwing.
 */
package com.dortarex.mixin.integral.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.integral.bean.IntegralDetail;
import com.dortarex.mixin.integral.bean.IntegralDetailList;

/**
 * 积分明细对象DB操作类
 *
 */
public class IntegralDetailDB {
    @SuppressWarnings("unused")
    private final String table = "InviteDetail";

    /**
     * Shared helper from DBHelper.getInstance; every read in this class runs through its query
     * method.
     */
    private DBHelper dbHelper;
    /**
     * Writable handle opened once in the constructor; saves and the transaction calls all use it,
     * so saves made between beginTransaction and endTransaction fall inside that transaction.
     */
    private SQLiteDatabase db;

    public IntegralDetailDB(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 保存积分明细到DB
     *
     * @param integralDetail
     */
    public void saveIntegralDetail(IntegralDetail integralDetail, long userid) {
        ContentValues values = new ContentValues();
        values.put("id", integralDetail.getId());
        values.put("User_Id", userid);
        values.put("change_type", integralDetail.getChange_type());
        values.put("credits", integralDetail.getCredits());
        values.put("content", integralDetail.getContent());
        values.put("created_at", integralDetail.getCreated_at());

        // The match is on id alone, not User_Id, so an id already stored under another user is
        // overwritten and moved to userid.
        long rows = db.update("InviteDetail", values, "id = ?", new String[]{String.valueOf(integralDetail.getId())});
        // Zero rows updated means the id is new; e.g. saving id 7 twice inserts on the first call
        // and only updates on the second.
        if (rows <= 0) {
            db.insert("InviteDetail", null, values);
        }
    }

    /**
     * 获取积分明细列表(全部)
     *
     * @param User_Id
     */
    public IntegralDetailList getIntegralDetailList(long User_Id) {

        IntegralDetailList details = new IntegralDetailList();
        Cursor cursor = null;
        try {
            // Newest first by created_at, which is read back as a string, so the order follows the
            // stored text.
            String sql = "select * from InviteDetail  where User_Id = ?   ORDER BY  created_at desc";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    IntegralDetail detail = cursorFind(cursor);
                    details.getDetails().add(detail);
                }
            }
        } catch (Exception e) {
            // On failure the list still comes back, holding any rows added before the error; it is
            // never null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return details;
    }

    /**
     * 获取最新(最大)id
     *
     * @param User_Id
     */
    public long getLastestId(long User_Id) {
        long lastUpdateId = 0;
        Cursor cursor = null;
        // Aliased as maxId so the column can be found by name below.
        String sql = "select max(id) as maxId from InviteDetail where User_Id= " + User_Id;
        try {
            cursor = dbHelper.query(sql, null);
            // The 0 set above is returned when the query fails or gives no row.
            if (cursor != null && cursor.moveToFirst()) {
                lastUpdateId = cursor.getLong(cursor.getColumnIndex("maxId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastUpdateId;
    }

    /**
     * 根据User_Id、id查询
     *
     * @param User_Id
     * @param id
     */
    public int quetyCnt(long User_Id, long id) {
        int iCount = 0;
        Cursor cursor = null;

        try {
            // A count above 0 means this user already has a record with this id.
            String sql = "select count(*) from InviteDetail where User_Id = ? and id = ? ";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id), String.valueOf(id)});
            if (cursor != null && cursor.moveToFirst()) {
                iCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return iCount;
    }

    /**
     * 获取积分明细列表(按变动类型)
     *
     * @param User_Id
     * @param change_type
     */
    public IntegralDetailList getIntegralRecordList(long User_Id, int change_type) {

        IntegralDetailList details = new IntegralDetailList();
        Cursor cursor = null;
        try {
            String sql = "select * from InviteDetail  where User_Id = ?  and  change_type = ?  ORDER BY  created_at desc";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id), String.valueOf(change_type)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    IntegralDetail detail = cursorFind(cursor);
                    details.getDetails().add(detail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return details;
    }

    /**
     * 获取指定变动类型的积分总和
     *
     * @param User_Id
     * @param change_type
     */
    public long getSumIntegral(long User_Id, int change_type) {

        long sum = 0;
        Cursor cursor = null;
        try {
            // Adds the credits of every row of this user with the given change_type; records of
            // 10, 5 and -3 give 12.
            String sql = "select  SUM(credits)  from InviteDetail  where User_Id = ?  and  change_type = ?  ";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id), String.valueOf(change_type)});
            if (cursor != null && cursor.moveToFirst()) {
                sum = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sum;
    }


    /**
     * 转为IntegralDetail对象
     *
     * @param cursor
     * @return
     */
    private IntegralDetail cursorFind(Cursor cursor) {
        IntegralDetail detail = new IntegralDetail();
        // Columns are looked up by name, so their order in the table does not matter; User_Id is
        // not read back into the object.
        detail.setId(cursor.getLong(cursor.getColumnIndex("id")));
        detail.setChange_type(cursor.getInt(cursor.getColumnIndex("change_type")));
        detail.setCredits(cursor.getLong(cursor.getColumnIndex("credits")));
        detail.setContent(cursor.getString(cursor.getColumnIndex("content")));
        detail.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));

        return detail;
    }



    /**
     * Call order: beginTransaction, the writes, setTransactionSuccessful, then endTransaction in a
     * finally block; ending without the success mark rolls the writes back.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

}
