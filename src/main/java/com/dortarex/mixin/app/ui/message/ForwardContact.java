/*
 * Shows the user's agreed contacts as a pinyin-indexed, multi-select list and forwards one item to
 * each chosen contact: a chat message, a set of safe files, or a cloud file, picked by the
 * "msgComimg" intent extra. Contacts load off the UI thread in getContactList and are shown by
 * handleContactList, which sets each contact's index letter through getPinYinHeadChar. Checked
 * rows live in static SparseArrays keyed by contact index, and onResume empties them. The send
 * button asks for confirmation, then a pool thread resolves each contact's chat and calls
 * gotoSendMessage, safeFileForward or gotoSendCloudMessage. For safe files, mHandler_dismissDialog
 * counts completions and closes the screen once it has files × chats messages.
 */
package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ContactAdapter;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.SendGroupMessageAsyncTask;
import com.dortarex.mixin.app.net.SendMessageAsyncTask;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.inteface.SendMessageTaskInterFace;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.PinyinComparator;
import com.dortarex.mixin.app.widget.SideBar;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.utils.SafeForwardGroupManager;
import com.dortarex.mixin.friend.utils.SafeForwardManager;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.message_forward_contact)
public class ForwardContact extends BaseActivity implements SendMessageTaskInterFace {

    /**
     * Log tag, used only when loading contacts throws AppException.
     */
    private final String TAG = "ContactActivity";

    @ViewById(R.id.btn_back_btn)
    Button backBt;
    @ViewById(R.id.tv_title_prompt)
    TextView titleTv;

    @ViewById(R.id.lv_contact)
    ListView contactLv;

    @ViewById(R.id.sb_contact)
    SideBar indexBar;

    /**
     * Hosts mDialogText as a floating overlay for the letter the side bar is touching; onDestroy
     * removes it.
     */
    private WindowManager mWindowManager;
    /**
     * Inflated overlay showing the current index letter, handed to indexBar.
     */
    private TextView mDialogText;
    /**
     * Adapter's backing list; handleContactList refills this same instance, so the adapter never
     * needs a new reference.
     */
    private List<Contact> contacts = new ArrayList<Contact>();
    private ContactAdapter adapter = null;
    /**
     * Item forwarded in CHAT mode. Because it is static, it keeps its value across instances and
     * is only replaced when a CHAT intent carries a "message" extra.
     */
    private static MessageBean bean = new MessageBean();
    /**
     * Safe files to forward, filled by setSelectSafeFile; its size times chatCount is the number
     * of messages mHandler_dismissDialog waits for.
     */
    private static List<SafeFile> safefileList = new ArrayList<SafeFile>();
    /**
     * Checked contacts keyed by contact index (list position minus one for the header row); the
     * send button reads it.
     */
    private static SparseArray<Contact> personsChecked = new SparseArray<Contact>();
    /**
     * Same keys as personsChecked with an explicit true or false per row, passed to the adapter so
     * recycled rows redraw the right checkbox state.
     */
    private static SparseArray<Boolean> checkedStatus = new SparseArray<Boolean>();

    //模板
    private CloudBaseInfo info = null;
    /**
     * Number of messages mHandler_dismissDialog has received so far.
     */
    private int iNumBer = 0;

    /**
     * Number of target chats for the current send: 1 for showSendDialog, the selection size for
     * showSendMultDialog.
     */
    private int chatCount = 1;
    private SafeForwardManager safeForwardManager;
    private SafeForwardGroupManager safeForwardGroupManager;
    /**
     * Progress dialog, created only when forwarding safe files.
     */
    private Dialog mDialog = null;
    //保存界面来源
    private int msgComingFrom = 0;

    private Button btn_right_bt;
    private PersonalDb personalDb;
    private FriendGroupDB groupDB;
    private UserDataDB userDataDB = null;
    /**
     * Result of the last isFileSize() call, read by the row click handler right after it runs.
     */
    Boolean isFileSize = true;
    /**
     * Count of checked rows, kept within UIConfig.SELECT_PERSON_MAX_FORWARD by the click handler.
     */
    private int selectedNum = 0;

    /** 是否已设置返回结果 */
    private boolean isResult = false;

    /**
     * initView must run first because handleContactList later uses the adapter it builds.
     * getContactList is a background call, so it returns at once and the databases and managers
     * below are set up while contacts load.
     */
    @AfterViews
    void init(){
        initView();
        getContactList(1);

        userDataDB = new UserDataDB(ac);
        groupDB = new FriendGroupDB(ac);
        personalDb = new PersonalDb(ac);
        safeForwardManager =SafeForwardManager.getInstance();
        safeForwardGroupManager =SafeForwardGroupManager.getInstance();

        // Both managers get the same handler, so all their completion messages add to one iNumBer
        // count. safeFileForward also sends to it directly for files it skips.
        safeForwardManager.setmHandler_dialog(mHandler_dismissDialog);
        safeForwardGroupManager.setmHandler_dialog(mHandler_dismissDialog);
        AppManager.getAppManager().addActivity(this);

    }

    /** 全部转发完成后关闭对话框并退出 */
    private Handler mHandler_dismissDialog = new Handler() {
        // Each message adds one to iNumBer, whatever its content. The screen closes when the count
        // equals files × chats, for example 3 safe files sent to 2 contacts after the 6th message.
        // In SAFE mode it also dismisses the progress dialog.
        @Override
        public void handleMessage(Message msg) {

            iNumBer++;

            // Exact equality, so messages that arrive after the target is reached do nothing more.
            if (iNumBer == safefileList.size() * chatCount) {
                // 安全文件 转发
                if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
                    // finish is inside the isShowing check, so in SAFE mode the screen stays open
                    // if the dialog is already gone.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        finish();
                    }
                } else {
                    // 非安全文件  转发
                    finish();
                }
            }
        }
    };

    @Click({R.id.btn_back_btn})
    void onClick(View v){
        switch (v.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
        }
    }

    /**
     * Reads the forwarding mode and payload from the intent, then wires the send button, list
     * header, letter overlay, multi-select adapter, and row click and scroll listeners.
     */
    private void initView(){

        Intent data = getIntent();
        // The key spelling "msgComimg" must match the sender's extra. The default 0 is used when
        // the extra is absent.
        msgComingFrom = data.getIntExtra("msgComimg",0);

        if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value){

            // Without the extra, the static bean keeps whatever an earlier instance stored.
            if (data.hasExtra("message")) {
                bean = (MessageBean) data.getExtras().getSerializable("message");
            }
        }
        // In CLOUD mode info stays null without "CloudBase", and then nothing is sent for that
        // mode.
        if (msgComingFrom == EnumType.ForwardMsgType.CLOUD.value){
            if (data.hasExtra("CloudBase")) {
                info = (CloudBaseInfo) data.getSerializableExtra("CloudBase");
            }
        }

        btn_right_bt=(Button)findViewById(R.id.btn_right_bt);
        btn_right_bt.setText(getString(R.string.message_send_bt));
        btn_right_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs at least one checked contact; otherwise a toast asks the user to
                // choose one.
                if(personsChecked != null && personsChecked.size() > 0){
                    //执行发送
                    showSendMultDialog(personsChecked);
                }else {
                    showShortToast(R.string.long_more_forward_sure_to_send_chose_friend_obj);
                }
            }
        });

        titleTv.setText(R.string.long_more_forward_select_contact);

        //listview添加头
        contactLv.addHeaderView(new ImageView(this));
        //设置中央能显示的字母
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.contact_list_selection, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Not focusable and not touchable, so touches pass through to the list under the overlay.
        // Translucent format lets the letter view draw with transparency.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Added before indexBar gets the view, so the bar can show it at once; onDestroy removes
        // it from the window.
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        //拼音排序
        Collections.sort(contacts, new PinyinComparator());

        // Puts the adapter in multi-select mode, which shows the per-row checkbox read in the
        // click handler.
        boolean flagMult = true;

        // Built over the still-empty contacts list; rows appear after handleContactList fills it
        // and calls notifyDataSetChanged.
        adapter = new ContactAdapter(ForwardContact.this, contacts);
        adapter.setMult(flagMult);
        contactLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        contactLv.setAdapter(adapter);

        //设置右侧[A-Z]快速导航栏触摸监听
        indexBar.setListView(contactLv);
        //设置列表点击事件
        contactLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Position 0 is the header image and is ignored. Each tap first checks the safe-file
            // count and sizes, then toggles the row within the selection limit.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击了头
                if (position != 0) {

                    //判断是否选择超过上限
                    if (safefileList.size() <= 9) {
                        // 判断文件大小
                        isFileSize();
                        // isFileSize() was just recomputed. When a file is too large it has
                        // already shown a toast, and the row stays unchanged.
                        if (isFileSize) {
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.forward_contact_object_item_chekbox);

                            // Below the limit a tap toggles the row. At the limit only unchecking
                            // is allowed, and checking a new row shows the limit toast.
                            if (selectedNum < UIConfig.SELECT_PERSON_MAX_FORWARD) {
                                if (!checkBox.isChecked()) {
                                    checkBox.setChecked(true);
                                    selectedNum += 1;
                                    // The header shifts positions by one, so tapping position 3
                                    // selects contacts.get(2) under key 2.
                                    personsChecked.put(position - 1, contacts.get(position - 1));
                                    // Stored as an explicit true, and later false rather than
                                    // deleted, so the adapter gets a definite state for each
                                    // touched row.
                                    checkedStatus.put(position - 1,true);
                                }else {
                                    checkBox.setChecked(false);
                                    selectedNum -= 1;
                                    personsChecked.delete(position - 1);
                                    checkedStatus.put(position - 1,false);
                                }
                            } else if (selectedNum == UIConfig.SELECT_PERSON_MAX_FORWARD) {
                                // At the limit, an unchecked row gets only a toast; a checked row
                                // can still be freed.
                                if (!checkBox.isChecked()) {
                                    Toast.makeText(ForwardContact.this,getString(R.string.forward_max_size_person), Toast.LENGTH_SHORT).show();//选择人数已达上限
                                }else {
                                    checkBox.setChecked(false);
                                    selectedNum -= 1;
                                    personsChecked.delete(position - 1);
                                    checkedStatus.put(position - 1,false);
                                }
                            }
                        }

                        // Reached after the size check whether or not the row changed, so the
                        // toast below shows only when the file count fails.
                        return;
                    } else {
                        // Shown when safefileList holds ten or more items; no selection changes.
                        Toast.makeText(ForwardContact.this,getString(R.string.forward_max_size_restrict), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        contactLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll callback so the adapter has the current state map while
                // rows are rebound.
                adapter.setCheckStatus(checkedStatus);
            }
        });
    }

    /** 单选 直接发送 */
    @SuppressLint("HandlerLeak")
    protected void showSendDialog(final Contact contact) {

        // Sends to one contact after confirmation. The dialog label is the mark name, or the
        // nickname when the mark name is empty or the text "null". A handler message with what ==
        // 1 means the user confirmed.
        String content = contact.getMarkName();
        if (TextUtils.isEmpty(content) || "null".equals(content)) {
            content = contact.getFriendNiCheng();
        }

        UIHelper.showDialog(this, getString(R.string.long_more_forward_sure_to_send), content, 2,new Handler(){
            @Override
            public void dispatchMessage(android.os.Message msg) {
                if (msg.what == 1) {
                    // Set before the work starts, so the completion handler expects files × 1
                    // messages.
                    chatCount = 1;
                    //安全文件
                    if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
                        // Created on the main thread, before the pool work, so
                        // mHandler_dismissDialog can dismiss it when the count is reached.
                        mDialog = UIHelper.createProgressBarDialog(ForwardContact.this, getString(R.string.dialog_loading));
                        mDialog.show();
                    }
                    // Chat lookup, database access and sending run on a pooled thread, so the
                    // three forward methods below run off the UI thread.
                    ThreadPoolManager.setThreadToCachePool(new Runnable() {
                        @Override
                        public void run() {

                            long loginUserId = ac.getLoginUserId();
                            //获取chat
                            Chat chat = MessageService.getMessageService(ac).getChatDetails(loginUserId, contact.getFriendId(), EnumType.CHATTYPE.PERSON.value);

                            //聊天
                            if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
                                //跳转
                                gotoSendMessage(chat,bean);

                            } else if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
                                //保密文件
                                safeFileForward(chat);
                            } else if (msgComingFrom == EnumType.ForwardMsgType.CLOUD.value) {
                                //云文件
                                if (info != null){
                                    // Cloud forwarding happens only when the intent supplied a
                                    // CloudBase object.
                                    gotoSendCloudMessage(chat,info);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /** 多选 直接发送 */
    protected void showSendMultDialog(final SparseArray<Contact> choseContacts) {

        // Asks once for all checked contacts, then on what == 1 forwards to each one on a pool
        // thread and closes the screen.
        UIHelper.showDialog_public(this, getString(R.string.dialog_title_user),getString(R.string.long_more_forward_sure_to_send_chose_friend),2,"","",new Handler(){
            @Override
            public void dispatchMessage(android.os.Message msg) {
                if (msg.what == 1) {
                    //安全文件
                    if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
                        mDialog = UIHelper.createProgressBarDialog(ForwardContact.this, getString(R.string.dialog_loading));
                        mDialog.show();
                    }
                    ThreadPoolManager.setThreadToCachePool(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the pool thread before the loop. With 3 contacts and 2 safe
                        // files, the handler waits for 6 messages.
                        chatCount = choseContacts.size();
                        // Reset here so that only a self-target match in this run, set by
                        // gotoSendMessage, keeps its result intent.
                        isResult = false;
                        long loginUserId = ac.getLoginUserId();
                        for (int i = 0; i < chatCount; i++) {

                            // valueAt walks the keys in ascending order, so contacts are processed
                            // in list order.
                            Contact contact = choseContacts.valueAt(i);
                            if (contact != null){
                                //获取chat
                                Chat chat = MessageService.getMessageService(ac).getChatDetails(loginUserId, contact.getFriendId(), EnumType.CHATTYPE.PERSON.value);

                                //聊天
                                if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
                                    //跳转
                                    gotoSendMessage(chat,bean);

                                } else if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
                                    //保密文件
                                    safeFileForward(chat);
                                } else if (msgComingFrom == EnumType.ForwardMsgType.CLOUD.value) {
                                    //云文件
                                    if (info != null){
                                        gotoSendCloudMessage(chat,info);
                                    }
                                }
                            }
                        }
                        // A result intent from gotoSendMessage is kept; otherwise the screen
                        // returns plain RESULT_OK.
                        if(!isResult){
                            setResult(RESULT_OK);
                        }
                        // Called once every contact has been handed off, in every mode, so the
                        // screen can close before mHandler_dismissDialog reaches its count.
                        finish();
                    }
                });
                }
            }
        });
    }



    /**
     * For one chat, checks each safe file in turn. A missing file that is neither text nor a link
     * is skipped with a toast and still counted. Every other file is time-stamped on the chat and,
     * for person chats, passed to safeForwardManager.
     */
    public void safeFileForward(Chat chat){
        // Counts files within this call only, starting again at 0 for each chat.
        int index = 0;
        for(final SafeFile file : safefileList){
            index ++;
            // A note or a link has no file path.
            boolean isExistFile = file.getLargePath() != null && new File(file.getLargePath()).exists();
            //判断是否存在 文件
            if(file.getName().toLowerCase().endsWith(".gif")){
                // Any name ending in ".gif", in any case, counts as present whatever its path.
                isExistFile = true;
            }

            // TEXT and LINK items carry no local file, so they go ahead even when the path check
            // failed.
            if (!isExistFile && file.getFileType() != EnumType.SafeFileType.TEXT.value && file.getFileType() != EnumType.SafeFileType.LINK.value) {
                // index is per chat, so this matches only when chatCount is 1 and this is the last
                // file; for example, a missing third file of three with one chat.
                if (index == safefileList.size() * chatCount){
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        finish();
                    }
                }
                // Runs on the pool thread, so the toast is posted to the main-thread handler. A
                // posted Runnable does not reach handleMessage, so an empty message is sent as
                // well to count the skipped file in iNumBer.
                mHandler_dismissDialog.sendEmptyMessage(0);
                // Runs on the pool thread, so the toast goes through the main-thread handler.
                mHandler_dismissDialog.post(new Runnable() {
                    public void run() {
                        ac.showToastShortCenter(getString(R.string.friend_file_local_has_not_found, file.getName()));
                    }
                });

                // A skipped file is not passed to the manager.
                continue;
            }

            //设置发送时间
            chat.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);
            //单聊
            if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
                // The chat's update time is local milliseconds plus ac.getServerTime() scaled by
                // 1000. Only person chats are handed to safeForwardManager, which was given
                // mHandler_dismissDialog in init.
                safeForwardManager.startUpdate(chat, file);
            }
        }
    }

    /**
     * 消息转发给好友
     * @param chat
     * @param sendBean
     */
    protected void gotoSendMessage(Chat chat,MessageBean sendBean){

        // Builds a new outgoing message from the chat and sendBean, sets sender and receiver
        // sides, content by type, and key and lifetime for person chats. It then either returns it
        // to the caller as the activity result or sends it and refreshes the chat list. This local
        // bean hides the static field.
        MessageBean bean = new MessageBean();
        long loginUserId = ac.getLoginUserId();

        long friendId = chat.getFriendId();

        // When the chat was opened by the login user, its from and friend sides map straight onto
        // the bean. For a person chat opened by the other side they are swapped, and friendId
        // becomes chat.getFromId(). Other chats keep the ids unset.
        if (loginUserId == chat.getFromId()) {
            //发送信息
            bean.setFromId(chat.getFromId());
            bean.setNickName(chat.getNickName());
            bean.setAvatar(chat.getAvatar());

            //接受方
            bean.setFriendId(chat.getFriendId());
            bean.setFriendNickName(chat.getFriendNikeName());
            bean.setFriendAvatar(chat.getFriendAvatar());
        } else{//1:1 需要用friendId

            if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
                bean.setFromId(chat.getFriendId());
                bean.setNickName(chat.getFriendNikeName());
                bean.setAvatar(chat.getFriendAvatar());
                //接受方
                bean.setFriendId(chat.getFromId());
                bean.setFriendNickName(chat.getNickName());
                bean.setFriendAvatar(chat.getAvatar());

                // friendId is the id used for the key lookup and the self-target check below.
                friendId = chat.getFromId();
            }
        }

        //设置信息类型 文本 图片 地址 语音
        String messageId = UUID.randomUUID().toString();
        // A random UUID identifies the message on the client and is also stored as the chat's last
        // message id.
        bean.setClientMsgId(messageId);
        chat.setLastMessageId(messageId);

        bean.setMessageType(sendBean.getMessageType());

        bean.setDecryptContent(sendBean.getDecryptContent());
        bean.setTimeLength(sendBean.getTimeLength());

        //设置信息序号 暂用时间代替
        long currentTime = System.currentTimeMillis() / 1000;
        long date = System.currentTimeMillis() + ac.getServerTime() * 1000L;
        bean.setUpdateTime(date);
        bean.setImageWidth(sendBean.getImageWidth());
        bean.setImageHeight(sendBean.getImageHeight());
        //设置聊天ID
        bean.setChatId(chat.getChatId());
        //设置用户ID
        bean.setUserId(loginUserId);
        //设置发送处理中
        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        //已读
        bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        //是否显示
        bean.setShowData(true);
        // Links are sent as the link text followed directly by the URL, with no separator; file
        // fields are not copied for links.
        if (sendBean.getMessageType().equals(EnumType.MessageType.LINK.value)){
            bean.setContent(sendBean.getLinkContent() + sendBean.getLinkUrl());

        }else{
            // Local files keep their encrypted content and random key and are marked not yet
            // decrypted. Every other type sends the decrypted text and is marked decrypted and
            // unencrypted.
            if (sendBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)){
                //加密状态
                bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
                //解密状态
                bean.setDecryptStatus(EnumType.DecryptStatus.NOT_YET.value);
                bean.setContent(sendBean.getContent());
                bean.setRandomKey(sendBean.getRandomKey());
            }else{
                //无加密
                bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
                //已解密
                bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
                //设置解密后的内容
                bean.setContent(sendBean.getDecryptContent());
            }

            bean.setFileName(sendBean.getFileName());
            bean.setFileType(sendBean.getFileType());
            bean.setFileSize(sendBean.getFileSize());
        }

        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            // pubKey is whatever the map holds, possibly null. liveTime is parsed as a long only
            // when present; otherwise the bean keeps its own default.
            Map<String,String> map = MessageService.getMessageService(ac).getFriendLiveTimeAndPubKey(loginUserId, friendId);
            bean.setFriendPublicKey(map.get("pubKey"));
            if (map.get("liveTime") != null){
                bean.setLiveTime(Long.valueOf(map.get("liveTime")));
            }
        }

        /**如果转发的人= 自己或对方
         * 直接跳转
         */
        long targetId = sendBean.getFriendId();
        // The other party of the original message: its friendId, or its fromId when friendId is
        // the login user. For a message from friend 42 to me, targetId is 42.
        if(loginUserId == targetId){
            targetId = sendBean.getFromId();
        }
        // Forwarding to that same party sends nothing here. The bean goes back under "message" in
        // the result intent, and isResult stops showSendMultDialog from replacing it with a plain
        // RESULT_OK.
        if(friendId == targetId){
            //执行转发的跳转操作
            Intent intent = new Intent();
            intent.putExtra("message",bean);
            setResult(RESULT_OK,intent);
            isResult = true;
            return;
        }

        //普通收发信息 单聊天
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value){
            // Only person chats are sent, on the shared AsyncTask thread pool so several sends can
            // run in parallel.
            SendMessageAsyncTask sendMessageAsyncTask = new SendMessageAsyncTask();
            sendMessageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MessageBean[] { bean });
        }

        // The chat list entry is refreshed even for non-person chats, which this method does not
        // send.
        chat.setUserId(loginUserId);
        chat.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);
        //添加到聊天列表
        MessageService.getMessageService(ac).updateChartList(chat);

    }


    /**
     * 云文件转发给好友或群
     * @param chat
     * @param info
     */
    protected void gotoSendCloudMessage(Chat chat,CloudBaseInfo info){

        // Builds and sends a CLOUD_FILE message for a person or group chat. Person chats set sides
        // as gotoSendMessage does. Group chats take the friend fields from the user's own profile
        // and the group fields from groupDB, then pick the single or group send task.
        long loginUserId = ac.getLoginUserId();
        MessageBean bean = new MessageBean();
        long friendId = chat.getFriendId();
        //1对面聊天 需要检查 friendID 和 fromId(自己id)
        if(chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value){

            if (loginUserId == chat.getFromId()) {
                //发送信息
                bean.setFromId(chat.getFromId());
                bean.setNickName(chat.getNickName());
                bean.setAvatar(chat.getAvatar());
                //接受方
                bean.setFriendId(chat.getFriendId());
                bean.setFriendNickName(chat.getFriendNikeName());
                bean.setFriendMark(chat.getFriendMarkName());
                bean.setFriendAvatar(chat.getFriendAvatar());
            } else{//1:1 需要用friendId

                bean.setFromId(chat.getFriendId());
                bean.setNickName(chat.getFriendNikeName());
                bean.setAvatar(chat.getFriendAvatar());
                //接受方
                bean.setFriendId(chat.getFromId());
                bean.setFriendNickName(chat.getNickName());
                bean.setFriendAvatar(chat.getAvatar());

                friendId = chat.getFromId();
            }
        }else if(chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value){
            // For groups the friend-side name and avatar are the login user's own profile data
            // from personalDb.
            UserBean userBean = personalDb.getMyInfo(loginUserId);
            bean.setFriendNiCheng(userBean.getNiCheng());
            bean.setFriendNickName(userBean.getNiCheng());
            bean.setFriendAvatar(userBean.getHeadLocalPath());

            bean.setFromId(loginUserId);
            bean.setNickName(chat.getNickName());
            bean.setAvatar(chat.getAvatar());
        }

        //设置信息类型 云文件
        String messageId = UUID.randomUUID().toString();
        bean.setClientMsgId(messageId);
        chat.setLastMessageId(messageId);
        // The type is always CLOUD_FILE, whatever kind of file info describes.
        bean.setMessageType(EnumType.MessageType.CLOUD_FILE.value);

        //设置信息序号 暂用时间代替
        bean.setTimeLength(info.getTime_length());
        long date = System.currentTimeMillis() + ac.getServerTime() * 1000L;
        bean.setUpdateTime(date);
        bean.setImageWidth(info.getFile_width());
        bean.setImageHeight(info.getFile_height());
        //设置聊天ID
        bean.setChatId(chat.getChatId());
        //设置用户ID
        bean.setUserId(loginUserId);
        //设置发送处理中
        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        //已读
        bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);

        // The content is the cloud file id as text; for example, id 123 becomes "123".
        bean.setContent(info.getFileID() + "");
        bean.setFileName(info.getName());
        bean.setFileType(info.getFileType());
        bean.setFileSize((long) info.getSize());


        // Every cloud message gets liveTime -1, for person and group chats alike; only the public
        // key is looked up below.
        bean.setLiveTime(-1L);
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            bean.setFriendPublicKey(MessageService.getMessageService(ac).getFriendLiveTimeAndPubKey(loginUserId, friendId).get("pubKey"));
        }else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value){

            // The chat's friendId is used as the group id. When no group is found, the group
            // fields and the bean's friendId stay unset.
            FriendCircleGroup friendCircleGroup = groupDB.getFriendCircleGroup(loginUserId, chat.getFriendId());
            if (friendCircleGroup != null){
                bean.setGroupMark(friendCircleGroup.getMark());
                bean.setGroupName(friendCircleGroup.getGroupName());
                bean.setGroupAvatar(friendCircleGroup.getGroupAvatar());
                bean.setGroupID(friendCircleGroup.getGroupID());
                // For groups the receiver id is the group id.
                bean.setFriendId(friendCircleGroup.getGroupID());
            }
        }

        //普通收发信息 单聊天 / 群聊
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value){
            // Person and group chats use separate send tasks; any other chat type is not sent but
            // still goes into the chat list below.
            SendMessageAsyncTask sendMessageAsyncTask = new SendMessageAsyncTask();
            sendMessageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MessageBean[] { bean });
        }else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value){

            SendGroupMessageAsyncTask sendGroupMessageAsyncTask = new SendGroupMessageAsyncTask();
            sendGroupMessageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MessageBean[] { bean });
        }

        chat.setUserId(loginUserId);
        chat.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);

        //添加到聊天列表
        MessageService.getMessageService(ac).updateChartList(chat);

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Integer... values) { }

    /**
     * Of these interface callbacks, only this one acts: it shows the forwarded toast.
     */
    @Override
    public void onPostExecute(MessageBean result) {
        showShortToast(R.string.long_more_forward_toast);
    }

    @Override
    public void onCancelled() {

    }

    /**
     * Runs on a background thread. It first posts a what=1 message, which handleContactList
     * ignores. It then posts 99 with the loaded list and the action in arg1, or −1 with the
     * exception after logging it.
     */
    @Background
    protected void getContactList(int action){

        Message msg = Message.obtain();
        msg.what = 1;
        //初始化显示内容
        handleContactList(msg);
        try {
            // Fetches only contacts with friend status AGREE for the logged-in user and password
            // type.
            List<Contact> list = BusinessService.getBusinessService(ac).getContactsList(ac.getLoginUserId(),ac.getLoginPasswordType(), EnumType.FriendStatus.AGREE.value,false);
            //提示更新完成
            msg.what = 99;
            msg.obj = list;
            msg.arg1 = action;
            //更新显示内容
            handleContactList(msg);
        } catch (AppException e) {
            msg.what = -1;
            msg.obj = e;
            LogUtil.e(TAG, e.toString());
            //初始化显示内容
            handleContactList(msg);
        }
    }

    /**
     * Runs on the UI thread. Only case 99 changes anything; 1 and −1 fall through the switch.
     */
    @UiThread
    protected void handleContactList(Message msg){

        switch (msg.what) {
            case 99:
                //更新列表
                List<Contact> newContacts = (List<Contact>) msg.obj;

                // info is set only in CLOUD mode with a CloudBase extra; then the assistant
                // contact is removed.
                if(info != null){
                    //如果是模版文件分享,不能给自己发送

                    for(int i = 0;i<newContacts.size(); i++){
                        Contact contact = newContacts.get(i);
                        if(contact != null && contact.getContactId() == AppConfig.ASSISTANT_CONTACT_ID){
                            newContacts.remove(contact);
                        }
                    }
                }

                //更新列表
                contacts.clear();
                // Refilled in place so the adapter and PinyinComparator sort act on the same list
                // instance.
                contacts.addAll(newContacts);

                //更新拼音
                for (Contact contact : newContacts) {
                    // The index letter comes from the mark name. If that is empty or the text
                    // "null" it comes from the nickname, and after that from the other nickname field.
                    String showName = contact.getMarkName();
                    if (!TextUtils.isEmpty(showName) && !"null".equals(showName)) {
                        contact.setLetter(getPinYinHeadChar(showName));
                        continue;
                    } else {
                        showName = contact.getFriendNiCheng();
        			    // An empty nickname falls back to the other nickname field.
        			    if(TextUtils.isEmpty(showName)){
        				    showName = contact.getFriendNickName();
        			    }
                        contact.setLetter(getPinYinHeadChar(showName));
                    }
                }
                //拼音排序
                Collections.sort(contacts, new PinyinComparator());
                //更新界面
                adapter.notifyDataSetChanged();
                //设置右侧[A-Z]快速导航栏触摸监听
                indexBar.setListView(contactLv);
                break;
        }
    }


    /**
     * 汉字 ===> 拼音 或 返回原内容(数字/字母)
     */
    public static String getPinYinHeadChar(String str) {

        // Returns one upper-case index character. A string starting with a digit, "@", "#" or "*"
        // gives "*". Otherwise each Chinese character becomes the first letter of its first pinyin
        // reading and other characters are kept, so "张三" becomes "zs" and then "Z", and "abc"
        // gives "A". An empty string makes substring throw StringIndexOutOfBoundsException.
        String convert = "";
        //避免打头为 数字
        if(str.indexOf("0") == 0 || str.indexOf("1") == 0 || str.indexOf("2") == 0 || str.indexOf("3") == 0 || str.indexOf("4") == 0 ||
                str.indexOf("5") == 0 || str.indexOf("6") == 0 || str.indexOf("7") == 0 || str.indexOf("8") == 0 || str.indexOf("9") == 0
                || str.indexOf("@") == 0 || str.indexOf("#") == 0 || str.indexOf("*") == 0 ){
            convert = "*";
        }else{
            for (int j = 0; j < str.length(); j++) {
                char word = str.charAt(j);
                // pinyin4j returns null for characters that are not Chinese; for a character with
                // several readings, the first one is used.
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
                if (pinyinArray != null) {
                    convert += pinyinArray[0].charAt(0);
                } else {
                    convert += word;
                }
            }
        }

        Locale locale = Locale.getDefault();
        // Only the first character of the converted string is kept, upper-cased with the default
        // locale.
        return convert.substring(0, 1).toUpperCase(locale);
    }

    /**
     * Static, so it can be called before the activity exists. It replaces the shared list's
     * contents in place and keeps the list object.
     */
    public static void setSelectSafeFile(List<SafeFile> list){
        safefileList.clear();
        safefileList.addAll(list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        // The overlay was added straight to the WindowManager, so it must be removed by hand.
        if (mWindowManager != null && mDialogText != null) {
            mWindowManager.removeView(mDialogText);
        }
    }


    /**
     * 判断大小
     */
    public void isFileSize(){

        // Checks each safe file on its own against the member or non-member limit in UIConfig. The
        // first file over the limit sets false, shows the matching toast and returns. An empty
        // list leaves isFileSize unchanged.
        IntegralInfo CloudLocalData = userDataDB.getInviteInfo(ac.getLoginUserId());

        Boolean settingMember = CloudLocalData.getVip();
        int fileTotalSize = 0;
        try {
            for(SafeFile safe : safefileList){

                // Each file is compared by itself, cast to int, and not summed; two files both
                // under the limit pass even if together they exceed it.
                fileTotalSize = (int)safe.getSize();
                // Unboxing a null vip flag throws inside the try, and the catch then sets true.
                if(settingMember){
                  /* 会员版 允许转发 20M 以内文件*/
                    if(fileTotalSize <= UIConfig.UPLOAD_FILE_MAX_LENGTH_VIP){
                        isFileSize = true;
                    }else{
                        isFileSize = false;
                        String msgSize = getString(R.string.forward_max_file_size_restrict_Member);
                        Toast.makeText(this, msgSize, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else{
                  /* 普通用户版 允许转发 5M 以内文件*/
                    if(fileTotalSize <= UIConfig.UPLOAD_FILE_MAX_LENGTH_NOT_VIP){
                        isFileSize = true;
                    }else{
                        isFileSize = false;
                        String msgSize = getString(R.string.forward_max_file_size_restrict_civilian);
                        Toast.makeText(this, msgSize, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
            }
        }catch (Exception ex){
            // Any exception in the loop lets the selection go ahead.
            isFileSize = true;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen comes back into view, all selections are cleared and the count
        // reset, so the user starts again with no checked contacts.
        checkedStatus.clear();
        personsChecked.clear();
        selectedNum = 0;
        if (adapter != null) {
            adapter.setCheckStatus(checkedStatus);
            adapter.notifyDataSetChanged();
        }

    }
}
