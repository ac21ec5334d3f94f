package com.dortarex.mixin.app.ui.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortarex.mixin.app.ActivityLifecycleCallback;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.function.lockscreen.LockPatter_unlock_activity;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.LockScreen;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.inteface.Callback;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.ui.message.MessageDetails;
import com.dortarex.mixin.app.ui.message.NewFriendActivity;
import com.dortarex.mixin.app.ui.message.NewFriendActivity_;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.PreferenceHelper;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleInfoList;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.ui.FriendCircleNotify;

import java.util.Map;
import java.util.Random;

/**
 * Handles the push-service broadcast and dispatches on the "action" field of its JSON payload.
 * Each push type updates counts or local data. A system notification is posted only when the app
 * is in the background, the screen is off, or the lock screen is showing. Notification ids are 2
 * for chat messages, 4 for invites, contacts and group notices, and 5 for joining or leaving a
 * group. A newer notification with the same id replaces the older one.
 */
public class NewPushMessageReceiver extends BroadcastReceiver{
	/**
	 * These fields are assigned in onReceive and read by the helpers and by callbacks and pool
	 * threads started from them. They hold the values of the latest broadcast.
	 */
	private AppContext ac = null;
	private boolean openFlag;
	private Context mcontext;
	private Random random;
	long userId;
	FriendGroupDB friendGroup;
	GuestDb guestDb;
	String guestPwd_super = "";
	String guestPwd_visit = "";

	@Override
	public void onReceive(final Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.dortarex.mixin.app.action.PUSH_SERVICE_ACTION".equals(action)) {
			mcontext = context;
			random = new Random();// 随机数
			ac = (AppContext) context.getApplicationContext();
			userId = ac.getLoginUserId();
			
			// bIsFirst is static, so the home package is set once per process. This runs before
			// the login check, so it happens even with no user logged in.
			if(!UIConfig.bIsFirst){
				UIHelper.setHomePackage(ac);    //第一次安装应用的时候执行
				UIConfig.bIsFirst = true;
			}
			
			boolean isLogin = ac.isLogin();
			if(!isLogin){
				return;
			}
			// A missing or empty message ends handling, as does a payload that fails to parse
			// below.
			String jsonMessage = intent.getExtras().getString("message");
			LogUtil.e("PushServer", "从服务器上拉取下来的消息message = " + jsonMessage,
					"PushLog");
			if (!TextUtils.isEmpty(jsonMessage)) {
				Map<String, Object> jsonMap = null;
				try {
					jsonMap = JsonUtil.json2Map(jsonMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (jsonMap == null) {
					return;
				}
				LogUtil.e("PushServer", "NewPushMessageReceiver>>>>>>>ReceiveMessage-ID："+jsonMap.get("msgID")+"--Action:"+jsonMap.get("action"), "PushLog");

				if (jsonMap.containsKey("action")) {
					String pushType = (String) jsonMap.get("action");

					
					// 当有好友邀请时
					if ("friend".equals(pushType)) {
						
						if (jsonMap.containsKey("count")) {
							// count may arrive as a JSON number or a string, and going through
							// toString and Float accepts both. Example: 3.0 becomes "3.0" and then
							// 3. A fractional value is truncated.
							int count = Float.valueOf(jsonMap.get("count").toString()).intValue();
							UIHelper.startRefreshContactNewInvite(ac,count);
							UIConfig.newFriendCount = count;
							int lastSessionTime = intent.getExtras().getInt("status");
							handleInviteMessage(context,lastSessionTime);
						}
					}

					// 当有换一条消息过来时
					if ("message".equals(pushType)) {
						int status = intent.getExtras().getInt("status");
						handleMessage(context, jsonMap,status);
					}

					// 当有加好友成功后
					if ("contact".equals(pushType)) {

						long fid = -1;

						String notifyTitle = context.getString(R.string.add_friend_new_invite_agree_notify);
						if (jsonMap.get("friendID") != null) {
							// Numeric JSON values are held as Double in this map, so friendID must
							// be a number. When it is absent, fid stays -1.
							fid = ((Double) jsonMap.get("friendID")).longValue();
						}
						handleContact(context, notifyTitle, fid);
					}

					//群消息
					if ("groupMessage".equals(pushType)) {
						int status = intent.getExtras().getInt("status");
						handleGroupMessage(context, jsonMap,status);
					}
					//群公告
					if ("groupNotice".equals(pushType)) {
						int groupCountNotify = -1;
						if(jsonMap.containsKey("groupCount")){
							// groupCount is used only when it arrives as a string; a numeric value
							// leaves -1. A string that is not an integer makes parseInt throw.
							if((jsonMap.get("groupCount")) instanceof String){
								String s = (String) jsonMap.get("groupCount");
								groupCountNotify = Integer.parseInt(s);
							}
							LogUtil.i("groupCountNotify", "newpushmessagereceiver:"+groupCountNotify);
						}
						if(jsonMap.containsKey("description")){
							notification_friendCircle_Notice(ac, (String) jsonMap.get("description"),groupCountNotify);
						}
					}
					
					//移除群消息
					if ("outGroup".equals(pushType)) {
						long groupid = 0;
						String groupName = "";
						String groupAvatar = "";
						int accountid = 0;
						if(jsonMap.containsKey("groupid")){
							// The Double is unboxed and truncated to long, e.g. 1024.0 becomes
							// 1024. Missing keys keep 0 or an empty string.
							groupid = (long) ((double)(((Double) jsonMap.get("groupid"))));
						}
						if(jsonMap.containsKey("groupName")){
							groupName = (String) jsonMap.get("groupName");
						}
						if(jsonMap.containsKey("groupAvatar")){
							groupAvatar = (String) jsonMap.get("groupAvatar");
						}
						if(jsonMap.containsKey("accountid")){
							accountid = (int) ((double)(((Double) jsonMap.get("accountid"))));
						}
						String description = "";
						if(jsonMap.containsKey("description")){
							description = (String) jsonMap.get("description");
						}
						UIHelper.saveNotifyToGroupMessage(ac,groupid,groupName,groupAvatar,accountid,description);
						UIHelper.startRefreshGroupMessageDetails(ac);
						New_notification_friendCircle_Notice(ac, description,groupid,groupName);
					}
					
					// 加入群通知
					if ("inGroup".equals(pushType)) {
						LogUtil.i("groupCountNotify", "---------------inGroup");
						long groupid = 0;
						String groupName = "";
						String groupAvatar = "";
						int accountid = 0;
						if(jsonMap.containsKey("groupid")){
							groupid = (long) ((double)(((Double) jsonMap.get("groupid"))));
						}
						if(jsonMap.containsKey("groupName")){
							groupName = (String) jsonMap.get("groupName");
						}
						if(jsonMap.containsKey("groupAvatar")){
							groupAvatar = (String) jsonMap.get("groupAvatar");
						}
						if(jsonMap.containsKey("accountid")){
							accountid = (int) ((double)(((Double) jsonMap.get("accountid"))));
						}
						String description = "";
						if(jsonMap.containsKey("description")){
							description = (String) jsonMap.get("description");
						}
						UIHelper.saveNotifyToGroupMessage(ac,groupid,groupName,groupAvatar,accountid,description);
						UIHelper.startRefreshGroupMessageDetails(ac);
						New_notification_friendCircle_Notice(ac, description,groupid,groupName);
					}
					
					//加入群申请
					if ("groupApply".equals(pushType)) {
						int groupCountNotify = -1;
						if(jsonMap.containsKey("groupCount")){
							if((jsonMap.get("groupCount")) instanceof String){
								String s = (String) jsonMap.get("groupCount");
								groupCountNotify = Integer.parseInt(s);
							}
							LogUtil.i("groupCountNotify", "newpushmessagereceiver:"+groupCountNotify);
						}
						if(jsonMap.containsKey("description")){
							notification_friendCircle_Notice(ac, (String) jsonMap.get("description"),groupCountNotify);
						}
					}
					
				}
			}
		}
	}

	private void handleInviteMessage(final Context context, final int lastSessionTime) {
		notification(context);
		UIHelper.setCnt(UIConfig.iLastCnt + 1, ac);
	}

	/**
	 * The unread count is raised at once, but the notification is built only in the callback after
	 * the message list sync.
	 */
	private void handleMessage(final Context context,final Map<String, Object> jsonMap,final int lastTimeSession) {
		LogUtil.e("PushServer", "handleMessage");

		UIHelper.setCnt(UIConfig.iLastCnt + 1, ac);

		Callback callback = new Callback() {
			@Override
			public void call() {
				LogUtil.e("PushServer",
						"syncGetMessageList callback ready to notification");

				long fid = 0;
				if (jsonMap.containsKey("fid")) {
					fid = (long) ((double)(((Double) jsonMap.get("fid"))));
				}

				String fname = null;
				String fnickname = null;
				String fmark = null;
				if (jsonMap.containsKey("fname")) {
					fname = (String) jsonMap.get("fname");
				}
				if (jsonMap.containsKey("fnickname")) {
					fnickname = (String) jsonMap.get("fnickname");
				}
				if (jsonMap.containsKey("fmark")) {
					fmark = (String) jsonMap.get("fmark");
				}

				// 小助手
				if (fid == AppConfig.ASSISTANT_USER_ID)
					fmark = ac.getResources().getString(
							R.string.assistant_ni_cheng);

				// The display name is the mark, then the nickname, then the name. Example: an
				// empty mark and the nickname "Bo" give "Bo"; if both mark and nickname are empty,
				// the name is used.
				String markName = fmark;
				if (TextUtils.isEmpty(fmark)) {
					if (TextUtils.isEmpty(fnickname))
						markName = fname;
					else
						markName = fnickname;
				}

				String description = "";
				if (jsonMap.containsKey("description"))
					description = (String) jsonMap.get("description");

				String notifyTitle = context.getString(R.string.app_name);

				notification(context, notifyTitle, description, fid, markName,
						EnumType.CHATTYPE.PERSON.value);

				UIConfig.bPushServer = true;

			}

		};
		LogUtil.e("PushServer", "syncGetMessageList");
		UIHelper.syncGetMessageList(ac, callback);
	}

	private void notification(Context context, String title, String content,
			long fid, String markName, int chatType) {

		boolean isScreenOn = (ac.getScreenStatus() == EnumType.ScreenStatus.ON
				.value) ? true : false;
		boolean islock = AppManager.getAppManager().isLockScreen(ac);
		boolean isForeGround = ActivityLifecycleCallback.isAppForeground();
		LogUtil.e("PushServer", "------notification------" + "isScreenOn:"
				+ isScreenOn + ",  isForeground:" + isForeGround
				+ ",  isLockScreen:" + islock, "Notification");

		if (!isForeGround || !isScreenOn || islock == true) {

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setContentTitle(title);
			builder.setWhen(System.currentTimeMillis());

			Intent intent = null;

			// Whether a permission entry exists for this friend decides between opening the chat
			// itself and opening the main screen.
			boolean isHasPer = (MessageService.getMessageService(ac).hasPermissionsById(ac.getLoginUserId(), fid)); //是否该在查看权限有设置过值

			intent = new Intent();
			int types = ac.getLockType();
			// 直接锁屏
			if (types == EnumType.LockType.NOW.value
					|| PreferenceHelper.getAppExit(context)) {

				intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_NOTIFICATION.value, fid, markName);

			} else if (types == EnumType.LockType.NEVER.value) {
				// 从不
				if (isHasPer) {
					if (chatType == EnumType.CHATTYPE.PERSON.value) { //单聊
						intent.setClass(context,AnnotationUtil.get(MessageDetails.class));
					} else if (chatType == EnumType.CHATTYPE.GROUP.value) {
						intent.setClass(context, GroupMessageDetails.class);
					}
					// 判断是来自添加好友邀请还是一条新的消息
					intent.putExtra("entryType",EnumType.EntryMessageType.FROM_NOTIFICATION.value);
				} else {
					intent.setClass(context, MainFragment_.class);
				}
			} else {
				long backTime = ac.getLockTime();
				long lockTime = -1;
				// 设置为1分钟
				if (types == EnumType.LockType.ONE_MINUTE.value) {
					lockTime = 60L * 1000;
				}
				// 设置为5分钟
				else if (types == EnumType.LockType.FIVE_MINUTE.value) {
					lockTime = 5L * 60 * 1000;
				}
				// 设置为半小时
				else if (types == EnumType.LockType.HALF_HOUR.value) {
					lockTime = 30L * 60 * 1000;
				}

				// If the lock type matches none of the three timed values, lockTime stays -1, so
				// any non-negative elapsed time goes through the lock screen. Example: FIVE_MINUTE
				// gives 300000 ms. If backTime was 200000 ms ago the chat opens directly; at
				// 300000 ms or more the lock screen comes first.
				if (System.currentTimeMillis() - backTime >= lockTime) {
					intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_NOTIFICATION.value, fid, markName);
				} else {

					if (isHasPer) {
						if (chatType == EnumType.CHATTYPE.PERSON.value) { //单聊
							intent.setClass(context,AnnotationUtil.get(MessageDetails.class));
						} else if (chatType == EnumType.CHATTYPE.GROUP.value) {
							intent.setClass(context, GroupMessageDetails.class);
						}
						// 判断是来自添加好友邀请还是一条新的消息
						intent.putExtra("entryType",EnumType.EntryMessageType.FROM_NOTIFICATION.value);
					} else {
						intent.setClass(context, MainFragment_.class);
					}

				}

			}
			
			
			// Group chats pass groupId and groupName, and all others pass friendId and markName.
			// chatType tells the target which pair to read.
			if(chatType == EnumType.CHATTYPE.GROUP.value){
				intent.putExtra("groupId", fid);
				intent.putExtra("groupName", markName);
			}else{
				intent.putExtra("friendId", fid);
				intent.putExtra("markName", markName);
			}
			intent.putExtra("chatType", chatType);
			// NEW_TASK is needed because the activity is launched from a notification, outside any
			// activity task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent pendingIntent = null;
			try {
				// Request codes are drawn from 0 to 99. With FLAG_UPDATE_CURRENT, pending intents
				// with the same code and the same component are one PendingIntent, and the newer
				// extras replace the older ones. Different codes keep earlier notifications
				// pointing at their own chat, though codes can repeat.
				pendingIntent = PendingIntent.getActivity(context,
						random.nextInt(100), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				LogUtil.e("PushServer", "PendingIntent");
				builder.setContentIntent(pendingIntent);
				builder.setContentInfo(title);
				builder.setContentText(content);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("NewPushMessageReceiver", e.getMessage());
			}
			LogUtil.i("NewPushMessageReceiver", "group notify");
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_LIGHTS);

			// The stored push time throttles notifications. Zero means nothing has been posted
			// yet, so the first one is posted and the time is stored. After that, a notification
			// is posted only if more than 1500 ms have passed since the last one. Example: last
			// post at 10000, a push at 11000 is 1000 ms later and is not shown, while a push at
			// 11600 is 1600 ms later and is shown. When the first branch runs, the check below
			// sees almost no elapsed time, so one push is never posted twice. The same stored time
			// is shared with the group and contact paths.
			if (PreferenceHelper.getPushtime(context) == 0) {
				PreferenceHelper.setPushtime(context,System.currentTimeMillis());
				notificationManager.notify(2, builder.build());
			}
			if (System.currentTimeMillis() - PreferenceHelper.getPushtime(context) > 1500) {
				PreferenceHelper.setPushtime(context,System.currentTimeMillis());
				notificationManager.notify(2, builder.build());
			}
			LogUtil.e("PushServer","----------------Notify------------");
		}
	}

	/**
	 * Friend-invite notification. Unlike the other paths, it has no push-time throttle.
	 */
	private void notification(Context context) {
		boolean isScreenOn = (ac.getScreenStatus() == EnumType.ScreenStatus.ON
				.value) ? true : false;
		boolean islock = AppManager.getAppManager().isLockScreen(ac);
		boolean isForeGround = ActivityLifecycleCallback.isAppForeground();
		LogUtil.e("PushServer", "------notification------" + "isScreenOn:"
				+ isScreenOn + ",  isForeground:" + isForeGround
				+ ",  isLockScreen:" + islock, "PushLog");
		if (!isForeGround || !isScreenOn || islock == true)// 手机屏幕关闭或者应用后台卡在后台
		{

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String appName = context.getString(R.string.app_name);
			String contentText = context
					.getString(R.string.add_friend_new_invite_message);
			Notification.Builder nb = new Notification.Builder(context);
			nb.setContentTitle(appName);
			nb.setSmallIcon(R.drawable.notification_icon);
			nb.setWhen(System.currentTimeMillis());
			Intent intent = new Intent();

			int types = ac.getLockType();
			// 直接锁屏
			if (types == EnumType.LockType.NOW.value) {

				intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_NOTIFICATION.value, 0, null);

			} else if (types == EnumType.LockType.NEVER.value) {
				// 从不
				intent.setClass(context, AnnotationUtil.get(NewFriendActivity.class));
				intent.putExtra("entryType",EnumType.EntryNewFriendType.FROM_INVITE.value);

			} else // 锁屏时间已到
			{
				long backTime = ac.getLockTime();
				long lockTime = -1;
				if (types == EnumType.LockType.ONE_MINUTE.value) // 设置为1分钟
					lockTime = 60L * 1000;
				else if (types == EnumType.LockType.FIVE_MINUTE
						.value)// 设置为5分钟
					lockTime = 5L * 60 * 1000;
				else if (types == EnumType.LockType.HALF_HOUR
						.value)// 设置为半小时
					lockTime = 30L * 60 * 1000;

				if (System.currentTimeMillis() - backTime >= lockTime) {
					intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_NOTIFICATION.value, 0, null);

				} else {

					intent.setClass(context, AnnotationUtil.get(NewFriendActivity.class));
					intent.putExtra(
							"entryType",
							EnumType.EntryLockScreenType.FROM_NOTIFICATION
									.value);
				}

			}

			// putExtra replaces an existing key, so every path ends with this entryType. That
			// includes intents from goWhichLockScreen and the value set in the branches above.
			intent.putExtra("entryType",
					EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);

			intent.putExtra("chatType", EnumType.CHATTYPE.NOTICE.value);
			intent.putExtra("notice", EnumType.CHATTYPE.PERSON.value);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent pi = PendingIntent.getActivity(context,
					random.nextInt(100), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			nb.setContentIntent(pi);
			nb.setContentInfo(appName);
			nb.setContentText(contentText);

			nb.setAutoCancel(true);
			nb.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_LIGHTS);
			notificationManager.notify(AppConfig.NEW_INVITE_NOTIFICATION_ID, nb.build());
			LogUtil.e("PushServer", "notifyed");
		}
	}

	/**
	 * Builds an intent that sends the user through a lock screen first. Guest state is read from
	 * GuestDb for userId on every call, so onReceive must have set userId before this runs.
	 */
	public Intent goWhichLockScreen(Context context, int type, long fid,
			String markName) {
		Intent intent = new Intent();

		// 获取游客状态
		guestDb = new GuestDb(context);
		openFlag = guestDb.getGuestOpenFlag(userId); // 是否打开游客模式
		guestPwd_super = guestDb.getGuestSuperPWd(userId); // 获取超级模式状态
		guestPwd_visit = guestDb.getGuestVisitPWd(userId); // 获取访客模式状态

		// Pattern unlock is used only when guest mode is on and at least one of the super or visit
		// passwords is non-empty. Otherwise the regular lock screen opens.
		if (openFlag && (!TextUtils.isEmpty(guestPwd_super) || !TextUtils.isEmpty(guestPwd_visit))){
			intent.setClass(context, LockPatter_unlock_activity.class);
			intent.putExtra("loginFlag", "login");
		}
		else{
			intent.setClass(context,AnnotationUtil.get(LockScreen.class));
		}

		// Only these two entry types add an extra here; other values leave entryType unset.
		if (type == EnumType.EntryLockScreenType.FROM_INVITE.value) {
			intent.putExtra("entryType",
					EnumType.EntryLockScreenType.FROM_INVITE.value);
		} else if (type == EnumType.EntryLockScreenType.FROM_NOTIFICATION
				.value)
			intent.putExtra("entryType",
					EnumType.EntryMessageType.FROM_NOTIFICATION.value);
		return intent;
	}

	/**
	 * Group messages carry the group id in "fid" and the name in "fname". The notification is
	 * posted only for groupId > 0, after the sync completes.
	 */
	private void handleGroupMessage(final Context context,final Map<String, Object> jsonMap,final int lastSessionTime) {
		UIHelper.setCnt(UIConfig.iLastCnt+1, ac);

		Callback callback = new Callback() {

			@Override
			public void call() {
				friendGroup = new FriendGroupDB(context);
				long groupId = 0;
				String msgId = null;
				String groupName = null;
				if (jsonMap.containsKey("fid")) {
					groupId = (long) ((double)(((Double) jsonMap.get("fid"))));
				}
				if (jsonMap.containsKey("fname")) {
					groupName = (String) jsonMap.get("fname");
				}

				if (jsonMap.containsKey("msgID")) {
					msgId = (String) jsonMap.get("msgID");
				}

				if (groupId > 0) {

					String description = "";
					if (jsonMap.containsKey("description"))
						description = (String) jsonMap.get("description");

					String notifyTitle = context.getString(R.string.app_name);

					notification(context, notifyTitle, description, groupId,
							groupName, EnumType.CHATTYPE.GROUP.value); 

					UIConfig.bPushServer = true;
				}
			}

		};
		UIHelper.syncGetMessageList(ac, callback);
		
	}
	
	//新群通知
	private void New_notification_friendCircle_Notice(final Context context,final String description,long groupid,String groupName){
		
		UIHelper.setCnt(UIConfig.iLastCnt+1, ac);
		boolean isScreenOn = (ac.getScreenStatus() == EnumType.ScreenStatus.ON
				.value) ? true : false;
		boolean islock = AppManager.getAppManager().isLockScreen(ac);
		boolean isForeGround = ActivityLifecycleCallback.isAppForeground();
		LogUtil.e("PushServer", "------notification------" + "isScreenOn:"
				+ isScreenOn + ",  isForeGround:" + isForeGround
				+ ",  isLockScreen:" + islock, "PushLog");
		if (!isForeGround || !isScreenOn || islock == true)// 手机屏幕关闭或者应用后台卡在后台
		{
			
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String appName = context.getString(R.string.app_name);

			Notification.Builder nb = new Notification.Builder(context);
			nb.setContentTitle(appName);
			nb.setSmallIcon(R.drawable.notification_icon);
			nb.setWhen(System.currentTimeMillis());
			Intent intent = new Intent();

			int types =  ac.getLockType();
			if (types == EnumType.LockType.NOW.value) // 直接锁屏
			{
				intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_NOTIFICATION.value, 0, null);
			}
			else if (types == EnumType.LockType.NEVER.value)/// 从不
			{
				intent.setClass(context,GroupMessageDetails.class);
			}
			else															// 锁屏时间已到
			{

				long backTime =  ac.getLockTime();
				long lockTime = -1;
				if (types == EnumType.LockType.ONE_MINUTE.value) // 设置为1分钟
					lockTime = 60L * 1000;
				else if (types == EnumType.LockType.FIVE_MINUTE
						.value)// 设置为5分钟
					lockTime = 5L * 60 * 1000;
				else if (types == EnumType.LockType.HALF_HOUR
						.value)// 设置为半小时
					lockTime = 30L * 60 * 1000;

				if (System.currentTimeMillis() - backTime >= lockTime) {
					intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_INVITE.value, 0, null);
				} else {
					intent.setClass(context,GroupMessageDetails.class);
				}
			}

			intent.putExtra("groupId", groupid);
			intent.putExtra("groupName", groupName);
			intent.putExtra("chatType", EnumType.CHATTYPE.GROUP.value);
			intent.putExtra("entryType",
					EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent pi = PendingIntent.getActivity(context,
					random.nextInt(100), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			nb.setContentIntent(pi);
			nb.setContentInfo(appName);
			nb.setContentText(description);

			nb.setAutoCancel(true);
			nb.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_LIGHTS);

			if(PreferenceHelper.getPushtime(context) == 0l){
				PreferenceHelper.setPushtime(context,System.currentTimeMillis());
				notificationManager.notify(5, nb.build());
			}

			if(System.currentTimeMillis() - PreferenceHelper.getPushtime(context) > 1500){
				PreferenceHelper.setPushtime(context, System.currentTimeMillis());
				notificationManager.notify(5, nb.build());
			}
		}
	}
		
	/**
	 * Used for group notices and group applications. A groupCount of -1 means no count was given.
	 */
	private void notification_friendCircle_Notice(final Context context,final String description,int groupCount){
		
			UIHelper.setCnt(UIConfig.iLastCnt+1, ac);
		
			boolean isScreenOn = (ac.getScreenStatus() == EnumType.ScreenStatus.ON
				.value) ? true : false;
		
			boolean islock = AppManager.getAppManager().isLockScreen(ac);
			boolean isForeGround = ActivityLifecycleCallback.isAppForeground();
		
			LogUtil.e("PushServer", "------notification------" + "isScreenOn:"
				+ isScreenOn + ",  isForeGround:" + isForeGround
				+ ",  isLockScreen:" + islock, "PushLog");
			
			if (!isForeGround || !isScreenOn || islock == true)// 手机屏幕关闭或者应用后台卡在后台
			{
			
				NotificationManager notificationManager = (NotificationManager) (context
					.getSystemService(Context.NOTIFICATION_SERVICE));
				String appName = context.getString(R.string.app_name);
	
				Notification.Builder nb = new Notification.Builder(context);
				nb.setContentTitle(appName);
				nb.setSmallIcon(R.drawable.notification_icon);
				nb.setWhen(System.currentTimeMillis());
				Intent intent = new Intent();
	
				int types =  ac.getLockType();
				// 直接锁屏
				if (types == EnumType.LockType.NOW.value) {
	
					intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_INVITE.value, 0, null);
				}
	
				/// 从不
				else if (types == EnumType.LockType.NEVER.value) {
	
					intent.setClass(context,FriendCircleNotify.class);
				} else															// 锁屏时间已到
				{
					long backTime =  ac.getLockTime();
					long lockTime = -1;
					// 设置为1分钟
					if (types == EnumType.LockType.ONE_MINUTE.value)
						lockTime = 60L * 1000;
					// 设置为5分钟
					else if (types == EnumType.LockType.FIVE_MINUTE.value)
						lockTime = 5L * 60 * 1000;
					// 设置为半小时
					else if (types == EnumType.LockType.HALF_HOUR.value)
						lockTime = 30L * 60 * 1000;
	
					if (System.currentTimeMillis() - backTime >= lockTime) 
					{
						intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_INVITE.value, 0, null);
					} else 
					{
	
						intent.setClass(context,FriendCircleNotify.class);
						
					}
				}
	
				intent.putExtra("chatType", EnumType.CHATTYPE.NOTICE.value);
				intent.putExtra("entryType",
						EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
				intent.putExtra("notice", EnumType.CHATTYPE.GROUP.value);
			
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
				PendingIntent pi = PendingIntent.getActivity(context,
						random.nextInt(100), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
	
				nb.setContentIntent(pi);
				nb.setContentInfo(appName);
				nb.setContentText(description);
	
				nb.setAutoCancel(true);
				nb.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_LIGHTS);
	
				if(PreferenceHelper.getPushtime(context) == 0l){
					PreferenceHelper.setPushtime(context,System.currentTimeMillis());
					notificationManager.notify(4, nb.build());
				}
	
				if(System.currentTimeMillis() - PreferenceHelper.getPushtime(context) > 1500){
					PreferenceHelper.setPushtime(context, System.currentTimeMillis());
					notificationManager.notify(4, nb.build());
				}
			}
			else
			{
				// Counts are stored and the notice list fetched only when no notification is
				// shown, that is, when the app is in the foreground, the screen is on and it is
				// unlocked. The default -1, or zero, skips this.
				if(groupCount > 0){
					ac.setNotify("group_notify_count", groupCount);
					getGorupNotifyToLocal();
					UIConfig.newGroupApplyCount = groupCount;
					UIHelper.startRefreshGroupNotice(ac,groupCount);
				}
			}
	}
	
	private void getGorupNotifyToLocal() {

		// The fetch runs off the receiving thread. The list is saved only when the error code is
		// "0"; an AppException is printed and dropped.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {

				try {
					FriendCircleInfoList result = BusinessClient
											.getBusinessClient().getFriendCircleNotify(
													ac, null);
					if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
						BusinessService.getBusinessService(ac)
								.saveFriendCircleInfoList(result, userId);
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * Runs on a pool thread. Contacts are synced and the list refreshed first, then the
	 * notification is built. A failed sync is printed and the notification still follows.
	 */
	private void handleContact(final Context context,final String content,final long friendId) {
		LogUtil.i("handleInviteMessage", "start notify");
				ThreadPoolManager.setThreadToCachePool(new Runnable() {



					@Override
					public void run() {
						// Screen, lock and foreground state are read before the contact sync. The
						// decision to notify therefore uses the state from before that network
						// call.
						boolean isScreenOn = (ac.getScreenStatus() == EnumType.ScreenStatus.ON
								.value) ? true : false;
						boolean islock = AppManager.getAppManager().isLockScreen(ac);
						boolean isForeGround = ActivityLifecycleCallback.isAppForeground();

						try {
							BusinessService.getBusinessService(ac)
							.syncGetContactsList(ac.getLoginUserId());
							
							UIHelper.startRefreshContactList(ac);
							
						} catch (AppException e) {
							e.printStackTrace();
						}

						LogUtil.e("PushServer", "------notification------" + "isScreenOn:"
								+ isScreenOn + ",  isForeGround:" + isForeGround
								+ ",  isLockScreen:" + islock, "PushLog");
						if (!isForeGround || !isScreenOn || islock == true)// 手机屏幕关闭或者应用后台卡在后台
						{
							NotificationManager notificationManager = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							String appName = context.getString(R.string.app_name);
							String contentText = content;

							Notification.Builder nb = new Notification.Builder(context);
							nb.setSmallIcon(R.drawable.notification_icon);
							nb.setContentTitle(appName);
							nb.setWhen(System.currentTimeMillis());
							Intent intent = new Intent();

							int types = ac.getLockType();
							if (types == EnumType.LockType.NOW.value) // 直接锁屏
							{
								intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_INVITE.value, 0, null);
							}

				/* 从不 */
							else if (types == EnumType.LockType.NEVER.value) {
								intent.setClass(context, NewFriendActivity_.class);
							} else {
								long backTime = ac.getLockTime();
								long lockTime = -1;
								// 设置为1分钟
								if (types == EnumType.LockType.ONE_MINUTE.value)
									lockTime = 60L * 1000;
								// 设置为5分钟
								else if (types == EnumType.LockType.FIVE_MINUTE.value)
									lockTime = 5L * 60 * 1000;
								// 设置为半小时
								else if (types == EnumType.LockType.HALF_HOUR.value)
									lockTime = 30L * 60 * 1000;

								if (System.currentTimeMillis() - backTime >= lockTime) {
									intent = goWhichLockScreen(context,EnumType.EntryLockScreenType.FROM_INVITE.value, 0, null);
								} else {

									intent.setClass(context, NewFriendActivity_.class);
								}

							}

							intent.putExtra("chatType", EnumType.CHATTYPE.NOTICE.value);
							intent.putExtra("entryType",
									EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
							intent.putExtra("notice", EnumType.CHATTYPE.PERSON.value);

							PendingIntent pi = PendingIntent.getActivity(context,
									random.nextInt(100), intent,
									PendingIntent.FLAG_UPDATE_CURRENT);

							nb.setContentIntent(pi);
							nb.setContentInfo(appName);
							nb.setContentText(contentText);

							nb.setAutoCancel(true);
							nb.setDefaults(Notification.DEFAULT_SOUND
									| Notification.DEFAULT_LIGHTS);

							if (PreferenceHelper.getPushtime(context) == 0l) {
								PreferenceHelper.setPushtime(context,System.currentTimeMillis());
								notificationManager.notify(4, nb.build());
							}
							if (System.currentTimeMillis() - PreferenceHelper.getPushtime(context) > 1500) {
								PreferenceHelper.setPushtime(context, System.currentTimeMillis());
								notificationManager.notify(4, nb.build());
							}
						}
					}

				});

	}




}
