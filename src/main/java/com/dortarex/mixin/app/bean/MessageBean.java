/*
 * Holds one chat message together with the display data shown beside it. That covers sender and
 * peer ids and names, group details, content in its sent, encrypted and decrypted forms, media and
 * file sizes, link previews, burn-after-reading timers, and send, read and decrypt state. Each
 * accessor reads or writes a single field with no checks or side effects, so the rules about which
 * fields matter for which message type live in the callers. Many string fields start as empty
 * strings while several start as null, and readers must handle both.
 */
package com.dortarex.mixin.app.bean;

import android.os.CountDownTimer;
import android.text.SpannableString;

import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;

/**
 * 消息实
 * 
 *
 */
public class MessageBean extends Base {

	/**
	 * Fixed serialization id: Java serialization rejects a stream whose stored id differs from
	 * this one, so changing it makes earlier serialized messages unreadable.
	 */
	private static final long serialVersionUID = 8939797100643062512L;
	
	/**
	 * Starts as an empty string, like the other fields initialised to "", so its getter returns ""
	 * rather than null until a setter stores something else.
	 */
	private String chatId = "";
	/**
	 * The numeric ids and times below start at 0 until set; 0 is the only value this class ever
	 * supplies for them.
	 */
	private long userId;
	private long friendId;
	/**
	 * A message built without setMessageType reports the TEXT value from EnumType.MessageType, so
	 * unset messages are treated as text.
	 */
	private String messageType = EnumType.MessageType.TEXT.value;
	private String content = "";
	
	private long timeLength;
	private long imageWidth;
	private long imageHeight;
	private long liveTime;
	private long destroyTime; //阅后即焚时间
	private long updateTime;
	// 消息类型 ：当发送失败时置为 0，成功时置 为 1，已读时置为 2，默认值为 3
	private String sendStatus  = EnumType.SendStatus.DEFAULT.value;
	/**
	 * No range is enforced on either progress value; the setters store any int given, negative or
	 * above 100 included.
	 */
	private int percent; //视频下载进度
	private int sendProgress; //发送进度
	/**
	 * Read through isComing() and written through setComing(), following the JavaBean naming for
	 * boolean properties.
	 */
	private boolean isComing = false;
	private long fromId;
	private String nickName = "";  //消息列表展示名字时优先群名
	private String niCheng = "";
	private String avatar = "";
	private String friendNickName = "";
	private String friendNiCheng="";
	private String friendAvatar = "";
	/**
	 * Has no initialiser, so it is null until set; the same holds for fileName, groupName,
	 * groupAvatar, groupMark, friendMark and clientMsgId.
	 */
	private String gifPath;//表情包类型的图片URL
	private long fileSize; //文件大小
	private String fileName;//文件名
	private int fileType;//文件类型 1:txt 2:office 3:pdf 4:压缩包 5:其他 
	private String groupName;//群组名
	private String groupAvatar;//群组头像
	private String pullKey = "";//云信拉流的URL
	/**
	 * Read through isShowData() and written through setShowData().
	 */
	private boolean isShowData = false;//是否展示发送的时间
	/**
	 * Starts at the NOT_YET value of EnumType.DecryptStatus, so a new message counts as not yet
	 * decrypted until setDecryptStatus changes it.
	 */
	private int decryptStatus = EnumType.DecryptStatus.NOT_YET.value;
	private String groupMark;//群组备注
	private String friendMark;//好友备注
	private String clientMsgId;//客户端消息ID
	/**
	 * Kept as a string, default "", and paired with encryptionType; this class never derives one
	 * from the other.
	 */
	private String randomKey = "";//随机密钥
	private int encryptionType; //加密类型：0:不加密 1:群聊密钥加密
	/**
	 * Separate from content: content keeps the message body while this field carries the summary
	 * used during a file upload.
	 */
	private String sendContent = "";//用于上传文件时的消息摘要
	private int readStatus = EnumType.ReadStatus.NOT_READ.value; //是否已读：0：未读；1：已读
	private long sendLiveTime;//消息发送时的阅后即焚时间
	private String linkTitle = "";
	private String linkUrl = "";
	private String linkContent = "";
	private long groupID;  //群组ID
	private String linkDescription = "";
	private int isActive = EnumType.IsActive.ACTIVE.value;//0 为激活 1为未激活
	private String friendPublicKey = "";
	/**
	 * Stored independently of fileSize; no code here keeps the two in step.
	 */
	private long totleSize;
	/**
	 * Marked transient, so Java serialization skips it and a deserialized copy holds null until
	 * setSpannableString is called again.
	 */
	private transient SpannableString spannableString;
	/**
	 * Public field with no getter or setter: callers read, assign and cancel the timer directly on
	 * the message object.
	 */
	public CountDownTimer mCountDownTimer;
	/**
	 * Default "", kept apart from content so the stored ciphertext and its decrypted text can both
	 * be held.
	 */
	private String decryptContent = "";
	private String linkImageURL = "";
	private String linkImageLocalPath = "";
	/**
	 * Numeric server-side id, 0 until set, while clientMsgId is a string that starts as null.
	 */
	private long serverMsgId;
	
	
	public String getGifPath() {
		return gifPath;
	}
	public void setGifPath(String gifPath) {
		this.gifPath = gifPath;
	}
	/**
	 * Returns only what setSpannableString stored in this instance; after deserialization or on a
	 * fresh object it is null.
	 */
	public SpannableString getSpannableString() {
		return spannableString;
	}
	
	public void setSpannableString(SpannableString spannableString) {
		this.spannableString = spannableString;
	}
	
	public String getLinkImageURL() {
		return linkImageURL;
	}
	public void setLinkImageURL(String linkImageURL) {
		this.linkImageURL = linkImageURL;
	}
	
	public String getLinkDescription() {
		return linkDescription;
	}
	public void setLinkDescription(String linkDescription) {
		this.linkDescription = linkDescription;
	}
	public String getLinkImageLocalPath() {
		return linkImageLocalPath;
	}
	public void setLinkImageLocalPath(String linkImageLocalPath) {
		this.linkImageLocalPath = linkImageLocalPath;
	}
	public String getFriendMark() {
		return friendMark;
	}
	public void setFriendMark(String friendMark) {
		this.friendMark = friendMark;
	}
	public String getGroupMark() {
		return groupMark;
	}
	public void setGroupMark(String groupMark) {
		this.groupMark = groupMark;
	}
	public String getGroupAvatar() {
		return groupAvatar;
	}
	public void setGroupAvatar(String groupAvatar) {
		this.groupAvatar = groupAvatar;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public long getGroupID() {
		return groupID;
	}
	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}
	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	public String getFileName() {
		return fileName;
	}
	public int getFileType() {
		return fileType;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public int getSendProgress() {
		return sendProgress;
	}
	public void setSendProgress(int sendProgress) {
		this.sendProgress = sendProgress;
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
	
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getContent() {
		return content;
	}
	/**
	 * Stores the argument as given; passing null replaces the "" default, and getContent then
	 * returns null.
	 */
	public void setContent(String content) {
		this.content = content;
	}
	public long getTimeLength() {
		return timeLength;
	}
	public void setTimeLength(long timeLength) {
		this.timeLength = timeLength;
	}
	public long getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(long imageWidth) {
		this.imageWidth = imageWidth;
	}
	public long getImageHeight() {
		return imageHeight;
	}
	public long getFromId() {
		return fromId;
	}
	public void setFromId(long fromId) {
		this.fromId = fromId;
	}
	public void setImageHeight(long imageHeight) {
		this.imageHeight = imageHeight;
	}
	
	public long getLiveTime() {
		return liveTime;
	}
	public void setLiveTime(long liveTime) {
		this.liveTime = liveTime;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	/**
	 * Returns the isComing flag, false by default.
	 */
	public boolean isComing() {
		return isComing;
	}
	public void setComing(boolean isComing) {
		this.isComing = isComing;
	}
	public String getNickName() {
		return nickName;
	}
	public String getPullKey() {
		return pullKey;
	}
	public void setPullKey(String pullKey) {
		this.pullKey = pullKey;
	}
	public int getDecryptStatus() {
		return decryptStatus;
	}
	public void setDecryptStatus(int decryptStatus) {
		this.decryptStatus = decryptStatus;
	}
	public long getDestroyTime() {
		return destroyTime;
	}
	
	public void setDestroyTime(long destroyTime) {
		this.destroyTime = destroyTime;
	}
	public String getClientMsgId() {
		return clientMsgId;
	}
	public void setClientMsgId(String clientMsgId) {
		this.clientMsgId = clientMsgId;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getSendStatus() {
		return sendStatus;
	}
	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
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
	public void setFriendAvatar(String friendAvatar) {
		this.friendAvatar = friendAvatar;
	}
	
	
	/**
	 * Returns the isShowData flag, false by default.
	 */
	public boolean isShowData() {
		return isShowData;
	}
	
	public void setShowData(boolean isShowData) {
		this.isShowData = isShowData;
	}
	
	
	public String getRandomKey() {
		return randomKey;
	}
	public void setRandomKey(String randomKey) {
		this.randomKey = randomKey;
	}
	public int getEncryptionType() {
		return encryptionType;
	}
	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
	}
	public String getSendContent() {
		return sendContent;
	}
	
	public void setSendContent(String sendContent) {
		this.sendContent = sendContent;
	}
	
	public int getReadStatus() {
		return readStatus;
	}
	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}
	public long getSendLiveTime() {
		return sendLiveTime;
	}
	public void setSendLiveTime(long sendLiveTime) {
		this.sendLiveTime = sendLiveTime;
	}
	public  String  getLinkTitle() {
		return linkTitle;
	}
	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public String getLinkContent() {
		return linkContent;
	}
	public void setLinkContent(String linkContent) {
		this.linkContent = linkContent;
	}
	/**
	 * Returns the stored int flag; it starts as EnumType.IsActive.ACTIVE.value and any int can be
	 * set.
	 */
	public int getIsActive() {
		return isActive;
	}
	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}
	public String getFriendPublicKey() {
		return friendPublicKey;
	}
	public void setFriendPublicKey(String friendPublicKey) {
		this.friendPublicKey = friendPublicKey;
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
	public long getTotleSize() {
		return totleSize;
	}
	public void setTotleSize(long totleSize) {
		this.totleSize = totleSize;
	}
	public String getDecryptContent() {
		return decryptContent;
	}
	public void setDecryptContent(String decryptContent) {
		this.decryptContent = decryptContent;
	}
	/**
	 * Returns 0 for a message whose server id was never assigned.
	 */
	public long getServerMsgId() {
		return serverMsgId;
	}
	public void setServerMsgId(long serverMsgId) {
		this.serverMsgId = serverMsgId;
	}
	
	
	
}
