/*
 * Stores and reads per-user face (emoji) rows in the FacesDetails table through one writable
 * SQLiteDatabase, which the constructor takes from the DBHelper singleton. Writes go straight to
 * that database, while counts and lookups run through dbHelper.query. The two list readers join
 * FacesPackage and decrypt GIF rows in two steps: the stored randomKey is decrypted with the
 * caller's local password, then fileContent with that key. getAllFacesRandomKey and
 * updateAllFacesRandomKey read and rewrite keys by row Id. The transaction wrappers let callers
 * group several of these writes.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.FacesBean;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情详情表操作
 */
public class FacesDetailsDb {

    private final String TAG = FacesDetailsDb.class.getSimpleName();

    /**
     * Table name used by every statement in this class.
     */
    private final String table = "FacesDetails";

    /**
     * Opened once in the constructor and shared by all writes and the transaction wrappers; only
     * deleteFacesByPkgId reopens it if it has been closed.
     */
    private SQLiteDatabase db;

    /**
     * Used for every read through query, and to reopen db when it is found closed.
     */
    private DBHelper dbHelper;

    /**
     * The database is opened eagerly here, so the first write does not have to open it.
     */
    public FacesDetailsDb(Context context) {
        dbHelper = DBHelper.getInstance(context);

        db = dbHelper.getWritableDatabase();
    }


    /**
     * Upsert: it first tries an update, and inserts only when the update touched no rows. It never
     * writes randomKey or updateTime, so an update keeps those columns as they were.
     */
    public void saveFacesDetails(FacesBean faces, long userId, long facesPkgId) {
        ContentValues values = new ContentValues();

        values.put("User_Id", userId);
        values.put("facepkgid", facesPkgId);
        values.put("file_name", faces.getFileName());

        values.put("name_en", faces.getFaceName_en());
        values.put("name_zh_Hans", faces.getFaceName_Zh());
        values.put("name_zh_Hant", faces.getFaceName_Zh_FT());

        values.put("describe_en", faces.getDescribe_En());
        values.put("describe_zh_Hans", faces.getDescribe_Zh());
        values.put("describe_zh_Hant", faces.getDescribe_Zh_FT());
        values.put("fileContent", faces.getFileContent());

        // The match includes fileContent, so a row with the same user and file name but different
        // content is not updated; a new row is inserted beside it.
        String whereClause = "User_Id" + " = ? and " + "file_name" + " = ? "
                + " and " + "fileContent" + " = ?";

        long update = db.update(table, values, whereClause, new String[]{String.valueOf(userId), faces.getFileName(),
                faces.getFileContent()});

        // update returns the number of rows changed, so 0 means no existing row matched.
        if (update <= 0) {
            db.insert(table, null, values);
        }
    }

    /**
     * decrypt must hold at least two elements: index 0 becomes fileContent and index 1 becomes
     * randomKey. Rows are matched by user, package and file name, unlike saveFacesDetails, which
     * matches on content instead of package.
     */
    public void updateFacesContent(String[] decrypt, String fileName, long userId, long facePkgID) {
        ContentValues values = new ContentValues();

        values.put("fileContent", decrypt[0]);
        values.put("randomKey", decrypt[1]);

        String where = "User_Id" + " = ? and "
                + "facepkgid" + " = ? and "
                + "file_name" + " = ? ";
        long update = db.update(table, values, where, new String[]{String.valueOf(userId), String.valueOf(facePkgID), fileName});
    }

    /**
     * 根据表情包获取详情表里表情数量
     */
    public int getFacesCountByPkgId(long userId, long facesPkgId) {
        // count(*) yields exactly one row, so the loop reads it once; 0 remains only if the query
        // returns no row.
        int faceCount = 0;

        String sql = "select count(*) from " + table + " where " + "User_Id" + " = ? "
                + " and " + "facepkgid" + " = ? ";

        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(facesPkgId)});
            while (cursor.moveToNext()) {
                faceCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return faceCount;
    }

    /**
     * 根据表情包删除详情表里表情
     */
    public void deleteFacesByPkgId(long userId, long facesPkgId) {
        // This is the only method that recovers a closed connection before writing.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete(table, "  " + "User_Id" + " = ? " + " and "
                        + "facepkgid" + " = ?  ",
                new String[]{String.valueOf(userId), String.valueOf(facesPkgId)});
    }

    /**
     * A positive updateTime marks the face as recently used; getFacesDetailsByUpdateTime lists
     * only rows with updateTime above 0, newest first.
     */
    public void updateFacesUpdateTime(long userId, long facePkgID, long updateTime, String fileName) {
        ContentValues values = new ContentValues();
        values.put("updateTime", updateTime);

        String where = "User_Id" + " = ? and "
                + "facepkgid" + " = ? and "
                + "file_name" + " = ?";

        long update = db.update(table, values, where, new String[]{String.valueOf(userId), String.valueOf(facePkgID), fileName});
    }

    /**
     * Setting 0 drops every face of the package from the recent list, because that list keeps only
     * rows with updateTime above 0.
     */
    public void resetFacesUsedTimeByPkgId(long userId, long facePkgID) {
        ContentValues values = new ContentValues();
        values.put("updateTime", 0);

        String where = "User_Id" + " = ? and "
                + "facepkgid" + " = ? ";

        long update = db.update(table, values, where, new String[]{String.valueOf(userId), String.valueOf(facePkgID)});
    }

    /**
     * Returns null for a negative user id, "" when no row matches or the query throws, and
     * otherwise the file name of the first matching row. describe is compared against the
     * description column for the current language.
     */
    public String getFacesName(long userId, long facesPkgId, String describe) {
        String fileName = "";
        if (userId < 0) {
            return null;
        }
        // The column name is concatenated into the SQL, but it can only be one of the three fixed
        // names from getDecribeName, or describe_en when that returns "".
        String decribe = getDecribeName();
        if (TextUtils.isEmpty(decribe)) {
            decribe = "describe_en";
        }
        String sql = "select " + "file_name" + " from " + table + "  "
                + " where " + " " + "User_Id" + "= ? " + " "
                + " and " + "facepkgid" + " = ? " + " "
                + " and " + " " + decribe + " = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(facesPkgId), describe});
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Returns null for a negative user id; otherwise it returns a list that may be empty. If an
     * exception occurs partway, the rows added before it are still returned.
     */
    public List<FacesBean> getFacesDetailsByPkgId(long userId, long facesPkgId, String localPasswd) {
        if (userId < 0) {
            return null;
        }

        List<FacesBean> datas = new ArrayList<FacesBean>();
        // The left join keeps faces that have no matching package row. Such rows get no emojiType
        // from the package, so they skip decryption unless their own row supplies one.
        String sql = "select F.*,  P.* from " + table + " F "
                + " left join " + "FacesPackage" + " P "
                + " on  F." + "User_Id" + " = P." + "User_Id" + " and F." + "facepkgid" + " = P." + "facepkgid" + " "
                + " where F." + "User_Id" + "= ? " + " "
                + " and F." + "facepkgid" + " = ? " + " ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(facesPkgId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FacesBean faces = cursor2Bean(cursor);
                    // Only GIF rows are decrypted and given drawables; other rows are returned as
                    // stored.
                    if (faces != null && !TextUtils.isEmpty(faces.getEmojiType()) && (faces.getEmojiType().equals(UIConfig.FACES_TYPE_GIF))) {
                        String fileContent = faces.getFileContent();
                        String randomKey = faces.getRandomKey();

                        // The order matters: the per-face key must be recovered with localPasswd
                        // before it can decrypt fileContent. The bean then holds both values in
                        // plaintext.
                        String randomkey = AESFileUtils.decryptText(randomKey, localPasswd);
                        String content = AESFileUtils.decryptText(fileContent, randomkey);
                        faces.setRandomKey(randomkey);
                        faces.setFileContent(content);
                        faces.setDrawable_anim(content);
                        Drawable drawable = FileUtils.getDrawable_face(content);
                        faces.setDrawable(drawable);
                    }
                    datas.add(faces);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return datas;
    }

    /**
     * Returns recently used faces, most recent first, followed by blank FacesBean entries. For
     * example, with 3 used faces the list holds those 3 and then blanks until its size reaches
     * FACES_NUMBER_LATELY.
     */
    public List<FacesBean> getFacesDetailsByUpdateTime(long userId, String localPasswd) {
        if (userId < 0) {
            return null;
        }

        List<FacesBean> datas = new ArrayList<FacesBean>();
        String sql = "select F.*,  P.* from " + table + " F "
                + " left join " + "FacesPackage" + " P "
                + " on  F." + "User_Id" + " = P." + "User_Id"
                + " and F." + "facepkgid" + " = P." + "facepkgid" + " "
                + " where F." + "User_Id" + "= ? " + " "
                + " and F." + "updateTime" + " > 0 "
                + " order by F." + "updateTime" + " desc "
                + " ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId)});
            if (cursor != null) {
                // i counts consumed rows, so the break at i == 7 stops after the eighth row, even
                // if more rows remain.
                for (int i = 0; cursor.moveToNext(); i++) {
                    FacesBean faces = cursor2Bean(cursor);
                    if (faces != null && !TextUtils.isEmpty(faces.getEmojiType()) && (faces.getEmojiType().equals(UIConfig.FACES_TYPE_GIF))) {
                        String fileContent = faces.getFileContent();
                        String randomKey = faces.getRandomKey();
                        String randomkey = AESFileUtils.decryptText(randomKey, localPasswd);
                        String content = AESFileUtils.decryptText(fileContent, randomkey);
                        faces.setFileContent(content);
                        faces.setRandomKey(randomkey);
                        Drawable drawable = FileUtils.getDrawable_face(content);
                        faces.setDrawable(drawable);
                        faces.setDrawable_anim(content);
                    }
                    datas.add(faces);

                    // at most 8 recently used faces
                    if (i == 7) {
                        break;
                    }
                }
            }
            // pad with empty entries up to 8
            while (datas.size() < UIConfig.FACES_NUMBER_LATELY) {
                FacesBean defaultFaces = new FacesBean();
                datas.add(defaultFaces);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return datas;
    }


    /**
     * Copies each non-null column onto a new bean; null columns leave the bean's defaults in
     * place. The list readers depend on emojiType and randomKey being filled here.
     */
    private FacesBean cursor2Bean(Cursor cursor) {

        FacesBean faces = new FacesBean();

        int colIndex;

        colIndex = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(colIndex)) {
            faces.setUserId(cursor.getLong(colIndex));
        }

        colIndex = cursor.getColumnIndex("facepkgid");
        if (!cursor.isNull(colIndex)) {
            faces.setFacesPkgId(cursor.getLong(colIndex));
        }

        colIndex = cursor.getColumnIndex("Faces_Id");
        if (!cursor.isNull(colIndex)) {
            faces.setFacesId(cursor.getLong(colIndex));
        }

        colIndex = cursor.getColumnIndex("file_name");
        if (!cursor.isNull(colIndex)) {
            // file_name fills both fileName and faceName.
            faces.setFileName(cursor.getString(colIndex));
            faces.setFaceName(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("name_en");
        if (!cursor.isNull(colIndex)) {
            faces.setFaceName_en(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("name_zh_Hans");
        if (!cursor.isNull(colIndex)) {
            faces.setFaceName_Zh(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("name_zh_Hant");
        if (!cursor.isNull(colIndex)) {
            faces.setFaceName_Zh_FT(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("describe_en");
        if (!cursor.isNull(colIndex)) {
            faces.setDescribe_En(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("describe_zh_Hans");
        if (!cursor.isNull(colIndex)) {
            faces.setDescribe_Zh(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("describe_zh_Hant");
        if (!cursor.isNull(colIndex)) {
            faces.setDescribe_Zh_FT(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("fileContent");
        if (!cursor.isNull(colIndex)) {
            faces.setFileContent(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("randomKey");
        if (!cursor.isNull(colIndex)) {
            faces.setRandomKey(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("hasEmojiName");
        if (!cursor.isNull(colIndex)) {
            faces.setHasEmojiName(cursor.getString(colIndex));
        }

        colIndex = cursor.getColumnIndex("emojiType");
        if (!cursor.isNull(colIndex)) {
            faces.setEmojiType(cursor.getString(colIndex));
        }

        return faces;
    }

    /**
     * Maps the lowercased system language to a description column name. For example, "zh_CN"
     * becomes "zh_cn" and maps to describe_zh_Hans, "zh_HK" maps to describe_zh_Hant, and "en_US"
     * maps to describe_en through startsWith. Any other language, such as "fr_FR", returns "".
     */
    public String getDecribeName() {
        String describe = "";
        String currentLanguage = AppContext.getApplication().getSystemCurrentLanguage().toLowerCase();
        if (currentLanguage.equals("zh_cn")) {
            describe = "describe_zh_Hans";
        } else if (currentLanguage.equals("zh_tw") || currentLanguage.equals("zh_hk")) {
            describe = "describe_zh_Hant";
        } else if (currentLanguage.startsWith("en")) {
            describe = "describe_en";
        }
        return describe;
    }


    /**
     * Returns null for a negative user id; otherwise it returns a map from row Id to the stored
     * randomKey, as held in the table. Rows with a null key are left out, and an empty map comes
     * back when nothing matches or the query throws.
     */
    public SparseArray<String> getAllFacesRandomKey(long userId) {

        if (userId < 0) {
            return null;
        }

        SparseArray<String> sparseArray = new SparseArray<>();

        String sql = "select " + "Id" + "," + "randomKey" + " from "
                + table + " where " + "User_Id" + "=?";
        try {
            Cursor cursor = dbHelper.query(sql, new String[]{String.valueOf(userId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(cursor.getColumnIndex("randomKey"))) {
                        String randomKey = cursor.getString(cursor.getColumnIndex("randomKey"));
                        // Id is read as an int because SparseArray keys are ints.
                        int lAutoIndex = cursor.getInt(cursor.getColumnIndex("Id"));
                        sparseArray.put(lAutoIndex, randomKey);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sparseArray;
    }


    /**
     * Writes each key back to the row with the same Id and user. Callers can read keys with
     * getAllFacesRandomKey, transform them, and pass the result here. A null or empty array does
     * nothing.
     */
    public void updateAllFacesRandomKey(long userId, SparseArray<String> sparseArray) {
        if (sparseArray != null && sparseArray.size() > 0) {
            int count = sparseArray.size();
            // All updates share one transaction. If any statement throws, setTransactionSuccessful
            // is skipped, so endTransaction rolls back every update. The exception is only
            // printed, so the caller cannot tell that the write failed.
            db.beginTransaction();
            try {
                for (int i = 0; i < count; i++) {
                    int id = sparseArray.keyAt(i);
                    String randomkey = sparseArray.valueAt(i);
                    String sql = "update " + table + " set "
                            + " " + "randomKey" + " = ? "
                            + " where " + "User_Id" + " = ? "
                            + " and " + "Id" + " = ?";
                    db.execSQL(sql, new String[]{randomkey, String.valueOf(userId), String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Callers must pair this with endTransaction, calling setTransactionSuccessful between them to
     * commit. Otherwise the writes made on db in between are rolled back together.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Lets a caller check whether a transaction is already open on the shared connection before
     * starting one.
     */
    public boolean inTransaction() {
        return db.inTransaction();
    }

    /**
     * Marks the open transaction for commit; the commit itself happens in endTransaction.
     */
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Commits if setTransactionSuccessful was called since beginTransaction; otherwise it rolls
     * back.
     */
    public void endTransaction() {
        db.endTransaction();
    }
}
