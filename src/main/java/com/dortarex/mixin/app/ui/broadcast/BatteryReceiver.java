/*
 * Logs the battery level and the plug state from each broadcast it receives; a missing extra is
 * logged as -1.
 */
package com.dortarex.mixin.app.ui.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dortarex.mixin.app.util.LogUtil;

/**
 * 电量变化广播(AppContext注册)：记入日志。
 */
public class BatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.i("BatteryReceiver", "level:" + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
				+ ", plugged:" + intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
	}
}
