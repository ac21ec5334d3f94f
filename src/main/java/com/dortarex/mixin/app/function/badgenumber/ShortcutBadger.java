package com.dortarex.mixin.app.function.badgenumber;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a number on the app's launcher icon by broadcasting the badge intent that badge-aware
 * launchers listen for (the launcher decides whether to show it).
 */
public class ShortcutBadger {

	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String EXTRA_BADGE_COUNT = "badge_count";
	private static final String EXTRA_BADGE_PACKAGE = "badge_count_package_name";
	private static final String EXTRA_BADGE_CLASS = "badge_count_class_name";

	/**
	 * @param badgeCount the number to show; 0 clears the badge
	 * @throws ShortcutBadgeException for a negative count or when the app has no launcher activity
	 */
	public static void setBadge(Context context, int badgeCount) throws ShortcutBadgeException {
		if (badgeCount < 0) {
			throw new ShortcutBadgeException("badge count must not be negative: " + badgeCount);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName launcher = launch == null ? null : launch.getComponent();
		if (launcher == null) {
			throw new ShortcutBadgeException("no launcher activity for " + context.getPackageName());
		}
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra(EXTRA_BADGE_COUNT, badgeCount);
		intent.putExtra(EXTRA_BADGE_PACKAGE, launcher.getPackageName());
		intent.putExtra(EXTRA_BADGE_CLASS, launcher.getClassName());
		context.sendBroadcast(intent);
	}
}
