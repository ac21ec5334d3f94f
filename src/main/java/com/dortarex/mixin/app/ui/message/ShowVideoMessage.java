/*
 * Plays a video message passed as a serialized MessageBean under "messageBean". A bean not yet
 * decrypted goes to goToDecryption, which works on a background thread and reports each stage to
 * handleDecryption on the UI thread with code 1 for start, 99 for success and 100 for failure.
 * Success plays the decrypted file and starts the message's destroy countdown. A bean already
 * decrypted plays its stored decrypted path directly, or closes with a toast when that path is
 * missing or too short. The back button, the back key and the unplayable case all leave through
 * goBack, which returns RESULT_OK.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 显示视频消息
 * 
 */
@EActivity(R.layout.show_video_message)
public class ShowVideoMessage extends BaseActivity {

    /**
     * Starts empty and is replaced by the intent's bean; decryption then updates status, path and
     * destroy time on this object.
     */
    private MessageBean bean = new MessageBean();
    private GoogleApiClient client;
    
    @ViewById(R.id.tv_title_prompt)
    TextView titleTv;
    @ViewById(R.id.btn_back_btn)
    Button backBt;
    @ViewById(R.id.vv_show_video_message_video)
    VideoView videoview;
    @ViewById(R.id.pb_show_video_message_loading)
    ProgressBar loadingBar;
    
    @AfterViews
    void initView(){
    	titleTv.setText(R.string.message_details_play_video);
    	AppManager.getAppManager().addActivity(ShowVideoMessage.this);
    	 if (getIntent().hasExtra("messageBean")) {
             bean = (MessageBean) getIntent().getExtras().getSerializable("messageBean");
         }
         // Kept hidden until playVideo shows it, so during decryption only the loading bar is
         // visible.
         videoview.setVisibility(View.GONE);
         int decryptStatus = bean.getDecryptStatus();
         if(decryptStatus == EnumType.DecryptStatus.NOT_YET.value){
        	 goToDecryption();
         }else{
        	 String decryptContent = bean.getDecryptContent();
             // A missing path or one shorter than 2 characters is treated as unplayable; the toast
             // says the video cannot be played and the screen closes.
             if (decryptContent == null || (decryptContent != null && decryptContent.length() < 2)) {
                 Toast.makeText(ShowVideoMessage.this, "无法播放该视频", Toast.LENGTH_SHORT).show();
                 goBack();
             } else {
            	 playVideo();
             }
         }
    }
    @Click(R.id.btn_back_btn)
    void onClick(View view){
    	switch (view.getId()) {
		case R.id.btn_back_btn:
			 goBack();
			break;

		default:
			break;
		}
    }
    @Background
    protected void goToDecryption() {
        String outPath = "";
        // Each Message is handed to handleDecryption, so a fresh one is obtained after the start
        // notice instead of reusing it.
        android.os.Message msg = android.os.Message.obtain();
        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.value);
        msg.what = 1;
        handleDecryption(msg);
        msg = android.os.Message.obtain();
        try {
            PersonalService personalService = PersonalService.getPersonalService(ac);
            // Two-step key chain: the login base password decrypts the message's random key, and
            // that key then decrypts the content.
            String password = personalService.getLoginBasePassword(ac.getLoginUserId());
            String randomKey = bean.getRandomKey();
            // Without a random key nothing can be decrypted, so the bean is marked failed and code
            // 100 is reported.
            if (TextUtils.isEmpty(randomKey)) {
                bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
                msg.what = 100;
                msg.obj = bean;
                handleDecryption(msg);
            } else {
                String messageType = bean.getMessageType();
                String content = bean.getContent();
                String temKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
                if (EnumType.MessageType.TEXT.value.equals(messageType)) {
                    AESFileUtils.decryptText(content, temKey);
                } else {
                    // Video content is written to a decrypt_-prefixed copy of the content's file
                    // name in the account's Descrypt folder; that path becomes the decrypted
                    // content playVideo opens.
                    outPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/decrypt_"
                            + FileUtils.getFileName(content);

                    AESFileUtils.decryptFile(content, outPath, temKey);
                }
                bean.setDecryptContent(outPath);
                msg.what = 99;
                handleDecryption(msg);
            }
        } catch (Exception e) {
            msg.what = 100;
            msg.obj = e;
            handleDecryption(msg);
        }
    }
    /**
     * Runs on the UI thread, so the background method can call it and still touch views.
     */
    @UiThread
    protected void handleDecryption(android.os.Message msg){
    	 switch (msg.what) {
         case 1: {// 开启解密
        	 loadingBar.setVisibility(View.VISIBLE);
             bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.value);
             break;
         }
         case 99: {// 解密成功
             bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
             // liveTime is in seconds; for a liveTime of 30 the message is due for destruction
             // 30000 ms after decryption finished.
             long destroyTime = System.currentTimeMillis() + (bean.getLiveTime() * 1000L);
             bean.setDestroyTime(destroyTime);
             bean.setShowData(true);
             playVideo();
             MessageService messageService = MessageService.getMessageService(ac);
             // The destroy time is stored against the client message id so it persists beyond this
             // screen.
             messageService.setDestroyTimeByMessageId(bean.getClientMsgId(), destroyTime);
             break;
         }
         // On failure only the loading bar is hidden; the screen stays open with neither video nor
         // loading bar.
         case 100: {// 解密失败
        	 loadingBar.setVisibility(View.GONE);
             break;
         }
         default:
             break;
         }
    }
    private void playVideo(){
    	loadingBar.setVisibility(View.GONE);
    	videoview.setVisibility(View.VISIBLE);
        // The controller is anchored to the video view so its playback controls appear over it.
        MediaController mediacontroller = new MediaController(ShowVideoMessage.this);
        mediacontroller.setVisibility(View.VISIBLE);
        mediacontroller.setAnchorView(videoview);
        // The decrypted content string is used as the video URI.
        Uri video = Uri.parse(bean.getDecryptContent());
        videoview.setMediaController(mediacontroller);
        videoview.setVideoURI(video);
        videoview.requestFocus();
        // Playback starts only once the player reports the source is prepared.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    videoview.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returning false leaves the error to VideoView's default handling.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
    }
    
    /**
     * RESULT_OK is set on every exit, including after failures, so the caller cannot tell them
     * apart by result code.
     */
    private void goBack(){
    	setResult(Activity.RESULT_OK);
    	finish();
    }
    @Override
    public void onBackPressed() {
    	 goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
