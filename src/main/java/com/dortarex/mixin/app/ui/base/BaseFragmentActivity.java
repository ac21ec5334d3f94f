/*
 * Gives FragmentActivity screens the same AppContext, input method manager, auto-lock check on
 * resume and AppManager.finishActivity on destroy that BaseActivity has, but without the screen
 * size or the other helpers.
 */
package com.dortarex.mixin.app.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;

/**
 * 含Fragment页面的基类，与BaseActivity相同的AppContext、软键盘、提示和自动锁屏。
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected AppContext ac;
	protected InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ac = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calls the static check in BaseActivity, so both base classes read and set the same
		// foreground flag.
		BaseActivity.checkAutoLock(ac);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
