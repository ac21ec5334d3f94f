/*
 * Shows the text passed in the "result" extra under the scanner-result title, with a back button
 * that closes the screen. AndroidAnnotations generates the subclass that inflates capture_result
 * and injects the views before initView runs.
 */
package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.capture_result)
public class CaptureResult extends BaseActivity {
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.tv_capture_result)
	TextView resultTv;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.scanner_result);
		Intent data = getIntent();
		String result = "";
		// Without the extra, the result view shows an empty string.
		if (data.hasExtra("result")) {
			result = data.getStringExtra("result");
		}
		resultTv.setText(result);
		AppManager.getAppManager().addActivity(this);
	}

	@Click(R.id.btn_back_btn)
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
