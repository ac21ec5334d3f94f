/*
 * Runs the login screen: it checks the typed account and password, then logs in on a background
 * thread with the MD5 of the password and the public key already stored for that account. If the
 * server reports that the key has changed, a dialog offers a fresh login with a new 1024-bit RSA
 * key pair. Either path saves the returned user, updates the shared app state held in `ac`, and
 * posts a numbered Message to a UI-thread handler. The handler dismisses the shared progress
 * dialog and shows an error or opens the main screen. `handleCheckLogin` serves the stored-key
 * path and `handleLogin` the new-key path, though the stored-key path sends some failures to
 * `handleLogin`.
 */
package com.dortarex.mixin.app.ui.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tpnbase.TPNFunc;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.FacesDetailsDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MainFragment;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.ui.service.PushUtil;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DeviceInfoUtil;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.bean.FriendCircleInfoList;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 登录界面
 */
@EActivity(R.layout.login)
public class Login extends BaseActivity {
	private final String TAG = "Login";
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.et_login_account)
	EditText accountEt;

	/**
	 * Holds the echo account number read in `initView`; `onResume` puts it back into the account
	 * field each time the screen returns, and only when it is non-empty.
	 */
	String account_First;
	@ViewById(R.id.et_login_password)
	EditText passwordEt;

	@ViewById(R.id.bt_login_forget_password)
	Button forgetPasswordBt;

	@ViewById(R.id.bt_user_login_confim)
	Button loginBt;

	@ViewById(R.id.bt_user_login_register)
	Button registerBt;

	/**
	 * One progress dialog is shared by both login paths: each handler's code 1 creates it, and
	 * every other code dismisses it if present.
	 */
	private Dialog mDialog;

	private UserDataDB userDataDB;

	/**
	 * Time read from or written to `UserDataDB` after a new-key login; it is kept only while
	 * `goToLogin` runs.
	 */
	private long maxGroupMsgTime;
    FacesDetailsDb facesDetailsDb;
	/**
	 * The database helper is built in the constructor rather than in `initView`, so it already
	 * exists when `goToLogin` reads the group message time.
	 */
	public Login(){
		userDataDB = new UserDataDB(this);
	}

	/**
	 * Runs once the layout views are injected. The lock-screen switch starts closed here and is
	 * reopened only by a successful login or by `onDestroy`.
	 */
	@AfterViews
	void initView() {
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value); // 关闭锁屏开关
		titleTv.setText(R.string.login);
		backBt.setVisibility(View.GONE);
		// Puts the cursor after any text already in the account field.
		accountEt.setSelection(accountEt.getText().toString().length());
		account_First = ac.getEchoAccountNo();
		facesDetailsDb = new FacesDetailsDb(ac);
	}

	/**
	 * A single handler serves the three buttons, and each id selects the matching action.
	 */
	@Click({ R.id.bt_user_login_confim, R.id.bt_user_login_register, R.id.bt_login_forget_password })
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_user_login_confim: // 登录
			checkParameters();
			break;
		case R.id.bt_user_login_register: // 注册
			startActivity(Register_.class);
			// Clears the password so it is not left filled in when the user comes back from
			// registration.
			passwordEt.setText("");
			break;
		case R.id.bt_login_forget_password: // 忘记密码

			startActivity(AnnotationUtil.get(ForgetPassword.class));
			break;
		default:
			break;
		}
	}
	
	 @Override  
	  protected void onPause(){
		  super.onPause();
	  }

	@Override
	protected void onResume() {
		// Fills in the remembered account on each resume. An empty or null value leaves whatever
		// the user typed.
		if(account_First!=null&&!account_First.isEmpty()){
		accountEt.setText(account_First);
		accountEt.setSelection(accountEt.getText().toString().length());
		}
		// Every return to this screen logs the current user out, so reaching the login screen
		// always ends the previous session.
		ac.logout();
		AppManager.getAppManager().addActivity(this);
		super.onResume();
	}

	/**
	 * 登录前校验参数
	 */
	private void checkParameters() {
		// The account is trimmed before the empty check, so input made only of spaces counts as
		// empty. The password is taken as typed.
		final String account = accountEt.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			showShortToast(R.string.login_user_account_not_null_toast);
			return;
		}
		final String passWord = passwordEt.getText().toString();
		if (TextUtils.isEmpty(passWord)) {
			showShortToast(R.string.login_user_password_not_null_toast);
			return;
		}
		// The algorithm module is initialised before any login request is sent.
		TPNFunc.getInstance().AlgoInit();
		// The pool thread first posts code 1 to `handleCheckLogin`, which runs on the UI thread
		// and shows the dialog. It then hands the account and hashed password to `goToCheckLogin`,
		// which AndroidAnnotations runs on its own background executor.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1;
				handleCheckLogin(msg, null, null);
				// Only the MD5 digest of the password leaves this method. The same digest is later
				// stored as the base or disguise password and is passed on unchanged if a new-key
				// login follows.
				goToCheckLogin(account, Md5Util.MD5(passWord));			
			}
		});

	}
	/**
	 * Logs in with the public key already stored for this account. The error code picks the next
	 * step: the success code saves state and sends 99, "1111" or "1110" sends 100 to offer a key
	 * change, "1103" or "1104" shows the server's message, and any other code or a null code shows
	 * a plain failure through `handleLogin`.
	 */
	@Background
	protected void goToCheckLogin(String account, String password) {
		Message msg = Message.obtain();
		try {
			PersonalService ps = PersonalService.getPersonalService(ac);
			// The key comes from local storage, so this path needs no key generation. A stored key
			// the server no longer accepts comes back as "1111" or "1110".
			String pubkey = ps.getPublicKey(account);
			Map<String, Object> params = new HashMap<String, Object>();
			String userID = "userID";
			params.put(userID, account);
			params.put("pwd", password);
			params.put("pubkey", pubkey);
			params.put("deviceType", 3);// 设备类型（3.android）
			params.put("deviceSystemCode", DeviceInfoUtil.getDeviceSystemCode());
			params.put("deviceModel", DeviceInfoUtil.getDeviceMode());
			params.put("token",ac.getDeviceNo());
			params.put("appVersion",ac.getPackageInfo().versionName);
			UserBean bean = PersonClient.getPersonClient().checkLogin(ac, params);
			// The avatar path is updated before the error code is checked, so a failed login also
			// changes it.
			UIConfig.photoPath = bean.getAvatar();//更换头像路径
			  
			String key = bean.getErrorCode();
			if (key != null) {
				LogUtil.i("PushServer", "---------------------goToCheckLogin - key = " + key);
				if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
					PersonalService personalService =
							PersonalService.getPersonalService(ac);

					// The server reports which password was entered. A base password updates the
					// message key whenever the stored base password is empty or different, and a
					// disguise password is only recorded on the bean.
					int passwordType = bean.getPasswordType();
					if(passwordType == EnumType.PasswordType.BASE_PASSWORD.value){
						bean.setBasePassword(password);
						String tempPsw = personalService.getLoginBasePassword(bean.getUserId());
						if(TextUtils.isEmpty(tempPsw) || !password.equals(tempPsw)){
							//更新缓存的messageKey
							MessageService ms = MessageService.getMessageService(ac);
							ms.updateMessageRandomKey(bean.getUserId(),password);
						}
					}else if(passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value){
						bean.setGuisePassword(password);
					}
					// 保存数据
					personalService.saveUserInfo(bean);
					personalService.updateUserData(bean.getUserId(), 
							bean.getIsVip(), bean.getDeadline(), bean.getIsInvit());

					// 设置未读通知
					ac.setNotify("group_notify_count",bean.getGroupCount());
					ac.setNotify("friend_notify_count", bean.getNewFriendCount());
					ac.setLoginUserId(bean.getUserId());
					ac.setEchoAccountNo(bean.getNickName());
					ac.setLoginPasswordType(passwordType);

					// The user is marked logged in and the lock switch opened before the UI
					// handler runs. Code 99 then closes the switch again, and `onDestroy` reopens
					// it after `finish`.
					ac.setLoginUserStatus(EnumType.IsExit.LOGIN.value);
					ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value); // 开启锁屏开关
					BusinessService bs = BusinessService.getBusinessService(ac);
					bs.initAssistant();
					msg.what = 99;
					handleCheckLogin(msg, account, password);
				} else if (key.equals("1111") || key.equals("1110")) {
					// 公钥被更换
					msg.what = 100;
					handleCheckLogin(msg, account, password);
				}
                else if(key.equals("1103")||key.equals("1104")){
                    msg.what = 102;
                    // The server's error text travels in `msg.obj`, and case 102 shows it as is.
                    msg.obj = bean.getErrorMsg();
                    handleCheckLogin(msg,account,password);
                }
                else {
                    msg.what = 100;
                    handleLogin(msg);
                }
			} else {
				msg.what = 100;
				handleLogin(msg);
			}
		} catch (AppException e) {
			LogUtil.e("Login", e.toString());
			// An `AppException` is passed in `msg.obj` so the UI handler can show its own toast.
			msg.what = -1;
			msg.obj = e;
			handleLogin(msg);
		}
	}



	/**
	 * AndroidAnnotations posts each call to the main thread. `account` and `password` matter only
	 * for code 100, which needs them to start a new-key login; for the other codes they may be
	 * null.
	 */
	@UiThread
	protected void handleCheckLogin(Message msg, String account, String password) {
		switch (msg.what) {
		case -1:
			if (mDialog != null)
				mDialog.dismiss();
			try {
				((AppException) msg.obj).makeToast(this);
			} catch (Exception e) {
				LogUtil.e("Login", e.toString());
			}
			break;
		// Code 1 replaces `mDialog` with a new progress dialog. A second code 1 before a dismissal
		// would leave the first dialog without a reference.
		case 1:
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.login_loading));
			mDialog.show();
			break;
		// Starts the faces data work and the file password, then refreshes contacts and starts the
		// push service before opening the main screen.
		case 99:
			FacesDataPageUtil.getInstace().startDealFacesData();
			ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
			FileDecryptManager manager = FileDecryptManager.getInstance(ac);
			manager.setPasswd();
			if (mDialog != null)
				mDialog.dismiss();
			// 更新联系人
			UIHelper.getContactList(ac, ac.getLoginUserId());
			// 开启长连接
			PushUtil.startPushService(this);
			// 跳转至主界面
			startActivity(AnnotationUtil.get(MainFragment.class));

			finish();
			break;
		case 100:
			// 公钥被更换
			if (mDialog != null)
				mDialog.dismiss();
			// The account and hashed password from the failed request are kept so that confirming
			// the dialog can retry with them.
			showChangePubKeyDialog(account, password);
			break;
        // Shows the server's message for codes "1103" and "1104" and leaves the user on this
        // screen.
        case 102:
            if (mDialog != null)
                mDialog.dismiss();
            showShortToast((String)msg.obj);
           break;
		}
	}

	/**
	 * Logs in with a newly generated key pair and sends type LOGIN. It saves both keys with the
	 * user so later logins can use the stored public key.
	 */
	@Background
	protected void goToLogin(String account, String password) {

		// Shows the key-making progress dialog on the UI thread before the slow key generation
		// starts.
		Message loadingMsg = Message.obtain();
		loadingMsg.what = 1;
		handleLogin(loadingMsg);
		Message msg = Message.obtain();
		try {
			// The service first-start flag stays false until `updateaLocalFriendInfo` finishes its
			// sync and sets it back to true.
			ac.setMServiceFirstStart(false);
			// 生成密钥对
			RSACoder rsac = new RSACoder(1024);
			String pubkey = rsac.getPublic_key();
			String prikey = rsac.getPrivate_key();
			String userID = "userID";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(userID, account);
			params.put("pwd", password);
			params.put("type", EnumType.LoginType.LOGIN.value);
			params.put("pubkey", pubkey);
			params.put("deviceType", 3);// 设备类型（3.android）
			params.put("deviceSystemCode", DeviceInfoUtil.getDeviceSystemCode());
			params.put("deviceModel", DeviceInfoUtil.getDeviceMode());
			params.put("token",ac.getDeviceNo());
			params.put("appVersion",ac.getPackageInfo().versionName);
			UserBean bean = PersonClient.getPersonClient().login(ac, params);
			String key = bean.getErrorCode();
			if (key != null) {
				if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
					// 保存数据

						PersonalService personalService =
								PersonalService.getPersonalService(ac);

						int passwordType = bean.getPasswordType();
						if(passwordType == EnumType.PasswordType.BASE_PASSWORD.value){
							bean.setBasePassword(password);
							String tempPsw = personalService.getLoginBasePassword(bean.getUserId());
							if(TextUtils.isEmpty(tempPsw) || !password.equals(tempPsw)){
								//更新缓存的messageKey
								MessageService ms = MessageService.getMessageService(ac);
								ms.updateMessageRandomKey(bean.getUserId(),password);
							}
						}else if(passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value){
							bean.setGuisePassword(password);
						}
						// Only this path stores the keys on the bean, so `saveUserInfo` keeps the
						// new key pair for the account.
						bean.setPublicKey(pubkey);
						bean.setPrivateKey(prikey);
						// 保存数据
						personalService.saveUserInfo(bean);
						personalService.updateUserData(bean.getUserId(), 
								bean.getIsVip(), bean.getDeadline(), bean.getIsInvit());

						// 设置未读通知
						ac.setNotify("group_notify_count",bean.getGroupCount());
						ac.setNotify("friend_notify_count", bean.getNewFriendCount());
						ac.setLoginUserId(bean.getUserId());
						ac.setEchoAccountNo(bean.getNickName());
						ac.setLoginPasswordType(passwordType);

						ac.setLoginUserStatus(EnumType.IsExit.LOGIN.value);
						ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value); // 开启锁屏开关

						BusinessService bs = BusinessService.getBusinessService(ac);
						bs.initAssistant();

					maxGroupMsgTime = userDataDB.getMaxGroupMsgTime(ac.getLoginUserId());
					// A stored time of zero or less counts as unset. For example, 0 becomes the
					// current time in milliseconds and is written back, so later group messages
					// are measured from this login.
					if(maxGroupMsgTime <= 0){
						maxGroupMsgTime = System.currentTimeMillis();
						userDataDB.setMaxGroupMsgTime(ac.getLoginUserId(), maxGroupMsgTime);
					}
					// The friend sync is only queued on the thread pool, so code 99 can reach the
					// UI before the sync finishes.
					updateaLocalFriendInfo();
							msg.what = 99;
							handleLogin(msg);
				} else {
					// Any non-success code gives a generic failure here. A null error code posts
					// no message, so the progress dialog is not dismissed.
					msg.what = 100;
					handleLogin(msg);
				}
			}
		} catch (AppException e) {
			LogUtil.e("Login", e.toString());
			msg.what = -1;
			msg.obj = e;
			handleLogin(msg);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e("Login", e.toString());
			msg.what = -1;
			msg.obj = e;
			handleLogin(msg);
		}
	}

	/**
	 * Handles results of the new-key login, and also the failure codes 100 and -1 from the
	 * stored-key path. For code 99 it reads the saved user back and checks it before leaving the
	 * screen.
	 */
	@UiThread
	void handleLogin(Message msg) {
		if (msg.what == 1) {
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.login_make_key));
			mDialog.show();
		} else if (msg.what == 99) {
			FacesDataPageUtil.getInstace().startDealFacesData();
			FileDecryptManager manager = FileDecryptManager.getInstance(ac);
			manager.setPasswd();
			if (mDialog != null)
				mDialog.dismiss();
			// 更新联系人
			UIHelper.getContactList(ac, ac.getLoginUserId());
			// 开启长连接
			PushUtil.startPushService(this);

			PersonalService ps = PersonalService.getPersonalService(ac);
			UserBean user = ps.getLoginUserInfo(ac.getLoginUserId());
			// Compares the stored disguise password with the base password.
			if (user.getGuisePassword().equals(user.getBasePassword())) {
				// 伪装密码与基础密码相同时提示并清除伪装密码
				UIHelper.showDialog(this, null, getString(R.string.prompt_clear_guest_pwd), 1,
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 1) {
									startActivity(AnnotationUtil.get(MainFragment.class));
									finish();
								}
							}
						});
				// The disguise password is cleared as soon as the dialog is shown, not when it is
				// confirmed. Only a reply with code 1 opens the main screen.
				ps.clearGuestPwd(ac.getLoginUserId());
			} else {
				startActivity(AnnotationUtil.get(MainFragment.class));
				finish();
			}
		} else if (msg.what == 100) {
			// Here code 100 only shows the failure toast; the key-change dialog opens only through
			// `handleCheckLogin`.
			if (mDialog != null)
				mDialog.dismiss();
			showShortToast(R.string.login_login_failed);
		} else if (msg.what == -1) {
			if (mDialog != null)
				mDialog.dismiss();
			try {
				((AppException) msg.obj).makeToast(this);
			} catch (Exception e) {
				LogUtil.e("Login", e.toString());
			}
		}
	}

	/**
	 * Keeps both fields' text across recreation of the activity. The password is saved as typed,
	 * not hashed.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("account", accountEt.getText().toString());
		outState.putString("password", passwordEt.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts back the values saved in `onSaveInstanceState`.
		accountEt.setText(savedInstanceState.getString("account"));
		passwordEt.setText(savedInstanceState.getString("password"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the task to the background instead of finishing the login screen, and
			// returning true consumes the key.
			moveTaskToBack(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Reopens the lock-screen switch when this screen is destroyed, including after a successful
	 * login calls `finish`.
	 */
	@Override
	protected void onDestroy() {
		ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value); // 开启锁屏开关
		super.onDestroy();
	}

	/**
	 * Dialog type 2 receives the reply through `dispatchMessage`. Code 1 starts a new-key login
	 * with the same account and hash, and any other code marks the user as exited.
	 */
	@SuppressLint("HandlerLeak")
	private void showChangePubKeyDialog(final String account, final String password) {
		UIHelper.showDialog(this, getString(R.string.dialog_title),
				getString(R.string.login_public_key_chenged_message), 2, new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						if (msg.what == 1) {
							goToLogin(account, password);
						} else {
							ac.setLoginUserStatus(EnumType.IsExit.EXIT.value);
						}
					}
				});
	}

	/**
	 * Touches that reach the activity hide the soft keyboard for both fields; the event is then
	 * passed on unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
	    imm.hideSoftInputFromWindow(accountEt.getWindowToken(), 0); 
	    imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
		
		return super.onTouchEvent(event);  
	}
/**
 * Runs on the thread pool after a new-key login. It resets the new-friend and group-application
 * counters and syncs friend, friend-circle and group notices. It then refreshes the friend-circle
 * groups, sets the first-start flag and starts polling.
 */
public void updateaLocalFriendInfo(){
	ThreadPoolManager.setThreadToCachePool(new Runnable() {

		@Override
		public void run() {
			// 清空新朋友与群申请计数
			 UIConfig.newFriendCount = 0;
			 UIConfig.newGroupApplyCount = 0;
			// An `AppException` skips the rest of this block, but the group refresh, the flag and
			// polling still run afterwards.
			try {
				// 同步新朋友消息通知列表
				BusinessService.getBusinessService(ac).syncGetNewFriendList(ac.getLoginUserId());
				// 好友圈通知内容
				FriendCircleInfoList infoList = BusinessClient.getBusinessClient()
						.getFriendCircleNotify(ac, null);
				// Friend-circle notices are saved only when the response carries the success code.
				if (infoList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
					BusinessService.getBusinessService(ac).saveFriendCircleInfoList(infoList, ac.getLoginUserId());
				}
				// 好友圈通知内容完成
				   //获取群内所有人的通知
		        BusinessService.getBusinessService(ac).getAllNotce();
		        UIHelper.startRefreshContactNewInvite(ac,0);//更新好友被邀请信息
			} catch (AppException e) {
				e.printStackTrace();
			}
			// Runs on the same pool thread, so group data is fetched only after the notice sync
			// ends.
			updateLocalFriendCircleList();  
			ac.setMServiceFirstStart(true);
			PollingUtils.startPollService(ac);//轮询通知
		}
	});
    

}
  //更新好友圈组列表
	public void updateLocalFriendCircleList() {
		
		// Any exception, including a null response, is printed and swallowed, so a failure here
		// never reaches the UI.
		try {
			Map<String, Object> Params = new HashMap<String, Object>();
			// Requests the friend-circle group list with `lastTime` set to 0.
			Params.put("lastTime", 0);
			FriendCircleGroupList FCList = BusinessClient.getBusinessClient()
					.getFriendGroup(ac, Params);
			if (FCList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
				// 这里存储到本地
				BusinessService.getBusinessService(ac).saveFriendGroup_All(
						FCList, ac.getLoginUserId(), 1);
				// Avatar downloads use the group avatar directory, and only after the list has
				// been saved.
				String dir = AppConfig.GROUP_AVATAR_DIR;
				getImageFiles(FCList, dir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Syncs the contact list for the logged-in user; an `AppException` is only printed.
	 */
	public void updateLocalFriendList() {
		// 同步联系人列表
		try {
			BusinessService bs = BusinessService.getBusinessService(ac);
			bs.syncGetContactsList(ac.getLoginUserId());
		} catch (AppException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Connects a `GetImageFileResource` to a callback: `Start` asks for one avatar per matching
	 * group, and `updateSql` stores each downloaded file path against its group id. Errors and
	 * completion are ignored.
	 */
	public void getImageFiles(final FriendCircleGroupList list, String dir) {
		final FriendGroupDB db = new FriendGroupDB(ac);
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {
			@Override
			public void Start() {
				// 此方法中把加载头像从服务器下载到本地
				if(list != null){
					List<FriendCircleGroup> groups = list.getFCList();
					if(groups!= null && groups.size()>0){
						for (FriendCircleGroup group : groups) {
							// Downloads avatars only for groups whose delete flag equals 1, using
							// the remote avatar, the local avatar and the group id.
							if (group.getIsDelete() == 1) {
						getImage.getSingle(group.getGroupAvatar(),group.getLocalAvatar(), group.getGroupID());
							}
			            }
					}
				}
			}
			// Records the downloaded file path for the group with this id under the logged-in
			// user.
			@Override
			public void updateSql(long id, String filePath) {
				// 保存头像的本地路径
				db.updateGroupImg(ac.getLoginUserId(), id, filePath);
			}
			@Override
			public void getErrorInfo(String e) {
			}
			@Override
			public void complete() {
			}
		};
		// The callback must be set before the download starts, because it supplies the work in
		// `Start`.
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}
	
	// 释放按钮的绘制缓存
	private void recleclyButton(Button btn) {
		// A null button is skipped.
		if (btn != null)
			btn.destroyDrawingCache();
	}
}
