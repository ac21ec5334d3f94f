/*
 * Subclasses supply the chat-specific parts through initChat, loadLocal, fillPeer, send and
 * setNeed, and call initDetails once their layout is set; everything else runs here. messages is
 * kept oldest first. getLocalData fills it from a pool thread and hands the result back through
 * handleLocalMessage on the main thread, and the loading and newerPending flags keep loads from
 * overlapping. Single-row refreshes go through update, which posts the bean to the subclass's
 * mHandler. Network, database and file work runs on ThreadPoolManager threads and reports back
 * through handler_updateView, which is bound to the main looper. goToBack undoes the chat-wide
 * state that onResume sets and clears the temporary folders.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.FacesAdapter;
import com.dortarex.mixin.app.adapter.MessageFooterAdapter;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.FacesBean;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.FacesDetailsDb;
import com.dortarex.mixin.app.function.DisplayGifActivity;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MainFragment;
import com.dortarex.mixin.app.ui.ShowWebView;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.inteface.SendMessageInterface;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.VoiceUtils;
import com.dortarex.mixin.friend.utils.DownLoadFileManager;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the one-to-one chat (MessageDetails) and the group chat (GroupMessageDetails) share, on the
 * layout message_details: the local messages, the input bar (text, hold-to-talk voice, stickers,
 * pictures, videos), opening each kind of message as ChatRecordMsgDetail does, the results of the
 * screens started from here and the refresh broadcasts.
 */
public abstract class BaseMessageDetails extends BaseActivity implements View.OnClickListener, SendMessageInterface {

    private final String TAG = "MessageDetails";

    /**
     * Request codes for started activities, as in ChatRecordMsgDetail; 1008 is the one MessageAdapter
     * uses for ContactDetails_.
     */
    private final int SHOW_BURN_MESSAGE = 1001;
    private final int SHOW_BIG_PICTURE = 1002;
    private final int SHOW_VIDEO = 1003;
    private final int GO_TO_SCANNER = 1004;
    private final int LONG_MORE = 1005;
    private final int SHOW_LOCAL_FILE = 1006;
    private final int MOVE_CLOUD_FILE = 1007;
    private final int TAKE_PHOTO = 1009;
    private final int PHOTO_ALBUM = 1010;
    private final int VIDEO_ALBUM = 1011;
    private final int RECORD_VIDEO = 1012;

    /**
     * Message codes for handler_updateView, as in ChatRecordMsgDetail; it also handles 99 (recall
     * done) and 100 (recall failed) as literals.
     */
    private final int NET_ERROR = 18;
    private final int SHOW_DIALOG = 19;
    private final int HINT_DIALOG_FROMFRIEND = 20;
    private final int HINT_DIALOG_FROMME = 21;
    private final int SHOW_TOAST = 22;
    private final int HIDE_DIALOG = 24;

    /** Kinds of local load: first page, older page, new incoming, older back to the first unread. */
    private final int LOAD_INIT = 0;
    private final int LOAD_OLDER = 1;
    private final int LOAD_NEWER = 2;
    private final int LOAD_UNREAD = 3;

    /**
     * Read once in onCreate. It scopes every database query, status write and unread count made
     * here.
     */
    protected long loginUserId;
    /**
     * The login base password. It decrypts each message's random key, and that key then decrypts
     * the content (see goToDecryption and descryFile).
     */
    protected String password = "";
    /**
     * Chooses the group or one-to-one version of each database call, read receipt, download chat
     * type and registered broadcast action. It must hold its final value by the time initDetails
     * reaches initReceiver.
     */
    protected boolean isGroup = false;
    /** The friend's id, or the group's id. */
    protected long peerId;
    /**
     * Set by initChat. onResume publishes it as the current chat, and onGroupDeleted compares it
     * with the message's chat.
     */
    protected String chatId;
    /**
     * The chat-list row. goToBack writes the last loaded message and the unread count into it, and
     * the public-key broadcast replaces it from a pool thread.
     */
    protected Chat chat = new Chat();
    protected String titleName = "";
    /**
     * FROM_NOTIFICATION makes goToBack start the main screen before finishing.
     */
    protected int entryType = EnumType.EntryMessageType.DEFAULT.value;
    /**
     * Ordered oldest to newest: older pages are inserted at index 0 and new or sent messages are
     * appended, so the last element is the newest. Changed only on the main thread; background
     * loads work on a copy.
     */
    protected List<MessageBean> messages = new ArrayList<MessageBean>();
    /**
     * Set by initChat; refreshed with notifyDataSetChanged after any change that adds or removes
     * rows.
     */
    protected BaseAdapter listAdapter;
    /** The adapter's handler that refreshes one row from a bean (its decrypt handler). */
    protected Handler mHandler;

    protected Button btnRight;
    protected TextView titleTv;
    protected ListView chatLv;
    protected EditText etSend;
    protected TextView tvDestory;
    protected TextView tvLiveTime;
    private Button btnUnread;
    private Button btVoiceToggle;
    private Button btSendVoice;
    private Button btnFace;
    /**
     * The media panel and the sticker panel. At most one of them shows, because each toggle calls
     * hidePanels before opening its own.
     */
    private View llMedia;
    private View llFaces;
    private ViewPager emoticonsPager;
    private GridView footerList;
    private MessageFooterAdapter footerAdapter;
    private FacesDetailsDb facesDetailsDb;
    /**
     * True while the recent-stickers page is shown, so an UPDATE_FACES_RECNET message rebuilds it.
     * showPackage sets it back to false.
     */
    private boolean showingRecent = false;

    /**
     * Set when getLocalData starts and cleared first thing in handleLocalMessage. The scroll
     * listener, the unread button and the refresh broadcast all check it.
     */
    private boolean loading = false;
    /** A refresh broadcast came during a load; new messages are loaded after it. */
    private boolean newerPending = false;
    /**
     * Set when a first, older or unread load returns nothing, or when any load fails. After that,
     * reaching the top no longer loads anything.
     */
    private boolean noMoreOlder = false;
    /**
     * The stored unread count, taken once together with the first page. LOAD_UNREAD loads back
     * until this many messages are in the list.
     */
    private int unreadCount = 0;

    /**
     * The decrypting progress dialog. SHOW_DIALOG creates it, and any other handler_updateView
     * message dismisses it.
     */
    private Dialog mDialog = null;
    /**
     * Non-null only between a successful startRecord and the matching stopRecord, which lets the
     * touch listener's checks ignore extra down or up events.
     */
    private Dialog recordDialog = null;
    private MediaRecorder recorder;
    private String recordPath;
    /**
     * Wall-clock milliseconds when recording started; stopRecord turns the difference into whole
     * seconds.
     */
    private long recordStart;
    /**
     * True when lifting the finger now would discard the recording rather than send it.
     */
    private boolean recordCancel;
    /**
     * The file the camera is told to write. It is read back when TAKE_PHOTO returns, because that
     * result carries no path.
     */
    private String photoPath;

    /**
     * Non-null while a voice plays. playingIv keeps the bubble being animated and playingLeft its
     * side, so stopPlaying can restore the matching still icon.
     */
    private MediaPlayer player;
    private ImageView playingIv;
    private boolean playingLeft;
    /** Views of the tapped row, for the voice animation and the decrypting label. */
    private ImageView rowVoiceIv;
    private TextView rowDecryptTv;

    /**
     * Registered in initDetails and null before that, so onDestroy unregisters it only if it was
     * registered.
     */
    private DataReceiver dataReceiver = null;

    /** Reads the extras; sets peerId, chatId, chat, titleName, listAdapter and mHandler. */
    protected abstract void initChat();

    /**
     * Local messages, newest first: older than the given ones, or with newData the incoming ones
     * after them.
     */
    protected abstract List<MessageBean> loadLocal(List<MessageBean> loaded, boolean newData) throws AppException;

    /** Sets the receiver fields of a new outgoing message. */
    protected abstract void fillPeer(MessageBean bean);

    /** Encrypts and sends; with upload, sends again a bean that already holds its key and content. */
    protected abstract void send(MessageBean bean, boolean upload);

    /**
     * Called with true after a message is added here, and with false at the start of every tap on
     * a message.
     */
    protected abstract void setNeed(boolean need);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ac is set by BaseActivity.onCreate, so super must run first. The password is read once
        // here and used for every decryption on this screen.
        loginUserId = ac.getLoginUserId();
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(loginUserId);
        facesDetailsDb = new FacesDetailsDb(ac);
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * Called once the layout message_details is set.
     */
    protected void initDetails() {
        // Views are found before anything uses them. The title is set only after initChat has
        // filled titleName.
        initView();
        initChat();
        titleTv.setText(titleName);
        // A transparent selector, so tapping a bubble shows no row highlight.
        chatLv.setSelector(new ColorDrawable(0));
        chatLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the top loads the previous page, until none is left.
                if (firstVisibleItem == 0 && totalItemCount > 0 && !loading && !noMoreOlder) {
                    // onScroll fires repeatedly while the top row is visible; the loading and
                    // noMoreOlder checks limit this to one load at a time and stop it at the end,
                    // and totalItemCount > 0 skips the empty list.
                    getLocalData(LOAD_OLDER);
                }
            }
        });
        // Because the receiver is registered before the first load starts, a refresh broadcast
        // that arrives during that load is queued through newerPending.
        initReceiver();
        initFooter();
        // The first page; its result also carries the stored unread count in arg2.
        getLocalData(LOAD_INIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with goToBack, which resets the current chat id to "nothing".
        ac.setCurrentChatId(chatId);
        PollingUtils.startPollService(ac);
    }

    private void initView() {
        initStatusBar();
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        btnRight = (Button) findViewById(R.id.btn_right_bt);
        chatLv = (ListView) findViewById(R.id.lv_message_details);
        btnUnread = (Button) findViewById(R.id.btn_unread_msg);
        btVoiceToggle = (Button) findViewById(R.id.bt_groupbt);
        btSendVoice = (Button) findViewById(R.id.bt_send_voice);
        etSend = (EditText) findViewById(R.id.et_sendmessage);
        btnFace = (Button) findViewById(R.id.btn_destroy_time);
        llMedia = findViewById(R.id.ll_message_media);
        llFaces = findViewById(R.id.ll_message_emotion);
        tvDestory = (TextView) findViewById(R.id.tv_message_content_bt_destory);
        tvLiveTime = (TextView) findViewById(R.id.tv_message_live_time_value);
        emoticonsPager = (ViewPager) findViewById(R.id.emoticons_pager);
        footerList = (GridView) findViewById(R.id.footer_list);
        // Each id gets this activity as its click listener. All of them must exist in
        // message_details, or setOnClickListener on a null view throws.
        int[] clickIds = {R.id.btn_back_btn, R.id.btn_unread_msg, R.id.bt_groupbt, R.id.btn_destroy_time, R.id.btn_send,
                R.id.bt_message_media, R.id.et_sendmessage, R.id.tv_message_scanner, R.id.tv_message_content_bt_camera,
                R.id.tv_message_content_bt_local_pic, R.id.tv_message_content_bt_video, R.id.footer_for_emotions_addnew,
                R.id.footer_for_emotions_recent, R.id.footer_for_emotions_download};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        // Returning true consumes every event, so after DOWN the button keeps receiving MOVE, UP
        // and CANCEL.
        btSendVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving the finger up off the button cancels on release.
                        showRecordCancel(event.getY() < 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        // recordCancel holds the state from the last MOVE. Lifting above the
                        // button's top edge discards the recording; lifting anywhere else sends
                        // it.
                        stopRecord(!recordCancel);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture always discards the recording.
                        stopRecord(false);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_btn:
                goToBack();
                break;
            case R.id.btn_unread_msg:
                // The button is hidden at once. LOAD_UNREAD then loads older pages until
                // unreadCount messages are in the list, and scrolls to the first unread one.
                if (!loading) {
                    btnUnread.setVisibility(View.GONE);
                    getLocalData(LOAD_UNREAD);
                }
                break;
            case R.id.bt_groupbt:       // voice or keyboard
                // Voice mode is on when the hold-to-talk button shows. Each tap swaps it with the
                // text field and swaps the toggle's icon.
                boolean toVoice = btSendVoice.getVisibility() != View.VISIBLE;
                btSendVoice.setVisibility(toVoice ? View.VISIBLE : View.GONE);
                etSend.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                btVoiceToggle.setBackgroundResource(toVoice ? R.drawable.app_input_bt : R.drawable.app_voice_bt);
                hidePanels();
                break;
            case R.id.btn_destroy_time: // stickers or keyboard
                // Read before hidePanels, which hides the sticker panel. A second tap therefore
                // only closes the panel and restores the face icon.
                boolean toFaces = llFaces.getVisibility() != View.VISIBLE;
                hidePanels();
                if (toFaces) {
                    // Stickers and small faces go into the text field, so voice mode is left
                    // first.
                    btSendVoice.setVisibility(View.GONE);
                    etSend.setVisibility(View.VISIBLE);
                    btVoiceToggle.setBackgroundResource(R.drawable.app_voice_bt);
                    llFaces.setVisibility(View.VISIBLE);
                    btnFace.setBackgroundResource(R.drawable.btn_destroy_time_keyboard);
                }
                break;
            case R.id.bt_message_media:
                // Read before hidePanels for the same reason, so a second tap closes the media
                // panel.
                boolean toMedia = llMedia.getVisibility() != View.VISIBLE;
                hidePanels();
                llMedia.setVisibility(toMedia ? View.VISIBLE : View.GONE);
                break;
            case R.id.et_sendmessage:
                // Tapping the field closes both panels and resets the face icon but leaves the
                // keyboard open, unlike hidePanels.
                llFaces.setVisibility(View.GONE);
                llMedia.setVisibility(View.GONE);
                btnFace.setBackgroundResource(R.drawable.btn_destroy_time_phiz);
                break;
            case R.id.btn_send:
                sendText();
                break;
            case R.id.tv_message_scanner:
                startActivityForResult(new Intent(this, CaptureActivity.class), GO_TO_SCANNER);
                break;
            case R.id.tv_message_content_bt_camera:
                takePhoto();
                break;
            case R.id.tv_message_content_bt_local_pic:
                Intent album = new Intent(this, PhotoAlbum.class);
                album.putExtra("currentCount", 0);
                startActivityForResult(album, PHOTO_ALBUM);
                break;
            case R.id.tv_message_content_bt_video:
                chooseVideo();
                break;
            case R.id.footer_for_emotions_addnew:
                // The two sticker-store entries differ only in the downloadPage extra.
                Intent download = new Intent(this, FacesPackage.class);
                download.putExtra("downloadPage", true);
                startActivity(download);
                break;
            case R.id.footer_for_emotions_download:
                startActivity(new Intent(this, FacesPackage.class));
                break;
            case R.id.footer_for_emotions_recent:
                showRecent();
                break;
        }
    }

    private void hidePanels() {
        // Closes both panels, restores the face icon and hides the soft keyboard; imm comes from
        // BaseActivity.
        llFaces.setVisibility(View.GONE);
        llMedia.setVisibility(View.GONE);
        btnFace.setBackgroundResource(R.drawable.btn_destroy_time_phiz);
        imm.hideSoftInputFromWindow(etSend.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // The first back closes an open panel. Only a back with no panel open leaves through
        // goToBack, which saves the chat row and cleans up the way a plain finish would not.
        if (llFaces.getVisibility() == View.VISIBLE || llMedia.getVisibility() == View.VISIBLE) {
            hidePanels();
        } else {
            goToBack();
        }
    }

    /********************************* local messages *********************************/

    /**
     * Loads off the main thread from a copy of the list; the result reaches handleLocalMessage as
     * 99 with the new beans, newest first, or as -1 with the AppException.
     */
    private void getLocalData(final int flag) {
        // Set on the main thread before the worker starts, so a second trigger in the meantime
        // sees it.
        loading = true;
        // A copy, because the worker walks and extends it while the main thread may still change
        // messages.
        final List<MessageBean> loaded = new ArrayList<MessageBean>(messages);
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                Message msg = handleLocalMessage.obtainMessage();
                try {
                    List<MessageBean> list;
                    // LOAD_NEWER asks for messages after the copy. LOAD_UNREAD asks for as many as
                    // are still missing: 45 unread with 20 loaded asks for 25. LOAD_INIT and
                    // LOAD_OLDER ask for a count of 1, that is, one page.
                    if (flag == LOAD_NEWER) {
                        list = loadLocal(loaded, true);
                    } else if (flag == LOAD_UNREAD) {
                        list = loadOlder(loaded, unreadCount - loaded.size());
                    } else {
                        list = loadOlder(loaded, 1);
                    }
                    msg.what = 99;
                    msg.obj = list;
                    msg.arg1 = flag;
                    if (flag == LOAD_INIT) {
                        // Only the first load reads the unread count, and it does so on this
                        // worker thread.
                        msg.arg2 = notReadCount();
                    }
                } catch (AppException e) {
                    LogUtil.e(TAG, e.toString());
                    // what is -1 and obj holds the exception; handleLocalMessage turns it into a
                    // toast.
                    msg.what = -1;
                    msg.obj = e;
                }
                // Sent on success and on AppException alike, so loading is cleared in either case.
                msg.sendToTarget();
            }
        });
    }

    /**
     * Older pages, newest first, until at least count beans or no more.
     */
    private List<MessageBean> loadOlder(List<MessageBean> loaded, int count) throws AppException {
        List<MessageBean> result = new ArrayList<MessageBean>();
        // Each page is also inserted at the front of loaded, so the next loadLocal call continues
        // before the oldest message seen so far. The do-while asks at least once, so a count of 1
        // or less yields one page; an empty page ends the loop early. For example, count 25 with
        // pages of 20 stops after two pages and 40 beans.
        do {
            List<MessageBean> page = loadLocal(loaded, false);
            if (page.isEmpty()) {
                break;
            }
            for (MessageBean bean : page) {
                loaded.add(0, bean);
                result.add(bean);
            }
        } while (result.size() < count);
        return result;
    }

    private Handler handleLocalMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created with the activity on the main thread, so it runs there. loading is cleared
            // before anything else, so the chained load below can start.
            loading = false;
            if (msg.what == -1) {
                // After a failed load, reaching the top no longer retries.
                noMoreOlder = true;
                // If makeToast itself fails, the error is only logged and the pending refresh
                // below still runs.
                try {
                    ((AppException) msg.obj).makeToast(BaseMessageDetails.this);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }
            } else {
                showLocalMessages(msg);
            }
            // A refresh that arrived during the load runs now. With nothing loaded yet it becomes
            // a first load, which also reads the unread count.
            if (newerPending) {
                newerPending = false;
                getLocalData(messages.isEmpty() ? LOAD_INIT : LOAD_NEWER);
            }
        }
    };

    /**
     * Adds loaded beans, newest first: new incoming ones at the end, older ones at the top.
     */
    private void showLocalMessages(Message msg) {
        @SuppressWarnings("unchecked")
        List<MessageBean> list = (List<MessageBean>) msg.obj;
        int flag = msg.arg1;
        // The list is newest first, so walking it from the end appends oldest to newest. A bean
        // already present by client id, such as one just sent from here, is skipped.
        if (flag == LOAD_NEWER) {
            for (int i = list.size() - 1; i >= 0; i--) {
                MessageBean bean = list.get(i);
                if (findMessage(bean.getClientMsgId()) == null) {
                    messages.add(bean);
                    decryptIfNeeded(bean);
                }
            }
        } else {
            if (list.isEmpty()) {
                noMoreOlder = true;
            }
            // Inserting each bean at index 0 reverses the newest-first list: [m5, m4, m3] ends up
            // as m3, m4, m5 ahead of what was already there.
            for (MessageBean bean : list) {
                messages.add(0, bean);
                decryptIfNeeded(bean);
            }
        }
        listAdapter.notifyDataSetChanged();
        if (flag == LOAD_OLDER) {
            // Keeps the former top row in place: with 20 beans prepended, row 20 is the one that
            // was first before.
            chatLv.setSelection(list.size());
        } else if (flag == LOAD_UNREAD) {
            // Lands on the first unread message: 50 messages with 30 unread select row 20. max
            // keeps the index at 0 or above when unreadCount exceeds the list size.
            chatLv.setSelection(Math.max(messages.size() - unreadCount, 0));
        } else {
            // First and newer loads scroll to the last row.
            chatLv.setSelection(messages.size());
        }
        if (flag == LOAD_INIT) {
            // Taken only from the first load; later loads leave it as it is.
            unreadCount = msg.arg2;
            // More unread messages than the first page shows.
            if (unreadCount > messages.size()) {
                btnUnread.setText(String.valueOf(unreadCount));
                btnUnread.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * As ChatRecordMsgDetail: not a local or cloud file, and either encrypted and (liveTime -1 or
     * a destroy time set) or outgoing. Group messages carry no burn time, so every encrypted one is
     * decrypted.
     */
    private void decryptIfNeeded(MessageBean bean) {
        // Beans that already failed to decrypt, and local or cloud file messages, are not
        // decrypted here.
        if (bean.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_FAILED.value
                || bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)
                || bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value)) {
            return;
        }
        boolean encrypted = bean.getEncryptionType() == EnumType.EncryptionType.ENCRYPTION.value;
        // && binds tighter than ||, so outgoing beans are always passed on. Incoming ones pass
        // only when encrypted and either normal (liveTime -1) or already counting down. For
        // example, an incoming encrypted bean with liveTime 10 and destroyTime 0 stays encrypted
        // until it is tapped.
        if (isGroup ? encrypted
                : (encrypted && (bean.getLiveTime() == -1 || bean.getDestroyTime() > 0) || !bean.isComing())) {
            DecryptManager.getInstance(ac).startDecrypt(bean);
        }
    }

    /**
     * Linear search by client id. Returns null when the message is not loaded, and each caller
     * here then skips it.
     */
    private MessageBean findMessage(String messageId) {
        for (MessageBean bean : messages) {
            if (bean.getClientMsgId().equals(messageId)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Reads the database. It runs on the worker in getLocalData, but on the main thread when
     * called from goToBack.
     */
    private int notReadCount() {
        MessageService ms = MessageService.getMessageService(ac);
        return isGroup ? ms.getGroupMessageNotReadCountByChatId(loginUserId, chatId)
                : ms.getMessageNotReadCountByChatId(loginUserId, chatId);
    }

    /**
     * The database copy, used where the loaded bean may differ: its liveTime, or its file path
     * while the loaded content is still a URL.
     */
    private MessageBean storedMessage(String messageId) {
        MessageService ms = MessageService.getMessageService(ac);
        return isGroup ? ms.getGroupMessageDetailsByMessageId(loginUserId, messageId)
                : ms.getMessageDetailsByMessageId(loginUserId, messageId);
    }

    /**
     * Writes only the stored status; each caller changes the loaded bean itself.
     */
    private void saveStatus(String messageId, String status) {
        if (isGroup) {
            MessageService.getMessageService(ac).updateGroupMessageStatus(messageId, status);
        } else {
            MessageService.getMessageService(ac).updateMessageStatus(messageId, status);
        }
    }

    /**
     * Posts the bean to the adapter's handler, which refreshes its row.
     */
    private void update(MessageBean messageBean) {
        // mHandler must be set by initChat before anything calls this. Only the bean goes into
        // msg.obj, and what gets refreshed is decided by the adapter's handler.
        Message msg = mHandler.obtainMessage();
        msg.obj = messageBean;
        msg.sendToTarget();
    }

    /********************************* sending *********************************/

    /**
     * A new outgoing message, shown at once and encrypted by the send manager.
     */
    private MessageBean newMessage(String messageType) {
        MessageBean bean = new MessageBean();
        // A random UUID becomes the client id that findMessage, the status broadcasts and
        // saveStatus all match on.
        bean.setClientMsgId(UUID.randomUUID().toString());
        bean.setMessageType(messageType);
        bean.setUserId(loginUserId);
        bean.setFromId(loginUserId);
        bean.setChatId(chatId);
        // Local time plus ac.getServerTime() multiplied by 1000, so that value is added as
        // seconds.
        bean.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);
        // The bean starts as processing, read, unencrypted and decrypted, so the row shows the
        // plain content at once; send encrypts it afterwards.
        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
        bean.setShowData(true);
        // fillPeer runs last, so a subclass can set the receiver on top of the defaults above.
        fillPeer(bean);
        return bean;
    }

    private void addAndSend(MessageBean bean) {
        // The row is shown and scrolled to before send starts. The outcome comes back to the row
        // through onFinish or onFailed.
        messages.add(bean);
        setNeed(true);
        listAdapter.notifyDataSetChanged();
        chatLv.setSelection(messages.size());
        send(bean, false);
    }

    private void sendText() {
        String text = etSend.getText().toString();
        // Whitespace-only input is ignored, but non-blank text is sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        MessageBean bean = newMessage(EnumType.MessageType.TEXT.value);
        // The plain text goes into both fields. decryptContent keeps what the row shows and what
        // resend falls back to.
        bean.setContent(text);
        bean.setDecryptContent(text);
        etSend.setText("");
        addAndSend(bean);
    }

    private void sendFile(String messageType, String path, long timeLength) {
        // A missing path or file is dropped without any message to the user.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        MessageBean bean = newMessage(messageType);
        bean.setContent(path);
        bean.setDecryptContent(path);
        bean.setFileName(FileUtils.getFileName(path));
        bean.setTimeLength(timeLength);
        // Only pictures get a size. When the size cannot be read, width and height stay unset.
        if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
            long[] size = ImageUtils.getImagePicWidthAndHeight(path);
            if (size != null && size.length == 2) {
                bean.setImageWidth(size[0]);
                bean.setImageHeight(size[1]);
            }
        }
        addAndSend(bean);
    }

    /**
     * The error icon of a failed message. A bean that still holds its key and encrypted content
     * is uploaded again; otherwise its decrypted content is encrypted and sent anew.
     */
    protected void resend(int position) {
        if (position < 0 || position >= messages.size()) {
            return;
        }
        MessageBean bean = messages.get(position);
        // Only FAILURE beans are resent; a tap on any other status does nothing.
        if (!EnumType.SendStatus.FAILURE.value.equals(bean.getSendStatus())) {
            return;
        }
        boolean upload = !TextUtils.isEmpty(bean.getPullKey()) && !TextUtils.isEmpty(bean.getSendContent());
        // A local file with no stored key is resent with its content as it is. Other kinds go back
        // to their plain text, marked unencrypted so that send encrypts them again.
        if (!upload && !EnumType.MessageType.LOCAL_FILE.value.equals(bean.getMessageType())) {
            // With no plain text to rebuild from, the bean stays FAILURE.
            if (TextUtils.isEmpty(bean.getDecryptContent())) {
                return;
            }
            bean.setContent(bean.getDecryptContent());
            bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
        }
        // The row shows PROCESSING before send starts.
        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        update(bean);
        send(bean, upload);
    }

    @Override
    public void onFailed(MessageBean msg) {
        update(msg);
    }

    /**
     * The start and progress callbacks are left empty here.
     */
    @Override
    public void onBeginSend(MessageBean msg) {
    }

    @Override
    public void onSending() {
    }

    @Override
    public void onFinish(MessageBean msg) {
        update(msg);
    }

    /**
     * The group of a message sent from this chat no longer exists: the chat closes, and
     * FriendCircleDetail, when it opened the chat, closes on the RESULT_OK.
     */
    @Override
    public void onGroupDeleted(MessageBean msg) {
        // The message is marked failed whatever its chat; only a message from this chat closes the
        // screen.
        msg.setSendStatus(EnumType.SendStatus.FAILURE.value);
        update(msg);
        if (!chatId.equals(msg.getChatId())) {
            return;
        }
        showShortToast(R.string.friend_circle_hasnot_exist_already);
        setResult(RESULT_OK);
        goToBack();
    }

    /********************************* voice *********************************/

    private Runnable recordTimeout = new Runnable() {
        @Override
        public void run() {
            // Reaching the limit sends the recording even while the finger is still down. The
            // later ACTION_UP then finds recorder null and returns.
            stopRecord(true);
        }
    };

    private void startRecord() {
        // A second ACTION_DOWN while recording is ignored.
        if (recorder != null) {
            return;
        }
        // Recordings go into UpdateTemp, which goToBack deletes.
        String dir = AppConfig.HOST + ac.getEchoAccountNo() + "/UpdateTemp/";
        new File(dir).mkdirs();
        recordPath = dir + UUID.randomUUID().toString() + ".amr";
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, file, prepare,
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            recorder.release();
            recorder = null;
            showShortToast(R.string.prompt_check_audio_permission);
            return;
        }
        recordStart = System.currentTimeMillis();
        recordDialog = new Dialog(this, R.style.RecordDialogStyle);
        recordDialog.setContentView(R.layout.app_record_dialog);
        recordDialog.show();
        // Set to true before showRecordCancel(false) so that its no-change check lets the call
        // through; the call then shows the animation area and starts the pulse.
        recordCancel = true;
        showRecordCancel(false);
        // The timeout is posted on the main-looper handler, so stopRecord runs on the main thread
        // either way.
        handler_updateView.postDelayed(recordTimeout, UIConfig.MAX_VOICE_TIME * 1000L);
    }

    private void showRecordCancel(boolean cancel) {
        // Returns when no dialog is open (for example after a failed start) or when the state is
        // unchanged, so repeated MOVE events cost nothing.
        if (recordDialog == null || cancel == recordCancel) {
            return;
        }
        recordCancel = cancel;
        recordDialog.findViewById(R.id.fl_voice_pub_rcd_hint_anim_area).setVisibility(cancel ? View.GONE : View.VISIBLE);
        recordDialog.findViewById(R.id.fl_voice_pub_rcd_hint_cancel_area).setVisibility(cancel ? View.VISIBLE : View.GONE);
        ImageView img = (ImageView) recordDialog.findViewById(R.id.dialog_img);
        if (cancel) {
            img.clearAnimation();
        } else {
            img.startAnimation(AnimationUtils.loadAnimation(this, R.anim.voice_anim));
        }
    }

    /**
     * Ends the recording; sends it when asked and at least UIConfig.MIN_VOICE_TIME long, else
     * deletes it. It stops by itself after UIConfig.MAX_VOICE_TIME.
     */
    private void stopRecord(boolean send) {
        if (recorder == null) {
            return;
        }
        // Removed first, so the timeout cannot fire after this stop.
        handler_updateView.removeCallbacks(recordTimeout);
        try {
            // MediaRecorder.stop throws when nothing valid was recorded, such as on a very short
            // press; that recording is discarded.
            recorder.stop();
        } catch (Exception e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        if (recordDialog != null) {
            recordDialog.dismiss();
            recordDialog = null;
        }
        // Whole seconds, truncated: a 2,900 ms press gives 2.
        long seconds = (System.currentTimeMillis() - recordStart) / 1000;
        // The too-short toast appears only when the user meant to send; a cancelled recording is
        // deleted silently.
        if (send && seconds < UIConfig.MIN_VOICE_TIME) {
            showShortToast(R.string.voice_forwar_minlimit);
            send = false;
        }
        if (send) {
            sendFile(EnumType.MessageType.VOICE.value, recordPath, seconds);
        } else {
            // Discarded recordings are deleted at once rather than left for goToBack.
            new File(recordPath).delete();
        }
    }

    /********************************* pictures and videos *********************************/

    private void takePhoto() {
        // The camera writes to external storage, so nothing starts without it.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showShortToast(R.string.message_sdcard_error);
            return;
        }
        String dir = AppConfig.HOST + ac.getEchoAccountNo() + "/UpdateTemp/";
        new File(dir).mkdirs();
        photoPath = dir + UUID.randomUUID().toString() + ".jpg";
        // No lock screen on coming back from the camera, as PictureListActivity does.
        ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write to photoPath itself, and the returned Intent may
        // then be null, which onActivityResult allows for TAKE_PHOTO.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, TAKE_PHOTO);
    }

    private void chooseVideo() {
        // Item 0 records a new video and item 1 picks from the album; both results come back as
        // file paths.
        String[] items = {getString(R.string.message_video_record), getString(R.string.message_video_album)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(BaseMessageDetails.this, MessageRecorderVideo.class);
                    intent.putExtra("videoTimeLen", UIConfig.MAX_VIDEO_LENGTH * 1000);
                    startActivityForResult(intent, RECORD_VIDEO);
                } else {
                    Intent intent = new Intent(BaseMessageDetails.this, VideoAlbum.class);
                    intent.putExtra("currentCount", 0);
                    startActivityForResult(intent, VIDEO_ALBUM);
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after every camera return, cancelled or not. onActivityResult comes just before
        // onResume, so the switch reopens a second later, after BaseActivity.onResume has seen it
        // closed and skipped the lock.
        if (requestCode == TAKE_PHOTO) {
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(1000);
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                }
            });
        }
        // Non-OK results are ignored, and so are results without data, except the camera's.
        if (resultCode != RESULT_OK || (data == null && requestCode != TAKE_PHOTO)) {
            return;
        }
        switch (requestCode) {
            case LONG_MORE:
                dealLongMore(data);
                break;
            case MOVE_CLOUD_FILE:
                // CloudLongMore's returned bean goes to the row handler as it is.
                if (data.hasExtra("message")) {
                    update((MessageBean) data.getSerializableExtra("message"));
                }
                break;
            case SHOW_BURN_MESSAGE:
                if (data.hasExtra("messageBean")) {
                    // The returned bean is a deserialized copy, so the loaded bean is found by
                    // client id and changed, which hides its content and marks it destroyed.
                    MessageBean burnt = findMessage(((MessageBean) data.getSerializableExtra("messageBean")).getClientMsgId());
                    if (burnt != null) {
                        burnt.setShowData(false);
                        burnt.setSendStatus(EnumType.SendStatus.DESTROY.value);
                        listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case TAKE_PHOTO:
                // photoPath was set by takePhoto; sendFile drops it if the camera wrote nothing.
                sendFile(EnumType.MessageType.PICTURE.value, photoPath, 0);
                break;
            case PHOTO_ALBUM:
                ArrayList<String> pictures = data.getStringArrayListExtra("path");
                if (pictures != null) {
                    // Each picked picture is sent as its own message, in the order returned.
                    for (String path : pictures) {
                        sendFile(EnumType.MessageType.PICTURE.value, path, 0);
                    }
                }
                break;
            case VIDEO_ALBUM:
                ArrayList<String> videos = data.getStringArrayListExtra("path");
                if (videos != null) {
                    for (String path : videos) {
                        // Divided by 1000, as the recorded video's milliseconds are below.
                        sendFile(EnumType.MessageType.VIDEO.value, path, VoiceUtils.getFileShowTimeLength(path) / 1000);
                    }
                }
                break;
            case RECORD_VIDEO:
                // videoTimeLength is in milliseconds, as VideoListActivity stores it.
                sendFile(EnumType.MessageType.VIDEO.value, data.getStringExtra("videoUrl"), data.getLongExtra("videoTimeLength", 0) / 1000);
                break;
            case GO_TO_SCANNER:
                if (data.hasExtra("result")) {
                    // getSelectionStart is -1 when the field has no cursor, so max inserts at the
                    // start instead.
                    etSend.getText().insert(Math.max(etSend.getSelectionStart(), 0), data.getStringExtra("result"));
                }
                break;
        }
    }

    /********************************* long press *********************************/

    protected void onMessageLongClick(int position) {
        ac.position = position;
        MessageBean bean = messages.get(position);
        // A missing link image path is filled from the database before the bean is put into the
        // Intent for LongMore.
        if (TextUtils.isEmpty(bean.getLinkImageLocalPath())) {
            MessageService ms = MessageService.getMessageService(ac);
            bean.setLinkImageLocalPath(isGroup ? ms.getLinkImageLocalPathGroup(loginUserId, bean.getClientMsgId())
                    : ms.getLinkImageLocalPath(loginUserId, bean.getClientMsgId()));
        }
        Intent intent = new Intent(this, LongMore.class);
        intent.putExtra("message", bean);
        intent.putExtra("nicheng", titleName);
        intent.putExtra("position", position);
        // groupFlag is set only for group chats.
        if (isGroup) {
            intent.putExtra("groupFlag", EnumType.CHATTYPE.GROUP.value);
        }
        startActivityForResult(intent, LONG_MORE);
    }

    /**
     * LongMore returns the type, with the position for a delete and the message for a recall, a
     * burn-time cancel or a forward back into this chat.
     */
    private void dealLongMore(Intent data) {
        int type = data.getIntExtra("type", 0);
        MessageBean bean = data.hasExtra("message") ? (MessageBean) data.getSerializableExtra("message") : null;
        // A DELETE needs only the position. Every other type needs the returned message and is
        // ignored without it.
        if (type == EnumType.LongMoreType.DELETE.value) {
            deleteMessage(data.getIntExtra("position", -1));
        } else if (bean == null) {
            return;
        } else if (type == EnumType.LongMoreType.ABORTMESSAGE.value) {
            abortMessage(bean, EnumType.ABOTRMESSAGE.ABORTMESSAGE.value);
        } else if (type == EnumType.LongMoreType.ABOTRMESSAGELIVING.value) {
            abortMessage(bean, EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.value);
        } else if (type == EnumType.LongMoreType.FORWARD.value) {
            // Forwarded into this same chat: Forward and ForwardContact leave the sending to us.
            if (TextUtils.isEmpty(bean.getDecryptContent()) && bean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.value) {
                // An unencrypted bean with no plain text gets its content copied there, so the row
                // has something to show, just as sendText fills both fields.
                bean.setDecryptContent(bean.getContent());
            }
            // Appended and sent like a new message from this chat.
            addAndSend(bean);
        }
    }

    private void deleteMessage(int position) {
        if (position < 0 || position >= messages.size()) {
            return;
        }
        // Removed from the list and the screen at once; storage is updated afterwards.
        final MessageBean bean = messages.remove(position);
        listAdapter.notifyDataSetChanged();
        // Group messages are deleted from the local database on a pool thread. One-to-one deletes
        // go through UIHelper.gotoDeleteMessage with a single messageId and DeleteType.ONE.
        if (isGroup) {
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                @Override
                public void run() {
                    MessageService.getMessageService(ac).delGroupMessageByMsgId(loginUserId, bean.getClientMsgId());
                }
            });
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("messageId", bean.getClientMsgId());
            UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.ONE.value);
        }
    }

    /**
     * Recalls a message, or cancels its burn time, on the server; type is an EnumType.ABOTRMESSAGE
     * value. Success changes the local copy as the abort broadcast does.
     */
    private void abortMessage(final MessageBean bean, final int type) {
        // The server call runs on a pool thread. On success, the list change is posted to the main
        // looper and a 99 is sent after it; otherwise 100 or NET_ERROR is sent. All of these only
        // show toasts.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("msgID", bean.getClientMsgId());
                    params.put("type", type);
                    Result result = BusinessClient.getBusinessClient().abortMessageOrLivingTime(ac, params);
                    if (UIConfig.JSON_SUCCESS_CODE.equals(result.getErrorCode())) {
                        if (type == EnumType.ABOTRMESSAGE.ABORTMESSAGE.value) {
                            dealAbortMessage(bean.getClientMsgId());
                        } else {
                            dealMessageLivingTime(bean.getClientMsgId());
                        }
                        // Sent after the post above to the same looper, so the list change runs
                        // before the success toast.
                        handler_updateView.sendEmptyMessage(99);
                    } else {
                        handler_updateView.sendEmptyMessage(100);
                    }
                } catch (AppException e) {
                    LogUtil.e(TAG, e.toString());
                    handler_updateView.sendEmptyMessage(NET_ERROR);
                }
            }
        });
    }

    /**
     * Marks the loaded message with this client id as aborted, refreshes its row and stores the
     * status.
     */
    private void dealAbortMessage(final String messageId) {
        // Posted because abortMessage calls this from a pool thread; when called from the
        // broadcast on the main thread, the post only defers the work.
        handler_updateView.post(new Runnable() {
            @Override
            public void run() {
                MessageBean message = findMessage(messageId);
                if (message != null) {
                    // The loaded bean, its row and the stored status all become ABOTRMESSAGE, so
                    // onMessageClick refuses later taps on it.
                    message.setSendStatus(EnumType.SendStatus.ABOTRMESSAGE.value);
                    update(message);
                    saveStatus(messageId, EnumType.SendStatus.ABOTRMESSAGE.value);
                }
            }
        });
    }

    /**
     * Turns the message into a normal one (destroyTime 0, liveTime -1) and decrypts it again.
     */
    private void dealMessageLivingTime(final String messageId) {
        handler_updateView.post(new Runnable() {
            @Override
            public void run() {
                MessageBean message = findMessage(messageId);
                if (message != null) {
                    // With destroyTime 0 and liveTime -1 the bean counts as a normal message, so
                    // startDecrypt decrypts it again and the stored copy is updated to match.
                    message.setDestroyTime(0);
                    message.setLiveTime(-1);
                    update(message);
                    DecryptManager.getInstance(ac).startDecrypt(message);
                    MessageService.getMessageService(ac).dealMessageLivingByMsgId(loginUserId, messageId);
                }
            }
        });
    }

    /**
     * Searches from the end; a countdown starts only for HAS_READ with a positive destroyTime.
     */
    private void dealMyMessageStatus(String messageId, String sendStatus, long destroyTime) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageBean messageBean = messages.get(i);
            if (!messageBean.getClientMsgId().equals(messageId)) {
                continue;
            }
            messageBean.setSendStatus(sendStatus);
            // Example: HAS_READ with destroyTime 30 stores 30 and starts the countdown; HAS_READ
            // with 0, or any other status, only changes the status.
            if (sendStatus.equals(EnumType.SendStatus.HAS_READ.value) && destroyTime > 0) {
                messageBean.setDestroyTime(destroyTime);
                UIHelper.startCountDownTime(ac, messageBean);
            }
            update(messageBean);
            break;
        }
    }

    /********************************* opening a message (as ChatRecordMsgDetail) *********************************/

    /**
     * A tap on a message; voiceIv and decryptTv are the tapped row's views.
     */
    protected void onMessageClick(int position, ImageView voiceIv, TextView decryptTv) {
        // The tapped row's views are kept for playVoice and goToDecryption, which use them later
        // in this same tap.
        setNeed(false);
        ac.position = position;
        rowVoiceIv = voiceIv;
        rowDecryptTv = decryptTv;
        MessageBean bean = messages.get(position);
        // Aborted messages cannot be opened.
        if (bean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.value)) {
            ac.showToastShortCenter(getString(R.string.cannot_read_file));
            return;
        }
        if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
            clickLocalFile(bean);
        } else if (bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value)) {
            cloudFileToChatClick(bean);
        } else {
            // MSource is where downloads are stored; it is created on first use.
            String filepath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/";
            File file = new File(filepath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The path this message's file name would have once downloaded into MSource.
            String videopath = filepath + FileUtils.getFileName(bean.getContent());
            // An mp4 neither downloaded to MSource nor at its decrypted path is downloaded first.
            if (!new File(videopath).exists() && videopath.contains(".mp4") && !new File(bean.getDecryptContent()).exists()) {
                // The row is refreshed with sendProgress -1 before clickLocalFile starts the
                // download.
                bean.setSendProgress(-1);
                update(bean);
                clickLocalFile(bean);
            } else {
                clickChatFile(bean);
            }
        }
    }

    /**
     * Destroyed files never open, own files are decrypted and opened. Incoming ones need storage;
     * DEFAULT or FAILURE starts a download (after a prompt on 3G), UNREAD or HAS_READ opens.
     */
    private void clickLocalFile(MessageBean bean) {
        if (bean.getSendStatus().equals(EnumType.SendStatus.DESTROY.value)) {
            showShortToast(R.string.message_details_cant_open);
        } else if (bean.isComing()) {
            // The free space is read before the mounted check but used only after it.
            long availaBlock = AppContext.readSDCard();
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showShortToast(R.string.message_sdcard_error);
            } else if (availaBlock < UIConfig.AVAILABLOCK) {
                showShortToast(getString(R.string.message_sdcard_unenough));
            } else if (bean.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value) || bean.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {
                // When ac.get3GFlag() is set, the download starts at once. Otherwise: with no
                // network a toast appears and the progress resets; with
                // NetworkHelper.getOpen3GFlag the user is asked first; in every other case the
                // download starts.
                if (ac.get3GFlag()) {
                    downLoadFile(bean);
                    update(bean);
                } else if (!NetworkHelper.isNetConnected(this)) {
                    ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed));
                    bean.setSendProgress(0);
                    update(bean);
                } else if (NetworkHelper.getOpen3GFlag(this)) {
                    adminDialog(bean, getString(R.string.use_network_3G_content, FileUtils.getFileName(bean.getContent())));
                } else {
                    downLoadFile(bean);
                    update(bean);
                }
            } else if (bean.getSendStatus().equals(EnumType.SendStatus.UNREAD.value) || bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value)) {
                // An incoming file that is already downloaded is decrypted and opened; FROMFRIEND
                // also marks it shown.
                descryFileAndWatch(bean, HINT_DIALOG_FROMFRIEND);
            }
        } else {
            descryFileAndWatch(bean, HINT_DIALOG_FROMME);
        }
    }

    /**
     * Own cloud files show "already accepted"; incoming ones open CloudLongMore unless accepted,
     * refused or being received.
     */
    private void cloudFileToChatClick(MessageBean bean) {
        // Outgoing cloud files and accepted ones get the same "already accepted" toast.
        if (!bean.isComing() || EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value.equals(bean.getSendStatus())) {
            Toast.makeText(ac, ac.getString(R.string.cloud_file_already_accept), Toast.LENGTH_SHORT).show();
        } else if (EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.value.equals(bean.getSendStatus())) {
            Toast.makeText(ac, ac.getString(R.string.cloud_file_already_refuse), Toast.LENGTH_SHORT).show();
        } else if (EnumType.SendStatus.PROCESSING.value.equals(bean.getSendStatus())) {
            showShortToast(R.string.cloud_cloud_file_receiving);
        } else {
            // The result returns as MOVE_CLOUD_FILE, and onActivityResult refreshes the row with
            // it.
            Intent intent = new Intent(this, CloudLongMore.class);
            intent.putExtra("message", bean);
            startActivityForResult(intent, MOVE_CLOUD_FILE);
        }
    }

    /**
     * The stored liveTime decides: 0 on an incoming message burns it in ShowBurnMessage, -1 is a
     * normal message, anything else burns after reading. Group messages have no burn time.
     */
    private void clickChatFile(MessageBean bean) {
        if (bean.getSendStatus().equals(EnumType.SendStatus.DESTROY.value)) {
            showShortToast(R.string.message_details_cant_open);
            return;
        }
        // Group chats skip the database and count as normal (-1). One-to-one chats read liveTime
        // from the stored copy, which may differ from the loaded bean.
        long liveTime = isGroup ? -1 : storedMessage(bean.getClientMsgId()).getLiveTime();
        boolean encrypted = EnumType.EncryptionType.ENCRYPTION.value == bean.getEncryptionType();
        if (liveTime == 0 && bean.isComing()) {
            // DESTROY is set on the loaded bean before ShowBurnMessage opens, so a second tap is
            // refused even before the result returns.
            bean.setSendStatus(EnumType.SendStatus.DESTROY.value);
            Intent intent = new Intent(this, AnnotationUtil.get(ShowBurnMessage.class));
            intent.putExtra("messageBean", bean);
            startActivityForResult(intent, SHOW_BURN_MESSAGE);
        } else if (liveTime != -1) {
            // A burn-after-reading message that has not burnt yet opens like a normal one, for
            // example with liveTime 30; refreshMessage then starts its countdown.
            if (encrypted) {
                goToDecryption(bean);
            } else {
                showNormalData(bean);
            }
        } else if (encrypted) {
            // The loaded bean takes the stored normal value before it is decrypted.
            bean.setLiveTime(-1);
            goToDecryption(bean);
        } else if (bean.getContent().contains("mp4") && bean.getDecryptContent().length() <= 0) {
            // An unencrypted mp4 whose decrypted path is empty also goes through goToDecryption,
            // which writes its file into Descrypt.
            goToDecryption(bean);
        } else {
            showNormalData(bean);
        }
    }

    /**
     * Downloads into MSource, with the chat's type; the callbacks may come off the main thread.
     */
    private void downLoadFile(MessageBean message) {
        String filePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/";
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(filePath + FileUtils.getFileName(message.getContent()));
        // A running download of this message is stopped, and a partial file is deleted, so each
        // tap restarts from zero.
        if (message.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
            DownLoadFileManager.getInstance().stopSpecialTask(message);
        }
        if (file.exists()) {
            file.delete();
        }
        message.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        // PROCESSING is stored as well as set on the bean, so the row and the database agree while
        // the download runs.
        saveStatus(message.getClientMsgId(), EnumType.SendStatus.PROCESSING.value);
        int chatType = isGroup ? EnumType.CHATTYPE.GROUP.value : EnumType.CHATTYPE.PERSON.value;
        // Both error callbacks only post a SHOW_TOAST, which also closes any progress dialog.
        DownLoadFileManager.getInstance().startDownLoadFile(chatType, message, filePath, 1, new DownLoadFileManager.FileDownLoadInterface() {
            @Override
            public void onNetError() {
                handler_updateView.obtainMessage(SHOW_TOAST, getString(R.string.download_network_error)).sendToTarget();
            }

            @Override
            public void onFileNotFound() {
                handler_updateView.obtainMessage(SHOW_TOAST, getString(R.string.server_file_is_not_found)).sendToTarget();
            }
        });
    }

    private void adminDialog(final MessageBean message, String content) {
        // Only while this screen is on top; confirming downloads, cancelling clears the progress.
        if (ac.isTopActivity(getClass().getName())) {
            UIHelper.showDialog_public(this, getString(R.string.dialog_title_user), content, 2, "", "", new Handler() {
                public void dispatchMessage(Message msg) {
                    if (msg.what == 1) {
                        downLoadFile(message);
                        update(message);
                    } else if (msg.what == 0) {
                        message.setSendProgress(0);
                        update(message);
                    }
                }
            });
        }
    }

    /**
     * Decrypts a file message off the main thread and opens it; a GIF that is not a local file goes
     * to DisplayGifActivity as text.
     */
    private void descryFileAndWatch(final MessageBean bean, final int hintDialogType) {
        // One Message is obtained up front and filled by whichever branch sends it; the GIF branch
        // sends its own messages instead.
        final Message message = handler_updateView.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            public void run() {
                // The progress dialog opens first; whatever message follows, with any other what,
                // closes it.
                handler_updateView.sendEmptyMessage(SHOW_DIALOG);
                // Without a random key nothing can be decrypted, so only the failure toast is
                // sent.
                if (TextUtils.isEmpty(bean.getRandomKey())) {
                    message.what = SHOW_TOAST;
                    message.obj = getString(R.string.message_details_decrypt_failed);
                    handler_updateView.sendMessage(message);
                } else if (!bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value) && bean.getFileName().toLowerCase().endsWith(".gif")) {
                    try {
                        String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
                        String decryptContent = AESFileUtils.decryptText(bean.getContent(), randomKey);
                        if (decryptContent != null) {
                            Intent intent = new Intent(BaseMessageDetails.this, DisplayGifActivity.class);
                            intent.putExtra("content", decryptContent);
                            intent.putExtra("fileName", bean.getFileName());
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler_updateView.obtainMessage(SHOW_TOAST, getString(R.string.message_details_decrypt_failed)).sendToTarget();
                    }
                    // HIDE_DIALOG has no case of its own; its effect is the dismiss at the top of
                    // handleMessage.
                    handler_updateView.sendEmptyMessage(HIDE_DIALOG);
                } else {
                    String decryFile = descryFile(bean);
                    if (decryFile != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("filePath", decryFile);
                        bundle.putSerializable("bean", bean);
                        message.setData(bundle);
                        // The what value, HINT_DIALOG_FROMFRIEND or HINT_DIALOG_FROMME, decides in
                        // handler_updateView whether the bean is marked shown before displayFile
                        // runs on the main thread.
                        message.what = hintDialogType;
                    } else {
                        message.what = SHOW_TOAST;
                        message.obj = getString(R.string.friend_file_local_has_not_found, FileUtils.getFileName(bean.getContent()));
                    }
                    handler_updateView.sendMessage(message);
                }
            }
        });
    }

    /**
     * Decrypts the message's file into Descrypt, which goToBack clears; null when it fails.
     */
    private String descryFile(MessageBean message) {
        // The output is decrypt_ plus the content's file name, inside Descrypt.
        String outFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/decrypt_" + FileUtils.getFileName(message.getContent());
        // Content that is still a URL means the loaded bean does not hold the local path, so the
        // stored copy's content is used as the file to decrypt.
        String needDescryFile = message.getContent().startsWith("http")
                ? storedMessage(message.getClientMsgId()).getContent() : message.getContent();
        if (new File(needDescryFile).exists()) {
            try {
                // The random key is decrypted with the password first, and the file with that key.
                String decrypt = AESFileUtils.decryptText(message.getRandomKey(), password);
                AESFileUtils.decryptFile(needDescryFile, outFilePath, decrypt);
            } catch (Exception e) {
                e.printStackTrace();
                outFilePath = null;
            }
        } else {
            outFilePath = null;
        }
        return outFilePath;
    }

    private void displayFile(String filePath, MessageBean message) {
        // The file details are taken from the bean and passed, with the path, to
        // FileFormatToOpen.opinionFile, with CHAT as the source and SHOW_LOCAL_FILE as the request
        // code.
        ShowFileInfo sInfo = new ShowFileInfo();
        sInfo.setFile_Name(message.getFileName());
        sInfo.setFile_From(EnumType.SafeFileFromType.FriendCircle.value);
        sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(message.getSendLiveTime(), null));
        sInfo.setFile_Size(UnitConversion.getConverValue(message.getFileSize()));
        sInfo.setFile_Width((int) message.getImageWidth());
        sInfo.setFile_Height((int) message.getImageHeight());
        sInfo.setTime_Length(UnitConversion.msCurrentToTime(message.getTimeLength()));
        FileFormatToOpen.opinionFile(this, filePath, sInfo, EnumType.ForwardMsgType.CHAT.value, SHOW_LOCAL_FILE);
    }

    /**
     * Decrypts a message on the main thread with the login base password, shows it, and for an
     * incoming one not yet confirmed sends the read receipt.
     */
    private void goToDecryption(MessageBean bean) {
        // The decrypting label is shown only when a row view was passed to onMessageClick.
        if (rowDecryptTv != null) {
            rowDecryptTv.setVisibility(View.VISIBLE);
            rowDecryptTv.setText(R.string.message_status_decryption_ing);
        }
        try {
            // A bean with no key ends at once as a failure.
            if (TextUtils.isEmpty(bean.getRandomKey())) {
                decryptionFailed(bean);
                return;
            }
            // The same two steps as the file path: the key is decrypted with the password, then
            // the content with the key.
            String decrypt = AESFileUtils.decryptText(bean.getRandomKey(), password);
            String messageType = bean.getMessageType();
            String content = bean.getContent();
            String decryptContent = "";
            // Text is decrypted; a spannable is built only when the text contains faces.
            if (EnumType.MessageType.TEXT.value.equals(messageType)) {
                decryptContent = AESFileUtils.decryptText(content, decrypt);
                if (FacesDataPageUtil.getInstace().isFaces(decryptContent)) {
                    SpannableString spannableString = FacesDataPageUtil.getInstace().getExpressionString(this, decryptContent.trim());
                    bean.setSpannableString(spannableString);
                }
            } else if (EnumType.MessageType.LINK.value.equals(messageType)) {
                decryptContent = AESFileUtils.decryptText(content, decrypt);
                // A link body that is not valid JSON is only logged; its decrypted text is still
                // stored below.
                try {
                    Map<String, String> jsonMap = JsonUtil.stringJson2Map(decryptContent);
                    if (jsonMap.containsKey("title")) {
                        bean.setLinkTitle(jsonMap.get("title"));
                    }
                    if (jsonMap.containsKey("content")) {
                        bean.setLinkContent(jsonMap.get("content"));
                    }
                    if (jsonMap.containsKey("linkUrl")) {
                        bean.setLinkUrl(jsonMap.get("linkUrl"));
                    }
                    if (jsonMap.containsKey("iconUrl")) {
                        bean.setLinkImageURL(jsonMap.get("iconUrl"));
                    }
                    if (jsonMap.containsKey("urlContent")) {
                        bean.setLinkDescription(jsonMap.get("urlContent"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
                // The decrypted text of a sticker message is stored as its gif path as well.
                decryptContent = AESFileUtils.decryptText(content, decrypt);
                bean.setGifPath(decryptContent);
            } else if (!EnumType.MessageType.PROMPT.value.equals(messageType)) {
                String outPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/decrypt_" + FileUtils.getFileName(content);
                decryptContent = AESFileUtils.decryptFile(content, outPath, decrypt);
            }
            bean.setDecryptContent(decryptContent);
            // Marked decrypted and unencrypted, so neither clickChatFile nor decryptIfNeeded
            // decrypts it again.
            bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
            bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
            bean.setShowData(true);
            update(bean);
            showMessageData(bean);
            // An incoming message not yet confirmed as read gets its read receipt, through the
            // group or the one-to-one call.
            if (bean.getReadStatus() != EnumType.ReadStatus.HAS_READ_SUCCESS.value && bean.isComing()) {
                if (isGroup) {
                    UIHelper.gotoReadGroupMessage(ac, bean.getClientMsgId());
                } else {
                    UIHelper.gotoReadMessage(ac, bean);
                }
            }
        } catch (Exception e) {
            // Any exception, a wrong key included, ends in decryptionFailed.
            decryptionFailed(bean);
        }
    }

    /**
     * As ChatRecordMsgDetail, a one-to-one message that cannot be decrypted is deleted.
     */
    private void decryptionFailed(MessageBean bean) {
        // DESCRYPT_FAILED makes decryptIfNeeded skip the bean from then on.
        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
        update(bean);
        // Group messages are only marked failed; they are not deleted.
        if (!isGroup) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("messageId", bean.getClientMsgId());
            UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.ONE.value);
        }
    }

    /**
     * For beans that are already plain: nothing is marked read and no result is awaited.
     */
    private void showNormalData(MessageBean bean) {
        String messageType = bean.getMessageType();
        if (messageType.equals(EnumType.MessageType.PICTURE.value)) {
            Intent intent = new Intent(this, AnnotationUtil.get(ShowBigPicture.class));
            intent.putExtra("nicheng", titleName);
            intent.putExtra("messageBean", bean);
            startActivity(intent);
        } else if (messageType.equals(EnumType.MessageType.VOICE.value)) {
            playVoice(bean.getDecryptContent(), bean.isComing());
        } else if (messageType.equals(EnumType.MessageType.VIDEO.value)) {
            Intent intent = new Intent(this, AnnotationUtil.get(ShowVideoMessage.class));
            intent.putExtra("messageBean", bean);
            startActivity(intent);
        } else if (messageType.equals(EnumType.MessageType.LINK.value)) {
            // A link opens in ShowWebView only when it has a URL.
            if (!TextUtils.isEmpty(bean.getLinkUrl())) {
                Bundle bundle = new Bundle();
                bundle.putString("webUrl", bean.getLinkUrl());
                bundle.putString("title", bean.getLinkTitle());
                startActivity(AnnotationUtil.get(ShowWebView.class), bundle);
            }
        }
    }

    /**
     * The message is marked read first. Pictures and videos then open and wait for a result, voice
     * plays, and other kinds end with the row refresh.
     */
    private void showMessageData(MessageBean bean) {
        String messageType = bean.getMessageType();
        refreshMessage(bean);
        if (messageType.equals(EnumType.MessageType.PICTURE.value)) {
            Intent intent = new Intent(this, AnnotationUtil.get(ShowBigPicture.class));
            intent.putExtra("nicheng", titleName);
            intent.putExtra("messageBean", bean);
            startActivityForResult(intent, SHOW_BIG_PICTURE);
        } else if (messageType.equals(EnumType.MessageType.VOICE.value)) {
            playVoice(bean.getDecryptContent(), bean.isComing());
        } else if (messageType.equals(EnumType.MessageType.VIDEO.value)) {
            Intent intent = new Intent(this, AnnotationUtil.get(ShowVideoMessage.class));
            intent.putExtra("messageBean", bean);
            startActivityForResult(intent, SHOW_VIDEO);
        }
    }

    /**
     * Marks an incoming message read; a burn-after-reading one starts its countdown.
     */
    private void refreshMessage(MessageBean bean) {
        // Own messages are never marked read; this compares fromId with the login user rather than
        // using isComing.
        if (bean.getFromId() == loginUserId) {
            return;
        }
        // Group messages only get the group read call. One-to-one messages also start a burn
        // countdown when liveTime is not -1.
        if (isGroup) {
            UIHelper.gotoReadGroupMessage(ac, bean.getClientMsgId());
        } else {
            if (bean.getLiveTime() != -1 && bean.isComing()) {
                UIHelper.startCountDownTime(ac, bean);
            }
            if (bean.getReadStatus() != EnumType.ReadStatus.HAS_READ_SUCCESS.value) {
                UIHelper.gotoReadMessage(ac, bean);
            }
        }
        // Stored as HAS_READ for both chat kinds, then set on the bean and its row.
        saveStatus(bean.getClientMsgId(), EnumType.SendStatus.HAS_READ.value);
        bean.setSendStatus(EnumType.SendStatus.HAS_READ.value);
        update(bean);
    }

    /**
     * Tapping the playing bubble stops it; tapping another one switches to it.
     */
    private void playVoice(String path, boolean left) {
        if (TextUtils.isEmpty(path) || rowVoiceIv == null) {
            return;
        }
        // same is decided before stopPlaying clears player. playingIv stays set after a stop, so
        // once a voice has ended (player null), tapping its bubble plays it again.
        ImageView iv = rowVoiceIv;
        boolean same = iv == playingIv && player != null;
        stopPlaying();
        if (same) {
            return;
        }
        playingIv = iv;
        playingLeft = left;
        // The still icon is cleared and the animation list is set as the image; the animation
        // starts only if the drawable is an AnimationDrawable.
        iv.setBackgroundResource(0);
        iv.setImageResource(left ? R.anim.bubble_left_anim : R.anim.bubble_right_anim);
        if (iv.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) iv.getDrawable()).start();
        }
        // A new MediaPlayer for each play. Any failure to set the source, prepare or start goes
        // through stopPlaying, which resets the bubble.
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            stopPlaying();
        }
    }

    private void stopPlaying() {
        // With no player this only resets the last bubble, if there is one; goToBack and onDestroy
        // call it without checking.
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingIv != null) {
            if (playingIv.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) playingIv.getDrawable()).stop();
            }
            playingIv.setImageResource(0);
            playingIv.setBackgroundResource(playingLeft ? R.drawable.voice_left_play_three : R.drawable.voice_right_play_three);
        }
    }

    /**
     * Runs on the main looper; every case but SHOW_DIALOG dismisses the progress dialog.
     */
    private Handler handler_updateView = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != SHOW_DIALOG && mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            switch (msg.what) {
                case 99:
                    ac.showToastShortCenter(getString(R.string.friend_person_undo_msg_succ));
                    break;
                case 100:
                    ac.showToastShortCenter(getString(R.string.friend_person_undo_msg_failed));
                    break;
                case NET_ERROR:
                    ac.showToastShortCenter(getString(R.string.download_network_error));
                    break;
                case SHOW_DIALOG:
                    mDialog = UIHelper.createProgressBarDialog(BaseMessageDetails.this, getString(R.string.message_status_decryption_ing));
                    mDialog.show();
                    break;
                case HINT_DIALOG_FROMFRIEND:
                case HINT_DIALOG_FROMME:
                    Bundle bundle = msg.getData();
                    MessageBean bean = (MessageBean) bundle.getSerializable("bean");
                    // Only an incoming file is marked shown before opening.
                    if (msg.what == HINT_DIALOG_FROMFRIEND) {
                        bean.setShowData(true);
                    }
                    displayFile(bundle.getString("filePath"), bean);
                    break;
                case SHOW_TOAST:
                    ac.showToastShortCenter((String) msg.obj);
                    break;
                // onFaceClick hands this handler to updateFacesUsedTime. The recent page is
                // rebuilt only while it is the one on screen.
                case UIConfig.UPDATE_FACES_RECNET:
                    if (showingRecent) {
                        showRecent();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /********************************* stickers *********************************/

    private void initFooter() {
        // The strip reads the static AppContext.facePkgList; reloadPackages later replaces both
        // that list and the adapter's copy.
        footerAdapter = new MessageFooterAdapter(this, AppContext.facePkgList);
        footerAdapter.setOnClickFacesListenner(new MessageFooterAdapter.OnClickFacesListenner() {
            @Override
            public void onClickFaces(View convertView, int position) {
                // Highlights the tapped package and shows its faces, looked up by the package's id
                // rather than by its position.
                footerAdapter.setDefaultSelected(position);
                footerAdapter.notifyDataSetChanged();
                showPackage(footerAdapter.getItem(position).getId());
            }
        });
        footerList.setAdapter(footerAdapter);
        sizeFooter();
        // Package 0 is shown when the screen opens.
        showPackage(0);
    }

    /**
     * The package strip scrolls sideways: one grid row as wide as its icons.
     */
    private void sizeFooter() {
        int count = footerAdapter.getCount();
        ViewGroup.LayoutParams params = footerList.getLayoutParams();
        // Each icon is 48 dp, rounded down to pixels, multiplied by the count: at density 3.0,
        // five packages give 5 × 144 = 720 px over 5 columns.
        params.width = count * (int) (48 * getResources().getDisplayMetrics().density);
        footerList.setLayoutParams(params);
        // At least one column, even with no packages.
        footerList.setNumColumns(Math.max(count, 1));
    }

    /**
     * Package 0 holds the small faces that go into the text; the others are big stickers sent
     * as they are.
     */
    private void showPackage(long packageId) {
        showingRecent = false;
        List<FacesBean> faces = AppContext.facesListMap.get(packageId);
        // When the map holds nothing for package 0, the built-in face list is used.
        if (packageId == 0 && (faces == null || faces.isEmpty())) {
            faces = AppContext.faceList;
        }
        // A missing package shows an empty pager instead of failing. Package 0 uses the small
        // layout and every other package the big one.
        showFaces(faces != null ? faces : new ArrayList<FacesBean>(),
                packageId == 0 ? EnumType.DisPlayContentType.SMALL.value : EnumType.DisPlayContentType.BIG.value);
    }

    private void showRecent() {
        showingRecent = true;
        // -1 selects no package in the strip while the recent faces show.
        footerAdapter.setDefaultSelected(-1);
        footerAdapter.notifyDataSetChanged();
        // A copy, so later changes to the static recent list do not alter the pages built here.
        showFaces(new ArrayList<FacesBean>(AppContext.recentFacesList), EnumType.DisPlayContentType.LATELY.value);
    }

    private void showFaces(List<FacesBean> faces, final int type) {
        // Only SMALL gets 7 columns and UIConfig.FACES_NUMBER per page; big and recent pages hold
        // 8 in 4 columns, which is two rows.
        boolean small = type == EnumType.DisPlayContentType.SMALL.value;
        final List<View> pages = new ArrayList<View>();
        for (final List<FacesBean> page : FacesDataPageUtil.getInstace().getFacesByPage(faces, small ? UIConfig.FACES_NUMBER : 8, type)) {
            GridView grid = new GridView(this);
            grid.setNumColumns(small ? 7 : 4);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setAdapter(new FacesAdapter(this, page, type));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each grid captures its own page and the type, so the click position indexes
                    // the right list.
                    onFaceClick(page, position, type);
                }
            });
            pages.add(grid);
        }
        // A new adapter each time, so switching packages rebuilds all pages from the first one.
        emoticonsPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * The last cell of a small page deletes; a small face goes into the text, a big one is sent
     * as a NOTIFY message whose content is the GIF as Base64 text.
     */
    private void onFaceClick(List<FacesBean> page, int position, int type) {
        FacesBean face = page.get(position);
        // On a small page the last cell deletes instead of inserting.
        if (type == EnumType.DisPlayContentType.SMALL.value && position == page.size() - 1) {
            deleteFace();
            return;
        }
        // Cells with neither a name nor a file do nothing when tapped.
        if (TextUtils.isEmpty(face.getFaceName()) && TextUtils.isEmpty(face.getFileName())) {
            return;
        }
        // Big stickers and GIF-type faces are sent at once as NOTIFY messages carrying the face's
        // fileContent; other small faces go into the text.
        if (type == EnumType.DisPlayContentType.BIG.value || UIConfig.FACES_TYPE_GIF.equals(face.getEmojiType())) {
            MessageBean bean = newMessage(EnumType.MessageType.NOTIFY.value);
            bean.setContent(face.getFileContent());
            bean.setDecryptContent(face.getFileContent());
            bean.setFileName(face.getFileName());
            addAndSend(bean);
        } else {
            String describe = FacesDataPageUtil.getInstace().getDescrible(face);
            if (TextUtils.isEmpty(describe)) {
                return;
            }
            // A description without brackets gets them, so "smile" becomes "[smile]", the form
            // that deleteFace removes as one unit.
            if (!describe.startsWith("[")) {
                describe = "[" + describe + "]";
            }
            // Inserted at the cursor, or at the start when the field has none.
            etSend.getText().insert(Math.max(etSend.getSelectionStart(), 0),
                    FacesDataPageUtil.getInstace().getExpressionString(this, describe));
        }
        // The face's use time is updated whether it was sent or inserted; handler_updateView is
        // passed so the recent page can refresh through its UPDATE_FACES_RECNET case.
        List<FacesBean> used = new ArrayList<FacesBean>();
        used.add(face);
        FacesDataPageUtil.getInstace().updateFacesUsedTime(facesDetailsDb, used, face.getFacesPkgId(), handler_updateView);
    }

    /**
     * Deletes the face before the cursor, "[...]", or else one character.
     */
    private void deleteFace() {
        Editable text = etSend.getText();
        // Example: "hi[smile]" with the cursor at 9. The character at 8 is ']', the last '[' at or
        // before 8 is at 2, so 2 to 9 is deleted and "hi" remains. Without a '[' only one
        // character goes.
        int end = etSend.getSelectionStart();
        if (end <= 0) {
            return;
        }
        int start = end - 1;
        if (text.charAt(start) == ']') {
            int open = text.toString().lastIndexOf('[', start);
            if (open >= 0) {
                start = open;
            }
        }
        text.delete(start, end);
    }

    /**
     * A downloaded package was added or one deleted: the faces and the strip are reloaded.
     */
    private void reloadPackages(final long packageId, final boolean deleted) {
        // The database work runs on a pool thread, and the strip and pager are rebuilt on the main
        // looper afterwards.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    // On a delete, the package's big faces are processed first with
                    // DataDealType.DEL.
                    FacesDataPageUtil.getInstace().getAllBigFacesDetailPart(facesDetailsDb, ac, packageId, EnumType.DataDealType.DEL.value);
                }
                final List<FacesPackageBean> list = BusinessService.getBusinessService(ac)
                        .getFacesPackage(loginUserId, EnumType.FileControlStatus.DEALOVER.value, true).getFacesPackageList();
                // Stored in the static list, so initFooter on the next screen uses the new
                // packages.
                AppContext.facePkgList = list;
                handler_updateView.post(new Runnable() {
                    @Override
                    public void run() {
                        footerAdapter.setFootBeanList(list);
                        // The selection is reset to package 0, which is also the package shown.
                        footerAdapter.setDefaultSelected(0);
                        footerAdapter.notifyDataSetChanged();
                        sizeFooter();
                        showPackage(0);
                    }
                });
            }
        });
    }

    /********************************* leaving *********************************/

    /**
     * Clears the current chat id, refreshes the unread counts, makes the last loaded message the
     * chat's last one and removes the decrypted copies before closing.
     */
    protected void goToBack() {
        // Playback stops and any recording is discarded (stopRecord(false) deletes it) before its
        // folder is removed below.
        stopPlaying();
        stopRecord(false);
        // Undoes onResume's setCurrentChatId, both in the app and in the polling service.
        ac.setCurrentChatId("nothing");
        UIHelper.pollingServiceChangeChatId(ac, "nothing");
        MessageService ms = MessageService.getMessageService(ac);
        // The message tab's badge is recomputed from the database for the login password type.
        UIHelper.startRefreshMessageTab(ac, ms.getMessageAllNotReadCount(loginUserId, ac.getLoginPasswordType()));
        // messages ends with the newest loaded bean, so the chat row takes its id and time, with
        // the unread count read again.
        if (chat != null && messages.size() > 0) {
            MessageBean lastMsg = messages.get(messages.size() - 1);
            chat.setLastMessageId(lastMsg.getClientMsgId());
            chat.setUpdateTime(lastMsg.getUpdateTime());
            chat.setNotReadCount(notReadCount());
            chat.setUserId(loginUserId);
            if (isGroup) {
                ms.updateGroupChartList(chat);
            } else {
                ms.updateChartList(chat);
            }
        }
        // Both folders are deleted as a whole, including files left from earlier opens.
        FileUtils.deleteDirectory(AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/");
        FileUtils.deleteDirectory(AppConfig.HOST + ac.getEchoAccountNo() + "/UpdateTemp/");
        // Opened from a notification, the main screen is started again, as NewFriendActivity does.
        if (entryType == EnumType.EntryMessageType.FROM_NOTIFICATION.value) {
            startActivity(AnnotationUtil.get(MainFragment.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // This also runs when the screen is destroyed without goToBack, so the player and recorder
        // are released here too.
        stopPlaying();
        stopRecord(false);
        // Unregistered once only; the field is nulled afterwards.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        super.onDestroy();
    }

    /********************************* broadcasts *********************************/

    private void initReceiver() {
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        // File-progress, sticker and close-dialog actions apply to both chat kinds; the refresh
        // action depends on isGroup, and the status, abort and key actions are one-to-one only.
        filter.addAction(UIConfig.MESSAGE_FACESPACKAGE_ADD_REFRESH);
        filter.addAction(UIConfig.MESSAGE_FACESPACKAGE_DEL_REFRESH);
        filter.addAction(UIConfig.ACTION_REFRESH_FRIEND_CHAT_PROGRESS);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (isGroup) {
            filter.addAction(UIConfig.GROUPMESSAGE_DETAILS_REFRESH);
        } else {
            filter.addAction(UIConfig.MESSAGE_DETAILS_REFRESH);
            filter.addAction(UIConfig.RESET_MESSAGE_DETAILS_SEND_STATUS);
            filter.addAction(UIConfig.MESSAGE_DETAILS_ABOTR_REFRESH);
            filter.addAction(UIConfig.RESET_DETAILS_PUBLICKEY_NEW);
        }
        // The priority affects only ordered broadcasts.
        filter.setPriority(Integer.MAX_VALUE);
        // From Android 13 a receiver is registered with an export flag; NOT_EXPORTED still gets
        // this app's broadcasts and the system's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, filter);
        }
    }

    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UIConfig.MESSAGE_DETAILS_REFRESH.equals(action) || UIConfig.GROUPMESSAGE_DETAILS_REFRESH.equals(action)) {
                // A refresh during a load is only queued; several during the same load still lead
                // to a single LOAD_NEWER.
                if (loading) {
                    newerPending = true;
                } else {
                    getLocalData(messages.isEmpty() ? LOAD_INIT : LOAD_NEWER);
                }
            } else if (UIConfig.RESET_MESSAGE_DETAILS_SEND_STATUS.equals(action)) {
                // Ignored without messageId; sendStatus and destroyTime (0 when absent) come with
                // it.
                if (intent.hasExtra("messageId")) {
                    dealMyMessageStatus(intent.getStringExtra("messageId"), intent.getStringExtra("sendStatus"),
                            intent.getLongExtra("destroyTime", 0));
                }
            } else if (UIConfig.ACTION_REFRESH_FRIEND_CHAT_PROGRESS.equals(action)) {
                // The broadcast bean is a deserialized copy and goes to the row handler as it is.
                MessageBean message = (MessageBean) intent.getSerializableExtra("messageBean");
                if (message != null) {
                    update(message);
                }
            } else if (UIConfig.MESSAGE_DETAILS_ABOTR_REFRESH.equals(action)) {
                String messageId = intent.getStringExtra("messageId");
                int type = intent.getIntExtra("type", 0);
                // Any other type value is ignored.
                if (type == EnumType.ABOTRMESSAGE.ABORTMESSAGE.value) {
                    dealAbortMessage(messageId);
                } else if (type == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.value) {
                    dealMessageLivingTime(messageId);
                }
            } else if (UIConfig.RESET_DETAILS_PUBLICKEY_NEW.equals(action)) {
                ThreadPoolManager.setThreadToCachePool(new Runnable() {
                    @Override
                    public void run() {
                        // The chat row is reloaded off the main thread with the person chat type;
                        // goToBack uses whichever value is there when it runs.
                        chat = MessageService.getMessageService(ac).getChatDetails(chatId, loginUserId, peerId, EnumType.CHATTYPE.PERSON.value);
                    }
                });
            } else if (UIConfig.MESSAGE_FACESPACKAGE_ADD_REFRESH.equals(action)) {
                // packageId is 0 when the extra is missing.
                reloadPackages(intent.getLongExtra("packageId", 0), false);
            } else if (UIConfig.MESSAGE_FACESPACKAGE_DEL_REFRESH.equals(action)) {
                reloadPackages(intent.getLongExtra("packageId", 0), true);
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // Only the home key's close-dialogs reason sets UIConfig.isHome; other reasons are
                // ignored.
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    UIConfig.isHome = true;
                }
            }
        }
    }
}
