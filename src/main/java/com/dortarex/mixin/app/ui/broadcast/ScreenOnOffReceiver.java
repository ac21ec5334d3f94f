/*
 * Stores the screen state, on or off, in AppContext each time a screen broadcast arrives; any
 * other action leaves the stored state as it was.
 */
package com.dortarex.mixin.app.ui.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.config.EnumType;

/**
 * 亮屏/熄屏广播(AppContext注册)：记录屏幕状态，推送与通知据此判断。
 * 锁屏时间由ActivityLifecycleCallback和主页面在熄屏、转入后台时记下，回到前台时BaseActivity检查。
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the Application context, so the app's Application must be an AppContext for this
		// cast.
		AppContext ac = (AppContext) context.getApplicationContext();
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			ac.setScreenStatus(EnumType.ScreenStatus.ON.value);
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			ac.setScreenStatus(EnumType.ScreenStatus.OFF.value);
		}
	}
}
