package com.dortarex.mixin.app.util.FileBrower;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;

import java.io.File;

/**
 * 播放解密后的视频、音频文件。Bundle from FileFormatToOpen: "path", "ShowFileInfo", "ClearFile"
 * (the decrypted copy is deleted on leaving). The right button opens CloudFileDetailInfo.
 */
public class VideoFileDetaillInfo extends BaseActivity implements View.OnClickListener {

	private VideoView videoView;
	private String path;
	private ShowFileInfo info;
	private boolean clearFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video_cloud_file);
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

		videoView = (VideoView) findViewById(R.id.vv_show_video_cloud_file);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(path));
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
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
		videoView.stopPlayback();
		if (clearFile && path != null) {
			new File(path).delete();
		}
		super.onDestroy();
	}
}
