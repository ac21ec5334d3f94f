/*
 * Shows the voice recordings stored in one safe folder and plays them, decrypting each file into a
 * temporary directory the first time it is played. getSafeVoiceList loads the rows on a background
 * thread and copies them into files, the list the adapter shares. A row tap either plays that
 * row's decrypted copy or first runs goToDecryptFile, whose result comes back on the UI thread to
 * PlayVoice. One MediaPlayer is reused: flag, index and view track the current track, and a
 * Handler loop refreshes the seek bar. A long press enters edit mode, where checkStateList records
 * the selected positions for the share, move and delete actions.
 */
package com.dortarex.mixin.app.ui.safe;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafeVoiceAdapter;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.Forward;
import com.dortarex.mixin.app.ui.message.Forward_;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.SlideListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("HandlerLeak")
@EActivity(R.layout.safe_voice_list)
public class VoiceFileListActivity extends BaseActivity implements MediaPlayer.OnCompletionListener{
	private final String TAG = VoiceFileListActivity.class.getSimpleName(); 
	/**
	 * Read from the launching intent in initView and passed on to the record and move screens and
	 * to the file query.
	 */
	private int folderId;
	private String folderName;
	private int folderType;
	
	@ViewById(R.id.btn_back_btn)  Button backBt;
	@ViewById(R.id.btn_right_bt) Button rightBtn;
	@ViewById(R.id.tv_title_prompt) TextView titleTv; //文件夹名字
	@ViewById(R.id.lv_safe_voice) SlideListView voiceLv;
	RelativeLayout layoutConceal;
	View childView = null;
	CheckBox checkBox = null;
	//转发请求码
	private final int FORWARD = 2;
	private final int MOVE = 4;
	private final int RECORD_OK=3;
	/**
	 * Files chosen for a share, move or delete action, rebuilt before each action from
	 * checkStateList or from a single row.
	 */
	List<SafeFile> safeFileList = new ArrayList<SafeFile>();
	List<MessageBean> beanList = new ArrayList<MessageBean>();
	private SafeVoiceAdapter adapter = null;
	/**
	 * The same list object is handed to the adapter, so it is only cleared and refilled, never
	 * replaced, to keep the adapter showing it.
	 */
	private List<SafeFile> files = new ArrayList<SafeFile>();
	/**
	 * Maps list position to checked state in edit mode; a position with no entry counts as
	 * unchecked.
	 */
	private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
	private ImageView image;
	
	@ViewById(R.id.ll_progress_lay) LinearLayout progressLay;  //控件的显示和隐藏
	@ViewById(R.id.iv_safe_voice_list_play) ImageView voicePlayBt;
	@ViewById(R.id.tv_voice_player_playering_duration) TextView durationTv; //结束时间
	@ViewById(R.id.tv_voice_playing_time) TextView playingTimeTv;  //播放时间
	@ViewById(R.id.sp_voice_player_playprogress) SeekBar progressSb; //播放的进度条
	
	/**
	 * 1 while audio is playing and 0 once paused or stopped; the play button and a repeat tap on
	 * the current row decide between pause and play from it.
	 */
	private int flag = 1;
	/**
	 * Login password used in goToDecryptFile to unlock each file's random key.
	 */
	private String password = "";
	private MediaPlayer mediaPlayer;
	
	/**
	 * Position of the row whose audio is loaded, or -1 when none is; a tap on this same position
	 * toggles pause and play instead of reloading.
	 */
	private int index = -1;
	/**
	 * Last tapped row, kept so its highlight can be cleared when another row is chosen or playback
	 * completes.
	 */
	private View view;
	/**
	 * Drives the seek-bar refresh loop with message 1; created lazily in init and removed in
	 * onDestroy.
	 */
	private Handler handler = null;
	private int currentTime;
	private int duration;
	
	/**
	 * Request codes for the file details screen and the recording screen.
	 */
	private final int VOICE_INFO = 0;
	private final int VOICE_RECORD = 1;
	private boolean isLongClickMode = false;
	private boolean isRecordMode = false; //录制模式标志
	private boolean isPlayRecord = false;
	private int selectedNum = 0;
	@ViewById(R.id.rl_safe_voice_list_cancel) RelativeLayout cancelF1;
	@ViewById(R.id.iv_safe_voice_list_move_icon) ImageButton moveIcon;
	@ViewById(R.id.iv_safe_voice_list_share_icon) ImageButton shareIcon;
	@ViewById(R.id.iv_safe_voice_list_delete_icon) ImageButton deleteIcon;
	/**
	 * The adapter's own Handler, used by update to hand it a renamed file.
	 */
	private Handler mHandler=null;
	private boolean playing;
	private Dialog mDialog = null;
	private String title = "";
	@AfterViews
	void initView() {
		image = (ImageView) ((LayoutInflater)this.ac.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.safe_voice_list_item, null).findViewById(R.id.iv_safe_voice_item_pic);
		image.setBackgroundResource(R.drawable.chat_voice_left_mask);
		layoutConceal = (RelativeLayout) this.findViewById(R.id.safe_voce_layout_conceal);
		Intent intent = this.getIntent();
		if (intent.hasExtra("folderId")) {
			folderId = intent.getIntExtra("folderId", -1);
		}
		if (intent.hasExtra("folderName")) {
			folderName = intent.getExtras().getString("folderName");
			// The folder name becomes the title unless it is the default audio folder, which gets
			// the localized string instead.
			title = folderName;
		}
		if ("Audio Files".equals(folderName)){
			title = getString(R.string.safe_voice_list);
		}
		titleTv.setText(title);
		if (intent.hasExtra("folderType")) {
			folderType = intent.getIntExtra("folderType",0);
		}
		// Fetched once here so background decryption does not have to look it up for every file.
		password = PersonalService.getPersonalService(this.ac).getLoginBasePassword(this.ac.getLoginUserId());
		initMediaPlay();
		initListView();
		initRightBtn();
		// 添加Activity到堆栈
		AppManager.getAppManager().addActivity(this);
	}
	@Override
	protected void onResume() {
		// Restores the list's edit flag and default row state before deciding below whether edit
		// mode should continue.
		voiceLv.setIsEdit(isLongClickMode);
		voiceLv.setDefault();
		super.onResume();
		// After a recording is saved, a loading dialog is shown; StateHandler dismisses it and
		// reloads the list, in addition to the reload at the end of this method.
		if(this.isRecordMode&&UIConfig.RECORD_SAVE){
			isRecordMode = false;
			UIConfig.RECORD_SAVE = false;
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
			mDialog.show();
			StateHandler.sendEmptyMessage(0);
		}
		// A completed move leaves the earlier selection stale, so it is cleared and the action bar
		// hidden.
		if(UIConfig.MOVE_OVER){
			checkStateList.clear();
			UIConfig.MOVE_OVER = false;
			setChangeState(false);
		}
		// Edit mode is resumed only if selections survived; an empty map turns it off.
		if(checkStateList!=null&&checkStateList.size()>0){
			isLongClickMode = true;
			voiceLv.setIsEdit(isLongClickMode);
			layoutConceal.setVisibility(View.VISIBLE);
			cancelF1.setVisibility(View.VISIBLE);
		}else if(checkStateList!=null&&checkStateList.size()==0){
			isLongClickMode = false;
			voiceLv.setIsEdit(isLongClickMode);
			layoutConceal.setVisibility(View.GONE);
		}
		getSafeVoiceList();
		
	}
	
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {  
		
        @Override  
        public void onStopTrackingTouch(SeekBar seekBar) {  
        }  
   
        @Override  
        public void onStartTrackingTouch(SeekBar seekBar) {  
        }  
   
        @Override  
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
            // Only drags by the user seek the player; progress set by the refresh loop arrives
            // with fromUser false and is ignored.
            if(fromUser && mediaPlayer != null) {  
            	mediaPlayer.seekTo(progress);  
            }  
        }  
    };  
	
	private void initMediaPlay(){
		progressSb.setOnSeekBarChangeListener(onSeekBarChangeListener);  
		// Any earlier player is released before a new one is made, so only one player is held.
		if(mediaPlayer != null) {  
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer  =  null;
		}
		mediaPlayer  =  new  MediaPlayer();  
		mediaPlayer.setOnCompletionListener(this);  
	}
	
	@Click({R.id.btn_back_btn, R.id.btn_right_bt, R.id.iv_safe_voice_list_play, R.id.iv_safe_voice_list_share_icon, R.id.iv_safe_voice_list_move_icon, R.id.iv_safe_voice_list_delete_icon})
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		case R.id.btn_right_bt:
			// Recording is refused while editing or playing; the toast then names editing first,
			// and playback only when isPlayRecord is set.
			if (!isLongClickMode&&!playing) {
				// Marks that a recording screen was opened, so onResume knows to check
				// UIConfig.RECORD_SAVE on return.
				isRecordMode = true;
				checkStateList.clear();
				Intent intent = new Intent(this, SafeVoiceActivity.class);
				intent.putExtra("folderId", folderId);
				intent.putExtra("folderType", folderType);	
				intent.putExtra("folderName", folderName);	
				startActivityForResult(intent, VOICE_RECORD);
			}else{
				if(isLongClickMode){
					showLongToast(getString(R.string.edit_ing));
				}else if(isPlayRecord){
					showLongToast(getString(R.string.play_ing));
				}
			}
			break;
		case R.id.iv_safe_voice_list_play:
			if (flag == 1) {
				pause();
				voicePlayBt.setBackgroundResource(R.drawable.voice_play_bt);
			} else {
				play();
				voicePlayBt.setBackgroundResource(R.drawable.voice_pause_bt);
			}
			break;
		case R.id.iv_safe_voice_list_share_icon:
			getSelectSafeFile();
			Forward.setSelectSafeFileEncry(safeFileList);
			Intent intentOne = new Intent(this, Forward_.class);
			intentOne.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
			startActivityForResult(intentOne, FORWARD);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.iv_safe_voice_list_move_icon:
			// getSelectSafeFile converts each chosen file's time length before it is handed to the
			// move screen.
			getSelectSafeFile();
			// Nothing is opened when no row is checked.
			if(safeFileList.size()>0){
				isLongClickMode = false;
				voiceLv.setIsEdit(isLongClickMode);
				moveSafeFile.setSelectSafeFile(safeFileList);
				Intent intentTwo = new Intent(this, moveSafeFile.class);
				intentTwo.putExtra("folder_Id", EnumType.FolderId.VOICE.value);
				intentTwo.putExtra("Folder_Type", folderType);
				intentTwo.putExtra("folder_Name", folderName);
				startActivityForResult(intentTwo, MOVE);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
			}
			break;
		case R.id.iv_safe_voice_list_delete_icon:
			// Deleting needs no time length in seconds, so the rows are taken as they are.
			safeFileList.clear();
			for(int i = 0; i <files.size(); ++i){
				if(Boolean.TRUE.equals(checkStateList.get(i))){
					safeFileList.add(files.get(i));
				}
			}
			deleteVoice();
			break;
		default:
			break;
		}
	}
	/**
	 * 返回
	 */
	private void goBack() {
		// Decrypted copies are written under this Temp folder by goToDecryptFile, so removing it
		// discards all plaintext copies made on this screen.
		String path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/";
		FileUtils.deleteDirectory(path);
		if (mediaPlayer.isPlaying()) {
			stop();
		}
		VoiceFileListActivity.this.finish();
		
	}
	/**
	 * 初始化列表
	 */
	private void initListView() {
		// A transparent selector, so row highlighting comes only from the backgrounds set in the
		// click handler.
		voiceLv.setSelector(new ColorDrawable(0));
		voiceLv.setPercentScale(6.6);
		adapter = new SafeVoiceAdapter(VoiceFileListActivity.this, files);
		adapter.setFileLv(voiceLv);
		voiceLv.setAdapter(adapter);
		mHandler = adapter.getmHandler();
		voiceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				voiceLv.setDefault();
				if(isLongClickMode){
					// Only the rows currently on screen exist as child views, so only their
					// checkboxes can be hidden directly.
					int itemNums = voiceLv.getChildCount();//当前listview处于屏幕中的item数量
					CheckBox cb = (CheckBox)v.findViewById(R.id.iv_safe_voice_item_chekbox);
					if(!cb.isChecked()){
						cb.setChecked(true);
						checkStateList.put(position, true);
						selectedNum = selectedNum+1;
					}else{
						cb.setChecked(false);
						checkStateList.put(position, false);
						selectedNum = selectedNum-1;
						// Unchecking the last selected row leaves edit mode entirely: selections
						// are cleared, the bars hidden and each visible checkbox hidden.
						if(selectedNum<=0){
							checkStateList.clear();
							cancelF1.setVisibility(View.GONE);
							layoutConceal.setVisibility(View.GONE);
							setChangeState(false);
							for(int i = 0; i <itemNums; ++i){
								View childViews = voiceLv.getChildAt(i);
								CheckBox cb1 = (CheckBox)childViews.findViewById(R.id.iv_safe_voice_item_chekbox);
								cb1.setVisibility(View.GONE);
								isLongClickMode = false;
								voiceLv.setIsEdit(isLongClickMode);
							}
						}
					}
				}else{
					// Playing hides the edit bars; the progress bar is shown again by play.
					cancelF1.setVisibility(View.INVISIBLE);
					layoutConceal.setVisibility(View.INVISIBLE);
					//判断状态
					v.setBackgroundResource(R.drawable.app_gray_btn);
					SafeFile file = files.get(position);
					// Example: tapping row 2 while index is 2 and flag is 1 pauses; tapping row 2
					// again with flag 0 resumes without reloading the file.
					if (index == position) {
						if (flag == 1) {
							pause();
							voicePlayBt.setBackgroundResource(R.drawable.voice_play_bt);
						} else {
							play();
							voicePlayBt.setBackgroundResource(R.drawable.voice_pause_bt);
						}
					} else {
						if (view != null) {
							view.setBackgroundResource(0);
						}
						// A file not yet decrypted is handed to the background decrypt, which
						// starts playback itself when done.
						if (file.getDecryptStatus() == EnumType.DecryptStatus.NOT_YET.value) {
							goToDecryptFile(file);
						} else {
							PlayVoice(file.getDecryPath(), file.getTimeLength());
						}
					}
					// Set even before a background decrypt finishes, so a second tap on the same
					// row toggles the player.
					index = position;
				}
				view = v;
			}
		});
		voiceLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Edit mode cannot start during playback, which keeps the selection and the
				// current track apart.
				if(!playing){
					voiceLv.setDefault();
					if(!isLongClickMode){
						isLongClickMode = true;
						voiceLv.setIsEdit(isLongClickMode);
						selectedNum = 1;
						if(checkStateList.size()>0){
							checkStateList.clear();
						}
						setChangeState(true);
						if(selectedNum==1){
							cancelF1.setVisibility(View.VISIBLE);
							layoutConceal.setVisibility(View.VISIBLE);							
							// Every position gets an entry, true only for the pressed row; for 5
							// files and a press on row 1 the map becomes {0:false, 1:true,
							// 2:false, 3:false, 4:false}.
							for(int i=0;i<files.size();i++){
								if(i==position){
									checkStateList.put(i, true);
								}else{
									checkStateList.put(i, false);
								}
							}
							adapter.setCheckState(checkStateList);
							adapter.notifyDataSetChanged();
						}
						CheckBox cb = (CheckBox)view.findViewById(R.id.iv_safe_voice_item_chekbox);
						cb.setChecked(true);
						int itemNums = voiceLv.getChildCount();
						for(int i = 0; i <itemNums; ++i){
							View childView = voiceLv.getChildAt(i);
							CheckBox cb1 = (CheckBox)childView.findViewById(R.id.iv_safe_voice_item_chekbox);
							cb1.setVisibility(View.VISIBLE);
						}
					}
				}else{
					showLongToast(R.string.play_ing_undo);
				}
				// Returning true consumes the press, so no item click follows the long press.
				return true;
			}
        });
		
		adapter.setOptionListener(optionListener);
		voiceLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Rows recycled while scrolling need the current selection map to draw their
				// checkboxes correctly.
				if(isLongClickMode){
					cancelF1.setVisibility(View.VISIBLE);
					adapter.setCheckState(checkStateList);
				}
			}
		});
	}
    
	/** 解密文件 */
	@Background
	protected void goToDecryptFile(SafeFile file) {
		Message msg = Message.obtain();
		try {
			// 解密
			String descryptKey = file.getRandomKey();
			if(!TextUtils.isEmpty(descryptKey)){
				// The per-file key is itself stored encrypted under the login password and is
				// unlocked first.
				String randomKey = AESFileUtils.decryptText(file.getRandomKey(),password);
				String content = file.getLargePath();
				// Example: a stored file named a.amr is decrypted to .../Safe/Temp/decrypt_a.amr.
				String decryptFilePath = AppConfig.HOST + ac.getEchoAccountNo()	+ "/Safe/Temp/" + "decrypt_" + FileUtils.getFileName(content);
				AESFileUtils.decryptFile(content, decryptFilePath, randomKey);// 解密操作
				// Marking the file as decrypted makes later taps skip this method and play the
				// stored path directly.
				file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
				file.setDecryPath(decryptFilePath);
			}
			msg.obj = file;
			msg.what = 99;
			handleDecryptFile(msg);
		}catch (Exception e) {
			// On failure what is -1, which handleDecryptFile ignores, so nothing plays.
			msg.what = -1;
			handleDecryptFile(msg);
		}
	}

	@UiThread
	protected void handleDecryptFile(Message msg) {
		switch (msg.what) {
		case 99:
			SafeFile file = (SafeFile) msg.obj;
			// If edit mode began while decryption ran, the file is decrypted but not played.
			if(!isLongClickMode){
				PlayVoice(file.getDecryPath(), file.getTimeLength());
			}
			break;
		}
	}

	/**
	 * 获取安全语音列表
	 */
	@Background
	protected void getSafeVoiceList() {
		Message msg = Message.obtain();
		try {
			// Loads the voice-type files of this folder for the logged-in user.
			List<SafeFile> list = SafeService.getSafeService(ac).getSafeFiles(ac.getLoginUserId(), folderId, EnumType.SafeFileType.VOICE.value,folderName);
			msg.what = 99;
			msg.obj = list;
			handleSafeVoiceList(msg);
		} catch (Exception e) {
			msg.what = -1;
			msg.obj = e;
			LogUtil.e(TAG, e.toString());
		}
	}

	@UiThread
	protected void handleSafeVoiceList(Message msg) {
		switch (msg.what) {
		case 99:
			List<SafeFile> list = (List<SafeFile>) msg.obj;
			files.clear();
			files.addAll(list);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	private void setup() {
		try {
			// prepare is called synchronously here; a prepare that fails is only logged and the
			// duration is still read.
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.prepare();
			}
			// The listener posts message 1 to handler, which starts the refresh loop built in
			// init.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (handler != null) {
						handler.sendEmptyMessage(1);
					}
				}
			});
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		duration = mediaPlayer.getDuration();
		// The seek bar works in the player's milliseconds, so its maximum equals the track
		// duration.
		progressSb.setMax(duration);
	}

	private void init() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Each message 1 updates the time and bar while flag is 1, then reposts itself
					// after 600 ms, so the loop runs until message 1 is removed or handler is set
					// to null.
					if (msg.what == 1) {
						if (flag == 1) {
							currentTime = mediaPlayer.getCurrentPosition();
							playingTimeTv.setText(toTime(currentTime));
							progressSb.setProgress(currentTime);
						}
						if (handler != null) {
							handler.sendEmptyMessageDelayed(1, 600);
						}
					}
				}
			};
		}
	}

	private void play() {
		if (mediaPlayer != null) {
			voicePlayBt.setBackgroundResource(R.drawable.voice_pause_bt);
			mediaPlayer.start();
			showProgressView();
		}
		flag = 1;
		playing = true;
		// isPlayRecord stays true while paused and is only cleared when playback stops or
		// completes.
		isPlayRecord = true;
	}

	private void hiddenProgressView() {
		progressLay.setVisibility(View.GONE);
		layoutConceal.setVisibility(View.GONE);
	}

	private void showProgressView() {
		progressLay.setVisibility(View.VISIBLE);
		layoutConceal.setVisibility(View.VISIBLE);
	}

	private void stop() {
		if (mediaPlayer != null) {
			voicePlayBt.setBackgroundResource(R.drawable.voice_play_bt);
			mediaPlayer.stop();
			// After stop the player must be prepared again before start can be called; seeking to
			// 0 puts the next play at the beginning.
			try {
				mediaPlayer.prepare();
				mediaPlayer.seekTo(0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (handler != null) {
				handler.removeMessages(1);
			}
		}
		flag = 0;
		playing = false;
		isPlayRecord = false;
	}

	private void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		flag = 0;
		isPlayRecord = true;
	}

	/**
	 * Always stops current playback first, so an empty url just stops; onCompletion relies on
	 * this.
	 */
	private void PlayVoice(String url, long time) {
		stop();
		if (!TextUtils.isEmpty(url)) {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A data source that cannot be set is reported as a failed decrypt, and playback
				// does not start.
				showShortToast(R.string.safe_file_decrypt_failed);
				return;
			}
			if (handler != null) {
				handler.removeMessages(1);
			}
			// time is in milliseconds here, the same unit as the player's positions.
			durationTv.setText(toTime((int) time));
			setup();
			init();
			play();
		}
	}

	/**
	 * Converts milliseconds to mm:ss; 125000 becomes 125 seconds, giving "02:05", and minutes wrap
	 * at 60, so 3725000 also gives "02:05".
	 */
	public String toTime(int time) {
		time /= 1000;
		int minute = time / 60;
		int second = time % 60;
		minute %= 60;
		return String.format("%02d:%02d", minute, second);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An empty url makes PlayVoice only stop the player and reset its position.
		PlayVoice("", 0);
		view.setBackgroundResource(0);
		hiddenProgressView();
		flag = 0;
		// With index at -1 the next tap on any row, including the same one, loads the file again
		// instead of toggling.
		index = -1;
		isPlayRecord = false;
	}
	@Override
	protected void onDestroy() {
		// Stopping before release also removes the pending refresh messages.
		if (mediaPlayer.isPlaying()) {
			stop();
		}
		if (handler != null) {
			handler.removeMessages(1);
			handler = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Removes the decrypted copies in case the screen ends without going through goBack.
		FileUtils.deleteDirectory(AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Playback does not continue once the screen is hidden.
		if (mediaPlayer.isPlaying()) {
			stop();
			isPlayRecord = false;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		goBack();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == VOICE_INFO) {
				if (data != null && data.hasExtra("safeFile")) {
					SafeFile retuFile = (SafeFile) data.getExtras().getSerializable("safeFile");
					for(SafeFile file : files){
						// Matches the returned file by id and copies only the new name, then
						// passes the row to the adapter's handler to refresh.
						if(retuFile != null && file.getFileId() == retuFile.getFileId()){
							file.setName(retuFile.getName());
							update(file);
						}
					}
				}
			} else if (requestCode == VOICE_RECORD) {
				this.isRecordMode = false;
			} else if (requestCode == FORWARD) {
				showShortToast(getString(R.string.long_more_forward_toast));
				// The forward result is passed back to this screen's caller, and the screen closes
				// only when the forward screen returned data.
				setResult(RESULT_OK, data);
				if (data != null) {
					VoiceFileListActivity.this.finish();
				}
			}
		}
	}
	private void update(SafeFile safeFile) {
		// The message keeps the default what value of 0 and carries the renamed file; the
		// adapter's handler decides what to do with it.
		Message msg=mHandler.obtainMessage();
		msg.obj = safeFile;
		msg.sendToTarget();
		
	}
	
	public void initRightBtn(){
		rightBtn.setVisibility(View.VISIBLE);	
		rightBtn.setBackgroundResource(R.drawable.actionbar_add_normal);
	}
	
	/**
	 * 删除语音
	 */
	private void deleteVoice(){
		String message = getString(R.string.safe_list_delete_file_dialog_message);
		UIHelper.showDialog(this, getString(R.string.dialog_title), message, 2, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Work happens only when the dialog reports what 1.
				if (msg.what == 1) {
					SafeFile currentPlay = null;
					if(index!=-1){
			    		currentPlay = files.get(index);
					}
					for(SafeFile file:safeFileList){
						// Deleting the track that is playing stops it and clears the row highlight
						// first.
						if(index!=-1&&currentPlay!=null&&file.getFileId()==currentPlay.getFileId()){
							stop();
							if (view != null) {
								view.setBackgroundResource(0);
							}
							index = -1;
						}
						// The database record is removed before the file on disk.
						SafeService.getSafeService(ac).deleteFile(ac.getLoginUserId(),file.getFileId());
						String filePath = file.getLargePath();
						if(file.getDecryptStatus()==EnumType.DecryptStatus.DESCRYPT_OVER.value){
							// For a decrypted file the path is mapped from the Temp folder back to
							// the Voices folder with the prefix removed, so the stored file is
							// what gets deleted.
							filePath = filePath.replace("/Temp/","/Voices/").replace("decrypt_", "");
						}
						File delFile= new File(filePath);
						delFile.delete();
						files.remove(file);
						if(index!=-1){
							// Positions shift after a removal; example: playing row 3 and deleting
							// row 1 leaves index 2, while removing the playing row itself gives
							// -1.
							index = files.indexOf(currentPlay);
						}
						// Selections are keyed by position, which no longer line up after a
						// removal, so they are cleared.
						checkStateList.clear();
					}
					setChangeState(false);
					adapter.notifyDataSetChanged();
					int itemNums = voiceLv.getChildCount();
					for(int i = 0; i <itemNums; ++i){
						View childView = voiceLv.getChildAt(i);
						CheckBox cb = (CheckBox)childView.findViewById(R.id.iv_safe_voice_item_chekbox);
						cb.setChecked(false);
						cb.setVisibility(View.GONE);
					}
					isLongClickMode = false;
					voiceLv.setIsEdit(isLongClickMode);
					voiceLv.setDefault();
					if(checkStateList!=null&&checkStateList.size()<=0){
						layoutConceal.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * 选择文件
	 */
	public void getSelectSafeFile(){
		safeFileList.clear();
		for(int i = 0; i <files.size(); ++i){
			// An unchecked or missing position is skipped by comparing against Boolean.TRUE, which
			// avoids unboxing a null.
			if(Boolean.TRUE.equals(checkStateList.get(i))){
				// The selection is read from checkStateList, so rows scrolled out of view are
				// collected too.
				SafeFile file = files.get(i);
				file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
				file.setEncryPath(file.getLargePath());
				// The files in the list are modified in place, so the rows in files also carry the
				// divided time length afterwards.
				file.setTimeLength(file.getTimeLength()/1000);
				safeFileList.add(file);
			}			
		}		
	}
	/**
	 * 设置屏幕显示内容以及状态
	 */
	public void setChangeState(boolean isCanUse){
		// Passing false only hides the cancel bar; the icons and their clickability are left as
		// they were.
		if(isCanUse){
			cancelF1.setVisibility(View.VISIBLE);
			shareIcon.setBackgroundResource(R.drawable.forward);
			moveIcon.setBackgroundResource(R.drawable.move);
			deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);
			shareIcon.setClickable(true);
			moveIcon.setClickable(true);
			deleteIcon.setClickable(true);
		}else{
			cancelF1.setVisibility(View.GONE);
		}
	}
	/**
	 * 设置单个选中的语音文件
	 */
	private void updateSafeFileList(int position) {
		// Prepares one row the same way as getSelectSafeFile, for the per-row forward and move
		// actions.
		safeFileList.clear();
		SafeFile file = files.get(position);
		file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
		file.setEncryPath(file.getLargePath());
		file.setTimeLength(file.getTimeLength()/1000);
		safeFileList.add(file);
	}
	
	private SafeVoiceAdapter.OptionListener optionListener = new SafeVoiceAdapter.OptionListener() {
		@Override
		public void detailInfo(View v, int position) {
			SafeFile  file = files.get(position);
			if (file != null) {
				if (view != null) {
					view.setBackgroundResource(0);
				}
				// The progress bar is hidden while the details screen is open; a renamed file
				// comes back through onActivityResult with VOICE_INFO.
				progressLay.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(VoiceFileListActivity.this, SafeFileInfo_.class);
				intent.putExtra("fileId", file.getFileId());
				startActivityForResult(intent, VOICE_INFO);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
		//分享
		@Override
		public void forward(View v, int position) {
			if (view != null) {
				view.setBackgroundResource(0);
			}
			updateSafeFileList(position);
			Forward.setSelectSafeFileEncry(safeFileList);
			Intent intent = new Intent(VoiceFileListActivity.this, Forward_.class);
			intent.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
			startActivityForResult(intent, FORWARD);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		//移动文件
		@Override
		public void move(View v, int position) {
			if (view != null) {
				view.setBackgroundResource(0);
			}
			updateSafeFileList(position);
			moveSafeFile.setSelectSafeFile(safeFileList);
			Intent intent = new Intent(VoiceFileListActivity.this, moveSafeFile.class);
			intent.putExtra("folder_Id", EnumType.FolderId.VOICE.value);
			intent.putExtra("Folder_Type", folderType);	
			intent.putExtra("folder_Name", folderName);	
			startActivityForResult(intent, MOVE);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		//删除文件
		@Override
		public void delete(View v, int position) {
			safeFileList.clear();
			// Deleting a single row uses the stored file as it is, since deletion needs no time
			// length.
			safeFileList.add(files.get(position));
			deleteVoice();
		}		
	};
	
	@SuppressLint("HandlerLeak")
	private Handler StateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Reloads only when the loading dialog from onResume is still up, so the reload is
			// tied to that dialog.
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
				getSafeVoiceList();
			}
		};
	};
}
