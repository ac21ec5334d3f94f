/*
 * Implements the app's lock screen, which unlocks with a password checked first on the device and
 * then against the server. The entered text is length-checked and MD5-hashed in goToUnlock, and
 * localCheck compares it with the base and disguise hashes that onResume reloads for the logged-in
 * user. A matching hash sets the session's password type and either closes the screen or opens a
 * target built from the notification extras that initBackData stored. If neither hash matches,
 * goToLogin runs on a pooled thread and reports each step as a what-code to mHandler on the main
 * looper, which shows or dismisses the progress dialog and moves on to the main screen.
 */
package com.dortarex.mixin.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseModelActivity;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.ui.message.MessageDetails;
import com.dortarex.mixin.app.ui.message.NewFriendActivity;
import com.dortarex.mixin.app.ui.message.NewFriendActivity_;
import com.dortarex.mixin.app.ui.service.PushUtil;
import com.dortarex.mixin.app.ui.user.ForgetPassword;
import com.dortarex.mixin.app.ui.user.Login;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DeviceInfoUtil;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.PreferenceHelper;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.ui.FriendCircleActivity;
import com.dortarex.mixin.friend.ui.FriendCircleNotify;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Layout comes from lock_screen. Since onKeyDown swallows the back key, the only ways out are
 * unlocking, switching account or opening the forgotten-password screen.
 */
@EActivity(R.layout.lock_screen)
public class LockScreen extends BaseModelActivity {
    private static final String TAG = "LockScreen";

    /**
     * Read as plain text, checked for length, then hashed; onResume clears it each time the screen
     * returns.
     */
    @ViewById(R.id.et_lock_screen_password)
    EditText passwordEt;
    @ViewById(R.id.bt_lock_screen_unlock_bt)
    Button unLockBt;
    @ViewById(R.id.bt_lock_screen_forget_pwd)
    Button forgetPwdBt;
    @ViewById(R.id.bt_lock_screen_switch_account)
	Button switchAccountBt;
	private int loginPasswdType;
    /**
     * MD5 hash of the base password for the logged-in user, reloaded in each onResume; it stays
     * empty until the first resume.
     */
    private String basePassword = "";
    /**
     * MD5 hash of the disguise password, reloaded with basePassword. A match gives a disguise
     * session in which a notified chat opens only if MessageService grants permission for it.
     */
    private String disguisePassword = "";
    /**
     * Password type in effect when the screen last resumed. Unlocking with the same kind of
     * password can then simply finish this screen instead of rebuilding the main screen.
     */
    private int passwordType;
    GuestDb guestDb;
    long userId;
    PersonalService personalService = null;
    private boolean openFlag;
    /**
     * Stays DEFAULT unless an intent carries "entryType"; FROM_NOTIFICATION makes a successful
     * local unlock open the notified chat or notice.
     */
    private int entryType = EnumType.EntryLockScreenType.DEFAULT.value;
    /**
     * Holds a friend id, a group id, or for NOTICE chats the int "notice" extra, which localCheck
     * compares with CHATTYPE values to pick a notice screen.
     */
    private long friendId = 0;
    /**
     * Friend mark name or group name from the intent, forwarded to the chat screen after unlock.
     */
    private String markName;
    /**
     * Progress dialog created when a server login starts; every result code in mHandler dismisses
     * it, and so does onDestroy.
     */
    private Dialog mDialog = null;

    /**
     * Selects which extras initBackData reads and which chat screen localCheck opens.
     */
    private int chatType = EnumType.CHATTYPE.DEFAULT.value;
    String guestPwd_super = "";
    String guestPwd_visit = "";

    File soFile_so = null;
    boolean bAppstart = false;

    /**
     * Runs once the views are injected, which happens before onResume. That order ensures
     * personalService exists when onResume loads the stored password hashes.
     */
    @AfterViews
    void initView() {
        guestDb = new GuestDb(this);
        personalService = PersonalService.getPersonalService(ac);
        initBackData(getIntent());
    }

    /**
     * One handler for the three buttons, dispatched on the view id.
     */
    @Click({R.id.bt_lock_screen_unlock_bt,R.id.bt_lock_screen_switch_account, R.id.bt_lock_screen_forget_pwd})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_lock_screen_unlock_bt:
                goToUnlock();
                break;
            case R.id.bt_lock_screen_switch_account:
			// The server logout runs on a pooled thread and nothing waits for it. Its result is
			// only inspected, and an AppException is printed rather than shown to the user.
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
					@Override
					public void run() {
						Result result = null;
						try {
							result = BusinessClient.getBusinessClient().logOut(AppContext.getApplication());
							String errorCode = result.getErrorCode();

							if (errorCode != null) {
								if (UIConfig.JSON_SUCCESS_CODE.equals(errorCode)) {

								}
							}
						} catch (AppException e) {
							e.printStackTrace();
						}

					}
				});
				// The local session is cleared, push stopped, every tracked activity finished and
				// Login started at once, without waiting for the server logout above.
				ac.logout();
				PushUtil.stopPushService(LockScreen.this);
				AppManager.getAppManager().finishAllActivity();
				startActivity(AnnotationUtil.get(Login.class));
                break;
            case R.id.bt_lock_screen_forget_pwd:
                startActivity(AnnotationUtil.get(ForgetPassword.class));
                break;
        }

    }

    /**
     * 验证密码输入格式
     */
    private void goToUnlock() {
        // Validates the entry before any comparison. An empty field shows a message, and a length
        // outside the UIConfig limits shows a toast with both limits filled in.
        String password = passwordEt.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.register_password_is_required));
        } else {
            int minLength = UIConfig.MIN_PWD_NO_LENGTH;
            int maxLength = UIConfig.MAX_PWD_NO_LENGTH;
            // Length comes from StringUtils.calculateLength rather than String.length, so the
            // limits are applied to that measure.
            long pswLength = StringUtils.calculateLength(password);
            if (pswLength < minLength || pswLength > maxLength) {
                showShortToast(getString(R.string
                        .register_password_length_error, minLength, maxLength));
            } else {
                // Only the MD5 hash goes on. The stored passwords are hashes too, and the same
                // hash is the "pwd" sent to the server if the local check fails.
                localCheck(Md5Util.MD5(password));
            }
        }
    }

    /**
     * Picks the session kind from the hashed input. A base match grants full access, and a
     * disguise match opens a notified chat only with permission. Anything else is sent to the
     * server if the network is up, or else reported as a wrong password.
     */
    private void localCheck(final String inputPassword) {
        // Starts by targeting the main screen; each notification branch below may swap the class
        // and add the chat's extras.
        Intent intent = new Intent(this, MainFragment_.class);
        if (inputPassword.equals(basePassword)) {

            ac.setLoginPasswordType(EnumType.PasswordType.BASE_PASSWORD.value);
            if (entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value) {
                if (chatType == EnumType.CHATTYPE.PERSON.value) {
                    intent.setClass(LockScreen.this, AnnotationUtil.get(MessageDetails.class));
                    intent.putExtra("markName", markName);
                    intent.putExtra("friendId", friendId);
                    intent.putExtra("entryType", EnumType.EntryLockScreenType.FROM_NOTIFICATION.value);
                } else if (chatType == EnumType.CHATTYPE.GROUP.value) {
                    intent.setClass(LockScreen.this, GroupMessageDetails.class);
                    intent.putExtra("groupName", markName);
                    intent.putExtra("groupId", friendId);
                } else if (chatType == EnumType.CHATTYPE.NOTICE.value) {
                    // For notices, friendId carries the "notice" extra rather than an id. For
                    // example, a value equal to CHATTYPE.GROUP opens FriendCircleNotify, one equal
                    // to PERSON opens the new-friend list, and any other value opens the friend
                    // circle.
                    if (friendId == EnumType.CHATTYPE.GROUP.value) {
                        intent.setClass(LockScreen.this, FriendCircleNotify.class);
                    } else if (friendId == EnumType.CHATTYPE.PERSON.value) {
                        intent.setClass(LockScreen.this, NewFriendActivity_.class);
                        intent.putExtra("contact", EnumType.CHATTYPE.PERSON.value);
                    } else {
                        intent.setClass(LockScreen.this, FriendCircleActivity.class);
                    }
                }
                // NEW_TASK with CLEAR_TOP brings up the target task and drops any activities above
                // an existing instance of the target.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.value);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
                finish();
            } else {
                // Unlocking with the kind of password the session already uses just closes the
                // lock screen, showing whatever was beneath it.
                if (passwordType == EnumType.PasswordType.BASE_PASSWORD.value && !bAppstart) {
                    imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
                    finish();
                } else {
                    // Otherwise the main screen is marked for refresh and every other activity is
                    // finished before it starts. The base hash is then sent to the server in the
                    // background to log in again.
                    ac.setNeedRefresh(true);
                    AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    ThreadPoolManager.setThreadToCachePool(new Runnable() {
                        @Override
                        public void run() {
                            goToLogin(ac.getEchoAccountNo(), inputPassword);
                        }
                    });
                }
            }
        } else if (inputPassword.equals(disguisePassword)) {
            // From here on the session is a disguise session; later screens read this type from
            // ac.
            ac.setLoginPasswordType(EnumType.PasswordType.DISGUISE_PASSWORD.value);
            if (entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value) {
                // Checks whether the logged-in user may see this friend or group while in disguise
                // mode.
                boolean has = MessageService.getMessageService(ac).hasPermissionsById(ac.getLoginUserId(), friendId);
                if (has) {
                    if (chatType == EnumType.CHATTYPE.PERSON.value) {
                        intent.setClass(LockScreen.this, AnnotationUtil.get(MessageDetails.class));
                        intent.putExtra("markName", markName);
                        intent.putExtra("friendId", friendId);
                    } else if (chatType == EnumType.CHATTYPE.GROUP.value) {
                        intent.setClass(LockScreen.this, GroupMessageDetails.class);
                        intent.putExtra("groupName", markName);
                        intent.putExtra("groupId", friendId);
                    } else if (chatType == EnumType.CHATTYPE.NOTICE.value) {
                        if (friendId == EnumType.CHATTYPE.GROUP.value) {
                            intent.setClass(LockScreen.this, FriendCircleNotify.class);
                        } else if (friendId == EnumType.CHATTYPE.PERSON.value) {
                            intent.setClass(LockScreen.this, MainFragment_.class);
                            intent.putExtra("contact", EnumType.CHATTYPE.PERSON.value);
                        } else {
                            intent.setClass(LockScreen.this, FriendCircleActivity.class);
                        }
                    } else if (chatType == EnumType.CHATTYPE.GROUP_IN_OUT.value) {
                        // Group join/leave notices have no detail screen here, so the main screen
                        // is the target.
                        intent.setClass(LockScreen.this, MainFragment_.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.value);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
                    finish();
                } else {
                    // Without permission the notified chat stays hidden: the main screen is
                    // refreshed and started, and the other activities except it are finished.
                    ac.setNeedRefresh(true);
                    AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            } else {
                // Same rule as for the base password: an unchanged password type only closes this
                // screen. A change rebuilds the main screen instead, without a server login.
                if (passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value && !bAppstart) {
                    imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
                    finish();
                } else {
                    ac.setNeedRefresh(true);
                    AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        } else {
            // Neither stored hash matched, so the server decides. Offline, the attempt fails at
            // once with the wrong-password toast.
            if (NetworkHelper.isNetConnected(ac)) {

                ThreadPoolManager.setThreadToCachePool(new Runnable() {
                    @Override
                    public void run() {
                        goToLogin(ac.getEchoAccountNo(), inputPassword);
                    }
                });
            } else {
                Toast.makeText(this, getString(R.string.lock_screen_password_error), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Performs the server login for the lock-screen type. Every outcome is reported through
     * mHandler: 1 before the request, then 99 on success, 102 for error codes 1103 or 1104, 100
     * for other errors and -1 with the exception.
     */
    @Background
    protected void goToLogin(String account, String password) {
        // Code 1 goes out first so the main thread shows the progress dialog. A fresh Message is
        // then taken for the result, since a sent Message must not be reused.
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        mHandler.sendMessage(msg);
        msg = mHandler.obtainMessage();
        UserBean bean = null;

        try {
            ac.setMServiceFirstStart(false);
            String phoneId = ac.getDeviceNo();
            // The account's public key is fetched before the request and sent as "pubkey".
            String publicKey = PersonalService.getPersonalService(ac).getPublicKey(account);
            String userNameKey = "userID";

            // Request fields sent to PersonClient.login. "token" carries the device number from ac
            // and "appVersion" the installed package's version name.
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put(userNameKey, account);
            paramMap.put("pwd", password);
            paramMap.put("type", EnumType.LoginType.LOCK_SCREEN.value);
            paramMap.put("pubkey", publicKey);
            paramMap.put("deviceType", 3);
            paramMap.put("deviceSystemCode", DeviceInfoUtil.getDeviceSystemCode());
            paramMap.put("deviceModel", DeviceInfoUtil.getDeviceMode());
            paramMap.put("token", phoneId);
            paramMap.put("appVersion", ac.getPackageInfo().versionName);
            bean = PersonClient.getPersonClient().login(ac, paramMap);

            String errorCode = bean.getErrorCode();

            if (errorCode != null) {
                if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    PersonalService personalService = PersonalService.getPersonalService(ac);
                    int passwordType = bean.getPasswordType();
                    // For a base-password login the hash is stored on the bean. The message random
                    // key is updated when no old password is stored or the stored one differs, so
                    // it follows the current password.
                    if (passwordType == EnumType.PasswordType.BASE_PASSWORD.value) {
                        bean.setBasePassword(password);

                        String oldPassword = personalService.getLoginBasePassword(bean.getUserId());
                        if (TextUtils.isEmpty(oldPassword) || !password.equals(oldPassword)) {
                            MessageService.getMessageService(ac).updateMessageRandomKey(bean.getUserId(),
                                    password);
                        }
                    } else if (passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
                        bean.setGuisePassword(password);
                    }
                    // Saves the user record, then updates the VIP, deadline and invite fields from
                    // the same response.
                    personalService.saveUserInfo(bean);
                    personalService.updateUserData(bean.getUserId(), bean.getIsVip(), bean.getDeadline(), bean.getIsInvit());

                    // Pending group and new-friend notice counts from the response are kept in ac
                    // for badges.
                    ac.setNotify("group_notify_count", bean.getGroupCount());
                    ac.setNotify("friend_notify_count", bean.getNewFriendCount());
                    ac.setLoginUserId(bean.getUserId());
                    ac.setEchoAccountNo(bean.getNickName());
                    ac.setLoginPasswordType(passwordType);
                    ac.setLoginUserStatus(EnumType.IsExit.LOGIN.value);
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    // Success: the account name, password type and login status are set in ac
                    // before code 99 reaches the handler.
                    msg.what = 99;
                }  else if (errorCode.equals("1103")||errorCode.equals("1104")) {
                    msg.what = 102;
                    msg.obj = bean.getErrorMsg();
                } else {
                    msg.what = 100;
                    msg.obj = bean.getErrorMsg();
                }
                mHandler.sendMessage(msg);
            }

        } catch (AppException e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            mHandler.sendMessage(msg);
        }
    }

    @UiThread
    void handleLogin(Message message, String inputPassword) {
        if (message.what == 1) {

            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
            mDialog.show();
        } else if (message.what == 99) {

            ac.setMServiceFirstStart(true);
            if (mDialog != null) {
                mDialog.dismiss();
            }
            UserBean user = (UserBean) message.obj;
            PersonalService.getPersonalService(ac).saveContactUserInfo(user);

            int type = user.getPasswordType();
            ac.setLoginPasswordType(type);
            Intent intent = new Intent(this, MainFragment_.class);
            if (entryType == EnumType.EntryLockScreenType.FROM_NOTIFICATION.value) {
                if (type == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
                    boolean has = MessageService.getMessageService(ac).hasPermissionsById(ac.getLoginUserId(),
                            friendId);
                    if (has) {
                        intent.setClass(LockScreen.this, AnnotationUtil.get(MessageDetails.class));
                        intent.putExtra("markName", markName);
                        intent.putExtra("friendId", friendId);
                        intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.value);
                        startActivity(intent);
                    } else {
                        intent.setClass(LockScreen.this, MainFragment_.class);
                        ac.setNeedRefresh(true);
                        AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
                        startActivity(intent);
                    }
                } else {
                    intent.setClass(LockScreen.this, AnnotationUtil.get(MessageDetails.class));
                    intent.putExtra("markName", markName);
                    intent.putExtra("friendId", friendId);
                    intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.value);
                    startActivity(intent);
                }
            } else if (entryType == EnumType.EntryLockScreenType.FROM_INVITE.value) {
                intent.setClass(LockScreen.this, AnnotationUtil.get(NewFriendActivity.class));
                intent.putExtra("entryType", EnumType.EntryNewFriendType.FROM_INVITE.value);
                startActivity(intent);
            } else if (type != passwordType){
                ac.setNeedRefresh(true);
                intent.setClass(LockScreen.this, MainFragment_.class);
                AppManager.getAppManager().finishAllActivityWithOutThis(MainFragment_.class);
                startActivity(intent);
            }
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
            finish();
        } else if (message.what == 100) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showShortToast((String) message.obj);
        } else if (message.what == -1) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }

    /**
     * Bound to the main looper, so goToLogin can post from a pool thread while dialogs, toasts and
     * activity changes still run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An AppException shows its own toast. Any other object fails the cast, is logged,
                // and the generic I/O error toast is shown instead.
                case -1:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    try {
                        ((AppException) msg.obj).makeToast(LockScreen.this);
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.toString());
                        showShortToast(R.string.app_error_io_exception);
                    }
                    break;
                case 1:

                    mDialog = UIHelper.createProgressBarDialog(LockScreen.this, getString(R.string.dialog_loading));
                    mDialog.show();

                    break;
                // After a server login this closes the lock switch that goToLogin set to OPEN. It
                // also starts faces-data processing, gives the decrypt manager the session
                // password and loads the contact list before opening the main screen and
                // finishing.
                case 99:

                    FacesDataPageUtil.getInstace().startDealFacesData();
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);

                    FileDecryptManager instance = FileDecryptManager.getInstance(ac);
                    instance.setPasswd();

                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    UIHelper.getContactList(ac, ac.getLoginUserId());
                    startActivity(AnnotationUtil.get(MainFragment.class));
                    finish();
                    break;
                case 100:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast((String) msg.obj);
                    break;
                // Codes 1103 and 1104 get their own message code, but the user sees the same
                // result as code 100: the server's error text in a toast.
                case 102:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast((String) msg.obj);
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Returning true consumes the back key, so the lock screen can't be dismissed without
     * unlocking.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs on each return to the screen. It reloads the session's password type and both stored
     * hashes, so comparisons always use current values, and it clears any earlier entry.
     */
    @Override
    protected void onResume() {
        super.onResume();

        passwordType = ac.getLoginPasswordType();
        basePassword = personalService.getLoginBasePassword(ac.getLoginUserId());
        disguisePassword = personalService.getLoginDisguisePassword(ac.getLoginUserId());
        passwordEt.setText("");
        checkGuestLock();
    }

    /**
     * The activity can be reused with a new intent, so the notification extras are re-read. The
     * fields keep their old values for any extras the new intent lacks.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        initBackData(intent);
        super.onNewIntent(intent);
    }

    /**
     * chatType is read before the branch because it decides which keys hold the name and id.
     * Person chats use markName/friendId, groups use groupName/groupId and notices use notice.
     */
    private void initBackData(Intent intent) {
        if (intent.hasExtra("entryType")) {
            entryType = intent.getExtras().getInt("entryType");
        }
        if (intent.hasExtra("chatType")) {
            chatType = intent.getExtras().getInt("chatType");
        }
        if (chatType == EnumType.CHATTYPE.PERSON.value) {
            if (intent.hasExtra("markName"))
                markName = intent.getExtras().getString("markName");
            if (intent.hasExtra("friendId")) {
                friendId = intent.getExtras().getLong("friendId");
            }
        } else if (chatType == EnumType.CHATTYPE.GROUP.value) {
            if (intent.hasExtra("groupName"))
                markName = intent.getExtras().getString("groupName");
            if (intent.hasExtra("groupId")) {
                friendId = intent.getExtras().getLong("groupId");
            }
        } else if (chatType == EnumType.CHATTYPE.NOTICE.value) {
            if (intent.hasExtra("notice")) {
                // The notice extra is read as an int and widened into the long friendId.
                friendId = intent.getExtras().getInt("notice");
            }
        }
    }

    /**
     * Touches that no view consumed hide the soft keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
        return super.onTouchEvent(event);
    }

    /**
     * 访客锁屏切换时
     */
    public void checkGuestLock() {
        // Acts only when the app-start flag is 1, and resets it to 0 at once. The check flag is
        // then reset the same way, so the keyboard is hidden once per pair of flags set.
        if (PreferenceHelper.getAppstartFlag(this) == 1) {
            PreferenceHelper.setAppstartFlag(this, 0);
            if (PreferenceHelper.getCheckFlag(this) == 1) {
                PreferenceHelper.setCheckFlag(this, 0);
                imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
            }
        }
    }

    /**
     * The dialog is dismissed so it doesn't stay attached to a destroyed activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mDialog != null){
            mDialog.dismiss();
        }
    }
}
