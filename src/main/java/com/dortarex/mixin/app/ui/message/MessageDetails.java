/*
 * Sets up the one-to-one chat on top of the shared chat screen. afterViews runs initDetails;
 * initChat reads the extras, loads the chat record, and wires a MessageAdapter with click,
 * long-click, resend and re-add-friend callbacks. It also points the shared SendMessageManager at
 * this screen. The overrides loadLocal, fillPeer, send and setNeed supply the one-to-one parts.
 * The burn time is stored per friend through MessageService and shown in tvLiveTime.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.MessageAdapter;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.SendMessageManager;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.friend.utils.DownLoadFileManager;
import com.dortarex.mixin.friend.utils.SafeForwardManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

import java.util.List;
import java.util.Map;

/**
 * The one-to-one chat. Extras: friendId (long), markName, chatId, entryType; callers also pass
 * updatetime and chatType, which it does not need. It adds the burn timer to the shared chat.
 */
@EActivity(R.layout.message_details)
public class MessageDetails extends BaseMessageDetails {

    /** MessageAdapter opens ContactDetails_ with this request code. */
    private final int UPDATE_MARK_NAME = 1008;

    /** Burn times offered, in seconds: -1 off, 0 burn on reading. */
    private static final long[] LIVE_TIMES = {-1, 0, 10, 30, 60, 300, 3600, 86400};

    private MessageAdapter adapter;

    @AfterViews
    void afterViews() {
        initDetails();
    }

    @Override
    protected void initChat() {
        Intent intent = getIntent();
        peerId = intent.getLongExtra("friendId", 0);
        titleName = intent.getStringExtra("markName");
        // Passing the current entryType as the default keeps it when the extra is absent; a
        // missing friendId gives 0.
        entryType = intent.getIntExtra("entryType", entryType);
        // Without a chatId extra, the id is built from the two user ids: user 5 chatting with
        // friend 9 gives "5_9".
        chatId = intent.hasExtra("chatId") ? intent.getStringExtra("chatId") : loginUserId + "_" + peerId;
        MessageService ms = MessageService.getMessageService(ac);
        chat = ms.getChatDetails(chatId, loginUserId, peerId, EnumType.CHATTYPE.PERSON.value);
        // A literal "null" string is treated like a missing name, and the name then comes from the
        // chat record.
        if (TextUtils.isEmpty(titleName) || "null".equals(titleName)) {
            titleName = friendName();
        }

        adapter = new MessageAdapter(this, messages, DecryptManager.getInstance(ac), SendMessageManager.getInstance(),
                SafeForwardManager.getInstance(), DownLoadFileManager.getInstance());
        adapter.setChatLv(chatLv);
        chatLv.setAdapter(adapter);
        // The base fields listAdapter and mHandler are set from this same adapter, so the shared
        // code works on this list.
        listAdapter = adapter;
        mHandler = adapter.getHandler();
        // The send manager is one shared instance, so its password and its callback target are set
        // again each time this chat opens.
        SendMessageManager.getInstance().setPassWd(password);
        SendMessageManager.getInstance().setSendMessageInterface(this);

        adapter.setContentClickListener(new MessageAdapter.onContentClickListener() {
            @Override
            public void onContentClick(View view, int position) {
                MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) view.getTag();
                // A row without a ViewHolder tag passes null for both views instead of failing on
                // the cast result.
                onMessageClick(position, holder == null ? null : holder.voiceIconIv, holder == null ? null : holder.decryptTv);
            }
        });
        adapter.setContentLongClickListener(new MessageAdapter.onContentLongClickListener() {
            @Override
            public boolean onContentLongClick(View view, int position) {
                onMessageLongClick(position);
                // Returning true consumes the long press.
                return true;
            }
        });
        adapter.setErrorIvClickListener(new MessageAdapter.onUploadErrorIvClickListener() {
            @Override
            public void onUploadErrorClick(View view, int position) {
                resend(position);
            }
        });
        // The "no longer friends" prompt offers to add the friend again.
        adapter.setFriendClickListener(new MessageAdapter.onFriendClickListener() {
            @Override
            public void onFriendClick(String nickName) {
                Bundle bundle = new Bundle();
                bundle.putString("accountName", nickName);
                startActivity(AnnotationUtil.get(AddFriend.class), bundle);
            }
        });

        tvDestory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLiveTime();
            }
        });
        // Shows the burn time already stored for this friend when the chat opens.
        showLiveTime(ms.getLiveTime(loginUserId, peerId));
    }

    /**
     * The friend's mark name, or nickname; the user's own when the chat's friend is the user.
     */
    private String friendName() {
        if (chat == null) {
            return "";
        }
        if (loginUserId == chat.getFriendId()) {
            return TextUtils.isEmpty(chat.getMarkName()) ? chat.getNiCheng() : chat.getMarkName();
        }
        return TextUtils.isEmpty(chat.getFriendMarkName()) ? chat.getFriendNiCheng() : chat.getFriendMarkName();
    }

    private void chooseLiveTime() {
        String[] items = new String[LIVE_TIMES.length];
        // Labels are built in the same order as LIVE_TIMES, so the dialog index picks the matching
        // value.
        for (int i = 0; i < LIVE_TIMES.length; i++) {
            items[i] = liveTimeText(LIVE_TIMES[i]);
        }
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, tapping index 3 stores 30 seconds and then shows its label.
                MessageService.getMessageService(ac).updateMessageLiveTime(loginUserId, peerId, LIVE_TIMES[which]);
                showLiveTime(LIVE_TIMES[which]);
            }
        }).show();
    }

    private void showLiveTime(long liveTime) {
        tvLiveTime.setText(liveTimeText(liveTime));
    }

    private String liveTimeText(long liveTime) {
        if (liveTime == -1) {
            return getString(R.string.message_live_time_off);
        } else if (liveTime == 0) {
            return getString(R.string.message_live_time_after_reading);
        }
        // Every other value, in seconds, is formatted by StringUtils.
        return StringUtils.getYearMonthDayHourMinuteSecond(this, liveTime);
    }

    @Override
    protected List<MessageBean> loadLocal(List<MessageBean> loaded, boolean newData) throws AppException {
        MessageService ms = MessageService.getMessageService(ac);
        // The unread count is looked up only when loading new data; loading older messages passes
        // 0.
        int newCount = newData ? ms.getMessageNotReadCountByChatId(loginUserId, chatId) : 0;
        return ms.getLocalMessagesByChatId(loaded, loginUserId, peerId, chatId, newData, newCount).getOtherBeans();
    }

    /**
     * The friend's public key and burn time go with each message.
     */
    @Override
    protected void fillPeer(MessageBean bean) {
        bean.setFriendId(peerId);
        Map<String, String> map = MessageService.getMessageService(ac).getFriendLiveTimeAndPubKey(loginUserId, peerId);
        bean.setFriendPublicKey(map.get("pubKey"));
        // liveTime is set only when the map holds one, and the stored string is parsed as a long;
        // otherwise the bean keeps its own value.
        if (map.get("liveTime") != null) {
            bean.setLiveTime(Long.valueOf(map.get("liveTime")));
        }
    }

    @Override
    protected void send(MessageBean bean, boolean upload) {
        // upload chooses startUpdatePictures; otherwise startUpdate is used.
        if (upload) {
            SendMessageManager.getInstance().startUpdatePictures(bean);
        } else {
            SendMessageManager.getInstance().startUpdate(bean);
        }
    }

    @Override
    protected void setNeed(boolean need) {
        adapter.setNeed(need);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ContactDetails_ returns the mark name only after an edit.
        if (requestCode == UPDATE_MARK_NAME && resultCode == RESULT_OK && data != null && data.hasExtra("markName")) {
            titleName = data.getStringExtra("markName");
            titleTv.setText(titleName);
        }
    }

}
