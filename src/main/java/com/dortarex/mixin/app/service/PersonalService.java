/*
 * Gives the app one shared entry point to per-user data: profiles, contacts, passwords, RSA keys,
 * message sync markers and guest keys. Most methods pass straight to PersonalDb, UserDataDB or
 * GuestDb, all three built once from the first AppContext supplied. getUserInfo can first pull a
 * contact from the server through PersonClient, save it and start an avatar download whose
 * callback writes the local path back. updateAllGuestRandomKey re-encrypts every stored guest key
 * under its owner's base value and saves them in one batch.
 */
package com.dortarex.mixin.app.service;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.HashMap;
import java.util.Map;

public class PersonalService {

	
	/**
	 * Lazily created single instance shared by every caller.
	 */
	private static PersonalService ps=null;
	private PersonalDb personalDb;
	private UserDataDB userdataDb;
	private GuestDb guestDb;
	AppContext ac;
	
	
	private PersonalService(AppContext ac){
		this.ac=ac;
		personalDb=new PersonalDb(ac);
		userdataDb=new UserDataDB(ac);
		guestDb=new GuestDb(ac);
	}
	
	/**
	 * Builds the instance only on the first call; the AppContext from that call is kept for every
	 * later use, including network checks, and contexts passed later are ignored.
	 */
	public static PersonalService getPersonalService(AppContext ac){
		if(ps==null){
			ps=new PersonalService(ac);
		}
		return ps;
	}
	
	public void saveUserInfo(UserBean userInfo){
		personalDb.saveUserInfo(userInfo);
	}

	public void saveContactUserInfo(UserBean userInfo){
		personalDb.saveContactUserInfo(userInfo);
	}

	public void updateIsHideTel(int isHide,long uid) {
		personalDb.updateIsHideTel(isHide,uid);
	}

	public void updateContactUserInfo(){
		
	}
	
	public void updateSourceType(int sourceType, long uid){
		personalDb.updateSourceType(sourceType, uid);
	}

	/**
	 * 删除访客的密码
	 * @param guestID	访客ID
	 * */
	public void clearGuestPwd(long guestID) {
		personalDb.clearGuestPwd(guestID);
	}
	
	/**
	 * Contacts the server only when a refresh is requested and the network is connected; in every
	 * case the returned bean is read from the local database, so an empty server reply still
	 * yields the cached row. An AppException from the fetch propagates and skips the local read.
	 */
	public UserBean getUserInfo(long loginUserId,long userId,boolean isRefresh) throws AppException{
		if(isRefresh&&NetworkHelper.isNetConnected(ac)){
			syncGetUserInfo(userId);
		}
		return personalDb.getUserInfo(loginUserId, userId);
	}
	
	/**
	 * Any positive row count for the pair counts as a friend, so duplicate rows still give true.
	 */
	public boolean isFriend(long loginUserId,long userId){
		int count=personalDb.getCount(loginUserId, userId);
		return count>0?true:false;
	}
	
	public UserBean getLoginUserInfo(long loginUserId){
		return personalDb.getLoginUserInfo(loginUserId);
	}
	
	
	//联系人获取信息
	private void syncGetUserInfo(long userId) throws AppException{
		// Asks the server for a single contact under the "userID" parameter.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("userID", userId);
		UserBean userInfo = PersonClient.getPersonClient().getUserInfo(ac,params);
		// A null reply leaves local data untouched; otherwise the avatar download is started
		// before the contact row is saved.
		if(userInfo!=null){
			getImageFiles(userInfo);
			personalDb.saveContactUserInfo(userInfo);
		}
	}

	/**
	 * Fetches one avatar into the friend chat avatar directory. The anonymous callback ties the
	 * steps together: Start downloads this user's avatar to its head local path, and updateSql
	 * stores the path it receives in PersonalDb; completion and error notices are ignored.
	 */
	public void getImageFiles(final UserBean user) {
		String dir = AppConfig.FRIEND_CHART_AVATAR_DIR;
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {

			@Override
			public void complete() {
			}

			@Override
			public void Start() {
				getImage.getSingle(user.getAvatar(), user.getHeadLocalPath(),
						user.getUserId());
			}

			@Override
			public void updateSql(long userid, String headLocalPath) {
				personalDb.updateHeadLocalPath(userid, headLocalPath);
			}

			@Override
			public void getErrorInfo(String message) {
			}

		};
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}
	
	/**
	 * 获取登录用户基础密码
	 * @param loginUserId 登录用户ID
	 */
	public String getLoginBasePassword(long loginUserId) {
		return personalDb.getLoginBasePassword(loginUserId);
	}
	

	public String getLoginDisguisePassword(long loginUserId){
		return personalDb.getLoginDisguisePassword(loginUserId);
	}
	
	/**
	 * 设置登录用户伪装密码
	 * @param loginUserId 登录用户ID
	 * @param password 伪装密码
	 */
	public void setLoginDisguisePassword(long loginUserId , String password){
		personalDb.setLoginDisguisePassword(loginUserId, password);
	}
	
	/**
	 * 设置登录用户基础密码
	 * @param loginUserId 登录用户ID
	 * @param password 基础密码
	 */
	public void setLoginBasePassword(long loginUserId ,String password) {
		personalDb.setLoginBasePassword(loginUserId, password);
	}
	
	public String getPrivateKey(long userId) {
		return personalDb.getPrivateKey(userId);
	}
	public String getPublicKey(long userId) {
		return personalDb.getPublicKey(userId);
	}

	public String getPublicKey(String simid) {
		return personalDb.getPublicKey(simid);
	}

	public void saveRsaKey(long userId, String privatekey, String publickey) {
		// Stores both halves of the user's RSA key pair in a single database call.
		personalDb.saRsaKey(userId, privatekey, publickey);
	}

	public String getNickName(long userId) {
		return personalDb.getUserNikeName(userId);
	}

	public long selectMessageUpdateTime(long loginUserId) {
		return personalDb.selectMessageUpdateTime(loginUserId);
	}
	
	public void updateLastUpdateTime(long loginUserId, long lastUpdateTime){
		personalDb.updatelastUpdateTime(loginUserId, lastUpdateTime);
	}
	
	public long getMaxMsgId(long loginUserId) {
		// Message sync markers come from UserDataDB, unlike the profile data read from PersonalDb.
		return userdataDb.getMaxMsgId(loginUserId);
	}
	
	public long getMaxGroupMsgId(long loginUserId) {
		return userdataDb.getMaxGroupMsgId(loginUserId);
	}
	
	public void updateHeadLocalPath(long loginUserId,String headLocalPath){
		personalDb.updateHeadLocalPath(loginUserId, headLocalPath);
	}
	
	public long updateUserData(long Userid, int vip, long vipDeadline, int Used_Flag){
		return userdataDb.updateFriendParams(Userid, vip, vipDeadline ,Used_Flag);
	}	
		
	public Map<Long ,String> getUserInfoForUpdateRandKey(){
		return personalDb.getUserInfoForUpdateRandKey();
	}
		
	
	/**
	 * For each user returned with a base value, decrypts every guest key with decryptText_Clound
	 * and re-encrypts the plain text with encryptText under the same base, collecting the results
	 * by guest ID. Guests whose decryption is empty are left out of the update.
	 */
	public void updateAllGuestRandomKey() {
		Map<Long ,String> userlist = getUserInfoForUpdateRandKey();
		if(userlist != null && userlist.size() > 0) {
			Map<Long ,String> updatelist = new HashMap<Long, String>();
			for(Map.Entry<Long, String> entry : userlist.entrySet()) {
				long userid = entry.getKey();
				String base = entry.getValue();
				Map<Long ,String> guestlist = guestDb.getAllGuestRandKey(userid);
				if(guestlist != null && guestlist.size() > 0) {
					// The try wraps the whole guest loop, so an exception drops the remaining
					// guests of that user while other users are still processed.
					try{
						for(Map.Entry<Long, String> guestentry : guestlist.entrySet()) {
							String info = AESFileUtils.decryptText_Clound(guestentry.getValue(), base);
							if(!TextUtils.isEmpty(info)){
								String newinfo = AESFileUtils.encryptText(info, base);
								updatelist.put(guestentry.getKey(), newinfo);
							}
						}			
					}catch(Exception e){
						e.printStackTrace();						
					}
				}	
			}
			// Writes all users' guests in one batch after the loop, even when the collected map is
			// empty.
			guestDb.updateAllGuestRandKey(updatelist);
		}
	}
	
	public void updateAllGuestRandKey(Map<Long ,String> updatelist) {
		guestDb.updateAllGuestRandKey(updatelist);
	}
	
	public void clearUserPubKey(){
		personalDb.clearUserPubKey();
	}
	
	public boolean isAssistant(long loginUserId) {
		// Reads the stored login user row and treats an assistant flag equal to 1 as true.
		return getLoginUserInfo(loginUserId).getIsAssistant() == 1 ? true : false;
	}

	public boolean isNeedUpdatePublicKey(long loginUserId) {
		return personalDb.isNeedUpdatePublicKey(loginUserId);
	}

	public void setIsNeedUpdatePublicKey(long loginUserId, int isNeedUpdatePublicKey) {
		personalDb.setIsNeedUpdatePublicKey(loginUserId, isNeedUpdatePublicKey);
	}
}
