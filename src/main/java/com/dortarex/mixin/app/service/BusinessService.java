/*
 * Business-layer singleton that sits between the UI, the network client and several local database
 * helpers for contacts, new friends, friend-circle groups, members, files and notices, points
 * records, emoji packages and error feedback. Sync methods fetch data through BusinessClient and
 * write it locally, mostly one helper transaction per batch, and read methods return rows from the
 * local store. Group, member, file, points and emoji batches arrive already fetched and are merged
 * through the matching helper. The shared AppContext supplies the login user and server-time
 * offset. Error-log submission runs on a pooled thread and reports back through a Handler.
 */
package com.dortarex.mixin.app.service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.NewFriend;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.beanview.ContactList;
import com.dortarex.mixin.app.beanview.FacesPackageBeanList;
import com.dortarex.mixin.app.beanview.NewFriendList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.BusinessDb;
import com.dortarex.mixin.app.db.FacesPackageDb;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.bean.FriendCircleFileList;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.bean.FriendCircleInfo;
import com.dortarex.mixin.friend.bean.FriendCircleInfoList;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.friend.bean.FriendCircleUserList;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;
import com.dortarex.mixin.friend.db.FriendCircleNotifyDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.db.FriendMemberDB;
import com.dortarex.mixin.friend.utils.CleanFriendCircleChat;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.bean.IntegralDetail;
import com.dortarex.mixin.integral.bean.IntegralDetailList;
import com.dortarex.mixin.integral.bean.IntegralExchange;
import com.dortarex.mixin.integral.bean.IntegralExchangeList;
import com.dortarex.mixin.integral.db.IntegralDetailDB;
import com.dortarex.mixin.integral.db.IntegralExchangeDB;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BusinessService {

	/**
	 * Log tag used by every LogUtil call in this class.
	 */
	private  final String TAG="BusinessService";
	/**
	 * Context given to the first getBusinessService call; every database helper below is built
	 * from it.
	 */
	private AppContext ac;
	private BusinessDb businessDb;
	private PersonalDb personalDb;
	/**
	 * Single shared instance, created lazily by getBusinessService.
	 */
	private static BusinessService bs = null;
	private FriendGroupDB groupDb;
	/**
	 * A second FriendCircleNotifyDb instance, kept apart from notifyDb; only getAllNotce reads
	 * unread group notices through it.
	 */
	private FriendCircleNotifyDb fcndb;
	private FriendCircleNotifyDb notifyDb;
	private FriendMemberDB memberDb;
	private IntegralDetailDB detailDb;
	private IntegralExchangeDB exchangeDb;
	private FriendCircleFileDb friendfileDb;
	private UserDataDB userDataDB;
	private FeedErrorBackDb feedErrorBackDb;
	private  FacesPackageDb facesPackageDb;

	/**
	 * Private so instances come only from getBusinessService; each helper is built once here and
	 * reused for the life of the singleton.
	 */
	private BusinessService(AppContext ac) {
		this.ac = ac;
		businessDb = new BusinessDb(ac);
		personalDb = new PersonalDb(ac);
		groupDb = new FriendGroupDB(ac);
		notifyDb = new FriendCircleNotifyDb(ac);
		memberDb = new FriendMemberDB(ac);
		detailDb = new IntegralDetailDB(ac);
		exchangeDb = new IntegralExchangeDB(ac);
		friendfileDb = new FriendCircleFileDb(ac);
		userDataDB = new UserDataDB(ac);
		feedErrorBackDb = new FeedErrorBackDb(ac);
		facesPackageDb = new FacesPackageDb(ac);
		fcndb=new FriendCircleNotifyDb(ac);
	}

	/**
	 * Returns the one shared instance; the AppContext given on later calls is ignored once the
	 * instance exists.
	 */
	public static BusinessService getBusinessService(AppContext ac) {
		if (bs == null) {
			bs = new BusinessService(ac);
		}
		return bs;
	}

	public void editView(long userId, long friendId, int identity) {
		businessDb.editView(userId, friendId, identity);
	}

	public void saveContact(Contact contact) {
		businessDb.saveContact(contact);
	}

	public void saveMarkName(long loginUserId, long contactId, String markName) {
		businessDb.saveMarkName(loginUserId, contactId, markName);
	}

	/**
	 * Removes the contact row by its id plus the chat and messages under the chat id built from
	 * the login user and fromId, e.g. 7 and 42 give "7_42". All three deletes share one
	 * transaction; an exception is logged and the transaction ends without being marked
	 * successful.
	 */
	public void deleteContactByContactId(long loginUserId, long fromId, long id) {
		String chatId = loginUserId + "_" + fromId;
		businessDb.beginTransaction();
		try {
			businessDb.deleteContactByContactId(loginUserId, id);
			businessDb.deleteChatByChatId(loginUserId, chatId);
			businessDb.deleteMessageByChatId(loginUserId, chatId);
			businessDb.setTransactionSuccessful();

		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			businessDb.endTransaction();
		}
	}

	/**
	 * Deletes the chat entry and its messages together in one transaction, so neither is left
	 * behind on its own; failures are only logged.
	 */
	public void deleteChatByChatId(long loginUserId, String chatId) {
		businessDb.beginTransaction();
		try {
			businessDb.deleteChatByChatId(loginUserId, chatId);
			businessDb.deleteMessageByChatId(loginUserId, chatId);
			businessDb.setTransactionSuccessful();

		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			businessDb.endTransaction();
		}
	}

	/**
	 * 删除新朋友列表指定数据
	 * 
	 * @param loginUserId
	 * @param newFriendId
	 */
	public void deleteNewFriend(long loginUserId, long newFriendId) {
		businessDb.deleteNewFriend(loginUserId, newFriendId);
	}

	/**
	 * Pulls fresh contacts from the server only when the network is up and isRefresh is true. The
	 * returned list always comes from the local database, so it holds the last stored data even
	 * when the sync fails.
	 */
	public List<Contact> getContactsList(long loginUserId, int type, String status, boolean isRefresh) throws AppException {
		List<Contact> list = new ArrayList<Contact>();
		if (NetworkHelper.isNetConnected(ac) && isRefresh) {
			try {
				syncGetContactsList(loginUserId);
			} catch (Exception e) {
				businessDb.getContactList(loginUserId, type, status);
			}
		}

		list = businessDb.getContactList(loginUserId, type, status);
		return list;
	}

	public Contact getContact(long loginUserId, long friendId) {
		return businessDb.getContact(loginUserId, friendId);
	}

	/**
	 * Tries a server sync when connected; an AppException is printed and the local list is still
	 * read in the finally block and returned.
	 */
	public List<NewFriend> getNewFriendList(long loginUserId, String status) throws AppException {
		List<NewFriend> list = new ArrayList<NewFriend>();
		try {
			if (NetworkHelper.isNetConnected(ac)) {
				syncGetNewFriendList(loginUserId);
			}
		} catch (AppException e) {
			e.printStackTrace();
		} finally {
			list = businessDb.getNewFriendList(loginUserId, status);
		}

		return list;
	}

	public int getNewFriendListCount(long loginUserId, String status) {
		return businessDb.getNewFriendListCount(loginUserId, status);
	}

	/**
	 * Incremental contact sync: asks the server only for changes after the newest stored time. A
	 * negative stored time is sent as 0, so the server returns the full list.
	 */
	public ContactList syncGetContactsList(long loginUserId) throws AppException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		long lastTime = businessDb.getLastMaxTime(loginUserId);
		if (lastTime < 0) {
			lastTime = 0;
		}
		paramsMap.put("lastTime", lastTime);
		ContactList contactList = BusinessClient.getBusinessClient().getContactList(ac, paramsMap);
		if (contactList != null) {
			List<Contact> contacts = contactList.getContacts();
			List<UserBean> users = contactList.getUsers();
			// Nothing is written unless the response holds at least one contact.
			if (contacts != null && contacts.size() > 0) {
				businessDb.beginTransaction();
				try {
					// User info is saved first. Before the contacts are saved, the stored contact
					// for each user is checked, so an APPLY status here is the one stored before
					// this sync and triggers a notify message.
					for (UserBean user : users) {
						personalDb.saveContactUserInfo(user);
						Contact contact=businessDb.getContact(ac.getLoginUserId(),user.getUserId());
						if(contact!=null){
							if(EnumType.FriendStatus.APPLY.value.equals(contact.getStatus())){
								UIHelper.saveNotifyToMessage(ac, user);
							}
						}
					}
					for (Contact contact : contacts) {
						// Stamps each contact with the login user before saving, since contacts
						// are stored per login user.
						contact.setUserId(loginUserId);
						businessDb.saveContact(contact);
					}
					businessDb.setTransactionSuccessful();
					// Avatar downloads start after the transaction is marked successful, but still
					// before it ends.
					getImageFiles(users);
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				} finally {
					businessDb.endTransaction();
				}
			}
		}

		return contactList;
	}

	/**
	 * 获得联系人列表头像下载地址
	 * 
	 * @param users
	 */
	public void getImageFiles(final List<UserBean> users) {
			getImageFiles(users, null);
	}

	/**
	 * 获得联系人列表头像下载地址
	 * 
	 * @param users
	 * @param msg
	 */
	public void getImageFiles(final List<UserBean> users, final Message msg) {
		String files = AppConfig.FRIEND_CHART_AVATAR_DIR;
		final GetImageFileResource getImage = new GetImageFileResource(files);

		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {
			@Override
			public void Start() {
				// A null or empty user list queues no downloads.
				if (users != null) {
					if (users != null && users.size() > 0) {
						for (UserBean user : users) {
							getImage.getSingle(user.getAvatar(),
									user.getHeadLocalPath(), user.getUserId());
						}
					}
				}
			}

			@Override
			public void getErrorInfo(String message) {
			}

			@Override
			public void complete() {
				// msg must carry a target Handler, as one from Handler.obtainMessage does; it is
				// sent back to that same handler when all downloads finish.
				if (msg != null) {
					msg.getTarget().sendMessage(msg);
				}
			}

			@Override
			public void updateSql(long user_id, String picUrl) {
				personalDb.updateHeadLocalPath(user_id, picUrl);
			}
		};
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}

	/**
	 * 获取新朋友列表
	 * 
	 * @param loginUserId
	 * @return
	 * @throws AppException
	 */
	public int syncGetNewFriendList(long loginUserId) throws AppException {
		NewFriendList newFriendList = BusinessClient.getBusinessClient().getNewFriendList(ac, null);
		if (newFriendList != null) newFriendList.getErrorCode();
		int num = 0;
		if (newFriendList != null) {
			List<NewFriend> newFriends = newFriendList.getNewFriends();
			List<UserBean> users = newFriendList.getUsers();
			if (newFriends != null && newFriends.size() > 0) {
				num = newFriends.size();
				businessDb.beginTransaction();
				try {

					for (NewFriend newFriend : newFriends) {
						newFriend.setUserId(loginUserId);
						// Each saved request is stamped with the local time of this sync, not a
						// server time.
						newFriend.setUpdateTime(System.currentTimeMillis());
						businessDb.saveNewFriend(loginUserId, newFriend);
					}
					for (UserBean user : users) {
						personalDb.saveContactUserInfo(user);
					}
					businessDb.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				} finally {
					businessDb.endTransaction();
				}
			}
		}

		return num;
	}
	/**
	 * Forwards to the database with the flag set to true; its effect is decided inside BusinessDb.
	 */
	public void updateNewFriend(long loginUserId,NewFriend newFriend){
		businessDb.updateNewFriend(loginUserId, newFriend,true);
	}
	/**
	 * 保存群组列表 (根据删除状态进行保存)
	 * 
	 * @param resultInfo
	 *            数据处理信息
	 * @param userId
	 *            登录用户
	 * @param deleteState
	 *            需要保存的删除状态
	 */
	public void saveFriendGroup_All(FriendCircleGroupList resultInfo, long userId, int deleteState) {
		try {
			if (resultInfo != null && resultInfo.getFCList().size() > 0) {
				List<FriendCircleGroup> groupList = resultInfo.getFCList();
				StringBuilder notGroupID = new StringBuilder();
				groupDb.beginTransaction();
				// Runs with the server's id list before the loop, inside the transaction just
				// opened but before the inner try.
				groupDb.updateFriendGroupByRelationID(resultInfo.getFCIds(), userId);
				try {
					FriendCircleGroup gp = null;
					for (FriendCircleGroup friendCircleGroup : groupList) {
						gp = groupDb.getFriendCircleGroup(userId, friendCircleGroup.getGroupID());
						if (gp != null && gp.getIsDelete() == 0) {
							groupDb.updateFriendDeleteState(userId, friendCircleGroup.getGroupID(), 3);
							continue;
						}
							if (friendCircleGroup.getIsDelete()==deleteState) {
								groupDb.saveFriendGroup(friendCircleGroup, userId);
								notGroupID.append(friendCircleGroup.getGroupID()).append(",");
							}
					}

					groupDb.setTransactionSuccessful();
					if (notGroupID.length() > 0) {
						// Drops the trailing comma, so "11,12," becomes "11,12". An empty builder
						// stays empty.
						notGroupID.setLength(notGroupID.length() - 1);
					}
					// Local group chats whose ids are not in the saved list are cleaned up. This
					// runs after the transaction is marked successful.
					CleanFriendCircleChat.getInstance(ac).deleteAllGrouIDNotExist(userId,
							notGroupID.toString().trim(), EnumType.CHATTYPE.GROUP.value);
				} catch (Exception ex) {
					LogUtil.e(TAG, ex.toString());
				} finally {
					groupDb.endTransaction();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存群组邀请与通知信息
	 * 
	 * @param resultInfo
	 * @param userId
	 */
	public void saveFriendCircleInfoList(FriendCircleInfoList resultInfo, long userId) {
		List<FriendCircleInfo> list = resultInfo.getInfoList();
		if (list != null && list.size() > 0) {
			try {
				notifyDb.beginTransaction();
				for (int i = 0; i < list.size(); i++) {
					int type = list.get(i).getInfoType();
					if (type == EnumType.GroupNotifyType.APPLY.value) {
						notifyDb.saveFriendCircle_Notify(list.get(i), userId, EnumType.GroupNotifyType.APPLY.value);
					} else if (type == EnumType.GroupNotifyType.NOTICE.value) {
						notifyDb.saveFriendCircle_Notify(list.get(i), userId, EnumType.GroupNotifyType.NOTICE.value);
					}
				}
				notifyDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				notifyDb.endTransaction();
			}
		}
	}

	/**
	 * Number of untreated group invitations for the logged-in user.
	 */
	public int getGroupCountInvite() {
		int groupNoticeCnt = notifyDb.getUntreatedInvitation(ac.getLoginUserId());
		return groupNoticeCnt;
	}

	/**
	 * Counts new friend rows still in INVITE status for the logged-in user.
	 */
	public int getNewFriendNotReadCount() {
		int num = getNewFriendListCount(ac.getLoginUserId(), EnumType.NewFriendStatus.INVITE.value);
		return num;
	}

	/**
	 * 取需要提示的条目
	 * 
	 * @return
	 */
	public int getAllNotce() {
		int newFriendNum = getNewFriendNotReadCount();
		if (UIConfig.newFriendCount < newFriendNum) {
			if (UIConfig.newFriendCount == 0) {
				UIConfig.newFriendCount = newFriendNum;
			}
		}

		int groupInvit = getGroupCountInvite();
		int groupNotice = fcndb.getUnReadGroupNotice(ac.getLoginUserId());
		if (UIConfig.newGroupApplyCount < groupInvit + groupNotice) {// 更新最新条目数
			if (UIConfig.newGroupApplyCount == 0) {
				UIConfig.newGroupApplyCount = groupInvit + groupNotice;
			}
		}
		int num = newFriendNum + groupInvit + groupNotice;
		return num;
	}

	/**
	 * Syncs a group's files: rows not in the server id list are handled first, then each server
	 * file is inserted when no row matches its file id in that group, or updated otherwise.
	 */
	public void saveFriendFile_All(FriendCircleFileList resultInfo, long userId, long group_Id) {
		List<FriendCircleFile> fileList = resultInfo.getFCList();
		if (resultInfo != null && fileList.size() > 0) {
			try {
				friendfileDb.beginTransaction();
				friendfileDb.updateFileListByFileId(userId, group_Id, resultInfo.getFCIds());// 删除无用文件
				for (FriendCircleFile file : fileList) {
					int cnt = friendfileDb.queryCnt(userId, file.getFileID(), group_Id);
					if (cnt == 0) {
						friendfileDb.saveFriendCircleFile(file, userId, group_Id);
					} else if (cnt > 0) {
						friendfileDb.updateFriendCircleFile(file, userId, group_Id);
					}
				}
				friendfileDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				friendfileDb.endTransaction();
			}
		} else if (resultInfo != null && fileList.size() == 0) {
			// 删除该群组下的所有文件
			friendfileDb.deleteFileByGroupId(userId, group_Id);
		}
	}

	/**
	 * 保存群组好友信息
	 * 
	 * @param resultInfo
	 * @param userId
	 * @param saveDeleteState
	 * @param pid
	 */
	public void saveFriendMember_All(FriendCircleUserList resultInfo, long userId, int saveDeleteState, long pid) {
		List<FriendCircleUser> memberList = resultInfo.getUserList();
		if (memberList != null && memberList.size() > 0) {
			try {
				memberDb.beginTransaction();
				memberDb.updateFriendMemberByRelationID(resultInfo.getFCUserIds(), userId, saveDeleteState, pid);
				int cnt = 0;
				for (FriendCircleUser fcu : memberList) {
					if (fcu.getIsDelete() == saveDeleteState) {
						memberDb.saveFriendMember(fcu, userId, pid);
						cnt++;
					}
				}

				groupDb.updateGroupNowPerson(userId, pid, cnt);
				memberDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				memberDb.endTransaction();
			}
		}
	}

	/**
	 * 保存积分明细
	 * 
	 * @param resultInfo
	 * @param userId
	 */
	public void saveIntegralDetail_All(IntegralDetailList resultInfo, long userId) {
		List<IntegralDetail> list = resultInfo.getDetails();
		if (list != null && list.size() > 0) {
			try {
				detailDb.beginTransaction();
				for (IntegralDetail info : list) {
					detailDb.saveIntegralDetail(info, userId);
				}

				detailDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				detailDb.endTransaction();
			}
		}
	}

	/**
	 * 分页
	 * 
	 * @param all_data
	 * @param Index
	 * @param MaxResult
	 */
	public IntegralDetailList getIntegralDetail_Page(IntegralDetailList all_data, int Index, int MaxResult) {
		IntegralDetailList newList = new IntegralDetailList();
		IntegralDetail detail = new IntegralDetail();
		List<IntegralDetail> all_list = all_data.getDetails();
		int all_size = all_list.size();
		int j = 0;
		if (all_size - Index >= MaxResult) {
			j = MaxResult;
		} else {
			j = all_size - Index;
		}
		for (int i = Index; i < j + Index; i++) {
			detail = all_list.get(i);
			newList.getDetails().add(detail);
		}
		return newList;
	}

	/**
	 * 获取积分明细
	 */
	public IntegralDetailList getIntegralDetail_All(IntegralDetailList all_data) {
		IntegralDetailList newList = new IntegralDetailList();
		IntegralDetail detail = new IntegralDetail();
		List<IntegralDetail> all_list = all_data.getDetails();
		int all_size = all_list.size();

		for (int i = 0; i < all_size; i++) {

			detail = all_list.get(i);
			newList.getDetails().add(detail);

		}
		return newList;
	}

	/**
	 * 保存积分兑换信息
	 * 
	 * @param resultInfo
	 * @param userId
	 */
	public void saveIntegralExchange_All(IntegralExchangeList resultInfo, long userId) {
		List<IntegralExchange> list = resultInfo.getExchanges();
		if (list != null && list.size() > 0) {
			try {
				exchangeDb.beginTransaction();
				for (IntegralExchange info : list) {
					int cnt = exchangeDb.quetyCnt(userId, info.getId());
					if (cnt == 0)
						exchangeDb.saveIntegralExchange(info, userId);
					else
						exchangeDb.updateIntegralExchange(info, userId);
				}
				exchangeDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchangeDb.endTransaction();
			}
		}
	}

	/***
	 * 查询好友详情
	 * 
	 * @param loginUserId
	 * @param friendId
	 * @return
	 */
	public Contact getFriendDetail(final long loginUserId, final long friendId) {
		Contact item = businessDb.getContactDetails(loginUserId, friendId);
		return item;
	}

	/**
	 * 更新群组具体信息
	 * 
	 * @param resultInfo
	 * @param userId
	 */
	public void updateFriendGroupDetail(final long userId, FriendCircleGroupList resultInfo) {
		if (resultInfo != null && resultInfo.getFCList().size() > 0) {
			try {
				List<FriendCircleGroup> list = resultInfo.getFCList();
				if (list != null && list.size() > 0) {
					groupDb.updateGroupMessage(userId, list.get(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 获取群组ID
	 * 
	 * @param user_id
	 * @param memberDeleteState
	 * @return
	 */
	public String getGroupIDs(long user_id, int memberDeleteState) {
		return groupDb.getGroupIds(user_id, memberDeleteState);
	}

	/**
	 * 是否超过24小时
	 * 
	 * @return
	 */
	public boolean isOverOneDay(long loginUserId) {
		boolean isOverOneDay = false;
		long lastTimeWithFeedBack = userDataDB.getLastTime(loginUserId);
		long currentTime = System.currentTimeMillis();
		long overTime = currentTime - lastTimeWithFeedBack;
		if (overTime >= AppConfig.ERROR_LOG_SUBMIT_INTEVQL) {
			isOverOneDay = true;
		}
		return isOverOneDay;
	}

	/**
	 * 获得所有的已经收集好的错误信息
	 * 
	 * @param loginUserId
	 * @return
	 */
	public String getAllErrorLog(long loginUserId) {
		String str = null;
		List<Map<String, Object>> list = feedErrorBackDb.getAllErrorData(loginUserId);
		if (list != null && 0 != list.size())
			str = JsonUtil.list2Json(list);
		return str;
	}

	/**
	 * 提交错误信息，调用FeedErrorLogBack方法提交信息
	 * 
	 * @param loginUserId
	 */
	public void submitErrorLog(long loginUserId) {
		BusinessService.getBusinessService(ac).FeedErrorLogBack(loginUserId, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {

			}
		});
	}

	/**
	 * 反馈错误信息
	 * 
	 * @param loginUserId
	 */
	public void FeedErrorLogBack(final long loginUserId, final Handler handler) {
		//添加线程到线程池，处理
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				//获得是否超过24小时标识
				boolean isOverOneDay = BusinessService.getBusinessService(ac).isOverOneDay(loginUserId);
				//获得用户的进行保存错误信息
				String json = BusinessService.getBusinessService(ac).getAllErrorLog(loginUserId);
				//如果是false或者错误信息获得为null,则返回
				if (!isOverOneDay || TextUtils.isEmpty(json)) {
					return;
				}
				try {
					Map<String, Object> infoMap = new HashMap<String, Object>();
					infoMap.put("content", json);
					Result result = BusinessClient.getBusinessClient().feedErrorBack(ac, infoMap);
					//信息提交是否成功，成功则删除并更新上一次提交时间
					if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
						if (null != handler) {
							// The logs are cleared for the loginUserId argument.
							BusinessService.getBusinessService(ac).updateDataWithFeedBack(loginUserId,
									System.currentTimeMillis());
							Message msg = handler.obtainMessage();
							msg.what = 1;
							handler.sendMessage(msg);
						}
					} else if (null != handler) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}
					
				} catch (AppException e) {
					e.printStackTrace();
				}
			
			}
		});

	}

	/**
	 * 删除错误日志。更新时间信息
	 * 
	 * @param loginUserId
	 * @param time
	 */
	public void updateDataWithFeedBack(long loginUserId, long time) {
		feedErrorBackDb.deleteAllErrorData(loginUserId);
		userDataDB.saveLastTime(loginUserId, time);// 保存最后一次提交时间
	}

	/**
	 * 添加错误信息
	 * 
	 * @param loginUserId
	 */
	public void saveAllFeedBackLog(long loginUserId) {
		feedErrorBackDb.saveErrorData(loginUserId, "1000", 1);
		feedErrorBackDb.saveErrorData(loginUserId, "1001", 2);
		feedErrorBackDb.saveErrorData(loginUserId, "1002", 3);
		feedErrorBackDb.saveErrorData(loginUserId, "1003", 4);
		feedErrorBackDb.saveErrorData(loginUserId, "1004", 5);
	}

	/**
	 * 获取特定类型好友
	 * 
	 * @param loginUserId
	 * @param chartType
	 * @param rangType
	 * @param isRefresh
	 * @param groupIds
	 * @return
	 * @throws AppException
	 */
	public List<Contact> getSpecialContactsList(long loginUserId, int chartType, String rangType, boolean isRefresh,
			String groupIds) throws AppException {
		List<Contact> list = new ArrayList<Contact>();
		if (NetworkHelper.isNetConnected(ac) && isRefresh) {
			try {
				syncGetContactsList(loginUserId);
			} catch (AppException e) {
				businessDb.getSpecialContactList(loginUserId, chartType, rangType, groupIds);
			}
		}

		list = businessDb.getSpecialContactList(loginUserId, chartType, rangType, groupIds);
		return list;
	}

	/**
	 * 获取表情包
	 * 
	 * @param loginUserId
	 * @return
	 */
	public FacesPackageBeanList getFacesPackage(long loginUserId, int downType, boolean isRefresh) {
		FacesPackageBeanList faceList = facesPackageDb.getFacesPackage(loginUserId, downType, isRefresh);
		return faceList;
	}

	/**
	 * 保存表情包集合
	 * 
	 * @param facesPackageList
	 * @param loginUserId
	 */
	public void saveFacesPackage(FacesPackageBeanList facesPackageList, long loginUserId) {
		if (facesPackageList != null) {
			List<FacesPackageBean> list = facesPackageList.getFacesPackageList();
			for (FacesPackageBean item : list) {
				int num = facesPackageDb.getFacesPackageCnt(item.getId(), loginUserId);
				if (num == 0) {
					facesPackageDb.saveFacesPackage(item, loginUserId);
				} else {
					facesPackageDb.updateFacesPkg(item, loginUserId);
				}
			}
		}
	}

	public void setGroupName(long loginUserId, long groupId, String groupName) {
		groupDb.setGroupName(loginUserId, groupId, groupName);
	}

	/**
	 * 初始化“小助手”信息
	 */
	public void initAssistant() {
		// Does nothing unless a user is logged in.
		if (ac.isLogin()) {
			// Message and chat times are local time plus the server offset scaled by 1000, e.g. an
			// offset of 30 adds 30000 ms.
			long time = System.currentTimeMillis() + ac.getServerTime() * 1000L;
			long loginUserId = ac.getLoginUserId();
			LogUtil.d("captain", "initAssistant serverTime:" + ac.getServerTime() * 1000L + "currentTimeMillis:"
					+ System.currentTimeMillis() + ",time:" + time, "ServerTime");
			String password;
			String content;
			// 小助手的用户ID为-2
			String chat_Id = loginUserId + "_-2";
			PersonalService ps = PersonalService.getPersonalService(ac);
			MessageService ms = MessageService.getMessageService(ac);
			// Seeds the assistant only when the PersonalService check is false and no contact with
			// the assistant id exists yet, so repeated calls do not add it twice.
			if (!ps.isAssistant(loginUserId)) {
				try {
					if ((getContact(loginUserId, AppConfig.ASSISTANT_USER_ID)) == null) {
						UserBean ub = new UserBean();
						ub.setUserId(AppConfig.ASSISTANT_USER_ID);
						ub.setNiCheng(ac.getResources().getString(R.string.assistant_ni_cheng));
						ub.setAvatar("drawable://2130837860");
						ps.saveUserInfo(ub);

						Contact contact = new Contact();
						contact.setUserId(loginUserId);
						contact.setFriendId(AppConfig.ASSISTANT_USER_ID);
						contact.setIdentity(EnumType.PasswordType.DISGUISE_PASSWORD.value);
						contact.setStatus(EnumType.FriendStatus.AGREE.value);
						contact.setContactId(AppConfig.ASSISTANT_CONTACT_ID);
						businessDb.saveContact(contact);// 好友表
						// Passes -1 as the live time, the same value set on the welcome message
						// below.
						MessageService.getMessageService(ac).updateMessageLiveTime(loginUserId,
								AppConfig.ASSISTANT_USER_ID, -1L);

						Chat chat = new Chat();
						chat.setChatId(chat_Id);
						chat.setUserId(loginUserId);
						chat.setFromId(AppConfig.ASSISTANT_USER_ID);
						chat.setFriendId(loginUserId);
						chat.setUpdateTime(time);
						// The chat's unread count is the existing unread count for this chat plus
						// one, counting the welcome message saved below.
						int count = MessageService.getMessageService(ac).getGroupMessageNotReadCountByChartId(
								loginUserId, chat_Id);
						count++;
						chat.setNotReadCount(count);
						chat.setGroupFlag(EnumType.CHATTYPE.PERSON.value);
						ms.updateChartList(chat);

						// The welcome text is encrypted with a fresh 16-character random key. That
						// key is itself encrypted with the user's login base password and stored
						// on the message, so reading it needs the password first and then the key.
						String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
						content = ac.getString(R.string.prompt_assistant);
						String clientMsgId = UUID.randomUUID().toString();
						password = ps.getLoginBasePassword(loginUserId);
						MessageBean item = new MessageBean();
						item.setRandomKey(AESFileUtils.encryptText(randomKey, password));
						item.setUpdateTime(time);
						item.setUserId(loginUserId);
						item.setFriendId(loginUserId);
						item.setFromId(AppConfig.ASSISTANT_USER_ID);
						item.setClientMsgId(clientMsgId);
						item.setChatId(chat_Id);
						item.setContent(AESFileUtils.encryptText(content, randomKey));
						item.setLiveTime(-1L);
						item.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
						ms.saveMessageBean(item, EnumType.SaveType.RECEIVE_MESSAGE.value);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.e(TAG, e.toString());
				}
			}
		}
	}
}
