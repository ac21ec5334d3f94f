/*
 * Stores five app-state flags in one private SharedPreferences file, each through a get/set pair
 * that looks up the file on every call. Every setter uses commit, so the value is on disk when it
 * returns.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用状态标志的存取（SharedPreferences）
 */
public class PreferenceHelper {

	/**
	 * Renaming this file name or any key makes previously saved values read back as their
	 * defaults.
	 */
	private static final String PREF_NAME = "mixin_preference_helper";
	private static final String KEY_APP_EXIT = "app_exit";
	private static final String KEY_APPSTART_FLAG = "appstart_flag";
	private static final String KEY_CHECK_FLAG = "check_flag";
	private static final String KEY_PUSH_TIME = "push_time";
	private static final String KEY_PROMPT_IGNORE_BATTERY_OPT = "prompt_ignore_battery_opt";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** 应用是否已退出（退出后收到推送直接进锁屏） */
	public static boolean getAppExit(Context context) {
		// Defaults to false, so a fresh install counts as not exited.
		return getPrefs(context).getBoolean(KEY_APP_EXIT, false);
	}

	public static void setAppExit(Context context, boolean exit) {
		// commit writes synchronously; its success result is discarded here and in the other
		// setters.
		getPrefs(context).edit().putBoolean(KEY_APP_EXIT, exit).commit();
	}

	/** 从手势解锁界面进入时为 1，锁屏界面读到后清零 */
	public static int getAppstartFlag(Context context) {
		return getPrefs(context).getInt(KEY_APPSTART_FLAG, 0);
	}

	public static void setAppstartFlag(Context context, int flag) {
		getPrefs(context).edit().putInt(KEY_APPSTART_FLAG, flag).commit();
	}

	/** 手势密码验证通过时为 1，输错三次时为 0 */
	public static int getCheckFlag(Context context) {
		return getPrefs(context).getInt(KEY_CHECK_FLAG, 0);
	}

	public static void setCheckFlag(Context context, int flag) {
		getPrefs(context).edit().putInt(KEY_CHECK_FLAG, flag).commit();
	}

	/** 上次提示推送通知的时间（毫秒），没有时为 0 */
	public static long getPushtime(Context context) {
		return getPrefs(context).getLong(KEY_PUSH_TIME, 0L);
	}

	public static void setPushtime(Context context, long time) {
		getPrefs(context).edit().putLong(KEY_PUSH_TIME, time).commit();
	}

	/** 是否提示加入电池优化白名单，选了“不再提示”后为 false */
	public static boolean getPromptIgnoreBatteryOpt(Context context) {
		// Defaults to true, so the prompt appears until something stores false.
		return getPrefs(context).getBoolean(KEY_PROMPT_IGNORE_BATTERY_OPT, true);
	}

	public static void setPromptIgnoreBatteryOpt(Context context, boolean prompt) {
		getPrefs(context).edit().putBoolean(KEY_PROMPT_IGNORE_BATTERY_OPT, prompt).commit();
	}
}
