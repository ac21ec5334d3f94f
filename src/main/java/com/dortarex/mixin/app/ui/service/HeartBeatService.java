/*
 * Asks for PushService to be started at once when the job runs, but only while a user is logged
 * in. It does this through a wake-up alarm instead of starting the service directly, then reports
 * the job as done right away.
 */
package com.dortarex.mixin.app.ui.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;

/**
 * 心跳支持
 */
@TargetApi(21)
public class HeartBeatService extends JobService {

    private AppContext ac = AppContext.getApplication();

    @Override
    public boolean onStartJob(JobParameters params) {
        if (ac.isLogin()) {
            AlarmManager alarmManager = (AlarmManager) ac.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ac, PushService.class);
            PendingIntent pi = PendingIntent.getService(ac, AppConfig.PUSH_SERVICE_ALARM_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME_WAKEUP with the current elapsed time makes the alarm due now and
            // wakes the device if it is asleep; reusing PUSH_SERVICE_ALARM_ID with
            // FLAG_UPDATE_CURRENT replaces any pending alarm for the same intent instead of adding
            // one.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pi);
        }
        // False tells the scheduler the work is finished, so jobFinished need not be called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
