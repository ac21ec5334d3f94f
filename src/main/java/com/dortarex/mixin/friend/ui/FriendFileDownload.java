/*
 * Activity screen that lists the logged-in user's pending friend-circle file downloads for one
 * group, using the download list held by an object from FriendFileDownloads.getInstance. onCreate
 * wires the views, installs two callback listeners on that object, registers a progress broadcast
 * receiver and loads database rows on a pool thread, which posts the result back through the
 * handler. The right header button toggles an edit mode that shows checkboxes and a footer, and
 * mSelect_downfile tracks the checked files that drive the select-all and delete labels. A
 * connectivity check and a confirmation dialog shown when NetworkHelper.getOpen3GFlag is true gate
 * every start of downloads. onDestroy unregisters the receiver, clears the selection and nulls
 * both listeners.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.adapter.FriendFileDownloadAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.bean.FriendFileDownloads;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;

import java.util.ArrayList;
import java.util.List;

public class FriendFileDownload extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button btn_back = null;
	private Button btn_right = null;
	private Button btn_pause = null;
	private Button btn_start = null;
	private Button select_all = null;
	private Button select_delete = null;
	private LinearLayout headLayout = null;
	private RelativeLayout footLayout = null;
	private ListView downLoadListView = null;
	private DownloadFile downloadFile = null;
	private LayoutInflater inflater = null;
	private Dialog mDialog = null;

	/**
	 * Group whose downloads are shown, read from the "groupId" intent extra; it is 0 when the
	 * extra is absent.
	 */
	private long group_id = 0l;
	private long userId = 0L;
	private FriendCircleFileDb db = null;
	private FriendFileDownloadAdapter adapter = null;
	private FriendFileDownloads mFriendFileDownloads;
	private WaitDownLoadReceiver receiver = null;
	private Object obj;

	/**
	 * Codes dispatched by handler; it has no case for RESULT_DEL_SUCC or RESULT_DEL_HAS_NO_RIGHT,
	 * so those messages change nothing on screen.
	 */
	private final int RESULT_DOWNLOADFILE_FRESH_VIEW = 2049;
	private final int REFRESH_ADAPTER_LISTVIEW = 2050;
	private final int RESULT_DEL_HAS_NO_FILE = 1813;
	private final int RESULT_DEL_HAS_NO_RIGHT = 1814;
	private final int RESULT_DEL_SUCC = 1815;
	private final int RESULT_DEL_NETWORK_NOT_WELL = 1816;

	/**
	 * Filled by the handler from database results; the adapter is built on
	 * mFriendFileDownloads.downloadFiles, not on this list.
	 */
	private List<FriendCircleFile> files = new ArrayList<FriendCircleFile>();
	
	/**
	 * Files checked in edit mode; comparing its size with downloadFiles.size() decides whether
	 * select-all selects or cancels.
	 */
	private List<FriendCircleFile> mSelect_downfile = new ArrayList<FriendCircleFile>();
	/**
	 * True only while checkboxes and the footer are shown; onItemClick ignores taps otherwise.
	 */
	private boolean editFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_circle_download_listview);
		AppManager.getAppManager().addActivity(this);
		obj = new Object();
		db = new FriendCircleFileDb(ac);
		userId = ac.getLoginUserId();
		group_id = getIntent().getLongExtra("groupId", 0l);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mFriendFileDownloads = FriendFileDownloads.getInstance(this, userId,
				group_id, db);

		btn_back = (Button) findViewById(R.id.btn_notify_return);
		btn_right = (Button) findViewById(R.id.btn_right_notify_bt);
		btn_pause = (Button) findViewById(R.id.btn_pause_all_friend_file);
		btn_start = (Button) findViewById(R.id.btn_start_all_friend_file);
		select_all = (Button) findViewById(R.id.select_all_btn_friend_file);
		select_delete = (Button) findViewById(R.id.select_delete_btn_friend_file);
		headLayout = (LinearLayout) findViewById(R.id.ll_head_btn_friend_file);
		footLayout = (RelativeLayout) findViewById(R.id.ll_foot_btn_friend_file);
		adapter = new FriendFileDownloadAdapter(ac,
				mFriendFileDownloads.downloadFiles);
		downLoadListView = (ListView) findViewById(R.id.clound_chart_download_listview);
		// Listeners go in before the first refresh and before the receiver registers, so early
		// callbacks reach this screen.
		initListener();
		downLoadListView.setAdapter(adapter);
		adapter.setFileLv(downLoadListView);
		onDataChanged();

		btn_back.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		btn_pause.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		select_all.setOnClickListener(this);
		select_delete.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setBackgroundResource(R.drawable.app_head_nitify_select);
		// Row download and delete actions from the adapter go straight to the download object.
		adapter.setOnFileDownLoadListener(mFriendFileDownloads);
		adapter.setOnFileDeleteListener(mFriendFileDownloads);
		downLoadListView.setOnItemClickListener(this);
		initReceiver();
		getLocalData();
		// The screen opens outside edit mode, so checkboxes are hidden and unchecked to match
		// editFlag being false.
		mFriendFileDownloads.hideAllCheckBox();
		mFriendFileDownloads.cancelAllCheckBox();
	}

	public void initListener() {
		mFriendFileDownloads.listener_deal_downPage = new FriendFileDownloads.DownLoadProcessDealListener_downPage() {

			@Override
			public void onReturn(String errorCode) {
				// The error code becomes a handler message in delReturn.
				delReturn(errorCode);
			}

			@Override
			public void onListener3G(final FriendCircleFile file) {
				// Callbacks are ignored unless this screen is on top; with no connection a toast
				// shows, with the flag set the user confirms through a type 1 dialog, otherwise
				// the file starts at once.
				if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendFileDownload")) {
					if (!NetworkHelper.isNetConnected(FriendFileDownload.this)) {
						LogUtil.d("captain", "net connect 3 false");
						FriendFileDownload.this
								.ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed));
						return;
					}
					if (NetworkHelper.getOpen3GFlag(FriendFileDownload.this)) {
						adminDialog(getString(R.string.use_network_3G_content), 1, file, 2);
					} else {
						mFriendFileDownloads.downLoadProcess(file);
					}
				}
			}

		};
		mFriendFileDownloads.listener_downPage = new FriendFileDownloads.DownloadFileListener_downPage() {

			public void onDescryDialog() {
			    
			}

			@Override
			public void onDownLoadSucc(final FriendCircleFile file) {
				// Posting to the handler, created with the activity, applies the list change and
				// adapter refresh on that handler's thread, 50 ms later.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Selection is updated before removal so the footer labels recount without
						// the file.
						updateSelect(file);
						mFriendFileDownloads.downloadFiles.remove(file);
						refreshHeadLayout();
						adapter.notifyDataSetChanged();
					}
				}, 50);

			}

			@Override
			public void onDeleteFile(final FriendCircleFile file) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateSelect(file);
						mFriendFileDownloads.downloadFiles.remove(file);
						refreshHeadLayout();
						adapter.notifyDataSetChanged();
					}
				}, 50);
			
			}

			public void onWathcFile(FriendCircleFile file) {
			    
			}

			@Override
			public void onChanged() {
				onDataChanged();
			}
		};
	}

	/**
	 * Footer labels are refreshed only when the file was actually selected.
	 */
	public void updateSelect(FriendCircleFile file) {
		if (mSelect_downfile.contains(file)) {
			mSelect_downfile.remove(file);
			updateFootDisplay();
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position,
			long id) {
		CheckBox checkbox = (CheckBox) view
				.findViewById(R.id.check_friend_circle_notify);
		FriendCircleFile file = (FriendCircleFile) parentView.getAdapter()
				.getItem(position);
		// Each tap flips isChecked, mirrors it in the selection, tells the download object about
		// this one item and recounts the footer.
		if (editFlag) {
			if (file.isChecked) {
				file.isChecked = false;
				mSelect_downfile.remove(file);
			} else {
				file.isChecked = true;
				mSelect_downfile.add(file);
			}
			adapter.notifyDataSetChanged();
			mFriendFileDownloads.updateItemCheckBox(file);
			updateFootDisplay();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_notify_return:
			FriendFileDownload.this.finish();
			break;
		case R.id.btn_right_notify_bt:
			editGroupFile();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_pause_all_friend_file:
			mFriendFileDownloads.pauseAll();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_start_all_friend_file:
			if (!NetworkHelper.isNetConnected(this)) {
				LogUtil.d("captain", "net connect 1 false");
				ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed));
				return;
			}
			if (NetworkHelper.getOpen3GFlag(this)) {
				adminDialog(getString(R.string.use_network_3G_content),
						2, null, 2);
			} else {
				mFriendFileDownloads.startAll();
			}
			break;
		case R.id.select_all_btn_friend_file:
			// If the selection already covers every row it is cleared, else replaced by all rows;
			// with 1 of 3 selected, 1 < 3 so all 3 are selected and the delete label shows 3. With
			// no rows, 0 >= 0 takes the cancel branch.
			if (mSelect_downfile.size() >= mFriendFileDownloads.downloadFiles
					.size()) {
				mFriendFileDownloads.cancelAllCheckBox();
				select_all.setText(getString(R.string.mixin_select_all));
				select_delete.setText(getString(R.string.mixin_delete_one));
				mSelect_downfile.clear();
			} else {
				mSelect_downfile.clear();
				mFriendFileDownloads.selectAllCheckBox();
				mSelect_downfile.addAll(mFriendFileDownloads.downloadFiles);
				select_all
						.setText(getString(R.string.mixin_select_all_cancel));
				select_delete.setText(getString(R.string.mixin_delete_all,
						Integer.valueOf(mSelect_downfile.size())));
			}
			break;
		case R.id.select_delete_btn_friend_file:
			// Deletion needs confirmation; msg.what 1 is treated as confirm, then the selected
			// files go to cancelAll and the labels reset.
			if (mSelect_downfile.size() > 0) {
				UIHelper.showDialog_public(FriendFileDownload.this,
						getString(R.string.dialog_title_user),
						getString(R.string.safe_list_delete_file_dialog_message), 2,
						"", "", new Handler() {
							@Override
							public void dispatchMessage(Message msg) {
								if (msg.what == 1) {
									mFriendFileDownloads
											.cancelAll(mSelect_downfile);
									mSelect_downfile.clear();
									select_all
											.setText(getString(R.string.mixin_select_all));
									select_delete
											.setText(getString(R.string.mixin_delete_one));
								}
							}
						});
			} else {
				// With nothing selected a one-button notice of type 0 appears, whose confirm does
				// nothing.
				adminDialog(getString(R.string.friend_file_select_file_is_none),
						0, null, 1);
			}
			// Runs immediately, not after the user answers the dialog.
			refreshHeadLayout();
			break;
		}
	}

	/**
	 * The header updates directly, while the adapter refresh and delete label update are queued as
	 * a REFRESH_ADAPTER_LISTVIEW message.
	 */
	public void onDataChanged() {
		refreshHeadLayout();
		sendMessageToHandler(REFRESH_ADAPTER_LISTVIEW);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
		mSelect_downfile.clear();
		mFriendFileDownloads.cancelAllCheckBox();
		mFriendFileDownloads.hideAllCheckBox();
		mFriendFileDownloads.listener_deal_downPage = null;
		mFriendFileDownloads.listener_downPage = null;
	}

	/**
	 * Uses the same >= rule as select-all: 2 selected of 5 shows the select-all text and a delete
	 * label with 2; 0 selected shows the single-delete text.
	 */
	public void updateFootDisplay() {
		if (mSelect_downfile.size() >= mFriendFileDownloads.downloadFiles
				.size()) {
			select_all.setText(getString(R.string.mixin_select_all_cancel));
		} else {
			select_all.setText(getString(R.string.mixin_select_all));
		}
		if (mSelect_downfile.size() > 0) {
			select_delete.setText(getString(R.string.mixin_delete_all,
					Integer.valueOf(mSelect_downfile.size())));
		} else {
			select_delete.setText(getString(R.string.mixin_delete_one));
		}

	}

	/**
	 * The selection is cleared in both directions; edit mode is entered only when at least one row
	 * exists, otherwise it stays off with the footer hidden.
	 */
	public void editGroupFile() {
		mSelect_downfile.clear();
		mFriendFileDownloads.cancelAllCheckBox();
		if (editFlag) {


			footLayout.setVisibility(View.GONE);
			mFriendFileDownloads.hideAllCheckBox();
			btn_right.setBackgroundResource(R.drawable.app_head_nitify_select);
			editFlag = false;
		} else {
		  if(mFriendFileDownloads.downloadFiles != null && mFriendFileDownloads.downloadFiles.size() > 0){
			  footLayout.setVisibility(View.VISIBLE);
			  mFriendFileDownloads.showAllCheckBox();
			  btn_right.setBackgroundResource(R.drawable.app_head_nitify_be_select);
			editFlag = true;
		  }else{
			editFlag = false;
			footLayout.setVisibility(View.GONE);
			mFriendFileDownloads.hideAllCheckBox();
		  }
		  updateFootDisplay();
		}
	}

	private void getLocalData() {
		// The message is obtained here, filled on the pool thread after the query and sent, so the
		// list is applied in handleMessage.
		final Message msg = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				List<FriendCircleFile> list_tmp = db
						.getFriendCircleFile_DownLoad(userId, group_id);
				msg.what = RESULT_DOWNLOADFILE_FRESH_VIEW;
				msg.obj = list_tmp;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Listens for the download progress broadcast; a progress of 100 reloads the rows from the
	 * database.
	 */
	public void initReceiver() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter
				.addAction("action.refresh.friend.circle.downloadfile.progress");
		receiver = new WaitDownLoadReceiver();
		registerReceiver(receiver, intentfilter);
	}

	private class WaitDownLoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action.refresh.friend.circle.downloadfile.progress".equals(intent.getAction())) {
				FriendCircleFile tmp = (FriendCircleFile) intent
						.getSerializableExtra("file");
				int progress = intent.getIntExtra("progress", 0);
				// A missing "progress" extra defaults to 0 and is ignored.
				if(progress == 100){
					getLocalData();
				}
			}
		}

	}
	
	/**
	 * Runs on the thread that created the activity, where all view updates from messages happen.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT_DOWNLOADFILE_FRESH_VIEW:
				List<FriendCircleFile> files = (List<FriendCircleFile>) msg.obj;
				// The old contents are replaced, not merged, with the latest database result.
				FriendFileDownload.this.files.clear();
                FriendFileDownload.this.files.addAll(files);
				adapter.notifyDataSetChanged();
				break;
			case REFRESH_ADAPTER_LISTVIEW:
				adapter.notifyDataSetChanged();
				refreshHeadLayout();
				// Same delete-label rule as updateFootDisplay, applied after each data change.
				if (mSelect_downfile.size() > 0) {
					select_delete.setText(getString(R.string.mixin_delete_all,
							mSelect_downfile.size() + ""));
				} else {
					select_delete.setText(getString(R.string.mixin_delete_one));
				}
				break;
			case RESULT_DEL_HAS_NO_FILE:
				adminDialog(getString(R.string.friend_file_group_has_no_file),
						0, null, 1);
				break;
			case RESULT_DEL_NETWORK_NOT_WELL:
				LogUtil.d("captain", "net connect 2 false");
				adminDialog(getString(R.string.friend_file_group_space_net_failed), 0, null, 1);
				break;
			}
		};
	};

	/**
	 * The header button row is visible only while there are rows.
	 */
	private void refreshHeadLayout() {
		if (mFriendFileDownloads.downloadFiles.size() > 0) {
			headLayout.setVisibility(View.VISIBLE);
		} else {
			headLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Broadcasts under an action ending in ".main", which differs from the one
	 * WaitDownLoadReceiver listens for, so it does not trigger this screen's receiver.
	 */
	public void sendDownLProToPage(FriendCircleFile file, int pro) {
		Intent intent = new Intent(
				"action.refresh.friend.circle.downloadfile.progress.main");
		Bundle bundle = new Bundle();
		bundle.putSerializable("file", file);
		bundle.putInt("progress", pro);
		intent.putExtras(bundle);
		FriendFileDownload.this.sendBroadcast(intent);
	}


	/**
	 * Shown only when this activity is on top; on msg.what 1, type 1 with a file starts that file,
	 * type 2 starts all, type 0 only informs. btnCnt is 1 for notices and 2 for confirmations
	 * here.
	 */
	public void adminDialog(String content, final int type, final FriendCircleFile file, int btnCnt) {
		if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendFileDownload")) {
			UIHelper.showDialog_public(
					AppManager.getAppManager().currentActivity(),
							getString(R.string.dialog_title_user),
							content, btnCnt, "",
							getString(R.string.i_know), new Handler() {
								@Override
								public void dispatchMessage(Message msg) {
									if (msg.what == 1) {
										if (type == 1 && file != null) {
											mFriendFileDownloads
													.downLoadProcess(file);
										} else if (type == 2) {
											mFriendFileDownloads
											.startAll();
										}
									}
								}
			});
		}
	}

	/**
	 * Both UIConfig constants and literal codes are matched; an unrecognised code leaves msg.what
	 * at 0, which the handler ignores.
	 */
	public void delReturn(String errorCode) {
		Message msg = handler.obtainMessage();
		if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
			msg.what = RESULT_DEL_SUCC;
		} else if (errorCode.equals(UIConfig.FRIEND_CIRCLE_FILE_FILE_NOT_EXIST)
				|| errorCode.equals("FILENOTFOUND")) {
			msg.what = RESULT_DEL_HAS_NO_FILE;
		} else if (errorCode.equals(UIConfig.FRIEND_CIRCLE_FILE_HAS_NO_RIGHT_DEL)) {
			msg.what = RESULT_DEL_HAS_NO_RIGHT;
		} else if (errorCode.equals("NETWORKNOTWELL")) {
			msg.what = RESULT_DEL_NETWORK_NOT_WELL;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Posts an empty message with the given code.
	 */
	public void sendMessageToHandler(int Message) {
		Message msg = handler.obtainMessage();
		msg.what = Message;
		handler.sendMessage(msg);
	}
}
