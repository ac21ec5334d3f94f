/*
 * Displays one read-once message: it decrypts the message passed in the intent on a background
 * thread, shows it as text, picture, voice, video, link or animated GIF, and then asks
 * UIHelper.gotoDeleteMessage to delete it. initView reads the bean and starts goToDecryption,
 * which reports to handleDecryption through copied Message objects whose what codes 1, 99 and 100
 * mean started, finished and failed. Voice messages play only on demand: playVoice switches
 * between startPlaying and stopPlaying, which drive a MediaPlayer, a three-step light animation on
 * mRecordLightHandler and a per-second countdown on handler. onPause and onDestroy stop playback,
 * and goBack returns the updated bean as the activity result.
 */
package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.ShowWebView;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.pageindicator.PhotoView;
import com.dortarex.mixin.app.ui.pageindicator.PhotoViewAttacher;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations builds this activity from the show_burn_message layout and injects the
 * ViewById fields before initView runs, so those fields must not be used in field initializers.
 */
@SuppressLint("HandlerLeak")
@EActivity(R.layout.show_burn_message)
public class ShowBurnMessage extends BaseActivity {

	@ViewById(R.id.btn_back_btn)
	Button backBt;

	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;

	@ViewById(R.id.tv_show_burn_message_text)
	TextView textTv;

	@ViewById(R.id.pv_show_burn_message_pic)
	PhotoView picturePv;

	@ViewById(R.id.vv_show_burn_message_video)
	VideoView videoview;

	@ViewById(R.id.rl_show_burn_message_voice_bg)
	RelativeLayout voiceLay;
 
	
	@ViewById(R.id.bt_show_burn_message_press_to_play)
	Button pressToPlayBt;// 播放语音按钮
	
	@ViewById(R.id.iv_show_burn_message_anim_one)
	ImageView mRecordLight_1;// 录音动画
	private Animation mRecordLight_1_Animation;

	@ViewById(R.id.iv_show_burn_message_anim_two)
	ImageView mRecordLight_2;// 录音动画
	private Animation mRecordLight_2_Animation;

	@ViewById(R.id.iv_show_burn_message_anim_three)
	ImageView mRecordLight_3;// 录音动画
	private Animation mRecordLight_3_Animation;
	/**
	 * Found with findViewById in initView rather than injected; shown only for NOTIFY messages.
	 */
	private ImageView imageView_anim;
	private LinearLayout imageView_anim_layout;
    @ViewById(R.id.ll_show_burn_message_link_bg)
	LinearLayout linkLay;
	
	@ViewById(R.id.ll_show_burn_message_link_details)
	LinearLayout showLinkDetailsLl;// 显示链接文章详情

	@ViewById(R.id.tv_show_burn_message_link_title)
	TextView linkTitleTv;// 链接标题

	@ViewById(R.id.tv_show_burn_message_link_content)
	TextView linkContentTv;// 链接内容
	
	/**
	 * Created fresh for each voice playback and set back to null once released, so a non-null
	 * value means audio is loaded.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * Starts as an empty bean so the screen still works when the intent has no messageBean extra;
	 * goToDecryption changes its content and status in place and goBack returns it.
	 */
	private MessageBean bean = new MessageBean();
	
	/**
	 * Progress dialog created at what 1 and dismissed at 99 or 100.
	 */
	private Dialog mDialog;
	
	 /**
	  * Seconds left on the voice countdown shown on the play button; reset from
	  * bean.getTimeLength() on each playback and lowered by handler.
	  */
	 private long TimeSum =0;
	
	/**
	 * Drives the light animation: what 0, 1 and 2 show lights one, two and three, and 3 hides all
	 * of them and cancels their animations. The show cases check needAnim because
	 * startRecordLightAnimation queues them up to two seconds ahead, so a stop that comes first
	 * leaves the later lights hidden.
	 */
	Handler mRecordLightHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 0:
				if (needAnim) {
					mRecordLight_1.setVisibility(View.VISIBLE);
					mRecordLight_1_Animation = AnimationUtils.loadAnimation(
							ShowBurnMessage.this, R.anim.voice_anim);
					mRecordLight_1.setAnimation(mRecordLight_1_Animation);
					mRecordLight_1_Animation.startNow();
				}
				break;

			case 1:
				if (needAnim) {
					mRecordLight_2.setVisibility(View.VISIBLE);
					mRecordLight_2_Animation = AnimationUtils
							.loadAnimation(ShowBurnMessage.this, R.anim.voice_anim);
					mRecordLight_2.setAnimation(mRecordLight_2_Animation);

					mRecordLight_2_Animation.startNow();
				}

				break;
			case 2:
				if (needAnim) {
					mRecordLight_3.setVisibility(View.VISIBLE);
					mRecordLight_3_Animation = AnimationUtils
							.loadAnimation(ShowBurnMessage.this, R.anim.voice_anim);
					mRecordLight_3.setAnimation(mRecordLight_3_Animation);

					mRecordLight_3_Animation.startNow();
				}
				break;

			case 3:
				mRecordLight_1.setVisibility(View.INVISIBLE);
				mRecordLight_2.setVisibility(View.INVISIBLE);
				mRecordLight_3.setVisibility(View.INVISIBLE);

				if (mRecordLight_1_Animation != null) {
					mRecordLight_1.clearAnimation();

					mRecordLight_1_Animation.cancel();
				}

				if (mRecordLight_2_Animation != null) {
					mRecordLight_2.clearAnimation();

					mRecordLight_2_Animation.cancel();
				}

				if (mRecordLight_3_Animation != null) {
					mRecordLight_3.clearAnimation();

					mRecordLight_3_Animation.cancel();
				}
				break;

			default:
				break;
			}
		}

	};
	
	



/**
 * True when the next press of the play button should start playback, false while audio is playing.
 */
private boolean isPlayer = true;
	
	/**
	 * Set only while audio plays; it gates the delayed show steps in mRecordLightHandler.
	 */
	private boolean needAnim = false;
	
     /**
      * Countdown tick: it schedules its own next run before sending the tick, so it repeats once a
      * second until handler removes it at zero or stopPlaying does.
      */
     Runnable runnable = new Runnable() { 
		
		public void run() { 
			handler.postDelayed(runnable, 1000); 
			handler.sendEmptyMessage(SHOAST_PRESSTO);
		} 
	};
	
	private  final static int SHOAST_PRESSTO = 0x00;
	/**
	 * With a time length of 3 the button reads 3 when playback starts, then 2, 1 and 0 on the
	 * first three ticks; the fourth tick finds zero, writes 0 again and removes the pending
	 * runnable, which ends the loop.
	 */
	private Handler handler = new Handler() { 
		public void handleMessage(Message msg) {
			switch (msg.what) { 
			case SHOAST_PRESSTO:
				if (TimeSum!= 0) {
					TimeSum =TimeSum -1;
					pressToPlayBt.setText(getString(R.string.paly_time, Long.valueOf(TimeSum)));
					
				}else{
					
					pressToPlayBt.setText(getString(R.string.paly_time, Long.valueOf(TimeSum)));
					handler.removeCallbacks(runnable); 
					
				}
				break; 
			} 
		} 
	};
	
	@AfterViews
	void initView() {
        imageView_anim =(ImageView) findViewById(R.id.anima_image_burn);
        imageView_anim_layout =(LinearLayout) findViewById(R.id.anima_image_burn_layout);
		titleTv.setText(R.string.message_details_show_burn_message);
		initListener();
		//阅后即焚消息的bean
		if (getIntent().hasExtra("messageBean")) {
			bean = (MessageBean) getIntent().getExtras().getSerializable("messageBean");
		}
		// Returns at once because the work runs in the background; the countdown below reads only
		// the time length, which decryption never sets.
		goToDecryption();
		
		TimeSum=bean.getTimeLength();
		pressToPlayBt.setText(getString(R.string.paly_time, Long.valueOf(TimeSum)));
		
		AppManager.getAppManager().addActivity(this);
	}
	
	private void initListener() {
		// Tapping the picture closes the screen the same way the back button does.
		picturePv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				goBack();
			}
		});
	}
	
	@Click({ R.id.btn_back_btn,R.id.bt_show_burn_message_press_to_play,R.id.ll_show_burn_message_link_details})
	void onClick(View view) {

		switch (view.getId()) {

		case R.id.btn_back_btn:
			goBack();
			break;
		case R.id.bt_show_burn_message_press_to_play:
			 // First press starts playback, a second press stops it.
			 playVoice(bean.getContent());
			break;
		case R.id.ll_show_burn_message_link_details:

			String urls = bean.getLinkUrl();
		
			// The link opens only when linkUrl, filled from the decrypted JSON, is not empty.
			if (!TextUtils.isEmpty(urls)) {
			
				String title = bean.getLinkTitle();
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", urls);
				bundle.putString("title", title);
				startActivity(AnnotationUtil.get(ShowWebView.class), bundle);
			}

			break;


		default:
			break;

		}
	}
	
	/**
	 * 后台解密
	 */
	@Background
	protected void goToDecryption() {
		// Stays empty for LINK and NOTIFY, so setContent below blanks the content for those types;
		// their data is kept in the link fields and the gif path instead.
		String outPath = "";
		Message msg =Message.obtain();
		//阅后即焚消息
	      bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.value);
	      msg.what=1;
	      // Each report passes Message.obtain(msg), a copy, because handleDecryption runs later on
	      // the UI thread while this method keeps changing msg.what.
	      handleDecryption(Message.obtain(msg));
		try {
			
			//base私钥
		    String password =PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
			
			String randomKey = bean.getRandomKey();
		    // Without a random key nothing can be decrypted, so failure is reported, but the code
		    // still goes on to the delete step below.
		    if (TextUtils.isEmpty(randomKey)) {
		    	bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
		    	msg.what=100;
		        handleDecryption(Message.obtain(msg));
		    }else{//正常情况
		    	String messageType = bean.getMessageType();
		        String content =bean.getContent();
				//随机key
		        String aeskey = AESFileUtils.decryptText(bean.getRandomKey(), password);
		        if (EnumType.MessageType.TEXT.value.equals(messageType)) {
		        	outPath = AESFileUtils.decryptText(content, aeskey);
		        	bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
				}else if(EnumType.MessageType.LINK.value.equals(messageType)){//链接消息类型
	
					String json = AESFileUtils.decryptText(content, aeskey);
					// 添加解析
					try {
						// Only the keys title, content and linkUrl are read; a missing key leaves
						// that field as it was, and a parse error only marks the status failed
						// while the code still reports what 99.
						Map<String, String> hashMap = JsonUtil.stringJson2Map(json);
						if (hashMap.containsKey("title")) {
							bean.setLinkTitle(hashMap.get("title"));
						}
						if (hashMap.containsKey("content")) {
							bean.setLinkContent(hashMap.get("content"));
						}
						if (hashMap.containsKey("linkUrl")) {
							bean.setLinkUrl(hashMap.get("linkUrl"));
						}
				        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
					} catch (Exception e) {
						bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						e.printStackTrace();
					}
				}else if(EnumType.MessageType.NOTIFY.value.equals(messageType)){
					// The decrypted text is kept as the gif path that handleDecryption loads with
					// Glide.
					content = AESFileUtils.decryptText(content, aeskey);
					bean.setGifPath(content);
				}else{
					
				
					// For other types the content is an encrypted file path; the decrypted copy is
					// written under AppConfig.HOST, the account number and Descrypt, named
					// decrypt_ plus the name FileUtils.getFileName takes from the source path.
					outPath = AppConfig.HOST+ac.getEchoAccountNo() + "/Descrypt/decrypt_"
							+ FileUtils.getFileName(content);
					AESFileUtils.decryptFile(content, outPath, aeskey);
			        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
				}
		        // From here the content holds the plain text or the decrypted file path that
		        // handleDecryption, playVideo and playVoice read.
		        bean.setContent(outPath);
		        msg.what=99;
				handleDecryption(Message.obtain(msg));
		    }
		    // 清除本地的阅后即焚消息
	    	String messageId = bean.getClientMsgId();
	    
		   // Reached on both the success and the empty-key paths but skipped when an exception is
		   // thrown earlier; the message is found by its client message id.
		   Map<String,String> messageMap= new HashMap<String, String>();
		   messageMap.put("messageId", messageId);
		   UIHelper.gotoDeleteMessage(ac,messageMap,EnumType.DeleteType.ONE.value);

		} catch (Exception e) {
             // The exception is attached in obj, though handleDecryption only reads what.
             msg.what=100;
             msg.obj=e;
              handleDecryption(Message.obtain(msg));
		}
	}
	
	@UiThread
	protected void handleDecryption(Message msg) {
		switch (msg.what) {
		case 1: //解密中
			mDialog = UIHelper.createProgressBarDialog(this,
					getString(R.string.message_details_decrypting));
			mDialog.show();
			break;

			
       case 99://解密完成
    	   
			if (mDialog != null) {
				mDialog.dismiss();
			}
		    String content = bean.getContent();
			String messageType = bean.getMessageType();
			//首先让其他的消失
			imageView_anim_layout.setVisibility(View.GONE);
			if (EnumType.MessageType.TEXT.value.equals(messageType)) {
				textTv.setVisibility(View.VISIBLE);
				picturePv.setVisibility(View.GONE);
				videoview.setVisibility(View.GONE);
				voiceLay.setVisibility(View.GONE);
				linkLay.setVisibility(View.GONE);
				// Emoticon codes are turned into images; other text is shown as it is.
				if (FacesDataPageUtil.getInstace().isFaces(bean.getContent())) {
					SpannableString spannableString =FacesDataPageUtil.getInstace().getExpressionString(ShowBurnMessage.this, bean.getContent().trim());
					textTv.setText(spannableString);
				} else {
					textTv.setText(bean.getContent());
				}
			} else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
				textTv.setVisibility(View.GONE);
				picturePv.setVisibility(View.VISIBLE);
				linkLay.setVisibility(View.GONE);
				videoview.setVisibility(View.GONE);
				voiceLay.setVisibility(View.GONE);
				// Loads the decrypted local file, falling back to the default picture on error.
				Glide.with(ac).load(content)
						.error(R.drawable.app_pictures_default).into(picturePv);
			} else if (EnumType.MessageType.VOICE.value.equals(messageType)) {
				textTv.setVisibility(View.GONE);
				picturePv.setVisibility(View.GONE);
				videoview.setVisibility(View.GONE);
				// Only the layout is shown; audio waits for the play button.
				voiceLay.setVisibility(View.VISIBLE);
				linkLay.setVisibility(View.GONE);

			} else if (EnumType.MessageType.VIDEO.value.equals(messageType)) {
				textTv.setVisibility(View.GONE);
				picturePv.setVisibility(View.GONE);
				videoview.setVisibility(View.VISIBLE);
				voiceLay.setVisibility(View.GONE);
				linkLay.setVisibility(View.GONE);
				playVideo();

			}else if(EnumType.MessageType.LINK.value.equals(messageType)){
				textTv.setVisibility(View.GONE);
				picturePv.setVisibility(View.GONE);

				videoview.setVisibility(View.GONE);
				voiceLay.setVisibility(View.GONE);
				linkLay.setVisibility(View.VISIBLE);
				String linkContent = bean.getLinkContent();
				// An empty link summary hides its line instead of leaving a blank row.
				if (TextUtils.isEmpty(linkContent)) {
					linkContentTv.setVisibility(View.GONE);
				} else {
					linkContentTv.setVisibility(View.VISIBLE);
					linkContentTv.setText(linkContent);
				}
				linkTitleTv.setText("" + bean.getLinkTitle());

			}else if(EnumType.MessageType.NOTIFY.value.equals(messageType)){
				textTv.setVisibility(View.GONE);
				picturePv.setVisibility(View.GONE);
				videoview.setVisibility(View.GONE);
				voiceLay.setVisibility(View.GONE);
				linkLay.setVisibility(View.GONE);
				imageView_anim.setVisibility(View.VISIBLE);
				imageView_anim_layout.setVisibility(View.VISIBLE);
				 // Loads the decrypted gif path as an animation, with the source cached on disk.
				 Glide.with(this).load(bean.getGifPath()).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView_anim);
			}
			break;
			
			
      case 100://解密失败
    	  if (mDialog != null) {
				mDialog.dismiss();
			}
      	// On failure the text view is reused to show the error string.
      	textTv.setVisibility(View.VISIBLE);
		videoview.setVisibility(View.GONE);
		picturePv.setVisibility(View.GONE);
		voiceLay.setVisibility(View.GONE);
		imageView_anim.setVisibility(View.GONE);
		textTv.setText(R.string.message_details_decrypt_failed);
	  break;

		default:
			break;
		}

	}
	/**
	 * Plays the decrypted file in bean content with a MediaController anchored to the view,
	 * starting only once the source is prepared.
	 */
	private void playVideo() {
		// 创建MediaController对象对象以选择控制视频播放
		MediaController mediacontroller = new MediaController(this);
		mediacontroller.setAnchorView(videoview);
		Uri video = Uri.parse(bean.getContent());
		videoview.setMediaController(mediacontroller);
		videoview.setVideoURI(video);

		videoview.requestFocus();
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoview.start();
			}
		});
	}
	
	
	 private void goBack(){
		// 带回消息结果并关闭页面
	        Intent intent = new Intent();
	        // The gif path is cleared before the bean goes into the result intent.
	        bean.setGifPath("");
	        intent.putExtra("messageBean", bean);
	        setResult(Activity.RESULT_OK, intent);
	        finish();
		 
	 }
	 @Override
		public void onBackPressed() {
		 goBack();
		}
		 
	 
	  
	  // 开始录音动画
			private void startRecordLightAnimation() {
				// Shows the three lights one second apart, at 0, 1000 and 2000 ms.
				mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
				mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
				mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
			}

			// 停止录音动画
			private void stopRecordLightAnimation() {
				// Sent at once; show steps still queued will fire later but do nothing because
				// needAnim is already false.
				mRecordLightHandler.sendEmptyMessage(3);
			}
			
			
			public void playVoice(String urls) {

				// An empty path is ignored, so the button does nothing.
				if (!StringUtils.isEmpty(urls)) {

					if (isPlayer) {
						startPlaying(urls);
					} else {
						stopPlaying();
					}
				}
			}

	// 开始播放
		private void startPlaying(String urls) {
			// Flags flip before the player is built; the catch block sets them back if setup
			// fails.
			isPlayer = false;
			needAnim = true;

			// 新建一个MediaPlayer对象
			mediaPlayer = new MediaPlayer();

			try {
				// 设置要播放的文件
				mediaPlayer.setDataSource(urls);

				// prepare is synchronous, so playback starts right after it returns.
				mediaPlayer.prepare();

				// 播放之
				mediaPlayer.start();
				startRecordLightAnimation();
				
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {

								needAnim = false;
								isPlayer = true;
								stopRecordLightAnimation();

								// On completion the player is released and the flags reset; the
								// countdown is not cancelled here and ends by itself at zero.
								if (mediaPlayer != null) {
									mediaPlayer.release();
									mediaPlayer = null;

								}

							}
						});
				
				// 重置播放倒计时
				TimeSum = bean.getTimeLength();
				pressToPlayBt.setText(getString(R.string.paly_time, Long.valueOf(TimeSum)));
				// The first tick comes one second after playback starts.
				handler.postDelayed(runnable, 1000);
			} catch (Exception e) {
				// Any failure resets both flags and releases the player, so the next press tries
				// again from scratch.
				needAnim = false;
				isPlayer = true;
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				e.printStackTrace();

			}

		}
		
		// 停止播放
		public void stopPlaying() {
			// Also runs when nothing is playing: then only the flag, the animation stop and the
			// runnable removal take effect, and isPlayer stays as it was.
			needAnim = false;
			stopRecordLightAnimation();
			if (mediaPlayer != null) {

				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				isPlayer = true;

			}
			handler.removeCallbacks(runnable); 

		}
	 @Override
		protected void onDestroy() {
			// Stops audio, the animation and the countdown before the activity is torn down.
			stopPlaying();

			super.onDestroy();
		}

		@Override
		protected void onPause() {
			// Leaving the screen stops playback, so audio never continues in the background.
			stopPlaying();
			super.onPause();

		}

}
