/*
 * Keeps a per-user SQLite record of cloud transfer entries in the CloudDownloadListFile table.
 * Each instance is bound to either the download list or the upload list through the Method column.
 * The constructor fixes the database handle, the logged-in user id and the method string, and most
 * later queries and writes filter by that user id, many also by method. Insert paths call hasFile
 * first, so a FileID is stored once per user. Readers split rows into unfinished and finished by
 * comparing Status with the OVER value, and the update helpers change the path, progress, status
 * or key for one FileID of the current user.
 */
package com.dortarex.mixin.clound.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudDownloadListFilesDb {
    //设置表名
    private final String table = "CloudDownloadListFile";
    /**
     * Written into the Method column on insert and used in the list, count and sum queries; it
     * stays "download" unless the constructor receives false.
     */
    private String method = "download";//确定下载类型（upload,download...）
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Read once from the application at construction, so an instance made before a different user
     * logs in keeps filtering by the earlier id.
     */
    private long user_id;
    public CloudDownloadListFilesDb(Context context,boolean isDownload) {
        //文件列表的方式 true下载列表  false 上传列表
        this.dbHelper = DBHelper.getInstance(context);
        // The writable handle is kept for the object's lifetime; only deleteFileByFileID(String)
        // reopens it if it has been closed.
        this.db = dbHelper.getWritableDatabase();
        user_id=AppContext.getApplication().getLoginUserId();
        if(!isDownload){
            method = "upload";
        }
    }

    /**
     * True when the current user has any row with this FileID, whatever its Method; a non-positive
     * id returns false without querying, and a query error also yields false.
     */
    public boolean hasFile(long FileID){
        boolean flag = false;
        if(FileID<=0){
            return  flag;
        }
        String selSql = "select * from "+table+" where User_Id=? and "+"FileID=?";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selSql, new String[]{user_id+"",FileID+""});
            // Only the existence of a first row matters, so the loop stops after one step.
            while (cursor.moveToNext()){
                flag = true;
                break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return flag;
    }

    /**
     * Looks up rows by user and FileName only; pid just gates the call, so pid <= 0 returns false
     * and any positive pid gives the same answer for the same name.
     */
    public boolean hasFileName(long pid,String fileName){
        boolean flag = false;
        if(pid<=0){
            return  flag;
        }
        String selSql = "select * from "+table+" where User_Id=?and "+"FileName=?";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selSql, new String[]{user_id+"", fileName});
            while (cursor.moveToNext()){
                flag = true;
                break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return flag;
    }

    /**
     * 批量保存文件列表，已存在的文件跳过
     * @param user
     * @param pid
     */
    public void saveCloudList(List<CloudDownlistInfo> user, long pid) {
        // A null or empty list writes nothing. Every inserted row gets the pid argument as its Pid
        // rather than the item's own pid, and items whose FileID already exists for the user are
        // skipped.
        if (user == null || user.size() <= 0)
            return;
        try {
            StringBuilder sql = new StringBuilder();
            db.beginTransaction();
            for(CloudDownlistInfo info:user){
                //没有文件则插入
                if(!hasFile(info.getFileID())){
                    // hasFile runs on the same connection inside the open transaction, so it sees
                    // rows inserted earlier in this batch; if two items share a FileID, only the
                    // first is stored.
                    sql.setLength(0);
                    sql.append("insert into ").append(table).append(" (FileID,User_Id,Pid,FileName,FileThumb,FileType,ServerPath,LocalPath,Status,percent,localSize,Size,Random_Key,Mark_Info,Time,Method)");
                    sql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    db.execSQL(sql.toString(), new Object[]{info.getFileID(), user_id, pid, info.getName(), info.getFileThumb(), info.getFileType(), info.getServerPath(), info.getLocalPath(), info.getStatus(), info.getPercent(), info.getLocalSize(), info.getSize(), info.getRandom_key(), info.getMark_info(), info.getTime(), method});
                }
            }
            // Reached only if every insert succeeded; an exception jumps past it, endTransaction
            // then rolls back, and the batch is stored all or nothing.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 保存单个文件记录，返回插入的行ID
     */
    public long saveFile(CloudDownlistInfo user) {
        // Returns -1 when the record is null or its FileID is already stored for the user;
        // otherwise returns the result of SQLiteDatabase.insert, which is the new row id or -1 on
        // failure. Unlike saveCloudList, Pid comes from the record itself.
        long iret = -1;
        if (user == null || hasFile(user.getFileID()))
            return iret;
        ContentValues initialValues = new ContentValues();
        initialValues.put("User_Id", user_id);
        initialValues.put("Pid", user.getPid());
        initialValues.put("FileID", user.getFileID());
        initialValues.put("FileName", user.getName());
        initialValues.put("FileThumb", user.getFileThumb());
        initialValues.put("FileType", user.getFileType());
        initialValues.put("ServerPath", user.getServerPath());
        initialValues.put("LocalPath", user.getLocalPath());
        initialValues.put("Status", user.getStatus());
        initialValues.put("percent", user.getPercent());
        initialValues.put("localSize", user.getLocalSize());
        initialValues.put("Size", user.getSize());
        initialValues.put("Random_Key", user.getRandom_key());
        initialValues.put("Mark_Info", user.getMark_info());
        initialValues.put("Time", user.getTime());
        // Method comes from the instance, not from the record, so a record saved through an upload
        // instance lands in the upload list.
        initialValues.put("Method", method);
        iret = db.insert(table, null, initialValues);
        return iret;
    }


    /**
     * 获取当前用户未完成的上传/下载列表
     * @return
     */
    public List<CloudDownlistInfo> getFileList() {
        List<CloudDownlistInfo> Infos = new ArrayList<CloudDownlistInfo>();
        // Unfinished means Status differs from the OVER value, and rows come back oldest Time
        // first; the user id and method are concatenated into the SQL rather than bound.
        String sql = "select * from "+table+" where " +" User_Id="+user_id+" and Method='"+method+"' and Status !='"+ EnumType.FileDownloadStatus.OVER.value+"'" +
                " order by Time asc";
        Cursor cursor = null;
        try {
            // On a query error the catch falls through and returns whatever was collected so far,
            // which may be an empty list but is never null.
            cursor = dbHelper.query(sql, null);
            while (cursor.moveToNext()) {
                CloudDownlistInfo info = new CloudDownlistInfo();
                info.setPid(cursor.getLong(cursor.getColumnIndex("Pid")));
                info.setFileID(cursor.getLong(cursor.getColumnIndex("FileID")));
                // User_Id is copied back into the record here, while saveFile and saveCloudList
                // ignore the record's user id in favour of the instance's.
                info.setUser_id(cursor.getLong(cursor.getColumnIndex("User_Id")));
                info.setName(cursor.getString(cursor.getColumnIndex("FileName")));
                info.setFileThumb(cursor.getString(cursor.getColumnIndex("FileThumb")));
                info.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
                info.setServerPath(cursor.getString(cursor.getColumnIndex("ServerPath")));
                info.setLocalPath(cursor.getString(cursor.getColumnIndex("LocalPath")));
                info.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
                info.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
                info.setLocalSize(cursor.getDouble(cursor.getColumnIndex("localSize")));
                info.setSize(cursor.getDouble(cursor.getColumnIndex("Size")));
                info.setRandom_key(cursor.getString(cursor.getColumnIndex("Random_Key")));
                info.setMark_info(cursor.getString(cursor.getColumnIndex("Mark_Info")));
                info.setTime(cursor.getLong(cursor.getColumnIndex("Time")));
                Infos.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return Infos;

    }

    /**
     * 获取当前用户未完成的上传/下载数量
     * @return
     */
    public int getUpOrDownListCount() {
        int count = 0;
        // Uses the same filter as getFileList, so for the same instance the count matches that
        // list's size; a failed query leaves the result at 0.
        String sql = "select count(*) as count from "+table+" where " +" User_Id="+user_id+" and Method='"+method+"' and Status !='"+ EnumType.FileDownloadStatus.OVER.value+"'" +
                " order by Time asc";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 获取当前用户已完成的上传/下载列表
     * @return
     */
    public List<CloudDownlistInfo> getFileListOver() {
        List<CloudDownlistInfo> Infos = new ArrayList<CloudDownlistInfo>();
        // Mirrors getFileList but with Status equal to the OVER value, giving the finished rows
        // for this user and method.
        String sql = "select * from "+table+" where " +" User_Id="+user_id+" and Method='"+method+"' and Status ='"+ EnumType.FileDownloadStatus.OVER.value+"'" +
                " order by Time asc";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql,null);
            while (cursor.moveToNext()) {
                CloudDownlistInfo info = new CloudDownlistInfo();
                info.setPid(cursor.getLong(cursor.getColumnIndex("Pid")));
                info.setFileID(cursor.getLong(cursor.getColumnIndex("FileID")));
                info.setUser_id(cursor.getLong(cursor.getColumnIndex("User_Id")));
                info.setName(cursor.getString(cursor.getColumnIndex("FileName")));
                info.setFileThumb(cursor.getString(cursor.getColumnIndex("FileThumb")));
                info.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
                info.setServerPath(cursor.getString(cursor.getColumnIndex("ServerPath")));
                info.setLocalPath(cursor.getString(cursor.getColumnIndex("LocalPath")));
                info.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
                info.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
                info.setLocalSize(cursor.getDouble(cursor.getColumnIndex("localSize")));
                info.setSize(cursor.getDouble(cursor.getColumnIndex("Size")));
                info.setRandom_key(cursor.getString(cursor.getColumnIndex("Random_Key")));
                info.setMark_info(cursor.getString(cursor.getColumnIndex("Mark_Info")));
                info.setTime(cursor.getLong(cursor.getColumnIndex("Time")));
                Infos.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return Infos;

    }

    /**
     * 获取指定文件的信息
     * @return
     */
    public CloudDownlistInfo getFiles(int fileId){
        CloudDownlistInfo info = null;
        // Status is compared with the literal '0' here, not with the OVER value the list queries
        // use. Because fileId is an int, ids beyond the int range cannot be looked up through this
        // method.
        String sql = "select * from "+table+" where " +"FileID= "+fileId+" and User_Id="+user_id+" and Method='"+method+"' and Status !='0'";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql,null);
            if (cursor.moveToFirst()) {
                info = new CloudDownlistInfo();
                info.setPid(cursor.getLong(cursor.getColumnIndex("Pid")));
                info.setFileID(cursor.getLong(cursor.getColumnIndex("FileID")));
                info.setUser_id(cursor.getLong(cursor.getColumnIndex("User_Id")));
                info.setName(cursor.getString(cursor.getColumnIndex("FileName")));
                info.setFileThumb(cursor.getString(cursor.getColumnIndex("FileThumb")));
                info.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
                info.setServerPath(cursor.getString(cursor.getColumnIndex("ServerPath")));
                info.setLocalPath(cursor.getString(cursor.getColumnIndex("LocalPath")));
                info.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
                info.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
                info.setLocalSize(cursor.getDouble(cursor.getColumnIndex("localSize")));
                info.setSize(cursor.getDouble(cursor.getColumnIndex("Size")));
                info.setRandom_key(cursor.getString(cursor.getColumnIndex("Random_Key")));
                info.setMark_info(cursor.getString(cursor.getColumnIndex("Mark_Info")));
                info.setTime(cursor.getLong(cursor.getColumnIndex("Time")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        // Null when no row matches or the query throws; only the first matching row is read.
        return info;
    }

    /**
     * 检查指定的上传文件是否过时
     * 上传文件的localPath 和 random_key 为空串“”
     * @param fileID
     * @param diffTime
     * @return
     */
    public boolean isOldUplaod(long fileID,long diffTime){
        // Defaults to old, so a negative id, no matching row or a query error all return true.
        boolean isOld = true;
        if(fileID<0){
            return isOld;
        }
        // Matches rows with an empty LocalPath and Random_Key by FileID alone, across users and
        // methods; the doc comment describes such rows as uploads.
        String sql = "select Time from "+table+" where LocalPath = ? and Random_Key=? and FileID = ?";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sql, new String[]{"","",String.valueOf(fileID)});
            if(cursor!=null&&cursor.moveToFirst()){
                long time = cursor.getLong(cursor.getColumnIndex("Time"));
                // diffTime is taken in seconds and Time is compared as epoch milliseconds. With
                // diffTime 60 the limit is 60000 ms, so a row stamped 30000 ms ago is fresh
                // (false) and one stamped 90000 ms ago stays old (true).
                if((System.currentTimeMillis()-time)<diffTime*1000){
                    isOld = false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return isOld;
    }

    /**
     * 根据当前FileID删除文件
     * @param fileID
     */
    public void deleteFileByFileID(String fileID){
        // Reopens the shared handle if it was closed elsewhere; unlike the other methods, a failed
        // delete throws to the caller instead of being printed.
        if (db==null||!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        // Limited to the current user, unlike the batch overload below.
        db.delete(table, "FileID = ? and User_id=? ", new String[]{fileID,user_id+""});
    }

    /**
     * 根据FileID列表批量删除文件
     * @param fileIDList
     */
    public void deleteFileByFileID(List<String> fileIDList){
        // Deletes every row with each FileID, whatever its user or method, inside one transaction,
        // so a failure on any id rolls back all earlier deletes. A null list throws inside the
        // try, is only printed, and nothing is deleted.
        try {
            db.beginTransaction();
            for(String fileID:fileIDList){
                String sql = "delete from " + table + " where FileID=?";
                db.execSQL(sql, new Object[]{fileID});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 根据文件更新上传下载状态---上传下载成功
     */
    public int updateFileLocalPath(long fileID, String localPath) {
        // Setting localPath also marks the row finished, because updateColumnValue adds Status set
        // to the OVER value for this column name.
        return updateColumnValue(fileID,"localPath",localPath);
    }

    /**
     * 根据文件更新上传或下载进度
     */
    public int updateFileDownloadPrecent(long fileID, int precent) {
        // The percent is passed as text, since the helper takes only string values.
        return updateColumnValue(fileID,"percent",""+precent);
    }

    /**
     * 更新指定的FileID的指定字段值
     * @param fileID
     * @param columnName:需要修改的字段名
     * @param columnValue:需要修改的字段结果
     * @return
     */
    private int updateColumnValue(long fileID, String columnName, String columnValue) {
        ContentValues args = new ContentValues();
        // Returns the number of rows changed, 0 if this user has no such FileID, or -1 if building
        // or running the update threw.
        int ret = -1;
        try {
            args.put(columnName, columnValue);
            // This is an exact, case-sensitive match on "localPath", and any other column name
            // updates only that column. SQLite column names are case-insensitive, so "localPath"
            // reaches the LocalPath column read elsewhere.
            if("localPath".equals(columnName)){
                args.put("Status", ""+EnumType.FileDownloadStatus.OVER.value);
            }
            // Both values are longs, so concatenation yields a plain numeric condition with no
            // bind arguments.
            String strWhere = "FileID = " + fileID+" and User_id="+user_id;
            ret = db.update(table, args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 更新指定的FileID的文件信息
     * @param fileID
     * @param localPath
     * @param status
     * @param localSize
     * @return
     */
    public int updateData(long fileID, String localPath,String status,double localSize) {
        // Sets the path, status and local size together. Unlike updateFileLocalPath, the status is
        // whatever the caller passes, so a path can be stored without finishing the row. Returns
        // the number of changed rows, or -1 on error.
        ContentValues args = new ContentValues();
        int ret = -1;
        try {
            args.put("localPath", localPath);
            args.put("Status", status);
            args.put("localSize", localSize);
            String strWhere = "FileID = " + fileID+" and User_id="+user_id;
            ret = db.update(table, args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 更新指定的FileID的文件信息
     * @param fileID
     * @param localPath：对应本地文件地址
     * @param random_key：待上传文件的唯一标示
     * @param localSize
     * @return
     */
    public int updateUploadFileInfo(long fileID, String localPath,String random_key,double localSize) {
        // Records the local source and upload key for a row and leaves Status unchanged, so the
        // row stays in getFileList until something sets it to OVER. Once LocalPath and Random_Key
        // are non-empty, isOldUplaod no longer matches the row.
        ContentValues args = new ContentValues();
        int ret = -1;
        try {
            args.put("localPath", localPath);
            args.put("Random_Key", random_key);
            args.put("localSize", localSize);
            String strWhere = "FileID = " + fileID+" and User_id="+user_id;
            ret = db.update(table, args, strWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The parameter shadows the field, so the sum covers whichever user is passed, for this
     * instance's method and across all statuses, finished or not.
     */
    public long getUploadOrDownloadSumSize(long user_id){
        long result = 0;
        String sql = "select sum(Size) as totalSize from "+table+" where Method=? and User_Id=?;";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(sql,new String[]{method,String.valueOf(user_id)});
            if(cursor!=null&&cursor.moveToFirst()){
                result  = cursor.getLong(cursor.getColumnIndex("totalSize"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        // A failed query or an empty cursor leaves the total at 0.
        return result;
    }
}
