/*
 * Shows one cloud folder's contents, first from the local CloudFilesDb cache for the current
 * parent id, then from the server. A pooled thread does the server fetch, saves the result back
 * into the cache and reports to the main-thread handler with code 99, 100 or -1, which redraws the
 * list from the cache. Space lookups, batch selection, decryption and uploads also run off the
 * main thread and post numbered messages to that single handler, which does all view updates. A
 * broadcast receiver turns download and upload progress into the same messages, which keep the
 * transfer badges and row progress bars current. The current folder id and title are static;
 * navigating into a folder, back up a level or through search rewrites them and then calls
 * initData.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.ui.message.VideoAlbum;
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
import com.dortarex.mixin.clound.Widge.MarqueeTextView;
import com.dortarex.mixin.clound.adapter.CloudListAdapter;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudBeanList;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：云盘列表
 */
public class CloudListActivity extends BaseActivity implements
		ActionSlideExpandableListView.OnRefreshListener, View.OnClickListener {

	private Button btn_back_btn;
	private ImageView iv_right_edit;
	private LinearLayout cloud_download_ll;
	private TextView tv_cloud_download_showtext;
	LinearLayout cloud_upload_ll;
	TextView tv_cloud_upload_showtext;
	private ImageView cloud_upload_file_add;
	/**
	 * Id of the folder being listed; 0 when the intent has no pid extra. Being static, it is
	 * shared by every instance of this screen and keeps its value between them. Each navigation
	 * path rewrites it before calling initData.
	 */
	private static long iPid = 0;
	/**
	 * Title of the current folder, taken from the intent and then from each folder the user enters
	 * or returns to. It can be null when the intent lacks the extra.
	 */
	private static String folderName = "";
	private MarqueeTextView folderText;
	private TextView cloud_space_percent;
	private ImageView btn_right_iamage;
	private TextView tv_cloud_list_option;
	private LinearLayout ll_cloud_list_option;
	private TextView tv_cloud_list_chose_all;
	private ActionSlideExpandableListView mListView;

	/**
	 * Handler message codes and onActivityResult request codes. Each message code must differ from
	 * the others and from the literal codes -1, 1, 99 and 100 that getRemoteFolderList posts, or
	 * two switch cases would merge. The handler is also given to CloudOperation in init, so these
	 * values are shared with that class.
	 */
	private final int START_ACTIVITY_FOR_RESULT_REMOVE = 203;
	private final int UPDATE_FILE_RENAME = 204;
	private final int SHOW_POPWINDOW_EDIT_OPTION = 205;
	private final int SHOW_DIALOG_EDIT_OPTION_NULL = 206;
	private final int START_ACTIVITY_FOR_RESULT_REMOVE_MULTI = 207;
	private final int UPDATE_PROGRESS = 208;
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
	private final int DELETE_CLOUD_FILE_SUCCESS = 219;
	private final int UPDATE_LOCAL_FILE_SHOW = 221;
	private final int UPDATE_LOCAL_FILE_SHOW_DOWN = 222;
	private final int CREATE_DIR_CLOUD = 1000;
	private final int SHOW_ERROR = 1001;
	private final int DECRYPT_FILE_FAILED = 1002;
	private final int REQUEST_CODE_GETIMAGE_BYSDCARD = 10005;
	private final int REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO = 10006;
	private final int SERVER_FILE_NOT_EXISTS_ERROR = 10007;
	private final int SHOW_DIALOG_FOR_ERROR = 1003;
	private final int SHOW_DIALOG_FOR_GETSPACE_ERROR = 1004;
	private final int UPLOAD_CLOUD_FILE_FAILED_INFOS = 2;
	private final int UPLOAD_CLOUD_FILE_SUCCESS_INFOS = 3;
	private final int UPDATE_NETWORK_STATUS = 10000;

	private CloudListAdapter adapter;
	private Handler handler;
	private BroadcastReceiver receiver = null;

	private PopupWindow window;
	/**
	 * Login password, read once in init. It decrypts each file's random key before a local file is
	 * decrypted, and it is also passed to cOperation.upload.
	 */
	private String password = "";
	private UserDataDB userDataDB;
	/**
	 * Screen size, captured once in init and handed to ShowDialog and CloudOperation.
	 */
	private int height;
	private int width;
	private Context mContext;

	private CloudFilesDb cfd;
	/**
	 * Ids, as strings, of the rows checked in edit mode. A pool thread rebuilds it when the option
	 * bar is tapped. The batch move reads it in onActivityResult and clears it afterwards, and
	 * leaving edit mode clears it too.
	 */
	private List<String> fileIDlist;
	private BusinessClient bsc;
	private CloudOperation cOperation;
	/**
	 * Multi-select mode. While it is true, a row tap only toggles that row's check mark and
	 * pull-to-refresh stays disabled.
	 */
	private boolean isEdit;
	private boolean isChooseAll;
	private CloudPopupWindow menuWindow;
	private CloudSearchPopupWindow searchPopupWindow;
	private CloudUploadPopupWindow uploadListLocalWindow = null;

	private Button search_del_imageView;
	private TextView search_input;
	private String search_Content;
	private View popupwindow_right;
	/**
	 * Bytes used and total quota from the last UserDataDB read in getLocalCloudSpace.
	 * startActionUploadFile adds each uploaded size to cloudUsed, so later checks in the same run
	 * already count it.
	 */
	private long cloudUsed;
	/**
	 * Two views of the transfer table: the true flag gives the download queue and the false flag
	 * the upload queue. Their row counts drive the two badges.
	 */
	private CloudDownloadListFilesDb cdl;
	private CloudDownloadListFilesDb cdlupload;
	/**
	 * Whether the next code 1 may open the loading dialog. It is cleared once the dialog is shown
	 * or the cache already has rows, so a refresh over visible data stays quiet. Deletes set it
	 * again, and so does an empty cache.
	 */
	private boolean isShowDialog = true; // 是否显示dialog
	private long cloudTotal;
	/**
	 * The single progress dialog. Every case here that dismisses it also sets it to null, so the
	 * null checks can create a fresh one later.
	 */
	private Dialog mDialog = null;
	public static AppContext ac = null;

	/**
	 * Builds the handler that all background work reports to. Because it is created without a
	 * Looper argument, it binds to the thread that constructs the activity. The views, adapter and
	 * databases its cases use exist only after init, which onCreate calls.
	 */
	public CloudListActivity() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Network failure from getRemoteFolderList. The cached list stays on screen,
				// pull-to-refresh is re-enabled unless edit mode is on, and any dialog is closed.
				// A -1 without an AppException, such as the rename dialog's cancel, only closes
				// the dialog.
				case -1: {
					ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
					if (msg.obj instanceof AppException) {
						mListView.onRefreshComplete();
						mListView.setCanRefresh(!isEdit);
						ToastShow.makeText(ac, R.drawable.delete_seach,
								getString(R.string.download_network_error), 0).show();
					}
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
					break;
				// Falls through to 99 on purpose: after a delete forced by lack of space, the
				// space figures are refreshed and the list is redrawn from the cache.
				case DELETE_CLOUD_FILE_SUCCESS:
					getCloudSpace();
					// 继续刷新列表
				case 99: {
					ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
					updateList();
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
					break;
				// The server answered with an error code or with none. The list is still redrawn
				// from the cache, and the server's message is shown as a toast when it is not
				// empty.
				case 100: {
					ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
					updateList();
					if (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj)) {
						ToastShow.makeText(ac, R.drawable.delete_seach, (String) msg.obj, 0).show();
					}
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
					break;
				// Posted at the start of each remote fetch. It opens the loading dialog only when
				// none is open and isShowDialog allows it, then clears the flag so that later
				// fetches stay silent until something sets it again.
				case 1: {
					if (mDialog == null && isShowDialog) {
						mDialog = UIHelper
								.createProgressBarDialog(
										CloudListActivity.this,
										getString(R.string.cloud_folder_loading));
						mDialog.show();
					}
					isShowDialog = false;
				}
					break;
				case UPLOAD_CLOUD_FILE_FAILED_INFOS: {
					String errorinfo = (String) msg.obj;
					ToastShow
							.makeText(ac, R.drawable.delete_seach, errorinfo, 0)
							.show();
				}
					break;
				case UPLOAD_CLOUD_FILE_SUCCESS_INFOS: {
					String success_info = (String) msg.obj;
					ac.showToastShortCenter(success_info);
				}
					break;
				// Rename prompt built from the message bundle. An empty filePath marks a folder;
				// otherwise the file's local path goes along to CloudOperation. Cancel posts -1,
				// which closes any open dialog.
				case UPDATE_FILE_RENAME: {
					long fileId = msg.getData().getLong("fileId");
					final String fileName = msg.getData().getString("fileName");
					final String filePath = msg.getData().getString("filePath");
					ShowDialog dialog = new ShowDialog(
							mContext, width, height, getString(R.string.dialog_title_user),
							mContext.getString(R.string.rename_repeat),new ShowDialog.IShowDialog() {
								
								@Override
								public void save(String text) {
									if ("".equals(filePath)) {
										cOperation.btn_renameForFolder(iPid, fileId, fileName);
									} else {
										cOperation.btn_renameForFile(iPid, fileId, fileName, filePath);
									}
								}
								
								@Override
								public void cancel() {
									handler.sendEmptyMessage(-1);
								}
							});
					dialog.Show_Public();
				}
					break;
				// obj is the Boolean built in onClick: true when at least one selected id is a
				// folder. The menu layout is chosen from it.
				case SHOW_POPWINDOW_EDIT_OPTION: {
					boolean isMix = (Boolean) msg.obj;
					showPopwindow(fileIDlist, isMix);
				}
					break;
				case SHOW_DIALOG_EDIT_OPTION_NULL: {
					String result = (String) msg.obj;
					Toast.makeText(ac, result, Toast.LENGTH_SHORT).show();
				}
					break;
				// Download progress relayed from the broadcast. The badge is recounted when it is
				// hidden or when progress is 1. At 100 the row is set to 100, the badge is
				// recounted, and the row is then reset to 0, so a finished row shows no bar. A
				// value of 45 simply sets the row to 45.
				case UPDATE_PROGRESS: {
					Bundle data = msg.getData();
					long fileId = data.getLong("fileID");
					int progress = data.getInt("progress", 0);
					if (cloud_download_ll.getVisibility() == View.GONE
							|| progress == 1) {
						handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
					}
					if (progress == 100) {
						adapter.setProgress(fileId, 100);
						handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
						progress = 0;
					}
					adapter.setProgress(fileId, progress);
				}
					break;
				// Decryption finished. The decrypt dialog is closed and the plain copy is opened,
				// with details built from the cached row for that id.
				case FILE_OPEN_ALREADY_OWN: {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
					Bundle data = msg.getData();
					String filePath = data.getString("path");
					String fileID = data.getString("FileID");
					FileFormatToOpen.opinionFile(CloudListActivity.this, filePath,
							getShowFilInfo(fileID),
							EnumType.SafeFileFromType.CloudFiles.value);
				}
					break;
				// Shows the decrypt dialog unless one is already open; FILE_OPEN_ALREADY_OWN or
				// DECRYPT_FILE_FAILED closes it.
				case SHOW_DIALOG_TO_DECRY:
					if (mDialog == null) {
						mDialog = UIHelper.createProgressBarDialog(mContext,
								getString(R.string.cloud_file_open_decry_icon));
						mDialog.show();
					}
					break;
				// Download finished. deleteCloudFileForSpaceInsufficient removes the server copy
				// only when used space exceeds the total. The row's bar is reset, the badge is
				// recounted and the list is redrawn from the cache.
				case UPDATE_PROGRESS_COMEPLETE: {
					Bundle data1 = msg.getData();
					long fileID = data1.getLong("fileID");
					// 当文件下载完成后，如果空间不足，则将该文件从服务器删除
					deleteCloudFileForSpaceInsufficient(fileID + "");
					adapter.setProgress(fileID, 0);
					handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
					updateList();
				}
					break;
				// Shows the "used/total" text built by getLocalCloudSpace and passes the same raw
				// byte counts to CloudOperation.
				case UPDATE_CLOUD_SPACE: {
					String percent = (String) msg.obj;
					cloud_space_percent.setText(percent);
					cOperation.setCloudSpace(cloudUsed, cloudTotal);
				}
					break;
				// START and END both recount the download table. They show the badge with the
				// count, for example "3" for three queued rows, or hide it when the count is 0.
				case SHOW_DOWNLOAD_ICON_START:
					int count = cdl.getUpOrDownListCount();
					if (count > 0) {
						cloud_download_ll.setVisibility(View.VISIBLE);
						tv_cloud_download_showtext.setText(count + "");
					} else {
						cloud_download_ll.setVisibility(View.GONE);
						tv_cloud_download_showtext.setText("");
					}
					break;
				case SHOW_DOWNLOAD_ICON_END:
					int size = cdl.getUpOrDownListCount();
					if (size == 0) {
						tv_cloud_download_showtext.setText("");
						cloud_download_ll.setVisibility(View.GONE);
					} else {
						tv_cloud_download_showtext.setText(size + "");
						cloud_download_ll.setVisibility(View.VISIBLE);
					}
					break;
				// Only the upload badge changes here: it is recounted when it is hidden or
				// progress is 2 or less. No row bar is updated for uploads.
				case UPLOAD_UPDATE_PROGRESS: {
					Bundle data1 = msg.getData();
					long fileID = data1.getLong("fileID");
					int progress = data1.getInt("progress");
					if (cloud_upload_ll.getVisibility() == View.GONE
							|| progress <= 2) {
						handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
					}
				}
					break;
				case SHOW_UPLOAD_ICON: {
					int size1 = cdlupload.getUpOrDownListCount();
					if (size1 == 0) {
						tv_cloud_upload_showtext.setText("");
						cloud_upload_ll.setVisibility(View.GONE);
					} else {
						tv_cloud_upload_showtext.setText(size1 + "");
						cloud_upload_ll.setVisibility(View.VISIBLE);
					}
				}
					break;
				// Upload finished. The entry is dropped from UpDownloadManager and the badge is
				// recounted. Space is refreshed and the folder is fetched again so that the new
				// file appears.
				case UPLOAD_UPDATE_PROGRESS_COMPLETE:
					Bundle data2 = msg.getData();
					final long fileId = data2.getLong("fileID");
					UpDownloadManager.removeUpload(fileId + "");
					handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
					// 该文件已经上传完成，更新上传的文件列表
					getCloudSpace();
					getRemoteFolderList();
					break;
				// Closes the decrypt dialog and falls through, so obj is shown as an error toast
				// by SHOW_ERROR.
				case DECRYPT_FILE_FAILED:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
					// 继续显示错误提示
				case SHOW_ERROR: {
					String error_info = (String) msg.obj;
					ToastShow.makeText(ac, R.drawable.delete_seach,
							error_info, 0).show();
				}
					break;
				// Posted by startActionUploadFile when a batch does not fit into the free space.
				case SHOW_DIALOG_FOR_ERROR:
					ToastShow.makeText(ac, R.drawable.delete_seach,
							getString(R.string.cloud_space_deficiency), 0)
							.show();
					break;
				case SHOW_DIALOG_FOR_GETSPACE_ERROR:
					ToastShow.makeText(ac, R.drawable.delete_seach,
							getString(R.string.cloud_space_get_failed), 0)
							.show();
					break;
				// Sets the dialog flag and falls through, so this refetch may show the loading
				// dialog; the DOWN variant refetches without it. The open dialog is closed here
				// before the fetch's code 1 is handled, because that code comes from the pool
				// thread and is processed on a later turn of the loop.
				case UPDATE_LOCAL_FILE_SHOW:
					isShowDialog = true;
				case UPDATE_LOCAL_FILE_SHOW_DOWN:
					getRemoteFolderList();
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					break;

				// Shows the server's message. Confirming fetches the folder again; cancel does
				// nothing.
				case SERVER_FILE_NOT_EXISTS_ERROR:
					String msgInfo = (String) msg.obj;
					new ShowDialog(mContext, width, height,
							getString(R.string.download_dialog_title_user),
							msgInfo,new ShowDialog.IShowDialog() {
								
								@Override
								public void save(String text) {
									getRemoteFolderList();
								}
								
								@Override
								public void cancel() {
									
								}
					}).builder_public();
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Redraws from the cache for iPid. Edit mode is left first, because btnEdit toggles and is
	 * only called while isEdit is true. folderList is emptied and refilled in place because the
	 * adapter holds this same list object. Pull-to-refresh is re-enabled, and the loading dialog
	 * is re-armed only when the cache returned no rows.
	 */
	private void updateList() {
		if (isEdit) {
			btnEdit();
		}
		folderList.clear();
		List<CloudBaseInfo> newFileList = cfd.getFileList(iPid + "");
		folderText.setText(folderName);
		folderList.addAll(newFileList);
		adapter.updateAdapter();
		mListView.onRefreshComplete();
		mListView.setCanRefresh(true);
		if (newFileList != null && newFileList.size() > 0) {
			isShowDialog = false;
		} else {
			isShowDialog = true;
		}
	}

	/**
	 * The folder id and title are read from the intent before init, because initView and initData
	 * use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clound_list);
		Intent intent = getIntent();
		iPid = intent.getLongExtra("pid", 0);
		folderName = intent.getStringExtra("folderName");
		init();
	}

	/**
	 * Order matters here. The databases, CloudOperation and adapter must exist before initView
	 * binds the adapter to the list. The badge counts, space fetch, first load and receiver
	 * registration come last because they use all of those.
	 */
	void init() {
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		height = this.getWindowManager().getDefaultDisplay().getHeight();
		mContext = this;
		ac = (AppContext) mContext.getApplicationContext();
		// The password is fetched by the logged-in user id; ThreadToDecryption and uploads read it
		// later from the field.
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(
				ac.getLoginUserId());
		cfd = new CloudFilesDb(ac);
		userDataDB = new UserDataDB(ac);
		cdl = new CloudDownloadListFilesDb(mContext, true);
		cdlupload = new CloudDownloadListFilesDb(ac, false);
		bsc = BusinessClient.getBusinessClient();
		cOperation = new CloudOperation(mContext, handler, width, height);
		adapter = new CloudListAdapter(mContext, folderList, handlerAdapter);
		initView();
		handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
		handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
		getCloudSpace();
		initData();
		registerProgressBroadcast();
	}

	/**
	 * Looks up and wires the views. A row tap opens an item or enters a folder, and the row's
	 * slide-out buttons act on that single row.
	 */
	public void initView() {
		cloud_download_ll = (LinearLayout) findViewById(R.id.cloud_download_ll);
		tv_cloud_download_showtext = (TextView) findViewById(R.id.tv_cloud_download_showtext);
		cloud_upload_ll = (LinearLayout) findViewById(R.id.cloud_upload_ll);
		tv_cloud_upload_showtext = (TextView) findViewById(R.id.tv_cloud_upload_showtext);
		cloud_upload_file_add = (ImageView) findViewById(R.id.cloud_upload_file_add);
		search_del_imageView = (Button) findViewById(R.id.clound_input_del_btn_tv);
		search_input = (TextView) findViewById(R.id.clound_search_input_tv);
		cloud_space_percent = (TextView) findViewById(R.id.cloud_space_percent);
		cloud_download_ll.setOnClickListener(this);
		cloud_upload_ll.setOnClickListener(this);
		cloud_upload_file_add.setOnClickListener(this);
		cloud_upload_file_add
				.setImageResource(R.drawable.actionbar_add_normal);
		folderText = (MarqueeTextView) findViewById(R.id.tv_title_prompt);
		btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
		iv_right_edit = (ImageView) findViewById(R.id.iv_right_bt);
		btn_right_iamage = (ImageView) findViewById(R.id.btn_right_image);
		tv_cloud_list_option = (TextView) findViewById(R.id.tv_cloud_list_option);
		ll_cloud_list_option = (LinearLayout) findViewById(R.id.ll_cloud_list_option);
		tv_cloud_list_chose_all = (TextView) findViewById(R.id.tv_cloud_list_chose_all);

		search_del_imageView.setOnClickListener(this);
		search_input.setOnClickListener(this);
		folderText.setText(folderName);
		btn_back_btn.setOnClickListener(this);
		iv_right_edit.setOnClickListener(this);
		btn_right_iamage.setVisibility(View.VISIBLE);
		btn_right_iamage.setBackgroundResource(R.drawable.clound_more);
		btn_right_iamage.setOnClickListener(this);
		iv_right_edit.setImageResource(R.drawable.app_head_nitify_select);

		tv_cloud_list_option.setOnClickListener(this);
		tv_cloud_list_chose_all.setOnClickListener(this);

		mListView = (ActionSlideExpandableListView) findViewById(R.id.list);
		mListView.setOnRefreshListener(this);
		mListView.setCanRefresh(true);
		mListView.setAdapter(adapter, R.id.expandable_toggle_button,
				R.id.expandable);
		// Outside edit mode, a folder becomes the current folder and is loaded. A file whose local
		// copy still exists is decrypted and opened on this screen, while a file with no path or a
		// missing copy goes to CloudOpenFileActivity with its id and name. In edit mode, the tap
		// only toggles that row's check.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				CloudBaseInfo info = (CloudBaseInfo) arg0.getAdapter().getItem(
						position);
				if (!isEdit) {
					if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
						iPid = info.getFileID();
						folderName = info.getName();
						initData();
					} else if (info.getType() == EnumType.CloundFolderFile.File.value) {
						// True means there is no usable local copy, so the remote open screen is
						// needed.
						boolean isExist = false;
						if (info.getLocalPath() != null
								&& !"".equals(info.getLocalPath())) {
							File file = new File(info.getLocalPath());
							if (file.exists()) {
								ThreadToDecryption(info.getFileID() + "",
										info.getLocalPath(),
										info.getRandom_key());
							} else {
								isExist = true;
							}
						} else {
							isExist = true;
						}
						if (isExist) {
							Intent openIntent = new Intent(mContext,
									CloudOpenFileActivity.class);
							Bundle data = new Bundle();
							data.putString("fileID", info.getFileID() + "");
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
		// Handles the five row buttons listed after the listener; the row is looked up in
		// folderList by the reported position.
		mListView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
			@Override
			public void onClick(final View listView, final View buttonview,
					int position) {
				final CloudBaseInfo info = folderList.get(position);
				String name = info.getName();
				if (buttonview.getId() == R.id.item_download_owncloud) {
					// If a local copy still exists, the user is asked before reopening it, and
					// only the confirm code 1 starts decryption. Otherwise a new download is
					// considered.
					if (info.getLocalPath() != null
							&& info.getLocalPath().length() > 0
							&& new File(info.getLocalPath()).exists()) {
						UIHelper.showDialog(mContext,
								getString(R.string.dialog_title),
								getString(
										R.string.cloud_already_down_file_isopen,
										name), 2, new Handler() {
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case 1: {
											ThreadToDecryption(info.getFileID()
													+ "", info.getLocalPath(),
													info.getRandom_key());
										}
											break;
										default:
											break;
										}
									}
								});
					} else {
						final ImageView iv = (ImageView) listView
								.findViewById(R.id.iv_item_download);
						// With a network, the download starts at once when UIConfig.b3GFlag_NO or
						// the 3G flag is set; otherwise the user must confirm first. In both paths
						// the row icon switches to the cancel image before
						// cOperation.btn_download. Without a network only a toast appears.
						if (NetworkHelper.isNetConnected(ac)) {
							if (!UIConfig.b3GFlag_NO && !ac.get3GFlag()) {
								ShowDialog showDialog = new ShowDialog(mContext,
										width, height,
										getString(R.string.download_dialog_title_user),
										getString(R.string.download_network_3G_content),new ShowDialog.IShowDialog() {
											
											@Override
											public void save(String text) {
												iv.setImageResource(R.drawable.file_cancel);
												cOperation.btn_download(info
														.getFileID(), info.getName());
											}
											
											@Override
											public void cancel() {
												
											}
										});
								showDialog.builder_public();
							} else {
								iv.setImageResource(R.drawable.file_cancel);
								cOperation.btn_download(info.getFileID(),
										info.getName());
							}
						} else {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.download_network_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (buttonview.getId() == R.id.item_delete_owncloud) {
					UIHelper.showDialog(mContext,
							getString(R.string.dialog_title),
							getString(R.string.cloud_delete_file_sure, name),
							2, new Handler() {
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 1: {
										// If a download of this file is running, it is stopped and
										// removed from UpDownloadManager and from the download
										// table. A delete broadcast then carries the id to any
										// registered receiver. The server delete follows, the
										// badge is recounted and the expanded row is collapsed.
										if (UpDownloadManager.getDownload(info
												.getFileID()
												+ "") != null) {
											UpDownloadManager.getDownload(
													info.getFileID() + "")
													.stop();
											UpDownloadManager
													.removeDownloadl(info
															.getFileID() + "");
											List<String> fileList = new ArrayList<String>();
											fileList.add(info.getFileID() + "");
											cdl.deleteFileByFileID(fileList);
											Intent progressbroadcase = new Intent();
											progressbroadcase
													.setAction("com.dortarex.mixin.cloud.delete");
											Bundle data = new Bundle();
											data.putLong("fileID",
													info.getFileID());
											progressbroadcase.putExtras(data);
											mContext.sendBroadcast(progressbroadcase);
										}
										// Re-arms the loading dialog for the reload that follows
										// the delete.
										isShowDialog = true;
										cOperation.btn_delete(info.getFileID());
										handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
										mListView.collapse();
									}
										break;
									default:
										break;
									}
								}
							});
				} else if (buttonview.getId() == R.id.item_rename_owncloud) {
					// Folders are renamed by id alone; files also pass their local path.
					if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
						cOperation.btn_renameForFolder(iPid, info.getFileID(),
								name);
					} else {
						cOperation.btn_renameForFile(iPid, info.getFileID(),
								name, info.getLocalPath());
					}
				} else if (buttonview.getId() == R.id.item_remove_owncloud) {
					// Opens the folder picker at the root with this file's id. The choice returns
					// to onActivityResult as START_ACTIVITY_FOR_RESULT_REMOVE, where a move into
					// the current folder is refused.
					Intent intent = new Intent(CloudListActivity.this,
							CloudFolderListActivity.class);
					intent.putExtra("pid", 0);
					intent.putExtra("fileID", info.getFileID());
					intent.putExtra("folderName",
							mContext.getString(R.string.clound_folder_root_directory));
					intent.putExtra("from",
							"cloud");
					intent.putStringArrayListExtra("FolderListChoise",
							(ArrayList<String>) fileIDlist);
					startActivityForResult(intent,
							START_ACTIVITY_FOR_RESULT_REMOVE);
				} else if (buttonview.getId() == R.id.item_send_owncloud) {
					cOperation.btnSendFileToChat(info);
				}
			}
		}, R.id.item_download_owncloud, R.id.item_delete_owncloud,
				R.id.item_rename_owncloud, R.id.item_remove_owncloud,
				R.id.item_send_owncloud);
		// The option bar label starts with a selected count of 0; handlerAdapter updates it as
		// rows are checked.
		tv_cloud_list_option.setText(getString(
				R.string.cloud_list_edit_option, 0));
	}

	/**
	 * The one list the adapter was built on. Every reload clears and refills it rather than
	 * replacing it, so the adapter and the list view keep seeing the same object.
	 */
	private List<CloudBaseInfo> folderList = new ArrayList<CloudBaseInfo>();

	/**
	 * Shows the cached rows immediately, then starts the server fetch, which redraws again when
	 * its result arrives.
	 */
	public void initData() {
		updateList();
		getRemoteFolderList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Moves up one level using the cached parent of the current folder. The parent id is
		// stored as a string, and "0" means the root. For example, folder 12 with pid "5" becomes
		// folder 5, titled from folder 5's row. At the root, or when the current folder is not in
		// the cache, the screen finishes with RESULT_OK.
		case R.id.btn_back_btn:
			CloudBaseInfo info = cfd.getFiles((int) iPid);
			if (info != null && !"0".equals(info.getPid())) {
				iPid = Long.parseLong(info.getPid());
				CloudBaseInfo parentInfo = cfd.getFiles((int) iPid);
				folderName = parentInfo != null ? parentInfo.getName() : "";
				initData();
			} else {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case R.id.iv_right_bt:
			btnEdit();
			break;
		// When UIConfig.bFileSetting is on, the overlay menu opens, and its new-folder,
		// upload-list and download-list items route back into this onClick. Otherwise the Setting
		// screen opens.
		case R.id.btn_right_image:
			if (UIConfig.bFileSetting) {
				popupwindow_right = buildPopupWindow(v,
						R.layout.clound_popupwin_btn);
				popupwindow_right.findViewById(R.id.clound_mkdir_popupwindow)
						.setOnClickListener(this);
				popupwindow_right.findViewById(
						R.id.clound_uploadfile_popupwindow).setOnClickListener(
						this);
				popupwindow_right.findViewById(
						R.id.clound_downloadlist_popupwindow)
						.setOnClickListener(this);
			} else {
				Intent intent = new Intent(mContext,
						Setting.class);
				startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			}
			break;
		case R.id.clound_input_del_btn_tv:
			clear_inputSearch();
			break;
		case R.id.cloud_upload_file_add:
			showUploadPopwindow();
			break;
		// The upload badge and the overlay item both open the upload list, and the overlay is
		// closed if it is showing.
		case R.id.cloud_upload_ll:
		case R.id.clound_uploadfile_popupwindow:
			getUpLoadList();
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.cloud_download_ll:
		case R.id.clound_downloadlist_popupwindow:
			getDownLoadList();
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.clound_search_input_tv:
			showSearchPopWindown();
			break;
		case R.id.tv_cloud_list_chose_all:
			btnChoseAll();
			break;
		// folderList is copied on the main thread first, so the pool thread scans a fixed copy
		// while reloads refill the live list. The thread collects the checked ids and looks for a
		// folder among them. It then posts either the batch menu or a "nothing chosen" message.
		// For example, checks {7: true, 9: false} give ["7"].
		case R.id.tv_cloud_list_option:
			final List<CloudBaseInfo> listSnapshot = new ArrayList<CloudBaseInfo>(folderList);
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					Map<Long, Boolean> checkStatus = adapter
							.getCheckBoxStatus();
					boolean isMix = false;
					fileIDlist = new ArrayList<String>();
					for (Map.Entry<Long, Boolean> entry : checkStatus.entrySet()) {
						if (entry.getValue()) {
							fileIDlist.add(entry.getKey() + "");
						}
					}
					if (fileIDlist.size() > 0) {
						for (CloudBaseInfo info : listSnapshot) {
							if (fileIDlist.contains(info.getFileID() + "")
									&& info.getType() == EnumType.CloundFolderFile.Folder.value) {
								isMix = true;
								break;
							}
						}
						Message msg = handler.obtainMessage();
						msg.what = SHOW_POPWINDOW_EDIT_OPTION;
						msg.obj = isMix;
						msg.sendToTarget();
					} else {
						Message msg = handler.obtainMessage();
						msg.what = SHOW_DIALOG_EDIT_OPTION_NULL;
						msg.obj = mContext
								.getString(R.string.cloud_edit_not_choose_file);
						msg.sendToTarget();
					}
				}
			});

			break;
		// The new-folder screen gets the current id. A RESULT_OK under CREATE_DIR_CLOUD triggers a
		// refetch.
		case R.id.clound_mkdir_popupwindow:
			Intent intent1 = new Intent(ac, CloudCreateNewFolder_.class);
			intent1.putExtra("pid", iPid);
			startActivityForResult(intent1, CREATE_DIR_CLOUD);
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		default:
			break;
		}
	}

	private void getDownLoadList() {
		Intent intent = new Intent(mContext, CloudDownloadListActivity.class);
		startActivity(intent);
	}

	private void getUpLoadList() {
		Intent intent = new Intent(this, CloudUpLoadListActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles edit mode, but only when the list has rows. Leaving edit mode clears the selection.
	 * The adapter is then set on the list again, told the new mode and redrawn, and
	 * pull-to-refresh and the option bar follow the mode.
	 */
	private void btnEdit() {
		int ir_edit = R.drawable.app_head_nitify_select;
		if (folderList != null && folderList.size() > 0) {
			if (!isEdit) {
				isEdit = true;
				ir_edit = R.drawable.app_head_nitify_be_select;
			} else {
				isEdit = false;
				ir_edit = R.drawable.app_head_nitify_select;
				if (fileIDlist != null) {
					fileIDlist.clear();
				}
			}
			mListView.setAdapter(adapter, R.id.expandable_toggle_button,
					R.id.expandable);
			adapter.setEdit(isEdit, false);
			adapter.updateAdapter();
			mListView.setCanRefresh(isEdit ? false : true);
			ll_cloud_list_option.setVisibility(isEdit ? View.VISIBLE
					: View.GONE);
			iv_right_edit.setImageResource(ir_edit);
		}
	}

	/**
	 * Flips select-all and passes it to the adapter with edit mode kept on. The label then offers
	 * the opposite action.
	 */
	private void btnChoseAll() {
		if (!isChooseAll) {
			isChooseAll = true;
			tv_cloud_list_chose_all.setText(mContext
					.getString(R.string.clound_file_allchose_cancle));
		} else {
			isChooseAll = false;
			tv_cloud_list_chose_all.setText(mContext
					.getString(R.string.clound_file_allchose));
		}
		adapter.setEdit(true, isChooseAll);
		adapter.updateAdapter();
	}

	/**
	 * Adapter callback: what 1 carries the checked count in obj. Select-all follows whether that
	 * count equals the row count; for example, 5 of 5 sets it and 4 of 5 clears it. The option
	 * label shows the count.
	 */
	private Handler handlerAdapter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int size = (Integer) msg.obj;
				boolean isChange = false;
				if (size == folderList.size()) {
					isChange = true;
				}
				if (!isChange) {
					if (isChooseAll) {
						isChooseAll = false;
						tv_cloud_list_chose_all.setText(mContext
								.getString(R.string.clound_file_allchose));
					}
				} else {
					isChooseAll = true;
					tv_cloud_list_chose_all.setText(mContext
							.getString(R.string.clound_file_allchose_cancle));
				}
				tv_cloud_list_option.setText(getString(
						R.string.cloud_list_edit_option,
						Integer.valueOf(size)));
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Runs getCloudFreeSize on a pooled thread, because it makes a blocking network call.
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
	 * Asks the server for used, total and limit. used and total are saved to UserDataDB, and limit
	 * becomes the global upload cap. The finally block reads the stored figures back even after a
	 * failed call or bad JSON, so the last saved values are still shown. It runs on whichever
	 * thread calls it.
	 */
	private void getCloudFreeSize() {
		try {
			Result result = bsc.getCloudSpace(AppContext.getApplication());
			String key = result.getErrorCode();
			if (key != null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
				String freeValue = result.getValue().toString();
				JSONObject object = null;
				try {
					object = new JSONObject(freeValue);
					long used = object.getLong("used");
					long total = object.getLong("total");
					UIConfig.UPLOAD_FILE_MAX_LENGTH_AUTO_TO_SERVER = object
							.getLong("limit");
					userDataDB.updateCloudSpace(ac.getLoginUserId(), used,
							total);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (AppException e) {
			e.printStackTrace();
		} finally {
			String precentStr = getLocalCloudSpace();
			if (!TextUtils.isEmpty(precentStr)) {
				Message msg = handler.obtainMessage(UPDATE_CLOUD_SPACE);
				msg.obj = precentStr;
				msg.sendToTarget();
			}
		}
	}

	/**
	 * Returns "used/total" in converted display units and stores the raw bytes in cloudUsed and
	 * cloudTotal. It returns an empty string when UserDataDB has no row, and the caller then posts
	 * nothing.
	 */
	private String getLocalCloudSpace() {
		String precent = "";
		long[] space = userDataDB.getCloudSpace(ac.getLoginUserId());
		if (space != null) {
			cloudUsed = space[0];
			cloudTotal = space[1];
			String useStr = UnitConversion.getConverValue(space[0]);
			String totalStr = UnitConversion.getConverValue(space[1]);
			precent = useStr + "/" + totalStr;
		}
		return precent;

	}

	/**
	 * Runs only when used exceeds total, for example 105 bytes used against 100. It asks the
	 * server to drop this file. On success the cached row is deleted and DELETE_CLOUD_FILE_SUCCESS
	 * is posted, which refreshes space and redraws the list.
	 */
	private void deleteCloudFileForSpaceInsufficient(final String fileID) {
		if (cloudUsed > cloudTotal) {
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> Params = new HashMap<String, Object>();
						Params.put("id", fileID);
						Result result = bsc.deleteCloudSpaceInsufficient(ac,
								Params);
						String key = result.getErrorCode();
						if (key != null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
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
	 * iPid is captured before the hand-off to the pool, so the result is saved under the folder
	 * that was requested even if the user has moved to another folder by then.
	 */
	public void getRemoteFolderList() {
		final long pid = iPid;
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// Pull-to-refresh stays off until updateList runs on result 99 or 100, or code -1
				// carrying an exception re-enables it.
				mListView.setCanRefresh(false);
				// Lets the handler open the loading dialog if isShowDialog allows it.
				handler.sendEmptyMessage(1);
				Message msg1 = handler.obtainMessage();
				try {
					Map<String, Object> Params = new HashMap<String, Object>();
					Params.put("pid", pid);
					Params.put("type", EnumType.CloundFolderFile.FolderAndFile.value);
					CloudBeanList cloundBeanList = BusinessClient
							.getBusinessClient().getCloundDataList(ac, Params);
					String key = cloundBeanList.getErrorCode();
					if (key != null) {
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							// On success the rows are cached under pid and thumbnail requests
							// start before the 99 is posted.
							msg1.what = 99;
							cfd.saveCloudList(cloundBeanList.getCloundBeanList(), pid);
							getImageFiles(cloundBeanList.getCloundBeanList());
						} else {
							msg1.what = 100;
							msg1.obj = cloundBeanList.getErrorMsg();
						}
					} else {
						// A response without an error code is treated like a server error.
						msg1.what = 100;
						msg1.obj = cloundBeanList.getErrorMsg();
					}
				} catch (AppException e) {
					msg1.what = -1;
					msg1.obj = e;
				}
				handler.sendMessage(msg1);
			}
		});
	}

	/**
	 * 搜索云盘文件
	 */
	private void showSearchPopWindown() {
		// Search popup rooted at the current folder. A result with what 1 and a CloudBaseInfo
		// enters a folder or opens a file, the same way as a row tap. The popup is dismissed and
		// the reference cleared for any result.
		searchPopupWindow = new CloudSearchPopupWindow(
				CloudListActivity.this, iPid, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						searchPopupWindow.dismiss();
						switch (msg.what) {
						case 1:
							CloudBaseInfo info = (CloudBaseInfo) msg.obj;
							if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
								iPid = info.getFileID();
								folderName = info.getName();
								initData();
							} else if (info.getType() == EnumType.CloundFolderFile.File.value) {
								if (!TextUtils.isEmpty(info.getLocalPath())
										&& new File(info.getLocalPath())
												.exists()) {
									ThreadToDecryption(info.getFileID() + "",
											info.getLocalPath(),
											info.getRandom_key());
								} else {
									Intent openIntent = new Intent(mContext,
											CloudOpenFileActivity.class);
									Bundle data = new Bundle();
									data.putString("fileID", info.getFileID()
											+ "");
									data.putString("fileName", info.getName());
									openIntent.putExtras(data);
									startActivity(openIntent);
								}
							}
							break;
						default:
							break;
						}
						searchPopupWindow = null;
					}
				});
		searchPopupWindow.showAtLocation(
				(View) CloudListActivity.this.findViewById(R.id.cloud_ll_main),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * 批量操作的弹出菜单
	 * 
	 * @param fileIDlist
	 * @param isMix
	 */
	private void showPopwindow(final List<String> fileIDlist, final boolean isMix) {
		menuWindow = new CloudPopupWindow(this, new View.OnClickListener() {
			public void onClick(View v) {
				menuWindow.dismiss();
				switch (v.getId()) {
				case R.id.cloud_btn_download:
					cOperation.btn_download_multi(new ArrayList<String>(fileIDlist), folderList); // a copy: the reload it asks for clears fileIDlist
					break;
				case R.id.cloud_btn_delete:
					isShowDialog = true;
					// Re-arms the loading dialog for the reload after the batch delete.
					cOperation.btn_delete_multi(fileIDlist);
					break;
				// The picker returns as START_ACTIVITY_FOR_RESULT_REMOVE_MULTI. onActivityResult
				// then reads the fileIDlist field, which is the same list this parameter refers to
				// when the handler calls showPopwindow.
				case R.id.cloud_btn_remove:
					Intent intent = new Intent(CloudListActivity.this,
							CloudFolderListActivity.class);
					intent.putExtra("pid", (long) 0);
					intent.putExtra("folderName",
							mContext.getString(R.string.clound_folder_root_directory));
					intent.putStringArrayListExtra("FolderListChoise",
							(ArrayList<String>) fileIDlist);
					intent.putExtra("from",
							"cloud");
					startActivityForResult(intent,
							START_ACTIVITY_FOR_RESULT_REMOVE_MULTI);
					break;
				default:
					break;
				}
				menuWindow = null;
			}
		}, isMix);
		// 显示窗口
		menuWindow.showAtLocation((View) this.findViewById(R.id.cloud_ll_main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * The popup is built once and reused. The button with id cloud_btn_download opens PhotoAlbum
	 * and the one with id cloud_btn_delete opens VideoAlbum. Both return their paths through
	 * onActivityResult.
	 */
	private void showUploadPopwindow() {
		if (uploadListLocalWindow == null) {
			// 实例化CloudUploadPopupWindow
			uploadListLocalWindow = new CloudUploadPopupWindow(this,
					new View.OnClickListener() {
						// 为弹出窗口实现监听类
						public void onClick(View v) {
							uploadListLocalWindow.dismiss();
							switch (v.getId()) {
							case R.id.cloud_btn_download:
								Intent intent = new Intent(mContext,
										PhotoAlbum.class);
								intent.putExtra("currentCount", 0);
								startActivityForResult(intent,
										REQUEST_CODE_GETIMAGE_BYSDCARD);
								break;
							case R.id.cloud_btn_delete:
								Intent intentVideo = new Intent(mContext,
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
		uploadListLocalWindow.showAtLocation((View) this
				.findViewById(R.id.cloud_ll_main), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

	}
	
	/**
	 * Recounts both badges, because the transfer queues can change while another screen is on top.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
		handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
	}

	/**
	 * Ignored while refresh is disabled, which is during edit mode and while a fetch is running.
	 * Otherwise it refreshes space, the folder and both badges.
	 */
	@Override
	public void onRefresh() {
		if (mListView.isCanRefresh()) {
			getCloudSpace();
			getRemoteFolderList();
			handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
			handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
		}
	}

	/**
	 * 加载右上部的popupwindow
	 * 
	 * @param v
	 * @param resource
	 * @return
	 */
	public View buildPopupWindow(View v, int resource) {
		// Full-screen, focusable overlay with a translucent black backdrop, shown at the top
		// right. All touches are consumed, and releasing below the top of popup_layout closes it.
		// The inflated view is returned so the caller can wire its buttons.
		window = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		window.setWidth(LayoutParams.FILL_PARENT);
		window.setHeight(LayoutParams.FILL_PARENT);
		View view = getLayoutInflater().inflate(resource, null);
		window.setContentView(view);
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		window.setBackgroundDrawable(dw);
		window.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 10, 0);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// 自定义touch监听实现方法
				int height = view.findViewById(R.id.popup_layout).getTop();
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

	/**
	 * 处理移动文件、新建文件夹及选择上传文件界面返回的结果
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Single move: choosing the current folder as the target shows a toast instead; otherwise
		// the one file goes to the chosen folder.
		if (requestCode == START_ACTIVITY_FOR_RESULT_REMOVE
				&& resultCode == RESULT_OK) {
			long newfolderID = data.getLongExtra("newfolderID", 0);
			long fileId = data.getLongExtra("fileID", 0); // 需要移动的文件ID
			if (newfolderID == iPid) {
				Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
				msg.obj = mContext.getString(R.string.cloud_remove_file_choose_self_parent_folder);
				msg.sendToTarget();
			} else {
				cOperation.btn_remove(fileId, newfolderID);
			}
		} else if (requestCode == START_ACTIVITY_FOR_RESULT_REMOVE_MULTI
				&& resultCode == RESULT_OK) {
			long newfolderID = data.getLongExtra("newfolderID", 0);
			if (newfolderID == iPid) {
				Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
				msg.obj = mContext.getString(R.string.cloud_remove_file_choose_self_parent_folder);
				msg.sendToTarget();
			} else {
				List<String> tmp = new ArrayList<String>();
				tmp.addAll(fileIDlist);
				cOperation.btn_remove_multi(newfolderID, tmp);
			}
			fileIDlist.clear();
		} else if (requestCode == CREATE_DIR_CLOUD && resultCode == RESULT_OK) {
			getRemoteFolderList();
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD
				&& resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("path")) {
				final ArrayList<String> paths = data.getStringArrayListExtra("path");
				if (paths != null && paths.size() > 0) {
					if (NetworkHelper.isNetConnected(ac)) {
						if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
							startActionUploadFile(paths,
									EnumType.SafeFileType.PICTURE.value);
						} else {
							ShowDialog showDialog = new ShowDialog(
									mContext,
									width,
									height,
									getString(R.string.dialog_title),
									getString(R.string.use_network_3G_content),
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
						}
					} else {
						handler.obtainMessage(
								SHOW_ERROR,
								getString(R.string.download_network_error))
								.sendToTarget();
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO
				&& resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("path")) {
				final ArrayList<String> paths = data.getStringArrayListExtra("path");
				if (paths != null && paths.size() > 0) {
					if (NetworkHelper.isNetConnected(ac)) {
						if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
							startActionUploadFile(paths,
									EnumType.SafeFileType.VIDEO.value);
						} else {
							ShowDialog showDialog = new ShowDialog(
									mContext,
									width,
									height,
									getString(R.string.dialog_title),
									getString(R.string.use_network_3G_content),
									new ShowDialog.IShowDialog() {
										@Override
										public void save(String text) {											
											startActionUploadFile(paths,
													EnumType.SafeFileType.VIDEO.value);
										}
										
										@Override
										public void cancel() {
										}
									});
							showDialog.builder_public();
						}
					} else {
						handler.obtainMessage(
								SHOW_ERROR,
								getString(R.string.download_network_error))
								.sendToTarget();
					}
				}

			}

		}
	}

	/**
	 * On a pooled thread, decrypts a local file into the account's Cloud/Decrypt folder under
	 * AppConfig.HOST, named "Decry" plus the source name. For example, /a/b/x.jpg becomes
	 * .../Cloud/Decrypt/Decryx.jpg, and a path without "/" keeps its whole name. The file's own
	 * key is first decrypted with the login password. Any exception ends in DECRYPT_FILE_FAILED.
	 */
	private void ThreadToDecryption(final String fileID, final String filePath,
			final String randKey) {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(SHOW_DIALOG_TO_DECRY);
					String path = AppConfig.HOST + ac.getEchoAccountNo() + "/Cloud/Decrypt/";
					int i = filePath.lastIndexOf("/");
					String newfilePath = path + "Decry"
							+ filePath.substring(i + 1);
					File file = new File(newfilePath);
					// An existing non-empty copy is reused; a zero-length file counts as missing
					// and is decrypted again.
					if (!file.exists() || file.length() == 0) {
						String file_randKey = AESFileUtils.decryptText(randKey,
								password);
						AESFileUtils.decryptFile(filePath, newfilePath,
								file_randKey);
					}
					Message msg = handler.obtainMessage(FILE_OPEN_ALREADY_OWN);
					Bundle data = new Bundle();
					data.putString("FileID", fileID);
					data.putString("path", newfilePath);
					msg.setData(data);
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(DECRYPT_FILE_FAILED,
							getString(R.string.decrypt_file_is_failed))
							.sendToTarget();
				}

			}
		});
	}

	/**
	 * Acts only when search_Content is not empty: the search box is cleared and the list is
	 * reloaded from the cache.
	 */
	private void clear_inputSearch() {
		if (!TextUtils.isEmpty(search_Content)) {
			search_input.setText("");
			getLocalFolderList();
		}
	}

	/**
	 * Reloads from the cache like updateList, but without leaving edit mode or changing refresh
	 * state, and notifies the adapter directly.
	 */
	public void getLocalFolderList() {
		folderList.clear();
		List<CloudBaseInfo> newFileList = cfd.getFileList(iPid + "");
		folderList.addAll(newFileList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the details shown with an opened file from the cached row. fileID must parse as an
	 * int and must match a cached row.
	 */
	private ShowFileInfo getShowFilInfo(String fileID) {
		CloudBaseInfo info = cfd.getFiles(Integer.parseInt(fileID));
		ShowFileInfo sInfo = new ShowFileInfo();
		sInfo.setFile_Name(info.getName());
		sInfo.setFile_From(info.getFrom_type());
		sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getTime(), null));
		sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
		sInfo.setFile_Width((int) info.getFile_width());
		sInfo.setFile_Height((int) info.getFile_height());
		sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getTime_length()));
		return sInfo;
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver registered in init before the activity goes away.
		unregisterProgressBroadcast();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean z;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			CloudBaseInfo info = cfd.getFiles((int) iPid);
			if (info != null && !"0".equals(info.getPid())) {
				iPid = Long.parseLong(info.getPid());
				CloudBaseInfo parentInfo = cfd.getFiles((int) iPid);
				folderName = parentInfo != null ? parentInfo.getName() : "";
				initData();
			} else {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
			z = true;
		} else {
			z = super.onKeyDown(keyCode, event);
		}
		return z;
	}

	/**
	 * 注册广播，监听文件上传、下载
	 * 
	 */
	public void registerProgressBroadcast() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.dortarex.mixin.cloud.download_progress".equals(intent
							.getAction())) {
						Bundle data = intent.getExtras();
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.cloud.download_complete"
							.equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS_COMEPLETE;
						msg.setData(data);
						msg.sendToTarget();
						abortBroadcast();
					} else if ("com.dortarex.mixin.cloud.upload_progress"
							.equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						Message msg = handler.obtainMessage();
						msg.what = UPLOAD_UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();

					} else if ("com.dortarex.mixin.cloud.upload_complete"
							.equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						Message msg = handler.obtainMessage();
						msg.what = UPLOAD_UPDATE_PROGRESS_COMPLETE;
						msg.setData(data);
						msg.sendToTarget();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dortarex.mixin.cloud.download_progress");
			filter.addAction("com.dortarex.mixin.cloud.download_complete");
			filter.addAction("com.dortarex.mixin.cloud.upload_progress");
			filter.addAction("com.dortarex.mixin.cloud.upload_complete");
			filter.setPriority(800);
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * 解除注册
	 * 
	 */
	public void unregisterProgressBroadcast() {
		// Runs only if registration happened.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 加载缩略图
	 * 
	 * @param cloudList
	 */
	public void getImageFiles(final List<CloudBaseInfo> cloudList) {
		String dir = AppConfig.HOST + AppContext.getApplication().getEchoAccountNo()
				+ "/Cloud/FileThumb/";
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {

			@Override
			public void Start() {
				if (cloudList != null) {
					for (CloudBaseInfo info : cloudList) {
						String msgLinkUrl = info.getFileThumb();
						if (!TextUtils.isEmpty(msgLinkUrl)) {
							getImage.getSingleForExternal(msgLinkUrl,"",
									info.getFileID());
						}
					}
				}
			}

			@Override
			public void getErrorInfo(String e) {
			}

			@Override
			public void updateSql(long fileID, String filePath) {
				if (!TextUtils.isEmpty(filePath)) {
					cfd.updateCloudFileThumb(fileID, filePath);
				}
			}

			@Override
			public void complete() {
			}

		};
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}

	/**
	 * Queues each existing file in the upload table under a fresh id, refreshes the server space
	 * figures, then uploads the batch only if it fits. free = total − used − (all queued bytes −
	 * this batch). For example, total 1000, used 400, queued 300 including this 200-byte batch
	 * gives free = 600 − 100 = 500 > 200, so the batch uploads. Otherwise the batch rows are
	 * removed and a space error is shown.
	 */
	protected void startActionUploadFile(final ArrayList<String> paths, final int fileType) {
		if (paths != null && paths.size() > 0) {
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					Map<Long, String> filePathList = new HashMap<Long, String>();
					String fileName = "";
					List<String> list = new ArrayList<String>();
					long fileTotalSize = 0;
					for (String path : paths) {
						if (!TextUtils.isEmpty(path)) {
							try {
								fileName = FileUtils.getFileNameByRule(path, 0, 28);
								File tmpFile = new File(path);
								if (tmpFile.exists()) {
									fileTotalSize += tmpFile.length();
									long fileID = System.currentTimeMillis() + list.size(); // one id per file, even within a millisecond
									CloudDownlistInfo info = new CloudDownlistInfo();
									info.setPid(iPid);
									info.setFileID(fileID);
									info.setSize(tmpFile.length());
									info.setLocalPath("");
									info.setRandom_key("");
									// The generated id also serves as the queue row's time.
									info.setTime(fileID);
									info.setName(fileName);
									info.setFileType(fileType);
									cdlupload.saveFile(info);
									list.add(fileID + "");
									filePathList.put(fileID, path);
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("CloundFragmentUplaodPicture", e.toString());
							}
						}
					}
					// Recounts the upload badge so that the newly queued rows appear at once.
					handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
					// Called directly rather than through getCloudSpace, so this thread waits and
					// cloudUsed and cloudTotal are current before the check below.
					getCloudFreeSize();
					// 获取可以上传的最大容量
					long free = cloudTotal - cloudUsed;
					// 减去正在上传和下载的总和（不含本次刚加入列表的文件）
					free -= cdlupload.getUploadOrDownloadSumSize(ac.getLoginUserId()) - fileTotalSize;
					if (free > 0 && free > fileTotalSize) {
						for (Map.Entry<Long, String> entry : filePathList
								.entrySet()) {
							// Each upload gets the remaining free figure. The size it returns is
							// subtracted from free and added to cloudUsed, so later files in the
							// batch see a smaller figure.
							long fileSize = cOperation.upload(entry.getKey(),
									entry.getValue(), password, fileType, iPid,
									free,false);
							free -= fileSize;
							cloudUsed += fileSize;
						}
					} else {
						cdlupload.deleteFileByFileID(list);
						handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
						handler.sendEmptyMessage(SHOW_DIALOG_FOR_ERROR);
					}
				}
			});
		}
	}
}
