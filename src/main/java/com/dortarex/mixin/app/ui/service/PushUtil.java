/*
 * Static helpers that start, restart and stop PushService and check by class name whether a
 * service is running. Starting happens only for a logged-in user and, on API 21 and above, also
 * schedules a persisted periodic job for HeartBeatService.
 */
package com.dortarex.mixin.app.ui.service;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.util.LogUtil;

import java.util.List;

public class PushUtil {

    private static final String TAG = "PushService";

    private AppContext ac = null;

    /**
     * 启动推送服务
     */
    public static void startPushService(Context context) {
        if (AppContext.getApplication().isLogin()) {
            Intent startIntent = new Intent(context, PushService.class);
            context.startService(startIntent);
            if(Build.VERSION.SDK_INT >= 21){
                // Job id 0 is reused, so each start replaces the earlier job with that id instead
                // of adding another; backoff policy 0 is linear and network type 1 means any
                // network.
                JobInfo localJobInfo = new JobInfo.Builder(0, new ComponentName(context, HeartBeatService.class))
                        .setBackoffCriteria(30000L, 0)
                        .setPeriodic(1000 * 60 * 5) // 5min
                        .setPersisted(true)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .setRequiredNetworkType(1)
                        .build();
                ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(localJobInfo);

            }

        }
    }

    /**
     * 重启推送服务
     */
    public static void restartPushService(Context context) {
        LogUtil.d("captain", "restartPushService()", "PushLog");
        if (AppContext.getApplication().isLogin()) {
            Intent stopIntent = new Intent(context, PushService.class);
            // Stopping first runs PushService.onDestroy, which ends the push thread; the start
            // then creates a fresh service and thread.
            context.stopService(stopIntent);
            startPushService(context);
        }
    }

    /**
     * 判断服务是否开启中
     */
    public static boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myAM
                .getRunningServices(200);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName().toString();
            if (mName.equals(serviceName) ) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * 计算离下一次查询的时间
     */
    private int GetNextPollingTime(Context mContext, int currentTime) {
        // The application context is fetched once and kept in the instance.
        if (ac == null) {
            ac = (AppContext) mContext.getApplicationContext();
        }
        int time = UIConfig.MIN_POLLING_TIME;

        // A current chat id other than "nothing" keeps the shorter interval; only "nothing" gives
        // MAX_POLLING_TIME.
        if(!"nothing".equals(ac.getCurrentChatId())){
            time = UIConfig.MIN_POLLING_TIME;
        }else{
            time = UIConfig.MAX_POLLING_TIME;
        }

        return time;
    }
    
	/**
	 * 停止推送服务
	 */
	public static void stopPushService(Context context) {
		stopPushService(context, PushService.class, null);
	}
	
	/**
	 * 停止推送服务
	 */
	public static void stopPushService(Context context, Class<?> cls, String action) {
		Intent stopIntent = new Intent(context, cls);
		// stopService matches the component, so cls selects which service stops and the fixed
		// action does not change which one.
		stopIntent.setAction("com.dortarex.mixin.app.action.PUSH_SERVICE_ACTION");
		context.stopService(stopIntent);
	}
    
}
