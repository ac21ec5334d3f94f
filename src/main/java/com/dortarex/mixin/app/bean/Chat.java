/*
 * Holds one conversation row: the owner and friend IDs, both sides' names, avatars and remarks,
 * the friend's public key, a local password and a summary of the latest message. Instances are
 * Serializable, so they can be passed whole. Sorting a list of Chat with compareTo orders the rows
 * by updateTime, with the newest conversation first.
 */
package com.dortarex.mixin.app.bean;

import java.io.Serializable;

public class Chat implements Serializable, Comparable<Chat> {
    /**
     * Fixing this value keeps previously serialized Chat objects readable after fields are added,
     * as long as the changes stay compatible.
     */
    private static final long serialVersionUID = 5111298265660605404L;

    /**
     * Starts at 1 for every new Chat; the setter accepts any int without checking its range.
     */
    private int isPush = 1;     //是否消息免打扰

    /**
     * Most string fields start as "" rather than null, so callers can read them before they are
     * set.
     */
    private String chatId = "";                                                                 //会话ID
    private long userId;                                                                            //用户ID
    private long friendId;                                                                          //朋友ID
    private int notReadCount;                                                                   //未读消息数量
    private long fromId;                                                                            //消息拥有者ID
    private String nickName = "";                                                     //个人昵称
    private String markName = "";                                                       //个人备注
    private String avatar = "";                                                           //个人头像
    private String friendNikeName = "";                                         //朋友昵称
    private String friendAvatar = "";                                             //朋友头像
    private String messageType = "";                                                    //消息类型
    /**
     * Unlike the surrounding strings, this has no initializer and stays null until
     * setLastMessageId is called.
     */
    private String lastMessageId;                                                //最后一条聊天记录ID
    private short sendStatus;                                                             //发送状态
    /**
     * Defaults to true; the flag changes only through setComing.
     */
    private boolean isComing = true;                                                   //是否来消息
    private String friendPublicKey = "";                                                //朋友公钥
    private long updateTime;                                                          //最后一条聊天记录时间
    private String userBasePwd = "";                                                   //本地密码
    private String niCheng = "";                                             //个人昵称
    private String friendNiCheng = "";                               //朋友昵称
    private String friendMarkName = "";                                 //朋友备注
    private String headPath = "";                                                   //头像路径

    private int groupFlag;//聊天类型

    public Chat() {

    }

    /**
     * Fills only the identity, naming, key and password fields. notReadCount, messageType,
     * lastMessageId, updateTime, niCheng and headPath keep their defaults. Note that
     * userBasePassword is stored in userBasePwd.
     */
    public Chat(String chatId, long userId, long fromId, long friendId, String nickName, String markName, String avatar, String friendNikeName, String friendNiCheng, String friendMarkName, String friendAvatar, String friendPublicKey, String userBasePassword, int groupFlag) {
        this.chatId = chatId;
        this.userId = userId;
        this.fromId = fromId;
        this.friendId = friendId;
        this.nickName = nickName;
        this.markName = markName;
        this.avatar = avatar;
        this.friendNikeName = friendNikeName;
        // The parameters list friendNiCheng before friendMarkName, while the assignments run in a
        // different order; match them by name when you edit this.
        this.friendMarkName = friendMarkName;
        this.friendNiCheng = friendNiCheng;
        this.friendAvatar = friendAvatar;
        this.friendPublicKey = friendPublicKey;
        this.userBasePwd = userBasePassword;
        this.groupFlag = groupFlag;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public int getGroupFlag() {
        return groupFlag;
    }

    public void setGroupFlag(int groupFlag) {
        this.groupFlag = groupFlag;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public int getNotReadCount() {
        return notReadCount;
    }

    public void setNotReadCount(int notReadCount) {
        this.notReadCount = notReadCount;
    }

    public String getNickName() {
        return nickName;
    }

    public long getFromId() {
        return fromId;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFriendNikeName() {
        return friendNikeName;
    }

    public void setFriendNikeName(String friendNikeName) {
        this.friendNikeName = friendNikeName;
    }

    public boolean isComing() {
        return isComing;
    }

    public void setComing(boolean isComing) {
        this.isComing = isComing;
    }

    public String getFriendAvatar() {
        return friendAvatar;
    }

    public void setFriendAvatar(String friendAvatar) {
        this.friendAvatar = friendAvatar;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public short getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(short sendStatus) {
        this.sendStatus = sendStatus;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getFriendPublicKey() {
        return friendPublicKey;
    }

    public void setFriendPublicKey(String friendPublicKey) {
        this.friendPublicKey = friendPublicKey;
    }

    public String getUserBasePwd() {
        return userBasePwd;
    }

    public void setUserBasePwd(String userBasePwd) {
        this.userBasePwd = userBasePwd;
    }

    public String getNiCheng() {
        return niCheng;
    }

    public void setNiCheng(String niCheng) {
        this.niCheng = niCheng;
    }

    public String getFriendNiCheng() {
        return friendNiCheng;
    }

    public void setFriendNiCheng(String friendNiCheng) {
        this.friendNiCheng = friendNiCheng;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public String getFriendMarkName() {
        return friendMarkName;
    }

    public void setFriendMarkName(String friendMarkName) {
        this.friendMarkName = friendMarkName;
    }

    /**
     * 描述：重写compareTo方法，实现按时间倒序排列
     */
    @Override
    public int compareTo(Chat p) {
        // The order is reversed on purpose: if this chat is at 100 and p is at 200, the method
        // returns 1, so p sorts first. Equal times give 0, so a stable sort such as
        // Collections.sort keeps those rows in their existing order.
        if (p != null) {
            if (this.getUpdateTime() < p.getUpdateTime()) {
                return 1;
            } else if (this.getUpdateTime() == p.getUpdateTime()) {
                return 0;
            } else {
                return -1;
            }
        } else {
            // A null argument returns -1, which places this chat ahead of the null entry.
            return -1;
        }
    }

    /**
     * Stored as given, with no mapping to true or false; the values that mean muted are not
     * defined here.
     */
    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

    public int getIsPush() {
        return isPush;
    }
}
