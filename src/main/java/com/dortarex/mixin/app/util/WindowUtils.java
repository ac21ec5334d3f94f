/*
 * Reads the screen width, changes an activity window's alpha, and checks which activity tops the
 * first running task.
 */
package com.dortarex.mixin.app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.WindowManager;

import java.util.List;

/**
 * 窗口相关工具
 */
public class WindowUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 设置窗口透明度（弹出菜单时把背景调暗，关闭后恢复为 1）
	 */
	public static void setWindowAlpha(Activity activity, float alpha) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha;
		// Changing lp alone has no effect until setAttributes applies it to the window.
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * 本应用最前面的界面是否为 cls
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity(Context context, Class<?> cls) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// Only the first running task is fetched, and only its top activity is compared.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName top = tasks.get(0).topActivity;
		// Full class names are compared, so a class with the same simple name in another package
		// does not match.
		return top != null && cls.getName().equals(top.getClassName());
	}
}
