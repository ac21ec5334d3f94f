/*
 * Entry screen that offers only login or registration. The title bar's back button is hidden and
 * the hardware back key is consumed, so the user leaves only by opening one of those two screens.
 * On setup it switches the lock screen off and registers the activity with AppManager.
 */
package com.dortarex.mixin.app.ui.user;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.guide_login)
public class GuideLogin extends BaseActivity {
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.bt_guide_login_login)
	Button loginBt;
	@ViewById(R.id.bt_guide_login_regist)
	Button registBt;
	
	@AfterViews
	void init() {
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
		backBt.setVisibility(View.GONE);
		
		// Registering lets AppManager track this activity alongside the app's other screens.
		AppManager.getAppManager().addActivity(this);
	}
	
	@Click({R.id.bt_guide_login_regist, R.id.bt_guide_login_login})
	void onClick(final View v) {
		switch (v.getId()) {
		case R.id.bt_guide_login_regist:
			// AnnotationUtil.get supplies the Intent for the given activity class.
			startActivity(AnnotationUtil.get(Register.class));
			break;
		case R.id.bt_guide_login_login:
			startActivity(AnnotationUtil.get(Login.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 屏蔽back键返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so this screen cannot be closed that way.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
