/*
 * Backs a list of friend-circle users built from contact_list_item rows with the same sorted
 * letter headers and last-row count footer as the group adapters. For each user, getView picks an
 * avatar source and a display name. A non-blank trimmed local avatar wins and is cached against
 * the glide_uri view tag. Otherwise the server address is used when online, else the local value.
 * The name falls back through four fields in order. The constructor keeps the caller's list by
 * reference, and getPositionForSection maps an index-bar character to a row.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.dortarex.mixin.friend.bean.FriendCircleUser;

import java.util.ArrayList;
import java.util.List;

public class FriendMemberAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext = null;
    private List<FriendCircleUser> contacts = new ArrayList<FriendCircleUser>();

    public FriendMemberAdapter(Context context, List<FriendCircleUser> contacts) {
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
        FriendCircleUser contact = contacts.get(position);
        // Row 0 always shows its letter. Later rows show it only when it differs from the letter
        // before, in which case the divider is hidden. For example, B, B, D give headers on rows 0
        // and 2.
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
        // Only the last row shows the footer with the list size; other rows hide it because a
        // recycled view may still carry it.
        if (position == contacts.size() - 1) {
            viewHolder.lastLay.setVisibility(View.VISIBLE);
            viewHolder.lastTv.setText(mContext.getString(R.string.contact_list_menu_new_friend_count, contacts.size()));
        } else {
            viewHolder.lastLay.setVisibility(View.GONE);
        }
        if (contact != null) {
            // Trimmed once, so a path with surrounding spaces is both loaded and compared in
            // trimmed form.
            final String headPath = contact.getLocalAvatar() != null ? contact.getLocalAvatar().toString().trim() : null;
            if (headPath != null && !TextUtils.isEmpty(headPath)) {
                // Skipping a path equal to the stored tag stops a repeated bind from reloading the
                // same image. The local avatar is loaded without rounding or placeholders.
                if (viewHolder.avatarIv.getTag(R.id.glide_uri) == null || !headPath.equals(viewHolder.avatarIv.getTag(R.id.glide_uri).toString().trim())) {
                    Glide.with(mContext.getApplicationContext())
                            .load(headPath)
                            .into(viewHolder.avatarIv);
                    viewHolder.avatarIv.setTag(R.id.glide_uri, headPath);
                }
            } else {
                // Without a local path, the server address from getAccountAvatar is loaded rounded
                // when online. Offline, it loads getLocalAvatar(), which is null or blank here.
                if (NetworkHelper.isNetConnected(mContext)) {
                    Glide.with(mContext.getApplicationContext())
                            .load(ControlVersion.getHttpHeaderAddress(contact.getAccountAvatar()))
                            .transform(new GlideRoundTransform(mContext))
                            .placeholder(R.drawable.app_avatar_default)
                            .error(R.drawable.app_avatar_default)
                            .into(viewHolder.avatarIv);
                } else {
                    Glide.with(mContext.getApplicationContext())
                            .load(contact.getLocalAvatar())
                            .transform(new GlideRoundTransform(mContext))
                            .into(viewHolder.avatarIv);
                }
                // Clearing the tag makes the next local-path bind of this recycled view load
                // rather than match a stale path.
                viewHolder.avatarIv.setTag(R.id.glide_uri, null);
            }
            // The first non-empty of mark, account mark, nickname and account name is shown. For
            // example, an empty mark and account mark with nickname "Li" shows "Li". If all are
            // empty, the last value is used as is.
            String name = contact.getMark();
            if (TextUtils.isEmpty(name)) {//备注>账号备注>昵称>用户名称
                name = contact.getAccountMark();
                if (TextUtils.isEmpty(name)) {
                    name = contact.getAccountNicheng();
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getAccountName();
                    }
                }
            }
            viewHolder.friendNameTv.setText(name);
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
        // '!' gives 0. Any other character returns one past the first index whose upper-cased
        // letter starts with it, or -1 when none does. For example, letters A, M, M with 'M'
        // return 2. Each letter must be non-empty.
        if (section != '!') {
            for (int i = 0; i < getCount(); i++) {
                FriendCircleUser mContent = contacts.get(i);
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
