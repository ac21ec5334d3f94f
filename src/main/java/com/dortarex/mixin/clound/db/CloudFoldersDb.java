/*
 * Keeps each user's cloud folder tree in the CloudFolders SQLite table. Each row's Pid holds its
 * parent's Folder_Id, so getFolderList reads one level of the tree and updatePid moves a folder
 * under another parent. deleteFolders removes a whole subtree together with the CloudFiles rows
 * and the local files under each folder. All methods except getMaxLid share the db handle opened
 * in the constructor; getFolderList and deleteFolders reopen it when it is closed.
 */
package com.dortarex.mixin.clound.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFoldersDb {

	/**
	 * Shared DBHelper singleton; getMaxLid queries through it instead of through db.
	 */
	private DBHelper dbHelper;
	private final String table = "CloudFolders";
	/**
	 * Handle used by every insert, update, delete and rawQuery here; only getFolderList and
	 * deleteFolders check that it is open first.
	 */
	private SQLiteDatabase db;

	public CloudFoldersDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	// 保存Folder，返回插入行的id，失败返回-1
	public long saveFolders(Long pid, long folder_id, long user_id,
			String folderName, String time) {

		ContentValues values = new ContentValues();
		values.put("Pid", pid);
		values.put("Folder_Id", folder_id);
		values.put("FolderName", folderName);
		values.put("Time", time);
		values.put("User_Id", user_id);

		return db.insert(table, "Pid,Lid,FolderName,Time", values);
	}

	// 某Pid下的所有的Folder，此并不包含此Folder下的所有File（对应的是GetFileList）
	public List<CloudBaseInfo> getFolderList(String pid, long user_id) {

		// Stays null when pid is null or empty, so callers can tell "no parent given" from an
		// empty list returned when nothing matches.
		List<CloudBaseInfo> Infos = null;

		if (pid != null && !"".equals(pid)) {

			Infos = new ArrayList<CloudBaseInfo>();

			String sql = "select * from " + table + " where Pid= ?"
					+ " and " + "User_Id=" + user_id;

			Cursor cursor = null;

			try {
				if (null == db || !db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				cursor = db.rawQuery(sql, new String[] { pid });

				while (cursor.moveToNext()) {

					CloudBaseInfo info = new CloudBaseInfo(true);
					// Folder_Id goes into the Lid field, the same value deleteFolders and
					// updatePid take as a lid.
					info.setPid(cursor.getString(cursor.getColumnIndex("Pid")));
					info.setLid(cursor.getString(cursor
							.getColumnIndex("Folder_Id")));
					info.setName(cursor.getString(cursor
							.getColumnIndex("FolderName")));
					info.setTime(cursor.getLong(cursor.getColumnIndex("Time")));

					Infos.add(info);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return Infos;
	}

	public void deleteFolders(String Lid, long user_id) {

		if (Lid != null && !"".equals(Lid)) {

			if (null == db || !db.isOpen()) {
				db = dbHelper.getWritableDatabase();
			}

			// Only runs for a non-empty Lid, after making sure db is open, since deleteRecursive
			// does no checks of its own.
			deleteRecursive(Lid, user_id);
		}
	}

	/**
	 * Walks child folders depth-first by Pid. The Folder_Id row of Lid is deleted after its child
	 * folders.
	 */
	public void deleteRecursive(String Lid, long user_id) {

		String sql = "select Folder_Id from " + table + " where Pid= ?"
				+ " and " + "User_Id=" + user_id;

		Cursor cursor = null;

		try {

			// Finds the direct children, the rows whose Pid is this folder's Folder_Id.
			cursor = db.rawQuery(sql, new String[] { Lid });

			if (cursor.moveToNext()) {

				do {
					String lid = cursor
							.getString(cursor.getColumnIndex("Folder_Id"));
					// Recursion goes as deep as the tree, and each call catches its own
					// exceptions, so a failed subfolder does not stop its parent's deletes.
					deleteRecursive(lid, user_id);

				} while (cursor.moveToNext());
			}
			// Runs after every child has been handled. For a folder A holding folder B, B's row
			// and files are removed first, then A's.
			db.delete(table, "Folder_Id = ?", new String[] { Lid });

			// 如果有文件也删除掉
			// 1、在本地删除掉
			// 2、删除数据库中的对应的数据
			selectFileLocalPath(Lid, user_id);
			db.delete("CloudFiles", "Pid = ?", new String[] { Lid });
		} catch (Exception ex) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void selectFileLocalPath(String Lid, long user_id) {

		String sql = "select LocalPath from CloudFiles where Pid= ?"
				+ " and " + "User_id=" + user_id;

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(sql, new String[] { Lid });

			if (cursor.moveToNext()) {

				do {

					String path = cursor.getString(cursor
							.getColumnIndex("LocalPath"));
					// Null paths and files already missing on disk are skipped.
					if (path != null) {
						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
					}

				} while (cursor.moveToNext());
			}

		} catch (Exception ex) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// 更改Pid值
	public int updatePid(String lid, String pid) {

		// Returns -1 when pid is empty or the update throws; otherwise the number of rows changed,
		// which is 0 when no row has that Folder_Id.
		int ret = -1;

		if (pid != null && !"".equals(pid)) {

			try {
				ContentValues args = new ContentValues();
				args.put("Pid", pid);

				String strWhere = "Folder_Id = ?";

				ret = db.update(table, args, strWhere, new String[] { lid });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * 获取Folder表中按Time最新的Folder_Id，没有时返回1
	 */
	public long getMaxLid(long user_id) {
		// Returned when the user has no folders or the value fails to parse.
		long result = 1L;
		String sql = "select * from " + table + " where " + "User_Id="
				+ user_id +" order by Time desc";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			// Only the first row is read. With rows (Folder_Id 9, Time 100) and (Folder_Id 4, Time
			// 200), the result is 4, not 9.
			if (cursor.moveToFirst()) {
				String value = cursor.getString(cursor
						.getColumnIndex("Folder_Id"));
				result = Long.parseLong(value.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
