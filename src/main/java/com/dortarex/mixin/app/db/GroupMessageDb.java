/*
 * Stores and reads group chat messages in the GroupMessage table and the per-conversation rows of
 * Chat_List, with a few reads from Contact and FriendGroups. Writes go straight through the
 * writable SQLiteDatabase cached in db, while most reads go through dbHelper.query. Every list and
 * detail query turns its rows into MessageBean or Chat objects through the shared cursor2Message
 * and cursor2Chat mappers. Delete methods first load the affected messages so
 * deleteLocalFileForList can remove their attached files on a background pool, and then delete the
 * rows. Many writers reopen db through dbHelper when it is null or closed, so the cached handle
 * can be replaced mid-lifetime.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.beanview.ChatList;
import com.dortarex.mixin.app.beanview.MessageBeanList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance also creates its own BusinessDb and PersonalDb; in this class they are used only
 * by getNewChat, when a Chat must be built for a friend that has no Chat_List row yet.
 */
public class GroupMessageDb {

    private final String TAG = GroupMessageDb.class.getSimpleName();
    /**
     * 数据库引用
     */
    private SQLiteDatabase db = null;
    /**
     * 数据库操作类
     */
    private DBHelper dbHelper;
    /***
     * 操作数据库操作
     */

    private BusinessDb businessDb = null;

    private PersonalDb personalDb = null;

    /**
     * 初始化
     *
     * @param context
     */
    public GroupMessageDb(Context context) {
        // The writable database is fetched once and cached in db; later writers that check
        // db.isOpen() replace this handle if it was closed elsewhere, and readers using
        // dbHelper.query do not depend on it.
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
        businessDb = new BusinessDb(context);
        personalDb = new PersonalDb(context);
    }

    /**
     * The four transaction helpers only delegate to the cached db, so a caller that groups several
     * saveMessage calls must pair beginTransaction with endTransaction in a finally block;
     * setTransactionSuccessful decides whether endTransaction commits or rolls back.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /**
     * 缓存消息，存在则更新，不存在则插入
     *
     * @param type 为发送消息时保存发送内容
     * @return 是否新插入
     */
    public boolean saveMessage(MessageBean bean, int type) {
        // Works as an upsert: the row is matched on Message_Id plus User_Id, and only when that
        // update changes no row is a new row inserted. The return value reports which branch ran,
        // not whether the insert itself succeeded, and a null bean returns false with nothing
        // written.
        boolean hasInsert = false;
        if (null == bean) {
            return hasInsert;
        }
        ContentValues values = new ContentValues();
        // Message_Id is always put, even when the bean's client id is null, because it is the key
        // the update below matches on.
        values.put("Message_Id",
                bean.getClientMsgId());
        String chatId = bean.getChatId();
        // Optional text and id columns are put only when non-empty or positive, so on the update
        // path a bean with, say, userId 0 or an empty chatId leaves the stored User_Id or Chat_Id
        // untouched instead of clearing it.
        if (!TextUtils.isEmpty(chatId)) {
            values.put("Chat_Id",
                    chatId);
        }
        //用户ID
        long userId = bean.getUserId();
        if (userId > 0) {
            values.put("User_Id",
                    userId);
        }
        //好友ID
        long friendId = bean.getFriendId();
        if (friendId > 0) {
            values.put("Friend_Id",
                    friendId);
        }
        //发送ID
        long fromId = bean.getFromId();
        if (fromId > 0) {
            values.put("From_Id",
                    fromId);
        }
        String messageType = bean.getMessageType();
        if (!TextUtils.isEmpty(messageType)) {
            values.put("Message_Type",
                    messageType);
        }
        String content = bean.getContent();
        // For SEND_MESSAGE saves the content column stores getSendContent instead of getContent;
        // the empty check below then applies to whichever was chosen.
        if (type == EnumType.SaveType.SEND_MESSAGE.value) {//发送消息
            content = bean.getSendContent();
        }
        if (!TextUtils.isEmpty(content)) {
            values.put("content",
                    content);
        }
        String random_Key = bean.getRandomKey();
        if (!TextUtils.isEmpty(random_Key)) {
            values.put("Random_Key",
                    random_Key);
        }
        long time_length = bean.getTimeLength();
        if (time_length > 0) {
            values.put("Time_Length",
                    time_length);
        }
        long image_width = bean.getImageWidth();
        if (image_width > 0) {
            values.put("Image_Width",
                    image_width);
        }
        long image_height = bean.getImageHeight();
        if (image_height > 0) {
            values.put("Image_Height",
                    image_height);
        }
        String send_Status = bean.getSendStatus();
        if (!TextUtils.isEmpty(send_Status)) {
            values.put("Send_Status",
                    send_Status);
        }
        // Both live-time columns are reset to -1 on every save, including updates of an existing
        // row; cursor2Message remaps only -2 and 0, so this -1 is read back unchanged.
        values.put("Live_Time", -1);
        values.put("Send_Live_Time", -1);
        // From here on columns are put unconditionally, so a zero or null in the bean overwrites
        // what the row held before, unlike the guarded fields above.
        values.put("Update_Time", bean.getUpdateTime());
        values.put("Encryption_Type", bean.getEncryptionType());
        values.put("Read_Status", bean.getReadStatus());
        values.put("Is_Active", bean.getIsActive());
        int fileType = bean.getFileType();
        // FILE_TYPE is derived from getContent through ImageTypeIcon.getFileType whenever content
        // is non-null, even for SEND_MESSAGE saves where the stored content is the send content;
        // the bean's own fileType survives only when getContent is null.
        if (bean.getContent() != null) {
            fileType = ImageTypeIcon.getFileType(bean.getContent());
        }
        values.put("FILE_TYPE", fileType);
        values.put("FILE_NAME", bean.getFileName());
        values.put("FILE_SIZE", bean.getFileSize());
        values.put("groupMark", bean.getGroupMark());
        values.put("groupID", bean.getGroupID());
        values.put("groupName", bean.getGroupName());
        values.put("groupAvatar", bean.getGroupAvatar());
        values.put("From_NICK", bean.getFriendNickName());
        values.put("From_Nicheng", bean.getFriendNiCheng());
        values.put("From_Mark", bean.getFriendMark());
        values.put("From_Avatar", bean.getFriendAvatar());
        // 如果存在则更新，不存在则插入
        int update = db.update(
                "GroupMessage",
                values,
                "Message_Id = ? and User_Id = ? ",
                new String[]{String.valueOf(bean.getClientMsgId()), String.valueOf(userId)});
        if (update <= 0) {
            db.insert("GroupMessage",
                    null, values);
            hasInsert = true;
        }
        // After the upsert, and only when both ids are positive, the sender's current group mark,
        // avatar and nickname are copied onto every stored row from the same sender, so older
        // messages from that sender show the newest values; the row just written is among them.
        if (userId > 0 && fromId > 0) {
            updateMySendMsgMark(userId, bean.getGroupID(), bean.getGroupMark(), fromId);
            updateMyFriendMemberMsgHeadPath(userId, fromId, bean.getFriendAvatar());
            updateFriendNicheng(userId, bean.getGroupID(), bean.getFriendNiCheng(), fromId);
        }
        return hasInsert;
    }

    /**
     * 根据chatId得到聊天详情
     *
     * @param USER_ID
     * @param chatId
     * @param maxTime
     * @param minTime
     * @param pageSize
     * @param have     为true时不返回自己发送的消息
     * @return
     */
    public MessageBeanList getChartDetailsListByChartId(long USER_ID, long friendId, String chatId,
                                                        Long minTime, Long maxTime,
                                                        int pageSize, boolean have) {
        // Builds one of four paged queries from the time bounds; chatId is bound as a parameter,
        // while the user id and the times are appended as numbers, and only Is_Active ACTIVE rows
        // of this user are considered.
        MessageBeanList list = new MessageBeanList();
        StringBuffer sb = new StringBuffer();
        sb.append("select  *  from GroupMessage    where  Chat_Id = ? and  Is_Active = "
                + EnumType.IsActive.ACTIVE.value + "  and  User_Id = " + USER_ID);
        // Only minTime given loads an older page: for minTime 1000 and pageSize 20 it returns up
        // to 20 rows with Update_Time below 1000, newest first.
        if (minTime != null && maxTime == null) {
            sb.append(" and  Update_Time < "
                    + minTime);
            sb.append(" order by Update_Time desc "
            );
            sb.append("limit 0,"
                    + pageSize);
        } else if (minTime == null
                && maxTime != null) {
            // Only maxTime given loads everything newer than maxTime, newest first, with no row
            // limit.
            sb.append(" and  Update_Time > "
                    + maxTime);
            sb.append(" order by  Update_Time desc "
            );
        } else if (minTime != null && maxTime != null) {
            // Both bounds give an inclusive range, still newest first and cut to pageSize rows.
            sb.append(" and Update_Time >= "
                    + minTime);
            sb.append(" and Update_Time <= "
                    + maxTime);
            sb.append(" order by Update_Time desc ");
            sb.append("limit 0,"
                    + pageSize);
        } else {
            // Neither bound returns the newest pageSize rows of the chat.
            sb.append(" order by  Update_Time desc "
            );
            sb.append("limit 0,"
                    + pageSize);
        }
        String sql = sb.toString();
        int notReadCount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{chatId});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    // Unread rows are counted before the have filter below, so messages skipped
                    // for being the user's own still add to the not-read total.
                    if (bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.value) {
                        notReadCount = notReadCount + 1;
                    }
                    // A message is marked as incoming exactly when its sender differs from
                    // USER_ID.
                    if (bean.getFromId() == USER_ID) {
                        bean.setComing(false);
                    } else {
                        bean.setComing(true);
                    }

                    bean.setShowData(false);
                    //如果是进来的，不显示关于自己的消息
                    if (have && bean.getFromId() == USER_ID) {
                        continue;
                    } else {
                        list.getGroupBeans().add(bean);
                    }
                }
            }
            // The not-read total is set only when the loop finishes; if the query throws, the
            // exception is logged and the list comes back with the beans added so far and no total
            // set.
            list.setCurrentNotRead(notReadCount);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 返回最后一条未读消息之后的消息条数
     *
     * @param userId
     * @return
     */
    public int getCountSinceLastUnreadMsg(long userId) {

        // Counts this user's messages newer than the newest unread one, where unread is
        // Read_Status 0; for an unread maximum of 500 and rows at 600 and 700 the result is 2.
        // With no unread rows the subquery yields NULL, the comparison matches nothing and the
        // count is 0.
        int count = 0;

        String sql = "SELECT COUNT(*) AS COUNT FROM GroupMessage WHERE User_Id = " + userId
                + " AND Update_Time >  ( SELECT MAX(Update_Time) FROM GroupMessage WHERE User_Id = " + userId
                + " AND Read_Status = 0 )";

        // Runs on the cached db directly rather than through dbHelper.query, and reads the value
        // through the COUNT alias given in the SQL.
        Cursor cursor = db.rawQuery(sql, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("COUNT"));
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Computes paging figures for a chat's active messages of one user, optionally limited to an
     * inclusive time range when both bounds are given, and returns them in a Bundle under pages,
     * lastPageMsgNum and count.
     */
    public Bundle getLocalChatRecordPage(long USER_ID, String chatId,
                                         Long minTime, Long maxTime, int pageSize) {
        StringBuffer sb = new StringBuffer();
        Bundle b = new Bundle();
        sb.append("SELECT * FROM GroupMessage WHERE Chat_Id = ? and Is_Active = "
                + EnumType.IsActive.ACTIVE.value + "  and User_Id = " + USER_ID);
        if (minTime != null && maxTime != null) {
            sb.append(" and Update_Time >= " + minTime);
            sb.append(" and Update_Time <= " + maxTime);
        }
        String sql = sb.toString();
        Cursor cursor = null;
        int count = 0;
        int pages = 0;
        int lastPageMsgNum = 0;
        try {
            cursor = dbHelper.query(sql, new String[]{chatId});
            if (null != cursor) {
                // The count comes from cursor.getCount over the full result, and stays 0 when the
                // query fails, since the exception is logged and swallowed.
                count = cursor.getCount();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // For count 45 and pageSize 20 the remainder is 5, so pages is 3 and lastPageMsgNum 5; for
        // count 40 the remainder is 0, pages is 2 and lastPageMsgNum is reported as a full page of
        // 20. pageSize must be positive, because a zero divisor throws ArithmeticException here.
        lastPageMsgNum = count % pageSize;
        if (lastPageMsgNum == 0) {
            pages = count / pageSize;
        } else {
            pages = count / pageSize + 1;
        }
        b.putInt("pages", pages);
        // A zero remainder, which also covers count 0, is reported as pageSize rather than 0.
        b.putInt("lastPageMsgNum", lastPageMsgNum == 0 ? pageSize : lastPageMsgNum);
        b.putInt("count", count);
        return b;
    }

    /**
     * 根据条件得到本地聊天记录
     *
     * @param USER_ID
     * @param opFlag 为1或2时按更新时间升序，否则降序
     * @return
     */
    public MessageBeanList getLocalChatRecord(long USER_ID, long friendId, String chatId,
                                              Long minTime, Long maxTime, int pageSize, int opFlag) {

        // Returns a page of the chat's active messages for one user with the unread total set on
        // the list; unlike getChartDetailsListByChartId, the user's own messages are never
        // filtered out.
        MessageBeanList list = new MessageBeanList();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * from GroupMessage  where Chat_Id = ? and Is_Active = "
                + EnumType.IsActive.ACTIVE.value + "  and User_Id = " + USER_ID);
        // The time range and the ordering are applied only when both bounds are non-null and not
        // negative; otherwise the query has no order by, so the page holds whichever pageSize rows
        // SQLite yields first.
        if (minTime != null && minTime >= 0
                && maxTime != null && maxTime >= 0) {

            sb.append(" and Update_Time >= " + minTime);
            sb.append(" and Update_Time <= " + maxTime);
            // FLAG_NEXT_PAGE and FLAG_FIRST_PAGE read the range oldest first; every other opFlag
            // reads it newest first.
            if ((opFlag == UIConfig.FLAG_NEXT_PAGE) || (opFlag == UIConfig.FLAG_FIRST_PAGE)) {
                sb.append(" order by Update_Time asc ");
            } else {
                sb.append(" order by Update_Time desc ");
            }
        }
        // The limit is appended in every case, so the result never exceeds pageSize rows.
        sb.append(" limit 0," + pageSize);
        String sql = sb.toString();
        int notReadCount = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{chatId});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    if (bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.value) {
                        notReadCount = notReadCount + 1;
                    }
                    if (bean.getFromId() == USER_ID) {
                        bean.setComing(false);
                    } else {
                        bean.setComing(true);
                    }
                    bean.setShowData(false);
                    list.getGroupBeans().add(bean);
                }
            }
            list.setCurrentNotRead(notReadCount);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Rewrites groupMark on every row of this user in the given group sent by FromeId; saveMessage
     * calls it so all earlier messages from a sender pick up the newest mark.
     */
    public void updateMySendMsgMark(long userId, long groupID, String newMark, long FromeId) {
        ContentValues values = new ContentValues();
        values.put("groupMark", newMark);
        //where语句
        String strWhere = "User_Id = ? and groupID = ? and From_Id = ?";
        db.update("GroupMessage", values, strWhere, new String[]{String.valueOf(userId), String.valueOf(groupID), String.valueOf(FromeId)});
    }

    /**
     * Same pattern for From_Nicheng within one group; a null FriendNiCheng writes NULL into every
     * matched row.
     */
    public void updateFriendNicheng(long userId, long groupID, String FriendNiCheng, long FromeId) {
        ContentValues values = new ContentValues();
        values.put("From_Nicheng", FriendNiCheng);
        //where语句
        String strWhere = "User_Id = ? and groupID = ? and From_Id = ?";
        db.update("GroupMessage", values, strWhere, new String[]{String.valueOf(userId), String.valueOf(groupID), String.valueOf(FromeId)});

    }

    /**
     * Unlike updateFriendNicheng there is no group filter, so the nickname changes on this
     * sender's rows in every group of the user.
     */
    public void updateMyNicheng(long userId, String niCheng, long FromeId) {
        ContentValues values = new ContentValues();
        values.put("From_Nicheng", niCheng);

        //where语句
        String strWhere = "User_Id = ? and From_Id = ?";
        db.update("GroupMessage", values, strWhere, new String[]{String.valueOf(userId), String.valueOf(FromeId)});

    }

    public int updateMyFriendMemberMsgHeadPath(long userID, long fromID, String headPath) {
        // Returns -1 when any input is missing or the update throws, otherwise the number of rows
        // changed.
        int update = -1;
        if (userID > 0 && fromID > 0 && !TextUtils.isEmpty(headPath)) {
            try {
                ContentValues values = new ContentValues();
                values.put("From_Avatar", headPath);
                // The != test skips rows that already hold this avatar path; in SQL a NULL
                // From_Avatar does not satisfy != either, so such rows are left as they are.
                String strWhere = "User_Id = ? and From_Id = ? and From_Avatar != ?";
                update = db.update("GroupMessage",
                        values, strWhere, new String[]{String.valueOf(userID),
                                String.valueOf(fromID), headPath});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return update;
    }

    public void updateMySendMsgPhoto(long userId, long groupID, String AvatarPath) {
        ContentValues values = new ContentValues();
        values.put("groupAvatar", AvatarPath);
        // User_Id = From_Id limits the change to messages the user sent; both ids are appended as
        // numbers and no selection arguments are passed.
        String strWhere = "User_Id = " + userId + "  and groupID = " + groupID + " and User_Id = From_Id ";
        db.update("GroupMessage", values, strWhere, null);

    }


    /**
     * 根据当前消息id获取当前消息在聊天记录中显示的位置
     *
     * @param userId
     * @param chatId
     * @param updateTime
     * @return
     */
    public int getMessageCountByChatIdAndUPdateTIme(long userId, String chatId, long updateTime) {
        // Counts the chat's rows at or after updateTime, which is the message's position counted
        // from the newest end; inactive rows are included, unlike the page queries.
        String sql = "select count(*) from GroupMessage where Chat_Id = ? and User_Id = ? and Update_Time >= ?";
        // PAGE_SIZE is returned when the query fails or yields no row, so callers still get a
        // usable page size.
        int count = UIConfig.PAGE_SIZE;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{chatId, String.valueOf(userId),
                    String.valueOf(updateTime)});
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }


    /**
     * 查询USER_ID 对应用户的 chatList
     *
     * @param USER_ID
     * @param loginState 用户模式
     * @return
     */
    public List<Chat> getChatListByIdentity(long USER_ID, int loginState) {
        String friendIds = "";
        // The FriendGroups id list is read only for the DISGUISE_PASSWORD state and is spliced
        // into the query below.
        if (loginState == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
            friendIds = getFriendIds(USER_ID, loginState);
        }
        StringBuffer sb = new StringBuffer();
        // Joins each chat to its last message and that message's FriendGroups row, keeping only
        // Group_Flag 2. Because M.Chat_Id = C.Chat_Id sits in the where clause, chats without a
        // matching last message are dropped despite the left join; F.LocalAvatar and F.groupName
        // reach the Chat as head path and mark name through cursor2Chat.
        sb.append("select C.* , M.User_Id,M.Message_Id,M.From_Id,M.Friend_Id,M.From_NICK,M.From_Nicheng,M.From_Mark,F.LocalAvatar,F.groupName "
                + " from Chat_List C  left join GroupMessage M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) "
                + " left join FriendGroups F on (F.groupID = M.groupID and F.User_Id = M.User_Id) "
                + " where C.User_Id = " + USER_ID + " and C.Group_Flag = 2 and M.Chat_Id = C.Chat_Id ");
        if (loginState == EnumType.PasswordType.DISGUISE_PASSWORD.value) {//如果是伪密码
            // The same group id list is tested against both C.From_Id and C.Friend_Id, so a chat
            // is kept when either side is one of the DISGUISE_PASSWORD groups.
            sb.append(" and ( C.From_Id in ( ");
            sb.append(friendIds);
            sb.append(" ) or ");
            sb.append("C.Friend_Id in ( ");
            sb.append(friendIds);
            sb.append(" ) )");
        }
        sb.append(" order by M.Update_Time desc");
        List<Chat> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sb.toString());
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    Chat chat = cursor2Chat(cursor);
                    // Here a chat is incoming when USER_ID is not its From_Id.
                    if (USER_ID == chat.getFromId()) {
                        chat.setComing(false);
                    } else {
                        chat.setComing(true);
                    }
                    list.add(chat);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取好友的存活时间
     *
     * @param USER_ID
     * @param friendId
     * @return
     */
    public long getLiveTime(long USER_ID, long friendId) {
        // Reads the contact's Live_Time with the storage convention set by updateMessageLiveTime:
        // stored 0 means the default and becomes AppConfig.MESSAGE_LIVE_TIME, stored -2 stands for
        // 0, and any other value is returned as it is. With no contact row the default is
        // returned.
        String sql = "select Live_Time from Contact where User_Id = ? and Friend_Id = ?";
        Cursor cursor = null;
        long liveTime = AppConfig.MESSAGE_LIVE_TIME;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(USER_ID),
                    String.valueOf(friendId)});
            if (null != cursor && cursor.moveToFirst()) {
                liveTime = cursor.getLong(cursor
                        .getColumnIndex("Live_Time"));
                if (liveTime == 0L) {
                    liveTime = AppConfig.MESSAGE_LIVE_TIME;
                } else if (liveTime == -2L) {
                    liveTime = 0l;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return liveTime;
    }

    /**
     * 查询USER_ID伪密码好友对应的 chatList
     */
    private ChatList getDisPasswordChatList(long USER_ID, int loginState) {
        // Lists every chat of the user whose From_Id or Friend_Id is in the FriendGroups id list
        // for loginState, joined to sender and friend profiles in User_Info and to the last
        // message for Update_Time and Send_Status, newest first.
        String friendIds = getFriendIds(USER_ID, loginState);
        StringBuffer sb = new StringBuffer();
        sb.append("select C.* , F.Nick_Name as Nick_Name,F.Avatar as Avatar,F.Ni_Cheng AS Ni_Cheng,"
                + " T.Nick_Name as Friend_Nick_Name,T.Avatar as Friend_Avatar,T.Ni_Cheng as Friend_Ni_Cheng,"
                + "  M.Update_Time as Update_Time,M.Send_Status  from Chat_List C "
                + " left join User_Info F on C.From_Id = F.User_Id "
                + " left join User_Info T on C.Friend_Id = T.User_Id "
                + " left join GroupMessage M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) "
                + " where C.User_Id = ");
        sb.append(USER_ID + " ");
        sb.append("and ( C.From_Id in ( ");
        sb.append(friendIds);
        sb.append(" ) or ");
        sb.append("C.Friend_Id in ( ");
        sb.append(friendIds);
        sb.append(" ) )");
        sb.append(" order by M.Update_Time desc");
        ChatList list = new ChatList();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sb.toString());
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    Chat chat = cursor2Chat(cursor);
                    // Here a chat is incoming when USER_ID is its From_Id, the reverse of
                    // getChatListByIdentity.
                    if (USER_ID == chat.getFromId()) {
                        chat.setComing(true);
                    } else {
                        chat.setComing(false);
                    }
                    list.getChats().add(chat);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 得到伪密码下的群组id
     *
     * @param USER_ID
     * @param loginState
     * @return
     */
    private String getFriendIds(long USER_ID, int loginState) {
        // Collects FriendGroups groupID values for the user and identity into a comma list for SQL
        // in clauses: ids 11 and 12 become "11,12," and the trailing comma is cut to "11,12". No
        // rows give an empty string.
        String temp = "select groupID from FriendGroups where User_Id = ? and Identity = ?";
        StringBuffer friendIds = new StringBuffer();

        Cursor cursor = null;
        try {
            cursor = dbHelper.query(temp, new String[]{String.valueOf(USER_ID),
                    String.valueOf(loginState)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    long friendId = cursor.getLong(cursor
                            .getColumnIndex("groupID"));
                    friendIds.append(friendId);
                    friendIds.append(",");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String str = friendIds.toString();
        String ids = "";
        if (!TextUtils.isEmpty(str)) {
            ids = str.substring(0, str.length() - 1);
        }
        return ids;
    }

    /**
     * Same join as getDisPasswordChatList but with no identity filter, so every Chat_List row of
     * the user is listed, newest last message first; a failure is printed and the chats read so
     * far are returned.
     */
    private ChatList getBasePasswordChatList(long USER_ID, int loginState) {
        // 查询USER_ID 对应用户的 chatList
        String sql = "select C.* , F.Nick_Name as Nick_Name,F.Avatar as Avatar,F.Ni_Cheng as Ni_Cheng,"
                + "  T.Nick_Name as Friend_Nick_Name,T.Avatar as Friend_Avatar,T.Ni_Cheng as Friend_Ni_Cheng,"
                + "  M.Update_Time as Update_Time,M.Send_Status  from Chat_List C "
                + " left join User_Info F on C.From_Id = F.User_Id "
                + " left join User_Info T on C.Friend_Id = T.User_Id "
                + " left join GroupMessage M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) "
                + " where C.User_Id = " + USER_ID
                + " order by M.Update_Time desc";
        ChatList list = new ChatList();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Chat chat = cursor2Chat(cursor);
                    if (USER_ID == chat.getFromId()) {
                        chat.setComing(true);
                    } else {
                        chat.setComing(false);
                    }
                    list.getChats().add(chat);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    /**
     * 得到Chat
     */
    public Chat getChatDetails(long USER_ID, long friendId, int groupflag) {
        // The chat id is built as user id, underscore, friend id, so user 7 and friend 42 give
        // "7_42"; a found row is mapped, otherwise a new Chat is made through getNewChat.
        String chatId = USER_ID + "_" + friendId;
        Chat chat = null;
        String sql = "select C.* , M.* from Chat_List C "
                + " left join GroupMessage M on (C.Last_Message_Id = M.Message_Id and C.User_Id = M.User_Id) "
                + " where C.User_Id = ? and C.Chat_Id = ?";
        Cursor cursor = null;
        String[] selectionArgs = new String[]{String.valueOf(USER_ID),
                chatId};
        try {
            cursor = dbHelper.query(sql, selectionArgs);
            if (null != cursor && cursor.moveToFirst()) {
                chat = cursor2Chat(cursor);
                // Incoming here means USER_ID is the chat's From_Id.
                if (USER_ID == chat.getFromId()) {
                    chat.setComing(true);
                } else {
                    chat.setComing(false);
                }
            } else {
                chat = getNewChat(chatId, USER_ID, friendId, groupflag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The fallback in finally also covers an exception during the lookup and a mapped row
            // without a chat id, so the method never returns null from this path.
            if (chat == null || TextUtils.isEmpty(chat.getChatId())) {
                chat = getNewChat(chatId, USER_ID, friendId, groupflag);
            }
        }
        return chat;
    }

    /**
     * 得到所有的消息
     */
    public List<MessageBean> getMessageList(long USER_ID) {
        // Returns every stored message of the user regardless of chat, active state or read state,
        // in no set order.
        String sql = "select M.* from GroupMessage M where M.User_Id = ?";
        List<MessageBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String
                    .valueOf(USER_ID)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    list.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 根据存活状态得到messageid
     */
    public List<String> getLocalMessageIds(int isActive) {
        // Filters only on Is_Active, so ids of every user's messages with that state are returned.
        String sql = "select Message_Id from GroupMessage where Is_Active = ? ";
        List<String> lists = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String
                    .valueOf(isActive)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor
                            .getColumnIndex("Message_Id"));
                    lists.add(id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lists;
    }

    /**
     * 根据好友ID 去查找存活时间和朋友的公钥
     *
     * @param USER_ID
     * @param friendId
     * @return
     */
    public Map<String, String> getFriendLiveTimeAndPubKey(long USER_ID,
                                                          long friendId) {
        // Returns an empty map when the contact row is missing; otherwise liveTime as text, with
        // -2 mapped to 0 and 0 mapped to the default as in getLiveTime, and pubKey as stored.
        String sql = "select C.Live_Time,C.Public_Key from Contact C  where C.User_Id = ? and C.Friend_Id = ? ";
        Map<String, String> map = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(
                    sql,
                    new String[]{String.valueOf(USER_ID),
                            String.valueOf(friendId)});
            if (null != cursor && cursor.moveToFirst()) {
                long liveTime = cursor.getLong(cursor
                        .getColumnIndex("Live_Time"));
                if (liveTime == -2L) {//不销毁
                    liveTime = 0l;
                } else if (liveTime == 0L) {//默认
                    liveTime = AppConfig.MESSAGE_LIVE_TIME;
                }
                map.put("liveTime", String.valueOf(liveTime));
                String pubKey = cursor.getString(cursor
                        .getColumnIndex("Public_Key"));
                map.put("pubKey", pubKey);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * 新创建一个Chat
     *
     * @param userId
     * @param friendId
     * @return
     */
    private Chat getNewChat(String chatId, long userId, long friendId, int groupFlag) {
        // Builds the Chat from the contact's names, avatars and public key plus the user's base
        // password mark, with userId as both user and sender.
        Contact friend = businessDb.getContactDetails(userId, friendId);
        String baseMark = personalDb.getLoginBasePassword(userId);
        Chat chat = new Chat(chatId, userId, userId, friendId,
                friend.getNickName(), friend.getMarkName(),
                friend.getAvatar(), friend.getFriendNickName(),
                friend.getFriendNiCheng(), friend.getFriendMarkNmae(),
                friend.getFriendAvatar(), friend.getFriendPublicKey(), baseMark, groupFlag);
        // The new Chat is written to Chat_List only if the constructed object already carries a
        // last message id; otherwise it lives only in memory.
        if (chat.getLastMessageId() != null) {
            updateChartList(chat);
        }
        return chat;
    }

    /**
     * 某个聊天对应的未读数
     */
    public int getMessageNotReadCountByChartId(Long userId, String chartId) {

        // Reads the Not_Read_Count stored on the Chat_List row rather than counting messages, and
        // returns 0 when the chat has no row.
        String sql = "select Not_Read_Count from Chat_List  where User_Id = ? and Chat_Id = ?";
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId),
                    chartId});
            if (null != cursor && cursor.moveToFirst()) {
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
     * 得到所有好友的提示数
     */
    public int getMessageAllNotReadCount(long USER_ID, int loginState) {
        StringBuffer sb = new StringBuffer();
        // Sums Not_Read_Count over the user's chats; in DISGUISE_PASSWORD state only chats whose
        // From_Id or Friend_Id is in that FriendGroups id list take part.
        sb.append("select sum(C.Not_Read_Count) as Totle_Count from Chat_List C ");
        sb.append(" where C.User_Id = " + USER_ID);
        if (loginState == EnumType.PasswordType.DISGUISE_PASSWORD.value) { // 伪密码
            String friendIds = getFriendIds(USER_ID, loginState);
            sb.append(" and ( C.From_Id in ( ");
            sb.append(friendIds);
            sb.append(" ) or ");
            sb.append("C.Friend_Id in ( ");
            sb.append(friendIds);
            sb.append(" ) )");
        }
        String sql = sb.toString();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql);
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public int getMessageNotReadCountByChatId(long userId, String chatID, int notReadCount) {
        // Passes -1 so the count is not limited by update time.
        return getMessageNotReadCountByChatId(userId, chatID, notReadCount, -1);
    }

    /**
     * 根据chatID 和 居中的消息 判断显示多少未读
     *
     * @param userId
     * @param chatID
     * @param notReadCount 从未读数中减去的条数
     * @param minTime   为-1时不限制更新时间
     * @return
     */
    public int getMessageNotReadCountByChatId(long userId, String chatID, int notReadCount, long minTime) {
        // Counts unread messages of one chat and user, then subtracts notReadCount from the count.
        String sql = "select count(*) as NotReadCount,Update_Time from GroupMessage"
                + " where User_Id = ? and Chat_Id = ? and Read_Status = ? ";
        // With minTime -1 there is no time bound; any other value keeps only messages strictly
        // older than minTime.
        if (minTime != -1) {
            sql = sql + " and Update_Time < " + minTime;
        }
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), chatID, String.valueOf(EnumType.ReadStatus.NOT_READ.value)});

            while (cursor != null && cursor.moveToNext()) {
                cursor.getColumnIndex("Update_Time");
            }
            if (null != cursor && cursor.moveToFirst()) {
                // The subtraction is not clamped: 3 unread messages with notReadCount 5 return -2.
                count = cursor.getInt(0) - notReadCount;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 清空某个chat对应的得提示数
     */
    public void clearMessageNotReadCountByChatId(long userId, String chatId) {
        // Marks every message of the chat as HAS_READ_SUCCESS, the user's own included;
        // Chat_List.Not_Read_Count is left alone, which clearNotReadCount handles.
        String sql = "UPDATE GroupMessage SET Read_Status = ? WHERE User_Id = ? and Chat_Id = ? ";
        db.execSQL(sql,
                new String[]{String.valueOf(EnumType.ReadStatus.HAS_READ_SUCCESS.value),
                        String.valueOf(userId), chatId});
    }

    public int getMessageNotReadCountByChatId(long userId, String chatId) {
        // Counts the chat's NOT_READ messages directly, with no subtraction and no time bound.
        String sql = "SELECT COUNT(*) FROM GroupMessage WHERE User_Id = ? AND Chat_Id = ? AND Read_Status = ?";
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = dbHelper.query(sql, new String[]{userId + "", chatId, EnumType.ReadStatus.NOT_READ.value + ""});
            if (cursor != null && cursor.moveToFirst()) {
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
     * 返回Chat_Id 的 MessageBean List
     *
     * @param chartId
     * @return
     */
    public List<MessageBean> getMessageDetailsByMessageId(String chartId) {
        // Selects by Chat_Id only, so rows of every user sharing that chat id are returned;
        // deleteGroupMessageByChatId relies on this to find the files to remove.
        List<MessageBean> list = new ArrayList<MessageBean>();
        String sql = "select * from GroupMessage where  Chat_Id = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{chartId});

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    list.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public Chat getChatDetailsByChatId(String chatId) {
        // Starts from an empty Chat, so a missing row yields that empty object rather than null;
        // the lookup ignores the user.
        Chat chat = new Chat();
        String sql = "select * from Chat_List where  Chat_Id = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{chatId});
            if (null != cursor && cursor.moveToFirst()) {
                chat = cursor2Chat(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chat;
    }


    /*获取消息的详情*/
    public MessageBean getMessageDetailsByMessageId(long userId, String messageId) {
        // Returns a fresh empty MessageBean when no row matches; deleteMessageByMsgId passes the
        // result on to deleteLocalFileForSingle either way.
        MessageBean bean = new MessageBean();
        String sql = "select * from GroupMessage where  User_Id = ? and Message_Id = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), messageId});
            if (null != cursor && cursor.moveToFirst()) {
                bean = cursor2Message(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bean;
    }

    /*获取群组的消息详情*/
    public List<MessageBean> getMessageDetailsByGroupId(long userId, long GroupId) {
        // Lists every stored message of one group for the user, in no set order.
        List<MessageBean> beanList = new ArrayList<>();
        String sql = "select * from GroupMessage where  User_Id = ? and groupID = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(GroupId)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    beanList.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return beanList;
    }

    /**
     * 根据发送状态获取消息
     */
    public List<MessageBean> getMessageDetailsBySendSatus(long userId, String sendSatus) {
        // Delegates with a null message type, so only user and send status filter the rows.
        return getMessageDetailsBySendSatus(userId, sendSatus, null);
    }

    public List<MessageBean> getMessageDetailsBySendSatus(long userId, String sendSatus,
                                                          String messageType) {
        List<MessageBean> list = new ArrayList<>();
        String sql = "select * from GroupMessage where  User_Id = ? and Send_Status = ? ";
        String[] args = new String[]{String.valueOf(userId), sendSatus};
        // The Message_Type filter and its argument are added together, keeping the placeholders
        // and the argument array the same length.
        if (messageType != null && !TextUtils.isEmpty(messageType)) {
            sql += " and Message_Type = ?";
            args = new String[]{String.valueOf(userId), sendSatus, messageType};
        }

        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, args);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    list.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 根据消息ID获取存活时间
     *
     * @param messageId
     * @return
     */
    public long getMessageLiveTimeByMessageId(String messageId) {
        // Returns 0 when no row has this id; otherwise stored 0 becomes the default live time and
        // -2 becomes 0, while the -1 that saveMessage writes comes back as -1.
        long liveTime = 0l;
        String sql = "select M.Live_Time from GroupMessage M where Message_Id = ?";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{messageId});
            if (null != cursor && cursor.moveToFirst()) {
                liveTime = cursor.getLong(cursor
                        .getColumnIndex("Live_Time"));
                if (liveTime == 0) {
                    liveTime = AppConfig.MESSAGE_LIVE_TIME;
                } else if (liveTime == -2) {
                    liveTime = 0l;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return liveTime;
    }

    /**
     * 根据好友id 得到备注名
     *
     * @param loginUesrId
     * @param channelId
     * @return
     */
    public String getMarkNameFromeContact(long loginUesrId, long channelId) {
        // Reads the contact's Mark_Name for this user; the literal text "null" is turned into an
        // empty string, and an empty string is returned when no contact row matches.
        String channelName = "";
        String sql = "select Mark_Name from Contact where User_Id = ? and Friend_Id = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(loginUesrId), String.valueOf(channelId)});
            if (null != cursor && cursor.moveToFirst()) {
                channelName = cursor.getString(cursor
                        .getColumnIndex("Mark_Name"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if ("null".equals(channelName)) {
            channelName = "";
        }
        return channelName;
    }

    /**
     * 根据好友id判断是否是伪密码好友
     *
     * @param loginUserId
     * @param friendId
     * @return true 是伪密码好友 false 不是伪密码好友
     */
    public boolean hasPermissionsById(long loginUserId, long friendId) {
        // True only when at least one Contact row for this pair carries the DISGUISE_PASSWORD
        // identity value; false when none does or the query yields no row.
        String sql = "select count(*) from Contact  where User_Id = ? and Friend_Id = ? and Identity = ?";
        Cursor cursor = null;
        boolean has = false;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(loginUserId),
                    String.valueOf(friendId),
                    String.valueOf(EnumType.PasswordType.DISGUISE_PASSWORD.value)});
            if (null != cursor && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    has = true;
                } else {
                    has = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;

    }

    /**
     * 更新聊天右边的显示
     */
    public void updateChartList(Chat chat) {
        // Upserts a Chat_List row keyed on Chat_Id alone, so a chat id shared by two users updates
        // whichever rows already hold it; when no row changes a new one is inserted, and a null
        // chat is ignored.
        if (chat != null) {
            ContentValues values = new ContentValues();
            // 针对要插入的数据

            values.put("Chat_Id", chat.getChatId());
            values.put("User_Id", chat.getUserId());
            values.put("From_Id", chat.getFromId());
            values.put("Friend_Id", chat.getFriendId());
            values.put("Not_Read_Count", chat.getNotReadCount());
            values.put("Last_Message_Id",
                    chat.getLastMessageId());
            values.put("Group_Flag", chat.getGroupFlag());
            values.put("Is_Push", chat.getIsPush());
            values.put("Update_Time", chat.getUpdateTime());
            int update = db.update("Chat_List", values,
                    "Chat_Id = ?",
                    new String[]{chat.getChatId()});
            if (update <= 0) {
                db.insert("Chat_List", null, values);
            }
        }
    }

    /**
     * 更新聊天的最后一条消息ID
     */
    public void updateChartLastMsgId(long userId, long friendId, String chartMessageId) {
        // Matches on user and friend rather than chat id, so every chat of the user with that
        // friend gets the new last message id; nothing is inserted when no row matches.
        ContentValues values = new ContentValues();
        values.put("Last_Message_Id", chartMessageId);
        db.update("Chat_List", values,
                " User_Id = ? and Friend_Id = ? ",
                new String[]{String.valueOf(userId), String.valueOf(friendId)});
    }

    /**
     * 修改某条消息的推送状态
     */
    public void updateMessagePublishStatus(String messageId, String status) {

        // Reopens the database when the cached handle is null or closed; the status is set on
        // every row with this Message_Id, whatever the user.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Send_Status",
                status);
        db.update("GroupMessage", values,
                "Message_Id = ?",
                new String[]{messageId});


    }

    public void updateMessagePublishStatus(String messageId, String status, long destruct_Time) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Send_Status",
                status);
        // Destroy_Time is written only for a positive destruct_Time, so 0 or a negative value
        // leaves any stored destroy time as it was.
        if (destruct_Time > 0) {
            values.put("Destroy_Time", destruct_Time);
        }
        db.update("GroupMessage", values,
                "Message_Id = ?",
                new String[]{messageId});
    }

    /**
     * 根据chatId删除聊天记录
     */
    public void deleteChartByChartId(String chartId) {

        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        // Removes Chat_List rows with this chat id for every user; the messages themselves stay.
        db.delete("Chat_List", "   Chat_Id = ?", new String[]{chartId});
    }

    /**
     * 删除某个聊天对应的所有消息
     */
    public void deleteGroupMessageByChatId(String chatId) {
        // Messages are loaded before the delete so their file paths are still known; the files are
        // removed on a background thread, while the rows are removed right away on this one.
        List<MessageBean> beanList = getMessageDetailsByMessageId(chatId);
        deleteLocalFileForList(beanList);
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete("GroupMessage", "  Chat_Id = ? ", new String[]{chatId});
    }

    /**
     * messageIds 为形如 ( 'id1','id2' ) 的列表
     */
    public List<MessageBean> getMessageListInIds(String messageIds) {
        // The caller passes a ready-made in clause such as ( 'id1','id2' ) and no arguments, so
        // the ids are spliced into the SQL as given.
        return getMessageListInIds(messageIds, null);
    }

    /**
     * Shared with deleteMessageByMessageIds, which passes a placeholder clause from inPlaceholders
     * together with its argument array.
     */
    private List<MessageBean> getMessageListInIds(String inClause, String[] args) {
        String sql = "select M.* from GroupMessage M where M.Message_Id in " + inClause;
        List<MessageBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, args);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    list.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 删除某条 MessageId 对应的消息
     */
    public void deleteMessageByMsgId(long userid, String messageId) {
        // Loads the single message first so its file can be removed, then deletes the row for this
        // user only.
        MessageBean bean = getMessageDetailsByMessageId(userid, messageId);
        deleteLocalFileForSingle(bean);
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete("GroupMessage", " User_Id = ? and Message_Id = ? ", new String[]{String.valueOf(userid), messageId});
    }

    /**
     * 删除不在群组列表中的群组的消息和会话
     *
     * @param userid
     * @param groupIDList
     */
    public void deleteAllGrouIDNotExist(long userid, String groupIDList, int groupFlag) {
        // groupIDList is a comma list of group ids spliced into a not in clause; each stored group
        // of the user outside that list loses its messages, their files and its Chat_List rows.
        List<MessageBean> beanList = new ArrayList<>();
        List<Long> GrouIDList = getAllNotContain(userid, groupIDList);
        String sql = "select * from GroupMessage where  User_Id = ? and groupID =?";
        for (long gropid : GrouIDList) {
            // equals between a boxed Long and an empty string is false, so every group id passes
            // this check.
            if (!"".equals(gropid)) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(userid), String.valueOf(gropid)});
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            MessageBean bean = cursor2Message(cursor);
                            beanList.add(bean);
                        }
                        cursor.close();
                    }
                } catch (Exception e) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Groups whose query found no rows, or whose query threw, are passed over, so
                // their Chat_List rows stay.
                if (beanList != null && beanList.size() > 0) {
                    deleteChatByGroup(beanList, userid, gropid, groupFlag);
                }
                beanList.clear();
            }
        }

    }

    /**
     * Returns the distinct group ids in the user's messages that are not in groupIDs, which must
     * already be valid SQL list text such as "3,5"; on an error the trace is printed and the ids
     * gathered so far are returned.
     */
    private List<Long> getAllNotContain(long useID, String groupIDs) {
        List<Long> groupIDList = new ArrayList<>();
        String sqlAll = "select distinct groupID from GroupMessage where User_Id=" + useID
                + " and groupID not in (" + groupIDs + ")";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlAll, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long ID = cursor.getLong(cursor.getColumnIndex("groupID"));
                    groupIDList.add(ID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupIDList;
    }

    /**
     * 删除某个群组的所有聊天 ，messageDetails
     */
    public void deleteChatByGroupId(long userId, long groupId, int groupFlag) {
        // Loads the group's messages so deleteChatByGroup can remove their files before the rows
        // go.
        List<MessageBean> beanList = getMessageDetailsByGroupId(userId, groupId);

        deleteChatByGroup(beanList, userId, groupId, groupFlag);
    }

    /**
     * Queues file deletion first, then removes the group's messages and the Chat_List rows whose
     * Friend_Id holds the group id with the given Group_Flag.
     */
    private void deleteChatByGroup(List<MessageBean> beanList, long userID, long groupId, int groupFlag) {
        deleteLocalFileForList(beanList);
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete("GroupMessage", " User_Id = ?  and groupID = ? ",
                new String[]{String.valueOf(userID), String.valueOf(groupId)});
        db.delete("Chat_List", " User_Id = ?  and Friend_Id = ? and Group_Flag=? ",
                new String[]{String.valueOf(userID), String.valueOf(groupId), String.valueOf(groupFlag)});
    }

    public int getMessageDetailMsgCount(MessageBean bean) {
        int cnt = 0;
        // Counts every row in the message's chat across all users; the loop ends on the one row
        // that count(*) returns.
        String sql = "select count(*) from GroupMessage where Chat_Id = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql,
                    new String[]{bean.getChatId()});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    cnt = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cnt;
    }

    /**
     * 删除多条消息。根据多个MessageID
     */
    public void deleteMessageByMessageIds(
            List<Object> messageIds) {

        // Each id is cast to String, so a non-String element throws ClassCastException before
        // anything is read or deleted.
        String[] args = new String[messageIds.size()];
        for (int i = 0; i < messageIds.size(); i++) {
            args[i] = (String) messageIds.get(i);
        }
        String inClause = inPlaceholders(args.length);

        // The same placeholder clause and argument array serve both the lookup and the delete, so
        // the files removed belong to exactly the rows deleted.
        List<MessageBean> deleteList = getMessageListInIds(inClause, args);
        deleteLocalFileForList(deleteList);
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete(
                "GroupMessage",
                "Message_Id in "
                        + inClause, args);
    }

    /**
     * Builds a parenthesised list of count placeholders for an in clause: 3 gives "( ?,?,? )" and
     * 1 gives "( ? )".
     */
    private static String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder("( ");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(" )");
        return sb.toString();
    }

    /**
     * 根据userID和chatID 得到所有的消息
     */
    public List<MessageBean> getMessageListWithChatID(long userid, String chatID) {
        // Lists the user's messages in one chat, used by deleteMessageByChatId to collect files
        // before deletion.
        String sql = "select M.* from GroupMessage M where M.User_Id=? and M.Chat_Id= ?";
        List<MessageBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userid), chatID});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    list.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 删除某个会话下的对话
     */
    public void deleteMessageByChatId(long userId, String chartId) {
        // Removes the files, then the user's messages and the user's Chat_List row for this chat;
        // other users' rows with the same chat id stay.
        List<MessageBean> deleteList = getMessageListWithChatID(userId, chartId);
        deleteLocalFileForList(deleteList);
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete("GroupMessage",
                "User_Id = ? and Chat_Id = ? ",
                new String[]{String.valueOf(userId), chartId});
        db.delete("Chat_List",
                "User_Id = ? and Chat_Id = ? ",
                new String[]{String.valueOf(userId), chartId});
    }

    /**
     * 根据userId 得到所有的消息
     */
    public List<MessageBean> getMessageListWithUserId(long userid) {
        // Lists every message of the user, used by deleteAllMessage to collect files before
        // deletion.
        String sql = "select M.* from GroupMessage M where M.User_Id=?";
        List<MessageBean> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userid)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    MessageBean bean = cursor2Message(cursor);
                    list.add(bean);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 删除所有消息
     */
    public void deleteAllMessage(long userId) {
        // Clears everything for one user: attached files in the background, then all their
        // messages and all their Chat_List rows.
        List<MessageBean> deleteList = getMessageListWithUserId(userId);
        deleteLocalFileForList(deleteList);
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.delete("GroupMessage", "User_Id = ?", new String[]{String.valueOf(userId)});
        db.delete("Chat_List", "User_Id = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * 根据messageID设置销毁时间
     */
    public void setDestroyTimeByMessageId(String messageId, long destroyTime) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // 针对要插入的数据
        values.put("Destroy_Time", destroyTime);
        // Destroy_Time is set only while it is still NULL, so the first call for a message wins
        // and later calls leave it unchanged.
        db.update("GroupMessage", values, "Message_Id = ? and Destroy_Time is null ",
                new String[]{messageId});
    }

    /**
     * 根据messageID更新发送状态
     */
    public void updateMessageStatus(String messageId, String status) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // 针对要插入的数据
        values.put("Send_Status", status);
        // Sets the status on every row with this Message_Id, whatever the user.
        db.update("GroupMessage", values, "Message_Id = ?", new String[]{messageId});
    }

    /**
     * 根据messageID更新 记录状态
     */
    public void updateMessageReadStatus(String messageId, int read_status) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // 针对要插入的数据
        values.put("Read_Status", read_status);
        // Sets the read status on every row with this Message_Id, whatever the user.
        db.update("GroupMessage", values, "Message_Id = ?", new String[]{messageId});
    }

    /**
     * 根据chatID更新非fromId发送的消息的读状态
     */
    public void updateMessageReadStatusByChatId(String chaID, int read_status, long fromId) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // 针对要插入的数据
        values.put("Read_Status", read_status);
        // Every message of the chat not sent by fromId gets the new status; messages from fromId
        // keep theirs, and the user is not filtered.
        db.update("GroupMessage", values, "Chat_Id = ? and From_Id != ?", new String[]{chaID, String.valueOf(fromId)});
    }

    /***
     * 根据messageID 更新 消息记录的状态和text内容
     */
    public void updateMessageStatusAndContent(MessageBean bean) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // 针对要插入的数据
        values.put("Send_Status", bean.getSendStatus());
        // SQLite column names are case-insensitive, so "Content" here writes the same column
        // saveMessage fills as "content"; rows are matched by client message id only.
        values.put("Content", bean.getContent());
        db.update("GroupMessage", values, "Message_Id = ?", new String[]{bean.getClientMsgId()});

    }

    /**
     * 清空某个聊天的未读消息数
     */
    public void clearNotReadCount(long userid, String chatID) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // Resets the stored Not_Read_Count of the user's chat to zero; the messages' own
        // Read_Status is handled by clearMessageNotReadCountByChatId.
        values.put("Not_Read_Count", 0);
        db.update("Chat_List", values, " User_Id = ? and Chat_Id = ?",
                new String[]{String.valueOf(userid), chatID});
    }

    /**
     * 根据chat的最后一条消息得到群组名
     *
     * @param chart
     * @return
     */
    public String getGroupName(long userid, Chat chart) {
        // Reads groupName from the row of the chat's last message for this user, returning an
        // empty string when that row does not exist.
        String markname = "";
        String sql = "select groupName from GroupMessage where Chat_Id = ? and User_Id = ?  and  Message_Id = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql,
                    new String[]{chart.getChatId(),
                            String.valueOf(userid),
                            String.valueOf(chart.getLastMessageId())});
            if (null != cursor && cursor.moveToFirst()) {
                int indx = cursor
                        .getColumnIndex("groupName");
                markname = cursor.getString(indx);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return markname;
    }

    /**
     * 更新当前用户所有消息的存活状态，并删除其会话列表
     *
     * @param loginUserID 当前用户id
     */
    public void updateMessageActive(long loginUserID, int active) {
        // Setting NOT_ACTIVE also marks the messages as read; whatever value is given, all of the
        // user's Chat_List rows are then deleted.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Is_Active", active);
        //设置为不存活的消息默认为已读状态
        if (active == EnumType.IsActive.NOT_ACTIVE.value) {
            values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        }
        db.update("GroupMessage", values, "User_Id = ? ", new String[]{String.valueOf(loginUserID)});
        db.delete("Chat_List", "User_Id = ?", new String[]{String.valueOf(loginUserID)});
    }

    /**
     * 根据messageId更新消息的存活状态
     *
     * @param messageId
     * @param active
     */
    public void updateMessageActive(String messageId, int active) {
        // Same NOT_ACTIVE read rule applied to one message id across all users; Chat_List is not
        // touched.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Is_Active", active);
        //设置为不存活的消息默认为已读状态
        if (active == EnumType.IsActive.NOT_ACTIVE.value) {
            values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        }
        db.update("GroupMessage", values, "Message_Id = ?", new String[]{messageId});
    }

    /**
     * 根据chatId更新消息的存活状态，并删除该会话
     *
     * @param loginUserId
     * @param chatId
     * @param active
     */
    public void updateMessageActive(long loginUserId, String chatId, int active) {
        // Applies the state to one chat of the user and then deletes that chat's Chat_List row,
        // for any active value.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Is_Active", active);
        //设置为不存活的消息默认为已读状态
        if (active == EnumType.IsActive.NOT_ACTIVE.value) {
            values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        }
        db.update("GroupMessage", values, "User_Id = ? and Chat_Id = ? ",
                new String[]{String.valueOf(loginUserId), chatId});
        db.delete("Chat_List", "User_Id = ? and Chat_Id = ? ", new String[]{String.valueOf(loginUserId), chatId});
    }

    /**
     * 根据messageID为key数组 更新 存活状态
     */
    public void updateMessageActive(List<Object> ids, int active) {

        // Each id is cast to String before use, and inPlaceholders gives one placeholder per id so
        // the arguments line up.
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            args[i] = (String) ids.get(i);
        }

        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Is_Active", active);
        //设置为不存活的消息默认为已读状态
        if (active == EnumType.IsActive.NOT_ACTIVE.value) {
            values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        }
        db.update("GroupMessage", values, "Message_Id in " + inPlaceholders(args.length), args);
    }

    /**
     * 更新已到销毁时间的消息的存活状态
     *
     * @param active
     */
    public void updateMessageActive(int active) {
        // Applies the state to every message whose destroy time has passed, for all users: with a
        // destroy time of 1000 and a current time of 1500 the row matches, while rows with no
        // destroy time never do.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("Is_Active", active);
        //设置为不存活的消息默认为已读状态
        if (active == EnumType.IsActive.NOT_ACTIVE.value) {
            values.put("Read_Status", EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        }
        db.update("GroupMessage", values, "Destroy_Time <= ? and Destroy_Time is not null ",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }

    /**
     * 根据当前用户 好友 更新存活时间
     *
     * @param loginUserId
     * @param friendId
     * @param liveTime
     */
    public void updateMessageLiveTime(long loginUserId, long friendId,
                                      long liveTime) {
        // Writes the contact's live time, storing 0 as -2 so readers can tell "no destruction"
        // apart from a stored 0, which they take as the default; for example 0 is stored as -2 and
        // read back as 0 by getLiveTime.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // 0 表示不销毁，存为 -2
        if (liveTime == 0L) {
            liveTime = -2L;
        }
        values.put("Live_Time", liveTime);
        db.update("Contact",
                values, "User_Id = ? and Friend_Id = ? ",
                new String[]{String.valueOf(loginUserId), String.valueOf(friendId)});
    }

    /**
     * 更新发送时间
     *
     * @param messageId
     * @param sendTime
     */
    public void updateMessageSendTime(String messageId, long sendTime) {
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // Overwrites Update_Time, which drives the ordering and time bounds of the page queries,
        // on every row with this Message_Id.
        values.put("Update_Time",
                sendTime);
        db.update("GroupMessage", values,
                "Message_Id = ? ",
                new String[]{messageId});
    }

    /**
     * cursor转化为 MessageBean
     *
     * @param cursor
     * @return
     */
    private MessageBean cursor2Message(Cursor cursor) {
        // Reads each column only when it is not NULL, so NULL columns leave the MessageBean's own
        // defaults in place; the same mapper serves every message query here.
        MessageBean msg = new MessageBean();
        int indx = cursor.getColumnIndex("Message_Id");
        if (!cursor.isNull(indx)) {
            msg.setClientMsgId(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Chat_Id");
        if (!cursor.isNull(indx)) {
            msg.setChatId(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(indx)) {
            msg.setUserId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("From_Id");
        if (!cursor.isNull(indx)) {
            msg.setFromId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Friend_Id");
        if (!cursor.isNull(indx)) {
            msg.setFriendId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Message_Type");
        if (!cursor.isNull(indx)) {
            msg.setMessageType(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("content");
        if (!cursor.isNull(indx)) {
            msg.setContent(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Time_Length");
        if (!cursor.isNull(indx)) {
            msg.setTimeLength(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Image_Width");
        if (!cursor.isNull(indx)) {
            msg.setImageWidth(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Image_Height");
        if (!cursor.isNull(indx)) {
            msg.setImageHeight(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Send_Status");
        if (!cursor.isNull(indx)) {
            msg.setSendStatus(cursor.getString(indx));
        }
        // Live_Time is decoded with the shared convention: -2 becomes 0, 0 becomes
        // AppConfig.MESSAGE_LIVE_TIME, and any other value, including the -1 from saveMessage, is
        // kept.
        indx = cursor.getColumnIndex("Live_Time");
        if (!cursor.isNull(indx)) {
            long liveTime = cursor.getLong(indx);
            if (liveTime == -2L) {//不销毁
                liveTime = 0l;
            } else if (liveTime == 0L) {//默认
                liveTime = AppConfig.MESSAGE_LIVE_TIME;
            }
            msg.setLiveTime(liveTime);
        }
        indx = cursor.getColumnIndex("Send_Live_Time");
        if (!cursor.isNull(indx)) {
            msg.setSendLiveTime(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Update_Time");
        if (!cursor.isNull(indx)) {
            msg.setUpdateTime(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Random_Key");
        if (!cursor.isNull(indx)) {
            msg.setRandomKey(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Is_Active");
        if (!cursor.isNull(indx)) {
            msg.setIsActive(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("From_NICK");
        if (!cursor.isNull(indx)) {
            msg.setFriendNickName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("From_Avatar");
        if (!cursor.isNull(indx)) {
            msg.setFriendAvatar(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("From_Nicheng");
        if (!cursor.isNull(indx)) {
            msg.setFriendNiCheng(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Destroy_Time");
        if (!cursor.isNull(indx)) {
            msg.setDestroyTime(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Encryption_Type");
        if (!cursor.isNull(indx)) {
            msg.setEncryptionType(cursor.getInt(indx));
        }

        indx = cursor.getColumnIndex("Read_Status");
        if (!cursor.isNull(indx)) {
            msg.setReadStatus(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("FILE_NAME");
        if (!cursor.isNull(indx)) {
            msg.setFileName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("FILE_TYPE");
        if (!cursor.isNull(indx)) {
            msg.setFileType(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("FILE_SIZE");
        if (!cursor.isNull(indx)) {
            msg.setFileSize(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("groupName");
        if (!cursor.isNull(indx)) {
            msg.setGroupName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("groupAvatar");
        if (!cursor.isNull(indx)) {
            msg.setGroupAvatar(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("groupMark");
        if (!cursor.isNull(indx)) {
            msg.setGroupMark(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("groupID");
        if (!cursor.isNull(indx)) {
            msg.setGroupID(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("LINK_FILE_PATH");
        if (!cursor.isNull(indx)) {
            msg.setLinkImageLocalPath(cursor.getString(indx));
        }
        // 处理中的消息超时则视为发送失败
        if (msg.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value + "")) {
            long cuurentTime = System.currentTimeMillis();
            long updateTime = msg.getUpdateTime();
            long interval;
            if (msg.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
                interval = 180000L;
            } else {
                interval = 120000L;
            }
            if ((cuurentTime - updateTime) >= interval) {
                msg.setSendStatus(EnumType.SendStatus.FAILURE.value + "");
            }
        }
        return msg;
    }

    /**
     * cursor转化为 Chat
     *
     * @param cursor
     * @return
     */
    private Chat cursor2Chat(Cursor cursor) {
        // Reads only the columns present and not NULL; groupName is mapped to the mark name,
        // groupAvatar to the friend avatar and LocalAvatar to the head path, so which fields are
        // filled depends on the query's join.
        Chat chat = new Chat();

        int indx = cursor.getColumnIndex("Chat_Id");
        if (!cursor.isNull(indx)) {
            chat.setChatId(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("User_Id");
        if (!cursor.isNull(indx)) {
            chat.setUserId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("From_Id");
        if (!cursor.isNull(indx)) {
            chat.setFromId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Friend_Id");
        if (!cursor.isNull(indx)) {
            chat.setFriendId(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("Not_Read_Count");
        if (!cursor.isNull(indx)) {
            chat.setNotReadCount(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("Last_Message_Id");
        if (!cursor.isNull(indx)) {
            chat.setLastMessageId(cursor.getString(indx));
        }

        indx = cursor.getColumnIndex("Send_Status");
        if (!cursor.isNull(indx)) {
            // Send_Status is read as a short here, while cursor2Message reads the same column as a
            // string.
            chat.setSendStatus(cursor.getShort(indx));
        }
        indx = cursor.getColumnIndex("Update_Time");
        if (!cursor.isNull(indx)) {
            chat.setUpdateTime(cursor.getLong(indx));
        }
        indx = cursor.getColumnIndex("groupName");
        if (!cursor.isNull(indx)) {
            chat.setMarkName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("groupAvatar");
        if (!cursor.isNull(indx)) {
            chat.setFriendAvatar(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Group_Flag");
        if (!cursor.isNull(indx)) {
            chat.setGroupFlag(cursor.getInt(indx));
        }
        indx = cursor.getColumnIndex("From_NICK");
        if (!cursor.isNull(indx)) {
            chat.setFriendNikeName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("From_Nicheng");
        if (!cursor.isNull(indx)) {
            chat.setFriendNiCheng(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("From_Mark");
        if (!cursor.isNull(indx)) {
            chat.setFriendMarkName(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("LocalAvatar");
        if (!cursor.isNull(indx)) {
            chat.setHeadPath(cursor.getString(indx));
        }
        indx = cursor.getColumnIndex("Is_Push");
        if (!cursor.isNull(indx)) {
            chat.setIsPush(cursor.getInt(indx));
        }
        return chat;
    }


    // 返回指定的消息状态的消息

    public List getMessageNotReadState(long USER_ID, int readState,
                                       String sendState) {

        // Returns the ids of the user's messages that match both the read state and the send
        // status, as a raw List of strings.
        List<String> msgList = new ArrayList<>();
        String sql = "select Message_Id from GroupMessage where User_Id = ?  and Read_Status = ?  and Send_Status = ?";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql,
                    new String[]{String.valueOf(USER_ID),
                            String.valueOf(readState), sendState});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String mesgID = cursor.getString(cursor
                            .getColumnIndex("Message_Id"));
                    msgList.add(mesgID);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgList;
    }

    /**
     * 获取读状态为0的条数
     *
     * @param USER_ID
     * @return
     */

    public int getMessageNotReadCount(long USER_ID) {
        // Counts the user's NOT_READ messages across all chats; the loop keeps the single value
        // that count(*) returns, and 0 remains if the query yields no row.
        int notReadCount = 0;
        String sql = "select count(*) from GroupMessage where User_Id = ?  and Read_Status = ? ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{
                    String.valueOf(USER_ID), String.valueOf(EnumType.ReadStatus.NOT_READ.value)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    notReadCount = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notReadCount;
    }

    /***
     * 根据不同情况更新发送状态。
     *
     * @param messageBean
     */
    public void updateFileProcessState(MessageBean messageBean) {
        // Stores the transfer percent and send status of one message, matched by client message
        // id; a null bean writes nothing.
        if (messageBean != null) {
            ContentValues values = new ContentValues();
            values.put("PERCENT", messageBean.getPercent());
            values.put("Send_Status",
                    messageBean.getSendStatus());
            db.update("GroupMessage", values,
                    "Message_Id = ?",
                    new String[]{String.valueOf(messageBean.getClientMsgId())});
        }
    }

    /**
     * 返回当前用户收到的消息中最大的更新时间
     *
     * @param user_id
     * @return
     */
    public long getLastStamp(long user_id) {
        // Returns the newest Update_Time among the user's messages sent by someone else, and 0
        // when the query throws or gives no row.
        long lastUpdateSamp = 0;
        Cursor cursor = null;
        String sql = "select max(Update_Time) as Maxtime from GroupMessage where User_Id= "
                + user_id + " and User_Id <> From_Id ";
        try {
            cursor = dbHelper.query(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                lastUpdateSamp = cursor.getLong(cursor
                        .getColumnIndex("Maxtime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastUpdateSamp;
    }

    /**
     * 获取与某好友的最大消息ID
     */
    public long getLastMessageId(long userId, long friendId) {
        // Reads max(Message_Id) over the user's messages with this friend as a long, and returns 0
        // when the query throws or gives no row.
        long MessageId = 0;
        Cursor cursor = null;
        String sql = "select max(Message_Id) as maxId from GroupMessage where User_Id= " + userId
                + " and Friend_Id = " + friendId;
        try {
            cursor = dbHelper.query(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                MessageId = cursor.getLong(cursor.getColumnIndex("maxId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return MessageId;
    }

    /**
     * 根据userId friendID 得到 Chat
     *
     * @param userId
     * @param friendID
     * @return Chat
     */
    public Chat getChatDetail(long userId, long friendID) {
        // Unlike getChatDetailsByChatId, returns null when the user has no Chat_List row for this
        // friend or the query throws.
        Chat chat = null;
        Cursor cursor = null;
        try {
            String sql = "select * from Chat_List where User_Id = " + userId + " and Friend_Id = " + friendID;
            cursor = dbHelper.query(sql);
            if (cursor != null && cursor.moveToFirst()) {

                chat = cursor2Chat(cursor);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chat;
    }

    /**
     * 获取某类型的会话数
     *
     * @param groupFlag
     * @return
     */
    public int getChatCount(long userId, int groupFlag) {
        String sql = "select count(*) from Chat_List where User_Id = ?  and  Group_Flag =  ?  ";
        // PAGE_SIZE is returned when the query fails, matching the fallback in
        // getMessageCountByChatIdAndUPdateTIme.
        int count = UIConfig.PAGE_SIZE;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(groupFlag)});
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public List<Chat> getChatDetailByUserId(long userId, int grouType) {
        // Lists the user's Chat_List rows of one Group_Flag in table order, mapped without any
        // message join.
        List<Chat> chatList = new ArrayList<>();
        String sql = "select *  from Chat_List  where  User_Id = ?  and  Group_Flag = ?  ";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(grouType)});
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    Chat chat = cursor2Chat(cursor);
                    chatList.add(chat);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatList;
    }

    public int udpateLinkImageLocalPath(String messageID, String path) {

        // Stores the local image path only on a LINK message with this id and returns the number
        // of rows changed, 0 when either input is empty or the update throws.
        int update = 0;
        if (!TextUtils.isEmpty(messageID) && !TextUtils.isEmpty(path)) {

            try {
                ContentValues values = new ContentValues();
                values.put("LINK_FILE_PATH", path);
                String sqlWhere = "Message_Id = ? and Message_Type = ? ";
                update = db.update("GroupMessage",
                        values, sqlWhere,
                        new String[]{messageID,
                                String.valueOf(EnumType.MessageType.LINK.value)});
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return update;
    }

    /**
     * @param beanList 删除本地文件
     */
    public void deleteLocalFileForList(final List<MessageBean> beanList) {
        // Returns at once; the files are removed later on the cache pool, which reads the given
        // list on that thread, while callers go on to delete the rows.
        if (beanList != null && beanList.size() > 0) {
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                @Override
                public void run() {
                    for (MessageBean bean : beanList) {
                        deleteLocalFileForSingle(bean);
                    }
                }
            });
        }

    }

    public void deleteLocalFileForSingle(MessageBean bean) {
        // TEXT messages have no file; LINK messages use their link image path; LOCAL_FILE content
        // is removed only for received messages, so a file the user sent stays on disk; any other
        // type treats content as a file path.
        if (!EnumType.MessageType.TEXT.value.equals(bean.getMessageType())) {
            String filePath = "";
            if (EnumType.MessageType.LINK.value.equals(bean.getMessageType())) {
                filePath = bean.getLinkImageLocalPath();
            } else if (EnumType.MessageType.LOCAL_FILE.value.equals(bean.getMessageType())) {
                if (bean.isComing() || bean.getFromId() != bean.getUserId()) {
                    filePath = bean.getContent();
                }
            } else {
                filePath = bean.getContent();
            }
            // A missing file or an empty path is skipped, and the result of File.delete is not
            // checked.
            if (!TextUtils.isEmpty(filePath)) {
                File fmFile = new File(filePath);
                if (fmFile.exists()) {
                    fmFile.delete();
                }
            }

        }
    }

    /**
     * 根据MessageId 获得本地对应的 Image路径
     *
     * @param userID
     * @param messageId
     * @return
     */
    public String getLinkImageLocalPath(long userID, String messageId) {
        // Returns an empty string unless messageId is non-empty and userID is positive and a row
        // holds a path; errors are printed and also give the empty string.
        String filePath = "";
        if (!TextUtils.isEmpty(messageId) && userID > 0) {
            Cursor cursor = null;
            try {
                String sql = "select LINK_FILE_PATH from GroupMessage where Message_Id = ? and User_Id = ?;";
                cursor = db.rawQuery(sql, new String[]{messageId, String.valueOf(userID)});
                if (cursor != null && cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndex("LINK_FILE_PATH"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return filePath;
    }

    public Map<String, String> getAllMessageRandKey(long user_id) {
        // Maps each of the user's message ids to its Random_Key, a later row overwriting an
        // earlier one with the same id; the result stays null when the cursor is null or the query
        // throws before the map is made.
        Map<String, String> keyList = null;
        Cursor cursor = null;
        try {
            String sql = "select Message_Id,Random_Key from GroupMessage where User_Id=" + user_id;
            cursor = dbHelper.query(sql);
            if (null != cursor) {
                keyList = new HashMap<>();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("Message_Id"));
                    String randKey = cursor.getString(cursor.getColumnIndex("Random_Key"));
                    keyList.put(id, randKey);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keyList;
    }

    public void updateAllMessageRandKey(Map<String, String> keyList) {

        // Writes all keys in one transaction on the cached db, matching Message_Id across every
        // user; an exception skips setTransactionSuccessful, so endTransaction rolls the whole
        // batch back, and a null or empty map does nothing.
        if (keyList != null && keyList.size() > 0) {
            String sql = "update GroupMessage set Random_Key=? " +
                    "where Message_Id=?";
            try {
                db.beginTransaction();
                for (Map.Entry<String, String> entry : keyList.entrySet()) {
                    db.execSQL(sql, new Object[]{entry.getValue(), entry.getKey()});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }
}
