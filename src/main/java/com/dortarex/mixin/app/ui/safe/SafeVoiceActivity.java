/*
 * Records a voice clip into a temporary file, then on save converts it to WAV and AMR, encrypts
 * the AMR into the account's Safe/Voices folder and stores a SafeFile record for the chosen
 * folder. The start button toggles recording through voiceRecord, while the handler's UPDATE
 * messages advance the circular progress bar every 100 ms and stop recording at the displayed
 * limit. The finish and cancel buttons open naming or confirmation dialogs, and their save
 * callbacks run the convert, encrypt and clean-up chain. The per-screen paths and random key set
 * in initData are shared by every later step, so one screen instance handles one recording.
 */
package com.dortarex.mixin.app.ui.safe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.function.audioFactory.AmrToWave;
import com.dortarex.mixin.app.function.audioFactory.AudioFactory;
import com.dortarex.mixin.app.function.circleprogress.CircleProgressBar;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.GifView;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.friend.view.ShowDialogLengthLimit;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 安全区-语音管理
 */

@SuppressLint("ResourceAsColor")
public class SafeVoiceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created anew on each successful start in voiceRecord and set back to null by
     * releaseAudioFactory.
     */
    private AudioFactory audioFactory = null;
    /**
     * progressTick counts 100 ms handler ticks starting from 1, so the limit of 6000 ticks is 600
     * seconds; ticking stops once progressTick reaches progressLimit.
     */
    int progressTick = 1;
    int progressLimit = 6000;   //最多录10分钟
    private long iCurrentTime = 0;  //录音当前时间
    public int count=0;
    /**
     * All three paths share one random UUID base set in initData: filename is the raw capture,
     * filename_wav and voiceName are its converted copies.
     */
    private String filename="", filename_wav = "", filePath = "";
    private String voiceName = "";
    private boolean isRecording = false;

    /**
     * password is the login base password used to encrypt randomKey before it is stored, and
     * randomKey is the 16-character key that encrypts the voice file itself.
     */
    private String password = "";                   //加密文件的密码
    private String randomKey = "";                  //文本内容随机的密钥，用于加密
    private int DATADEALOVER = 10;

    private Button backBt;
    private TextView titleTv;
    private int folderId;                   //目录id
    private String folderName;       //目录名称

    private GifView gifView_show;
    private ImageView circlePointImg;
    private CircleProgressBar mBar;
    private Button btn_start,btn_cancel,btn_over;

    public static Handler mHandler;
    /**
     * Weighted-length ceiling enforced by textWatcher through calculateLength.
     */
    private static final long MAX_COUNT = UIConfig.MAX_SAFE_FILE_NAME_LENGTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_voice_activity);
        initView();
        initData();
    }
    /**
     * The cancel and finish buttons start disabled and grey; voiceRecord or onPause enables them
     * once recording stops.
     */
    public void initView(){
        backBt=(Button)findViewById(R.id.btn_back_btn);
        titleTv=(TextView)findViewById(R.id.tv_title_prompt);
        backBt.setVisibility(View.GONE);
        titleTv.setText(getString(R.string.video_safe));

        circlePointImg = (ImageView)findViewById(R.id.circle_point_img);
        gifView_show = (GifView) findViewById(R.id.gifView_show);

        gifView_show.setMovieResource(R.raw.safe_voice_line);

        mBar = (CircleProgressBar)findViewById(R.id.myProgress);

        btn_start = (Button) findViewById(R.id.btn_start);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_over = (Button) findViewById(R.id.btn_over);

        btn_start.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_over.setOnClickListener(this);

        updateBtnState(false);
    }

    public void initData(){
        // A new random key per screen means each saved recording gets its own encryption key.
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
        randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);

        Intent data = getIntent();
        // folderId becomes -1 only when the extra is present but not an int; with no extra it
        // keeps the field default of 0.
        if (data.hasExtra("folderId"))folderId = data.getIntExtra("folderId", -1);
        if (data.hasExtra("folderName")) folderName = data.getExtras().getString("folderName");

        // Raw, WAV and AMR working files all live in this per-account UpdateTemp folder, which is
        // created here if missing.
        filePath = AppConfig.HOST + ac.getEchoAccountNo() + "/UpdateTemp/";
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The UUID is fixed for the screen's lifetime, so a second recording on the same screen
        // reuses the same file names.
        filename = filePath + UUID.randomUUID().toString();
        filename_wav = filename + ".wav";
        voiceName = filename + ".amr";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:       //取消
                // Mirrors updateBtnState, which turns clickable on only after recording stops.
                if (v.isClickable()) {
                    if(!isRecording){
                        // -1 is Activity.RESULT_OK.
                        setResult(-1);
                        finish();
                    }else{
                        gifView_show.setPaused(true);
                        // progressTick above 1 means at least one tick has run, so a recorder was
                        // started; only then is it stopped and the discard dialog shown.
                        if (progressTick != 1)
                        {
                            audioFactory.stopRecord();
                            isRecording = false;
                            handler.removeMessages(UPDATE);
                            gifView_show.setPaused(true);
                            notification_cancel();
                        }
                    }
                }
                break;
            case R.id.btn_start:        //开始
                voiceRecord();
                break;
            case R.id.btn_over:         //完成
                if (v.isClickable()) {
                    // At least 49 ticks of 100 ms, roughly five seconds, are required before a
                    // clip may be saved; shorter clips only show a toast.
                    if(progressTick>49){
                        gifView_show.setPaused(true);
                        audioFactory.stopRecord();
                        isRecording = false;
                        btn_start.setBackgroundResource(R.drawable.unrecord2x);
                        handler.removeMessages(UPDATE);
                        notification_complete();
                    }else{
                        showShortToast(R.string.voice_forwar_minlimit);
                    }
                }
                break;
            default:
                break;
        }
    }
    //开始录音
    private void voiceRecord() {
        // When idle this starts a recording; when already recording it stops it, subject to the
        // same five-second minimum as the finish button.
        if(!isRecording){
            isRecording = true;
            updateBtnState(false);
            gifView_show.setPaused(false);
            // Ticking starts before the SD card and space checks, so each failure branch below
            // must remove UPDATE and reset the button image and animation.
            iCurrentTime = System.currentTimeMillis();
            Message message = new Message();
            message.what = UPDATE;
            handler.sendMessage(message);
            btn_start.setBackgroundResource(R.drawable.recording2x);
            boolean sdcardExist = AppContext.checkSDCard();                   //判断sdcard是否存在
            if(sdcardExist){
                File file = new File(filePath);
                if(!file.exists()) {
                    file.mkdir();
                }
                long availaBlock = AppContext.readSDCard();         //判断剩余空间大小
                // Recording starts only when the value from readSDCard exceeds
                // UIConfig.AVAILABLOCK.
                if(availaBlock > UIConfig.AVAILABLOCK){             //存储空间不足时不能录音
                    if(audioFactory!=null){
                        audioFactory=null;
                    }
                    // The handler is passed to the recorder so it can post messages back to this
                    // screen.
                    audioFactory=new AudioFactory(filename,handler);        //开始录音
                    // A recorder that fails to start closes the screen outright.
                    if(!audioFactory.startRecord()){
                        btn_start.setBackgroundResource(R.drawable.unrecord2x);
                        handler.removeMessages(UPDATE);
                        gifView_show.setPaused(true);
                        finish();
                    }
                }else{
                    showShortToast(getString(R.string.sdcard_unenough));
                    btn_start.setBackgroundResource(R.drawable.unrecord2x);
                    handler.removeMessages(UPDATE);
                    gifView_show.setPaused(true);
                    isRecording = false;
                }
            }else{
                btn_start.setBackgroundResource(R.drawable.unrecord2x);
                handler.removeMessages(UPDATE);
                gifView_show.setPaused(true);
                isRecording = false;
            }
        }else{
            if(progressTick > 49){
                // Stopping here enables cancel and finish so the user can then save or discard the
                // clip.
                updateBtnState(true);
                gifView_show.setPaused(true);
                long l = System.currentTimeMillis() - iCurrentTime;
                handler.removeMessages(UPDATE);
                try {
                    audioFactory.stopRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                btn_start.setBackgroundResource(R.drawable.unrecord2x);
                isRecording = false;
            }else{
                showShortToast(R.string.voice_forwar_minlimit);
            }
        }
    }

    /**
     * 保存录音文件
     *
     */
    private void  saveVoiceFile(String fileName, long time) {
        // Converts the raw capture to WAV (creating the target first if absent), then WAV to AMR,
        // and encrypts the AMR; only an IOException is caught here.
        try {
            File file_wav = new File(filename_wav);

            if (!file_wav.exists()){
                file_wav.createNewFile();
            }

            audioFactory.copyWaveFile(filename, filename_wav);
            AmrToWave.wav2amr(filename_wav, voiceName);

            encryptVoiceFile(fileName, time);
            // The raw file, the .wav copy and the .amr copy are all removed from UpdateTemp.
            deleteVoiceFile();
            new File(filename_wav).delete();
            new File(voiceName).delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //加密录音文件
    private void encryptVoiceFile(String fileName, long time) {
        //1、加密文件
        String largeFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Voices/" + System.currentTimeMillis() + ".amr";
        // The encrypted copy is named by the current time in milliseconds, and the returned size
        // is what the record stores.
        long fileSize = AESFileUtils.encryptFile(voiceName, largeFilePath, randomKey);

        //2、存储数据库文件
        SafeFile file = new SafeFile();

        try {
            // The file key is kept only in encrypted form, locked with the user's login password.
            file.setRandomKey(AESFileUtils.encryptText(randomKey, password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.setSize(fileSize);
        file.setTimeLength(time);

        // An empty name from the dialog falls back to the default safe file name; either way
        // ".amr" is appended.
        if (TextUtils.isEmpty(fileName)){
            file.setName(getString(R.string.safe_file_default_name) + ".amr");
        }else{
            file.setName(fileName + ".amr");
        }

        file.setSize(fileSize);
        file.setLargePath(largeFilePath);
        file.setThumbPath("");
        file.setFileType(EnumType.SafeFileType.VOICE.value);

        file.setFolderId(folderId);
        file.setFolderName(folderName);

        // New ids are one more than the highest id currently stored, e.g. 41 becomes 42.
        int fileId = SafeService.getSafeService(ac).getMaxFileId() + 1;
        file.setFileId(fileId);
        file.setIsActive(EnumType.IsActive.ACTIVE.value);
        file.setUserId(ac.getLoginUserId());
        file.setFileWidth(0L);
        file.setFileHeight(0L);
        file.setEncrytorType(EnumType.EncrytorType.ALL.value);
        file.setCreateTime(System.currentTimeMillis());

        file.setFromType(EnumType.SafeFileFromType.SafeGallery.value);
        file.setFromName(EnumType.SafeFromWhere.SafeBox.value);

        SafeService.getSafeService(ac).saveSafeFile(file);
    }

    /**
     * Removes the raw capture and then stops and drops the recorder through releaseAudioFactory.
     */
    private void deleteVoiceFile() {
        File file = new File(filename);
        if (file.exists()){
            file.delete();
        }
        releaseAudioFactory();
    }

    /**
     * UPDATE is -1, and the removeMessages(UPDATE) calls elsewhere cancel the pending progress ticks.
     */
    private final int UPDATE = -1;
    /**
     * Handles three message kinds: UPDATE progress ticks, 1 to close the screen, and 300 to show
     * the audio-permission prompt and pause recording.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE:
                    if(isRecording){

                        // Each tick draws the bar, re-posts itself 100 ms later and then
                        // increments, so ticks continue only while isRecording stays true.
                        if(progressLimit != progressTick){
                            mBar.setProgress(progressTick, circlePointImg);
                            handler.sendEmptyMessageDelayed(UPDATE, 100);
                            progressTick++;
                            String state = mBar.text;
                            String state_compare = "09:59";
                            // Recording also stops automatically when the bar's text reads
                            // "09:59", which then opens the save dialog.
                            if (state.equals(state_compare)) {
                                audioFactory.stopRecord();
                                isRecording = false;
                                notification_complete();
                            }
                        }
                    }
                    break;
                case 1:
                    finish();
                    break;
                case 300:
                    String content = SafeVoiceActivity.this.ac.getString(R.string.prompt_check_audio_permission);
                    UIHelper.showDialog(SafeVoiceActivity.this, "", content, 1, handler);
                    recordPause();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the start button to its idle image whenever the screen comes back.
        btn_start.setBackgroundResource(R.drawable.unrecord2x);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels pending ticks, stops any recording and enables cancel and
        // finish, so on return the user can only save or discard.
        handler.removeMessages(UPDATE);
        gifView_show.setPaused(true);

        recordPause();

        updateBtnState(true);
    }

    /*
     *当录音被取消或者返回
     */
    public void notification_cancel() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;

        // Confirming this dialog sets RECORD_SAVE to false, deletes the raw capture and closes the
        // screen; its cancel callback does nothing.
        ShowDialog showdialog = new ShowDialog(this, width, height, getString(R.string.dialog_title_user), getString(R.string.voice_dialog_cancel_statement), new ShowDialog.IShowDialog() {
            @Override
            public void save(String name) {
                UIConfig.RECORD_SAVE = false;
                deleteVoiceFile();

                finish();           //完成界面
            }
            @Override
            public void cancel() {

            }
        });
        showdialog.Show_Public();

    }

    /*
    *录音结束时保存录音
   */
    public void notification_complete() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;

        // The dialog is preset with the default file name and limited to
        // UIConfig.SAFE_NAME_OF_THE_LENGTH_LIMIT; its save callback performs the whole save and
        // closes with RESULT_OK.
        ShowDialogLengthLimit showDialog = new ShowDialogLengthLimit(this, width, height, getString(R.string.safe_voicefile_name_save),
                 getString(R.string.safe_picture_name_mainlimit, 28), getString(R.string.safe_file_default_name),
                UIConfig.SAFE_NAME_OF_THE_LENGTH_LIMIT, new ShowDialogLengthLimit.IShowDialog() {
            @Override
            public void save(String name) {
                // Disabling the buttons first keeps cancel and finish from firing again while the
                // save runs.
                updateBtnState(false);

                UIConfig.RECORD_SAVE = true;
                String time = mBar.text;
                Long mminute= 0l;
                try {
                    mminute = transferStringDateToLong("HH:mm:ss","00:"+ time);           //转毫秒
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                int Minute_msec = mBar.minute_msec;
                int Msec_msec = mBar.msec_msec;

                // The stored duration comes from getVoiceTimeLen, not from the parsed text above.
                saveVoiceFile(name, getVoiceTimeLen());

                setResult(-1);
                finish();           //完成界面
            }

            @Override
            public void cancel() {

            }
        });
        showDialog.Show();
    }
    /**
     * Parses the string with the given pattern in the default locale and time zone and returns
     * Date.getTime of the result.
     */
    private static Long transferStringDateToLong(String formatDate,String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(formatDate);
        Date dt=sdf.parse(date);
        return dt.getTime();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While recording, Back opens the discard dialog and calls voiceRecord, which stops the
        // clip if it has passed the five-second minimum; otherwise the screen closes with
        // RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isRecording&&audioFactory!=null){
                notification_cancel();
                voiceRecord();
            }else{
                UIConfig.RECORD_SAVE=false;
                setResult(-1);
                finish();
            }
        }
        return false;
    }
    //获取时间长度(毫秒)
    public long getVoiceTimeLen()
    {
        int Minute_msec = mBar.minute_msec;
        int Msec_msec = mBar.msec_msec;
        // Multiplies minute_msec by 60, adds msec_msec and scales by 1000, e.g. 2 and 5 give
        // (2*60+5)*1000 = 125000.
        int totalMsec = (Minute_msec * 60 +  Msec_msec) * 1000;

        return totalMsec;
    }

    //限制文本输入的最大长度(ASCII字符计0.5，其他字符计1)
    private EditText eit_text_name = null;
    /**
     * Trims typed text to MAX_COUNT weighted characters by deleting just before the cursor.
     */
    private TextWatcher textWatcher = new TextWatcher(){
        private int editStart;
        private int editEnd;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void afterTextChanged(Editable s) {

            editStart = eit_text_name.getSelectionStart();
            editEnd = eit_text_name.getSelectionEnd();


            // The listener is removed while trimming because s.delete would otherwise call
            // afterTextChanged again from inside itself.
            eit_text_name.removeTextChangedListener(textWatcher);

            // Each pass deletes the character just before the selection start and moves the
            // selection back by one, so an over-long paste is cut from its end until it fits.
            while (calculateLength(s.toString()) > MAX_COUNT){
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }

            eit_text_name.setSelection(editStart);

            eit_text_name.addTextChangedListener(textWatcher);
        }
    };
    private long calculateLength(CharSequence c){
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int)c.charAt(i);
            // Codes 1 to 126 count half, and everything else, including 0 and 127, counts one;
            // e.g. "ab" plus one Chinese character gives 0.5+0.5+1 = 2.
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len ++;
            }
        }
        // Half values round up, so "abc" at 1.5 counts as 2.
        return Math.round(len);
    }

    /**
     * Stops the recorder before dropping it so no capture continues writing.
     */
    private void releaseAudioFactory() {
        if (audioFactory != null){
            audioFactory.stopRecord();
            audioFactory = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void recordPause()
    {
        // Stops a running recorder and always resets the start button image; any exception is only
        // printed.
        try {
            if(isRecording){
                audioFactory.stopRecord();
                isRecording = false;
            }
            btn_start.setBackgroundResource(R.drawable.unrecord2x);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void updateBtnState(boolean isEnable){
        // Black text marks the buttons as active and grey as inactive, and clickability follows
        // the same flag.
        if (isEnable) {
            btn_cancel.setTextColor(getResources().getColor(R.color.black));
            btn_over.setTextColor(getResources().getColor(R.color.black));
        }else{
            btn_cancel.setTextColor(getResources().getColor(R.color.gray));
            btn_over.setTextColor(getResources().getColor(R.color.gray));
        }
        btn_cancel.setClickable(isEnable);
        btn_over.setClickable(isEnable);
    }
}
