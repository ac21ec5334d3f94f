/*
 * Binds a list of chat messages to ListView rows and keeps each visible row in step with
 * background send, forward, download and decrypt work. The constructor gives one Handler to each
 * of four managers. Each handler finds the list item with the same client message id, copies
 * progress, status and spannable text into it, and redraws only that row through updateView.
 * getView picks a left or right layout by direction and reuses a ViewHolder stored under a
 * direction-specific tag. updateMessageViewState then lays out the row in order: content by
 * message type, indicators by send status, background, and decryption label. Self-destruct
 * countdowns are kept in the shared DataSaver maps; they tick into updateCountTime and delete the
 * message when they finish.
 */
package com.dortarex.mixin.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.dortarex.mixin.app.ui.contact.ContactDetails_;
import com.dortarex.mixin.app.ui.message.ShowBigPicture_;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.DecryptManager;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.SendMessageManager;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.app.util.aes.Base64;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.app.widget.SpanTextView;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.utils.DownLoadFileManager;
import com.dortarex.mixin.friend.utils.SafeForwardManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint warning for the anonymous Handler subclasses below; each one holds an
 * implicit reference to this adapter for as long as it is registered with a manager.
 */
@SuppressLint("HandlerLeak")
public class MessageAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * Set in the constructor to the caller's list, so items the caller adds or removes are what
     * getCount, getView and the handlers see; every item needs a non-null client message id,
     * because all lookups call equals on it.
     */
    public List<MessageBean> messages = new ArrayList<>();
    /**
     * Used by updateView and updateCountTime to turn a list index into an on-screen child view; it
     * must be set through setChatLv before any handler or countdown fires, because both methods
     * call it without a null check.
     */
    private ListView chatLv = null;
    private AppContext ac = null;
    /**
     * When true, updateView scrolls the list toward the end after it refreshes a single row;
     * setNeed changes it.
     */
    private boolean need = true;
    private int pos = 0;

    /**
     * The four listeners start as null, and every click path checks for null before calling them,
     * so an unset listener makes that tap a no-op.
     */
    private onUploadErrorIvClickListener errorIvClickListener = null;
    private onFriendClickListener friendClickListener = null;

    private onContentClickListener contentClickListener = null;

    private onContentLongClickListener contentLongClickListener = null;
    /**
     * Receives the progress of outgoing messages: msg.obj must be a MessageBean whose client id
     * matches a list item. Only progress, status and spannable text are copied over; any other
     * field changed by the manager is not reflected in the list item.
     */
    private Handler sendMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            MessageBean message = (MessageBean) msg.obj;
            int pos = -1;
            int length = messages.size();
            for (int i = 0; i < length; i++) {
                // Linear search by client id. The first match wins, so duplicate ids would update
                // only the earliest row.
                if (messages.get(i).getClientMsgId().equals(message.getClientMsgId())) {
                    pos = i;
                    messages.get(i).setSendProgress(message.getSendProgress());
                    messages.get(i).setSendStatus(message.getSendStatus());
                    messages.get(i).setSpannableString(message.getSpannableString());
                    break;
                }
            }
            // An update for a message that is not in the list is dropped silently, unlike the
            // decrypt handler, which falls back to a full refresh.
            if (pos != -1) {
                updateView(pos);
            }
        }
    };
    /**
     * Download progress takes the same path as sends: match by client id, copy three fields,
     * redraw that one row.
     */
    private Handler downloadMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            MessageBean message = (MessageBean) msg.obj;
            int pos = -1;
            int lenght = messages.size();
            for (int i = 0; i < lenght; i++) {
                if (messages.get(i).getClientMsgId().equals(message.getClientMsgId())) {
                    pos = i;
                    messages.get(i).setSendProgress(message.getSendProgress());
                    messages.get(i).setSendStatus(message.getSendStatus());
                    messages.get(i).setSpannableString(message.getSpannableString());
                    break;
                }
            }
            if (pos != -1) {
                updateView(pos);
            }
        }
    };
    /**
     * Forward progress follows the same pattern; the list size is read on each pass instead of
     * being cached.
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
                    messages.get(i).setSpannableString(message.getSpannableString());
                    break;
                }
            }
            if (pos != -1) {
                updateView(pos);
            }
        }
    };
    /**
     * Decrypt results arrive here; this handler is also exposed through getHandler.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            MessageBean decryptMessage = (MessageBean) msg.obj;
            // A positive destroy time starts the self-destruct countdown through UIHelper before
            // the list is searched, so the countdown starts even when the message is no longer in
            // the list.
            if (decryptMessage.getDestroyTime() > 0) {
                UIHelper.startCountDownTime(ac, decryptMessage);
            }
            int position = -1;
            int length = messages.size();
            for (int i = 0; i < length; i++) {
                if (messages.get(i).getClientMsgId().equals(decryptMessage.getClientMsgId())) {
                    position = i;
                    messages.get(i).setSendProgress(decryptMessage.getSendProgress());
                    messages.get(i).setSendStatus(decryptMessage.getSendStatus());
                    messages.get(i).setSpannableString(decryptMessage.getSpannableString());
                    // Only the reset values are copied: a destroy time of 0 and live times of -1.
                    // Any other timing value on the decrypted copy leaves the list item's own
                    // value in place.
                    if (0 == decryptMessage.getDestroyTime()) {
                        messages.get(i).setDestroyTime(0);
                    }
                    if (-1 == decryptMessage.getLiveTime()) {
                        messages.get(i).setLiveTime(-1);
                    }
                    if (-1 == decryptMessage.getSendLiveTime()) {
                        messages.get(i).setSendLiveTime(-1);
                    }
                    break;
                }
            }
            // No match means the list and the decrypted message are out of step, so the whole list
            // is redrawn rather than one row.
            if (position < 0) {
                notifyDataSetChanged();
            } else {
                updateView(position);
            }
        }
    };
    private LayoutInflater mInflater;
    private PersonalDb personalDb;

    /**
     * The managers must be non-null; each one is handed its own handler right away, so results can
     * arrive as soon as construction finishes.
     */
    public MessageAdapter(Context context, List<MessageBean> list, DecryptManager decryptManager, SendMessageManager sendMessageManager,
                          SafeForwardManager forwardManager, DownLoadFileManager downLoadFileManager) {
        mContext = context;
        // ac is the application context cast to AppContext; it supplies the login user, the
        // account number used in file paths, and the Glide context.
        this.ac = ((AppContext) context.getApplicationContext());
        this.messages = list;
        mInflater = LayoutInflater.from(mContext);
        sendMessageManager.setHandler(sendMessageHandler);
        forwardManager.setHandler(forwardMessageHandler);
        downLoadFileManager.setHandler(downloadMessageHandler);
        decryptManager.setHandler(mHandler);
        // Built on the application context so that the database helper does not hold the Activity;
        // updateAvatar queries it each time a row is bound.
        personalDb = new PersonalDb(mContext.getApplicationContext());
    }

    public void setChatLv(ListView chatLv) {
        this.chatLv = chatLv;
    }

    /**
     * Returns the decrypt handler, the same instance given to decryptManager, so callers can post
     * decrypted MessageBeans through the same matching logic.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public Handler getSendHandler() {
        return sendMessageHandler;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public MessageBean getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items are inserted or removed above
        // a row.
        return position;
    }

    /**
     * Returns 0 for incoming and 1 for outgoing messages, using the constants in IMsgViewType.
     */
    public int getItemViewType(int position) {
        MessageBean entity = messages.get(position);
        if (entity.isComing()) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

    /**
     * Prompt messages get a freshly inflated notification layout each time. All other messages go
     * through the ViewHolder path, followed by avatar, time header, state rendering and listener
     * wiring.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MessageBean message = messages.get(position);
        // Any file name ending in .gif, matched case-insensitively, has its bean's file type
        // forced to PICTURE. This changes the shared list item, not just the view.
        if (!TextUtils.isEmpty(message.getFileName()) && message.getFileName().toLowerCase().endsWith(".gif")) {
            message.setFileType(EnumType.SafeFileType.PICTURE.value);
        }
        // The message type is trimmed before the comparison, so a null type throws here. Prompt
        // rows carry no ViewHolder tag, so a recycled prompt row never passes the reuse check
        // below.
        if (EnumType.MessageType.PROMPT.value.equals(message.getMessageType().trim())) {
            convertView = mInflater.inflate(R.layout.chatting_item_msg_group_notify, null);
            TextView tv_group_notify = (TextView) convertView.findViewById(R.id.tv_group_notigy);
            TextView tv_sendtime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            tv_group_notify.setText(message.getContent());
            tv_sendtime.setText(StringUtils.formatYearMonthDayHourMinute(new Date(message.getUpdateTime())));
        } else {
            // pic does two jobs: it is the tag key that tells left holders from right ones, and it
            // matches the default link image for that direction.
            int pic = R.drawable.iv_chat_link_image_blue;
            int layoutResId = R.layout.chatting_item_msg_text_left;
            if (!message.isComing()) {
                pic = R.drawable.iv_chat_link_image_white;
                layoutResId = R.layout.chatting_item_msg_text_right;
            }
            ViewHolder viewHolder;
            // A recycled view is reused only if it carries a holder under the same direction key.
            // For example, a left-side view offered for an outgoing message has no tag under the
            // white key, so a right layout is inflated instead.
            if (convertView != null && convertView.getTag(pic) != null) {
                viewHolder = (ViewHolder) convertView.getTag(pic);
            } else {
                // Inflated with a null parent, so any layout params on the item's root in the
                // layout file are not applied.
                convertView = mInflater.inflate(layoutResId, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(pic, viewHolder);
            }

            // The bubble caps come from 3/5 of the screen width. With a 1080 px screen, width is
            // 648, plain text can reach 598 px, and link title and body 548 px each.
            int width = (WindowUtils.getScreenWidth(mContext) * 3) / 5;
            viewHolder.tvContent.setMaxWidth(width - 50);
            viewHolder.linkContentTv.setMaxWidth(width - 100);
            viewHolder.linkTitleTv.setMaxWidth(width - 100);
            viewHolder.tvContent.setMinWidth(50);

            updateAvatar(viewHolder, message);

            // The first row always shows its timestamp. Later rows show it only when more than 60
            // 000 ms have passed since the previous item: 45 s after it stays hidden, 90 s after
            // it shows.
            if (position == 0) {
                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                viewHolder.tvSendTime.setText(StringUtils
                        .formatYearMonthDayHourMinute(new Date(message.getUpdateTime())));
            } else {
                long currentTime = message.getUpdateTime();
                // The previous item can be a prompt message; its update time still counts for the
                // gap check.
                long beforeTime = messages.get(position - 1).getUpdateTime();

                if ((currentTime - beforeTime) > (60 * 1000)) {
                    viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                    viewHolder.tvSendTime.setText(StringUtils
                            .formatYearMonthDayHourMinute(new Date(message.getUpdateTime())));
                } else {
                    viewHolder.tvSendTime.setVisibility(View.GONE);
                }
            }

            // Runs after the avatar and time header. It resets and then rebuilds every content and
            // status view on the holder, so leftovers from a recycled row are cleared.
            updateMessageViewState(viewHolder, message, position);

            // Stores the holder on the content frame so that click or long-click handlers given
            // only the view can reach the row's other views.
            viewHolder.contentFl.setTag(viewHolder);

            // Listeners are replaced on every bind because each one captures this call's position;
            // a recycled view keeping its old listener would report the wrong row.
            viewHolder.uploadErrorIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (errorIvClickListener != null) {
                        errorIvClickListener.onUploadErrorClick(v, position);
                    }
                }
            });
            // The file-failure icon and the general upload-error icon report to the same listener
            // with the row position.
            viewHolder.sendErrImageTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (errorIvClickListener != null) {
                        errorIvClickListener.onUploadErrorClick(v, position);
                    }
                }
            });
            viewHolder.contentFl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.onContentClick(v, position);
                    }
                }
            });
            // With no listener set, the long click returns false, so the event is not consumed and
            // normal handling goes on.
            viewHolder.contentFl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return contentLongClickListener != null && contentLongClickListener.onContentLongClick(v, position);
                }
            });
            // Pictures are drawn inside chatPiclay while contentFl is hidden, so the same click
            // and long-click callbacks are attached here as well.
            viewHolder.chatPiclay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.onContentClick(v, position);
                    }
                }
            });
            viewHolder.chatPiclay.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return contentLongClickListener != null && contentLongClickListener.onContentLongClick(v, position);
                }
            });
            // Tapping an incoming message's avatar opens the sender's contact details; tapping
            // your own avatar shows it full size.
            viewHolder.photoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isComing()) {
                        // mContext must be an Activity, because the code below casts it to start
                        // the details screen for a result and to set the slide transition.
                        // contactId is looked up by message id and the logged-in user's id.
                        Intent intent = new Intent(mContext, AnnotationUtil.get(ContactDetails_.class));
                        intent.putExtra("userId", message.getFromId());
                        MessageService ms = MessageService.getMessageService(ac);
                        long contactId = ms.getContactIdByMsgIdUserId(message.getClientMsgId(), ac.getLoginUserId());
                        intent.putExtra("contactId", contactId);
                        intent.putExtra("from", EnumType.StartActivityFrom.MessageDetails.ordinal());
                        ((Activity) mContext).startActivityForResult(intent, 1008);
                        ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        // The outgoing branch only needs a plain Context: it passes the avatar
                        // path and a default image resource to the large-picture screen.
                        Intent PhotoIntent = new Intent(mContext, ShowBigPicture_.class);
                        PhotoIntent.putExtra("DefaultImgRes", R.drawable.app_avatar_default);
                        PhotoIntent.putExtra("HeadLocapath", message.getAvatar());
                        mContext.startActivity(PhotoIntent);
                    }
                }
            });

        }
        return convertView;
    }

    public void setContentLongClickListener(onContentLongClickListener contentLongClickListener) {
        this.contentLongClickListener = contentLongClickListener;
    }

    public void setContentClickListener(onContentClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    public void setErrorIvClickListener(onUploadErrorIvClickListener errorIvClickListener) {
        this.errorIvClickListener = errorIvClickListener;
    }

    /**
     * This listener is called from the clickable span that hasNotBeFriend builds, with the
     * friend's nickname.
     */
    public void setFriendClickListener(onFriendClickListener friendClickListener) {
        this.friendClickListener = friendClickListener;
    }

    /**
     * Redraws one row in place without rebinding the whole list. Offset is the index among visible
     * children: if the first visible item is 12 and pos is 15, child 3 is refreshed.
     */
    private void updateView(int pos) {
        MessageBean message = messages.get(pos);
        int visiblePos = chatLv.getFirstVisiblePosition();
        int offset = pos - visiblePos;
        // A negative offset means the row is scrolled off above the screen; nothing is done,
        // because getView will bind it when it scrolls back.
        if (offset >= 0) {
            View view = chatLv.getChildAt(offset);
            // A null child means the row is below the visible area, so it falls back to a full
            // notifyDataSetChanged.
            if (view == null) {
                notifyDataSetChanged();
            } else {
                int pic = R.drawable.iv_chat_link_image_blue;
                if (!message.isComing()) {
                    pic = R.drawable.iv_chat_link_image_white;
                }
                // The holder is looked up with the same direction key getView used. A null holder
                // means the child holds a prompt layout or a layout for the other direction, so
                // the whole list is redrawn instead.
                ViewHolder viewHolder = (ViewHolder) view.getTag(pic);
                if (viewHolder == null) {
                    notifyDataSetChanged();
                } else {
                    // Repeats getView's width caps and avatar binding so that a partial redraw
                    // matches a full bind.
                    int width = (WindowUtils.getScreenWidth(mContext) * 3) / 5;
                    viewHolder.tvContent.setMaxWidth(width - 50);
                    viewHolder.linkContentTv.setMaxWidth(width - 100);
                    viewHolder.linkTitleTv.setMaxWidth(width - 100);
                    viewHolder.tvContent.setMinWidth(50);
                    updateAvatar(viewHolder, message);
                    String messageType = message.getMessageType();

                    updateMessageViewState(viewHolder, message, pos);
                    // Scrolls to an index equal to the list size, which moves the list toward its
                    // last row after each single-row update while need is true.
                    if (need)
                        chatLv.setSelection(messages.size());
                }
            }
        }
    }

    /**
     * Called on each countdown tick with milliseconds left. If the id is not found, position ends
     * up equal to the list size and message stays null, so the guard below skips the update.
     */
    private void updateCountTime(String msgID, long time) {

        int position = 0;
        MessageBean message = null;
        for (MessageBean msg : messages) {
            if (msg.getClientMsgId().equals(msgID)) {
                message = msg;
                break;
            }
            position++;
        }
        // Only the countdown label of a visible row is touched here, so ticking does not rebind
        // the row or move the list.
        int visiblePos = chatLv.getFirstVisiblePosition();
        int offset = position - visiblePos;
        if (offset >= 0 && message != null) {
            View view = chatLv.getChildAt(offset);
            if (view != null) {
                int pic = R.drawable.iv_chat_link_image_blue;
                if (!message.isComing()) {
                    pic = R.drawable.iv_chat_link_image_white;
                }
                ViewHolder viewHolder = (ViewHolder) view.getTag(pic);
                if (viewHolder != null) {
                    // Milliseconds become whole seconds before formatting: 125 400 ms left is
                    // passed to the formatter as 125.
                    viewHolder.countDownTimeTv.setText(StringUtils.getYearMonthDayHourMinuteSecond(mContext, time / 1000));
                }
            }
        }
    }

    public void setNeed(boolean need) {
        this.need = need;
    }

    /**
     * Lays out a bound row in fixed stages: a full reset, content by type (or a mask when the
     * content is hidden), status indicators by direction, a background pass, and finally the
     * decryption label. Later stages overwrite the backgrounds and visibilities set by earlier
     * ones.
     */
    public void updateMessageViewState(ViewHolder viewHolder, MessageBean message, int position) {
        String messageType = message.getMessageType();

        // isShowData false means the content stays hidden behind a mask image until it is
        // revealed.
        boolean isShowData = message.isShowData();
        // A local file whose status is HAS_READ is always shown as a file card, whatever its show
        // flag says.
        if (messageType.equals(EnumType.MessageType.LOCAL_FILE.value) && message.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value)) {
            isShowData = true;
        }

        // The reset hides every content and indicator view but leaves contentFl visible; each type
        // renderer then turns on only its own views.
        hideAllView(viewHolder, message);
        viewHolder.countDownTimeTv.setVisibility(View.GONE);

        if (isShowData) {
            viewHolder.maskIv.setVisibility(View.GONE);
            viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            // Types not listed here get no content view, only the reset state and the countdown
            // handling.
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
            } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
                localFileState(viewHolder, message);
            } else if (EnumType.MessageType.CLOUD_FILE.value.equals(messageType)) {
                cloudFileState(viewHolder, message);
            } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
                facesBigState(viewHolder, message);
            }
            // Countdown handling runs only for shown content; the masked branch uses
            // showCountDownTimeTV directly.
            countDown(viewHolder, message, position);
        } else {
            // For masked content, every content view is hidden and the mask is shown; the mask's
            // drawable is chosen next by destroyed or not-yet-destroyed state.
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
            showCountDownTimeTV(viewHolder, message);
            viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            if (EnumType.SendStatus.DESTROY.value.equals(message.getSendStatus())) {
                hasDestoryMessageState(viewHolder, message, message.getSendStatus(), isComming, messageType);
            } else {
                unDestoryMessageState(viewHolder, message, message.getSendStatus(), isComming, messageType);
            }
        }

        // Status handling: the revoke layout and the file progress shade are reset first, because
        // a later branch may turn them back on.
        String sendStatus = message.getSendStatus();
        viewHolder.abortLayout.setVisibility(View.GONE);
        viewHolder.file_shade.setVisibility(View.GONE);
        viewHolder.file_shade_time.setVisibility(View.GONE);
        // For outgoing messages the first matching status wins. Any status not listed falls to
        // sendStateDefault, which only clears indicators and sets the bubble background.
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
                hasNotBeFriend(viewHolder, message);
            } else if (sendStatus.equals(EnumType.SendStatus.DESTROY.value)) {
                sendStateHasDestory(viewHolder, message);
            } else if (sendStatus.equals(EnumType.SendStatus.ABOTRMESSAGE.value)) {
                dealAbotrMessage(viewHolder, message);
            } else if (sendStatus.equals(EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.value) || sendStatus.equals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value)) {
                hasReadCloud(viewHolder, message, messageType);
            } else {
                sendStateDefault(viewHolder, message);
            }
        } else {
            viewHolder.uploadingPb.setVisibility(View.GONE);
            viewHolder.uploadErrorIv.setVisibility(View.GONE);
            viewHolder.errorPromptTv.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.progressTv.setVisibility(View.GONE);
            viewHolder.chatVideoSize.setVisibility(View.GONE);
            viewHolder.chatVideoProgress.setVisibility(View.GONE);
            // Incoming local files show a download or read label; PROCESSING also shows a percent
            // overlay, e.g. a progress of 42 renders as 42%.
            if (message.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
                viewHolder.fileSendState.setVisibility(View.VISIBLE);
                if (message.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_has_no_download));
                } else if (message.getSendStatus().equals(EnumType.SendStatus.UNREAD.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.uploadingPb.setVisibility(View.GONE);
                    viewHolder.progressTv.setVisibility(View.GONE);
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
                    viewHolder.file_shade_time.setText(message.getSendProgress() + "%");
                    viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                    viewHolder.fileSendState.setVisibility(View.VISIBLE);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_downloading));
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left_li);
                } else if (message.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.uploadingPb.setVisibility(View.GONE);
                    viewHolder.progressTv.setVisibility(View.GONE);
                    viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_download_failed));
                }
            }
            // Incoming cloud files show a receive-state label; accepted and refused are read
            // through sendStatus, which holds the same value as message.getSendStatus().
            if (message.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value)) {
                viewHolder.fileSendState.setVisibility(View.VISIBLE);
                if (message.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.chat_cloud_file_not_receive));
                } else if (message.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.GRAY);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_read));
                } else if (message.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.GRAY);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.chat_cloud_file_receiving));
                } else if (message.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.uploadingPb.setVisibility(View.GONE);
                    viewHolder.progressTv.setVisibility(View.GONE);
                    viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                    viewHolder.fileSendState.setTextColor(Color.RED);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.file_download_failed));
                } else if (sendStatus.equals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.GRAY);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.chat_cloud_file_already_agree));
                } else if (sendStatus.equals(EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.value)) {
                    viewHolder.file_shade.setVisibility(View.GONE);
                    viewHolder.file_shade_time.setVisibility(View.GONE);
                    viewHolder.fileSendState.setTextColor(Color.GRAY);
                    viewHolder.fileSendState.setText(mContext.getString(R.string.chat_cloud_file_already_disagree));
                }
            }
            // Revoked incoming messages are laid out by dealAbotrMessage; a message still being
            // revoked only loses its countdown label.
            if (sendStatus.equals(EnumType.SendStatus.ABOTRMESSAGE.value)) {
                dealAbotrMessage(viewHolder, message);
            } else if (sendStatus.equals(EnumType.SendStatus.ABOTRMESSAGELIVING.value)) {
                dealAbortMessageLiving(viewHolder, message);
            }
        }
        // Background pass. It runs after the status stage, so for every type except NOTIFY the
        // background chosen here replaces any background set above.
        if (!EnumType.MessageType.NOTIFY.value.equals(messageType)) {
            if (message.isComing()) {

                // The local copy is looked up at AppConfig.HOST plus the account number,
                // /MSource/, and the file name taken from the message content.
                File file = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + FileUtils.getFileName(message.getContent()));
                // An incoming video that is not on disk, not destroyed and not revoked shows its
                // size and a download look instead of the plain bubble.
                if (!file.exists() && EnumType.MessageType.VIDEO.value.equals(messageType)
                        && !EnumType.SendStatus.DESTROY.value.equals(message.getSendStatus())
                        && !EnumType.SendStatus.ABOTRMESSAGE.value.equals(message.getSendStatus())) {
                    String fileSize = UnitConversion.getConverValue(message.getFileSize());
                    viewHolder.chatVideoSize.setVisibility(View.VISIBLE);
                    viewHolder.chatVideoIv.setVisibility(View.GONE);
                    viewHolder.chatVideoSize.setText(fileSize);
                    // A progress of 0 means the download has not started; otherwise the percent is
                    // shown, with -1 shown as 0%, so 37 renders as 37%.
                    if (message.getSendProgress() == 0) {
                        viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_undownload);
                    } else {
                        int progress = message.getSendProgress();
                        viewHolder.chatVideoProgress.setVisibility(View.VISIBLE);
                        viewHolder.chatVideoProgress.setText((progress == -1 ? 0 : progress) + "%");
                        viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_downloading);
                    }
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                }
            } else {
                // Outgoing links that are still live get the sending-style right background; every
                // other outgoing type gets the plain right bubble.
                if (EnumType.MessageType.LINK.value.equals(messageType) &&
                        !EnumType.SendStatus.DESTROY.value.equals(message.getSendStatus())
                        && !EnumType.SendStatus.ABOTRMESSAGE.value.equals(message.getSendStatus())
                        ) {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_right);
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
                }
            }
        }
        // The decryption label comes last, so a decryption failure's mask drawable replaces
        // whichever mask was chosen earlier.
        diaplayDescrysate(viewHolder, message);
    }

    /************************************* 不同类型的消息的显示start *************************************************/

    /**
     * 文本消息显示
     *
     * @param viewHolder
     * @param message
     */
    public void textTvState(ViewHolder viewHolder, MessageBean message) {
        // Shows plain text only: all media, link, picture and file views are hidden before
        // tvContent is filled.
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.VISIBLE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.fileLayout.setVisibility(View.GONE);
        // Text containing expression codes is turned into a SpannableString built from the trimmed
        // decrypted content; otherwise the raw decrypted text is set unchanged.
        if (FacesDataPageUtil.getInstace().isFaces(message.getDecryptContent())) {
            SpannableString spannableString = null;
            if (null == spannableString) {
                spannableString = FacesDataPageUtil.getInstace().getExpressionString(mContext, message.getDecryptContent().trim());
            } else {
                spannableString = message.getSpannableString();
            }
            viewHolder.tvContent.setSpanText(spannableString);
        } else {
            viewHolder.tvContent.setNormalText(message.getDecryptContent());
        }
        // Outgoing text is white and incoming text black, to match the right and left bubble
        // drawables.
        if (!message.isComing()) {
            viewHolder.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            viewHolder.tvContent.setTextColor(mContext.getResources().getColor(R.color.black));
        }
    }

    /**
     * 语音消息显示
     *
     * @param viewHolder
     * @param message
     */
    public void voiceTvState(ViewHolder viewHolder, MessageBean message) {
        // Shows the voice bar with its icon and the duration, formatted from the message's time
        // length through the paly_time string.
        viewHolder.voiceLay.setVisibility(View.VISIBLE);
        viewHolder.voiceIconIv.setVisibility(View.VISIBLE);
        viewHolder.voiceTimeTv.setVisibility(View.VISIBLE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.voiceTimeTv.setText(mContext.getString(R.string.paly_time, message.getTimeLength()));
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
    }

    /**
     * 大表情
     *
     * @param viewHolder
     * @param message
     */
    public void facesBigState(ViewHolder viewHolder, MessageBean message) {
        // A big-expression message carries its image bytes in the decrypted content, passed
        // through Base64.decode and loaded by Glide as an animated GIF with the source data cached
        // on disk.
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.voiceIconIv.setVisibility(View.GONE);
        viewHolder.voiceTimeTv.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        // Background resource 0 removes the bubble, so the animation is shown without a frame.
        viewHolder.contentFl.setBackgroundResource(0);
        viewHolder.anima_Image.setVisibility(View.VISIBLE);
        Glide.with(ac)
                .load(Base64.decode(message.getDecryptContent().getBytes()))
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(viewHolder.anima_Image);
    }

    /**
     * 图片消息显示
     *
     * @param viewHolder
     * @param message
     */
    public void imageTvState(ViewHolder viewHolder, MessageBean message) {
        // Pictures are drawn in chatPiclay, so contentFl is hidden; the send-success and
        // background stages also special-case PICTURE.
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.VISIBLE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.VISIBLE);
        viewHolder.contentFl.setVisibility(View.GONE);
        // The width is a quarter of the screen. The height is twice that unless both image
        // dimensions are known, in which case the aspect ratio is kept: screen 1080 gives 270
        // wide, and an 800×600 image gives 270×600/800, about 202 px high.
        int maxWidth = (WindowUtils.getScreenWidth(mContext)) / 4;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, (maxWidth * 2));
        if (message.getImageHeight() > 0 && message.getImageWidth() > 0) {
            params = new FrameLayout.LayoutParams(maxWidth, (int) (maxWidth * message.getImageHeight() / message.getImageWidth()));
        }
        // The same params go to the image and to its background view so that the two stay the same
        // size.
        viewHolder.chatPivIv.setLayoutParams(params);
        viewHolder.chatPicBg.setLayoutParams(params);
        viewHolder.chatPivIv.setScaleType(ImageView.ScaleType.FIT_XY);
        String str = message.getDecryptContent();
        LogUtil.i("MessageAdapter", str);
        // The decrypted content is passed to Glide as the image source, with a center crop and a
        // default picture if the load fails.
        Glide.with(ac).load(message.getDecryptContent()).centerCrop().error(R.drawable.app_pictures_default).into(viewHolder.chatPivIv);

    }

    /**
     * 视频消息显示
     *
     * @param viewHolder
     * @param message
     */
    public void videoTvState(ViewHolder viewHolder, MessageBean message) {
        // Only visibility is set for videos here; download size, progress and background are
        // decided in the background pass of updateMessageViewState.
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.VISIBLE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
    }

    /**
     * 超链接消息显示
     *
     * @param viewHolder
     * @param message
     */
    public void linkTvState(ViewHolder viewHolder, MessageBean message) {
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.VISIBLE);
        // An empty link body hides its view; a body with expression codes is rendered as spans,
        // like text messages.
        String linkContent = message.getLinkContent();
        if (TextUtils.isEmpty(linkContent)) {
            viewHolder.linkContentTv.setVisibility(View.GONE);
        } else {
            viewHolder.linkContentTv.setVisibility(View.VISIBLE);
            if (FacesDataPageUtil.getInstace().isFaces(linkContent)) {
                SpannableString spannableString = FacesDataPageUtil.getInstace().getExpressionString(mContext, linkContent.trim());
                viewHolder.linkContentTv.setSpanText(spannableString);
            } else {
                viewHolder.linkContentTv.setNormalText(linkContent);
            }
        }
        String linkDescription = message.getLinkDescription();
        String linkUri = message.getLinkUrl();
        // An empty description falls back to the raw URL, so the description line is visible in
        // both branches.
        if (TextUtils.isEmpty(linkDescription)) {
            viewHolder.linkDescriptionTv.setVisibility(View.VISIBLE);
            viewHolder.linkDescriptionTv.setText(linkUri);
        } else {
            viewHolder.linkDescriptionTv.setVisibility(View.VISIBLE);
            viewHolder.linkDescriptionTv.setText(linkDescription);
        }
        String linkTitle = message.getLinkTitle();
        if (TextUtils.isEmpty(linkTitle)) {
            viewHolder.linkTitleTv.setVisibility(View.GONE);
        } else {
            viewHolder.linkTitleTv.setVisibility(View.VISIBLE);
            viewHolder.linkTitleTv.setText(linkTitle);
        }
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        LogUtil.e("jdoe", "3HTML_ISVIDEO=============" + message.getFileType());
        // Picks the link thumbnail in order: a video icon for LINKVIDEO file types, then the local
        // image path, then the remote image URL, then the default drawable for the message's
        // direction.
        if (message.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
            viewHolder.linkImageTV.setImageResource(R.drawable.iv_chat_link_video_white);
        } else if (message.getLinkImageLocalPath() != null && !TextUtils.isEmpty(message.getLinkImageLocalPath())) {
            Glide.with(ac)
                    .load(message.getLinkImageLocalPath())
                    .error(R.drawable.iv_chat_link_image_blue)
                    .into(viewHolder.linkImageTV);
        } else if (message.getLinkImageURL() != null && !TextUtils.isEmpty(message.getLinkImageURL())) {
            Glide.with(ac)
                    .load(message.getLinkImageURL())
                    .placeholder(R.drawable.iv_chat_link_image_blue)
                    .error(R.drawable.iv_chat_link_image_blue)
                    .into(viewHolder.linkImageTV);
            // When the thumbnail comes from a remote URL, the message is also handed to
            // MessageService.getImageFiles with the person chat type.
            MessageService.getMessageService(ac).getImageFiles(message, EnumType.CHATTYPE.PERSON.value);
        } else {
            int defaultPic = R.drawable.iv_chat_link_image_blue;
            if (!message.isComing()) {
                defaultPic = R.drawable.iv_chat_link_image_white;
            }
            viewHolder.linkImageTV.setImageResource(defaultPic);
        }
    }

    /**
     * 本地文件显示
     *
     * @param viewHolder
     * @param message
     */
    public void localFileState(ViewHolder viewHolder, MessageBean message) {
        // Builds the file card: an icon for the file type, the file name, and the size converted
        // to readable units by UnitConversion.
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.fileLayout.setVisibility(View.VISIBLE);
        int imgId = ImageTypeIcon.getFileTypeImage(message.getFileType());
        viewHolder.fileImageTv.setBackgroundResource(imgId);
        viewHolder.fileTitleTv.setText(message.getFileName());
        String fileSize = UnitConversion.getConverValue(message.getFileSize());
        viewHolder.fileSizeTv.setText(fileSize);
    }

    /**
     * 云文件显示
     *
     * @param viewHolder
     * @param message
     */
    public void cloudFileState(ViewHolder viewHolder, MessageBean message) {
        // Cloud files use the same card as local files, plus the fileAbotr overlay with a
        // background chosen by direction.
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.fileLayout.setVisibility(View.VISIBLE);
        viewHolder.fileAbotr.setVisibility(View.VISIBLE);
        if (message.isComing()) {
            viewHolder.fileAbotr.setBackgroundResource(R.drawable.chat_cloud_file_right);
        } else {
            viewHolder.fileAbotr.setBackgroundResource(R.drawable.chat_cloud_file_left);
        }
        int imgId = ImageTypeIcon.getFileTypeImage(message.getFileType());
        viewHolder.fileImageTv.setBackgroundResource(imgId);
        viewHolder.fileTitleTv.setText(message.getFileName());
        String fileSize = UnitConversion.getConverValue(message.getFileSize());
        viewHolder.fileSizeTv.setText(fileSize);
    }

    /**
     * 倒计时显示
     *
     * @param viewHolder
     * @param message
     */
    public void countDown(ViewHolder viewHolder, final MessageBean message, int position) {
        // A countdown runs only for incoming messages or read outgoing ones, and only when the
        // live time is neither -1 nor 0; other messages fall back to showCountDownTimeTV.
        if ((message.isComing() || message.getSendStatus().equals(EnumType.SendStatus.HAS_READ.value))
                && message.getLiveTime() != -1
                && message.getLiveTime() != 0) {
            // The time left is the destroy timestamp minus now: a destroy time 90 000 ms ahead
            // gives a 90 s timer ticking once per second.
            final long downTime = message.getDestroyTime() - System.currentTimeMillis();
            viewHolder.countDownTimeTv.setVisibility(View.VISIBLE);
            if (downTime > 0) {
                viewHolder.countDownTimeTv.setVisibility(View.VISIBLE);
                // A timer is created here only if DataSaver.mRemainTimeMap already has an entry
                // for this id; with no entry, the label is made visible but no timer starts.
                if (DataSaver.mRemainTimeMap.get(message.getClientMsgId()) != null) {
                    long remainTime = downTime;
                    // Any earlier timer for this id is cancelled first. Rebinding the same row
                    // calls this again, and without the cancel two timers would tick and finish
                    // for one message.
                    if (DataSaver.mCountDownTimerMap.get(message.getClientMsgId()) != null) {
                        DataSaver.mCountDownTimerMap.get(message.getClientMsgId()).cancel();
                    }
                    CountDownTimer mCountDownTimerThird = new CountDownTimer(remainTime, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Each tick updates the visible label in place and stores the
                            // remaining milliseconds under the message id.
                            updateCountTime(message.getClientMsgId(), millisUntilFinished);
                            DataSaver.mRemainTimeMap.put(message.getClientMsgId(), millisUntilFinished);
                        }

                        @Override
                        public void onFinish() {
                            // If the message has left the list, the finish is ignored. Otherwise
                            // the message is deleted through UIHelper, marked hidden and
                            // destroyed, and the list is redrawn into its destroyed mask.
                            if (messages == null || !messages.contains(message)) return;
                            String messageId = message.getClientMsgId();
                            Map<String, String> map = new HashMap<>();
                            map.put("messageId", messageId);
                            UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.ONE.value);
                            message.setShowData(false);
                            message.setSendStatus(EnumType.SendStatus.DESTROY.value);
                            notifyDataSetChanged();
                        }
                    };
                    mCountDownTimerThird.start();
                    // The timer is stored by id so that the next bind, or other code reading
                    // DataSaver, can cancel it.
                    DataSaver.mCountDownTimerMap.put(message.getClientMsgId(), mCountDownTimerThird);
                }
            } else {
                // When the destroy time has already passed, the label stays visible with whatever
                // text it last had, and no timer is started.
                viewHolder.countDownTimeTv.setVisibility(View.VISIBLE);
            }
        } else {
            showCountDownTimeTV(viewHolder, message);
        }
    }

    /**  *************************************不同类型的消息的显示end*************************************************  */

    /**
     * 消息已经销毁状态
     *
     * @param viewHolder
     * @param message
     * @param sendStatus
     * @param isComming
     * @param messageType
     */
    public void hasDestoryMessageState(ViewHolder viewHolder, MessageBean message, String sendStatus, boolean isComming, String messageType) {
        // Picks the destroyed-state mask by type and direction. Local files instead show their
        // card with the delete overlay and a white read label.
        viewHolder.countDownTimeTv.setVisibility(View.GONE);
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
            if (isComming) {
                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_picture_destroy_left_mask);
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_picture_destroy_right_mask);
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        } else if (EnumType.MessageType.VIDEO.value.equals(messageType)) {
            if (isComming) {
                viewHolder.chatVideoSize.setVisibility(View.GONE);
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_destroy_left_mask);
            } else {
                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_destroy_right_mask);
            }
        } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
            viewHolder.maskIv.setVisibility(View.GONE);
            viewHolder.fileAbotr.setVisibility(View.VISIBLE);
            viewHolder.fileLayout.setVisibility(View.VISIBLE);
            viewHolder.fileImageTv.setVisibility(View.VISIBLE);
            viewHolder.fileTitleTv.setVisibility(View.VISIBLE);
            viewHolder.fileTitleTv.setText(message.getFileName());
            viewHolder.fileSizeTv.setVisibility(View.VISIBLE);
            String fileSize = UnitConversion.getConverValue(message.getFileSize());
            viewHolder.fileSizeTv.setText(fileSize);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_read));
            viewHolder.fileSendState.setTextColor(Color.WHITE);
            if (isComming) {
                viewHolder.fileAbotr.setBackgroundResource(R.drawable.friend_circle_msg_file_image_delete_left);
            } else {
                viewHolder.fileAbotr.setBackgroundResource(R.drawable.friend_circle_msg_file_image_delete_right);
            }
        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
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
     * 消息未销毁状态
     *
     * @param viewHolder
     * @param message
     * @param sendStatus
     * @param isComming
     * @param messageType
     */
    public void unDestoryMessageState(ViewHolder viewHolder, MessageBean message, String sendStatus, boolean isComming, String messageType) {

        // Picks the mask shown before a hidden message is opened, by type and direction; local and
        // cloud files skip the mask and render their full card.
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
            // A video that is not yet downloaded hides the mask and shows the download background
            // instead, using the same MSource path rule as the background pass.
            File file = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + FileUtils.getFileName(message.getContent()));
            if (!file.exists()) {
                viewHolder.maskIv.setVisibility(View.GONE);
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_undownload);
            } else if (isComming) {
                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_left_mask);
            } else {
                viewHolder.maskIv.setBackgroundResource(R.drawable.chat_video_right_mask);
            }
        } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
            localFileState(viewHolder, message);
        } else if (EnumType.MessageType.CLOUD_FILE.value.equals(messageType)) {
            cloudFileState(viewHolder, message);
        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
            viewHolder.contentFl.setVisibility(View.VISIBLE);
            if (isComming) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                viewHolder.maskIv.setBackgroundResource(R.drawable.face_big_mask_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
                viewHolder.maskIv.setBackgroundResource(R.drawable.face_big_mask_right);
            }
        } else {
            // Any other type shows a red fallback text in place of a mask, with no countdown
            // label.
            viewHolder.maskIv.setVisibility(View.GONE);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.tvContent.setTextColor(Color.RED);
            viewHolder.tvContent.setNormalText(R.string.message_else_left_play_three);
            viewHolder.countDownTimeTv.setVisibility(View.GONE);
        }
    }

    /**
     * 消息发送成功
     *
     * @param viewHolder
     * @param message
     * @param messageType
     */
    public void sendSucc(ViewHolder viewHolder, MessageBean message, String messageType) {
        // Files report success in fileSendState inside the card; other types use the statusTv line
        // under the bubble.
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.sendErrImageTv.setVisibility(View.GONE);
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || EnumType.MessageType.CLOUD_FILE.value.equals(messageType)) {
            viewHolder.file_shade.setVisibility(View.GONE);
            viewHolder.file_shade_time.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_send_success));
        } else {
            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_send_success));
        }
        // Pictures keep contentFl hidden because they are drawn in chatPiclay; big expressions
        // only make sure the frame is visible.
        if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
            viewHolder.contentFl.setVisibility(View.GONE);
        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
            viewHolder.contentFl.setVisibility(View.VISIBLE);
        } else {
            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
    }

    /**
     * 消息已经送达
     *
     * @param viewHolder
     * @param message
     * @param messageType
     */
    public void sendArriver(ViewHolder viewHolder, MessageBean message, String messageType) {
        // Delivered state: indicators are cleared and a delivered label is placed on the file card
        // or on the status line, depending on the type.
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        viewHolder.sendErrImageTv.setVisibility(View.GONE);
        if (!messageType.equals(EnumType.MessageType.NOTIFY.value)) {
            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || EnumType.MessageType.CLOUD_FILE.value.equals(messageType)) {
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_served));
        } else {
            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_has_been_served));
        }
    }

    /**
     * 消息已读
     *
     * @param viewHolder
     * @param message
     * @param messageType
     */
    public void hasRead(ViewHolder viewHolder, MessageBean message, String messageType) {
        // Read state: only local files put the label on the card; cloud files and every other type
        // use the gray status line.
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        viewHolder.sendErrImageTv.setVisibility(View.GONE);
        if (!messageType.equals(EnumType.MessageType.NOTIFY.value)) {
            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.message_status_has_been_read));
        } else {
            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setTextColor(Color.GRAY);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_has_been_read));
        }
    }

    /**
     * Used for outgoing cloud files that the receiver has accepted or refused. Accepted picks the
     * agree string and any other status picks the disagree string; other types get the gray read
     * label.
     */
    public void hasReadCloud(final ViewHolder viewHolder, MessageBean message, String messageType) {
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        if (message.isComing()) {
            viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
        } else {
            viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
        }
        if (EnumType.MessageType.CLOUD_FILE.value.equals(messageType)) {
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            int i = message.getSendStatus().equals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value) ?
                    R.string.chat_cloud_file_already_agree
                    : R.string.chat_cloud_file_already_disagree;
            viewHolder.fileSendState.setText(mContext.getString(i));
        } else {
            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.VISIBLE);
            viewHolder.statusTv.setTextColor(Color.GRAY);
            viewHolder.statusTv.setText(mContext.getString(R.string.message_status_has_been_read));
        }
    }

    /**
     * 消息正在发送中
     *
     * @param viewHolder
     * @param message
     * @param messageType
     */
    public void sendOnGoing(ViewHolder viewHolder, MessageBean message, String messageType) {
        // Text, link and big-expression messages show a spinner. Media and files show the
        // file-sending label plus a percent placed by type, e.g. a progress of 55 renders as 55%.
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        if (EnumType.MessageType.TEXT.value.equals(messageType) || EnumType.MessageType.LINK.value.equals(messageType)
                || EnumType.MessageType.NOTIFY.value.equals(messageType)) {
            viewHolder.uploadingPb.setVisibility(View.VISIBLE);
            viewHolder.progressTv.setVisibility(View.GONE);
            viewHolder.chatPiclay.setVisibility(View.GONE);
            viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        } else {
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.VISIBLE);
            viewHolder.fileSendState.setText(mContext.getString(R.string.file_sending));
            viewHolder.uploadingPb.setVisibility(View.GONE);
            // Picture progress overlays the picture; video and voice use progressTv on a sending
            // background; local files show a shaded percent over the card. Cloud files get only
            // the sending label.
            if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
                viewHolder.progressTv.setVisibility(View.GONE);
                viewHolder.chatPicProgressTv.setVisibility(View.VISIBLE);
                viewHolder.chatPicProgressTv.setText(message.getSendProgress() + "%");
            } else if (EnumType.MessageType.VIDEO.value.equals(messageType) || EnumType.MessageType.VOICE.value.equals(messageType)) {
                viewHolder.progressTv.setVisibility(View.VISIBLE);
                viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                viewHolder.progressTv.setText(message.getSendProgress() + "%");
                if (message.isComing()) {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_left);
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_right);
                }
            } else if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
                viewHolder.chatPicProgressTv.setVisibility(View.GONE);
                if (message.isComing()) {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_left);
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_sending_right);
                }
                viewHolder.file_shade.setVisibility(View.VISIBLE);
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
     * 非好友关系，显示无权限提示
     *
     * @param viewHolder
     * @param message
     */
    public void hasNotBeFriend(ViewHolder viewHolder, MessageBean message) {
        // Shown when the receiver is not a friend: a prompt naming them, with a clickable action
        // at the end.
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.VISIBLE);
        viewHolder.progressTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        if (!message.getMessageType().equals(EnumType.MessageType.NOTIFY.value)) {
            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        // Concatenation with an empty string turns a null nickname into the text null, and a null
        // action string the same way, so the span math below always has a string to work on.
        final String friendName = "" + message.getFriendNickName();
        String action = "" + mContext.getString(R.string.message_no_competence_promtp_action);
        String promtp = mContext.getString(R.string.message_no_competence_promtp, friendName) + action;
        SpannableString spanableInfo = new SpannableString(promtp);
        // The span covers exactly the trailing action text. For example, a 24-character prompt
        // whose action is 4 characters gives a span from 20 to 24.
        int start = promtp.length() - action.length();
        int end = spanableInfo.length();

        spanableInfo.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View v) {
                if (friendClickListener != null) {
                    friendClickListener.onFriendClick(friendName);
                }
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewHolder.errorPromptTv.setText(spanableInfo);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the action
        // text would not react.
        viewHolder.errorPromptTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Destroyed outgoing messages show no status indicators, only the directional bubble
     * background; big expressions keep their frameless look.
     */
    public void sendStateHasDestory(ViewHolder viewHolder, MessageBean message) {
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        if (!message.getMessageType().equals(EnumType.MessageType.NOTIFY.value)) {
            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }

    }

    /**
     * For incoming content that contains mp4 and is not in the local MSource folder, the download
     * background is used; everything else gets the plain bubble for its direction.
     */
    public void sendStateDefault(ViewHolder viewHolder, MessageBean message) {
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        if (!message.getMessageType().equals(EnumType.MessageType.NOTIFY.value)) {
            if (message.isComing()) {
                File file = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + FileUtils.getFileName(message.getContent()));
                if (!file.exists() && message.getContent().contains("mp4")) {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_video_undownload);
                } else {
                    viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
                }
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
    }

    /**
     * Local and cloud files never show the decryption label. For other types, only the decrypting
     * state shows text, and a failure swaps the mask drawable without changing the mask's
     * visibility.
     */
    public void diaplayDescrysate(ViewHolder viewHolder, MessageBean message) {
        if (!message.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value) && !message.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value)) {
            int decryptStatus = message.getDecryptStatus();
            if (decryptStatus == EnumType.DecryptStatus.DESCRYPT_ING.value) {
                viewHolder.decryptTv.setVisibility(View.VISIBLE);
                viewHolder.decryptTv.setText(R.string.message_status_decryption_ing);
            } else if (decryptStatus == EnumType.DecryptStatus.DESCRYPT_OVER.value) {
                viewHolder.decryptTv.setVisibility(View.GONE);
            } else if (decryptStatus == EnumType.DecryptStatus.NOT_YET.value) {
                viewHolder.decryptTv.setVisibility(View.GONE);
            } else if (decryptStatus == EnumType.DecryptStatus.DESCRYPT_FAILED.value) {
                viewHolder.decryptTv.setVisibility(View.GONE);
                viewHolder.maskIv.setBackgroundResource(R.drawable.message_decryption_failed_mark);
            }
        } else {
            viewHolder.decryptTv.setVisibility(View.GONE);
        }
    }

    /**
     * 消息已经发送失败
     *
     * @param viewHolder
     * @param message
     * @param messageType
     */
    public void sendFailed(ViewHolder viewHolder, MessageBean message, String messageType) {
        // Failed files show sendErrImageTv on the card, other types show uploadErrorIv; getView
        // wires both to errorIvClickListener with the row position.
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        if (!messageType.equals(EnumType.MessageType.NOTIFY.value)) {
            if (message.isComing()) {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
            } else {
                viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
            }
        }
        if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType) || EnumType.MessageType.CLOUD_FILE.value.equals(messageType)) {
            viewHolder.fileSendState.setVisibility(View.GONE);
            viewHolder.file_shade.setVisibility(View.GONE);
            viewHolder.uploadErrorIv.setVisibility(View.GONE);
            viewHolder.file_shade_time.setVisibility(View.GONE);
            viewHolder.sendErrImageTv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.sendErrImageTv.setVisibility(View.GONE);
            viewHolder.uploadErrorIv.setVisibility(View.VISIBLE);
        }
    }

    /************************************* 显示头像start *************************************************/
    public void updateAvatar(ViewHolder viewHolder, MessageBean message) {
        // The sender's profile is read from the local database on every bind, and its local head
        // path is preferred over the remote avatar.
        UserBean userBean = personalDb.getMyInfo(message.getFromId());
        if (userBean.getHeadLocalPath() != null && !TextUtils.isEmpty(userBean.getHeadLocalPath())) {
            // The last loaded path is kept under the keyed tag glide_uri, so rebinding a row with
            // the same avatar skips the reload; a keyed tag is used because Glide uses the view's
            // plain tag for its own request.
            if (viewHolder.photoIv.getTag(R.id.glide_uri) == null ||
                    !userBean.getHeadLocalPath().equals(viewHolder.photoIv.getTag(R.id.glide_uri).toString().trim())) {
                Glide.with(ac)
                        .load(userBean.getHeadLocalPath())
                        .transform(new GlideRoundTransform(ac))
                        .error(R.drawable.app_avatar_default)
                        .into(viewHolder.photoIv);
                viewHolder.photoIv.setTag(R.id.glide_uri, userBean.getHeadLocalPath());
            }
        } else {
            String value = ControlVersion.getHttpHeaderAddress(userBean.getAvatar());
            if (value.contains("drawable") && !value.contains("http")) {
                int id = Integer.parseInt(value.replace("drawable://", ""));
                Glide.with(mContext.getApplicationContext())
                        .load(id)
                        .centerCrop()
                        .into(viewHolder.photoIv);
                viewHolder.photoIv.setTag(R.id.glide_uri, value);
            } else {
                // Remote avatars are reloaded on every bind; the tag is still updated so that a
                // later local-path check can compare against it.
                Glide.with(ac).load(value).transform(new GlideRoundTransform(ac)).placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).into(viewHolder.photoIv);
                viewHolder.photoIv.setTag(R.id.glide_uri, value);
            }
        }
    }
    /**  *************************************显示头像end*************************************************  */

    /**
     * 消息被撤销
     *
     * @param viewHolder
     * @param message
     */
    public void dealAbotrMessage(ViewHolder viewHolder, MessageBean message) {
        // Revoked message: local files show a revocation overlay on the card. Every other type
        // shows abortLayout, with its content cleared by hideAllView, except big expressions.
        if (message.isComing()) {
            viewHolder.contentFl.setBackgroundResource(R.drawable.chat_left);
        } else {
            viewHolder.contentFl.setBackgroundResource(R.drawable.chat_right);
        }
        if (message.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
            viewHolder.maskIv.setVisibility(View.GONE);
            viewHolder.abortLayout.setVisibility(View.GONE);
            viewHolder.fileAbotr.setVisibility(View.VISIBLE);
            viewHolder.countDownTimeTv.setVisibility(View.GONE);
            viewHolder.fileSendState.setVisibility(View.GONE);
            if (message.isComing()) {
                viewHolder.fileAbotr.setBackgroundResource(R.drawable.chat_file_revocation_left);
            } else {
                viewHolder.fileAbotr.setBackgroundResource(R.drawable.chat_file_revocation_right);
            }
        } else {
            viewHolder.abortLayout.setVisibility(View.VISIBLE);
            viewHolder.anima_Image.setVisibility(View.GONE);
            viewHolder.maskIv.setVisibility(View.GONE);
            viewHolder.fileAbotr.setVisibility(View.GONE);
            viewHolder.countDownTimeTv.setVisibility(View.GONE);
            viewHolder.statusTv.setVisibility(View.GONE);
            viewHolder.chatVideoIv.setVisibility(View.GONE);
            if (!message.getMessageType().equals(EnumType.MessageType.NOTIFY.value)) {
                hideAllView(viewHolder, message);
            }
        }
    }

    /**
     * 消息正在被撤销
     *
     * @param viewHolder
     * @param message
     */
    public void dealAbortMessageLiving(ViewHolder viewHolder, MessageBean message) {
        // While a revoke is in progress, only the countdown label is hidden; the rest of the row
        // keeps its layout.
        viewHolder.countDownTimeTv.setVisibility(View.GONE);
    }

    /**
     * 显示倒计时时间
     *
     * @param viewHolder
     * @param message
     */
    public void showCountDownTimeTV(ViewHolder viewHolder, MessageBean message) {
        // The live time is passed to the formatter as it is, whereas updateCountTime divides
        // milliseconds by 1000 first. For -1 or 0 the label's visibility is left as earlier steps
        // set it.
        if (message.getLiveTime() != -1 && message.getLiveTime() != 0) {
            viewHolder.countDownTimeTv.setVisibility(View.VISIBLE);
            viewHolder.countDownTimeTv.setText(StringUtils.getYearMonthDayHourMinuteSecond(mContext, message.getLiveTime()));
        }
    }

    /**
     * Baseline reset for recycled holders: it hides every content and indicator view except
     * abortLayout, the decryption label, the time header and the link thumbnail, and it makes
     * contentFl visible.
     */
    public void hideAllView(ViewHolder viewHolder, MessageBean message) {
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.chatPivIv.setVisibility(View.GONE);
        viewHolder.voiceIconIv.setVisibility(View.GONE);
        viewHolder.voiceTimeTv.setVisibility(View.GONE);
        viewHolder.voiceLay.setVisibility(View.GONE);
        viewHolder.chatVideoIv.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.progressTv.setVisibility(View.GONE);
        viewHolder.uploadingPb.setVisibility(View.GONE);
        viewHolder.uploadErrorIv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.file_shade.setVisibility(View.GONE);
        viewHolder.file_shade_time.setVisibility(View.GONE);
        viewHolder.statusTv.setVisibility(View.GONE);
        viewHolder.fileSendState.setVisibility(View.GONE);
        viewHolder.countDownTimeTv.setVisibility(View.GONE);
        viewHolder.errorPromptTv.setVisibility(View.GONE);
        viewHolder.maskIv.setVisibility(View.GONE);
        viewHolder.fileAbotr.setVisibility(View.GONE);
        viewHolder.fileLayout.setVisibility(View.GONE);
        viewHolder.contentFl.setVisibility(View.VISIBLE);
        viewHolder.anima_Image.setVisibility(View.GONE);
        viewHolder.linkLay.setVisibility(View.GONE);
        viewHolder.sendErrImageTv.setVisibility(View.GONE);
    }

    /**
     * Hides the revoke layout and the main content containers, including the file card, picture
     * frame and text.
     */
    public void hideAbortMessageFlag(ViewHolder viewHolder) {
        viewHolder.chatPicProgressTv.setVisibility(View.GONE);
        viewHolder.abortLayout.setVisibility(View.GONE);
        viewHolder.fileAbotr.setVisibility(View.GONE);
        viewHolder.fileLayout.setVisibility(View.GONE);
        viewHolder.chatPiclay.setVisibility(View.GONE);
        viewHolder.tvContent.setVisibility(View.GONE);
    }

    /**
     * View type codes returned by getItemViewType: 0 for incoming rows and 1 for outgoing rows.
     */
    public class IMsgViewType {
        static final int IMVT_COM_MSG = 0;
        static final int IMVT_TO_MSG = 1;
    }

    /**
     * Caches the row's child views once per inflated layout. The left and right layouts must both
     * define every id looked up here, or the matching field is null and the state methods throw
     * when they touch it.
     */
    public static class ViewHolder {
        public TextView tvSendTime;
        public ImageView photoIv;
        public SpanTextView tvContent;
        public ProgressBar uploadingPb;
        public ImageView uploadErrorIv;
        public LinearLayout voiceLay;
        public ImageView voiceIconIv;
        public TextView voiceTimeTv;
        public TextView errorPromptTv;
        public ImageView maskIv;
        public TextView statusTv;
        public TextView decryptTv;
        public ImageView chatPivIv;
        public ImageView chatVideoIv;
        public TextView countDownTimeTv;
        public LinearLayout linkLay;
        public SpanTextView linkContentTv;
        public TextView linkDescriptionTv;
        public TextView linkTitleTv;
        private FrameLayout contentFl;
        private TextView progressTv;
        private FrameLayout chatPiclay;
        private ImageView chatPicBg;
        private TextView chatPicProgressTv;
        private ImageView fileImageTv;
        private TextView fileTitleTv;
        private TextView fileSizeTv;
        private TextView fileSendState;
        private ImageView sendErrImageTv;
        private LinearLayout fileLayout;
        private TextView file_shade_time;
        private TextView file_shade;
        private RelativeLayout abortLayout;
        private ImageView fileAbotr;
        public ImageView linkImageTV;
        public ImageView anima_Image;
        private TextView chatVideoSize;
        private TextView chatVideoProgress;

        /**
         * The holder is built once for each inflated item view and stored on that view under the
         * direction key, so later binds skip these lookups.
         */
        public ViewHolder(View convertView) {
            tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            photoIv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            tvContent = (SpanTextView) convertView.findViewById(R.id.tv_chatcontent);
            uploadingPb = (ProgressBar) convertView.findViewById(R.id.pb_uploading);
            uploadErrorIv = (ImageView) convertView.findViewById(R.id.iv_uploading_error);
            voiceLay = (LinearLayout) convertView.findViewById(R.id.ll_voice_bg);
            voiceIconIv = (ImageView) convertView.findViewById(R.id.iv_play_record_icon);
            voiceTimeTv = (TextView) convertView.findViewById(R.id.tv_record_time);
            errorPromptTv = (TextView) convertView.findViewById(R.id.tv_chart_error_promtp);
            maskIv = (ImageView) convertView.findViewById(R.id.iv_message_details_mask);
            statusTv = (TextView) convertView.findViewById(R.id.tv_chat_status);
            decryptTv = (TextView) convertView.findViewById(R.id.tv_chat_decrypt_status);
            chatPivIv = (ImageView) convertView.findViewById(R.id.iv_chat_pic);
            chatVideoIv = (ImageView) convertView.findViewById(R.id.iv_chat_video);
            countDownTimeTv = (TextView) convertView.findViewById(R.id.tv_chat_count_down_time);
            linkLay = (LinearLayout) convertView.findViewById(R.id.ll_link_bg);
            linkContentTv = (SpanTextView) convertView.findViewById(R.id.tv_chat_link_content);
            linkDescriptionTv = (TextView) convertView.findViewById(R.id.tv_chat_link_desc);
            linkTitleTv = (TextView) convertView.findViewById(R.id.tv_chat_link_title);
            contentFl = (FrameLayout) convertView.findViewById(R.id.fl_chat_content);
            progressTv = (TextView) convertView.findViewById(R.id.tv_chat_progress);
            chatPiclay = (FrameLayout) convertView.findViewById(R.id.fl_chat_picture_content);
            chatPicBg = (ImageView) convertView.findViewById(R.id.iv_chat_pic_bg);
            chatPicProgressTv = (TextView) convertView.findViewById(R.id.tv_chat_pic_progress);
            fileImageTv = (ImageView) convertView.findViewById(R.id.friend_circle_msg_file_image);
            fileTitleTv = (TextView) convertView.findViewById(R.id.friend_circle_msg_filetitle);
            fileSizeTv = (TextView) convertView.findViewById(R.id.fruend_flie_msg_filesize);
            fileSendState = (TextView) convertView.findViewById(R.id.friend_circle_msg_file_sendstate);
            sendErrImageTv = (ImageView) convertView.findViewById(R.id.friend_circle_msg_file_upload_error);
            fileLayout = (LinearLayout) convertView.findViewById(R.id.friend_circle_msg_file_lv);
            file_shade_time = (TextView) convertView.findViewById(R.id.file_shade_time);
            file_shade = (TextView) convertView.findViewById(R.id.file_shade);
            abortLayout = (RelativeLayout) convertView.findViewById(R.id.fl_chat_end_abotr);
            fileAbotr = (ImageView) convertView.findViewById(R.id.friend_circle_msg_delete);
            linkImageTV = (ImageView) convertView.findViewById(R.id.iv_chat_link_image);
            anima_Image = (ImageView) convertView.findViewById(R.id.anima_image);
            chatVideoSize = (TextView) convertView.findViewById(R.id.chat_video_size);
            chatVideoProgress = (TextView) convertView.findViewById(R.id.tv_video_down_progress);
        }
    }

    /**
     * Called with the tapped error icon and the row position when a send or upload has failed.
     */
    public interface onUploadErrorIvClickListener {
        void onUploadErrorClick(View view, int position);
    }

    public interface onFriendClickListener {
        void onFriendClick(String nickName);
    }

    /**
     * Called with the tapped content frame or picture frame and the row's position.
     */
    public interface onContentClickListener {
        void onContentClick(View view, int position);
    }

    /**
     * The return value decides whether the long click is consumed; returning false lets normal
     * handling go on.
     */
    public interface onContentLongClickListener {
        boolean onContentLongClick(View view, int position);
    }
}
