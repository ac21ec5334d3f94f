/*
 * Keeps per-user, per-group file transfer records in the FriendFileTmp table, keyed by user, group
 * and FileID. saveFriendFileTmp adds a row, updateUpdateFile records progress through currentSize
 * and uploadState, and the delete methods clear one file, the finished ones or a whole group.
 * Counting methods report how many rows match, and deleteFile uses quetyCnt_id before it deletes.
 * Reads return FriendFileTmp objects built by cursorFind, newest first. The transaction methods
 * wrap the same writable database as db.
 */
package com.dortarex.mixin.friend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.friend.bean.FriendFileTmp;

import java.util.ArrayList;
import java.util.List;

public class FriendFileTmpDb {
    private DBHelper dbHelper;
    /**
     * Writable database taken from the shared helper. insert and update go through it; raw SQL
     * goes through dbHelper.execute.
     */
    private SQLiteDatabase db;
    private final String table = "FriendFileTmp";

    public FriendFileTmpDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Always inserts a new row without checking for an existing FileID, so saving the same file
     * twice gives two rows. uploadState and percent are not written here.
     */
    public void saveFriendFileTmp(FriendFileTmp fileTmp, long userId, long groupId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("User_Id", userId);
        contentValues.put("GroupId", groupId);
        contentValues.put("FileID", fileTmp.getFileID());
        contentValues.put("FileName", fileTmp.getFileName());
        contentValues.put("FilePath", fileTmp.getFilePath());
        contentValues.put("SerPath", fileTmp.getSerPath());
        contentValues.put("FileSize", fileTmp.getFileSize());
        contentValues.put("currentSize", fileTmp.getCurrentSize());
        contentValues.put("FileType", fileTmp.getFileType());
        contentValues.put("ValidDay", fileTmp.getValidDay());
        contentValues.put("RandomKey", fileTmp.getRandomKey());
        contentValues.put("createTime", fileTmp.getCreateTime());
        db.insert(table, null, contentValues);
    }


    public int quetyCnt(long userId, long groupId) {
        // Counts the rows for one user and group. The result is 0 on error or when none exist.
        int iCount = 0;
        Cursor cursor = null;
        try {
            String sql = "select count(*) from " + table + " where User_Id" + " = ? " + " and "
                    + "GroupId" + " = ?  ";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId),
                    String.valueOf(groupId)});
            if (cursor != null && cursor.moveToFirst()) {
                iCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return iCount;
    }

    public int quetyCnt_id(long userId, long groupId, long fileID) {
        // Counts the rows for one file. A value above 1 means the file was saved more than once.
        int iCount = 0;
        Cursor cursor = null;
        try {
            String sql = "select count(*) from " + table + " where User_Id" + " = ? " + " and "
                    + "GroupId" + " = ? " + " and " + " FileID" + " = ? ";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId),
                    String.valueOf(groupId), String.valueOf(fileID)});
            if (cursor != null && cursor.moveToFirst()) {
                iCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return iCount;
    }

    /**
     * 返回上传文件的信息
     */
    public List<FriendFileTmp> getFriendFileTmp(long userId, long groupId) {
        List<FriendFileTmp> userList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Newest records come first.
            String sql = "select * from " + table + "  " + " where User_Id = ? " + " and "
                    + "GroupId" + " = ?" + " order by createTime desc";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf
                    (groupId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FriendFileTmp friendFileTmp = cursorFind(cursor);
                    userList.add(friendFileTmp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userList;
    }

    public void updateUpdateFile(long userId, long fileId, long groupId, long currentSize, int
            uploadState) {
        try {
            ContentValues contentValues = new ContentValues();
            // SQLite matches column names without regard to case, so fileId here finds the FileID
            // column. Every duplicate row of the file gets the same progress values.
            String selection = "User_Id = ? and fileId = ? and GroupId = ? ";
            contentValues.put("currentSize", currentSize);
            contentValues.put("uploadState", uploadState);
            db.update(table, contentValues, selection, new String[]{String.valueOf(userId),
                    String.valueOf(fileId), String.valueOf(groupId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFile(long userId, long groupId, long fileId) {
        // The count is checked first, so the DELETE runs only when at least one row exists. If
        // several rows exist, all of them are removed.
        int iCnt = quetyCnt_id(userId, groupId, fileId);
        if (iCnt != 0) {
            String sql = "delete from " + table + " where  User_Id= " + userId + " and" + " GroupId" +
                    " " + "= " + groupId + " and  " + "fileID = "
                    + fileId;
            dbHelper.execute(sql);
        }
    }

    /**
     * Removes only rows whose uploadState equals OVER, which leaves unfinished transfers in place.
     */
    public void deleteAllOver(long userId, long groupId) {
        String sql = "delete from " + table + " where  User_Id= " + userId + " and" + " GroupId" +
                " " + "= " + groupId + " " + "and " +
                "uploadState=  " + EnumType.FileControlStatus.OVER.value;
        dbHelper.execute(sql);
    }

    public void deleteAll(long userId, long groupId) {
        // Removes every record of this user's group, whatever its state.
        String sql = "delete from " + table + " where  User_Id= " + userId + " and" + " GroupId" +
                " " + "= "
                + groupId;
        dbHelper.execute(sql);
    }

    private FriendFileTmp cursorFind(Cursor cursor) {
        FriendFileTmp friendFileTmp = new FriendFileTmp();
        // Reads uploadState and percent, which saveFriendFileTmp does not write, so their values
        // come from updateUpdateFile or from the table itself.
        friendFileTmp.setUserId(cursor.getLong(cursor.getColumnIndex("User_Id")));
        friendFileTmp.setGroupId(cursor.getLong(cursor.getColumnIndex("GroupId")));
        friendFileTmp.setFileID(cursor.getLong(cursor.getColumnIndex("FileID")));
        friendFileTmp.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
        friendFileTmp.setFilePath(cursor.getString(cursor.getColumnIndex("FilePath")));
        friendFileTmp.setSerPath(cursor.getString(cursor.getColumnIndex("SerPath")));
        friendFileTmp.setFileSize(cursor.getLong(cursor.getColumnIndex("FileSize")));
        friendFileTmp.setCurrentSize(cursor.getLong(cursor.getColumnIndex("currentSize")));
        friendFileTmp.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
        friendFileTmp.setValidDay(cursor.getString(cursor.getColumnIndex("ValidDay")));
        friendFileTmp.setRandomKey(cursor.getString(cursor.getColumnIndex("RandomKey")));
        friendFileTmp.setUploadState(cursor.getInt(cursor.getColumnIndex("uploadState")));
        friendFileTmp.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
        return friendFileTmp;
    }

    /**
     * Pair with endTransaction in a finally block. Without setTransactionSuccessful, Android rolls
     * the transaction back.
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
