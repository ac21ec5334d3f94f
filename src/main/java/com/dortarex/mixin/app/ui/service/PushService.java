/*
 * Runs a background service that keeps a push channel open through the TPN library and passes each
 * pulled message to UIHelper.handleMessage. onCreate prepares a wake lock, the log folder and the
 * library, and registers a connectivity receiver that stores the current network kind in
 * networkObject for log text. onStartCommand starts one PushThread unless one is still alive. That
 * thread waits for a network and initialises the channel once. It then repeats: handshake, pull
 * queued messages, open a UDP connection, and poll it about once a second with a heartbeat every
 * BEAT_TIME seconds. onDestroy sets the flags that end those loops.
 */
package com.dortarex.mixin.app.ui.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.android.tpnbase.TPNFunc;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StorageUtils;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.UpdateCheck;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.TimerTask;

/**
 * 消息推送服务
 */
public class PushService extends Service {

    public static final String TAG = "PushServer";

    private static TPNFunc newtpnFunc = null;
    private static AppContext ac = AppContext.getApplication();
    /**
     * Fixed once when the class loads: Math.random() is below 1, so the sum lies in [3000, 6000)
     * and rounds to a whole number from 3000 to 6000.
     */
    private static long Temp = Math.round(Math.random() * 3000 + 3000);

    /**
     * Static, so it is shared by every instance; networkReceiver writes it and getString reads it
     * only to label log lines.
     */
    public static int networkObject = 0;// 0:无网络 ,1:wifi 2:手机移动网络 3:其他

    private static final int BEAT_TIME = 10; //心跳时间
    private static Object obj = new Object();
    /**
     * Seconds. A rehand result from RecvUdpCmd forces a pull only when more than this has passed
     * since lastGetMsgTime.
     */
    private static final Long MAX_QUERY_MSG_TIME = Long.parseLong(String.valueOf(60));
    /**
     * listenTpnHeartBeat compares it with the time since lastBeatACKTime and clears bBeatTimeNow
     * when it is exceeded.
     */
    private final static Long MIN_ONLINE_BEAT_LIVE_TIME = Long
            .parseLong(String.valueOf(1200));//被动失联时长

    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver mScreenStatusReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 用户的路径
    private String pemFileUrl = "";

    @Override
    public void onCreate(){

        // A partial wake lock keeps the CPU running while the screen is off, so the push thread's
        // sleeps and network calls continue.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Without reference counting, one release frees the lock however many acquire calls came
        // before.
        mWakeLock.setReferenceCounted(false);
        this.updateCheck = new UpdateCheck(ac);

        // init replaces ac with this service's application context and creates the log folder
        // before the library starts logging.
        init();
        newtpnFunc = TPNFunc.getInstance();
        // The library is set up here, before any PushThread can call it.
        newtpnFunc.AlgoInit();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Until the first connectivity broadcast arrives, networkObject keeps its previous value
        // (0 at class load).
        registerReceiver(networkReceiver, mFilter);
        //发送日志
        BusinessService.getBusinessService(ac).submitErrorLog(ac.getLoginUserId());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // acquireWakeLock skips held locks, so a repeated start does not extend the timeout of a
        // lock already held.
        acquireWakeLock(AppConfig.TIMEOUT_WAKE_LOCK);
        super.onStartCommand(intent,flags,startId);
        LogUtil.i(TAG, "---------------------onStart()----------------------", "PushLog");

        //启动推送线程
        LogUtil.i(TAG, "TpnThread==null" + (TpnThread == null), "PushLog");
        if (TpnThread != null) {
            LogUtil.i(TAG, "TpnThread.isAlive()" + (TpnThread.isAlive()), "PushLog");
        }
        // Only one push thread drives the shared library; a thread that ended after a failed
        // TpnInit or an exception is replaced here on the next start.
        if (TpnThread == null || TpnThread.isAlive() == false) {
            LogUtil.i(TAG, "start new PushThread()", "PushLog");
            TpnThread = new PushThread();
            TpnThread.start();
        }
        // 1 is START_STICKY: the system recreates the service after killing it and calls this
        // again with a null intent, which restarts the thread.
        return 1;
    }

    /**
     * 初始化
     */
    private void init() {
        ac = (AppContext) getApplicationContext();
        // The cache path is only checked for emptiness; the folder created is LogUtil.LOG_PATH.
        pemFileUrl = StorageUtils.getCacheDirectory(ac, true).getAbsolutePath();

        // 创建日志目录
        if (!TextUtils.isEmpty(pemFileUrl)) {
            File folder = new File(LogUtil.LOG_PATH);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        initReceiver();
    }

    private void initReceiver() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScreenStatusReceiver != null) {
            unregisterReceiver(mScreenStatusReceiver);
        }

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }

        // networkReceiver is set by its field initialiser, so this unregister runs on every
        // destroy.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        // The flags end the push thread's loops when it next checks them. A sleeping thread is
        // interrupted so it checks them sooner.
        isDestroyed = true;
        isThreadRunning = false;
        isConnected = false;
        if (TpnThread != null) {
            TpnThread.interrupt();
        }

        // Removes any foreground notification before the wake lock is let go.
        stopForeground(true);
        releaseWakeLock();
        LogUtil.i("PushService", "PushService.onDestroy()", "PushLog");
    }

    /**
     * 唤醒锁
     */
    private PowerManager.WakeLock mWakeLock = null;

    boolean isConnected = false;
    boolean isThreadRunning = false;
    /**
     * Volatile because the push thread reads it in each of its own loops and in waitNetConn while
     * onDestroy sets it on the main thread.
     */
    volatile boolean isDestroyed = false;

    /**
     * 默认推送时间
     */
    public int nextTime = UIConfig.MIN_PUSH_TIME;

    byte[] msgbuf = null;
    /**
     * Result of RecvUdpCmd; the receive loop handles it by deciding whether to force a pull.
     */
    int RET_JNI_REHAND = -6;
    /**
     * Heartbeat result that makes listenTpnHeartBeat rebuild the UDP connection.
     */
    int RET_JNI_IO_ERR = -3;
    boolean isBeatFlag = false;
    UpdateCheck updateCheck = null;

    PushThread TpnThread = null;

    /**
     * Owns the channel for the service's life: one TpnInit, then rounds of handshake, pull,
     * connect and receive until isDestroyed or isThreadRunning stops the outer loop.
     */
    public class PushThread extends Thread {

        @Override
        public void run() {
            // Any exception ends run and so the thread; onStartCommand starts a new one the next
            // time the service is started.
            try {
                //等待网络
                waitNetConn();
                // 初始化日志文件
                newtpnFunc.LogInit(LogUtil.LOG_PATH, 4, 4);
                LogUtil.i("captain","cert_path:"+Urls.getCERT_PATH()+",deviceNo:"+ac.getDeviceNo()+",TPNHost:"+ Urls.getInstance().getTPNHost());
                // TPN 通道初始化
                int ret = newtpnFunc.TpnInit(Urls.getCERT_PATH(), 1, ac.getDeviceNo(), Urls
                        .getInstance().getTPNHost(), 8110, 8112);
                LogUtil.i(TAG, "TpnInit= " + ret + "||" + ac.getDeviceNo() +",TPN HOST:"+Urls.getInstance().getTPNHost(),
                        "PushLog");
                // There is no retry of TpnInit in this thread; only a later onStartCommand starts
                // another attempt.
                if (ret != 0) {
                    // 初始化失败，线程停止运行
                    LogUtil.i(TAG, "TpnInit 失败-", "PushLog");
                    return;
                }
                isThreadRunning = true;
                while (isThreadRunning && !isDestroyed) {
                    //等待网络
                    waitNetConn();
                    // TPN 通道握手
                    int iRet = newtpnFunc.HandShake();
                    // A failed handshake waits getRand(60), 1 to 60 seconds, and tries again from
                    // waitNetConn.
                    if (iRet < 0) { // 握手失败
                        LogUtil.i(TAG, "handShake() 失败，continue", "PushLog");
                        int sec = getRand(60);
                        try {
                            Thread.sleep(sec * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Drops any connection left from the previous round before pulling and
                    // reconnecting.
                    newtpnFunc.DelUdpConnect();
                    int ret1;
                    int[] msgid = new int[1];
                    int[] msgnmb = new int[1];
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 主动拉取消息
                    do {
                        // getMsgDetail returns how many messages remain, so this drains the queue:
                        // results 2, 1, 0 mean three pulls, and a negative result also stops the
                        // loop.
                        ret1 = getMsgDetail();
                    } while (ret1 > 0); // 联网后立即拉取一次消息
                    // 异常处理
                    if (ret1 < 0 && ret1 != -5) {
                        int sec = getRand(5);
                        try {
                            Thread.sleep(sec * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // 新建通道
                    while (newtpnFunc.NewUdpConnect(0) < 0 && !isDestroyed) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    isConnected = true;
                    // Times are kept in whole seconds so they can be compared with BEAT_TIME and
                    // MAX_QUERY_MSG_TIME.
                    long currentTime = System.currentTimeMillis() / 1000;
                    long lastbeatTime = currentTime;
                    //接收消息有序循环
                    while (isConnected && !isDestroyed) {
                        currentTime = System.currentTimeMillis() / 1000;
                        // 发送心跳包
                        if (currentTime >= lastbeatTime + BEAT_TIME) {
                            lastbeatTime = currentTime;//更新上次发送时间
                            int heartBeatRet = newtpnFunc.HeartBeat();
                            if (heartBeatRet < 0) {
                                if (heartBeatRet == -2) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        // 等待消息
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Cleared so a count left from the previous pass cannot trigger a pull.
                        msgnmb[0] = 0;
                        ret1 = newtpnFunc.RecvUdpCmd(msgid, msgnmb);
                        // 收到服务器长时间未发包命令
                        if (ret1 == RET_JNI_REHAND) {
                            // With lastGetMsgTime 1000, a rehand at 1050 is skipped (50 is not
                            // above 60); at 1061 it forces a pull and lastGetMsgTime becomes 1061.
                            // lastGetMsgTime starts at 0, so the first rehand always pulls.
                            if ((currentTime - lastGetMsgTime) <= MAX_QUERY_MSG_TIME) {
                                continue;
                            }
                            msgnmb[0] = 1;//要拉取消息
                            lastGetMsgTime = currentTime;
                        }
                        // 被动失联
                        else if (ret1 == -7) {
                            newtpnFunc.DelUdpConnect();
                            break;
                        }

                        // msgnmb>0如果有消息，则拉取消息
                        if (msgnmb[0] > 0) {
                            do {
                                ret1 = getMsgDetail();
                            } while (ret1 > 0);
                        }
                        // 异常处理
                        if (!(ret1 == -2 || ret1 == -3 || ret1 == -4)) {
                            continue;
                        }
                        // 1 to 30 seconds; for -3 and -4 the loop then resumes on the same
                        // connection.
                        int sec = getRand(30);
                        try {
                            Thread.sleep(sec * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (ret1 == -2) {
                            newtpnFunc.DelUdpConnect();
                            // 等待网络连接
                            waitNetConn();
                            // After -2 the connection is rebuilt with argument 1 instead of the 0
                            // used at first connect, retried every 500 ms.
                            while (newtpnFunc.NewUdpConnect(1) < 0 && !isDestroyed) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("captain","PushThread Exception:"+e,"PushLog");
            }
        }
    }

    /**
     * 计算离下一次查询的时间
     */
    private int GetNextQueryTime(int currentTime) {
        int time = UIConfig.MIN_PUSH_TIME;
        if (ac.getScreenStatus() == EnumType.ScreenStatus.OFF.value) {
            // 休眠，推送时间翻倍
            if (currentTime < UIConfig.MAX_PUSH_TIME) {
                time = currentTime * 2;
                if (time > UIConfig.MAX_PUSH_TIME) { // 是否超多最大推送时间间隔
                    time = UIConfig.MAX_PUSH_TIME;
                }
            } else {
                // 取最大推送时间
                time = UIConfig.MAX_PUSH_TIME;
            }
        }
        return time;
    }

    private long lastGetMsgTime = 0;
    private long lastBeatACKTime = 0;

    /**
     * 拉取消息
     *
     * @return 剩余消息数，小于0为错误码
     */
    public int getMsgDetail() {
        // One byte beyond 1280 for the library to fill; a fresh zeroed buffer each call keeps text
        // from an earlier message out of this one.
        msgbuf = new byte[1280+1];
        int remainCnt = newtpnFunc.PullMessage(msgbuf);
        LogUtil.i(TAG, getString() + "  -----------" + "获取服务器来的消息" + "--" + "remainCnt： "
                + remainCnt, "PushLog");
        // 有消息处理
        if (remainCnt >= 0) {
            try {
                String message = new String(msgbuf);
                // trim drops the trailing zero bytes of the unused buffer tail, because it removes
                // every character at or below U+0020 from both ends.
                message = message.trim();
                LogUtil.i(TAG, "--------------message= " + message, "PushLog");
                LogUtil.i(TAG, getString() + "  ------------"
                        + "获取服务器来的消息" + "----message： " + message, "PushLog");
                // 消息派发
                UIHelper.handleMessage(ac, message, ac.getScreenStatus());
            } catch (Exception e) {//消息异常处理
                e.printStackTrace();
                LogUtil.i(TAG, getString() + "  ------------" + "获取服务器来的消息异常 "
                        + "  " + "exception: "
                        + e, "PushLog");
            }
        }
        msgbuf = null;
        return remainCnt;
    }

    /**
     * 等待网络连接
     */
    public void waitNetConn() {
        while (!isDestroyed) {
            LogUtil.i(TAG, "--------------------while(true) -----------------", "PushLog");
            if (NetworkHelper.isNetConnected(this)) {
                LogUtil.i(TAG, getString() + "--------------------while(true) - isNetConnected -----------------", "PushLog");
                return;
            } else {
                LogUtil.i(TAG, getString() + "--------------------while(true) - isNotNetConnected -----------------", "PushLog");
                if (newtpnFunc != null) {
                    newtpnFunc.Log(0, "wait net");
                }
                try {
                    if (ac.getScreenStatus() == EnumType.ScreenStatus.ON.value) {
                        try {
                            nextTime = GetNextQueryTime(nextTime);
                            Thread.sleep(nextTime * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //断网
                        LogUtil.i(TAG, "---------------------灭屏断网----------------------", "PushLog");
                        // With the screen off the check runs once a minute.
                        long nTime = 60000;
                        try {
                            Thread.sleep(nTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i(TAG, "--------------------waitNetConn()异常-------------------", "PushLog");
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        e.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 心跳
     */
    private void listenTpnHeartBeat() {
        synchronized (obj) {
            //心跳回复包
            if (newtpnFunc != null) {
                int heartBeat = newtpnFunc.HeartBeat();
                isBeatFlag = true;
                LogUtil.e(
                        TAG,
                        getString() + "  ------------TPN 心跳" + "----"
                                + "heartBeat" + "： "
                                + heartBeat, "PushLog");

                // This check comes first, so when the limit is exceeded the IO error branch below
                // is not reached in the same run.
                if ((System.currentTimeMillis() - lastBeatACKTime) > MIN_ONLINE_BEAT_LIVE_TIME) {

                    LogUtil.e(TAG, getString() + "  ------------TPN 心跳失联重新握手--- ",
                            "PushLog");
                    bBeatTimeNow = false;
                } else if (heartBeat < 0) {
                    if (heartBeat == RET_JNI_IO_ERR) {
                        LogUtil.i(TAG, "---------------------RET_JNI_IO_ERR----------------------", "PushLog");
                        //删除当前连接
                        newtpnFunc.DelUdpConnect();
                        // 等待网络连接
                        waitNetConn();
                        // Retried every 500 ms until the connection opens, holding the lock
                        // meanwhile.
                        while (newtpnFunc.NewUdpConnect(0) < 0) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        bBeatTimeNow = false;
                    }
                }
            }


        }
    }

    boolean bBeatTimeNow = false;

    /**
     * @return
     * @描述：获取本机IP
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }


    /**
     * Lets a java.util.Timer run listenTpnHeartBeat on its own thread.
     */
    public class Task extends TimerTask {
        @Override
        public void run() {
            listenTpnHeartBeat();
        }
    }

    private int heartBeatErrCount = 0;

    /**
     * 获取当前时间及网络类型描述
     *
     * @return
     */
    private String getString() {
        StringBuffer out = new StringBuffer();
        out.append(UnitConversion.dateCurrentToDate(System.currentTimeMillis(), null));
        switch (networkObject) {
            case 0:
                out.append("---无网络---------");
                break;
            case 1:
                out.append("---wifi网络--------");
                break;
            case 2:
                out.append("---手机移动网络--------");
                break;
            case 3:
                out.append("---其他网络--------");
                break;
        }
        return out.toString();
    }

    /**
     * 随机生成正数
     */
    public int getRand(int max) {
        double a = Math.random();
        a *= max;
        a++;
        int n = (int) a;
        return n;
    }

    /**
     * 获得设备的唤醒锁.
     *
     * @param unTimeout 超时时间
     */
    public void acquireWakeLock(long unTimeout) {
        if (mWakeLock == null) {
            return;
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire(unTimeout);
        }
    }

    /**
     * 释放锁.
     */
    public void releaseWakeLock() {
        if (mWakeLock == null) {
            return;
        }
        // The field is only nulled when the lock was held; an expired lock stays set and can be
        // acquired again.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * 网络状态变化监听
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetworkHelper.isNetConnected(context.getApplicationContext())) {
                    ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // 获取wifi连接状态
                    NetworkInfo wifiInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();

                    if (NetworkInfo.State.CONNECTED == wifi) {
                        networkObject = 1;
                        UIConfig.b3GFlag_NO = true;
                    } else {
                        // 获取mobile 连接状态
                        NetworkInfo mobileInfo = cwjManager.getNetworkInfo(
                                ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();

                        if (NetworkInfo.State.CONNECTED == mobile) {
                            networkObject = 2;
                            UIConfig.b3GFlag_NO = false;

                        } else {
                            // For other types b3GFlag_NO keeps its previous value.
                            networkObject = 3;
                        }
                    }
                } else {
                    networkObject = 0;
                }
            }
        }

    };

}
