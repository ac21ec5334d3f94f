/*
 * Shows one conversation's history, for a person or a group, page by page and filtered by date
 * from local storage, and lets the user open, download, decrypt and play the messages in it.
 * onCreate runs initView, initData, initListener and initReceiver in that order. The initial
 * search then calls getLocalData, which queries on a pool thread and returns the page to
 * handleLocalMessage on the main thread; that handler refills the shared messages list and calls
 * updatePageIndicate. Taps on a row go through one content listener to clickLocalFile,
 * cloudFileToChatClick or clickChatFile, and from there to decryption, viewers or voice playback.
 * Row refreshes go through update() to the person adapter's handler. Broadcasts change status,
 * abort or live time, or reload chat.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.GroupMessageAdapter;
import com.dortarex.mixin.app.adapter.MessageAdapter;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.beanview.MessageBeanList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.function.DisplayGifActivity;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.ShowWebView;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.SendGroupMessageManager;
import com.dortarex.mixin.app.util.SendMessageManager;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.utils.DownLoadFileManager;
import com.dortarex.mixin.friend.utils.SafeForwardGroupManager;
import com.dortarex.mixin.friend.utils.SafeForwardManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so that one onClick serves the back button, both date fields, search,
 * the four paging buttons and delete; initView registers this activity on each of them.
 */
public class ChatRecordMsgDetail extends BaseActivity implements View.OnClickListener {

    private final String TAG = "ChatRecordMsgDetail";

    private Button btnBack;                 // 返回按钮
    private TextView appHeadTitle;          //主标题
    /**
     * Title prefix read from R.string.chat_record; updatePageIndicate appends "(current/total)" to
     * it on every page load.
     */
    private String activityTitle;
    private Button btnSkipFirstPage;        // 首页
    private Button btnSkipPreviousPage;     // 上一页
    private Button btnSkipNextPage;         // 下一页
    private Button btnSkipLastPage;         // 末页
    private Button btnDeleteChatRecord;     // 删除记录
    private Button btnSearch;               // 查询按钮
    private EditText et_min_date;           // 开始时间
    private EditText et_max_date;           // 结束时间
    private ListView chartLv;               // 聊天记录展示ListView
    private TextView tv_no_chat;            // 无聊天记录提示语

    private long loginUserId;               // 当前登录用户ID
    /**
     * Peer id from the intent. It stays 0 when the intent carries groupId instead, and that 0 is
     * what sets isGroup.
     */
    private long friendId;
    /**
     * Read only when the intent has no friendId extra but does have groupId.
     */
    private long groupId;
    /**
     * Built in initData as loginUserId + "_" + peer id, for example 7 and 42 give "7_42". It keys
     * the page query, the range delete and the chat reload in ChatReceiver.
     */
    private String chatId = null;
    private String titlePageIndicate = null;    // 当前第几页标题标记
    /**
     * Login base password. descryFileAndWatch and descryFile use it to decrypt a file's random
     * key, while goToDecryption uses chat.getUserBasePwd() instead.
     */
    private String password = "";
    private String markName = null;                   // 消息对应的好友或群组名称

    private int pageCount = 0;
    private int currentPage = 0;        // 当前页
    /**
     * Replaced only by a search. Paging moves currentPage between 1 and this value, and onClick
     * checks those bounds before it starts a query, so with 0 pages no paging button queries.
     */
    private int totalPage = 0;          // 总页数
    private int lastPageMsgNum = UIConfig.CHAT_RECORD_PAGE_SIZE;

    /**
     * Request codes passed to startActivityForResult and to FileFormatToOpen.opinionFile: burn
     * message, big picture, video, long-press menu, local file and cloud file.
     */
    private final int SHOW_BURN_MESSAGE = 1001;
    private final int SHOW_BIG_PICTURE = 1002;
    private final int SHOW_VIDEO = 1003;
    private final int GO_TO_SCANNER = 1004;
    private final int LONG_MORE = 1005;
    private final int SHOW_LOCAL_FILE = 1006;
    private final int MOVE_CLOUD_FILE = 1007;
    private final int UPDATE_MARK_NAME = 1008;

    /**
     * what codes for handler_updateView. That handler also takes 99, 100 and -1 as literal values.
     */
    private final int NET_ERROR = 18;
    private final int SHOW_DIALOG = 19;
    private final int HINT_DIALOG_FROMFRIEND = 20;
    private final int HINT_DIALOG_FROMME = 21;
    private final int SHOW_TOAST = 22;
    private final int HIDE_DIALOG = 24;

    private boolean bHandle = false;
    /**
     * Pickers for the start and end day, limited to the range from 20 years back up to the current
     * year. Each selection writes its text field and the matching bound of dateCondition.
     */
    private TimePickerView minTimePickerView;
    private TimePickerView maxTimePickerView;
    /**
     * Built from R.string.date_format and used for both date text fields, only from main-thread
     * callbacks.
     */
    private SimpleDateFormat simpleDateFormat;

    /**
     * true means the incoming-side player is idle, so a tap starts playback. It is set to false
     * once playback starts and back to true on completion, on error, or when stopLeftPlaying
     * releases a player.
     */
    private boolean isLeftPlayer = true;
    private boolean isRightPlayer = true;
    /**
     * Icon of the last voice row played on each side. playLeftVoice and playRightVoice compare it
     * with the tapped icon to tell a toggle on the same row from a switch to another row.
     */
    private ImageView mpLeftIv;
    private ImageView mpRightIv;
    /**
     * One player per side, created by startLeftPlaying or startRightPlaying and released and set
     * to null by the stop methods or on completion.
     */
    private MediaPlayer mediaLeftPlayer;
    private MediaPlayer mediaRightPlayer;
    private AnimationDrawable mAnimationLeftDrawable;
    private AnimationDrawable mAnimationRightDrawable;

    /**
     * True when the intent carried no friendId. It selects the group adapter, the group beans from
     * the page query and the group status update.
     */
    private boolean isGroup = false;
    /**
     * Single list shared by both adapters. handleLocalMessage clears and refills it, and every
     * click position indexes straight into it.
     */
    private List<MessageBean> messages = new ArrayList<MessageBean>();
    /**
     * Always created, even for a group record, because mHandler is taken from it and update()
     * depends on that.
     */
    private MessageAdapter adapter = null;
    private GroupMessageAdapter groupMessageAdapter = null;
    private DateCondition dateCondition = null;
    /**
     * Handler taken from the person adapter. update() sends it a message with the bean as obj and
     * no what code set.
     */
    private Handler mHandler = null;
    /**
     * Replaced in initData and by ChatReceiver. It supplies the display names for the picture
     * viewer and the password that goToDecryption uses.
     */
    private Chat chat = new Chat();
    /**
     * Progress dialog created on SHOW_DIALOG. Every other handler_updateView case except
     * SHOW_DIALOG itself dismisses it if it is showing.
     */
    private Dialog mDialog = null;
    private newDataReceiver dataReceiver = null;
    private ChatReceiver chatReceiver = null;
    /**
     * Main-looper handler for decrypt progress, toasts and runnables posted from pool threads and
     * broadcasts.
     */
    private Handler handler_updateView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_record_msg_detail);
        // initView must come first because initData uses chartLv and the date fields. initListener
        // needs the adapters that initData builds, and initData's search needs dateCondition.
        initView();
        initData();
        initListener();
        initReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this chat as the current one and starts polling; goToBack later sets the current
        // id back to "nothing".
        ac.setCurrentChatId(chat.getChatId());
        PollingUtils.startPollService(ac);
    }

    /**
     * 初始化数据
     */
    void initData() {
        activityTitle = getString(R.string.chat_record);
        Intent intent = getIntent();
        // markName is used only as the "nicheng" extra that the long-press menu receives.
        if (intent.hasExtra("markName")) {
            markName = getIntent().getExtras().getString("markName");
        }
        this.loginUserId = ac.getLoginUserId();
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
        // friendId takes precedence, so an intent with both extras leaves groupId at 0.
        if (intent.hasExtra("friendId")) {
            friendId = getIntent().getExtras().getLong("friendId");
        } else if (intent.hasExtra("groupId")) {
            groupId = intent.getExtras().getLong("groupId");
        }
        // An explicit friendId extra of 0 also gives group mode, with groupId left at 0 because
        // the else branch is skipped; chatId then ends in "_0".
        isGroup = (0 == friendId);

        // The same peer id, the group or the friend, goes into chatId and into the getChatDetails
        // call below.
        this.chatId = loginUserId + "_" + (isGroup ? groupId : friendId);

        // Loads the chat row for this chat id and peer with the matching chat type. Its names and
        // user password are read later by the click flows.
        chat = MessageService.getMessageService(ac).getChatDetails(chatId, loginUserId, isGroup ? groupId : friendId, isGroup ? EnumType.CHATTYPE.GROUP.value : EnumType.CHATTYPE.PERSON.value);

        adapter = new MessageAdapter(this, messages, DecryptManager.getInstance(ac), SendMessageManager.getInstance(), SafeForwardManager.getInstance(), DownLoadFileManager.getInstance());

        // Only a group record makes the group adapter: made last, it takes the decrypt and
        // download reports, so it needs the list view too.
        if (isGroup) {
            groupMessageAdapter = new GroupMessageAdapter(this, messages, DecryptManager.getInstance(ac), SendGroupMessageManager.getInstance(), SafeForwardGroupManager.getInstance(), DownLoadFileManager.getInstance());
            groupMessageAdapter.setChatLv(chartLv);
        }

        // The person adapter gets the list view as well, and mHandler below is taken from it.
        // update() therefore posts there even in group mode.
        adapter.setChatLv(chartLv);
        // A transparent selector, so tapped rows show no highlight.
        chartLv.setSelector(new ColorDrawable(0));
        chartLv.setAdapter(isGroup ? groupMessageAdapter : adapter);
        String dateFormat = getString(R.string.date_format);
        // SimpleDateFormat is not thread-safe, but here it is only used from initData and the
        // picker callbacks, which all run on the main thread.
        simpleDateFormat = new SimpleDateFormat(dateFormat);
        minTimePickerView = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        Calendar calendar = Calendar.getInstance();
        // Both fields start at today, and dateCondition also starts at today. The first search
        // therefore covers today from 00:00:00.000 through 23:59:59.999.
        et_min_date.setText(simpleDateFormat.format(calendar.getTime()));
        et_max_date.setText(simpleDateFormat.format(calendar.getTime()));
        // Years offered run from the current year minus 20 up to the current year, so the pickers
        // cannot choose a future year.
        minTimePickerView.setRange(calendar.get(Calendar.YEAR) - 20, calendar.get(Calendar.YEAR));
        dateCondition = new DateCondition();
        // The picker opens on the condition's start day, which is today at midnight.
        minTimePickerView.setTime(dateCondition.getMinDate());
        minTimePickerView.setCyclic(false);
        minTimePickerView.setCancelable(true);
        minTimePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                et_min_date.setText(simpleDateFormat.format(date));
                // setMinDate truncates to midnight, so the search starts at the very start of the
                // chosen day whatever time the picker returns.
                dateCondition.setMinDate(date);
            }
        });

        maxTimePickerView = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        maxTimePickerView.setRange(calendar.get(Calendar.YEAR) - 20, calendar.get(Calendar.YEAR));
        maxTimePickerView.setTime(dateCondition.getMaxDate());
        maxTimePickerView.setCyclic(false);
        maxTimePickerView.setCancelable(true);
        maxTimePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                et_max_date.setText(simpleDateFormat.format(date));
                // setMaxDate moves to the last millisecond of the chosen day, so the whole end day
                // is included in the range.
                dateCondition.setMaxDate(date);
            }
        });
        // Starts the first search through onClick. The query runs on a pool thread and its result
        // is handled on the main looper, which cannot happen before initData returns, so the
        // handlers set below exist by then.
        btnSearch.performClick();

        // update() sends through this handler, so nothing may call update() before this line has
        // run.
        mHandler = adapter.getHandler();
        handler_updateView = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 99 and 100 dismiss the dialog and show the undo success or undo failure
                    // toast.
                    case 99:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        ac.showToastShortCenter(getString(R.string.friend_person_undo_msg_succ));
                        break;
                    case 100:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        ac.showToastShortCenter(getString(R.string.friend_person_undo_msg_failed));
                        break;
                    case NET_ERROR:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        ac.showToastShortCenter(ChatRecordMsgDetail.this.getString(R.string.download_network_error));
                        break;
                    // descryFileAndWatch sends this first, before it decrypts anything; a later
                    // code from the same run closes the dialog.
                    case SHOW_DIALOG:
                        mDialog = UIHelper.createProgressBarDialog(ChatRecordMsgDetail.this, getString(R.string.message_status_decryption_ing));
                        mDialog.show();
                        break;
                    // Sent by descryFileAndWatch for incoming files. It marks the bean as shown
                    // and opens the decrypted copy through displayFile.
                    case HINT_DIALOG_FROMFRIEND:
                        Bundle bundle = msg.getData();
                        String decryFile = bundle.getString("filePath");
                        MessageBean bean = (MessageBean) bundle.getSerializable("bean");
                        bean.setShowData(true);
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        displayFile(decryFile, bean);
                        break;
                    // Same path for one's own files, except that the bean's showData flag is left
                    // as it is.
                    case HINT_DIALOG_FROMME:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Bundle bundle1 = msg.getData();
                        String decryFile1 = bundle1.getString("filePath");
                        MessageBean bean1 = (MessageBean) bundle1.getSerializable("bean");
                        displayFile(decryFile1, bean1);
                        break;
                    // msg.obj carries the toast text that descryFileAndWatch built.
                    case SHOW_TOAST:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        String content = (String) msg.obj;
                        ac.showToastShortCenter(content);
                        break;
                    case HIDE_DIALOG:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        break;
                    // -1 is treated the same way as NET_ERROR.
                    case -1:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        ac.showToastShortCenter(ChatRecordMsgDetail.this.getString(R.string.download_network_error));
                        break;
                    // Any other code only closes the dialog.
                    default:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        break;
                }
            }
        };
    }

    /**
     * 初始化控件信息
     */
    public void initView() {
        initStatusBar();
        btnBack = (Button) findViewById(R.id.btn_back_btn);
        btnSkipFirstPage = (Button) findViewById(R.id.btn_skip_first_page);
        btnSkipPreviousPage = (Button) findViewById(R.id.btn_skip_previous_page);
        btnSkipNextPage = (Button) findViewById(R.id.btn_skip_next_page);
        btnSkipLastPage = (Button) findViewById(R.id.btn_skip_last_page);
        btnDeleteChatRecord = (Button) findViewById(R.id.btn_delete_chat_record);
        btnSearch = (Button) findViewById(R.id.btn_search);
        et_min_date = (EditText) findViewById(R.id.et_min_date);
        et_max_date = (EditText) findViewById(R.id.et_max_date);
        chartLv = (ListView) findViewById(R.id.lv_chat_record_list);
        tv_no_chat = (TextView) findViewById(R.id.tv_no_data);
        appHeadTitle = (TextView) findViewById(R.id.tv_title_prompt);
        // Every button and both date fields are routed to onClick; the date fields open the
        // pickers when clicked.
        btnBack.setOnClickListener(this);
        btnSkipFirstPage.setOnClickListener(this);
        btnSkipPreviousPage.setOnClickListener(this);
        btnSkipNextPage.setOnClickListener(this);
        btnSkipLastPage.setOnClickListener(this);
        btnDeleteChatRecord.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        et_min_date.setOnClickListener(this);
        et_max_date.setOnClickListener(this);
    }

    /**
     * 初始化监听器
     */
    public void initListener() {
        final MessageAdapter.onContentClickListener contentClickListener = new MessageAdapter.onContentClickListener() {

            @Override
            public void onContentClick(View v, final int position) {
                // setNeed(false) is called on the person adapter for every tap, in group mode as
                // well.
                adapter.setNeed(false);
                // Stored on ac on both a tap and a long press.
                ac.position = position;
                // A group row is tagged with the group adapter's holder; its voice icon and
                // decrypt label stand in for the one-to-one holder's.
                final MessageAdapter.ViewHolder viewHolder = v.getTag() instanceof GroupMessageAdapter.GroupViewHolder ? new MessageAdapter.ViewHolder(v) : (MessageAdapter.ViewHolder) v.getTag();
                if (v.getTag() instanceof GroupMessageAdapter.GroupViewHolder) {
                    viewHolder.voiceIconIv = ((GroupMessageAdapter.GroupViewHolder) v.getTag()).voiceIconIv;
                    viewHolder.decryptTv = ((GroupMessageAdapter.GroupViewHolder) v.getTag()).descryptTv;
                }
                // The position indexes messages directly, so the list must not change between the
                // row being drawn and the tap.
                MessageBean bean = messages.get(position);
                if (bean != null) {
                    // Aborted messages stop here with a toast, before the message type is looked
                    // at.
                    if (bean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.value)) {
                        ac.showToastShortCenter(getString(R.string.cannot_read_file));
                        return;
                    }
                    // Local files go to the download and decrypt flow and cloud files to accept
                    // handling; every other type goes through the media check below.
                    if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
                        clickLocalFile(bean);
                    } else if (bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value)) {
                        cloudFileToChatClick(bean);
                    } else {
                        // Media are looked up at HOST + account + "/MSource/" + the content's file
                        // name, the same folder that downLoadFile writes into.
                        String filepath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/";
                        File file = new File(filepath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String videopath = filepath + FileUtils.getFileName(bean.getContent());
                        File videoFile = new File(videopath);
                        File localFIle = new File(bean.getDecryptContent());
                        // An mp4 found neither in MSource nor at its decrypted path counts as not
                        // downloaded. Progress -1 is pushed to the row and clickLocalFile decides
                        // whether to download it. Any other case, an existing file or a name
                        // without ".mp4", goes to clickChatFile.
                        if (!videoFile.exists() && videopath.contains(".mp4") && !localFIle.exists()) {
                            bean.setSendProgress(-1);
                            update(bean);
                            clickLocalFile(bean);
                        } else {
                            clickChatFile(bean, viewHolder);
                        }
                    }
                }
            }
        };
        adapter.setContentClickListener(contentClickListener);
        
        // Long press on any message opens the LongMore menu for it.
        final MessageAdapter.onContentLongClickListener contentLongClickListener = new MessageAdapter.onContentLongClickListener() {
            @Override
            public boolean onContentLongClick(View v, int position) {
                ac.position = position;
                MessageBean messageBean = messages.get(position);
                // If the bean has no link image path, the stored one is filled in before the menu
                // opens.
                if (TextUtils.isEmpty(messageBean.getLinkImageLocalPath())) {
                    String linkSDPath = MessageService.getMessageService(ac)
                            .getLinkImageLocalPath(messageBean.getUserId(), messageBean.getClientMsgId());
                    messageBean.setLinkImageLocalPath(linkSDPath);
                }
                if (messageBean != null) {
                    // Name rule: the friend's remark name, or the nickname if the remark name is
                    // empty. When the chat's friend id is the login user, the user's own remark
                    // name or nickname is used instead.
                    String nicheng = "";
                    if ("".equals(chat.getFriendMarkName())) {
                        nicheng = chat.getFriendNiCheng();
                    } else {
                        nicheng = chat.getFriendMarkName();
                    }
                    if (loginUserId == chat.getFriendId()) {
                        if ("".equals(chat.getMarkName())) {
                            nicheng = chat.getNiCheng();
                        } else {
                            nicheng = chat.getMarkName();
                        }
                    }
                    // Opens LongMore with markName and flag 1, for a result under LONG_MORE.
                    // Returning true consumes the long press.
                    Intent intent = new Intent(ChatRecordMsgDetail.this, LongMore.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("nicheng", markName);
                    bundle.putInt("flag", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, LONG_MORE);
                    return true;
                } else {
                    return false;
                }
            }
        };
        adapter.setContentLongClickListener(contentLongClickListener);
        // A group record shows the group adapter, whose rows take the same tap and long press.
        if (isGroup) {
            groupMessageAdapter.setContentClickListener(new GroupMessageAdapter.onContentClickListener() {
                @Override
                public void onContentClick(View v, int position) {
                    // Delegates so that both modes share one handler; the row is tagged with the
                    // group holder, and the shared listener converts that holder.
                    contentClickListener.onContentClick(v, position);
                }
            });
            groupMessageAdapter.setContentLongClickListener(new GroupMessageAdapter.onContentLongClickListener() {
                @Override
                public boolean onContentLongClick(View v, int position) {
                    return contentLongClickListener.onContentLongClick(v, position);
                }
            });
        }
    }

    private void initReceiver() {
        // Receives message refresh, send status, download progress, abort and live-time changes,
        // and system-dialog close broadcasts.
        this.dataReceiver = new newDataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_facespackage_add_refresh");
        filter.addAction("message_facespackage_del_refresh");
        filter.addAction("com.dortarex.mixin.app.action.MESSAGE_DETAILS_REFRESH");
        filter.addAction("com.dortarex.mixin.app.action.RESET_MESSAGE_DETAILS_SEND_STATUS");
        filter.addAction("action.refresh.friend.chat.progress");
        filter.addAction("message_detail_abotr_refresh");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Priority only affects ordered broadcasts, where it makes this receiver among the first
        // to get them.
        filter.setPriority(Integer.MAX_VALUE);
        registerAppReceiver(dataReceiver, filter);
        // A separate receiver, used only for the public key reset that reloads chat.
        this.chatReceiver = new ChatReceiver();
        IntentFilter filter_chat = new IntentFilter();
        filter_chat.addAction("com.dortarex.mixin.app.action.RESET_PUBLICKEY_MESSAGEDETAIL");
        registerAppReceiver(chatReceiver, filter_chat);
    }

    /**
     * On TIRAMISU and later, RECEIVER_NOT_EXPORTED stops other apps from delivering to these
     * receivers, while broadcasts from this app and from the system still arrive. Earlier versions
     * take the two-argument call, which has no such flag. onDestroy unregisters both receivers.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_btn:     // 返回按钮
                goToBack();
                break;
            case R.id.et_min_date:
                minTimePickerView.show();
                break;
            case R.id.et_max_date:
                maxTimePickerView.show();
                break;
            case R.id.btn_search:
                // A search always lands on the newest page: currentPage takes the old total here,
                // and updatePageIndicate then sets both values to the fresh total.
                if (isDateConditionRight()) {
                    currentPage = totalPage;
                    getLocalData(2, UIConfig.FLAG_SEARCH);
                }
                break;
            case R.id.btn_skip_first_page:
                // Bounds: first and previous run only past page 1, and next and last only before
                // the last page. For example, on page 1 of 1 no paging button queries.
                if (currentPage > 1) {
                    getLocalData(2, UIConfig.FLAG_FIRST_PAGE);
                }
                break;
            case R.id.btn_skip_previous_page:
                if (currentPage > 1) {
                    getLocalData(2, UIConfig.FLAG_PREVIOUS_PAGE);
                }
                break;
            case R.id.btn_skip_next_page:
                if (currentPage < totalPage) {
                    getLocalData(2, UIConfig.FLAG_NEXT_PAGE);
                }
                break;
            case R.id.btn_skip_last_page:
                if (currentPage < totalPage) {
                    getLocalData(2, UIConfig.FLAG_LAST_PAGE);
                }
                break;
            case R.id.btn_delete_chat_record:
                deleteChatRecord();
                break;
        }
    }

    /**
     * Posted to handler_updateView, so the list walk and the store write run on the main looper.
     * It finds the first bean with this client id, marks it aborted, refreshes its row, and then
     * writes the status to the group or the person store. If no bean matches, nothing is stored.
     */
    public void dealAbortMessage(final String messageId) {
        handler_updateView.post(new Runnable() {
            @Override
            public void run() {
                int length = messages.size();
                MessageBean messageBean = null;
                for (int i = 0; i < length; i++) {
                    MessageBean message = messages.get(i);
                    if (message.getClientMsgId().equals(messageId)) {
                        message.setSendStatus(EnumType.SendStatus.ABOTRMESSAGE.value);
                        update(message);
                        messageBean = message;
                        break;
                    }
                }
                if (messageBean != null && isGroup) {
                    MessageService.getMessageService(ac).updateGroupMessageStatus(messageBean.getClientMsgId(), EnumType.SendStatus.ABOTRMESSAGE.value);
                } else if (messageBean != null) {
                    MessageService.getMessageService(ac).updateMessageStatus(messageBean.getClientMsgId(), EnumType.SendStatus.ABOTRMESSAGE.value);
                }
            }
        });
    }

    /**
     * Turns a matching message into a normal one: destroy time 0 and liveTime -1, the value
     * clickChatFile treats as a normal message. It then refreshes the row, restarts decryption and
     * records the change in the store for loginUserId.
     */
    public void dealMessageLivingTime(final String messageId) {
        handler_updateView.post(new Runnable() {
            @Override
            public void run() {
                int length = messages.size();
                MessageBean messageBean = null;
                for (int i = 0; i < length; i++) {
                    MessageBean message = messages.get(i);
                    if (message.getClientMsgId().equals(messageId)) {
                        message.setDestroyTime(0);
                        message.setLiveTime(-1);
                        update(message);
                        messageBean = message;
                        DecryptManager.getInstance(ac).startDecrypt(messageBean);
                        break;
                    }
                }
                if (messageBean != null) {
                    MessageService.getMessageService(ac).dealMessageLivingByMsgId(loginUserId, messageBean.getClientMsgId());
                }
            }
        });
    }

    /**
     * Runs on the thread of the caller, the receiver, without posting. It scans from the end and
     * stops at the first matching client id.
     */
    public void dealMyMessageStatus(String messageId, String sendStatus, long destroyTime) {
        int size = messages.size();
        for (int i = size - 1; i >= 0; i--) {
            MessageBean messageBean = messages.get(i);
            if (!messageBean.getClientMsgId().equals(messageId)) {
                continue;
            }

            messageBean.setSendStatus(sendStatus);

            // A HAS_READ report with a positive destroyTime stores that time and starts the burn
            // countdown; any other report changes only the status.
            if (sendStatus.equals(EnumType.SendStatus.HAS_READ.value) && destroyTime > 0) {
                messageBean.setDestroyTime(destroyTime);
                UIHelper.startCountDownTime(ac, messageBean);
            }
            update(messageBean);
            break;
        }
    }

    /**
     * Two queries run on a pool thread. The first gets the page summary (total pages and last page
     * size) for the date range; the second gets the beans for opFlag using that last-page count.
     * The result reaches handleLocalMessage as what 99 with the bundle and arg2 set to opFlag. An
     * AppException arrives as what -1 with the exception as obj.
     */
    protected void getLocalData(final int action, final int opFlag) {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // The Message is obtained before the try, so the success path and the failure path
                // both send this same instance.
                Message msg = handleLocalMessage.obtainMessage();
                try {
                    Bundle result = MessageService.getMessageService(ac).getLocalChatRecordPage(loginUserId, chatId, dateCondition.getMinTime(), dateCondition.getMaxTime(), UIConfig.CHAT_RECORD_PAGE_SIZE, isGroup);
                    int tempLastPageMsgNum = result.getInt("lastPageMsgNum");
                    // The flag is put in the bundle so that updatePageIndicate can tell which
                    // paging step produced this page.
                    result.putInt("flag", opFlag);
                    MessageBeanList list = MessageService.getMessageService(ac).getLocalChatRecord(messages, loginUserId, friendId, chatId, opFlag, tempLastPageMsgNum, UIConfig.CHAT_RECORD_PAGE_SIZE, dateCondition.getMinTime(), dateCondition.getMaxTime(), isGroup);
                    msg.what = 99;
                    msg.obj = list;
                    msg.setData(result);
                    msg.arg2 = opFlag;
                    msg.sendToTarget();
                } catch (AppException e) {
                    LogUtil.e(TAG, e.toString());
                    msg.what = -1;
                    msg.obj = e;
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so this no-argument Handler binds to the
     * main looper.
     */
    private Handler handleLocalMessage = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // A failure while showing the error toast is only logged.
                    try {
                        ((AppException) msg.obj).makeToast(ChatRecordMsgDetail.this);
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.toString());
                    }
                    break;
                case 99:
                    int flag = msg.arg2;
                    // The list is cleared before the page indicator and the refill; the adapters
                    // are notified only once the loop has ended.
                    messages.clear();
                    MessageBeanList list = (MessageBeanList) msg.obj;
                    Bundle bundle = msg.getData();
                    updatePageIndicate(bundle);
                    List<MessageBean> oldBeans;
                    if (isGroup) {
                        oldBeans = list.getGroupBeans();
                    } else {
                        oldBeans = list.getOtherBeans();
                    }
                    // Next page and first page append the beans in the order given. Every other
                    // flag inserts each bean at index 0, which reverses them. For example, beans
                    // [a,b,c] give [a,b,c] after next or first, and [c,b,a] after search, previous
                    // or last.
                    for (int i = 0; i <= oldBeans.size() - 1; i++) {
                        MessageBean messageBean = oldBeans.get(i);
                        if (flag == UIConfig.FLAG_NEXT_PAGE || flag == UIConfig.FLAG_FIRST_PAGE) {
                            messages.add(messageBean);
                        } else {
                            messages.add(0, messageBean);
                        }
                        // Decryption starts only for beans not already failed that are neither
                        // local nor cloud files, and that are either encrypted with liveTime -1 or
                        // a positive destroy time, or outgoing. Because && binds tighter than ||,
                        // an outgoing bean qualifies whatever its encryption.
                        if (messageBean.getDecryptStatus() != EnumType.DecryptStatus.DESCRYPT_FAILED.value) {
                            if (messageBean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
                            }
                            if (!messageBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value) && !messageBean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value) && (messageBean.getEncryptionType() == EnumType.EncryptionType.ENCRYPTION.value && (messageBean.getLiveTime() == -1 || messageBean.getDestroyTime() > 0) || !messageBean.isComing())) {
                                DecryptManager.getInstance(ac).startDecrypt(messageBean);
                            }
                        }
                    }
                    // Both adapters share messages; in group mode both are notified, though only
                    // the group adapter is attached to the list.
                    adapter.notifyDataSetChanged();
                    if (isGroup) {
                        groupMessageAdapter.notifyDataSetChanged();
                    }
                    // Scrolls to the end of the rebuilt list.
                    chartLv.setSelection(messages.size());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks first with a two-button dialog. On what 1, a pool thread deletes this chat's messages
     * inside the current date range, resets the range to today and finishes the activity; any
     * other answer does nothing.
     */
    public void deleteChatRecord() {
        String content = getString(R.string.prompt_delete_chat_record);
        UIHelper.showDialog(this, getString(R.string.dialog_title), content, 2, new Handler() {
            public void dispatchMessage(android.os.Message msg) {
                if (msg.what == 1) {
                    ThreadPoolManager.setThreadToCachePool(new Runnable() {
                        @Override public void run() {
                            MessageService.getMessageService(ac).deleteMessageByChatId(loginUserId, chatId, dateCondition.getMinTime(), dateCondition.getMaxTime());
                            dateCondition.init();
                            finish();
                        }
                    });
                }
            }
        });

    }

    /**
     * Applies the paging step in the bundle's flag to currentPage, then redraws the title and the
     * enabled look of the buttons. A bundle without totalPage or flag only redraws with the
     * current values.
     */
    public void updatePageIndicate(Bundle bundle) {
        if (bundle.containsKey("totalPage") && bundle.containsKey("flag")) {
            int tempTotalPage = bundle.getInt("totalPage");
            int flag = bundle.getInt("flag");
            // Example: a search with 5 pages shows 5/5, previous then 4/5, first 1/5, next 2/5.
            // Last sets currentPage back to totalPage without reading the new total.
            switch (flag) {
                case UIConfig.FLAG_PREVIOUS_PAGE:     // 上一页
                    currentPage--;
                    break;
                case UIConfig.FLAG_NEXT_PAGE:     // 下一页
                    currentPage++;
                    break;
                case UIConfig.FLAG_FIRST_PAGE:     // 第一页
                    currentPage = 1;
                    break;
                case UIConfig.FLAG_LAST_PAGE:     // 最后一页
                    currentPage = totalPage;
                    break;
                case UIConfig.FLAG_SEARCH:     // 按时间条件查询
                    totalPage = tempTotalPage;
                    currentPage = totalPage;
                    break;
            }
        }

        // For example "(3/5)" is appended to the title, and "(0/0)" when the range holds nothing.
        titlePageIndicate = "(" + currentPage + "/" + totalPage + ")";
        appHeadTitle.setText(activityTitle + titlePageIndicate);
        if (totalPage == 0) {    // 无聊天记录时更新显示
            tv_no_chat.setVisibility(View.VISIBLE);
            chartLv.setVisibility(View.GONE);
            btnSkipFirstPage.setBackgroundResource(R.drawable.btn_skip_first_page_gray);
            btnSkipPreviousPage.setBackgroundResource(R.drawable.btn_skip_previous_page_gray);
            btnSkipNextPage.setBackgroundResource(R.drawable.btn_skip_next_page_gray);
            btnSkipLastPage.setBackgroundResource(R.drawable.btn_skip_last_page_gray);
            // The delete icon also switches between its normal and selected image depending on
            // whether there are records.
            btnDeleteChatRecord.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_normal);
        } else {
            tv_no_chat.setVisibility(View.GONE);
            chartLv.setVisibility(View.VISIBLE);
            btnDeleteChatRecord.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);

            // Blue marks a usable direction and gray a blocked one, matching the bounds that
            // onClick checks.
            if (currentPage == 1) {     // 第一页
                btnSkipFirstPage.setBackgroundResource(R.drawable.btn_skip_first_page_gray);
                btnSkipPreviousPage.setBackgroundResource(R.drawable.btn_skip_previous_page_gray);
                if (currentPage != totalPage) {     // 第一页不等于最后一页的情况
                    btnSkipNextPage.setBackgroundResource(R.drawable.btn_skip_next_page_blue);
                    btnSkipLastPage.setBackgroundResource(R.drawable.btn_skip_last_page_blue);
                } else {                            // 第一页等于最后一页的情况
                    btnSkipNextPage.setBackgroundResource(R.drawable.btn_skip_next_page_gray);
                    btnSkipLastPage.setBackgroundResource(R.drawable.btn_skip_last_page_gray);
                }
            } else if (currentPage == totalPage) {  // 最后一页
                btnSkipFirstPage.setBackgroundResource(R.drawable.btn_skip_first_page_blue);
                btnSkipPreviousPage.setBackgroundResource(R.drawable.btn_skip_previous_page_blue);
                btnSkipNextPage.setBackgroundResource(R.drawable.btn_skip_next_page_gray);
                btnSkipLastPage.setBackgroundResource(R.drawable.btn_skip_last_page_gray);
            } else {
                btnSkipFirstPage.setBackgroundResource(R.drawable.btn_skip_first_page_blue);
                btnSkipPreviousPage.setBackgroundResource(R.drawable.btn_skip_previous_page_blue);
                btnSkipNextPage.setBackgroundResource(R.drawable.btn_skip_next_page_blue);
                btnSkipLastPage.setBackgroundResource(R.drawable.btn_skip_last_page_blue);
            }
        }
    }

    /**
     * Rejects the range when its start is not before its end. With today on both pickers the range
     * runs from 00:00 to 23:59:59.999, so a single day passes; an end day before the start day
     * shows the wrong-date dialog. Both bounds are non-null after init, so the unboxed comparison
     * is defined.
     */
    public boolean isDateConditionRight() {
        if (dateCondition.getMinTime() >= dateCondition.getMaxTime()) {
            String content = getString(R.string.wrong_date_condition);
            UIHelper.showDialog(this, getString(R.string.dialog_title), content, 1, null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Destroyed messages cannot be opened. Own files go straight to decrypt-and-view. Incoming
     * files first need storage, then act by status: a default or failed download downloads, and
     * unread or read decrypts and shows. Any other status, such as one still processing, does
     * nothing.
     */
    public void clickLocalFile(MessageBean bean) {
        if (bean.getSendStatus().equals(EnumType.SendStatus.DESTROY.value)) {
            ac.showToastShortCenter(getString(R.string.message_details_cant_open));
        } else {
            if (bean.isComing()) {
                // Needs mounted external storage and at least UIConfig.AVAILABLOCK free, as
                // reported by AppContext.readSDCard.
                String storageState = Environment.getExternalStorageState();
                long availaBlock = AppContext.readSDCard();
                if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
                    showShortToast(R.string.message_sdcard_error);
                } else if (availaBlock < UIConfig.AVAILABLOCK) {
                    showShortToast(getString(R.string.message_sdcard_unenough));
                } else if (bean.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value) || bean.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {
                    // If get3GFlag is set, the download starts without checking the network. With
                    // no connection, a toast appears and progress goes to 0. Otherwise
                    // getOpen3GFlag decides whether adminDialog asks for confirmation first.
                    if (ac.get3GFlag()) {
                        downLoadFile(bean, EnumType.SendStatus.UNDOWNLOAD.value);
                        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
                        update(bean);
                    } else if (!NetworkHelper.isNetConnected(this)) {
                        ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed));
                        bean.setSendProgress(0);
                        update(bean);
                    } else {
                        if (NetworkHelper.getOpen3GFlag(this)) {
                            adminDialog(bean, getString(R.string.use_network_3G_content, FileUtils.getFileName(bean.getContent())), 1);
                        } else {
                            downLoadFile(bean, EnumType.SendStatus.UNDOWNLOAD.value);
                            bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
                            update(bean);
                        }
                    }
                } else if (bean.getSendStatus().equals(EnumType.SendStatus.UNREAD.value) || bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value)) {
                    descryFileAndWatch(bean, HINT_DIALOG_FROMFRIEND);
                }
            } else {
                descryFileAndWatch(bean, HINT_DIALOG_FROMME);
            }
        }
    }

    /**
     * Incoming cloud files that are already accepted, refused or still being received only show a
     * toast; any other status opens CloudLongMore for a result under MOVE_CLOUD_FILE. Own cloud
     * files always show the already-accepted toast.
     */
    private void cloudFileToChatClick(MessageBean bean) {
        if (bean.isComing()) {
            if (EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value.equals(bean.getSendStatus())) {
                Toast.makeText(ac, ac.getString(R.string.cloud_file_already_accept), Toast.LENGTH_SHORT).show();
            } else if (EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.value.equals(bean.getSendStatus())) {
                Toast.makeText(ac, ac.getString(R.string.cloud_file_already_refuse), Toast.LENGTH_SHORT).show();
            } else if (EnumType.SendStatus.PROCESSING.value.equals(bean.getSendStatus())) {
                showShortToast(R.string.cloud_cloud_file_receiving);
            } else {
                Intent intent = new Intent(this, CloudLongMore.class);
                intent.putExtra("message", bean);
                startActivityForResult(intent, MOVE_CLOUD_FILE);
            }
        } else {
            Toast.makeText(ac, ac.getString(R.string.cloud_file_already_accept), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the bean to the person adapter's handler with what left at 0. Obtaining and sending a
     * Message only enqueues it, so pool threads can call this too.
     */
    private void update(MessageBean messageBean) {
        android.os.Message msg = mHandler.obtainMessage();
        msg.obj = messageBean;
        msg.sendToTarget();
    }

    /**
     * 点击聊天点击文件
     *
     * @param bean
     * @param viewHolder
     */
    public void clickChatFile(MessageBean bean, MessageAdapter.ViewHolder viewHolder) {
        // The stored record is reloaded to read the current liveTime; a group message is not in
        // that store and keeps its own, -1, as groups have no burn time. liveTime 0 on an incoming
        // message marks the bean destroyed and opens it in ShowBurnMessage. Any value other than
        // -1 means burn-after-reading, and -1 means a normal message. A plain mp4 with no
        // decrypted content still goes through decryption.
        String sendStatus = bean.getSendStatus();
        if (sendStatus.equals(EnumType.SendStatus.DESTROY.value)) {
            showShortToast(R.string.message_details_cant_open);
        } else {
            // In person mode the stored record stands in only for the liveTime check below, and it
            // takes isComing from the tapped bean. All later decisions and calls use the tapped
            // bean.
            MessageBean tmpBean = isGroup ? bean : MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), bean.getClientMsgId());
            tmpBean.setComing(bean.isComing());
            if (tmpBean.getLiveTime() == 0 && tmpBean.isComing()) {
                // Marking the bean DESTROY makes any later tap on it stop at the toast above.
                bean.setSendStatus(EnumType.SendStatus.DESTROY.value);
                Intent intent = new Intent(this, AnnotationUtil.get(ShowBurnMessage.class));
                intent.putExtra("messageBean", bean);
                startActivityForResult(intent, SHOW_BURN_MESSAGE);
            } else {
                if (tmpBean.getLiveTime() != -1) {     // 阅后即焚类型
                    if (EnumType.EncryptionType.ENCRYPTION.value == bean.getEncryptionType()) {
                        goToDecryption(bean, viewHolder);
                    } else {
                        showNormalData(bean, viewHolder);
                    }
                } else {
                    if (EnumType.EncryptionType.ENCRYPTION.value == bean.getEncryptionType()) {
                        // An encrypted normal message is set to liveTime -1 before decryption.
                        bean.setLiveTime(-1);
                        goToDecryption(bean, viewHolder);
                    } else {
                        if (bean.getContent().contains("mp4") && bean.getDecryptContent().length() <= 0) {
                            goToDecryption(bean, viewHolder);
                        } else {
                            showNormalData(bean, viewHolder);
                        }
                    }
                }
            }
        }
    }

    /**
     * 下载文件
     *
     * @param message
     * @param type
     */
    public String downLoadFile(final MessageBean message, final String type) {
        String filePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/";
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String localFileUrl = filePath + FileUtils.getFileName(message.getContent());
        File file = new File(localFileUrl);
        // PROCESSING means a task may already be running for this message, so it is stopped before
        // its file is removed.
        if (message.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
            DownLoadFileManager.getInstance().stopSpecialTask(message);
            file.delete();
        }
        if (file.exists()) {
            file.delete();
        }
        message.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        MessageService.getMessageService(ac).updateMessageStatus(message.getClientMsgId(), EnumType.SendStatus.PROCESSING.value);

        DownLoadFileManager.getInstance().startDownLoadFile(EnumType.CHATTYPE.PERSON.value, message, filePath, 1, new DownLoadFileManager.FileDownLoadInterface() {
            @Override
            public void onNetError() {
                handler_updateView.post(new Runnable() {
                    @Override
                    public void run() {
                        ac.showToastShortCenter(getString(R.string.download_network_error));
                    }
                });
            }

            @Override
            public void onFileNotFound() {
                handler_updateView.post(new Runnable() {
                    @Override
                    public void run() {
                        ac.showToastShortCenter(getString(R.string.server_file_is_not_found));
                    }
                });
            }
        });

        return localFileUrl;
    }

    public void adminDialog(final MessageBean message, String content, final int type) {
        // The prompt appears only while this screen is the top activity. Otherwise nothing
        // happens and no download starts. what 1 confirms, and type 1 then downloads. what 0
        // cancels and clears the progress.
        if (ac.isTopActivity(getClass().getName())) {
            UIHelper.showDialog_public(AppManager.getAppManager().currentActivity(), getString(R.string.dialog_title_user), content, 2, "", "", new Handler() {
                public void dispatchMessage(android.os.Message msg) {
                    if (msg.what == 1) {
                        if (type == 1) {
                            downLoadFile(message, EnumType.SendStatus.UNDOWNLOAD.value);
                            message.setSendStatus(EnumType.SendStatus.PROCESSING.value);
                            update(message);
                        } else if (type == 2) {

                        }
                    } else if (msg.what == 0) {
                        // Cancel resets progress to 0 and refreshes the row; a confirm with type 2
                        // does nothing.
                        message.setSendProgress(0);
                        update(message);
                    }
                }
            });
        }
    }

    /**
     * 解密文件并查看
     *
     * @param bean
     * @param hintDialogType
     */
    public void descryFileAndWatch(final MessageBean bean, final int hintDialogType) {
        // One Message is obtained on the caller's thread and sent at most once from the pool
        // thread. The GIF branch sends separate ones instead.
        final Message message = handler_updateView.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            public void run() {
                // Shows the progress dialog first. Every branch below later sends a code that
                // dismisses it: HIDE_DIALOG, SHOW_TOAST or the hint type.
                handler_updateView.sendEmptyMessage(SHOW_DIALOG);
                // Without a random key nothing can be decrypted, so only the decrypt-failed toast
                // is shown.
                if (!TextUtils.isEmpty(bean.getRandomKey())) {
                    // GIFs that are not local files are decrypted in memory: first the random key
                    // with password, then the content with that key. The text goes to
                    // DisplayGifActivity. Everything else is decrypted as a file by descryFile.
                    if (!bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value) && bean.getFileName().toLowerCase().endsWith(".gif")) {
                        try {
                            String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
                            String decryptContent = AESFileUtils.decryptText(bean.getContent(), randomKey);
                            if (decryptContent != null) {
                                Intent intent = new Intent(ChatRecordMsgDetail.this, DisplayGifActivity.class);
                                intent.putExtra("content", decryptContent);
                                intent.putExtra("fileName", bean.getFileName());
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler_updateView.obtainMessage(SHOW_TOAST, getString(R.string.message_details_decrypt_failed)).sendToTarget();
                        }
                        handler_updateView.sendEmptyMessage(HIDE_DIALOG);
                    } else {
                        String decryFile = descryFile(bean);
                        // A null from descryFile means the source file was missing or decryption
                        // threw; the user then sees the not-found toast with the file name.
                        if (decryFile != null) {
                            Bundle bundle = new Bundle();
                            ShowFileInfo info = new ShowFileInfo();
                            info.setFile_Name(bean.getFileName());
                            bundle.putSerializable("ShowFileInfo", info);
                            bundle.putString("filePath", decryFile);
                            bundle.putSerializable("bean", bean);
                            message.setData(bundle);
                            message.what = hintDialogType;
                            handler_updateView.sendMessage(message);
                        } else {
                            message.what = SHOW_TOAST;
                            message.obj = getString(R.string.friend_file_local_has_not_found, FileUtils.getFileName(bean.getContent()));
                            handler_updateView.sendMessage(message);
                        }
                    }
                } else {
                    message.what = SHOW_TOAST;
                    message.obj = getString(R.string.message_details_decrypt_failed);
                    handler_updateView.sendMessage(message);
                }
            }
        });
    }

    /**
     * 解密显示数据
     *
     * @param bean
     * @param viewHolder
     */
    protected void goToDecryption(final MessageBean bean, final MessageAdapter.ViewHolder viewHolder) {
        LogUtil.d("captain", "goToDecryption bean " + bean.toString());
        String decryptContent;
        String decrypt = null;
        String content;
        String messageType;
        Message msg = Message.obtain();
        msg.what = 1;
        // what 1 only switches the holder's decrypt label to the in-progress text.
        handleDecryption(msg, viewHolder);
        try {
            String randomKey = bean.getRandomKey();
            if (!TextUtils.isEmpty(randomKey)) {
                decrypt = AESFileUtils.decryptText(bean.getRandomKey(), chat.getUserBasePwd());
                messageType = bean.getMessageType();
                content = bean.getContent();
                decryptContent = "";
                if (EnumType.MessageType.TEXT.value.equals(messageType)) {
                    decryptContent = AESFileUtils.decryptText(content, decrypt);
                    bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                    // Text that holds face codes also gets a SpannableString with the expressions,
                    // for display.
                    if (FacesDataPageUtil.getInstace().isFaces(decryptContent)) {
                        SpannableString spannableString = FacesDataPageUtil.getInstace()
                                .getExpressionString(this, decryptContent.trim());
                        bean.setSpannableString(spannableString);
                    }
                } else if (EnumType.MessageType.LINK.value.equals(messageType)) {
                    decryptContent = AESFileUtils.decryptText(content, decrypt);
                    try {
                        // Link content is JSON, and each known key fills one field; for example
                        // {"title":"T","linkUrl":"u"} sets only the title and the URL. A parse
                        // failure is caught here and marks the bean as failed.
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
                        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                    } catch (Exception e) {
                        bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
                        e.printStackTrace();
                    }
                } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
                    decryptContent = AESFileUtils.decryptText(content, decrypt);
                    bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                    // Notify messages keep the decrypted text as their gif path.
                    bean.setGifPath(decryptContent);
                } else if (EnumType.MessageType.PROMPT.value.equals(messageType)) {
                    // Prompt messages are not decrypted, so their decryptContent becomes an empty
                    // string.
                    bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                } else {
                    // Any other type is decrypted as a file into HOST + account +
                    // "/Descrypt/decrypt_" + name, and the value decryptFile returns becomes the
                    // content.
                    String outPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/decrypt_" + FileUtils.getFileName(content);
                    decryptContent = AESFileUtils.decryptFile(content, outPath, decrypt);
                    bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                }
                bean.setDecryptContent(decryptContent);
                bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
                bean.setShowData(true);
                msg.what = 99;
                msg.obj = bean;
                handleDecryption(msg, viewHolder);
                int readStatus = bean.getReadStatus();
                // An incoming message not yet acknowledged as read sends a read receipt and lowers
                // pageCount by one.
                if (readStatus != EnumType.ReadStatus.HAS_READ_SUCCESS.value && bean.isComing()) {
                    pageCount--;
                    UIHelper.gotoReadMessage(ac, bean);
                }
            } else {
                bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
                msg.what = 100;
                msg.obj = bean;
                handleDecryption(msg, viewHolder);
            }
        } catch (Exception e) {
            bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
            msg.what = -1;
            msg.obj = bean;
            handleDecryption(msg, viewHolder);
        }
    }

    /**
     * Uses the bean from msg.obj for the -1, 100 and 99 codes; the holder is used only for code 1
     * and for voice playback.
     */
    protected void handleDecryption(Message msg, MessageAdapter.ViewHolder viewHolder) {
        switch (msg.what) {
            case -1:
            case 100:
                MessageBean messageBean = (MessageBean) msg.obj;
                update(messageBean);
                Map<String, String> map = new HashMap<String, String>();
                map.put("messageId", messageBean.getClientMsgId());
                // -1 and 100 both refresh the row and send a one-message delete request for this
                // client id.
                UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.ONE.value);
                break;
            case 1:
                LogUtil.d("captain", "SHOW_DIALOG ");
                if (viewHolder != null) {
                    viewHolder.decryptTv.setVisibility(View.VISIBLE);
                    viewHolder.decryptTv.setText(R.string.message_status_decryption_ing);
                }
                break;
            case 99:
                MessageBean bean = (MessageBean) msg.obj;
                // 99 repeats the status flags that goToDecryption set, then opens or plays the
                // data through showMessageData.
                bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
                bean.setShowData(true);
                showMessageData(bean, viewHolder);
                break;
        }
    }

    /**
     * Handles messages that need no decryption. Pictures open ShowBigPicture with the display
     * name, voice plays on the side given by isComing, video opens ShowVideoMessage, and a link
     * with a URL opens ShowWebView. Other types do nothing. Unlike showMessageData, this marks
     * nothing as read and asks for no result.
     */
    private void showNormalData(MessageBean bean, MessageAdapter.ViewHolder viewHolder) {
        if (bean != null) {
            String messageType = bean.getMessageType();
            if (messageType.equals(EnumType.MessageType.PICTURE.value)) {
                Intent intent = new Intent(this, AnnotationUtil.get(ShowBigPicture.class));
                String nicheng = "";
                if ("".equals(chat.getFriendMarkName())) {
                    nicheng = chat.getFriendNiCheng();
                } else {
                    nicheng = chat.getFriendMarkName();
                }
                if (loginUserId == chat.getFriendId()) {
                    if ("".equals(chat.getMarkName())) {
                        nicheng = chat.getNiCheng();
                    } else {
                        nicheng = chat.getMarkName();
                    }
                }
                intent.putExtra("nicheng", nicheng);
                intent.putExtra("messageBean", bean);
                startActivity(intent);
            } else if (messageType.equals(EnumType.MessageType.VOICE.value)) {
                if (bean.isComing()) {
                    playLeftVoice(bean.getDecryptContent(), viewHolder.voiceIconIv);
                } else {
                    playRightVoice(bean.getDecryptContent(), viewHolder.voiceIconIv);
                }
            } else if (messageType.equals(EnumType.MessageType.VIDEO.value)) {
                Intent intent = new Intent(this, AnnotationUtil.get(ShowVideoMessage.class));
                intent.putExtra("messageBean", bean);
                startActivity(intent);
            } else if (messageType.equals(EnumType.MessageType.LINK.value)) {
                String linkUrl = bean.getLinkUrl();
                if (!TextUtils.isEmpty(linkUrl)) {
                    String linkTitle = bean.getLinkTitle();
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", linkUrl);
                    bundle.putString("title", linkTitle);
                    startActivity(AnnotationUtil.get(ShowWebView.class), bundle);
                }
            }
        }
    }

    /**
     * 显示文件
     *
     * @param filePath
     * @param message
     */
    public void displayFile(String filePath, MessageBean message) {
        // Re-reads the bean from the person store: a local file with liveTime -1 opens under
        // SHOW_LOCAL_FILE, and anything else under SHOW_BIG_PICTURE.
        ShowFileInfo showFileInfo = getShowFilInfo(message);
        MessageBean messageDetailsByMessageId = MessageService.getMessageService(
                ac).getMessageDetailsByMessageId(ac.getLoginUserId(),
                message.getClientMsgId());
        if (messageDetailsByMessageId.getLiveTime() == -1
                && messageDetailsByMessageId.getMessageType()
                .equals(EnumType.MessageType.LOCAL_FILE.value)) {
            FileFormatToOpen.opinionFile(this, filePath, showFileInfo,
                    EnumType.ForwardMsgType.CHAT.value, SHOW_LOCAL_FILE);
        } else {
            FileFormatToOpen.opinionFile(this, filePath, showFileInfo,
                    EnumType.ForwardMsgType.CHAT.value, SHOW_BIG_PICTURE);
        }
    }

    /**
     * Fills the viewer's file info from the bean: name, origin FriendCircle, send time, file size,
     * image width and height truncated to int, and time length. UnitConversion converts the time,
     * size and length values.
     */
    private ShowFileInfo getShowFilInfo(MessageBean message) {
        ShowFileInfo sInfo = new ShowFileInfo();
        sInfo.setFile_Name(message.getFileName());
        sInfo.setFile_From(EnumType.SafeFileFromType.FriendCircle.value);
        sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(message
                .getSendLiveTime(), null));
        sInfo.setFile_Size(UnitConversion.getConverValue(message
                .getFileSize()));
        sInfo.setFile_Width((int) message.getImageWidth());
        sInfo.setFile_Height((int) message.getImageHeight());
        sInfo.setTime_Length(UnitConversion.msCurrentToTime(message
                .getTimeLength()));
        return sInfo;
    }

    /**
     * 解密文件
     *
     * @param message
     */
    public String descryFile(MessageBean message) {
        String outFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/decrypt_" + FileUtils.getFileName(message.getContent());
        String needDescryFile;
        if (message.getContent().startsWith("http")) {
            MessageBean newMessage = MessageService.getMessageService(ac).getMessageDetailsByMessageId(loginUserId, message.getClientMsgId());
            needDescryFile = newMessage.getContent();
        } else {
            needDescryFile = message.getContent();
        }
        File file = new File(needDescryFile);
        if (file.exists()) {
            try {
                String decrypt = AESFileUtils.decryptText(message.getRandomKey(), password);
                AESFileUtils.decryptFile(needDescryFile, outFilePath, decrypt);
            } catch (Exception e) {
                e.printStackTrace();
                ac.showToastShortCenter(getString(R.string.message_details_decrypt_failed));
                outFilePath = null;
            }
        } else {
            outFilePath = null;
        }
        return outFilePath;
    }

    /**
     * 显示解密数据
     *
     * @param bean
     * @param viewHolder
     */
    protected void showMessageData(MessageBean bean, MessageAdapter.ViewHolder viewHolder) {
        if (bean != null) {
            String messageType = bean.getMessageType();
            if (messageType.equals(EnumType.MessageType.PICTURE.value)) {
                refreshMessage(bean);
                Intent intent = new Intent(this, AnnotationUtil.get(ShowBigPicture.class));
                String nicheng = "";
                if ("".equals(chat.getFriendMarkName())) {
                    nicheng = chat.getFriendNiCheng();
                } else {
                    nicheng = chat.getFriendMarkName();
                }
                if (loginUserId == chat.getFriendId()) {
                    if ("".equals(chat.getMarkName())) {
                        nicheng = chat.getNiCheng();
                    } else {
                        nicheng = chat.getMarkName();
                    }
                }
                intent.putExtra("nicheng", nicheng);
                intent.putExtra("messageBean", bean);
                startActivityForResult(intent, SHOW_BIG_PICTURE);
            } else if (messageType.equals(EnumType.MessageType.VOICE.value)) {
                refreshMessage(bean);
                if (bean.isComing()) {
                    playLeftVoice(bean.getDecryptContent(), viewHolder.voiceIconIv);
                } else {
                    playRightVoice(bean.getDecryptContent(), viewHolder.voiceIconIv);
                }
            } else if (messageType.equals(EnumType.MessageType.VIDEO.value)) {
                refreshMessage(bean);
                Intent intent = new Intent(this, AnnotationUtil.get(ShowVideoMessage.class));
                intent.putExtra("messageBean", bean);
                startActivityForResult(intent, SHOW_VIDEO);
            } else if (messageType.equals(EnumType.MessageType.TEXT.value) || messageType.equals(EnumType.MessageType.LINK.value) || messageType.equals(EnumType.MessageType.NOTIFY.value)) {
                refreshMessage(bean);
            }
        }
    }

    /**
     * Empty paths are ignored. Tapping the same icon as last time toggles between start and stop
     * according to isLeftPlayer. Tapping a different icon stops the previous player and starts the
     * new one. With no earlier icon, the tap acts like the same-icon case. For example, tapping A
     * starts A, tapping A again stops it, and tapping A and then B stops A and starts B.
     */
    private void playLeftVoice(String urls, ImageView iv) {
        if (!StringUtils.isEmpty(urls)) {
            // The animation is set as the image and the static frame as the background; clearing
            // the background while playing leaves only the animation showing.
            iv.setImageResource(R.anim.bubble_left_anim);
            mAnimationLeftDrawable = (AnimationDrawable) iv.getDrawable();
            if (mpLeftIv != null) {
                if (mpLeftIv.equals(iv)) {
                    if (isLeftPlayer) {
                        iv.setBackgroundResource(0);
                        mAnimationLeftDrawable.start();
                        startLeftPlaying(urls, iv);
                        isLeftPlayer = false;
                    } else {
                        iv.setBackgroundResource(R.drawable.voice_left_play_three);
                        mAnimationLeftDrawable.stop();
                        stopLeftPlaying();
                    }
                } else {
                    mpLeftIv.setBackgroundResource(R.drawable.voice_left_play_three);
                    stopLeftPlaying();
                    // Forced to false, so the start block below always runs when switching rows.
                    isLeftPlayer = false;
                    if (!isLeftPlayer) {
                        iv.setBackgroundResource(0);
                        mAnimationLeftDrawable.start();
                        startLeftPlaying(urls, iv);
                    }
                }
            } else {
                if (isLeftPlayer) {
                    iv.setBackgroundResource(0);
                    mAnimationLeftDrawable.start();
                    startLeftPlaying(urls, iv);
                    isLeftPlayer = false;
                } else {
                    iv.setBackgroundResource(R.drawable.voice_left_play_three);
                    mAnimationLeftDrawable.stop();
                    stopLeftPlaying();
                }
            }
            // Kept for the next tap's comparison, and for the stop methods to reset.
            mpLeftIv = iv;
        }
    }

    /**
     * Mirrors playLeftVoice for outgoing voice messages, using the right-side player, icon, flag
     * and animation.
     */
    private void playRightVoice(String urls, ImageView iv) {
        if (!StringUtils.isEmpty(urls)) {
            iv.setImageResource(R.anim.bubble_right_anim);
            mAnimationRightDrawable = (AnimationDrawable) iv.getDrawable();
            if (mpRightIv != null) {
                if (mpRightIv.equals(iv)) {
                    if (isRightPlayer) {
                        iv.setBackgroundResource(0);
                        mAnimationRightDrawable.start();
                        startRightPlaying(urls, iv);
                        isRightPlayer = false;
                    } else {
                        iv.setBackgroundResource(R.drawable.voice_right_play_three);
                        mAnimationRightDrawable.stop();
                        stopRightPlaying();
                    }
                } else {
                    mpRightIv.setBackgroundResource(R.drawable.voice_right_play_three);
                    stopRightPlaying();
                    isRightPlayer = false;
                    if (!isRightPlayer) {
                        iv.setBackgroundResource(0);
                        mAnimationRightDrawable.start();
                        startRightPlaying(urls, iv);
                    }
                }
            } else {
                if (isRightPlayer) {
                    iv.setBackgroundResource(0);
                    mAnimationRightDrawable.start();
                    startRightPlaying(urls, iv);
                    isRightPlayer = false;
                } else {
                    iv.setBackgroundResource(R.drawable.voice_right_play_three);
                    mAnimationRightDrawable.stop();
                    stopRightPlaying();
                }
            }

            mpRightIv = iv;
        }

    }

    /**
     * Releases the player and marks the side idle, then resets the last icon and stops its
     * animation. mAnimationLeftDrawable is set whenever mpLeftIv is, since playLeftVoice assigns
     * the animation before the icon.
     */
    public void stopLeftPlaying() {
        if (mediaLeftPlayer != null) {
            mediaLeftPlayer.stop();
            mediaLeftPlayer.release();
            mediaLeftPlayer = null;
            isLeftPlayer = true;
        }
        if (mpLeftIv != null) {
            mpLeftIv.setBackgroundResource(R.drawable.voice_left_play_three);
            mAnimationLeftDrawable.stop();
        }
    }

    /**
     * Right-side twin of stopLeftPlaying; the same rule holds for mpRightIv and
     * mAnimationRightDrawable.
     */
    public void stopRightPlaying() {
        if (mediaRightPlayer != null) {
            mediaRightPlayer.stop();
            mediaRightPlayer.release();
            mediaRightPlayer = null;
            isRightPlayer = true;
        }
        if (mpRightIv != null) {
            mpRightIv.setBackgroundResource(R.drawable.voice_right_play_three);
            mAnimationRightDrawable.stop();
        }
    }

    /**
     * Clears the current chat id in the app and in polling, then refreshes the unread badge. It
     * writes the last shown message into the chat list entry, deletes the Descrypt folder of
     * decrypted copies and the UpdateTemp folder, and finishes.
     */
    protected void goToBack() {
        ac.setCurrentChatId("nothing");
        UIHelper.pollingServiceChangeChatId(ac, "nothing");
        int count = MessageService.getMessageService(
                ac).getMessageAllNotReadCount(
                ac.getLoginUserId(),
                ac.getLoginPasswordType());
        UIHelper.startRefreshMessageTab(ac, count);
        if (messages != null && messages.size() > 0) {
            // The last element of messages is taken as the chat's latest message; an empty list
            // leaves the chat entry unchanged.
            MessageBean lastMsg = messages.get(messages.size() - 1);
            chat.setLastMessageId(lastMsg.getClientMsgId());
            chat.setUpdateTime(lastMsg.getUpdateTime());
            chat.setNotReadCount(MessageService.getMessageService(ac)
                    .getMessageNotReadCountByChatId(loginUserId, chat.getChatId(), 0));
            chat.setUserId(loginUserId);
            MessageService.getMessageService(ac).updateChartList(chat);
        }
        String outPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/";
        String updatePath = AppConfig.HOST + ac.getEchoAccountNo()
                + "/UpdateTemp/";
        FileUtils.deleteDirectory(outPath);
        FileUtils.deleteDirectory(updatePath);
        finish();
    }

    /**
     * Acts only on messages from someone else. It starts the burn countdown for incoming messages
     * whose liveTime is not -1, sends a read receipt if none was acknowledged, writes HAS_READ to
     * the person store and refreshes the row.
     */
    protected void refreshMessage(MessageBean bean) {
        if (bean != null && bean.getFromId() != loginUserId) {
            if (bean.getLiveTime() != -1) {
                if (bean.isComing()) {
                    UIHelper.startCountDownTime(ac, bean);
                }
            }
            readMessage(2, bean);
            MessageService.getMessageService(
                    ac).updateMessageStatus(bean.getClientMsgId(), EnumType.SendStatus.HAS_READ.value);
            updateComingFileRead(bean, EnumType.SendStatus.HAS_READ.value);
        }
    }

    /**
     * prepare() is synchronous, so the file is prepared on the calling thread. On completion the
     * idle flag and the static icon are reset and the player is released; any failure releases it
     * and marks the side idle.
     */
    private void startLeftPlaying(String urls, final ImageView iv) {
        mediaLeftPlayer = new MediaPlayer();
        try {
            mediaLeftPlayer.setDataSource(urls);
            mediaLeftPlayer.prepare();
            mediaLeftPlayer.start();
            mediaLeftPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isLeftPlayer = true;
                    iv.setBackgroundResource(R.drawable.voice_left_play_three);
                    if (mediaLeftPlayer != null) {
                        mediaLeftPlayer.release();
                        mediaLeftPlayer = null;
                    }
                }
            });
        } catch (Exception e1) {
            LogUtil.e(TAG, e1.toString());
            mediaLeftPlayer.release();
            mediaLeftPlayer = null;
            isLeftPlayer = true;
        }
    }

    /**
     * Right-side twin of startLeftPlaying, with the same completion and failure handling.
     */
    private void startRightPlaying(String urls, final ImageView iv) {
        mediaRightPlayer = new MediaPlayer();
        try {
            mediaRightPlayer.setDataSource(urls);
            mediaRightPlayer.prepare();
            mediaRightPlayer.start();
            mediaRightPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isRightPlayer = true;
                    iv.setBackgroundResource(R.drawable.voice_right_play_three);
                    if (mediaRightPlayer != null) {
                        mediaRightPlayer.release();
                        mediaRightPlayer = null;
                    }
                }
            });
        } catch (Exception e1) {
            LogUtil.e(TAG, e1.toString());
            mediaRightPlayer.release();
            mediaRightPlayer = null;
            isRightPlayer = true;
        }
    }

    /**
     * type 2 sends a receipt for one message unless it is already acknowledged; type 1 sends
     * receipts for all of the login user's unread messages, if there are any.
     */
    public void readMessage(int type, MessageBean message) {
        if (type == 2) {
            if (message != null && message.getReadStatus() != EnumType.ReadStatus.HAS_READ_SUCCESS.value) {
                UIHelper.gotoReadMessage(ac, message);
                LogUtil.d("captain", "gotoReadMoreMessage type=2 " + message.getClientMsgId());
            }
        } else if (type == 1) {
            List<String> msgList = MessageService.getMessageService(ac).getUnreadMessages(loginUserId);
            if (msgList != null && msgList.size() > 0) {
                UIHelper.gotoReadMoreMessage(ac, msgList);
                LogUtil.d("captain", "gotoReadMoreMessage type=1 ");
            }
        }
    }

    /**
     * Changes only the in-memory status and refreshes the row; refreshMessage writes the store
     * separately.
     */
    public void updateComingFileRead(MessageBean bean, String state) {
        bean.setSendStatus(state);
        update(bean);
    }

    @Override
    protected void onDestroy() {
        // Both players are released and both receivers unregistered before super. The receiver
        // fields are set to null, so a second call skips unregistering.
        stopLeftPlaying();
        stopRightPlaying();
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (chatReceiver != null) {
            unregisterReceiver(chatReceiver);
            chatReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * A range measured in whole days: min is midnight of the start day and max is the last
     * millisecond of the end day, and both start as today.
     */
    private class DateCondition {
        private Date minDate = null;
        private Date maxDate = null;

        public DateCondition() {
            init();
        }

        /**
         * Long rather than long, so it can be null when unset; after init neither bound is null.
         */
        public Long getMaxTime() {
            return maxDate != null ? maxDate.getTime() : null;
        }

        public Long getMinTime() {
            return minDate != null ? minDate.getTime() : null;
        }

        public Date getMaxDate() {
            return maxDate;
        }

        /**
         * For example, any time on day D becomes D 00:00:00.000, one day is added, and 1 ms is
         * subtracted, giving D 23:59:59.999.
         */
        public void setMaxDate(Date maxDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(cleanDate(maxDate));
            calendar.add(Calendar.DATE, 1);
            this.maxDate = new Date(calendar.getTimeInMillis() - 1);
        }

        public Date getMinDate() {
            return minDate;
        }

        public void setMinDate(Date minDate) {
            this.minDate = cleanDate(minDate);
        }

        /**
         * Truncates in the default time zone of Calendar.getInstance().
         */
        public Date cleanDate(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        /**
         * Called by the constructor and after a range delete; both bounds come from one Date, so
         * they fall on the same day.
         */
        public void init() {
            Date date = new Date();
            setMinDate(date);
            setMaxDate(date);
        }
    }

    /**
     * Listens only for the public key reset action that initReceiver registers for it.
     */
    private class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dortarex.mixin.app.action.RESET_PUBLICKEY_MESSAGEDETAIL".equals(action)) {
                ThreadPoolManager.setThreadToCachePool(new Runnable() {
                    @Override public void run() {
                        // Runs off the main thread and replaces chat. It reloads with the same
                        // chat id, peer and chat type as initData.
                        chat = MessageService.getMessageService(ac).getChatDetails(chatId, loginUserId, isGroup ? groupId : friendId, isGroup ? EnumType.CHATTYPE.GROUP.value : EnumType.CHATTYPE.PERSON.value);
                    }
                });
            }
        }
    }

    /**
     * Dispatches status, progress, abort and system-dialog broadcasts to the handling methods
     * above.
     */
    private class newDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The details refresh action is registered but handled here without any action.
            if ("com.dortarex.mixin.app.action.MESSAGE_DETAILS_REFRESH".equals(action)) {

            } else if ("com.dortarex.mixin.app.action.RESET_MESSAGE_DETAILS_SEND_STATUS"
                    .equals(action)) {
                // A status report needs messageId; a missing destroyTime reads as 0, which skips
                // the countdown.
                if (intent.hasExtra("messageId")) {
                    String messageId = intent.getExtras().getString(
                            "messageId");
                    String sendStatus = intent.getExtras().getString(
                            "sendStatus");
                    long destroyTime = intent.getExtras().getLong(
                            "destroyTime");
                    dealMyMessageStatus(messageId, sendStatus, destroyTime);
                }
            } else if ("action.refresh.friend.chat.progress".equals(action)) {
                // Progress broadcasts carry the whole bean, which is passed to the adapter's
                // handler as it is.
                MessageBean message = (MessageBean) intent
                        .getSerializableExtra("messageBean");
                update(message);
            } else if ("message_detail_abotr_refresh".equals(action)) {
                String messageId = intent.getStringExtra("messageId");
                int type = intent.getIntExtra("type", 0);

                // type selects abort or lifting the live time; any other value is ignored.
                if (type == EnumType.ABOTRMESSAGE.ABORTMESSAGE.value) {
                    dealAbortMessage(messageId);
                } else if (type == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.value) {
                    dealMessageLivingTime(messageId);
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // A home key press sets UIConfig.isHome; the recent-apps reason has no effect
                // here.
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if ("homekey".equals(reason)) {
                        UIConfig.isHome = true;
                    } else if ("recentapps".equals(reason)) {//表示按了最近应用按钮
                    }
                }
            }
        }
    }
}
