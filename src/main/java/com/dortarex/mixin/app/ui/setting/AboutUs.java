/*
 * Shows the About screen: the app's version name from the package manager, a contact entry that
 * opens an email chooser, a logo that shows a build number in a toast, and a back button that
 * closes the screen. Views annotated with @ViewById and the back click are wired by the
 * AndroidAnnotations-generated subclass, while the contact and logo views are looked up and wired
 * by hand in initView.
 */
package com.dortarex.mixin.app.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.about_us)
public class AboutUs extends BaseActivity implements View.OnClickListener {

	private final String TAG = "AboutUs";
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.tv_about_us_version)
	TextView versionTv;
	TextView tv_contact_us;
	ImageView iv_logo;
	PackageInfo info;

	/**
	 * Runs after the generated subclass has injected the annotated views; if the package lookup
	 * fails, the version text keeps its layout value and the error is logged.
	 */
	@AfterViews
	void initView() {
		titleTv.setText(R.string.about_us);
		try {
			info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionTv.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, e.toString());
		}
		tv_contact_us = (TextView) findViewById(R.id.tv_contact_us);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		tv_contact_us.setOnClickListener(this);
		iv_logo.setOnClickListener(this);
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * Handles only the two views wired by hand in initView; any other id does nothing.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_contact_us:
			Intent i = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "bugs@mail.example" });
			startActivity(Intent.createChooser(i,
					ac.getString(R.string.title_chose_email)));
			break;

		case R.id.iv_logo:
			Toast.makeText(this, "BUILD_VERSION:" + 159, Toast.LENGTH_LONG)
					.show();
			break;
		}
	}
	
	@Click(R.id.btn_back_btn)
	void onClick(){
		finish();
	}

}
