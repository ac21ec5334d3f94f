/*
 * Holds one address-book entry linking a user to a friend. It stores the friend's names, avatar,
 * public key, identity and status, along with the user's own names and remark. The letter field
 * holds a sort or index letter kept alongside the data, and headLocalPath holds a local file
 * location for the avatar. Every member is a plain field with an accessor; no method reads one
 * field to compute another.
 */
package com.dortarex.mixin.app.bean;

import com.dortarex.mixin.app.bean.base.Base;

public class Contact extends Base {
    /**
     * A fixed value keeps the serialized form stable across compatible edits to the field list.
     */
    private static final long serialVersionUID = -8493795132682141558L;

    /**
     * Defaults to "" and is filled only through setLetter; the constructor never sets it.
     */
    private String letter = "";    //通讯录联系人拼音字母

    private long contactId;                                                    //通讯录ID
    private long userId;                                                            //用户ID
    private long friendId;                                                          //朋友ID
    private int identity;                                                              //身份
    private String friendNickName = "";                         //朋友昵称
    private String friendNiCheng = "";                         //朋友昵称
    private String friendAvatar = "";                             //朋友头像
    private String nickName = "";                     //昵称
    private String niCheng = "";                         //昵称
    private String avatar = "";                         //个人头像
    private long updateTime;                                                  //信息更新时间
    private String friendPublicKey = "";                                //朋友公钥
    /**
     * The only string field without an initializer, so it is null unless the constructor or
     * setStatus sets it.
     */
    private String status;
    private String friendMarkNmae = "";                         //朋友备注
    private String markName = "";                         //备注

    /**
     * Has no label and starts empty; it is set only through setHeadLocalPath.
     */
    private String headLocalPath = "";

    public Contact() {
    }

    /**
     * Sets ten fields. letter, nickName, niCheng, avatar, markName, friendMarkNmae and
     * headLocalPath keep their "" defaults, and any null argument overwrites a default with null.
     */
    public Contact(long contactId, long userId, long friendId, int identity, long updateTime, String friendNickName, String friendNiCheng, String friendAvatar, String friendPublicKey, String status) {
        this.contactId = contactId;
        this.userId = userId;
        this.friendId = friendId;
        this.identity = identity;
        this.updateTime = updateTime;
        this.friendNickName = friendNickName;
        this.friendNiCheng = friendNiCheng;
        this.friendAvatar = friendAvatar;
        this.friendPublicKey = friendPublicKey;
        this.status = status;
    }

    public String getHeadLocalPath() {
        return headLocalPath;
    }

    public void setHeadLocalPath(String headLocalPath) {
        this.headLocalPath = headLocalPath;
    }

    public long getContactId() {
        return contactId;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public String getFriendNickName() {
        return friendNickName;
    }

    public void setFriendNickName(String friendNickName) {
        this.friendNickName = friendNickName;
    }

    public String getFriendAvatar() {
        return friendAvatar;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setFriendAvatar(String friendAvatar) {
        this.friendAvatar = friendAvatar;
    }

    public String getNickName() {
        return nickName;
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

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getFriendPublicKey() {
        return friendPublicKey;
    }

    public void setFriendPublicKey(String friendPublicKey) {
        this.friendPublicKey = friendPublicKey;
    }

    public String getFriendNiCheng() {
        return friendNiCheng;
    }

    public void setFriendNiCheng(String friendNiCheng) {
        this.friendNiCheng = friendNiCheng;
    }

    public String getNiCheng() {
        return niCheng;
    }

    public void setNiCheng(String niCheng) {
        this.niCheng = niCheng;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    /**
     * The accessor names keep the field's spelling, so anything that finds properties by name must
     * use friendMarkNmae.
     */
    public String getFriendMarkNmae() {
        return friendMarkNmae;
    }

    public void setFriendMarkNmae(String friendMarkNmae) {
        this.friendMarkNmae = friendMarkNmae;
    }
}
