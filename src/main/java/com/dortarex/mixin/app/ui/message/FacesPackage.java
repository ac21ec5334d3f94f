/*
 * An Android screen that lists sticker ("faces") packages in one of two modes, chosen by the
 * "downloadPage" intent extra: packages already downloaded, which can be deleted, or packages not
 * yet downloaded, with the list refreshed from the server. Rows are read from BusinessService into
 * a list shared with FacesPackageAdapter. A server refresh runs on a pool thread, saves the result
 * and then tells the main-thread handler to reload local rows. A row action from the adapter
 * either asks to delete the package or moves it through the states NOT, RUNNING, OVER, DEALING and
 * DEALOVER. Each state is stored in FacesPackageDb and pushed to the adapter through update(). A
 * connectivity receiver sets RUNNING rows back to NOT when the network drops.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.FacesPackageAdapter;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.beanview.FacesPackageBeanList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.FacesDetailsDb;
import com.dortarex.mixin.app.db.FacesPackageDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileZipUncoil;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有表情包列表（网络加载）
 */
public class FacesPackage extends BaseActivity implements View.OnClickListener {

	private Button btn_back;
	private TextView title;
	private ListView listView;
	private FacesPackageAdapter adapter;
	/**
	 * mDialog is the loading spinner for the server list fetch; mDialog_deal covers download and
	 * unzip work, is created once on first use and then reused.
	 */
	private Dialog mDialog = null, mDialog_deal = null;

	private FacesPackageDb facesPackageDb;
	private FacesDetailsDb facesDetailsDb;

	private TextView describe_title;

	/**
	 * The adapter holds this same list object, so getLocalData replaces its contents in place
	 * rather than assigning a new list.
	 */
	List<FacesPackageBean> list = new ArrayList<FacesPackageBean>();

	/**
	 * Per-account folder: zips are downloaded here, unpacked under its "unzip/" subfolder, and big
	 * icons are saved here too.
	 */
	private String localZipPath;
	private UserDataDB userDataDB;
	/**
	 * Read once in onCreate; passed to the adapter and checked before a paid package is
	 * downloaded.
	 */
	private boolean isVip = false;// 是否是会员

	private NetworkInfo netInfo;

	/**
	 * True shows packages not yet downloaded plus a server refresh; false shows downloaded
	 * packages, where a row action asks to delete.
	 */
	private boolean downloadPage = false;

	/**
	 * Message codes for handler, distinct from the -1, 99 and 100 used by getRemoteData.
	 */
	private final int FACES_DOWNLOAD_NEED_VIP = 0x8001;
	private final int SHOW_DIALOG = 0x8002;
	private final int HINT_DIALOG = 0x8003;
	private final int FACES_DEAL_FAILED = 0x8004;
	private final int FACES_PACKAGE_ERROR = 0x8005;
	private final int FACES_DOWNLOAD_ERROR = 0x8006;
	private final int FACES_DOWNLOAD_SERVER_ERROR = 0x8007;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faces_package_list);
		userDataDB = new UserDataDB(ac);
		facesPackageDb = new FacesPackageDb(ac);
		facesDetailsDb = new FacesDetailsDb(ac);
		isVip = userDataDB.getIsVip(ac.getLoginUserId());

		downloadPage = getIntent().getBooleanExtra("downloadPage", false);

		// For example, a HOST of "/sdcard/app/" and account "A1" give
		// "/sdcard/app/A1/FacePkgZip/".
		localZipPath = AppConfig.HOST + ac.getEchoAccountNo() + "/FacePkgZip/";

		// initView must run before initData: getLocalData does nothing while adapter is null, and
		// update() needs mHandler from the adapter.
		initReciver();
		initView();
		initData();
	}

	/**
	 * Listens for CONNECTIVITY_ACTION; the matching unregister is in onDestroy.
	 */
	public void initReciver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkmReceiver, mFilter);

	}

	public void initView() {
		btn_back = (Button) findViewById(R.id.btn_back_btn);
		title = (TextView) findViewById(R.id.tv_title_prompt);
		listView = (ListView) findViewById(R.id.faces_package_listview);

		describe_title = (TextView) findViewById(R.id.faces_package_describe_title);

		btn_back.setOnClickListener(this);
		if (downloadPage) {
			title.setText(R.string.message_title_faces_page);
			describe_title.setVisibility(View.GONE);
		} else {
			title.setText(R.string.message_title_faces_page_my);
			describe_title.setVisibility(View.VISIBLE);
		}

		adapter = new FacesPackageAdapter(this, list, isVip);
		// Every bean state change goes to this adapter handler through update(), so it must be set
		// before any download callback can fire.
		mHandler = adapter.getmHandler();

		listenerOnDownload();

		adapter.setPackLv(listView);
		listView.setAdapter(adapter);

	}

	public void initData() {

		// Cached rows are shown first; only download mode also asks the server.
		getLocalData();
		// 是网络刷新时，才获取网络数据
		if (downloadPage) {
			getRemoteData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		}
	}

	/**
	 * Download mode loads NOT rows and the other mode loads OVER rows, so a package shows on the
	 * download page only until its download completes.
	 */
	public void getLocalData() {
		int downloadFlag;
		if (!downloadPage) {
			downloadFlag = EnumType.FileControlStatus.OVER.value;
		} else {
			downloadFlag = EnumType.FileControlStatus.NOT.value;
		}
		FacesPackageBeanList list_tmp = BusinessService.getBusinessService(ac).getFacesPackage(ac.getLoginUserId(), downloadFlag, false);
		// A null or empty result leaves the current rows on screen instead of clearing them.
		if (list_tmp != null && list_tmp.getFacesPackageList().size() > 0 && adapter != null) {
			list.clear();
			list.addAll(list_tmp.getFacesPackageList());
			adapter.setDownloadFlag(downloadPage);
			adapter.notifyDataSetChanged();
		}
	}

	public void getRemoteData() {
		// The message is taken on the main thread, filled on the worker thread, and sent at most
		// once by whichever branch runs.
		final Message msg = handler.obtainMessage();

		// The spinner appears only when there are no cached rows; otherwise the refresh runs
		// without blocking the screen.
		if (list.size() == 0) {
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
			mDialog.show();
		}

		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					FacesPackageBeanList faceList = BusinessClient.getBusinessClient().messageFaces(ac);
					if (faceList != null) {
						if (faceList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
							// Saved before message 99 is sent, so the getLocalData call it
							// triggers reads the new rows.
							BusinessService.getBusinessService(ac).saveFacesPackage(faceList, ac.getLoginUserId());
							msg.what = 99;// 正确返回
						} else {
							msg.what = 100;// 警告错误
							msg.obj = faceList.getErrorMsg();
						}
						handler.sendMessage(msg);
						// Runs after the message is sent, so icon downloads don't hold up the list
						// refresh.
						getIconsBig(faceList.getFacesPackageList());
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					handler.sendMessage(msg);// 网络异常
				}
			}
		});

	}

	/**
	 * Runs on the main thread. Codes -1, 99 and 100 end a server fetch; the rest come from the
	 * download and unzip steps, which may run on other threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:// 网络异常
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (msg.obj != null) {
					((AppException) msg.obj).makeToast(FacesPackage.this);
				}
				// After a network failure the cached rows are reloaded anyway.
				getLocalData();
			break;
			case 99:// 正确返回
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				getLocalData();
			break;
			case 100:// 警告错误
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (msg.obj != null) {
					ac.showToastShortCenter(msg.obj.toString());
				}
				break;
			// The bean is null here, so confirming this prompt changes no row.
			case FACES_DOWNLOAD_NEED_VIP:
				adminDialog(getString(R.string.facespackage_download_need_be_vip), 1, null);
				break;
			case SHOW_DIALOG:
				// Built on first use and reused for later downloads.
				if (mDialog_deal == null) {
					mDialog_deal = UIHelper.createProgressBarDialog(FacesPackage.this, getString(R.string.data_dealing));
				}
				mDialog_deal.show();
				break;
			// Sent after a successful unzip; it only closes the processing dialog.
			case HINT_DIALOG:
				if (mDialog_deal != null && mDialog_deal.isShowing()) {
					mDialog_deal.dismiss();
				}
				break;
			case FACES_DEAL_FAILED:
				if (mDialog_deal != null && mDialog_deal.isShowing()) {
					mDialog_deal.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.faces_package_data_error));
				break;
			case FACES_PACKAGE_ERROR:
				if (mDialog_deal != null && mDialog_deal.isShowing()) {
					mDialog_deal.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.faces_package_is_error));
				break;
			case FACES_DOWNLOAD_ERROR:
				if (mDialog_deal != null && mDialog_deal.isShowing()) {
					mDialog_deal.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed));
				break;

			case FACES_DOWNLOAD_SERVER_ERROR:
				if (mDialog_deal != null && mDialog_deal.isShowing()) {
					mDialog_deal.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.faces_package_server_error));
				break;

			default:

				break;
			}
		}
	};

	/**
	 * Routes the adapter's per-row action to dealFacesPkg.
	 */
	public void listenerOnDownload() {
		adapter.setOnDownloadFacesPkgInterface(new FacesPackageAdapter.OnDownloadFacesPkgInterface() {

			@Override
			public void onDownload(FacesPackageBean bean, View v, int position) {
				dealFacesPkg(bean, v, position);
			}
		});
	}

	/**
	 * 各种状况处理动作
	 */
	public void dealFacesPkg(final FacesPackageBean bean, View v, int position) {
		// Moves the work off the main thread, since dealUndownloadFile writes to the database and
		// checks files; the delete prompt is posted back to the main thread.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				if (!downloadPage) {
					/************************** 删除操作 ********************************/
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Type 1 with a bean: confirming marks it isDelete and passes it to
							// the adapter handler.
							adminDialog(getString(R.string.faces_package_delete_ask), 1, bean);
						}
					});

				} else {
					// 下载页面，不同状态
					dealUndownloadFile(bean);
				}
			}
		});
	}

	public void dealUndownloadFile(final FacesPackageBean bean) {
		// Clears any earlier delete mark so the adapter treats this bean as a download.
		bean.setIsDelete(false);
		// 未下载
		int beanVip = bean.getIsVip();// 0 普通会员 1 收费会员
		// NOT starts a download, RUNNING shows a toast, and OVER unpacks the stored zip again.
		// Other states such as DEALING or DEALOVER do nothing.
		if (bean.getDownloadStatus() == EnumType.FileControlStatus.NOT.value) {
			// 需要VIP
			if (!isVip && beanVip != 0) {
				if (beanVip == 1) {
					handler.sendEmptyMessage(FACES_DOWNLOAD_NEED_VIP);
				}
			} else {
				// 表情包下载
				handler.sendEmptyMessage(SHOW_DIALOG);
				// 更新下载状态
				bean.setDownloadStatus(EnumType.FileControlStatus.RUNNING.value);
				// RUNNING is stored before the download starts, so a second tap only shows the
				// "downloading" toast and the network receiver can reset it.
				facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.RUNNING.value, ac.getLoginUserId(), bean.getId());
				update(bean);
				downloadFacesPkg(bean);
			}
		} else if (bean.getDownloadStatus() == EnumType.FileControlStatus.RUNNING.value) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AppContext.getApplication().showToastShortCenter(getString(R.string.cloud_open_file_downloading));
				}
			});
		} else if (bean.getDownloadStatus() == EnumType.FileControlStatus.OVER.value) {
			// 解压并更新数据库
			File file = new File(bean.getLocalZip());
			if (file.exists()) {
				handler.sendEmptyMessage(SHOW_DIALOG);// 给客户的提示
				dealFacesPackageZip(bean);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppContext.getApplication().showToastShortCenter(getString(R.string.cloud_file_not_exists_warn));
						// The zip is gone, so the state goes back to NOT and the next tap
						// downloads it again.
						bean.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
						facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.NOT.value, ac.getLoginUserId(), bean.getId());
						update(bean);
					}
				});
			}
		}
	}

	public void downloadFacesPkg(final FacesPackageBean bean) {
		// Callbacks arrive from the downloader, so state changes go through the database and
		// update() rather than touching views.
		DownloadFile downloadFile = new DownloadFile(bean.getDownload(), bean.getId() + "", bean.getNameZhCn(), localZipPath, new DownloadFile.IDownloadFile() {
			@Override
			public void setProgress(int progress, String fileName) {
				// Only multiples of 5 reach the adapter: a progress of 37 is dropped and 40 is
				// shown.
				if (progress % 5 == 0) {// 每下载完成5%更新一次进度
					bean.setProgress(progress);
					update(bean);
				}
			}

			@Override
			public void getErrorInfo(String error_tag) {
				// Failure sets NOT in both bean and database so the package can be tried again;
				// the "file not exists" tag picks the server-error toast.
				bean.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
				facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.NOT.value, ac.getLoginUserId(), bean.getId());
				update(bean);
				if (error_tag.equals(UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS)) {
					handler.sendEmptyMessage(FACES_DOWNLOAD_SERVER_ERROR);
				} else {
					handler.sendEmptyMessage(FACES_DOWNLOAD_ERROR);
				}
			}

			@Override
			public void pauseOrStop(String localPath, double filesize, String error_tag) {
				// A pause or stop is handled like a failure: the state goes back to NOT.
				bean.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
				facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.NOT.value, ac.getLoginUserId(), bean.getId());
				update(bean);
				handler.sendEmptyMessage(FACES_DOWNLOAD_ERROR);
			}

			@Override
			public void setLocalPath(String filePath, long update_local_length) {
				// On completion the path, time and OVER state are stored together, then unpacking
				// starts at once without another tap.
				bean.setDownloadStatus(EnumType.FileControlStatus.OVER.value);
				bean.setDownloadTime(System.currentTimeMillis());
				bean.setLocalZip(filePath);
				facesPackageDb.updateDownloadData(bean, ac.getLoginUserId());
				update(bean);
				dealFacesPackageZip(bean);
			}
		});
		downloadFile.setCurrent(true);
		downloadFile.start();
	}

	/**
	 * 处理zip文件
	 */
	public synchronized void dealFacesPackageZip(final FacesPackageBean bean) {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// localZip unzipFolder
				final String filePath = bean.getLocalZip();
				File file = new File(filePath);
				// Nothing happens if the zip is missing; while it is being unpacked the bean shows
				// DEALING.
				if (file.exists()) {
					bean.setDownloadStatus(EnumType.FileControlStatus.DEALING.value);
					update(bean);

					// For a zip at ".../FacePkgZip/pkg.zip" this gives
					// ".../FacePkgZip/unzip/pkg.zip", since getName keeps the extension.
					String unzipFolder = localZipPath + "unzip/" + file.getName();
					try {
						// 解压 + 入库
						boolean isRight = FileZipUncoil.UnZipFolder(facesDetailsDb, bean, filePath, unzipFolder, localZipPath);
						if (isRight) {
							// On success the package's big faces are loaded with ADD, a refresh is
							// sent for the package id, and the state becomes DEALOVER.
							FacesDataPageUtil.getInstace().getAllBigFacesDetailPart(facesDetailsDb, AppContext.getApplication(), bean.getId(), EnumType.DataDealType.ADD.value);
							// 更新UI
							UIHelper.startRefreshFacesPackage_add(AppContext.getApplication(), bean.getId());

							handler.sendEmptyMessage(HINT_DIALOG);
							// 更新处理状态
							bean.setDownloadStatus(EnumType.FileControlStatus.DEALOVER.value);
							// 更新数据库
							facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.DEALOVER.value, ac.getLoginUserId(), bean.getId());
							update(bean);
						} else {// 数据处理异常
							// The zip is kept and the state goes back to OVER, so a later tap
							// retries unpacking without downloading again.
							handler.sendEmptyMessage(FACES_DEAL_FAILED);
							bean.setDownloadStatus(EnumType.FileControlStatus.OVER.value);
							facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.OVER.value, ac.getLoginUserId(), bean.getId());
							update(bean);
						}
					} catch (Exception e) {
						// Any exception deletes the zip and sets NOT, so the next tap downloads it
						// fresh.
						e.printStackTrace();
						File file_zip = new File(filePath);
						if (file_zip.exists()) {// 删除真实的文件信息
							file_zip.delete();
						}
						handler.sendEmptyMessage(FACES_PACKAGE_ERROR);
						bean.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
						facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.NOT.value, ac.getLoginUserId(), bean.getId());
						update(bean);
					}
				}// end if

			}
		});
	}

	/**
	 * Set from the adapter in initView; null until then.
	 */
	private Handler mHandler = null;

	/**
	 * Sends the bean as msg.obj, with what left at 0, to the adapter handler; it can be called
	 * from any thread because delivery happens on that handler's looper.
	 */
	private void update(FacesPackageBean packageBean) {
		Message msg = mHandler.obtainMessage();
		msg.obj = packageBean;
		msg.sendToTarget();
	}

	/**
	 * 对话框提示
	 */
	public void adminDialog(final String content, final int type, final FacesPackageBean bean) {
		// The dialog shows only while this screen is the top activity, matched by the full class
		// name string.
		if (ac.isTopActivity("com.dortarex.mixin.app.ui.message.FacesPackage")) {
			UIHelper.showDialog_public(FacesPackage.this, getString(R.string.dialog_title_user), content, type, "", "", new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					// what 1 is taken as confirm; only type 1 clears the bean for deletion.
					if (msg.what == 1 && type == 1) {
						if (bean != null) {
							bean.setIsDelete(true);
							update(bean);
						}
					}
				}
			});
		}
	}

	/**
	 * 获取表情包头像大图标
	 */
	public void getIconsBig(final List<FacesPackageBean> beanList) {
		// Fetches each package's big icon into localZipPath and records the saved path per package
		// id; error and completion callbacks do nothing.
		final GetImageFileResource getImage = new GetImageFileResource(localZipPath);
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {
			@Override
			public void Start() {
				for (FacesPackageBean face : beanList) {
					// Each package passes its icon, big icon and id.
					getImage.getSingle(face.getIcons(), face.getIcons_big(), face.getId());
				}
			}

			@Override
			public void updateSql(long group_id, String fileSave_path) {
				facesPackageDb.updateIcons_big(ac.getLoginUserId(), group_id, fileSave_path);
			}

			@Override
			public void getErrorInfo(String error_info) {

			}

			@Override
			public void complete() {

			}
		};
		getImage.setHeadInterFace(head);
		// Starts the fetch after the callbacks are set.
		getImage.getStartImageFiles();
	}

	/**
	 * 网络断开 处理
	 */
	public BroadcastReceiver networkmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Acts only when both NetworkHelper and the active NetworkInfo report no usable
			// network.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (!NetworkHelper.isNetConnected(context.getApplicationContext())) {
					// 获取手机的连接服务管理器，这里是连接管理器类
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					netInfo = cm.getActiveNetworkInfo();
					if (netInfo == null || !netInfo.isAvailable()) {
						// 管理断开
						ThreadPoolManager.setThreadToCachePool(new Runnable() {
							@Override
							public void run() {
								// 重置数据
								FacesPackageBeanList list_tmp = BusinessService.getBusinessService(ac).getFacesPackage(ac.getLoginUserId(), EnumType.FileControlStatus.RUNNING.value, false);
								if (list_tmp != null && list_tmp.getFacesPackageList().size() > 0) {
									for (FacesPackageBean bean : list_tmp.getFacesPackageList()) {
										bean.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
										facesPackageDb.updateDownloadFlag(EnumType.FileControlStatus.NOT.value, ac.getLoginUserId(), bean.getId());
									}
								}
							}
						});

					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered in onCreate.
		if (networkmReceiver != null) {
			unregisterReceiver(networkmReceiver);
		}
	}
}
