/*
 * Keeps a user's exchange items in the InviteExchange table and reads them back as
 * IntegralExchange objects. saveIntegralExchange always inserts, while updateIntegralExchange only
 * changes the row matching User_Id and id, so quetyCnt lets a caller pick the right one for each
 * item. The LocalPic column starts out as the picture value and is later replaced with a local
 * file path by updateGroupImg. Lists come out sorted by price; reads go through DBHelper.query,
 * writes through the writable handle opened in the constructor, and the transaction methods wrap
 * that handle.
 */
package com.dortarex.mixin.integral.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.integral.bean.IntegralExchange;
import com.dortarex.mixin.integral.bean.IntegralExchangeList;

/**
 * 积分兑换对象DB操作类
 *
 */
public class IntegralExchangeDB {
    @SuppressWarnings("unused")
    private final String table = "InviteExchange";

    private DBHelper dbHelper;
    /**
     * Writable handle opened once; all writes and the transaction calls use it.
     */
    private SQLiteDatabase db;

    public IntegralExchangeDB(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 保存积分兑换到DB
     *
     * @param exchange
     */
    public void saveIntegralExchange(IntegralExchange exchange, long User_Id) {
        ContentValues values = new ContentValues();
        values.put("id", exchange.getId());
        values.put("User_Id", User_Id);
        values.put("name", exchange.getName());
        values.put("picture", exchange.getPicture());
        values.put("link", exchange.getLink());
        values.put("category", exchange.getCategory());
        values.put("price", exchange.getPrice());
        values.put("number", exchange.getNumber());
        values.put("used", exchange.getUsed());
        // With a null picture LocalPic is left out, so the insert leaves that column to its table
        // default.
        if (exchange.getPicture() != null) {
            values.put("LocalPic", exchange.getPicture());
        }

        try {
            // No update is tried first, so saving an id that is already stored adds a second row
            // unless a table constraint rejects it; any error stops here and is not passed to the
            // caller.
            db.insert("InviteExchange", null, values);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 更新积分兑换到DB
     *
     * @param exchange
     */
    public void updateIntegralExchange(IntegralExchange exchange, long User_Id) {
        ContentValues values = new ContentValues();
        // id and User_Id are not put in the values, so the row keeps its key and only the item
        // fields change.
        values.put("name", exchange.getName());
        values.put("picture", exchange.getPicture());
        values.put("link", exchange.getLink());
        values.put("category", exchange.getCategory());
        values.put("price", exchange.getPrice());
        values.put("number", exchange.getNumber());
        values.put("used", exchange.getUsed());
        // A non-null picture overwrites LocalPic, replacing any local path stored earlier by
        // updateGroupImg; a null picture keeps the old LocalPic.
        if (exchange.getPicture() != null) {
            values.put("LocalPic", exchange.getPicture());
        }

        try {
            long rows = db.update("InviteExchange", values, "User_Id=? and id=?", new String[]{String.valueOf(User_Id), String.valueOf(exchange.getId())});
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 获取积分兑换列表
     *
     * @param User_Id
     */
    public IntegralExchangeList getIntegralExchangeList(long User_Id) {

        IntegralExchangeList exchanges = new IntegralExchangeList();
        Cursor cursor = null;
        try {
            // Cheapest items first, since price is sorted ascending.
            String sql = "select * from InviteExchange  where User_Id = ?   ORDER BY  price";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    IntegralExchange exchange = cursorFind(cursor);
                    exchanges.getExchanges().add(exchange);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exchanges;
    }

    /**
     * 获取最新(最大)id
     *
     * @param User_Id
     */
    public long getLastestId(long User_Id) {
        long lastUpdateId = 0;
        Cursor cursor = null;
        // Without an alias SQLite names the result column by its expression text, which is why the
        // lookup below uses "max(id)".
        String sql = "select max(id) from InviteExchange where User_Id= " + User_Id;
        try {
            cursor = dbHelper.query(sql, null);
            // The 0 set above is returned when the query fails or gives no row.
            if (cursor != null && cursor.moveToFirst()) {
                lastUpdateId = cursor.getLong(cursor.getColumnIndex("max(id)"));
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
     * 根据User_Id,id查询
     *
     * @param User_Id
     * @param id
     */
    public int quetyCnt(long User_Id, long id) {
        int iCount = 0;
        Cursor cursor = null;

        try {
            // A count above 0 means the item is already stored for this user, so an update fits
            // rather than an insert.
            String sql = "select count(*) from InviteExchange where User_Id = ? and id = ? ";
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
     * 更新图片路径
     *
     * @param User_Id
     * @param id
     * @param localFilePath
     */
    public void updateGroupImg(long User_Id, long id, String localFilePath) {
        ContentValues values = new ContentValues();
        // Only LocalPic changes; the picture column keeps its value.
        values.put("LocalPic", localFilePath);

        // Built from the two numbers directly, so no where arguments are passed.
        String strWhere = "User_Id = " + User_Id + " and id = " + id;
        // When no row matches this user and id, nothing is changed.
        db.update("InviteExchange", values, strWhere, null);
    }

    /**
     * 转为IntegralExchange对象
     *
     * @param cursor
     * @return
     */
    private IntegralExchange cursorFind(Cursor cursor) {
        IntegralExchange exchange = new IntegralExchange();
        exchange.setId(cursor.getLong(cursor.getColumnIndex("id")));
        exchange.setName(cursor.getString(cursor.getColumnIndex("name")));
        exchange.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
        exchange.setLink(cursor.getString(cursor.getColumnIndex("link")));
        exchange.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        exchange.setPrice(cursor.getLong(cursor.getColumnIndex("price")));
        exchange.setNumber(cursor.getLong(cursor.getColumnIndex("number")));
        exchange.setUsed(cursor.getLong(cursor.getColumnIndex("used")));
        // LocalPic holds either the picture value copied at save time or the local path from
        // updateGroupImg, depending on which ran last.
        exchange.setLocalPic(cursor.getString(cursor.getColumnIndex("LocalPic")));

        return exchange;
    }



    /**
     * Call order: beginTransaction, the writes, setTransactionSuccessful, then endTransaction in a
     * finally block; without the success mark the writes roll back.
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
