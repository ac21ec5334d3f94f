/*
 * Sets up the AppContext, the input method manager and the screen size in onCreate for every
 * screen that extends it. It runs the shared auto-lock check in onResume and calls
 * AppManager.finishActivity in onDestroy. checkAutoLock is static and package-visible so that
 * BaseFragmentActivity runs the same check on the same flags. The rest are small helpers for
 * toasts, starting screens and the status bar.
 */
package com.dortarex.mixin.app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.MainFragment;

/**
 * 页面基类：全局AppContext、软键盘、屏幕尺寸、提示与跳转，回到前台时的自动锁屏。
 * 页面自己调用AppManager.addActivity，销毁时在此移出。
 */
public class BaseActivity extends Activity {

	protected AppContext ac;
	protected InputMethodManager imm;
	/** 屏幕宽高(像素) */
	protected int mScreenWidth;
	protected int mScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application must be an AppContext, or this cast throws on every screen.
		ac = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume of any subclass, so whichever screen the user comes back to performs
		// the check.
		checkAutoLock(ac);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * 自动锁屏：应用转入后台或熄屏后(isForeGround为false)第一个回到前台的页面检查一次。
	 * 锁屏开关打开时，由主页面按锁屏类型和ActivityLifecycleCallback/熄屏记下的锁屏时间决定是否进入锁屏界面。
	 * 锁屏开关在跳转相机、相册、短信等前关闭，从那里回来不锁屏。
	 */
	static void checkAutoLock(AppContext ac) {
		// Only the first screen to resume after the flag was cleared gets past this.
		if (ac.isForeGround()) {
			return;
		}
		// The flag is set before the switch is checked, so later resumes return early even when
		// the switch is closed and nothing locks.
		ac.setForeGround(true);
		if (ac.getLockScreenSwitch() == EnumType.SwitchStatus.OPEN.value) {
			for (Activity activity : ac.getCurrentActivities()) {
				// Only open MainFragment instances decide on the lock; with none open, nothing
				// locks here.
				if (activity instanceof MainFragment) {
					((MainFragment) activity).checkScreenLock(new Intent());
				}
			}
		}
	}

	public void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/** 居中提示 */
	public void showMessage(String message) {
		ac.showToastShortCenter(message);
	}

	public void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** 以系统默认方式关闭页面 */
	public void defaultFinish() {
		finish();
	}

	/** 状态栏着色为应用主色(5.0起) */
	protected void initStatusBar() {
		// setStatusBarColor exists only from API 21, so older versions keep the theme's status
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.home_tab_blue));
		}
	}
}
