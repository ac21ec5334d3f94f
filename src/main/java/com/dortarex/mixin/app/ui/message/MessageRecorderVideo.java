/*
 * Records a video with the camera. The preview starts once the surface is created, and the record
 * button toggles between startRecord and stopRecord. tick redraws the elapsed time each second and
 * ends the recording at videoTimeLen. camera, recorder, recording and startTime are shared by
 * these steps. release cancels tick and frees the recorder before the camera; it runs on each
 * stop, each failure and each pause.
 */
package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.io.File;

/**
 * 录制视频：预览，点按开始/结束，最长videoTimeLen毫秒(到时自动结束)。
 * Returns RESULT_OK with "videoUrl" (the mp4 path) and "videoTimeLength" (ms); leaving otherwise
 * discards the recording.
 */
public class MessageRecorderVideo extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

	private final String TAG = "MessageRecorderVideo";

	private SurfaceHolder holder;
	private TextView stateTv;
	private Button recordBt;

	private Camera camera;
	private MediaRecorder recorder;
	private String videoPath;
	private long startTime;
	private int videoTimeLen;
	private boolean recording = false;

	private Handler handler = new Handler();
	/** 每秒刷新录制时长，到最长时长时结束 */
	private Runnable tick = new Runnable() {

		@Override
		public void run() {
			// uptimeMillis is not moved by wall-clock changes. With the default of 30000 ms, the
			// tick near 30 s sees time >= 30000 and ends the recording instead of redrawing.
			long time = SystemClock.uptimeMillis() - startTime;
			if (time >= videoTimeLen) {
				stopRecord();
				return;
			}
			stateTv.setText(UnitConversion.msCurrentToTimeMmSs(time));
			// Reposts itself every second until stopRecord or release removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_recorder_video);
		AppManager.getAppManager().addActivity(this);
		// The longest recording in ms; 30000 when the caller gives none.
		videoTimeLen = getIntent().getIntExtra("videoTimeLen", 30000);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_recorder_video);
		stateTv = (TextView) findViewById(R.id.tv_recorder_surface_state);
		recordBt = (Button) findViewById(R.id.bt_recorder_video);
		findViewById(R.id.btn_back_btn).setOnClickListener(this);
		recordBt.setOnClickListener(this);
		stateTv.setText(UnitConversion.msCurrentToTimeMmSs(0));

		holder = surfaceView.getHolder();
		// The camera opens in surfaceCreated, once the surface that the preview needs exists.
		holder.addCallback(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.bt_recorder_video:
			if (recording) {
				stopRecord();
			} else {
				startRecord();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	@Override
	protected void onPause() {
		// 录制中离开则放弃本次录制
		if (recording) {
			// release runs before the file is deleted so the recorder stops writing to it;
			// finishing without setResult returns RESULT_CANCELED.
			release();
			new File(videoPath).delete();
			finish();
		} else {
			release();
		}
		super.onPause();
	}

	/**
	 * Opens the back camera and shows its preview. Any failure leaves camera null.
	 */
	private boolean openCamera() {
		// Already open, as when startRecord follows surfaceCreated.
		if (camera != null) {
			return true;
		}
		try {
			camera = Camera.open();
			// Rotates the preview by 90 degrees; setOrientationHint(90) in startRecord rotates the
			// recorded file to match.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			return true;
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			release();
			return false;
		}
	}

	private void startRecord() {
		File dir = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/UpdateTemp/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Each recording gets a new file, named by the current time in ms, under the account's
		// UpdateTemp folder.
		videoPath = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4";
		try {
			if (!openCamera()) {
				throw new IllegalStateException("no camera");
			}
			// The camera must be unlocked before MediaRecorder can take it over through setCamera.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			// MediaRecorder needs this order: sources, then output format, then encoders and size,
			// then output file, prepare and start. Calls out of order throw IllegalStateException,
			// which the catch turns into the failure toast.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(640, 480);
			// 1024 * 1024 gives 1,048,576 bits per second.
			recorder.setVideoEncodingBitRate(1024 * 1024);
			recorder.setOrientationHint(90);
			recorder.setOutputFile(videoPath);
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			release();
			showShortToast(R.string.message_recorder_video_failed);
			return;
		}
		// recording is set only after start succeeds, so after a failed start the button still
		// acts as start.
		recording = true;
		startTime = SystemClock.uptimeMillis();
		recordBt.setBackgroundResource(R.drawable.recording2x);
		// The first tick runs one second after recording starts.
		handler.postDelayed(tick, 1000);
	}

	/**
	 * Ends the recording and returns it; a recorder that fails to stop leaves no usable file.
	 */
	private void stopRecord() {
		handler.removeCallbacks(tick);
		recording = false;
		// Clamped to the limit: if the tick stops at 30012 ms with a 30000 ms limit, 30000 is
		// reported.
		long timeLength = Math.min(SystemClock.uptimeMillis() - startTime, videoTimeLen);
		boolean ok = true;
		try {
			// stop throws a RuntimeException when no valid data was recorded, for example when
			// stopped right after start; that file is then deleted.
			recorder.stop();
		} catch (RuntimeException e) {
			LogUtil.e(TAG, e.toString());
			ok = false;
		}
		// Frees the recorder and camera before the result is set and the screen finishes.
		release();
		if (ok) {
			Intent data = new Intent();
			data.putExtra("videoUrl", videoPath);
			data.putExtra("videoTimeLength", timeLength);
			setResult(RESULT_OK, data);
		} else {
			new File(videoPath).delete();
			showShortToast(R.string.message_recorder_video_failed);
		}
		finish();
	}

	private void release() {
		handler.removeCallbacks(tick);
		recording = false;
		// The recorder is released first because it was using the camera.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
