/*
 * Shows the pending cloud uploads stored in a local database and lets the user select, delete,
 * stop and start them. onCreate loads the list into uploadList, which also backs the adapter, and
 * then asks the server for cloud space on a pool thread. On success it posts
 * CREATE_NEW_UPLOAD_OBJECT, and the main-thread handler builds an HttpUploadedFile for each
 * unregistered entry that fits in the remaining space. Upload callbacks send progress and
 * completion broadcasts. The receivers registered in onCreate pass these to the same handler,
 * which refreshes one row or removes finished entries and reloads the list. The fields free,
 * isEdit and isChoseall are shared between the click handlers, the handler and the adapter
 * callback.
 */
package com.dortarex.mixin.clound.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.HttpUploadedFile;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.MarqueeTextView;
import com.dortarex.mixin.clound.adapter.CloudDownloadListAdapter;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudUpLoadListActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message codes for the shared handler: progress and completion come from the broadcast
	 * receivers, UPDATE_LIST follows a background delete, and CREATE_NEW_UPLOAD_OBJECT follows a
	 * successful space query.
	 */
	private final int UPDATE_PROGRESS = 1000; // 广播该进度
	private final int COMPLETE_PROGRESS = 1001; // 广播该进度
	private final int UPDATE_LIST = 1002; // 防加载列表界面
	private final int SHOW_DIALOG_FOR_ERROR = 1003;// 提示用户空间不足
	private final int CREATE_NEW_UPLOAD_OBJECT = 1004;// 创建新的上传任务

	private AppContext ac = null;
	private Context mContext;
	private String password = null;
	private ListView uploadListView;
	
	private MarqueeTextView title;
	private ImageView btn_edit;
	private Button btn_back_btn;
	private TextView btn_chose_all, btn_delete_all;// 未下载界面下方按钮
	private LinearLayout cloud_chart_upload_ll,ll_head_btn;
	private TextView btn_cancel_all;
	private Button btn_start_all;

	private CloudDownloadListFilesDb cdf;
	private List<CloudDownlistInfo> uploadList = null;
	private CloudDownloadListAdapter adapter = null;

	/**
	 * Free space as total minus used, computed on a pool thread in getCloudSpace; CreateNewUpload
	 * subtracts each started file's length, so later files are checked against the space still
	 * left.
	 */
	private long free = 0L;// 剩余空间
	// 填充列表界面配置及适配器控制变量
	// true:编辑状态，弹出复选框，底部出现删除全部按钮和全选按钮
	private boolean isEdit = false;
	// true:款选中状态，可全部选中或取消选中
	private boolean isChoseall = false;

	/**
	 * A null receiver means it is not registered, which lets register and unregister skip work
	 * that was already done.
	 */
	private BroadcastReceiver progressReceiver = null;// 用于广播上传进度
	private BroadcastReceiver completeReceiver = null;// 上传完成广播
	private int width = 0;
	private int height = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clound_chart_upload_list);

		width = mScreenWidth;
		height = mScreenHeight;
		
		// Init must run first because it looks up the views and builds the adapter that the later
		// steps use; the list is filled before the asynchronous space query so CreateNewUpload has
		// entries to walk.
		Init();// 初始化数据
		registerProgressBroadcast();
		InitView();// 初始化界面及界面按键事件添加
		updateUploadList();// 填充待传列表数据
		getCloudSpace();// 获取用户空间大小并减小使用空间
	}

	/**
	 * 初始化数据
	 */
	private void Init() {
		ac = AppContext.getApplication();
		mContext = this;
		cdf = new CloudDownloadListFilesDb(mContext, false);
		uploadList = new ArrayList<CloudDownlistInfo>();
		// The adapter reports checkbox changes as message 1, with the number of checked rows as an
		// Integer in obj.
		adapter = new CloudDownloadListAdapter(mContext, uploadList,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							int count = (Integer) msg.obj;
							// With 3 rows and count 3, the select-all button switches to its
							// cancel text; with count 2 it is reset only if it was in the
							// all-chosen state. The delete label then reads, for example, "(2)".
							boolean flag = count == uploadList.size() ? true
									: false;
							if (flag) {
								isChoseall = true;
								btn_chose_all.setText(mContext
										.getString(R.string.clound_file_allchose_cancle));
							} else {
								if (isChoseall) {
									isChoseall = false;
									btn_chose_all.setText(mContext
											.getString(R.string.clound_file_allchose));
								}
							}
							btn_delete_all
									.setText(mContext
											.getString(R.string.clound_file_delete)
											+ "(" + count + ")");
							break;
						}
					}
				});
		uploadListView = (ListView) findViewById(R.id.clound_chart_upload_listview);
		btn_edit = (ImageView) findViewById(R.id.iv_right_bt);
		btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
		btn_chose_all = (TextView) findViewById(R.id.btn_upload_chose_all);
		btn_delete_all = (TextView) findViewById(R.id.btn_upload_delete_all);
		cloud_chart_upload_ll = (LinearLayout) findViewById(R.id.cloud_chart_upload_ll);
		ll_head_btn = (LinearLayout) findViewById(R.id.ll_head_btn);
		title = (MarqueeTextView) findViewById(R.id.tv_title_prompt);
		btn_cancel_all = (TextView) findViewById(R.id.btn_cancel_all);
		btn_start_all = (Button) findViewById(R.id.btn_start_all);
	}

	/**
	 * 初始化界面及界面按键事件添加
	 */
	private void InitView() {
		title.setText(mContext
				.getString(R.string.clound_list_upload));

		btn_edit.setImageResource(R.drawable.app_head_nitify_select);
		
		uploadListView.setAdapter(adapter);

		btn_chose_all.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_back_btn.setOnClickListener(this);
		btn_delete_all.setOnClickListener(this);
		btn_cancel_all.setOnClickListener(this);
		btn_start_all.setOnClickListener(this);
		btn_delete_all.setText(mContext
				.getString(R.string.clound_file_delete) + "(0)");
		// Taps only toggle a row's checkbox in edit mode and are ignored otherwise.
		uploadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isEdit) {
					CloudDownlistInfo lf = uploadList
							.get(position);
					adapter.setCheckBoxStatus(lf.getFileID());
				} 
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			btnBack();
			break;
		case R.id.iv_right_bt:
			btnEdit();
			break;
		case R.id.btn_start_all:
			StartAll();
			break;
		case R.id.btn_cancel_all:
			CancelAll();
			break;
		case R.id.btn_upload_chose_all:
			btnChoseAll();
			break;
		case R.id.btn_upload_delete_all:
			btnDelete();
			break;
		default:
			break;
		}

	}

	/**
	 * 更新界面数据
	 */
	private void updateUploadList() {
		// Reloads entries from the database into the same list instance, then refreshes the
		// adapter.
		uploadList.clear();
		List<CloudDownlistInfo> infos = cdf.getFileList();
		uploadList.addAll(infos);
		adapter.updateAdapter();
		if (uploadList != null && uploadList.size() > 0) {
			ll_head_btn.setVisibility(View.VISIBLE);
		} else {
			// For an empty list, isEdit is forced to true so that btnEdit flips it to false; this
			// always leaves non-edit mode with the bottom bar and header buttons hidden.
			isEdit = true;
			btnEdit();
			btn_edit.setImageResource(R.drawable.app_head_nitify_select);
			cloud_chart_upload_ll.setVisibility(View.GONE);
			ll_head_btn.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取用户有的云空间
	 */
	private void getCloudSpace() {
		// Runs the network call off the main thread. A missing or non-success error code, or a
		// JSON parse error, ends the call silently, and then no upload objects are created.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			public void run() {
				try {
					Result result = BusinessClient.getBusinessClient()
							.getCloudSpace(AppContext.getApplication());
					String errorCode = result.getErrorCode();
					if (errorCode != null && errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
						String value = result.getValue().toString();
						try {
							JSONObject json = new JSONObject(value);
							long used = json.getLong("used");
							long total = json.getLong("total");
							// For example, total 1000 and used 400 give free = 600.
							free = total - used;
							// Creation is handed to the main thread because CreateNewUpload shows
							// toasts and reads the list that the UI uses.
							handler.sendEmptyMessage(CREATE_NEW_UPLOAD_OBJECT);
						} catch (JSONException e) {
						}
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 云空间足够的情况下创建新上传对象
	 */
	private void CreateNewUpload() {
		// Only entries with no upload registered in UpDownloadManager under their file ID as a
		// string get a new upload object.
		if (uploadList != null && uploadList.size() > 0) {
			for (CloudDownlistInfo cdl : uploadList) {
				HttpUploadedFile hpf = UpDownloadManager.getUpload(""
						+ cdl.getFileID());
				if (hpf == null) {
					File file = new File(cdl.getLocalPath());
					if (file.exists()) {
						long length = file.length();
						// The test is strict. With free 600, a 200-byte file leaves 400; a
						// following 500-byte file fails, shows a toast, and the break skips every
						// remaining entry, even smaller ones.
						if (free > length) {
							free = free - length;
							final String fileID = ""+cdl.getFileID();
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("pid", (int) cdl.getPid());
							params.put("key", cdl.getRandom_key());
							Map<String, String> fileParams = new HashMap<String, String>();
							fileParams.put("files", cdl.getLocalPath());// 文件在本地的位置，绝对路径
							// One intent is reused for every progress callback of this upload, and
							// its extras are overwritten on each call.
							final Intent intentUploadProgress = new Intent();
							intentUploadProgress
									.setAction("com.dortarex.mixin.cloud.upload_progress");
							HttpUploadedFile uploadFile = new HttpUploadedFile(
									ac, "" + cdl.getFileID(), Urls.getInstance().getCLOUD_UPLOAD_FILE(), params,
									fileParams, new HttpUploadedFile.IUploadFile() {
										// 回调 设置上传进度
										@Override
										public void setProgress(int msg) {
											Bundle b = new Bundle();
											// The ID is parsed back to a long because the
											// receivers, handler and adapter key rows by long.
											b.putLong("fileID",
													Long.parseLong(fileID));
											b.putInt("progress", msg);
											intentUploadProgress.putExtras(b);
											sendBroadcast(intentUploadProgress);
										}

										// 回调 停止或暂停
										@Override
										public void pauseOrStop() {
										}

										// 获取上传文件后返回的错误消息头
										@Override
										public void getErrorInfo(String msg) {
										}

										// 上传完成
										@Override
										public void uploadComplete(
												InputStream session) {
											// A null stream counts as failure: no broadcast is
											// sent, and the database row and registry entry stay
											// in place.
											boolean flag = false;
											if (session != null) {
												flag = true;
												Intent intentUploadComplete = new Intent();
												intentUploadComplete
														.setAction("com.dortarex.mixin.cloud.upload_complete");
												Bundle b = new Bundle();
												b.putLong("fileID",
														Long.parseLong(fileID));
												intentUploadComplete
														.putExtras(b);
												sendBroadcast(intentUploadComplete);
											}
											if (flag) {
												// The handler does the same delete and registry
												// removal when the completion broadcast arrives, and
												// then reloads the list.
												cdf.deleteFileByFileID(fileID);
												UpDownloadManager
														.removeUpload(fileID);
											}
										}
									});
							// Registering under the file ID lets later passes skip this entry, and
							// lets start, stop and delete find it.
							UpDownloadManager.setUpload(fileID, uploadFile);
						} else {
							ToastShow
									.makeText(
											ac,
											R.drawable.delete_seach,
											getString(R.string.cloud_space_deficiency),
											0).show();
							break;
						}
					} else {
						// When the local file is gone, the row is deleted only if isOldUplaod
						// reports it old against the 3600 threshold; otherwise it stays for a
						// later pass.
						if (cdf.isOldUplaod(cdl.getFileID(), 3600L)) {
							cdf.deleteFileByFileID("" + cdl.getFileID());
						} 
					}
				}
			}
		}
	}

	/**
	 * 点击编辑按钮
	 */
	private void btnEdit() {
		// Toggles isEdit. The icon and bottom bar show edit mode only when the list is non-empty,
		// while the adapter always receives the raw isEdit value with select-all set to false.
		boolean flag = uploadList != null && uploadList.size() > 0;
		if (!isEdit) {
			isEdit = true;
		} else {
			isEdit = false;
		}
		btn_edit.setImageResource(isEdit && flag ? R.drawable.app_head_nitify_be_select : R.drawable.app_head_nitify_select);
		adapter.setEdit(isEdit, false);
		adapter.updateAdapter();
		cloud_chart_upload_ll.setVisibility(isEdit && flag ? View.VISIBLE : View.GONE);
	}

	/**
	 * 点击返回按钮
	 */
	private void btnBack() {
		finish();
	}

	/**
	 * 点击全选按钮
	 */
	private void btnChoseAll() {
		// Toggles the select-all state and pushes it to the adapter together with the current edit
		// state.
		if (!isChoseall) {
			isChoseall = true;
			btn_chose_all.setText(mContext
					.getString(R.string.clound_file_allchose_cancle));
		} else {
			isChoseall = false;
			btn_chose_all.setText(mContext
					.getString(R.string.clound_file_allchose));
		}
		adapter.setEdit(isEdit, isChoseall);
		adapter.updateAdapter();
	}

	/**
	 * 点击全部删除按钮
	 */
	private void btnDelete() {
		// The checkbox map is read on the main thread. The pool thread then stops and unregisters
		// any registered upload for each checked ID, deletes all checked rows in one database
		// call, and posts UPDATE_LIST.
		final Map<Long, Boolean> checkStatus = adapter.getCheckBoxStatus();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			public void run() {
				List<String> fileIDs = new ArrayList<String>();
				for (Map.Entry<Long, Boolean> entry : checkStatus.entrySet()) {
					// Unchecked entries, whose value is false, are skipped.
					if (entry.getValue()) {
						String fileID = "" + String.valueOf(entry.getKey());
						fileIDs.add(fileID);
						if((UpDownloadManager.getUpload(fileID))!=null){
							UpDownloadManager.getUpload(fileID).stop();
							UpDownloadManager.removeUpload(fileID);
						}
					}
				}
				cdf.deleteFileByFileID(fileIDs);
				handler.sendEmptyMessage(UPDATE_LIST);
			}
		});
	}

	/**
	 * 停止全部
	 */
	private void CancelAll() {
		// Stops only uploads that are registered and whose getStatus returns true; unregistered
		// entries are left alone.
		if (uploadList != null && uploadList.size() > 0) {
			for (CloudDownlistInfo cdl : uploadList) {
				HttpUploadedFile hpf = UpDownloadManager.getUpload(""
						+ cdl.getFileID());
				if (hpf != null && hpf.getStatus()) {
					hpf.stop();
				}
			}
		}
	}

	/**
	 * 开始全部
	 */
	private void StartAll() {
		// Without a network connection, only a toast is shown. If UIConfig.b3GFlag_NO or
		// ac.get3GFlag() is true, uploads start directly; otherwise a dialog asks first, where
		// save starts them and cancel does nothing.
		if (NetworkHelper.isNetConnected(ac)) {
			if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
				startUplaod();
			} else {
				ShowDialog sd = new ShowDialog(mContext, width, height
						, getString(R.string.download_dialog_title_user),
						getString(R.string.download_network_3G_content),
						new ShowDialog.IShowDialog() {
							@Override
							public void save(String message) {
								startUplaod();
							}
							@Override
							public void cancel() {
								
							}
						});
				sd.builder_public();
			}
		} else {
			ToastShow.makeText(ac, R.drawable.delete_seach,
					getString(R.string.download_network_error), 0).show();
		}
	}

	/**
	 * 依次开启已暂停的上传任务，遇到其他任务时重新获取云空间并创建新上传对象
	 */
	private void startUplaod(){
		// Restarts registered uploads whose getStatus is false. If any entry has no registered
		// upload, one new space query runs, and through the handler it creates the missing upload
		// objects.
		if (uploadList != null && uploadList.size() > 0) {
			boolean needSpace = false;
			for (CloudDownlistInfo cdl : uploadList) {
				HttpUploadedFile hpf = UpDownloadManager.getUpload(""
						+ cdl.getFileID());
				if (hpf != null && !hpf.getStatus()) {
					hpf.start();
				}else if (hpf == null){
					needSpace = true;
				}
			}
			if (needSpace) {
				getCloudSpace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() { 
		super.onResume(); 

	}
	
	/**
	 * 注销上传广播
	 */
	@Override
	protected void onDestroy() {
		// The receivers were registered on this activity, so they are removed before the activity
		// is destroyed.
		unregisterProgressBroadcast();
		super.onDestroy();
	}

	/**
	 * 注册上传广播
	 */
	public void registerProgressBroadcast(){
		// This guard keeps a repeated call from registering a second receiver.
		if (progressReceiver == null) {
			progressReceiver = new BroadcastReceiver() {  
		        
		        @Override  
		        public void onReceive(Context context, Intent intent) {
		            if ("com.dortarex.mixin.cloud.upload_progress".equals(intent.getAction())) {  
		                Bundle b = intent.getExtras();  
		                // Extras are forwarded as message data, so the adapter is updated on the
		                // handler's thread rather than inside onReceive.
		                Message msg = handler.obtainMessage(UPDATE_PROGRESS);
		                msg.setData(b);
		                msg.sendToTarget();
		            }  
		        }  
		    };
	        
			IntentFilter filter= new IntentFilter();
			filter.addAction("com.dortarex.mixin.cloud.upload_progress");
			mContext.registerReceiver(progressReceiver, filter);
		}
    	
        if (completeReceiver == null) {
        	completeReceiver = new BroadcastReceiver() {  
		        
		        @Override  
		        public void onReceive(Context context, Intent intent) {
		            if ("com.dortarex.mixin.cloud.upload_complete".equals(intent.getAction())) {  
		                Bundle b = intent.getExtras();  
		                Message msg = handler.obtainMessage(COMPLETE_PROGRESS);
		                msg.setData(b);
		                msg.sendToTarget();
		            }  
		        }  
		    };  
		    
	        IntentFilter fileterCom = new IntentFilter();
	        fileterCom.addAction("com.dortarex.mixin.cloud.upload_complete");
	        mContext.registerReceiver(completeReceiver, fileterCom);
        }
	}
	
	/**
	 * 取消注册上传广播
	 */
	public void unregisterProgressBroadcast(){
		if (progressReceiver != null) {
			mContext.unregisterReceiver(progressReceiver);
			// Clearing the fields makes a second call a no-op.
			progressReceiver = null;
		}
		
		if (completeReceiver != null) {
			mContext.unregisterReceiver(completeReceiver);
			completeReceiver = null;
		}
	}
	
	/**************************************************************************
	 *                               共用handler
	 *************************************************************************/
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, which is where every adapter, view and list change in this
			// class is made.
			switch (msg.what) {
			case UPDATE_PROGRESS:
				Bundle b = msg.getData();
				long progressID = b.getLong("fileID");
				int progress = b.getInt("progress");
				// Stores the progress in the adapter, then redraws only that file's row instead of
				// refreshing the whole list.
				adapter.setProgress(progressID, progress);
				adapter.updateItem(progressID, uploadListView);
				break;
			case COMPLETE_PROGRESS:
				long completeID = msg.getData().getLong("fileID");
				// Removes the finished file from the database and the registry, then reloads so
				// its row disappears.
				cdf.deleteFileByFileID(""+completeID);
				UpDownloadManager.removeUpload(""+completeID);
				updateUploadList();
				break;
			case UPDATE_LIST:	
				//删除类型列表数据
				btn_delete_all
						.setText(mContext
								.getString(R.string.clound_file_delete)
								+ "(0)");
				// Setting isChoseall to true and then calling btnChoseAll flips it to false. This
				// resets the select-all text and tells the adapter that nothing is selected before
				// the list reloads.
				isChoseall = true;
				btnChoseAll();
				updateUploadList();
				break;
			case SHOW_DIALOG_FOR_ERROR:
				// Shows a dialog saying that cloud space is insufficient.
				UIHelper.showDialog(CloudUpLoadListActivity.this, 
						CloudUpLoadListActivity.this.getString(R.string.dialog_title), 
						CloudUpLoadListActivity.this.getString(R.string.cloud_space_deficiency), 
						1, null);
				break;
			case CREATE_NEW_UPLOAD_OBJECT:
				// Creates upload objects on the main thread once getCloudSpace has set free.
				CreateNewUpload();
				break;
			}
		}
	};
}
