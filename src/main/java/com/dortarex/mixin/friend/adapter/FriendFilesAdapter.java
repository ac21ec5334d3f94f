/*
 * Lists FriendCircleFile items through the shared getView, which builds rows in buildView and
 * binds them via BaseItemView. It holds download and delete listeners that are passed to each new
 * ItemViewFriendCircleDownload row. FriendFileDownloadAdapter reuses all of this with another
 * layout.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.view.ItemViewFriendCircleDownload;

import java.util.List;

public class FriendFilesAdapter extends BaseAdapter 
{
	protected ListView fileLv = null;
	protected Context mContext = null;
	protected List<FriendCircleFile> files;
	/**
	 * Read only when a row is built, so set both listeners before the list first asks for views.
	 */
	protected ItemViewFriendCircleDownload.OnFileDeleteListener listener_del = null;
	protected ItemViewFriendCircleDownload.OnFileDownLoadListener listener = null;

	
	public FriendFilesAdapter(Context context,List<FriendCircleFile> tmp)
	{
		this.mContext = context;
		this.files = tmp;
	}
	
	public void setFileLv(ListView lv)
	{
		this.fileLv = lv;
	}
	
	@Override
	public int getCount() {
		return this.files.size();
	}

	@Override
	public Object getItem(int position) {
		return this.files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setOnFileDeleteListener(ItemViewFriendCircleDownload.OnFileDeleteListener delListener)
	{
		this.listener_del = delListener;
	}
	
	public void setOnFileDownLoadListener(ItemViewFriendCircleDownload.OnFileDownLoadListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected View buildView(Object object) {
		
		// With a null parent, the root's layout params from XML are not applied; the list supplies
		// its own when adding the row.
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_circle_files_item2, null,false);
		if (convertView instanceof ItemViewFriendCircleDownload) 
		{
			((ItemViewFriendCircleDownload) convertView).setOnFileDownLoadListener(this.listener);
			((ItemViewFriendCircleDownload) convertView).setOnFileDeleteListener(this.listener_del);
		}
		return convertView;
	}
	
	/**
	 * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setfiles(List<FriendCircleFile> tmp){this.files=tmp;}
}
