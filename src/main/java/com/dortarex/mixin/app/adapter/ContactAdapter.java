/*
 * Binds a list of contacts to rows that carry letter headers, an avatar, a display name, a footer
 * with the total count and an optional selection checkbox. The caller supplies the contact list,
 * which is expected to be ordered by letter because headers are derived only by comparing each
 * contact with the one before it. Avatars come from a local file path when one is set, otherwise
 * from a remote address built by ControlVersion. The avatar view remembers the last local path it
 * loaded so that rebinding the same row does not restart Glide. setMult and setCheckStatus control
 * the checkbox, and bindCheckClick applies them on every bind.
 */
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
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.widget.GlideRoundTransform;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext = null;
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * When true, every row shows its checkbox; when false, bindCheckClick hides it.
	 */
	private boolean isMult = false;
	private SparseArray<Contact> multContact = new SparseArray<Contact>();
    /**
     * Keyed by list position; a position with no entry is shown unchecked.
     */
    private SparseArray<Boolean> checkStatus = new SparseArray<Boolean>();
    
    public ContactAdapter(Context mContext, List<Contact> contacts) {
        this.mContext = mContext;
        this.contacts = contacts;
    }

    public void setMult(boolean isMult) {
    	this.isMult = isMult;
    }
    
    public SparseArray<Contact> getMultContact() {
		return multContact;
	}
    
    /**
     * Replaces the map outright, so the adapter reads the caller's map from then on and writes
     * nothing back to it.
     */
    public void setCheckStatus(SparseArray<Boolean> checkStatus) {
		this.checkStatus = checkStatus;
	}

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        
        // Rows are recycled, so the holder is created once and kept in the view tag, and every
        // visibility and text below must be set on each bind to clear state left over from another
        // contact.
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
        
        Contact contact = contacts.get(position);

        //显示分组
        if (position == 0) {
        	// The first row always opens a group, so it shows its letter and needs no separator
        	// line above it.
        	viewHolder.lineTv.setVisibility(View.GONE);
        	viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(contact.getLetter());
        } else {
        	viewHolder.lineTv.setVisibility(View.VISIBLE);
            // For letters A, A, B the row at position 1 matches its predecessor and shows only the
            // line, while position 2 differs and shows header "B" with the line hidden.
            String lastCatalog = contacts.get(position - 1).getLetter();
            if (contact.getLetter().equals(lastCatalog)) {
                viewHolder.tvLetter.setVisibility(View.GONE);
            } else {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(contact.getLetter());
                viewHolder.lineTv.setVisibility(View.GONE);
            }
        }
        
        // Only the last row shows the footer; with 25 contacts that row formats
        // contact_list_menu_friend_count with 25.
        if (position == contacts.size() - 1) {
        	viewHolder.lastLay.setVisibility(View.VISIBLE);
        	viewHolder.lastTv.setText(mContext.getString(R.string.contact_list_menu_friend_count, contacts.size()));
        } else {
        	viewHolder.lastLay.setVisibility(View.GONE);
        }

        //加载头像
		if (contact != null ) {
			// A non-empty local path takes priority over the remote avatar.
			if (contact.getHeadLocalPath() != null && !TextUtils.isEmpty(contact.getHeadLocalPath())) {
				String headPath = contact.getHeadLocalPath();
				// The glide_uri tag holds the path last loaded into this ImageView; Glide is
				// called again only when the tag is missing or differs after trimming, so
				// scrolling back to the same row does not reload it.
				if (viewHolder.avatarIv.getTag(R.id.glide_uri) == null || !headPath.equals(viewHolder.avatarIv.getTag(R.id.glide_uri).toString().trim())) {
					Glide.with(mContext.getApplicationContext()).load(contact.getHeadLocalPath()).transform(new GlideRoundTransform(mContext.getApplicationContext())).placeholder(R.drawable.app_avatar_default)
					.error(R.drawable.app_avatar_default).into(viewHolder.avatarIv);
					viewHolder.avatarIv.setTag(R.id.glide_uri, contact.getHeadLocalPath());
				}

			} else {
				// With no local path, the network state decides whether the remote avatar is
				// requested.
				if(NetworkHelper.isNetConnected(mContext)){
					String avatarUrl=ControlVersion.getHttpHeaderAddress(contact.getFriendAvatar());
					if(avatarUrl.contains("drawable")){
						int id = Integer.parseInt(avatarUrl.replace("drawable://", ""));
						Glide.with(mContext.getApplicationContext()).load(id).centerCrop().into(viewHolder.avatarIv);
					}else{
						Glide.with(mContext.getApplicationContext()).load(avatarUrl).transform(new GlideRoundTransform(mContext.getApplicationContext())).placeholder(R.drawable.app_avatar_default).error(R.drawable.app_avatar_default).into(viewHolder.avatarIv);
					}
				} else {
					Glide.with(mContext.getApplicationContext()).load(contact.getHeadLocalPath()).transform(new GlideRoundTransform(mContext.getApplicationContext())).error(R.drawable.app_avatar_default).into(viewHolder.avatarIv);
				}
				// Clearing the tag makes the next bind with a local path load it again, since this
				// view now shows a different image.
				viewHolder.avatarIv.setTag(R.id.glide_uri, null);
			}

			String markName = contact.getMarkName();
			// A remark name wins unless it is empty or the literal string "null"; otherwise the
			// NiCheng name is used, falling back to the nickname when that is empty.
			if (!TextUtils.isEmpty(markName) && !"null".equals(markName)) {
				viewHolder.friendNameTv.setText(markName);
			} else {
				String nicheng = contact.getFriendNiCheng();

				if (TextUtils.isEmpty(nicheng)) {
					nicheng = contact.getFriendNickName();
				}
				viewHolder.friendNameTv.setText(nicheng);
			}
		}
		
        bindCheckClick(viewHolder, position);
        
        return convertView;
    }
    
	/**
	 * The section '!' maps to 0. Any other section is matched against the upper-cased first
	 * character of each contact's letter, and the first match at index i returns i + 1, so a first
	 * "B" at index 3 gives 4. When nothing matches, the result is -1.
	 */
	public int getPositionForSection(int section) {
		if (section == '!') {
			return 0;

		} else {
			for (int i = 0; i < getCount(); i++) {
				Contact mContent = contacts.get(i);
				String letter = mContent.getLetter();

				char firstChar = letter.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i + 1;
				}
			}
		}
		return -1;
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return null;
	}

	static class ViewHolder {
		TextView tvLetter;
		ImageView avatarIv;
		TextView friendNameTv;
		TextView lineTv;
		TextView lastTv;
		LinearLayout lastLay;
		CheckBox forward_contact_object_item_chekbox;
	}
	
    /** 绑定选择事件(自定义) */
    private void bindCheckClick(final ViewHolder viewHolder, final int position) {
        // The checkbox state is reset on every bind because the row may have been recycled from a
        // checked position.
        if (isMult) {
            viewHolder.forward_contact_object_item_chekbox.setVisibility(View.VISIBLE);
            if (checkStatus != null && checkStatus.size() > 0) {
                if (checkStatus.get(position) != null){
                    // SparseArray.get returns null for a missing key, so this null check picks
                    // between the stored Boolean and false.
                    viewHolder.forward_contact_object_item_chekbox.setChecked(checkStatus.get(position));
                }else {
                    viewHolder.forward_contact_object_item_chekbox.setChecked(false);
                }
            } else if(checkStatus != null && checkStatus.size() == 0){
                viewHolder.forward_contact_object_item_chekbox.setChecked(false);
            }
        } else {
            viewHolder.forward_contact_object_item_chekbox.setVisibility(View.GONE);
        }
    }
}
