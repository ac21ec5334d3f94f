/*
 * Stores, reads and updates local one-to-one, group and system-notice chat messages by delegating
 * to several database helpers, and pulls new messages from the server. getMessageList reads
 * incremental watermarks (highest message ids and times) from UserDataDB and fetches a batch
 * through MessageClient. It then hands each bucket to dealOtherMessage, dealMyMessage,
 * dealFeedbackMessage, dealGroupMessage, dealNoticeMessage and dealAbortMessage, which save
 * messages, update chat rows and advance their own watermarks. Each received per-message random
 * key is re-encrypted under the login base password before storage, and updateMessageRandomKey
 * re-wraps every stored key when that password changes. Avatar refreshes end in a main-looper
 * Handler that saves the contact once images are fetched.
 */
package com.dortarex.mixin.app.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.AbortMessageBean;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.bean.SystemNoticeBean;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.beanview.MessageBeanList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.FacesDetailsDb;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.db.MessageDb;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.db.SystemNoticeDb;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.net.MessageClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息服务
 */
@SuppressLint("HandlerLeak")
public class MessageService {

	/**
	 * Log tag for the errors caught while re-wrapping keys in updateMessageRandomKey.
	 */
	private final String TAG = "MessageService";

	/**
	 * Context captured once by the singleton; it supplies the login user id, password type,
	 * account number, strings and the main looper, so a later getMessageService call with another
	 * context still uses this one.
	 */
	final AppContext ac;

	/**
	 * Database helpers are built once in the constructor from the same context and shared by every
	 * method of the singleton.
	 */
	private MessageDb messageDb;
	private SafeDb safeDb;
	private GuestDb guestDb;
	private FriendGroupDB groupDB;
	private PersonalDb personalDb;
	private GroupMessageDb groupMessageDb;
	private SystemNoticeDb systemNoticeDb;
	private UserDataDB userDataDB;

	/**
	 * Lazily created single instance; once set it is never replaced or cleared.
	 */
	private static MessageService ms = null;

	/**
	 * Message code attached to the Handler message built in updateFriendAvatar and matched in
	 * handleMessage.
	 */
	private final int UPDATE_AVATAR_OTHER_BEAN = 1;

	/**
	 * Bound to the main looper, so the contact save triggered by an avatar update runs on the UI
	 * thread whichever thread posts the message.
	 */
	private Handler handler;

	/**
	 * Private so instances come only from getMessageService; each DB helper receives the same
	 * AppContext.
	 */
	private MessageService(AppContext ac) {
		this.ac = ac;
		messageDb = new MessageDb(ac);
		safeDb = new SafeDb(ac);
		guestDb = new GuestDb(ac);
		groupDB = new FriendGroupDB(ac);
		groupMessageDb = new GroupMessageDb(ac);
		systemNoticeDb = new SystemNoticeDb(ac);
		personalDb = new PersonalDb(ac);
		userDataDB = new UserDataDB(ac);
		handler = new Handler(ac.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				// msg.obj is the UserBean given to obtainMessage in updateFriendAvatar; when the
				// message reaches this handler the contact row is written with that bean.
				case UPDATE_AVATAR_OTHER_BEAN:
					UserBean info = (UserBean) msg.obj;
					PersonalService.getPersonalService(ac).saveContactUserInfo(info);
					break;

				default:
					break;
				}
			}

		};
	}

	/**
	 * Creates the instance on first call without locking; the context passed on later calls is
	 * ignored.
	 */
	public static MessageService getMessageService(AppContext ac) {
		if (ms == null) {
			ms = new MessageService(ac);
		}
		return ms;
	}
	
	// 删除所有消息
	public void deleteAllMessage(long loginUserId){
		messageDb.deleteAllMessage(loginUserId);
	}

	// 删除所有群组消息
	public void deleteAllGroupMessage(long loginUserId){
		groupMessageDb.deleteAllMessage(loginUserId);
	}

	/**
	 * The type argument is passed straight to MessageDb.saveMessage; the pull handlers pass
	 * EnumType.SaveType.RECEIVE_MESSAGE here.
	 */
	public void saveMessageBean(MessageBean bean, int type) {
		messageDb.saveMessage(bean, type);
	}
	public void clearNotReadCount(long userId,String chatId) {
		messageDb.clearNotReadCount(userId,chatId);
	}
	
	public void deleteMessageByMessageId(String messageId){
		messageDb.deleteMessageByMessageId(messageId);
	}
	
	public void deleteMessageByMessageIds(List<Object> messageIds) {
		messageDb.deleteMessageByMessageIds(messageIds);
	}
	
	public void deleteMessageByChatId(long loginUserId, String chatId){
		// Convenience overload that forwards null for both update-time bounds to the four-argument
		// form.
		deleteMessageByChatId(loginUserId, chatId, null, null);
	}
	
	/**
	 * The two bounds are passed to MessageDb unchanged, so callers can restrict deletion to a
	 * range of update times or pass null.
	 */
	public void deleteMessageByChatId(long loginUserId, String chatId, Long minUpdateTime, Long maxUpdateTime){
		messageDb.deleteMessageByChatId(loginUserId, chatId, minUpdateTime, maxUpdateTime);
	}
	
	public void updateMessageStatusAndContent(MessageBean message){
		messageDb.updateMessageStatusAndContent(message);
	}
	
	public void updateMessageStatus(String messageId, String sendStatus){
		messageDb.updateMessageStatus(messageId, sendStatus);
	}
	
	/**
	 * The updateMessageActive overloads differ only in scope (per user, per message, per chat, per
	 * id list or global); all forward to the matching MessageDb method.
	 */
	public void updateMessageActive(long loginUserId, int active){
		messageDb.updateMessageActive(loginUserId, active);
	}
	
	public void updateMessageActive(String messageId, int status){
		messageDb.updateMessageActive(messageId, status);
	}
	
	public void updateMessageActive(long loginUserId, String chatId, int active){
		messageDb.updateMessageActive(loginUserId, chatId, active);
	}
	
	public void updateMessageActive(List<Object> idList, int active){
		messageDb.updateMessageActive(idList, active);
	}
	
	public void updateMessageActive(int active){
		messageDb.updateMessageActive(active);
	}
	
	public void updateMessageReadStatus(String messageId, int readStatus){
		messageDb.updateMessageReadStatus(messageId, readStatus);
	}

	public void updateMessageReadStatus(String messageId, String readStatus){
		messageDb.updateMessageReadStatus(messageId, readStatus);
	}

	public void updateGroupMessageReadStatus(String messageId, int readStatus) {
		groupMessageDb.updateMessageReadStatus(messageId, readStatus);
	}

	public void updateGroupMessageReadStatusByChatId(String chatId, int readStatus, long fromid) {
		groupMessageDb.updateMessageReadStatusByChatId(chatId, readStatus, fromid);
	}

	public void updateMessageSendTime(String messageId, long sendTime){
		messageDb.updateMessageSendTime(messageId, sendTime);
	}

	/**
	 * Re-wraps every stored random key (personal and group messages, safe files, cloud files,
	 * guests, faces) from the old base password to the new one. The old password must be read
	 * before the new one is stored, because every decrypt below uses it; swapping these two lines
	 * would make every decrypt use the new password.
	 */
	public void updateMessageRandomKey(long loginUserId, String password){
		String oldPassword = PersonalService.getPersonalService(ac).getLoginBasePassword(loginUserId);
		PersonalService.getPersonalService(ac).setLoginBasePassword(loginUserId, password);

		// 重置聊天消息加密秘钥
		Map<String, String> msgList = messageDb.getAllMessageRandKey(loginUserId);
		if (msgList != null && msgList.size() > 0) {
			Map<String, String> newRandKeyList = new HashMap<String, String>();
			try {
				for (Map.Entry<String, String> entry : msgList.entrySet()) {
					try {
						// Each key is decrypted with the old password and re-encrypted with the
						// new one; a failure on one entry is logged and that entry is left out of
						// the update map, so its stored value is untouched.
						String randomKey = AESFileUtils.decryptText(entry.getValue(), oldPassword);
						if (!TextUtils.isEmpty(randomKey)) {
							String newRandomKey = AESFileUtils.encryptText(randomKey, password);
							newRandKeyList.put(entry.getKey(), newRandomKey);
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.toString());
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			} finally {
				// Runs in finally, so whatever entries were re-encrypted before an unexpected
				// error are still written.
				messageDb.updateAllMessageRandKey(newRandKeyList);
			}
		}

		// 重置群组消息加密秘钥
		Map<String, String> groupList = groupMessageDb.getAllMessageRandKey(loginUserId);
		if (groupList != null && groupList.size() > 0) {
			Map<String, String> newRandKeyList = new HashMap<String, String>();
			try {
				for (Map.Entry<String, String> entry : groupList.entrySet()) {
					try {
						String randomKey = AESFileUtils.decryptText(entry.getValue(), oldPassword);
						if (!TextUtils.isEmpty(randomKey)) {
							String newRandomKey = AESFileUtils.encryptText(randomKey, password);
							newRandKeyList.put(entry.getKey(), newRandomKey);
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.toString());
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			} finally {
				groupMessageDb.updateAllMessageRandKey(newRandKeyList);
			}
		}

		// 重置本地文件加密秘钥
		List<SafeFile> fileList = SafeService.getSafeService(ac).getSafeFiles(loginUserId);
		if (fileList != null && fileList.size() > 0) {
			Map<Long, String> updateList = null;
			try {
				updateList = new HashMap<Long, String>();
				for (SafeFile file : fileList) {
					try {
						String randomKey = AESFileUtils.decryptText(file.getRandomKey(), oldPassword);
						if (!TextUtils.isEmpty(randomKey)) {
							String newRandomKey = AESFileUtils.encryptText(randomKey, password);
							file.setRandomKey(newRandomKey);
							updateList.put(file.getFileId(), newRandomKey);
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.toString());
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			}

			if (updateList != null && updateList.size() > 0) {
				SafeService.getSafeService(ac).updateSafeAllUserRandKey(updateList);
			}
		}

		// 重置网盘文件加密秘钥
		CloudFilesDb cfd = new CloudFilesDb(ac);
		Map<Long, String> cloudFileKeyList = cfd.getAllFileRandKeyList(loginUserId);
		Map<Long, String> newRandKeyList = null;
		if (cloudFileKeyList != null && cloudFileKeyList.size() > 0) {
			try {
				newRandKeyList = new HashMap<Long, String>();
				for (Map.Entry<Long, String> entry : cloudFileKeyList.entrySet()) {
					try {
						String oldRandomKey = AESFileUtils.decryptText(entry.getValue(), oldPassword);
						if (!TextUtils.isEmpty(oldRandomKey)) {
							String newRandomKey = AESFileUtils.encryptText(oldRandomKey, password);
							newRandKeyList.put(entry.getKey(), newRandomKey);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (newRandKeyList != null && newRandKeyList.size() > 0) {
					cfd.updateAllFileRandKey(newRandKeyList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 重置陌生人加密秘钥
		GuestDb gd = new GuestDb(ac);
		Map<Long, String> guestKeyList = gd.getAllGuestRandKey(loginUserId);
		if (guestKeyList != null && guestKeyList.size() > 0) {
			try {
				newRandKeyList = new HashMap<Long, String>();
				for (Map.Entry<Long, String> entry : guestKeyList.entrySet()) {
					try {
						String oldRandomKey = AESFileUtils.decryptText(entry.getValue(), oldPassword);
						if (!TextUtils.isEmpty(oldRandomKey)) {
							String newRandomKey = AESFileUtils.encryptText(oldRandomKey, password);
							newRandKeyList.put(entry.getKey(), newRandomKey);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (newRandKeyList != null && newRandKeyList.size() > 0) {
					PersonalService.getPersonalService(ac).updateAllGuestRandKey(newRandKeyList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 重置人脸加密秘钥
		FacesDetailsDb facesDetailsDb = new FacesDetailsDb(ac);
		// Face keys come back as a SparseArray keyed by an int id; iteration uses keyAt/valueAt so
		// the ids are preserved into the new array.
		SparseArray<String> result = facesDetailsDb.getAllFacesRandomKey(loginUserId);
		if (result != null && result.size() > 0) {
			SparseArray<String> value = new SparseArray<String>();
			try {
				int size = result.size();
				for (int i = 0; i < size; i++) {
					int Id = result.keyAt(i);
					String randomKey = result.valueAt(i);
					try {
						String oldRandomKey = AESFileUtils.decryptText(randomKey, oldPassword);
						if (!TextUtils.isEmpty(oldRandomKey)) {
							String newRandomKey = AESFileUtils.encryptText(oldRandomKey, password);
							value.put(Id, newRandomKey);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Written in finally, so face keys re-encrypted before an error are still stored
				// for this user.
				facesDetailsDb.updateAllFacesRandomKey(loginUserId, value);
			}
		}

		// 重置安全秘钥
		DecryptManager.initInstance();
	}

	/**
	 * Converts stored message keys for every user returned by PersonalService: each key is
	 * decrypted with decryptText_Clound and re-encrypted with encryptText under the same base
	 * value, so only the cipher routine changes. All users' results are collected in one map and
	 * written in a single call after the loop; nothing is written when the user map is empty.
	 */
	public void updateAllMessageRandomKey(){
		Map<Long, String> userList = PersonalService.getPersonalService(ac).getUserInfoForUpdateRandKey();
		Map<String, String> updateList = null;
		if (userList != null && userList.size() > 0) {
			updateList = new HashMap<String, String>();
			for (Map.Entry<Long, String> entry : userList.entrySet()) {
				long userId = entry.getKey();
				String base = entry.getValue();
				Map<String, String> keyList = messageDb.getAllMessageRandKey(userId);
				if (keyList != null && keyList.size() > 0) {
					// The try wraps the whole inner loop, so the first failing key stops the
					// remaining keys of that user, while keys already added stay in updateList.
					try {
						for (Map.Entry<String, String> entryKey : keyList.entrySet()) {
							String randomKey = AESFileUtils.decryptText_Clound(entryKey.getValue(), base);
							if (!TextUtils.isEmpty(randomKey)) {
								String newRandomKey = AESFileUtils.encryptText(randomKey, base);
								updateList.put(entryKey.getKey(), newRandomKey);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			messageDb.updateAllMessageRandKey(updateList);
		}
	}

	/**
	 * 更新会话
	 * @param chat 会话
	 */
	public void updateChartList(Chat chat){
		messageDb.updateChartList(chat);
	}
	
	public void updateMessageReadStatusByChatId(String chatid, int readStatus, long fromid){
		messageDb.updateMessageReadStatusByChatId(chatid, readStatus, fromid);
	}

	public void updateMessageLiveTime(long loginUserId, long friendId, long liveTime) {
		messageDb.updateMessageLiveTime(loginUserId, friendId, liveTime);
	}

	/**
	 * Users logged in with the base password always get true; any other password type is answered
	 * by the per-friend flag stored in MessageDb.
	 */
	public boolean hasPermissionsById(long loginUserId, long friendId) {
		// 基础密码用户默认拥有权限
		if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
			return true;
		} else {
			return messageDb.hasPermissionsById(loginUserId, friendId);
		}
	}

	public void setDestroyTimeByMessageId(String messageId, long destroyTime) {
		messageDb.setDestroyTimeByMessageId(messageId, destroyTime);
	}

	/**
	 * Builds the request from the bean: the server receives the client message id, type, the
	 * bean's send content (not its content field), recipient id, media sizes, burn time and the
	 * pull key. Blocks on the network call and propagates AppException.
	 */
	public Result sendMessage(MessageBean message)  throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("msgID", message.getClientMsgId());
		params.put("msgType", message.getMessageType());
		params.put("content", message.getSendContent());
		params.put("toID", message.getFriendId());
		params.put("timeLength", message.getTimeLength());
		params.put("imageWidth", message.getImageWidth());
		params.put("imageHeight", message.getImageHeight());
		params.put("liveTime", message.getLiveTime());
		params.put("key", message.getPullKey());
		
		return MessageClient.getMessageClient().sendMessage(ac, params);
	}
	
	/**
	 * Finds the other party of each chat and attaches the contact's mark name. If a chat was
	 * stored with the login user as friendId, the other party is fromId and the mark goes to
	 * markName instead of friendMarkName. Example: login 10, chat friendId 10 and fromId 25, so
	 * the mark for 25 is set as markName.
	 */
	public List<Chat> getChatListByIdentity(long loginUserId, int identity){
		List<Chat> list = messageDb.getChatListByIdentity(loginUserId, identity);
		for (Chat chat : list) {
			long friendId = chat.getFriendId();
			boolean friendIsUserId = false;
			if (friendId == loginUserId) {
				friendId = chat.getFromId();
				friendIsUserId = true;
			}
			
			String markName = messageDb.getMarkNameFromContact(loginUserId, friendId);
			if (friendIsUserId) {
				chat.setMarkName(markName);
			} else {
				chat.setFriendMarkName(markName);
			}
		}
		return list;
	}

	 /**
	 * 获取阅后即焚时长
	 * @param friendId 获取对方id进行查询
	 * @return 时长
	 */
	public long getLiveTime(long loginUserId, long friendId) {
		 return messageDb.getLiveTime(loginUserId, friendId);
	 }
	
	/**
	 * Overload without a chat id; forwards null as chatId to the full lookup.
	 */
	public Chat getChatDetails(long loginUserId, long friendId, int groupFlag){
		return getChatDetails(null, loginUserId, friendId, groupFlag);
	}

	public Chat getChatDetails(String chatId, long loginUserId, long friendId, int groupFlag){
		return messageDb.getChatDetails(chatId, loginUserId, friendId, groupFlag);
	}

	public Chat getChat(long loginUserId, String chatId){
		return messageDb.getChat(loginUserId, chatId);
	}
	
	// 获取本地需要被删除的消息IDs
	public List<String> getLocalDeleteMessageIds(int active) {
		return messageDb.getLocalMessageIds(active);
	}

	/**
	 * 返回对方的阅后即焚时长以及用于加密的公钥字符串
	 * @param loginUserId
	 * @param friendId 好友ID
	 * @return Map 返回对方的阅后即焚时长以及用于加密的公钥字符串  liveTime：阅后即焚时长    publicKey：用于加密的公钥字符串
	 */
	public Map<String, String> getFriendLiveTimeAndPubKey(long loginUserId, long friendId) {
		return messageDb.getFriendLiveTimeAndPubKey(loginUserId, friendId);
	}

	
	
	/**
	 * 按会话显示聊天内容，从本地获取消息
	 *
	 * @param messageBeans
	 *            消息列表
	 * @param newDataFlag
	 *            是否刷新新消息
	 * @throws AppException
	 *             读取异常
	 */
	public MessageBeanList getLocalMessagesByChatId(List<MessageBean> messageBeans, long loginUserId, long friendId, String chatId, boolean newDataFlag, int newMsgCount) throws AppException {
		LogUtil.d("captain","getLocalMessagesByChatId()," + System.currentTimeMillis());
		MessageBeanList returnBeans = null;
		Long minTime = null;
		Long maxTime = null;
		int pageSize = UIConfig.PAGE_SIZE;
		if(messageBeans != null && messageBeans.size() > 0){
			if(newDataFlag){
				// If no loaded message is incoming, maxTime stays null and only pageSize shapes
				// the query.
				for (int i=messageBeans.size()-1; i>=0; --i){
					MessageBean bean = messageBeans.get(i);
					if (bean.isComing()){
						maxTime = bean.getUpdateTime();
						break;
					}
				}
				if(newMsgCount > 0){
					pageSize = newMsgCount;
				}
			}
			else{
				minTime = messageBeans.get(0).getUpdateTime();
			}
		}
		else if(newDataFlag){
			pageSize = newMsgCount;
		}
		returnBeans = messageDb.getChartDetailsListByChartId(loginUserId, friendId, chatId, minTime, maxTime, pageSize,newDataFlag);
		return returnBeans;
	}

	/**
	 * Adjusts bounds or page size by opFlag, then queries the group or personal table.
	 * PREVIOUS_PAGE sets maxTime to the first bean's time minus 1, so a first bean at 5000 gives
	 * maxTime 4999. NEXT_PAGE sets minTime to the last bean's time plus 1. Both need a non-empty
	 * messageBeans list, since they index into it. LAST_PAGE and SEARCH replace pageSize with
	 * lastPageMsgNum. Any other flag passes the caller's bounds through.
	 */
	public MessageBeanList getLocalChatRecord(List<MessageBean> messageBeans, long loginUserId, long friendId, String chatId, int opFlag, int lastPageMsgNum, int pageSize, Long minTime, Long maxTime, boolean isGroup) throws AppException{
		switch (opFlag) 
		{
		case UIConfig.FLAG_PREVIOUS_PAGE: //向下刷新
			maxTime = messageBeans.get(0).getUpdateTime()-1;
			break;
		case UIConfig.FLAG_NEXT_PAGE:  //向上刷新
			minTime = messageBeans.get(messageBeans.size() - 1).getUpdateTime()+1;
			break;
		case UIConfig.FLAG_LAST_PAGE:  //使用最后一页的消息数作为页大小
			pageSize = lastPageMsgNum;
			break;
		case UIConfig.FLAG_SEARCH:  //新消息刷新，使用最后一页的消息数作为页大小
			pageSize = lastPageMsgNum;
			break;
		default:
			break;
		}
		return isGroup ? groupMessageDb.getLocalChatRecord(loginUserId, friendId, chatId, minTime, maxTime, pageSize, opFlag) :
				messageDb.getLocalChatRecord(loginUserId, friendId, chatId, minTime, maxTime, pageSize, opFlag);
	}
	
	/**
	 * Chooses the group or personal table with isGroup; both return the page as a Bundle built by
	 * the DB helper.
	 */
	public Bundle getLocalChatRecordPage(long loginUserId, String chatId, Long minUpdateTime, Long maxUpdateTime, int pageSize, boolean isGroup){
		return isGroup ? groupMessageDb.getLocalChatRecordPage(loginUserId, chatId, minUpdateTime, maxUpdateTime, pageSize) :
			messageDb.getLocalChatRecordPage(loginUserId, chatId, minUpdateTime, maxUpdateTime, pageSize);
	}
	
	/**
	 * MessageDb takes the message id first and the user id second, the reverse of this method's
	 * parameters.
	 */
	public MessageBean getMessageDetailsByMessageId(long useId, String messageId){
		return messageDb.getMessageDetailsByMessageId(messageId, useId);
	}
	
	public int getMessageAllNotReadCount(long loginUserId, int identity){
		return messageDb.getMessageAllNotReadCount(loginUserId, identity);
	}
	
	public int getMessageNotReadCountByChatId(long loginUserId, String chatId, int notReadCount){
		return messageDb.getMessageNotReadCountByChatId(loginUserId, chatId, notReadCount);
	}
	
	public int getMessageNotReadCountByChatId(long loginUserId, String chatId){
		return messageDb.getMessageNotReadCountByChatId(loginUserId, chatId);
	}
	
	public int getMessageNotReadCount(long loginUserId){
		return messageDb.getMessageNotReadCount(loginUserId);
	}

	public int getGroupMessageNotReadCountByChatId(long loginUserId, String chatId){
		return groupMessageDb.getMessageNotReadCountByChatId(loginUserId, chatId);
	}

	/**
	 * Group unread lookup through the ChartId variant of GroupMessageDb, a separate method from
	 * the ChatId one above; dealGroupMessage uses this one to seed its unread count.
	 */
	public int getGroupMessageNotReadCountByChartId(long loginUserId, String chatId){
		return groupMessageDb.getMessageNotReadCountByChartId(loginUserId, chatId);
	}

	// 获取所有未读消息列表
	public List getUnreadMessages(long loginUserId) {
		return messageDb.getUnreadMessages(loginUserId);
	}

	/**
	 * Pulls one incremental batch and returns seven counters in the order of the comment below.
	 * Synchronized on the singleton, so two pulls cannot read the same watermarks and process the
	 * same batch at once. When the device is offline nothing is fetched and all seven slots stay
	 * 0.
	 */
	public synchronized int[] getMessageList(long loginUserId, String callByTag) throws AppException{
		// 0新消息数, 1好友邀请数, 2未读消息数, 3是否需更新公钥, 4固定为0, 5群消息数, 6通知数
		int[] result = new int[7];
		if (NetworkHelper.isNetConnected(ac)) {
			//时间戳
			long lastTime = userDataDB.getMaxMsgTime(loginUserId);
			long lastGroupTime = userDataDB.getMaxGroupMsgTime(loginUserId);
			//离散ID增量
			long maxMsgId = userDataDB.getMaxMsgId(loginUserId);
			long maxGroupMsgId = userDataDB.getMaxGroupMsgId(loginUserId);
			long maxNoticeMsgId = userDataDB.getMaxNoticeMsgId(loginUserId);
			long maxNoticeMsgTime = userDataDB.getMaxNoticeMsgTime(loginUserId);
			Map<String, Object> params = new HashMap<String, Object>();
			
			// Only for interface type 1 is lastTime sent, and it is first raised to the notice
			// time when that is later or equal; example lastTime 100 and notice time 150 sends
			// 150.
			if(AppContext.INTERFACE_TYPE==1){
				if(lastTime<=maxNoticeMsgTime) {
					lastTime = maxNoticeMsgTime;
				}
				params.put("lastTime", lastTime);
			}

			params.put("lastGroupTime", lastGroupTime);
			params.put("lastMsgID", maxMsgId);
			params.put("lastGroupMsgID", maxGroupMsgId);
			params.put("lastNoticeID", maxNoticeMsgId);

			// Language and fixed client fields are added to every pull request.
			params.put("l", AppContext.getApplication().getSystemCurrentLanguage());
	        params.put("v", "1.9");
	        params.put("userAgent", "Andriod");

			MessageBeanList list = MessageClient.getMessageClient().getMsgList(ac, params, callByTag);

			if (list != null) {
				long serverTime = list.getServerTime();
				// Values below 1000 are ignored. Otherwise the stored offset is server seconds
				// minus local seconds; example server 1,000,100 and local 1,000,000,000 ms
				// (1,000,000 s) gives 100.
				if(serverTime >= 1000) {
					//记录服务器时间与本地时间的差值（秒）
					ac.setServerTime(serverTime - (System.currentTimeMillis())/1000);
				}

				List<MessageBean> otherBeans = list.getOtherBeans();
				List<MessageBean> myBeans = list.getMyBeans();
				List<MessageBean> groupBeans = list.getGroupBeans();
				List<MessageBean> feedbackBeans = list.getFeedbackBeans();
				List<SystemNoticeBean> noticeBeans = list.getNoticeBeans();
				List<AbortMessageBean> abortBeans = list.getAbortBeans();

				// The bucket getters of MessageBeanList must return non-null lists, since their
				// sizes are read here and in the counters below.
				LogUtil.i("groupBeans", "otherBeans-size: " + otherBeans.size());
				LogUtil.i("getMessageListlastTime", "myBeans-size: "+ myBeans.size());
				// 处理好友消息
				dealOtherMessage(otherBeans, loginUserId, maxMsgId, callByTag);
				// 处理自已发送消息
				dealMyMessage(myBeans, loginUserId);
				//处理第三方消息
				dealFeedbackMessage(feedbackBeans, loginUserId);
				// 处理群组消息
				dealGroupMessage(groupBeans, loginUserId, maxGroupMsgId);
				LogUtil.i("getMessageListlastTime", "groupBeans-size: "+ groupBeans.size());
				//处理通知
				dealNoticeMessage(noticeBeans, loginUserId, maxNoticeMsgId);
				//获取不在线的阅后即焚信息
				dealAbortMessage(abortBeans,loginUserId);
				
				// Slot 0 counts personal plus feedback messages from this batch; slot 2 is read
				// from the DB after every bucket was saved, so it includes the new messages, and
				// slots 2 and 4 are set even when the server returned no list.
				result[0] = otherBeans.size() + feedbackBeans.size();
				result[1] = list.getNewFriendInviteCount();
				result[5] = groupBeans.size();
				result[6] = noticeBeans.size();
				result[3] = list.getHasUpdatePubkey();
			}
			result[2] = getMessageAllNotReadCount(loginUserId, ac.getLoginPasswordType());
			result[4] = 0;
		}
		return result;
	}

	/**
	 * Each aborted (burn-after-reading) message is handed to UIHelper for a UI refresh; nothing is
	 * stored here.
	 */
	public void dealAbortMessage(List<AbortMessageBean> abortBeans, long loginUserId) {
		if (abortBeans != null && abortBeans.size() > 0) {
			for (int i = 0; i < abortBeans.size(); i++) {
				AbortMessageBean abortMessageBean = abortBeans.get(i);
				UIHelper.startRefreshAbotrMessage(ac, abortMessageBean);
			}
		}
	}

	/**
	 * Saves new system notices inside one systemNoticeDb transaction. A notice is stored only when
	 * no row with its id exists yet, and each new one bumps the notice chat row's unread count and
	 * ensures a contact with id -1 named from R.string.mixin_assist. The watermarks are written
	 * only after the loop succeeds; an exception skips them, so the next pull asks from the old
	 * id.
	 */
	public void dealNoticeMessage(List<SystemNoticeBean> noticeBeans, long loginUserId, long maxNoticeMsgId) {
		if (noticeBeans != null && noticeBeans.size() > 0) {
			systemNoticeDb.beginTransaction();
			try {
				for (int i = 0; i < noticeBeans.size(); i++) {
					SystemNoticeBean noticeBean = noticeBeans.get(i);
					
					// The id watermark becomes the highest notice id seen, even for notices
					// already stored.
					if (noticeBean.getId() > maxNoticeMsgId) {
						maxNoticeMsgId = noticeBean.getId();
					}
					
					if (systemNoticeDb.getNoticeCount(loginUserId, ""+noticeBean.getId()) == 0) {
						systemNoticeDb.saveFriendGroupNotice(noticeBean, loginUserId);
						
						// Notice chats use the other-party id -1; example login 42 gives chat id
						// "42_-1".
						String currentChartId = loginUserId + "_" + -1;
						Chat chat = new Chat();
						chat.setChatId(currentChartId);
						chat.setUserId(loginUserId);
						chat.setFromId(-1);
						chat.setFriendId(-1);
						chat.setLastMessageId("" + noticeBean.getId());
						chat.setGroupFlag(EnumType.CHATTYPE.NOTICE.value);
						chat.setUpdateTime(noticeBean.getCreateTime());
						// The unread count is the stored count for this chat plus one per newly
						// saved notice.
						int count = messageDb.getMessageNotReadCountByChartId(loginUserId, currentChartId);
						count++;
						chat.setNotReadCount(count);
						
						// Each chat row update runs in its own short MessageDb transaction, nested
						// inside the outer notice transaction.
						messageDb.beginTransaction();
						messageDb.updateChartList(chat);
						messageDb.setTransactionSuccessful();
						messageDb.endTransaction();
						
						UserBean info = new UserBean();
						info.setUserId(-1);
						info.setNickName("");
						info.setAvatar("");
						info.setNiCheng(ac.getString(R.string.mixin_assist));

						PersonalService.getPersonalService(ac).saveContactUserInfo(info);
					}
				}
				
				systemNoticeDb.setTransactionSuccessful();
				userDataDB.setMaxNoticeMsgId(loginUserId, maxNoticeMsgId);
				// The time watermark is the createTime of the last notice in the list, not the
				// largest one, so it relies on the server's ordering.
				userDataDB.setMaxNoticeMsgTime(loginUserId, noticeBeans.get(noticeBeans.size() - 1).getCreateTime());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				systemNoticeDb.endTransaction();
			}
		}
	}
	
	/**
	 * Stores incoming one-to-one messages. For each bean it downloads media when needed, builds
	 * the chat id, verifies and re-wraps the pull key, saves the message, bumps the chat's unread
	 * count and may refresh the sender's avatar. Every bean is saved even when decryption failed,
	 * marked DESCRYPT_FAILED so it still appears in the chat. The watermarks are stored after the
	 * loop.
	 */
	public void dealOtherMessage(List<MessageBean> otherBeans, long loginUserId, long maxMsgId, String callByTag){
		if (otherBeans != null && otherBeans.size() > 0) {
			LogUtil.e("PushServer", "otherBeans");
			PersonalService personalService = PersonalService.getPersonalService(ac);
			// The private key opens the RSA-wrapped pull keys, and the base password re-encrypts
			// the recovered random key for storage.
			String privateKey = personalService.getPrivateKey(loginUserId);
			String password = personalService.getLoginBasePassword(loginUserId);
			for (int i = 0; i < otherBeans.size(); i++) {
				MessageBean messageBean = otherBeans.get(i);
				// The id watermark tracks the highest server id in the batch, whatever order the
				// beans arrive in.
				if(messageBean.getServerMsgId() > maxMsgId){
					maxMsgId = messageBean.getServerMsgId();
				}
				
				String messageType = messageBean.getMessageType();
				// Voice, video and picture content holds a network URL. When external storage is
				// mounted, the file is downloaded into the account's MSource folder unless it
				// already exists there or the URL contains "mp4". On success the content is
				// replaced by the local path; a failed download or missing storage marks the bean
				// DESCRYPT_FAILED.
				if(EnumType.MessageType.VOICE.value.equals(messageType) ||
					EnumType.MessageType.VIDEO.value.equals(messageType) ||
					EnumType.MessageType.PICTURE.value.equals(messageType)){
					String netFileUrl = messageBean.getContent();
					String filePath = "";
					String storageState = Environment.getExternalStorageState();
					if(storageState.equals(Environment.MEDIA_MOUNTED)){
						filePath = AppConfig.HOST+ac.getEchoAccountNo()+"/MSource/";
						File file = new File(filePath);
						if(!file.exists()){
							file.mkdirs();
						}
					}
					if(!TextUtils.isEmpty(filePath)){
						//视频文件不在此处下载
						if(!messageBean.getContent().contains("mp4")){
							File file = new File(filePath +FileUtils.getFileName(messageBean.getContent()));	
							if(!file.exists()){
								try {
									String localFileUrl = AppClient.getNetFile(netFileUrl, filePath, 1);
									messageBean.setContent(localFileUrl);
								} catch (Exception e) {
									messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
								}
							}
						}
					}else{
						messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
					}
					// For burn-after-reading voice, liveTime is raised to the clip length when
					// shorter; example timeLength 15 and liveTime 10 gives liveTime 15.
					if(EnumType.MessageType.VOICE.value.equals(messageType) && messageBean.getLiveTime()>0){
						if(messageBean.getTimeLength() > messageBean.getLiveTime()){
							messageBean.setLiveTime(messageBean.getTimeLength());
						}
					}
				}else if(EnumType.MessageType.TEXT.value.equals(messageType) || 
						EnumType.MessageType.LINK.value.equals(messageType) ||
						EnumType.MessageType.LOCAL_FILE.value.equals(messageType)){
				}else if(EnumType.MessageType.GROUP_FILE.value.equals(messageType)){
				}
				
				long fromId = messageBean.getFromId();
				long toId = messageBean.getFriendId();
				
				// The chat id always puts the login user first, so both directions share one chat;
				// with login 10, a message from 25 to 10 and one from 10 to 25 both get "10_25".
				String currentChartId;
				if(fromId == loginUserId){
					currentChartId = fromId + "_" + toId;
				}else{
					currentChartId = toId + "_" + fromId;
				}
				messageBean.setChatId(currentChartId);
				messageBean.setUserId(loginUserId);
				messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
				
				// Pull key layout: the first 4 characters are a check, the rest is the random key
				// RSA-encrypted with this user's public key. The decrypted key is accepted only
				// when the first 4 characters of its MD5RandomKey digest equal the check. It is
				// then stored AES-encrypted under the base password. A key shorter than 4
				// characters throws in substring and is caught as a failure, and an empty key also
				// marks the bean failed.
				String key = messageBean.getPullKey();
				if(!TextUtils.isEmpty(key)){
					try {
						/*获取到的key值真正的值来自于randomkey 但是需要进行MD5校验判断是否有异常*/
						String check = key.substring(0, 4);
						String pullKey = key.substring(4, key.length());
						String randomKey = RSACoder.decryptByPrivateKey(pullKey,privateKey);
						//校验解密后秘钥的MD5前4位
						if(Md5Util.MD5RandomKey(randomKey).substring(0, 4).equals(check)){
							messageBean.setRandomKey(AESFileUtils.encryptText(randomKey, password));
						}else {
							messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						}	
					} catch (Exception e) {
						e.printStackTrace();
						messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
					}
				}
				else{
					messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
				}
				messageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.value);
				Chat chat = new Chat();
				chat.setChatId(currentChartId);
				chat.setUserId(loginUserId);
				chat.setFromId(fromId);
				chat.setFriendId(toId);
				chat.setLastMessageId(messageBean.getClientMsgId());
				chat.setUpdateTime(messageBean.getUpdateTime());
				chat.setGroupFlag(EnumType.CHATTYPE.PERSON.value);
				// The unread count is the stored count for this chat plus one, computed before the
				// chat row is rewritten.
				int count = messageDb.getMessageNotReadCountByChartId(loginUserId, currentChartId);
				count++;
				chat.setNotReadCount(count);
				messageDb.beginTransaction();
				messageDb.updateChartList(chat);
				messageDb.setTransactionSuccessful();
				messageDb.endTransaction();
				

				// The other party's profile comes from the friend fields when the login user sent
				// the message, or from the sender fields when it was received; if neither id
				// matches, the bean keeps its defaults.
				UserBean info = new UserBean();
				if (loginUserId == fromId) {
					info.setUserId(messageBean.getFriendId());
					info.setNickName(messageBean.getFriendNickName());
					info.setNiCheng(messageBean.getFriendNiCheng());
					info.setAvatar(messageBean.getFriendAvatar());
				} else if (loginUserId == toId) {
					info.setUserId(messageBean.getFromId());
					info.setNickName(messageBean.getNickName());
					info.setNiCheng(messageBean.getNiCheng());
					info.setAvatar(messageBean.getAvatar());
				}

				// Triggers an image fetch only when the stored avatar differs from the one carried
				// by the message.
				updateFriendAvatar(info, UPDATE_AVATAR_OTHER_BEAN);
				
				PersonalService.getPersonalService(ac).updateLastUpdateTime(loginUserId, messageBean.getUpdateTime());
			}
			
			LogUtil.d("captain","Update maxMsgId:" + maxMsgId);
			userDataDB.setMaxMsgId(loginUserId, maxMsgId);
			// The time watermark is the update time of the last bean in the list, so it relies on
			// the server sending beans in time order.
			userDataDB.setMaxMsgTime(loginUserId, otherBeans.get(otherBeans.size() - 1).getUpdateTime());
		}
	}
	
	/**
	 * Stores feedback messages exchanged with the assistant account and then acknowledges them to
	 * the server. Media handling matches dealOtherMessage, but the random key sits in the pull key
	 * after the 4-character check without RSA wrapping. No watermark is advanced here; the
	 * acknowledgement tells the server these ids were read.
	 */
	public void dealFeedbackMessage(List<MessageBean> beans, long loginUserId){
		if (beans != null && beans.size() > 0) {
			LogUtil.e("PushServer", "FeedbackMessage");
			PersonalService ps = PersonalService.getPersonalService(ac);
			BusinessService.getBusinessService(ac);
			String password = ps.getLoginBasePassword(loginUserId);
			
    		Map<String, Object> params = new HashMap<String, Object>();
    		JSONObject paramsValue = new JSONObject();
    		String paramsKey = "msgList";
			for (int i = 0; i < beans.size(); i++) {
				MessageBean messageBean = beans.get(i);

	    		try {
					// Server ids are collected as a JSON object keyed by position; example ids 501
					// and 502 give {"0":501,"1":502}, sent as the msgList parameter.
					paramsValue.put(i + "", messageBean.getServerMsgId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		
				String messageType = messageBean.getMessageType();
				if (EnumType.MessageType.VOICE.value.equals(messageType)
						|| EnumType.MessageType.VIDEO.value.equals(messageType)
						|| EnumType.MessageType.PICTURE.value.equals(messageType)) {
					String netFileUrl = messageBean.getContent();
					String filePath = "";
					String storageState = Environment.getExternalStorageState();
					if (storageState.equals(Environment.MEDIA_MOUNTED)) {
						filePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/";
						File file = new File(filePath);
						if (!file.exists()) {
							file.mkdirs();
						}
					}
					if (!TextUtils.isEmpty(filePath)) {
						// 视频文件不在此处下载
						if (!messageBean.getContent().contains("mp4")) {
							File file = new File(filePath + FileUtils.getFileName(messageBean.getContent()));
							if (!file.exists()) {
								try {
									String localFileUrl = AppClient.getNetFile(netFileUrl, filePath, 1);
									messageBean.setContent(localFileUrl);
								} catch (Exception e) {
									messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
								}
							}
						}
					} else {
						messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
					}
					if (EnumType.MessageType.VOICE.value.equals(messageType)) {
						if (messageBean.getLiveTime() > 0) {
							if (messageBean.getTimeLength() > messageBean.getLiveTime()) {
								messageBean.setLiveTime(messageBean.getTimeLength());
							}
						}
					}
				} else if (EnumType.MessageType.TEXT.value.equals(messageType)
						|| EnumType.MessageType.LINK.value.equals(messageType)
						|| EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
				} else if (EnumType.MessageType.GROUP_FILE.value.equals(messageType)) {
				}

				long fromId = messageBean.getFromId();
				long toId = messageBean.getFriendId();

				String currentChartId;
				
				// 助手账号以 -2 为会话发起方，其他账号以 -2 为会话对方
				boolean isAssistant = ps.isAssistant(loginUserId);
				// The assistant's id and the other account's id are ordered as the comment above
				// says. Example: a normal user 42 gets "42_" followed by
				// AppConfig.ASSISTANT_USER_ID, while the assistant gets
				// AppConfig.ASSISTANT_USER_ID, "_" and the sender id.
				currentChartId = (isAssistant ? AppConfig.ASSISTANT_USER_ID : loginUserId) + "_" + (isAssistant ? fromId : AppConfig.ASSISTANT_USER_ID);
				
				messageBean.setChatId(currentChartId);
				messageBean.setUserId(loginUserId);
				messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);

				String key = messageBean.getPullKey();
				if (!TextUtils.isEmpty(key)) {
					try {
						/* 获取到的key值真正的值来自于randomkey 但是需要进行MD5校验判断是否有异常 */
						String check = key.substring(0, 4);
						// Unlike one-to-one messages, the key after the check is used as-is; the
						// same 4-character MD5RandomKey check guards it.
						String randomKey = key.substring(4, key.length());
						// 校验秘钥的MD5前4位
						if (Md5Util.MD5RandomKey(randomKey).substring(0, 4).equals(check)) {
							messageBean.setRandomKey(AESFileUtils.encryptText(randomKey, password));
						} else {
							messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						}
					} catch (Exception e) {
						e.printStackTrace();
						messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
					}
				} else {
					messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
				}
				messageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.value);
				Chat chat = new Chat();
				chat.setChatId(currentChartId);
				chat.setUserId(loginUserId);
				chat.setFromId(fromId);
				chat.setFriendId(toId);
				chat.setLastMessageId(messageBean.getClientMsgId());
				chat.setUpdateTime(messageBean.getUpdateTime());
				chat.setGroupFlag(EnumType.CHATTYPE.PERSON.value);
				int count = messageDb.getMessageNotReadCountByChartId(loginUserId, currentChartId);
				count++;
				chat.setNotReadCount(count);
				
				// When the message is addressed to the assistant id, the sender's profile is saved
				// so the assistant's chat list can show it; the nickname and avatar come from the
				// sender fields but NiCheng from the friend field.
				if (toId == AppConfig.ASSISTANT_USER_ID) {
					UserBean userBean = new UserBean();
					userBean.setUserId(fromId);
					userBean.setNickName(messageBean.getNickName());
					userBean.setNiCheng(messageBean.getFriendNiCheng());
					userBean.setAvatar(messageBean.getAvatar());
					ps.saveUserInfo(userBean);
				}

				messageDb.beginTransaction();
				messageDb.updateChartList(chat);
				messageDb.setTransactionSuccessful();
				messageDb.endTransaction();
			}
			
    		params.put(paramsKey, paramsValue.toString());
			String errorCode = "";
			// Acknowledges up to three times: errorCode starts empty, each pass first checks
			// whether the previous attempt returned the success code, and an AppException leaves
			// errorCode unchanged so the next pass retries.
			for (int i = 0; i < 3; i++) {
				if (UIConfig.JSON_SUCCESS_CODE.equals(errorCode)) {
					break;
				}
				try {
					Result result = MessageClient.getMessageClient().readFeedbackMsg(ac, params);
					errorCode = result.getErrorCode();
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 处理自己发送的消息
	 * @param myBeans
	 */
	public void dealMyMessage(List<MessageBean> myBeans, long loginUserId){
		if (myBeans != null && myBeans.size() > 0) {
			messageDb.beginTransaction();
			for (int i = 0; i < myBeans.size(); i++) {
				MessageBean myBean = myBeans.get(i);
				
				// 本地状态为 ABOTRMESSAGE 的消息不再刷新状态
				MessageBean tmpBean = getMessageService(ac).getMessageDetailsByMessageId(loginUserId, myBean.getClientMsgId());
				// Messages already marked ABOTRMESSAGE locally keep that status and get no UI
				// refresh.
				if(!tmpBean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.value)){
					String sendStatus = myBean.getSendStatus();
					long destroyTime = 0;
					// A read message starts its burn countdown: destroyTime is now plus liveTime
					// seconds in milliseconds, example liveTime 30 gives now + 30000; a negative
					// liveTime or any other status leaves destroyTime 0.
					if (sendStatus.equals(EnumType.SendStatus.HAS_READ.value)) {
						long livetime = messageDb.getMessageLiveTimeByMessageId(myBean.getClientMsgId());
						if (livetime >= 0) {
							destroyTime = System.currentTimeMillis() + livetime * 1000;
						}
					}

					messageDb.updateMessagePublishStatus(myBean.getClientMsgId(), myBean.getSendStatus(), destroyTime);
					// The UI is told the new status and destroy time for each message right after
					// the DB row is updated.
					UIHelper.startRefreshMessageStatus(ac, myBean.getClientMsgId(), myBean.getSendStatus(), destroyTime);
				}
			}
			messageDb.setTransactionSuccessful();
			messageDb.endTransaction();
		}
	}
	
	/**
	 * 处理群组地消息
	 * @param groupBeans
	 * @param maxGroupMsgId
	 */
	public void dealGroupMessage(List<MessageBean> groupBeans, long loginUserId, long maxGroupMsgId){
		if (groupBeans != null && groupBeans.size() > 0) {
			PersonalService personalService = PersonalService.getPersonalService(ac);
			String password = personalService.getLoginBasePassword(loginUserId);
			for (int i = 0; i < groupBeans.size(); i++) {
				MessageBean messageBean = groupBeans.get(i);
				if(messageBean.getServerMsgId() > maxGroupMsgId){
					maxGroupMsgId = messageBean.getServerMsgId();
				}
				try {
					String messageType = messageBean.getMessageType();
					if(EnumType.MessageType.VOICE.value.equals(messageType) ||
						EnumType.MessageType.VIDEO.value.equals(messageType) ||
						EnumType.MessageType.PICTURE.value.equals(messageType)){
						String netFileUrl = messageBean.getContent();
						String filePath = "";
						String storageState = Environment.getExternalStorageState();
						if(storageState.equals(Environment.MEDIA_MOUNTED)){
							filePath = AppConfig.HOST+ac.getEchoAccountNo()+"/MSource/";
							File file = new File(filePath);
							if(!file.exists()){
								file.mkdirs();
							}
						}
						if(!TextUtils.isEmpty(filePath)){
							//视频文件不在此处下载
							if(!messageBean.getContent().contains("mp4")){
								File file = new File(filePath + FileUtils.getFileName(messageBean.getContent()));
								if(!file.exists()){
									try {
										String localFileUrl = AppClient.getNetFile(netFileUrl, filePath, 1);
										messageBean.setContent(localFileUrl);
									} catch (Exception e) {
										messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
									}
								}
							}
						}else{
							messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						}
					}else if(EnumType.MessageType.TEXT.value.equals(messageType) || 
							EnumType.MessageType.LINK.value.equals(messageType) ||
							EnumType.MessageType.LOCAL_FILE.value.equals(messageType)){
					}else if(EnumType.MessageType.GROUP_FILE.value.equals(messageType)){
						
					}
					
					long fromId = messageBean.getFromId();
					// For group messages the chat's other-party id is the group id, not the
					// sender.
					long toId = messageBean.getGroupID();
					String currentChartId;
					currentChartId = loginUserId+"_" + messageBean.getGroupID();
					messageBean.setChatId(currentChartId);
					// setUserId must come before the key lookup below, which reads the group key
					// by the bean's user id.
					messageBean.setUserId(loginUserId);
					messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
					
					String key = messageBean.getPullKey();
					if(!TextUtils.isEmpty(key)){
						// Two-step unwrap: the stored group key is AES-decrypted with
						// AppConfig.APP_ENCRYPTO_KEY, the result decrypts the pull key, and a
						// non-empty random key is re-encrypted under the base password for
						// storage.
						try {
							// 先解出群组秘钥，再用其解出消息秘钥
							String pubKey = groupDB.getGroupPubKey(messageBean.getGroupID(), messageBean.getUserId());

							String srcKey = AESFileUtils.decryptText(pubKey, AppConfig.APP_ENCRYPTO_KEY);
							String randomKey= AESFileUtils.decryptText(messageBean.getPullKey(), srcKey);
							if (!TextUtils.isEmpty(randomKey)) {
								messageBean.setRandomKey(AESFileUtils.encryptText(randomKey, password));
							}else {
								messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
							}
						} catch (Exception e) {
							e.printStackTrace();
							messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						}
					}
					else{
						messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
					}
					
					// The sender's contact mark is attached to the message, with an empty string
					// when the contact has none.
					String mark = personalDb.getFriendMark(loginUserId, messageBean.getFromId());
					if(TextUtils.isEmpty(mark)){
						mark = "";
					}
					messageBean.setFriendMark(mark);
					UserBean info = new UserBean();
					if(loginUserId==fromId){
						info.setUserId(messageBean.getFriendId());
						info.setAvatar(messageBean.getFriendAvatar());
					}
					else {
						info.setUserId(messageBean.getFromId());
						info.setAvatar(messageBean.getAvatar());
					}
					// Avatar refresh for the sender, or for the friend fields when the login user
					// sent the message.
					updateFriendAvatar(info);
					boolean value = groupMessageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.value);
					Chat chat = new Chat();
					chat.setChatId(currentChartId);
					chat.setUserId(loginUserId);
					chat.setFromId(fromId);
					chat.setFriendId(toId);
					chat.setLastMessageId(messageBean.getClientMsgId());
					chat.setUpdateTime(messageBean.getUpdateTime());
					chat.setGroupFlag(EnumType.CHATTYPE.GROUP.value);
					// Push setting of the group, read with the context's login user id, is copied
					// onto the chat row together with the unread count.
					int count = getMessageService(ac).getGroupMessageNotReadCountByChartId(loginUserId, currentChartId);
					int isPush = getGroupIsPush(ac.getLoginUserId(), toId);
					if(value){
						count++;
					}
					chat.setNotReadCount(count);
					chat.setIsPush(isPush);
					groupMessageDb.updateChartList(chat);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i("getMessageListlastTime", "e: "+ e.getMessage() + "dealGroupMessage: "+ messageBean.getFileName()+", content = "+messageBean.getContent());
				}
			}
			
			userDataDB.setMaxGroupMsgId(loginUserId, maxGroupMsgId);
			// The time watermark is the last bean's update time, relying on server order.
			userDataDB.setMaxGroupMsgTime(loginUserId, groupBeans.get(groupBeans.size() - 1).getUpdateTime());
		}
	}

    /**
     * Overload used by dealGroupMessage; forwards -1 as the message code.
     */
    public void updateFriendAvatar(final UserBean info){
		updateFriendAvatar(info, -1);
	}

	/**
	 * Compares the avatar in the stored user info with the one in info; when they differ,
	 * BusinessService.getImageFiles is given a one-element list and a Handler message carrying
	 * info, and when that message reaches the handler the contact is saved. AppException from the
	 * lookup is printed and the update skipped.
	 */
	public void updateFriendAvatar(final UserBean info, int what) {
		try { 
			if(!PersonalService.getPersonalService(ac).getUserInfo(ac.getLoginUserId(), info.getUserId(), false).getAvatar().equals(info.getAvatar())){
				List<UserBean> list = new ArrayList<UserBean>();
				list.add(info);
				Message msg = handler.obtainMessage(UPDATE_AVATAR_OTHER_BEAN, info);
				BusinessService.getBusinessService(ac).getImageFiles(list, msg);
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
    }

	public void updateDownloadProcessState(MessageBean message) {
		messageDb.updateFileProcessState(message);
	}
	
	/**
	 * Returns the result of GroupMessageDb.saveMessage; dealGroupMessage treats true as a message
	 * that adds to the unread count.
	 */
	public boolean saveGroupMessage(MessageBean message, int type){
		return groupMessageDb.saveMessage(message, type);
	}
	
	/**
	 * Same window rules as getLocalMessagesByChatId, but the caller's pageSize is kept when
	 * messages are loaded. With an empty list and newDataFlag, pageSize becomes the chat's stored
	 * group unread count.
	 */
	public MessageBeanList getLocalGroupMessagesByChatId(List<MessageBean> messageBeans, long loginUserId, long friendId, String chatId, boolean newDataFlag, int pageSize) throws AppException {
		MessageBeanList returnBeans = null;
		Long minTime = null;
		Long maxTime = null;
		if(messageBeans != null && messageBeans.size() > 0){
			if(newDataFlag){
				for (int i=messageBeans.size()-1; i>=0; --i){
					MessageBean bean = messageBeans.get(i);
					if (bean.isComing()){
						maxTime = bean.getUpdateTime();
						break;
					}
				}
			}
			else{
				minTime = messageBeans.get(0).getUpdateTime();
			}
		}
		else if(newDataFlag){
			pageSize = groupMessageDb.getMessageNotReadCountByChatId(loginUserId, chatId);
		}
		returnBeans = groupMessageDb.getChartDetailsListByChartId(loginUserId, friendId, chatId, minTime, maxTime, pageSize,newDataFlag);
		return returnBeans;
	}
	
	public int getCountSinceLastUnreadMsg(long loginUserId){
		return groupMessageDb.getCountSinceLastUnreadMsg(loginUserId);
	}
	
	public void SetMaxUpdateStamp(long loginUserId){
	}

	/**
	 * Chats without a mark name get the group's name, looked up by the chat's friendId (the group
	 * id), as friendMarkName.
	 */
	public List<Chat> getGroupChatListByIdentity(long loginUesrId, int identity) {
		List<Chat> list = groupMessageDb.getChatListByIdentity(loginUesrId, identity);
		for (Chat chat : list) {
			if(TextUtils.isEmpty(chat.getMarkName())){
				String mark = groupDB.getGroupName(loginUesrId, chat.getFriendId());
				chat.setFriendMarkName(mark);
			}
		}
		return list;
	}
	
	/**
	 * Notice-assistant chats come from SystemNoticeDb, not from the message tables.
	 */
	public List<Chat> getAssitListByIdentity(long loginUesrId, int identity){
		List<Chat> list = systemNoticeDb.getChatListByIdentity(loginUesrId, identity);
		return list;
	}
	
	public Chat getGroupChatDetails(long loginUserId, long friendId, int groupFlag){
		return groupMessageDb.getChatDetails(loginUserId, friendId, groupFlag);
	}
	
	public String getGroupName(long userId, Chat chat){
		return groupMessageDb.getGroupName(userId, chat);
	}
	public void deleteGroupMessageByChatId(String chatId){
		groupMessageDb.deleteGroupMessageByChatId(chatId);
	}
	public void deleteGroupChat(String chatId){
		groupMessageDb.deleteChartByChartId(chatId);
	}
	public void deleteMessageByMsgId(long UserId, String messageId) {
		messageDb.deleteMessageByMsgId(messageId, UserId);
	}
	public void delGroupMessageByMsgId(long UserId, String messageId){
		groupMessageDb.deleteMessageByMsgId(UserId, messageId);
	}
	public void deleteMessageByGroupId(long UserId, long groupId, int enumTypeFlag){
		groupMessageDb.deleteChatByGroupId(UserId, groupId,enumTypeFlag);
	}
	/**
	 * The bean is read before deletion so its chat can still be found; after deletion, if
	 * getMessageDetailMsgCount reports no messages left, the chat row is removed too.
	 */
	public void deleteGroupMessageByMsgId(long UserId, String messageId){
		MessageBean bean = groupMessageDb.getMessageDetailsByMessageId(UserId, messageId);
		delGroupMessageByMsgId(UserId, messageId);
		int iMsgCnt = groupMessageDb.getMessageDetailMsgCount(bean);
		if(iMsgCnt == 0){
			groupMessageDb.deleteChartByChartId(bean.getChatId());
		}
	}
	/**
	 * Resolves message to chat to flag; both lookups must return a row, since their results are
	 * dereferenced.
	 */
	public int getGroupFlagByMessageId(long UserId, String messageId) {
		MessageBean bean = groupMessageDb.getMessageDetailsByMessageId(UserId, messageId);
		Chat chat = groupMessageDb.getChatDetailsByChatId(bean.getChatId());
		return chat.getGroupFlag();
	}
	public void updateGroupMessageStatus(String messageId, String sendStatus) {
		groupMessageDb.updateMessageStatus(messageId, sendStatus);
	}
	
	public void updateGroupMessageSendTime(String messageId, long sendTime) {
		groupMessageDb.updateMessageSendTime(messageId, sendTime);
	}
	
	public MessageBean getGroupMessageDetailsByMessageId(long userId, String messageId) {
		return groupMessageDb.getMessageDetailsByMessageId(userId, messageId);
		
	}
	
	/**
	 * Same lookup as getGroupMessageDetailsByMessageId; getGroupDetailByMessageId uses it for the
	 * id taken from the message table.
	 */
	public MessageBean getGroupMessageDetailsByLastMessageId(long userId, String messageId) {
		return groupMessageDb.getMessageDetailsByMessageId(userId, messageId);
		
	}
	
	public MessageBean getGroupDetailByMessageId(long userID, long friendId) {
		// 会话不存在或无最后消息ID时，从消息表中取最后一条消息并回写到会话
		MessageBean bean;
		Chat chat = groupMessageDb.getChatDetail(userID, friendId);
		if (chat == null || chat.getLastMessageId() == null) {
			// The id found in the message table is written to the chat before being read back, so
			// the next call takes the chat's stored id; example id 77 is stored and looked up as
			// "77".
			long lastMessageId = groupMessageDb.getLastMessageId(userID, friendId);
			groupMessageDb.updateChartLastMsgId(userID, friendId, ""+lastMessageId);
			bean = getGroupMessageDetailsByLastMessageId(userID, ""+lastMessageId);
		} else {
			bean = getGroupMessageDetailsByMessageId(userID, chat.getLastMessageId());
		}
		return bean;
	}	
	
	public void updateGroupMessageStatusAndContent(MessageBean message){
		groupMessageDb.updateMessageStatusAndContent(message);
	}

	/**
	 * Runs on the cached thread pool: collects the login user's message ids from MessageDb, asks
	 * the server for their send status, keeps only statuses that getJsonToStatus accepts and
	 * applies them through dealMyMessage on that worker thread. Nothing is sent when no ids are
	 * found.
	 */
	public void updateAllMessageStatus() {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			// 从服务器查询消息的发送状态
			public void run() {
				String msgArrayID = messageDb
						.getMessageIDForSendStatus(ac.getLoginUserId());
				if (msgArrayID != null && !"".equals(msgArrayID)) {
					Map<String, Object> params = new HashMap<>();
					params.put("msgID", msgArrayID);
					try {
						Result result = MessageClient.getMessageClient()
								.getSendMessageStatus(ac, params);
						String key = result.getErrorCode();
						if (key != null && UIConfig.JSON_SUCCESS_CODE.equals(key)) {
							Map<String, String> statusMap = getJsonToStatus(result.getValue());
							if (statusMap != null) {
								List<MessageBean> myMessages = getMyMessage(statusMap);
								dealMyMessage(myMessages, ac.getLoginUserId());
							}
						}
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds one bean per map entry holding only the client id and status, which is all
	 * dealMyMessage reads from them.
	 */
	public List<MessageBean> getMyMessage(Map<String, String> value) {
		List<MessageBean> myMessage = new ArrayList<>();
		for (String msgId : value.keySet()) {
			MessageBean msg = new MessageBean();
			msg.setClientMsgId(msgId);
			msg.setSendStatus(value.get(msgId));
			myMessage.add(msg);
		}
		return myMessage;
	}

	/**
	 * Converts the server value to a map of message id to status. Entries with status 1 or 2 are
	 * skipped, a missing status counts as -1 and is skipped, and status 3 or higher with a
	 * non-empty msgID is kept. Example [{"msgID":"a","status":3.0},{"msgID":"b","status":1.0}]
	 * gives {"a":"3"}. Returns null for a null or empty-string value.
	 */
	public Map<String, String> getJsonToStatus(Object value){
		Map<String,String> listStatusMap = null;
		if (value != null && !"".equals(value)) {
			listStatusMap = new HashMap<>();
			String json = JsonUtil.object2Json(value);
			List<Object> dataList = JsonUtil.json2List(json);
			for (int i = 0; i < dataList.size(); i++) {
				Map<?,?> dataMap = JsonUtil.json2Map(JsonUtil.object2Json(dataList.get(i)));
				int status = -1;
				if (dataMap.get("status") != null) {
					// The status is cast to Double, so the JSON helper must return numbers as
					// Double.
					double d = (Double) dataMap.get("status");
					status = (int) d;
					if(status == 2 || status == 1){
						continue;
					}
				}
				String msgId = "";
				if (dataMap.get("msgID") != null) {
					msgId = (String) dataMap.get("msgID");
				}
				if(status >=3 && !"".equals(msgId)){
					listStatusMap.put(msgId, status + "");
				}
			}
		}
		return listStatusMap;
	}

	public List<MessageBean> getAllSendingMessage(long userId,String state){
		List<MessageBean> msgList = messageDb.getSpecialStateMessageList(userId, state);
		return msgList;
	}

	public List<MessageBean> getAllDownloadingMessage(long userId, String state) {
		// Same state query as getAllSendingMessage but limited to LOCAL_FILE messages.
		List<MessageBean> msgList = messageDb.getSpecialStateMessageList(userId, state, EnumType.MessageType.LOCAL_FILE.value);
		return msgList;
	}

	public List<MessageBean> getAllSendingMessageForGroup(long userId,String state){
		List<MessageBean> msgList = groupMessageDb.getMessageDetailsBySendSatus(userId, state);
		return msgList;
	}

	public List<MessageBean> getAllDownloadingMessageForGroup(long userId, String state) {
		List<MessageBean> msgList = groupMessageDb.getMessageDetailsBySendSatus(userId, state, EnumType.MessageType.LOCAL_FILE.value);
		return msgList;
	}

	public void deleteMessageByMessageID(long userId,String MessageId){
		messageDb.deleteMessageByMsgId(MessageId,userId);
	}

	public void deleteMessageBySendStatus(long userId,String MessageStatus){
		messageDb.deleteMessageBySendstatus(userId,MessageStatus);
	}

	/**
	 * Collects every ABOTRMESSAGE message of the user and deletes each by client id, one call per
	 * message.
	 */
	public void deleteAllAbotrMessage(long userId){
		List<MessageBean> messageBeanList = messageDb.getSpecialStateMessageList(userId, EnumType.SendStatus.ABOTRMESSAGE.value);
		if (messageBeanList != null) {
			if (messageBeanList.size() > 0) {
				for (MessageBean messageBean : messageBeanList) {
					messageDb.deleteMessageByMsgId(messageBean.getClientMsgId(),userId);
				}
			}
		}
	}

	public void dealMessageLivingByMsgId(long userId, String messageId) {
		messageDb.updateMessageLivingTime(userId,messageId);
	}

	// 重新下载消息中的链接图片，并更新本地路径
	public void getImageFiles(final MessageBean msgBean,final int MessageCategory){
		String dir = AppConfig.HOST + ac.getEchoAccountNo() + "/MessagePicture/";
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {

			@Override
			public void updateSql(long id, String filePath) {
				if(!TextUtils.isEmpty(filePath)){
					if(MessageCategory==EnumType.CHATTYPE.PERSON.value){
						messageDb.udpateLinkImageLocalPath(msgBean.getClientMsgId(), filePath);
					}else if(MessageCategory==EnumType.CHATTYPE.GROUP.value){
						groupMessageDb.udpateLinkImageLocalPath(msgBean.getClientMsgId(), filePath);
					}
				}
			}

			@Override
			public void Start() {
				if(msgBean!=null){
				String msgLinkUrl = msgBean.getLinkImageURL();
				if(!TextUtils.isEmpty(msgLinkUrl)){
					getImage.getSingleForExternal(msgLinkUrl, msgBean.getLinkImageLocalPath(), 0);
				}
				}
			}

			@Override
			public void getErrorInfo(String e) {
			}

			@Override
			public void complete() {
			}
		};
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}

	public UserBean getUserInfo(long userId){
		UserBean userBean = personalDb.getMyInfo(userId);
		return userBean;
	}

	// 获取个人消息链接图片的本地路径
	public String getLinkImageLocalPath(long userId, String messageId){
		return messageDb.getLinkImageLocalPath(userId, messageId);
	}
	// 获取群组消息链接图片的本地路径
	public String getLinkImageLocalPathGroup(long userId, String messageId){
		return groupMessageDb.getLinkImageLocalPath(userId, messageId);
	}

	public void updateGroupChartList(Chat chat) {
		groupMessageDb.updateChartList(chat);
	}

	public void updateChartLastMsgId(long userId, long friendId, String lastMsgId) {
		groupMessageDb.updateChartLastMsgId(userId, friendId, lastMsgId);
	}

	/**
	 * Clears the user's notices through deleteNotifyByUserID, then removes the notice chat row for
	 * chat_Id.
	 */
	public void deleteNotify(long userId, String chat_Id){
		systemNoticeDb.deleteNotifyByUserID(userId, null);
		systemNoticeDb.deleteNotifyChat(userId, chat_Id);
	}
	
	/**
	 * True only when the stored max group update time is 0 or less; an exception from the lookup
	 * returns false.
	 */
	public boolean groupIsNull(){
		boolean result = false;
		try {
			if(groupDB.getMaxGroupUpdateTime(ac.getLoginUserId())<=0){
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public long getMaxGroupUpdateTime(){
		return groupDB.getMaxGroupUpdateTime(ac.getLoginUserId());
		
	}
	
	public String getContactMark(long userId, long friendId){
		String mark = personalDb.getFriendMark(userId, friendId);
		return mark;
	}
	
	public int getGroupMessageNotReadCountByChatId(
			long loginUserId, String chatId, int notReadCount) {
		// Overload that passes -1 as minTime to the four-argument form.
		return getGroupMessageNotReadCountByChatId(loginUserId, chatId, notReadCount, -1);
	}
	
	public int getGroupMessageNotReadCountByChatId(
			long loginUserId, String chatId, int notReadCount, long minTime) {
		return groupMessageDb.getMessageNotReadCountByChatId(loginUserId, chatId, notReadCount, minTime);
	}
	
	public void clearGroupMessageNotReadCountByChatId(long loginUserId, String chatId){
		groupMessageDb.clearMessageNotReadCountByChatId(loginUserId, chatId);
	}
	
	public int getChatCountByUserID(long loginUserId){
		int count = messageDb.getMessageNotReadCountByUserID(loginUserId);
		return count;
	}
	
	public int getGroupMessageNotReadCntByChatId(long loginUserId, String chatId, int notReaadCount){
		return groupMessageDb.getMessageNotReadCountByChatId(loginUserId, chatId, notReaadCount);
	}

	public long getContactIdByMsgIdUserId(String messageId, long loginUserId){
		return messageDb.getContactIdByMsgIdUserId(messageId, loginUserId);
	}
	
	public String getMarkName(long friendId, long loginUserId){
		return messageDb.getMarkName( friendId,  loginUserId);
	}

	/**
	 * Push setting for a group, used by dealGroupMessage to fill the chat row's isPush.
	 */
	public int getGroupIsPush(long userId, long groupId){
		return  groupDB.getGroup_isPush(userId,groupId);

	}
}
