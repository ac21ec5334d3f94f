/*
 * Fetches the logged-in user's friend-circle account data on a cached thread pool. It saves the
 * data through UserDataDB and PersonalService, then calls IGetValue.complete. Parsed values sit in
 * instance fields only for one request. Runs lock on the instance so concurrent fetches don't mix
 * them, and the finally resets them to defaults. A null or non-success code and empty JSON become
 * exceptions routed to getError.
 */
package com.dortarex.mixin.friend.utils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.Map;

public class FriendGroupUtils {

	private static FriendGroupUtils instance = null;
	private AppContext ac = null;
	private UserDataDB userdataDb = null;
	/**
	 * Scratch values for one fetch, filled from the response and reset after each run.
	 */
	private int isVip = 0;
	private long used = 0;
	private long total = 0;
	private long credit = 0;
	private long deadline = 0;
	private String email = "";
	private int sourceType = 0;

	private FriendGroupUtils() {
		ac = AppContext.getApplication();
		userdataDb = new UserDataDB(ac);
	}

	public static FriendGroupUtils getInstance() {
		if (instance == null) {
			instance = new FriendGroupUtils();
		}
		return instance;
	}

	public interface IGetValue {
		public void complete();

		public void getError(String error);
	}

	// fetch the user's friend circle settings and save them locally
	public void getSettingInfo(final long userId, final IGetValue get) {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {
				// Serializes runs on the shared fields, so a second fetch waits until the first
				// has reset them.
				synchronized (FriendGroupUtils.this) {
				try {
					Result result = BusinessClient.getBusinessClient().mySelfFriendGroupInfo(ac);
					String key = result.getErrorCode();
					if (key != null) {
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							String json = JsonUtil.object2Json(result.getValue());
							if (StringUtils.isNotEmpty(json)) {
								Map<String, Object> dataMap = JsonUtil.json2Map(json);
								if (dataMap.get("isVip") != null) {
									// Going through String then Double accepts both numeric and
									// text values. "1.0" gives 1 and 2.7 truncates to 2.
									double used_tmp = Double.valueOf(String.valueOf(dataMap.get("isVip")).trim()); 
									isVip = (int)used_tmp;
								}

								if (dataMap.get("used") != null) {
									double used_tmp = Double.valueOf(String.valueOf(dataMap.get("used")).trim());
									used = (long) used_tmp;
								}

								if (dataMap.get("total") != null) {
									double used_tmp = Double.valueOf(String.valueOf(dataMap.get("total")).trim()); 
									total = (long) used_tmp;
								}

								if (dataMap.get("credit") != null) {
									double used_tmp = Double.valueOf(String.valueOf(dataMap.get("credit")).trim());
									credit = (long) used_tmp;
								}

								if (dataMap.get("deadline") != null) {
									double used_tmp = Double.valueOf(String.valueOf(dataMap.get("deadline")).trim()); 	
									deadline = (long) used_tmp;
								}

								if (dataMap.get("email") != null) {
									email = String.valueOf(dataMap.get("email"));

								}
								
								if (dataMap.get("sourceType") != null) {
									// Parsed as Float and truncated, so "2.9" gives 2.
									sourceType = Float.valueOf(dataMap.get("sourceType").toString()).intValue();
								}
								userdataDb.saveUserInfo(userId, credit, used, total, isVip, deadline, email);
								PersonalService.getPersonalService(ac).updateSourceType(sourceType,
										ac.getLoginUserId());
								// complete is called on the pool thread.
								get.complete();
							} else {
								throw new Exception("json is null");
							}
						} else {
							throw new Exception("request failed");
						}
					} else {
						throw new Exception("request is null");
					}

				} catch (Exception e) {
					// An exception whose message is null calls neither callback.
					if (e.getMessage() != null) {
						get.getError(e.getMessage().toString());
					}
				} finally {
					// The reset means a key missing from the next response saves 0 or "" instead
					// of the previous user's value.
					isVip = 0;
					used = 0;
					total = 0;
					credit = 0;
					deadline = 0;
					email = "";
					sourceType = 0;
				}
				}
			}
		});
	}
}
