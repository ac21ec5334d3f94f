/*
 * Binds transfer entries to rows with a type icon, name, size, raw time, stored percent and an
 * edit-mode check box. Two maps keyed by the file ID as a string hold state. checkStatus keeps
 * each row's check choice. mapProgress maps each ID to the ProgressBar of the row currently
 * showing it, so callers can push progress straight into that bar through getProgressBar. Because
 * rows are recycled, getView moves a bar from its old ID to the new one on every bind.
 */
package com.dortarex.mixin.clound.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//显示下载列表
public class CloudUploadListAdapter extends BaseAdapter{
	private Context mContext;
	private List<CloudDownlistInfo> infos;
	private Map<String, ProgressBar> mapProgress;
	private Map<String, Boolean> checkStatus;
	private DecimalFormat df = new DecimalFormat("0.00"); 
	
	
	private boolean isEdit = false;			// true为编辑 ； false浏览
	/**
	 * Default check state given to rows first bound while in edit mode.
	 */
	private boolean value  = false;			// 全选和全不选
	
	/**
	 * Null when no row currently bound shows this ID.
	 */
	public ProgressBar getProgressBar(String fileId){
		return mapProgress.containsKey(fileId) ? mapProgress.get(fileId) : null;
	} 
	
	public Map<String, Boolean> getCheckBoxStatus(){
		return checkStatus;
	}
	
	public CloudUploadListAdapter(Context context, List<CloudDownlistInfo> list){
		mContext = context;
		infos = list;
		mapProgress = new HashMap<String, ProgressBar>();
		checkStatus = new HashMap<String, Boolean>();
	}
	
	public void setEdit(boolean isedit, boolean types){
		// Entering edit mode drops old choices so each row starts from the new default; leaving it
		// keeps them.
		isEdit = isedit;
		this.value = types;
		if(isedit){
			checkStatus.clear();
		}
	}
	
	public void updateAdapter(){
		// Both maps are emptied, and the redraw rebinds the visible rows and refills mapProgress
		// for them.
		checkStatus.clear();
		mapProgress.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * True when every item has a row currently bound to its ID.
	 */
	public boolean getSetChanged(){
		if(mapProgress.size() == getCount()){
			return true;
		}
		return false;
	}
	
	@Override
	public int getCount() {
		return infos.size();
	}
	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.clound_chart_download, parent,false);
			new ViewHolder(convertView);
		}
		ViewHolder holdViewHolder = (ViewHolder) convertView.getTag();
		final CloudDownlistInfo info = infos.get(position);
		holdViewHolder.imageIv.setImageResource(ImageTypeIcon.getFileTypeImage(info.getFileType()));
		holdViewHolder.fileNameTv.setText(info.getName());
		holdViewHolder.fileSizeTv.setText(UnitConversion.getConverValue(info.getSize()));
		holdViewHolder.fileTimeTv.setText(info.getTime()+"");
		// The bar starts from the entry's stored percent; later updates arrive through
		// getProgressBar.
		holdViewHolder.progress.setProgress(info.getPercent());
		
		// In edit mode the box shows its stored choice, else the select-all flag.
		holdViewHolder.cb.setOnCheckedChangeListener(null);
		if(isEdit){
			holdViewHolder.cb.setVisibility(View.VISIBLE);
			Boolean checked = checkStatus.get(info.getFileID()+"");
			if(checked == null){
				checked = value;
				// The default is stored, so a later change of value only affects rows not yet
				// bound.
				checkStatus.put(info.getFileID()+"", value);
			}
			holdViewHolder.cb.setChecked(checked);
		}else{
			holdViewHolder.cb.setVisibility(View.GONE);
		}
		
		/**
		 * cb作为上传任务列表复选框，当选中该文列表的任务状态后，根据获取集合里面就是选中状态为true,
		 * 因此拿到所有的key和value值
		 */
		holdViewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(checkStatus.containsKey(info.getFileID()+"")){
					checkStatus.remove(info.getFileID()+"");
				}
				// False is stored too, so readers of getCheckBoxStatus must test the value, not
				// just the key.
				checkStatus.put(info.getFileID()+"", isChecked);
			}
		});
		
		// 将ID 和控件 一一对应，下载时进行提示
		mapProgress.values().remove(holdViewHolder.progress);
		if(mapProgress.containsKey(info.getFileID()+"") ){
			mapProgress.remove(info.getFileID()+"");
		}
		mapProgress.put(info.getFileID()+"", holdViewHolder.progress);
		return convertView;
	}
	
	public static class ViewHolder {
		CheckBox cb;
		ImageView imageIv;
		TextView fileNameTv,fileSizeTv,fileTimeTv;
		ProgressBar progress;
		
		public ViewHolder(View convertView) {
			imageIv = (ImageView) convertView.findViewById(R.id.clound_download_imageView);
			fileNameTv = (TextView) convertView.findViewById(R.id.clound_chart_downame_name);
			progress = (ProgressBar) convertView.findViewById(R.id.clound_chart_downame_progress);
			fileTimeTv = (TextView) convertView.findViewById(R.id.clound_chart_downame_time);
			fileSizeTv = (TextView) convertView.findViewById(R.id.clound_chart_downame_size);
			cb = (CheckBox) convertView.findViewById(R.id.group_inform_select_a);
			convertView.setTag(this);
		}
	}
}
