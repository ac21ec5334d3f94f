package com.dortarex.mixin.app.util.FileBrower;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;

import java.io.File;

/**
 * 解密后文件的查看页共用部分。Bundle from FileFormatToOpen: "path", "ShowFileInfo", "ClearFile"
 * (the decrypted copy is deleted on leaving). The right button opens CloudFileDetailInfo.
 */
abstract class DecryptedFileActivity extends BaseActivity implements View.OnClickListener {

	protected String path;
	private ShowFileInfo info;
	private boolean clearFile;

	/**
	 * Shows the layout, reads the bundle and sets up the title bar.
	 */
	protected void showFile(int layoutId) {
		setContentView(layoutId);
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
		// A screen that is only recreated (e.g. after a rotation) shows the same file again, so
		// the copy stays.
		if (clearFile && path != null && !isChangingConfigurations()) {
			new File(path).delete();
		}
		super.onDestroy();
	}
}
