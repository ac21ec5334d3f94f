/*
 * Static helpers that screens and services call for dialogs, broadcasts, background sync of
 * messages and contacts, QR code images and the launcher badge count. Dialog builders inflate a
 * layout, set the window width from screen density and report button taps to a caller's Handler
 * through Message.what. Sync and message methods run network and database work on
 * ThreadPoolManager's cache pool and post results to a Handler made on the calling thread, so
 * those methods must be called from a thread with a Looper. That Handler then sends the refresh
 * broadcasts that screens listen for. The static isStartGet flag keeps the one-argument
 * friend-circle fetch from starting again while it is already marked as running.
 */
package com.dortarex.mixin.app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.AbortMessageBean;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.DataSaver;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.NewFriend;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.beanview.ContactList;
import com.dortarex.mixin.app.function.badgenumber.ShortcutBadgeException;
import com.dortarex.mixin.app.function.badgenumber.ShortcutBadger;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.MessageClient;
import com.dortarex.mixin.app.scanner.EncodingHandler;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.inteface.Callback;
import com.dortarex.mixin.app.ui.message.ImagePagerActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HandlerLeak is suppressed because several methods create anonymous Handler subclasses that keep
 * the AppContext and callers' objects reachable until their posted messages are handled.
 */
@SuppressLint("HandlerLeak")
public class UIHelper {
	
	/**
	 * Log tag passed to LogUtil.e by the methods below that log caught exceptions.
	 */
	private static final String TAG = UIHelper.class.getSimpleName();
	
	/**
	 * Set by the one-argument updateLocalFriendCircleList before any work starts, and read there
	 * to skip a new fetch while it is true; the worker clears it when it gives up after three
	 * failures.
	 */
	private static boolean isStartGet = false;
	
	/**
	 * Shows a modal crash dialog, and both of its buttons end the app through AppManager.AppExit
	 * after dismissing it, so the app never keeps running past this dialog.
	 */
	public static void sendAppCrashReport(final Context cont, final String crashReport) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.app_error);
		builder.setMessage(R.string.app_error_message);
		builder.setPositiveButton(R.string.app_error_submit_report, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// An ACTION_SEND intent of type message/rfc822 offers only mail-capable apps in
				// the chooser, and the crash report travels as the message body.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822"); // 真机
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugs@mail.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, cont.getString(R.string.app_error_text_report));
				i.putExtra(Intent.EXTRA_TEXT, crashReport);
				cont.startActivity(Intent.createChooser(i, cont.getString(R.string.app_error_text_report_send)));
				
				// Exit is requested right after the chooser is started, so the chooser activity is
				// already launched when the app's own activities close.
				AppManager.getAppManager().AppExit(cont);
			}
		});
		builder.setNegativeButton(R.string.app_error_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppManager.getAppManager().AppExit(cont);
			}
		});
		builder.show();
	}

	/**
	 * Builds and returns a loading dialog without showing it; the caller decides when to call show
	 * and dismiss.
	 */
	public static Dialog createProgressBarDialog(Context context, String tip){
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.loading_dialog_lay);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();  
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is 60 percent of the screen width, so a screen 1080 pixels wide gives 648; the
        // cast truncates any fraction.
        lp.width = (int)(WindowUtils.getScreenWidth(context)*0.6);
        TextView titleTxtv = (TextView)dialog.findViewById(R.id.tvLoad);
        // An empty or null tip hides the text view, leaving only the loading layout.
        if(TextUtils.isEmpty((tip)))
        	titleTxtv.setVisibility(View.GONE);
        else{
        	titleTxtv.setVisibility(View.VISIBLE);
        	titleTxtv.setText(tip);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(false);
        return dialog;
	}

	/**
	 * 显示Dialog对话框
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param type
	 *        1=确定按钮 2=确定 + 取消 3=确定 + 取消，无标题 4=取消按钮 5=确定、取消、发送离线 按钮
	 */
	public static void showDialog(Context context, String title, String content, int type, final Handler handler){
		// Delegates with a null extra-button label, so a type 5 dialog keeps the layout's own text
		// for that button.
		showDialog(context, title, content, type, null, handler);
	}
	
	/**
	 * Each visible button sends one Message to the handler and then dismisses the dialog; with a
	 * null handler the buttons only dismiss. Type 4 wires only the cancel button here and does not
	 * make the confirm button visible.
	 */
	public static void showDialog(Context context, String title, String content, int type, String btnOtherText, final Handler handler){
		final Dialog dialog = new Dialog(context, R.style.Dialog_loading);
		dialog.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.global_dialog_tpl, null);
		final Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		Button btnOther = (Button) view.findViewById(R.id.btn_other);
		TextView dialogTitle = (TextView) view.findViewById(R.id.global_dialog_title);
		TextView titleLine = (TextView) view.findViewById(R.id.global_dialog_title_line);
		View divider_cancel = view.findViewById(R.id.divider_cancel);
		View divider_other = view.findViewById(R.id.divider_other);
		TextView textView = (TextView) view.findViewById(R.id.setting_account_bind_text);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		float dispalyDensity = context.getResources().getDisplayMetrics().density;//尺寸密度
		// The width is 288 density-independent pixels converted to pixels, so a density of 2.0
		// gives 576 pixels.
		lp.width = (int) (288.0f * dispalyDensity); // 宽度
		dialogWindow.setAttributes(lp);
		// Any type other than 1 to 5 is shown as type 1, a single confirm button. The
		// handler receives what = 1 for confirm, 0 for cancel and 2 for the extra button.
		if (!(type == 1 || type == 2 || type == 3 || type == 4 || type == 5)) {// 如果没有类型，默认为1个OK按钮
			type = 1;
		}
		dialogTitle.setText(title);
		textView.setText(content);

		// Types 1, 2, 3 and 5 all show the confirm button; type 4 is the only case that leaves it
		// to the layout default.
		if (type == 1 || type == 2 || type == 3 || type == 5) {
			btnConfirm.setVisibility(View.VISIBLE);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		// Types 2, 3 and 5 add the cancel button and its divider; type 4 sets them up separately
		// below.
		if (type == 2 || type == 3 || type == 5) {
			btnCancel.setVisibility(View.VISIBLE);
			divider_cancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		// Type 3 is type 2 with both the title and its underline hidden.
		if (type == 3) {
			dialogTitle.setVisibility(View.GONE);
			titleLine.setVisibility(View.GONE);
		}
		
		// Type 4 shows a cancel-only dialog and explicitly keeps the title visible.
		if (type == 4) {
			divider_cancel.setVisibility(View.VISIBLE);
			dialogTitle.setVisibility(View.VISIBLE);
			titleLine.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		
		// 确定、取消、发送离线 按钮
		if (type == 5) {
			// A null label keeps the layout's text for the extra button; only type 5 shows it and
			// its what = 2 reply.
			if (btnOtherText != null)
				btnOther.setText(btnOtherText);
			btnOther.setVisibility(View.VISIBLE);
			divider_other.setVisibility(View.VISIBLE);
			btnOther.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		// The content view is added only after every visibility and listener is set, and the
		// dialog is shown immediately; back cancels it without sending any message to the handler.
		dialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 显示更新二次确认框
	 */
	public static void showUpdateDialog(Context context, String content, String sureButton, String cancleButton, final Handler handler){
		// Two-button confirmation: the confirm button sends what = 1 and the cancel button what =
		// 0, always with the caller's labels and a fixed title string.
		final Dialog dialog = new Dialog(context, R.style.Dialog_loading);
		dialog.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.update_dialog_lay, null);
		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		confirmButton.setText(sureButton);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		cancelButton.setText(cancleButton);
		TextView dialogTitle = (TextView) view.findViewById(R.id.global_dialog_title);
		TextView textView = (TextView) view.findViewById(R.id.setting_account_bind_text);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		float dispalyDensity = context.getResources().getDisplayMetrics().density;//尺寸密度
		// Same 288 dp width as the other dialogs, so all of them share one visual width on every
		// density.
		lp.width = (int) (288.0f * dispalyDensity); // 宽度
		dialogWindow.setAttributes(lp);
		
		dialogTitle.setText(context.getString(R.string.app_version_update_info));
		textView.setText(content);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 0;
					handler.sendMessage(msg);
				}
				dialog.dismiss();
			}
		});
		dialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Opens the image pager with the URL list under "images" and the start position under
	 * "image_index"; the position is passed through without a range check here.
	 */
	public static void toShowPageViewIndicator(Context mContext, ArrayList<String> urls, int position){
		Intent intent = new Intent(mContext,ImagePagerActivity.class);
		intent.putExtra("images",urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}
	
	/**
	 * 获取当前客户端版本信息
	 */
	public static int getCurrentVersion(Context mContext){
		// Stays 0 when the package lookup throws NameNotFoundException, so callers get 0 as
		// "unknown version".
		int curVersionCode = 0;
		try{
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			curVersionCode = info.versionCode;
		}catch (PackageManager.NameNotFoundException e){
			LogUtil.e(TAG, e.toString());
		}
		return curVersionCode;
	}

	/**
	 * 获取通讯录数据
	 * 
	 * @param ac
	 * @param userId
	 */
	public static void getContactList(final AppContext ac, final long userId){
		// Passes -1L as the friend id.
		getContactList(ac, userId, -1L);
	}
	
	/**
	 * 获取通讯录数据
	 * 
	 * @param ac
	 * @param userId
	 * @param friendId
	 */
	public static void getContactList(final AppContext ac, final long userId, final long friendId){
		// Bound to the calling thread's Looper; only what = 1 (a successful sync) triggers the
		// contact-list refresh broadcast.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
					case 1:
						startRefreshContactList(ac);
						break;
					default:
						break;
				}
			}
		};
		
		// The worker tries syncGetContactsList up to three times: success posts what = 1 and
		// leaves the loop, while each failure posts -1, sleeps 3 seconds and counts one attempt,
		// so three failures take about 9 seconds.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				while(i < 3){
					// A fresh Message is obtained on every pass because a Message already sent to
					// a handler must not be sent again.
					Message msg = Message.obtain();
					try{
						BusinessService.getBusinessService(ac).syncGetContactsList(userId);
						msg.what = 1;
						handler.sendMessage(msg);
						break;
					}catch (Exception e){
						// The handler ignores -1, so failed attempts are only logged and produce
						// no broadcast.
						msg.what = -1;
						handler.sendMessage(msg);
						LogUtil.e(TAG, e.toString());
						try{
							Thread.sleep(3000);
						}catch (InterruptedException e1){
							e1.printStackTrace();
						}
						i++;
					}
				}
			}
		});
	}
	
	/**
	 * 保存通讯录通知栏信息
	 * 
	 * @param ac
	 * @param userBean
	 */
	public static void saveNotifyToMessage(final AppContext ac, Base userBean){
		// A bean that is neither UserBean nor NewFriend leaves friendId at 0 and the nickname
		// null, and the prompt is still saved and counted.
		long friendId = 0;
		String nickName = null;
		if(userBean instanceof UserBean){
			friendId = ((UserBean) userBean).getUserId();
			nickName = ((UserBean) userBean).getNickName();
		}else if(userBean instanceof NewFriend){
			friendId = ((NewFriend) userBean).getFriendId();
			nickName = ((NewFriend) userBean).getNickName();
		}
		long time = System.currentTimeMillis();
		long loginUserId = ac.getLoginUserId();
		String content = ac.getString(R.string.notification_be_friend_success, nickName);
		String messageId = UUID.randomUUID().toString();
		// The chat id joins the login user id and the friend id with an underscore, for example 12
		// and 34 give "12_34"; the same format is used for group chats and deletes.
		String chat_Id = loginUserId + "_" + friendId;
		
		// 消息表数据
		MessageBean bean = new MessageBean();
		bean.setUpdateTime(time);
		bean.setUserId(loginUserId);
		bean.setFriendId(friendId);
		bean.setFromId(loginUserId);
		bean.setClientMsgId(messageId);
		bean.setChatId(chat_Id);
		bean.setContent(content);
		bean.setMessageType(EnumType.MessageType.PROMPT.value);
		// The prompt is saved as a PROMPT message from the login user, and its new UUID becomes
		// the chat's last message id below.
		MessageService.getMessageService(ac).saveMessageBean(bean, 0);
		
		// 会话列表表数据
		Chat chat = new Chat();
		chat.setChatId(chat_Id);
		chat.setUserId(loginUserId);
		chat.setUpdateTime(time);
		chat.setLastMessageId(messageId);
		chat.setUpdateTime(bean.getUpdateTime());
		chat.setFromId(loginUserId);
		chat.setFriendId(friendId);
		// The unread count is read from storage for this chat id and raised by one for the new
		// prompt before the chat row is written.
		int count = MessageService.getMessageService(ac).getGroupMessageNotReadCountByChartId(ac.getLoginUserId(), chat_Id);
		count++;
		chat.setNotReadCount(count);
		chat.setGroupFlag(EnumType.CHATTYPE.PERSON.value);
		MessageService.getMessageService(ac).updateChartList(chat);
		// Runs on the caller's thread, so the database writes are finished before screens are told
		// to reload the chat list.
		startRefreshChatList(ac);
	}
	
	/**
	 * 群的通讯录通知栏信息
	 * @param ac
	 * @param groupId
	 * @param groupName
	 * @param groupAvatar
	 * @param accountID
	 * @param description
	 */
	public static void saveNotifyToGroupMessage(final AppContext ac, final long groupId, final String groupName, final String groupAvatar, final long accountID, final String description){
		// Everything runs on a pool thread and any exception is printed and swallowed, so the
		// caller gets no signal of failure.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					long userId = ac.getLoginUserId();
					long time = System.currentTimeMillis();
					String messageId = UUID.randomUUID().toString();
					// The group id takes the friend id's place in the chat id, for example user 12
					// and group 900 give "12_900".
					String chat_Id = userId + "_" + groupId;
					// 消息表数据
					MessageBean bean = new MessageBean();
					bean.setUpdateTime(time);
					bean.setUserId(userId);
					bean.setGroupID(groupId);
					bean.setFriendId(groupId);
					bean.setGroupName(groupName);
					bean.setGroupAvatar(groupAvatar);
					bean.setFromId(accountID);
					bean.setClientMsgId(messageId);
					bean.setChatId(chat_Id);
					bean.setContent(description);
					bean.setMessageType(EnumType.MessageType.NOTIFY.value);
					// The return value decides below whether the unread count goes up.
					boolean ret = MessageService.getMessageService(ac).saveGroupMessage(bean, -1);
					// 会话列表表数据
					Chat chat = new Chat();
					chat.setChatId(chat_Id);
					chat.setUserId(userId);
					chat.setUpdateTime(time);
					chat.setLastMessageId(messageId);
					chat.setUpdateTime(bean.getUpdateTime());
					chat.setFromId(accountID);
					chat.setFriendId(groupId);
					int count = MessageService.getMessageService(ac).getGroupMessageNotReadCountByChartId(ac.getLoginUserId(), chat_Id);
					// The count is raised only when the group message was reported as saved, so a
					// message that was not saved does not add to the badge.
					if (ret) {
						count++;
					}
					chat.setNotReadCount(count);
					chat.setGroupFlag(EnumType.CHATTYPE.GROUP.value);
					MessageService.getMessageService(ac).updateGroupChartList(chat);
					startRefreshChatList(ac);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 重新获取聊天公钥列表
	 * 
	 * @param ac
	 * @param contactIDs
	 *        出错好友ID列表
	 */
	public static void getPubkeyList(final AppContext ac, final String contactIDs){
		// Handler codes: 99 means the contact sync succeeded, 100 means the server returned a
		// non-success code, and -1 means an exception.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
					// On success the "needs public key update" flag is cleared to 0 and the chat
					// detail screen is notified.
					case 99:// 获取公钥列表成功
						// 公钥已经更新，清空标识
						PersonalService.getPersonalService(ac).setIsNeedUpdatePublicKey(ac.getLoginUserId(), 0);
						startRefreshChatDetails(ac);
						break;
					// There is no break here, so a 100 also runs the -1 branch below and stores
					// contactIDs as the error list.
					case 100:
						PersonalService.getPersonalService(ac).setIsNeedUpdatePublicKey(ac.getLoginUserId(), 1);
					case -1:// 出错
						PersonalService.getPersonalService(ac).setIsNeedUpdatePublicKey(ac.getLoginUserId(), 1);
						ac.setErrorPubKeyList(contactIDs);
						break;
					default:
						break;
				}
			}
		};
		
		// One Message is obtained on the caller's thread and sent at most once by the worker.
		final Message msg = Message.obtain();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run(){
				try{
					ContactList list = BusinessService.getBusinessService(ac).syncGetContactsList(ac.getLoginUserId());
					String key = list.getErrorCode();
					// A null error code sends nothing, so neither the flag nor the error list
					// changes.
					if(key != null){
						if(key.equals(UIConfig.JSON_SUCCESS_CODE)){
							// 设置缓存好友ID
							ac.setCurrentPubKeyList("");
							msg.what = 99;
							msg.obj = list;
							handler.sendMessage(msg);
						}else{
							msg.what = 100;
							msg.obj = list.getErrorMsg();
							handler.sendMessage(msg);
						}
					}
					
				}catch (Exception e){
					msg.what = -1;
					handler.sendMessage(msg);
					LogUtil.e(TAG, e.toString());
				}
			}
		});
	}

	/**
	 * 同步拉取消息
	 * 
	 * @param ac
	 * @param callback
	 */
	public static void syncGetMessageList(final AppContext ac, final Callback callback){
		// Handles the int[] from getMessageList on the calling thread; index 0 is new direct
		// messages, 1 new friend invites, 2 unread total, 3 the contact-sync flag and 5 group
		// messages, and index 6 is also read, so the array needs at least seven entries.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
					case 99:// 接收消息，分发到各个表中
						int[] result = (int[])msg.obj;
						// A null array ends the handling with no broadcasts and no callback.
						if (result != null) {
							if(result[0] > 0){
								startRefreshMessageDetails(ac);
								MessageService.getMessageService(ac).updateAllMessageStatus();
								// The callback can be called twice in one pass when both direct
								// (index 0) and group (index 5) messages arrived.
								callback.call();
							}
							
							if(result[5] > 0){
								//安卓群成员好友圈列表本地化  isStartGet 是否正在从服务器拉取本地化数据，同一时间只允许一次拉取动作
								UIHelper.updateLocalFriendCircleList(ac);
								startRefreshGroupMessageDetails(ac);
								callback.call();
							}
							
							// 通讯录新朋友唤起
							if(result[1] > 0){
								// The invite count from index 1 is passed as the broadcast's
								// "count" extra.
								startRefreshContactNewInvite(ac, result[1]);
							}
							
							int notReadCount = result[2];
							int groupMessageCount = result[5];
							int extraCount = result[6];
							
							int hasPubkeyUpdate = result[3];
							// 此字段代表是否需要拉取通信录
							if(hasPubkeyUpdate == EnumType.HasPubKeyUpdate.HAS.value){
								UIHelper.getContactList(ac, ac.getLoginUserId());
							}
							
							// The chat list and the tab badge refresh only when there are unread
							// messages; a zero count leaves the badge as it was.
							if(notReadCount > 0){
								startRefreshChatList(ac);
								startRefreshMessageTab(ac, notReadCount);
							}
						}
						break;
					default:
						break;
				}
			}
		};
		
		// The Message is sent only on success; an exception leaves it unsent, so the handler gets
		// nothing and no refresh happens.
		final Message msg = Message.obtain();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run(){
				try{
					// "PushService" is passed as the second argument of getMessageList.
					int[] result = MessageService.getMessageService(ac).getMessageList(ac.getLoginUserId(), "PushService");
					msg.what = 99;
					msg.obj = result;
					handler.sendMessage(msg);
				}catch (AppException e){
					LogUtil.e(TAG, e.toString());
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 阅读消息
	 * 
	 * @param ac
	 * @param messageBean
	 */
	public static void gotoReadMessage(final AppContext ac, final MessageBean messageBean){
		// Two-phase read receipt: the message is first marked HAS_READ_FAILED in storage and in
		// the bean, and is raised to HAS_READ_SUCCESS only when destroyMsg returns the success
		// code, so any failure leaves the failed mark for a later retry.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run(){
				try{
					String messageID = messageBean.getClientMsgId();
					MessageService.getMessageService(ac).updateMessageReadStatus(messageID, EnumType.ReadStatus.HAS_READ_FAILED.value);
					messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_FAILED.value);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("msgID", messageID);
					Result result = MessageClient.getMessageClient().destroyMsg(ac, params);
					String key = result.getErrorCode();
					if(key != null){
						// A null or non-success error code changes nothing further.
						if(key.equals(UIConfig.JSON_SUCCESS_CODE)){// 发送已读回执成功
							// 销毁消息
							MessageService.getMessageService(ac).updateMessageReadStatus(messageID, EnumType.ReadStatus.HAS_READ_SUCCESS.value);
							// Besides the read status, the send status becomes HAS_READ for the
							// same message id.
							MessageService.getMessageService(ac).updateMessageStatus(messageID, EnumType.SendStatus.HAS_READ.value);
							messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
						}
					}
				}catch (AppException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 阅读群消息
	 * @param ac
	 * @param messageID
	 */
	public static void gotoReadGroupMessage(final AppContext ac, String messageID)  {
		// Runs synchronously on the caller's thread and only updates local read status, with no
		// server call.
		MessageService.getMessageService(ac).updateGroupMessageReadStatus(messageID, EnumType.ReadStatus.HAS_READ_SUCCESS.value);
	}

	/**
	 * 删除消息
	 * 
	 * @param ac
	 * @param map
	 * @param type
	 */
	public static void gotoDeleteMessage(final AppContext ac, final Map<String, String> map, final int type){
		// Two-phase delete: rows are first set inactive locally, the server is asked to destroy
		// them, and rows are removed from the database only after a success code; otherwise they
		// stay inactive.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run(){
				try{
					Map<String, Object> params = new HashMap<String, Object>();
					// Map keys by type: ONE reads "messageId", EACH_OTHER reads "friendId" (which
					// must be a number, since Long.valueOf parses it) and LIST reads "messageIds"
					// as a JSON array.
					if(type == EnumType.DeleteType.ONE.value){// 删除单条
						String messageId = map.get("messageId");
						MessageService.getMessageService(ac).updateMessageActive(messageId, EnumType.IsActive.NOT_ACTIVE.value);
						params.put("msgID", messageId);
					}else if(type == EnumType.DeleteType.EACH_OTHER.value){ // 删除与好友的会话消息
						String chatId = ac.getLoginUserId() + "_" + map.get("friendId");
						MessageService.getMessageService(ac).updateMessageActive(ac.getLoginUserId(), chatId, EnumType.IsActive.NOT_ACTIVE.value);
						params.put("friendID", Long.valueOf(map.get("friendId")));
					}else if(type == EnumType.DeleteType.LIST.value){ // 列表删除
						String ids = map.get("messageIds");
						List<Object> idList = JsonUtil.json2List(ids);
						MessageService.getMessageService(ac).updateMessageActive(idList, EnumType.IsActive.NOT_ACTIVE.value);
						// The JSON text itself is sent as msgList, the same string that was parsed
						// into idList.
						params.put("msgList", ids);
					}else{
						// 删除全部
						MessageService.getMessageService(ac).updateMessageActive(ac.getLoginUserId(), EnumType.IsActive.NOT_ACTIVE.value);
					}
					
					// One destroyMsg call serves every type; only the params differ.
					Result result = MessageClient.getMessageClient().destroyMsg(ac, params);
					String key = result.getErrorCode();
					if(key != null){
						// The physical delete repeats the same type branches so it removes exactly
						// the rows marked inactive above.
						if(key.equals(UIConfig.JSON_SUCCESS_CODE)){
							if(type == EnumType.DeleteType.ONE.value){
								// 销毁消息成功,删除消息表
								MessageService.getMessageService(ac).deleteMessageByMessageId(map.get("messageId"));
							}else if(type == EnumType.DeleteType.EACH_OTHER.value){
								String chatId = ac.getLoginUserId() + "_" + map.get("friendId");
								MessageService.getMessageService(ac).deleteMessageByChatId(ac.getLoginUserId(), chatId);
							}else if(type == EnumType.DeleteType.LIST.value){
								String ids = map.get("messageIds");
								List<Object> idList = JsonUtil.json2List(ids);
								MessageService.getMessageService(ac).deleteMessageByMessageIds(idList);
							}else{
								MessageService.getMessageService(ac).deleteAllMessage(ac.getLoginUserId());
							}
						}
					}
				}catch (AppException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 设置阅后即焚的销毁时间以及销毁callback
	 * 
	 * @param ac
	 * @param messageBean
	 */
	public static void startCountDownTime(final AppContext ac, final MessageBean messageBean){
		// A message with no destroy time yet gets one of now plus liveTime seconds, for example 10
		// seconds gives now + 10000 ms, stored on the bean and in storage, so later calls count
		// down to the same moment.
		if(messageBean.getDestroyTime() <= 0){// 补上销毁时间
			long destroyTime = System.currentTimeMillis() + messageBean.getLiveTime() * 1000L;
			messageBean.setDestroyTime(destroyTime);
			MessageService.getMessageService(ac).setDestroyTimeByMessageId(messageBean.getClientMsgId(), destroyTime);
		}
		
		// Negative when the destroy moment has already passed.
		long downTime = messageBean.getDestroyTime() - System.currentTimeMillis();
		// 以消息ID缓存剩余时间和对应的CountDownTimer，剩余时间未记录或与当前一致时，取消旧Timer并重新计时
		if(DataSaver.mRemainTimeMap.get(messageBean.getClientMsgId()) == null || DataSaver.mRemainTimeMap.get(messageBean.getClientMsgId()) == downTime) {
			if(DataSaver.mCountDownTimerMap.get(messageBean.getClientMsgId()) != null) {
				// The old timer is cancelled so two timers never finish for the same message id.
				DataSaver.mCountDownTimerMap.get(messageBean.getClientMsgId()).cancel();
			}
			
			// Ticks every 1000 ms, so for a 10 000 ms countdown the remaining-time map is updated
			// roughly once a second until onFinish.
			CountDownTimer mCountDownTimerThird = new CountDownTimer(downTime, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// The remaining time is kept in a static map so it outlives the screen that
					// started the timer.
					DataSaver.mRemainTimeMap.put(messageBean.getClientMsgId(), millisUntilFinished);
				}
				
				@Override
				public void onFinish() {
					String messageId = messageBean.getClientMsgId();
					Map<String, String> map = new HashMap<String, String>();
					map.put("messageId", messageId);
					
					// The bean is hidden and marked DESTROY before storage changes, so a list
					// holding the bean shows the destroyed state at once.
					messageBean.setShowData(false);
					messageBean.setSendStatus(EnumType.SendStatus.DESTROY.value);
					// 本地文件消息只标记为已销毁，其它消息请求删除
					if(!messageBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)){
						gotoDeleteMessage(ac, map, EnumType.DeleteType.ONE.value);
					}else{
						MessageService.getMessageService(ac).updateMessageStatus(messageBean.getClientMsgId(), EnumType.SendStatus.DESTROY.value);
					}
				}
			}.start();
			
			// Registered by message id so a later call can find and cancel this timer.
			DataSaver.mCountDownTimerMap.put(messageBean.getClientMsgId(), mCountDownTimerThird);
		}
	}
	
	public static void clearPushNotifition(Context context){
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notifications posted with ids 2 and 4; other notification ids are left
		// alone.
		manager.cancel(2);
		manager.cancel(4);
	}

	/**
	 * 通知会话列表刷新
	 * 
	 * @param ac
	 */
	public static void startRefreshChatList(AppContext ac){
		// Each startRefresh method sends an action string with its data as extras; registered
		// receivers decide what to reload.
		Intent intent = new Intent("com.dortarex.mixin.app.action.CHAT_LIST_REFRESH");
		ac.sendBroadcast(intent);
	}

	/**
	 * 通知tab刷新角标显示
	 * 
	 * @param ac
	 */
	public static void startRefreshMessageTab(AppContext ac, int count){
		Intent intent = new Intent("com.dortarex.mixin.app.action.RESET_MESSAGE_TAB");
		// The unread total travels as the "notReadCount" extra.
		intent.putExtra("notReadCount", count);
		ac.sendBroadcast(intent);
	}

	/**
	 * 通知通讯录纯在新朋友
	 * 
	 * @param ac
	 */
	public static void startRefreshContactNewInvite(AppContext ac, int count){
		Intent intent = new Intent("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE");
		// The new-invite count travels as the "count" extra.
		intent.putExtra("count", count);
		ac.sendBroadcast(intent);
	}

	/**
	 * 通知通讯录刷新
	 * 
	 * @param ac
	 */
	public static void startRefreshContactList(AppContext ac){
		Intent intent = new Intent("com.dortarex.mixin.app.action.RESET_CONTACT_LIST");
		ac.sendBroadcast(intent);
	}

	/**
	 * 通知聊天页面VerifyingDialog弹出
	 * 
	 * @param ac
	 */
	public static void startRefreshChatDetails(AppContext ac){
		Intent intent = new Intent("com.dortarex.mixin.app.action.RESET_PUBLICKEY_MESSAGEDETAIL");
		ac.sendBroadcast(intent);
	}

	/**
	 * 通知消息详情刷新
	 * 
	 * @param ac
	 */
	public static void startRefreshMessageDetails(AppContext ac){
		Intent intent = new Intent("com.dortarex.mixin.app.action.MESSAGE_DETAILS_REFRESH");
		ac.sendBroadcast(intent);
	}

	/**
	 * PushMsgService处理push得到的通知消息
	 * 
	 * @param ac
	 * @param message
	 * @param status
	 */
	public static void handleMessage(final AppContext ac, final String message, final int status){
		// Setting the package limits delivery to this app's receivers, and the raw push text and
		// status travel as extras.
		Intent intent = new Intent("com.dortarex.mixin.app.action.PUSH_SERVICE_ACTION");
		intent.setPackage(ac.getPackageName());
		intent.putExtra("message", message);
		intent.putExtra("status", status);
		ac.sendBroadcast(intent);
		// 只记录消息末尾部分
		String logTail = message.length() > 47 ? message.substring(message.length() - 47) : message;
		LogUtil.e("UIHelper", "UIHelper>>>>>>>sendBroadcast：" + logTail, "PushLog");
	}
	
	/**
	 * 通知详情界面刷新单条消息
	 * @param ac
	 */
	public static void startRefreshMessageStatus(AppContext ac, String messageId, String sendStatus, long destroyTime){
		// Limited to this app's package, carrying message id, send status and destroy time so the
		// detail screen can update a single row.
		Intent intent = new Intent("com.dortarex.mixin.app.action.RESET_MESSAGE_DETAILS_SEND_STATUS");
		intent.setPackage(ac.getPackageName());
		intent.putExtra("messageId", messageId);
		intent.putExtra("sendStatus", sendStatus);
		intent.putExtra("destroyTime", destroyTime);
		ac.sendBroadcast(intent);
	}
	
	/**
	 * 轮询管理器服务改变chatId
	 * @param ac
	 * @param chatId
	 */
	public static void pollingServiceChangeChatId(AppContext ac, String chatId) {
		// Sends the new chat id as the "chatId" extra under a custom action string.
		Intent intent = new Intent("android.net.conn.POLLING_SERVICE_CHANGE_CHATID");
		intent.putExtra("chatId", chatId);
		ac.sendBroadcast(intent);
	}
	
	/**
	 * 开启设置网络的activity
	 * 
	 * @param context
	 */
	public static void startNetSetting(Context context){
		Intent intent = new Intent();
		// SDK levels above 10 open the general settings screen; lower ones open the wireless
		// settings screen.
		if(Build.VERSION.SDK_INT > 10){
			intent.setAction(android.provider.Settings.ACTION_SETTINGS);
		}else{
			intent.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		}
		context.startActivity(intent);
	}
	
	/**
	 * 复制信息
	 * 
	 * @param context
	 * @param content
	 */
	public static void copyContent(Context context, String content){
		// Puts the text on the clipboard and confirms with a short toast.
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(content);
		Toast.makeText(context, context.getString(R.string.message_details_copy_success), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 打开拨打电话
	 * 
	 * @param context
	 * @param mobileNo
	 */
	public static void gotoCallPhone(Context context, String mobileNo){
		// A null or empty number does nothing; ACTION_DIAL only opens the dialer with the number
		// filled in, and NEW_TASK lets a non-Activity context start it.
		if (!TextUtils.isEmpty(mobileNo)) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNo));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 生成二维码 要转换的地址或字符串,可以是中文
	 */
	public static boolean createCode(Context context, String str, String filePath, String logoPath) {
		// isSuccess becomes false for empty or null input, or when a WriterException or
		// IOException is caught.
		boolean isSuccess = true;
		// Steps: encode the text to a QR bitmap, make an 85 by 85 thumbnail of the logo, then draw
		// the logo over the centre of a copy of the QR bitmap and save it to filePath.
		if(TextUtils.isEmpty(str)){
			isSuccess = false;
		}else{
			try {
				// 生成二维码图片
				Bitmap qrCodeBitmap = EncodingHandler.createQRCode(str, AppConfig.SCANNER_WIDTH_AND_HEIGTH);
				
				// 把图片做成缩略图
				String thumbLogoPath = FileUtils.getFilePathWithoutName(logoPath)+"thumb_"+FileUtils.getFileName(logoPath)+".jpg";
				ImageUtils.createImageThumbnailByWidth(logoPath,thumbLogoPath, 85, 85);
				// 缩略图取得失败的话，从Resource中取logo
				Bitmap logoBmp;
				File logoFile = new File(thumbLogoPath);
				// When no thumbnail file exists the bundled R.drawable.logo is used, so the QR
				// image always has a centre logo.
				if(logoFile.exists())
					logoBmp = BitmapFactory.decodeFile(thumbLogoPath);
				else
					logoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
				
				// 合拼二维码和logo图
				Bitmap bitmap = Bitmap.createBitmap(qrCodeBitmap.getWidth(),qrCodeBitmap.getHeight(),qrCodeBitmap.getConfig());    
		        Canvas canvas = new Canvas(bitmap);
		        canvas.drawBitmap(qrCodeBitmap, 0, 0, null);    
		        // The logo is centred with integer division: a 400-pixel QR image and an 85-pixel
		        // logo give 200 - 42 = 158 on each axis.
		        canvas.drawBitmap(logoBmp, 
		        		qrCodeBitmap.getWidth()/2-logoBmp.getWidth()/2,
		        		qrCodeBitmap.getHeight()/2-logoBmp.getHeight()/2, null);
		        
		        // Unchecked exceptions from drawing or saving are not caught here and go to the
		        // caller.
		        ImageUtils.saveBitmap2file(bitmap, filePath);
			} catch (WriterException e) {
				isSuccess = false;
				LogUtil.e(TAG, e.toString());
			} catch (IOException e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}
		return isSuccess;
	}	
	
	/**
	 * 生成二维码 要转换的地址或字符串,可以是中文
	 */
	public static boolean createCode_modify(Context context, String str, String filePath, String logoPath, InputStream in) {
		// Same result as createCode, but the thumbnail is built from the InputStream and the logo
		// path, and "true" is returned unless the text is empty or a WriterException or
		// IOException is caught.
		boolean isSuccess = true;
		if(TextUtils.isEmpty(str)){
			isSuccess = false;
		}else{
			try {
				// 生成二维码图片
				Bitmap qrCodeBitmap = EncodingHandler.createQRCode(str, AppConfig.SCANNER_WIDTH_AND_HEIGTH);
				
				// 把图片做成缩略图
				String thumbLogoPath = null;
				// A null logoPath leaves thumbLogoPath null; a name ending in ".jpg" is not given
				// a second ".jpg".
				if(logoPath != null){
					if(FileUtils.getFileName(logoPath).endsWith(".jpg")){
						thumbLogoPath = FileUtils.getFilePathWithoutName(logoPath)+"thumb_"+FileUtils.getFileName(logoPath);
					}else{
						thumbLogoPath = FileUtils.getFilePathWithoutName(logoPath)+"thumb_"+FileUtils.getFileName(logoPath)+".jpg";
					}
				}
				ImageUtils.createPhotoThum(in, logoPath,
						thumbLogoPath,
						85, 85);
				Bitmap logoBmp;
				// When decoding returns null the bundled logo is used instead, which covers a
				// missing or unreadable thumbnail.
				logoBmp = BitmapFactory.decodeFile(thumbLogoPath);
				if (logoBmp == null)
					logoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
				// 合拼二维码和logo图
				Bitmap bitmap = Bitmap.createBitmap(qrCodeBitmap.getWidth(),qrCodeBitmap.getHeight(),qrCodeBitmap.getConfig());    
		        Canvas canvas = new Canvas(bitmap);
		        canvas.drawBitmap(qrCodeBitmap, 0, 0, null);    
		        // Centred with the same integer arithmetic as in createCode.
		        canvas.drawBitmap(logoBmp, 
		        		qrCodeBitmap.getWidth()/2-logoBmp.getWidth()/2,
		        		qrCodeBitmap.getHeight()/2-logoBmp.getHeight()/2, null);
		        
		        ImageUtils.saveBitmap2file(bitmap, filePath);
			} catch (WriterException e) {
				isSuccess = false;
				LogUtil.e(TAG, e.toString());
			} catch (IOException e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 获取当前桌面应用的包名
	 * @param context
	 */
	public static void setHomePackage(Context context) {
		// Resolves the default activity for the HOME intent; resolveInfo is used without a null
		// check, so this requires that some activity handles HOME.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
	}
	
	/**
	 * 设置桌面角标上的数字
	 * @param total
	 * @param context
	 */
	public static void setCnt(int total, Context context){
		// A badge failure is only printed; the count is still stored in UIConfig.iLastCnt and in
		// preferences, so the stored value reflects the request, not whether the launcher showed
		// it.
		try {
			ShortcutBadger.setBadge(context, total);
		} catch (ShortcutBadgeException e) {
			e.printStackTrace();
		}
		UIConfig.iLastCnt = total;
		setILastCntShared(context, total);
	}
	
	/**
	 * 桌面角标cnt写入共享区
	 * @param context
	 * @param total
	 */
	private static void setILastCntShared(Context context, int total) {
        // Mode 0 is a private preferences file, and commit writes synchronously, so
        // getILastCntShared sees the value as soon as this returns.
        SharedPreferences sp = context.getSharedPreferences("ShortcutBadger", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("cnt", total);
        editor.commit();
    }
	
	/**
	 * 桌面角标cnt读共享区
	 * @param context
	 * @return
	 */
	public static int getILastCntShared(Context context) {
		SharedPreferences sp = context.getSharedPreferences("ShortcutBadger", 0);
		// Returns 0 when no count has been stored yet.
		return sp.getInt("cnt", 0);
	}

	/**
	 * Like showDialog, but type 1 to 3 buttons can carry caller labels; confirm and its divider
	 * start hidden, and other types are treated as 1.
	 */
	public static void showDialog_public(Context context, String title, String content, int type, final String left_btn, final String right_btn, final Handler handler){
		final Dialog dialog = new Dialog(context, R.style.Dialog_loading);
		dialog.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.global_dialog_tpl, null);
		final Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		final Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		TextView dialogTitle = (TextView) view.findViewById(R.id.global_dialog_title);
		TextView titleLine = (TextView) view.findViewById(R.id.global_dialog_title_line);
		View line_hori_center = view.findViewById(R.id.divider_cancel);
		confirmButton.setVisibility(View.GONE);
		line_hori_center.setVisibility(View.GONE);
		
		TextView textView = (TextView) view.findViewById(R.id.setting_account_bind_text);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		float dispalyDensity = context.getResources().getDisplayMetrics().density;//尺寸密度
		lp.width = (int) (288.0f * dispalyDensity); // 宽度
		dialogWindow.setAttributes(lp);
		if (!(type == 1 || type == 2 || type == 3)) {// 如果没有类型，默认为1个OK按钮
			type = 1;
		}
		dialogTitle.setText(title);
		textView.setText(content);

		if (type == 1 || type == 2 || type == 3) {
			confirmButton.setVisibility(View.VISIBLE);
			// An empty or null label keeps the layout's text for that button.
			if (!TextUtils.isEmpty(left_btn))
				confirmButton.setText(left_btn);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						confirmButton.setText(left_btn);
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		
		// Types 2 and 3 add the cancel button, which sends what = 0, and the divider between the
		// two buttons.
		if (type == 2 || type == 3) {
			cancelButton.setVisibility(View.VISIBLE);
			line_hori_center.setVisibility(View.VISIBLE);			
			if (!TextUtils.isEmpty(right_btn))
				cancelButton.setText(right_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						cancelButton.setText(right_btn);
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		
		// Type 3 is type 2 with the title and its underline hidden.
		if (type == 3) {
			dialogTitle.setVisibility(View.GONE);
			titleLine.setVisibility(View.GONE);
		}
		
		dialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Title-less dialog: type_btn picks the buttons as in showDialog (1 confirm only, 2 and 3
	 * confirm plus cancel), and type_content picks which content rows show.
	 */
	public static void showDialog_no_title(Context context, String content_net, String content_str1, String content_str2, String content_str3, int type_btn, int type_content, final Handler handler){
		final Dialog dialog = new Dialog(context, R.style.Dialog_loading);
		dialog.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.global_dialog_notitle, null);
		final Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		final Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		TextView content_0 = (TextView) view.findViewById(R.id.global_dialog_content_0);
		TextView content_1 = (TextView) view.findViewById(R.id.global_dialog_content_1);
		TextView content_2 = (TextView) view.findViewById(R.id.global_dialog_content_2);
		TextView content_3 = (TextView) view.findViewById(R.id.global_dialog_content_3);
		View line_hori_center = view.findViewById(R.id.divider_cancel);
		confirmButton.setVisibility(View.GONE);
		line_hori_center.setVisibility(View.GONE);

        // The second row is a fixed resource string followed directly by content_str1, with no
        // separator added.
        content_1.setText(context.getString(R.string.friend_file_upload_valid_day_setting)+content_str1);
		content_3.setText(content_str3);
		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		float dispalyDensity = context.getResources().getDisplayMetrics().density;//尺寸密度
		lp.width = (int) (288.0f * dispalyDensity); // 宽度
		dialogWindow.setAttributes(lp);
		if (!(type_btn == 1 || type_btn == 2 || type_btn == 3)) {// 如果没有类型，默认为1个OK按钮
			type_btn = 1;
		}
		// 0 shows the third row, 1 hides it and 2 hides the first row; any other value leaves the
		// layout defaults.
		if (type_content == 0)
			content_2.setVisibility(View.VISIBLE);
		else if (type_content == 1)
			content_2.setVisibility(View.GONE);
		else if (type_content == 2)
			content_0.setVisibility(View.GONE);
		
		if (type_btn == 1 || type_btn == 2 || type_btn == 3) {
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		if (type_btn == 2 || type_btn == 3) {
			cancelButton.setVisibility(View.VISIBLE);
			line_hori_center.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}
					dialog.dismiss();
				}
			});
		}
		dialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	public static void startRefreshGroupNotice(AppContext ac, int groupNoticeCnt){
		// The group notice count travels as the "groupNoticeCnt" extra.
		Intent intent = new Intent("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH");
		intent.putExtra("groupNoticeCnt", groupNoticeCnt);
		ac.sendBroadcast(intent);
	}
	
	public static void startRefreshGroupMessageDetails(AppContext ac){
		Intent intent = new Intent("com.dortarex.mixin.app.action.GROUPMESSAGE_REFRESH");
		ac.sendBroadcast(intent);
	}
	
	/**
	 * Sends any action with the caller's Bundle copied in as extras, for receivers not covered by
	 * the fixed-action methods.
	 */
	public static void startRefreshData(AppContext ac, Bundle bundle, String action){
		Intent intent = new Intent(action);
		intent.putExtras(bundle);
		ac.sendBroadcast(intent);
	}
	
	/**
	 * 查看大图后的已读请求
	 * 
	 * @param ac
	 * @param msgList
	 */
	public static void gotoReadMoreMessage(final AppContext ac, final List<String> msgList) {
		// Sends one destroy request for the whole list as a JSON array; only on a success code
		// does each id's read status become HAS_READ_SUCCESS, and any other result leaves all of
		// them unchanged.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run(){
				try{
					String msgIDJson = JsonUtil.list22Json(msgList);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("msgList", msgIDJson);
					Result result = MessageClient.getMessageClient().destroyMsg(ac, params);
					String key = result.getErrorCode();
					if(key != null){
						if(key.equals(UIConfig.JSON_SUCCESS_CODE)){// 发送已读回执成功
							for (int i = 0; i < msgList.size(); i++) {
								// 销毁消息
								MessageService.getMessageService(ac).updateMessageReadStatus(msgList.get(i), EnumType.ReadStatus.HAS_READ_SUCCESS.value);
							}
						}
					}
				}catch (AppException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 通知详情界面处理中止的消息
	 * @param ac
	 * @param abortMessageBean
	 */
	public static void startRefreshAbotrMessage (AppContext ac, AbortMessageBean abortMessageBean){
		// Sends the abort type and the message id under the "type" and "messageId" extras.
		Intent intent = new Intent("message_detail_abotr_refresh");		
		intent.putExtra("type", abortMessageBean.getType());
		intent.putExtra("messageId",abortMessageBean.getMsgID());
		ac.sendBroadcast(intent);		
	}
	
	/**
	 * 本地没有群数据时，从服务器拉取朋友圈列表并本地化
	 * @param ac
	 */
	public static void updateLocalFriendCircleList(final AppContext ac){
		// Checks and sets isStartGet on the caller's thread before reading storage, so a second
		// call made while the flag is true returns at once.
		if (!isStartGet) {
			isStartGet = true;
			LogUtil.i("groupMessageupdateLocalFriendCircleList", "isStartGet:" + isStartGet);
			boolean groupIsNull = MessageService.getMessageService(ac).groupIsNull();
			LogUtil.i("groupMessageupdateLocalFriendCircleList", "groupIsNull:" + groupIsNull);
			// The fetch starts only when local group data is empty; otherwise nothing is
			// scheduled.
			if (groupIsNull) {  //本地没有群数据
				ThreadPoolManager.setThreadToCachePool(new Runnable() {
					@Override
					public void run() {
						int failCount = 0; //拉取好友圈列表失败次数
						// Each pass that gets a non-"0" code waits 3 seconds and counts as a
						// failure, and the third failure ends the loop. An exception also counts
						// as a failure after the same wait.
						do {
							try {
								Map<String, Object> Params = new HashMap<String, Object>();
								Params.put("lastTime", 0);                    
								FriendCircleGroupList FCList = BusinessClient.getBusinessClient().getFriendGroup(ac, Params);
								if(FCList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)){  //拉取好友圈列表接口调用成功
									LogUtil.i("groupMessageupdateLocalFriendCircleList", "朋友圈消息中拉取朋友圈列表成功");
									// A success saves the whole friend-circle list for the login
									// user and leaves the worker at once.
									BusinessService.getBusinessService(ac).saveFriendGroup_All(FCList,ac.getLoginUserId(),1);  //同步并本地化朋友圈列表
									return;
								}	
								LogUtil.i("groupMessageupdateLocalFriendCircleList", "朋友圈消息中拉取朋友圈列表失败 failCount："+failCount);
								Thread.sleep(3000);
								failCount++;
								if (failCount >= 3) {
									LogUtil.i("groupMessageupdateLocalFriendCircleList", "朋友圈消息中拉取朋友圈列表已拉取三次都失败，退出拉取");
									isStartGet = false;
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								failCount++;
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						} while (failCount < 3);
						isStartGet = false;
					}
				});
			}
		}
	}
	
	/**
	 * 从服务器拉取朋友圈列表并本地化，成功后发送msg
	 * @param ac
	 * @param msg
	 */
	public static void updateLocalFriendCircleList (final AppContext ac, final Message msg){
		// Unlike the one-argument version, this overload ignores isStartGet, always fetches and
		// reports success by sending msg, so msg must already have a target Handler.
		long maxGroupUpdateTime = MessageService.getMessageService(ac).getMaxGroupUpdateTime();
		// The max group update time is only logged; the request below still uses a lastTime of 0.
		LogUtil.i("groupMessageupdateLocalFriendCircleList", "maxGroupUpdateTime:" + maxGroupUpdateTime);
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				int failCount = 0; //拉取好友圈列表失败次数
				do {
					try {
						Map<String, Object> Params = new HashMap<String, Object>();
						Params.put("lastTime", 0);                    
						FriendCircleGroupList FCList = BusinessClient.getBusinessClient().getFriendGroup(ac, Params);
						if(FCList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)){  //拉取好友圈列表接口调用成功
							LogUtil.i("groupMessageupdateLocalFriendCircleList", "朋友圈消息中拉取朋友圈列表成功");
							BusinessService.getBusinessService(ac).saveFriendGroup_All(FCList,ac.getLoginUserId(),1);  //同步并本地化朋友圈列表
							// msg is sent only after saveFriendGroup_All returns, so its handler
							// runs against the saved list; after three failures it is never sent.
							msg.sendToTarget();
							return;
						}		
						LogUtil.i("groupMessageupdateLocalFriendCircleList", "朋友圈消息中拉取朋友圈列表失败 failCount："+failCount);
						Thread.sleep(3000);
						failCount++;
						if (failCount >= 3) {
							LogUtil.i("groupMessageupdateLocalFriendCircleList", "朋友圈消息中拉取朋友圈列表已拉取三次都失败，退出拉取");
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						failCount++;
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				} while (failCount < 3);
			}
		});
	}
	
	/**
	 * Sends the added package id under the "packageId" extra.
	 */
	public static void startRefreshFacesPackage_add(AppContext ac, long packageId){
		Intent intent = new Intent("message_facespackage_add_refresh");
		intent.putExtra("packageId", packageId);
		ac.sendBroadcast(intent);
	}
	
	/**
	 * Sends the removed package id under the "packageId" extra.
	 */
	public static void startRefreshFacesPackage_del(AppContext ac, long packageId){
		Intent intent = new Intent("message_facespackage_del_refresh");
		intent.putExtra("packageId", packageId);
		ac.sendBroadcast(intent);
	}
	
	/**
	 * Marks the start of face processing; it carries no extras.
	 */
	public static void startRefreshStartDealFaces(AppContext ac){
		Intent intent = new Intent("message_facesdeal_start");
		ac.sendBroadcast(intent);
	}
	
	/**
	 * Marks the end of face processing, paired with startRefreshStartDealFaces.
	 */
	public static void startRefreshEndDealFaces(AppContext ac){
		Intent intent = new Intent("message_facesdeal_end");
		ac.sendBroadcast(intent);
	}
}
