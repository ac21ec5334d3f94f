/*
 * Reads and writes a user's locally stored group-chat rows in the FriendGroups SQLite table, each
 * row found by its User_Id and groupID pair. The constructor takes one writable database from the
 * shared DBHelper. Writes go straight through that database, and reads go through either
 * dbHelper.query or db.rawQuery. getValue turns a FriendCircleGroup into column values for both
 * saveFriendGroup and updateGroupMessage, and cursorFind turns a row back into a bean for the
 * single-group and list reads. Most lookups catch exceptions and return a default (null, -1, 0, 1
 * or true) rather than failing, and the three transaction wrappers let callers group several calls
 * together.
 */
package com.dortarex.mixin.friend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupDB {

	/**
	 * Writable handle opened once in the constructor; every insert, update, delete, execSQL and
	 * rawQuery here uses it, while most reads go through dbHelper instead.
	 */
	private SQLiteDatabase db;
	/**
	 * Shared helper from DBHelper.getInstance; its query and execute methods run the string-built
	 * reads and the bulk delete.
	 */
	private DBHelper dbHelper;
	/**
	 * Used only by the ContentValues-based calls; the hand-written SQL strings spell FriendGroups
	 * directly, so renaming the table means changing both.
	 */
	private final String table = "FriendGroups";

	public FriendGroupDB(Context context) {
		// getWritableDatabase may create or open the database file here, so constructing this
		// object can do disk work.
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	/***
	 * 格式化插入数据
	 * 
	 * @param fcg
	 * @param userId
	 */
	public void saveFriendGroup(FriendCircleGroup fcg, long userId) {
		// getValue leaves out LocalAvatar, so it is added here only when it has non-blank text; a
		// blank or null path is left out of the insert entirely.
		ContentValues values = getValue(fcg, userId);
		if (fcg.getLocalAvatar() != null
				&& !fcg.getLocalAvatar().trim().equals("")) {
			values.put("LocalAvatar", fcg.getLocalAvatar());
		}
		try {
			// SQLiteDatabase.insert reports most failures by returning -1 rather than throwing,
			// and that result is dropped, so callers get no signal whether the row was written.
			db.insert(table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps every stored field except LocalAvatar; because updateGroupMessage reuses this map, a
	 * refresh from a FriendCircleGroup rewrites all these columns but keeps the cached local
	 * avatar path.
	 */
	public ContentValues getValue(FriendCircleGroup fcg, long userId) {
		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("relationID", fcg.getRelationID());
		values.put("createTime", fcg.getCreateTime());
		values.put("updateTime", fcg.getUpdateTime());
		values.put("groupID", fcg.getGroupID());
		values.put("createUserID", fcg.getCreateUserID());
		values.put("groupName", fcg.getGroupName());
		values.put("groupAvatar", fcg.getGroupAvatar());
		values.put("pubkey", fcg.getPubkey());
		values.put("mark", fcg.getMark());
		values.put("createName", fcg.getCreateName());
		values.put("createNicheng", fcg.getCreateNicheng());
		values.put("createAvatar", fcg.getCreateAvatar());
		values.put("createMark", fcg.getCreateMark());
		values.put("isPush", fcg.getIsPush());
		values.put("isDelete", fcg.getIsDelete());
		values.put("isDepart", fcg.getIsDepart());
		values.put("identity", fcg.getIdentity());
		values.put("spaceSize", fcg.getSpaceSize());
		values.put("usedSize", fcg.getUsedSize());
		values.put("maxPerson", fcg.getMaxPerson());
		values.put("nowPerson", fcg.getNowPerson());
		return values;
	}

	/**
	 * Returns the cached LocalAvatar path, or null when no row matches, the column is NULL or the
	 * query throws; for user 5 and group 9 the filter reads "User_Id= 5 and groupID=9".
	 */
	public String getGroupImg(long user_Id, long groupId) {
		String localPhotoPath = null;
		String sql = "select  LocalAvatar  from FriendGroups where User_Id= "
				+ user_Id + " and groupID=" + groupId;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null) {
				// moveToFirst is false when the pair has no row, which gives null rather than an
				// empty string; only the first matching row is read.
				localPhotoPath = cursor.moveToFirst() ? cursor.getString(0)
						: null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localPhotoPath;
	}

	/**
	 * 获取群聊名称
	 * 
	 * @param user_Id
	 *            初始用户
	 * @param groupId
	 *            群聊ID
	 * @return 群聊名称
	 */
	public String getGroupName(long user_Id, long groupId) {
		// Same single-column lookup as getGroupImg, reading groupName; null covers both a missing
		// row and a failed query.
		String groupName = null;
		String sql = "select  groupName  from FriendGroups where User_Id= "
				+ user_Id + " and groupID=" + groupId;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null) {
				groupName = cursor.moveToFirst() ? cursor.getString(0) : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return groupName;
	}

	/**
	 * 设置群聊名称
	 * 
	 * @param user_Id
	 *            初始用户
	 * @param groupId
	 *            群聊ID
	 * @param gname
	 *            群聊名称
	 */
	public void setGroupName(long user_Id, long groupId, String gname) {
		ContentValues cv = new ContentValues();
		cv.put("groupName", gname);
		// The row count from update is discarded, so updating a group with no local row does
		// nothing and reports nothing.
		db.update(table, cv, "User_Id = ? AND groupID = ?", new String[] { user_Id + "", groupId + "" });
	}

	/**
	 * 获取本群群聊 备注
	 * 
	 * @param user_Id
	 * @param groupId
	 * @return
	 */
	public String getGroupMark(long user_Id, long groupId) {
		// Reads the mark column, which updateGroup_MyNick writes; null when the row is missing.
		String localNick = null;
		String sql = "select  mark   from FriendGroups where User_Id= "
				+ user_Id + " and groupID=" + groupId;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null) {
				localNick = cursor.moveToFirst() ? cursor.getString(0) : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return localNick;
	}

	/**
	 * 获取本群群聊头像 （服务器头像）远程服务器
	 * 
	 * @param user_Id
	 * @param groupId
	 * @return
	 */
	public String getGroupImg_ser(long user_Id, long groupId) {
		// Reads groupAvatar, the server avatar, unlike getGroupImg, which reads the locally cached
		// LocalAvatar.
		String localPhotoPath = null;
		String sql = "select  groupAvatar  from FriendGroups where User_Id= "
				+ user_Id + " and groupID=" + groupId;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null) {
				localPhotoPath = cursor.moveToFirst() ? cursor.getString(0)
						: null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localPhotoPath;
	}

	/**
	 * 获取本群群聊头像 远程服务器
	 * 
	 * @param user_Id
	 * @param groupId
	 * @return
	 */
	public String getGroupImg_remote(long user_Id, long groupId) {
		// Returns the same groupAvatar value as getGroupImg_ser; only the way the null check and
		// moveToFirst are combined differs.
		String localPhotoPath = null;
		String sql = "select  groupAvatar  from FriendGroups where User_Id= "
				+ user_Id + " and groupID=" + groupId;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				localPhotoPath = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localPhotoPath;
	}
	/**
	 * 获得群聊PubKey
	 * 
	 * @param groupId
	 * @param user_Id
	 * @return
	 */
	public String getGroupPubKey(long groupId, long user_Id) {
		// Parameters come in the order groupId then user id, the reverse of the other lookups;
		// swapping them at a call site still compiles but reads the wrong row.
		String localPubkey = null;
		String sql = "select  pubkey  from FriendGroups where groupID= "
				+ groupId + " and   User_Id= " + user_Id;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				localPubkey = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localPubkey;
	}

	/***
	 * 更新数据、、、群聊图像图像
	 * 
	 * @param user_Id
	 * @param groupId
	 * @param localFilePath
	 */
	public void updateGroupImg(long user_Id, long groupId, String localFilePath) {
		ContentValues values = new ContentValues();
		// A null localFilePath is stored as NULL and clears the cached avatar for that row.
		values.put("LocalAvatar", localFilePath);
		String strWhere = "User_Id = " + user_Id + " and groupID = " + groupId;
		db.update(table, values, strWhere, null);
	}

	/***
	 * 更新数据、、、群聊备注
	 * 
	 * @param user_Id
	 * @param groupId
	 * @param nick
	 */
	public void updateGroup_MyNick(long user_Id, long groupId, String nick) {
		try {
			ContentValues values = new ContentValues();
			values.put("mark", nick);
			// Ids go in as bind arguments here, so the where clause text stays fixed whatever
			// values are passed.
			String strWhere = "User_Id =? and groupID =?";
			db.update(table, values, strWhere, new String[] { user_Id + "",
					groupId + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 改变群聊的设置
	 */
	public void updateGroup_isPush(long user_Id, long groupId, int isPush) {
		// The FriendGroups flag and the matching Chat_List entry change inside one transaction so
		// that both commit together or neither does.
		db.beginTransaction(); // 开始事务
		ContentValues values = new ContentValues();
		values.put("isPush", isPush); // 0关闭 1开启
		String strWhere = "User_Id = " + user_Id + " and groupID = " + groupId;
		db.update(table, values, strWhere, null);

		// Chat_List keys group chats by the text userId_groupId; user 5 and group 9 give Chat_Id
		// '5_9', quoted in the SQL because it is a string.
		String id = user_Id + "_" + groupId;
		String sql = "UPDATE Chat_List SET Is_Push = " + isPush
				+ " WHERE User_Id = " + user_Id + " AND Chat_Id = '" + id + "'";
		db.execSQL(sql);

		db.setTransactionSuccessful(); // 设置事物处理成功，不设置会自动回滚不提交
		db.endTransaction(); // 处理完成
	}

	/**
	 * 获取群聊消息推送设置
	 */
	public int getGroup_isPush(long user_Id, long groupId) {
		// Starts at 1, so a group with no local row, or a failed query, reports isPush as 1.
		int state = 1;
		String sql = "SELECT isPush FROM FriendGroups WHERE User_Id = "
				+ String.valueOf(user_Id) + " AND groupID = "
				+ String.valueOf(groupId);
		Cursor cursor = null;
		try {
			// Uses the one-argument query overload, since the ids are already in the SQL text.
			cursor = dbHelper.query(sql);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getColumnIndex("isPush");
				state = cursor.getInt(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return state;
	}

	/***
	 * 更新数据、、群聊身份
	 * 
	 * @param user_Id
	 * @param groupId
	 * @param identity
	 */
	public void updateGroup_identity(long user_Id, long groupId, int identity) {
		ContentValues values = new ContentValues();
		values.put("identity", identity);
		String strWhere = "User_Id = " + user_Id + " and groupID = " + groupId;
		db.update(table, values, strWhere, null);
	}

	public int updateGroupNowPerson(long userId, long groupId, int nowPerson) {
		// Returns -1 when any argument is negative or the update throws; otherwise it returns the
		// number of rows changed, which is 0 when the user and group have no row.
		int result = -1;
		try {
			if (userId < 0 || groupId < 0 || nowPerson < 0) {
				return result;
			}
			ContentValues values = new ContentValues();
			values.put("nowPerson", nowPerson);
			String strWhere = "User_Id = " + userId + " and groupID = "
					+ groupId;
			result = db.update(table, values, strWhere, null);
		} catch (Exception e) {

		}
		return result;
	}

	/***
	 * 删除数据、、群聊
	 * 
	 * @param user_Id
	 * @param groupId
	 */
	public void delFriendGroup(long user_Id, long groupId) {
		// Removes the row outright, whereas updateFriendDeleteState only changes the isDelete flag
		// and keeps the row.
		db.delete(table, "User_Id = ? and groupID = ?", new String[] {
				user_Id + "", groupId + "" });
	}

	/**
	 * 更新群聊删除状态
	 * 
	 * @param user_Id
	 * @param groupId
	 * @param isDelete
	 */
	public void updateFriendDeleteState(long user_Id, long groupId,
			int isDelete) {
		ContentValues values = new ContentValues();
		values.put("isDelete", isDelete);
		String strWhere = "User_Id = " + user_Id + " and groupID = " + groupId;
		db.update(table, values, strWhere, null);
	}

	/**
	 * 获取群聊最大更新时间
	 * 
	 * @param userId
	 * @return
	 */
	public long getMaxGroupUpdateTime(long userId) {
		// Stays 0 when the query fails or returns no row.
		long max = 0;
		Cursor cursor = null;
		String sql = "select max(updateTime) from FriendGroups where User_Id= "
				+ userId;
		try {
			cursor = dbHelper.query(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The column is looked up by the literal expression name "max(updateTime)" because
				// the query gives it no alias; adding an alias would need this name changed to
				// match.
				max = cursor.getLong(cursor
						.getColumnIndex("max(updateTime)"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return max;
	}

	/**
	 * Deletes rather than updates: it removes this user's rows whose relationID is in the list and
	 * whose isDelete is 1 or 3. relationIDs is pasted into the IN clause as is, so it must be
	 * comma-separated numbers such as "11,12".
	 */
	public void updateFriendGroupByRelationID(String relationIDs, long userID) {
		String sql = "delete from FriendGroups where relationID in ("
				+ relationIDs + ") and User_Id= " + userID + " and isDelete in (1,3)";
		dbHelper.execute(sql);
	}

	/**
	 * 
	 * 得到群聊信息
	 * 
	 */
	public FriendCircleGroup getFriendCircleGroup(long loginUserId, long groupId) {
		Cursor cursor = null;
		FriendCircleGroup friendCircleGroup = null;
		try {
			// "groupId" differs in case from groupID elsewhere; SQLite column names are
			// case-insensitive, so it matches the same column.
			String friendSql = "select * from " + table + "  where "
					+ "User_Id" + " = ? and " + "groupId" + " = ?";
			cursor = dbHelper.query(friendSql, new String[] {
					String.valueOf(loginUserId), String.valueOf(groupId) });
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first matching row is mapped; a missing row leaves the result null.
				friendCircleGroup = cursorFind(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return friendCircleGroup;
	}

	/**
	 * 得到用户群列表信息
	 * 
	 * @param userId
	 * @param isDelete
	 * @param loginPssWdType
	 * @return
	 */
	public FriendCircleGroupList getFriendCircleGroupList(long userId,
			int isDelete, int loginPssWdType) {
		// Created before the query, so callers always get a list object, which is empty when
		// nothing matches or the query fails.
		FriendCircleGroupList friendCircleGroupList = new FriendCircleGroupList();
		Cursor cursor = null;
		try {
			String sql = "select * from " + table + "  where " + "User_Id"
					+ " = ? and " + "isDelete" + " = ?";
			cursor = dbHelper.query(sql, new String[] {
					String.valueOf(userId), String.valueOf(isDelete) });
			// When the login uses the disguise password type, the first cursor is closed unread
			// and replaced by one that also requires identity to equal loginPssWdType.
			if (loginPssWdType == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
				if (cursor != null) {
					cursor.close();
				}
				sql = "select * from " + table + "  where " + "User_Id"
						+ " = ? and " + "isDelete" + " = ? and " + "identity"
						+ " = ? ";
				cursor = dbHelper.query(sql, new String[] {
						String.valueOf(userId), String.valueOf(isDelete),
						String.valueOf(loginPssWdType) });
			}
			if (cursor != null) {
				// A new cursor starts before the first row, so moveToNext visits every row in
				// turn.
				while (cursor.moveToNext()) {
					FriendCircleGroup group = cursorFind(cursor);
					friendCircleGroupList.getFCList().add(group);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return friendCircleGroupList;
	}

	/**
	 * 获取群主创建的群
	 * 
	 * @param userid
	 * @return
	 */
	public int getUserCreateFriendGroupCount(long userid) {
		// Returns -1 for a negative id or a failed query; otherwise the count, which can be 0.
		// There is no User_Id filter, so rows stored for every local user are counted.
		int count = -1;
		if (userid < 0) {
			return count;
		}
		String sql = "select count(*) AS total from " + table
				+ " where createUserID=" + userid;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("total"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 得到userid用户不包含在groupIdList列表中的所有群ID（查询语句未执行，始终返回空列表）
	 * 
	 * @param groupIdList
	 *            群Id列表，字符用“,”隔开
	 * @param userid
	 * @return 群ID列表
	 */
	public List<Long> getAllGroupNotExists(String groupIdList, long userid) {
		List<Long> groupIds = new ArrayList<Long>();
		Cursor cursor = null;
		String sql = "select groupID  from FriendGroups where User_Id="
				+ userid + " and groupID not in (" + groupIdList + ")";
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					groupIds.add(cursor.getLong(cursor.getColumnIndex("groupID")));
				}
			}
		} catch (Exception e) {
		}
		return groupIds;
	}

	/**
	 * Reads columns by name from the current row, so the caller must first position the cursor
	 * with moveToFirst or moveToNext; any select * on this table works.
	 */
	private FriendCircleGroup cursorFind(Cursor cursor) {
		FriendCircleGroup f = null;
		f = new FriendCircleGroup();
		f.setRelationID(cursor.getLong(cursor.getColumnIndex("relationID")));
		f.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
		f.setUpdateTime(cursor.getLong(cursor.getColumnIndex("updateTime")));
		f.setGroupID(cursor.getLong(cursor.getColumnIndex("groupID")));
		f.setCreateUserID(cursor.getLong(cursor.getColumnIndex("createUserID")));
		f.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
		f.setGroupAvatar(cursor.getString(cursor.getColumnIndex("groupAvatar")));
		f.setPubkey(cursor.getString(cursor.getColumnIndex("pubkey")));
		f.setMark(cursor.getString(cursor.getColumnIndex("mark")));
		f.setCreateName(cursor.getString(cursor.getColumnIndex("createName")));
		f.setCreateNicheng(cursor.getString(cursor
				.getColumnIndex("createNicheng")));
		f.setCreateAvatar(cursor.getString(cursor
				.getColumnIndex("createAvatar")));
		f.setCreateMark(cursor.getString(cursor.getColumnIndex("createMark")));
		f.setIsPush(cursor.getInt(cursor.getColumnIndex("isPush")));
		f.setIsDelete(cursor.getInt(cursor.getColumnIndex("isDelete")));
		f.setIsDepart(cursor.getInt(cursor.getColumnIndex("isDepart")));
		f.setIdentity(cursor.getInt(cursor.getColumnIndex("identity")));
		f.setLocalAvatar(cursor.getString(cursor.getColumnIndex("LocalAvatar")));
		f.setSpaceSize(cursor.getLong(cursor.getColumnIndex("spaceSize")));
		f.setUsedSize(cursor.getLong(cursor.getColumnIndex("usedSize")));
		f.setMaxPerson(cursor.getInt(cursor.getColumnIndex("maxPerson")));
		f.setNowPerson(cursor.getInt(cursor.getColumnIndex("nowPerson")));
		// The first-letter value comes from Util.getPinYinHeadChar at read time and is not stored;
		// for an empty name setLetter is never called.
		if (!TextUtils.isEmpty(f.getGroupName())) {
			String letter = Util.getPinYinHeadChar(f.getGroupName());
			f.setLetter(letter);
		}
		return f;
	}

	/**
	 * 获取群聊通知设置
	 * 
	 * @param loginUserId
	 * @param fGroupID
	 * @return
	 */
	public boolean isPush(long loginUserId, long fGroupID) {
		// Starts true, so a missing row or an exception counts as push enabled; otherwise the
		// result is true only when isPush equals EnumType.FriendCirclePush.YES.value.
		boolean result = true;
		String sql = "select isPush from FriendGroups where User_Id=?"
				+ " and groupID =?";
		try {
			Cursor cursor = db.rawQuery(sql, new String[] {
					String.valueOf(loginUserId), String.valueOf(fGroupID) });
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndex("isPush")) == EnumType.FriendCirclePush.YES.value ? true
						: false;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		return result;
	}

	public void updateGroupMessage(long userId, FriendCircleGroup fcg) {
		// Rewrites every column from getValue except LocalAvatar, and writes User_Id back with the
		// same value; when no row matches, nothing is inserted.
		ContentValues values = getValue(fcg, userId);
		String strWhere = "User_Id = " + userId + " and groupID = "
				+ fcg.getGroupID();
		db.update(table, values, strWhere, null);
	}

	public long getGroupCreateUserId(long userId, long groupId) {
		// -1 marks a missing row or a failed query.
		long createUserId = -1l;
		String sql = "select createUserID from " + table + " where User_Id = ?"
				+ " and groupID = ?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(userId),
					String.valueOf(groupId) });
			if (cursor != null && cursor.moveToFirst()) {
				createUserId = cursor.getLong(cursor
						.getColumnIndex("createUserID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return createUserId;
	}
	
	/**
	 * Joins this user's group ids for one identity into a comma list, for example ids 3 and 7 give
	 * "3,7"; the trailing comma is cut off, and no match gives "". "Identity" matches the identity
	 * column because SQLite names are case-insensitive.
	 */
	public String getGroupIds(long loginUserId, int identity){
		StringBuilder buider = new StringBuilder();
		String sql = "select groupID  from " + table + " where User_Id = ? "
				+ " and Identity = ? ";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, new String[] { String.valueOf(loginUserId), String.valueOf(identity) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					buider.append(cursor.getLong(0));
					buider.append(",");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		String str = buider.toString();
		String gIds = "";
		if(!TextUtils.isEmpty(str)){
			gIds = str.substring(0, str.length() - 1);
		}
		return gIds;
	}
	
	/**
	 * Thin wrappers over the shared database so a caller can group several of these calls; each
	 * beginTransaction needs one endTransaction, and without setTransactionSuccessful before it
	 * the work is rolled back.
	 */
	public void beginTransaction(){
		db.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		db.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		db.endTransaction();
	}
}
