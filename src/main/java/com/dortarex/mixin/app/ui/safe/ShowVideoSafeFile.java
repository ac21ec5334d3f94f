/*
 * Shows an encrypted safe-box video: first a thumbnail with a play area, then, on tap, a
 * background decryption to a temporary file that is played in a VideoView. The SafeFile passed in
 * the intent is the shared state. goToDecryption runs off the UI thread and reports to
 * handleDecryption through message codes 1 (started), 99 (decrypted) and 100 (failed), and only
 * code 99 leads to playVideo. The info button opens the file's detail screen by file id.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * @ClassName: ShowVideoSafeFile
 * @Description: 展示视频
 *
 */
@EActivity(R.layout.show_video_safe_file)
public class ShowVideoSafeFile extends BaseActivity {
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.fl_safe_video_play)
	FrameLayout playLay;
	@ViewById(R.id.iv_safe_file_thumb_iv)
	ImageView thumbIv;
	@ViewById(R.id.vv_show_video_safe_file)
	VideoView videoview;
	@ViewById(R.id.fl_video_view_lay)
	FrameLayout videoViewLay;
	@ViewById(R.id.btn_right_bt)
	Button infoBt;

	/**
	 * Starts as an empty SafeFile so the screen still builds when the intent has no "safeFile"
	 * extra.
	 */
	private SafeFile file = new SafeFile();
	/**
	 * Progress dialog created on code 1 and dismissed on code 99 or 100.
	 */
	private Dialog mDialog = null;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.message_details_play_video);
		if(getIntent().hasExtra("safeFile")) {
			file = (SafeFile) getIntent().getExtras().getSerializable("safeFile");
		}
		infoBt.setVisibility(View.VISIBLE);
		infoBt.setBackgroundResource(R.drawable.safe_file_info_bt);
		// If the thumbnail cannot be decoded, the image view keeps its layout default and no
		// scaling is done.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getThumbPath());
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int heigth = bitmap.getHeight();
			// Scales the thumbnail to full screen width while keeping its aspect ratio; a 640x360
			// thumbnail on a 1080-pixel-wide screen gets 1080 * 360 / 640 = 607 pixels of height.
			// Multiplying before dividing keeps the integer result from dropping to zero, as 360 /
			// 640 alone would.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mScreenWidth * heigth / width);
			thumbIv.setLayoutParams(params);
			thumbIv.setImageBitmap(bitmap);
		}
		// The video layout stays hidden until decryption succeeds; until then the play area is
		// what the user taps.
		videoViewLay.setVisibility(View.GONE);
		playLay.setVisibility(View.VISIBLE);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Click({R.id.btn_back_btn, R.id.fl_safe_video_play, R.id.btn_right_bt })
	void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		case R.id.btn_right_bt:
			if(file != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("fileId", file.getFileId());
				// SafeFileInfo_ is the generated AndroidAnnotations subclass; the detail screen
				// receives only the id under "fileId".
				startActivity(SafeFileInfo_.class, bundle);
			}
			break;
		case R.id.fl_safe_video_play:
			goToDecryption();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a background thread because it reads the stored password and decrypts the whole
	 * file. One Message is reused and mutated, so each report passes a copy from
	 * Message.obtain(msg); the UI-thread call runs later and would otherwise see the later
	 * changes.
	 */
	@Background
	protected void goToDecryption() {
		Message msg = Message.obtain();
		file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.value);
		msg.what = 1;
		handleDecryption(Message.obtain(msg));
		try {
			String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
			String randomKey = file.getRandomKey();
			// Without a stored random key there is nothing to derive the file key from, so this
			// reports code 100 and the dialog is closed.
			if(TextUtils.isEmpty(randomKey)) {
				file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
				msg.what = 100;
				msg.obj = file;
				handleDecryption(Message.obtain(msg));
			} else {
				String content = file.getLargePath();
				// The stored random key is itself encrypted with the login password; decrypting it
				// gives the key for the video file.
				String decrypt = AESFileUtils.decryptText(file.getRandomKey(), password);
				String decryptFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Large/" + FileUtils.getFileName(content);
				File files = new File(decryptFilePath);
				// An existing non-empty decrypted copy is reused, so replaying the same video
				// skips decryption; an empty file counts as missing.
				if (!files.exists() || files.length() == 0) {
					AESFileUtils.decryptFile(content, decryptFilePath, decrypt);
				}
				// From here on largePath names the plain temporary file, which is what playVideo
				// parses into a Uri.
				file.setLargePath(decryptFilePath);
				file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
				msg.what = 99;
				handleDecryption(Message.obtain(msg));
			}
		} catch (Exception e) {
			// Any exception, from the password lookup or either decryption, ends as code 100
			// carrying the exception.
			file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
			msg.what = 100;
			msg.obj = e;
			handleDecryption(Message.obtain(msg));
		}
	}

	/**
	 * Runs on the UI thread because it shows dialogs, toasts and the video view. Codes 99 and 100
	 * check for a null dialog because they dismiss the one made on code 1; other codes are ignored
	 * and msg.obj is never read.
	 */
	@UiThread
	protected void handleDecryption(Message msg) {
		switch (msg.what) {
		case 1:
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.safe_file_decrypt_ing));
			mDialog.show();
			break;
		case 99:
			if(mDialog != null) {
				mDialog.dismiss();
			}
			playVideo();
			break;
		case 100:
			if(mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.safe_file_decrypt_failed);
			break;
		default:
			break;
		}
	}

	/**
	 * Swaps the thumbnail area for the video layout and plays the decrypted local file with
	 * standard MediaController controls; playback is started from the prepared callback.
	 */
	private void playVideo() {
		playLay.setVisibility(View.GONE);
		videoViewLay.setVisibility(View.VISIBLE);
		MediaController mediacontroller = new MediaController(ShowVideoSafeFile.this);
		mediacontroller.setVisibility(View.VISIBLE);
		mediacontroller.setAnchorView(videoview);
		Uri video = Uri.parse(file.getLargePath());
		videoview.setMediaController(mediacontroller);
		videoview.setVideoURI(video);
		videoview.requestFocus();
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				videoview.start();
			}
		});
	}

	/**
	 * Every exit, including the system back key, reports RESULT_OK to the caller before finishing.
	 */
	private void goBack() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
