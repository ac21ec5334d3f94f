package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.widget.GlideRoundTransform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat list rows show a display name, an avatar, an unread badge and a time. They also show either
 * a multi-select checkbox or delete and read actions.
 */
public class ChatAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<Chat> chats = new ArrayList<>();
    private AppContext ac = null;
    private Boolean countTv_visible = true;
    private boolean isMult = false;
    private SparseArray<Chat> multChat = new SparseArray<Chat>();
    private SparseArray<Boolean> checkStatus = new SparseArray<Boolean>();//控制checkbox的点击状态
    private OptionListener optionListener = null;

    public ChatAdapter(Context context, List<Chat> chats) {
        mContext = context;
        // The caller's list is kept by reference. Changes to it need notifyDataSetChanged.
        this.chats = chats;
        UIHelper.setHomePackage(context);
        mContext = context;
        ac = (AppContext) mContext.getApplicationContext();
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Chat getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The ViewHolder constructor stores itself as the view's tag, so recycled views can read
        // it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.chat_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Chat chat = getItem(position);
        // Only group chats read their own push setting. Person and notice chats always show a
        // numeric count.
        int isPush = EnumType.FriendCirclePush.YES.value; // 默认用户设置接受通知

        // 文本类
        if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            if (chat.isComing()) {
                String friendNikeName = chat.getFriendMarkName();
                // The name falls back from mark name to NiCheng to nickname. The literal string
                // "null" counts as empty. The last choice is used even if it is empty.
                if (TextUtils.isEmpty(friendNikeName)
                        || "null".equals(friendNikeName)) {
                    friendNikeName = chat.getFriendNiCheng();
                    if (TextUtils.isEmpty(friendNikeName)
                            || "null".equals(friendNikeName)) {
                        friendNikeName = chat.getFriendNikeName();
                    }
                }
                viewHolder.fromNameTv.setText(friendNikeName);
            } else {
                String friendNikeName = chat.getMarkName();
                if (TextUtils.isEmpty(friendNikeName)
                        || "null".equals(friendNikeName)) {
                    friendNikeName = chat.getNiCheng();
                    if (TextUtils.isEmpty(friendNikeName)
                            || "null".equals(friendNikeName)) {
                        friendNikeName = chat.getNickName();
                    }
                }
                viewHolder.fromNameTv.setText(friendNikeName);
            }
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
            String groupName = chat.getMarkName();
            isPush = chat.getIsPush();
            viewHolder.fromNameTv.setText(groupName);
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.NOTICE.value) {
            String groupName = mContext.getString(R.string.mixin_team);
            viewHolder.fromNameTv.setText(groupName);
        }

        setHeadImage(chat, viewHolder);

        // Both badge views are set on every path because a recycled row keeps its earlier
        // visibility. A group with push set to 0 shows a tiny red dot instead of the number.
        if (chat.getNotReadCount() > 0) {
            viewHolder.countTv.setVisibility(View.VISIBLE);
            viewHolder.countTv.setText("" + chat.getNotReadCount());
            if (isPush == EnumType.FriendCirclePush.NO.value) {
                viewHolder.countTv.setVisibility(View.GONE);
                viewHolder.redDotTiny.setVisibility(View.VISIBLE);
            } else {
                viewHolder.redDotTiny.setVisibility(View.GONE);
            }
        } else {
            viewHolder.countTv.setVisibility(View.GONE);
            viewHolder.redDotTiny.setVisibility(View.GONE);
        }
        // A time of 0 or less hides the time label.
        if (chat.getUpdateTime() > 0) {
            viewHolder.messageTimeTv.setVisibility(View.VISIBLE);
            viewHolder.messageTimeTv.setText(StringUtils.friendly_time(mContext, StringUtils.formatDate(new Date(chat.getUpdateTime()))));
        } else {
            viewHolder.messageTimeTv.setVisibility(View.GONE);
        }
        bindCheckClick(viewHolder, position);
        // Hides only the number, after the code above; the red dot may still show.
        if (!countTv_visible) {
            viewHolder.countTv.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void setHeadImage(Chat chat, ViewHolder view) {
        if (chat.getGroupFlag() == EnumType.CHATTYPE.NOTICE.value) {
            view.fromIdPicIv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo));
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
            // An explicit head path wins. Otherwise the avatar comes from the other party for
            // incoming chats and from the own account for outgoing ones.
            if (chat.getHeadPath() != null && !"".equals(chat.getHeadPath())) {
                Glide.with(ac).load(chat.getHeadPath())
                        .transform(new GlideRoundTransform(ac))
                        .error(R.drawable.app_avatar_default)
                        .into(view.fromIdPicIv);
            } else {
                String headPath;
                if (chat.isComing()) {
                    headPath = chat.getFriendAvatar();
                } else {
                    headPath = chat.getAvatar();
                }

                String HeadUrl = ControlVersion.getHttpHeaderAddress(headPath);
                if (HeadUrl.contains("drawable")) {
                    int resourceId = Integer.parseInt(HeadUrl.replace("drawable://", ""));
                    Glide.with(mContext.getApplicationContext())
                            .load(resourceId)
                            .centerCrop()
                            .into(view.fromIdPicIv);
                } else {
                    Glide.with(ac).load(HeadUrl)
                            .transform(new GlideRoundTransform(ac))
                            .placeholder(R.drawable.app_avatar_default)
                            .error(R.drawable.app_avatar_default)
                            .centerCrop()
                            .into(view.fromIdPicIv);
                }
            }
        } else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
            if (chat.getHeadPath() != null && !"".equals(chat.getHeadPath())) {
                Glide.with(ac).load(chat.getHeadPath()).transform(new GlideRoundTransform(ac))
                        .error(R.drawable.app_avatar_group)
                        .into(view.fromIdPicIv);
            } else {
                Glide.with(ac)
                        .load(ControlVersion.getHttpHeaderAddress(chat.getFriendAvatar()))
                        .transform(new GlideRoundTransform(mContext))
                        .error(R.drawable.app_avatar_group)
                        .placeholder(R.drawable.app_avatar_group)
                        .into(view.fromIdPicIv);
            }

        }
    }

    /**
     * Takes effect on the next getView, so the list must be refreshed.
     */
    public void setCountTv_visible(boolean flag) {
        this.countTv_visible = flag;
    }

    public class ViewHolder {

        ImageView fromIdPicIv;
        TextView fromNameTv;
        TextView messageTimeTv;
        TextView countTv;
        public CheckBox forward_chat_object_item_chekbox;
        ImageView chat_option_delete;
        TextView chat_option_read;
        ImageView redDotTiny;

        public ViewHolder(View view) {
            fromIdPicIv = (ImageView) view.findViewById(R.id.iv_message_item_from_pic);
            fromNameTv = (TextView) view.findViewById(R.id.tv_message_item_from_name);
            messageTimeTv = (TextView) view.findViewById(R.id.tv_message_item_time);
            countTv = (TextView) view.findViewById(R.id.tv_message_item_count);
            forward_chat_object_item_chekbox = (CheckBox) view.findViewById(R.id.forward_chat_object_item_chekbox);
            chat_option_delete = (ImageView) view.findViewById(R.id.chat_option_delete);
            chat_option_read = (TextView) view.findViewById(R.id.chat_option_read);
            redDotTiny = (ImageView) view.findViewById(R.id.red_dot_tiny);
            view.setTag(this);
        }
    }

    public void setMult(boolean isMult) {
        this.isMult = isMult;
    }

    public SparseArray<Chat> getMultChat() {
        return multChat;
    }

    /**
     * Replaces the selection map. It is keyed by list position.
     */
    public void setMultChat(SparseArray<Chat> multChat) {
        this.multChat = multChat;
    }

    /**
     * Checkbox states are keyed by list position. A missing entry or an empty map shows the box
     * unchecked.
     */
    public void setCheckStatus(SparseArray<Boolean> checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * Listeners are set again on every bind, so a recycled row reports its current position.
     */
    private void bindCheckClick(ViewHolder viewHolder, final int position) {
        if (isMult) {
            viewHolder.forward_chat_object_item_chekbox
                    .setVisibility(View.VISIBLE);
            if (checkStatus != null && checkStatus.size() > 0) {
                Boolean cbStatus = checkStatus.get(position);
                if (checkStatus.get(position) != null) {
                    viewHolder.forward_chat_object_item_chekbox.setChecked(cbStatus);
                } else {
                    viewHolder.forward_chat_object_item_chekbox.setChecked(false);
                }
            } else if ((checkStatus != null) && (checkStatus.size() == 0)) {
                viewHolder.forward_chat_object_item_chekbox.setChecked(false);
            }
        } else {
            viewHolder.chat_option_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a listener is set.
                    if (optionListener != null) {
                        optionListener.deleteOption(v, position);
                    }
                }
            });
            viewHolder.chat_option_read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (optionListener != null) {
                        optionListener.readOption(v, position);
                    }
                }
            });
        }
    }

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Receives the clicked view and the row position.
     */
    public interface OptionListener {
        public void deleteOption(View view, int position);

        public void readOption(View view, int position);
    }
}
