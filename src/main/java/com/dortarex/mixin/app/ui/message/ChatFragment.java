/*
 * Shows the chat list tab by merging one-to-one, group and notice chats from MessageService on a
 * background thread, sorting them, and publishing them to the adapter on the UI thread. The list
 * reloads on resume, on a pull-down header refresh, on a CHAT_LIST_REFRESH broadcast, and after a
 * row is deleted or marked read. A row click clears its unread state in the background, then opens
 * the detail screen for that chat type. The chats list is shared with ChatAdapter, so it is
 * changed in place and followed by notifyDataSetChanged. The receiver registered in init is
 * released in onMainDestroy.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ChatAdapter;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.EnumType.CHATTYPE;
import com.dortarex.mixin.app.config.EnumType.DeleteType;
import com.dortarex.mixin.app.config.EnumType.InputCirCleDetailType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.DMSteamChat;
import com.dortarex.mixin.app.ui.base.BaseFragment;
import com.dortarex.mixin.app.ui.inteface.MainActionInterface;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.widget.PullToRefreshView;
import com.dortarex.mixin.app.widget.SlideListView;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * ClassName: ChatFragment
 * Function: 聊天室主窗口
 */
@EFragment(R.layout.chat_list)
public class ChatFragment extends BaseFragment implements MainActionInterface {
    
    /**
     * Tag used only for the error logs in getChatList.
     */
    private final String TAG = "ChatFragment";
    
    /**
     * Set in init to the hosting activity, which is why handleDeleteMessage can cast it to
     * Activity for the slide transition.
     */
    private Context mContext = null;
    
    @ViewById(R.id.lv_chat)
    SlideListView chatLv;
    
    @ViewById(R.id.chat_pull_to_refresh_view)
    PullToRefreshView mPullToRefreshView;
    
    /**
     * Empty-state view, looked up in the activity's layout rather than the fragment's own view, so
     * it is only found if the hosting activity's layout contains it.
     */
    private LinearLayout NoneChat;
    
    /**
     * True only between a pull-down header refresh and the next handleChatList, which resets it
     * and completes the header animation.
     */
    private boolean isRefresh;
    
    private ChatRefreshReceiver chatRefreshReceiver;
    
    private AppContext ac = null;
    
    private ChatAdapter adapter;
    
    /**
     * The same list instance is handed to the adapter, so its contents are replaced in place and
     * never reassigned.
     */
    private List<Chat> chats = new ArrayList<Chat>();
    
    /**
     * Used only to load the group object when a group chat is opened.
     */
    private FriendGroupDB friendGroupDB;
    
    @AfterViews
    void init() {
        LogUtil.i("MService",
                "--------------@@@@@@@@@@@@@@@@@@@@@@----------ChatFragment - init");
        mContext = getActivity();
        // Application context cast to AppContext; the methods below use it for the login user id
        // and to get the service singletons.
        ac = (AppContext) mContext.getApplicationContext();
        
        if (mPullToRefreshView != null) {
            // Footer refresh is turned off, so only the header pull-down triggers a reload.
            mPullToRefreshView.setFootRefreshDisable();
        }
        initListView();
        initReceiver();
        initListener();
        
        friendGroupDB = new FriendGroupDB(ac);
    }
    
    @Override
    public void onResume() {
        LogUtil.i("MService",
                "--------------@@@@@@@@@@@@@@@@@@@@@@----------ChatFragment - onResume");
        // Resets the current chat id to the value "nothing" while the list is in front, then
        // starts polling and reloads the list on every resume.
        ac.setCurrentChatId("nothing");
        PollingUtils.startPollService(ac);
        getChatList();
        super.onResume();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        LogUtil.i("MService",
                "--------------@@@@@@@@@@@@@@@@@@@@@@----------ChatFragment - onStop");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtil.i("MService",
                "--------------@@@@@@@@@@@@@@@@@@@@@@----------ChatFragment - onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    private void initListView() {
        // Looked up through getActivity(), not the fragment view.
        NoneChat = (LinearLayout) getActivity().findViewById(
                R.id.fl_friend_circle_hasno_chat);
        chatLv.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去除listviewitem
        // 点击后的背景色
        adapter = new ChatAdapter(mContext, chats);
        // The adapter reports delete and read actions with row positions that index into chats.
        adapter.setOptionListener(optionListener);
        chatLv.setAdapter(adapter);
        // 设置拖动效果
        chatLv.setPercentScale(4.15);
        if (mPullToRefreshView != null) {
            mPullToRefreshView
                    .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                        
                        @Override
                        public void onHeaderRefresh(PullToRefreshView view) {
                            // Marks this load as a pull refresh so handleChatList finishes the
                            // header.
                            isRefresh = true;
                            getChatList();
                        }
                    });
        }
    }
    
    private void initListener() {
        chatLv.setOnItemClickListener(onItemClickListener);
    }
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Takes the row from the parent's adapter; a null item is ignored.
            Chat chat = (Chat) parent.getAdapter().getItem(position);
            if (chat != null) {
                // Runs in the background: clears unread state, then opens the chat's detail screen
                // on the UI thread.
                gotoDeleteMessage(chat);
            }
        }
    };
    
    private ChatAdapter.OptionListener optionListener = new ChatAdapter.OptionListener() {
        
        @Override
        public void deleteOption(View v, final int position) {
            
            // The position indexes the shared chats list that the adapter displays.
            final Chat chat = chats.get(position);
            if (chat != null) {
                
                String message = "";
                // The dialog text depends on chat type: person chats show a name, group chats show
                // the group name, notices show a fixed text, and any other type leaves the message
                // empty.
                if (chat.getGroupFlag() == CHATTYPE.PERSON.value) {
                    String niCheng;
                    // If the logged-in user sent the chat, the other party's name is in the friend
                    // fields; otherwise it is in the sender fields. Example: with login id 5 and
                    // fromId 5, the friend mark name is used, falling back to the friend nickname
                    // if it is empty.
                    if (ac.getLoginUserId() == chat.getFromId()) {
                        niCheng = chat.getFriendMarkName();
                        if (TextUtils.isEmpty(niCheng))
                            niCheng = chat.getFriendNiCheng();
                    }
                    else {
                        niCheng = chat.getMarkName();
                        if (TextUtils.isEmpty(niCheng))
                            niCheng = chat.getNiCheng();
                    }
                    
                    message = getString(R.string.chat_delete_dialog_message,
                            niCheng);
                }
                else if (chat.getGroupFlag() == CHATTYPE.GROUP.value) {
                    String niCheng = MessageService.getMessageService(ac)
                            .getGroupName(ac.getLoginUserId(), chat);
                    message = getString(
                            R.string.chat_delete_dialog_groupmessage, niCheng);
                    
                }
                else if (chat.getGroupFlag() == CHATTYPE.NOTICE.value) {
                    message = getString(R.string.delete_mixin_team_notify);
                }
                
                // Only a handler message with what == 1 leads to deletion; any other value does
                // nothing.
                UIHelper.showDialog(mContext, getString(R.string.dialog_title),
                        message, 2, new Handler() {
                            @Override
                            public void dispatchMessage(Message msg) {
                                if (msg.what == 1) {
                                    if (chat.getGroupFlag() == CHATTYPE.PERSON.value) {
                                        // Person chats go through delete(), which removes the row
                                        // locally before asking UIHelper to delete on both sides.
                                        delete(chat);
                                    }
                                    else if (chat.getGroupFlag() == CHATTYPE.GROUP.value) {
                                        // The group chat entry is removed first, then its
                                        // messages, and the list is reloaded from storage.
                                        MessageService.getMessageService(ac)
                                                .deleteGroupChat(
                                                        chat.getChatId());
                                        MessageService
                                                .getMessageService(ac)
                                                .deleteGroupMessageByChatId(
                                                        chat.getChatId());
                                        getChatList();
                                    }
                                    else if (chat.getGroupFlag() == CHATTYPE.NOTICE.value) {
                                        // Notices are deleted by user id and chat id, then the
                                        // list is reloaded.
                                        MessageService
                                                .getMessageService(ac)
                                                .deleteNotify(
                                                        chat.getUserId(),
                                                        chat.getChatId());
                                        getChatList();
                                    }
                                }
                            }
                        });
            }
        }
        
        @Override
        public void readOption(View v, int position) {
            final Chat chat = chats.get(position);
            // The in-memory count is zeroed first, so the chat passed to updateChartList carries
            // zero unread.
            chat.setNotReadCount(0);
            
            // Person and group messages are stored with the HAS_READ_FAILED status value; notice
            // chats only have their list entry updated.
            if (chat.getGroupFlag() == CHATTYPE.PERSON.value) {
                MessageService.getMessageService(ac)
                        .updateMessageReadStatusByChatId(chat.getChatId(),
                                EnumType.ReadStatus.HAS_READ_FAILED.value,
                                ac.getLoginUserId());
            }
            else if (chat.getGroupFlag() == CHATTYPE.GROUP.value) {
                MessageService.getMessageService(ac)
                        .updateGroupMessageReadStatusByChatId(chat.getChatId(),
                                EnumType.ReadStatus.HAS_READ_FAILED.value,
                                ac.getLoginUserId());
            }
            MessageService.getMessageService(ac).updateChartList(chat);
            // Reloads so the row's badge reflects the stored state.
            getChatList();
        }
    };
    
    private void delete(Chat chat) {
        // friendId is the other party. Example: with login id 5, a chat with fromId 5 and friendId
        // 9 gives 9, while fromId 9 gives 9 through the else branch.
        Map<String, String> map = new HashMap<String, String>();
        if (ac.getLoginUserId() == chat.getFromId()) {
            map.put("friendId", String.valueOf(chat.getFriendId()));
        }
        else {
            map.put("friendId", String.valueOf(chat.getFromId()));
        }
        
        // The row is removed from the shared list and the adapter is notified at once, without
        // waiting for a reload.
        chats.remove(chat);
        chatLv.setDefault();
        adapter.notifyDataSetChanged();
        // EACH_OTHER is the delete type passed for this request.
        UIHelper.gotoDeleteMessage(ac, map, DeleteType.EACH_OTHER.value);
    }
    
    @Background
    protected void gotoDeleteMessage(Chat chat) {
        Message msg = Message.obtain();
        MessageService.getMessageService(ac).updateMessageActive(
                EnumType.IsActive.NOT_ACTIVE.value);
        MessageService.getMessageService(ac).clearNotReadCount(chat.getUserId(),
                chat.getChatId());
        msg.what = 99;
        msg.obj = chat;
        handleDeleteMessage(msg);
    }
    
    @UiThread
    protected void handleDeleteMessage(Message msg) {
        // Only code 99 is handled; it opens the detail screen for the chat.
        switch (msg.what) {
        case 99:
            String markName = null;
            Chat chat = (Chat) msg.obj;
            Intent bundle = null;
            // The target screen follows the chat type; group and person intents get NEW_TASK and
            // CLEAR_TOP, while the notice intent gets no flags or extras.
            if (chat.getGroupFlag() == CHATTYPE.GROUP.value) {
                bundle = new Intent(mContext, GroupMessageDetails.class);
                bundle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bundle.putExtra("FromTab", InputCirCleDetailType.CHAT_TAB.value);
                markName = chat.getMarkName();
            }
            else if (chat.getGroupFlag() == CHATTYPE.PERSON.value) {
                bundle = new Intent(mContext,
                        AnnotationUtil.get(MessageDetails.class));
                bundle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Display name fallback, skipping empty values and the literal string "null".
                // Incoming chats use friend mark name, then friend niCheng, then friend nike name;
                // others use mark name, then niCheng, then nick name. Example: a mark name of
                // "null" with a non-empty niCheng yields the niCheng.
                if (chat.isComing()) {
                    markName = chat.getFriendMarkName();
                    if (TextUtils.isEmpty(markName)
                            || "null".equals(markName)) {
                        markName = chat.getFriendNiCheng();
                        if (TextUtils.isEmpty(markName)
                                || "null".equals(markName)) {
                            markName = chat.getFriendNikeName();
                        }
                    }
                }
                else {
                    markName = chat.getMarkName();
                    if (TextUtils.isEmpty(markName)
                            || "null".equals(markName)) {
                        markName = chat.getNiCheng();
                        if (TextUtils.isEmpty(markName)
                                || "null".equals(markName)) {
                            markName = chat.getNickName();
                        }
                    }
                }
            }
            else if (chat.getGroupFlag() == CHATTYPE.NOTICE.value) {
                bundle = new Intent(mContext, DMSteamChat.class);
            }
            
            // friendId is switched to fromId when the chat's friendId is this user. An assistant
            // compares against ASSISTANT_USER_ID, anyone else against their login id. Example:
            // login 7, friendId 7, fromId 12 gives 12.
            long friendId = chat.getFriendId();
            boolean isMeAssistant = PersonalService.getPersonalService(ac)
                    .isAssistant(ac.getLoginUserId());
            if (isMeAssistant) {
                if (AppConfig.ASSISTANT_USER_ID == chat.getFriendId()) {
                    friendId = chat.getFromId();
                }
            }
            else {
                if (ac.getLoginUserId() == chat.getFriendId()) {
                    friendId = chat.getFromId();
                }
            }
            // An unrecognised group flag leaves the intent null, so nothing is started.
            if (bundle != null) {
                // 跳转到群消息
                if (chat.getGroupFlag() == CHATTYPE.GROUP.value) {
                    // For groups, the chat's friendId is the group id, used both for the database
                    // lookup and the groupId extra.
                    FriendCircleGroup group = friendGroupDB
                            .getFriendCircleGroup(ac.getLoginUserId(),
                                    chat.getFriendId());
                    Bundle data = new Bundle();
                    data.putSerializable("group", group);
                    data.putLong("groupId", chat.getFriendId());
                    data.putString("groupName", markName);
                    bundle.putExtra("updatetime", chat.getUpdateTime());
                    bundle.putExtras(data);
                }
                else if (chat.getGroupFlag() == CHATTYPE.PERSON.value) {// 跳转到个人消息
                    bundle.putExtra("friendId", friendId);
                    bundle.putExtra("markName", markName);
                    bundle.putExtra("chatId", chat.getChatId());
                    
                    bundle.putExtra("updatetime", chat.getUpdateTime());
                }
                // mContext is the hosting activity, so the cast for the slide-in transition holds.
                mContext.startActivity(bundle);
                ((Activity) mContext).overridePendingTransition(
                        R.anim.push_left_in, R.anim.push_left_out);
            }
            break;
        }
    }
    
    @Background
    protected void getChatList() {
        chatLv.setDefault();
        Message msg = Message.obtain();
        List<Chat> chatList = new ArrayList<Chat>();
        
        // 增加一对一Chat列表
        try {
            List<Chat> list = MessageService.getMessageService(ac)
                    .getChatListByIdentity(ac.getLoginUserId(),
                            ac.getLoginPasswordType());
            chatList.addAll(list);
        } catch (Exception e1) {
            try {
            
            // A failure of the one-to-one query is only printed, and loading continues with the
            // other sources.
            e1.printStackTrace();
            } catch (Exception e) {
                msg.what = -1;
                msg.obj = e;
                LogUtil.e(TAG, e.toString());
                return ;
            }
        }
        try {
            // 增加群消息Chat列表
            try {
                List<Chat> list_Group = MessageService.getMessageService(ac)
                        .getGroupChatListByIdentity(ac.getLoginUserId(),
                                ac.getLoginPasswordType());
                chatList.addAll(list_Group);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 增加秘书提醒中提醒通知Chat列表
            try {
                List<Chat> list_Notice = MessageService.getMessageService(ac)
                        .getAssitListByIdentity(ac.getLoginUserId(),
                                ac.getLoginPasswordType());
                chatList.addAll(list_Notice);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Sorts the merged entries from all three sources together.
            Collections.sort(chatList);
            msg.what = 99;
            msg.obj = chatList;
            // Hands the sorted list to the UI thread with code 99.
            handleChatList(msg);
        } catch (Exception e) {
            msg.what = -1;
            msg.obj = e;
            LogUtil.e(TAG, e.toString());
        }
    }
    
    @UiThread
    protected void handleChatList(Message msg) {
        // Only code 99 is acted on; error messages built in getChatList never reach this method.
        switch (msg.what) {
        case 99:
            List<Chat> newChats = (List<Chat>) msg.obj;
            // An empty result swaps the list for the empty-state view; otherwise the shared list's
            // contents are replaced before the adapter is notified.
            if (newChats != null && newChats.size() <= 0) {
                mPullToRefreshView.setVisibility(View.GONE);
                NoneChat.setVisibility(View.VISIBLE);
            }
            else {
                NoneChat.setVisibility(View.GONE);
                mPullToRefreshView.setVisibility(View.VISIBLE);
                chats.clear();
                chats.addAll(newChats);
            }
            adapter.notifyDataSetChanged();
            
            // The header is completed only for a pull refresh while still attached. The label is
            // the message_getting string plus the current time formatted as month, day, hour and
            // minute.
            if ((mPullToRefreshView != null) && (getActivity() != null)
                    && isRefresh) {
                isRefresh = false;
                mPullToRefreshView.onHeaderRefreshComplete(getActivity()
                        .getResources().getString(R.string.message_getting)
                        + StringUtils.formatMonthDayHourMinute(new Date()));
            }
            break;
        }
    }
    
    private void initReceiver() {
        // Registered on the activity context in init; onMainDestroy unregisters the same instance.
        chatRefreshReceiver = new ChatRefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortarex.mixin.app.action.CHAT_LIST_REFRESH");
        mContext.registerReceiver(chatRefreshReceiver, filter);
    }
    
    @Override
    public void onMainDestroy() {
        // Pairs with the registration in initReceiver.
        mContext.unregisterReceiver(chatRefreshReceiver);
    }
    
    private class ChatRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Reloads only for the chat list refresh action; getChatList runs in the background.
            if ("com.dortarex.mixin.app.action.CHAT_LIST_REFRESH".equals(action)) {
                getChatList();
            }
            
        }
    }
    
}
