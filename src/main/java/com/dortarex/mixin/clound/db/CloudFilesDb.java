/*
 * Keeps a per-user local SQLite cache of cloud-drive entries in the CloudFiles table, using one
 * writable database taken from DBHelper. Rows are matched by FileID together with the User_Id read
 * from the app's login user when the instance is built, and folders form a tree through Pid, with
 * Type 1 rows treated as folders by getFolderList and deleteRecursive. Server listings come in
 * through saveCloudList, which upserts a folder's children and then drops that folder's rows
 * missing from the batch. Single-column edits go through updateColumnValue, and the list and
 * single-row readers turn rows into CloudBaseInfo objects through getBaseInfo. Most methods catch
 * their own errors and report them as false, null, an empty list or -1 instead of throwing.
 */
package com.dortarex.mixin.clound.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFilesDb {

    /**
     * Used by the ContentValues-based calls only; the raw SQL strings spell CloudFiles out, so
     * renaming the table means changing both.
     */
    private final String table = "CloudFiles";
    private DBHelper dbHelper;
    /**
     * Opened once in the constructor; only the two single-delete methods reopen it when it has
     * been closed, and the other methods use it as it is.
     */
    private SQLiteDatabase db;
    /**
     * Read once at construction, so an instance keeps filtering by the user who was logged in at
     * that moment; seeing another user's rows needs a new instance.
     */
    private long user_id;
    public CloudFilesDb(Context context){
        this.dbHelper = DBHelper.getInstance(context);
        this.db= dbHelper.getWritableDatabase();
        this.user_id= AppContext.getApplication().getLoginUserId();
    }

    /**
     * 判断云盘里是否有该文件
     * User_id,FileID
     * @param fileId
     * @return
     */
    public boolean hasFile(long fileId) {
        boolean flag = false;
        // Ids of zero or below never reach the database and always report false.
        if (fileId <= 0) {
            return flag;
        }
        Cursor cursor = null;
        String sql = "select * from CloudFiles where User_Id=? and FileID=?";
        try {
            cursor = db.rawQuery(sql,new String[]{user_id+"",fileId+""});
            // Only the first row is checked, so duplicate rows for the same FileID give the same
            // answer.
            if (cursor != null && cursor.moveToNext()) {
                flag = true;
            }
        } catch (Exception e) {
            // A failed query leaves flag false, so an error reads the same as "not cached".
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }

    /**
     * 判断云盘目录里是否有同名文件夹或者文件
     * @param fileName,pid
     * @return
     */
    public boolean hasFileName(long pid,String fileName) {
        boolean flag = false;
        // Only negative pid values are rejected; pid 0 is queried like any other folder id.
        if (pid < 0) {
            return flag;
        }
        Cursor cursor = null;
        String sql = "select * from CloudFiles where User_Id=? and Pid=? and FileName=?";
        try {
            // The name must match exactly under the = operator. A null fileName makes the string
            // binding fail, and the catch below turns that into false.
            cursor = db.rawQuery(sql,new String[]{user_id+"",pid+"",fileName});
            if (cursor != null && cursor.moveToNext()) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }

    /**
     * 批量保存cloudbaseinfo列表
     *
     * @param CloudBaseInfoList
     * @param pid
     */
    public void saveCloudList(List<CloudBaseInfo> CloudBaseInfoList, long pid) {
        try {

            //更新时间，用于删除无效数据
            long UpadateTime = System.currentTimeMillis();
            // One transaction covers every upsert and the final delete. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of it back, so the
            // folder's cached rows stay as they were.
            db.beginTransaction();
            for (CloudBaseInfo mCloudBaseInfo : CloudBaseInfoList) {

                ContentValues values = new ContentValues(); //需要填充的map
                // Pid comes from the argument, not from the item, so every entry is filed under
                // the folder being synced, and User_Id is always the instance's user.
                values.put("Pid", pid);
                values.put("FileID", mCloudBaseInfo.getFileID());
                values.put("User_Id", user_id);
                values.put("FileName", mCloudBaseInfo.getName());
                values.put("FileType", mCloudBaseInfo.getFileType());
                values.put("Type", mCloudBaseInfo.getType());
                values.put("FileThumb", mCloudBaseInfo.getFileThumb());
                values.put("ServerPath", mCloudBaseInfo.getServerPath());
                values.put("Size", mCloudBaseInfo.getSize());
                values.put("Time", mCloudBaseInfo.getTime());
                values.put("Random_Key", mCloudBaseInfo.getRandom_key());
                values.put("From_Type", mCloudBaseInfo.getFrom_type());
                // Every row written in this call gets the same stamp. Example: the folder holds A
                // and B from an earlier sync and the list has A and C, so A is updated and C
                // inserted with the new stamp, while B keeps its old stamp and is deleted below.
                values.put("updateCurrent", UpadateTime);

                // Update first and insert only when no row matched. An existing row therefore
                // keeps the columns not set here, such as LocalPath, Status and the image size.
                // The update matches on FileID and User_Id.
                int ii =db.updateWithOnConflict(table, values, "FileID=? and User_Id=?",new String[] { mCloudBaseInfo.getFileID()+"", user_id+"" },SQLiteDatabase.CONFLICT_NONE);
                // The update returns how many rows it changed; 0 means there is no row for this
                // FileID and user yet. insertWithOnConflict throws on a constraint conflict rather
                // than returning -1, so the error goes to the catch and the batch is not
                // committed.
                if(ii<=0){
                    db.insertWithOnConflict(table,null,values,SQLiteDatabase.CONFLICT_ROLLBACK);
                }
            }
            //删除缓存数据
            String RecycleSql="delete from "+ table +" where User_Id="+user_id+" and Pid="+pid+" and updateCurrent!="+UpadateTime;
            db.execSQL(RecycleSql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("cloundFragmengDownloadCloudlist","cloundFragmengDownloadCloudlist-db-Exception: "+e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
    /**
     * 保存一条文件
     *
     * @param mCloudBaseInfo
     * @return
     */
    public long saveFile(CloudBaseInfo mCloudBaseInfo) {

        long iret = -1;
        // Returns -1 for a null item, for a folder, or for a file that hasFile already finds;
        // otherwise it returns the new row id.
        if (mCloudBaseInfo != null) {
            //判断是否是文件夹
            if(mCloudBaseInfo.isFolder()) {
                return  iret;
            } else {
                //判断文件是否存在
                if (hasFile(mCloudBaseInfo.getFileID())) {
                    return iret;
                }
            }
            ContentValues values = new ContentValues(); //需要填充的map
            // Unlike saveCloudList, Pid and User_Id come from the item, and LocalPath, Status, the
            // image size, Time_Length, Mark_Info and From_Name are written as well. The existence
            // check above uses the instance's user instead.
            values.put("Pid", mCloudBaseInfo.getPid());
            values.put("User_Id", mCloudBaseInfo.getUser_id());
            values.put("FileID", mCloudBaseInfo.getFileID());
            values.put("FileName", mCloudBaseInfo.getName());
            values.put("FileType", mCloudBaseInfo.getFileType());
            values.put("Type", mCloudBaseInfo.getType());
            values.put("FileThumb", mCloudBaseInfo.getFileThumb());
            values.put("ServerPath", mCloudBaseInfo.getServerPath());
            values.put("LocalPath", mCloudBaseInfo.getLocalPath());
            values.put("File_Width", mCloudBaseInfo.getFile_width());
            values.put("File_Height", mCloudBaseInfo.getFile_height());
            values.put("Time_Length", mCloudBaseInfo.getTime_length());
            values.put("Status", mCloudBaseInfo.getStatus());
            values.put("Size", mCloudBaseInfo.getSize());
            values.put("Random_Key", mCloudBaseInfo.getRandom_key());
            values.put("Mark_Info", mCloudBaseInfo.getMark_info());
            values.put("Time", mCloudBaseInfo.getTime());
            values.put("From_Name", mCloudBaseInfo.getFrom_name());
            values.put("From_Type", mCloudBaseInfo.getFrom_type());
            // insert catches SQL errors itself and returns -1 for them, so a failed insert looks
            // the same as the early returns above.
            iret = db.insert(table, null, values);
        }
        return iret;
    }


    /**
     * 获取所有文件的随机密钥 map
     *
     * @param userid
     * @return
     */
    public Map<Long, String> getAllFileRandKeyList(long userid) {
        // Stays null only when the query throws or gives no cursor; a user with no rows gets an
        // empty map.
        Map<Long, String> mapList = null;
        Cursor cursor = null;
        try {
            String sql = "User_Id=?";
            // Filters by the userid argument, not by the instance's user.
            String[] selectionArgs = {userid + ""};

            cursor = db.query(table, new String[]{"FileID", "Random_Key"}, sql, selectionArgs, null, null, null);
            if (cursor != null) {
                mapList = new HashMap<Long, String>();

                while (cursor.moveToNext()) {
                    long fileID = cursor.getLong(cursor.getColumnIndex("FileID"));
                    String Random_Key = cursor.getString(cursor.getColumnIndex("Random_Key"));
                    // If two rows share a FileID, the later one read overwrites the earlier in the
                    // map.
                    mapList.put(fileID, Random_Key);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return mapList;
    }


    /**
     *  更新所有文件的随机密 map
     *
     * @param keList
     */
    public void updateAllFileRandKey(Map<Long, String> keList) {
        try {
            // Matches on FileID alone, across all User_Id values.
            String sql = "update CloudFiles set Random_Key = ? where FileID = ?";

                // The whole map is written in one transaction: either every key is updated or, if
                // one statement throws, none is.
                db.beginTransaction();
                for (Map.Entry<Long,String> map:keList.entrySet()){
                db.execSQL(sql, new Object[]{map.getValue(), map.getKey()});
                }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取该用户在该目录下的所有文件
     *
     * @param pid
     * @return
     */
    public List<CloudBaseInfo> getFileList(String pid) {

        // Null or empty pid gives null rather than an empty list, so callers must handle both.
        if (pid == null || "".equals(pid))
            return null;

        List<CloudBaseInfo> Infos = new ArrayList<CloudBaseInfo>();
        // Type sorts ascending, so Type 1 folders come before Type 2 files, each group newest
        // first.
        String sql = "select * from CloudFiles where Pid = ? and User_Id = ? order by Type,Time desc";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{pid, user_id + ""});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CloudBaseInfo mCloudBaseInfo = getBaseInfo(cursor);
                    Infos.add(mCloudBaseInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Infos;
    }

    /**
     * 搜索返回文件列表
     *
     * @param pid
     * @param searchTexgt
     * @param isFuzz
     * @return
     */
    public List<CloudBaseInfo> getFileList(String pid, String searchTexgt, boolean isFuzz) {
        if (pid == null || "".equals(pid))
            return null;
        // With isFuzz, "abc" becomes "%abc%" and matches anywhere in the name; without it, "abc%"
        // matches only names that start with "abc". A % or _ typed by the user also acts as a
        // wildcard, and a null search text becomes "%null%" or "null%" through string
        // concatenation.
        searchTexgt = isFuzz ? "%" + searchTexgt + "%" : searchTexgt + "%";
        List<CloudBaseInfo> Infos = new ArrayList<CloudBaseInfo>();
        // Search results are oldest first, unlike the plain folder listing.
        String sql = "select * from CloudFiles where Pid= ? and User_Id=? and FileName like ? order by Time asc";
        Cursor cursor = null;
        String[] selectionArgs = {pid, user_id + "", searchTexgt};
        try {
            cursor = dbHelper.query(sql, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CloudBaseInfo mCloudBaseInfo = getBaseInfo(cursor);
                    Infos.add(mCloudBaseInfo);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Infos;
    }

    /**
     * 获取已完成的下载列表
     *
     * @return
     */
    public List<CloudBaseInfo> getFileDowlloadList() {

        List<CloudBaseInfo> Infos = new ArrayList<CloudBaseInfo>();
        // Finds completed downloads by the literal Status 'over' across all of the user's folders,
        // oldest first.
        String sql = "select * from CloudFiles where Status='over'  and User_Id=" + user_id + " order by Time asc";
        Cursor cursor = null;
        try {

            cursor = dbHelper.query(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CloudBaseInfo mCloudBaseInfo = getBaseInfo(cursor);
                    Infos.add(mCloudBaseInfo);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Infos;
    }


    /**
     * 获取文件夹文件列表
     *
     * @param pid            父目录ID
     * @param fid            不包括此ID
     * @param folderChoseIDs
     * @return
     */
    public List<CloudBaseInfo> getFolderList(String pid, String fid, List<String> folderChoseIDs) {

        if (pid == null || "".equals(pid))
            return null;
        List<CloudBaseInfo> Infos = new ArrayList<CloudBaseInfo>();
        // Returns only Type 1 rows directly under pid, leaving out fid itself.
        String sql = "select * from CloudFiles where Pid= ? and FileID <> ? and Type=1 and User_Id=? order by Time desc";
        Cursor cursor = null;
        try {

            cursor = dbHelper.query(sql, new String[]{pid, fid, user_id + ""});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (folderChoseIDs != null) {
                        long fileID = cursor.getLong(cursor.getColumnIndex("FileID"));
                        // The id is compared as its decimal text, so folderChoseIDs must hold
                        // plain numbers: "42" hides FileID 42, but "042" or " 42" would not.
                        if (folderChoseIDs.contains(fileID + "")) {
                            continue;
                        }
                    }
                    CloudBaseInfo mCloudBaseInfo = getBaseInfo(cursor);
                    Infos.add(mCloudBaseInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Infos;
    }

    /**
     * 按文件ID查询一条文件
     *
     * @param fileId
     * @return
     */
    public CloudBaseInfo getFiles(int fileId) {


        // Stays null when no row matches or the query fails; only the first matching row is
        // mapped.
        CloudBaseInfo mCloudBaseInfo = null;
        String sql = "select * from CloudFiles where FileID= " + fileId + " and User_Id=" + user_id;
        Cursor cursor = null;
        try {

            cursor = dbHelper.query(sql, null);

            if (cursor != null && cursor.moveToFirst()) {

                mCloudBaseInfo = getBaseInfo(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return mCloudBaseInfo;
    }


    /**
     * 删除文件夹下所有文件
     *
     * @param Pid
     */
    public void deleteFileByPid(String Pid) {

        //拿到数据库的对象
        if (db == null || !db.isOpen()) {
            // Reopens the shared handle if it was closed, so later calls on this instance also see
            // an open database.
            db = dbHelper.getWritableDatabase();
        }
        // Removes only Type 2 rows directly under Pid; subfolders stay, and deleteRecursive
        // handles them. No catch here, so errors reach the caller.
        db.delete(table, "Pid = ? and Type=2 and User_id=?", new String[]{Pid, user_id + ""});
    }

    /**
     * 删除自己
     *
     * @param fileID
     */
    public void deleteMyselfByFileID(String fileID) {

        //拿到数据库的对象
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        // Removes the row of that FileID for this user whatever its Type; children are not
        // touched.
        db.delete(table, "FileID = ? and User_id=?", new String[]{fileID, user_id + ""});
    }

    /**
     * 递归删除文件夹下文件
     *
     * @param Lid
     */
    public void deleteRecursive(String Lid) {


        // Depth-first walk: each child folder is emptied and removed before this folder's files
        // and then its own row. Example: folder 5 holding file 6 and subfolder 7 with file 9 is
        // removed in the order 9, 7, 6, 5.
        String sql = "select FileID from CloudFiles where Pid= ? and User_Id=? and Type=1";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{Lid, user_id + ""});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex("FileID"));
                        // Recursion depth equals folder nesting depth, and this folder's cursor
                        // stays open while its subfolders are deleted.
                        deleteRecursive(id);
                    } while (cursor.moveToNext());
                }

            }
            // Runs once the subfolders are gone. The empty catch means a failure ends the walk
            // without any log, and rows already deleted stay deleted.
            deleteFileByPid(Lid);
            deleteMyselfByFileID(Lid);
        } catch (Exception e) {

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * 移动文件夹或文件
     *
     * @param fileID
     * @param pid
     */
    public int moveFile(long fileID, String pid) {

        // Returns the number of rows changed, 0 when the user has no row with that FileID, or -1
        // if the update throws.
        int ret = -1;

        try {
            ContentValues args = new ContentValues();
            args.put("Pid", pid);

            String strWhere = "FileID = " + fileID + " and User_Id = ?";

            ret = db.update(table, args, strWhere, new String[]{user_id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 通过id 修改某张表某个列的值
     *
     * @param fileID
     * @param name
     * @return
     */
    public int renameFile(long fileID, String name) {

        // Duplicate names are not checked here; hasFileName can be called before renaming.
        return updateColumnValue(fileID, "FileName", name);
    }

    /**
     * 通过id 修改某张表某个列的值
     *
     * @param fileID
     * @param localPath 本地路径
     * @return
     */
    public int updateFileLocalPath(long fileID, String localPath) {

        // The lowercase "localPath" is the exact text updateColumnValue looks for to also mark the
        // download OVER; SQLite column names ignore case, so the value lands in LocalPath.
        return updateColumnValue(fileID, "localPath", localPath);
    }

    /**
     * 通过id 修改某张表某个列的值
     *
     * @param fileID
     * @param pid
     * @return
     */
    public int updateFileParentID(long fileID, long pid) {
        return updateColumnValue(fileID, "Pid", pid + "");
    }


    /**
     * 通过id 修改
     * @param fileID
     * @param time_length
     * @return
     */
    public int updateFileTimeLength(long fileID, long time_length) {

        return updateColumnValue(fileID, "Time_Length\t", time_length + "");
    }


    /**
     * 通过FileID 修改
     *
     * @param FileID
     * @param img_size
     * @return
     */
    public int updateFileWidthOrHeight(long FileID, long[]  img_size) {

        // img_size[0] is the width and img_size[1] the height; a null or shorter array throws
        // inside the try and gives -1.
        int result= -1;
        try {
            //定义列和值
            ContentValues values = new ContentValues();

            values.put("File_Width", img_size[0]);

            values.put("File_Height", img_size[1]);

            // Matches on FileID alone, for every user.
            result= db.update(table, values, "FileID=?", new String[] { ""+FileID }) ;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 修改某张表某个列的值
     *
     * @param fileIDlist
     * @param pid
     */
    public void updateFileParentIDFrList(List<String> fileIDlist, long pid) {
        // Moves every listed file in one transaction through updateColumnValueList.
        updateColumnValueList("Pid", pid + "", fileIDlist);
    }

    /**
     * 修改某张表某个列的值
     *
     * @param column      列名
     * @param columnValue 值
     * @param fileIDlist  ID集合
     */
    public void updateColumnValueList(String column, String columnValue, List<String> fileIDlist) {
        // column is pasted into the SQL text, so it has to be a real column name; only the value
        // and the ids are bound.
        String sql = "update CloudFiles set " + column + " = ? where FileID = ? and User_Id = ?";
        try {
            // All ids are updated in one transaction, or none if a statement throws. Ids with no
            // matching row change nothing, and an empty list commits no change.
            db.beginTransaction();
            for (String fileID : fileIDlist) {

                db.execSQL(sql, new Object[]{columnValue, fileID, user_id});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * 跟新数据
     *
     * @param id
     * @param CloudFileThumbPath
     */
    public void updateCloudFileThumb(long id, String CloudFileThumbPath) {

        // The number of updated rows is discarded.
        updateColumnValue(id, "FileThumb", CloudFileThumbPath);
    }

    /**
     * 修改某张表某个列的值
     *
     * @param fileID      文件 id
     * @param columnName  列名
     * @param columnValue 值
     */
    private int updateColumnValue(long fileID, String columnName, String columnValue) {

        // Returns the number of rows changed, or -1 when the update throws.
        int ret = -1;

        try {
            ContentValues args = new ContentValues();
            args.put(columnName, columnValue);
            // Case-sensitive match: a caller passing "LocalPath" updates the path without changing
            // Status.
            if ("localPath".equals(columnName)) {

                args.put("Status", EnumType.FileDownloadStatus.OVER.value);
            }

            String strWhere = "FileID = ? and User_id = ?";

            //拿到数据库的对象
            ret = dbHelper.getWritableDatabase()
                    .update(table, args, strWhere, new String[]{String.valueOf(fileID), String.valueOf(user_id)});


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;

    }

    /**
     * Maps the current cursor row into a new CloudBaseInfo, so the cursor must include every
     * column read here; the callers that use it select all columns.
     */
    private static CloudBaseInfo getBaseInfo(Cursor cursor) {

        CloudBaseInfo mCloudInfo = new CloudBaseInfo(false);

        try {
            // getColumnIndex returns -1 for a missing column and the getter then throws; the catch
            // logs it and returns the object with only the fields read before that column.
            mCloudInfo.setFileID(cursor.getLong(cursor.getColumnIndex("FileID")));
            mCloudInfo.setPid(cursor.getString(cursor.getColumnIndex("Pid")));
            mCloudInfo.setUser_id(cursor.getLong(cursor.getColumnIndex("User_Id")));
            mCloudInfo.setName(cursor.getString(cursor.getColumnIndex("FileName")));
            mCloudInfo.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));

            mCloudInfo.setType(cursor.getLong(cursor.getColumnIndex("Type")));
            mCloudInfo.setFileThumb(cursor.getString(cursor.getColumnIndex("FileThumb")));
            mCloudInfo.setServerPath(cursor.getString(cursor.getColumnIndex("ServerPath")));
            mCloudInfo.setLocalPath(cursor.getString(cursor.getColumnIndex("LocalPath")));
            mCloudInfo.setFile_width(cursor.getLong(cursor.getColumnIndex("File_Width")));
            mCloudInfo.setFile_height(cursor.getLong(cursor.getColumnIndex("File_Height")));
            mCloudInfo.setTime_length(cursor.getLong(cursor.getColumnIndex("Time_Length")));
            mCloudInfo.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
            mCloudInfo.setSize(cursor.getDouble(cursor.getColumnIndex("Size")));

            mCloudInfo.setRandom_key(cursor.getString(cursor.getColumnIndex("Random_Key")));
            mCloudInfo.setMark_info(cursor.getString(cursor.getColumnIndex("Mark_Info")));

            mCloudInfo.setTime(cursor.getLong(cursor.getColumnIndex("Time")));
            mCloudInfo.setFrom_name(cursor.getString(cursor.getColumnIndex("From_Name")));

            mCloudInfo.setFrom_type(cursor.getInt(cursor.getColumnIndex("From_Type")));
        } catch (Exception ex) {
            LogUtil.i("CloudlistUpadatelist", " e: " + ex.getMessage());
        }
        return mCloudInfo;
    }

    /**
     * The user_id parameter hides the field, so this lookup can read another user's row.
     */
    public String getCloudFileThumbPath(long user_id, long fileId) {

        // Returns "" for ids of zero or below, for no matching row, or on error; a NULL FileThumb
        // comes back as null.
        String ret = "";
        if (user_id <= 0 || fileId <= 0) {
            return ret;
        }
        Cursor cursor = null;
        try {
            String querySql = "select FileThumb from CloudFiles where FileID = ? and User_Id = ?";
            cursor = this.dbHelper.query(querySql, new String[]{String.valueOf(fileId), String.valueOf(user_id)});
            if(cursor != null && cursor.moveToFirst()) {

                ret = cursor.getString(cursor.getColumnIndex("FileThumb"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }
}
