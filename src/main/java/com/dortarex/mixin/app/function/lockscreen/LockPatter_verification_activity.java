/*
 * Checks a drawn lock pattern for the logged-in user and acts on the intent's "loginFlag" extra:
 * "login" unlocks the app, "modify" opens the pattern setting screen, and "onoff" keeps or removes
 * the guest lock. Each drawn pattern is encrypted with a per-user random key, which is itself
 * decrypted with the base password, and the result is compared with the super or visit pattern
 * stored in GuestDb. initBackData reads extras and shared objects in onCreate and onNewIntent.
 * onResume then loads the stored passwords and the current password type, so it must run before
 * any pattern is checked. In login mode the avatar is decoded on a pooled thread and shown through
 * the handler.
 */
package com.dortarex.mixin.app.function.lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import com.dortarex.mixin.app.AppConfig;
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
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.ui.message.MessageDetails;
import com.dortarex.mixin.app.ui.setting.GuestLockScreen_;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.PreferenceHelper;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.ui.FriendCircleActivity;
import com.dortarex.mixin.friend.ui.FriendCircleNotify;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Receives pattern callbacks from LockPatterView, registered in onCreate.
 */
public class LockPatter_verification_activity extends BaseActivity implements
		LockPatterView.OnPatterChangeLister {
	private TextView lockeatter_text;
	private Button btn_loginPwd;
	private ImageView imageViewTop;
	private LockPatterView lock;
	private AppContext ac;
	GuestDb guestDb;
	/**
	 * Chooses which stored pattern "modify" and "onoff" compare against; initBackData sets it from
	 * "guest_type", defaulting to 0.
	 */
	int guestType = -1;
	private String markName;
	private int entryType = EnumType.EntryLockScreenType.DEFAULT.value;
	/**
	 * Holds a friend or group id, or the "notice" int for NOTICE chats, which checkLogin compares
	 * with CHATTYPE values to choose the screen.
	 */
	private long friendId = 0;
	/**
	 * Guest open flag read from GuestDb; with a stored pattern it selects the "draw old pattern"
	 * prompt.
	 */
	private boolean openFlag;
	private String passwd_first;
	private String passwd_second;
	private long userId;
	/**
	 * Password type already in effect before this check; checkLogin uses it to decide whether
	 * finishing is enough or the main screen must reload.
	 */
	private int passwordType;
	private String loginFlag;
	/**
	 * Only read for "onoff": "on" keeps the lock, and any other value removes the guest record.
	 */
	private String openFlag_cmd;

	PersonalService personalService = null;
	private Dialog mDialog = null;

	/**
	 * MD5 form of the login password, filled in onResume; it is the AES key for the random key and
	 * the reference for the dialog.
	 */
	private String basePassword = "";
	private String disguisePassword = "";
	private String loginPwd = "";
	/**
	 * Counts failed login patterns; the third failure leaves for LockScreen_.
	 */
	private int iCnt_verfication = 0;
	private int UPDATEIMAGE = 20;
	String guestPwd_super = "";
	String guestPwd_visit = "";
	UserBean userInfo = null;
	private int loginPasswdType;

	private int chatType = EnumType.CHATTYPE.DEFAULT.value;

	/**
	 * Created on the main thread, so the avatar bitmap from the pool thread is applied on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		// 接受子线程传过来的数据.更新界面
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATEIMAGE) {
				Bitmap bm = (Bitmap) msg.obj;
				imageViewTop.setImageBitmap(bm);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpatter_activity);
		AppManager.getAppManager().addActivity(this);
		lockeatter_text = (TextView) findViewById(R.id.text1);
		btn_loginPwd = (Button) findViewById(R.id.btn_loginpwd);
		imageViewTop = (ImageView) findViewById(R.id.img_view_top);
		lock = (LockPatterView) findViewById(R.id.lock);
		lock.SetOnPatterChangeLister(this);

		// Must run before the avatar lookup below, because it sets ac and the login fields.
		initBackData(getIntent());
		ac = (AppContext) this.getApplicationContext();
		userInfo = PersonalService.getPersonalService(ac)
				.getLoginUserInfo(ac.getLoginUserId());
		// The intent must carry "loginFlag", because equals is called on it directly here, in
		// onResume and in onKeyDown.
		if (loginFlag.equals("login")) {
			lockeatter_text.setVisibility(View.GONE);
			imageViewTop.setVisibility(View.VISIBLE);
			String avarUrl = checkAvatar();
			if (avarUrl != null) {
				getBitmapImage(avarUrl);
			}
			btn_loginPwd.setVisibility(View.GONE);
			// Records that the app has started, for the login lock only.
			PreferenceHelper.setAppstartFlag(ac, 1);
		} else if (loginFlag.equals("modify") || loginFlag.equals("onoff")) {
			imageViewTop.setVisibility(View.GONE);
			lockeatter_text.setVisibility(View.VISIBLE);
			if (loginFlag.equals("onoff")) {
				btn_loginPwd.setVisibility(View.GONE);
			} else {
				btn_loginPwd.setVisibility(View.GONE);
			}

		}
		// Runs after initBackData, so a "markName" extra replaces the name that initBackData chose
		// by chat type.
		if (getIntent().hasExtra("markName")) {
			markName = getIntent().getExtras().getString("markName");
		}
		btn_loginPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkLoginPwd();
			}
		});
	}

	@Override
	public void onPatterChange(String passwd) {
		String encryPWd;
		long userId_tmp = ac.getLoginUserId();
		if (TextUtils.isEmpty(passwd)) {
			lockeatter_text.setText(getString(R.string.point_limit));
			return;
		} else {
			// 根据登录用户的id得到加密的key
			String randomKey = decryRandomKey(userId_tmp);
			// 对输入的密码进行加密
			if (TextUtils.isEmpty(randomKey)) {
				return;
			}
			encryPWd = encryUnLockPwd(passwd, randomKey);
			if (TextUtils.isEmpty(encryPWd)) {
				lockeatter_text.setText(getString(R.string.passwd_input_error));
				return;
			}
			if (loginFlag.equals("login")) {
				checkLogin(encryPWd);
			} else if (loginFlag.equals("modify")) {
				// Loads the stored pattern for the guest type being changed; for any other type
				// passwd_first keeps its earlier value.
				if (guestType == EnumType.GuestType.GUEST_SUPER.value) {
					passwd_first = guestDb.getGuestSuperPWd(userId);
				} else if (guestType == EnumType.GuestType.GUEST_VISIT.value) {
					passwd_first = guestDb.getGuestVisitPWd(userId);

				}
				if (passwd_first.equals(encryPWd)) {
					Intent intent = new Intent(
							this,
							LockPatter_setting_activity.class);
					Toast.makeText(getApplicationContext(),
							getString(R.string.passwd_setting_identity),
							Toast.LENGTH_SHORT).show();
					// Passes the guest type on so the setting screen rewrites the same pattern.
					intent.putExtra("guest_type", guestType);
					startActivity(intent);
					finish();
				} else {
					lockeatter_text
							.setText(getString(R.string.passwd_input_error));
				}
			} else if (loginFlag.equals("onoff")) {
				// Only the super pattern is loaded here, so "onoff" compares against whatever
				// passwd_first holds when the type is not super.
				if (guestType == EnumType.GuestType.GUEST_SUPER.value) {
					passwd_first = guestDb.getGuestSuperPWd(userId);
				}
				// Password Verify
				if (passwd_first.equals(encryPWd)) {
					if (openFlag_cmd.equals("on")) {
						finish();
					} else {
						// Turning the lock off deletes the user's guest row and closes the switch
						// before restarting the guest screen as a new task.
						guestDb.deleteGuestBtId(userId);
						ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
						startGuest();
						finish();
					}
				} else {
					lockeatter_text
							.setText(getString(R.string.passwd_input_error));
				}
			}
		}

	}

	@Override
	public void onPatterStart(boolean start) {
		if (start) {
			lockeatter_text.setText(getString(R.string.please_drawa_old));
		}
	}

	/**
	 * Compares the encrypted pattern first with the super pattern, then with the visit pattern;
	 * the first match wins. Super sets BASE_PASSWORD and visit sets DISGUISE_PASSWORD. A
	 * notification entry forwards to the chat, group or notice screen.
	 */
	private void checkLogin(String inputPassword_encry) {
		// 验证密码
		String passwd_super = guestDb.getGuestSuperPWd(userId);
		String passwd_visit = guestDb.getGuestVisitPWd(userId);
		if (inputPassword_encry.equals(passwd_super)) {
			// 置位应用解锁标志
			PreferenceHelper.setCheckFlag(ac, 1);
			ac.setLoginPasswordType(EnumType.PasswordType.BASE_PASSWORD.value);
			// A notification entry routes by chatType: PERSON goes to MessageDetails, GROUP to
			// GroupMessageDetails, and NOTICE picks a screen by friendId.
			if (entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value) {
				Intent intent = new Intent(this, MainFragment_.class);
				if (chatType == EnumType.CHATTYPE.PERSON.value) {
					intent.setClass(this, AnnotationUtil.get(MessageDetails.class));
					intent.putExtra("markName", markName);
					intent.putExtra("friendId", friendId);
					intent.putExtra("entryType", EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
				} else if (chatType == EnumType.CHATTYPE.GROUP.value) {
					intent.setClass(this, GroupMessageDetails.class);
					intent.putExtra("groupName", markName);
					intent.putExtra("groupId", friendId);
				} else if (chatType == EnumType.CHATTYPE.NOTICE.value) {

					if (friendId == EnumType.CHATTYPE.GROUP.value) {
						intent.setClass(this, FriendCircleNotify.class);
					} else if (friendId == EnumType.CHATTYPE.PERSON.value) {
						intent.setClass(this, MainFragment_.class);
						intent.putExtra("contact",
								EnumType.CHATTYPE.PERSON.value);
					} else {
						intent.setClass(this, FriendCircleActivity.class);
					}
				}
				intent.putExtra("entryType",
						EnumType.EntryMessageType.FROM_NOTIFICATION.value);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				finish();
			} else {
				// If the identity matches the one already in use, closing the lock returns to the
				// existing screens; otherwise the other activities are cleared and the main screen
				// reloads.
				if (passwordType == EnumType.PasswordType.BASE_PASSWORD.value) {
					finish();
				} else {
					Intent intent = new Intent(this, MainFragment_.class);
					// 判断用户是否更换，如果更换，聊天记录重新加载
					ac.setNeedRefresh(true);
					AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
					startActivity(intent);

					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}

		} else if (inputPassword_encry.equals(passwd_visit)) {
			// 置位应用解锁标志
			PreferenceHelper.setCheckFlag(ac, 1);
			ac.setLoginPasswordType(EnumType.PasswordType.DISGUISE_PASSWORD.value);
			if (entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value) {
				Intent intent = new Intent(this, MainFragment_.class);
				// The visit identity only enters the notified chat when that id is permitted;
				// otherwise it lands on the main screen with no chat extras.
				boolean has = MessageService.getMessageService(ac)
						.hasPermissionsById(ac.getLoginUserId(), friendId);
				if (has) {
					if (chatType == EnumType.CHATTYPE.PERSON.value) {
						intent.setClass(this, AnnotationUtil.get(MessageDetails.class));
						intent.putExtra("markName", markName);
						intent.putExtra("friendId", friendId);
					} else if (chatType == EnumType.CHATTYPE.GROUP.value) {
						intent.setClass(this, GroupMessageDetails.class);
						intent.putExtra("groupName", markName);
						intent.putExtra("groupId", friendId);
					} else if (chatType == EnumType.CHATTYPE.NOTICE.value) {
						if (friendId == EnumType.CHATTYPE.GROUP.value) {
							intent.setClass(this, FriendCircleNotify.class);
						} else if (friendId == EnumType.CHATTYPE.PERSON.value) {
							intent.setClass(this, MainFragment_.class);
							intent.putExtra("contact",
									EnumType.CHATTYPE.PERSON.value);
						} else {
							intent.setClass(this, FriendCircleActivity.class);
						}
					}
					intent.putExtra("entryType",
							EnumType.EntryMessageType.FROM_NOTIFICATION.value);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					finish();
				} else {
					// This branch does not finish, so this activity stays under the main screen it
					// starts.
					ac.setNeedRefresh(true);
					AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			} else {
				if (passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
					finish();
				} else {
					Intent intent = new Intent(this, MainFragment_.class);
					// 判断用户是否更换，如果更换，聊天记录重新加载
					ac.setNeedRefresh(true);
					AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
					startActivity(intent);

					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}

		} else {
			// Example: the first miss shows the login error, the second shows the error with 1
			// filled in, and the third clears the check flag and opens LockScreen_. Because that
			// happens on the third miss, the count never goes past 3.
			iCnt_verfication++;

			if (iCnt_verfication == 1) {

				Toast toast1 = Toast.makeText(getApplicationContext(),
						getString(R.string.passwd_error_login),
						Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			} else if (iCnt_verfication == 2) {

				Toast toast2 = Toast.makeText(getApplicationContext(),
						getString(R.string.passwd_error_submit, 1),
						Toast.LENGTH_SHORT);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();
			}
			if (iCnt_verfication == 3) {
				// 置位应用解锁标志
				PreferenceHelper.setCheckFlag(ac, 0);
				Intent intent_inputpwd = new Intent(this,
						LockScreen_.class);
				startActivity(intent_inputpwd);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Caches both patterns for the prompt choice and for goWhichLockScreen.
		guestPwd_super = guestDb.getGuestSuperPWd(userId);
		guestPwd_visit = guestDb.getGuestVisitPWd(userId);
		loginPasswdType = ac.getLoginPasswordType();
		if (openFlag && (!TextUtils.isEmpty(guestPwd_super)
				|| !TextUtils.isEmpty(guestPwd_visit))) {

			lockeatter_text.setText(getString(R.string.please_drawa_old));
		} else {

			lockeatter_text.setText(getString(R.string.please_drawa));
		}
		// basePassword must be loaded before a pattern is drawn, since decryRandomKey uses it as
		// the key.
		passwordType = ac.getLoginPasswordType();
		basePassword = personalService
				.getLoginBasePassword(ac.getLoginUserId());
		disguisePassword = personalService.getLoginDisguisePassword(ac
				.getLoginUserId());
		loginFlag = getIntent().getStringExtra("loginFlag");
		if (loginFlag.equals("login")) {
			btn_loginPwd.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses the same setup so a relaunch of this instance reads the new extras.
		initBackData(intent);

		super.onNewIntent(intent);
	}

	/**
	 * Resets shared objects and login data, then reads extras. entryType and chatType keep their
	 * earlier values when an extra is absent. The name and id keys depend on chatType:
	 * markName/friendId for PERSON, groupName/groupId for GROUP, and notice for NOTICE.
	 */
	private void initBackData(Intent intent) {
		ac = (AppContext) getApplication();
		personalService = PersonalService.getPersonalService(ac);
		guestDb = new GuestDb(this);
		userId = ac.getLoginUserId();
		openFlag = guestDb.getGuestOpenFlag(userId);
		loginPwd = PersonalService.getPersonalService(ac)
				.getLoginBasePassword(ac.getLoginUserId());
		guestType = intent.getIntExtra("guest_type", 0);
		loginFlag = intent.getStringExtra("loginFlag");
		// openflag is only read for "onoff", so other modes keep the earlier openFlag_cmd.
		if ("onoff".equals(loginFlag)) {
			openFlag_cmd = intent.getStringExtra("openflag");
		}
		if (intent.hasExtra("entryType")) {
			entryType = intent.getExtras().getInt("entryType");
		}
		if (intent.hasExtra("chatType")) {
			chatType = intent.getExtras().getInt("chatType");
		}
		if (chatType == EnumType.CHATTYPE.PERSON.value) {
			if (intent.hasExtra("markName")) {
				markName = intent.getExtras().getString("markName");
			}
			if (intent.hasExtra("friendId")) {
				friendId = intent.getExtras().getLong("friendId");
			}
		} else if (chatType == EnumType.CHATTYPE.GROUP.value) {
			if (intent.hasExtra("groupName")) {
				markName = intent.getExtras().getString("groupName");
			}
			if (intent.hasExtra("groupId")) {
				friendId = intent.getExtras().getLong("groupId");
			}
		} else if (chatType == EnumType.CHATTYPE.NOTICE.value) {
			if (intent.hasExtra("notice")) {
				friendId = intent.getExtras().getInt("notice");
			}
		}
	}

	/**
	 * Opens this activity in login mode when the guest lock is on and a pattern exists; otherwise
	 * it opens the plain LockScreen.
	 */
	public void goWhichLockScreen() {
		Intent intent = new Intent();
		if (openFlag && (!TextUtils.isEmpty(guestPwd_super)
				|| !TextUtils.isEmpty(guestPwd_visit))) {
			intent.putExtra("loginFlag", "login");
			intent.setClass(ac, LockPatter_verification_activity.class);
		} else {
			intent.setClass(ac, AnnotationUtil.get(LockScreen.class));
		}
		startActivity(intent);
	}

	/**
	 * 在后台线程中从本地文件读取头像图片
	 * 
	 * @param path
	 */
	public void getBitmapImage(final String path) {
		// Reads the file on a cached-pool thread and posts the Bitmap back as message UPDATEIMAGE.
		// Nothing is posted if the file is missing or cannot be opened.
		try {
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					String avatar = path;
					// Replaces the last '?' with '-': "/d/a.jpg?v=2" becomes "/d/a.jpg-v=2". A '?'
					// at index 0 is left as it is.
					int i = path.lastIndexOf("?");
					if (i > 0) {
						String strFore = path.substring(0, i);
						String strBefo = path.substring(i + 1, path.length());
						avatar = strFore + "-" + strBefo;
					}
					File file = new File(avatar);
					if (file.exists()) // 若该文件存在
					{
						try {
							FileInputStream fis = new FileInputStream(file);
							Bitmap bmp;
							try {
								// The stream is closed in finally even if decoding throws; a null
								// result from decodeStream is posted as well and clears the image.
								bmp = BitmapFactory.decodeStream(fis);
							} finally {
								try {
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Message msg = handler.obtainMessage();
							msg.obj = bmp;
							msg.what = UPDATEIMAGE;
							handler.sendMessage(msg);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the stored local head path when it names an existing file. Otherwise it builds HOST +
	 * account + "/Scaner/" + the avatar's file name when external storage is mounted, or just the
	 * file name when it is not. The result is never null.
	 */
	public String checkAvatar() {
		String filePath = "";
		if (userInfo.getHeadLocalPath() == null
				|| "".equals(userInfo.getHeadLocalPath())
				|| !(new File(userInfo.getHeadLocalPath()).exists())) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				filePath = AppConfig.HOST;
				filePath += ac.getEchoAccountNo() + "/Scaner/";
			}
			filePath += FileUtils.getFileName(userInfo.getAvatar());
		} else {
			filePath = userInfo.getHeadLocalPath();
		}
		return filePath;
	}

	/**
	 * Decrypts the user's stored random key with basePassword; any exception is printed and null
	 * is returned, which onPatterChange treats as empty.
	 */
	public String decryRandomKey(long userId) {
		String decryRandomKey = null;
		try {
			String encryRandomKey = guestDb.getGuestRandomKey(userId);
			decryRandomKey = AESFileUtils.decryptText(encryRandomKey,
					basePassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryRandomKey;
	}

	/**
	 * AES-encrypts the pattern string with the random key so it can be compared with GuestDb
	 * values; on an exception it returns null.
	 */
	public String encryUnLockPwd(String inputPWd, String randomKey) {
		String encryUnLockPwd = null;
		try {
			encryUnLockPwd = AESFileUtils.encryptText(inputPWd, randomKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryUnLockPwd;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In login mode Back is consumed so the lock cannot be skipped; in other modes it reopens
		// the guest screen with first=true and again=false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loginFlag.equals("login")) {
				return true;
			} else {
				startGuest(true, false);
				finish();
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 启动伪登录界面
	 */
	public void startGuest() {
		startGuest(true, true);
	}

	/**
	 * 启动伪登录界面
	 * 
	 * @param isFirst
	 */
	public void startGuest(boolean isFirst, boolean isAgain) {
		Intent intent = new Intent(this, GuestLockScreen_.class);
		intent.putExtra("first", isFirst);
		intent.putExtra("again", isAgain);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	public void checkLoginPwd() {
		notification_complete();
	}

	/**
	 * Dialog for leaving the pattern lock with the login password: the typed text is MD5-hashed
	 * and compared with basePassword. A match deletes the guest row and restarts the guest screen;
	 * a mismatch shows an error and dismisses the dialog.
	 */
	public void notification_complete() {
		// 自定义对话框，改变了“yes”和“no”按钮style
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_submit, null);

		final AlertDialog dialog = new AlertDialog.Builder(this).create();

		Button leftButton = (Button) view.findViewById(R.id.bit_complete_a);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		final EditText eit_text_name = (EditText) view
				.findViewById(R.id.eit_text_name);
		eit_text_name.setHint(R.string.please_input_pwd);
		Button rightButton = (Button) view.findViewById(R.id.bit_complete_b);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputPwd = eit_text_name.getText().toString();
				if (Md5Util.MD5(inputPwd).equals(
						basePassword)) {
					guestDb.deleteGuestBtId(userId);
					dialog.dismiss();
					startGuest();
					finish();
				} else {
					Toast toast2 = Toast.makeText(getApplicationContext(),
							getString(R.string.passwd_error, 1),
							Toast.LENGTH_SHORT);
					toast2.setGravity(Gravity.CENTER, 0, 0);
					toast2.show();
					dialog.dismiss();
				}

			}
		});
		// The dialog cannot be cancelled by Back or an outside tap, so only the two buttons close
		// it.
		dialog.setCancelable(false);
		dialog.show();
		// must below the dialog show();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Clearing those flags and asking for a visible keyboard lets the EditText in the custom
		// view receive typing.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		// Sizes the dialog from the display: on 1080x1920 it becomes 864 by 480 pixels.
		params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8);
		params.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.25);
		dialog.getWindow().setAttributes(params);
		// The view is set on the window after show, so it replaces the builder's default content.
		dialog.getWindow().setContentView(view);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
