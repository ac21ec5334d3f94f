/*
 * Plays a decrypted voice file with one MediaPlayer prepared synchronously in onCreate. play and
 * pause toggle the button image and start or stop a Handler loop. That loop copies the current
 * position to the seek bar and time label. The bar's maximum is the duration, so its progress is
 * in milliseconds. Completion stops the loop and resets player, bar and label to zero; onPause and
 * onDestroy stop the loop, and onDestroy also releases the player.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.UnitConversion;

/**
 * 播放解密后的语音文件(mp3、amr)：播放/暂停、进度条、时间。
 */
public class VoiceFileDetailInfo extends DecryptedFileActivity implements MediaPlayer.OnCompletionListener {

	private final String TAG = "VoiceFileDetailInfo";

	private ImageView playIv;
	private SeekBar progressSb;
	private TextView playingTimeTv;
	private MediaPlayer mediaPlayer;

	private Handler handler = new Handler();
	/** 播放中每600毫秒刷新进度 */
	private Runnable tick = new Runnable() {

		@Override
		public void run() {
			// Runs on the main thread; only play posts it, and pause, onCompletion and onDestroy
			// remove it, the last before the player is released.
			int position = mediaPlayer.getCurrentPosition();
			playingTimeTv.setText(UnitConversion.msCurrentToTimeMmSs(position));
			progressSb.setProgress(position);
			handler.postDelayed(this, 600);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFile(R.layout.activity_voice_view);
		playIv = (ImageView) findViewById(R.id.iv_voice_view_play);
		progressSb = (SeekBar) findViewById(R.id.sp_voice_player_playprogress);
		playingTimeTv = (TextView) findViewById(R.id.tv_voice_playing_time);
		TextView durationTv = (TextView) findViewById(R.id.tv_voice_player_playering_duration);
		playIv.setOnClickListener(this);
		progressSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser limits seeking to drags; the tick's own setProgress calls arrive here
				// with fromUser false and are ignored.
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
		// Duration is in milliseconds, so a 65000 ms clip gives the bar a max of 65000.
		progressSb.setMax(mediaPlayer.getDuration());
		durationTv.setText(UnitConversion.msCurrentToTimeMmSs(mediaPlayer.getDuration()));
		play();
	}

	@Override
	public void onClick(View v) {
		// The back and info buttons fall through to the base handler.
		if (v.getId() != R.id.iv_voice_view_play) {
			super.onClick(v);
		} else if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				pause();
			} else {
				play();
			}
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
		super.onDestroy();
	}
}
