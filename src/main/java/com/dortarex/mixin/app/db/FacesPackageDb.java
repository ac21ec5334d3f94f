/*
 * Keeps one row per user and package in the FacesPackage table, holding localized names and
 * details, icon paths, a download address, a download status, a local zip path and times, with
 * each row identified by the pair User_Id and facepkgid. Writes go through the SQLiteDatabase
 * handle fetched in the constructor. They are either update-then-insert upserts or column updates
 * that touch only existing rows. Reads go through DBHelper.query, and cursor2Bean turns each row
 * into a FacesPackageBean. The transaction methods act on the same handle, so writes made between
 * beginTransaction and endTransaction are committed together only when setTransactionSuccessful is
 * called before endTransaction.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.beanview.FacesPackageBeanList;
import com.dortarex.mixin.app.config.EnumType;

public class FacesPackageDb {
    private final String TAG = FacesPackageDb.class.getSimpleName();
    /**
     * Only the write calls use this constant; the select statements spell the table name inline,
     * so renaming the table means changing both.
     */
    private final String table = "FacesPackage";
    private DBHelper dbHelper;
    /**
     * Fetched once in the constructor and reused by every write and transaction call in this
     * class.
     */
    private SQLiteDatabase db;

    public FacesPackageDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Upserts every column the bean carries, including both icon sizes, downloadFlag and
     * downloadTime, for the pair (userId, package id). A userId of 0 or less writes nothing.
     * Example: the first save of package 7 for user 3 updates 0 rows and so inserts; a later save
     * updates that one row in place.
     */
    public void saveFacesPackage(FacesPackageBean facesPackage, long userId) {
        if (userId > 0) {
            ContentValues values = new ContentValues();
            values.put("User_Id", userId);
            values.put("facepkgid", facesPackage.getId());
            values.put("isVip", facesPackage.getIsVip());
            values.put("nameZhCn", facesPackage.getNameZhCn());
            values.put("detailZhCn", facesPackage.getDetailZhCn());
            values.put("nameZhHant", facesPackage.getNameZhHant());
            values.put("detailZhHant", facesPackage.getDetailZhHant());
            values.put("nameEn", facesPackage.getNameEn());
            values.put("detailEn", facesPackage.getDetailEn());
            values.put("icons", facesPackage.getIcons());
            values.put("icons_big", facesPackage.getIcons_big());
            values.put("icons_small", facesPackage.getIcons_small());
            values.put("download", facesPackage.getDownload());
            values.put("updateTime", facesPackage.getupdateTime());
            values.put("downloadFlag", facesPackage.getDownloadStatus());
            values.put("downloadTime", facesPackage.getDownloadTime());
            // The two placeholders are bound in order, user id first and package id second; every
            // keyed statement in this class uses that order.
            String whereClause = "User_Id = ? and facepkgid = ? ";
            long ret = db.update(table, values, whereClause,
                    new String[] { String.valueOf(userId), String.valueOf(facesPackage.getId()) });
            // update returns the number of rows changed, so 0 means no row exists yet for this
            // pair and the same values are inserted instead.
            if (ret <= 0) {
                db.insert(table, null, values);
            }
        }
    }

    /**
     * Same upsert as saveFacesPackage, but it leaves out icons_big, icons_small, downloadFlag and
     * downloadTime. An existing row therefore keeps its stored icon paths and download state while
     * its names, details, icons, download address and updateTime are refreshed.
     */
    public void updateFacesPkg(FacesPackageBean facesPackage, long userId) {
        if (userId > 0) {
            ContentValues values = new ContentValues();
            values.put("User_Id", userId);
            values.put("facepkgid", facesPackage.getId());
            values.put("isVip", facesPackage.getIsVip());
            values.put("nameZhCn", facesPackage.getNameZhCn());
            values.put("detailZhCn", facesPackage.getDetailZhCn());
            values.put("nameZhHant", facesPackage.getNameZhHant());
            values.put("detailZhHant", facesPackage.getDetailZhHant());
            values.put("nameEn", facesPackage.getNameEn());
            values.put("detailEn", facesPackage.getDetailEn());
            values.put("icons", facesPackage.getIcons());
            values.put("download", facesPackage.getDownload());
            values.put("updateTime", facesPackage.getupdateTime());
            String whereClause = "User_Id = ? and facepkgid = ? ";
            long ret = db.update(table, values, whereClause,
                    new String[] { String.valueOf(userId), String.valueOf(facesPackage.getId()) });
            if (ret <= 0) {
                db.insert(table, null, values);
            }
        }
    }

    /**
     * Only changes an existing row, with no insert and no userId check. The row is chosen by the
     * pkgId argument, not the bean's id. cursor2Bean does not read emojiType or hasEmojiName, so
     * getFacesPackage does not return these two values.
     */
    public void updateDetailData(FacesPackageBean facesPackage, long userId, long pkgId) {
        ContentValues values = new ContentValues();
        values.put("emojiType", facesPackage.getEmojiType());
        values.put("hasEmojiName", facesPackage.getHasEmojiName());

        String whereClause = "User_Id = ? and facepkgid = ? ";
        long ret = db.update(table, values, whereClause,
                new String[] { String.valueOf(userId), String.valueOf(pkgId) });
    }

    /**
     * Sets only icons_big on the row for (user, package); when no such row exists, nothing
     * changes.
     */
    public void updateIcons_big(long lLoginBtId, long pkgid, String FacesIcon_big) {
        ContentValues values = new ContentValues();
        values.put("icons_big", FacesIcon_big);
        String whereClause = "User_Id = ? and facepkgid = ? ";
        long ret = db.update(table, values, whereClause,
                new String[] { String.valueOf(lLoginBtId), String.valueOf(pkgid) });
    }

    /**
     * Same as updateIcons_big, for the icons_small column.
     */
    public void updateIcons_small(long lLoginBtId, long pkgid, String FacesIcon) {
        ContentValues values = new ContentValues();
        values.put("icons_small", FacesIcon);
        String whereClause = "User_Id = ? and facepkgid = ? ";
        long ret = db.update(table, values, whereClause,
                new String[] { String.valueOf(lLoginBtId), String.valueOf(pkgid) });
    }

    /**
     * The parameters come in the order package then user, but they are bound user first to match
     * the SQL. The result is 0 when no row matches.
     */
    public int getFacesPackageCnt(long pkgid, long lLoginBtId) {
        int cnt = 0;
        String sql = "select count(*) from FacesPackage where User_Id = ? "
                + " and facepkgid = ? ";

        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[] { String.valueOf(lLoginBtId),
                    String.valueOf(pkgid) });
            // A count query yields a single row, so the loop runs once and cnt takes that count.
            while (cursor.moveToNext()) {
                cnt = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return cnt;
    }

    /**
     * Chooses the query by iDownloadFlag. NOT returns all of the user's rows, highest package id
     * first. OVER returns rows whose downloadFlag is at least OVER's value but not RUNNING's,
     * newest downloadTime first. DEALOVER returns rows with downloadFlag equal to DEALOVER's
     * value, oldest downloadTime first. Any other flag leaves the cursor null and yields an empty
     * list.
     */
    public FacesPackageBeanList getFacesPackage(long lLoginBtId, int iDownloadFlag,
            boolean filterZero) {
        FacesPackageBeanList facesPackageListWapper = new FacesPackageBeanList();
        // Unlike the save methods, a user id of 0 is accepted here; only negative ids skip the
        // query. The wrapper is returned either way, never null.
        if (lLoginBtId >= 0) {
            String sql = "";
            if (iDownloadFlag == EnumType.FileControlStatus.NOT.value) {
                sql = "select * from FacesPackage where User_Id=? "
                        + " order by facepkgid desc ";
            } else if (iDownloadFlag == EnumType.FileControlStatus.OVER.value) {
                sql = "select * from FacesPackage where User_Id = ? "
                        + " and downloadFlag >= ? "
                        + " and downloadFlag <> ? "
                        + " order by downloadTime desc ";
            } else if (iDownloadFlag == EnumType.FileControlStatus.DEALOVER.value) {
                sql = "select * from FacesPackage where User_Id = ? "
                        + " and downloadFlag = ? "
                        + " order by downloadTime asc ";
            }
            Cursor cursor = null;
            try {
                // The branch test is repeated so that each query gets exactly as many arguments as
                // its SQL has placeholders.
                if (iDownloadFlag == EnumType.FileControlStatus.NOT.value) {
                    cursor = dbHelper.query(sql, new String[] { String.valueOf(lLoginBtId) });
                } else if (iDownloadFlag == EnumType.FileControlStatus.OVER.value) {
                    cursor = dbHelper.query(sql, new String[] { String.valueOf(lLoginBtId),
                            String.valueOf(iDownloadFlag),
                            String.valueOf(EnumType.FileControlStatus.RUNNING.value) });
                } else if (iDownloadFlag == EnumType.FileControlStatus.DEALOVER.value) {
                    cursor = dbHelper.query(sql, new String[] { String.valueOf(lLoginBtId),
                            String.valueOf(iDownloadFlag) });
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        FacesPackageBean facesPackage = null;
                        facesPackage = cursor2Bean(cursor);
                        // Only the returned bean is changed: a RUNNING row is shown as NOT, while
                        // the stored downloadFlag stays RUNNING.
                        if (facesPackage.getDownloadStatus() == EnumType.FileControlStatus.RUNNING
                                .value) {
                            facesPackage.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
                        }
                        // A row whose package id is 0 is kept only when filterZero is true; rows
                        // with any other id are always added.
                        if (facesPackage.getId() == 0) {
                            if (filterZero) {
                                facesPackageListWapper.getFacesPackageList().add(facesPackage);
                            } else {
                                continue;
                            }
                        } else {
                            facesPackageListWapper.getFacesPackageList().add(facesPackage);
                        }
                    }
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
        return facesPackageListWapper;
    }

    /**
     * Copies columns by name into a new bean, and skips any column that holds SQL NULL so the bean
     * keeps its own default there. localZip is read here but written only by updateDownloadData.
     */
    private FacesPackageBean cursor2Bean(Cursor cursor) {
        int indx;
        FacesPackageBean facesPackage = new FacesPackageBean();
        indx = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(indx)) {
            facesPackage.setUserId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("facepkgid");
        if (!cursor.isNull(indx)) {
            facesPackage.setId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("isVip");
        if (!cursor.isNull(indx)) {
            facesPackage.setIsVip(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("nameZhCn");
        if (!cursor.isNull(indx)) {
            facesPackage.setNameZhCn(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("detailZhCn");
        if (!cursor.isNull(indx)) {
            facesPackage.setDetailZhCn(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("nameZhHant");
        if (!cursor.isNull(indx)) {
            facesPackage.setNameZhHant(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("detailZhHant");
        if (!cursor.isNull(indx)) {
            facesPackage.setDetailZhHant(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("nameEn");
        if (!cursor.isNull(indx)) {
            facesPackage.setNameEn(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("detailEn");
        if (!cursor.isNull(indx)) {
            facesPackage.setDetailEn(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("icons");
        if (!cursor.isNull(indx)) {
            facesPackage.setIcons(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("icons_big");
        if (!cursor.isNull(indx)) {
            facesPackage.setIcons_big(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("icons_small");
        if (!cursor.isNull(indx)) {
            facesPackage.setIcons_small(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("download");
        if (!cursor.isNull(indx)) {
            facesPackage.setDownload(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("localZip");
        if (!cursor.isNull(indx)) {
            facesPackage.setLocalZip(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("downloadFlag");
        if (!cursor.isNull(indx)) {
            facesPackage.setDownloadStatus(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("downloadTime");
        if (!cursor.isNull(indx)) {
            facesPackage.setDownloadTime(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("updateTime");
        if (!cursor.isNull(indx)) {
            facesPackage.setUpdateTime(cursor.getInt(indx));
        }
        return facesPackage;
    }

    /**
     * Records the outcome of a download (status, local zip path, time) on the existing row for the
     * bean's package id; it never inserts.
     */
    public void updateDownloadData(FacesPackageBean facesPackage, long lLoginBtId) {
        ContentValues values = new ContentValues();
        values.put("downloadFlag", facesPackage.getDownloadStatus());
        values.put("localZip", facesPackage.getLocalZip());
        values.put("downloadTime", facesPackage.getDownloadTime());
        String whereClause = "User_Id = ? and facepkgid = ? ";
        long ret = db.update(table, values, whereClause,
                new String[] { String.valueOf(lLoginBtId), String.valueOf(facesPackage.getId()) });
    }

    /**
     * Changes only downloadFlag for the given user and package, leaving every other column as it
     * is.
     */
    public void updateDownloadFlag(int downloadFlag, long userId, long facesPkgId) {
        ContentValues values = new ContentValues();
        values.put("downloadFlag", downloadFlag);

        String whereClause = "User_Id = ? and facepkgid = ? ";
        long ret = db.update(table, values, whereClause,
                new String[] { String.valueOf(userId), String.valueOf(facesPkgId) });
    }

    /**
     * Must be paired with endTransaction, normally in a finally block; without a call to
     * setTransactionSuccessful in between, endTransaction rolls the work back.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Reports whether the shared handle currently has a transaction open.
     */
    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

}
