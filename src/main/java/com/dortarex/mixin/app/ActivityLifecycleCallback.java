/*
 * Tracks the application's activities. Each new activity window gets FLAG_SECURE and stays in the
 * application's activity list until it is destroyed. Static counters of resume, pause, start and
 * stop callbacks let isAppForeground and isAppVisiable answer by comparing totals.
 */
package com.dortarex.mixin.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * These counters are only ever incremented, so the comparisons use running totals: for
     * example, 3 resumes and 2 pauses make isAppForeground true.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    private AppContext ac = AppContext.getApplication();

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ac.activityList.add(activity);
    }

    public void onActivityDestroyed(Activity activity) {
        ac.activityList.remove(activity);
    }

    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    public void onActivityPaused(Activity activity) {
        ++paused;

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityStarted(Activity activity) {
        ++started;
    }

    public void onActivityStopped(Activity activity) {
        ++stopped;

        // Lock time, the foreground flag and isRunning are set only when both checks fail: resumes
        // no longer exceed pauses, and AppContext.getTopActivity(activity) does not equal this
        // app's package name.
        boolean isForeGround = isAppForeground();
        boolean isAppInFront = ac.getPackageName().equals(AppContext.getTopActivity(activity));
        if (!isForeGround && !isAppInFront) {
            ac.setLockTime(System.currentTimeMillis());
            ac.setForeGround(false);
            AppContext.isRunning = true;
        }

    }


    public static boolean isAppForeground() {
        return resumed > paused;
    }


    public static boolean isAppVisiable() {
        return started > stopped;
    }

    public static int getResumed() {
        return resumed;
    }

    public static int getPaused() {
        return paused;
    }

}
