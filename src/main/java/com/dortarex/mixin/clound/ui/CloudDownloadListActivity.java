/*
 * Shows the stored cloud download queue, creates a DownloadFile for each queued entry that
 * UpDownloadManager does not already hold, and lets the user start, pause, select and delete
 * downloads. Download callbacks report progress and completion as app broadcasts, and the
 * activity's own receiver turns those into messages on handler, which updates the adapter on the
 * main thread. Errors skip the broadcast and go straight to handler. onCreate must run Init first,
 * because the views, databases, list and adapter made there are used by every later step. The
 * receiver is registered last and unregistered in onDestroy.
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
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.MarqueeTextView;
import com.dortarex.mixin.clound.adapter.CloudDownloadListAdapter;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.clound.db.CloudToSafe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudDownloadListActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView downloadlist;
	private Button btn_back_btn;
	private TextView btn_pause_all, btn_start_all, btn_chose_all,
			btn_delete_all;
	private AppContext ac;
	private CloudDownloadListFilesDb cdl;
	private CloudFilesDb cfd;
	private Context mContext;
	private List<CloudDownlistInfo> infos;
	private LinearLayout linear_btn_show, ll_head_btn;
	private MarqueeTextView title;
	/**
	 * Message codes for handler. The receiver maps its three broadcast actions to UPDATE_PROGRESS,
	 * COMPLETE_PROGRESS and DELE_PROGRESS, and download errors use DOWNLOAD_ERROR.
	 */
	private final int UPDATE_LIST = 100, UPDATE_PROGRESS = 101,
			COMPLETE_PROGRESS = 102, CAN_UPDATE_PROGRESS = 103,
			PROGRESS_PAUSE = 104, PROGRESS_STOP = 105, DOWNLOAD_ERROR = 106,
			DELE_PROGRESS = 107;
	/**
	 * Copied from the BaseActivity screen size in InitData and passed to every ShowDialog this
	 * activity opens.
	 */
	private int width = 0, height = 0;
	private CloudDownloadListAdapter adapter = null;
	private BroadcastReceiver receiver = null;
	private ImageView btn_edit;
	private Object obj = new Object();
	/**
	 * isEdit decides whether a row tap toggles its checkbox or starts or pauses the download.
	 * isChoseall tracks which label the select-all button shows.
	 */
	private boolean isEdit = false, isChoseall = false, canUpdateprogress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clound_chart_download_list);
		// Init, InitView and InitData must run in this order. InitDownloadList must run after
		// InitData because it only iterates the freshly loaded infos.
		Init();
		InitView();
		InitData();
		InitDownloadList();
		registerProgressBroadcast();

	}

	public void Init() {
		mContext = this;
		ac = AppContext.getApplication();
		cfd = new CloudFilesDb(mContext);
		cdl = new CloudDownloadListFilesDb(mContext, true);
		downloadlist = (ListView) findViewById(R.id.clound_chart_download_listview);
		btn_pause_all = (TextView) findViewById(R.id.btn_pause_all);
		btn_start_all = (TextView) findViewById(R.id.btn_start_all);
		btn_edit = (ImageView) findViewById(R.id.iv_right_bt);
		btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
		linear_btn_show = (LinearLayout) findViewById(R.id.linear_btn_show);
		btn_chose_all = (TextView) findViewById(R.id.btn_chose_all);
		btn_delete_all = (TextView) findViewById(R.id.btn_delete_all);
		ll_head_btn = (LinearLayout) findViewById(R.id.ll_head_btn);
		title = (MarqueeTextView) findViewById(R.id.tv_title_prompt);
		infos = new ArrayList<CloudDownlistInfo>();
		// The adapter reports selection changes through this handler with what == 1 and the
		// checked count in msg.obj.
		adapter = new CloudDownloadListAdapter(mContext, infos, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// msg.obj carries the number of checked items
					int size = ((Integer) msg.obj).intValue();
					// With 3 rows and 3 checked, the button switches to its cancel label. If the
					// count then drops to 2 while isChoseall is set, it switches back and the
					// delete button reads "(2)".
					boolean isChange = size == infos.size() ? true : false;
					if (isChange) {
						isChoseall = true;
						btn_chose_all.setText(mContext
								.getString(R.string.clound_file_allchose_cancle));
					} else if (isChoseall) {
						isChoseall = false;
						btn_chose_all.setText(mContext
								.getString(R.string.clound_file_allchose));
					}
					btn_delete_all.setText(mContext
							.getString(R.string.clound_file_delete) + "("
							+ size + ")");
					break;
				default:
					break;
				}
			}
		});
	}

	public void InitView() {
		title.setText(mContext.getString(R.string.clound_list_download));
		downloadlist.setAdapter(adapter);
		btn_edit.setImageResource(R.drawable.app_head_nitify_select);
		btn_delete_all.setText(mContext.getString(R.string.clound_file_delete)
				+ "(0)");
		btn_pause_all.setOnClickListener(this);
		btn_start_all.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_back_btn.setOnClickListener(this);
		btn_chose_all.setOnClickListener(this);
		btn_delete_all.setOnClickListener(this);
		downloadlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int positon, long arg3) {
				// positon indexes infos directly, since the adapter was built on this same list.
				CloudDownlistInfo downinfo = infos.get(positon);
				if (!isEdit) {
					// Downloads are keyed by file ID as a string. A null result, such as after
					// completion removed the entry, makes the tap do nothing.
					final DownloadFile down = UpDownloadManager
							.getDownload(downinfo.getFileID() + "");
					if (down != null) {
						// This code treats getStatus() true as running: a stopped download is
						// started and a running one is paused.
						if (!down.getStatus()) {
							// Starts at once when UIConfig.b3GFlag_NO or the app's 3G flag is set.
							// Otherwise a confirm dialog starts it only from save(), and cancel
							// does nothing.
							if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
								down.start();
							} else {
								ShowDialog showDialog = new ShowDialog(
										mContext, width, height,
										getString(R.string.download_dialog_title_user),
										getString(R.string.download_network_3G_content),
										new ShowDialog.IShowDialog() {
											@Override
											public void save(String obj) {
												down.start();
											}

											@Override
											public void cancel() {

											}
										});
								showDialog.builder_public();
							}

						} else {
							down.pause();

						}
					}
				} else {
					// In edit mode a tap only toggles this row's checkbox by file ID.
					adapter.setCheckBoxStatus(downinfo.getFileID());
				}
			}
		});

	}

	public void InitData() {
		width = mScreenWidth;
		height = mScreenHeight;
		// Reloads in place with clear and addAll, because the adapter holds this same list object.
		// Assigning a new list would leave the adapter showing stale rows.
		infos.clear();
		List<CloudDownlistInfo> downlistInfo = cdl.getFileList();
		infos.addAll(downlistInfo);
		
		adapter.updateAdapter();
		// On an empty queue isEdit is set true so that btnEdit flips it back to false. With no
		// rows, btnEdit hides both button bars.
		if (infos == null || infos.size() <= 0) {
			isEdit = true;
			btnEdit();
			btn_edit.setImageResource(R.drawable.app_head_nitify_select);
			ll_head_btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Only entries without a registered DownloadFile get one, so reopening the screen reuses
	 * running downloads instead of duplicating them. Nothing is started here; the new objects are
	 * only registered for later taps or startAll.
	 */
	public void InitDownloadList() {
		// One Intent is shared by every download's progress callback, and its extras are
		// overwritten on each call with that file's ID and percent.
		final Intent progressbroadcase = new Intent();
		progressbroadcase
				.setAction("com.dortarex.mixin.cloud.download_progress");
		for (final CloudDownlistInfo info : infos) {

			if (UpDownloadManager.getDownload(info.getFileID() + "") == null) {
				// Looked up once when the download is created and handed to CloudToSafe when it
				// completes. The file ID is narrowed to int for this lookup.
				final CloudBaseInfo baseInfo = cfd.getFiles((int)info.getFileID());
				
				DownloadFile download = new DownloadFile(info.getServerPath(),
						info.getFileID() + "", info.getName(),
						new DownloadFile.IDownloadFile() {
							@Override
							public void setProgress(int precent, String speed) {
								LogUtil.i("downloadProgress", precent + "/"
										+ 100 + " ;" + speed);
								Bundle data = new Bundle();
								data.putLong("fileID", info.getFileID());
								data.putInt("progress", precent);
								progressbroadcase.putExtras(data);
								sendBroadcast(progressbroadcase);

							}

							@Override
							public void pauseOrStop(String status,
									double down_size, String localPath) {
								// Records the partial state in the download list database so the
								// queue can be reloaded later with the saved path, status and
								// bytes.
								cdl.updateData(info.getFileID(), localPath,
										status, down_size);
								// Converts bytes to percent, e.g. 512 of 2048 gives 0.25 * 100 =
								// 25. A size of 0 gives a non-finite quotient, which the int cast
								// turns into Integer.MAX_VALUE, or 0 when down_size is also 0.
								int progress = (int) ((down_size / info
										.getSize()) * 100);
								cdl.updateFileDownloadPrecent(
										info.getFileID(), progress);

							}

							@Override
							public void getErrorInfo(String error_info) {
								String error;
								// Maps the error text to a user message: missing file,
								// already-present file (matched against the file_already string
								// itself), or a generic network error for anything else.
								if (UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS.equals(error_info)) {
									error = mContext.getString(
											R.string.cloud_download_error_404,
											new Object[] { info.getName() });
								} else if (error_info
										.equals(getString(R.string.file_already))) {
									error = info.getName()
											+ getString(R.string.file_already);
								} else {
									error = getString(R.string.download_network_error);
								}
								// Posted to handler so the toast is shown on the main thread.
								Message msg = handler.obtainMessage(
										DOWNLOAD_ERROR, error);
								msg.sendToTarget();
							}

							@Override
							public void setLocalPath(String path, long size) {

								// On completion the code broadcasts the file ID, stores the local
								// path in both databases, unregisters the download and passes the
								// file to CloudToSafe.
								Intent completeBroad = new Intent();
								completeBroad
										.setAction("com.dortarex.mixin.cloud.download_complete");
								Bundle data = new Bundle();
								data.putLong("fileID", info.getFileID());
								completeBroad.putExtras(data);

								sendBroadcast(completeBroad);
								cfd.updateFileLocalPath(info.getFileID(), path);
								cdl.updateFileLocalPath(info.getFileID(), path);

								UpDownloadManager.removeDownloadl(info
										.getFileID() + "");
								CloudToSafe.getInstance().saveSafeFile(baseInfo, path);
							}
						});
				download.setCurrent(true);
				UpDownloadManager.setDownload(info.getFileID() + "", download);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back_btn:// 后退
			keyBlack();
			break;
		case R.id.iv_right_bt:// 编辑
			btnEdit();
			break;
		case R.id.btn_pause_all:
			pauseAll();
			break;
		case R.id.btn_start_all:
			startAll();
			break;
		case R.id.btn_chose_all:
			btnChoseAll();
			break;
		case R.id.btn_delete_all:
			btnDeleteAll();
			break;
		}
	}

	/**
	 * 开始全部
	 */
	private void startAll() {
		// Without a network connection only a toast is shown and nothing starts.
		boolean isNetConnect = NetworkHelper.isNetConnected(ac);
		if (isNetConnect) {
			if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
				// Starts every registered download that is not running. Entries with no
				// DownloadFile are skipped.
				for (CloudDownlistInfo info : infos) {
					DownloadFile down = UpDownloadManager.getDownload(info
							.getFileID() + "");
					if (down != null)
						if (!down.getStatus()) {
							down.start();
						}
				}
			} else {
				ShowDialog showDialog = new ShowDialog(mContext, width, height,
						getString(R.string.download_dialog_title_user),
						getString(R.string.download_network_3G_content),
						new ShowDialog.IShowDialog() {
							@Override
							public void save(String obj) {
								for (CloudDownlistInfo info : infos) {
									DownloadFile down = UpDownloadManager
											.getDownload(info.getFileID() + "");
									if (down != null){
										if (!down.getStatus()) {
											down.start();
										}
									}
								}
							}

							@Override
							public void cancel() {

							}
						});
				showDialog.builder_public();
			}
		} else {
			ToastShow.makeText(ac, R.drawable.delete_seach,
					getString(R.string.download_network_error), 0).show();
		}

	}

	/**
	 * 暂停全部
	 */
	private void pauseAll() {
		// Pauses only downloads that report running, so calling this twice has no further effect.
		for (CloudDownlistInfo info : infos) {
			DownloadFile down = UpDownloadManager.getDownload(info.getFileID()
					+ "");
			if (down != null) {
				if (down.getStatus()) {
					down.pause();
				}
			}
		}

	}

	/**
	 * 后退按钮
	 */
	private void keyBlack() {
		finish();
	}

	/**
	 * 编辑按钮监听
	 */
	private void btnEdit() {
		// Toggles edit mode. The icon shows selected only when editing a non-empty list, and an
		// empty list hides both button bars whatever the mode.
		boolean sourceIsNotNull = infos != null && infos.size() > 0;
		if (!isEdit) {
			isEdit = true;
		} else {
			isEdit = false;
		}
		btn_edit.setImageResource((isEdit && sourceIsNotNull) ? R.drawable.app_head_nitify_be_select
				: R.drawable.app_head_nitify_select);
		adapter.setEdit(isEdit, false);
		adapter.updateAdapter();
		if (sourceIsNotNull) {
			ll_head_btn.setVisibility(isEdit ? View.GONE : View.VISIBLE);
			linear_btn_show.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		} else {
			ll_head_btn.setVisibility(View.GONE);
			linear_btn_show.setVisibility(View.GONE);
		}
	}

	/**
	 * 全选按钮监听
	 */
	private void btnChoseAll() {
		// Flips the select-all state and label, then applies it with edit mode forced on.
		if (!isChoseall) {
			isChoseall = true;
			btn_chose_all.setText(mContext
					.getString(R.string.clound_file_allchose_cancle));
		} else {
			isChoseall = false;
			btn_chose_all.setText(mContext
					.getString(R.string.clound_file_allchose));
		}
		adapter.setEdit(true, isChoseall);
		adapter.updateAdapter();
	}

	/**
	 * 删除
	 */
	private void btnDeleteAll() {
		// The status map is read here on the UI thread. The stopping and database work runs on the
		// pool, and the reload is posted back through handler.
		final Map<Long, Boolean> checkStatus = adapter.getCheckBoxStatus();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				List<String> fileList = new ArrayList<String>();
				for (Map.Entry<Long, Boolean> entry : checkStatus.entrySet()) {
					if (entry.getValue() == true) {
						String fileID = entry.getKey() + "";
						fileList.add(fileID);
						// Each checked download is stopped and unregistered before its row is
						// deleted, so no callback keeps a removed entry in UpDownloadManager.
						if (UpDownloadManager.getDownload(fileID) != null) {
							UpDownloadManager.getDownload(fileID).stop();
							UpDownloadManager.removeDownloadl(fileID);
						}
					}
				}
				cdl.deleteFileByFileID(fileList);
				handler.sendEmptyMessage(UPDATE_LIST);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterProgressBroadcast();
		super.onDestroy();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LIST:
				InitData();
				// Setting isChoseall to true makes btnChoseAll flip it to false, which resets the
				// label to select-all and calls adapter.setEdit(true, false) after the reload.
				isChoseall = true;
				btnChoseAll();
				break;
			case UPDATE_PROGRESS:

				Bundle data = msg.getData();
				long fileID = data.getLong("fileID");
				int progress = data.getInt("progress", 0);
				// Only the matching row is redrawn through updateItem, not the whole list.
				adapter.setProgress(fileID, progress);
				adapter.updateItem(fileID, downloadlist);

				break;
			case COMPLETE_PROGRESS:
				// The removal repeats the one done in setLocalPath and only matters if the
				// download is still registered. The delete label then uses the size of the whole
				// status map.
				long fileIDC = msg.getData().getLong("fileID");
				UpDownloadManager.removeDownloadl(fileIDC + "");
				InitData();
				btn_delete_all.setText(mContext
						.getString(R.string.clound_file_delete)
						+ "(" + adapter.getCheckBoxStatus().size() + ")");
				break;
			case CAN_UPDATE_PROGRESS:
				// Only sets the flag; nothing shown here reads it.
				canUpdateprogress = true;
				break;
			case DOWNLOAD_ERROR:
				// The text was already resolved in getErrorInfo.
				String error_info = (String) msg.obj;
				ToastShow.makeText(mContext, R.drawable.delete_seach,
						error_info, Toast.LENGTH_SHORT).show();
				break;
			case DELE_PROGRESS:
				InitData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		}
		return super.onKeyDown(keyCode, event);
	}

	public void registerProgressBroadcast() {
		// The null check keeps repeated calls from registering a second receiver.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Message msg;
					// Each known action copies the intent extras into a message for handler, which
					// reads fileID and progress back out. Unknown actions are ignored.
					if ("com.dortarex.mixin.cloud.download_progress"
							.equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();

					} else if ("com.dortarex.mixin.cloud.download_complete"
							.equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						msg = handler.obtainMessage();
						msg.what = COMPLETE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					}  else if ("com.dortarex.mixin.cloud.delete" .equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						msg = handler.obtainMessage();
						msg.what = DELE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dortarex.mixin.cloud.download_progress");
			filter.addAction("com.dortarex.mixin.cloud.download_complete");
			// The delete action is only received here; no code in this activity sends it.
			filter.addAction("com.dortarex.mixin.cloud.delete");
			registerReceiver(receiver, filter);
		}
	}

	public void unregisterProgressBroadcast() {
		// Unregisters only when a receiver was created. The field is not cleared afterwards.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
}
