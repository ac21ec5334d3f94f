/*
 * Shows a list of contacts grouped under letter headers, with an avatar, a display name, a
 * checkbox and a footer showing the count on the last row. The caller passes in the contact list
 * and a map of check states keyed by row position. getView reads the letter of the previous row to
 * decide whether to show a header. getPositionForSection lets the list jump from a section
 * character to a row.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.util.ControlVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendContactAdapter extends android.widget.BaseAdapter implements SectionIndexer{

	private Context mContext = null;
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Check states keyed by row position, not by contact, so they belong to positions in the
	 * current list order.
	 */
	private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
	
	/**
	 * The passed list is kept by reference, so later changes to it appear here after
	 * notifyDataSetChanged.
	 */
	public FriendContactAdapter(Context context,List<Contact> tmp){
		mContext = context;
		this.contacts = tmp;
	}

	public void setCheckState(Map<Integer, Boolean> checkStateList) {
		this.checkStateList = checkStateList;
	}

	@Override
	public int getCount() {
		return this.contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return this.contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_circle_contact_select_item,parent,false);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) convertView.findViewById(R.id.friend_circle_list_item_letter);
			holder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_friend_circle_list_item_avatar);
			holder.friendNameTv = (TextView) convertView.findViewById(R.id.tv_friend_circle_list_item_friend_name);
			holder.lineTv = (TextView) convertView.findViewById(R.id.tv_friend_circle_list_item_line);
			holder.lastTv = (TextView) convertView.findViewById(R.id.tv_friend_circle_last);
			holder.lastLay = (LinearLayout) convertView.findViewById(R.id.ll_friend_circle_item_last);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_friend_circle_select);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final Contact contact = this.contacts.get(position);
		// A header shows when a row's letter differs from the row above; the divider line is
		// hidden under a header. Example: letters A, A, B give a header on rows 0 and 2, and a
		// line only on row 1.
		if(position == 0){
			holder.lineTv.setVisibility(View.GONE);
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(contact.getLetter());
		}else{
			holder.lineTv.setVisibility(View.VISIBLE);
			String lastCatalog = this.contacts.get(position - 1).getLetter();
			if(contact.getLetter().equals(lastCatalog)){
				holder.tvLetter.setVisibility(View.GONE);
			}else{
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(contact.getLetter());
				holder.lineTv.setVisibility(View.GONE);
			}
		}
		
		// Only the last row shows the footer, filled with the total number of contacts.
		if(position == this.contacts.size() - 1){
			holder.lastLay.setVisibility(View.VISIBLE);
			holder.lastTv.setText(mContext.getString(R.string.contact_list_menu_new_friend_count,this.contacts.size()));
		}else{
			holder.lastLay.setVisibility(View.GONE);
		}
		
		if(contact != null){
			Glide.with(mContext.getApplicationContext()).load(ControlVersion.getHttpHeaderAddress(contact.getFriendAvatar())).placeholder(R.drawable.app_avatar_default).into(holder.avatarIv);;
			// The name falls back from mark name to NiCheng to nickname, each used only when the
			// one before it is null or empty.
			String markName = contact.getMarkName();
			if(!TextUtils.isEmpty(markName)){
				holder.friendNameTv.setText(markName);
			}else{
				String nicheng = contact.getFriendNiCheng();
				if(TextUtils.isEmpty(nicheng)){
					nicheng = contact.getFriendNickName();
				}
				holder.friendNameTv.setText(nicheng);
			}
			
		}
		
		// A null map leaves the recycled checkbox as it was, while an empty map clears it.
		// Positions missing from a non-empty map show unchecked.
		if(this.checkStateList != null && this.checkStateList.size() > 0){
			if(this.checkStateList.get(position) != null)
				holder.checkBox.setChecked(this.checkStateList.get(position));
			else
				holder.checkBox.setChecked(false);
		}else if(this.checkStateList != null && this.checkStateList.size() == 0){
			holder.checkBox.setChecked(false);
		}
		
		return convertView;
	}

	@Override
	public int getPositionForSection(int section) 
	{

		// The '!' section always maps to row 0.
		if(section == '!')
		{
			return 0;
		}
		else
		{
			// Scans in list order and returns one past the index of the first contact whose
			// upper-cased letter starts with the section character. Example: the first "b" contact
			// at index 3 with section 'B' gives 4.
			for(int i=0;i<getCount();i++)
			{
				Contact contact = this.contacts.get(i);
				String catalog = contact.getLetter();
				char firstChar = catalog.toUpperCase().charAt(0);
				if(firstChar == section)
				{
					return i+1;
				}
			}
		}
		// Returns -1 when no contact matches.
		return -1;
	
	}

	@Override	
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return null;
	}

	/**
	 * Caches a row's child views in its tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder{
		TextView tvLetter;
		ImageView avatarIv;
		TextView friendNameTv;
		TextView lineTv;
		LinearLayout lastLay;
		TextView lastTv;
		CheckBox checkBox;
	}
}
