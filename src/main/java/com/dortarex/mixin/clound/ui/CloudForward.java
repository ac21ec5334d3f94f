/*
 * Lets the user forward one cloud file, received in the launching Intent, to several recent chats.
 * onCreate reads the extras and binds the views, then loads the chat list on a pooled thread and
 * hands it to the main-thread Handler, which refills chatList and refreshes the adapter. Tapping a
 * row toggles its checkbox and updates personsChecked, checkedStatus and selectedNum together,
 * keyed by the row position. The send button asks for confirmation; on a pooled thread it then
 * builds one MessageBean per chosen chat in gotoSendCloudMessage and passes it to a person or
 * group send task before finishing. The new-chat row opens a contact picker and closes this screen
 * when the picker returns OK.
 */
package com.dortarex.mixin.clound.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ChatAdapter;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.SendGroupMessageAsyncTask;
import com.dortarex.mixin.app.net.SendMessageAsyncTask;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.ForwardContact_;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CloudForward extends BaseActivity {

    private Context mContext;
    private Button btnBack;//返回
    private Button btn_right_bt;

    private List<Chat> chatList = new ArrayList<Chat>();// chats

    private FrameLayout createNewPeronChat;//创建并选择联系人
    private ListView cloud_lv_message_forward_near_chat;
    private ChatAdapter adapter;

    /**
     * The cloud file to forward, taken from the "CloudBase" extra; it stays null when that extra
     * is absent.
     */
    private CloudBaseInfo info = null;

    private FriendGroupDB fGroupDB = null;
    private PersonalDb personalDb = null;

    /**
     * Defaults to 0 and is only passed on to the contact picker.
     */
    private int msgComingFrom = 0;
    /**
     * Message code the loader thread uses to deliver the sorted chat list to the handler.
     */
    private final int UPDATE_CHAT_LIST_NEAR = 10000;


    /**
     * Request code for the contact picker; onActivityResult matches on it.
     */
    private final int CREATE_NEW_CHAT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_forward_shard);
        mContext = CloudForward.this;
        getIntentData();
        init();
        // initView must run after init, because it uses the views and the adapter that init
        // creates.
        initView();
        initData();
    }

    /**
     * Reads the optional extras; each field keeps its default when its key is missing.
     */
    private void getIntentData() {
        Intent data = this.getIntent();
        if(data.hasExtra("CloudBase")) {
            info = (CloudBaseInfo) data.getSerializableExtra("CloudBase");
        }

        if(data.hasExtra("msgComingFrom")) {
            msgComingFrom = data.getIntExtra("msgComingFrom",0);
        }
    }

    private void init(){
        btnBack = (Button)this.findViewById(R.id.btn_back_btn);//取消

        createNewPeronChat = (FrameLayout) this.findViewById(R.id.cloud_message_forward_create_new_chat);

        cloud_lv_message_forward_near_chat = (ListView) this.findViewById(R.id.cloud_lv_message_forward_near_chat);

        // The adapter wraps chatList itself, so the handler must change this list in place rather
        // than replace it.
        adapter = new ChatAdapter(mContext, chatList);
        adapter.setMult(true);// 多选状态
        adapter.setCountTv_visible(false);// 隐藏未读条数

        fGroupDB       = new FriendGroupDB(mContext);
        personalDb     = new PersonalDb(mContext);
    }

    private void initView() {
        cloud_lv_message_forward_near_chat.setAdapter(adapter);

        createNewPeronChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once any chat is checked, this path is blocked with a toast, so a multi-select
                // forward and a new-chat forward cannot be mixed.
                if (personsChecked != null && personsChecked.size()>0) {
                    showLongToast(getString(R.string.forwad_file_first));
                    return;
                }
                // Without a file to forward, the tap does nothing.
                if (info != null) {
                    Intent intent = new Intent(mContext, ForwardContact_.class);
                    intent.putExtra("CloudBase", info);
                    // The picker receives the origin value under the key "msgComimg", not
                    // "msgComingFrom".
                    intent.putExtra("msgComimg",msgComingFrom);
                    startActivityForResult(intent, CREATE_NEW_CHAT);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
        cloud_lv_message_forward_near_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checkbox is only the visible state; the selection itself lives in
                // personsChecked, keyed by the list position.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.forward_chat_object_item_chekbox);
                // Below the limit, a tap toggles the row. At the limit, a tap on an unchecked row
                // only shows a toast, and a tap on a checked row unchecks it, so the count drops
                // to one below the limit and picking is possible again.
                if (selectedNum < UIConfig.SELECT_PERSON_MAX_FORWARD) {
                    if (!checkBox.isChecked()) {
                        checkBox.setChecked(true);
                        ++selectedNum;
                        personsChecked.put(position, chatList.get(position));
                        checkedStatus.put(position, true);
                    } else {
                        checkBox.setChecked(false);
                        --selectedNum;
                        personsChecked.delete(position);
                        checkedStatus.put(position, false);
                    }
                } else if(selectedNum == UIConfig.SELECT_PERSON_MAX_FORWARD){
                    if (!checkBox.isChecked()) {
                        Toast.makeText(CloudForward.this, getString(R.string.forward_max_size_person), Toast.LENGTH_SHORT).show();
                    } else {
                        checkBox.setChecked(false);
                        --selectedNum;
                        personsChecked.delete(position);
                        checkedStatus.put(position, false);
                    }
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The right-hand title button is reused as the send button.
        btn_right_bt = (Button) this.findViewById(R.id.btn_right_bt);
        btn_right_bt.setText(getString(R.string.message_send_bt));
        btn_right_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // personsChecked is set when the field is declared, so in practice only the size
                // check decides here.
                if (personsChecked != null && personsChecked.size()>0){
                    showSendMultDialog(personsChecked);
                } else {
                    showShortToast(R.string.long_more_forward_sure_to_send_chose_friend_obj);
                }
            }
        });
    }

    /*初始化数据*/
    private void initData(){
        // The database read runs on a pooled thread, and the result goes to the handler because
        // views may only be touched on the main thread.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                List<Chat> list = MessageService.getMessageService(ac).getChatListByIdentity(ac.getLoginUserId(),ac.getLoginPasswordType());
                for (int i = 0; i < list.size(); i++) {
                    Chat chat = list.get(i);
                    // Chats with the assistant user on either side are removed from the forward
                    // targets.
                    if(chat !=null
                            && (chat.getFriendId() == AppConfig.ASSISTANT_USER_ID || chat.getFromId() == AppConfig.ASSISTANT_USER_ID)){
                        list.remove(chat);
                        // The step back keeps the element that shifted into slot i from being
                        // skipped. For [A, assistant, B], removing at i=1 brings i back to 0, and
                        // the loop then checks B at index 1.
                        i--;
                    }
                }
                // Sorts by Chat's own compareTo order.
                Collections.sort(list);
                handler.obtainMessage(UPDATE_CHAT_LIST_NEAR, list).sendToTarget();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result closes this screen; a cancelled picker leaves the selection in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CREATE_NEW_CHAT:
                    finish();
                    break;
            }
        }
    }

    /**
     * Created while the activity is built, so it handles messages on the main thread, where
     * changing the adapter's data is allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CHAT_LIST_NEAR:
                    // Clearing and then adding keeps the same list instance that the adapter
                    // holds.
                    chatList.clear();
                    List<Chat> chats = (List<Chat>) msg.obj;
                    chatList.addAll(chats);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Position to chat, for the rows currently checked; this is what the send button sends to.
     */
    private SparseArray<Chat> personsChecked = new SparseArray<>();///被选中的联系人
    /**
     * Position to checked flag, written together with personsChecked.
     */
    private SparseArray<Boolean> checkedStatus = new SparseArray<>();// 判断是否选中
    /**
     * Set to the number of chosen chats just before the send loop.
     */
    private int chatCount = 1;// 要转发的聊天对象总数
    private int selectedNum = 0;

    /**
     * Shows a confirmation dialog; only a reply with what equal to 1 starts sending, and any other
     * reply is ignored.
     */
    protected void showSendMultDialog(final SparseArray<Chat> choseChats) {

        //多选转发
        UIHelper.showDialog_public(this, getString(R.string.dialog_title_user),
                getString(R.string.long_more_forward_sure_to_send_chose_friend), 2, "", "", new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                ThreadPoolManager.setThreadToCachePool(new Runnable() {
                                    @Override
                                    public void run() {
                                        // All chosen chats are sent one after another on this
                                        // single pooled thread. finish runs once every bean has
                                        // been passed to its send task, not once the sends have
                                        // completed.
                                        chatCount = choseChats.size();
                                        for (int i = 0; i < chatCount; i++) {
                                            // valueAt walks the entries by index, whatever their
                                            // row positions are.
                                            final Chat chat = choseChats.valueAt(i);
                                            if (chat != null) {
                                                gotoSendCloudMessage(chat,info);
                                            }
                                        }
                                        finish();
                                    }
                                });
                                break;
                        }

                    }
                });
    }

    @SuppressLint("HandlerLeak")
    protected void showSendDialog(final Chat chat) {
        String nicheng = null;
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            nicheng = chat.getFriendMarkName();//发给朋友 用朋友的备注
            if (TextUtils.isEmpty(nicheng) || "null".equals(nicheng)) {
                nicheng = chat.getFriendNiCheng();//发给朋友 用朋友的昵称
            }
            if (ac.getLoginUserId() == chat.getFriendId()) {//发给自己 用自己的昵称
                nicheng = chat.getMarkName();
                if (TextUtils.isEmpty(nicheng) || "null".equals(nicheng)) {
                    nicheng = chat.getNiCheng();
                }
            }
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
            nicheng = chat.getMarkName();
        }
        //单个转发
        UIHelper.showDialog(mContext, getString(R.string.long_more_forward_sure_to_send)
                , nicheng, 2, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                ThreadPoolManager.setThreadToCachePool(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The send starts only when a file was received.
                                        if (info != null) {
                                            gotoSendCloudMessage(chat,info);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
    }

    /**
     * Builds a cloud-file message for one chat, starts the matching send task, then updates and
     * saves the chat row. Callers run it on a background thread.
     */
    protected void gotoSendCloudMessage(Chat chat,CloudBaseInfo baseInfo){
        long loginUserId = ac.getLoginUserId();
        MessageBean bean = new MessageBean();
        long friendId = chat.getFriendId();
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            // Person chats are laid out so that fromId is always the logged-in user. When the
            // stored chat has the other side as its sender, the two sides are swapped, and
            // friendId follows the other party so the key lookup below uses the correct person.
            if (loginUserId == chat.getFromId()) {
                bean.setFromId(chat.getFromId());
                bean.setNickName(chat.getNickName());
                bean.setAvatar(chat.getAvatar());
                bean.setFriendId(chat.getFriendId());
                bean.setFriendNickName(chat.getFriendNikeName());
                bean.setFriendMark(chat.getFriendMarkName());
                bean.setFriendAvatar(chat.getFriendAvatar());
            } else {
                bean.setFromId(chat.getFriendId());
                bean.setNickName(chat.getFriendNikeName());
                bean.setAvatar(chat.getFriendAvatar());
                bean.setFriendId(chat.getFromId());
                bean.setFriendNickName(chat.getNickName());
                bean.setFriendAvatar(chat.getAvatar());
                friendId = chat.getFromId();
            }
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value){
            // For groups, the sender's own profile fills the friend fields, and fromId is set to
            // the logged-in user.
            UserBean userBean = personalDb.getMyInfo(loginUserId);/**需要加上当前用户信息*/
            bean.setFriendNiCheng(userBean.getNiCheng());
            bean.setFriendNickName(userBean.getNiCheng());
            bean.setFriendAvatar(userBean.getHeadLocalPath());

            bean.setFromId(loginUserId);
            bean.setNickName(chat.getNickName());
            bean.setAvatar(chat.getAvatar());
        }
        // The same random id becomes both the client message id and the chat's last message id,
        // linking the chat row to this message.
        String messageId = UUID.randomUUID().toString();
        bean.setClientMsgId(messageId);
        chat.setLastMessageId(messageId);
        bean.setMessageType(EnumType.MessageType.CLOUD_FILE.value);
        bean.setTimeLength(baseInfo.getTime_length());
        // Adds ac.getServerTime() as seconds, converted to milliseconds, to the local clock; a
        // value of 3 adds 3000 ms.
        long message_time = System.currentTimeMillis() + ac.getServerTime() * 1000L;
        bean.setUpdateTime(message_time);
        bean.setImageWidth(baseInfo.getFile_width());
        bean.setImageHeight(baseInfo.getFile_height());
        bean.setChatId(chat.getChatId());
        bean.setUserId(loginUserId);
        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        // The message body carries only the cloud file id; the name, type and size travel as
        // separate fields.
        bean.setContent(baseInfo.getFileID() + "");
        bean.setFileName(baseInfo.getName());
        bean.setFileType(baseInfo.getFileType());
        bean.setFileSize((long) baseInfo.getSize());
        bean.setLiveTime(-1);
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            // The friend's public key is looked up for the other party's id chosen above.
            bean.setFriendPublicKey(MessageService.getMessageService(ac).getFriendLiveTimeAndPubKey(loginUserId, friendId).get("pubKey"));
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
            // The group is looked up by the chat's friend id. When it is found, its group id also
            // replaces friendId; when it is not found, the group fields stay unset.
            FriendCircleGroup group = fGroupDB.getFriendCircleGroup(loginUserId, chat.getFriendId());
            if (group != null) {
                bean.setGroupMark(group.getMark());
                bean.setGroupName(group.getGroupName());
                bean.setGroupAvatar(group.getGroupAvatar());
                bean.setGroupID(group.getGroupID());
                bean.setFriendId(group.getGroupID());
            }
        }
        // A chat whose flag is neither person nor group gets no send task, but its row is still
        // updated below.
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            SendMessageAsyncTask userTask = new SendMessageAsyncTask();
            // THREAD_POOL_EXECUTOR lets several forwards run in parallel instead of queuing on
            // AsyncTask's default serial executor.
            userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean);
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
            SendGroupMessageAsyncTask groupTast = new SendGroupMessageAsyncTask();
            groupTast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean);
        }
        // The chat row gets the same clock-plus-offset time as the message, and it is saved so the
        // recent-chat list shows this forward.
        chat.setUserId(loginUserId);
        chat.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);
        MessageService.getMessageService(ac).updateChartList(chat);
    }
}
