/*
 * Caches friend-circle file records in the FriendFiles table, keyed by user, group (circle) and
 * file id, together with local download state, progress and media size. Rows are created by
 * saveFriendCircleFile with default local fields, refreshed from server data by
 * updateFriendCircleFile, and then changed piece by piece by the download, control-state and
 * file-info updaters. Queries turn each row into a FriendCircleFile through cursorFind. All
 * methods share one writable handle opened in the constructor, and callers can group several
 * writes in one transaction with the three transaction methods.
 */
package com.dortarex.mixin.friend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.friend.bean.FriendCircleFile;

import java.util.ArrayList;
import java.util.List;

public class FriendCircleFileDb {

	/**
	 * Shared by all write methods and the transaction calls; reads go through dbHelper.query.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private final String table = "FriendFiles";
		
	public FriendCircleFileDb(Context cont) {
		dbHelper = DBHelper.getInstance(cont);
		db = dbHelper.getWritableDatabase();
	}

	public void saveFriendCircleFile(FriendCircleFile file, long userId,
			long circleId) {

		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("groupID", circleId);
		values.put("fileID", file.getFileID());
		values.put("filePath", file.getFilePath());
		values.put("fileName", file.getFileName());
		values.put("createUserID", file.getCreateUserID());
		values.put("deleteTime", file.getDeleteTime());
		values.put("createTime", file.getCreateTime());
		values.put("downloadNumber", file.getDownloadNumber());
		values.put("createUserName", file.getCreateUserName());
		values.put("createUserNicheng", file.getCreateUserNicheng());
		values.put("createUserAvatar", file.getCreateUserAvatar());
		values.put("groupMark", file.getGroupMark());
		values.put("fileSize", file.getFileSize());
		values.put("effectDay", file.getEffectDay());
		values.put("key", file.getKey());
		
		//扩展
		values.put("downloadPath",file.getDownloadPath());
		// A new row always starts in the NOT control state with progress 0, whatever state the
		// passed file carries.
		values.put("downLoadState", EnumType.FileControlStatus.NOT.value);
		values.put("percent",0);//初始下载进度
		
		//views
		values.put("width",0);//初始宽度
		values.put("height",0);//初始高度
		values.put("fileTime",0);//初始时长
		
		
		//用于显示的类型
		values.put("fileType", ImageTypeIcon.getFileType(file.getFileName()));

		// Inserts without checking for an existing row; queryCnt can tell whether a row with the
		// same user, file and group ids is already stored.
		db.insert(table, null, values);

	}
	
	public void updateFriendCircleFile(FriendCircleFile file, long userId,
			long circleId){
		// Only server-side fields are written here, so filePath, downLoadState, percent, width,
		// height, fileTime and fileType keep their local values.
		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("groupID", circleId);
		values.put("fileID", file.getFileID());
		values.put("fileName", file.getFileName());
		values.put("createUserID", file.getCreateUserID());
		values.put("deleteTime", file.getDeleteTime());
		values.put("createTime", file.getCreateTime());
		values.put("downloadNumber", file.getDownloadNumber());
		values.put("downloadPath",file.getDownloadPath());
		values.put("createUserName", file.getCreateUserName());
		values.put("createUserNicheng", file.getCreateUserNicheng());
		values.put("createUserAvatar", file.getCreateUserAvatar());
		values.put("groupMark", file.getGroupMark());
		values.put("fileSize", file.getFileSize());
		values.put("effectDay", file.getEffectDay());
		values.put("key", file.getKey());
		
		// The row is matched on the same user, file and group ids used by the other updaters.
		String WHERE = "User_Id = ? and fileId = ?  and  groupID = ? ";
		db.update("FriendFiles", values, WHERE , new String[] {String.valueOf(userId),
				String.valueOf(file.getFileID()),String.valueOf(circleId)});	
	}
	
	/**
	 * 更新文件下载信息--下载状态，下载路径，下载进度
	 * @param userId
	 * @param fileId
	 * @param state
	 * @param groupId
	 * @param downloadPath
	 * @param percent
	 */
	public void updateDownloadData(long userId,long fileId,int state,long groupId,String downloadPath ,int percent){
		try{
			// A state or percent of -1 and a null downloadPath mean "leave unchanged". For
			// example, state -1, path null and percent 40 update only percent to 40.
			ContentValues values = new ContentValues();
			String WHERE = "User_Id = ? and fileId = ? and groupID = ? ";
			if(state != -1)
				values.put("downLoadState", state);
			// The downloadPath argument is written to the filePath column.
			if(downloadPath != null)
				values.put("filePath", downloadPath);
			if(percent != -1)
				values.put("percent", percent);
			// If every argument is a "leave unchanged" value, the values are empty and
			// SQLiteDatabase.update throws; the catch below prints and swallows that.
			db.update("FriendFiles", values, WHERE, new String[] { String.valueOf(userId), String.valueOf(fileId),String.valueOf(groupId) });
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 更新文件的宽、高及时长，只更新大于0的值
	 * @param userId
	 * @param fileId
	 * @param groupId
	 * @param width
	 * @param height
	 * @param fileTime
	 */
	public void updateFileInfo(long userId,long fileId,long groupId,long width ,long height ,long fileTime){
		ContentValues values = new ContentValues();
		String WHERE = "User_Id = ? and fileId = ? and groupID = ? ";
		if(width > 0)
			values.put("width", width);
		if(height > 0)
			values.put("height", height);
		if(fileTime > 0)
			values.put("fileTime", fileTime);
		
		// Skipping the update when nothing is above 0 avoids calling SQLiteDatabase.update with
		// empty values, which it rejects. For example, width 640, height 0 and fileTime 0 write
		// only width.
		if(values.size() > 0)
			db.update("FriendFiles", values, WHERE, new String[] { String.valueOf(userId), String.valueOf(fileId),String.valueOf(groupId) });
	}
	
	
	/**
	 * 更新文件下载，暂停，继续等控制信息
	 * @param userId
	 * @param fileId
	 * @param controlState
	 * @param groupId
	 */
	public void updateControlState(long userId,long fileId,int controlState,long groupId){
		try{
			ContentValues values = new ContentValues();
			String WHERE = "User_Id = ? and fileId = ? and groupID = ? ";
			// Overwrites only the control state; progress and path are left as they are.
			values.put("downLoadState", controlState);
			db.update("FriendFiles", values, WHERE, new String[] { String.valueOf(userId), String.valueOf(fileId),String.valueOf(groupId) });
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 根据文件id，查询指定文件的数据条数
	 * @param userId
	 * @param fileId
	 * @param circleId
	 * @return
	 */
	public int queryCnt(long userId,long fileId,long circleId){
		// Returns 0 when no row matches or the query fails.
		int cnt = 0;
		Cursor cursor = null;
		try{
			String sql = "select count(*) from FriendFiles where User_Id = ? and fileID = ?  and groupID = ? ";
			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId), String.valueOf(fileId),String.valueOf(circleId)});
			if (cursor != null && cursor.moveToFirst()) {
				cnt = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cnt;
	}
	
	/**
	 * 根据用户id和所需要下载的信息条数
	 */
	public int queryCnt_needDownload(long userId,long groudId){
		int cnt = 0;
		Cursor cursor = null;
		try{
			// Counts the rows of one user and group that are waiting, paused or running; the same
			// three states are listed by getFriendCircleFile_DownLoad.
			String sql = "select count(*) from FriendFiles where User_Id = ?  and groupID = ?  and (downLoadState = ?  or downLoadState = ?   or downLoadState = ? )";//怎么不在控制范围之内，就表示停止了
			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId),String.valueOf(groudId), 
					String.valueOf(EnumType.FileControlStatus.WAIT.value),String.valueOf(EnumType.FileControlStatus.PAUSE.value),String.valueOf(EnumType.FileControlStatus.RUNNING.value)});
			if (cursor != null && cursor.moveToFirst()) {
				cnt = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cnt;
	}

	/**
	 * 获取下载完成的数据
	 * @param userId
	 * @return
	 */
	public List<FriendCircleFile> getFriendCircleFile_DownLoadOver(long userId) {

		List<FriendCircleFile> lst = new ArrayList<FriendCircleFile>();
		Cursor cursor = null;
		try {
			// Finished files are taken from every group of the user, newest createTime first.
			String sql = "select * from FriendFiles   where User_Id = ?   and  downLoadState = ?   order by createTime desc";
			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId),String.valueOf(EnumType.FileControlStatus.OVER.value)});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					FriendCircleFile file = cursorFind(cursor); // 游标移动
					lst.add(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lst;
	}
	
	
	/**
	 * 获取等待下载、暂停或正在下载的数据
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public List<FriendCircleFile> getFriendCircleFile_DownLoad(long userId,long groupId) {

		List<FriendCircleFile> lst = new ArrayList<FriendCircleFile>();
		Cursor cursor = null;
		try {
			// Results are ordered newest createTime first.
			String sql = "select * from FriendFiles   where User_Id = ?    and groupID = ?  and  (downLoadState = ? or downLoadState = ?  or downLoadState = ? )  order by createTime desc";
			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId),String.valueOf(groupId),
					String.valueOf(EnumType.FileControlStatus.WAIT.value),//下载等待，//下载暂停//下载中
					String.valueOf(EnumType.FileControlStatus.PAUSE.value),
					String.valueOf(EnumType.FileControlStatus.RUNNING.value)	});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					FriendCircleFile file = cursorFind(cursor); // 游标移动
					lst.add(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lst;
	}

	/**
	 * 获取指定部落下的所有文件
	 * @param userId
	 * @param circleId
	 * @return
	 */
	public List<FriendCircleFile> getFriendCircleFile(long userId, long circleId) {

		List<FriendCircleFile> lst = new ArrayList<FriendCircleFile>();
		Cursor cursor = null;
		try {
			// Returns every row of the group whatever its download state, newest first, or an
			// empty list on failure.
			String sql = "select * from FriendFiles   where User_Id = ?  and groupID = ?  order by createTime desc";
			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId),String.valueOf(circleId)});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					FriendCircleFile file = cursorFind(cursor); // 游标移动
					lst.add(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lst;
	}
	
	/**
	 * 获取指定文件
	 * @param userId
	 * @param circleId
	 * @param fileId
	 * @return
	 */
	public FriendCircleFile getFriendCircleFile_special(long userId, long circleId,long fileId) {

		// Never returns null: when no row matches or the read fails, an empty FriendCircleFile is
		// returned, so callers must tell it apart by its fields.
		FriendCircleFile file = new FriendCircleFile();
		Cursor cursor = null;
		try {
			String sql = "select * from FriendFiles   where User_Id = ?  and groupID = ?  and fileId = ? ";
			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId),String.valueOf(circleId),String.valueOf(fileId)});
			if (cursor != null&& cursor.moveToFirst()) {
				// 游标移动
				file = cursorFind(cursor); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return file;
	}
	
	

	/**
	 * 更新数据库，将本地存在却不在list的数据删除掉
	 * @param userId
	 * @param circleId
	 * @param fileIds
	 */
	public void updateFileListByFileId(long userId ,long circleId ,String fileIds){
		// Builds one "?" per non-blank id so each id is bound as an argument. For example, "12,
		// 15,,18" gives "?,?,?" and the arguments "12","15","18", followed by userId and circleId,
		// which match the last two placeholders.
		List<String> args = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		if (fileIds != null) {
			for (String id : fileIds.split(",")) {
				String trimmed = id.trim();
				if (trimmed.length() == 0) {
					continue;
				}
				if (placeholders.length() > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
				args.add(trimmed);
			}
		}
		args.add(String.valueOf(userId));
		args.add(String.valueOf(circleId));
		// When fileIds is null or holds only blanks the list is empty, and SQLite treats "not in
		// ()" as true, so every file of that user and group is deleted.
		String where = "fileId  not in (" + placeholders + ") and  User_Id = ? and  groupID = ?";
		db.delete(table, where, args.toArray(new String[args.size()]));
	}

	/**
	 * 根据fileID 删除文件
	 * 
	 */
	public void deleteFile(long userId,long circleId,long fileID) {

		// Removes the single row matching user, group and file id.
		String sql = "delete from " + table + " where  User_Id=  " + userId + " and  groupID = " + circleId+ " and   fileID= " + fileID;
		dbHelper.execute(sql);
	}
	
	/**
	 * 根据用户和部落id，删除部落下的所有文件
	 * 
	 */
	public void deleteFileByGroupId(long userId,long circleId){

		
		String sql = "delete from FriendFiles where  User_Id=  " + userId + " and  groupID = " + circleId;
		dbHelper.execute(sql);
	}
	

	
	public void deleteAllFile(long user_id,long groupID){
		// Deletes every file row of the user in that group through the shared handle.
		db.delete(table,"User_Id=? and groupID=?", new String[]{user_id+"",groupID+""});
	}
	

	/**
	 * 获取指定游标中文件的信息
	 * @param cursor
	 * @return
	 */
	private FriendCircleFile cursorFind(Cursor cursor) {

		// Reads only the row the cursor is already on; callers must move the cursor first.
		// User_Id, deleteTime and createUserAvatar are stored by saveFriendCircleFile but are not
		// copied back here. A missing column makes getColumnIndex return -1 and the getter throw,
		// which each caller catches.
		FriendCircleFile file = new FriendCircleFile();

		// 服务器上的文件组id
		file.setGroupID(cursor.getLong(cursor.getColumnIndex("groupID")));
		// 服务器上默认生成的文件id
		file.setFileID(cursor.getLong(cursor.getColumnIndex("fileID")));
		// 文件路径
		file.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
		// 文件上传时候的文件名（含格式）
		file.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
		// 创建者的用户号
		file.setCreateUserID(cursor.getLong(cursor.getColumnIndex("createUserID")));
		// 创建时间
		file.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
		// 下载次数
		file.setDownloadNumber(cursor.getString(cursor.getColumnIndex("downloadNumber")));
		// 创建者的用户名
		file.setCreateUserName(cursor.getString(cursor.getColumnIndex("createUserName")));
		
		// 创建者的用户昵称
		file.setCreateUserNicheng(cursor.getString(cursor.getColumnIndex("createUserNicheng")));
		// 文件标识
		file.setGroupMark(cursor.getString(cursor.getColumnIndex("groupMark")));
		// 文件大小
		file.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
		// 有效天数
		file.setEffectDay(cursor.getString(cursor.getColumnIndex("effectDay")));
		// 加密秘钥
		file.setKey(cursor.getString(cursor.getColumnIndex("key")));
		
		//扩展：文件类型
		file.setFileType(cursor.getInt(cursor.getColumnIndex("fileType")));
		//扩展：控制状态
		file.setDownLoadState(cursor.getInt(cursor.getColumnIndex("downLoadState")));
		//扩展：下载路径
		file.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadPath")));
		//当前进度
		file.setPercent(cursor.getInt(cursor.getColumnIndex("percent")));
		//文件的宽
		file.setWidth(cursor.getLong(cursor.getColumnIndex("width")));
		
		//文件的高
		file.setHeight(cursor.getLong(cursor.getColumnIndex("height")));
		
		//视频的时长
		file.setFileTime(cursor.getLong(cursor.getColumnIndex("fileTime")));
		

		return file;
	}
	
	
	  public int getFileDownloadCnt(long userId,FriendCircleFile file){
	 		 // Looks the row up by the file's own groupID and fileID, reads downloadNumber as an
	 		 // int, and returns 0 when no row is found or the query fails.
	 		 int iCnt =0;
	 		 String sql = "select downloadNumber from FriendFiles   where User_Id = ?  and groupID = ?  and fileId = ? ";
	 		 Cursor cursor= null;
	 		try{
	 			cursor = dbHelper.query(sql,new String[]{String.valueOf(userId),String.valueOf(file.getGroupID()),String.valueOf(file.getFileID())}) ;
	 			if (cursor != null && cursor.moveToFirst()) {
					// 游标移动
					iCnt = cursor.getInt(0); 
				}
	 		}catch(Exception e){
	 			e.printStackTrace();
	 		}finally{
	 			if(cursor != null)
	 				cursor.close();
	 		}
	 		 return iCnt;
		}
	
	
	/** 事务相关 */
	public void beginTransaction() {
		// Call in the order beginTransaction, writes, setTransactionSuccessful, then
		// endTransaction in a finally block; if setTransactionSuccessful is not called,
		// endTransaction rolls the writes back.
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
	

}
