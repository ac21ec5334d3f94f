/*
 * Stores and reads contacts and friend requests for a logged-in user in the SQLite database that
 * DBHelper provides, and deletes chat and message rows by chat id. Writes go through the writable
 * handle kept in db, while most reads go through dbHelper.query. cursor2Contact and
 * cursor2NewFriend turn each result row into a bean by column name. Saves update first and insert
 * only when no row matched. Callers can group writes with beginTransaction,
 * setTransactionSuccessful and endTransaction on the same handle. Comma-separated id strings
 * become bound placeholders through appendIdArgs.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.NewFriend;
import com.dortarex.mixin.app.config.EnumType;

import java.util.ArrayList;
import java.util.List;

public class BusinessDb {
	private DBHelper dbHelper;
	/**
	 * Opened once in the constructor. Only editView, updateCommPassword and deleteNewFriend reopen
	 * it when it is closed; the other writers assume it is still open.
	 */
	private SQLiteDatabase db;

	/**
	 * Takes the shared helper from getInstance and opens the writable database at once, so every
	 * later call works on this handle.
	 */
	public BusinessDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 开启事务
	 */
	public void beginTransaction() {
		// Must be paired with endTransaction. On Android, endTransaction commits only if
		// setTransactionSuccessful was called after this; otherwise it rolls back the writes made
		// since.
		db.beginTransaction();
	}

	/**
	 * 事务是否开启
	 */
	public boolean inTransaction() {
		return db.inTransaction();
	}

	/**
	 * 标记事务成功
	 */
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	/**
	 * 关闭事务
	 */
	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * Upsert keyed on Friend_Id and User_Id. Status, Identity, Update_Time and Mark_Name are put
	 * only when set, so an update never overwrites stored values with empty or zero ones.
	 * Public_Key is always put, even when null. Example: friendId 7, userId 3, identity 0 updates
	 * the row for 7 and 3 but leaves its Identity unchanged.
	 */
	public void saveContact(Contact contact) {
		ContentValues values = new ContentValues();
		long contactId = contact.getContactId();
		long userId = contact.getUserId();
		values.put("Contact_Id", contactId);
		values.put("User_Id", contact.getUserId());
		long friendId = contact.getFriendId();
		values.put("Friend_Id", contact.getFriendId());
		String status = contact.getStatus();
		if (!TextUtils.isEmpty(status)) {
			values.put("Status", contact.getStatus());
		}
		int identity = contact.getIdentity();
		if (identity > 0) {
			values.put("Identity", contact.getIdentity());
		}
		if (contact.getUpdateTime() > 0) {
			values.put("Update_Time", contact.getUpdateTime());
		}
		String markName = contact.getMarkName();
		if (!TextUtils.isEmpty(markName)) {
			values.put("Mark_Name", markName);
		}
		values.put("Public_Key", contact.getFriendPublicKey());
		int ret = db
				.update("Contact",
						values,
						"Friend_Id = ? and User_Id = ?",
						new String[] { String.valueOf(friendId),
								String.valueOf(userId) + "" });
		// Zero changed rows means no row exists for this friend and user, so the same values are
		// inserted as a new row.
		if (ret < 1) {
			db.insert("Contact", null, values);
		}
	}

	/**
	 * 保存好友请求
	 */
	public void saveNewFriend(long userId, NewFriend newFriend) {
		// Upsert keyed on Contact_Id and User_Id. An update rewrites user, friend, status and
		// remark but never Update_Time.
		ContentValues values = new ContentValues();
		long contactId = newFriend.getContactId();
		values.put("User_Id", userId);
		values.put("Friend_Id", newFriend.getFriendId());
		values.put("Status", newFriend.getStatus());
		values.put("Remarks", newFriend.getRemark());
		int ret = db
				.update("NewFriend",
						values,
						"Contact_Id = ? and User_Id = ?",
						new String[] { String.valueOf(contactId),
								String.valueOf(userId) });
		if (ret < 1) {
			// Update_Time and Contact_Id are added only on the insert path, so an existing request
			// keeps its first timestamp.
			values.put("Update_Time", System.currentTimeMillis());
			values.put("Contact_Id", contactId);
			db.insert("NewFriend", null, values);
		}
	}

	/**
	 * 联系人修改备注
	 */
	public void saveMarkName(long loginUserId, long contactId, String markName) {
		// Keyed on Contact_Id, not Friend_Id as in saveContact. If no row matches, nothing is
		// written and nothing is inserted.
		ContentValues values = new ContentValues();
		values.put("Mark_Name", markName);
		db.update("Contact", values, "User_Id = ? and Contact_Id = ?",
				new String[] { String.valueOf(loginUserId),
						String.valueOf(contactId) });
	}

	/**
	 * 删除联系人
	 */
	public void deleteContactByContactId(long loginUserId, long contactId) {
		db.delete("Contact", "User_Id = ? and Contact_Id = ?", new String[] {
				String.valueOf(loginUserId), String.valueOf(contactId) });
	}

	/**
	 * 删除聊天会话表
	 */
	public void deleteChatByChatId(long userId, String chatId) {
		// chatId is bound as a text argument next to the numeric user id.
		db.delete("Chat_List", "User_Id = ? and Chat_Id = ?",
				new String[] { String.valueOf(userId), chatId });
	}

	/**
	 * 删除聊天信息表
	 */
	public void deleteMessageByChatId(long userId, String chatId) {
		db.delete("Message", "User_Id = ? and Chat_Id = ?", new String[] {
				String.valueOf(userId), chatId });
	}
	
	/**
	 * 编辑联系人的 身份
	 */
	public void editView(long userId, long friendId, int identity) {
		// Reopens the handle when it was closed, for example after the helper closed it, so the
		// update below does not fail on a closed database.
		if(db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("Identity", identity);
		db.update("Contact", values, "User_Id = ? and Friend_Id = ?", new String[]{String.valueOf(userId), String.valueOf(friendId)});
	}
	
	/**
	 * 获取联系人列表
	 */
	public List<Contact> getContactList(final long loginUserId,
			int identity, final String status) {
		// User_Info is joined twice: U holds the friend's profile and O the owner's. The aliases
		// match the names cursor2Contact looks up. Because these are LEFT JOINs, contacts without
		// a profile row still come back, and their profile fields stay unset.
		StringBuffer sb = new StringBuffer();
		sb.append(
				"select C.Contact_Id,C.User_Id,C.Friend_Id,C.Status,C.Identity,C.Update_Time,C.Public_Key as Friend_Public_Key,C.Mark_Name as Mark_Name,  ")
				.append("U.Nick_Name AS Friend_Nick_Name,U.Avatar AS Friend_Avatar,U.HeadLocalPath AS HeadPath,U.Ni_Cheng AS Friend_Ni_Cheng,  ")
				.append("O.Nick_Name AS Nick_Name,O.Avatar AS Avatar,O.Ni_Cheng AS Ni_Cheng  ")
				.append("from Contact C  ")
				.append("LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id  ")
				.append("LEFT JOIN User_Info O ON C.User_Id = O.User_Id  ")
				.append("where C.User_Id = ? and C.Status = ? ");

		// The identity filter is added only for the DISGUISE_PASSWORD value; any other identity
		// returns contacts of every identity. The int is added to the SQL text directly, not
		// bound.
		if (identity == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
			sb.append(" and C.Identity = " + identity);
		}

		String sql = sb.toString();
		List<Contact> result = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			// String.valueOf turns a null status into the text "null", which is then compared
			// against Status.
			cursor = dbHelper.query(
					sql,
					new String[] { String.valueOf(loginUserId),
							String.valueOf(status) });
			while (cursor.moveToNext()) {
				Contact contact = cursor2Contact(cursor);
				result.add(contact);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 获取联系人
	 */
	public Contact getContact(long loginUserId, long friend) {
		// The ids are added to the SQL text as numbers. Only Contact columns are selected, so the
		// joined profile fields stay unset. Returns null when no row matches.
		String sql = "SELECT * FROM Contact"
				+ " WHERE User_Id = " + loginUserId + " AND Friend_Id = "
				+ friend;
		Contact contact = null;
		Cursor cursor = dbHelper.query(sql);
		try {
			if (cursor.moveToFirst()) {
				contact = cursor2Contact(cursor);
			}
		} finally {
			cursor.close();
		}
		return contact;
	}

	/**
	 * 获取联系人信息
	 */
	public Contact getContactDetails(long loginUserId, long friendId) {
		// Unlike the list query, Mark_Name is aliased as Friend_Mark_Name, so it goes to
		// setFriendMarkNmae rather than setMarkName, and HeadPath is not selected.
		String sql = "select C.Contact_Id,C.User_Id,C.Friend_Id,C.Status,C.Identity,C.Update_Time,C.Public_Key as Friend_Public_Key, C.Mark_Name as Friend_Mark_Name,  "
				+ "U.Nick_Name AS Friend_Nick_Name,U.Avatar AS Friend_Avatar,U.Ni_Cheng AS Friend_Ni_Cheng,  "
				+ "O.Nick_Name AS Nick_Name,O.Avatar AS Avatar,O.Ni_Cheng AS Ni_Cheng  "
				+ "from Contact C  "
				+ "LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id  "
				+ "LEFT JOIN User_Info O ON C.User_Id = O.User_Id  "
				+ "where C.User_Id = ? and C.Friend_Id = ? ";
		// Starts as an empty Contact, so a missing row gives an empty bean rather than null,
		// unlike getContact.
		Contact contact = new Contact();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(
					sql,
					new String[] { String.valueOf(loginUserId),
							String.valueOf(friendId) });
			if (cursor.moveToFirst()) {
				contact = cursor2Contact(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * 获取新朋友列表
	 */
	public List<NewFriend> getNewFriendList(long loginUserId, String status) {
		StringBuffer sb = new StringBuffer();
		// Rows are ordered by descending Contact_Id, so the highest contact id comes first.
		sb.append(
				"select N.Contact_Id,N.User_Id,N.Friend_Id,N.Status,N.Update_Time,N.Remarks,  ")
				.append("U.Nick_Name AS Nick_Name,U.Avatar AS Avatar,U.Ni_Cheng AS Ni_Cheng  ")
				.append("from NewFriend N  ")
				.append("LEFT JOIN User_Info U ON N.Friend_Id = U.User_Id  ")
				.append("where N.User_Id = ? order by N.Contact_Id desc ");

		String sql = sb.toString();
		List<NewFriend> returnList = new ArrayList<NewFriend>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(loginUserId) });
			while (cursor.moveToNext()) {
				NewFriend newFriend = cursor2NewFriend(cursor);
				returnList.add(newFriend);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnList;
	}
	
	/**
	 * 新朋友数量
	 */
	public int getNewFriendListCount(long loginUserId, String status) {
		// Counts only rows with the given status; getFriendListCount counts them all.
		String sql = "select count(*) from NewFriend  where User_Id = ? and Status = ? ";
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(
					sql,
					new String[] { String.valueOf(loginUserId),
							String.valueOf(status) });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 更新新朋友列表
	 */
	public void updateNewFriendListByContactId(long userId, final String contactIds) {
		// Deletes this user's request rows whose Contact_Id is not in the list, keeping only the
		// listed ones. The ids are added to args before userId, matching the order of the
		// placeholders. Example: "5, 9" with userId 12 gives "Contact_Id not in (?,?) and User_Id
		// = ?" with args 5, 9, 12.
		List<String> args = new ArrayList<String>();
		final String where = "Contact_Id not in ("
				+ appendIdArgs(contactIds, args) + ") and User_Id = ?";
		args.add(String.valueOf(userId));
		db.delete("NewFriend", where, args.toArray(new String[args.size()]));
	}

	/**
	 * 更新联系人
	 */
	public void updateContactListByContactId(final String contactIds) {
		// There is no User_Id condition, so every row in Contact whose id is not listed is
		// deleted, whichever user owns it. A null list gives "not in (null)", which matches no row
		// in SQL, so nothing is deleted.
		List<String> args = new ArrayList<String>();
		final String where = "Contact_Id not in ("
				+ appendIdArgs(contactIds, args) + ")";
		db.delete("Contact", where, args.toArray(new String[args.size()]));
	}

	/**
	 * 将逗号分隔的 id 列表转为占位符，并把各 id 加入参数列表
	 */
	private static String appendIdArgs(String ids, List<String> args) {
		// A null list returns the literal null, which the callers place inside their NOT IN, so no
		// row matches.
		if (ids == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		// Entries are trimmed, and blank ones are skipped without a placeholder. Example: "3, ,8"
		// returns "?,?" and adds "3" and "8" to args. An empty or all-blank string returns an
		// empty list, and SQLite treats NOT IN () as true for every row.
		for (String id : ids.split(",")) {
			String value = id.trim();
			if (value.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('?');
			args.add(value);
		}
		return sb.toString();
	}

	/**
	 * 修改密码
	 */
	public int updateCommPassword(final long loginUserId, long friendId, String password) {
		// Returns the number of rows changed, so 0 means no contact matched this user and friend.
		if(db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("Key", password);
		return db.update("Contact", values, "User_Id = ? and Friend_Id = ?",
				new String[] { String.valueOf(loginUserId), String.valueOf(friendId) });
	}

	/**
	 * 删除好友请求
	 */
	public void deleteNewFriend(long userId, long friendId) {
		if(db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		// Keyed on Friend_Id, so every request from that friend to this user is removed, whatever
		// its Contact_Id.
		db.delete("NewFriend", "User_Id = ? and Friend_Id = ? ",
				new String[] { String.valueOf(userId), String.valueOf(friendId) });
	}

	/**
	 * cursor转为联系人
	 */
	private Contact cursor2Contact(Cursor cursor) {
		// Looks up each column by name, so one mapper serves queries with different alias sets. A
		// null value leaves the bean's default in place. Mark_Name and Friend_Mark_Name feed
		// separate setters.
		Contact contact = new Contact();
		int indx = cursor.getColumnIndex("Contact_Id");
		if (!cursor.isNull(indx)) {
			contact.setContactId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("User_Id");
		if (!cursor.isNull(indx)) {
			contact.setUserId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Friend_Id");
		if (!cursor.isNull(indx)) {
			contact.setFriendId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Status");
		if (!cursor.isNull(indx)) {
			contact.setStatus(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Identity");
		if (!cursor.isNull(indx)) {
			contact.setIdentity(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("Update_Time");
		if (!cursor.isNull(indx)) {
			contact.setUpdateTime(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Friend_Nick_Name");
		if (!cursor.isNull(indx)) {
			contact.setFriendNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Ni_Cheng");
		if (!cursor.isNull(indx)) {
			contact.setFriendNiCheng(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Avatar");
		if (!cursor.isNull(indx)) {
			contact.setFriendAvatar(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("HeadPath");
		if (!cursor.isNull(indx)) {
			contact.setHeadLocalPath(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Nick_Name");
		if (!cursor.isNull(indx)) {
			contact.setNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Ni_Cheng");
		if (!cursor.isNull(indx)) {
			contact.setNiCheng(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Mark_Name");
		if (!cursor.isNull(indx)) {
			contact.setMarkName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Avatar");
		if (!cursor.isNull(indx)) {
			contact.setAvatar(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Public_Key");
		if (!cursor.isNull(indx)) {
			contact.setFriendPublicKey(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Mark_Name");
		if (!cursor.isNull(indx)) {
			contact.setFriendMarkNmae(cursor.getString(indx));
		}

		return contact;
	}

	/**
	 * cursor转为新朋友
	 */
	private NewFriend cursor2NewFriend(Cursor cursor) {
		// Both Nick_Name and Ni_Cheng go to setNickName, so a non-null Ni_Cheng replaces the value
		// read from Nick_Name.
		NewFriend newFriend = new NewFriend();
		int indx = cursor.getColumnIndex("Contact_Id");
		if (!cursor.isNull(indx)) {
			newFriend.setContactId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("User_Id");
		if (!cursor.isNull(indx)) {
			newFriend.setUserId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Friend_Id");
		if (!cursor.isNull(indx)) {
			newFriend.setFriendId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Status");
		if (!cursor.isNull(indx)) {
			newFriend.setStatus(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Update_Time");
		if (!cursor.isNull(indx)) {
			newFriend.setUpdateTime(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Remarks");
		if (!cursor.isNull(indx)) {
			newFriend.setRemark(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Nick_Name");
		if (!cursor.isNull(indx)) {
			newFriend.setNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Ni_Cheng");
		if (!cursor.isNull(indx)) {
			newFriend.setNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Avatar");
		if (!cursor.isNull(indx)) {
			newFriend.setAvatar(cursor.getString(indx));
		}
		return newFriend;
	}

	/**
	 * Returns the latest Update_Time among this user's contacts, divided by 1000 with integer
	 * division, for example 5432100 becomes 5432. It stays -1 when the query throws or returns no
	 * row; exceptions are printed, not rethrown.
	 */
	public long getLastMaxTime(long userId) {
		long result = -1;
		String sql = "select max(Update_Time) AS maxTime from Contact"
				+ " where User_Id = " + userId;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getLong(cursor.getColumnIndex("maxTime"));
				result /= 1000;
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

	/**
	 * Same join and identity filter as getContactList, but it also drops contacts whose Friend_Id
	 * is in Ids. The args are added as user, status, then ids, matching the order of the
	 * placeholders; the identity is written into the SQL text and needs no argument. A null Ids
	 * gives "not in (null)", so the list comes back empty.
	 */
	public List<Contact> getSpecialContactList(long loginUserId,
											   int identity, final String status, final String Ids) {
		StringBuffer sb = new StringBuffer();
		sb.append(
				"select C.Contact_Id,C.User_Id,C.Friend_Id,C.Status,C.Identity,C.Update_Time,C.Public_Key as Friend_Public_Key,C.Mark_Name as Mark_Name,  ")
				.append("U.Nick_Name AS Friend_Nick_Name,U.Avatar AS Friend_Avatar,U.HeadLocalPath AS HeadPath,U.Ni_Cheng AS Friend_Ni_Cheng,  ")
				.append("O.Nick_Name AS Nick_Name,O.Avatar AS Avatar,O.Ni_Cheng AS Ni_Cheng  ")
				.append("from Contact C  ")
				.append("LEFT JOIN User_Info U ON C.Friend_Id = U.User_Id  ")
				.append("LEFT JOIN User_Info O ON C.User_Id = O.User_Id  ")
				.append("where C.User_Id = ? and C.Status = ?  ");
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(loginUserId));
		args.add(String.valueOf(status));
		sb.append("and C.Friend_Id not in (" + appendIdArgs(Ids, args) + ")");

		if (identity == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
			sb.append(" and C.Identity = " + identity);
		}

		String sql = sb.toString();
		List<Contact> result = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(
					sql,
					args.toArray(new String[args.size()]));
			while (cursor.moveToNext()) {
				Contact contact = cursor2Contact(cursor);
				result.add(contact);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Update only: if no row matches, nothing is inserted. User_Id and Friend_Id are rewritten
	 * every time, together with either Status or Remarks depending on onlyStatus.
	 */
	public void updateNewFriend(long userId, NewFriend newFriend, boolean onlyStatus) {
		ContentValues values = new ContentValues();
		long contactId = newFriend.getContactId();
		values.put("User_Id", userId);
		values.put("Friend_Id", newFriend.getFriendId());
		if(onlyStatus)
			values.put("Status", newFriend.getStatus());
		else
			values.put("Remarks", newFriend.getRemark());
		db.update("NewFriend", values, "Contact_Id = ? and User_Id = ?",
				new String[] { String.valueOf(contactId), String.valueOf(userId) });
	}
	/**
	 * Counts every request row for the user, whatever its status.
	 */
	public int getFriendListCount(long loginUserId) {
		String sql = "select count(*) from NewFriend  where User_Id = ? ";
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(
					sql,
					new String[] { String.valueOf(loginUserId) });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
}
