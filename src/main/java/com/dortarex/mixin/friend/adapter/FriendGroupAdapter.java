/*
 * Backs a list of friend-circle groups, with an optional multi-select checkbox on each row.
 * getView reuses or inflates a contact_list_item row and sets a letter header when the group's
 * letter differs from the row before. It shows a footer with the total count on the last row and
 * loads the avatar with Glide, then calls bindCheckClick to tick the checkbox from checkStatus.
 * The list given to the constructor is kept by reference. setMult and setCheckStatus only show on
 * screen when rows are next bound. getPositionForSection maps an index-bar character to a row.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext = null;
    /**
     * Replaced by the constructor's list, so the empty list set here is never seen by the other
     * methods.
     */
    private List<FriendCircleGroup> contacts = new ArrayList<FriendCircleGroup>();//通讯录群列表
    private boolean isMult = false;
    private SparseArray<Contact> multContact = new SparseArray<>();
    /**
     * Keyed by row position; setCheckStatus swaps in the caller's map, and bindCheckClick accepts
     * null or empty.
     */
    private SparseArray<Boolean> checkStatus = new SparseArray<>();

    public void setMult(boolean mult) {
        isMult = mult;
    }

    public SparseArray<Contact> getMultContact() {
        return multContact;
    }

    public void setCheckStatus(SparseArray<Boolean> checkStatus) {
        this.checkStatus = checkStatus;
    }

    public FriendGroupAdapter(Context context, List<FriendCircleGroup> contacts) {
        mContext = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public FriendCircleGroup getItem(int position) {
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
            viewHolder.forward_contact_object_item_chekbox = (CheckBox) convertView.findViewById(R.id.forward_contact_object_item_chekbox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        FriendCircleGroup contact = contacts.get(position);
        // The first row always shows its letter and hides the divider. Later rows compare their
        // letter with the previous row's, so the list must be sorted by letter for each header to
        // appear once. For example, with letters A, A, B, row 1 shows only a divider and row 2
        // shows header B with no divider.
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
        // Only the last row shows the count footer; for example, with 5 groups row 4 shows it
        // formatted with 5. Other rows hide it because a recycled view may still carry it.
        if (position == contacts.size() - 1 || contacts.size() == 0) {
            viewHolder.lastLay.setVisibility(View.VISIBLE);
            viewHolder.lastTv.setText(mContext.getString(R.string.groups_list_menu_new_friend_count, contacts.size()));
        } else {
            viewHolder.lastLay.setVisibility(View.GONE);
        }
        if (contact != null) {
            // A non-blank local avatar is loaded only when it differs from the path saved in the
            // glide_uri tag, so rebinding the same row does not restart the load.
            if (contact.getLocalAvatar() != null && !"".equals(contact.getLocalAvatar().trim())) {
                String headPath = contact.getLocalAvatar();
                if (viewHolder.avatarIv.getTag(R.id.glide_uri) == null ||
                        !headPath.equals(viewHolder.avatarIv.getTag(R.id.glide_uri).toString().trim())) {
                    Glide.with(mContext.getApplicationContext())
                            .load(contact.getLocalAvatar())
                            .error(R.drawable.app_avatar_group)
                            .into(viewHolder.avatarIv);
                    viewHolder.avatarIv.setTag(R.id.glide_uri, contact.getLocalAvatar());
                }
            } else {
                // With no local avatar, the server address from
                // ControlVersion.getHttpHeaderAddress is loaded with rounding when online.
                // Offline, it loads getLocalAvatar(), which is null or blank on this path.
                if (NetworkHelper.isNetConnected(mContext)) {
                    Glide.with(mContext.getApplicationContext())
                            .load(ControlVersion.getHttpHeaderAddress(contact.getGroupAvatar()))
                            .transform(new GlideRoundTransform(mContext))
                            .placeholder(R.drawable.app_avatar_group)
                            .error(R.drawable.app_avatar_group)
                            .into(viewHolder.avatarIv);
                } else {
                    Glide.with(mContext.getApplicationContext())
                            .load(contact.getLocalAvatar())
                            .error(R.drawable.app_avatar_group)
                            .into(viewHolder.avatarIv);
                }
                // Clearing the tag makes a later bind of this recycled view with a local path
                // always reload instead of matching a stale path.
                viewHolder.avatarIv.setTag(R.id.glide_uri, null);
            }
            String groupName = contact.getGroupName();
            viewHolder.friendNameTv.setText(groupName);
        }
        bindCheckClick(viewHolder, position);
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
        CheckBox forward_contact_object_item_chekbox;
    }

    @Override
    public int getPositionForSection(int section) {
        // '!' maps to row 0. Any other character returns one past the index of the first row whose
        // letter, upper-cased, starts with it, or -1 if none. For example, letters A, B, B with
        // section 'B' match at i=1 and return 2. Each letter must be non-empty, or charAt(0)
        // throws.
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

    //设置checkbox
    private void bindCheckClick(ViewHolder viewHolder, int position) {
        // The checkbox is shown and set from the stored value, or false when the row has no entry
        // or the map is empty. When isMult is false nothing here changes the row.
        if (isMult) {
            viewHolder.forward_contact_object_item_chekbox.setVisibility(View.VISIBLE);
            if (checkStatus != null && checkStatus.size() > 0) {
                if (checkStatus.get(position) != null) {
                    viewHolder.forward_contact_object_item_chekbox.setChecked(checkStatus.get(position));
                } else {
                    viewHolder.forward_contact_object_item_chekbox.setChecked(false);
                }
            } else if (checkStatus != null && checkStatus.size() == 0) {
                viewHolder.forward_contact_object_item_chekbox.setChecked(false);
            }
        }
    }
}
