/*
 * Static helpers that drive MService through alarms and direct service calls. startPollingService
 * sets the work flag and schedules a one-shot wall-clock wake-up alarm that starts MService after
 * the given number of seconds. stopPollingService clears the flag, cancels that alarm by
 * rebuilding a matching PendingIntent, and stops the service. startPollService starts the service
 * at once, but only when the app reports a first start.
 */
package com.dortarex.mixin.app.ui.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.util.StringUtils;

import java.util.Date;

/**
 * 轮询
 */
public class PollingUtils {
    public static final String TAG = "PollingService";

    // 开启轮询服务
    public static void startPollingService(Context context, int inteval) {
        MService.setIsWorkflag(true);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MService.class);
        intent.setAction(MService.ACTION_START);
        // The same request id and FLAG_UPDATE_CURRENT mean a later call replaces the pending alarm
        // rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, AppConfig.POLLING_SERVICE_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long timse = System.currentTimeMillis();
        Date date = new Date(timse);
        @SuppressWarnings("unused")
        String dateStr = StringUtils.formatDate(date);
        // For example, an inteval of 30 sets the alarm 30000 ms after the current wall-clock time.
        long time = System.currentTimeMillis() + inteval * 1000;
        manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * 停止轮询服务
     */
    public static void stopPollingService(Context context) {
        MService.setIsWorkflag(false);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MService.class);
        alarmIntent.setAction(MService.ACTION_START);
        // The cancel only matches the scheduled alarm if the component, action and request id
        // equal those used in startPollingService.
        PendingIntent pendingIntent = PendingIntent.getService(context, AppConfig.POLLING_SERVICE_ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
        stopPollService(context);
    }

    public static void stopPollService(Context context) { //停止轮询服务
        Intent intent = new Intent(context, MService.class);
        context.stopService(intent);
    }

    public static void startPollService(AppContext ac) { // 首次启动时开启轮询服务
        if (ac.getMServiceFirstStart()) {
            Intent polling = new Intent(ac, MService.class);
            ac.startService(polling);
        }
    }
}
