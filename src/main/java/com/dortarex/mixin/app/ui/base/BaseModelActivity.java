/*
 * Sets the foreground flag before super.onResume, so BaseActivity's auto-lock check returns at
 * once.
 */
package com.dortarex.mixin.app.ui.base;

/**
 * 启动页与锁屏页的基类：它们自身不触发自动锁屏，显示时即视为已回到前台，解锁后的页面不再锁一次。
 */
public class BaseModelActivity extends BaseActivity {

	@Override
	protected void onResume() {
		ac.setForeGround(true);
		super.onResume();
	}
}
