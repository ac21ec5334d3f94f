/*
 * Shows a detail screen for one file, built from the ShowFileInfo object passed in the launching
 * intent under the "ShowFileInfo" key. onCreate binds the views in Init, sets the title and back
 * button in InitView, then fills the values in InitGetData, so that order must hold or the view
 * fields are still null. The file's origin code is mapped to one of five labels. The last row
 * shows either pixel dimensions for non-GIF images, a duration for timed media, or nothing.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Widge.MarqueeTextView;

public class CloudFileDetailInfo extends BaseActivity {
	private Button btn_back_btn;
	private MarqueeTextView tv_title_promtp; 

	private LinearLayout file_length_show_hide_ll;
	private TextView tv_file_info_from_value;
	private TextView tv_file_info_name_value;
	private TextView tv_file_info_time_value;
	private TextView tv_file_info_size_value;
	private TextView tv_file_info_length_value;
 	private TextView tv_file_info_length_head;
	
	
	private ShowFileInfo info = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_show_file_detail_info);
		Init();
		InitView();
		// InitGetData writes into the views bound by Init, so it must run after Init.
		InitGetData();
		AppManager.getAppManager().addActivity(this);
	}
	private void Init(){
		//控件初始化
		btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
		tv_title_promtp = (MarqueeTextView) findViewById(R.id.tv_title_prompt);

		file_length_show_hide_ll = (LinearLayout) findViewById(R.id.file_length_show_hide_ll); 
		tv_file_info_from_value = (TextView) findViewById(R.id.tv_file_info_from_value);
		tv_file_info_name_value = (TextView) findViewById(R.id.tv_file_info_name_value);
		tv_file_info_time_value = (TextView) findViewById(R.id.tv_file_info_time_value);
		tv_file_info_size_value = (TextView) findViewById(R.id.tv_file_info_size_value);
		tv_file_info_length_value = (TextView) findViewById(R.id.tv_file_info_length_value);
		tv_file_info_length_head = (TextView) findViewById(R.id.tv_file_info_length_head);  
	}
	private void InitGetData(){
		// The extra is read without a null check, so launching without "ShowFileInfo" makes the
		// next line throw.
		info = (ShowFileInfo)getIntent().getSerializableExtra("ShowFileInfo");
		int type = info.getFile_From();
		// An origin code that matches none of the five types leaves the "from" label empty.
		String folder = "";
		if(EnumType.SafeFileFromType.SecEMS.value == type){
			folder = getString(R.string.safe_file_from_nick);
		}else if(EnumType.SafeFileFromType.Gallery.value == type){
			folder = getString(R.string.safe_file_from_image);
		}else if(EnumType.SafeFileFromType.SafeGallery.value == type){
			folder = getString(R.string.safe_file_from_safebox);
		}else if(EnumType.SafeFileFromType.CloudFiles.value == type){
			folder = getString(R.string.safe_file_from_cloud);
		}else if(EnumType.SafeFileFromType.FriendCircle.value == type){
			folder = getString(R.string.friend_open_btn);
		}
		tv_file_info_from_value.setText(folder);
		tv_file_info_name_value.setText(info.getFile_Name());
		tv_file_info_time_value.setText(info.getFile_CreateTime());
		tv_file_info_size_value.setText(info.getFile_Size());
		// Image case: both dimensions must be nonzero and the trimmed, lower-cased name must not
		// end in ".gif". For example, 800 by 600 "photo.jpg" shows "800x600", while a GIF of the
		// same size falls through to the duration check.
		if( info.getFile_Width() != 0 && info.getFile_Height() != 0 && !info.getFile_Name().toLowerCase().trim().endsWith(".gif")){//如果是图片
			file_length_show_hide_ll.setVisibility(View.VISIBLE);
			tv_file_info_length_head.setText(getString(R.string.cloud_detail_info_file_pic_length));
			tv_file_info_length_value.setText(info.getFile_Width()+"x"+info.getFile_Height());
		}else if(info.getTime_Length() != null && !"00:00:00".equals(info.getTime_Length())){//视频或音频
			tv_file_info_length_head.setText(getString(R.string.cloud_detail_info_file_time_length));
			tv_file_info_length_value.setText(info.getTime_Length());
		}else{
			file_length_show_hide_ll.setVisibility(View.GONE);
		}
	}
	private void InitView(){
		tv_title_promtp.setText(getString(R.string.cloud_detail_info_text));
		btn_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CloudFileDetailInfo.this.finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
