/*
 * Shows friend requests as rows with avatar, nickname and remark, and either accept and reject
 * buttons or a delete button depending on status. Accept taps go to onAgreeBtClickListener and
 * reject taps go to onContentLongClickListener, each with the row position. Delete is handled here
 * first: it asks BusinessService to delete the record by user id and friend id, removes the entry
 * from the list, and refreshes before notifying onDeleteClick. The list is held by reference, so
 * the caller's list shrinks too.
 */
package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.NewFriend;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.service.BusinessService;

import java.util.ArrayList;
import java.util.List;

public class NewFriendAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * The constructor replaces this empty list, and getCount dereferences whatever it receives, so
     * the argument must not be null.
     */
    private List<NewFriend> newFriends = new ArrayList<NewFriend>();

    private onAgreeBtClickListener onAgreeBtClickListener = null;
    private onContentLongClickListener contentLongClickListener = null;

    public NewFriendAdapter(Context context, List<NewFriend> newFriendList) {
        mContext = context;
        newFriends = newFriendList;
    }

    @Override
    public int getCount() {
        return newFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return newFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            // The holder is stored as the tag so that recycled rows skip the view lookups below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.new_friend_list_item,null);

            holder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_new_friend_list_item_avatar);
            holder.friendNameTv = (TextView) convertView.findViewById(R.id.tv_new_friend_list_item_friend_name);
            holder.acceptedBt = (LinearLayout) convertView.findViewById(R.id.tv_new_friend_list_item_accepted);
            holder.rejectBt = (LinearLayout) convertView.findViewById(R.id.tv_new_friend_list_item_reject);
            holder.deleteBt = (LinearLayout) convertView.findViewById(R.id.tv_new_friend_list_item_delete);
            holder.remarkTv = (TextView) convertView.findViewById(R.id.tv_new_friend_list_item_remarks);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NewFriend newFriend = newFriends.get(position);
        // A row whose entry is null skips image and text binding and takes the delete-button
        // branch below.
        if(newFriend!=null){
            Glide.with(mContext.getApplicationContext()).load(newFriend.getAvatar()).placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).into(holder.avatarIv);
            holder.friendNameTv.setText(newFriend.getNickName());
            // Concatenating with an empty string turns the remark into text, and a null remark
            // shows as empty rather than as "null".
            holder.remarkTv.setText(newFriend.getRemark() == null ? "" : ""+newFriend.getRemark());
        }

        // Only a status equal to the APPLY value shows accept and reject. Any other status,
        // including null, shows only delete.
        if(newFriend!=null && EnumType.FriendStatus.APPLY.value.equals(newFriend.getStatus())){
            holder.acceptedBt.setVisibility(View.VISIBLE);
            holder.rejectBt.setVisibility(View.VISIBLE);
            holder.deleteBt.setVisibility(View.GONE);
        }else{
            holder.rejectBt.setVisibility(View.GONE);
            holder.acceptedBt.setVisibility(View.GONE);
            holder.deleteBt.setVisibility(View.VISIBLE);
        }

        // Listeners are bound again on each pass because a recycled row would otherwise report an
        // earlier position.
        holder.acceptedBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAgreeBtClickListener != null){
                    onAgreeBtClickListener.onAgreeBtClick(v,position);
                }
            }
        });
        // Reject taps are forwarded to the content-long-click listener, and its boolean result is
        // ignored.
        holder.rejectBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentLongClickListener != null){
                    contentLongClickListener.onContentLongClick(v,position);
                }
            }
        });

        holder.deleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newFriend is captured at bind time, so the delete acts on the entry shown in
                // this row.
                BusinessService.getBusinessService(AppContext.getApplication()).deleteNewFriend(newFriend.getUserId(),newFriend.getFriendId());
                // The entry is removed by object, not by index. notifyDataSetChanged then binds
                // again, so later rows move up one position, while onDeleteClick receives the
                // removed row's old position.
                newFriends.remove(newFriend);
                notifyDataSetChanged();
                if (onAgreeBtClickListener != null){
                    onAgreeBtClickListener.onDeleteClick(v,position);
                }
            }
        });


        return convertView;
    }

    public void setContentLongClickListener(onContentLongClickListener contentLongClickListener) {
        this.contentLongClickListener = contentLongClickListener;
    }

    public void setOnAgreeBtClickListener(onAgreeBtClickListener onAgreeBtClickListener) {
        this.onAgreeBtClickListener = onAgreeBtClickListener;
    }

    public interface onContentLongClickListener {
        boolean onContentLongClick(View v, int position);
    }

    /**
     * Accept and delete taps both report through this one interface.
     */
    public interface onAgreeBtClickListener{
        void onAgreeBtClick(View v,int position);
        void onDeleteClick(View v,int position);
    }


    class ViewHolder {
        ImageView avatarIv;
        TextView friendNameTv;
        TextView remarkTv;
        LinearLayout acceptedBt;
        LinearLayout rejectBt;
        LinearLayout deleteBt;
        TextView tv_request_result;
    }

}
