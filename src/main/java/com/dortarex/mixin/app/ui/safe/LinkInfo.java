/*
 * Shows when a safe text or link was saved and where it came from, both taken from the intent
 * extras. The back button closes the screen. getFromText is static and package-visible, so it can
 * be used without an instance.
 */
package com.dortarex.mixin.app.ui.safe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.UnitConversion;

/**
 * 保险箱文本、链接的信息：保存时间和来源。Extras safeLinkTime (ms) and safeLinkForm (the
 * SafeFile's fromName).
 */
public class LinkInfo extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_info);
		AppManager.getAppManager().addActivity(this);

		Button backBt = (Button) findViewById(R.id.btn_back_btn);
		TextView titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		TextView timeTv = (TextView) findViewById(R.id.create_time);
		TextView fromTv = (TextView) findViewById(R.id.tv_safe_file_where);

		titleTv.setText(R.string.cloud_detail_info_text);
		backBt.setOnClickListener(this);
		// A missing time extra gives 0.
		timeTv.setText(UnitConversion.dateCurrentToDate(getIntent().getLongExtra("safeLinkTime", 0), null));
		fromTv.setText(getFromText(this, getIntent().getStringExtra("safeLinkForm")));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back_btn) {
			finish();
		}
	}

	/**
	 * Shows a SafeFile's fromName: the SafeFromWhere codes become their labels, anything else is
	 * the sender's name of a message saved from a chat.
	 */
	static String getFromText(Context context, String fromName) {
		// A null or empty value gives an empty label.
		if (TextUtils.isEmpty(fromName)) {
			return "";
		} else if (EnumType.SafeFromWhere.Myself.value.equals(fromName)) {
			return context.getString(R.string.safe_file_from_myself);
		} else if (EnumType.SafeFromWhere.SafeGallery.value.equals(fromName)) {
			return context.getString(R.string.safe_file_from_image);
		} else if (EnumType.SafeFromWhere.SafeBox.value.equals(fromName)) {
			return context.getString(R.string.safe_file_from_safebox);
		} else if (EnumType.SafeFromWhere.CloudFiles.value.equals(fromName)) {
			return context.getString(R.string.safe_file_from_cloud);
		} else if (EnumType.SafeFromWhere.FriendCircle.value.equals(fromName)) {
			// Friend-circle entries use the friend_open_btn text as their label.
			return context.getString(R.string.friend_open_btn);
		}
		// A value that matches no code is shown as it is.
		return fromName;
	}
}
