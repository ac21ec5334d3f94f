/*
 * Polls for new messages on a background thread and turns each result into refresh calls on the
 * thread that created the service. startThread creates or replaces a single PollThread. The thread
 * calls getMessageList, posts the int array to handler with what code 99, sleeps for getInteval
 * seconds and repeats while the static isWorking flag stays true. The loop ends itself when no
 * chat id is current, the screen is off, the app is not in the foreground, or its sleep is
 * interrupted; it then clears isWorking and myPollThread so a later onStart builds a fresh thread.
 * PollingUtils sets isWorking from outside through setIsWorkflag.
 */
package com.dortarex.mixin.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.LogUtil;

/**
 * 轮询Service
 */
public class MService extends Service {
    public static final String TAG = "PollingService";
    public static final String ACTION_START = "com.dortarex.mixin.app.action.POLLING_SERVICE_START_ACTION";
    public static final String ACTION_STOP = "com.dortarex.mixin.app.action.POLLING_SERVICE_STOP_ACTION";
    /**
     * Static and volatile because the poll thread reads it in its loop condition while the main
     * thread and PollingUtils write it.
     */
    public static volatile boolean isWorking = false;
    private static boolean isStartGet = false;
    public int nextTime = UIConfig.MIN_POLLING_TIME;
    private AppContext ac = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - onCreate() - isFirst");
        isWorking = true;
        // The poll loop and the handler both read ac, so it must be set here; onCreate runs before
        // the first onStart.
        ac = (AppContext) getApplicationContext();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - onStart() intent= " + intent);
        isWorking = true;
        // Runs on every start request; startThread leaves an already running thread alone, so
        // repeated starts do not create parallel pollers.
        startThread();
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread creating the service, the
     * main thread, so all UI helper calls below run there while the poll thread only fetches.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //停止轮询
                case -1:
                    // The thread sees false at its next loop-condition check and exits.
                    isWorking = false;
                    myPollThread = null;
                    break;
                case 99:
                    int[] result = (int[]) msg.obj;
                    // Indices up to 6 are read below, so a non-null result must hold at least
                    // seven entries.
                    if (result != null) {
                        if (result[0] > 0) {
                            LogUtil.e(TAG, "轮训到新消息");
                            nextTime = UIConfig.MAX_POLLING_TIME / 2;
                            UIHelper.startRefreshMessageDetails(ac);
                            MessageService.getMessageService(ac).updateAllMessageStatus();
                        }
                        // result[5] both triggers the group refresh here and is reused as the
                        // group unread count below.
                        if (result[5] > 0) {
                            nextTime = UIConfig.MAX_POLLING_TIME / 2;
                            UIHelper.updateLocalFriendCircleList(ac);
                            UIHelper.startRefreshGroupMessageDetails(ac);
                        }

                        if (result[1] > 0) {
                            //新朋友通知
                            UIHelper.startRefreshContactNewInvite(ac, result[1]);
                        }
                        int notReadCount = result[2];
                        int notReadCntGroup = result[5];
                        int teamNoticeCnt = result[6];
                        // For example, result[2]=0, result[5]=3, result[6]=0 still refreshes the
                        // chat list and calls startRefreshMessageTab with a count of 0.
                        if (notReadCount > 0 || notReadCntGroup > 0 || teamNoticeCnt > 0) {
                            //刷新会话列表
                            UIHelper.startRefreshChatList(ac);
                            //刷新消息列表
                            UIHelper.startRefreshMessageTab(ac, notReadCount);
                        }
                        //公钥列表
                        int hasPubkeyUpdate = result[3];
                        PersonalService ps = PersonalService.getPersonalService(ac);
                        long loginUserId = ac.getLoginUserId();
                        // The list is fetched either when the poll reports an update or when the
                        // stored per-user flag already asks for one; the flag is written as 1
                        // before the request is sent.
                        if (hasPubkeyUpdate > 0 || ps.isNeedUpdatePublicKey(loginUserId)) {
                            LogUtil.d("captain", "UIHelper.getPubkeyList");
                            ps.setIsNeedUpdatePublicKey(loginUserId, 1);
                            UIHelper.getPubkeyList(ac, ac.getCurrentPubKeyList());
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 获取时间间隔
     * @return
     */
    public int getInteval() {
        // Returns seconds. Null, an empty id or any id other than "nothing" gives
        // MIN_POLLING_TIME; only the id "nothing" gives MAX_POLLING_TIME.
        int inteval = UIConfig.MIN_POLLING_TIME;

        if (!TextUtils.isEmpty(ac.getCurrentChatId())) {
            if ("nothing".equals(ac.getCurrentChatId())) {
                inteval = UIConfig.MAX_POLLING_TIME;
            } else {
                inteval = UIConfig.MIN_POLLING_TIME;
            }
        }
        return inteval;
    }

    private PollThread myPollThread;

    /**
     * 启动线程-运行
     */
    public synchronized void startThread() {
        LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - startThread()");
        if (myPollThread == null) {
            LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - ----myPollThread == null" + "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - ---");
            myPollThread = new PollThread();
        }
        if (myPollThread.getState() == Thread.State.TERMINATED) {
            myPollThread = new PollThread();
            isWorking = true;
            myPollThread.start();
        } else if (myPollThread.getState() == Thread.State.NEW) {
            isWorking = true;
            myPollThread.start();
        } else if (!myPollThread.isAlive()) {
            LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - ----!myPollThread.isAlive()---myPollThread= " + myPollThread);
            isWorking = true;
            myPollThread.start();
        }
    }

    /**
     * False does not interrupt a sleeping poll thread; it exits only after its current sleep, when
     * the loop condition is next checked.
     */
    public static void setIsWorkflag(Boolean flag) {
        isWorking = flag;
    }

    public class PollThread extends Thread {
        @Override
        public void run() {
            LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - --isWorking = " + isWorking);
            while (isWorking) {
                LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - -ThreadID= " + myPollThread.getId() + " || " + myPollThread.getName());
                LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - -isWorking= " + isWorking + " || --------!!!!!!!!!!------isForeGroud= " + AppManager.getAppManager().isRunningForeground(ac));
                Message msg = Message.obtain();
                // On any exception no message is posted, and the thread waits an extra 10 seconds
                // before the chat check and the normal interval sleep.
                try {
                    int[] result = MessageService.getMessageService(ac).getMessageList(ac.getLoginUserId(), "MService");
                    LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - --TpnThread.isAlive()--result[1]= " + result[1]);
                    LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - --TpnThread.isAlive()-------result[2]= " + result[2]);
                    LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - --TpnThread.isAlive()--------result[5]= " + result[5]);
                    msg.what = 99;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - --TpnThread.isAlive()----------ac.getCurrentChatId()= " + ac.getCurrentChatId());
                // With no current chat the thread stops right after this poll, so each start
                // yields at least one fetch.
                if (TextUtils.isEmpty(ac.getCurrentChatId())) {
                    isWorking = false;
                    myPollThread = null;
                    break;
                }
                //按间隔睡眠后继续轮询
                try {
                    int inteval = getInteval();
                    // For example, an interval of 5 gives a 5000 ms sleep.
                    Thread.sleep(inteval * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isWorking = false;
                    Log.d("captain", "Thread Exception isWorking false");
                    myPollThread = null;
                    break;
                }
                // Checked again after sleeping because the chat, screen state or foreground state
                // may have changed during the sleep; once stopped, polling resumes only through a
                // new startThread call.
                if (TextUtils.isEmpty(ac.getCurrentChatId()) ||
                        ac.getScreenStatus() == EnumType.ScreenStatus.OFF.value ||
                        AppManager.getAppManager().isRunningForeground(ac) == false
                ) {
                    isWorking = false;
                    myPollThread = null;
                    break;
                }
                LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - 1-----isWorking= " + isWorking);
                LogUtil.i("MService", "QQQQQQQQQQQQQQQQQQQQQQQQQ - MService - 1----ac.getCurrentChatId()= " + ac.getCurrentChatId());
            }
        }
    }


    @Override
    public void onDestroy() {
        // The poll thread is not stopped here; it ends only through isWorking or its own exit
        // checks.
        super.onDestroy();
        LogUtil.i("MService", "MService onDestroy");
    }
}
