package com.dortarex.mixin.app.util.FileBrower;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.io.File;

/**
 * 播放解密后的语音文件(mp3、amr)：播放/暂停、进度条、时间。Bundle from FileFormatToOpen: "path",
 * "ShowFileInfo", "ClearFile" (the decrypted copy is deleted on leaving). The right button opens
 * CloudFileDetailInfo.
 */
public class VoiceFileDetailInfo extends BaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	private final String TAG = "VoiceFileDetailInfo";

	private ImageView playIv;
	private SeekBar progressSb;
	private TextView playingTimeTv;
	private MediaPlayer mediaPlayer;
	private String path;
	private ShowFileInfo info;
	private boolean clearFile;

	private Handler handler = new Handler();
	/** 播放中每600毫秒刷新进度 */
	private Runnable tick = new Runnable() {

		@Override
		public void run() {
			int position = mediaPlayer.getCurrentPosition();
			playingTimeTv.setText(UnitConversion.msCurrentToTimeMmSs(position));
			progressSb.setProgress(position);
			handler.postDelayed(this, 600);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_view);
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
		playIv = (ImageView) findViewById(R.id.iv_voice_view_play);
		progressSb = (SeekBar) findViewById(R.id.sp_voice_player_playprogress);
		playingTimeTv = (TextView) findViewById(R.id.tv_voice_playing_time);
		TextView durationTv = (TextView) findViewById(R.id.tv_voice_player_playering_duration);
		playIv.setOnClickListener(this);
		progressSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		playingTimeTv.setText(UnitConversion.msCurrentToTimeMmSs(0));

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			mediaPlayer.release();
			mediaPlayer = null;
			showShortToast(R.string.cloud_file_detail_file_not_support_preview);
			return;
		}
		progressSb.setMax(mediaPlayer.getDuration());
		durationTv.setText(UnitConversion.msCurrentToTimeMmSs(mediaPlayer.getDuration()));
		play();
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
		case R.id.iv_voice_view_play:
			if (mediaPlayer == null) {
				break;
			}
			if (mediaPlayer.isPlaying()) {
				pause();
			} else {
				play();
			}
			break;
		default:
			break;
		}
	}

	private void play() {
		mediaPlayer.start();
		playIv.setBackgroundResource(R.drawable.voice_pause_bt);
		handler.post(tick);
	}

	private void pause() {
		mediaPlayer.pause();
		playIv.setBackgroundResource(R.drawable.voice_play_bt);
		handler.removeCallbacks(tick);
	}

	/**
	 * Back at the start, ready to play again.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(tick);
		playIv.setBackgroundResource(R.drawable.voice_play_bt);
		mediaPlayer.seekTo(0);
		progressSb.setProgress(0);
		playingTimeTv.setText(UnitConversion.msCurrentToTimeMmSs(0));
	}

	@Override
	protected void onPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (clearFile && path != null) {
			new File(path).delete();
		}
		super.onDestroy();
	}
}
