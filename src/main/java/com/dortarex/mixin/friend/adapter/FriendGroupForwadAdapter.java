/*
 * Backs a plain list of friend-circle groups, used without a checkbox. getView builds rows from
 * contact_list_item with the same letter headers and last-row count footer as the group adapter.
 * It picks the avatar source only by network state and draws both sources rounded, with the
 * default avatar on error. The list is held by reference, so the count and rows follow the
 * caller's list. getPositionForSection maps an index-bar character to a row by each group's first
 * letter.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupForwadAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext = null;
    private List<FriendCircleGroup> contacts = new ArrayList<FriendCircleGroup>();

    public FriendGroupForwadAdapter(Context context, List<FriendCircleGroup> contacts) {
        mContext = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The ViewHolder stored as the row's tag lets a recycled row skip the findViewById
        // lookups.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.tv_contact_list_item_letter);
            viewHolder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_contact_list_item_avatar);
            viewHolder.friendNameTv = (TextView) convertView.findViewById(R.id.tv_contact_list_item_friend_name);
            viewHolder.lineTv = (TextView) convertView.findViewById(R.id.tv_contact_list_item_line);
            viewHolder.lastTv = (TextView) convertView.findViewById(R.id.tv_last);
            viewHolder.lastLay = (LinearLayout) convertView.findViewById(R.id.ll_contact_item_last);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        FriendCircleGroup contact = contacts.get(position);
        // Headers rely on the list being sorted by letter. Row 0 always shows its letter; a later
        // row shows it only when it differs from the previous row's letter, and then hides the
        // divider.
        if (position == 0) {
            viewHolder.lineTv.setVisibility(View.GONE);
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(contact.getLetter());
        } else {
            viewHolder.lineTv.setVisibility(View.VISIBLE);
            String lastCatalog = contacts.get(position - 1).getLetter();
            if (contact.getLetter().equals(lastCatalog)) {
                viewHolder.tvLetter.setVisibility(View.GONE);
            } else {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(contact.getLetter());
                viewHolder.lineTv.setVisibility(View.GONE);
            }
        }
        // The footer uses the contact_list_menu count string; for example, 3 groups put it on row
        // 2 with the value 3.
        if (position == contacts.size() - 1) {
            viewHolder.lastLay.setVisibility(View.VISIBLE);
            viewHolder.lastTv.setText(mContext.getString(R.string.contact_list_menu_new_friend_count, contacts.size()));
        } else {
            viewHolder.lastLay.setVisibility(View.GONE);
        }
        if (contact != null) {
            // No glide_uri tag is kept here, so every bind starts a new Glide request. Online, it
            // loads the server address built from getGroupAvatar; offline, it loads
            // getLocalAvatar.
            if (NetworkHelper.isNetConnected(mContext)) {
                Glide.with(mContext.getApplicationContext())
                        .load(ControlVersion.getHttpHeaderAddress(contact.getGroupAvatar()))
                        .transform(new GlideRoundTransform(mContext))
                        .placeholder(R.drawable.app_avatar_default)
                        .error(R.drawable.app_avatar_default)
                        .into(viewHolder.avatarIv);
            } else {
                Glide.with(mContext.getApplicationContext())
                        .load(contact.getLocalAvatar())
                        .transform(new GlideRoundTransform(mContext))
                        .error(R.drawable.app_avatar_default)
                        .into(viewHolder.avatarIv);
            }
            String groupName = contact.getGroupName();
            viewHolder.friendNameTv.setText(groupName);
        }
        return convertView;
    }

    /**
     * Holds a row's child views, found once when the row is inflated.
     */
    static class ViewHolder {
        TextView tvLetter;
        ImageView avatarIv;
        TextView friendNameTv;
        TextView lineTv;
        TextView lastTv;
        LinearLayout lastLay;
    }

    @Override
    public int getPositionForSection(int section) {
        // '!' gives 0. Any other character returns the first matching index plus one, or -1 if no
        // letter starts with it. For example, letters A, C with 'C' give 2. Letters must be
        // non-empty.
        if (section != '!') {
            for (int i = 0; i < getCount(); i++) {
                FriendCircleGroup mContent = contacts.get(i);
                String sortStr = mContent.getLetter();
                char myChar = sortStr.toUpperCase().charAt(0);
                if (myChar == section) {
                    return i + 1;
                }
            }
            return -1;
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
