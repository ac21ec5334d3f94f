/*
 * Shows the cloud drive's folder as a pull-to-refresh list that is always drawn from a local
 * database cache, which getRemoteFolderList refills from the server on a worker thread. Work that
 * may block (listing, space query, file decryption, upload queueing) runs on ThreadPoolManager's
 * cache pool and reports back through the main `handler` by message code, and that handler updates
 * the list, transfer badges, progress dialog and toasts. Per-item actions (download, delete,
 * rename, move, send, upload) go to CloudOperation, which is built with the same handler, so its
 * results return through the same switch. Transfer progress arrives as broadcasts that
 * registerProgressBroadcast turns into handler messages. The fields folderList, fileIDlist,
 * isEdit, isShowDialog and cloudUsed/cloudTotal are shared by these paths, and init must have
 * created the database helpers, adapter and CloudOperation before any of them run.
 */
package com.dortarex.mixin.clound.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.inteface.MainActionInterface;
import com.dortarex.mixin.app.ui.message.AddFriend;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.ui.message.VideoAlbum;
import com.dortarex.mixin.app.ui.safe.CreateNewFolder_;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.CloudPopupWindow;
import com.dortarex.mixin.clound.Util.CloudSearchPopupWindow;
import com.dortarex.mixin.clound.Util.CloudUploadPopupWindow;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.ExpandListView.ActionSlideExpandableListView;
import com.dortarex.mixin.clound.adapter.CloundListAdapter;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.bean.CloudBeanList;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私有云管理界面
 */
@EFragment(R.layout.clound_fragment)
public class CloundFragment extends Fragment implements View.OnClickListener, MainActionInterface,
		AdapterView.OnItemClickListener,ActionSlideExpandableListView.OnRefreshListener{
	/**
	 * Created and registered once by registerProgressBroadcast; it only forwards the four cloud
	 * transfer actions into `handler` messages.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Message codes for `handler`. They share one switch with the literal codes 99, 100 and -1
	 * sent by getRemoteFolderList, so a new code must not equal any existing one, or the switch
	 * will not compile.
	 */
	private final int SHOW_DIALOG = 1;//显示加载框
	private final int UPDATE_PROGRESS = 208;
	private final int START_ACTIVITY_FOR_RESULT_REMOVE = 203;//移动云文件
	private final int START_ACTIVITY_FOR_RESULT_REMOVE_MULTI = 207;//移动云文件(多文件)
	private final int UPDATE_FILE_RENAME = 204;//文件重命名
	private final int SHOW_POPWINDOW_EDIT_OPTION = 205;
	private final int SHOW_DIALOG_EDIT_OPTION_NULL = 206;
	private final int FILE_OPEN_ALREADY_OWN = 210;
	private final int SHOW_DIALOG_TO_DECRY = 211;
	private final int UPDATE_PROGRESS_COMEPLETE = 212;
	private final int UPDATE_CLOUD_SPACE = 213;
	private final int SHOW_DOWNLOAD_ICON_START = 214;
	private final int SHOW_DOWNLOAD_ICON_END = 215;
	
	private final int UPLOAD_UPDATE_PROGRESS = 216;
	private final int UPLOAD_UPDATE_PROGRESS_COMPLETE = 220;
	private final int SHOW_UPLOAD_ICON_START = 217;
	private final int SHOW_UPLOAD_ICON = 218;
	
	private final int DELETE_CLOUD_FILE_SUCCESS = 219;//从云删除一个文件成功
	
	private final int UPDATE_LOCAL_FILE_SHOW = 221;
	private final int UPDATE_LOCAL_FILE_SHOW_DOWN = 222;
	
	/**
	 * Request codes for startActivityForResult; the matching results are handled in
	 * onActivityResult, which checks each together with RESULT_OK (-1).
	 */
	private final int CREATE_DIR_CLOUD = 1000;// 文件夹创建返回
	private final int SHOW_ERROR = 1001;//错误提示
	
	private final int DECRYPT_FILE_FAILED = 1002;//云文件解密失败
	
	private final int REQUEST_CODE_GETIMAGE_BYSDCARD = 1005;// 相册
	private final int REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO = 1006;// 视频
	private final int SERVER_FILE_NOT_EXISTS_ERROR = 10007;//服务器没有文件时的错误
	
	private final int SHOW_DIALOG_FOR_ERROR = 1003;//空间不足
	private final int SHOW_DIALOG_FOR_GETSPACE_ERROR = 1004;//获取云空间信息失败
	
	private final int UPLOAD_CLOUD_FILE_FAILED_INFOS = 2;//上传云文件空间不足
	private final int UPLOAD_CLOUD_FILE_SUCCESS_INFOS = 3;//上传云文件成功
	
	private final int UPDATE_NETWORK_STATUS = 10000;
	
	@ViewById(R.id.clound_search_input_tv)
	TextView search_input;
	@ViewById(R.id.clound_input_del_btn_tv) 
	Button search_del_imageView; // 清空文本框

	/**
	 * These three header views are looked up through the hosting activity in initView rather than
	 * injected from the fragment layout, and this fragment then sets their click listeners.
	 */
	private ImageView settingIv;
	private ImageView addFriendIv;
	@ViewById(R.id.ll_cloud_frag_option)
	LinearLayout ll_cloud_frag_option;
	@ViewById(R.id.tv_cloud_frag_option)
	TextView tv_cloud_frag_option;
	@ViewById(R.id.tv_cloud_frag_chose_all)
	TextView tv_cloud_frag_chose_all;
	@ViewById(R.id.ll_cloud_not_data_show)
	LinearLayout ll_cloud_not_data_show;
	
	@ViewById(R.id.cloud_space_percent)
	TextView cloud_space_percent;

	private ImageView cloud_upload_file_add;
	//下载列表
	@ViewById(R.id.cloud_download_ll)
	LinearLayout cloud_download_ll;//下载
	@ViewById(R.id.tv_cloud_download_showtext)
	TextView tv_cloud_download_showtext;
	//上传列表
	@ViewById(R.id.cloud_upload_ll)
	LinearLayout cloud_upload_ll;//上传
	@ViewById(R.id.tv_cloud_upload_showtext)
	TextView tv_cloud_upload_showtext;
	
	
	/**
	 * Login password read in init; ThreadToDecryption uses it to decrypt each file's random key,
	 * and startActionUploadFile passes it to every upload.
	 */
	protected String password;

	/**
	 * Parent id of the folder listed here, used as the key for cached listings and server
	 * requests. Nothing in this class assigns it, so it stays 0, the id the move picker opens as
	 * the root directory.
	 */
	private static long iPid = 0;

	/**
	 * Screen size taken in init and passed to CloudOperation and each ShowDialog.
	 */
	private int width, height;
	/**
	 * Header menu built by buildPopupWindow; every menu action and every touch-to-dismiss both
	 * dismisses it and sets it to null so that a later call builds a new one.
	 */
	private PopupWindow window;
	
	private View popupwindow_right;

	private Object lock = new Object();
	
	@ViewById(R.id.cloud_frag_list)
	ActionSlideExpandableListView mListView;
	private CloundListAdapter adapter;
	private CloudSearchPopupWindow searchPopupWindow = null;
	private Dialog mDialog = null;
	
	private Context mContext = null;
	
	/**
	 * Backing list shared with the adapter. It is cleared and refilled only on the UI thread
	 * (updateList, getLocalFolderList), so background code works on a copy of it.
	 */
	private List<CloudBaseInfo> folderList = new ArrayList<CloudBaseInfo>();
	
	public static AppContext ac = null;

	/**
	 * cfd caches folder listings per parent id; cdl supplies the download badge count and
	 * cdlupload the upload queue, its badge count and its total size.
	 */
	private CloudFilesDb cfd;
	private CloudDownloadListFilesDb cdl;
	private CloudDownloadListFilesDb cdlupload;
	//用户云空间数据
	private UserDataDB userDataDB;
	private BusinessClient bsc = null;
	
	private CloudPopupWindow menuWindow;
	private CloudUploadPopupWindow uploadLocalWindow = null;
	
	/**
	 * Holds the per-item cloud actions; created in init with `handler`, so its results come back
	 * as messages to the switch below.
	 */
	private CloudOperation cOperation = null;
	
	public CloundFragment(){
	}
	
	/**
	 * 列表更新
	 */
	private void updateList(){
		// Does nothing unless the cloud tab flag is set. An active edit mode is left first,
		// because btnEdit flips isEdit back to false and clears the selection before the rows
		// change.
		if (UIConfig.bFileSetting) {
			if (isEdit) {
				btnEdit();
			}
			folderList.clear();
			// Reads the cached rows for the current parent, keyed by the id as a string, for
			// example "0".
			List<CloudBaseInfo> newFileList = cfd.getFileList(iPid + "");
			if (newFileList != null && newFileList.size() > 0) {
				ll_cloud_not_data_show.setVisibility(View.GONE);
				// An empty result sets isShowDialog so the next SHOW_DIALOG shows a loading
				// dialog; a non-empty one suppresses it because rows are already visible.
				isShowDialog = false;
			} else {
				isShowDialog = true;
				ll_cloud_not_data_show.setVisibility(View.VISIBLE);
			}
			folderList.addAll(newFileList);
			adapter.notifyDataSetChanged();
			// Ends any running pull-to-refresh and allows the next one, since getRemoteFolderList
			// turns refresh off while it loads.
			mListView.onRefreshComplete();
			mListView.setCanRefresh(true);
		}
	}

	@AfterViews
	void init() {
		// Screen size, read once here and reused for dialogs and CloudOperation.
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		
		mContext = getActivity();
		ac = (AppContext) mContext.getApplicationContext();
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		cfd = new CloudFilesDb(ac);
		cdl = new CloudDownloadListFilesDb(ac, true);
		cdlupload = new CloudDownloadListFilesDb(ac, false);
		userDataDB = new UserDataDB(ac);
		bsc = BusinessClient.getBusinessClient();
		
		// Must be built before initView and the handler run, because both call into cOperation.
		cOperation = new CloudOperation(mContext, handler, width, height);
		
		// handlerAdapter receives the adapter's selected-item count in edit mode.
		adapter = new CloundListAdapter(mContext, folderList, handlerAdapter);

		// Runs after the adapter exists because initView attaches it to the list. It then starts
		// the space query and registers for transfer broadcasts.
		initView();
		getCloudSpace();//获取云空间服务
		registerProgressBroadcast();
	}
	
	/**
	 * 初始化控件和列表监听
	 */
	public void initView() {
		settingIv = (ImageView) getActivity().findViewById(R.id.iv_setting);
		addFriendIv = (ImageView) getActivity().findViewById(R.id.iv_main_add_friend);
		cloud_upload_file_add = (ImageView) getActivity().findViewById(R.id.cloud_upload_file_add);
		
		settingIv.setOnClickListener(this);
		addFriendIv.setOnClickListener(this);
		cloud_upload_file_add.setOnClickListener(this);
		
		addFriendIv.setImageResource(0);
		addFriendIv.setImageResource(R.drawable.app_head_nitify_select);
		cloud_upload_file_add.setImageResource(R.drawable.actionbar_add_normal);
		
		search_input.setOnClickListener(this);
		
		mListView.setOnRefreshListener(this);
		mListView.setCanRefresh(true);
		// The two ids tell the expandable list which view toggles each row's action area and which
		// view expands.
		mListView.setAdapter(adapter, R.id.expandable_toggle_button, R.id.expandable);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewItem, int position, long itemId) {
				CloudBaseInfo info = (CloudBaseInfo) parent.getAdapter().getItem(position);
				// Outside edit mode a tap opens the item; in edit mode it only toggles that row's
				// check state in the adapter.
				if (!isEdit) {
					if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
						Intent cloudListintent = new Intent(mContext, CloudListActivity.class);
						Bundle data = new Bundle();
						data.putLong("pid", info.getFileID());
						data.putString("folderName", info.getName());
						cloudListintent.putExtras(data);
						startActivity(cloudListintent);
					} else if (info.getType() == EnumType.CloundFolderFile.File.value) {
						//判断云盘文件是否已经缓存到本地并且没有被删除，如果有直接打开，否则先下载再打开
						boolean isExist = false;
						// isExist is set when there is no usable local copy, meaning the path is
						// null, empty or points to a missing file. In that case the file is opened
						// through CloudOpenFileActivity instead of being decrypted here.
						if (info.getLocalPath() != null && !"".equals(info.getLocalPath())) {
							File file = new File(info.getLocalPath());
							if (file.exists()) {
								//在线程中解密文件
								ThreadToDecryption("" + info.getFileID(), info.getLocalPath(), info.getRandom_key());
							} else {
								isExist = true;
							}
						} else {
							isExist = true;
						}
						if (isExist) {
							Intent openIntent = new Intent(mContext, CloudOpenFileActivity.class);
							Bundle data = new Bundle();
							data.putString("fileID", "" + info.getFileID());
							data.putString("fileName", info.getName());
							openIntent.putExtras(data);
							startActivity(openIntent);
							((Activity) mContext).overridePendingTransition(
									R.anim.push_left_in, R.anim.push_left_out);
						}
					}
				} else {
					adapter.setCheckStatus(info.getFileID());
				}
			}
		});

		mListView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
			@Override
			public void onClick(View listView, View buttonview, int position) {
				// The position indexes folderList directly, so the list must not change between
				// drawing the row and handling the click.
				final CloudBaseInfo info = folderList.get(position);
				if (buttonview.getId() == R.id.item_download_owncloud) {
					//判断本地是否已经存在，如果存在，弹出提示，否则在去下载
					if (info.getLocalPath() != null && info.getLocalPath().length() > 0 && new File(info.getLocalPath()).exists()) {
						// Option 1 of the confirm dialog decrypts and opens the existing local
						// copy; any other choice does nothing.
						UIHelper.showDialog(mContext, getString(R.string.dialog_title), getString(R.string.cloud_already_down_file_isopen, info.getName()), 2, new Handler() {
							@Override
							public void handleMessage(android.os.Message msg) {
								switch (msg.what) {
								case 1:
									ThreadToDecryption("" + info.getFileID(), info.getLocalPath(), info.getRandom_key());
									break;
								default:
									break;
								}
							};
						});
					} else {
						// The row's icon and label are switched to the in-progress state before
						// btn_download runs, on both the confirmed and the direct path.
						final ImageView iv = (ImageView) listView.findViewById(R.id.iv_item_download);
						final TextView tv_item = (TextView) listView.findViewById(R.id.tv_item_download);
						
						if (NetworkHelper.isNetConnected(ac)) {
							if (!UIConfig.b3GFlag_NO && !ac.get3GFlag()) { // 能使用3G网络下载 且 没有开启3G网络流量
								// Shown only when both flags are false; save starts the download
								// and cancel leaves the row unchanged.
								ShowDialog showDialog = new ShowDialog(mContext, width, height, getString(R.string.download_dialog_title_user), getString(R.string.download_network_3G_content),
										new ShowDialog.IShowDialog() {
									@Override
									public void save(String text) {
										iv.setImageResource(R.drawable.cloud_download_1);
										tv_item.setText(mContext.getString(R.string.cancel));
										cOperation.btn_download(info.getFileID(), info.getName());
									}
									@Override
									public void cancel() {
									}
								});
								showDialog.builder_public();
							} else {//其他网络也能直接使用手机流量下载文件
								iv.setImageResource(R.drawable.cloud_download_1);
								tv_item.setText(mContext.getString(R.string.cancel));
								cOperation.btn_download(info.getFileID(), info.getName());
							}
						} else {
							Toast.makeText(mContext, getString(R.string.download_network_error), Toast.LENGTH_SHORT).show();
						}
					}
				} else if (buttonview.getId() == R.id.item_delete_owncloud) {
					// On confirmation, isShowDialog is set so the reload that follows the delete
					// shows the loading dialog.
					UIHelper.showDialog(mContext, getString(R.string.dialog_title), getString(R.string.cloud_delete_file_sure, info.getName()), 2,new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							switch (msg.what) {
							case 1:
								isShowDialog = true;
								cOperation.btn_delete(info.getFileID());
								break;
							default:
								break;
							}
						};
					});
				} else if (buttonview.getId() == R.id.item_rename_owncloud) {
					// Folders and files use separate rename calls; only the file call receives the
					// local path.
					if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
						cOperation.btn_renameForFolder(iPid, info.getFileID(), info.getName());
					} else {
						cOperation.btn_renameForFile(iPid, info.getFileID(), info.getName(), info.getLocalPath());
					}
				} else if (buttonview.getId() == R.id.item_remove_owncloud) {
					// Opens the folder picker at root (pid 0) and passes the current file id so
					// the picker can leave it out. It is started through the activity, so the
					// result is requested with START_ACTIVITY_FOR_RESULT_REMOVE on the activity.
					Intent intent = new Intent(getActivity(), CloudFolderListActivity.class);
					intent.putExtra("pid", 0);
					intent.putExtra("fileID", info.getFileID());//当前文件id，不予以显示
					intent.putExtra("folderName", mContext.getString(R.string.clound_folder_root_directory));
					intent.putStringArrayListExtra("FolderListChoise", (ArrayList<String>) fileIDlist);
					intent.putExtra("from", "cloud");
					getActivity().startActivityForResult(intent, START_ACTIVITY_FOR_RESULT_REMOVE);
				} else if (buttonview.getId() == R.id.item_send_owncloud) {
					cOperation.btnSendFileToChat(info);
				}
			}
		}, 
		R.id.item_download_owncloud, 
		R.id.item_delete_owncloud, 
		R.id.item_rename_owncloud,
		R.id.item_remove_owncloud,
		R.id.item_send_owncloud);
		// Starts the selection label at a count of 0; handlerAdapter updates it later.
		tv_cloud_frag_option.setText(getString(R.string.cloud_list_edit_option,0));
	}
	
	/**
	 * 初始化加载数据
	 */
	public void initData() {
		// Draws the cached list at once, then asks the server for a fresh one that redraws the
		// list when it arrives.
		updateList();
		//从服务端获取列表并缓存
		getRemoteFolderList();
	}

	/**
	 * 接口回调
	 * @param v
	 */
	@Override
	@Click({R.id.tv_cloud_frag_chose_all,
			R.id.tv_cloud_frag_option,
			R.id.clound_input_del_btn_tv, 
			R.id.cloud_upload_file_add,
			R.id.cloud_upload_ll,
			R.id.cloud_download_ll,
			R.id.clound_search_input_tv,
			R.id.iv_main_add_friend, R.id.iv_setting})
	public void onClick(View v) {
		// Handles the bar buttons, the header icons that initView wires to this fragment, and the
		// three header-menu buttons that the iv_setting case wires.
		switch (v.getId()) {
		/**
		 * -------------------云盘数据编辑(删除、移动到文件夹、发送)-------------
		 */
		case R.id.tv_cloud_frag_chose_all:
			btnChoseAll();
			break;
		case R.id.tv_cloud_frag_option:
			// A copy taken on the UI thread, so the worker does not iterate folderList while
			// updateList may clear it.
			final List<CloudBaseInfo> folderSnapshot = new ArrayList<CloudBaseInfo>(folderList);
			ThreadPoolManager.setThreadToCachePool(new Runnable() {

				@Override
				public void run() {
					// The selection map is keyed by file id; only true entries are collected, and
					// fileIDlist is replaced on each press.
					Map<Long, Boolean> checkStatus = adapter.getCheckBoxStatus();
					boolean isMix = false;
					fileIDlist =  new ArrayList<String>();
					for (Map.Entry<Long, Boolean> entry : checkStatus.entrySet()) {
						if (entry.getValue()) {
							fileIDlist.add(""+entry.getKey());
						}
					}
					if (fileIDlist.size() > 0) {
						for(CloudBaseInfo info : folderSnapshot){
							// isMix becomes true when any selected item is a folder; it is passed
							// to CloudPopupWindow with the selection.
							if (fileIDlist.contains(""+info.getFileID()) && info.getType() == EnumType.CloundFolderFile.Folder.value) {//选中项中含有该类型时，移动只能单个操作
								isMix=true;
								break;
							}
						}
						Message msg = handler.obtainMessage();
						msg.what = SHOW_POPWINDOW_EDIT_OPTION;
						msg.obj = isMix;
						msg.sendToTarget();
					} else {
						// With nothing selected, a toast text is posted instead of opening the
						// menu.
						Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
						msg.obj = mContext.getString(R.string.cloud_edit_not_choise_file);
						msg.sendToTarget();
					}
				}

			});
			break;
		
		/**
		 * -------------------搜索文件夹中文件-------------
		 */
		case R.id.clound_input_del_btn_tv:
			clear_inputSearch();
			break;
		case R.id.cloud_upload_file_add:
			showUploadPopwindow();
			break;
		// The bar shortcut and the menu button share this case; the dismiss only matters for the
		// menu.
		case R.id.cloud_download_ll://跳转下载列表
		case R.id.clound_downloadlist_popupwindow://popwindow中的按钮
			getDownLoadList();
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.cloud_upload_ll:
		case R.id.clound_uploadfile_popupwindow:
			getUpLoadList();
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.clound_search_input_tv:
			showSearchPopWindown();
			break;
		case R.id.clound_mkdir_popupwindow: {//创建文件夹
			// The new folder is created under iPid; a RESULT_OK for CREATE_DIR_CLOUD reloads the
			// list from the server.
			Intent intent = new Intent(ac, CloundCreateNewFolder_.class);
			intent.putExtra("pid", iPid);
			startActivityForResult(intent, CREATE_DIR_CLOUD);
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		}
		/**
		 * -------------------云盘编辑(全选、取消、选项)-------------
		 */
		case R.id.iv_main_add_friend:
			LogUtil.i("iv_main_add_friend", "bIsSafeTab:"+UIConfig.bIsSafeTab+",bFileSetting"+UIConfig.bFileSetting);
			// The same header icon serves three tabs: the cloud tab toggles edit mode, the safe
			// tab opens folder creation, and any other tab opens add-friend.
			if (UIConfig.bFileSetting) {//设置云文件是否编辑编辑状态，出现全选、取消等操作
				btnEdit();
			} else {
				if (UIConfig.bIsSafeTab) {// 判断处理安全tab下的事件

					Intent newintent = new Intent(getActivity(), CreateNewFolder_.class);
					startActivity(newintent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

				} else {
					// 添加好友跳转
					Intent addIntent = new Intent(getActivity(), AnnotationUtil.get(AddFriend.class));
					startActivity(addIntent);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

				}
			}
			break;
		case R.id.iv_setting:
			if (UIConfig.bFileSetting) {//云盘菜单
				// On the cloud tab the icon opens a menu whose three buttons route back to this
				// onClick; on other tabs it opens Setting.
				popupwindow_right = buildPopupWindow(v, R.layout.clound_popupwin_btn);

				popupwindow_right.findViewById(R.id.clound_mkdir_popupwindow).setOnClickListener(this);
				popupwindow_right.findViewById(R.id.clound_uploadfile_popupwindow).setOnClickListener(this);
				popupwindow_right.findViewById(R.id.clound_downloadlist_popupwindow).setOnClickListener(this);
			} else {//设置
				Intent intent = new Intent(mContext, Setting.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			break;
		default:break;
		}
	}

	/**
	 * 清除搜索条
	 */
	private void clear_inputSearch() {
		// Only a non-empty search field is cleared, so a redundant press does not reload the list.
		if (!TextUtils.isEmpty(search_input.getText())) {
			search_input.setText("");
			getLocalFolderList();
		}
	}

	//搜索内容
	private String search_Content = "";

	/**
	 * 列表默认加载本地DB
	 */
	public void getLocalFolderList() {
		// 查询
		folderList.clear();
		// Same refill as updateList but without leaving edit mode or toggling the empty view.
		List<CloudBaseInfo> newFileList = cfd.getFileList(iPid + "");
		folderList.addAll(newFileList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * True while rows show check boxes; also blocks pull-to-refresh and changes what a tap does.
	 */
	public boolean isEdit = false;//判断云列表是都显示复选框，进行批量操作
	public void btnEdit(){
		// An empty list never enters edit mode, which also leaves the flag unchanged.
		if (folderList!=null && folderList.size()>0) {
			if (!isEdit) {
				isEdit = true;
				addFriendIv.setImageResource(R.drawable.app_head_nitify_be_select);
			} else {
				isEdit = false;
				if (fileIDlist !=null ) {
					fileIDlist.clear();
				}
				addFriendIv.setImageResource(R.drawable.app_head_nitify_select);
			}
			// The adapter is set again on the list with the same toggle ids, so every row is
			// rebuilt in the new mode.
			mListView.setAdapter(adapter, R.id.expandable_toggle_button, R.id.expandable);
			
			mListView.setCanRefresh(!isEdit);
			ll_cloud_frag_option.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			adapter.setEdit(isEdit,false);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tracks the "select all" label; handlerAdapter also changes it when the user checks or
	 * unchecks rows one by one.
	 */
	private boolean isChoseall = false;
	private void btnChoseAll(){
		if (!isChoseall) {
			isChoseall = true;
			tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose_cancle));
		} else {
			isChoseall = false;
			tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose));
		}
		// The second argument tells the adapter whether to check or uncheck every row.
		adapter.setEdit(true,isChoseall);

		adapter.updateAdapter();
	}
	
	/**
	 * 获取云空间
	 */
	private long cloudUsed = 0;
	private long cloudTotal = 0;
	/**
	 * Runs the space request off the UI thread; the result reaches the screen as
	 * UPDATE_CLOUD_SPACE.
	 */
	public void getCloudSpace() {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			
			@Override
			public void run() {
				getCloudFreeSize();
			}
		});
	}
	
	/**
	 * Blocking call that must not run on the UI thread; startActionUploadFile calls it directly
	 * from its worker so cloudUsed/cloudTotal are current before it checks free space.
	 */
	private void getCloudFreeSize() {
		String precentStr = "";
		try {
			Result result = bsc.getCloudSpace(AppContext.getApplication());
			String key = result.getErrorCode();
			if (key!=null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
				//存储服务端返回的容量信息
				String freeValue = result.getValue().toString();
				try {
					JSONObject object = new JSONObject(freeValue);
					long used = object.getLong("used");
					long total = object.getLong("total");
					// The server's "limit" value is stored in a global setting; a JSON error skips
					// this and the database update.
					UIConfig.UPLOAD_FILE_MAX_LENGTH_AUTO_TO_SERVER = object.getLong("limit");
					userDataDB.updateCloudSpace(ac.getLoginUserId(), used, total);//更新用户的空间大小
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		} catch (AppException e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the request succeeded, so the last cached space is still shown
			// after a failure; no message is sent when nothing is cached.
			precentStr = getLocalCloudSpace();
			if (!TextUtils.isEmpty(precentStr)){
				Message msg = handler.obtainMessage(UPDATE_CLOUD_SPACE);
				msg.obj = precentStr;
				msg.sendToTarget();
			}
		}	
	}
	
	/**
	 * 从DB获取空间大小
	 * @return
	 */
	private String getLocalCloudSpace(){
		String precent = "";
		// The array holds used bytes at index 0 and total bytes at index 1; the text is both
		// values converted and joined by "/".
		long space[] = userDataDB.getCloudSpace(ac.getLoginUserId());
		if (space != null) {
			// Side effect relied on by the upload and space checks: these two fields are refreshed
			// on each read.
			cloudUsed = space[0];
			cloudTotal = space[1];
			String useStr = UnitConversion.getConverValue(space[0]);
			String totalStr = UnitConversion.getConverValue(space[1]);
			precent = useStr + "/" + totalStr;
		}
		return precent;
	}
	
	//空间不足时传参id，通知服务端删除相应文件
	private void deleteCloudFileForSpaceInsufficient(final String fileID){
		// Acts only when used space exceeds the total, for example 1200 used of 1000. It asks the
		// server to delete the file, drops its cached row, then posts DELETE_CLOUD_FILE_SUCCESS to
		// refresh space and list.
		if(cloudUsed>cloudTotal){
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				
				@Override
				public void run() {
					try {
						Map<String, Object> Params = new HashMap<String, Object>();
						Params.put("id", fileID);
						Result result = bsc.deleteCloudSpaceInsufficient(ac, Params);
						String key = result.getErrorCode();
						if (key!=null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							cfd.deleteMyselfByFileID(fileID);
							handler.sendEmptyMessage(DELETE_CLOUD_FILE_SUCCESS);
						}
					} catch (AppException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 从服务器端获取列表
	 */
	public void getRemoteFolderList() {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {			
			@Override
			public void run() {
				// Refresh is disabled while the request runs; updateList or the -1 case turns it
				// back on.
				mListView.setCanRefresh(false);
				// The loading dialog only appears if isShowDialog is still set when this message
				// is handled.
				handler.sendEmptyMessage(SHOW_DIALOG);
				
				android.os.Message msg = android.os.Message.obtain();
				try {
					Map<String, Object> Params = new HashMap<String, Object>();
					Params.put("pid", iPid);
					Params.put("type", EnumType.CloundFolderFile.FolderAndFile.value);// 文件夹和文件
					CloudBeanList cloundBeanList = BusinessClient.getBusinessClient().getCloundDataList(ac, Params);
					LogUtil.i("cloundFragmengDownloadCloudlist", "cloundFragmengDownloadCloudlist-listSize-Exception: "+cloundBeanList.getCloundBeanList().size());
					String key = cloundBeanList.getErrorCode();
					if (key!=null) {
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							// 99 means success: the listing is cached under iPid and thumbnails
							// are requested before the list is redrawn.
							msg.what = 99;
							cfd.saveCloudList(cloundBeanList.getCloundBeanList(), iPid);
							getImageFiles(cloundBeanList.getCloundBeanList());
						} else {
							// 100 carries the server's error text, which the handler shows as a
							// toast.
							msg.what = 100;
							msg.obj =cloundBeanList.getErrorMsg();
						}
					}

				} catch (AppException e) {
					LogUtil.i("cloundFragmengDownloadCloudlist", "cloundFragmengDownloadCloudlist-list-Exception: "+e.getMessage());
					// -1 carries the exception; the handler shows a network error toast only when
					// obj is an AppException.
					msg.what = -1;
					msg.obj = e;
				}
				// A null error code leaves what at 0, which matches no case, so that message only
				// ends the worker.
				handler.sendMessage(msg);
			}
		});
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int posotion, long id) {
	}

	/**
	 * 打开上传云文件列表
	 */
	public void getUpLoadList() {
		Intent intent = new Intent(getActivity(), CloudUpLoadListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 打开下载云文件列表
	 */
	public void getDownLoadList() {
		Intent intent = new Intent(mContext, CloudDownloadListActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onMainDestroy() {
		unregisterProgressBroadcast();
	}
	
	@Override
	public void onRefresh() {
		// Ignored while refresh is disabled, which is during edit mode and while a listing request
		// runs.
		if (mListView.isCanRefresh()) {
			getCloudSpace();
			getRemoteFolderList();
			// Badges are recounted from the queues at the same time as the list reload.
			handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
			handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i("CloundFragmentOnResume", "CloundFragment-OnResume");
		// Work happens only when the cloud tab is showing and the safe tab is not.
		if(!UIConfig.bIsSafeTab&&UIConfig.bFileSetting){ //云盘tab
			initData();
			handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
			handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Moving into the folder that is already being viewed is refused with a toast instead of a
		// server call.
		if (requestCode == START_ACTIVITY_FOR_RESULT_REMOVE && resultCode == -1) {
			long newfolderID = data.getLongExtra("newfolderID", 0);
			long fileId = data.getLongExtra("fileID", 0);
			if (newfolderID == iPid){
				Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
				msg.obj = mContext.getString(R.string.cloud_remove_file_choise_self_parent_folder);
				msg.sendToTarget();
			} else {
				cOperation.btn_remove(fileId, newfolderID);
			}
		} else if (requestCode == START_ACTIVITY_FOR_RESULT_REMOVE_MULTI && resultCode == -1) {
			long newfolderID = data.getLongExtra("newfolderID", 0);
			if (newfolderID == iPid){
				Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
				msg.obj = mContext.getString(R.string.cloud_remove_file_choise_self_parent_folder);
				msg.sendToTarget();
			} else{
				// The ids are copied before fileIDlist is cleared below, so btn_remove_multi keeps
				// its own list.
				List<String> tmp = new ArrayList<String>();
				tmp.addAll(fileIDlist);
				cOperation.btn_remove_multi(newfolderID,tmp);
			}
			
			fileIDlist.clear();
		} else if (requestCode == CREATE_DIR_CLOUD && resultCode == -1) {
			getRemoteFolderList();
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD
				&& resultCode == -1){//上传文件
			// The album returns the chosen files under "path"; an empty list or a missing extra
			// does nothing.
			if (data != null) {
				if (data.hasExtra("path")) {
					final ArrayList<String> paths = data.getStringArrayListExtra("path");
					if (paths != null && paths.size() > 0) {
						if (NetworkHelper.isNetConnected(ac)) {
							// Same flag rule as downloads: when both flags are false the upload
							// waits for confirmation, otherwise it starts at once.
							if (!UIConfig.b3GFlag_NO && !ac.get3GFlag()) {
								ShowDialog showDialog = new ShowDialog(mContext, width, height,
										getString(R.string.dialog_title), getString(R.string.use_network_3G_content),
										new ShowDialog.IShowDialog() {
									@Override
									public void save(String text) {
										startActionUploadFile(paths,
												EnumType.SafeFileType.PICTURE.value);
									}
									@Override
									public void cancel() {
									}
								});
								showDialog.builder_public();
							} else {
								startActionUploadFile(paths, EnumType.SafeFileType.PICTURE.value);
							}
						} else {
							// Offline, only an error toast is posted and no upload rows are
							// created.
							Message msg = handler.obtainMessage(SHOW_ERROR,
									getString(R.string.download_network_error));
							msg.sendToTarget();
						}
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO
				&& resultCode == -1) {// 视频
			if (data != null) {
				if (data.hasExtra("path")) {
					final ArrayList<String> paths = data.getStringArrayListExtra("path");
					if (paths != null && paths.size() > 0) {
						if (NetworkHelper.isNetConnected(ac)) {
							if (!UIConfig.b3GFlag_NO && !ac.get3GFlag()) {
								ShowDialog showDialog = new ShowDialog(mContext, width, height,
										getString(R.string.dialog_title), getString(R.string.use_network_3G_content),
										new ShowDialog.IShowDialog() {
									@Override
									public void save(String text) {
										startActionUploadFile(paths, EnumType.SafeFileType.VIDEO.value);
									}
									@Override
									public void cancel() {
									}
								});
								showDialog.builder_public();
							} else {
								startActionUploadFile(paths, EnumType.SafeFileType.VIDEO.value);
							}
						} else {
							Message msg = handler.obtainMessage(SHOW_ERROR,
									getString(R.string.download_network_error));
							msg.sendToTarget();
						}
					}
				}
			}
		}
	}

	/**
	 * 加密文件解密
	 */
	private void ThreadToDecryption (final String fileID, final String filePath, final String randKey) {
		// Decrypts a cached cloud file into the Decrypt folder on a worker, then posts
		// FILE_OPEN_ALREADY_OWN so the UI thread opens it. Any exception posts
		// DECRYPT_FILE_FAILED, which closes the dialog and shows the error text.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					
					// Opens the decrypting dialog first; the success and failure messages both
					// close it.
					handler.sendEmptyMessage(SHOW_DIALOG_TO_DECRY);
					
					String path = AppConfig.HOST + ac.getEchoAccountNo() + "/Cloud/Decrypt/";
					int i = filePath.lastIndexOf("/");
					// The output name is "Decry" plus the source file name, so ".../abc.jpg"
					// becomes "<dir>Decryabc.jpg"; an existing output file is deleted first.
					String newfilePath = path + "Decry" + filePath.substring(i+1);
					File file = new File(newfilePath);
					if (file.exists()) {
						file.delete();
					}

					// The file's stored key is itself encrypted with the login password and must
					// be decrypted before the file can be.
					String file_randKey = AESFileUtils.decryptText(randKey, password);//解密后随机因子
					AESFileUtils.decryptFile(filePath, newfilePath, file_randKey);
					try {
						// Waits three seconds after decryption before posting the open message; an
						// interrupt only logs the exception.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage(FILE_OPEN_ALREADY_OWN);
					Bundle data = new Bundle();
					data.putString("FileID", fileID);
					data.putString("path", newfilePath);
					msg.setData(data);
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(DECRYPT_FILE_FAILED, getString(R.string.decrypt_file_is_failed)).sendToTarget();
				}
			}
		});
	}

	private ShowFileInfo getShowFilInfo(String fileID) {
		// Rebuilds the file details from the cached row, converting size, creation time and
		// duration into display text.
		CloudBaseInfo info = cfd.getFiles(Integer.parseInt(fileID));
		ShowFileInfo sInfo = new ShowFileInfo();
		sInfo.setFile_Name(info.getName());
		sInfo.setFile_From(info.getFrom_type());
		sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(
				info.getTime(), null));
		sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
		sInfo.setFile_Width((int) info.getFile_width());
		sInfo.setFile_Height((int) info.getFile_height());
		sInfo.setTime_Length(UnitConversion
				.msCurrentToTime(info.getTime_length()));
		return sInfo;
	}
	
	/**
	 * Runs on the UI thread and receives every result from this fragment's workers, CloudOperation
	 * and the transfer broadcasts. Cases that touch the dialog or resources check isAdded first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Deliberately falls through to the 99 case, so a deletion refreshes the space figure
			// and also redraws the list.
			case DELETE_CLOUD_FILE_SUCCESS://删除成功后更新空间并刷新列表
				getCloudSpace();
			case 99://列表成功
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				updateList();
				if (mDialog != null && mDialog.isShowing() && isAdded()) {
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			case 100://服务端返回错误
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				updateList();
				if (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj) && isAdded()) {
					ToastShow.makeText(mContext, R.drawable.delete_seach, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				if (mDialog != null && mDialog.isShowing() && isAdded()) {
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			case -1://服务器端获取列表出错
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				// The list state is restored only when obj is an AppException; a -1 without one
				// only closes the dialog.
				if (msg.obj instanceof AppException && isAdded()) {
					mListView.onRefreshComplete();
					mListView.setCanRefresh(!isEdit);
					ToastShow.makeText(mContext, R.drawable.delete_seach,
							getString(R.string.download_network_error), Toast.LENGTH_SHORT).show();
				}
				if (mDialog != null && mDialog.isShowing() && isAdded()) {
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			case FILE_OPEN_ALREADY_OWN:
				if (mDialog != null && mDialog.isShowing() && isAdded()) {
					mDialog.dismiss();
					mDialog = null;
				}
				Bundle data = msg.getData();
				String filePath = data.getString("path");
				String fileID = data.getString("FileID");
				// The file id from the decryption worker is used to look up the display details
				// before opening the file.
				FileFormatToOpen.opinionFile(mContext, filePath, getShowFilInfo(fileID), EnumType.SafeFileFromType.CloudFiles.value);
				break;
			case SHOW_DIALOG_TO_DECRY:
				if (mDialog == null && isAdded()) {
					mDialog = UIHelper.createProgressBarDialog(mContext, getString(R.string.cloud_file_open_decry_icon));
					mDialog.show();
				}
				break;
			case UPDATE_FILE_RENAME://文件夹重命名
				// Sent with the item's id, name and path; on confirmation the rename is retried,
				// and an empty path marks a folder.
				final long fileId = msg.getData().getLong("fileId");
				final String fileName = msg.getData().getString("fileName");
				final String filePath1 = msg.getData().getString("filePath");
				ShowDialog dialog = new ShowDialog(mContext, width, height, getString(R.string.dialog_title_user), 
						mContext.getString(R.string.rename_repeat), 
						new ShowDialog.IShowDialog() {
					@Override
					public void save(String str) {
						if ("".equals(filePath1)) {//文件夹
							cOperation.btn_renameForFolder(iPid,fileId,fileName);
						} else {//文件重命名
							cOperation.btn_renameForFile(iPid,fileId, fileName,filePath1);
						}
					}
					@Override
					public void cancel() {
					}
				});
				dialog.Show_Public();
				break;
			case SHOW_POPWINDOW_EDIT_OPTION:
				// isMix was computed on the worker; fileIDlist is read here, after the worker has
				// filled it.
				boolean isMix = (Boolean) msg.obj;
				showPopwindow(fileIDlist,isMix);
				break;
			case SHOW_DIALOG_EDIT_OPTION_NULL:
				String showText = (String) msg.obj;
				Toast.makeText(ac, showText, Toast.LENGTH_SHORT).show();
				break;
			/**
			 * 下载
			 */
			case UPDATE_PROGRESS:
				Bundle updateProgress = msg.getData();
				long file_progressID = updateProgress.getLong("fileID");
				int progress = updateProgress.getInt("progress", 0);
				
				// The download badge is recounted when the bar is hidden or a transfer has just
				// started (progress 1).
				if (cloud_download_ll.getVisibility() == View.GONE || progress == 1) {
					handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
				}
				// Progress 100 briefly sets the row to 100, recounts the badge, then falls to the
				// shared call with 0, so a finished row ends with no bar.
				if (progress == 100) {
					adapter.setProgress(file_progressID,100);
					handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
					progress = 0;
				}
				adapter.setProgress(file_progressID, progress);
				break;
			case UPDATE_PROGRESS_COMEPLETE:
				Bundle data1 = msg.getData();
				long fileID1 = data1.getLong("fileID");
				
				// A completed download triggers the server-side delete when used space exceeds the
				// total, then the badge and list are refreshed.
				deleteCloudFileForSpaceInsufficient(fileID1+"");//下载完成时，需要调用删除服务端
				
				adapter.setProgress(fileID1, 0);
				handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
				updateList();
				break;
			case SHOW_DOWNLOAD_ICON_START:
				// The badge shows the download queue's row count; with zero rows the bar is
				// hidden.
				int count_down = cdl.getUpOrDownListCount();
				if (count_down > 0) {
					cloud_download_ll.setVisibility(View.VISIBLE);
					tv_cloud_download_showtext.setText(""+ count_down);
				} else {
					cloud_download_ll.setVisibility(View.GONE);
					tv_cloud_download_showtext.setText("");
				}
				break;
			case SHOW_DOWNLOAD_ICON_END:
				int count_downList = cdl.getUpOrDownListCount();
				if (count_downList == 0) {
					tv_cloud_download_showtext.setText("");
					cloud_download_ll.setVisibility(View.GONE);
				} else {
					tv_cloud_download_showtext.setText(""+ count_downList);
					cloud_download_ll.setVisibility(View.VISIBLE);
				}
				break;
			/**
			 * 上传
			 */
			case UPLOAD_UPDATE_PROGRESS:
				Bundle bundle = msg.getData();
				long updateProgressID = bundle.getLong("fileID");
				int updateProgress_value = bundle.getInt("progress");
				// Only the upload badge is refreshed; there is no per-row upload progress. It
				// recounts when the bar is hidden or progress is still at most 2.
				if(cloud_upload_ll.getVisibility() == View.GONE||updateProgress_value <= 2){//上传刚开始时刷新上传图标
					handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
				}
				break;
			case SHOW_UPLOAD_ICON:
				int upLoadCount = cdlupload.getUpOrDownListCount();
				if (upLoadCount == 0) {
					tv_cloud_upload_showtext.setText("");
					cloud_upload_ll.setVisibility(View.GONE);
				} else {
					tv_cloud_upload_showtext.setText(""+ upLoadCount);
					cloud_upload_ll.setVisibility(View.VISIBLE);
				}
				break;
			case UPLOAD_UPDATE_PROGRESS_COMPLETE:
				Bundle data2 = msg.getData();
				long fileID2 = data2.getLong("fileID");
				// The finished upload is taken out of the manager; the badge, space and server
				// list are then refreshed.
				UpDownloadManager.removeUpload(fileID2 +"");
				handler.sendEmptyMessage(SHOW_UPLOAD_ICON);//刷新上传列表
				getCloudSpace();//更新云使用大小
				//云文件列表也刷新
				getRemoteFolderList();
				break;
			/**
			 * --------------错误显示--------------------
			 */
			case SHOW_DIALOG:
				// Shows the loading dialog only when isShowDialog was set, then always clears the
				// flag, so later loads stay silent until something sets it again.
				if (mDialog == null && isShowDialog && isAdded()) {
					mDialog = UIHelper.createProgressBarDialog(mContext, getString(R.string.clound_folder_onload));
					mDialog.show();
				}
				isShowDialog = false;
				break;
			// Falls through: the SHOW variant also sets isShowDialog so the reload shows the
			// loading dialog.
			case UPDATE_LOCAL_FILE_SHOW:
				isShowDialog = true;
			case UPDATE_LOCAL_FILE_SHOW_DOWN:
				getRemoteFolderList();
				if (mDialog != null && mDialog.isShowing() && isAdded()) {
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			// Falls through to SHOW_ERROR, so the message text supplied with the decryption
			// failure is shown as a toast.
			case DECRYPT_FILE_FAILED://被点击文件解密失败
				if (mDialog != null && mDialog.isShowing() && isAdded()) {
					mDialog.dismiss();
					mDialog = null;
				}
			case SHOW_ERROR://错误
				if (isAdded()) {
				  String error_info = (String) msg.obj;
				  ToastShow.makeText(ac, R.drawable.delete_seach, error_info, 1).show();
				}
				break;
			case SHOW_DIALOG_FOR_ERROR://云空间不足
				if (isAdded()) {
					ToastShow.makeText(ac, R.drawable.delete_seach, getString(R.string.cloud_space_deficiency), 0).show();
				}
				break;
			case SHOW_DIALOG_FOR_GETSPACE_ERROR://获取云空间失败
				if (isAdded()) {
					ToastShow.makeText(ac, R.drawable.delete_seach, getString(R.string.cloud_space_get_failed), 0).show();
				}
				break;
			case SERVER_FILE_NOT_EXISTS_ERROR://打开服务没有文件时提示，并重新刷列表获取
				final String msgInfo = (String) msg.obj;
				new ShowDialog(mContext, width, height,
						getString(R.string.download_dialog_title_user),
						msgInfo,
						new ShowDialog.IShowDialog() {
							@Override
							public void save(String text) {
								getRemoteFolderList();
							}
							@Override
							public void cancel() {
								// Cancel sends -1 with no exception, so only the lock-screen
								// switch is set and the dialog is closed.
								handler.sendEmptyMessage(-1);
							}
						}).builder_public();
				break;
			case UPDATE_CLOUD_SPACE:
				String percent = (String) msg.obj;
				cloud_space_percent.setText(percent);
				// The fields were filled by getLocalCloudSpace on the worker; CloudOperation
				// receives them to check space on its own actions.
				cOperation.setCloudSpace(cloudUsed, cloudTotal);
				break;
			case UPLOAD_CLOUD_FILE_FAILED_INFOS:
				if (isAdded()) {
					String errorinfo = (String) msg.obj;
					ToastShow.makeText(mContext, R.drawable.delete_seach, errorinfo, 0).show();
				}
				break;
			case UPLOAD_CLOUD_FILE_SUCCESS_INFOS:
				String success_info = (String) msg.obj;
				ac.showToastShortCenter(success_info);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Receives the adapter's checked-row count as message 1 while in edit mode.
	 */
	private Handler handlerAdapter = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				int count = (Integer) msg.obj;
				tv_cloud_frag_option.setText(getString(R.string.cloud_list_edit_option,count));
				// With 5 rows, checking the fifth gives count 5, so the label switches to "cancel
				// all"; unchecking one gives 4 and switches it back.
				boolean isChange = (count == folderList.size());
				if (isChange) {
					isChoseall = true;
					tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose_cancle));
				} else {
					if (isChoseall) {
						isChoseall = false;
						tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose));
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Starts true so the first load shows a loading dialog; see updateList, SHOW_DIALOG and the
	 * delete paths for where it changes.
	 */
	private boolean isShowDialog = true;

	public View buildPopupWindow(View v, int resource) {
		// -1 is MATCH_PARENT, so the popup fills the screen and its content sits on a full-screen
		// backdrop.
		window = new PopupWindow(v, -1, -1, true);
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		window.setWidth(-1);
		window.setHeight(-1);
		View view = ((Activity) mContext).getLayoutInflater().inflate(resource,
				null);
		window.setContentView(view);
		window.setFocusable(true);
		// ARGB backdrop colour with alpha b0 over black, drawn behind the menu.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		window.setBackgroundDrawable(dw);
		// The menu is anchored to the top right, 10 pixels in from the right edge.
		window.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 10, 0);
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On release, a touch lower than the top of popup_layout dismisses the menu;
				// returning true consumes every touch on the backdrop.
				int height = v.findViewById(R.id.popup_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y > height) {
						window.dismiss();
						window = null;
					}
				}
				return true;
			}
		});
		return view;
	}

	private void showSearchPopWindown() {
		// The search popup reports a chosen item as message 1 carrying a CloudBaseInfo; the popup
		// is dismissed before any message is handled.
		searchPopupWindow = new CloudSearchPopupWindow(mContext, iPid,
				new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						searchPopupWindow.dismiss();
						switch (msg.what) {
						case 1:
							CloudBaseInfo info = (CloudBaseInfo) msg.obj;
							if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
								Intent CloudListintent = new Intent(mContext,
										CloudListActivity.class);
								Bundle data = new Bundle();
								data.putLong("pid", info.getFileID());
								data.putString("folderName", info.getName());
								CloudListintent.putExtras(data);
								startActivity(CloudListintent);
							} else if (info.getType() == EnumType.CloundFolderFile.File.value) {
								// 点击云文件跳转到文件云盘打开界面
								if (!TextUtils.isEmpty(info.getLocalPath()) &&
										new File(info.getLocalPath()).exists()) {
									// As with list taps, a file with an existing local copy is
									// decrypted in place; otherwise it is opened through
									// CloudOpenFileActivity.
									ThreadToDecryption("" + info.getFileID(), info.getLocalPath(), info.getRandom_key());
								} else {
									Intent openIntent = new Intent(mContext, CloudOpenFileActivity.class);
									Bundle data = new Bundle();
									data.putString("fileID", "" + info.getFileID());
									data.putString("fileName", info.getName());
									openIntent.putExtras(data);
									startActivity(openIntent);
								}
							}
							break;
						default:
							break;
						}
					}
				});
		searchPopupWindow.showAtLocation((View) getActivity().findViewById(R.id.cloud_frag_ll_ment), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Ids of the checked items as strings. It is rebuilt by the edit-option worker, cleared when
	 * edit mode ends or after a multi-move, and stays null until first set.
	 */
	private List<String> fileIDlist = null;
	
	/**
	 * The parameter shadows the field; the menu actions receive the list passed in.
	 */
	private void showPopwindow(final List<String> fileIDlist, final boolean isMix){
		menuWindow = new CloudPopupWindow(getActivity(), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuWindow.dismiss();

				switch (v.getId()) {
				case R.id.cloud_btn_download:
					// The whole folderList is passed so CloudOperation can find the rows for the
					// selected ids.
					cOperation.btn_download_multi(fileIDlist,folderList);
					break;
				case R.id.cloud_btn_delete:
					isShowDialog = true;
					cOperation.btn_delete_multi(fileIDlist);
					break;
				case R.id.cloud_btn_remove:
					Intent intent = new Intent(getActivity(), CloudFolderListActivity.class);
					intent.putExtra("pid", 0);
					intent.putExtra("folderName", mContext.getString(R.string.clound_folder_root_directory));
					// Multi-move uses the fragment's own startActivityForResult, so its result
					// arrives here under START_ACTIVITY_FOR_RESULT_REMOVE_MULTI.
					intent.putStringArrayListExtra("FolderListChoise", (ArrayList<String>) fileIDlist);
					intent.putExtra("from", "cloud");
					startActivityForResult(intent,START_ACTIVITY_FOR_RESULT_REMOVE_MULTI);
					break;
				default:
					break;
				}
			}
		},isMix);
		// 显示窗口
		menuWindow.showAtLocation((View) getActivity().findViewById(R.id.cloud_frag_ll_ment), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}
	
	private void showUploadPopwindow(){
		// Built once and reused on later presses.
		if (uploadLocalWindow == null) {
			uploadLocalWindow = new CloudUploadPopupWindow(getActivity(), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					uploadLocalWindow.dismiss();

					switch (v.getId()) {
					// In this popup the button with id cloud_btn_download opens PhotoAlbum, and
					// cloud_btn_delete opens VideoAlbum.
					case R.id.cloud_btn_download:
						// 打开图片
						Intent intent = new Intent(getActivity(),
								PhotoAlbum.class);
						intent.putExtra("currentCount", 0);
						startActivityForResult(intent,
								REQUEST_CODE_GETIMAGE_BYSDCARD);
						break;
					case R.id.cloud_btn_delete:
						Intent intentVideo = new Intent(getActivity(),
								VideoAlbum.class);
						intentVideo.putExtra("currentCount", 0);
						startActivityForResult(intentVideo,
								REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO);
						break;
					default:
						break;
					}
				}
			});
		}
		// 显示窗口
		uploadLocalWindow.showAtLocation((View) getActivity().findViewById(R.id.cloud_frag_ll_ment), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
		
	}

	//注册上传下载进度广播
	public void registerProgressBroadcast() {
		// The null check keeps the receiver from being registered twice if init runs again.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("com.dortarex.mixin.cloud.download_progress".equals(action)) {
						Bundle data = intent.getExtras();
						android.os.Message msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					}else if ("com.dortarex.mixin.cloud.download_complete".equals(action)) {
						Bundle data = intent.getExtras();
						android.os.Message msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS_COMEPLETE;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.cloud.upload_progress".equals(action)) {
						Bundle data = intent.getExtras();
						android.os.Message msg = handler.obtainMessage();
						msg.what = UPLOAD_UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.cloud.upload_complete".equals(action)) {
						Bundle data = intent.getExtras();
						android.os.Message msg = handler.obtainMessage();
						msg.what = UPLOAD_UPDATE_PROGRESS_COMPLETE;
						msg.setData(data);
						msg.sendToTarget();
					}
				}
			};
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.dortarex.mixin.cloud.download_progress");
			filter.addAction("com.dortarex.mixin.cloud.download_complete");
			filter.addAction("com.dortarex.mixin.cloud.upload_progress");
			filter.addAction("com.dortarex.mixin.cloud.upload_complete");
			// Priority only affects the order of ordered broadcasts; the receiver is registered on
			// the activity context.
			filter.setPriority(500);
			mContext.registerReceiver(receiver, filter);
			
		}
	}
	public void unregisterProgressBroadcast() {
		// Called from onMainDestroy; the receiver stays assigned after being unregistered.
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
	}
	
	/**
	 * 获取图片资源
	 * @param cloudList
	 */
	public void getImageFiles(final List<CloudBaseInfo> cloudList) {
		// Thumbnails are saved under the account's Cloud/FileThumb folder.
		String dir = AppConfig.HOST + AppContext.getApplication().getEchoAccountNo() + "/Cloud/FileThumb/";
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {
			private String msgLinkUrl = "";
			@Override
			public void Start() {
				if (cloudList != null) {
					for (CloudBaseInfo info : cloudList) {
						// Only items with a non-empty thumbnail link are fetched, using the file
						// id so the result can be matched back to its row.
						msgLinkUrl = info.getFileThumb();//文件缩略图链接
						if (!TextUtils.isEmpty(msgLinkUrl)) {
						    getImage.getSingleForExternal(msgLinkUrl, "", info.getFileID());
						}
					}
				}
			}
			@Override
			public void getErrorInfo(String errorStr) {
			}
			@Override
			public void complete() {
			}
			@Override
			public void updateSql(long updateInfo, String filePath) {
				// Each saved thumbnail path is written to that file's cached row; an empty path is
				// ignored.
				if (!TextUtils.isEmpty(filePath)) {
					cfd.updateCloudFileThumb(updateInfo,filePath);
				}
			}

		};
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}
	
	/**
	 * 启动云上传服务 Action.
	 * 
	 * @param paths
	 * @param fileType
	 */
	protected void startActionUploadFile(final ArrayList<String> paths, final int fileType) {
		// Queues the selected files on the worker, checks free cloud space, then either starts
		// each upload or removes the queued rows and reports lack of space.
		if (paths != null && paths.size() > 0) {
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					long fileTotalSize = 0;
					Map<Long, String> filePathList = new HashMap<Long, String>();
					List<String> list = new ArrayList<String>();
					for (String path : paths) {
						if(!TextUtils.isEmpty(path)){
							try {
								String fileName = FileUtils.getFileNameByRule(path, 0, 28);
								File tmpFile = new File(path);
								if (tmpFile.exists()) {
									fileTotalSize += tmpFile.length();
									// The millisecond clock gives a temporary file id, bumped by
									// one while it collides within this batch, for example 1000
									// then 1001 for two files queued in the same millisecond.
									long fileID = System.currentTimeMillis();
									while (filePathList.containsKey(fileID)) {
										fileID++;
									}
									final CloudDownlistInfo info = new CloudDownlistInfo();
									info.setPid(iPid);
									info.setFileID(fileID);
									info.setSize(tmpFile.length());
									info.setLocalPath("");
									info.setRandom_key("");
									info.setTime(fileID);
									info.setName(fileName);
									info.setFileType(fileType);
									// Each file is saved to the upload queue before the space
									// check so the badge can count it; missing or empty paths are
									// skipped.
									cdlupload.saveFile(info);
									filePathList.put(fileID, path);
									list.add(fileID+"");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("CloundFragmentUplaodPicture", e.toString());
							}
						}
					}
					handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
					// Refreshes cloudUsed and cloudTotal synchronously before free space is
					// computed.
					getCloudFreeSize();
					long free = cloudTotal - cloudUsed;
					long dow_up = cdlupload.getUploadOrDownloadSumSize(ac.getLoginUserId());
					// Uploads already queued from earlier count against free space. Example: total
					// 1000, used 400 gives 600 free; queue total 350 with 200 from this batch
					// leaves 150 earlier, so 450 free, which exceeds 200 and the uploads start.
					free = free - (dow_up - fileTotalSize);
					if (free > 0 && free > fileTotalSize) {
						for (Map.Entry<Long, String> entry : filePathList.entrySet()) {
							//上传文件 pid 上级文件id
							long fileSize = cOperation.upload(
									entry.getKey() , entry.getValue() , password, 
									fileType, iPid, free, false);
							
							// Each upload's returned size is taken off the remaining free space
							// and added to cloudUsed before the next file.
							free = free - fileSize ;
							cloudUsed = cloudUsed + fileSize;
						}
					} else {
						// When space is short, this batch's rows are removed from the queue, the
						// badge is recounted and the space-deficiency toast is shown.
						cdlupload.deleteFileByFileID(list);
						handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
						handler.sendEmptyMessage(SHOW_DIALOG_FOR_ERROR);
					}
				}
			});
		}
	}
}
