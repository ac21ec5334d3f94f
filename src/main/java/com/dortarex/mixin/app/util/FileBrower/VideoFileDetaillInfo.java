/*
 * Plays a decrypted video or audio file in a VideoView with a MediaController; playback starts
 * once the player reports it is prepared.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dortarex.mixin.app.R;

/**
 * 播放解密后的视频、音频文件。
 */
public class VideoFileDetaillInfo extends DecryptedFileActivity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFile(R.layout.show_video_cloud_file);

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
	protected void onDestroy() {
		// Stops playback before the base onDestroy, which deletes the decrypted file when
		// ClearFile was set.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
