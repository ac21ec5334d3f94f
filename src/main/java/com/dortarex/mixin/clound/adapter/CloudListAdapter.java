/*
 * Binds a list of cloud entries to rows showing a type icon or thumbnail, name, time, size, a
 * download icon and a progress bar, plus a check box in edit mode. Selection is held in
 * checkBoxStatus keyed by file ID, where presence of a key means checked. Each selection change
 * reports the selected count to the supplied handler as a message with what 1 and the count as its
 * object. Download percentages are cached in mapProgress by file ID: setProgress overwrites them,
 * and getView fills in missing ones from the length of the local file.
 */
package com.dortarex.mixin.clound.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 显示下载列表适配器
@SuppressLint("HandlerLeak")
public class CloudListAdapter extends BaseAdapter{
	private Context mContext = null;
	private List<CloudBaseInfo> files = new ArrayList<CloudBaseInfo>();
	private boolean isEdit = false;			// true为编辑 ； false浏览
	private boolean value  = false;			// 全选和全不选
	/**
	 * Percent per file ID; once an ID has an entry, getView shows that value and no longer
	 * measures the local file.
	 */
	private Map<Long, Integer> mapProgress;
	/**
	 * Selected file IDs; only the keys matter to getView, and absence means unchecked.
	 */
	private Map<Long, Boolean> checkBoxStatus;
	
	/**
	 * Receives the selected-count messages, and the select-all result is applied on this handler's
	 * thread.
	 */
	private Handler handler = null;
	
	
	@SuppressLint("UseSparseArrays")
	public CloudListAdapter(Context context, List<CloudBaseInfo> files, Handler han){
		mContext = context;
		this.files = files;
		mapProgress = new HashMap<Long, Integer>();
		checkBoxStatus = new HashMap<Long, Boolean>();
		handler = han;
	}
	
	// 是否编辑
	public void setEdit(boolean isedit, boolean value){
		isEdit = isedit;
		this.value = value;
		// The old selection is dropped at once in both branches, so select-all starts from empty
		// and leaving select-all reports zero.
		checkBoxStatus.clear();
		if(this.value){
			// Select all: the map of every file ID is built on a pooled worker thread, then handed
			// to the handler's thread to be merged, so the worker never writes checkBoxStatus
			// itself.
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					final Map<Long, Boolean> selected = new HashMap<Long, Boolean>();
					for (CloudBaseInfo item : files) {
						selected.put(item.getFileID(), CloudListAdapter.this.value);
						
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							checkBoxStatus.putAll(selected);
							// value is only the flag the worker copies into each entry; it is
							// cleared once the selection has been applied.
							CloudListAdapter.this.value  = false;
							// The count is the number of distinct file IDs, so duplicate IDs count
							// once; 5 items with 4 distinct IDs sends 4.
							handler.obtainMessage(1, checkBoxStatus.size()).sendToTarget();
						}
					});
				}
			});
		}else{
			handler.obtainMessage(1, 0).sendToTarget();
		}
	}
	
	
	public Map<Long, Boolean> getCheckBoxStatus(){
		return checkBoxStatus;
	}
	
	/**
	 * 切换该文件的选中状态，并把已选中的数量发送给handler
	 */
	public void setCheckStatus(long fileID){
		// Unchecking removes the key rather than storing false, which matches getView's
		// containsKey test.
		if(checkBoxStatus.containsKey(fileID)){
			checkBoxStatus.remove(fileID);
		}else{
			checkBoxStatus.put(fileID, true);
		}
		notifyDataSetChanged();
		handler.obtainMessage(1, checkBoxStatus.size()).sendToTarget();
	}
	
	
	/**
	 * Stores the percent for a file ID and redraws; this value takes precedence over the on-disk
	 * estimate in getView.
	 */
	public void setProgress(Long fileName, int progress){
		if(mapProgress.containsKey(fileName)){
			mapProgress.remove(fileName);
		}
		mapProgress.put(fileName,progress );
		this.notifyDataSetChanged();
	}
	
	/*
	 * 刷新数据
	 */
	public void updateAdapter(){
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return files.size();
	}
	
	@Override
	public CloudBaseInfo getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs are list positions, so they change when the list's order or contents change.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.clound_list_item,parent, false);
			// The constructor stores itself as the view's tag, which is why the result is not kept
			// and getTag below finds it.
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final CloudBaseInfo info = files.get(position);
		int fileTtpe = (int) info.getType();
		// Cleared first so a recycled row whose type is neither folder nor file shows no stale
		// icon.
		holder.imageView_clound_file_type.setImageResource(0);
		if(fileTtpe == EnumType.CloundFolderFile.Folder.value){
			holder.item_size_cloudfile.setText("");
			holder.imageView_clound_file_type.setImageResource(R.drawable.cloud_folder_icon);
		}else if(fileTtpe == EnumType.CloundFolderFile.File.value){
			holder.item_size_cloudfile.setText(UnitConversion.getConverValue(info.getSize()));
			int picSources = ImageTypeIcon.getFileTypeImageBySize(info.getFileType(),EnumType.PictureSize.SIZE84.value);
			
			// Without a thumbnail URL the type icon is shown directly. Otherwise Glide loads the
			// thumbnail with the type icon as error fallback: center-cropped when
			// StringUtils.matcherTopLevelDomain returns empty for it, and with the icon as
			// placeholder when it does not.
			if (TextUtils.isEmpty(info.getFileThumb())) {
				holder.imageView_clound_file_type.setImageResource(picSources);
			} else if (TextUtils.isEmpty(StringUtils.matcherTopLevelDomain(info.getFileThumb()))) {
				Glide.with(mContext.getApplicationContext())
						.load(info.getFileThumb())
						.centerCrop()
						.error(picSources)
						.into(holder.imageView_clound_file_type);
			}else{
				Glide.with(mContext.getApplicationContext())
						.load(info.getFileThumb())
						.placeholder(picSources)
						.error(picSources)
						.into(holder.imageView_clound_file_type);
			}
		}
		String path = info.getLocalPath();
		// A non-empty path to an existing file selects the downloaded icon; a null, empty or
		// missing path selects the other one.
		if (path != null && path.length() > 0 && new File(path).exists()) {
			holder.iv_item_download.setImageResource(R.drawable.cloud_download_1);
		}else{
			holder.iv_item_download.setImageResource(R.drawable.cloud_download_0);
		}
		holder.tv_item_download.setText(mContext.getString(R.string.clound_file_download));
		
		holder.expandable_toggle_button.setVisibility(isEdit?View.GONE:View.VISIBLE);
		
		holder.item_name_cloudfile.setText(info.getName());
		holder.item_time_cloudfile.setText(UnitConversion.dateCurrentToDate(info.getTime(), null));
		// A cached percent from setProgress or an earlier bind wins over measuring the disk.
		if(mapProgress.containsKey(info.getFileID())){
			int dd = mapProgress.get(info.getFileID());
			holder.progressBar.setFocusable(false);
			holder.progressBar.setProgress(mapProgress.get(info.getFileID()));
		}else{
			String locaPath = info.getLocalPath();
			if(locaPath!=null && !"".equals(locaPath.trim())){
				// Percent is local length * 100 / size, truncated to int; 250 of 1000 bytes gives
				// 25. File.length is 0 for a missing file, giving 0. A local file at or beyond the
				// full size counts as finished and shows 0, which also covers a size of 0, so
				// there is no division by zero. The result is cached so later binds skip the disk.
				long pgLength = new File(locaPath).length();
				double fileLength = info.getSize(); // 原文件的总长度
				if(pgLength==fileLength || pgLength > fileLength){
					holder.progressBar.setProgress(0);		// 已经下载完成
					mapProgress.put(info.getFileID(), 0);
				}else{
					int dPg = (int) (pgLength * 100 / fileLength);
					holder.progressBar.setProgress(dPg);
					mapProgress.put(info.getFileID(), dPg);
				}
			}else{
				holder.progressBar.setProgress(0);
				mapProgress.put(info.getFileID(), 0);
			}
			
			
		}
		// 设置复选框的
		if(isEdit){
			holder.cb.setVisibility(View.VISIBLE);
			holder.cb.setFocusable(false);
			if( checkBoxStatus.containsKey(info.getFileID()) ){
				holder.cb.setChecked(true);
			}else{
				holder.cb.setChecked(false);
			}
		}else{
			holder.cb.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
	@SuppressLint("NewApi")
	public Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
		
	/**
	 * Caches a row's child views, looked up once per inflated row and reached through the view's
	 * tag.
	 */
	public static class ViewHolder {
		CheckBox cb;									// 复选框
		ImageView iv_item_download, imageView_clound_file_type; // 下载的图标和类型图标
		TextView item_name_cloudfile, item_time_cloudfile, item_size_cloudfile, tv_item_download;	//文件名 ， 下载时间 大小  
		RelativeLayout expandable_toggle_button;		// 展开下载按钮
		ProgressBar progressBar;
		
		public ViewHolder(View convertView) {
			cb 							= (CheckBox) convertView.findViewById(R.id.clound_file_item_checkbox);			// 文件列表，手动模式下复选位
			iv_item_download 			= (ImageView) convertView.findViewById(R.id.iv_item_download);					// 功能下载图标
			imageView_clound_file_type 	= (ImageView) convertView.findViewById(R.id.imageView_clound_file_type);		// 根据文件类型，显示不同图标
			item_name_cloudfile 		= (TextView) convertView.findViewById(R.id.item_name_cloudfile);				// 文件名显示
			item_time_cloudfile 		= (TextView) convertView.findViewById(R.id.item_time_cloudfile);				// 文件时间显示
			item_size_cloudfile 		= (TextView) convertView.findViewById(R.id.item_size_cloudfile);				// 文件大小显示
			tv_item_download 			= (TextView) convertView.findViewById(R.id.tv_item_download);					// 显示文件下载状态
			expandable_toggle_button 	= (RelativeLayout) convertView.findViewById(R.id.expandable_toggle_button);	// 下载按钮
			progressBar 				= (ProgressBar )convertView.findViewById(R.id.cloud_down_progressBar);			// 下载
			
			convertView.setTag(this);
		}
	}
}
