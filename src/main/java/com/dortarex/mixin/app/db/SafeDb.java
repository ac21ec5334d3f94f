/*
 * Persists and reads the Folder and SafeFile SQLite tables through one writable database handle
 * plus the helper's query methods. Writers build ContentValues or SQL strings from Folder and
 * SafeFile beans. Readers run a select, walk the cursor, turn each row into a bean with
 * cursor2Folder or cursor2SafeFile, and in most paths close the cursor in a finally block. Most
 * queries are scoped by User_Id. Under the disguise password type the folder lists are narrowed to
 * rows whose Identity is 0, the value addFolder writes under that type. Multi-row writes run in
 * one transaction so every row changes or none does, and the public transaction wrappers let
 * callers group several calls the same way.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 符箓文件管理的操作类
 */
public class SafeDb
{

    /**
     * Helper obtained through getInstance; reads go through its query methods while writes use db.
     */
    private DBHelper dbHelper;

    /**
     * Writable handle opened once in the constructor and shared by every write. Five methods
     * reopen it when it has been closed: saveFileNameAndMark, deleteFile, deleteFileForList,
     * deleteSafeFolder and deleteFileDelete. The rest assume it is still open.
     */
    private SQLiteDatabase db;


    public SafeDb(Context context)
    {
        this.dbHelper = DBHelper.getInstance(context);
        this.db = dbHelper.getWritableDatabase();
    }

    /**
     * 开始事务
     */
    public void beginTransaction(){
        // These wrappers act on db directly, so a caller can group several writes of this class
        // into one unit: begin, run the writes, mark successful, then end in a finally block.
        // Android SQLite transactions nest, so createDefaultFolder called inside such a group
        // joins the outer transaction instead of committing on its own.
        db.beginTransaction();
    }

    /**
     * 是否开始事务
     */
    public boolean inTransaction(){
        return db.inTransaction();
    }

    /**
     * 标记事务已成功
     */
    public void setTransactionSuccessful(){
        db.setTransactionSuccessful();
    }

    /**
     * 结束事务
     */
    public void endTransaction(){
        // If setTransactionSuccessful was not called since the matching begin, the work in between
        // is rolled back here.
        db.endTransaction();
    }



    /**
     * 保存符箓文件信息，不存在时插入
     *
     * @param safeFile
     */
    public void saveSafeFile(SafeFile safeFile)
    {
        // A null bean is ignored without any write or error.
        if (safeFile != null)
        {
            // One value set serves both the update and the fallback insert, so the insert writes
            // exactly the columns the update would have set.
            ContentValues values = new ContentValues();
            values.put("File_Id", safeFile.getFileId());
            values.put("Folder_Id", safeFile.getFolderId());
            values.put("Folder_Name", safeFile.getFolderName());
            values.put("User_Id", safeFile.getUserId());
            values.put("Name", safeFile.getName());
            values.put("Large_Path", safeFile.getLargePath());
            values.put("Thumb_Path", safeFile.getThumbPath());

            values.put("Size", safeFile.getSize());
            values.put("File_Width", safeFile.getFileWidth());
            values.put("File_Height", safeFile.getFileHeight());
            values.put("Size", safeFile.getSize());
            values.put("Time_Length", safeFile.getTimeLength());
            values.put("Random_Key", safeFile.getRandomKey());
            values.put("Mark_Info", safeFile.getMarkInfo());
            values.put("File_Type", safeFile.getFileType());
            values.put("Is_Active", safeFile.getIsActive());
            values.put("Create_Time", safeFile.getCreateTime());
            values.put("File_Text", safeFile.getFileText());
            values.put("From_Name", safeFile.getFromName());
            values.put("From_Type", safeFile.getFromType());

            // The update matches only a row with both File_Id and Folder_Name equal. Example: a
            // row exists for file 12 under "Images Files"; saving file 12 with Folder_Name "Text
            // Files" updates 0 rows and falls through to the insert.
            int rows = db.update("SafeFile",
                                 values,
                                 "File_Id = ? and Folder_Name = ?",
                                 new String[] { String.valueOf(safeFile.getFileId()),
                                                safeFile.getFolderName() });
            // Zero matched rows means there is no record for that key, so the full value set is
            // inserted as a new row.
            if (rows <= 0)
                db.insert("SafeFile", null, values);
        }
    }

    /**
     * 编辑保存文件名称和备注
     * @param loginUserId
     * @param fileId
     * @param filename
     * @param mark
     */
    public void saveFileNameAndMark(long loginUserId, long fileId, String filename, String mark)
    {
        // 数据库未打开时重新获取
        if (db == null || db.isOpen() == false)
        {
            db = dbHelper.getWritableDatabase();
        }
        // Only name and mark change. The row is found by user and file id regardless of folder, so
        // every row of that file id for the user gets the new name and mark.
        ContentValues values = new ContentValues();
        values.put("Name", filename);
        values.put("Mark_Info", mark);

        db.update("SafeFile", values, "User_Id = ? and File_Id = ? ", new String[] { String.valueOf(loginUserId), String.valueOf(fileId) });

    }

    /**
     * 获取文件夹的总数
     *
     * @param userId
     * @return
     */
    public int getLocalFolderCount(long userId)
    {
        // count(*) always returns one row, so the result is 0 only when the user has no folders. A
        // failing query propagates after the finally closes the cursor.
        int count = 0;
        String sql = "select count(*) from Folder where User_Id = ? ";
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.query(sql, new String[] { String.valueOf(userId) });
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 获取本地的全部的文件夹列表
     *
     * @param loginUserId
     * @param loginPasswordType 当前的密码类型，伪装密码时只查询身份为0的文件夹
     * @return
     */
    public List<Folder> getLocaFolderList(long loginUserId, int loginPasswordType)
    {
        List<Folder> returnList = new ArrayList<Folder>();
        StringBuilder strSql = new StringBuilder();
        strSql.append("select F.* from Folder F where ");
        // The user id is concatenated as a numeric literal. Example: user 7 with the disguise
        // password builds "select F.* from Folder F where F.User_Id = 7 and F.Identity = 0 order
        // by F.Folder_Id asc ".
        strSql.append("F.User_Id = " + loginUserId);
        // Any other password type skips this filter and returns folders of every identity.
        if (loginPasswordType == EnumType.PasswordType.DISGUISE_PASSWORD.value)
        {// 伪装密码
            strSql.append(" and " + "F.Identity = " + 0);
        }
        strSql.append(" order by F.Folder_Id asc ");
        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(strSql.toString());
            while (cursorTmp.moveToNext())
            {
                Folder folder = cursor2Folder(cursorTmp);
                returnList.add(folder);
            }
        }
        catch (Exception e)
        {
            // Exceptions are printed and swallowed, so the caller gets the rows read before the
            // failure, possibly an empty list.
            e.printStackTrace();
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;
    }

    /**
     * 获取本地的全部的文件夹列表 - 除了存在的记录
     *
     * @param loginUserId
     * @param folderId
     * @param folderName
     * @return
     */
    public List<Folder> getLocaFolderList(long loginUserId, int folderId, String folderName)
    {
        // Finds folders that share folderId but carry a different name; an empty list means no
        // other row uses that id under another name.
        String strSql = "select F.* from Folder F where F.User_Id = " + loginUserId + " and F.Folder_Id = " + folderId + " and F.Folder_Name <> ?";
        List<Folder> returnList = new ArrayList<Folder>();
        Cursor cursorTmp = null;
        try
        {
            // String.valueOf turns a null name into the text "null", so a null argument is
            // compared as that literal string.
            cursorTmp = dbHelper.query(strSql, new String[] { String.valueOf(folderName) });
            while (cursorTmp.moveToNext())
            {
                Folder folder = cursor2Folder(cursorTmp);
                returnList.add(folder);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;
    }



    /**
     * 获取安全文件列表 - 通过文件夹的ID、文件类型和文件夹名称获取
     *
     * @param loginUserId
     * @param folderId
     * @param fileType
     * @param foldername
     * @return
     */
    public List<SafeFile> getSafeFiles(long loginUserId, int folderId, int fileType, String foldername)
    {
        String sql;
        // For the TEXT type, rows of File_Type equal to fileType or to the fixed value 5 are both
        // returned, so that SQL has one more placeholder than the other branch.
        if (fileType == EnumType.SafeFileType.TEXT.value)
        {
            sql = "select S.* from SafeFile S where S.User_Id = ? and S.Folder_Id = ? and (S.File_Type = ? or S.File_Type = ?)  and S.Folder_Name = ?  order by S.Create_Time desc ";
        }
        else
        {
            sql = "select S.* from SafeFile S where S.User_Id = ? and S.Folder_Id = ? and S.File_Type = ?  and S.Folder_Name = ?  order by S.Create_Time desc ";
        }
        List<SafeFile> returnList = new ArrayList<SafeFile>();
        Cursor cursorTmp = null;
        try
        {
            if (fileType == EnumType.SafeFileType.TEXT.value)
            {
                // Bound values must follow the placeholder order: user, folder, the two types,
                // then folder name; reordering would shift every value to the wrong column.
                cursorTmp = dbHelper.query(sql, new String[] { String.valueOf(loginUserId), String.valueOf(folderId), String.valueOf(fileType),String.valueOf(5) ,foldername });
            }
            else
            {
                cursorTmp = dbHelper.query(sql, new String[] { String.valueOf(loginUserId), String.valueOf(folderId), String.valueOf(fileType),foldername });
            }
            while (cursorTmp.moveToNext())
            {
                SafeFile safeFile = cursor2SafeFile(cursorTmp);
                safeFile.setShowData(false);// 不显示内容
                safeFile.setSelected(false);// 没有被选中
                returnList.add(safeFile);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;
    }

    /**
     * Returns every file type in the folder, newest Create_Time first, with display and selection
     * flags cleared; the SQL is the same as getSafeFiles(long, int).
     */
    public List<SafeFile> getSafeFiles_Mutil(long loginUserId, int folderId)
    {
        String sql = "select S.* from SafeFile S where S.User_Id = ? and S.Folder_Id = ?  order by S.Create_Time desc ";
        List<SafeFile> returnList = new ArrayList<SafeFile>();
        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(sql, new String[] { String.valueOf(loginUserId), String.valueOf(folderId) });
            while (cursorTmp.moveToNext())
            {
                SafeFile safeFile = cursor2SafeFile(cursorTmp);
                safeFile.setShowData(false);// 不显示内容
                safeFile.setSelected(false);// 没有被选中
                returnList.add(safeFile);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;
    }


    /**
     * 获取文件的随机码
     * @param userId
     * @param fileId
     * @return
     */
    public String getSafeFileRandkey(long userId, long fileId)
    {
        // The empty string is the result both when no row matches and when any exception is
        // thrown.
        String randString = "";
        try{
            // Queries db directly rather than through the helper; only the first matching row's
            // key is read.
            Cursor cursor=db.query("SafeFile",
                    new String[]{"Random_Key"},
                    "User_Id=? and File_Id=?",
                    new String[]{userId+"",fileId+""},
                    null,null,null);
            if (cursor.moveToNext()){
                randString=cursor.getString(cursor.getColumnIndex("Random_Key"));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return randString;
    }
    /**
     *  获取全部的安全文件列表
     *
     * @param loginUserId
     * @return
     */
    public List<SafeFile> getSafeFiles(long loginUserId)
    {
        // Unlike the folder-scoped variants, this applies no ordering and leaves the display and
        // selection flags as cursor2SafeFile produced them.
        String sql = "select S.* from SafeFile S where S.User_Id = ? ";
        List<SafeFile> returnList = new ArrayList<SafeFile>();
        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(sql, new String[] { String.valueOf(loginUserId) });
            while (cursorTmp.moveToNext())
            {
                SafeFile safeFile = cursor2SafeFile(cursorTmp);
                returnList.add(safeFile);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;
    }

    /**
     * 获取符箓文件详情
     *
     * @param userId
     * @param fileId
     * @return
     */
    public SafeFile getSafeFileDetails(long userId, long fileId)
    {

        String sql = "select * from SafeFile  where User_Id = ? and  File_Id = ? ";
        // Starting from an empty bean means a missing file returns a default-valued SafeFile,
        // never null, so callers must inspect its fields to detect absence.
        SafeFile safeFile = new SafeFile();
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.query(sql, new String[] { String.valueOf(userId), String.valueOf(fileId) });
            if (cursor.moveToFirst())
            {
                safeFile = cursor2SafeFile(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return safeFile;
    }

    /**
     * 获取本地的最大的fileId
     *
     * @return
     */
    public int getMaxFileId()
    {
        // An aggregate without GROUP BY yields exactly one row, so moveToFirst succeeds whenever
        // the query runs. The column is looked up by the expression text "max(File_Id)", which is
        // how SQLite names an unaliased result column.
        String sql = "select max(File_Id) from SafeFile ";
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.query(sql, null);
            if (cursor.moveToFirst())
            {
                return cursor.getInt(cursor.getColumnIndex("max(File_Id)"));
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            // On an exception the trace is printed, the finally closes the cursor, and the method
            // falls through to return 0.
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * 删除符箓文件
     *
     * @param userId
     * @param fileId
     */
    public void deleteFile(long userId, long fileId)
    {
        // 数据库未打开时重新获取
        if (db == null || db.isOpen() == false)
        {
            db = dbHelper.getWritableDatabase();
        }
        // Deletes every row with that user and file id, whatever folder name each row carries.
        db.delete("SafeFile", "User_Id = ? and File_Id = ? ", new String[] { String.valueOf(userId), String.valueOf(fileId) });
    }


    /**
     * 批量删除符箓文件
     *
     * @param userId
     * @param fileid
     */
    public void deleteFileForList(long userId, List<String> fileid)
    {
        // 数据库未打开时重新获取
        if (db == null || db.isOpen() == false)
        {
            db = dbHelper.getWritableDatabase();
        }

        try
        {
            db.beginTransaction();
            for (String id : fileid)
            {
                String sql = "delete from SafeFile where User_Id = ? and File_Id = ?";
                // Each id is bound as a parameter. Any failure, including a null list, skips
                // setTransactionSuccessful, so endTransaction rolls back every delete in the batch
                // and the exception is only printed.
                db.execSQL(sql, new Object[] { userId, String.valueOf(id) });
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }
    /**
     * 创建默认的文件夹
     *
     * @param loginUserId 用户ID
     */
    public void createDefaultFolder(long loginUserId)
    {
        // One timestamp is shared by all six rows, so they carry the same Create_Time.
        long createTime = System.currentTimeMillis();

        // Using the wrappers lets this join a caller's open transaction. With no catch, a failing
        // insert leaves the transaction unmarked: endTransaction rolls back all six rows and the
        // exception reaches the caller.
        beginTransaction();
        try {

        // Each row sets Folder_Id and Folder_Type to the same number, 1 through 6, with Is_Lock,
        // Is_Active and Identity all 1. Example: user 7 gets (1, 7, 'Images Files', 1, 1, 1, 1,
        // createTime) first.
        String sql1 = " INSERT INTO Folder (Folder_Id, User_Id, Folder_Name, Folder_Type, Is_Lock,Is_Active,Identity, Create_Time) VALUES  ("
                + 1
                + ","
                + loginUserId
                + ", 'Images Files', "
                + 1
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql2 = " INSERT INTO Folder (Folder_Id, User_Id, Folder_Name, Folder_Type, Is_Lock,Is_Active,Identity, Create_Time) VALUES ("
                + 2
                + ","
                + loginUserId
                + ",'Audio Files', "
                + 2
                + ", 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql3 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active, Identity, Create_Time) VALUES ("
                + 3
                + ", "
                + loginUserId
                + ",'Video Files', "
                + 3
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql4 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active, Identity, Create_Time) VALUES ("
                + 4
                + ", "
                + loginUserId
                + ",'Text Files', "
                + 4
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql5 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active,Identity, Create_Time) VALUES ("
                + 5
                + ", "
                + loginUserId
                + ",'Clound Files', "
                + 5
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql6 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name, Folder_Type,Is_Lock,Is_Active, Identity, Create_Time) VALUES ("
                + 6
                + ", "
                + loginUserId
                + ",'Friend Files', "
                + 6
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";

        // Only loginUserId and createTime vary between calls; everything else in the six
        // statements is fixed text.
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
        db.execSQL(sql5);
        db.execSQL(sql6);

        setTransactionSuccessful();
        } finally {
        endTransaction();
        }
    }


    /**
     * 创建默认的文件夹 - 升级时使用
     *
     * @param loginUserId 用户ID
     */
    public void createDefaultFolder_updateV12(long loginUserId)
    {
        // Produces the same six rows as createDefaultFolder. A change to the default folder set
        // has to be made in both methods to keep them identical.
        long createTime = System.currentTimeMillis();

        beginTransaction();
        try {

        String sql1 = " INSERT INTO Folder (Folder_Id, User_Id, Folder_Name, Folder_Type, Is_Lock,Is_Active , Identity , Create_Time) VALUES  ("
                + 1
                + ","
                + loginUserId
                + ", 'Images Files', "
                + 1
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql2 = " INSERT INTO Folder (Folder_Id, User_Id, Folder_Name, Folder_Type, Is_Lock,Is_Active, Identity , Create_Time) VALUES ("
                + 2
                + ","
                + loginUserId
                + ",'Audio Files', "
                + 2
                + ", 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql3 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name, Folder_Type,Is_Lock,Is_Active, Identity , Create_Time) VALUES ("
                + 3
                + ", "
                + loginUserId
                + ",'Video Files', "
                + 3
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql4 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name, Folder_Type,Is_Lock,Is_Active, Identity , Create_Time) VALUES ("
                + 4
                + ", "
                + loginUserId
                + ",'Text Files', "
                + 4
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql5 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name,   Folder_Type,Is_Lock,Is_Active, Identity , Create_Time) VALUES ("
                + 5
                + ", "
                + loginUserId
                + ",'Clound Files', "
                + 5
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";
        String sql6 = " INSERT INTO Folder (Folder_Id,User_Id, Folder_Name, Folder_Type,Is_Lock,Is_Active, Identity ,  Create_Time) VALUES ("
                + 6
                + ", "
                + loginUserId
                + ",'Friend Files', "
                + 6
                + " , 1 , 1 , 1 , "
                + createTime
                + ")";

        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
        db.execSQL(sql5);
        db.execSQL(sql6);

        setTransactionSuccessful();
        } finally {
        endTransaction();
        }
    }



    /**
     * 查询文件夹，不存在时返回true，可以进行插入
     *
     * @param folder_type
     * @param folder_name
     * @return
     */
    public boolean queryFolder(int folder_type, String folder_name)
    {
        // No User_Id condition: the count covers every user's folders, so a type-and-name pair
        // used by any user makes this return false.
        String strSql = "Select count(*) from Folder where Folder_Type = " + folder_type + " and Folder_Name = ?";
        int iCount = 0;
        boolean bRet = false;
        Cursor cursor = db.rawQuery(strSql, new String[] { String.valueOf(folder_name) });
        if (cursor.moveToFirst())
        {
            iCount = cursor.getInt(0);
        }
        cursor.close();
        // true means no match was found, which callers read as permission to insert.
        if (iCount == 0)
        {
            bRet = true;
        }

        return bRet;

    }

    public boolean queryFolder(int folder_type, String folder_name, long userId)
    {
        // Same check limited to one user, with all three values bound as parameters.
        Cursor cursor = db.rawQuery("Select count(*) from Folder where User_Id = ? and Folder_Type = ? and Folder_Name = ?", new String[] { String.valueOf(userId), String.valueOf(folder_type), String.valueOf(folder_name) });
        try
        {
            // True when the count row is missing or its value is zero; the finally closes the
            // cursor even if reading it throws.
            return !cursor.moveToFirst() || cursor.getInt(0) == 0;
        }
        finally
        {
            cursor.close();
        }
    }



    /**
     * 添加文件夹
     *
     * @param folder 文件夹
     * @param userId 用户ID
     * @param loginPasswordType 当前的密码类型，伪装密码时身份为0
     * @return 插入的行ID，已存在或失败时为0
     */

    public long addFolder(Folder folder, long userId, int loginPasswordType)
    {
        long iret = 0;
        try
        {
            // The existence check matches on Folder_Type and Folder_Name within this user's folders.
            // Returns 0 when a match exists, and also when any exception is caught.
            boolean bRet = queryFolder(folder.getFolderType(), folder.getFolderName(), userId);
            if (bRet)
            {
                ContentValues initialValues = new ContentValues();
                // Folder_Id is taken from the bean as given; this method does not allocate one.
                initialValues.put("Folder_Id", folder.getFolderId());
                initialValues.put("User_Id", userId);
                initialValues.put("Folder_Name", folder.getFolderName());
                initialValues.put("Folder_Type", folder.getFolderType());
                // New folders start unlocked and active whatever the bean holds for those fields.
                initialValues.put("Is_Lock", EnumType.FolderLockType.UN_LOCKED.value);
                initialValues.put("Is_Active", 1);
                LogUtil.e("devlog", "-----====---" + folder.getCreateTime());
                initialValues.put("Create_Time", folder.getCreateTime());
                // Identity 0 marks folders created under the disguise password; the
                // disguise-filtered list queries return only such rows.
                if (loginPasswordType == EnumType.PasswordType.DISGUISE_PASSWORD.value)
                {
                    // 伪装密码
                    initialValues.put("Identity", 0);
                }
                else
                {
                    initialValues.put("Identity", 1);
                }
                // insert returns the new row id, or -1 when SQLite rejects the row, and that value
                // is returned unchanged.
                iret = db.insert("Folder", null, initialValues);
            }
            else
            {
                iret = 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * cursor转文件夹实体
     * 
     * @param cursor
     * @return
     */
	private Folder cursor2Folder(Cursor cursor)
    {
        // Columns are looked up by name, so any select returning them works in any column order.
        // The index from getColumnIndex goes straight to isNull, so each named column has to be
        // present in the select. A NULL column leaves the bean's default value.
        Folder folder = new Folder();
        int indx = cursor.getColumnIndex("Folder_Id");
        if (!cursor.isNull(indx))
        {
            folder.setFolderId(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(indx))
        {
            folder.setUserId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Folder_Name");
        if (!cursor.isNull(indx))
        {
            folder.setFolderName(cursor.getString(indx));
        }

        indx = cursor.getColumnIndex("Folder_Type");
        if (!cursor.isNull(indx))
        {
            folder.setFolderType(cursor.getInt(indx));
        }

        indx = cursor.getColumnIndex("Is_Lock");
        if (!cursor.isNull(indx))
        {
            folder.setIsLock(cursor.getInt(indx));
        }

        indx = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(indx))
        {
            folder.setIsActive(cursor.getInt(indx));
        }

        indx = cursor.getColumnIndex("Identity");
        if (!cursor.isNull(indx))
        {
            folder.setIdentity(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("Cover_Path");
        if (!cursor.isNull(indx))
        {
            folder.setCoverPath(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Create_Time");
        if (!cursor.isNull(indx))
        {
            folder.setCreateTime(cursor.getLong(indx));
        }
        return folder;
    }

    /**
     * Maps a row with the same null-skipping lookups as cursor2Folder; the display and selection
     * flags are left for the list queries to set afterwards.
     */
    private SafeFile cursor2SafeFile(Cursor cursor)
    {
        SafeFile safeFile = new SafeFile();

        int indx = cursor.getColumnIndex("File_Id");
        if (!cursor.isNull(indx))
        {
            safeFile.setFileId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Folder_Id");
        if (!cursor.isNull(indx))
        {
            safeFile.setFolderId(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("Folder_Name");
        if (!cursor.isNull(indx))
        {
            safeFile.setFolderName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(indx))
        {
            safeFile.setUserId(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("Name");
        if (!cursor.isNull(indx))
        {
            safeFile.setName(cursor.getString(indx));
        }

        indx = cursor.getColumnIndex("Large_Path");
        if (!cursor.isNull(indx))
        {
            safeFile.setLargePath(cursor.getString(indx));
        }

        indx = cursor.getColumnIndex("Thumb_Path");
        if (!cursor.isNull(indx))
        {
            safeFile.setThumbPath(cursor.getString(indx));
        }

        indx = cursor.getColumnIndex("Size");
        if (!cursor.isNull(indx))
        {
            safeFile.setSize(cursor.getLong(indx));
        }

        indx = cursor.getColumnIndex("File_Width");
        if (!cursor.isNull(indx))
        {
            safeFile.setFileWidth(cursor.getLong(indx));
        }

        indx = cursor.getColumnIndex("File_Height");
        if (!cursor.isNull(indx))
        {
            safeFile.setFileHeight(cursor.getLong(indx));
        }

        indx = cursor.getColumnIndex("Time_Length");
        if (!cursor.isNull(indx))
        {
            safeFile.setTimeLength(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Random_Key");
        if (!cursor.isNull(indx))
        {
            safeFile.setRandomKey(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Mark_Info");
        if (!cursor.isNull(indx))
        {
            safeFile.setMarkInfo(cursor.getString(indx));
        }

        indx = cursor.getColumnIndex("File_Type");
        if (!cursor.isNull(indx))
        {
            safeFile.setFileType(cursor.getInt(indx));
        }

        indx = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(indx))
        {
            safeFile.setIsActive(cursor.getInt(indx));
        }

        indx = cursor.getColumnIndex("Create_Time");
        if (!cursor.isNull(indx))
        {
            safeFile.setCreateTime(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("File_Text");
        if (!cursor.isNull(indx))
        {
            safeFile.setFileText(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("From_Name");
        if (!cursor.isNull(indx))
        {
            safeFile.setFromName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("From_Type");
        if (!cursor.isNull(indx))
        {
            safeFile.setFromType(cursor.getInt(indx));
        }
        return safeFile;
    }



    /**
     * 将符箓文件移动到新的文件夹
     *
     * @param safeFile
     * @param newFolderId 文件夹的新的ID
     * @param newFolderNme 文件夹的新的名称
     */
    public void updateSafeFile(SafeFile safeFile, int newFolderId, String newFolderNme)
    {
        if (safeFile != null)
        {
            ContentValues values = new ContentValues();
            values.put("Folder_Id", newFolderId);
            values.put("Folder_Name", newFolderNme);

            // The match uses the bean's current File_Id, Folder_Name and Folder_Id, so the bean
            // must still hold the old folder values when this runs. Example: file 12 in folder 1
            // "Images Files" binds "12", "Images Files", "1" and moves to the new id and name.
            db.update("SafeFile",
                      values,
                      "File_Id = ? and Folder_Name = ? and Folder_Id = ?",
                      new String[] { String.valueOf(safeFile.getFileId()),
                                     safeFile.getFolderName(), String.valueOf(safeFile.getFolderId()) });
        }
    }

    /**
     * 将符箓文件移动到新的文件夹并更新路径
     *
     * @param safeFile
     * @param newFolderId 文件夹的新的ID
     * @param newFolderNme 文件夹的新的名称
     * @param dencryPath 文件名称的全路径
     */
    public void updateSafeFile(SafeFile safeFile, int newFolderId, String newFolderNme, String dencryPath)
    {
        if (safeFile != null)
        {
            ContentValues values = new ContentValues();
            values.put("Folder_Id", newFolderId);
            values.put("Folder_Name", newFolderNme);
            // Same move as the overload, but Large_Path is set in the same update so path and
            // folder change together.
            values.put("Large_Path", dencryPath);

            db.update("SafeFile",
                      values,
                      "File_Id = ? and Folder_Name = ? and Folder_Id = ?",
                      new String[] { String.valueOf(safeFile.getFileId()),
                                     safeFile.getFolderName(), String.valueOf(safeFile.getFolderId()) });
        }
    }

    /**
     * 修改符箓系统内文件夹名称
     *
     * @param folder
     * @param newFolderName
     */
    public void updateSafeFolder(Folder folder, String newFolderName)
    {
        ContentValues values = new ContentValues();
        values.put("Folder_Name", newFolderName);

        // Renames by Folder_Id alone, so every user's Folder row with that id changes.
        // SafeFile.Folder_Name values are not touched here.
        db.update("Folder",
                  values,
                  "Folder_Id = ?",
                  new String[] { String.valueOf(folder.getFolderId()) });
    }

    /**
     * 删除符箓系统内文件夹
     *
     * @param folder
     */
    public void deleteSafeFolder(Folder folder)
    {
        // 数据库未打开时重新获取
        if (db == null || db.isOpen() == false)
        {
            db = dbHelper.getWritableDatabase();
        }
        // Removes only the Folder row; files in it need a separate deleteFileDelete call with the
        // same id.
        db.delete("Folder", "Folder_Id = ?", new String[] { String.valueOf(folder.getFolderId()) });
    }

    /**
     * 获取本地的最大的Folder_Id
     *
     * @return
     */
    public int getMaxFolderId()
    {
        // Same one-row aggregate pattern as getMaxFileId, taken over every user's folders.
        String sql = "select max(Folder_Id) from Folder ";
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.query(sql, null);
            if (cursor.moveToFirst())
            {
                return cursor.getInt(cursor.getColumnIndex("max(Folder_Id)"));
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * 本地的全部的文件夹列表 - 特定类型的文件夹，排除指定名称
     * 
     * @param loginUserId
     * @param loginPasswordType
     * @param folderType
     * @param folderName
     * @return
     */
    public List<Folder> getLocaFolderList_special(long loginUserId, int loginPasswordType, int folderType, String folderName)
    {
        // Cloud and friend types are redirected to text folders, and the name is cleared. The
        // exclusion then becomes Folder_Name <> '', which keeps every text folder with a non-empty
        // name. Rows with a NULL name also drop out because a comparison with NULL is never true.
        if (folderType == EnumType.FolderType.CLOUND.value || folderType == EnumType.FolderType.FRIEND.value)
        {// 云盘和网络文件夹，查询的是text类型
            folderType = EnumType.FolderType.TEXT.value;
            folderName = "";
        }
        StringBuffer strSql = new StringBuffer();
        strSql.append("select F.* from Folder F where F.User_Id = ").append(loginUserId)
                .append(" and F.Folder_Type = ").append(folderType).append(" and F.Folder_Name <> ?");
        // Under the disguise password only Identity 0 folders remain; other password types see
        // every identity.
        if (loginPasswordType == EnumType.PasswordType.DISGUISE_PASSWORD.value)
        {// 伪装密码
            strSql.append(" and F.Identity= ").append(0);
        }

        List<Folder> returnList = new ArrayList<Folder>();
        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(strSql.toString(), new String[] { String.valueOf(folderName) });
            if (cursorTmp != null)
            {
                while (cursorTmp.moveToNext())
                {
                    Folder folder = cursor2Folder(cursorTmp);
                    returnList.add(folder);
                }
            }
        }

        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;
    }

    /**
     * 获取指定类型的全部文件夹
     *
     * @param loginUserId
     * @param folderType
     * @return
     */
    public List<Folder> getLocaFolder_Other(long loginUserId, int folderType)
    {

        List<Folder> list = new ArrayList<Folder>();
        // Unlike the _special and _But variants, this applies no Identity filter and no ordering.
        String strSql = "select F.* from Folder F where F.User_Id = " + loginUserId + " and F.Folder_Type = " + folderType;

        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(strSql, null);
            while (cursorTmp.moveToNext())
            {
                Folder folder = cursor2Folder(cursorTmp);
                list.add(folder);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return list;
    }

    /**
     * 获取各类型下的所有的文件夹 - 1. 剔除folderID文件夹 2. 伪装密码时只查询identity=0的
     * 
     * @param loginUserId
     * @param loginPasswordType
     * @param folderType
     * @param folderID
     * @return
     */
    public List<Folder> getLocaFolder_But(long loginUserId, int loginPasswordType, int folderType, int folderID)
    {

        List<Folder> list = new ArrayList<Folder>();
        StringBuffer strSql = new StringBuffer();
        // Example: user 7, type 1, folder 3 gives "... where F.User_Id = 7 and F.Folder_Type = 1
        // and Folder_Id <> 3"; the unqualified Folder_Id resolves because only one table is
        // queried.
        strSql.append("select F.* from Folder F where F.User_Id = ").append(loginUserId).append(" and F.Folder_Type = ").append(folderType).append(" and Folder_Id <> ")
                .append(folderID);
        if (loginPasswordType == EnumType.PasswordType.DISGUISE_PASSWORD.value)
        {// 伪装密码
            strSql.append(" and F.Identity= ").append(0);
        }
        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(strSql.toString(), null);
            while (cursorTmp.moveToNext())
            {
                Folder folder = cursor2Folder(cursorTmp);
                list.add(folder);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }

        return list;
    }

    /**
     * 获取安全文件列表 - 通过文件夹的ID获取
     *
     * @param userId
     * @param folderId
     * @return
     */
    public List<SafeFile> getSafeFiles(long userId, int folderId)
    {

        // Newest Create_Time first, with the display and selection flags cleared on every returned
        // file.
        String sql = "select S.* from SafeFile S where S.User_Id = ? and S.Folder_Id = ?  order by S.Create_Time desc ";
        List<SafeFile> returnList = new ArrayList<SafeFile>();
        Cursor cursorTmp = null;
        try
        {
            cursorTmp = dbHelper.query(sql, new String[] { String.valueOf(userId), String.valueOf(folderId) });
            while (cursorTmp.moveToNext())
            {
                SafeFile safeFile = cursor2SafeFile(cursorTmp);
                safeFile.setShowData(false);// 不显示内容
                safeFile.setSelected(false);// 没有被选中
                returnList.add(safeFile);
            }
        }
        finally
        {
            if (cursorTmp != null)
            {
                cursorTmp.close();
            }
        }
        return returnList;

    }

    /**
     * 批量更新文件的路径
     *
     * @param list
     */
    public void updateSafeAllUserFileName(Map<Long, String> list)
    {
        // The null and empty guard avoids opening a transaction with nothing to write.
        if (list != null && list.size() > 0)
        {
            updateColumn(list, "Large_Path");
        }
    }

    /**
     * 批量更新文件的随机码
     *
     * @param list
     */
    public void updateSafeAllUserRandKey(Map<Long, String> list)
    {
        if (list != null && list.size() > 0)
        {
            updateColumn(list, "Random_Key");
        }
    }

    /**
     * 批量更新文件的类型
     *
     * @param list
     */
    public void updateSafeAllUserFileType(Map<Long, String> list)
    {
        if (list != null && list.size() > 0)
        {
            updateColumn(list, "File_Type");
        }
    }

    public void updateColumn(Map<Long, String> list, String columnName)
    {
        // columnName is spliced into the SQL text, so only the fixed names passed by the three
        // wrappers should reach it. Values are bound as strings and keys as longs. The match is on
        // File_Id alone, across every user and folder.
        String sql = "update SafeFile set " + columnName + "=? where File_Id=?";
        try
        {
            // The whole map is written in one transaction; any failure rolls back every entry and
            // is only printed.
            db.beginTransaction();
            for (Map.Entry<Long, String> entry : list.entrySet())
            {
                db.execSQL(sql, new Object[] { String.valueOf(entry.getValue()), entry.getKey() });
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * 根据指定的文件夹ID删除全部的文件
     * 
     * @param folder
     */
    public void deleteFileDelete(int folder)
    {

        // 数据库未打开时重新获取
        if (db == null || db.isOpen() == false)
        {
            db = dbHelper.getWritableDatabase();
        }
        // Deletes the files of that folder id for every user, not just the current one.
        db.delete("SafeFile", "Folder_Id = ? ", new String[] { String.valueOf(folder) });
    }

    /**
     * 更新网盘文件的缩略图路径、随机码、尺寸和时长
     *
     * @param userId
     * @param safeFileID
     * @param thumbPath
     * @param randkey
     * @param filewidth
     * @param fileheight
     * @param time_length
     * @return 更新的行数，没有可更新的内容时为-1
     */
    public int updateCloudSafeThunm(long userId, int safeFileID, String thumbPath, String randkey, long filewidth, long fileheight, long time_length)
    {
        int flag = -1;
        // Empty strings and non-positive numbers mean "leave unchanged". Only when all five are
        // unset is -1 returned without touching the database.
        if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(randkey) && filewidth <= 0 && fileheight <= 0 && time_length <= 0)
        {
            return flag;
        }
        try
        {
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(thumbPath))
            {
                values.put("Thumb_Path", thumbPath);
            }
            if (!TextUtils.isEmpty(randkey))
            {
                values.put("Random_Key", randkey);
            }
            if (filewidth > 0)
            {
                values.put("File_Width", filewidth);
            }
            if (fileheight > 0)
            {
                values.put("File_Height", fileheight);
            }
            if (time_length > 0)
            {
                values.put("Time_Length", time_length);
            }
            // Example: thumbPath "", randkey null, width 640, height 0, length 0 puts only
            // File_Width = 640 for that file and user. The update's row count is returned; an
            // exception leaves -1.
            if (values.size() > 0)
            {
                flag = db.update("SafeFile", values, "File_Id = ? and User_Id = ? ", new String[] { String.valueOf(safeFileID), String.valueOf(userId) });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return flag;
    }



    /**
     * 获取文件夹信息BY ID
     * @param userid
     * @param folder_id
     * @return
     */
    public Folder getFolderInfoById(long  userid ,int folder_id){
        Folder folder=null;
        Cursor cursor = null;
        // A non-positive id returns null. Any other id returns a Folder, which keeps its default
        // values when no row matches or the query throws.
        if(folder_id<=0){
            return folder;
        }

        folder= new Folder();
        try
        {
            // The left join keeps a folder with no files. sum(s.size) totals the sizes of the
            // user's files in that folder into countSize. Every joined row shares one Folder_Id,
            // so grouping yields a single row.
            String sql="select f.Folder_Id, f.Folder_Type , f.Folder_Name, f.Is_Lock , f.Identity , sum(s.size) as countSize,f.Create_Time  from Folder as f  left join SafeFile as s on (f.Folder_Id=s.Folder_Id AND f.User_Id=s.User_Id) where f.User_Id= ? and f.Folder_Id= ? group by s.Folder_Id" ;
            cursor=db.rawQuery(sql, new String[]{String.valueOf(userid),String.valueOf(folder_id)}) ;
            // Only the seven selected columns are copied; Cover_Path, Is_Active and User_Id stay
            // at the bean's defaults.
            if(cursor!= null && cursor.moveToFirst()){
                folder.setFolderId(cursor.getInt(cursor.getColumnIndex("Folder_Id"))) ;
                folder.setFolderType(cursor.getInt(cursor.getColumnIndex("Folder_Type"))) ;
                folder.setFolderName(cursor.getString(cursor.getColumnIndex("Folder_Name"))) ;
                folder.setIdentity(cursor.getInt(cursor.getColumnIndex("Identity"))) ;
                folder.setCreateTime(cursor.getLong(cursor.getColumnIndex("Create_Time")));
                folder.setIsLock(cursor.getInt(cursor.getColumnIndex("Is_Lock")));
                folder.setCountSize(cursor.getLong(cursor.getColumnIndex("countSize")));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return folder;
    }

    /**
     * 更新文件夹的名称和身份identity
     *
     * @param userId
     * @param folder
     * @return 更新的行数，参数无效时为-1
     */
    public int updateSafeFolder(long userId, Folder folder)
    {
        int flag=-1;
        // Returns -1 for a non-positive user or a null folder; otherwise the number of rows
        // updated, 0 when nothing matched.
        if (userId>0 && folder != null)
        {
            ContentValues values = new ContentValues();
            values.put("Folder_Name", folder.getFolderName());
            // Writing Identity with the name lets one update move a folder into or out of the
            // disguise-filtered lists.
            values.put("Identity", folder.getIdentity());
            String whereCalause="User_Id = ? and Folder_Id = ?";
            flag= db.update("Folder", values, whereCalause, new String[] { String.valueOf(userId), String.valueOf(folder.getFolderId()) });
        }
        return flag;
    }

    /**
     * Backfills every user's folders whose Create_Time is 0, setting Identity to 1 and the
     * creation time to the value from Util. Example: two such rows both get that time, and the
     * method returns 2.
     */
    public int upgradeSafeFolder() {
        //获取当前app的安装时间作为文件夹的创建时间
        long firstInstallTime = Util.getTheAppFirstInstallTime();
        ContentValues values = new ContentValues();
        values.put("Identity", 1);
        values.put("Create_Time", firstInstallTime);
        String whereCalause="Create_Time = 0";
        int flag= db.update("Folder",
                values,
                whereCalause,null);
        return  flag;
    }
}
