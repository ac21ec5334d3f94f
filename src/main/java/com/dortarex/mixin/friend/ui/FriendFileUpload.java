/*
 * Activity that lists one group's pending and running file uploads, loaded from the local
 * FriendFileTmpDb table. A pool thread reads the rows and hands them to the handler, which refills
 * the shared static files list that the adapter draws. requestSpace then fetches the group's space
 * figures and builds one HttpUploadedFile per row, registered in UpDownloadManager under the file
 * id. The static fGfree is a running free-space estimate: it is lowered when tasks start and
 * raised when they pause or are removed. Progress comes back through an in-app broadcast to
 * WaitUpLoadReceiver, and an edit mode with checkboxes selects rows to delete.
 */
package com.dortarex.mixin.friend.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.HttpUploadedFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.friend.adapter.FriendFileUploadAdapter;
import com.dortarex.mixin.friend.bean.FriendFileTmp;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;
import com.dortarex.mixin.friend.utils.FriendCircleSpace;
import com.dortarex.mixin.friend.utils.FriendGroupUtils;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待上传和上传中的文件
 */
public class FriendFileUpload extends BaseActivity implements
		FriendFileUploadAdapter.OnUpLoadListenner, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Shared across every instance of this activity and handed to the adapter as its data, so it
	 * is refilled in place and never replaced; the synchronized wrapper and explicit locks guard
	 * access from pool threads.
	 */
	public         static List<FriendFileTmp> files               = Collections.synchronizedList(new ArrayList<FriendFileTmp>());
	/**
	 * Largest used-space figure seen so far; spaceDetail only raises it, and a successful upload
	 * adds the uploaded length to it.
	 */
	private static long                        fGused;                                  // 已用空间
	private static long                        fGtotal;                                 // 总空间
	/**
	 * Estimated free space after running uploads are subtracted, in the same units as file sizes,
	 * since sizes are added to and subtracted from it directly.
	 */
	private static long                        fGfree;                                  // 剩余空间

	private Button                   btn_back 		           = null;
	private Button                   btn_right                 = null;
	private Button                   btn_pause                 = null;
	private Button                   btn_start                 = null;
	private Button                   select_all                = null;
	private Button                   select_delete             = null;
	private LinearLayout             headLayout                = null;
	private RelativeLayout           footLayout                = null;
	private ListView             upLoadListView            = null;
	/**
	 * True until the first database refresh reaches the handler; that refresh then makes one extra
	 * space request, which also creates upload tasks for the loaded rows.
	 */
	private boolean                  isGetSqlDataFirst                = true;
	private       long          group_id             = 0l;
	private long                    userId			           = 0;
	private FriendFileTmpDb db 				   		  = null;
	private UserDataDB userdataDb                    = null;


	private FriendFileUploadAdapter adapter    = null;
	/**
	 * Filled only by the reset action in adminDialog, which leaves the one file it re-queues here.
	 */
	public  List<FriendFileTmp>     uploadFiles = new ArrayList<FriendFileTmp>();
	private WaitUpLoadReceiver         receiver               = null;
	/**
	 * Message codes for handler; the dialog codes are also passed to adminDialog as the action to
	 * take on confirm.
	 */
	private final int                  RESULT_UPLOADFILE_FRESH_VIEW                                     = 0x801;                                          // 点击全部上传，缓存文件到队列，更新视图
	private final int                  RESULT_GROUP_HAS_DEL                                             = 0x802;                                          // 亲友圈已经删除
	private final int                  RESULT_GROUP_SPACE_NOT_ENOUGH                                    = 0x811;                                          // 亲友圈空间不足
	private final int                  RESULT_GROUP_GET_GROUP_SPACE_FAILED                              = 0x814;                                          // 获取亲友圈空间失败
	private final int                  RESULT_DEL_NETWORK_NOT_WELL                                      = 0x815;
	private final int                  DIALOG_ADVISE_RESET_UPLOAD_FILE                                  = 0x816;
	private final int                  DIALOG_ADVISE_RESET_UPLOAD_PROGRESS                              = 0x816;
	private final int                  DIALOG_ADVISE_NET_3G_ONE                                         = 0x817;
	private final int                  DIALOG_ADVISE_NET_3G_ALL                                         = 0x818;
	private final int                  LIST_VIEW_ADAPTER_UPDATE                                         = 0x819;
	private final int                  UPDATE_VIP_STATUS                                                = 0x820;    // 更新会员状态

	/**
	 * Rows currently ticked in edit mode; the footer labels and the select-all toggle compare its
	 * size with files.
	 */
	private List<FriendFileTmp>             mSelect_upfile  = new ArrayList<FriendFileTmp>();
	/**
	 * File id to checkbox state, passed to the adapter with setCheckState so recycled rows draw
	 * the right tick.
	 */
	private Map<Long, Boolean>  checkStateList  = new HashMap<Long, Boolean>(); // 全选和全不选选择的文件list
	private boolean             editFlag        = false;
	private boolean             isVip           = false;


	/**
	 * 刷新用户uihander
	 */
	private final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Every case runs on the main thread, so background work posts here to touch views or
			// the adapter.
			switch (msg.what) {
				case RESULT_UPLOADFILE_FRESH_VIEW:
					List<FriendFileTmp> newList = (List<FriendFileTmp>) msg.obj;
					// Refilled in place because the adapter holds this same list object; the lock
					// keeps a pool thread's copy from seeing it half refilled.
					synchronized (files) {
						files.clear();
						files.addAll(newList);
					}
					adapter.notifyDataSetChanged();
					if (files.size() > 0) {
						headLayout.setVisibility(View.VISIBLE);
					} else {
						headLayout.setVisibility(View.GONE);
					}
					// Only the first refresh after creation asks for space; later refreshes from
					// broadcasts or deletions skip it.
					if (isGetSqlDataFirst) {
						isGetSqlDataFirst = false;
						requestSpace();
					}
					break;
				case RESULT_DEL_NETWORK_NOT_WELL:
					if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendFileUpload")) {
						ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed));
						getLocalData();
					}
					break;
				case RESULT_GROUP_HAS_DEL:
					// The file id is read from the message's data bundle under "fileId";
					// confirming (what 1) deletes that row from the database and reloads the list.
					final long fileId = msg.getData().getLong("fileId");
					UIHelper.showDialog(AppManager.getAppManager()
							.currentActivity(), getString(R.string.dialog_title_user),
							getString(R.string.friend_file_group_has_del_upf), 2,
							new Handler() {
								public void dispatchMessage(Message msg) {
									if (msg.what == 1) {
										db.deleteFile(userId, group_id, fileId);
										getLocalData();
									}
								}
							});
					break;
				case RESULT_GROUP_SPACE_NOT_ENOUGH:
					if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendFileUpload")) {
						UIHelper.showDialog(AppManager.getAppManager()
										.currentActivity(),
								getString(R.string.dialog_title_user),
								getString(R.string.friend_file_group_space_not_enough), 2,
								new Handler() {
									public void dispatchMessage(Message msg) {
										// Confirming only closes the dialog; there is no follow-up
										// action.
										if (msg.what == 1) {
										}
									}
								});
					}
					break;
				case LIST_VIEW_ADAPTER_UPDATE:
					adapter.notifyDataSetChanged();
					break;
				// Takes the percent under "pro" and the serialized file from the bundle and
				// redraws only that row through the adapter.
				case DIALOG_ADVISE_RESET_UPLOAD_PROGRESS:
					Bundle bundle = msg.getData();
					int pro = bundle.getInt("pro");
					FriendFileTmp file = (FriendFileTmp) bundle.getSerializable("file");
					adapter.updateIndexView(file, pro);
					break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_circle_upload_listview);

		// Both databases are created before getSettingInfo and getLocalData, which read them from
		// callbacks and pool threads.
		db = new FriendFileTmpDb(ac);
		userdataDb = new UserDataDB(ac);

		this.userId = ac.getLoginUserId();
		getSettingInfo();
		// group_id must be read before the adapter is built and before getLocalData, which queries
		// rows by user and group.
		this.group_id = getIntent().getLongExtra("groupId", 0);
		receiver = new WaitUpLoadReceiver();

		// The adapter must exist before initView, which attaches it to the ListView.
		adapter = new FriendFileUploadAdapter(ac, files, db, userId, group_id);
		initView();
		initReceiver();

		this.getLocalData();// 获得本地sqlite数据库表数据
		this.requestSpace();// 网络请求亲友圈空间情况

		AppManager.getAppManager().addActivity(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_notify_return:
				this.finish();
				break;
			case R.id.btn_right_notify_bt:
				mSelect_upfile.clear();
				editGroupFile();
				adapter.notifyDataSetChanged();
				break;
			case R.id.btn_pause_all_friend_file_up: // 全部暂停上传
				cancelUploadAll();
				break;
			case R.id.btn_start_all_friend_file_up: // 全部开始上传
				startUpload();
				break;
			case R.id.select_all_btn_friend_file_up: {
				// If every row is already ticked (for example 3 of 3), the tap clears the
				// selection; otherwise it ticks all.
				if (mSelect_upfile.size() >= files.size()) {
					cancelAllCheckBox();
					mSelect_upfile.clear();
					select_all.setText(getString(R.string.mixin_select_all));
					select_delete.setText(getString(R.string.mixin_delete_one));
				} else {
					selectAllCheckBox();
					// selectAllCheckBox empties mSelect_upfile first, so the files are added only
					// here and the labels set below replace the zero count that helper wrote.
					mSelect_upfile.addAll(files);
					select_all.setText(getString(R.string.mixin_select_all_cancel));
					select_delete.setText(getString(R.string.mixin_delete_all, mSelect_upfile.size()));
				}
				break;
			}
			case R.id.select_delete_btn_friend_file_up: { // 删除传输的文件

				// Deleting stops and removes each selected task, drops its database row and
				// reloads; with nothing selected it shows a notice instead.
				if(mSelect_upfile.size()>0) {
					stopUpload(mSelect_upfile);
				}else{
					adminDialog(getString(R.string.friend_file_select_file_is_none), 0,null);
				}
				mSelect_upfile.clear();
				select_all.setText(getString(R.string.mixin_select_all));
				select_delete.setText(getString(R.string.mixin_delete_one));
				refreshHeadLayout();

				break;

			}
		}
	}


	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_notify_return);
		btn_right = (Button) findViewById(R.id.btn_right_notify_bt);
		btn_pause = (Button) findViewById(R.id.btn_pause_all_friend_file_up);
		btn_start = (Button) findViewById(R.id.btn_start_all_friend_file_up);
		select_all = (Button) findViewById(R.id.select_all_btn_friend_file_up);
		select_delete = (Button) findViewById(R.id.select_delete_btn_friend_file_up);
		headLayout = (LinearLayout) findViewById(R.id.ll_head_btn_friend_file_up);
		footLayout = (RelativeLayout) findViewById(R.id.ll_foot_btn_friend_file_up);
		upLoadListView = (ListView) findViewById(R.id.friend_circle_uploadfile_list);
		upLoadListView.setOnItemClickListener(this);
		upLoadListView.setAdapter(adapter);
		adapter.setFileLv(upLoadListView);
		adapter.setOnUpLoadListenner(this);

		btn_back.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		btn_pause.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		select_all.setOnClickListener(this);
		select_delete.setOnClickListener(this);

		btn_right.setVisibility(View.VISIBLE);
		btn_right.setBackgroundResource(R.drawable.app_head_nitify_select);
	}


	/**
	 * Starts every registered task that is not running, but only when the network is up, mobile
	 * data use is allowed, and fGfree covers the stopped tasks' total size. requestSpace refreshes
	 * the figures on a pool thread, so the check reads whatever fGfree holds at this moment.
	 * Example: fGfree 100 MB and 80 MB stopped leaves 20 MB after the loop.
	 */
	public void startUpload() {
		if (NetworkHelper.isNetConnected(ac)) {
			requestSpace();
			// Either flag lets uploads go ahead on a mobile connection; otherwise a dialog with
			// DIALOG_ADVISE_NET_3G_ALL lets the user start them all.
			if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
				long totalSize = getUploadFileStopTotalSize();
				if (fGfree >= totalSize) {
					for (FriendFileTmp tmp : files) {
						HttpUploadedFile upload = UpDownloadManager.getUpload("" + tmp.getFileID());
						if (upload != null && !upload.getStatus()) {
							upload.start();
						}
					}
					fGfree -= totalSize;
					handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
				} else {
					adminDialog(getString(R.string.friend_file_group_space_not_enough), 0, null);
				}
			} else {
				adminDialog(getString(R.string.download_network_3G_content),
						DIALOG_ADVISE_NET_3G_ALL, null);
			}
		} else {
			adminDialog(getString(R.string.friend_file_group_space_net_failed),
					0, null);
		}
	}

	/**
	 * Stops only running tasks and gives their sizes back to fGfree; the tasks stay registered, so
	 * startUpload or a row button can restart them.
	 */
	public void cancelUploadAll() {
		for (FriendFileTmp tmp : files) {
			HttpUploadedFile upload = UpDownloadManager.getUpload("" + tmp.getFileID());
			if (upload != null && upload.getStatus()) {
				upload.stop();
				fGfree += tmp.getFileSize(); // 暂停则加回去
			}
		}
		handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
	}

	/**
	 * Removes the files entirely: each task is stopped and unregistered, its size is added back to
	 * fGfree, and its database row is deleted before one reload.
	 */
	public void stopUpload(List<FriendFileTmp> fileList) {
		for (FriendFileTmp file : fileList) {
			if(UpDownloadManager.getUpload("" + file.getFileID())!=null) {
				UpDownloadManager.getUpload("" + file.getFileID()).stop();
				UpDownloadManager.removeUpload("" + file.getFileID());
			}
			fGfree += file.getFileSize(); // 暂停则加回去
			db.deleteFile(file.getUserId(), file.getGroupId(), file.getFileID());
		}
		getLocalData();
	}

	/**
	 * Row button callback from the adapter. A running task is removed the same way as a delete; a
	 * stopped one is restarted after checks for network, mobile-data permission and enough fGfree
	 * for this file alone. Files without a registered task are ignored.
	 */
	public void onClickBtn(final View v, int position, final FriendFileTmp file) {
		final HttpUploadedFile upload = UpDownloadManager.getUpload("" + file.getFileID());
		if (upload != null) {
			if (upload.getStatus()) {
				List<FriendFileTmp> fileList = new ArrayList<FriendFileTmp>();
				fileList.add(file);
				stopUpload(fileList);
			} else {
				if (NetworkHelper.isNetConnected(ac)) {
					if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
						if (fGfree >= file.getFileSize()) {
							upload.start();
							fGfree -= file.getFileSize();
							handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
						} else {
							// When the file does not fit, the list is reloaded and the
							// space-not-enough dialog is shown.
							getLocalData();
							handler.sendEmptyMessage(RESULT_GROUP_SPACE_NOT_ENOUGH);
						}
					} else {
						UIHelper.showDialog_public(FriendFileUpload.this,
								getString(R.string.dialog_title_user),
								getString(R.string.download_network_3G_content), 2,
								"",
								getString(R.string.i_know), new Handler() {
									public void handleMessage(android.os.Message msg) {
										// The dialog's choice 0 restores the row's upload icon;
										// choice 1 starts the task and lowers fGfree without
										// checking space.
										switch (msg.what) {
											case 0:
												v.setBackgroundResource(R.drawable.friend_circle_upload_upload);
												break;
											case 1:
												upload.start();
												fGfree = fGfree - file.getFileSize();
												handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
												break;
										}
									};
								});
					}
				} else {
					adminDialog(getString(R.string.friend_file_group_space_net_failed), 0, null );
				}
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int postion,
							long arg3) {
		CheckBox checkBoxView = (CheckBox) v
				.findViewById(R.id.check_friend_circle_upfile);
		FriendFileTmp file = (FriendFileTmp) parent.getAdapter()
				.getItem(postion);
		// Taps only toggle selection in edit mode. The checkbox's current state decides the
		// direction, and the map entry and selection list are updated to match.
		if (editFlag) {
			if (false == checkBoxView.isChecked()) {
				checkBoxView.setChecked(true);
				if (checkStateList.containsKey(file.getFileID())) {
					checkStateList.remove(file.getFileID());
				}
				checkStateList.put(file.getFileID(), true);
				mSelect_upfile.add(file);
			} else {
				checkBoxView.setChecked(false);
				if (checkStateList.containsKey(file.getFileID())) {
					checkStateList.remove(file.getFileID());
				}
				checkStateList.put(file.getFileID(), false);
				mSelect_upfile.remove(file);
			}
			updateFootDisplay();
		}
	}
	/**
	 * Marks every row unchecked in checkStateList and empties the selection, then redraws and
	 * resets both footer labels.
	 */
	private void cancelAllCheckBox() {
		mSelect_upfile.clear();
		if (null != files && files.size() > 0) {
			for (int i = 0; i < files.size(); i++) {
				if (checkStateList.containsKey(files.get(i).getFileID())) {
					checkStateList.remove(files.get(i).getFileID());
				}
				checkStateList.put(files.get(i).getFileID(), false);
				mSelect_upfile.remove(files.get(i));
								adapter.setCheckState(checkStateList);
			}
			adapter.notifyDataSetChanged();
			select_delete.setText(getString(R.string.mixin_delete_one));
			select_all.setText(getString(R.string.mixin_select_all));
		}

	}

	/**
	 * Marks every row checked in checkStateList but leaves mSelect_upfile empty; the caller fills
	 * it afterwards.
	 */
	private void selectAllCheckBox() {
		mSelect_upfile.clear();
		if (null != files && files.size() > 0) {
			for (int i = 0; i < files.size(); i++) {
				if (checkStateList.containsKey(files.get(i).getFileID())) {
					checkStateList.remove(files.get(i).getFileID());
				}
				checkStateList.put(files.get(i).getFileID(), true);
			}
						adapter.setCheckState(checkStateList);
			adapter.notifyDataSetChanged();
			select_delete.setText(getString(R.string.mixin_delete_all, mSelect_upfile.size()));
			select_all.setText(getString(R.string.mixin_select_all_cancel));
		}

	}

	/**
	 * Gives each row an explicit false entry when edit mode opens, so the adapter shows empty
	 * checkboxes rather than none.
	 */
	private void showAllCheckBox() {

		if (null != files && files.size() > 0) {
			for (int i = 0; i < files.size(); i++) {
				if (checkStateList.containsKey(files.get(i).getFileID())) {
					checkStateList.remove(files.get(i).getFileID());
				}
				checkStateList.put(files.get(i).getFileID(), false);
			}
						adapter.setCheckState(checkStateList);
			adapter.notifyDataSetChanged();
			select_delete.setText(getString(R.string.mixin_delete_one));
			select_all.setText(getString(R.string.mixin_select_all));
		}

	}

	/**
	 * Toggles edit mode. Turning it on needs at least one row and shows the footer with blank
	 * checkboxes; turning it off, or an empty list, hides the footer and forgets all checkbox
	 * states.
	 */
	public void editGroupFile() {
		mSelect_upfile.clear();
		if (this.editFlag) {
			footLayout.setVisibility(View.GONE);
			checkStateList.clear();
			btn_right.setBackgroundResource(R.drawable.app_head_nitify_select);
			this.editFlag = false;
		} else {
			if (null != files && files.size() > 0) {
				footLayout.setVisibility(View.VISIBLE);
				showAllCheckBox();
				btn_right.setBackgroundResource(R.drawable.app_head_nitify_be_select);
				this.editFlag = true;
			} else {
				this.editFlag = false;
				footLayout.setVisibility(View.GONE);
				checkStateList.clear();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the rows on a pool thread and posts them to handler, which swaps them into files on
	 * the main thread; callers get no result, only a later refresh.
	 */
	private void getLocalData() {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage();
				List<FriendFileTmp> list_tmp = db.getFriendFileTmp(userId, group_id);
				msg.what = RESULT_UPLOADFILE_FRESH_VIEW;
				msg.obj = list_tmp;
				handler.sendMessage(msg);
			}
		});
	}


	/**
	 * 为尚未创建上传任务的文件创建上传任务，文件不存在或超出大小限制时从数据库删除
	 */
	private void CreateNewUploadForSqlData() {
		// Iterates a copy, so a refill of files during the loop does not change what is walked.
		if ((null != files) && (files.size() > 0)) {
			List<FriendFileTmp> ffTmpList = new ArrayList<FriendFileTmp>();
			ffTmpList.addAll(files);
			// Size limit in bytes: 20 * 1024 * 1024 = 20971520 for members, 5 * 1024 * 1024 =
			// 5242880 otherwise. isVip stays false until getSettingInfo's callback completes, so
			// the smaller limit applies before that.
			long maxFileLength = isVip ? 20 * 1024 * 1024 : 5 * 1024 * 1024;
			for (FriendFileTmp fileTmp : ffTmpList) {
				// Only rows without a registered task get one, so repeated calls do not build
				// duplicate tasks for the same file id.
				if (UpDownloadManager.getUpload("" + fileTmp.getFileID()) == null) {
					File file = new File(fileTmp.getFilePath());
					if (file.exists()) {
						if (file.length() <= maxFileLength) {
							uploadFileToGroup(fileTmp);
						} else {
							// Files over the limit or missing from disk lose their database row
							// here, but files is not refilled; only the adapter is told to redraw.
							db.deleteFile(userId, fileTmp.getGroupId(), fileTmp.getFileID());
						}
					} else {
						db.deleteFile(userId, fileTmp.getGroupId(), fileTmp.getFileID());
					}
				}
			}
			handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
		}
	}

	/**
	 * Sums sizes of files whose task exists but is not running, the amount startUpload must fit
	 * into fGfree. Rows without a task add nothing.
	 */
	private long getUploadFileStopTotalSize() {
		long totalSize = 0;
		if ((null != files) && (files.size() > 0)) {
			for (FriendFileTmp filetmp : files) {
				HttpUploadedFile upload = UpDownloadManager .getUpload("" + filetmp.getFileID());
				if (upload != null && !upload.getStatus()) {
					// 在队列中等待上传的何上传失败的数据
					totalSize += filetmp.getFileSize();
				}
			}
		}
		return totalSize;
	}

	/**
	 * Sums sizes of files whose task is running; spaceDetail subtracts this from the server's free
	 * figure.
	 */
	private long getUploadFileStartTotalSize() {
		long totalSize = 0;
		if ((null != files) && (files.size() > 0)) {
			// Runs on a pool thread, so the main thread's refill waits for the sum.
			synchronized (files) {
				for (FriendFileTmp filetmp : files) {
					HttpUploadedFile upload = UpDownloadManager.getUpload("" + filetmp.getFileID());
					if (upload != null) {
						// 在队列中已经启动的
						if(upload.getStatus()) {
							totalSize += filetmp.getFileSize();
						}
					}
				}
			}
		}
		return totalSize;
	}

	/**
	 * 请求亲友圈空间情况，并为待上传文件创建上传任务
	 */
	public void requestSpace() {

		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// The callbacks turn the server's answer into handler messages or into new values
				// for the static space fields.
				FriendCircleSpace.isFriendSpaceEnough(0, group_id, ac, new FriendCircleSpace.FriendSpaceInterface() {

					@Override
					public void spaceNotEnough() {
						sendMessageToHandler(RESULT_GROUP_SPACE_NOT_ENOUGH);
					}

					@Override
					public void groupNotExist() {
						sendMessageToHandler(RESULT_GROUP_HAS_DEL);
					}

					@Override
					public void spaceDetail(long used, long total) {
						// Keeps the larger figure: if 500 is already recorded and the server
						// reports 400, fGused stays 500.
						if (fGused <= used)
							fGused = used;
						fGtotal = total;
						// Example: total 1000, used 400 and 150 in running uploads give fGfree =
						// 1000 - 400 - 150 = 450.
						fGfree = total - used;
						fGfree = fGfree - getUploadFileStartTotalSize(); // 正在上传的
					}

					@Override
					public void netNotExist() {
						sendMessageToHandler(RESULT_DEL_NETWORK_NOT_WELL);
					}

					@Override
					public void spaceEnough() {
					}
				});
				// Runs after isFriendSpaceEnough returns, on the same pool thread, building tasks
				// for rows that have none.
				CreateNewUploadForSqlData();
			}
		});
	}

	/**
	 * Builds the multipart upload task for one row and registers it under its file id, without
	 * starting it; start() is called from startUpload, onClickBtn and the adminDialog actions. A
	 * missing file on disk registers nothing.
	 */
	public void uploadFileToGroup(final FriendFileTmp fileTmp) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupID", fileTmp.getGroupId());
		params.put("day", fileTmp.getValidDay());
		params.put("key", fileTmp.getRandomKey());
		params.put("fileType", fileTmp.getFileType());
		params.put("localFileName", fileTmp.getFileName());

		try {
			File file = new File(fileTmp.getFilePath());
			if (file.exists()) {
				// The length is taken when the task is built and is what gets added to fGused on
				// success.
				final long fileLength = file.length();
				Map<String, String> filePaths = new HashMap<String, String>();
				filePaths.put("files", fileTmp.getFilePath());

				HttpUploadedFile uploadFile = new HttpUploadedFile(AppContext.getApplication(), "" + fileTmp.getFileID() ,Urls.getInstance().getFRIEND_CIRCLE_UPLOAD_GROUP_FILE(), params, filePaths, new HttpUploadedFile.IUploadFile() {

					@Override
					public void setProgress(int progress) {
						// Only even percentages are broadcast (0, 2, 4 and so on), halving the
						// number of progress broadcasts.
						if (progress % 2 == 0) {
							updateProgress(fileTmp, progress);
						}

					}

					@Override
					public void uploadComplete(InputStream is) {
						// A null response stream ends handling with no state change.
						if (is == null) {
							return;
						}
						Result result = Result.parse(AppContext.getApplication(), is);
						String key = result.getErrorCode();
						if (key != null) {
							// On success the row and the task are removed, the new used total is
							// broadcast to the uploaded-files page, the file leaves the selection
							// and the list reloads.
							if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
								fGused = fGused + fileLength;
								db.deleteFile(fileTmp.getUserId(), fileTmp.getGroupId(), fileTmp.getFileID());
								UpDownloadManager.removeUpload("" + fileTmp.getFileID());
								sendBroadcastUpdateFiles(fGused, fGtotal);
								updateSelect(fileTmp);
								getLocalData();
							} else {
								// Any other error code apart from space-not-enough is left without
								// action here.
								if (UIConfig.FRIEND_CIRCLE_FILE_SPACE_NOT_ENOUGH.equals(key)) {
									fGfree = fGfree - fileTmp.getFileSize();// 减去一个已传超过mb的文件
									handler.sendEmptyMessage(RESULT_GROUP_SPACE_NOT_ENOUGH);
									getLocalData();
								}
							}
						}
					}

					@Override
					public void pauseOrStop() {
					}

					@Override
					public void getErrorInfo(String text) {
						// The task is stopped and the row is marked FAILED both in memory and in
						// the database.
						if (UpDownloadManager.getUpload("" + fileTmp.getFileID()) != null) {
							UpDownloadManager.getUpload("" + fileTmp.getFileID()).stop();
						}
						fGfree = fGfree - fileTmp.getFileSize();//失败则减回去
						fileTmp.setUploadState(EnumType.FileControlStatus.FAILED.value);
						db.updateUpdateFile(userId, fileTmp.getFileID(), group_id, fileTmp.getFileSize(),EnumType.FileControlStatus.FAILED.value);
						// These two message texts skip the network-problem message; any other text
						// triggers it.
						if (!text.equals("Connection already shutdown") && !text.equals("Socket closed")) {
							sendMessageToHandler(RESULT_DEL_NETWORK_NOT_WELL);
						}
					}
				});
				UpDownloadManager.setUpload("" + fileTmp.getFileID(), uploadFile);
			}
		} catch (Exception e) {
			// Any exception while building the task marks the row FAILED in the database instead
			// of registering a task.
			db.updateUpdateFile(userId, fileTmp.getFileID(), group_id, fileTmp.getFileSize(),EnumType.FileControlStatus.FAILED.value);
		}
	}

	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
	}

	/**
	 * 初始化广播
	 */
	public void initReceiver() {
		// The progress broadcasts come from updateProgress in this class; the success and prepare
		// broadcasts are handled here too.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.refresh.friend.circle.uploadfile.succ");
		filter.addAction("action.refresh.friend.circle.uploadfile.progress");
		filter.addAction("action.refresh.friend.circle.uploadfile.prepare");// 准备上传广播，网络请求的数据有返回，并在数据库中更新是否允许上传的标记。
		receiver = new WaitUpLoadReceiver();

		// From Android 13 (API 33, TIRAMISU) a runtime receiver must declare whether other apps
		// may reach it; it is marked not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public void updatePro(FriendFileTmp file, int pro) {
		adapter.updateIndexView(file, pro);
	}

	/**
	 * Total of getFileSize over the given list; an empty list gives 0.
	 */
	public long getUploadDataSize(List<FriendFileTmp> fileList) {
		long sumSize = 0l;
		for (FriendFileTmp tmpFile : fileList) {
			sumSize += tmpFile.getFileSize();
		}
		return sumSize;
	}

	public void sendMessageToHandler(int what) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Shows a notice only while this activity is on top. Confirming (what 1) runs the follow-up
	 * chosen by action; 0 only closes it.
	 */
	public void adminDialog(String content, final int action, final FriendFileTmp file) {
		if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendFileUpload")) {
			UIHelper.showDialog_public(AppManager.getAppManager().currentActivity(),
					getString(R.string.dialog_title_user), content, 2, "", getString(R.string.i_know),
					new Handler() {
						public void dispatchMessage(Message msg) {
							if (msg.what == 1) {
								if (action != 1) {
									// Marks the file CANCEL in the database with size 0, clears
									// its row's progress with -1, then runs the full startUpload
									// checks again.
									if (action == DIALOG_ADVISE_RESET_UPLOAD_PROGRESS) {
										// 重新上传数据库中删除该数据，并更新广播重组其数据
										db.updateUpdateFile(userId, file.getFileID(), group_id, 0, EnumType.FileControlStatus.CANCEL.value);
										file.setUploadState(EnumType.FileControlStatus.CANCEL.value);
										adapter.updateIndexView(file, -1);
										uploadFiles.clear();
										uploadFiles.add(file);
										startUpload();
									} else if (action == DIALOG_ADVISE_NET_3G_ONE) {
										HttpUploadedFile upload = UpDownloadManager.getUpload("" + file.getFileID());
										if (upload != null && !upload.getStatus()) {
											upload.start();
											handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
										}
									} else if (action == DIALOG_ADVISE_NET_3G_ALL) {
										//当前组的所有未上传的文件，点击启动上传
										requestSpace();
										for (FriendFileTmp tmp : files) {
											HttpUploadedFile upload = UpDownloadManager.getUpload("" + tmp.getFileID());
											if (upload != null && !upload.getStatus()) {
												upload.start();
											}
										}
										handler.sendEmptyMessage(LIST_VIEW_ADAPTER_UPDATE);
									}
								}
							}
						}
					});
		}
	}


	/**
	 * 更新Head的显示状态
	 */
	private void refreshHeadLayout() {
		if (files.size() > 0) {
			headLayout.setVisibility(View.VISIBLE);
		} else {
			headLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新Foot的显示状态
	 */
	public void updateFootDisplay() {
		// The select-all label reads as cancel once every row is ticked; the delete label shows
		// the count when anything is ticked.
		if (mSelect_upfile.size() >= files.size()) {
			select_all.setText(getString(R.string.mixin_select_all_cancel));
		} else {
			select_all.setText(getString(R.string.mixin_select_all));
		}
		if (mSelect_upfile.size() > 0) {
			select_delete.setText(getString(R.string.mixin_delete_all, mSelect_upfile.size()));
		} else {
			select_delete.setText(getString(R.string.mixin_delete_one));
		}
	}

	/**
	 * 更新选择状态
	 */
	public void updateSelect(FriendFileTmp file) {
		// Called after a successful upload, so a finished file no longer counts toward the
		// selection or the footer count.
		if (mSelect_upfile.contains(file)) {
			mSelect_upfile.remove(file);
			updateFootDisplay();
		}
	}

	/**
	 * 更新上传进度
	 */
	public void updateProgress(FriendFileTmp fileTmp, int progress) {
		Intent intent = new Intent("action.refresh.friend.circle.uploadfile.progress");
		intent.setPackage(getPackageName());
		// Writes state and percent into the shared row object as well as into the broadcast.
		fileTmp.setUploadState(EnumType.FileControlStatus.CANCEL.value);
		fileTmp.setPercent(progress);
		Bundle bundle = new Bundle();
		bundle.putSerializable("file", fileTmp);
		bundle.putInt("progress", progress);
		intent.putExtras(bundle);
		// Delivered to this activity's receiver, whose onReceive runs on the main thread, so the
		// adapter is redrawn there whichever thread reports progress.
		sendBroadcast(intent);
	}

	/**
	 * 更新已经上传的广播
	 */
	public void sendBroadcastUpdateFiles(long used, long total) {
		// Sends used and total space to a different action that this activity does not register
		// for; setPackage keeps it inside the app.
		Intent intent_up_toUpFiles = new Intent("action.refresh.friend.circle.update.filespage");
		intent_up_toUpFiles.setPackage(getPackageName());
		Bundle bundler = new Bundle();
		bundler.putLong("used", used);
		bundler.putLong("total", total);
		intent_up_toUpFiles.putExtras(bundler);
		sendBroadcast(intent_up_toUpFiles);
	}

	/**
	 * 更新上传完成
	 */
	public void sendUploadComplement(FriendFileTmp file) {
		// No "httpstatus" extra is added, so the receiver's success branch finds it empty and only
		// reloads the list.
		sendBroadcast(file, "action.refresh.friend.circle.uploadfile.succ");
	}

	private void sendBroadcast(FriendFileTmp file, String broadAction) {
		Intent intent_up_toUpFiles = new Intent(broadAction);
		intent_up_toUpFiles.setPackage(getPackageName());
		Bundle bundler = new Bundle();
		bundler.putSerializable("file", file);
		intent_up_toUpFiles.putExtras(bundler);
		sendBroadcast(intent_up_toUpFiles);
	}

	/**
	 * 亲友圈接受传递过来的信息的广播
	 */
	private class WaitUpLoadReceiver extends BroadcastReceiver {
		final Message msg = FriendFileUpload.this.handler.obtainMessage();

		@Override
		public void onReceive(Context context, Intent intent) {
			// Success reads the "httpstatus" extra: space-not-enough shows the dialog, the success
			// code drops the file from the selection, and every success broadcast reloads the
			// list.
			FriendFileTmp file = (FriendFileTmp) intent.getSerializableExtra("file");
			if ("action.refresh.friend.circle.uploadfile.succ".equals(intent.getAction())) {
				String status = intent.getStringExtra("httpstatus");
				if (!TextUtils.isEmpty(status)) {
					if (UIConfig.FRIEND_CIRCLE_FILE_SPACE_NOT_ENOUGH.equals(status)) {
						handler.sendEmptyMessage(RESULT_GROUP_SPACE_NOT_ENOUGH);
					} else if (UIConfig.JSON_SUCCESS_CODE.equals(status)) {
						updateSelect(file);
					}
				}
				getLocalData();
			} else if ("action.refresh.friend.circle.uploadfile.progress".equals(intent.getAction())) {
				int pro = intent.getIntExtra("progress", 0);
				updatePro(file, pro);
			} else if ("action.refresh.friend.circle.uploadfile.prepare".equals(intent.getAction())) {
				// 准备上传广播，网络请求的数据有返回，并在数据库中更新是否允许上传的标记。
				getLocalData();
			}
		}
	}

	/**
	 * Asks for the user's settings; on completion the member flag is read from UserDataDB, which
	 * sets the 20 MB or 5 MB size limit in CreateNewUploadForSqlData. userId must already be set.
	 */
	private void getSettingInfo(){
		// 获取设置信息后更新会员状态
		FriendGroupUtils.getInstance().getSettingInfo(userId, new FriendGroupUtils.IGetValue() {
			@Override
			public void complete() {
				isVip = userdataDb.getIsVip(userId);
			}
			@Override
			public void getError(final String ex) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
