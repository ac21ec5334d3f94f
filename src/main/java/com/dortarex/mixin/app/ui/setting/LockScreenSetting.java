/*
 * Picker for the lock-screen delay. The caller passes the current value as the int extra
 * "lockType", and the matching row shows its mark image. Tapping any row stores the chosen type
 * and returns it as the "lockType" extra with RESULT_OK, then closes. The back button goes through
 * the same click method, so it also returns RESULT_OK, carrying the value the screen was opened
 * with.
 */
package com.dortarex.mixin.app.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 锁屏设置主页
 */
@EActivity(R.layout.lock_screen_setting)
public class LockScreenSetting extends BaseActivity {

	@ViewById(R.id.fl_lock_screen_now)
	FrameLayout nowTv;

	@ViewById(R.id.fl_lock_screen_one_minute)
	FrameLayout oneMinuteTv;

	@ViewById(R.id.fl_lock_screen_five_minute)
	FrameLayout fiveMinuteTv;

	@ViewById(R.id.fl_lock_screen_half_hour)
	FrameLayout halfHourTv;

	@ViewById(R.id.fl_lock_screen_never)
	FrameLayout neverTv;

	@ViewById(R.id.iv_lock_screen_now_mark)
	ImageView nowIv;

	@ViewById(R.id.iv_lock_screen_one_minute_mark)
	ImageView oneMinuteIv;

	@ViewById(R.id.iv_lock_screen_five_minute_mark)
	ImageView fiveMinuteIv;

	@ViewById(R.id.iv_lock_screen_half_hour_mark)
	ImageView halfHourIv;

	@ViewById(R.id.iv_lock_screen_never_mark)
	ImageView neverIv;

	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;

	@ViewById(R.id.btn_back_btn)
	Button backBt;

	/**
	 * Stays NOW when the caller sends no "lockType" extra.
	 */
	private int lockType = EnumType.LockType.NOW.value;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.lock_screen);

		// hasExtra guards the read; getInt on the extras Bundle returns 0 if the key holds no int.
		if(getIntent().hasExtra("lockType")) {
			Bundle b = getIntent().getExtras();
			lockType = b.getInt("lockType");
		}

		showLockValueByType(lockType);
		
		// Registers the activity with AppManager after the initial display is set.
		AppManager.getAppManager().addActivity(this);
	}

	@Click({ R.id.fl_lock_screen_now, R.id.fl_lock_screen_one_minute, R.id.fl_lock_screen_five_minute, R.id.fl_lock_screen_half_hour, R.id.fl_lock_screen_never, R.id.btn_back_btn })
	void onClick(View v) {
		// Each row click sets its type. Back falls through to default and leaves lockType
		// unchanged.
		switch (v.getId()) {
		case R.id.fl_lock_screen_now:
			lockType = EnumType.LockType.NOW.value;
			break;
		case R.id.fl_lock_screen_one_minute:
			lockType = EnumType.LockType.ONE_MINUTE.value;
			break;
		case R.id.fl_lock_screen_five_minute:
			lockType = EnumType.LockType.FIVE_MINUTE.value;
			break;
		case R.id.fl_lock_screen_half_hour:
			lockType = EnumType.LockType.HALF_HOUR.value;
			break;
		case R.id.fl_lock_screen_never:
			lockType = EnumType.LockType.NEVER.value;
			break;
		default:
			break;
		}

		// Every click, including back, sends a result. Example: opened with ONE_MINUTE and back
		// pressed, the caller receives ONE_MINUTE with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("lockType",lockType);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Shows exactly one mark when the type equals one of the five values. For any other value,
	 * every mark keeps its layout visibility.
	 */
	private void showLockValueByType(int lockType) {
		if(lockType == EnumType.LockType.NOW.value) {
			nowIv.setVisibility(View.VISIBLE);
			oneMinuteIv.setVisibility(View.GONE);
			fiveMinuteIv.setVisibility(View.GONE);
			halfHourIv.setVisibility(View.GONE);
			neverIv.setVisibility(View.GONE);
		} else if(lockType == EnumType.LockType.ONE_MINUTE.value) {
			nowIv.setVisibility(View.GONE);
			oneMinuteIv.setVisibility(View.VISIBLE);
			fiveMinuteIv.setVisibility(View.GONE);
			halfHourIv.setVisibility(View.GONE);
			neverIv.setVisibility(View.GONE);
		} else if(lockType == EnumType.LockType.FIVE_MINUTE.value) {
			nowIv.setVisibility(View.GONE);
			oneMinuteIv.setVisibility(View.GONE);
			fiveMinuteIv.setVisibility(View.VISIBLE);
			halfHourIv.setVisibility(View.GONE);
			neverIv.setVisibility(View.GONE);
		} else if(lockType == EnumType.LockType.HALF_HOUR.value) {
			nowIv.setVisibility(View.GONE);
			oneMinuteIv.setVisibility(View.GONE);
			fiveMinuteIv.setVisibility(View.GONE);
			halfHourIv.setVisibility(View.VISIBLE);
			neverIv.setVisibility(View.GONE);
		}else if(lockType == EnumType.LockType.NEVER.value) {
			nowIv.setVisibility(View.GONE);
			oneMinuteIv.setVisibility(View.GONE);
			fiveMinuteIv.setVisibility(View.GONE);
			halfHourIv.setVisibility(View.GONE);
			neverIv.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
