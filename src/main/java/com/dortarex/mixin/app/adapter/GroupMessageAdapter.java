/*
 * Renders a group chat's messages in a ListView, drawing each one as either a plain notice row or
 * a left or right bubble whose child views depend on message type, send status, decrypt status and
 * a self-destruct countdown. The message list sits in a static field that the constructor points
 * at the caller's list, so the handlers, timers and row binding all read and change that one list.
 * Four Handlers are registered with the decrypt, send, forward and download managers. Each copies
 * progress and status from an incoming MessageBean onto the list entry with the same client
 * message id, then repaints only that row through updateView, which needs setChatLv to have run
 * first. Bubble state is applied by updateMessageViewState: hideAllView clears every optional
 * child, then the type, status, background and decrypt steps turn on what the current message
 * needs.
 */
package com.dortarex.mixin.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.DataSaver;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.SendGroupMessageManager;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.app.util.aes.Base64;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.app.widget.SpanTextView;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.friend.db.FriendMemberDB;
import com.dortarex.mixin.friend.ui.FriendCircleMemeberInfo;
import com.dortarex.mixin.friend.utils.DownLoadFileManager;
import com.dortarex.mixin.friend.utils.SafeForwardGroupManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群聊的适配器
 */
@SuppressLint("HandlerLeak")
public class GroupMessageAdapter extends BaseAdapter {
    /**
     * 保存所有的聊天消息
     */
    public static List<MessageBean> messages = new ArrayList<>();
    /**
     * 全局的Activity
     */
    private Activity mContext = null;
    /**
     * Created once from mContext in the constructor; every row layout in getView is inflated
     * through it with a null parent.
     */
    private LayoutInflater mInflater;
    /**
     * ListView supplied through setChatLv; updateView reads its first visible position and
     * children without a null check, so it has to be set before any handler delivers a message.
     */
    private ListView chatLv = null;
    /**
     * Application context cast to AppContext; it supplies the login user id and account number,
     * and serves as the Glide and MessageService context.
     */
    private AppContext ac = null;
    /**
     * When true, updateView scrolls the list toward its end after each single-row repaint; setNeed
     * changes it.
     */
    private boolean need = true;
    private int pos = 0;
    /**
     * Byte length of the content of the message most recently bound by getView or updateView,
     * shared by all rows, so the state and mask methods read the value for the message being bound
     * right now. NOTIFY content of up to 1024 bytes is shown as text; longer NOTIFY content goes
     * to facesBigState.
     */
    int NotifyMaxStringSum = 0;
    /**
     * Read by updateAvatar and getMemeberAvatar to load the sender's UserBean by from id.
     */
    private PersonalDb personalDb;

    private FriendMemberDB friendMemberDB;

    /**
     * 上传出错图标被点击后触发的接口回调
     */
    private onUploadErrorIvClickListener errorIvClickListener = null;

    //头像被点击
    private onFriendClickListener friendClickListener = null;

    /**
     * Receives taps on both the bubble frame and the picture frame, together with the row position
     * captured at bind time.
     */
    private onContentClickListener contentClickListener = null;

    /**
     * Long-press counterpart; its boolean result is passed back as the long-click return value,
     * and false is returned when no listener is set.
     */
    private onContentLongClickListener contentLongClickListener = null;

    /**
     * The listener can be set or replaced at any time, because the row click handlers read this
     * field when a tap happens, not when the row is bound.
     */
    public void setContentClickListener(onContentClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    /**
     * Handed to the group send manager in the constructor. Each message's obj is a MessageBean
     * whose client message id selects the list entry to update. As a plain Handler it runs
     * handleMessage on the looper of the thread that built the adapter.
     */
    private Handler sendMessageHandler = new Handler() {

        public void handleMessage(Message msg) {

            // msg.obj must be a MessageBean; any other payload fails this cast with a
            // ClassCastException.
            MessageBean message = (MessageBean) msg.obj;

            int pos = -1;

            // Linear search by client message id; the loop breaks on the first match, so if two
            // entries share an id, only the earlier one is updated.
            for (int i = 0; i < messages.size(); i++) {

                if (messages.get(i).getClientMsgId().equals(message.getClientMsgId())) {

                    pos = i;

                    // Only progress and status are copied; the entry's content, type and other
                    // fields stay as they were.
                    messages.get(i).setSendProgress(message.getSendProgress());

                    messages.get(i).setSendStatus(message.getSendStatus());

                    break;
                }
            }
            // An id that is not in the list is ignored, with no full refresh, unlike the decrypt
            // handler below.
            if (pos != -1) {

                updateView(pos);
            }
        }
    };

    /**
     * Same match-by-id-and-repaint logic as the send handler, wired to the forward manager in the
     * constructor.
     */
    private Handler forwardMessageHandler = new Handler() {

        public void handleMessage(Message msg) {

            MessageBean message = (MessageBean) msg.obj;

            int pos = -1;

            for (int i = 0; i < messages.size(); i++) {

                if (messages.get(i).getClientMsgId().equals(message.getClientMsgId())) {

                    pos = i;

                    messages.get(i).setSendProgress(message.getSendProgress());

                    messages.get(i).setSendStatus(message.getSendStatus());

                    break;
                }
            }
            if (pos != -1) {

                updateView(pos);
            }
        }
    };

    /**
     * Same logic again for the download manager; for example an entry at progress 0 becomes
     * whatever progress and status the download manager reports, and then its row alone is
     * redrawn.
     */
    private Handler downloadMessageHandler = new Handler() {

        public void handleMessage(Message msg) {

            MessageBean message = (MessageBean) msg.obj;

            int pos = -1;

            for (int i = 0; i < messages.size(); i++) {

                if (messages.get(i).getClientMsgId().equals(message.getClientMsgId())) {

                    pos = i;

                    messages.get(i).setSendProgress(message.getSendProgress());

                    messages.get(i).setSendStatus(message.getSendStatus());

                    break;
                }
            }
            if (pos != -1) {
                updateView(pos);
            }
        }
    };

    /**
     * Receives messages from the decrypt manager. Unlike the other three handlers, it also saves a
     * read status and falls back to a full refresh when no entry matches.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            MessageBean decryptMessage = (MessageBean) msg.obj;

            int position = -1;

            // Every message except a LOCAL_FILE one is marked HAS_READ_SUCCESS in storage before
            // the view changes, so finishing decryption of a text message records it as read.
            if (!decryptMessage.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
                //更新消息的阅读状态
                MessageService.getMessageService(ac).updateGroupMessageReadStatus(decryptMessage.getClientMsgId(),
                        EnumType.ReadStatus.HAS_READ_SUCCESS.value);
            }

            for (int i = 0; i < messages.size(); i++) {

                if (messages.get(i).getClientMsgId().equals(decryptMessage.getClientMsgId())) {
                    position = i;
                    messages.get(i).setSendProgress(decryptMessage.getSendProgress());
                    messages.get(i).setSendStatus(decryptMessage.getSendStatus());
                    // A destroy time of 0 on the incoming copy clears the entry's timer deadline;
                    // a nonzero destroy time is not copied, so an existing deadline on the entry
                    // stays as it was.
                    if (decryptMessage.getDestroyTime() == 0L) {
                        messages.get(i).setDestroyTime(0L);
                    }
                    break;
                }
            }
            // When no entry matches, every visible row is rebound instead of one.
            if (position < 0) {
                notifyDataSetChanged();
            } else {

                updateView(position);
            }
        }
    };

    /**
     * Points the static list at the caller's list (the same reference, so later additions by the
     * caller appear after notifyDataSetChanged) and hooks one handler into each of the four
     * managers; a null manager throws here.
     */
    public GroupMessageAdapter(Activity context, List<MessageBean> messages, DecryptManager dm, SendGroupMessageManager gmm, SafeForwardGroupManager sfgm, DownLoadFileManager dlfm) {
        mContext = context;
        ac = (AppContext) context.getApplicationContext();
        // The field is static, so building a second adapter also switches the first one onto the
        // second adapter's list.
        GroupMessageAdapter.messages = messages;
        mInflater = LayoutInflater.from(mContext);
        gmm.setHandler(sendMessageHandler);
        sfgm.setHandler(forwardMessageHandler);
        dlfm.setHandler(downloadMessageHandler);
        dm.setHandler(mHandler);
        personalDb = new PersonalDb(ac);
        friendMemberDB = new FriendMemberDB(ac);
    }

    /**
     * 设置聊天ListView
     *
     * @param listView
     */
    public void setChatLv(ListView listView) {

        this.chatLv = listView;
    }

    /**
     * 获取解密消息的Handler
     *
     * @return
     */
    public Handler getmHandler() {

        // Exposes the decrypt handler so other code can post decrypted MessageBeans to it
        // directly.
        return mHandler;
    }

    /**
     * 获取发送消息的Handler
     *
     * @return
     */
    public Handler getmSendHandler() {

        // Exposes the send handler for code outside the send manager that reports send progress.
        return sendMessageHandler;
    }

    @Override
    public int getCount() {
        // Row count is the size of the shared static list.
        return messages.size();
    }

    @Override
    public MessageBean getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever messages are inserted above a row.
        return position;
    }

    /**
     * Classifies rows by direction: incoming messages return IMVT_COM_MSG (0) and outgoing ones
     * return IMVT_TO_MSG (1).
     */
    @Override
    public int getItemViewType(int position) {
        MessageBean entity = messages.get(position);
        if (entity.isComing()) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

    /**
     * Builds one row. Short NOTIFY messages get a notice row; all others get a bubble, reused from
     * the convert view when its holder fits the message's direction. Click handlers are then
     * attached that capture this row's position p.
     */
    @Override
    public View getView(final int p, View view, final ViewGroup parent) {

        final MessageBean message = messages.get(p);

        //判断是否是动图，如果是则设置为图片类型，作相应的处理
        if (!TextUtils.isEmpty(message.getFileName())) {

            // A file name ending in .gif, in any case (for example "Photo.GIF"), sets the file
            // type to PICTURE on the shared bean itself, so the change stays for later binds and
            // other readers of the list.
            if (message.getFileName().toLowerCase().endsWith(".gif")) {

                message.setFileType(EnumType.SafeFileType.PICTURE.value);
            }
        }
        //判断一些提示信息的长度
        NotifyMaxStringSum = StringUtils.byteLength(message.getContent());

        // The byte length is computed first because both this choice and later state methods read
        // it. A NOTIFY type, compared after trimming, with content of at most 1024 bytes gets a
        // newly inflated notice layout; the convert view is ignored and no holder is stored.
        if (EnumType.MessageType.NOTIFY.value.equals(message.getMessageType().trim()) && NotifyMaxStringSum <= 1024) {

            view = mInflater.inflate(R.layout.chatting_item_msg_group_notify, null);

            TextView tv_group_notify = (TextView) view.findViewById(R.id.tv_group_notigy);

            TextView tv_sendtime = (TextView) view.findViewById(R.id.tv_sendtime);

            tv_group_notify.setText(message.getContent());

            tv_sendtime.setText(StringUtils.formatYearMonthDayHourMinute(new Date(message.getUpdateTime())));

        } else {
            GroupViewHolder viewHolder = null;
            // The holder is stored under a tag key that depends on direction: the blue link
            // drawable id for incoming rows and the white one for outgoing rows. A recycled view
            // from the other direction, or a notice row, has nothing under that key, which forces
            // a new inflate of the correct left or right layout.
            int pic = R.drawable.iv_chat_link_image_blue;
            boolean isRes = true;
            if (!message.isComing()) {
                pic = R.drawable.iv_chat_link_image_white;
            }

            if (view != null) {

                viewHolder = (GroupViewHolder) view.getTag(pic);

                if (viewHolder != null) {

                    isRes = false;
                }
            }

            if (isRes) {
                if (message.isComing()) {

                    view = mInflater.inflate(R.layout.group_chatting_item_msg_text_left, null);

                } else {

                    view = mInflater.inflate(R.layout.group_chatting_item_msg_text_right, null);
                }
                viewHolder = new GroupViewHolder(view);
            }


            // The tag is set again even on reuse, so a holder is always present under this
            // direction's key after binding.
            view.setTag(pic, viewHolder);

            // Bubble limits come from three fifths of the screen width. On a 1080 px screen that
            // is 648, so text may be up to 598 px wide, link content and title up to 548 px, and
            // text at least 50 px.
            int width = (WindowUtils.getScreenWidth(mContext) * 3) / 5;

            viewHolder.tvContent.setMaxWidth(width - 50);

            viewHolder.linkContentTv.setMaxWidth(width - 100);

            viewHolder.linkTitleTv.setMaxWidth(width - 100);

            viewHolder.tvContent.setMinWidth(50);

            // The first row always shows a timestamp. Later rows show one only when more than 60
            // 000 ms passed since the previous message; for example 12:00:00 then 12:00:45 hides
            // it, and 12:01:30 shows it. An earlier time than the previous row gives a negative
            // gap and hides it.
            if (p == 0) {
                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                String time = StringUtils.formatYearMonthDayHourMinute(new Date(message.getUpdateTime()));
                viewHolder.tvSendTime.setText(time);
            } else {
                long currentTime = message.getUpdateTime();
                long beforeTime = messages.get(p - 1).getUpdateTime();
                if ((currentTime - beforeTime) > 60 * 1000) {
                    viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                    viewHolder.tvSendTime.setText(StringUtils.formatYearMonthDayHourMinute(new Date(message.getUpdateTime())));
                } else {
                    viewHolder.tvSendTime.setVisibility(View.GONE);
                }
            }

            // Short NOTIFY content in a bubble row is shown as the prompt text and skips the full
            // state update; every other message goes through updateMessageViewState.
            if (message.getMessageType().equals(EnumType.MessageType.NOTIFY.value) && NotifyMaxStringSum <= 1024) {

                viewHolder.errorPromtpTv.setVisibility(View.VISIBLE);
                viewHolder.errorPromtpTv.setText(message.getContent());

            } else {

                updateMessageViewState(viewHolder, message);
            }

            // The holder is also tagged on the content frame, so code that receives that view from
            // a click can reach the row's holder.
            viewHolder.contentFl.setTag(viewHolder);

            // Listeners are created again on every bind so that each captures the current position
            // p; a recycled row therefore reports its new position, not the one it had before.
            viewHolder.uploadErrorIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (errorIvClickListener != null) {

                        errorIvClickListener.onUploadErrorClick(v, p);
                    }
                }
            });

            // The file error icon reports through the same upload-error callback as the generic
            // icon, so the listener tells them apart only by the view it receives.
            viewHolder.sendErrImageTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (errorIvClickListener != null) {

                        errorIvClickListener.onUploadErrorClick(v, p);
                    }
                }
            });

            // Tap and long press on the bubble frame go to the content listeners; the picture
            // frame below is wired the same way.
            viewHolder.contentFl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.onContentClick(v, p);
                    }
                }
            });

            viewHolder.contentFl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (contentLongClickListener != null) {
                        return contentLongClickListener.onContentLongClick(v, p);
                    }
                    return false;
                }
            });

            viewHolder.chatPiclay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.onContentClick(v, p);
                    }
                }
            });
            viewHolder.chatPiclay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (contentLongClickListener != null) {
                        return contentLongClickListener.onContentLongClick(v, p);
                    }
                    return false;
                }
            });

            // An avatar tap looks up the sender, or the logged-in user for outgoing messages, in
            // local group member storage using the group id. If nothing is found a toast appears;
            // otherwise the member page opens with the group id and the member passed under
            // "groupID" and "member".
            viewHolder.photoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long fromId;
                    if (message.isComing()) {
                        fromId = message.getFromId();
                    } else {
                        fromId = ac.getLoginUserId();
                    }
                    // A new FriendMemberDB is opened on each tap rather than reusing a field.
                    FriendMemberDB memberDB = new FriendMemberDB(mContext);
                    FriendCircleUser friend = memberDB.queryFriendMember(ac.getLoginUserId(), 1,
                            message.getGroupID(), fromId);
                    if (friend == null) {
                        String text = parent.getContext().getString(R.string.no_local_member_info);
                        ToastShow.makeText(parent.getContext(), text, Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(mContext, FriendCircleMemeberInfo.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("groupID", message.getGroupID());
                        bundle.putSerializable("member", friend);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }


                }
            });

        }
        return view;
    }

    public void setContentLongClickListener(onContentLongClickListener contentLongClickListener) {
        this.contentLongClickListener = contentLongClickListener;
    }

    /**
     * 当上传图片、文件或者语音的时候突然出错时可以触发此监听
     *
     * @param listener
     */
    public void setErrorIvClickListener(onUploadErrorIvClickListener listener) {

        this.errorIvClickListener = listener;
    }

    public void setFriendClickListener(onFriendClickListener listener) {
        this.friendClickListener = listener;
    }

    /**
     * Repaints one row in place. The child index is the list position minus the first visible
     * position; for example, position 12 with first visible 9 is child 3.
     */
    private void updateView(int position) {

        int firstPos = chatLv.getFirstVisiblePosition();

        int wantPos = position - firstPos;

        // Rows scrolled above the window are left alone; getView rebinds them when they scroll
        // back in.
        if (wantPos < 0) {

            return;
        }

        View view = chatLv.getChildAt(wantPos);

        // No child at that index means the row is below the visible window, so the whole list is
        // refreshed instead.
        if (view == null) {

            notifyDataSetChanged();

            return;
        }

        MessageBean message = messages.get(position);

        // Recomputed here because updateMessageViewState and the mask methods read this shared
        // field for the current message.
        NotifyMaxStringSum = StringUtils.byteLength(message.getContent());

        int pic = R.drawable.iv_chat_link_image_blue;

        if (!message.isComing()) {

            pic = R.drawable.iv_chat_link_image_white;
        }

        // No holder under this direction's key means the child is a notice row or a bubble from
        // the other direction; a full refresh rebuilds it with the right layout.
        GroupViewHolder viewHolder = (GroupViewHolder) view.getTag(pic);

        if (viewHolder == null) {

            notifyDataSetChanged();

            return;
        }

        // Same width limits as getView, applied again because a partial repaint does not go
        // through getView.
        int width = (WindowUtils.getScreenWidth(mContext) * 3) / 5;

        viewHolder.tvContent.setMaxWidth(width - 50);

        viewHolder.linkContentTv.setMaxWidth(width - 100);

        viewHolder.linkTitleTv.setMaxWidth(width - 100);

        viewHolder.tvContent.setMinWidth(50);

        updateMessageViewState(viewHolder, message);

        // With need set, each progress update on any message scrolls the list toward its end;
        // setNeed(false) leaves the user's scroll position alone.
        if (this.need) {

            chatLv.setSelection(messages.size());
        }
    }

    /**
     * 设置是否自动跳转listview到底部
     *
     * @param need
     */
    public void setNeed(boolean need) {

        this.need = need;
    }

    /**
     * 根据消息状态来更新视图
     *
     * @param viewHolder
     * @param message
     */
    public void updateMessageViewState(GroupViewHolder viewHolder, MessageBean message) {

        //更新头像
        updateAvatar(viewHolder, message);
        //隐藏所有的控件
        hideAllView(viewHolder, message);
        // The name shown above the bubble belongs to the sender, or to the logged-in user for
        // outgoing messages.
        long userId;
        if (message.isComing()) {
            userId = message.getFromId();
        } else {
            userId = ac.getLoginUserId();
        }
        FriendMemberDB memberDB = new FriendMemberDB(mContext);
        FriendCircleUser friend = memberDB.queryFriendMember(ac.getLoginUserId(), 1,
                message.getGroupID(), userId);
        // Name fallback order: the member's account mark from local storage, then the message's
        // getGroupMark, getFriendMark, getFriendNiCheng and getFriendNickName. The first non-empty
        // value wins; if all are empty, the last value is shown as it is.
        String accountMark = "";
        if (friend != null) {
            accountMark = friend.getAccountMark();
        }
        if (TextUtils.isEmpty(accountMark)) {
            accountMark = message.getGroupMark();
            if (TextUtils.isEmpty(accountMark)) {
                accountMark = message.getFriendMark();
                if (TextUtils.isEmpty(accountMark)) {
                    accountMark = message.getFriendNiCheng();
                    if (TextUtils.isEmpty(accountMark)) {
                        accountMark = message.getFriendNickName();
                    }
                }
            }
        }
        String messageType = message.getMessageType();
        //是否显示内容

        boolean isShowData = false;

        // File messages (LOCAL_FILE or GROUP_FILE) whose status is HAS_READ always show their
        // content; every other message follows its own isShowData flag.
        if ((messageType.equals(EnumType.MessageType.LOCAL_FILE.value) || messageType.equals(EnumType.MessageType.GROUP_FILE.value))

                && message.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value)) {

            isShowData = true;

        } else {

            isShowData = message.isShowData();
        }
        //显示消息名称
        viewHolder.chatPersonName.setText(accountMark);
        // Content is shown: the mask is hidden and the method for the type picks the visible
        // children. NOTIFY reaches facesBigState only above 1024 bytes, and an unlisted type
        // leaves only the empty frame from hideAllView. The countdown is started only in this
        // branch, so masked messages never start a timer.
        if (isShowData) {

            viewHolder.maskIv.setVisibility(View.GONE);

            if (EnumType.MessageType.TEXT.value.equals(messageType)) {

                textTvState(viewHolder, message);

            } else if (EnumType.MessageType.VOICE.value.equals(messageType)) {

                voiceTvState(viewHolder, message);

            } else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {

                imageTvState(viewHolder, message);

            } else if (EnumType.MessageType.VIDEO.value.equals(messageType)) {

                videoTvState(viewHolder, message);

            } else if (EnumType.MessageType.LINK.value.equals(messageType)) {

                linkTvState(viewHolder, message);

            } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || messageType.equals(EnumType.MessageType.GROUP_FILE.value)) {

                localFileState(viewHolder, message);

            } else if (EnumType.MessageType.NOTIFY.value.equals(message.getMessageType().trim()) && NotifyMaxStringSum > 1024) {

                facesBigState(viewHolder, message);
            }

            //动态更改倒计时
            countDown(viewHolder, message);

        } else {

            // Content is hidden: every content view is turned off and the mask image is shown. Its
            // drawable depends on whether the status is already DESTROY.
            viewHolder.countDownTimeTv.setVisibility(View.GONE);
            viewHolder.chatPiclay.setVisibility(View.GONE);
            viewHolder.contentFl.setVisibility(View.VISIBLE);
            viewHolder.voiceLay.setVisibility(View.GONE);
            viewHolder.chatPivIv.setVisibility(View.GONE);
            viewHolder.chatVideoIv.setVisibility(View.GONE);
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.linkLay.setVisibility(View.GONE);
            viewHolder.maskIv.setVisibility(View.VISIBLE);
            boolean isComming = message.isComing();

            if (EnumType.SendStatus.DESTROY.value.equals(message.getSendStatus())) {
                hasDestoryMessageState(viewHolder, message, message.getSendStatus(), isComming, messageType);
            } else {
                unDestoryMessageState(viewHolder, message, message.getSendStatus(), isComming, messageType);
            }
        }

        // Status views differ by direction. Outgoing rows map the status to success, delivered,
        // read, failure, sending or destroyed views, while incoming rows only show status text for
        // LOCAL_FILE messages.
        String sendStatus = message.getSendStatus();

        if (!message.isComing()) {

            if (sendStatus.equals(EnumType.SendStatus.SUCCESS.value)) {

                sendSucc(viewHolder, message, messageType);

            } else if (sendStatus.equals(EnumType.SendStatus.HAS_BEEN_SERVED.value)) {

                sendArriver(viewHolder, message, messageType);

            } else if (sendStatus.equals(EnumType.SendStatus.HAS_READ.value)) {

                hasRead(viewHolder, message, messageType);

            } else if (sendStatus.equals(EnumType.SendStatus.FAILURE.value)) {

                sendFailed(viewHolder, message, messageType);

            } else if (sendStatus.equals(EnumType.SendStatus.PROCESSING.value)) {

                sendOnGoing(viewHolder, message, messageType);

            } else if (sendStatus.equals(EnumType.SendStatus.RELATIONSHIP_ERROR.value)) {

                //不用处理

            } else if (sendStatus.equals(EnumType.SendStatus.DESTROY.value)) {

                sendStateHasDestory(viewHolder, message);

            } else {

                // Any status not listed here, such as DEFAULT, only hides the progress and status
                // views and sets the bubble background.
                sendStateDefault(viewHolder, message);
            }

        } else {//来的消息

            // Incoming rows never show send progress or send errors, so all of those views are
            // hidden first.
            viewHolder.uploadingPb.setVisibility(View.GONE);
            viewHolder.uploadErrorIv.setVisibility(View.GONE);
            viewHolder.errorPromtpTv.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.propressTv.setVisibility(View.GONE);
            viewHolder.chatVideoSize.setVisibility(View.GONE);
            viewHolder.chatVideoProgress.setVisibility(View.GONE);
            // Incoming LOCAL_FILE status: DEFAULT shows file_has_no_download in red, UNREAD shows
            // file_has_no_read in red, HAS_READ shows the read text in gray, PROCESSING shows a
            // percentage overlay and file_downloading, and FAILURE shows file_download_failed in
            // red.
            if (message.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
                viewHolder.fileSendState.setVisibility(View.VISIBLE);

                if (message.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value)) {

                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_has_no_download));

                } else if (message.getSendStatus().equals(EnumType.SendStatus.UNREAD.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.uploadingPb.setVisibility(View.GONE);
                    viewHolder.propressTv.setVisibility(View.GONE);
                    viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_has_no_read));
                } else if (message.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value)) {

                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.GRAY);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_read));

                } else if (message.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {

                    viewHolder.file_shade.setVisibility(View.VISIBLE);
                    viewHolder.file_shade.setBackgroundResource(R.drawable.chat_left_li);
                    viewHolder.file_shade_time.setVisibility(View.VISIBLE);
                    viewHolder.file_shade_time.setTextColor(Color.WHITE);
                    // Progress is shown as the raw number with a percent sign; 37 becomes "37%".
                    viewHolder.file_shade_time.setText(message.getSendProgress() + "%");
                    viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                    viewHolder.fileSendState.setVisibility(View.VISIBLE);
                    viewHolder.fileSendState.setTextColor(Color.GRAY);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_downloading));
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left_li);

                } else if (message.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.uploadingPb.setVisibility(View.GONE);
                    viewHolder.propressTv.setVisibility(View.GONE);
                    viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_download_failed));
                }
            }
        }

        // Background pass. It is skipped only for NOTIFY content over 1024 bytes, whose cleared
        // background must stay. Because it runs after the status methods, it overrides the bubble
        // backgrounds they set.
        if (!EnumType.MessageType.NOTIFY.value.equals(messageType) || NotifyMaxStringSum <= 1024) {

            if (message.isComing()) {//来的消息

                // An incoming VIDEO counts as downloaded when a file with the content's file name
                // exists under AppConfig.HOST, the account number and "/MSource/". A missing, not
                // yet destroyed video shows its size and a download background instead of the play
                // icon.
                String fileName = FileUtils.getFileName(message.getContent());
                File msourceFile = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + fileName);
                if (!msourceFile.exists() && EnumType.MessageType.VIDEO.value.equals(messageType)

                        && !(EnumType.SendStatus.DESTROY.value.equals(message.getSendStatus()))) {

                    String messageSize = UnitConversion.getConverValue(message.getFileSize());

                    viewHolder.chatVideoSize.setVisibility(View.VISIBLE);
                    viewHolder.chatVideoIv.setVisibility(View.GONE);
                    viewHolder.chatVideoSize.setText(messageSize);

                    viewHolder.chatVideoProgress.setVisibility(View.GONE);

                    // Progress 0 shows the not-downloaded background. Any other value shows a
                    // percentage, with -1 shown as 0%, and 55 shown as "55%".
                    if (message.getSendProgress() == 0) {
                        viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_undownload);
                    } else {
                        int progress = message.getSendProgress();
                        viewHolder.chatVideoProgress.setVisibility(View.VISIBLE);
                        viewHolder.chatVideoProgress.setText(((progress == -1) ? 0 : progress) + "%");
                        viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_downloading);

                    }

                } else {
                    // Every other incoming row gets the plain left bubble, replacing whatever
                    // background the earlier steps chose.
                    viewHolder.chatVideoProgress.setVisibility(View.GONE);
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                }
            } else if (EnumType.MessageType.LINK.value.equals(messageType)) {

                // Outgoing links use the right sending drawable; all other outgoing rows use the
                // plain right bubble.
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_right);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }

        // Decrypt status is applied last, so a failed decrypt can replace the mask drawable chosen
        // above.
        displayDescrysate(viewHolder, message);
    }

    /**
     * 文本消息状态
     *
     * @param viewHolder
     * @param message
     */
    public void textTvState(GroupViewHolder viewHolder, MessageBean message) {
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.VISIBLE);
        viewHolder.linkLay.setVisibility(View.GONE);

        // Plain text is taken from the decrypted content, not from the raw content field.
        String content = message.getDecryptContent();

        // Text that FacesDataPageUtil recognises as containing faces is turned into a
        // SpannableString built from the trimmed text; any other text is set as it is.
        if (FacesDataPageUtil.getInstace().isFaces(message.getDecryptContent())) {

            SpannableString spanString = null;

            if (spanString == null) {

                spanString = FacesDataPageUtil.getInstace().getExpressionString(mContext, message.getDecryptContent().trim());

            } else {

                spanString = message.getSpannableString();
            }
            viewHolder.tvContent.setSpanText(spanString);

        } else {

            viewHolder.tvContent.setNormalText(content);
        }
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.fileLayout.setVisibility(View.GONE);
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);

        // Outgoing text is white on the right bubble, incoming text black on the left bubble.
        if (!message.isComing()) {
            //设置text的字体颜色
            viewHolder.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));

        } else {

            viewHolder.tvContent.setTextColor(mContext.getResources().getColor(R.color.black));
        }
    }

    /**
     * 语音消息状态
     *
     * @param viewHolder
     * @param message
     */
    public void voiceTvState(GroupViewHolder viewHolder, MessageBean message) {

        viewHolder.voiceLay.setVisibility(View.VISIBLE);
        viewHolder.voiceIconIv.setVisibility(View.VISIBLE);
        viewHolder.voiceTimeTv.setVisibility(View.VISIBLE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);

        // Shows the duration through the paly_time format string, with getTimeLength boxed as a
        // Long argument.
        viewHolder.voiceTimeTv.setText(mContext.getString(R.string.paly_time, Long.valueOf(message.getTimeLength())));

        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
    }

    /**
     * 图片消息状态
     *
     * @param viewHolder
     * @param message
     */
    public void imageTvState(GroupViewHolder viewHolder, MessageBean message) {

        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.VISIBLE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.VISIBLE);
        // Pictures are drawn in chatPiclay rather than the bubble frame, so contentFl is hidden.
        viewHolder.contentFl.setVisibility(View.GONE);

        //布局优化
        int width = WindowUtils.getScreenWidth(mContext) / 4;

        // The thumbnail is a quarter of the screen wide, and twice that high by default; on a 1080
        // px screen that is 270 by 540.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width * 2);

        // With a positive width and height, the height keeps the image's aspect ratio; a 400 by
        // 300 image on a 1080 px screen gives 270 by 202 after truncation to int.
        if (!(message.getImageHeight() <= 0 || message.getImageWidth() <= 0)) {

            layoutParams = new FrameLayout.LayoutParams(width, (int) (width * message.getImageHeight() / message.getImageWidth()));
        }

        viewHolder.chatPivIv.setLayoutParams(layoutParams);

        // The background image gets the same size so it matches the picture exactly.
        viewHolder.chatPicBg.setLayoutParams(layoutParams);

        viewHolder.chatPivIv.setScaleType(ImageView.ScaleType.FIT_XY);

        String uri = message.getDecryptContent();

        LogUtil.i("GroupMessageAdapter", uri);

        // Glide loads the decrypted content value as the image source and shows
        // app_pictures_default if loading fails.
        Glide.with(ac).load(message.getDecryptContent()).error(R.drawable.app_pictures_default).into(viewHolder.chatPivIv);

    }

    /**
     * 视频消息状态
     *
     * @param viewHolder
     * @param message
     */
    public void videoTvState(GroupViewHolder viewHolder, MessageBean message) {

        // Video rows show only the video icon inside the bubble frame; size and download progress
        // are set later in updateMessageViewState.
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.VISIBLE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);

    }

    /**
     * 链接的样式
     *
     * @param viewHolder
     * @param message
     */
    public void linkTvState(GroupViewHolder viewHolder, MessageBean message) {

        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.VISIBLE);


        String linkContent = message.getLinkContent();

        // The link content line is hidden when empty; otherwise it is shown, with faces turned
        // into spans the same way as in text messages.
        if (TextUtils.isEmpty(linkContent)) {

            viewHolder.linkContentTv.setVisibility(View.GONE);

        } else {

            viewHolder.linkContentTv.setVisibility(View.VISIBLE);

            if (FacesDataPageUtil.getInstace().isFaces(linkContent)) {

                SpannableString span = FacesDataPageUtil.getInstace().getExpressionString(mContext, linkContent.trim());
                viewHolder.linkContentTv.setSpanText(span);

            } else {

                viewHolder.linkContentTv.setNormalText(linkContent);
            }
        }

        String linkDescription = message.getLinkDescription();

        String linkUrl = message.getLinkUrl();

        // The description line is always visible; when the description is empty it shows the link
        // URL instead.
        if (TextUtils.isEmpty(linkDescription)) {

            viewHolder.linkDescrptionTv.setVisibility(View.VISIBLE);

            viewHolder.linkDescrptionTv.setText(linkUrl);

        } else {

            viewHolder.linkDescrptionTv.setVisibility(View.VISIBLE);

            viewHolder.linkDescrptionTv.setText(linkDescription);
        }

        String linkTitle = message.getLinkTitle();

        // The title line is hidden when the title is empty.
        if (TextUtils.isEmpty(linkTitle)) {

            viewHolder.linkTitleTv.setVisibility(View.GONE);

        } else {

            viewHolder.linkTitleTv.setVisibility(View.VISIBLE);

            viewHolder.linkTitleTv.setText(linkTitle);
        }

        viewHolder.chatPiclay.setVisibility(View.GONE);

        viewHolder.contentFl.setVisibility(View.VISIBLE);

        // The LINKVIDEO file type gets a fixed video icon. Otherwise the thumbnail prefers the
        // local image path, then the remote image URL, then a placeholder whose colour depends on
        // direction.
        if (message.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {

            viewHolder.linkImageTV.setImageResource(R.drawable.iv_chat_link_video_white);

        } else {

            if (message.getLinkImageLocalPath() == null || TextUtils.isEmpty(message.getLinkImageLocalPath())) {

                if (message.getLinkImageURL() == null || TextUtils.isEmpty(message.getLinkImageURL())) {
                    int pic = R.drawable.iv_chat_link_image_blue;
                    if (!message.isComing()) {
                        pic = R.drawable.iv_chat_link_image_white;
                    }

                    viewHolder.linkImageTV.setImageResource(pic);

                } else {

                    Glide.with(ac).load(message.getLinkImageURL()).placeholder(R.drawable.iv_chat_link_image_blue)
                            .error(R.drawable.iv_chat_link_image_blue).into(viewHolder.linkImageTV);

                    // When the thumbnail comes from the remote URL, MessageService is also asked
                    // for the image files of this message as a group chat message.
                    MessageService.getMessageService(ac).getImageFiles(message, EnumType.CHATTYPE.GROUP.value);
                }
            } else {

                Glide.with(ac).load(message.getLinkImageLocalPath()).error(R.drawable.iv_chat_link_image_blue).into(viewHolder.linkImageTV);
            }
        }
    }

    /**
     * 本地文件消息状态
     *
     * @param viewHolder
     * @param message
     */
    public void localFileState(GroupViewHolder viewHolder, MessageBean message) {

        // Shows the file card and hides everything else, including the countdown and the mask, so
        // file rows show no mask after this call.
        viewHolder.countDownTimeTv.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.fileLayout.setVisibility(View.VISIBLE);

        // The extra origin flag is shown for GROUP_FILE messages only.
        if (message.getMessageType().equals(EnumType.MessageType.GROUP_FILE.value)) {
            viewHolder.fileCircleFlag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.fileCircleFlag.setVisibility(View.GONE);
        }
        // The icon comes from ImageTypeIcon by file type, and the size text from UnitConversion.
        int imgId = ImageTypeIcon.getFileTypeImage(message.getFileType());

        viewHolder.fileImageTv.setBackgroundResource(imgId);

        viewHolder.fileTitleTv.setText(message.getFileName());

        String fileSize = UnitConversion.getConverValue(message.getFileSize());

        viewHolder.fileSizeTv.setText(fileSize);

    }

    //销毁倒计时
    public void countDown(final GroupViewHolder viewHolder, final MessageBean message) {
        // The remaining time is the destroy deadline minus now; a deadline 30 000 ms away counts
        // down 30 000 ms in one-second ticks. A destroy time of 0 gives a negative value and hides
        // the countdown.
        long downTime = message.getDestroyTime() - System.currentTimeMillis();
        if (downTime > 0) {
            viewHolder.countDownTimeTv.setVisibility(View.VISIBLE);

            // A timer is started only for messages that already have an entry in
            // DataSaver.mRemainTimeMap; other messages show the countdown view without starting a
            // timer here.
            if (DataSaver.mRemainTimeMap.get(message.getClientMsgId()) != null) {

                // The length comes from the deadline, not from the stored remaining time, so every
                // rebind starts from the real remaining time.
                long remainTime = downTime;

                // Any timer already running for this id is cancelled first, so each message has at
                // most one live timer writing into a row.
                if (DataSaver.mCountDownTimerMap.get(message.getClientMsgId()) != null) {

                    DataSaver.mCountDownTimerMap.get(message.getClientMsgId()).cancel();
                }
                CountDownTimer mCountDownTimerThird = new CountDownTimer(remainTime, 1000) {

                    @Override

                    public void onTick(long millisUntilFinished) {

                        // Each tick writes into the holder captured at this bind, as seconds
                        // formatted by StringUtils, and records the remaining milliseconds under
                        // the message id.
                        viewHolder.countDownTimeTv.setText(StringUtils.getYearMonthDayHourMinuteSecond(mContext, millisUntilFinished / 1000));

                        DataSaver.mRemainTimeMap.put(message.getClientMsgId(), millisUntilFinished);
                    }

                    @Override

                    public void onFinish() {
                        // On finish, only a message still in the list is handled. A delete request
                        // carrying its id goes through UIHelper, the bean is set to hidden with
                        // status DESTROY, and the whole list rebinds to show the destroyed mask.
                        if (messages != null && messages.contains(message)) {
                            // 删除作用更改消息状态
                            String messageId = message.getClientMsgId();
                            Map<String, String> map = new HashMap<>();
                            map.put("messageId", messageId);
                            UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.ONE.value);
                            message.setShowData(false);
                            message.setSendStatus(EnumType.SendStatus.DESTROY.value);
                            notifyDataSetChanged();
                        }

                    }
                };

                mCountDownTimerThird.start();

                // The new timer is stored under the message id so the next bind of the same
                // message can cancel it.
                DataSaver.mCountDownTimerMap.put(message.getClientMsgId(), mCountDownTimerThird);
            }
        } else {
            // With no time left, the countdown view is hidden and no timer is touched.
            viewHolder.countDownTimeTv.setVisibility(View.GONE);
        }
    }

    /**
     * 消息销毁的状态
     *
     * @param viewHolder
     * @param message
     * @param sendStatus
     * @param isComming
     */
    public void hasDestoryMessageState(GroupViewHolder viewHolder, MessageBean message, String sendStatus, boolean isComming, String messageType) {
        // Chooses the destroyed-mask drawable by type and direction. Text and link share the text
        // mask, and the two file types share the video mask.
        if (EnumType.MessageType.TEXT.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_destroy_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_destroy_right_mask);
            }

        } else if (EnumType.MessageType.LINK.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_destroy_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_destroy_right_mask);
            }

        } else if (EnumType.MessageType.VOICE.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_voice_destroy_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_voice_destroy_right_mask);
            }

        } else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {

            // Pictures also reset the bubble background, because their content sits in chatPiclay
            // rather than the frame.
            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_picture_destroy_left_mask);

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_picture_destroy_right_mask);

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);

            }

        } else if (EnumType.MessageType.VIDEO.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_destroy_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_destroy_right_mask);
            }

        } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || messageType.equals(EnumType.MessageType.GROUP_FILE.value)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_destroy_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_destroy_right_mask);
            }

        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType) && NotifyMaxStringSum > 1024) {

            // Long NOTIFY content keeps its frame visible with a direction bubble and a big-face
            // deleted mask.
            viewHolder.contentFl.setVisibility(View.VISIBLE);

            if (isComming) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                viewHolder.maskIv.setBackgroundResource(R.drawable.face_big_del_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
                viewHolder.maskIv.setBackgroundResource(R.drawable.face_big_del_right);
            }
        }
    }

    /**
     * 消息未被阅后即焚的状态
     *
     * @param viewHolder
     * @param message
     * @param sendStatus
     * @param isComming
     */
    public void unDestoryMessageState(GroupViewHolder viewHolder, MessageBean message, String sendStatus, boolean isComming, String messageType) {

        // Same type and direction choice as hasDestoryMessageState, but with the masks for
        // messages that are not yet destroyed.
        if (EnumType.MessageType.TEXT.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_right_mask);
            }

        } else if (EnumType.MessageType.LINK.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_text_right_mask);
            }

        } else if (EnumType.MessageType.VOICE.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_voice_left_mask);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_voice_right_mask);

            }

        } else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {

            if (isComming) {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_picture_left_mask);

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_picture_right_mask);

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }

        } else if (EnumType.MessageType.VIDEO.value.equals(messageType)) {

            String fileName = FileUtils.getFileName(message.getContent());
            File videoFile = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + fileName);

            // A video not yet on disk in the MSource folder hides the mask and shows the
            // not-downloaded background instead.
            if (!videoFile.exists()) {
                viewHolder.maskIv.setVisibility(View.GONE);
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_undownload);
            } else {
                if (isComming) {

                    viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_left_mask);

                } else {

                    viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_right_mask);
                }
            }

        } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || EnumType.MessageType.GROUP_FILE.value.equals(messageType)) {

            //此处不需要遮罩
            localFileState(viewHolder, message);


        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType) && NotifyMaxStringSum > 1024) {

            viewHolder.contentFl.setVisibility(View.VISIBLE);

            if (isComming) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                viewHolder.maskIv.setBackgroundResource(R.drawable.face_big_mask_left);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
                viewHolder.maskIv.setBackgroundResource(R.drawable.face_big_mask_right);
            }

        } else {

            // Any other type, such as short NOTIFY content or an unlisted type, shows
            // message_else_left_play_three in red in place of a mask and countdown.
            viewHolder.maskIv.setVisibility(View.GONE);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.tvContent.setTextColor(Color.RED);
            viewHolder.tvContent.setNormalText(R.string.message_else_left_play_three);
            viewHolder.countDownTimeTv.setVisibility(View.GONE);
        }
    }

    //发送成功
    public void sendSucc(GroupViewHolder viewHolder, MessageBean message, String messageType) {

        // Clears progress and error views. The success text then goes into fileSendState for
        // LOCAL_FILE and into statusTv for every other type, GROUP_FILE included.
        viewHolder.file_shade.setVisibility(View.GONE);
        viewHolder.file_shade_time.setVisibility(View.GONE);
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);

        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {

            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_send_success));

        } else {

            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_send_success));
        }

        // Pictures live in chatPiclay, so the bubble frame is hidden again after being made
        // visible above.
        if (EnumType.MessageType.PICTURE.value.equals(messageType)) {

            viewHolder.contentFl.setVisibility(View.GONE);

        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {

            viewHolder.contentFl.setVisibility(View.VISIBLE);

        } else {//其他的背景

            if (message.isComing()) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
    }

    //发送送达
    public void sendArriver(GroupViewHolder viewHolder, MessageBean message, String messageType) {

        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);

        // NOTIFY rows keep their background; every other type gets the bubble for its direction.
        if (!messageType.equals(EnumType.MessageType.NOTIFY.value)) {
            //除System类型外，其他的显示

            if (message.isComing()) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        // Both file types show "delivered" on the file status line; other types show it on
        // statusTv.
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || messageType.equals(EnumType.MessageType.GROUP_FILE.value)) {

            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_served));

        } else {

            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_has_been_served));
        }
    }

    //阅读
    public void hasRead(GroupViewHolder viewHolder, MessageBean message, String messageType) {

        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);

        if (!messageType.equals(EnumType.MessageType.NOTIFY.value)) {

            if (message.isComing()) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || messageType.equals(EnumType.MessageType.GROUP_FILE.value)) {

            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_read));

        } else {

            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            // Read status text is forced to gray for non-file messages.
            viewHolder.statusTv.setTextColor(Color.GRAY);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_has_been_read));
        }
    }

    //发送中
    public void sendOnGoing(GroupViewHolder viewHolder, MessageBean message, String messageType) {

        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);

        // Text, link and NOTIFY messages show the spinner, which dismissLoadingState replaces with
        // the success text once progress is exactly 100.
        if (EnumType.MessageType.TEXT.value.equals(messageType)

                || EnumType.MessageType.LINK.value.equals(messageType)

                || EnumType.MessageType.NOTIFY.value.equals(messageType)) {

            viewHolder.uploadingPb.setVisibility(View.VISIBLE);
            viewHolder.propressTv.setVisibility(View.GONE);
            dismissLoadingState(viewHolder, message);

        } else {

            // Media and files show the file_sending text plus a percentage. Pictures use the
            // picture overlay, video and voice the progress text, and files the shade over the
            // file card.
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.file_sending));
            viewHolder.uploadingPb.setVisibility(View.GONE);

            if (EnumType.MessageType.PICTURE.value.equals(messageType)) {

                viewHolder.propressTv.setVisibility(View.GONE);
                viewHolder.chatPicProgressTv.setVisibility(View.VISIBLE);
                viewHolder.chatPicProgressTv.setText(message.getSendProgress() + "%");

            } else if (EnumType.MessageType.VIDEO.value.equals(messageType)
                    || EnumType.MessageType.VOICE.value.equals(messageType)) {


                viewHolder.propressTv.setVisibility(View.VISIBLE);
                viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                viewHolder.propressTv.setText(message.getSendProgress() + "%");

                if (message.isComing()) {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_left);
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_right);
                }

            } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || messageType.equals(EnumType.MessageType.GROUP_FILE.value)) {
                viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                //视频样式

                if (message.isComing()) {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_left);
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_right);
                }

                viewHolder.file_shade.setVisibility(View.VISIBLE);
                // The shade uses the right sending drawable in both directions.
                viewHolder.file_shade.setBackgroundResource(R.drawable.chat_video_sending_right);
                viewHolder.file_shade_time.setVisibility(View.VISIBLE);
                viewHolder.file_shade_time.setTextColor(Color.WHITE);
                viewHolder.file_shade_time.setText(message.getSendProgress() + "%");

                viewHolder.fileSendState.setVisibility(View.VISIBLE);
                viewHolder.fileSendState.setText(mContext.getString(R.string.file_sending));

            }
        }
    }

    /**
     * For a destroyed outgoing message, removes every send indicator and only sets the bubble
     * background, which is skipped for NOTIFY.
     */
    public void sendStateHasDestory(GroupViewHolder viewHolder, MessageBean message) {

        //发送销毁消息后
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);

        if (!message.getMessageType().equals(EnumType.MessageType.NOTIFY.value)) {//除System类型外，其他的显示

            if (message.isComing()) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
    }

    /**
     * Fallback for unlisted outgoing statuses: hides the indicators and sets the direction bubble,
     * except for NOTIFY.
     */
    public void sendStateDefault(GroupViewHolder viewHolder, MessageBean message) {

        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);

        if (!message.getMessageType().equals(EnumType.MessageType.NOTIFY.value)) {

            if (message.isComing()) {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);

            } else {

                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
    }

    public void displayDescrysate(GroupViewHolder viewHolder, MessageBean message) {
        // File messages never show decrypt state. Other types show a decrypting label while in
        // progress and hide it in every other status.
        if (!message.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value) && !message.getMessageType().equals(EnumType.MessageType.GROUP_FILE.value)) {
            int decryptStatus = message.getDecryptStatus();
            if (decryptStatus == EnumType.DecryptStatus.DESCRYPT_ING.value) {

                viewHolder.descryptTv.setVisibility(View.VISIBLE);
                viewHolder.descryptTv.setText(R.string.message_status_decryption_ing);

            } else if (decryptStatus == EnumType.DecryptStatus.DESCRYPT_OVER.value) {

                viewHolder.descryptTv.setVisibility(View.GONE);

            } else if (decryptStatus == EnumType.DecryptStatus.NOT_YET.value) {

                viewHolder.descryptTv.setVisibility(View.GONE);

            } else if (decryptStatus == EnumType.DecryptStatus.DESCRYPT_FAILED.value) {

                viewHolder.descryptTv.setVisibility(View.GONE);
                // A failed decrypt swaps the mask drawable; it is seen only when the mask is
                // already visible, since visibility is not changed here.
                viewHolder.maskIv.setBackgroundResource(R.drawable.message_decryption_failed_mark);
            }
        } else {
            viewHolder.descryptTv.setVisibility(View.GONE);
        }
    }

    //发送失败
    public void sendFailed(GroupViewHolder viewHolder, MessageBean message, String messageType) {

        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);

        if (!messageType.equals(EnumType.MessageType.NOTIFY.value)) {

            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        // A file failure shows the file error icon only when progress is 0 or less; a failure at
        // 35% hides both icons. Other types show the generic upload error icon.
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || EnumType.MessageType.GROUP_FILE.value.equals(messageType)) {
            viewHolder.uploadErrorIv.setVisibility(View.GONE);
            if (message.getSendProgress() > 0) {
                viewHolder.sendErrImageTv.setVisibility(View.GONE);
            } else {
                viewHolder.sendErrImageTv.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.sendErrImageTv.setVisibility(View.GONE);
            viewHolder.uploadErrorIv.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 发送进度达到100时隐藏加载状态并显示发送成功
     *
     * @param viewHolder
     */
    public void dismissLoadingState(final GroupViewHolder viewHolder, final MessageBean message) {

        // Only a progress of exactly 100 counts; at 99 the spinner stays.
        if (message.getSendProgress() == 100) {

            viewHolder.uploadingPb.setVisibility(View.GONE);
            viewHolder.propressTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_send_success));
        }
    }

    /**
     * 更新用户的头像
     *
     * @param viewHolder
     * @param message
     */
    public void updateAvatar(GroupViewHolder viewHolder, MessageBean message) {
        // Loads the sender's UserBean by from id. Its result is used without a null check, so
        // every sender id has to resolve to a stored user.
        UserBean userBean = personalDb.getMyInfo(message.getFromId());
        // Three cases. When the message's user id equals its from id, the local head path is
        // preferred over the remote avatar. A sender whose stored avatar equals the message's
        // avatar uses the stored local path if there is one. Anyone else loads the message's
        // remote avatar.
        if (message.getUserId() == message.getFromId()) {
            if (userBean.getHeadLocalPath() == null || TextUtils.isEmpty(userBean.getHeadLocalPath())) {
                String uri = ControlVersion.getHttpHeaderAddress(userBean.getAvatar());
                Glide.with(ac).load(uri).transform(new GlideRoundTransform(ac))
                        .placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).into(viewHolder.photoIv);

                // The loaded source is recorded in the glide_uri tag so the local-path branches
                // can skip reloading when the same image is already shown.
                viewHolder.photoIv.setTag(R.id.glide_uri, uri);
            } else {
                // Reloads only when the tag is empty or names another source; a recycled row that
                // last showed a different avatar has a different tag and is reloaded.
                if (viewHolder.photoIv.getTag(R.id.glide_uri) == null || !(userBean.getHeadLocalPath().equals(viewHolder.photoIv.getTag(R.id.glide_uri).toString().trim()))) {

                    Glide.with(ac).load(userBean.getHeadLocalPath()).transform(new GlideRoundTransform(ac))
                            .error(R.drawable.app_avatar_default).into(viewHolder.photoIv);
                    viewHolder.photoIv.setTag(R.id.glide_uri, userBean.getHeadLocalPath());
                }
            }

        } else if (userBean.getAvatar().equals(message.getFriendAvatar())) {

            if (TextUtils.isEmpty(userBean.getHeadLocalPath())) {

                String uri = ControlVersion.getHttpHeaderAddress(message.getFriendAvatar());

                Glide.with(ac).load(uri).transform(new GlideRoundTransform(ac))
                        .placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).into(viewHolder.photoIv);

                viewHolder.photoIv.setTag(R.id.glide_uri, uri);
            } else {
                //如果是自己，则直接显示本地头像，如果不是自己但是和当前账户第一个联系人是同一个人时应该显示第一个联系人的头像
                if (viewHolder.photoIv.getTag(R.id.glide_uri) == null || !(message.getFriendAvatar().equals(viewHolder.photoIv.getTag(R.id.glide_uri).toString().trim()))) {

                    Glide.with(ac).load(userBean.getHeadLocalPath()).transform(new GlideRoundTransform(ac))
                            .error(R.drawable.app_avatar_default).into(viewHolder.photoIv);
                    // Here the tag stores the message's avatar value rather than the local path
                    // that was loaded, matching the comparison made just above.
                    viewHolder.photoIv.setTag(R.id.glide_uri, message.getFriendAvatar());
                }
            }


        } else {//显示朋友头像
            // This branch always reloads and, unlike the others, applies no rounded transform.
            String uri = ControlVersion.getHttpHeaderAddress(message.getFriendAvatar());
            Glide.with(ac).load(uri).placeholder(R.drawable.app_avatar_default)
                    .error(R.drawable.app_avatar_default).into(viewHolder.photoIv);
            viewHolder.photoIv.setTag(R.id.glide_uri, uri);
        }
    }

    /**
     * 根据消息所属人获取用户头像
     *
     * @param message
     * @return
     */
    public String getMemeberAvatar(MessageBean message) {

        // Returns the source that updateAvatar would load, following the same three cases, without
        // touching any view.
        UserBean userBean = personalDb.getMyInfo(message.getFromId());
        if (message.getUserId() == message.getFromId()) {
            if (userBean.getHeadLocalPath() == null || TextUtils.isEmpty(userBean.getHeadLocalPath())) {
                return ControlVersion.getHttpHeaderAddress(userBean.getAvatar());
            } else {

                return userBean.getHeadLocalPath();
            }

        } else if (userBean.getAvatar().equals(message.getFriendAvatar())) {

            if (TextUtils.isEmpty(userBean.getHeadLocalPath())) {

                return ControlVersion.getHttpHeaderAddress(message.getFriendAvatar());

            } else {
                return userBean.getHeadLocalPath();
            }
        } else {
            return ControlVersion.getHttpHeaderAddress(message.getFriendAvatar());
        }
    }

    /**
     * 隐藏所有的Tv
     *
     * @param viewHolder
     */
    public void hideAllView(GroupViewHolder viewHolder, MessageBean message) {

        // Baseline for every bubble state update: hides every optional child and leaves only the
        // bubble frame visible, so each type and status method only turns on what it uses.
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.voiceIconIv.setVisibility(View.GONE);
        viewHolder.voiceTimeTv.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.propressTv.setVisibility(View.GONE);
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.file_shade.setVisibility(View.GONE);
        viewHolder.file_shade_time.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        viewHolder.fileSendState.setVisibility(View.GONE);
        viewHolder.countDownTimeTv.setVisibility(View.GONE);
        viewHolder.errorPromtpTv.setVisibility(View.GONE);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.fileLayout.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.anima_Image.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.sendErrImageTv.setVisibility(View.GONE);
    }

    /**
     * 系统消息
     *
     * @param viewHolder
     */
    public void NotifyMessage(GroupViewHolder viewHolder) {

        // Shows the fixed message_else_left_play_three text in red with no mask or countdown, the
        // same look that unDestoryMessageState gives unlisted types.
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.VISIBLE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.tvContent.setTextColor(Color.RED);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.countDownTimeTv.setVisibility(View.GONE);
        viewHolder.tvContent.setNormalText(R.string.message_else_left_play_three);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
    }

    /**
     * 系统大表情显示
     *
     * @param viewHolder
     * @param message
     */
    public void facesBigState(GroupViewHolder viewHolder, MessageBean message) {

        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.voiceIconIv.setVisibility(View.GONE);
        viewHolder.voiceTimeTv.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        // Background resource 0 removes the bubble drawable so the animated face stands alone.
        viewHolder.contentFl.setBackgroundResource(0);
        viewHolder.anima_Image.setVisibility(View.VISIBLE);

        // The decrypted content is Base64-decoded from its bytes in the platform default charset
        // and loaded as a GIF, caching the source data on disk.
        Glide.with(ac).load(Base64.decode(message.getDecryptContent().getBytes())).asGif().
                diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.anima_Image);
    }

    /**
     * 静态内部类，聊天信息的ViewHolder
     */
    public static class GroupViewHolder {

        public TextView tvSendTime;
        public ImageView photoIv;      //头像
        public SpanTextView tvContent;      //聊天内容
        public ProgressBar uploadingPb;     //正在上传的进度
        public ImageView uploadErrorIv;     //上传错误图片

        public LinearLayout voiceLay;    //语音
        public ImageView voiceIconIv;   //播放的小图标
        public TextView voiceTimeTv; //语音时长

        public TextView errorPromtpTv; //提示的内容

        public ImageView maskIv; //蒙板

        public TextView statusTv;   //状态

        public TextView descryptTv;//解密进度

        public ImageView chatPivIv;  //图片

        public ImageView chatVideoIv;    //视频

        public TextView countDownTimeTv; //倒计时

        public LinearLayout linkLay;  //链接

        public SpanTextView linkContentTv;// 链接的内容

        public TextView linkDescrptionTv; //链接描述

        public TextView linkTitleTv; //链接标题

        /**
         * Bubble frame that holds text, voice, video, link and file views; pictures use chatPiclay
         * instead.
         */
        private FrameLayout contentFl;

        private TextView propressTv; //进度

        /**
         * Frame for picture messages, shown in place of contentFl by imageTvState.
         */
        private FrameLayout chatPiclay;

        /**
         * Sized together with chatPivIv so the background matches the thumbnail.
         */
        private ImageView chatPicBg;

        private TextView chatPicProgressTv; //进度

        private TextView chatPersonName;

        private TextView fileCircleFlag;

        private ImageView fileImageTv;

        private TextView fileTitleTv;

        private TextView fileSizeTv;

        private TextView fileSendState;

        private ImageView sendErrImageTv;

        private LinearLayout fileLayout;

        /**
         * Percentage text over the file card while a file is sending or downloading.
         */
        private TextView file_shade_time;

        /**
         * Overlay behind that percentage, given a sending or downloading drawable.
         */
        private TextView file_shade;

        public ImageView linkImageTV;

        public ImageView anima_Image;

        /**
         * File size text, shown only for incoming videos that are not downloaded yet.
         */
        private TextView chatVideoSize;

        /**
         * Download percentage for those videos, hidden while progress is 0.
         */
        private TextView chatVideoProgress;

        /**
         * Finds each child once per inflated row, using the same ids for the left and right
         * layouts; later binds reuse these references instead of searching the view tree again.
         */
        public GroupViewHolder(View convertView) {

            tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            photoIv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            tvContent = (SpanTextView) convertView.findViewById(R.id.tv_chatcontent);
            uploadingPb = (ProgressBar) convertView.findViewById(R.id.pb_uploading);
            uploadErrorIv = (ImageView) convertView.findViewById(R.id.iv_uploading_error);

            voiceLay = (LinearLayout) convertView.findViewById(R.id.ll_voice_bg);
            voiceIconIv = (ImageView) convertView.findViewById(R.id.iv_play_record_icon);
            voiceTimeTv = (TextView) convertView.findViewById(R.id.tv_record_time);

            errorPromtpTv = (TextView) convertView.findViewById(R.id.tv_chart_error_promtp);

            maskIv = (ImageView) convertView.findViewById(R.id.iv_message_details_mask);

            statusTv = (TextView) convertView.findViewById(R.id.tv_chat_status);

            descryptTv = (TextView) convertView.findViewById(R.id.tv_chat_decrypt_status);

            chatPivIv = (ImageView) convertView.findViewById(R.id.iv_chat_pic);

            chatVideoIv = (ImageView) convertView.findViewById(R.id.iv_chat_video);

            countDownTimeTv = (TextView) convertView.findViewById(R.id.tv_chat_count_down_time);

            linkLay = (LinearLayout) convertView.findViewById(R.id.ll_link_bg);

            linkContentTv = (SpanTextView) convertView.findViewById(R.id.tv_chat_link_content);

            linkDescrptionTv = (TextView) convertView.findViewById(R.id.tv_chat_link_desc);

            linkTitleTv = (TextView) convertView.findViewById(R.id.tv_chat_link_title);

            contentFl = (FrameLayout) convertView.findViewById(R.id.fl_chat_content);

            propressTv = (TextView) convertView.findViewById(R.id.tv_chat_progress);

            chatPiclay = (FrameLayout) convertView.findViewById(R.id.fl_chat_picture_content);

            chatPicBg = (ImageView) convertView.findViewById(R.id.iv_chat_pic_bg);

            chatPicProgressTv = (TextView) convertView.findViewById(R.id.tv_chat_pic_progress);

            chatPersonName = (TextView) convertView.findViewById(R.id.ll_chat_message_name);
            fileCircleFlag = (TextView) convertView.findViewById(R.id.friend_circle_msg_comefrom);
            fileImageTv = (ImageView) convertView.findViewById(R.id.friend_circle_msg_file_image);

            fileTitleTv = (TextView) convertView.findViewById(R.id.friend_circle_msg_filetitle);

            fileSizeTv = (TextView) convertView.findViewById(R.id.fruend_flie_msg_filesize);

            fileSendState = (TextView) convertView.findViewById(R.id.friend_circle_msg_file_sendstate);

            sendErrImageTv = (ImageView) convertView.findViewById(R.id.friend_circle_msg_file_upload_error);

            fileLayout = (LinearLayout) convertView.findViewById(R.id.friend_circle_msg_file_lv);

            file_shade_time = (TextView) convertView.findViewById(R.id.file_shade_time);

            file_shade = (TextView) convertView.findViewById(R.id.file_shade);

            linkImageTV = (ImageView) convertView.findViewById(R.id.iv_chat_link_image);
            anima_Image = (ImageView) convertView.findViewById(R.id.anima_image_group);

            chatVideoSize = (TextView) convertView.findViewById(R.id.group_chat_video_size);

            chatVideoProgress = (TextView) convertView.findViewById(R.id.tv_video_down_progress);

        }
    }

    /**
     * Row type constants returned by getItemViewType.
     */
    public class IMsgViewType {

        final static int IMVT_COM_MSG = 0;
        final static int IMVT_TO_MSG = 1;
    }

    /**
     * Called with the tapped icon and the row position by both the generic and the file error
     * icons.
     */
    public interface onUploadErrorIvClickListener {
        void onUploadErrorClick(View v, int position);
    }

    //头像的点击事件
    public interface onFriendClickListener {
        void onFriendClick(String fromUserName);
    }

    /**
     * Called on a tap of the bubble frame or the picture frame, with the row position.
     */
    public interface onContentClickListener {

        void onContentClick(View v, int position);
    }

    /**
     * Return true to consume the long press; the adapter returns false when no listener is set.
     */
    public interface onContentLongClickListener {

        boolean onContentLongClick(View v, int position);
    }
}
