/*
 * Stores and reads a messaging app's data in one SQLite database, across the Message, Chat_List,
 * Contact and User_Info tables. Writers fill ContentValues from beans and upsert them: they update
 * by id and insert when no row matched. Readers build SQL, walk a Cursor and turn each row into a
 * MessageBean or Chat through cursor2Message and cursor2Chat, always closing the cursor in
 * finally. All writes share the one writable handle `db`, which most write methods reopen if it
 * was closed. Live_Time is kept in an encoded form: a 0 from the bean is stored as -2, and a
 * stored 0 is read back as AppConfig.MESSAGE_LIVE_TIME. Hard deletes first load the affected rows
 * so that the local files attached to them can be removed.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.beanview.ChatList;
import com.dortarex.mixin.app.beanview.MessageBeanList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDb {
	private final String TAG = MessageDb.class.getSimpleName();
	/**
	 * Writable handle opened once in the constructor. Transaction wrappers and most writers use it
	 * directly; reads mostly go through dbHelper.query instead.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	/**
	 * Used only by getNewChat, to fetch the contact data and base password needed to build a chat
	 * that has no row yet.
	 */
	private BusinessDb businessDb = null;
	private PersonalDb personalDb = null;
	
	/**
	 * The helper comes from a shared instance, so every MessageDb works on the same database file.
	 */
	public MessageDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		
		businessDb = new BusinessDb(context);
		personalDb = new PersonalDb(context);
	}
	
	/**
	 * These four wrappers expose the transaction on the shared handle. A caller must call
	 * setTransactionSuccessful before endTransaction for the work to commit; endTransaction
	 * without it rolls the work back.
	 */
	public void beginTransaction(){
		db.beginTransaction();
	}
	
	public boolean inTransaction(){
		return db.inTransaction();
	}
	
	public void setTransactionSuccessful(){
		db.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		db.endTransaction();
	}
	
	/**
	 * 保存信息
	 */
	public void saveMessage(MessageBean messageBean, int saveType) {
		// A null bean is ignored. Columns for chat id, user id, type, random key, time length,
		// image size and send status are only added when they hold a value, so an update of an
		// existing row leaves those stored columns unchanged. For example, an imageWidth of 0
		// keeps whatever Image_Width the row already had.
		if(messageBean != null){
			ContentValues cvMessage = new ContentValues();
			cvMessage.put("Message_Id", messageBean.getClientMsgId());
			String chatId = messageBean.getChatId();
			if(!TextUtils.isEmpty(chatId)) {
				cvMessage.put("Chat_Id", chatId);
			}
			long userId = messageBean.getUserId();
			if(userId > 0) {
				cvMessage.put("User_Id", userId);
			}
			cvMessage.put("Friend_Id", messageBean.getFriendId());
			cvMessage.put("From_Id", messageBean.getFromId());
			String messageType = messageBean.getMessageType();
			if(!TextUtils.isEmpty(messageType)) {
				cvMessage.put("Message_Type", messageType);
			}
			// 发送消息时优先保存发送内容，为空时再保存消息内容
			String content = "";
			// For a SEND_MESSAGE save the outgoing text wins. Any other saveType, or an empty send
			// content, falls back to getContent.
			if(saveType == EnumType.SaveType.SEND_MESSAGE.value) {
				content = messageBean.getSendContent();
			}
			if(TextUtils.isEmpty(content)) {
				content = messageBean.getContent();
			}
			cvMessage.put("Content", content);
			String key = messageBean.getRandomKey();
			if(!TextUtils.isEmpty(key)) {
				cvMessage.put("Random_Key", key);
			}
			long timeLength = messageBean.getTimeLength();
			if(timeLength > 0) {
				cvMessage.put("Time_Length", timeLength);
			}
			long imageWidth = messageBean.getImageWidth();
			if(imageWidth > 0) {
				cvMessage.put("Image_Width", imageWidth);
			}
			long imageHeight = messageBean.getImageHeight();
			if(imageHeight > 0) {
				cvMessage.put("Image_Height", imageHeight);
			}
			String sendStatus = messageBean.getSendStatus();
			if(!TextUtils.isEmpty(sendStatus)) {
				cvMessage.put("Send_Status", sendStatus);
			}
			// Encodes the burn time so that 0 and -2 can both be stored: 0 becomes -2, -2 becomes
			// 0, and every other value is stored as is. cursor2Message reverses this. A bean
			// liveTime of 0 is stored as -2 and read back as 0, while -2 is stored as 0 and read
			// back as MESSAGE_LIVE_TIME. Send_Live_Time keeps the raw value without encoding.
			long liveTime = messageBean.getLiveTime();
			if(liveTime == 0) {
				liveTime = -2L;
			}else if(liveTime == -2L) {
				liveTime = 0;
			}
			cvMessage.put("Live_Time", liveTime);
			cvMessage.put("Send_Live_Time", messageBean.getLiveTime());
			cvMessage.put("Update_Time", messageBean.getUpdateTime());
			cvMessage.put("Encryption_Type", messageBean.getEncryptionType());
			cvMessage.put("Read_Status", messageBean.getReadStatus());
			cvMessage.put("Is_Active", messageBean.getIsActive());
			cvMessage.put("FILE_NAME", messageBean.getFileName());
			cvMessage.put("FILE_TYPE", messageBean.getFileType());
			cvMessage.put("FILE_SIZE", messageBean.getFileSize());
			
			// 如果update成功就不在insert
			int updateStaue = db.update("Message", cvMessage, "Message_Id = ?", new String[]{String.valueOf(messageBean.getClientMsgId())});
			// This is the upsert. The update matches on Message_Id alone, and an insert follows
			// only when no row was changed, so saving the same message twice rewrites it instead
			// of adding a duplicate.
			if(updateStaue <= 0 ){
				db.insert("Message", null, cvMessage);
			}
		}
	}

	/**
	 * 根据chatId显示聊天详情
	 * @return
	 *
	 * userId 是哪个用户的消息
	 * chatId 是聊天会话
	 * minUpdateTime 不为空时加载该时间之前的聊天记录
	 * maxUpdateTime 只有它不为空时加载该时间之后vipId发来的消息；两者都不为空时加载该时间段内的消息
	 * pageSize聊天页面每页个数
	 * newData 为true时不返回自己发送的消息
	 * 
	 */
	public MessageBeanList getChartDetailsListByChartId(long userId, long vipId, String chatId, Long minUpdateTime, Long maxUpdateTime, int pageSize, boolean newData) { // 不隐藏的消息
		
		// When the user is the assistant, messages sent from ASSISTANT_USER_ID are also treated as
		// the user's own outgoing messages further down.
		boolean isAssistant = PersonalService.getPersonalService(AppContext.getApplication()).isAssistant(userId);
		
		MessageBeanList messageBeans = new MessageBeanList();
		StringBuffer sql = new StringBuffer();
		// F supplies the sender's nickname and avatar, and T supplies the friend's. The Contact
		// join adds no selected columns. Only active rows of this user in this chat qualify, and
		// the chat id is the only bound parameter.
		sql.append("select M.* ")
		.append(", F.Nick_Name as Nick_Name")
		.append(",F.Avatar as Avatar")
		.append(",  T.Nick_Name as Friend_Nick_Name")
		.append(",T.Avatar as Friend_Avatar")
		.append("  from Message M")
		.append(" left join User_Info as F on M.From_Id = F.User_Id")
		.append(" left join User_Info as T on M.Friend_Id = T.User_Id")
		.append(" left join Contact as C on M.User_Id = C.User_Id and M.Friend_Id = C.Friend_Id")
		.append("  where M.Chat_Id = ? and M.Is_Active = "+EnumType.IsActive.ACTIVE.value)
		.append("  and M.User_Id = "+userId);
		// Every branch sorts newest first and keeps at most pageSize rows. With only a minimum, it
		// pages backwards to rows older than that time. With only a maximum, it picks newer rows,
		// and only those sent by vipId. With both, it takes an inclusive window. For example,
		// pageSize 20 and min 1000 gives up to 20 rows with Update_Time below 1000, newest first.
		if(minUpdateTime != null && maxUpdateTime == null) {
			sql.append(" and M.Update_Time < "+minUpdateTime);
			sql.append(" order by M.Update_Time desc ");
			sql.append("limit "+0+","+pageSize);
		} else if (minUpdateTime == null && maxUpdateTime != null) {
			sql.append(" and M.Update_Time > "+maxUpdateTime);
			sql.append(" and M.From_Id = "+vipId);
			sql.append(" order by M.Update_Time desc ");
			sql.append("limit "+0+","+pageSize);
		} else if (minUpdateTime != null && maxUpdateTime != null) {
			sql.append(" and M.Update_Time >= "+minUpdateTime);
			sql.append(" and M.Update_Time <= "+maxUpdateTime);
			sql.append(" order by M.Update_Time desc ");
			sql.append("limit "+0+","+pageSize);
		} else {
			sql.append(" order by M.Update_Time desc ");
			// 初始化页面的初始化数量
			sql.append("limit "+0+","+pageSize);
		}
		Cursor cursor = null;
		// Unread rows are counted before the newData skip, so the count still includes rows that
		// are not returned.
		int notReadCount = 0;
		try {
			cursor = dbHelper.query(sql.toString(), chatId);
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					if(message.getReadStatus() == EnumType.ReadStatus.NOT_READ.value){
						notReadCount++;
					}
					// isComing is false for the user's own messages and true for everything else.
					// The assistant rule only applies when isAssistant is set.
					if(message.getFromId() == userId || (isAssistant&&message.getFromId() == AppConfig.ASSISTANT_USER_ID)){
						message.setComing(false);
					}else{
						message.setComing(true);
					}
					message.setShowData(false);
					// With newData, messages the user sent are dropped from the result, but they
					// have already been counted as unread if they were unread.
					if(newData && message.getFromId() == userId ) {
						continue;
					}
					messageBeans.getOtherBeans().add(message);
				}
			}
			messageBeans.setCurrentNotRead(notReadCount);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}

		return messageBeans;
	}
	
	/**
	 * 从本地获取历史消息聊天记录
	 * @param userId
	 * @param vipId
	 * @param chatId
	 * @return MessageBeanList
	 *
	 * userId 是哪个用户的消息
	 * chatId 是聊天会话
	 * minUpdateTime、maxUpdateTime 都不为空且不小于0时只加载该时间段内的消息
	 * pageSize聊天页面每页个数
	 * flag:1或2时按时间升序，否则按时间降序
	 *
	 */
	public MessageBeanList getLocalChatRecord(long userId, long vipId, String chatId, Long minUpdateTime, Long maxUpdateTime, int pageSize, int flag) { // 不隐藏的消息
		// Same columns and joins as getChartDetailsListByChartId, but the time window applies only
		// when both bounds are non-null and at least 0. The sort order is also chosen inside that
		// branch. Without a valid window there is no order by, so the pageSize rows come in
		// whatever order SQLite yields them.
		MessageBeanList messageBeans = new MessageBeanList();
		StringBuffer sql = new StringBuffer();
		sql.append("select M.* ")
		.append(", F.Nick_Name as Nick_Name")
		.append(",F.Avatar as Avatar")
		.append(",  T.Nick_Name as Friend_Nick_Name")
		.append(",T.Avatar as Friend_Avatar")
		.append("  from Message M")
		.append(" left join User_Info as F on M.From_Id = F.User_Id")
		.append(" left join User_Info as T on M.Friend_Id = T.User_Id")
		.append(" left join Contact as C on M.User_Id = C.User_Id and M.Friend_Id = C.Friend_Id")
		.append("  where M.Chat_Id = ? and M.Is_Active = "+EnumType.IsActive.ACTIVE.value)
		.append("  and M.User_Id = "+userId);
		if(minUpdateTime != null && minUpdateTime >= 0 && maxUpdateTime!= null && maxUpdateTime >= 0) {
			sql.append(" and M.Update_Time >= "+minUpdateTime);
			sql.append(" and M.Update_Time <= "+maxUpdateTime);
			// FLAG_NEXT_PAGE and FLAG_FIRST_PAGE read the window oldest first; any other flag
			// reads it newest first.
			if(flag == UIConfig.FLAG_NEXT_PAGE || flag == UIConfig.FLAG_FIRST_PAGE){
				sql.append(" order by M.Update_Time asc ");
			}else{
				sql.append(" order by M.Update_Time desc ");
			}
		}
		sql.append(" limit "+0+","+pageSize);
		Cursor cursor = null;
		int notReadCount = 0;
		try {
			cursor = dbHelper.query(sql.toString(), chatId);
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					if(message.getReadStatus() == EnumType.ReadStatus.NOT_READ.value){
						notReadCount++;
					}
					// Unlike the other chat page reader, there is no assistant rule here: only
					// From_Id equal to userId marks a message as outgoing.
					if(message.getFromId() == userId){
						message.setComing(false);
					}else{
						message.setComing(true);
					}
					message.setShowData(false);
					messageBeans.getOtherBeans().add(message);
				}
			}
			messageBeans.setCurrentNotRead(notReadCount);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return messageBeans;
	}

	/**
	 * 统计本地聊天记录的条数、页数及最后一页的条数
	 */
	public Bundle getLocalChatRecordPage(long loginUserId,String chatId, Long mintime, Long maxtime, int pageSize){

		// Selects the whole matching row set only to take its size with getCount. The time bounds
		// apply only when both are given, and they are inclusive.
		StringBuffer sql = new StringBuffer();
		Cursor cursor = null;
		int count = 0;
		Bundle bd = new Bundle();
		sql.append("select M.* ")
				.append(", F.Nick_Name as Nick_Name")
				.append(",F.Avatar as Avatar")
				.append(",  T.Nick_Name as Friend_Nick_Name")
				.append(",T.Avatar as Friend_Avatar")
				.append("  from Message M")
				.append(" left join User_Info as F on M.From_Id = F.User_Id")
				.append(" left join User_Info as T on M.Friend_Id = T.User_Id")
				.append(" left join Contact as C on M.User_Id = C.User_Id and M.Friend_Id = C.Friend_Id")
				.append("  where M.Chat_Id = ? and M.Is_Active = "+EnumType.IsActive.ACTIVE.value)
				.append("  and M.User_Id = "+loginUserId);
		if(mintime != null  && maxtime!= null ) {
			sql.append(" and M.Update_Time >= "+mintime);
			sql.append(" and M.Update_Time <= "+maxtime);
		}

		try {
			cursor = dbHelper.query(sql.toString(), chatId);
			if(cursor != null){
				count = cursor.getCount();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		// Page count is count divided by pageSize, rounded up. For count 45 and pageSize 20: mod
		// 5, pages 3, lastPageMsgNum 5. For count 40: pages 2, lastPageMsgNum 20. For count 0:
		// pages 0, lastPageMsgNum 20. pageSize must be positive, because 0 throws
		// ArithmeticException here.
		int mod = count%pageSize;
		int pages = 0;
		if(mod == 0 ){
			pages = count / pageSize;
		}else{
			pages = count / pageSize +1;
		}
		bd.putInt("pages",pages);
		bd.putInt("lastPageMsgNum", mod==0?pageSize:mod);
		bd.putInt("count",count);
		return bd;

	}
	/**
	 * 根据最后一条消息的updatetime，查询指定用户在该对话中，指定时间段内的内容数量 （包含指定updatetime的消息）
	 * @param userId 用户id
	 * @param chatId 会话id
	 * @param updateTime 最后一条消息时间戳
	 * @return
	 */
	public int getMessageCountByChatIdAndUPdateTIme(long userId,String chatId,long updateTime) {
		
		// Counts rows at or after updateTime, so the message carrying that time is included. If
		// the query throws or yields no row, UIConfig.PAGE_SIZE is returned instead of a count.
		String sql = "select count(*) from Message where Chat_Id = ? and User_Id = ? and Update_Time >= ?";
		int returnInt = UIConfig.PAGE_SIZE;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, chatId,userId+"",updateTime+"");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					returnInt = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return returnInt;
	}

	/**
	 * 获取聊天页面列表
	 * @param userId
	 * @return
	 */
	public ChatList getChatList(long userId, int identity) {
		// DISGUISE_PASSWORD shows only chats involving contacts stored under that identity; any
		// other identity lists every chat of the user.
		ChatList results;
		if(identity == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
			results = getDisPasswordChatList(userId, identity);
		}else {
			results = getBasePasswordChatList(userId, identity);
		}
		return results;
	}
	
	/**
	 * Returns a plain list instead of a ChatList and keeps only Group_Flag = 1 rows. It is the
	 * only chat query that selects the tHeadPath and fHeadPath aliases used by cursor2Chat. It has
	 * no catch block, so a query error reaches the caller after the cursor is closed.
	 */
	public List<Chat> getChatListByIdentity(long userId, int identity) {
		String disVipIds = "";
		if(identity == EnumType.PasswordType.DISGUISE_PASSWORD.value)
			disVipIds = getFriendIds(userId, identity);
		StringBuffer sql = new StringBuffer();
		sql.append("select C.* ")
		.append(", F.Nick_Name as Nick_Name")
		.append(",F.Avatar as Avatar")
		.append(",F.Ni_Cheng AS Ni_Cheng")
		.append(", T.Nick_Name as Friend_Nick_Name")
		.append(",T.Avatar as Friend_Avatar")
		.append(",T.Ni_Cheng as Friend_Ni_Cheng")
		.append(",\tT.HeadLocalPath AS tHeadPath")
		.append(",F.HeadLocalPath AS fHeadPath")
		.append(", M.Send_Status")
		.append("  from Chat_List C ")
		.append(" left join User_Info F on C.From_Id = F.User_Id ")
		.append(" left join User_Info T on C.Friend_Id = T.User_Id ")
		.append(" left join Message M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) ")
		.append(" where C.User_Id = "+userId+" and C.Group_Flag = 1 ");
		// disVipIds is a comma-joined id list from getFriendIds. A chat qualifies when either its
		// sender or its friend is one of those contacts.
		if(identity == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
			sql.append("and ( C.From_Id in ( ")
			.append(disVipIds)
			.append(" ) or ")
			.append("C.Friend_Id in ( ")
			.append(disVipIds)
			.append(" ) )");
		}
		sql.append(" order by M.Update_Time desc");
		List<Chat> returnList = new ArrayList<Chat>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql.toString());	
			if(cursor != null){
				while(cursor.moveToNext()){
					Chat tmpChart = cursor2Chat(cursor);
					// For chats the flag is set the opposite way from messages: isComing is true
					// when the user is the chat's From_Id.
					if(userId == tmpChart.getFromId()){
						tmpChart.setComing(true);
					}else{
						tmpChart.setComing(false);
					}
					returnList.add(tmpChart);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return returnList;
	}
	
	/**
	 * 获取好友的阅后即焚时间
	 */
	public long getLiveTime(long user_id, long vip_id) {
		// Falls back to AppConfig.MESSAGE_LIVE_TIME when there is no contact row. A stored row is
		// decoded the same way as in cursor2Message: -2 becomes 0, and 0 becomes the default.
		String sql = "select Live_Time from Contact where User_Id = ? and Friend_Id = ?";
		long liveTime = AppConfig.MESSAGE_LIVE_TIME;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, String.valueOf(user_id),String.valueOf(vip_id));
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					liveTime = cursor.getLong(cursor.getColumnIndex("Live_Time"));
					if(liveTime == -2L) {
						liveTime = 0;
					}else if(liveTime == 0) {
						liveTime = AppConfig.MESSAGE_LIVE_TIME;
					}
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return liveTime;
	}
	
	/**
	 * 获取伪装密码的聊天表中的数据
	 * @param loginUserId
	 * @return
	 */
	private ChatList getDisPasswordChatList(long loginUserId, int identity) {
		// Same filtering as the disguise branch of getChatListByIdentity, but without the
		// Group_Flag condition. It also takes Update_Time from the chat's last message.
		String disVipIds = getFriendIds(loginUserId, identity);
		StringBuffer sql = new StringBuffer();
		sql.append("select C.* ")
		.append(", F.Nick_Name as Nick_Name")
		.append(",F.Avatar as Avatar")
		.append(",F.Ni_Cheng AS Ni_Cheng")
		.append(", T.Nick_Name as Friend_Nick_Name")
		.append(",T.Avatar as Friend_Avatar")
		.append(",T.Ni_Cheng as Friend_Ni_Cheng")
		.append(",  M.Update_Time as Update_Time")
		.append(",M.Send_Status")
		.append("  from Chat_List C ")
		.append(" left join User_Info F on C.From_Id = F.User_Id ")
		.append(" left join User_Info T on C.Friend_Id = T.User_Id ")
		.append(" left join Message M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) ")
		.append(" where C.User_Id = "+loginUserId+" ");
		sql.append("and ( C.From_Id in ( ")
		.append(disVipIds)
		.append(" ) or ")
		.append("C.Friend_Id in ( ")
		.append(disVipIds)
		.append(" ) )");

		sql.append(" order by M.Update_Time desc");
		ChatList returnList = new ChatList();
		Cursor cursor = null;
		
		try {
			cursor = dbHelper.query(sql.toString());
			if(cursor != null){
				while(cursor.moveToNext()){
					Chat tmpChart = cursor2Chat(cursor);
					if(loginUserId == tmpChart.getFromId()){
						tmpChart.setComing(true);
					}else{
						tmpChart.setComing(false);
					}
					returnList.getChats().add(tmpChart);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return returnList;
	}
	
	/**
	 * 查询当前user_id 的基础密码或伪装密码的所有好友
	 * @param user_id 
	 * @param identity 
	 * @return
	 */
	private String getFriendIds(long user_id, int identity){
		// Appends each Friend_Id followed by a comma, then cuts off the final comma. Friends 5 and
		// 9 give "5,9," and then "5,9". With no rows the result is an empty string.
		String friendIdSql = "select Friend_Id from Contact where User_Id = ? and Identity = ?";
		StringBuffer friendIds = new StringBuffer();
		Cursor friendCursor = null;
		try {
			friendCursor = dbHelper.query(friendIdSql, String.valueOf(user_id),String.valueOf(identity));
			if(friendCursor != null){
				while(friendCursor.moveToNext()){
					long firendId = friendCursor.getLong(friendCursor.getColumnIndex("Friend_Id"));
					friendIds.append(firendId);
					friendIds.append(",");
				}
			}
		} finally {
			if (friendCursor != null) {
				friendCursor.close();
			}
		}
		String tempFriendIds = friendIds.toString();
		String disVipIds = "";
		if(!TextUtils.isEmpty(tempFriendIds)){
			disVipIds = tempFriendIds.substring(0,tempFriendIds.length()-1);
		}
		return disVipIds;
	}
	
	/**
	 * Lists every chat of the user with its last message's time and status. The identity argument
	 * is not used in the query.
	 */
	private ChatList getBasePasswordChatList(long loginUserId, int identity) {
		StringBuffer sql = new StringBuffer();
		sql.append("select C.* ")
		.append(", F.Nick_Name as Nick_Name")
		.append(",F.Avatar as Avatar")
		.append(",F.Ni_Cheng as Ni_Cheng")
		.append(",  T.Nick_Name as Friend_Nick_Name")
		.append(",T.Avatar as Friend_Avatar")
		.append(",T.Ni_Cheng as Friend_Ni_Cheng")
		.append(",  M.Update_Time as Update_Time")
		.append(",M.Send_Status")
		.append("  from Chat_List C ")
		.append(" left join User_Info F on C.From_Id = F.User_Id ")
		.append(" left join User_Info T on C.Friend_Id = T.User_Id ")
		.append(" left join Message M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) ")
		.append(" where C.User_Id = "+loginUserId);
		sql.append(" order by M.Update_Time desc");
		ChatList returnList = new ChatList();
		Cursor cursor = null;
		
		try {
			cursor = dbHelper.query(sql.toString());
			if(cursor != null){
				while(cursor.moveToNext()){
					Chat tmpChart = cursor2Chat(cursor);
					if(loginUserId == tmpChart.getFromId()) {
						tmpChart.setComing(true);
					}else{
						tmpChart.setComing(false);
					}
					returnList.getChats().add(tmpChart);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return returnList;
	}
		
	/**
	 * 根据chatId获取聊天会话，本地没有时新建一个
	 * @param chatId
	 * @param loginUserId
	 * @param friendId
	 * @param groupFlag
	 * @return
	 */
	public Chat getChatDetails(String chatId, long loginUserId, long friendId, int groupFlag){
		// A missing chatId is derived as loginUserId_friendId, for example "7_12" for user 7 and
		// friend 12. The bound parameters follow placeholder order: first the friend for the
		// Contact join, then the user, then the chat.
		if(chatId == null) {
			chatId = loginUserId+"_"+friendId;
		}
			
		Chat chat = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select C.* ")
		.append(", F.Nick_Name as Nick_Name")
		.append(",F.Avatar as Avatar")
		.append(",F.Ni_Cheng as Ni_Cheng")
		.append(",  T.Nick_Name as Friend_Nick_Name")
		.append(",T.Avatar as Friend_Avatar")
		.append(",T.Ni_Cheng as Friend_Ni_Cheng")
		.append(",  U.Base_Password as Base_Password")
		.append(",  Ct.Public_Key as Friend_Public_Key")
		.append(",Ct.Live_Time as Friend_Live_Time")
		.append(",Ct.Mark_Name as Friend_Mark_Name")
		.append(",  M.Update_Time as Update_Time")
		.append(",M.Send_Status")
		.append("  from Chat_List C ")
		.append(" left join User_Info F on C.From_Id = F.User_Id ")
		.append(" left join User_Info T on C.Friend_Id = T.User_Id ")
		.append(" left join User_Info U on C.User_Id = U.User_Id ")
		.append(" left join Contact Ct on (C.User_Id = Ct.User_Id and Ct.Friend_Id = ? ) ")
		.append(" left join Message M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) ")
		.append(" where C.User_Id = ? and C.Chat_Id = ? and C.Group_Flag = 1");
		
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql.toString(), String.valueOf(friendId),String.valueOf(loginUserId),chatId);
			if(cursor != null && cursor.moveToFirst()){
				chat = cursor2Chat(cursor);
				if(loginUserId == chat.getFromId()){
					chat.setComing(true);
				}else{
					chat.setComing(false);
				}
			} else if (friendId != 0 && groupFlag != 0) {
				chat = getNewChat(chatId,loginUserId, friendId,groupFlag);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Runs in finally, after the cursor is closed. A chat that was found but came back
			// without a Chat_Id is replaced by a freshly built one under the same friend and group
			// conditions.
			if (chat != null && TextUtils.isEmpty(chat.getChatId()) && friendId != 0 && groupFlag != 0) {
				chat = getNewChat(chatId,loginUserId, friendId, groupFlag);
			}
		}
		
		return chat;
	}

    /**
     * Reads the raw Chat_List row without joins, so names and avatars stay unset. Returns null
     * when no row matches.
     */
    public Chat getChat(long userId, String chatId) {
		String sql = "SELECT * FROM Chat_List WHERE Chat_Id = ? AND User_Id = ?";
        
		Cursor cursor = dbHelper.query(sql, String.valueOf(chatId), String.valueOf(userId));
        Chat chat = null;
        try {
        	if (cursor.moveToFirst()) {
				chat = cursor2Chat(cursor);
			}
        } finally {
        	cursor.close();
        }
		return chat;
	}
	
	/**
	 * All of the user's messages in storage order, without sender or friend display data.
	 */
	public List<MessageBean> getMessageList(long userId) {
		String messageSql = "select M.* from Message M where M.User_Id = ?";
		List<MessageBean> returnList = new ArrayList<MessageBean>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(messageSql, String.valueOf(userId));
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					returnList.add(message);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return returnList;
	}
	
	/**
	 * 根据聊天的状态获取消息id
	 * @param isActive
	 * @return
	 */
	public List<String> getLocalMessageIds(int isActive) {
		// Collects ids across every user, filtered only by Is_Active.
		String messageSql = "select Message_Id from Message where Is_Active = ? ";
		List<String> returnList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(messageSql, String.valueOf(isActive));
			if(cursor != null){
				while(cursor.moveToNext()){
					String messageId = cursor.getString(cursor.getColumnIndex("Message_Id"));
					returnList.add(messageId);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnList;
	}
	
	/**
	 * 已知user_id与friend时，获取数据库中的阅后即焚时间和好友公钥
	 * @param user_id
	 * @param friend_id
	 * @return Map<String,String>
	 */
	public Map<String,String> getFriendLiveTimeAndPubKey(long user_id, long friend_id) {
		// Returns an empty map when the contact is unknown. Otherwise it holds "liveTime", decoded
		// as in getLiveTime and stored as a string, and "pubKey".
		String sql = "select C.Live_Time,C.Public_Key"+
				" from Contact C "+
				" where C.User_Id = ? and C.Friend_Id = ? ";
		Map<String,String> resultMap = new HashMap<String,String>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, String.valueOf(user_id),String.valueOf(friend_id));
			if(cursor  != null && cursor.moveToFirst()) {
				long liveTime = cursor.getLong(cursor.getColumnIndex("Live_Time"));
				if(liveTime == -2L) {
					liveTime = 0;
				}else if(liveTime == 0) {
					liveTime = AppConfig.MESSAGE_LIVE_TIME;
				}
				resultMap.put("liveTime", String.valueOf(liveTime));
				String pubKey = cursor.getString(cursor.getColumnIndex("Public_Key"));
				resultMap.put("pubKey",pubKey);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return resultMap;
	}
	
	/**
	 * 获取一个全新的chat
	 * @param chatId
	 * @param loginUserId
	 * @param friendId
	 * @param groupFlag
	 * @return
	 */
	private Chat getNewChat(String chatId,long loginUserId, long friendId, int groupFlag) {
		// Builds the chat from the contact row and the login base password. It is written to
		// Chat_List through updateChartList only when the new chat already has a last message id;
		// otherwise it exists only in memory.
		Contact contact = businessDb.getContactDetails(loginUserId, friendId);
		String basePassword = personalDb.getLoginBasePassword(loginUserId);
		Chat newChart = new Chat(chatId,loginUserId, loginUserId, friendId,
				contact.getNickName(), contact.getMarkName(), contact.getAvatar(), contact.getFriendNickName(), contact.getFriendNiCheng(), 
				contact.getFriendMarkNmae(),contact.getFriendAvatar(),contact.getFriendPublicKey(), basePassword,groupFlag);
		if(newChart.getLastMessageId() != null){
			this.updateChartList(newChart);
		}
		return newChart;
	}


	public int getMessageNotReadCountByChartId(Long userId, String chartId) {
		// Reads the counter stored on the chat row instead of counting messages, so it reflects
		// what was last written by updateChartList or clearNotReadCount.
		String sql = "select Not_Read_Count from Chat_List  where User_Id = ? and Chat_Id = ?";
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(sql, String.valueOf(userId),chartId);
			if(cursor != null && cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 统计某一个用户下所有的未阅读消息的数量
	 *
	 */
	public int getMessageAllNotReadCount(long loginUserId,int logintype) {
		// Sums the stored counters of the user's chats that have Is_Push = 1.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT SUM(C.Not_Read_Count) as Totle_Count FROM Chat_List C ")
		.append(" WHERE C.User_Id = "+loginUserId)
		.append(" AND C.Is_Push = 1");
		// For the disguise identity, the filter keeps chats sent by disguise contacts to the user,
		// chats whose friend is one of the user's groups, and chats with Friend_Id -1. With
		// friends "5,9", groups "30" and user 7 it appends: and ( ( C.From_Id in ( 5,9 ) and
		// C.Friend_Id = 7 ) or C.Friend_Id in ( 30 ) or C.Friend_Id in (-1) ).
		if(logintype == EnumType.PasswordType.DISGUISE_PASSWORD.value){
			String friendIds = getFriendIds(loginUserId, logintype);
			sql.append(" and ( ( C.From_Id in ( ")
			.append(friendIds)
			.append(" ) and ")
			.append("C.Friend_Id = ")
			.append(loginUserId)
			.append(" )");
			String groupFriendIds = BusinessService.getBusinessService(AppContext.getApplication()).getGroupIDs(loginUserId,logintype);
			if(!TextUtils.isEmpty(groupFriendIds)){
				sql.append(" or ")
				.append("C.Friend_Id in ( ")
				.append(groupFriendIds)
				.append(" )");
			}
			sql.append(" or ")
			.append("C.Friend_Id in (-1) )");
		}
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(sql.toString());
			if(cursor != null && cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * 消息表中该会话未读消息的数量减去已记录的未读消息数
	 * @param loginUserId
	 * @param chatId
	 * @param messageNotRead
	 * @return
	 */
	public int getMessageNotReadCountByChatId(long loginUserId,String chatId, int messageNotRead) {
		// count(*) always yields one row, so the result is the unread rows minus messageNotRead.
		// For example, 8 unread rows and messageNotRead 3 gives 5. The result goes negative when
		// the stored figure exceeds the actual rows.
		String sql = "select count(*) as NotReadCount from Message where User_Id = ? and Chat_Id = ? and Read_Status = ? ";
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(sql, String.valueOf(loginUserId),chatId,String.valueOf(EnumType.ReadStatus.NOT_READ.value));
			if(cursor != null && cursor.moveToFirst()){
				int notReadCout = cursor.getInt(0);
				count = notReadCout - messageNotRead;
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * 统计该用户聊天列表中From_Id为-1的会话数量
	 * @param loginUserId
	 * @return
	 */
	public int getMessageNotReadCountByUserID(long loginUserId) {
		// Counts Chat_List rows with From_Id -1, not messages.
		String sql = "select count(*) from Chat_List where User_Id = ? and From_Id = -1";
		
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(sql, String.valueOf(loginUserId));
			if(cursor != null && cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * 获取消息表中该会话未读消息的数量
	 * @param loginUserId
	 * @param chatId
	 * @return
	 */
	public int getMessageNotReadCountByChatId(long loginUserId,String chatId) {
		// Counts unread message rows directly, independent of the Not_Read_Count stored on the
		// chat.
		String sql = "select count(*) as NotReadCount from Message where Read_Status = ? and User_Id = ? and Chat_Id = ? ";
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = dbHelper.query(sql, String.valueOf(EnumType.ReadStatus.NOT_READ.value),String.valueOf(loginUserId),chatId);
			if(cursor != null && cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 根据消息id获取消息
	 * @param messageId
	 * @return
	 */
	public MessageBean getMessageDetailsByMessageId(String messageId) {
		// Never returns null: when no row matches, an empty MessageBean comes back. The lookup
		// ignores User_Id and takes the first matching row.
		String sql = "select M.* from Message M where Message_Id = ? ";
		MessageBean message = new MessageBean();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, messageId);
			if(cursor != null && cursor.moveToFirst()){
				message = cursor2Message(cursor);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return message;
	}
	
	public long getMessageLiveTimeByMessageId(String messageId) {
		// Returns 0 when the message is missing. A stored 0 becomes MESSAGE_LIVE_TIME and a stored
		// -2 becomes 0.
		long liveTime = 0;
		String sql = "select M.Live_Time from Message M where Message_Id = ?";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, messageId);
			if(cursor != null && cursor.moveToFirst()) {
				liveTime = cursor.getLong(cursor.getColumnIndex("Live_Time"));
				if(liveTime == 0) {
					liveTime = AppConfig.MESSAGE_LIVE_TIME;
				}else if(liveTime == -2L) {
					liveTime = 0;
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return liveTime;
	}

	public String getMarkNameFromContact(long loginUserId,long friendId) {
		// Returns an empty string when there is no contact row, and turns a stored literal "null"
		// into an empty string.
		String markName = "";
		String friendsql = "select Mark_Name from Contact where User_Id = ? and Friend_Id = ? ";
		Cursor cursor = null;
		
		try {
			cursor = dbHelper.query(friendsql, String.valueOf(loginUserId),String.valueOf(friendId));
			if(cursor != null && cursor.moveToFirst()){
				markName = cursor.getString(cursor.getColumnIndex("Mark_Name"));
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		if("null".equals(markName)){
			markName = "";
		}
		return markName;
	}

	public boolean hasPermissionsById(long loginUserId, long userId) {
		// True only when the user has this person stored as a contact under the disguise identity.
		String sql = "select count(*) from Contact  where User_Id = ? and Friend_Id = ? and "
				+"Identity = ?";
		Cursor cursor = null;
		boolean has = false;
		
		try {
			cursor = dbHelper.query(sql, String.valueOf(loginUserId),String.valueOf(userId),String.valueOf(EnumType.PasswordType.DISGUISE_PASSWORD.value));
			if(cursor != null && cursor.moveToFirst()){
				if(cursor.getInt(0) > 0){
					has = true;
				}else{
					has = false;
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return has;
	}
	
	/**
	 * Upserts a full chat row keyed by Chat_Id alone, so every column, including Not_Read_Count,
	 * is overwritten from the bean. A failing insert is printed and swallowed.
	 */
	public void updateChartList(Chat chart){
		if(chart != null){
			ContentValues cvChart = new ContentValues();
			cvChart.put("Chat_Id", chart.getChatId());
			cvChart.put("User_Id", chart.getUserId());
			cvChart.put("From_Id", chart.getFromId());
			cvChart.put("Friend_Id", chart.getFriendId());
			cvChart.put("Not_Read_Count", chart.getNotReadCount());
			cvChart.put("Last_Message_Id", chart.getLastMessageId());
			cvChart.put("Group_Flag", chart.getGroupFlag());
			cvChart.put("Is_Push", chart.getIsPush());
			cvChart.put("Update_Time", chart.getUpdateTime());
			int updateStatue = db.update("Chat_List", cvChart, "Chat_Id = ?", new String[] {chart.getChatId()});
			if(updateStatue <= 0){
				try {
					db.insert("Chat_List", null, cvChart);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void updateMessagePublishStatus(String messageId, String sendStatus) {
		// Same reopen guard as in most writers that follow. It restores the shared handle if the
		// database was closed after construction.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvMessage = new ContentValues();
		cvMessage.put("Send_Status", sendStatus);
		db.update("Message", cvMessage, "Message_Id = ?", new String[] {messageId});
	}
	
	public void updateMessagePublishStatus(String messageId, String sendStatus, long sendTime){
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvMessage = new ContentValues();
		cvMessage.put("Send_Status", sendStatus);
		// Destroy_Time is only written for a positive sendTime; otherwise the existing value
		// stays.
		if(sendTime > 0) {
			cvMessage.put("Destroy_Time", sendTime);
		}
		db.update("Message", cvMessage, "Message_Id = ? ", new String[] {messageId});
	}
	
	/**
	 * 删除某一条消息
	 * @param messageId
	 */
	public void deleteMessageByMessageId(String messageId) {
		// The row is loaded first so its attached file can be removed synchronously before the row
		// is gone. For a missing id the empty bean has no content path, so no file is touched.
		MessageBean tempBean = getMessageDetailsByMessageId(messageId);
		deleteLocalFileForSingle(tempBean);
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		db.delete("Message", "Message_Id = ? ", new String[] {messageId});
	}
	
	/**
	 * ids is pasted into the SQL as is and must already be a full parenthesised list, such as
	 * "('a','b')"; no arguments are bound.
	 */
	public List<MessageBean> getMessageListInIds(String ids) {
		return getMessageListInIds(ids, new String[0]);
	}
	
	private List<MessageBean> getMessageListInIds(String ids, String[] args) {
		List<MessageBean> returnList = new ArrayList<MessageBean>();
		StringBuffer sb = new StringBuffer();
		sb.append("select M.* ")
		.append("from Message M ")
		.append("where M.Message_Id in "+ids);
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sb.toString(), args);
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					returnList.add(message);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return returnList;
	}
	
	/**
	 * Builds one placeholder per id and binds the ids as arguments. For three ids the clause is "(
	 * ?,?,? )". Each element must be a String, or the cast throws ClassCastException.
	 */
	public void deleteMessageByMessageIds(List<Object> messageIds){
		if(messageIds == null || messageIds.size() == 0)
			return;
		StringBuffer sb = new StringBuffer();
		String[] args = new String[messageIds.size()];
		sb.append("( ");
		for (int i = 0; i < messageIds.size(); ++i) {
			String item = (String)messageIds.get(i);
			args[i] = item;
			sb.append("?,");
			if (i == (messageIds.size() -1))// 最后一个去掉多余的逗号
			{

				int position = sb.lastIndexOf(",");
				sb.replace(position, position+1, "");
				sb.append(" )");
			}
		}
		
		// The beans are loaded before the delete, because the background file cleanup needs their
		// paths after the rows are gone. Rows are deleted at once, while files go later on the
		// pool.
		List<MessageBean> deleteList = getMessageListInIds(sb.toString(), args);
		deleteLocalFileForList(deleteList);
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		db.delete("Message", "Message_Id in "+sb.toString(), args);
	}
	
	/**
	 * 查询当前用户在该会话中的所有消息
	 * 
	 */
	public List<MessageBean> getMessageListWithChatID(long user_id, String chat_id,Long minTime,Long maxTime) {
		// The time bounds apply only when both are given, and they are inclusive.
		List<MessageBean> returnList = new ArrayList<MessageBean>();
		String messageSql = "select M.* from Message M where M.User_Id=? and M.Chat_Id= ?";
		if(minTime != null && maxTime != null) {
			messageSql += " and Update_Time >="+minTime+" and Update_Time<="+maxTime;
		}
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(messageSql, String.valueOf(user_id),chat_id);
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					returnList.add(message);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return returnList;
	}
	
	/**
	 * 根据chatId删除聊天窗口的消息
	 * @param loginUserId
	 * @param chatId
	 */
	public void deleteMessageByChatId(long loginUserId, String chatId,Long minTime,Long maxTime) {
		// Uses the same user, chat and window as the lookup, so the files removed match the rows
		// deleted. Chat_List is left as it is.
		List<MessageBean> deleteList = getMessageListWithChatID(loginUserId,chatId,minTime,maxTime);
		deleteLocalFileForList(deleteList);
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		String deleteSQL = "DELETE FROM Message WHERE User_Id = "+loginUserId+" and Chat_Id = ?";
		if(minTime != null && maxTime != null) {
			deleteSQL += " and Update_Time >= "+minTime+" and Update_Time <= "+maxTime;
		}
		db.execSQL(deleteSQL, new Object[] {chatId});
	}
	
	/**
	 * 查询当前用户的所有消息
	 * @param user_id
	 */
	public List<MessageBean> getMessageListWithUserId(long user_id) {
		// Every message of the user, used to find files before a full delete.
		List<MessageBean> returnList = new ArrayList<MessageBean>();
		String messageSql = "select M.* from Message M where M.User_Id=?";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(messageSql, String.valueOf(user_id));
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					returnList.add(message);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return returnList;
	}
	
	/**
	 * 根据userId删除聊天窗口的消息
	 * @param userId
	 */
	public void deleteAllMessage(long userId) {
		// Deletes all of the user's messages and all of their chat rows. File removal runs on the
		// pool and may finish after this returns.
		List<MessageBean> deleteList = getMessageListWithUserId(userId);
		deleteLocalFileForList(deleteList);
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		db.delete("Message", "User_Id = ?", new String[] {String.valueOf(userId)});
		db.delete("Chat_List", "User_Id = ?", new String[] {String.valueOf(userId)});
	}
	
	/**
	 * 设置消息的销毁时间
	 * @param messageId
	 * @param destroyTime
	 */
	public void setDestroyTimeByMessageId(String messageId, long destroyTime) {
		// The "is null" condition makes the first destroy time stick: later calls, or a
		// Destroy_Time of 0 set by updateMessageLivingTime, leave it unchanged.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Destroy_Time", destroyTime);
		db.update("Message", cvChart, "Message_Id = ? and Destroy_Time is null ", new String[] { messageId });
	}
	
	/**
	 * 更新消息的状态
	 * @param messageId
	 * @param sendStatus
	 */
	public void updateMessageStatus(String messageId, String sendStatus) {
		
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Send_Status", sendStatus);
		db.update("Message", cvChart, "Message_Id = ?", new String[] { messageId });	
	}
	
	
	/**
	 * 更新消息的状态
	 * @param messageId
	 * @param readStatus
	 */
	public void updateMessageReadStatus(String messageId, int readStatus) {
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Read_Status", readStatus);
		db.update("Message", cvChart, "Message_Id = ?", new String[] { messageId });	
	}
	
	/**
	 * 更新会话中非该用户发出的消息的阅读状态
	 * @param chatid
	 * @param readStatus
	 * @param loginid
	 */
	public void updateMessageReadStatusByChatId(String chatid, int readStatus, long loginid) {
		// Marks every message in the chat not sent by loginid. There is no User_Id condition, so
		// rows of any stored user with that chat id change.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Read_Status", readStatus);
		db.update("Message", cvChart, "Chat_Id = ? and From_Id != ?", new String[] { chatid, String.valueOf(loginid)});	
	}
	
	/**
	 * 更新消息的状态
	 * @param messageId
	 * @param readStatus
	 */
	public void updateMessageReadStatus(String messageId, String readStatus) {
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Read_Status", readStatus);
		db.update("Message", cvChart, "Message_Id = ?", new String[] { messageId });	
	}
	
	/**
	 * 更新消息的状态和消息内容
	 * @param message
	 */
	public void updateMessageStatusAndContent(MessageBean message) {
		// Only Send_Status and Content are written; all other columns keep their stored values.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Send_Status", message.getSendStatus());
		cvChart.put("Content", message.getContent());
		
		db.update("Message", cvChart, "Message_Id = ?", new String[] { message.getClientMsgId() });
	}
	
	/**
	 * 清空会话的未读消息数
	 * @param userId
	 * @param chatId
	 */
	public void clearNotReadCount(long userId,String chatId) {
		// Resets only the chat's stored counter. Message Read_Status values are not touched, so
		// the row-based counts stay as they were.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvChart = new ContentValues();
		cvChart.put("Not_Read_Count", 0);
		db.update("Chat_List", cvChart, "User_Id = ? and Chat_Id = ?", new String[] { String.valueOf(userId),chatId });
	}
	
	/**
	 * 根据vipId和chartId删除一条chart
	 * @param vipId
	 */
	public void deleteChartByChartId(long vipId, String chartId) {
		// Removes the chat entry only; its messages stay in Message.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		db.delete("Chat_List", "User_Id = ? and Chat_Id = ?", new String[] {String.valueOf(vipId),chartId});
	}
	

	/**
	 * 删除某个用户下所有的消息软删除
	 * @param loginUserId
	 * @param state
	 */
	public void updateMessageActive(long loginUserId, int state) {
		// Flips Is_Active for all of the user's messages. When deactivating, it also marks them
		// HAS_READ_SUCCESS so they drop out of NOT_READ counts. Chat rows are deleted whatever the
		// state.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		
		ContentValues cvMessages = new ContentValues();
		cvMessages.put("Is_Active", state);
		if(state == EnumType.IsActive.NOT_ACTIVE.value) {
			cvMessages.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		}
		db.update("Message", cvMessages, "User_Id = ? ", new String[] { String.valueOf(loginUserId) });
		
		db.delete("Chat_List", "User_Id = ?", new String[] {String.valueOf(loginUserId)});
	}
	
	/**
	 * 删除一条消息消息软删除
	 * @param messageId
	 * @param isActive
	 */
	public void updateMessageActive(String messageId, int isActive) {
		// Soft delete of a single message, with the same read marking as the per-user overload.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("Is_Active", isActive);
		if(isActive == EnumType.IsActive.NOT_ACTIVE.value) {
			values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		}
		db.update("Message", values, "Message_Id = ?", new String[] { messageId });
	}
	
	/**
	 * 删除一个会话的聊天记录
	 * @param loginUserId
	 * @param chatId
	 * @param isActive
	 */
	public void updateMessageActive(long loginUserId, String chatId, int isActive) {
		// Soft delete for one chat: its messages change state and its Chat_List row is removed.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("Is_Active", isActive);
		if(isActive == EnumType.IsActive.NOT_ACTIVE.value) {
			values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		}
		db.update("Message", values, "User_Id = ? and Chat_Id = ? ", new String[] { String.valueOf(loginUserId), chatId });
		db.delete("Chat_List", "User_Id = ? and Chat_Id = ? ", new String[] {String.valueOf(loginUserId),chatId});
	}
	
	/**
	 * 根据消息id批量软删除消息
	 * @param ids
	 * @param isActive
	 */
	public void updateMessageActive(List<Object> ids, int isActive) {
		// Expects at least one id. For two ids the placeholder list comes out as "(  ? , ? )",
		// with each id bound in order. Each element must be a String.
		StringBuffer sb = new StringBuffer();
		String[] args = new String[ids.size()];
		sb.append("( ");
		for (int i = 0; i < ids.size(); ++i) {
			sb.append(" ?");
			String temp = (String)ids.get(i);
			args[i] = temp;
			if (i != (ids.size() -1)) { // 除最后一个外用逗号分隔
				sb.append(" ,");
			} else {
				sb.append(" )");
			}
		}
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvMessages = new ContentValues();
		cvMessages.put("Is_Active", isActive);
		if(isActive == EnumType.IsActive.NOT_ACTIVE.value) {
			cvMessages.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		}
		db.update("Message", cvMessages, "Message_Id in " + sb.toString(), args );
	}

	/**
	 * 更新已到销毁时间的消息的状态
	 * @param isActive
	 */
	public void updateMessageActive(int isActive) {
		// Sweeps expired messages. A message qualifies when its Destroy_Time is set, non-zero and
		// not later than now in epoch milliseconds, so a Destroy_Time of 0 never expires.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues cvMessages = new ContentValues();
		cvMessages.put("Is_Active", isActive);
		if(isActive == EnumType.IsActive.NOT_ACTIVE.value) {
			cvMessages.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		}
		db.update("Message", cvMessages, "Destroy_Time <= ? and Destroy_Time is not null and Destroy_Time != 0",
				new String[] { String.valueOf(System.currentTimeMillis()) });
	}
	
	/**
	 * Writes the contact's burn time with the same encoding as saveMessage: 0 is stored as -2, so
	 * getLiveTime later returns 0. For example, a liveTime of 30 is stored as 30.
	 */
	public void updateMessageLiveTime(long loginUserId, long vipId, long liveTime) {
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		
		ContentValues cvLiveTime = new ContentValues();
		cvLiveTime.put("Live_Time", liveTime==0?-2L:liveTime);
		db.update("Contact", cvLiveTime, "User_Id = ? and Friend_Id = ? ",
				new String[] { String.valueOf(loginUserId),String.valueOf(vipId) });
	}
	
	/**
	 * 更新发送时间
	 * @param messageId
	 * @param sendTime
	 */
	public void updateMessageSendTime(String messageId, long sendTime) {
		// Update_Time drives the ordering and windows of the chat page queries, so this moves the
		// message within the chat history.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("Update_Time", sendTime);
		db.update("Message", values, "Message_Id = ? ", new String[] { messageId });
	}
	
	/**
	 * Each column is copied only when present and non-null, so fields absent from a query keep the
	 * bean's defaults.
	 */
	private MessageBean cursor2Message(Cursor cursor){
		MessageBean msg = new MessageBean();
		int indx = cursor.getColumnIndex("Message_Id");
		if(!cursor.isNull(indx)){
			msg.setClientMsgId(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Chat_Id");
		if(!cursor.isNull(indx)){
			msg.setChatId(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("User_Id");
		if(!cursor.isNull(indx)){
			msg.setUserId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("From_Id");
		if(!cursor.isNull(indx)){
			msg.setFromId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Friend_Id");
		if(!cursor.isNull(indx)){
			msg.setFriendId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Message_Type");
		if(!cursor.isNull(indx)){
			msg.setMessageType(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Content");
		if(!cursor.isNull(indx)){
			msg.setContent(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Time_Length");
		if(!cursor.isNull(indx)){
			msg.setTimeLength(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Image_Width");
		if(!cursor.isNull(indx)){
			msg.setImageWidth(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Image_Height");
		if(!cursor.isNull(indx)){
			msg.setImageHeight(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Send_Status");
		if(!cursor.isNull(indx)){
			msg.setSendStatus(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Live_Time");
		if(!cursor.isNull(indx)){
			long liveTime = cursor.getLong(indx);
			// Decodes the stored burn time: -2 becomes 0, 0 becomes MESSAGE_LIVE_TIME, and other
			// values are kept.
			if(liveTime == -2L) {
				liveTime = 0;
			}else if(liveTime == 0) {
				liveTime = AppConfig.MESSAGE_LIVE_TIME;
			}
			msg.setLiveTime(liveTime);
		}
		indx = cursor.getColumnIndex("Send_Live_Time");
		if(!cursor.isNull(indx)){
			msg.setSendLiveTime(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Update_Time");
		if(!cursor.isNull(indx)){
			msg.setUpdateTime(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Random_Key");
		if(!cursor.isNull(indx)){
			msg.setRandomKey(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Is_Active");
		if(!cursor.isNull(indx)){
			msg.setIsActive(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("Nick_Name");
		if(!cursor.isNull(indx)){
			msg.setNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Avatar");
		if(!cursor.isNull(indx)){
			msg.setAvatar(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Nick_Name");
		if(!cursor.isNull(indx)){
			msg.setFriendNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Avatar");
		if(!cursor.isNull(indx)){
			msg.setFriendAvatar(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Destroy_Time");
		if(!cursor.isNull(indx)){
			msg.setDestroyTime(cursor.getLong(indx));
		}
		
		indx = cursor.getColumnIndex("Encryption_Type");
		if(!cursor.isNull(indx)){
			msg.setEncryptionType(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("Read_Status");
		if(!cursor.isNull(indx)){
			msg.setReadStatus(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("FILE_NAME");
		if(!cursor.isNull(indx)){
			msg.setFileName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("FILE_TYPE");
		if(!cursor.isNull(indx)){
			msg.setFileType(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("FILE_SIZE");
		if(!cursor.isNull(indx)){
			msg.setFileSize(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("LINK_FILE_PATH");
		if(!cursor.isNull(indx)){
			msg.setLinkImageLocalPath(cursor.getString(indx));
		}

		//控制发送不成功，文件发送的时间为3分钟，其他消息发送的时间为2分钟
		
		if(msg.getSendStatus().equals(""+EnumType.SendStatus.PROCESSING.value) && msg.getUserId() == msg.getFromId()){
			// Only the user's own PROCESSING messages are checked.
			long time = System.currentTimeMillis();
			long msgTime = msg.getUpdateTime();
			long inteval = 120000L;
			if(msg.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)){
				inteval = 180000L;
			}
			// The status is changed only on the returned bean, not in the table. For example, an
			// own text message updated at T and read at T+130000 ms has waited past 120000 ms, so
			// it is returned as FAILURE.
			if(time - msgTime >= inteval){
				msg.setSendStatus(""+EnumType.SendStatus.FAILURE.value);
			}
		}

		return msg;
	}
	
	/**
	 * Fills a Chat from any of the chat list queries. Columns missing from the row keep the bean's
	 * defaults.
	 */
	private Chat cursor2Chat(Cursor cursor){
		Chat chat = new Chat();
		int indx = cursor.getColumnIndex("Chat_Id");
		if(!cursor.isNull(indx)) {
			chat.setChatId(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("User_Id");
		if(!cursor.isNull(indx)) {
			chat.setUserId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("From_Id");
		if(!cursor.isNull(indx)) {
			chat.setFromId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Friend_Id");
		if(!cursor.isNull(indx)) {
			chat.setFriendId(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Not_Read_Count");
		if(!cursor.isNull(indx)) {
			chat.setNotReadCount(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("Last_Message_Id");
		if(!cursor.isNull(indx)) {
			chat.setLastMessageId(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Nick_Name");
		if(!cursor.isNull(indx)) {
			chat.setNickName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Avatar");
		if(!cursor.isNull(indx)) {
			chat.setAvatar(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Ni_Cheng");
		if(!cursor.isNull(indx)) {
			chat.setNiCheng(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Nick_Name");
		if(!cursor.isNull(indx)) {
			chat.setFriendNikeName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Avatar");
		if(!cursor.isNull(indx)) {
			chat.setFriendAvatar(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Ni_Cheng");
		if(!cursor.isNull(indx)) {
			chat.setFriendNiCheng(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Message_Type");
		if(!cursor.isNull(indx)) {
			chat.setMessageType(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Send_Status");
		if(!cursor.isNull(indx)) {
			// Send_Status is read as a short here, while message beans keep it as a string.
			chat.setSendStatus(cursor.getShort(indx));
		}
		indx = cursor.getColumnIndex("Update_Time");
		if(!cursor.isNull(indx)) {
			chat.setUpdateTime(cursor.getLong(indx));
		}
		indx = cursor.getColumnIndex("Friend_Public_Key");
		if(!cursor.isNull(indx)) {
			chat.setFriendPublicKey(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Friend_Mark_Name");
		if(!cursor.isNull(indx)) {
			chat.setFriendMarkName(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Base_Password");
		if(!cursor.isNull(indx)) {
			chat.setUserBasePwd(cursor.getString(indx));
		}
		indx = cursor.getColumnIndex("Group_Flag");
		if(!cursor.isNull(indx)){
			chat.setGroupFlag(cursor.getInt(indx));
		}

		// For a chat with oneself the sender's head path is used. When the user sent the chat, the
		// friend's head path is used instead.
		if(chat.getUserId() == chat.getFriendId()) {
			indx = cursor.getColumnIndex("fHeadPath");
			if(!cursor.isNull(indx)){
				chat.setHeadPath(cursor.getString(indx));
			}
		} else if (chat.getUserId() == chat.getFromId()) {
			indx = cursor.getColumnIndex("tHeadPath");
			if(!cursor.isNull(indx)){
				chat.setHeadPath(cursor.getString(indx));
			}
		}

		// Whatever Group_Flag the row held, the returned chat carries CHATTYPE.PERSON.
		chat.setGroupFlag(EnumType.CHATTYPE.PERSON.value);
		return chat;
	}
	
	/**
	 * 获得当前用户阅读状态为HAS_READ_FAILED且发送状态不为0的消息的id
	 * @param vip_id
	 * @return
	 */
	public List getUnreadMessages(long vip_id){
		// Ids of the user's messages whose read state is HAS_READ_FAILED and whose Send_Status is
		// not 0.
		List<String> msgList = new ArrayList<String>();
		String sql = "select Message_Id from Message where User_Id = ?  and Read_Status = ?  and Send_Status != 0";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,String.valueOf(vip_id),String.valueOf(EnumType.ReadStatus.HAS_READ_FAILED.value));
			if (cursor != null) {
				while(cursor.moveToNext()){
					String mesgID = cursor.getString(cursor.getColumnIndex("Message_Id"));
					msgList.add(mesgID);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return msgList;
	}
	
	public int getMessageNotReadCount(long user_id){
		// count(*) returns a single row, so the loop runs once and cnt ends as the user's total of
		// NOT_READ messages.
		int cnt = 0;
		String sql = "select count(*) from Message where User_Id = ?  and Read_Status = ? ";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,String.valueOf(user_id),String.valueOf(EnumType.ReadStatus.NOT_READ.value));
			if (cursor != null) {
				while(cursor.moveToNext()){
					cnt = cursor.getInt(0);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return cnt;
	}
	
	/**
	 * 更新文件消息的处理状态
	 * @param messageBean
	 */
	public void updateFileProcessState(MessageBean messageBean){
		// Stores transfer progress and status for a message. It uses db without the reopen guard.
		if(messageBean != null){
			ContentValues cvMessage = new ContentValues();
			cvMessage.put("PERCENT", messageBean.getPercent());
			cvMessage.put("Send_Status", messageBean.getSendStatus());
			
			db.update("Message", cvMessage, "Message_Id = ?", new String[]{String.valueOf(messageBean.getClientMsgId())});
		}
	}
	
	/**
	 * 获得用户收到的最后一条消息的时间戳
	 * @param user_id
	 * @return
	 */
	public long getLastStamp(long user_id){
		// Returns the newest Update_Time among messages the user received, where the sender
		// differs from the user. Any error is printed and gives 0.
		long lastUpdateSamp = 0;
		Cursor cursor = null;
		try {
			
			String sql = "select max(Update_Time) as Maxtime from Message where User_Id= "
					+user_id+" and User_Id <> From_Id ";
			cursor = dbHelper.query(sql, null);
			
			if(cursor != null && cursor.moveToFirst()){
				lastUpdateSamp = cursor.getLong(cursor.getColumnIndex("Maxtime"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return lastUpdateSamp;
	}
	
	/**
	 * 获得需要更新SEND_STATUS的MESSAGE_ID
	 * @return
	 */
	public String getMessageIDForSendStatus(long user_id){
		// A non-positive user id returns an empty string without querying.
		StringBuilder sb = new StringBuilder();
		
		if(user_id <=0){
			return sb.toString().toString();
		}
		Cursor cursor = null;
		try {
			
			// Picks the user's own messages whose Send_Status is SUCCESS or HAS_BEEN_SERVED.
			String sql = "select Message_Id from Message where User_Id=From_Id"
					+" and User_Id="+user_id
					+" and Send_Status in ('"+EnumType.SendStatus.SUCCESS.value+"','"+EnumType.SendStatus.HAS_BEEN_SERVED.value+"') ;";
			
			cursor = db.rawQuery(sql, null);
			
			if(cursor !=null)
			{
				
				while(cursor.moveToNext())
				{
					
					String msgId = cursor.getString(cursor.getColumnIndex("Message_Id"));
					sb.append(msgId).append(",");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		// Drops the trailing comma, so ids a and b give "a,b".
		if(sb.length()>0){
			sb.setLength(sb.length() - 1);
		}
		String msgIDs = sb.toString().trim();
		return msgIDs;
	}
	
	/**
	 * 批量更新消息状态
	 * @param msgStatus
	 */
	public void updateMessageSendStatus(Map<String,String> msgStatus) {
		// Keys are message ids and values are new statuses. The rows are written in one
		// transaction: an exception skips setTransactionSuccessful, so endTransaction rolls back
		// every update in the batch.
		if (msgStatus != null && msgStatus.size() > 0) {
			String sql = "update Message"
				+ " set Send_Status = ? where Message_Id = ? ";
			try {
				db.beginTransaction();
				for (Map.Entry<String, String> item : msgStatus.entrySet()) {  
					db.execSQL(sql, new Object[] { item.getValue(), item.getKey()});  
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
	 * 获得所有指定状态的消息
	 * @param vip_id
	 * @param state
	 * @return
	 */
	public List<MessageBean> getSpecialStateMessageList(long vip_id, String state){
		return getSpecialStateMessageList(vip_id,state,null);
	}
	
	/**
	 * 根据发送状态获取该用户的所有消息,可带有消息类型筛选
	 * @param vip_id
	 * @param state
	 * @param messageType
	 * @return
	 */
	public List<MessageBean> getSpecialStateMessageList(long vip_id, String state, String messageType){
		// messageType narrows the result only when it is non-empty; otherwise every message of the
		// user in that state is returned.
		String messageSql = "select M.* from Message M where M.User_Id = ? and  M.Send_Status = ? ";
		String[] args = new String[] {String.valueOf(vip_id), state};
		if(messageType != null && !TextUtils.isEmpty(messageType)) {
			messageSql += " and Message_Type = ?";
			args = new String[] {String.valueOf(vip_id), state, messageType};
		}
		List<MessageBean> returnList = new ArrayList<MessageBean>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(messageSql, args);
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					returnList.add(message);
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return returnList;
	}
	
	/**
	 * 删除当前消息
	 */
	public void deleteMessageByMsgId(String msgId, long vip_id){
		// Unlike deleteMessageByMessageId, both the lookup and the delete are limited to this
		// user's row.
		MessageBean tempBean = getMessageDetailsByMessageId(msgId,vip_id);
		deleteLocalFileForSingle(tempBean);
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		db.delete("Message", "Message_Id = ?  and User_Id = ? ", new String[] {msgId,String.valueOf(vip_id)});
	}
	
	/**
	 * 删除所有指定状态的消息
	 */
	public void deleteMessageBySendstatus(long vip_id, String MessageStatus) {
		// An empty id list makes deleteMessageByMessageIds return at once. That method deletes by
		// Message_Id without a user condition.
		List<Object> beanList = getMessageListByMessageStatus(vip_id, MessageStatus);
		deleteMessageByMessageIds(beanList);
	}
	
	/**
	 * 根据发送状态获取消息id
	 * @return
	 */
	public List<Object> getMessageListByMessageStatus(long vip_id, String MessageStatus) {
		// Returns String ids typed as Object, so the list can go straight into
		// deleteMessageByMessageIds, which casts each element back.
		List<Object> returnList = new ArrayList<Object>();
		String messageSql = "select M.* from Message M where Send_Status = ? and User_Id = ?  ";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(messageSql, MessageStatus,String.valueOf(vip_id));
			if(cursor != null){
				while(cursor.moveToNext()){
					MessageBean message = cursor2Message(cursor);
					returnList.add(message.getClientMsgId());
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return returnList;
	}

	/**
	 * 根据消息id获取消息
	 * @param messageId
	 * @return
	 */
	public MessageBean getMessageDetailsByMessageId(String messageId,long vip_id) {
		// Returns an empty bean, not null, when the user has no such message.
		String sql = "select M.* from Message M where Message_Id = ? and User_Id = ?  ";
		MessageBean message = new MessageBean();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, messageId,String.valueOf(vip_id));
			if(cursor != null && cursor.moveToFirst()){
				message = cursor2Message(cursor);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return message;
	}
	
	/**
	 * 更改消息的阅后即焚时间
	 * @param vip_id
	 */
	public void updateMessageLivingTime(long vip_id,String message_id) {
		// Sets Live_Time and Send_Live_Time to -1, which the decode leaves as is, and sets
		// Destroy_Time to 0. Because 0 is not null, setDestroyTimeByMessageId no longer changes
		// it, and the expiry sweep skips it.
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("Live_Time", -1);
		values.put("Send_Live_Time", -1);
		values.put("Destroy_Time", 0);
		
		db.update("Message", values, "User_Id = ? and Message_Id = ? ", new String[] { String.valueOf(vip_id),String.valueOf(message_id) });
	}
	
	/**
	 * 更新链接缩略图的本地路径
	 * @param msgID
	 * @param PATH
	 * @return
	 */
	public int udpateLinkImageLocalPath(String msgID,String PATH){
		
		// Returns the number of updated rows. The result is 0 for an empty id or path, for a
		// message that is not of type LINK, or when the update throws.
		int result = 0;
		
		if(TextUtils.isEmpty(msgID) || TextUtils.isEmpty(PATH)){
			return result;
		}
		
		try {
			ContentValues values = new ContentValues();
			values.put("LINK_FILE_PATH", PATH);
			String sqlWhere = "Message_Id = ? and Message_Type = ? ";
			
			result = db.update("Message", values, sqlWhere, new String[]{msgID,String.valueOf(EnumType.MessageType.LINK.value)});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 批量删除消息时，删除本地 文件
	 * @param beanList
	 */
	public void deleteLocalFileForList(final List<MessageBean> beanList){
		// Files are removed on a pooled thread, so this returns before they are gone. The list is
		// read later by reference, so callers must not change it afterwards.
		if(beanList != null && beanList.size() > 0){
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					for(MessageBean bean:beanList){
						deleteLocalFileForSingle(bean);
					}
				}
			});
		}
	}
	
	/**
	 * 单个删除消息时，删除本地 文件
	 * @param bean
	 */
	public void deleteLocalFileForSingle(MessageBean bean){
		// bean must not be null. TEXT messages have no file, LINK messages keep their thumbnail in
		// a separate path, and every other type treats Content as a local file path.
		if(!EnumType.MessageType.TEXT.value.equals(bean.getMessageType())){
			String filePath = "";
			if(EnumType.MessageType.LINK.value.equals(bean.getMessageType())){
				filePath = bean.getLinkImageLocalPath();
			}else if(EnumType.MessageType.LOCAL_FILE.value.equals(bean.getMessageType())){
				// Outgoing LOCAL_FILE files are never removed here. Beans loaded only through
				// cursor2Message never have setComing called, so From_Id tells a received file;
				// From_Id -2 may be the assistant's own send, so that file stays.
				if (bean.isComing() || (bean.getFromId() != bean.getUserId() && bean.getFromId() != AppConfig.ASSISTANT_USER_ID))
					filePath = bean.getContent();
			} else {
				filePath = bean.getContent();
			}
			// An empty path or a file that no longer exists is skipped without error.
			if(!TextUtils.isEmpty(filePath)){
				File fmFile = new File(filePath);
				if(fmFile.exists())
				{
					fmFile.delete();
				}
			}

		}
	}
	
	/**
	 * 获取某个消息的链接缩略图的手机本地路径
	 * @param vip_id 用户ID
	 * @param msgID 消息ID
	 * @return
	 */
	public String getLinkImageLocalPath(long vip_id,String msgID){
		// Returns an empty string for an empty id, a non-positive user, a missing row or a query
		// error.
		String Result = "";
		if(TextUtils.isEmpty(msgID) || vip_id <= 0){
			return Result;
		}
		
		Cursor cursor = null;
		try {
			String sql = "select LINK_FILE_PATH from Message"
					+" where Message_Id = ? and User_Id = ?;";
			cursor = db.rawQuery(sql, new String[]{msgID,String.valueOf(vip_id)});
			if(cursor != null && cursor.moveToFirst()){
				Result = cursor.getString(cursor.getColumnIndex("LINK_FILE_PATH"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return Result;
	}
	
	
	/**
	 * Maps message id to Random_Key for all of the user's messages. It returns null only when no
	 * cursor was obtained, for example after an exception.
	 */
	public Map<String,String> getAllMessageRandKey(long user_id){
		Map<String,String> keyList = null;
		Cursor cursor = null;
		try {
			String sql = "select Message_Id,Random_Key from Message where User_Id="+user_id;
			cursor = dbHelper.query(sql);
			if(cursor != null){
				keyList = new HashMap<String,String>();
				while(cursor.moveToNext()){
					
					String id = cursor.getString(cursor.getColumnIndex("Message_Id"));
					String randKey = cursor.getString(cursor.getColumnIndex("Random_Key"));
					keyList.put(id,randKey);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return keyList;
	}
	
	/**
	 * Same all-or-nothing transaction as updateMessageSendStatus, with keys as message ids and
	 * values as new random keys.
	 */
	public void updateAllMessageRandKey(Map<String,String> keyList){
		if (keyList != null && keyList.size() > 0) {
			String sql = "update Message"
				+ " set Random_Key = ? where Message_Id = ?";
			try {
				db.beginTransaction();
				for (Map.Entry<String, String> item : keyList.entrySet()) {  
					db.execSQL(sql, new Object[] { item.getValue(), item.getKey() });  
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
	 * 查询当前消息发送者的Contact_Id
	 * 
	 * @param msgId
	 * @param loginUserId
	 * @return
	 */
	public long getContactIdByMsgIdUserId(String msgId,long loginUserId) {
		// Looks up the contact of the message's sender. The result is 0 when the message is not
		// found, and exceptions are swallowed.
		long contactID = 0;
		
		String sql = "select C.Contact_Id from "
				+ "Message as M "
				+ "left join Contact as C on M."
				+ "User_Id=C.User_Id and M."
				+ "From_Id=C.Friend_Id"
				+" where M.Message_Id= ? "
				+"and M.User_Id="+String.valueOf(loginUserId);
		Cursor cursor = null;
		try{
			cursor = dbHelper.query(sql, msgId);
			if (cursor != null) {
				if(cursor.moveToFirst()){
					contactID = cursor.getLong(cursor.getColumnIndex("Contact_Id"));
				}
			}
		}catch(Exception ex){
			ex.fillInStackTrace();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contactID;
	}
	
	/**
	 * Returns null when there is no contact row, unlike getMarkNameFromContact, which returns an
	 * empty string.
	 */
	public String getMarkName(long friendId,long loginUserId) {
		String sql = "SELECT Mark_Name FROM Contact"
				+ " WHERE Friend_Id = ?"
				+ " AND User_Id = ?";
		
        String markName = null;
        Cursor cursor = null;
        try {
        	cursor = dbHelper.query(sql, friendId+"", loginUserId+"");
        	if (cursor != null && cursor.moveToFirst()) {
        		markName = cursor.getString(cursor.getColumnIndex("Mark_Name"));
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        return markName;
	}
}
