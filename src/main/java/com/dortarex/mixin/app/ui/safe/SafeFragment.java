/*
 * Lists the user's safe folders in a sliding list and routes taps, long presses and edit actions.
 * Under AndroidAnnotations, init runs after the views are injected, getFolders runs on a
 * background thread and handleFolders runs on the UI thread. The two pass Message codes: 1 opens a
 * progress dialog, 99 carries the loaded list and -1 reports a failure. onResume reloads the
 * folders each time the page shows. A long press on a row past position 5 opens a popup whose
 * rename and delete actions use SafeDb on the folder stored in index and then reload the list.
 * Results from the folder screens may open the friend-circle files page or switch to the cloud
 * tab.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafeFolderAdapter;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.MainFragment;
import com.dortarex.mixin.app.ui.base.BaseFragment;
import com.dortarex.mixin.app.ui.inteface.MainActionInterface;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.SelectPicPopupWindow;
import com.dortarex.mixin.app.widget.SlideListView;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.friend.ui.FriendCircleFiles;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 
 * 安全文件夹页面
 * 
 */
@EFragment(R.layout.safe_fragment)
public class SafeFragment extends BaseFragment implements MainActionInterface,View.OnClickListener {

	private final String TAG="SafeFragment";
	private Context mContext = null;
	private MainFragment mActivity = null;
	private AppContext ac = null;
	@ViewById(R.id.lv_safe_fragment_folder)
	SlideListView saveFolderLv ;
	private SafeFolderAdapter adapter = null;
	/**
	 * This is the list passed to the adapter; handleFolders refills it in place instead of
	 * reassigning it.
	 */
	private List<Folder> folders = new ArrayList<Folder>();
	private ImageView addFriendIv;
	ImageView settingIv;

	private Dialog mDialog = null;
	
	/**
	 * Holds the row position chosen by long press, which the popup actions read; -1 means no row
	 * is chosen.
	 */
	private int index = -1;

	private boolean isLongClickMode = false;
	
	@AfterViews
	void init() {
		mContext = this.getActivity();
		mActivity = mContext instanceof MainFragment ? (MainFragment) mContext : null;

		ac = (AppContext) mContext.getApplicationContext();

		initGrideView();
		safeFragment = new SafeFragment();
		initAddBtn();
		safeDb = new SafeDb(getActivity());
	}


	@Override
	public void onResume() {
		super.onResume();
		// Starts the background reload, then sets the adapter on the list again.
		getFolders();
		saveFolderLv.setAdapter(adapter);
	}

	private void initAddBtn() {
		settingIv = (ImageView) getActivity().findViewById(R.id.iv_setting);
		addFriendIv = (ImageView) getActivity().findViewById(
				R.id.iv_main_add_friend);
	}
	/**
	 * 初始化控件
	 */
	private void initGrideView() {
		// A transparent selector, so rows show no highlight when pressed.
		saveFolderLv.setSelector(new ColorDrawable(0));
		adapter = new SafeFolderAdapter(mContext,folders);
		adapter.setOptionListener(optionListener);
		saveFolderLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Folder folder = (Folder) parent.getAdapter().getItem(position);
				int type = folder.getFolderType();
				Intent intent = new Intent();
				if (EnumType.FolderType.PICTURE.value == type) {
		    		intent.setClass(mContext, AnnotationUtil.get(PictureListActivity.class));

				}else if(EnumType.FolderType.VIDEO.value == type){
					intent.setClass(mContext, VideoListActivity_.class);
				}else if(EnumType.FolderType.VOICE.value == type){
					intent.setClass(mContext, VoiceFileListActivity_.class);
				}else if(EnumType.FolderType.TEXT.value == type){
					intent.setClass(mContext, TextFileListActivity_.class);
				}else if(EnumType.FolderType.CLOUND.value == type){
					intent.setClass(mContext, CloudFileListActivity.class);
				}else if(EnumType.FolderType.FRIEND.value == type){
					intent.setClass(mContext, FriendFileListActivity.class);
				}

				// The folder type is also the request code, which onActivityResult checks against
				// the same six types. A type that matches none of the branches leaves the intent
				// without a target class.
				intent.putExtra("folderType", type);
				intent.putExtra("folderId", folder.getFolderId());
				intent.putExtra("folderName", folder.getFolderName());
				((Activity)mContext).startActivityForResult(intent, type);
				((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		saveFolderLv.setOnLongClickListener(new View.OnLongClickListener() {
			  @Override
		        public boolean onLongClick(View arg0) {
		            return false;
		        }
		});
		saveFolderLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
	        @Override  
	        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				// Only positions above 5 get the rename and delete popup. For positions 0 to 5 the
				// press is still consumed by returning true, but nothing opens.
				if(arg2 > 5){
				isLongClickMode = true;
				index = arg2;
				//实例化SelectPicPopupWindow
				menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
				//显示窗口
				menuWindow.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
				}
	            return true;  
	        }  
	    }); 
		
	}
	/**
	 * 获取文件夹
	 */
	@Background
	protected void getFolders() {

		// Code 1 is posted before the query so the progress dialog shows while the query runs.
		Message msg = Message.obtain();
		msg.what = 1;
		handleFolders(msg);

		try {
			List<Folder> list = SafeService.getSafeService(ac).getFolders(
					ac.getLoginUserId(), ac.getLoginPasswordType());

			msg = Message.obtain();
			// Code 99 hands the list to the UI thread, which dismisses the dialog and refills
			// folders.
			msg.what = 99;
			msg.obj = list;
			handleFolders(msg);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			msg = Message.obtain();
			// On any exception only the dialog is dismissed, and the current list stays as it was.
			msg.what = -1;
			handleFolders(msg);

		}
	}

	@UiThread
	protected void handleFolders(Message msg) {
		switch (msg.what) {
		case -1:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			break;
		case 1:
			mDialog = UIHelper.createProgressBarDialog(mContext, getString(R.string.dialog_loading));
			mDialog.show();
			break;
		case 99:
			if (mDialog != null) {
				mDialog.dismiss();
			}

			List<Folder> list = (List<Folder>) msg.obj;
			// Cleared and refilled in place rather than reassigned, so it stays the same object
			// the adapter was built with.
			folders.clear();
			folders.addAll(list);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onMainDestroy() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	SelectPicPopupWindow menuWindow;

	SafeFragment safeFragment;

	private SafeDb safeDb;
	//为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// The popup is closed before either action runs.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_rechristen: // 重命名
			{
				//重命名操作
				notification_complete();
			}
			break;
			case R.id.btn_pick_delete:
			{
				//删除操作
				Folder folder = folders.get(index);
				// Removes the folder record, then calls deleteFileDelete with the folder's id,
				// before reloading the list and clearing the selection.
				safeDb.deleteSafeFolder(folder);
				int folderId = folder.getFolderId();
				safeDb.deleteFileDelete(folderId);
				
				getFolders();
				index = -1;
				isLongClickMode = false;
			}
				break;
			default:
				break;
			}
			
		}
		
	};

	
	public void notification_complete() {

		//文件夹名字
		String folderName=null;
		//文件夹对象
		final Folder folder = folders.get(index);
		// folderName starts null, so the dialog always starts with the folder's current name.
		if(TextUtils.isEmpty(folderName)){
			//取得原文件夹名字
			folderName=folder.getFolderName();
		}
		
		//实例化一个通用的自定义对话框
		DisplayMetrics  metric = new DisplayMetrics();
		// The screen size in pixels sets the size of the dialog.
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		int height = metric.heightPixels;  // 屏幕高度（像素）
		// UIConfig.MAX_ACCOUNT_NO_LENGTH is both the limit shown in the hint and the input length
		// limit.
		ShowDialog showDialog=new ShowDialog(mContext, width, height,
				getString(R.string.file_rename_title_safefile),
				getString(R.string.safe_picture_name_mainlimit,UIConfig.MAX_ACCOUNT_NO_LENGTH), folderName,
				UIConfig.MAX_ACCOUNT_NO_LENGTH, new ShowDialog.IShowDialog(){
					@Override
					public void save(String text) {
						// 取得新名字
						String newName=text.trim();
						
						//判断文档名字存在不存在,若存在提示用户,不存在改命名
						boolean isCanRename=safeDb.queryFolder(folder.getFolderType(), newName, ac.getLoginUserId());
						
						// When queryFolder returns true, the trimmed name is written for this
						// folder and the list reloads. Otherwise a toast says the name exists and
						// nothing changes.
						if(isCanRename){
							// 修改库中的数据
							safeDb.updateSafeFolder(folder , newName);
							getFolders();
						}else {
							Toast.makeText(getActivity(), getActivity().getString(R.string.foldername_exist), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void cancel() {
						// 退出的时候数据还原
						index = -1;
						isLongClickMode = false;
					}
				});
		showDialog.Show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		addFriendIv = null;
	}

	/**
	 * 回调方法，从第二个页面回来的时候会执行这个方法
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on OK results that carry a result extra and whose request code is one of the
		// six folder types used to start a folder screen.
		if(resultCode == Activity.RESULT_OK 
				&& data!=null
				&& data.hasExtra("result")
				&& ( requestCode == EnumType.FolderType.PICTURE.value
							|| requestCode == EnumType.FolderType.VIDEO.value
							|| requestCode == EnumType.FolderType.VOICE.value
							|| requestCode == EnumType.FolderType.TEXT.value
							|| requestCode == EnumType.FolderType.CLOUND.value
							|| requestCode == EnumType.FolderType.FRIEND.value )
				)
		{
			//根据返回的result来区别
			int resultCodeTmp = data.getIntExtra("result", -1);
			
			// The result extra holds an ActivityResult ordinal, so reordering that enum changes
			// which branch is taken.
			if (resultCodeTmp == EnumType.ActivityResult.UPLOAD_GROUP_FILE.ordinal()) {// 好友圈文件
				Intent intent = new Intent(mActivity,FriendCircleFiles.class);
				
				long groupId = data.getLongExtra("groupId", -1);
				
				// Without a groupId extra, the default of -1 skips opening the friend-circle page.
				if (groupId != -1) {
					intent.putExtra("groupId", groupId);
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			} else if (resultCodeTmp == EnumType.ActivityResult.UPLOAD_CLOUD_FILE.ordinal()) {// 云盘文件
				//需要特殊处理，跳转到云盘界面
				mActivity.onClick(mActivity.findViewById(R.id.ll_tab_file));
			}
		}
	}
	
	/**
	 * 文件夹列表项的编辑监听器
	 */
	private SafeFolderAdapter.OptionListener optionListener=new SafeFolderAdapter.OptionListener() {
		
		@Override
		public void editItem(View v, int position) {
			LogUtil.i("SafeFragmentSlideListView", "position: "+position);
			
			Folder folder = folders.get(position);
			// Opens the details screen with the folderId extra that SafeFolderInfo reads in
			// onCreate.
			Intent intent =new Intent(SafeFragment.this.getActivity(), SafeFolderInfo .class);
			intent.putExtra("folderId", folder.getFolderId());
			startActivity(intent);
		}
	};

}
