/*
 * Keeps the data and listeners of FriendFilesAdapter but inflates the download row layout. Rows
 * that are ItemViewFriendCircleDownload get the adapter's current download and delete listeners
 * when they are built.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.view.ItemViewFriendCircleDownload;

import java.util.List;

public class FriendFileDownloadAdapter extends FriendFilesAdapter 
{

	public FriendFileDownloadAdapter(Context context, List<FriendCircleFile> tmp) {
		super(context,tmp);
	}

	@Override
	protected View buildView(Object object) {
		
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_circle_download_item2, null,false);
		// Listeners are attached only here, so setting them after rows exist leaves recycled rows
		// holding the old ones.
		if (convertView instanceof ItemViewFriendCircleDownload) 
		{
			((ItemViewFriendCircleDownload) convertView).setOnFileDownLoadListener(this.listener);
			((ItemViewFriendCircleDownload) convertView).setOnFileDeleteListener(this.listener_del);
		}
		return convertView;
	}

}
