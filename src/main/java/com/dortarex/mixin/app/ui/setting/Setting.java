/*
 * Runs the settings screen: it shows the logged-in user's avatar and names, the lock-screen delay,
 * cloud-space usage and membership status, and sends each row tap in onClick to another screen or
 * action. onCreate binds views in findViews, paints cached figures with getLocalData, and asks
 * FriendGroupUtils for fresh settings, whose completion posts UPDATE_MEMBER_SPACE so the handler
 * repaints. onResume shows or hides rows by the login password type, loads the user on a pool
 * thread that posts message 99 back to the main-thread handler, and resyncs the
 * battery-optimization toggle. The fields userId, lockType, email and emailBindStatus are filled
 * by these paths and read later by the click handlers.
 */
package com.dortarex.mixin.app.ui.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.db.MessageDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.SettingMember;
import com.dortarex.mixin.app.ui.ShowWebView;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.ShowBigPicture_;
import com.dortarex.mixin.app.ui.service.PushUtil;
import com.dortarex.mixin.app.ui.user.Login;
import com.dortarex.mixin.app.ui.user.MyInfo;
import com.dortarex.mixin.app.ui.user.SetDisguisePassword;
import com.dortarex.mixin.app.ui.user.UpdatePassword;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.UpdateManager;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.utils.FriendGroupUtils;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.friend.widge.RoundProgressBar;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;
import com.dortarex.mixin.integral.ui.IntegralActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Setting extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for LockScreenSetting_; onActivityResult reads the new lock type only under
     * this code.
     */
    private final int LOCK_SCREEN = 1;
    /**
     * Request code used when MyInfo is opened; onActivityResult has no branch for it, so it takes
     * the default case.
     */
    private final int MY_INFO = 2;
    /**
     * Starts as NOW, then is replaced by ac.getLockType() on each message 99 or by the picker's
     * result, and is sent as the current value when the lock-screen picker opens.
     */
    private int lockType = EnumType.LockType.NOW.value;

    private Button backBt;
    private TextView titleTv;
    private ViewGroup lockScreenFl;
    private FrameLayout loginOutFl;
    private FrameLayout disguisePasswordFl;
    private ViewGroup adviseFeedBack;
    private LinearLayout updatePasswordFl;
    private LinearLayout moreAppFl;
    private FrameLayout checkUpdateFl;
    private FrameLayout clearAllMessageFl;
    private FrameLayout aboutUsFl;
    private TextView lockValueTv;
    private ImageView avatarIv;
    private TextView chenHuTv;
    private TextView accountTv;
    private LinearLayout myInfoLl;
    private TextView passwordLineTv;// 游客模式分隔线
    private LinearLayout guestPasswordFl;// 游客模式Id
    /**
     * Stays 0 until findViews() reads the logged-in user.
     */
    private long userId = 0;
    private UserDataDB userDataDB = null;
    private TextView integralFlText;
    private ViewGroup integralFl;
    private MessageDb ChatListDB = null;
    private TextView afterClearTv;
    private FrameLayout fl_help;
    /**
     * Filled by getLocalData from the cached integral info and sent as extras when MyInfo is
     * opened.
     */
    private String email = "";
    private int emailBindStatus = EnumType.EMAILBINDRSTATUS.UNBIND.value;
    // 3G开关按键
    private ToggleButton stateswitch;

    RoundProgressBar RoundProgressBar;
    private static final int UPDATE_CLOUD_SPACE = 1537;
    /**
     * Posted by getSettingMember's completion callback; the handler answers it by re-reading local
     * data.
     */
    private static final int UPDATE_MEMBER_SPACE = 1553;
    private static int detailCount = 0;
    TextView cloud_interspace_szis_ratio;
    private ViewGroup settingMyMember;
    private LinearLayout settingMyMemberTimeLayout;
    private TextView isVip;
    private TextView settingMyMemberTime;
    private FrameLayout CloudSizeLayout;
    private TextView dividerCloudSize;
    private TextView afterDisguiseTv;
    // 忽略电池优化
    private FrameLayout flIgnoreBatteryOpt;
    private TextView dividerIgnoreBatteryOpt;
    private ToggleButton btnIgnoreBatteryOpt;
    /**
     * Holds the last answer from PowerManager; it is written only on API 23 and above.
     */
    private boolean isIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Registering with AppManager lets logout close this screen through finishAllActivity.
        AppManager.getAppManager().addActivity(this);
        initView();
        // initView must run first: userId is only read from ac inside findViews(), so before it this
        // call would get the initial 0.
        BusinessService.getBusinessService(ac).submitErrorLog(userId);
    }

    public void initView() {
        // Must run first: every later step in initView uses the views and databases that findViews
        // assigns.
        findViews();
        // 若android版本在6.0以上则显示忽略电池优化图标
        if (Build.VERSION.SDK_INT >= 23) {
            flIgnoreBatteryOpt.setVisibility(View.VISIBLE);
            dividerIgnoreBatteryOpt.setVisibility(View.VISIBLE);
            btnIgnoreBatteryOpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle does not change the exemption itself; it only opens the system
                    // list, and onResume re-reads the real state when the user comes back.
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(i);
                }
            });
        }
        // 更新忽略电池优化开关状态
        updateBtnIgnoreBatteryOpt();
        titleTv.setText(R.string.setting);

        // Any stored value other than exactly "ON" leaves the switch off.
        if (ac.get3GFlag_pref().equals("ON")) {
            stateswitch.setChecked(true);
        } else {
            stateswitch.setChecked(false);
        }
        stateswitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Switching on asks first; the preference becomes "ON" only when the
                        // dialog's handler gets what == 1. Any other reply unchecks the switch,
                        // which calls this listener again with isChecked false and stores "OFF".
                        if (isChecked) {
                            UIHelper.showDialog(
                                    Setting.this,
                                    getString(R.string.dialog_title),
                                    getString(R.string.use_network_3G_content_off),
                                    2, new Handler() {
                                        @Override
                                        public void dispatchMessage(Message msg) {
                                            // Overriding dispatchMessage catches every message
                                            // before handleMessage, so the reply is read directly
                                            // from msg.what.
                                            if (msg.what == 1) {
                                                ac.set3GFlag_pref("ON");
                                            } else {
                                                stateswitch.setChecked(false);
                                            }
                                        }
                                    });
                        } else {
                            ac.set3GFlag_pref("OFF");
                        }
                    }
                });
        // Cached figures are shown at once; getSettingMember then fetches fresh ones and repaints
        // through the handler.
        getLocalData();
        getSettingMember();
    }

    private void findViews() {
        // Each clickable row uses this activity as its listener, so onClick tells them apart by
        // view id.
        backBt = (Button) findViewById(R.id.btn_back_btn);
        backBt.setOnClickListener(this);

        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        lockScreenFl = (ViewGroup) findViewById(R.id.fl_setting_lock_screen);
        lockScreenFl.setOnClickListener(this);

        aboutUsFl = (FrameLayout) findViewById(R.id.fl_setting_about_us);
        aboutUsFl.setOnClickListener(this);

        checkUpdateFl = (FrameLayout) findViewById(R.id.fl_setting_check_update);
        checkUpdateFl.setOnClickListener(this);

        fl_help = (FrameLayout) findViewById(R.id.fl_help);
        fl_help.setOnClickListener(this);

        clearAllMessageFl = (FrameLayout) findViewById(R.id.fl_setting_clear_all_message);
        clearAllMessageFl.setOnClickListener(this);
        afterClearTv = (TextView) findViewById(R.id.divider_3g_enable);

        updatePasswordFl = (LinearLayout) findViewById(R.id.fl_setting_update_password);
        updatePasswordFl.setOnClickListener(this);

        disguisePasswordFl = (FrameLayout) findViewById(R.id.fl_setting_add_disguise_password);
        disguisePasswordFl.setOnClickListener(this);

        afterDisguiseTv = (TextView) findViewById(R.id.seperatorLineAfterDisguisess);

        moreAppFl = (LinearLayout) findViewById(R.id.fl_setting_more_app);
        moreAppFl.setOnClickListener(this);

        loginOutFl = (FrameLayout) findViewById(R.id.fl_setting_login_out);
        loginOutFl.setOnClickListener(this);

        lockValueTv = (TextView) findViewById(R.id.tv_setting_lock_value);

        avatarIv = (ImageView) findViewById(R.id.iv_setting_user_head);
        avatarIv.setOnClickListener(this);

        accountTv = (TextView) findViewById(R.id.tv_setting_user_account);
        chenHuTv = (TextView) findViewById(R.id.tv_setting_user_chenhu);

        myInfoLl = (LinearLayout) findViewById(R.id.ll_setting_my_info);
        myInfoLl.setOnClickListener(this);

        // 隐藏密码分隔线
        passwordLineTv = (TextView) findViewById(R.id.tv_password_line);
        // 游客模式
        guestPasswordFl = (LinearLayout) findViewById(R.id.fl_setting_guest_password);
        guestPasswordFl.setOnClickListener(this);
        integralFl = (ViewGroup) findViewById(R.id.fl_cloud_integral_total);
        integralFl.setOnClickListener(this);
        integralFlText = (TextView) findViewById(R.id.fl_clound_integral_total_text);

        stateswitch = (ToggleButton) findViewById(R.id.fl_3g_be_followed_btn);

        // Both databases are created here, so getLocalData and showClearCacheDialog must not run
        // before findViews.
        userDataDB = new UserDataDB(ac);
        // userId is read once here; other places call ac.getLoginUserId() again each time they
        // need it.
        userId = ac.getLoginUserId();

        RoundProgressBar = (RoundProgressBar) findViewById(R.id.CloudroundProgressBar);
        cloud_interspace_szis_ratio = (TextView) findViewById(R.id.cloud_interspace_szis_ratio);

        settingMyMember = (ViewGroup) findViewById(R.id.setting_my_member);
        adviseFeedBack = (FrameLayout) findViewById(R.id.fl_setting_admin_submit);
        settingMyMemberTimeLayout = (LinearLayout) findViewById(R.id.setting_my_member_time_layout);
        settingMyMember.setOnClickListener(this);
        adviseFeedBack.setOnClickListener(this);
        isVip = (TextView) findViewById(R.id.setting_my_member_text);
        settingMyMemberTime = (TextView) findViewById(R.id.setting_my_member_time);
        CloudSizeLayout = (FrameLayout) findViewById(R.id.cloud_interspace_size_ratio_layout);
        // The cloud-size row and its divider start visible; onResume hides them under the disguise
        // password.
        CloudSizeLayout.setVisibility(View.VISIBLE);
        dividerCloudSize = (TextView) findViewById(R.id.divider_cloud_size);
        dividerCloudSize.setVisibility(View.VISIBLE);
        flIgnoreBatteryOpt = (FrameLayout) findViewById(R.id.fl_ignore_battery_opt);
        dividerIgnoreBatteryOpt = (TextView) findViewById(R.id.divider_ignore_battery_opt);
        btnIgnoreBatteryOpt = (ToggleButton) findViewById(R.id.btn_ignore_battery_opt);
        ChatListDB = new MessageDb(ac);

    }

    /**
     * Called from a pool thread in onResume. The user bean reaches the views only through handler
     * message 99, so views are touched on the main thread. getImageFiles then may download the
     * avatar. Any exception is printed and dropped, and the views keep their previous content.
     */
    protected void getUserInfo() {
        try {
            UserBean user = PersonalService.getPersonalService(ac)
                    .getLoginUserInfo(ac.getLoginUserId());
            handler.obtainMessage(99, user).sendToTarget();
            getImageFiles(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据网络地址去下载图片，并本地化，同时更新本地数据库<br/>
     *
     * @param user 用户对象
     */
    public void getImageFiles(final UserBean user) {
        // The avatar is saved under the friend-chat avatar directory. GetImageFileResource calls
        // Start to fetch one image from the remote avatar address. When the file is saved,
        // updateSql stores the new local path in the database and on the bean, then posts message
        // 99 again. On that second pass showUserInfo finds a non-empty path and loads the file, so
        // the download does not repeat.
        String dir = AppConfig.FRIEND_CHART_AVATAR_DIR;
        final GetImageFileResource getImage = new GetImageFileResource(dir);
        GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {
            @Override
            public void Start() {
                getImage.getSingle(user.getAvatar(), user.getHeadLocalPath(),
                        user.getUserId());
            }

            @Override
            public void complete() {
            }

            @Override
            public void updateSql(final long id, final String filePath) {
                PersonalService.getPersonalService(ac).updateHeadLocalPath(id,
                        filePath);
                user.setHeadLocalPath(filePath);
                handler.obtainMessage(99, user)
                        .sendToTarget();
            }

            @Override
            public void getErrorInfo(final String str) {
            }
        };
        getImage.setHeadInterFace(head);
        getImage.getStartImageFiles();
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper, and posts from pool threads or callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99://显示个人信息
                {
                    UserBean user = (UserBean) msg.obj;
                    showUserInfo(user);
                    // The lock type is re-read on every user refresh, so the label follows the
                    // value stored in ac.
                    lockType = ac.getLockType();
                    showLockValueByType(lockType);
                }
                break;
                case UPDATE_MEMBER_SPACE://获取会员剩余空间和设置会员成功
                    // Re-reads the local integral database after FriendGroupUtils reports
                    // completion, repainting the cloud, member and credit views.
                    getLocalData();
                    UserBean userbean = PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
                    if (userbean.getSourceType() == 0) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Performs the same steps as the 99 case of handler for a message it is handed.
     */
    protected void HandleUserInfo(Message msg) {
        switch (msg.what) {
            case 99://显示个人信息
            {
                UserBean user = (UserBean) msg.obj;
                showUserInfo(user);
                lockType = ac.getLockType();
                showLockValueByType(lockType);
            }
            break;
            default:
                break;
        }
    }

    /**
     * There are three avatar cases. With a stored local path, Glide loads the file. With no path
     * while online, getImageFiles starts a download, and the image changes only when updateSql
     * posts 99 again. With no path while offline, Glide is given the empty path, with the default
     * avatar as both placeholder and error image.
     */
    private void showUserInfo(UserBean user) {
        String imagePath = user.getHeadLocalPath();

        if (imagePath != null && !"".equals(imagePath)) {
            Glide.with(ac).load(imagePath).placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).transform(new GlideRoundTransform(this)).into(avatarIv);
        } else if (NetworkHelper.isNetConnected(ac)) {
            getImageFiles(user);
        } else {
            Glide.with(ac).load(imagePath).placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).transform(new GlideRoundTransform(this)).into(avatarIv);
        }

        // Each name label is hidden when its value is empty. The account label shows the nickname
        // inside a formatted string resource.
        String niCheng = user.getNiCheng();
        if (TextUtils.isEmpty(niCheng)) {
            chenHuTv.setVisibility(View.GONE);
        } else {
            chenHuTv.setVisibility(View.VISIBLE);
            chenHuTv.setText(niCheng);
        }

        String accountNo = user.getNickName();
        if (TextUtils.isEmpty(accountNo)) {
            accountTv.setVisibility(View.GONE);
        } else {
            accountTv.setVisibility(View.VISIBLE);
            accountTv.setText(getString(R.string.contact_details_nick_name_promtp, accountNo));
        }
    }

    /**
     * A type that matches none of the five values leaves the label's previous text.
     */
    private void showLockValueByType(int type) {
        if (type == EnumType.LockType.NOW.value) {
            lockValueTv.setText(R.string.lock_screen_now);
        } else if (type == EnumType.LockType.ONE_MINUTE.value) {
            lockValueTv.setText(R.string.lock_screen_one_minute);
        } else if (type == EnumType.LockType.FIVE_MINUTE.value) {
            lockValueTv.setText(R.string.lock_screen_five_minute);
        } else if (type == EnumType.LockType.HALF_HOUR.value) {
            lockValueTv.setText(R.string.lock_screen_half_hour);
        } else if (type == EnumType.LockType.NEVER.value) {
            lockValueTv.setText(R.string.lock_screen_never);
        }
    }

    // 跳转积分
    private void integral() {
        // 跳转积分界面
        Intent intent = new Intent(this, IntegralActivity.class);
        startActivity(intent);
    }

    /**
     * The guest-mode row opens GuestLockScreen_ with first set to true. It is not started for a
     * result, so nothing comes back to onActivityResult.
     */
    private void lockScreen() {
        // 游客模式
        Intent intent = new Intent(this, GuestLockScreen_.class);
        intent.putExtra("first", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one that returns no intent, keeps the current lock type.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case LOCK_SCREEN:
                if (data.hasExtra("lockType")) {
                    Bundle bundle = data.getExtras();
                    lockType = bundle.getInt("lockType");
                    // Saving to ac first means later 99 messages, which read ac.getLockType(),
                    // show the same value.
                    ac.setLockType(lockType);
                    showLockValueByType(lockType);
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private void showClearCacheDialog() {
        // Counts this user's unread messages for the current password type. Zero picks the plain
        // prompt; for example, 5 unread picks the sized prompt formatted with 5.
        int ChatListSize = ChatListDB.getMessageAllNotReadCount(userId,
                ac.getLoginPasswordType());
        String clear_hint = "";
        if (ChatListSize == 0) {
            clear_hint = getString(R.string.setting_clear_all_chart_dialog_message);
        } else {
            clear_hint = getString(
                    R.string.setting_clear_all_chart_dialog_message_size,
                    ChatListSize);
        }

        UIHelper.showDialog(this, getString(R.string.dialog_title), clear_hint,
                2, new Handler() {
                    @Override
                    public void dispatchMessage(android.os.Message msg) {
                        // On confirm, group messages are deleted through MessageService, then
                        // gotoDeleteMessage runs with an empty map and the ALL delete type. The
                        // success toast is shown after both calls return.
                        if (msg.what == 1) {
                            Map<String, String> map = new HashMap<String, String>();
                            MessageService.getMessageService(ac)
                                    .deleteAllGroupMessage(ac.getLoginUserId());
                            UIHelper.gotoDeleteMessage(ac, map,
                                    EnumType.DeleteType.ALL.value);
                            showShortToast(R.string.setting_clear_all_chart_success);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        // Resyncs the toggle after the user may have changed the exemption in system settings.
        updateBtnIgnoreBatteryOpt();
        // The base password shows the password, clear-messages and cloud rows; the disguise
        // password hides them. Any other password type leaves every row as it was.
        if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
            disguisePasswordFl.setVisibility(View.VISIBLE);// 添加备用密码
            passwordLineTv.setVisibility(View.VISIBLE);
            afterClearTv.setVisibility(View.VISIBLE);
            afterDisguiseTv.setVisibility(View.VISIBLE);
            updatePasswordFl.setVisibility(View.VISIBLE);
            CloudSizeLayout.setVisibility(View.VISIBLE);
            // 显示云空间比例
            dividerCloudSize.setVisibility(View.VISIBLE);
            clearAllMessageFl.setVisibility(View.VISIBLE);
        } else if (ac.getLoginPasswordType() == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
            disguisePasswordFl.setVisibility(View.GONE);
            passwordLineTv.setVisibility(View.GONE);
            afterClearTv.setVisibility(View.VISIBLE);
            afterDisguiseTv.setVisibility(View.GONE);
            updatePasswordFl.setVisibility(View.GONE);
            clearAllMessageFl.setVisibility(View.GONE);
            // 游客模式
            guestPasswordFl.setVisibility(View.GONE);
            // 不显示云空间比例,隐身密码隐藏
            CloudSizeLayout.setVisibility(View.GONE);
            dividerCloudSize.setVisibility(View.GONE);
        }

        // getUserInfo runs on a pooled thread, and its results reach the views only through
        // handler.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                getUserInfo();
            }
        });
        // Repaints the cached cloud, credit and member figures each time the screen comes back to
        // the front.
        getLocalData();
        super.onResume();
    }

    public void getLocalData() {
        // Expects an IntegralInfo object for userId; its fields feed the cloud ratio, member
        // label, deadline, credit, and the email values later sent to MyInfo.
        IntegralInfo CloudLocalData = userDataDB.getInviteInfo(userId);
        CloudInterspaceSzis(CloudLocalData.getCloundSpaceNow(),
                CloudLocalData.getCloundSpaceMax());
        Boolean settingMember = CloudLocalData.getVip();
        long credit = CloudLocalData.getIntegralTotal();
        long deadline = CloudLocalData.getDeadline();
        if (settingMember) {
            isVip.setText(R.string.settingMyMember_high);
            settingMyMemberTimeLayout.setVisibility(View.VISIBLE);
            // The deadline is treated as seconds and multiplied by 1000 to get milliseconds before
            // it is formatted as yyyy-MM-dd.
            settingMyMemberTime.setText(UnitConversion.dateCurrentToDate(
                    deadline * 1000, "yyyy-MM-dd"));
        } else {
            isVip.setText(R.string.settingMyMember_common);
            settingMyMemberTimeLayout.setVisibility(View.GONE);
        }

        // A credit of zero or less leaves the credit label's existing text.
        if (credit > 0) {
            integralFlText.setText(getString(R.string.setting_integral_sum,
                    credit));
        }

        email = CloudLocalData.getEmail();
        emailBindStatus = CloudLocalData.getEmailBindStatus();
    }

    /**
     * Shows used/total cloud space as a percentage floored to two decimals. For example, 1 of 3
     * bytes gives 33.333…, which BigDecimal with ROUND_FLOOR cuts to 33.33, and 256 of 1024 gives
     * 25.0. Because both inputs are checked to be non-negative, flooring here is plain truncation.
     * A total of zero or less, or a negative used value, shows the "reading" text and leaves the
     * progress bar as it was.
     */
    public void CloudInterspaceSzis(long CloudNow, long CloudMax) {
        if (CloudMax > 0 && CloudNow >= 0) {
            double float_free = Double.parseDouble(CloudNow + "");
            double float_total = Double.parseDouble(CloudMax + "");
            // 进度为已用/总的*100
            double float_mun_percentage = (float_free / float_total) * 100;
            double float_mun = new BigDecimal(float_mun_percentage)
                    .setScale(2, BigDecimal.ROUND_FLOOR).doubleValue();
            if (float_mun == 0) {
                RoundProgressBar.setProgress(0);
            } else {
                RoundProgressBar.setProgress(float_mun);
            }
            // When nothing is used and the formatter returns "0.00B", the label shows "0B"
            // instead.
            String free_st = UnitConversion.getConverValue(CloudNow);
            if (free_st.equals("0.00B")) {
                free_st = "0B";
            }
            String total_st = UnitConversion.getConverValue(CloudMax);
            cloud_interspace_szis_ratio.setText("(" + free_st + "/" + total_st
                    + ")");
        } else {
            cloud_interspace_szis_ratio.setText("("
                    + getString(R.string.setting_cloud_space_reading) + ")");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.iv_setting_user_head://点击头像显示大图
                // Reads the user again on tap. It prefers the stored local avatar path and falls
                // back to the remote avatar address, and it passes the default drawable so the
                // viewer has an image if loading fails.
                UserBean user = PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
                String result;
                if (!TextUtils.isEmpty(user.getHeadLocalPath())) {
                    result = user.getHeadLocalPath();
                } else {
                    result = user.getAvatar();
                }
                Intent PhotoIntent = new Intent(Setting.this,
                        ShowBigPicture_.class);
                PhotoIntent.putExtra("HeadLocapath", result);
                PhotoIntent.putExtra("DefaultImgRes",
                        R.drawable.app_avatar_default);
                startActivity(PhotoIntent);
                break;
            case R.id.ll_setting_my_info://跳转个人信息
                Intent myInfo = new Intent(Setting.this, MyInfo.class);
                // Sends the email values captured by the last getLocalData, not freshly read ones.
                myInfo.putExtra("email", email);
                myInfo.putExtra("emailBindStatus", emailBindStatus);
                startActivityForResult(myInfo, MY_INFO);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.setting_my_member://跳转我的会员
                Intent intentMember = new Intent(this, SettingMember.class);
                startActivity(intentMember);
                break;
            case R.id.fl_setting_lock_screen://跳转锁屏设置
                Intent intent = new Intent(this, LockScreenSetting_.class);
                // The current lockType is sent so the picker knows it. The choice comes back as
                // the "lockType" extra under request code LOCK_SCREEN.
                intent.putExtra("lockType", lockType);
                startActivityForResult(intent, LOCK_SCREEN);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.fl_setting_update_password:
                startActivity(AnnotationUtil.get(UpdatePassword.class));
                break;
            case R.id.fl_setting_add_disguise_password:
                startActivity(AnnotationUtil.get(SetDisguisePassword.class));
                break;
            case R.id.fl_setting_guest_password:
                lockScreen();// 游客模式跳转
                break;
            case R.id.fl_setting_clear_all_message:
                showClearCacheDialog();
                break;
            case R.id.fl_cloud_integral_total:
                integral();
                break;
            case R.id.fl_setting_check_update://检查更新
                UpdateManager.getUpdateManager().checkAppUpdate(true);
                break;
            case R.id.fl_setting_admin_submit://跳转意见反馈
                Intent adviseFeedback = new Intent(this, AdviseFeedBack.class);
                startActivity(adviseFeedback);
                break;
            case R.id.fl_setting_more_app://跳转webview访问公司网站
                // Opens ShowWebView with a title and a fixed address; the help row below supplies
                // only an address, taken from Urls.
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.menu_more_app));
                bundle.putString("webUrl", "http://www.appvendor.example/wap/index.php");
                startActivity(AnnotationUtil.get(ShowWebView.class), bundle);
                break;
            case R.id.fl_help:
                Bundle params = new Bundle();
                params.putString("webUrl", Urls.getInstance().getHELP());
                startActivity(AnnotationUtil.get(ShowWebView.class), params);
                break;
            case R.id.fl_setting_about_us://跳转关于我们
                startActivity(AboutUs_.class);
                break;
            case R.id.fl_setting_login_out://退出登录
                logout();
                break;
            default:
                break;
        }
    }

    private void getSettingMember() {
        // Fetches settings for userId. getError does nothing, so cached figures stay. complete
        // posts UPDATE_MEMBER_SPACE, which lets the callback come from any thread while the
        // repaint still runs on the main thread.
        FriendGroupUtils.getInstance().getSettingInfo(userId,
                new FriendGroupUtils.IGetValue() {
                    @Override
                    public void getError(String str) {
                    }

                    @Override
                    public void complete() {
                        handler.sendEmptyMessage(UPDATE_MEMBER_SPACE);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The server logout runs on a pooled thread, and its result and any AppException do not affect
     * the local steps. Those steps run at once: ac.logout, stopping the push service, finishing
     * every activity registered with AppManager (including this one), and opening Login.
     */
    protected void logout() {

        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = BusinessClient.getBusinessClient().logOut(
                            AppContext.getApplication());
                    String key = result.getErrorCode();
                    if (key != null && UIConfig.JSON_SUCCESS_CODE.equals(key)) {

                    }
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
        });

        ac.logout();
        PushUtil.stopPushService(this);
        AppManager.getAppManager().finishAllActivity();
        startActivity(AnnotationUtil.get(Login.class));
    }

    public void updateBtnIgnoreBatteryOpt() {// 获取应用忽略电池优化状态
        // Uses the same API 23 guard as initView, because isIgnoringBatteryOptimizations does not
        // exist on older versions.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            isIgnore = pm.isIgnoringBatteryOptimizations(getPackageName());
            btnIgnoreBatteryOpt.setChecked(isIgnore);
        }
    }
}
