/*
 * Lists files waiting to upload, each with a type icon, name, size, validity text, an action
 * button, a progress bar and an optional checkbox. Row state comes from each FriendFileTmp's
 * upload state and from whether UpDownloadManager holds a running upload for its file ID. Progress
 * arrives through updateIndexView, which finds the file's row and posts a message. The handler
 * then updates only the bar of a row that is on screen, using the ListView given to setFileLv.
 * Button clicks go to the OnUpLoadListenner set by the caller.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.friend.bean.FriendFileTmp;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendFileUploadAdapter extends android.widget.BaseAdapter 
{
	private ListView fileLv = null;
	private  Context mContext = null;
	/**
	 * Check states keyed by file ID, so they follow a file even if its row position changes.
	 */
	private Map<Long, Boolean> checkStateList = new HashMap<Long, Boolean>();
	private List<FriendFileTmp> files = new ArrayList<FriendFileTmp>();
	private FriendFileTmpDb db = null;
	private long userId = 0;
	private long groupId = 0;
	
	private static final int UPDATE_VIEW_PROGRESS = 0X804;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the adapter. That lets updateIndexView be called from any thread.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case UPDATE_VIEW_PROGRESS:
				Bundle bundle = msg.getData();
				int index = bundle.getInt("index");
				int pro = bundle.getInt("progress");
				FriendFileTmp file = (FriendFileTmp)bundle.getSerializable("file");
				
				// fileLv must be set through setFileLv before any progress message is handled.
				int last = fileLv.getLastVisiblePosition();
			    int first = fileLv.getFirstVisiblePosition();
			     
			    /** 如果该item当前显示在屏幕上，则更新其进度 */
			    if (index >= first && index <= last) 
			    {
			        /** 
			         * 通过getChildAt(int)获取当前显示在屏幕上的Item的属性（对应getView()的参数是ListView对象，故即为其子项）
			         * 例如：在如果刚初始化时当前显示在屏幕上的第0个item，则其index为0 
			         */  
			        View view = fileLv.getChildAt(index - first);  
			        // A missing child or holder falls back to rebinding all rows. Child index is
			        // list index minus first visible: index 7 with first 5 reads child 2.
			        if (view == null) 
			        {  
			            notifyDataSetChanged();  
			            return;  
			        }  
			        
			        ViewHolder viewHolder = (ViewHolder) view.getTag();  
			        if (viewHolder == null) 
			        {  
			            notifyDataSetChanged();  
			            return;  
			        }  
			        viewHolder.bar.setVisibility(View.VISIBLE);
			        viewHolder.bar.setProgress(pro);
			    }
				break;

			default:
				break;
			}
		}
	};
	
	public FriendFileUploadAdapter (Context context,List<FriendFileTmp> list,FriendFileTmpDb db,long userId, long groupId)
	{
		this.mContext = context;
		this.files = list;
		this.db = db;
		this.userId = userId;
		this.groupId = groupId;
	}
	
	public void setCheckState(Map<Long, Boolean> checkStateList) {
		this.checkStateList = checkStateList;
	}
	
	public void setFileLv(ListView lv)
	{
		this.fileLv = lv;
	}
	
	@Override
	public int getCount() 
	{
		return this.files.size();
	}

	@Override
	public Object getItem(int index) 
	{
		return this.files.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_circle_upload_item, parent,false);
			holder = new ViewHolder();

			holder.bar = (ProgressBar)convertView.findViewById(R.id.friend_circle_uploadfile_probar);
			holder.imgeIv = (ImageView)convertView.findViewById(R.id.friend_circle_uploadfile_image);
			holder.fileName = (TextView)convertView.findViewById(R.id.friend_circle_uplaodfile_filename);
			holder.fileValidTime = (TextView)convertView.findViewById(R.id.friend_circle_uploadfile_validtime);
			holder.fileSize = (TextView)convertView.findViewById(R.id.friend_circle_uploadfile_size);
			holder.clickBtn=(Button)convertView.findViewById(R.id.btn_upload_deal);
			holder.checkBox=(CheckBox)convertView.findViewById(R.id.check_friend_circle_upfile);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final FriendFileTmp file = this.files.get(position);
		if(files != null)
		{
			int imgId = ImageTypeIcon.getFileTypeImage(file.getFileType());
			holder.imgeIv.setBackgroundResource(imgId);
			holder.fileName.setText(file.getFileName());
			String fileSize=UnitConversion.getConverValue(file.getFileSize());
			holder.fileSize.setText(fileSize);
			// Files valid forever show a flag with the forever text. Otherwise the day count is
			// formatted into a string.
			if(file.getValidDay().equals(EnumType.FILEVALIDDY.FOREVER.value))
				holder.fileValidTime.setText(mContext.getString(R.string.friend_circle_file_forwad_valid_flag)+":"+mContext.getString(R.string.friend_circle_file_forwad_valid_forever));
			else
				holder.fileValidTime.setText(mContext.getString(R.string.friend_circle_file_forwad_valid,file.getValidDay()));
			
			// changeImageState runs before the UpDownloadManager check below, which then
			// overwrites the button background it set.
			changeImageState(file, holder);
			
			// The click captures this bind's position and file. The pause icon is set only when a
			// listener exists, after it has been told.
			holder.clickBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listenner != null){
						listenner.onClickBtn(v, position, file);
						v.setBackgroundResource(R.drawable.friend_circle_upload_pause);
					}
				}
			});
			
			// A registered upload shows pause while its status is true and upload otherwise. With
			// no registered upload the button shows upload.
			if(UpDownloadManager.getUpload(""+file.getFileID())!=null)
			{
				if(UpDownloadManager.getUpload(""+file.getFileID()).getStatus())
					holder.clickBtn.setBackgroundResource(R.drawable.friend_circle_upload_pause);
				else
					holder.clickBtn.setBackgroundResource(R.drawable.friend_circle_upload_upload);
			}else
			{
				holder.clickBtn.setBackgroundResource(R.drawable.friend_circle_upload_upload);
			}
			
			// A non-empty map shows the checkbox, unchecked for unknown IDs. An empty map hides
			// and clears it. A null map leaves it unchanged.
			if(this.checkStateList != null && this.checkStateList.size() > 0){
				if(this.checkStateList.get(file.getFileID()) != null)
					holder.checkBox.setChecked(this.checkStateList.get(file.getFileID()));
				else
					holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.VISIBLE);
			}else if(this.checkStateList != null && this.checkStateList.size() == 0){
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	static class ViewHolder
	{
		ProgressBar bar;
		ImageView imgeIv;
		TextView fileName;
		TextView fileValidTime;
		TextView fileSize;
		Button clickBtn;
		CheckBox checkBox;
	}

	/**
	 * Finds the row by a linear search on file ID, then hands the index, progress and file to the
	 * handler instead of touching views here.
	 */
	public void updateIndexView(FriendFileTmp file,int pro)
	{
		int index = -1;
		for(int i=0;i<this.files.size();++i)
		{
			if(file.getFileID() == this.files.get(i).getFileID())
			{
				index = i;
				break;
			}
				
		}
		
		Message msg = handler.obtainMessage();
	    msg.what = UPDATE_VIEW_PROGRESS;  
	      
	    Bundle bundle = new Bundle();  
	    bundle.putInt("index", index);
	    bundle.putInt("progress", pro);
	    bundle.putSerializable("file", file);
	    msg.setData(bundle);
	    
	    handler.sendMessage(msg);
	}
	private OnUpLoadListenner listenner=null;
	/**
	 * Receives the clicked button, its row position and the file when a row's action button is
	 * pressed.
	 */
	public interface OnUpLoadListenner
	{
		 void onClickBtn(View view,int position,FriendFileTmp file);
	}
	
	public void setOnUpLoadListenner(OnUpLoadListenner listenner)
	{
		this.listenner=listenner;
	}
	
	
	/**
	 * Only OVER, CANCEL and FAILED change the row. Other states leave the bar as the recycled row
	 * last had it.
	 */
	public void changeImageState(FriendFileTmp file,ViewHolder holder)
	{
		if (file.getUploadState() == EnumType.FileControlStatus.OVER.value)
		{
			holder.bar.setVisibility(View.GONE);
			
		} else if (file.getUploadState() == EnumType.FileControlStatus.CANCEL.value) 
		{
			holder.bar.setVisibility(View.VISIBLE);
			// CANCEL keeps the bar visible at the stored percent with the pause icon.
			holder.bar.setProgress(file.getPercent());
			holder.clickBtn.setBackgroundResource(R.drawable.friend_circle_upload_pause);
			
		} else if (file.getUploadState() == EnumType.FileControlStatus.FAILED.value) 
		{
			holder.bar.setVisibility(View.GONE);
			holder.clickBtn.setBackgroundResource(R.drawable.friend_circle_upload_upload);
			
		}
	}
}
