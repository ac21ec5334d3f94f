/*
 * Group chat screen built on BaseMessageDetails. initChat works out the group from intent extras
 * or the local group database, derives peerId and chatId, and wires a GroupMessageAdapter whose
 * handler and list the base class then uses. Sending goes through the SendGroupMessageManager
 * singleton, which initChat gives the password and this screen as callback. The title button and
 * typing "@" start other activities by request code, and onActivityResult applies the group name
 * or member name they return. loadLocal pages stored messages, and fillPeer stamps group fields
 * onto each message.
 */
package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.GroupMessageAdapter;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.SendGroupMessageManager;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.ui.FriendCircleDetail;
import com.dortarex.mixin.friend.ui.FriendCircleMember;
import com.dortarex.mixin.friend.utils.DownLoadFileManager;
import com.dortarex.mixin.friend.utils.SafeForwardGroupManager;

import java.util.List;

/**
 * The group chat. Extras: groupId (long), groupName, group (FriendCircleGroup), FromTab,
 * msgComimg (set when FriendCircleDetail opened it), entryType; callers also pass updatetime. The
 * title button opens the group's details, and typing "@" picks a member to mention.
 */
public class GroupMessageDetails extends BaseMessageDetails {

    /**
     * Request codes tell the two activities started for a result apart; onActivityResult compares
     * them with the incoming requestCode.
     */
    private final int GROUP_DETAIL = 1013;
    private final int AT_MEMBER = 1014;

    private GroupMessageAdapter adapter;
    private FriendCircleGroup group;
    /**
     * Tab index handed on to FriendCircleDetail; it stays 0 when the intent has no FromTab extra.
     */
    private int fromTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_details);
        initDetails();
    }

    @Override
    protected void initChat() {
        isGroup = true;
        Intent intent = getIntent();
        group = (FriendCircleGroup) intent.getSerializableExtra("group");
        // The groupId extra wins; without it the serialized group's id is used, or 0 when neither
        // is given.
        peerId = intent.getLongExtra("groupId", group != null ? group.getGroupID() : 0);
        // When no group was passed it is loaded by user and group id, and it may still be null, so
        // later code checks group before using it.
        if (group == null) {
            group = new FriendGroupDB(ac).getFriendCircleGroup(loginUserId, peerId);
        }
        titleName = intent.getStringExtra("groupName");
        // The groupName extra takes precedence; the group's own name is used only when the extra
        // is empty or missing.
        if (TextUtils.isEmpty(titleName) && group != null) {
            titleName = group.getGroupName();
        }
        fromTab = intent.getIntExtra("FromTab", fromTab);
        entryType = intent.getIntExtra("entryType", entryType);
        // Joins login user and group id, e.g. user 7 and group 42 give "7_42"; loadLocal pages
        // messages by this id.
        chatId = loginUserId + "_" + peerId;
        chat = MessageService.getMessageService(ac).getGroupChatDetails(loginUserId, peerId, EnumType.CHATTYPE.GROUP.value);

        adapter = new GroupMessageAdapter(this, messages, DecryptManager.getInstance(ac), SendGroupMessageManager.getInstance(),
                SafeForwardGroupManager.getInstance(), DownLoadFileManager.getInstance());
        adapter.setChatLv(chatLv);
        chatLv.setAdapter(adapter);
        // listAdapter and mHandler are base-class fields, pointed at the group adapter so shared
        // code drives this list and its handler.
        listAdapter = adapter;
        mHandler = adapter.getmHandler();
        // The singleton holds one password and one callback, so the group chat that ran initChat
        // last receives send callbacks.
        SendGroupMessageManager.getInstance().setPassWd(password);
        SendGroupMessageManager.getInstance().setSendMessageInterface(this);

        adapter.setContentClickListener(new GroupMessageAdapter.onContentClickListener() {
            @Override
            public void onContentClick(View v, int position) {
                GroupMessageAdapter.GroupViewHolder holder = (GroupMessageAdapter.GroupViewHolder) v.getTag();
                // A view without a holder tag passes null for both the voice icon and the decrypt
                // text view.
                onMessageClick(position, holder == null ? null : holder.voiceIconIv, holder == null ? null : holder.descryptTv);
            }
        });
        adapter.setContentLongClickListener(new GroupMessageAdapter.onContentLongClickListener() {
            @Override
            public boolean onContentLongClick(View v, int position) {
                onMessageLongClick(position);
                // Returning true consumes the long press so no plain click follows.
                return true;
            }
        });
        adapter.setErrorIvClickListener(new GroupMessageAdapter.onUploadErrorIvClickListener() {
            @Override
            public void onUploadErrorClick(View v, int position) {
                resend(position);
            }
        });

        // No burn time in groups.
        tvDestory.setVisibility(View.GONE);
        tvLiveTime.setVisibility(View.GONE);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupDetail();
            }
        });
        etSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count == 1 means exactly one character was inserted at start, so deleting text
                // or pasting "@" together with other characters does not open the picker.
                if (count == 1 && s.charAt(start) == '@') {
                    Intent at = new Intent(GroupMessageDetails.this, FriendCircleMember.class);
                    at.putExtra("at", true);
                    at.putExtra("groupId", peerId);
                    at.putExtra("groupName", titleName);
                    // isDepart is true only when a group is known and its flag equals 1.
                    at.putExtra("isDepart", group != null && group.getIsDepart() == 1);
                    startActivityForResult(at, AT_MEMBER);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Opened from FriendCircleDetail, the chat goes back to it rather than opening another.
     */
    private void showGroupDetail() {
        // Only the key's presence is checked, not its value; with no extra and no known group the
        // button does nothing.
        if (getIntent().hasExtra("msgComimg")) {
            goToBack();
        } else if (group != null) {
            Intent intent = new Intent(this, FriendCircleDetail.class);
            intent.putExtra("group", group);
            intent.putExtra("msgComimg", EnumType.ForwardMsgType.CHAT.value);
            intent.putExtra("FromTab", fromTab);
            startActivityForResult(intent, GROUP_DETAIL);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    protected List<MessageBean> loadLocal(List<MessageBean> loaded, boolean newData) throws AppException {
        // Hands through the messages already loaded and the newData flag, with UIConfig.PAGE_SIZE
        // as the page size, and returns only the group beans of the result.
        return MessageService.getMessageService(ac).getLocalGroupMessagesByChatId(loaded, loginUserId, peerId, chatId,
                newData, UIConfig.PAGE_SIZE).getGroupBeans();
    }

    @Override
    protected void fillPeer(MessageBean bean) {
        // In a group the friend id of a message is the group id.
        bean.setFriendId(peerId);
        bean.setGroupID(peerId);
        // Without a known group, mark, name and avatar stay unset while both ids are still filled.
        if (group != null) {
            bean.setGroupMark(group.getMark());
            bean.setGroupName(group.getGroupName());
            bean.setGroupAvatar(group.getGroupAvatar());
        }
    }

    @Override
    protected void send(MessageBean bean, boolean upload) {
        // upload selects the picture upload path; every other message takes the plain send path.
        if (upload) {
            SendGroupMessageManager.getInstance().startUpdatePictures(bean);
        } else {
            SendGroupMessageManager.getInstance().startUpdate(bean);
        }
    }

    @Override
    protected void setNeed(boolean need) {
        // Forwards the base class's flag to the adapter, which keeps its own copy.
        adapter.setNeed(need);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == GROUP_DETAIL && data.hasExtra("groupName")) {
            titleName = data.getStringExtra("groupName");
            // Sets the title at once, so a rename made on the detail screen shows without
            // reloading the chat.
            titleTv.setText(titleName);
        } else if (requestCode == AT_MEMBER && data.hasExtra("friendName")) {
            // getSelectionStart gives -1 when there is no cursor, so max clamps it to 0; e.g.
            // member "Ann" with the cursor at 5 inserts "Ann " at 5, right after the typed "@".
            etSend.getText().insert(Math.max(etSend.getSelectionStart(), 0), data.getStringExtra("friendName") + " ");
        }
    }
}
