package com.dortarex.mixin.app.util.FileBrower;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.pageindicator.PhotoView;

import java.io.File;

/**
 * 查看解密后的图片(含GIF)。Bundle from FileFormatToOpen: "path", "ShowFileInfo", "ClearFile"
 * (the decrypted copy is deleted on leaving). The right button opens CloudFileDetailInfo.
 */
public class ImageViewActivity extends BaseActivity implements View.OnClickListener {

	private String path;
	private ShowFileInfo info;
	private boolean clearFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		AppManager.getAppManager().addActivity(this);

		Bundle bundle = getIntent().getExtras();
		path = bundle.getString("path");
		info = (ShowFileInfo) bundle.getSerializable("ShowFileInfo");
		clearFile = bundle.getBoolean("ClearFile", false);

		findViewById(R.id.btn_back_btn).setOnClickListener(this);
		if (info != null) {
			((TextView) findViewById(R.id.tv_title_prompt)).setText(info.getFile_Name());
			Button infoBt = (Button) findViewById(R.id.btn_right_bt);
			infoBt.setVisibility(View.VISIBLE);
			infoBt.setOnClickListener(this);
		}

		PhotoView imageView = (PhotoView) findViewById(R.id.iv_image_view);
		Glide.with(this).load(path).fitCenter().error(R.drawable.app_pictures_default).into(imageView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.btn_right_bt:
			Intent intent = new Intent(this, CloudFileDetailInfo.class);
			intent.putExtra("ShowFileInfo", info);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (clearFile && path != null) {
			new File(path).delete();
		}
		super.onDestroy();
	}
}
