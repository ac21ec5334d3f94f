/*
 * Shows a pattern-lock screen and checks a drawn pattern against the guest patterns stored in
 * GuestDb, in one of three modes picked by the "loginFlag" extra: "login" unlocks the app,
 * "modify" confirms the old pattern before opening the pattern setting screen, and "onoff"
 * confirms it before turning the guest lock on or off. initBackData reads the intent and loads the
 * user state, and onResume loads the stored patterns and the login passwords. A drawn pattern
 * reaches onPatterChange, which encrypts it with a random key that is itself decrypted with the
 * base password, then compares the result. In login mode, checkLogin records which password type
 * matched and routes to a chat, a notice list or the main screen.
 */
package com.dortarex.mixin.app.function.lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.LockScreen;
import com.dortarex.mixin.app.ui.LockScreen_;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.base.BaseModelActivity;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.ui.message.MessageDetails;
import com.dortarex.mixin.app.ui.message.NewFriendActivity_;
import com.dortarex.mixin.app.ui.setting.GuestLockScreen_;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.PreferenceHelper;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.friend.ui.FriendCircleActivity;
import com.dortarex.mixin.friend.ui.FriendCircleNotify;

import java.io.File;

public class LockPatter_unlock_activity extends BaseModelActivity implements LockPatterView.OnPatterChangeLister {
	private LockPatterView lock;
	private TextView lockeatter_text;
	private Button btn_loginPwd;
	private String passwd_first;
	private String passwd_second;
	
	private AppContext ac;
	/**
	 * Picks which stored pattern "modify" and "onoff" compare against; initBackData overwrites it
	 * with the "guest_type" extra, which defaults to 0.
	 */
	int guestType = -1; 
	private String loginFlag = "";
	/**
	 * Set from the "entryType" extra; FROM_NOTIFICATION makes checkLogin and checkLoginPwd route
	 * to the chat named in the notification.
	 */
	private int entryType = EnumType.EntryLockScreenType.DEFAULT.value;
	private String markName;
	/**
	 * Holds a friend id, a group id or a notice code, depending on chatType; see initBackData.
	 */
	private long friendId=0;
	GuestDb guestDb;
	PersonalService personalService = null;
	private Dialog mDialog = null;
	private long userId;
	/**
	 * Loaded in onResume and used as the AES key for the stored random key, so a pattern drawn
	 * before onResume has run cannot be verified.
	 */
	private String basePassword="";
	private String disguisePassword="";
	private int passwordType;//用户登录登录输入的密码，基准密码or 伪装密码
	private String loginPwd = "";
	private int iCnt_verfication = 0;//登录密码输入错误次数
	private boolean openFlag;
	private String openFlag_cmd;//"on/off"
	private int loginPasswdType;
	/**
	 * Passed to GlideRoundTransform when the avatar is loaded in imageLoadView.
	 */
	private int UPDATEIMAGE = 20;
	private ImageView imageViewTop;
	String guestPwd_super = "";
	String guestPwd_visit = "";
	UserBean userInfo=null;
	/**
	 * Set from the "chatType" extra and selects which extras carry markName and friendId, both
	 * when reading them and when forwarding them.
	 */
	private int chatType = EnumType.CHATTYPE.DEFAULT.value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpatter_activity);
		AppManager.getAppManager().addActivity(this);
		lockeatter_text = (TextView) this.findViewById(R.id.text1);
		btn_loginPwd = (Button) this.findViewById(R.id.btn_loginpwd);
		imageViewTop = (ImageView) this.findViewById(R.id.img_view_top);
		lock = (LockPatterView) this.findViewById(R.id.lock);
		// Drawing events arrive in onPatterStart and onPatterChange once the listener is set.
		lock.SetOnPatterChangeLister(this);
		//进行数据初始化
		initBackData(getIntent());
		ac = (AppContext)getApplicationContext();
		userInfo = PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
		// In login mode the avatar replaces the prompt text, and the app start flag is set to 1.
		if(loginFlag.equals("login")) {
			lockeatter_text.setVisibility(View.GONE);
			imageViewTop.setVisibility(View.VISIBLE);
			imageLoadView(userInfo);
			PreferenceHelper.setAppstartFlag(ac, 1);
		}else if(loginFlag.equals("modify") || loginFlag.equals("onoff")) {
			imageViewTop.setVisibility(View.GONE);
			lockeatter_text.setVisibility(View.VISIBLE);
			if(loginFlag.equals("onoff")){
				// Only "onoff" shows the button that falls back to the text login password
				// (checkLoginPwd).
				btn_loginPwd.setVisibility(View.VISIBLE);
			}else{
				btn_loginPwd.setVisibility(View.GONE);
			}
		}
		
		//动作：若“notification”进入lock界面，则markname，friendId不为null
		if(getIntent().hasExtra("markName")){
			markName = getIntent().getExtras().getString("markName");
		}
		
		btn_loginPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkLoginPwd();
			}
		});
	}

	@Override
	public void onPatterChange(String passwd) {
		long userId_tmp = ac.getLoginUserId();
		// An empty result means the drawn pattern was rejected by the view; the point_limit
		// message is shown instead.
		if(!TextUtils.isEmpty(passwd)){
			String randomKey = decryRandomKey(userId_tmp);
			// decryRandomKey returns null when decryption fails, and then nothing is checked or
			// shown for this attempt.
			if(!TextUtils.isEmpty(randomKey)){
				// Stored patterns are kept in this encrypted form, so a match is plain string
				// equality on the ciphertexts.
				String encryPWd=encryUnLockPwd(passwd,randomKey);
				if (loginFlag.equals("login")) {
					checkLogin(encryPWd);
				} else if (loginFlag.equals("modify")) {
					// guestType decides which stored pattern must match, the super one or the
					// visit one; any other value leaves passwd_first as it was.
					if (guestType == EnumType.GuestType.GUEST_SUPER.value) {
						passwd_first=guestDb.getGuestSuperPWd(userId);
					} else if (guestType == EnumType.GuestType.GUEST_VISIT.value) {
						passwd_first=guestDb.getGuestVisitPWd(userId);
					}
					if (passwd_first.equals(encryPWd)) {
						Intent intent = new Intent(this, LockPatter_setting_activity.class);
						Toast.makeText(getApplicationContext(), getString(R.string.passwd_setting_identity), Toast.LENGTH_SHORT).show();
						intent.putExtra("guest_type", guestType);
						startActivity(intent);
						finish();

					} else {
						lockeatter_text.setText(getString(R.string.passwd_input_error));
					}

				} else if (loginFlag.equals("onoff")) {
					// "onoff" only loads the super pattern.
					if (guestType == EnumType.GuestType.GUEST_SUPER.value) {
						passwd_first=guestDb.getGuestSuperPWd(userId);
					}
					if (passwd_first.equals(encryPWd)) {
						// "on" just closes this screen after the check. Any other command deletes
						// this user's guest record and then reopens the guest lock screen.
						if (openFlag_cmd.equals("on")) {
							finish();
						} else {
							guestDb.deleteGuestBtId(userId);
							startGuest();
							finish();
						}
					} else {
						lockeatter_text.setText(getString(R.string.passwd_input_error));
					}
				}
			}
		}else{
			lockeatter_text.setText(getString(R.string.point_limit));
		}
	}

	@Override
	public void onPatterStart(boolean started) {
		if(started){
			lockeatter_text.setText(getString(R.string.please_drawa_old));
		}
		
		
	}

	/**
	 * Compares the encrypted pattern with the super pattern first and then with the visit pattern.
	 * A super match sets BASE_PASSWORD as the session type, and a visit match sets
	 * DISGUISE_PASSWORD. Each match then routes the user. A miss counts toward three failures, and
	 * the third failure sends the user to the text login screen.
	 */
	private void checkLogin(String inputPassword_encry) {
		String passwd_super=guestDb.getGuestSuperPWd(userId);
		String passwd_visit=guestDb.getGuestVisitPWd(userId);
		if(inputPassword_encry.equals(passwd_super)){
			ac.setMServiceFirstStart(true);
			PreferenceHelper.setCheckFlag(ac, 1);
			ac.setLoginPasswordType(EnumType.PasswordType.BASE_PASSWORD.value);
			// When reached from a notification, the target depends on chatType. For example,
			// chatType PERSON opens MessageDetails with markName and friendId, and chatType GROUP
			// opens GroupMessageDetails with groupName and groupId.
			if(entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value){//通知跳转
				Intent intent = new Intent(this, MainFragment_.class);
				if(chatType == EnumType.CHATTYPE.PERSON.value){//person进入
					intent.setClass(this, AnnotationUtil.get(MessageDetails.class));
					intent.putExtra("markName", markName);
					intent.putExtra("friendId", friendId);
					intent.putExtra("entryType", EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
				}else if(chatType == EnumType.CHATTYPE.GROUP.value){//group进入
					intent.setClass(this, GroupMessageDetails.class);
					intent.putExtra("groupName", markName);
					intent.putExtra("groupId", friendId);
				}else if(chatType == EnumType.CHATTYPE.NOTICE.value){//notice进入
					// For NOTICE, friendId holds the notice code read from the "notice" extra, and
					// that code is compared with the CHATTYPE values to pick the notice screen.
					if(friendId == EnumType.CHATTYPE.GROUP.value){//group notice进入
						intent.setClass(this, FriendCircleNotify.class);
					}else if(friendId == EnumType.CHATTYPE.PERSON.value){//person notice进入
						intent.setClass(this, NewFriendActivity_.class);
						intent.putExtra("contact", EnumType.CHATTYPE.PERSON.value);
					}else{
						intent.setClass(this, FriendCircleNotify.class);
					}
				}else if(chatType == EnumType.CHATTYPE.GROUP_IN_OUT.value){//group 进出
					intent.setClass(this, MainFragment_.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.value);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				finish();
			}else{
				// passwordType was read in onResume, before setLoginPasswordType ran above, so
				// this compares the previous session type with the matched one. If they are the
				// same, closing this screen is enough. If they differ, the other activities are
				// finished and the main screen is reopened with a refresh.
				if(passwordType == EnumType.PasswordType.BASE_PASSWORD.value){
					finish();
				}else{//打开activity Main
					Intent intent = new Intent(this, MainFragment_.class);
					ac.setNeedRefresh(true);
					AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				} 
			}

		}else if(inputPassword_encry.equals(passwd_visit)){
			ac.setMServiceFirstStart(true);
			PreferenceHelper.setCheckFlag(ac, 1);
			ac.setLoginPasswordType(EnumType.PasswordType.DISGUISE_PASSWORD.value);
			
			if(entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value){//通知跳转
				Intent intent = new Intent(this, MainFragment_.class);
				// The visit password reaches a notification target only if the message service
				// grants this user access to friendId. Otherwise the user lands on the main
				// screen.
				boolean has = MessageService.getMessageService(ac).hasPermissionsById(ac.getLoginUserId(),friendId);
				if(has){
					if(chatType == EnumType.CHATTYPE.PERSON.value){//person进入
						intent.setClass(this, AnnotationUtil.get(MessageDetails.class));
						intent.putExtra("markName", markName);
						intent.putExtra("friendId", friendId);
					}else if(chatType == EnumType.CHATTYPE.GROUP.value){//group进入
						intent.setClass(this, GroupMessageDetails.class);
						intent.putExtra("groupName", markName);
						intent.putExtra("groupId", friendId);
					}else if(chatType == EnumType.CHATTYPE.NOTICE.value){//notice进入
						if(friendId == EnumType.CHATTYPE.GROUP.value){//group notice进入
							intent.setClass(this, FriendCircleNotify.class);
						}else if(friendId == EnumType.CHATTYPE.PERSON.value){//person notice进入
							intent.setClass(this, MainFragment_.class);
							intent.putExtra("contact", EnumType.CHATTYPE.PERSON.value);
						}else{
							// Under the visit password, a notice with an unmatched code opens
							// FriendCircleActivity, while the super branch opens
							// FriendCircleNotify for the same case.
							intent.setClass(this, FriendCircleActivity.class);
						}
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.value);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					finish();
				}else{
					// This branch does not call finish(); other activities are cleared except
					// MainFragment_, and the main screen is started on top.
					ac.setNeedRefresh(true);
					AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			}else{
				if(passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value){
					finish();
				}else{//打开activity Main
					Intent intent = new Intent(this, MainFragment_.class);
					ac.setNeedRefresh(true);
					AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			}
		}else{
			//密码输入错误
			iCnt_verfication ++;
			// The counter lives in this activity instance. Failure 1 shows one toast, failure 2
			// shows another, and failure 3 clears the check flag and goes to LockScreen_.
			if(iCnt_verfication == 1){	
				Toast toast1=Toast.makeText(getApplicationContext(), getString(R.string.passwd_error_login), Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
			}else if(iCnt_verfication == 2){	
				Toast toast2=Toast.makeText(getApplicationContext(), getString(R.string.passwd_error_submit,1), Toast.LENGTH_SHORT);
				toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
			}
			if(iCnt_verfication == 3){//密码输入错误3次，进登陆界面
				PreferenceHelper.setCheckFlag(ac, 0);
				Intent intent_inputpwd = new Intent(this, LockScreen_.class);
				startActivity(intent_inputpwd);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored patterns are reloaded on every resume, so a pattern changed in the setting
		// screen is used when the user returns.
		guestPwd_super=guestDb.getGuestSuperPWd(userId);
		guestPwd_visit=guestDb.getGuestVisitPWd(userId);
		loginPasswdType = ac.getLoginPasswordType();
		// The prompt asks for the old pattern only when the guest lock is on and at least one
		// pattern is stored.
		if(openFlag&&(!TextUtils.isEmpty(guestPwd_super)||!TextUtils.isEmpty(guestPwd_visit))){
			lockeatter_text.setText(getString(R.string.please_drawa_old));
		}else{
			lockeatter_text.setText(getString(R.string.please_drawa));
		}
		
		 passwordType = ac.getLoginPasswordType();
		 basePassword = personalService.getLoginBasePassword(ac.getLoginUserId());
		 disguisePassword = personalService.getLoginDisguisePassword(ac.getLoginUserId());
		 // loginFlag is re-read here from getIntent(), replacing the value initBackData stored.
		 loginFlag=getIntent().getStringExtra("loginFlag");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Notification data from a relaunch reaches the fields here, because onCreate does not run
		// again.
		initBackData(intent);
		super.onNewIntent(intent);
	}

	//进行数据初始化
	private void initBackData(Intent intent) {
		// Loads the shared services and this user's guest state, then reads the launch extras.
		ac=(AppContext)getApplication();
		personalService = PersonalService.getPersonalService(ac);
		guestDb = new GuestDb(this);
		userId = ac.getLoginUserId();
		openFlag = guestDb.getGuestOpenFlag(userId);
		loginPwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		guestType=intent.getIntExtra("guest_type", 0);
		loginFlag=intent.getStringExtra("loginFlag");
		// openFlag_cmd is read only in "onoff" mode; the other modes never use it.
		if("onoff".equals(loginFlag)){
			openFlag_cmd=intent.getStringExtra("openflag");
		}
		//动作,区别启动与notification启动
		if(intent.hasExtra("entryType")){
			entryType = intent.getExtras().getInt("entryType");
		}
		if(intent.hasExtra("chatType")){
			chatType = intent.getExtras().getInt("chatType");
		}
		//动作：若“notification”进入lock界面，则markname，friendId不为null
		if(chatType == EnumType.CHATTYPE.PERSON.value){//person进入
			if(intent.hasExtra("markName")){
				markName = intent.getExtras().getString("markName");
			}
			if(intent.hasExtra("friendId")){
				friendId = intent.getExtras().getLong("friendId");
			}
		}else if(chatType == EnumType.CHATTYPE.GROUP.value){//group进入
			if(intent.hasExtra("groupName")){
				markName = intent.getExtras().getString("groupName");
			}
			if(intent.hasExtra("groupId")){
				friendId = intent.getExtras().getLong("groupId");
			}
		}else if(chatType == EnumType.CHATTYPE.NOTICE.value){//notice进入
			if(intent.hasExtra("notice")){
				friendId = intent.getExtras().getInt("notice");
			}
		}
	}

	/**
	 * 进入相应的LockScreen界面
	 */
	public void goWhichLockScreen (){
		Intent intent = new Intent();
		if(openFlag&&(!TextUtils.isEmpty(guestPwd_super)||!TextUtils.isEmpty(guestPwd_visit))){
			intent.putExtra("loginFlag", "login");
			intent.setClass(ac, LockPatter_unlock_activity.class);
		}else{
			intent.setClass(ac, AnnotationUtil.get(LockScreen.class));
		}
		startActivity(intent);
	}

	public void imageLoadView(UserBean info){
		if(info!=null){
			// A local avatar file is used when its path is set and the file exists. Otherwise the
			// remote avatar is loaded, with the same drawable as placeholder and error image.
			if(!TextUtils.isEmpty(info.getHeadLocalPath()) && new File(info.getHeadLocalPath()).exists()){
				Glide.with(this)//上下文
	            	   .load(info.getHeadLocalPath())//请求的图片路径
	            	   .transform(new GlideRoundTransform(this,UPDATEIMAGE))
	            	   .diskCacheStrategy(DiskCacheStrategy.SOURCE)
	            	   .dontAnimate()
	            	   .error(R.drawable.lock_patter_radius)
	            	   .into(imageViewTop);//请求成功后显示图片的imageview
			}else{
				Glide.with(this)//上下文
				   .load(info.getAvatar())//请求的图片路径
				   .transform(new GlideRoundTransform(this,UPDATEIMAGE))
				   .dontAnimate()
            	   .diskCacheStrategy(DiskCacheStrategy.SOURCE)
				   .placeholder(R.drawable.lock_patter_radius)
				   .error(R.drawable.lock_patter_radius)
				   .into(imageViewTop);//请求成功后显示图片的imageview
			}
		}
	}
	
	/**
	 * 解密RandomKey
	 * @param userId_tmp
	 */
	public String decryRandomKey(long userId_tmp) {
		String decryRandomKey = null;
		try{
			String encryRandomKey = guestDb.getGuestRandomKey(userId_tmp);
			decryRandomKey = AESFileUtils.decryptText(encryRandomKey, basePassword);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return decryRandomKey;
	}
	
	/**
	 * 加密用户密码
	 * @param inputPWd
	 * @param randomKey
	 */
	public String encryUnLockPwd(String inputPWd,String randomKey) {
		String encryUnLockPwd = null;
		try{
			encryUnLockPwd =AESFileUtils.encryptText(inputPWd,randomKey);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return encryUnLockPwd;
	}
	
	/**
	 * 覆写方法：当点击手机返回键，执行动作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键响应
		if (KeyEvent.KEYCODE_BACK==keyCode) {
			// In login mode Back is consumed, so the lock cannot be skipped. In the other modes it
			// returns to the guest lock screen, finishes this screen, and still passes the key on
			// to the superclass.
			if (loginFlag.equals("login")) {// 从登陆界面进入Lockpatter界面
				// 不做操作
				return true;
			} else {
				startGuest();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 跳转到密码设置界面
	 */
	public void startGuest() {
		Intent intent=new Intent(this, GuestLockScreen_.class);
		intent.putExtra("first",true);
		intent.putExtra("again",true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * 进入登陆密码输入界面
	 */
	public void checkLoginPwd() {
		Intent intent = new Intent(this, LockScreen_.class);
		if (entryType == EnumType.EntryMessageType.FROM_NOTIFICATION.value) {
			if (chatType == EnumType.CHATTYPE.PERSON.value) {
				intent.putExtra("markName", markName);
				intent.putExtra("friendId", friendId);
			} else if (chatType == EnumType.CHATTYPE.GROUP.value) {
				intent.putExtra("groupName", markName);
				intent.putExtra("groupId", friendId);
			} else if (chatType == EnumType.CHATTYPE.NOTICE.value) {
				intent.putExtra("notice",(int)friendId);
			}
			intent.putExtra("chatType", chatType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("entryType",
					EnumType.EntryMessageType.FROM_NOTIFICATION.value);
		}
		startActivity(intent);
		
		finish();
	}

	/**
	 * Shows a modal dialog that asks for the login password. When the MD5 of the input equals
	 * basePassword, it deletes this user's guest record and closes this screen. Otherwise it shows
	 * an error toast and closes only the dialog.
	 */
	public void notification_complete() { 
		LayoutInflater factory = LayoutInflater.from(this);
		final View view_dialog = factory.inflate(R.layout.dialog_submit,
				null);
		 
		final AlertDialog dialog = new AlertDialog.Builder(this).create();			
		Button leftButton = (Button) view_dialog.findViewById(R.id.bit_complete_a);  
		leftButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			 
			}
		});
		
		final EditText eit_text_name = (EditText) view_dialog.findViewById(R.id.eit_text_name);
		eit_text_name.setHint(R.string.please_input_pwd);//输入登陆密码安全删除定制该guest
		
		Button rightButton = (Button) view_dialog.findViewById(R.id.bit_complete_b);
		rightButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				String inputPwd = eit_text_name.getText().toString();
				if (Md5Util.MD5(inputPwd).equals(basePassword)) {
					ac.setMServiceFirstStart(true);
					guestDb.deleteGuestBtId(userId);
					dialog.dismiss();
					finish();
				}else {
					Toast toast2=Toast.makeText(getApplicationContext(), getString(R.string.passwd_error,1), Toast.LENGTH_SHORT);
					toast2.setGravity(Gravity.CENTER, 0, 0);
	                toast2.show();
	                dialog.dismiss();
				}  
				 
			}
		});

		// The dialog can only be closed by its two buttons.
		dialog.setCancelable(false);
		dialog.show();
		// These window flags are cleared after show() so the EditText in the custom view can take
		// focus and raise the soft keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		WindowManager.LayoutParams params =dialog.getWindow().getAttributes();
		params.gravity =  Gravity.CENTER;
		// The dialog is sized to 80% of the display width and 25% of its height, for example 864
		// by 480 pixels on a 1080 by 1920 display.
		params.width  = (int) (getWindowManager().getDefaultDisplay().getWidth()*0.8);
		params.height = (int) (getWindowManager().getDefaultDisplay().getHeight()*0.25);
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setContentView(view_dialog);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 
	}
}
