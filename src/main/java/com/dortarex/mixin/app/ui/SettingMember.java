/*
 * Shows the member-privilege screen with a title and a language-specific header image. Tapping the
 * integral entry opens IntegralExchangeActivity, and tapping the back button closes the screen.
 */
package com.dortarex.mixin.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.integral.ui.IntegralExchangeActivity;

/**
 * 会员特权
 */
public class SettingMember extends BaseActivity implements android.view.View.OnClickListener {

	private Button btn_right_bt;
	private TextView title_promtp;
	private FrameLayout memberIntegralConversion;
	private LinearLayout memberHighPurchase;
	private TextView vip_privileges_cloud;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_my_member);
		initView();
	}

	private void initView() {
		// Despite its name, this field holds the title bar's back button, which closes the screen.
		btn_right_bt = (Button) findViewById(R.id.btn_back_btn);
		btn_right_bt.setOnClickListener(this);
		
		title_promtp = (TextView) findViewById(R.id.tv_title_prompt);
		title_promtp.setText(getString(R.string.member_privilege));
		
		memberIntegralConversion = (FrameLayout) findViewById(R.id.member_integral_conversion);
		memberIntegralConversion.setOnClickListener(this);
		
		memberHighPurchase = (LinearLayout) findViewById(R.id.member_high_purchase);
		// No case in onClick matches this view's id, so a click on it reaches the default branch
		// and does nothing.
		memberHighPurchase.setOnClickListener(this);
		
		vip_privileges_cloud = (TextView) findViewById(R.id.vip_privileges_cloud);
		
		String SystemCurrent = AppContext.getApplication().getSystemCurrentLanguage();

		// Chooses the header image from the system locale string: "zh_CN" gets the default image,
		// and "zh_HK" or "zh_TW" get the _hk variant. Any other value, such as "en_US", falls back
		// to the _en image.
		if (SystemCurrent.equals("zh_CN")) {
			vip_privileges_cloud.setBackgroundResource(R.drawable.member_haed);
		} else if (SystemCurrent.equals("zh_HK") || SystemCurrent.equals("zh_TW")) {
			vip_privileges_cloud.setBackgroundResource(R.drawable.member_haed_hk);
		} else {
			vip_privileges_cloud.setBackgroundResource(R.drawable.member_haed_en);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.member_integral_conversion:
			integral();
			break;
		default:
			break;
		}
	}

	private void integral() {
		Intent intent = new Intent(this,IntegralExchangeActivity.class); 
		startActivity(intent);  
	}
	
}
