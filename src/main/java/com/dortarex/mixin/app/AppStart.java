/*
 * Shows a splash screen that fades in over three seconds, then routes to the first-run guide or to
 * home. While the fade runs, onCreate uploads stored crash logs, assigns a device number if none
 * exists, and, for a logged-in user with no stored private key, creates an RSA key pair and
 * uploads one of its keys. When the animation ends, the version saved in the first_pref
 * preferences is compared with the current app version and a message is posted to mHandler, which
 * calls goGuide or goHome on the main thread. goHome picks the login, lock screen or pattern
 * unlock screen from the login state and the guest settings.
 */
package com.dortarex.mixin.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.function.lockscreen.LockPatter_unlock_activity;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.Guide_;
import com.dortarex.mixin.app.ui.LockScreen;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.base.BaseModelActivity;
import com.dortarex.mixin.app.ui.service.PushUtil;
import com.dortarex.mixin.app.ui.user.Login;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DeviceInfoUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.PreferenceHelper;
import com.dortarex.mixin.app.util.rsa.RSACoder;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;

@EActivity
public class AppStart extends BaseModelActivity {

    private final String TAG = "AppStart";
    /**
     * Message codes for mHandler; the animation listener posts exactly one of them.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;

    /**
     * Version last stored under "version" in first_pref; it is 0 when nothing is stored, so any
     * positive current version sends a fresh install to the guide.
     */
    int previousVersion = 0;
    long userId;
    GuestDb guestDb;
    private boolean openFlag;
    String guestPwd_super = "", guestPwd_visit = "";
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断是否需要创建 APPSTART 页面
        Intent intent = getIntent();
        // When the launcher only brings an existing task forward, this splash instance closes at
        // once so the screens already running are not reset.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        guestDb = new GuestDb(this);
        // This local shadows the userId field, which stays 0 until goHome sets it; the private key
        // lookup below uses this local.
        long userId = ac.getLoginUserId();
        BusinessService.getBusinessService(ac).submitErrorLog(userId);//上传本地崩溃信息
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "first_pref", Context.MODE_PRIVATE);
        PreferenceHelper.setAppExit(this, false);

        View view = LayoutInflater.from(this).inflate(R.layout.app_start, null);
        // A device number is made only when none is stored: the MD5 of the device id plus the
        // current time in milliseconds, cut to its first 16 characters, so two runs give different
        // values.
        if (TextUtils.isEmpty(ac.getDeviceNo())) {
            String from = DeviceInfoUtil.getUniqueDeviceId(this) + System.currentTimeMillis();
            String deviceNo = Md5Util.MD5RandomKey(from).substring(0, 16);
            ac.setDeviceNo(deviceNo);
        }
        previousVersion = sharedPreferences.getInt("version", 0);
        setContentView(view);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f,
                1.0f);
        alphaAnimation.setDuration(3000);
        view.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                int currentVersion = UIHelper.getCurrentVersion(AppStart.this);
                // Example: stored version 3 and current version 4 post GO_GUIDE; equal versions
                // post GO_HOME.
                if (currentVersion > previousVersion) {
                    mHandler.sendEmptyMessage(GO_GUIDE);
                } else {
                    mHandler.sendEmptyMessage(GO_HOME);
                }
            }
        });

        if (ac.isLogin()) {
            type = ac.getLockType();
            //登录-密钥的初始化、RSA密钥对生成函数调用
            PersonalService personalService = PersonalService.getPersonalService(ac);
            String privatekey = personalService.getPrivateKey(userId);
            // A new 1024-bit key pair is generated only when no private key is stored for this
            // user; the pair is saved locally and the value held in secretKey is also sent to the
            // server by gotoUpdateKey.
            if (TextUtils.isEmpty(privatekey)) {
                try {
                    RSACoder keyGen = new RSACoder(1024);
                    String publicKey = keyGen.getPrivate_key();
                    String secretKey = keyGen.getPublic_key();
                    personalService.saveRsaKey(userId, publicKey, secretKey);
                    gotoUpdateKey(secretKey);
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.e(TAG, e.toString());
                }
            }

            String pubkeys = ac.getErrorPubKeyList();
            // An empty string or the literal "[]" means there is no list to process.
            if (!TextUtils.isEmpty(pubkeys) && !pubkeys.equals("[]")) {
                UIHelper.getPubkeyList(ac, pubkeys);
            }
        }
        ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
        PushUtil.startPushService(ac);
        ActivityManager am = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 取得当前分配给每个应用程序的内存大小
        int memSize = am.getMemoryClass();
        int maxSize = am.getLargeMemoryClass();
        LogUtil.d("captain", "HeapSize:" + memSize + "M, LargeHeapSize:"
                + maxSize + "M");
    }

    /**
     * Runs on a background thread so the network call does not block the UI; a failed upload is
     * only logged and is not retried here.
     */
    @Background
    protected void gotoUpdateKey(String secretKey) {
        Map<String, Object> map = new HashMap<>();
        map.put("pubkey", secretKey);
        try {
            PersonClient.getPersonClient().savePubkey(ac, map);
        } catch (AppException e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so goHome and
     * goGuide run on the UI thread; any other message code does nothing here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected void goHome() {
        Intent intent = new Intent();
        if (ac != null) {
            if (ac.isLogin()) {
                ac.setForeGround(false);
                ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                userId = ac.getLoginUserId();
                // Guest mode counts as set up only when the open flag is true and at least one of
                // the two guest passwords is non-empty.
                openFlag = guestDb.getGuestOpenFlag(userId);
                guestPwd_super = guestDb.getGuestSuperPWd(userId);
                guestPwd_visit = guestDb.getGuestVisitPWd(userId);
                if (openFlag && (!TextUtils.isEmpty(guestPwd_super) || !TextUtils
                        .isEmpty(guestPwd_visit))) {
                    // 访客模式已经设置过了
                    startActivity(MainFragment_.class);
                    intent.putExtra("loginFlag", "login");
                    intent.setClass(this,LockPatter_unlock_activity.class);
                } else {
                    startActivity(MainFragment_.class);
                    intent.setClass(this, AnnotationUtil.get(LockScreen.class));
                }
                intent.putExtra("entryType", EnumType.EntryLockScreenType.DEFAULT.value);
                // CLEAR_TOP removes activities above an existing instance of the target rather
                // than stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // Logged-out users get the lock-screen switch closed and go straight to login.
                ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                startActivity(AnnotationUtil.get(Login.class));
            }

            // Finishing keeps the splash out of the back stack; this step is skipped when ac is
            // null, which leaves the splash open.
            finish();
        }
    }

    protected void goGuide() {
        Bundle bundle = new Bundle();
        // The guide is told to show its first-run variant.
        bundle.putInt("type", EnumType.GuideType.APP_FIRST.value);
        startActivity(Guide_.class, bundle);
        finish();
    }

}
