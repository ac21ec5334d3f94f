package com.dortarex.mixin.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * The stack of the app's open activities, for finishing them and for leaving the app.
 * Activities add themselves when created and remove themselves when destroyed.
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * The activity added last, or null when none is open.
	 */
	public Activity currentActivity() {
		synchronized (activityStack) {
			return activityStack.isEmpty() ? null : activityStack.lastElement();
		}
	}

	/**
	 * Removes the activity from the stack and finishes it.
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes the open activities of the class (its generated subclass included).
	 */
	public void finishActivity(Class<?> cls) {
		for (Activity activity : copy()) {
			if (cls != null && cls.isInstance(activity)) {
				finishActivity(activity);
			}
		}
	}

	public void finishAllActivity() {
		for (Activity activity : copy()) {
			finishActivity(activity);
		}
		activityStack.clear();
	}

	/**
	 * Finishes every open activity except those of the class.
	 */
	public void finishAllActivityWithOutThis(Class<?> cls) {
		for (Activity activity : copy()) {
			if (cls == null || !cls.isInstance(activity)) {
				finishActivity(activity);
			}
		}
	}

	/**
	 * Leaves the app: finishes every activity and ends the process.
	 */
	public void AppExit(Context context) {
		finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Whether the phone's own lock screen is showing.
	 */
	public boolean isLockScreen(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardLocked();
	}

	/**
	 * Whether the app's process is in the foreground.
	 */
	public boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	private List<Activity> copy() {
		synchronized (activityStack) {
			return new ArrayList<Activity>(activityStack);
		}
	}
}
