/*
 * Reads and writes team-chat notices and their chat row on the shared database. The constructor
 * fetches the shared helper and its writable handle once. Inserts and deletes go through that
 * handle, while reads go through DBHelper.query, which asks the same helper for its writable
 * database. The three transaction methods wrap that handle, so a caller batching saves calls
 * beginTransaction, then the saves, then setTransactionSuccessful, and calls endTransaction in a
 * finally block.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.SystemNoticeBean;
import com.dortarex.mixin.app.config.EnumType;

import java.util.ArrayList;
import java.util.List;

/**
 * System notices of the team chat (SystemNotice table, one row per User_Id and Notice_Id) and
 * that chat's row in Chat_List (Group_Flag NOTICE).
 */
public class SystemNoticeDb {
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	public SystemNoticeDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		// Opening here means a failure to open the database surfaces when the object is built, not
		// at the first write.
		db = dbHelper.getWritableDatabase();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	/**
	 * Commits only if setTransactionSuccessful ran since beginTransaction; otherwise every write
	 * in between is rolled back.
	 */
	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * 保存系统通知
	 */
	public void saveFriendGroupNotice(SystemNoticeBean notice, long userId) {
		ContentValues values = new ContentValues();
		values.put("User_Id", userId);
		values.put("Notice_Id", notice.getId());
		values.put("Content", notice.getContent());
		values.put("Create_Time", notice.getCreateTime());
		// There is no duplicate check here: getNoticeCount is the way to see whether the notice is
		// already saved, and the row id or -1 that insert returns is dropped.
		db.insert("SystemNotice", null, values);
	}

	/**
	 * 该用户下某条通知的数量（0 表示尚未保存）
	 */
	public int getNoticeCount(long userId, String noticeId) {
		String sql = "select count(*) from SystemNotice where User_Id = ? and Notice_Id = ?";
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, String.valueOf(userId), noticeId);
			// count(*) yields one row even when nothing matches, so an unsaved notice gives 0.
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
	 * 该用户的全部通知，按时间先后
	 */
	public List<SystemNoticeBean> getSystemNoticByUserIDAndNoticeID(long userId) {
		// Oldest first; notices with equal Create_Time come back in no set order.
		String sql = "select * from SystemNotice where User_Id = ? order by Create_Time asc";
		List<SystemNoticeBean> list = new ArrayList<SystemNoticeBean>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, String.valueOf(userId));
			while (cursor.moveToNext()) {
				SystemNoticeBean notice = new SystemNoticeBean();
				notice.setId(cursor.getLong(cursor.getColumnIndex("Notice_Id")));
				notice.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				notice.setCreateTime(cursor.getLong(cursor.getColumnIndex("Create_Time")));
				list.add(notice);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 删除通知：noticeId 为 null 时删除该用户的全部通知
	 */
	public void deleteNotifyByUserID(long userId, String noticeId) {
		if (noticeId == null) {
			db.delete("SystemNotice", "User_Id = ?", new String[] { String.valueOf(userId) });
		} else {
			db.delete("SystemNotice", "User_Id = ? and Notice_Id = ?",
					new String[] { String.valueOf(userId), noticeId });
		}
	}

	/**
	 * 删除通知会话
	 */
	public void deleteNotifyChat(long userId, String chatId) {
		// Removes only the chat row; the notices themselves stay until deleteNotifyByUserID is
		// called.
		db.delete("Chat_List", "User_Id = ? and Chat_Id = ?", new String[] { String.valueOf(userId), chatId });
	}

	/**
	 * 通知会话列表. Notices belong to no contact, so both identities list them, as the unread
	 * total (MessageDb.getMessageAllNotReadCount) counts the Friend_Id -1 chat for both.
	 */
	public List<Chat> getChatListByIdentity(long userId, int identity) {
		String sql = "select * from Chat_List where User_Id = ? and Group_Flag = ? order by Update_Time desc";
		List<Chat> list = new ArrayList<Chat>();
		Cursor cursor = null;
		try {
			// Group_Flag is bound as the decimal string of the NOTICE value, and the rows come
			// back newest Update_Time first.
			cursor = dbHelper.query(sql, String.valueOf(userId), String.valueOf(EnumType.CHATTYPE.NOTICE.value));
			while (cursor.moveToNext()) {
				Chat chat = new Chat();
				chat.setChatId(cursor.getString(cursor.getColumnIndex("Chat_Id")));
				chat.setUserId(cursor.getLong(cursor.getColumnIndex("User_Id")));
				chat.setFromId(cursor.getLong(cursor.getColumnIndex("From_Id")));
				chat.setFriendId(cursor.getLong(cursor.getColumnIndex("Friend_Id")));
				chat.setNotReadCount(cursor.getInt(cursor.getColumnIndex("Not_Read_Count")));
				chat.setLastMessageId(cursor.getString(cursor.getColumnIndex("Last_Message_Id")));
				chat.setGroupFlag(cursor.getInt(cursor.getColumnIndex("Group_Flag")));
				chat.setIsPush(cursor.getInt(cursor.getColumnIndex("Is_Push")));
				chat.setUpdateTime(cursor.getLong(cursor.getColumnIndex("Update_Time")));
				list.add(chat);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
