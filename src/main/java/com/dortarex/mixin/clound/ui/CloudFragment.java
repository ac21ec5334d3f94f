/*
 * Shows the cloud-drive file list for the folder held in iPid and drives uploads, downloads,
 * deletes, renames, moves and local decryption of its entries. Remote listings are fetched on pool
 * threads, saved into CloudFilesDb, and then read back into folderList by updateList on the UI
 * thread, so the adapter only ever shows what the local database holds. Background work and the
 * broadcast receiver report back only through the handler's message codes, which also update the
 * download and upload badges and the space text. The fields isEdit, isShowDialog, mDialog,
 * fileIDlist, cloudUsed and cloudTotal are shared between these paths, and init must run before
 * anything else because it builds the databases, the adapter and the CloudOperation helper that
 * every action uses.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dortarex.mixin.app.ui.base.BaseFragment;
import com.dortarex.mixin.app.ui.inteface.MainActionInterface;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.ui.message.VideoAlbum;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.CloudPopupWindow;
import com.dortarex.mixin.clound.Util.CloudSearchPopupWindow;
import com.dortarex.mixin.clound.Util.CloudUploadPopupWindow;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ShowDialog.IShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.ExpandListView.ActionSlideExpandableListView;
import com.dortarex.mixin.clound.Widge.ExpandListView.ActionSlideExpandableListView.OnRefreshListener;
import com.dortarex.mixin.clound.adapter.CloudListAdapter;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudBeanList;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.friend.utils.GetImageFileResource.IGetHeadPortrait;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.clound_fragment)
public class CloudFragment extends BaseFragment implements OnClickListener,
		MainActionInterface, OnItemClickListener, OnRefreshListener {
	@ViewById(R.id.cloud_frag_list)
	ActionSlideExpandableListView mListView;
	@ViewById(R.id.ll_cloud_not_data_show)
	LinearLayout ll_cloud_not_data_show;//本页没有数据的显示问题
	@ViewById(R.id.cloud_space_percent)
	TextView cloud_space_percent;//云盘空间使用情况

	@ViewById(R.id.clound_input_del_btn_tv)
	Button search_del_imageView;//搜索框X

	@ViewById(R.id.clound_search_input_tv)
	TextView search_input;//搜索输入框

	@ViewById(R.id.cloud_download_ll)
	LinearLayout cloud_download_ll;//下载入口
	@ViewById(R.id.cloud_upload_ll)
	LinearLayout cloud_upload_ll;//上传入口

	@ViewById(R.id.tv_cloud_download_showtext)
	TextView tv_cloud_download_showtext;//下载按钮显示数值的展示

	@ViewById(R.id.tv_cloud_upload_showtext)
	TextView tv_cloud_upload_showtext;//上传按钮显示数值的展示

	@ViewById(R.id.tv_cloud_frag_option)
	TextView tv_cloud_frag_option;//编辑选择的文件总数
	@ViewById(R.id.tv_cloud_frag_chose_all)
	TextView tv_cloud_frag_chose_all;//全选

	@ViewById(R.id.ll_cloud_frag_option)
	LinearLayout ll_cloud_frag_option;


	/**
	 * Backing list of the adapter; it is cleared and refilled in place from CloudFilesDb, never
	 * replaced, so the adapter keeps the same reference.
	 */
	private List<CloudBaseInfo> folderList = new ArrayList<CloudBaseInfo>();
	private ImageView settingIv, addFriendIv;//设置和编辑状态图标
	private ImageView cloud_upload_file_add; //添加到云盘按钮
	private View popupwindow_right;//设置的 view
	private BusinessClient bsc;//网络
	private CloudUploadPopupWindow uploadLocalWindow = null;//弹窗
	private CloudOperation cOperation = null;
	/**
	 * Application context, set in init and used by every database, network and toast call after
	 * that.
	 */
	public static AppContext ac = null;//全局

	private PopupWindow window;//掉出
	private BroadcastReceiver receiver = null;

	private CloudListAdapter adapter; //文件列表适配器
	private String search_Content = ""; //云盘内容的搜索

	/**
	 * Id of the folder being shown; the listing request, the local database query, new folders,
	 * uploads and searches are all keyed by it, and a move to a folder with this id is refused.
	 */
	private static long iPid = 0;//云盘的父 id
	/**
	 * Ids (as strings) of the rows selected in edit mode; it is built by the move-option worker
	 * and read by the bulk menu and the multi-move result.
	 */
	private List<String> fileIDlist = null;
	public boolean isEdit = false;
	private boolean isChoseall = false;
	/**
	 * Gates the loading dialog of handler case 1; it is set back to true after deletes, on an
	 * empty listing and by UPDATE_LOCAL_FILE_SHOW, and cleared once a dialog has been shown.
	 */
	private boolean isShowDialog = true;
	/**
	 * The single progress dialog used both for list loading and for decryption; each dismiss sets
	 * it to null so that the next show creates a new one.
	 */
	private Dialog mDialog = null;//加载的点
	private CloudFilesDb cfd;//本地数据库
	private CloudDownloadListFilesDb cdl;//本地 下载 数据库
	private CloudDownloadListFilesDb cdlupload;//本地 上传 数据库
	private int width, height;//屏幕的长宽
	/**
	 * Used and total bytes, refreshed from UserDataDB by getLocalCloudSpace; the upload path adds
	 * each uploaded size to cloudUsed between refreshes.
	 */
	private long cloudUsed = 0;//云盘空间情况 used
	private long cloudTotal = 0;//云盘空间情况 total

	private UserDataDB userDataDB;//用户信息数据库
	/**
	 * Login password read in init; it decrypts each file's random key before the file itself is
	 * decrypted, and is passed to every upload.
	 */
	protected String password;//文件解密的密码

	/**
	 * Message codes for handler; the 2xx group comes from broadcasts and adapter actions, the 1xxx
	 * group from error paths. Request codes for activity results share this list but go to
	 * onActivityResult instead.
	 */
	private final int UPDATE_PROGRESS = 208;//update progress 显示文件加载信息
	private final int START_ACTIVITY_FOR_RESULT_REMOVE = 203;// 从activity移除文件
	private final int START_ACTIVITY_FOR_RESULT_REMOVE_MULTI = 207;// 从activity移动多个文件

	private final int UPDATE_FILE_RENAME = 204;// 文件 重命名
	private final int START_ACTIVITY_FOR_RESULT_Folder = 223;// 打开文件夹
	private final int SHOW_POPWINDOW_EDIT_OPTION = 205;//文件移动 提交显示的弹窗
	private final int SHOW_DIALOG_EDIT_OPTION_NULL = 206;//文件移动 提交 控制提示的弹窗
	private final int FILE_OPEN_ALREADY_OWN = 210;//自己解密好的文件
	private final int SHOW_DIALOG_TO_DECRY = 211;//解密进度的框
	private final int UPDATE_PROGRESS_COMEPLETE = 212;//下载已经完成
	private final int UPDATE_CLOUD_SPACE = 213;//更新云盘空间验证
	private final int SHOW_DOWNLOAD_ICON_START = 214;//显示开始下载箭头动画
	private final int SHOW_DOWNLOAD_ICON_END = 215;//下载完成，下载文件为0
	private final int UPLOAD_UPDATE_PROGRESS = 216;//展示开始结束上传箭头动画
	private final int UPLOAD_UPDATE_PROGRESS_COMPLETE = 220;//展示开始结束上传箭头动画
	private final int SHOW_UPLOAD_ICON_START = 217;//显示开始上传箭头
	private final int SHOW_UPLOAD_ICON = 218;//上传完成箭头
	private final int DELETE_CLOUD_FILE_SUCCESS = 219;//超容量删除成功
	private final int UPDATE_LOCAL_FILE_SHOW = 221;
	private final int UPDATE_LOCAL_FILE_SHOW_DOWN = 222;
	private final int CREATE_DIR_CLOUD = 1000;//create new dir
	private final int SHOW_ERROR = 1001;//展示错误日志
	private final int DECRYPT_FILE_FAILED = 1002;//解密失败
	private final int REQUEST_CODE_GETIMAGE_BYSDCARD = 1005;  //选择多张图片
	private final int REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO = 1006;  //选择多个视频
	private final int SERVER_FILE_NOT_EXISTS_ERROR = 10007;//服务器上文件不存在
	private final int SHOW_DIALOG_FOR_ERROR = 1003;  //云盘空间不足
	private final int SHOW_DIALOG_FOR_GETSPACE_ERROR = 1004;  //获取空间失败
	private final int UPLOAD_CLOUD_FILE_FAILED_INFOS = 2;//上传失败
	private final int UPLOAD_CLOUD_FILE_SUCCESS_INFOS = 3;//上传成功
	private final int UPDATE_NETWORK_STATUS = 10000;//网络断开

	private final int DOWNLOAD_SAFE_DELETE = 223;

	private CloudSearchPopupWindow searchPopupWindow = null;//弹窗
	private CloudPopupWindow menuWindow;

	private Context mContext = null;

	/**
	 * 初始化
	 */
	@AfterViews
	void init() {

		// Runs once the annotated views are bound. The order matters: the databases, bsc and
		// cOperation must exist before initView wires listeners that call them, and the adapter
		// must exist before initView attaches it to mListView. The space fetch and the receiver
		// registration come last, because their results arrive through handler and touch the views
		// set up here.
		width = this.getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		height = this.getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();

		mContext = this.getActivity();
		ac = (AppContext) mContext.getApplicationContext();
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());

		cfd = new CloudFilesDb(ac);
		cdl = new CloudDownloadListFilesDb(ac,true);
		cdlupload = new CloudDownloadListFilesDb(ac,false);
		userDataDB = new UserDataDB(ac);
		bsc = BusinessClient.getBusinessClient();

		// cOperation posts its results back into handler, so it gets that handler together with
		// the screen size used for its dialogs.
		cOperation = new CloudOperation(mContext, handler, width, height);
		adapter = new CloudListAdapter(mContext, folderList,
				handlerAdapter);

		initView();
		getCloudSpace();
		registerProgressBroadcast();
	}

	/**
	 * The setting and add icons live in the activity's layout, not in this fragment's, so they are
	 * looked up through getActivity().
	 */
	public void initView() {
		settingIv = (ImageView)getActivity().findViewById(R.id.iv_setting);
		addFriendIv = (ImageView)getActivity().findViewById(
				R.id.iv_main_add_friend);
		cloud_upload_file_add = (ImageView)getActivity().findViewById(R.id.cloud_upload_file_add);
		settingIv.setOnClickListener(this);
		cloud_upload_file_add.setOnClickListener(this);
		// Setting resource 0 first clears the current drawable before the unselected edit icon is
		// applied.
		addFriendIv.setImageResource(0);
		addFriendIv.setImageResource(R.drawable.app_head_nitify_select);
		cloud_upload_file_add
				.setImageResource(R.drawable.actionbar_add_normal);

		search_input.setOnClickListener(this);

		// 上拉刷新下拉加载
		mListView.setOnRefreshListener(this);
		mListView.setCanRefresh(true);
		// The expandable list needs the toggle and the expandable view ids to know which part of
		// each row opens the action bar.
		mListView.setAdapter(adapter, R.id.expandable_toggle_button,
				R.id.expandable);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				CloudBaseInfo info = (CloudBaseInfo) arg0.getAdapter().getItem(
						position);
				// Outside edit mode a tap opens the row; in edit mode it only toggles the row's
				// check state in the adapter, which then reports the selected count through
				// handlerAdapter.
				if (!isEdit) {
					// Folders open in a new list screen keyed by their file id; the request goes
					// through the activity, with the code START_ACTIVITY_FOR_RESULT_Folder.
					if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
						Intent cloudListintent = new Intent(mContext,
								CloudListActivity.class);
						Bundle data = new Bundle();
						data.putLong("pid", info.getFileID());
						data.putString("folderName", info.getName());
						cloudListintent.putExtras(data);
						getActivity().startActivityForResult(cloudListintent,
								START_ACTIVITY_FOR_RESULT_Folder);
					} else if (info.getType() == EnumType.CloundFolderFile.File.value) {

						// Despite its name, isExist is true when there is no usable local copy: an
						// empty or null path or a missing file sends the user to the online open
						// screen, while an existing file is decrypted locally.
						boolean isExist = false;
						if (info.getLocalPath() == null
								|| "".equals(info.getLocalPath())) {
							isExist = true;
						} else {
							File file = new File(info.getLocalPath());
							if (!file.exists()) {
								isExist = true;
							} else {
								ThreadToDecryption("" + info.getFileID(),
										info.getLocalPath(),
										info.getRandom_key());

							}
						}
						if (isExist) {
							Intent openIntent = new Intent(mContext,
									CloudOpenFileActivity.class);
							Bundle data = new Bundle();
							data.putString("fileID", info.getFileID() + "");
							data.putString("fileName", info.getName());
							openIntent.putExtras(data);
							startActivity(openIntent);
							((Activity)mContext).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						}

					}

				} else {
					adapter.setCheckStatus(info.getFileID());
				}
			}
		});

		mListView
				.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {

					@Override
					public void onClick(View itemView, View buttonview,
							final int position) {
						final CloudBaseInfo info = folderList
								.get(position);
						// Each action button passes its own id; the branch is chosen by comparing
						// buttonview's id with the ids registered at the end of this call.
						if (buttonview.getId() == R.id.item_download_owncloud) {
							// 下载
							if (info.getLocalPath() != null
									&& info.getLocalPath().length() > 0
									&& new File(info.getLocalPath()).exists()) {
								// A file already on disk is not downloaded again; on confirmation
								// (case 1 of the dialog handler) it is decrypted and opened like a
								// tapped row.
								UIHelper.showDialog(
										mContext,
										getString(R.string.dialog_title),
										getString(
												R.string.cloud_already_down_file_isopen,
												info.getName()),
										2,
										new Handler() {
											public void handleMessage(
													Message msg) {
												switch (msg.what) {
												case 1:
													ThreadToDecryption(""
															+ info.getFileID(),
															info.getLocalPath(),
															info.getRandom_key());
													break;
												}
											};
										});
							} else {

								/**
								 * 下载按钮图片改变
								 */
								final ImageView iv = (ImageView) itemView
										.findViewById(R.id.iv_item_download);

								final TextView tv_item = (TextView) itemView
										.findViewById(R.id.tv_item_download);

								if (!NetworkHelper.isNetConnected(ac)) {
									Toast.makeText(mContext,
											getString(R.string.download_network_error),
											Toast.LENGTH_SHORT).show();//网络断开
								} else {
									// When neither UIConfig.b3GFlag_NO nor ac.get3GFlag() is set,
									// the download waits for confirmation in a ShowDialog;
									// otherwise it starts at once. Both paths switch the row's
									// icon and label to the cancel state before calling
									// btn_download.
									if (!UIConfig.b3GFlag_NO
											&& !ac.get3GFlag()) {
										ShowDialog showDialog = new ShowDialog(
												mContext,
												width,
												height,
												getString(R.string.download_dialog_title_user),
												getString(R.string.download_network_3G_content),
												new IShowDialog() {

													@Override
													public void save(String text) {
														iv.setImageResource(R.drawable.cloud_download_1);
														tv_item.setText(mContext
																.getString(R.string.cancel));
														cOperation
																.btn_download(
																		info.getFileID(),
																		info.getName());
													}

													@Override
													public void cancel() {
													}
												});
										showDialog.builder_public();
									} else {
										iv.setImageResource(R.drawable.cloud_download_1);
										tv_item.setText(mContext
												.getString(R.string.cancel));
										cOperation.btn_download(
												info.getFileID(),
												info.getName());
									}
								}
							}
						} else if (buttonview.getId() == R.id.item_delete_owncloud) {
							// 删除
							UIHelper.showDialog(
									mContext,
									getString(R.string.dialog_title),
									getString(R.string.cloud_delete_file_sure,
											info.getName()),
									2,
									new Handler() {
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case 1:
												// If a download for this file is registered in
												// UpDownloadManager, it is stopped, unregistered,
												// removed from the download database and announced
												// by broadcast with its fileID, before the cloud
												// delete is sent.
												if (UpDownloadManager
														.getDownload(""
																+ info.getFileID()) != null) {
													UpDownloadManager
															.getDownload(
																	""
																			+ info.getFileID())
															.stop();
													UpDownloadManager
															.removeDownloadl(""
																	+ info.getFileID());
													List<String> fileList = new ArrayList<String>();
													fileList.add(""
															+ info.getFileID());
													cdl.deleteFileByFileID(fileList);
													Intent progressbroadcase = new Intent();
													progressbroadcase
															.setAction("com.dortarex.mixin.cloud.delete");
													Bundle data = new Bundle();
													data.putLong("fileID",
															info.getFileID());
													progressbroadcase
															.putExtras(data);
													mContext.sendBroadcast(progressbroadcase);
												}

												// Setting isShowDialog lets the reload that follows
												// the delete show the loading dialog again;
												// SHOW_DOWNLOAD_ICON_END then recounts the download
												// badge, since a download may just have been
												// removed.
												isShowDialog = true;
												cOperation.btn_delete(info
														.getFileID());
												handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
												mListView.collapse();
												break;
											}
										};
									});
						} else if (buttonview.getId() == R.id.item_rename_owncloud) {
							// 重命名
							if(UpDownloadManager.queryDownload(""
									+ info.getFileID())){
								Toast.makeText(mContext, getString(R.string.mixin_delete_downing),
											Toast.LENGTH_SHORT).show();
							}else{
								// Folders and files use separate rename calls; only the file
								// variant gets the local path, so that the copy on disk can follow
								// the new name.
								if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
									cOperation.btn_renameForFolder(iPid,
											info.getFileID(), info.getName(),
											mListView);
								} else {
									cOperation.btn_renameForFile(iPid,
											info.getFileID(), info.getName(),
											info.getLocalPath(), mListView);
								}
							}
						} else if (buttonview.getId() == R.id.item_remove_owncloud) {
							// 移动到文件夹
							mListView.collapse();
							Intent intent = new Intent(getActivity(),
									CloudFolderListActivity.class);
							// The folder picker always starts at the root (pid 0); its result
							// comes back as START_ACTIVITY_FOR_RESULT_REMOVE with the chosen
							// newfolderID and this fileID.
							intent.putExtra("pid", 0);//开始都是从最顶层出发
							intent.putExtra("fileID", info.getFileID());
							intent.putExtra("folderName",
									mContext.getString(R.string.clound_folder_root_directory));
							intent.putStringArrayListExtra("FolderListChoise", (ArrayList<String>)fileIDlist);
							intent.putExtra("from", "cloud");
							getActivity().startActivityForResult(intent,
									START_ACTIVITY_FOR_RESULT_REMOVE);
						} else if (buttonview.getId() == R.id.item_send_owncloud) {
							//发送文件
							mListView.collapse();
							//发送单个文件
							cOperation.btnSendFileToChat(info);

						}
					}
				}, R.id.item_download_owncloud, R.id.item_delete_owncloud,
				R.id.item_rename_owncloud, R.id.item_remove_owncloud,R.id.item_send_owncloud);
		// The selected-count label starts at zero; handlerAdapter rewrites it as rows are checked.
		tv_cloud_frag_option.setText(getString(
				R.string.cloud_list_edit_option, 0));
	}

	/**
	 * Shows the cached local list at once, then asks the server for a fresh one, which reloads the
	 * list again when it returns.
	 */
	public void initData() {
		updateList();
		getRemoteFolderList();
	}

	/**
	 * The setting icon and the three entries of the setting popup are not in this list; they reach
	 * this method through the listeners set in initView and in the iv_setting case.
	 */
	@Click({ R.id.tv_cloud_frag_chose_all, R.id.clound_input_del_btn_tv,
			R.id.cloud_upload_file_add, R.id.cloud_upload_ll,
			R.id.cloud_download_ll, R.id.clound_downloadlist_popupwindow,
			R.id.clound_uploadfile_popupwindow, R.id.tv_cloud_frag_option,
			R.id.clound_search_input_tv })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cloud_frag_chose_all:
			// 图片视屏选择之后的全选
			btnChoseAll();
			break;
		case R.id.tv_cloud_frag_option:
			//点击移动，到下一个界面去选择文件夹,从云盘界面出发，移动多个文件
			final List<CloudBaseInfo> folderSnapshot = new ArrayList<CloudBaseInfo>(folderList);
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					Map<Long, Boolean> checkStatus = adapter
							.getCheckBoxStatus();
					// isMix becomes true as soon as any selected id belongs to a folder; it is
					// passed to the bulk menu, which builds its options from this flag. Example:
					// selecting two files and one folder gives isMix true.
					boolean isMix = false;
					fileIDlist = new ArrayList<String>();
					for (Entry<Long, Boolean> entry : checkStatus
							.entrySet()) {
						if (entry.getValue()) {
							fileIDlist.add(entry.getKey() + "");
						}
					}
					// With nothing selected, a toast is posted instead of the bulk menu.
					if (fileIDlist.size() > 0) {
						for (CloudBaseInfo info : folderSnapshot) {
							if (fileIDlist.contains(info.getFileID() + "")) {
								if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
									isMix = true;
									break;
								}
							}
						}
						Message msg = handler.obtainMessage();
						msg.what = SHOW_POPWINDOW_EDIT_OPTION;
						msg.obj = isMix;
						msg.sendToTarget();


					} else {
						Message msg = handler
								.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
						msg.obj = mContext.getString(R.string.cloud_edit_not_choose_file);
						msg.sendToTarget();
					}
				}
			});

			break;
		case R.id.clound_input_del_btn_tv:
			clear_inputSearch();
			break;
		case R.id.cloud_upload_file_add:
			// 添加文件
			showUploadPopupWindow();
			break;
		case R.id.cloud_upload_ll:
		case R.id.clound_uploadfile_popupwindow://上传
			getUpLoadList();
			// The popup is dismissed and its field cleared after each of its entries, so that the
			// next tap on the setting icon builds a new popup.
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.cloud_download_ll://点击从下载开始
		case R.id.clound_downloadlist_popupwindow://下载列表
			getDownLoadList();
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.clound_search_input_tv:
			showSearchPopWindown();
			break;
		case R.id.clound_mkdir_popupwindow://新建文件夹
			Intent intent = new Intent(ac, CloudCreateNewFolder_.class);
			intent.putExtra("pid", iPid);
			startActivityForResult(intent, CREATE_DIR_CLOUD);
			if (window != null && window.isShowing()) {
				window.dismiss();
				window = null;
			}
			break;
		case R.id.iv_setting:
			// When UIConfig.bFileSetting is set, the setting icon opens a popup of folder, upload
			// and download-list entries whose clicks come back to this method; otherwise it opens
			// the settings screen.
			if (UIConfig.bFileSetting) { // 左上角保存加个标志，实现隐藏文件功能
				popupwindow_right = buildPopupWindow(v,
						R.layout.clound_popupwin_btn);
				popupwindow_right.findViewById(R.id.clound_mkdir_popupwindow)
						.setOnClickListener(this);
				popupwindow_right.findViewById(R.id.clound_uploadfile_popupwindow)
						.setOnClickListener(this);
				popupwindow_right.findViewById(R.id.clound_downloadlist_popupwindow)
						.setOnClickListener(this);
			} else {
				Intent intents = new Intent(mContext, Setting.class);
				startActivity(intents);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		}
	}


	/**
	 * 清楚输入框
	 */
	private void clear_inputSearch() {
		// The search field is cleared and the list reloaded only when search_Content is non-empty.
		if (!TextUtils.isEmpty(search_Content)) {
			search_input.setText("");
			this.getLocalFolderList(); // 更新显示的list;
		}
	}

	/**
	 * 点击 删除一个 搜索框自动返回 list
	 */
	public void getLocalFolderList() {

		// Reloads from the local database without touching the empty-list view or the refresh
		// state, unlike updateList.
		folderList.clear();
		List<CloudBaseInfo> newFileList = cfd.getFileList(iPid + "");
		folderList.addAll(newFileList);
		adapter.notifyDataSetChanged();
	}

	// 编辑状态的改变
	public void btnEdit() {
		// Toggles edit mode only when there are rows. Leaving it clears the selection ids;
		// mListView gets the adapter again so that rows are rebuilt, pull-to-refresh is turned off
		// while editing, and setEdit(isEdit, false) drops any select-all.
		if (folderList != null && folderList.size() > 0) {
			if (!isEdit) {
				isEdit = true;
				addFriendIv
						.setImageResource(R.drawable.app_head_nitify_be_select);
			} else {
				isEdit = false;
				if(fileIDlist != null){
					fileIDlist.clear();
				}
				addFriendIv.setImageResource(R.drawable.app_head_nitify_select);
			}
			mListView.setAdapter(adapter, R.id.expandable_toggle_button,
					R.id.expandable);
			mListView.setCanRefresh(isEdit ? false : true);
			ll_cloud_frag_option.setVisibility(isEdit ? View.VISIBLE : View.GONE);// 编辑的基础操作位置
			adapter.setEdit(isEdit, false); // 修改状态
			adapter.notifyDataSetChanged(); // 更新listView
		}
	}

	/**
	 * Flips select-all and its label, then tells the adapter to check or uncheck every row while
	 * staying in edit mode.
	 */
	private void btnChoseAll() {
		if (!isChoseall) {
			isChoseall = true;
			tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose_cancle));
		} else {
			isChoseall = false;
			tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose));
		}
		adapter.setEdit(true, isChoseall);
		adapter.updateAdapter();
	}


	/**
	 * 获取云盘空间大小
	 */
	public void getCloudSpace(){
		// Runs the blocking space request on a pool thread; the result reaches the UI only as an
		// UPDATE_CLOUD_SPACE message.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				getCloudFreeSize();
			}
		});
	}
	/**
	 * 获取云盘空间大小
	 */
	private void getCloudFreeSize() {
		// Blocking: it must run off the UI thread. On success the server JSON supplies used, total
		// and limit; limit goes into the global UIConfig upload threshold, and used and total are
		// stored in UserDataDB.
		String precentStr = "";
		try {
			Result result = bsc.getCloudSpace(AppContext.getApplication());
			String key = result.getErrorCode();
			if (key != null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
				String freeValue = result.getValue().toString();
				try {
					JSONObject object = new JSONObject(freeValue);
					long used = object.getLong("used");
					long total = object.getLong("total");
					UIConfig.UPLOAD_FILE_MAX_LENGTH_AUTO_TO_SERVER = object.getLong("limit");
					userDataDB.updateCloudSpace(ac.getLoginUserId(), used, total);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (AppException e) {
			e.printStackTrace();
		}finally{
			// The finally block always reads the stored values back, so after a failed request the
			// last saved figures are shown. An empty string means there was no stored row, and
			// then no message is sent.
			precentStr = getLocalCloudSpace();
			if(!TextUtils.isEmpty(precentStr)){
				Message msg = handler.obtainMessage(UPDATE_CLOUD_SPACE);
				msg.obj = precentStr;
				msg.sendToTarget();
			}

		}
	}

	/**
	 * Returns "used/total" with each byte count passed through UnitConversion, and as a side
	 * effect copies the raw values into cloudUsed and cloudTotal; returns an empty string when
	 * UserDataDB has no entry for the user.
	 */
	private String getLocalCloudSpace(){
		String precent= "";
		long[] space = userDataDB.getCloudSpace(ac.getLoginUserId());


		if(space != null){
			cloudUsed = space[0];
			cloudTotal = space[1];
			String useStr = UnitConversion.getConverValue(space[0]);
			String totalStr = UnitConversion.getConverValue(space[1]);

			precent = useStr + "/" + totalStr;
		}

		return precent;
	}

	/**
	 * Runs only when stored usage exceeds the total after a download completes. The server is then
	 * asked to delete that file; on a success code the local row goes as well, and
	 * DELETE_CLOUD_FILE_SUCCESS refreshes space and list.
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
	 * 获取远端
	 */
	public void getRemoteFolderList() {
		// The listing request runs on a pool thread. Pull-to-refresh is turned off and message 1
		// may show the loading dialog before the call, and every outcome is reported by one
		// message at the end.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				mListView.setCanRefresh(false);//请求 lost 服务器是禁止从上往下拉去更多
				handler.sendEmptyMessage(1); //显示加载框
				Message msg = Message.obtain();
				try {
					Map<String, Object> Params = new HashMap<String, Object>();
					Params.put("pid", iPid);
					Params.put("type",EnumType.CloundFolderFile.FolderAndFile.value);
					CloudBeanList cloundBeanList = BusinessClient.getBusinessClient().getCloundDataList(ac, Params);
					LogUtil.i("cloundFragmengDownloadCloudlist","cloundFragmengDownloadCloudlist-listSize-Exception: "
							+ cloundBeanList.getCloundBeanList().size());
					String key = cloundBeanList.getErrorCode();
					if (key != null) {
						// On success the server list replaces the cached rows for iPid, thumbnails
						// are fetched, and START_OR_STOP_DOWNLOAD_ROGRESS makes the UI thread
						// reload folderList from the database.
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							msg.what = START_OR_STOP_DOWNLOAD_ROGRESS;
							cfd.saveCloudList(cloundBeanList.getCloundBeanList(), iPid);//文夹的更新

							getImageFiles(cloundBeanList.getCloundBeanList());

						} else {
							// A server error code still reloads the cached list; the error text
							// rides in msg.obj and is shown as a toast.
							msg.what = STOP_DOWNLOAD_ROGRESS;
							msg.obj = cloundBeanList.getErrorMsg();
						}
					}
				} catch (AppException e) {
					LogUtil.i("cloundFragmengDownloadCloudlist","cloundFragmengDownloadCloudlist-list-Exception: "
							+ e.getMessage());
					// An AppException becomes message -1 carrying the exception, which stops the
					// refresh animation and shows the network error toast.
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * 页面的其他handler
	 */
	private final int START_OR_STOP_DOWNLOAD_ROGRESS = 99;
	/**
	 * Codes 99 and 100 report the outcome of getRemoteFolderList; the handler treats both alike.
	 */
	private final int STOP_DOWNLOAD_ROGRESS = 100;
	/**
	 * Created on the thread that builds the fragment, so every case below runs on the UI thread
	 * and may touch views, even when sent from pool threads or the receiver.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the loading dialog only if none is open, isShowDialog allows it and the
			// fragment is attached; the flag is cleared in every case, so later reloads stay
			// silent until something sets it again.
			case 1:
				// 显示加载框
				if(mDialog == null && isShowDialog
						&& CloudFragment.this.isAdded()){
					mDialog = UIHelper.createProgressBarDialog(mContext, getString(R.string.cloud_folder_loading));
					mDialog.show();
				}
				isShowDialog = false;
				break;
			// Falls through on purpose: after the space refresh is started, the list is reloaded
			// and the dialog closed as for a finished listing.
			case DELETE_CLOUD_FILE_SUCCESS:
				//超容量删除之后检查空间容量，再刷新列表
				getCloudSpace();
			case START_OR_STOP_DOWNLOAD_ROGRESS:
			case STOP_DOWNLOAD_ROGRESS:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				updateList();
				// Only a non-empty String in msg.obj is shown, so the success message, which has
				// no obj, reloads silently.
				if (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj) && CloudFragment.this.isAdded()) {
					ToastShow.makeText(mContext, R.drawable.delete_seach, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				//隐藏刷新框，从后台服务器上下拉刷新

				if(mDialog != null && mDialog.isShowing()
						&& CloudFragment.this.isAdded()){
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			case UPLOAD_CLOUD_FILE_FAILED_INFOS:
				/**
				 * 上传文件错误信息的显示
				 */
				if (CloudFragment.this.isAdded()) {
					String errorinfo = (String) msg.obj;
					ToastShow.makeText(mContext, R.drawable.delete_seach, errorinfo,
							Toast.LENGTH_SHORT).show();
				}

				break;
			case UPLOAD_CLOUD_FILE_SUCCESS_INFOS:
				//上传成功
				String success_info = (String) msg.obj;
				ac.showToastShortCenter(success_info);
				break;
			case UPDATE_FILE_RENAME:
				// The dialog callbacks read fileId, fileName and filePath; an empty filePath marks
				// a folder, which selects the folder rename call.
				long fileId = msg.getData().getLong("fileId");
				String fileName = msg.getData().getString("fileName");
				final String filePath = msg.getData().getString("filePath");
				ShowDialog dialog = new ShowDialog(mContext,width,height,
						getString(R.string.dialog_title_user),
						mContext.getString(R.string.rename_repeat),new IShowDialog() {

					@Override
					public void save(String text) {
						if("".equals(filePath)){
							cOperation
							.btn_renameForFolder(iPid, fileId, fileName);
						}else{
							cOperation
							.btn_renameForFile(iPid, fileId, fileName, filePath);
						}
					}

					@Override
					public void cancel() {

					}
				});
				dialog.Show_Public();
				break;
			case SHOW_POPWINDOW_EDIT_OPTION:
				//移动的提交显示
				boolean isMix = (Boolean) msg.obj;
				//从云盘 移动文件、删除、下载
				showPopwindow(fileIDlist, isMix);
				break;
			case SHOW_DIALOG_EDIT_OPTION_NULL:
				String showText = (String) msg.obj;
				Toast.makeText(ac, showText, Toast.LENGTH_SHORT)
				.show();
				break;
			// Progress comes in a Bundle from the download broadcast. The badge is recounted when
			// the download strip is hidden or a download reaches 1, and at 100 the row is set to
			// 100 and then back to 0 with another recount. Example: progress 100 gives
			// setProgress(id, 100), then setProgress(id, 0).
			case UPDATE_PROGRESS:
				Bundle data = msg.getData();
				long fileID = data.getLong("fileID");
				int progress = data.getInt("progress", 0);

				if(cloud_download_ll.getVisibility() == View.GONE || progress == 1){
					handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
				}

				if(progress == 100){
					adapter.setProgress(fileID,100);
					handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
					progress = 0;
				}

				adapter.setProgress(fileID,progress);

				break;
			// Decryption is done: the dialog closes and the decrypted copy is opened with the
			// details loaded by getShowFilInfo.
			case FILE_OPEN_ALREADY_OWN:
				if(mDialog != null && mDialog.isShowing()
						&& CloudFragment.this.isAdded()){
					mDialog.dismiss();
					mDialog = null;
				}
				Bundle data6 = msg.getData();
				String filePath6 = data6.getString("path");
				String FileID6 = data6.getString("FileID");
				FileFormatToOpen.opinionFile(
						mContext,
						filePath6,
						getShowFilInfo(FileID6),
						EnumType.SafeFileFromType.CloudFiles.value);

				break;
			case SHOW_DIALOG_TO_DECRY:
				if(mDialog == null
				&& CloudFragment.this.isAdded()){
					mDialog = UIHelper.createProgressBarDialog(mContext, getString(R.string.cloud_file_open_decry_icon));
					mDialog.show();
				}

				break;
			// A finished download may push usage over the total, so the space check runs first;
			// the row's progress is reset, the badge recounted and the list reloaded to pick up
			// the new local path.
			case UPDATE_PROGRESS_COMEPLETE:
				Bundle data3 = msg.getData();
				long fileID3 = data3.getLong("fileID");

				deleteCloudFileForSpaceInsufficient(fileID3+"");
				adapter.setProgress(fileID3,0);
				handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);

				/**
				 * 更新列表
				 */
				updateList();
				break;
			case UPDATE_CLOUD_SPACE:
				String percent = (String) msg.obj;
				cloud_space_percent.setText(percent);
				// cOperation gets the same used and total figures that were just displayed.
				cOperation.setCloudSpace(cloudUsed, cloudTotal);
				break;
			case SHOW_DOWNLOAD_ICON_START:
				/**
				 * 下载开始，动画更新，控件可见
				 */
				int count = cdl.getUpOrDownListCount();
				if(count > 0){
					cloud_download_ll.setVisibility(View.VISIBLE);
					tv_cloud_download_showtext.setText(""+count);
				}else{
					cloud_download_ll.setVisibility(View.GONE);
					tv_cloud_download_showtext.setText("");
				}
				break;
			case SHOW_DOWNLOAD_ICON_END:
				/**
				 * 下载的增加、下载完成
				 */
				int size = cdl.getUpOrDownListCount();
				if(size == 0){
					tv_cloud_download_showtext.setText("");
					cloud_download_ll.setVisibility(View.GONE);
				}else{
					tv_cloud_download_showtext.setText(""+size);
					cloud_download_ll.setVisibility(View.VISIBLE);
				}
				break;
			case UPLOAD_UPDATE_PROGRESS:
				//开始进度的展示
				Bundle data4 = msg.getData();
				long fileID4 = data4.getLong("fileID");
				int progress4 = data4.getInt("progress");
				// The upload badge is refreshed only when the strip is hidden or progress is at
				// most 2, so it is not recounted on every progress step.
				if(cloud_upload_ll.getVisibility() == View.GONE || progress4 <= 2){
					handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
				}

				break;
			case SHOW_UPLOAD_ICON:
				/**
				 * 上传，动画更新
				 */
				int size2 = cdlupload.getUpOrDownListCount();
				if(size2 == 0){
					tv_cloud_upload_showtext.setText("");
					cloud_upload_ll.setVisibility(View.GONE);
				}else{
					tv_cloud_upload_showtext.setText(""+size2);
					cloud_upload_ll.setVisibility(View.VISIBLE);
				}
				break;
			case UPLOAD_UPDATE_PROGRESS_COMPLETE:
				/**
				 * 上传完成
				 */
				Bundle data5 = msg.getData();
				long fileId3 = data5.getLong("fileID");

				// The finished upload leaves UpDownloadManager before the badge is recounted; then
				// space and the remote list are fetched again to show the new file.
				UpDownloadManager.removeUpload(fileId3 +"");
				handler.sendEmptyMessage(SHOW_UPLOAD_ICON);
				/**云盘文件更新以及空间容量更新*/
				getCloudSpace();
				getRemoteFolderList();
				break;
			case UPDATE_LOCAL_FILE_SHOW:
				// Falls through: after isShowDialog is set, both codes reload the remote list and
				// close any open dialog.
				isShowDialog = true;
			case UPDATE_LOCAL_FILE_SHOW_DOWN:
				// 重新拉取云端列表
				getRemoteFolderList();
				if(mDialog != null && mDialog.isShowing()
						&& CloudFragment.this.isAdded()){
					mDialog.dismiss();
					mDialog = null;
				}

				break;
			case DOWNLOAD_SAFE_DELETE://文件删除后刷新页面
				adapter.notifyDataSetChanged();
				break;
			case SERVER_FILE_NOT_EXISTS_ERROR:
				String msgInfo = (String) msg.obj;
				ShowDialog showDialog = new ShowDialog(mContext,width, height,
						getString(R.string.download_dialog_title_user),
						msgInfo,
						new IShowDialog() {

							@Override
							public void save(String text) {
								//刷新
								getRemoteFolderList();
							}

							@Override
							public void cancel() {
								// Cancel sends -1 with no obj, so only the lock switch is set and
								// the dialog closed; no toast appears.
								handler.sendEmptyMessage(-1);
							}
						});
				showDialog.builder_public();
				break;
			case -1:
				// 有异常，关闭加载框
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				// Refresh state and the network toast are handled only for an AppException;
				// pull-to-refresh comes back only outside edit mode.
				if (msg.obj instanceof AppException && CloudFragment.this.isAdded()) {
					mListView.onRefreshComplete();
					mListView.setCanRefresh(!isEdit);
					ToastShow.makeText(mContext, R.drawable.delete_seach,
							getString(R.string.download_network_error), Toast.LENGTH_SHORT).show();
				}

				//隐藏刷新框，从后台服务器上下拉刷新
				if(mDialog != null && mDialog.isShowing()
						&& CloudFragment.this.isAdded()){
					mDialog.dismiss();
					mDialog = null;
				}

				break;
			case DECRYPT_FILE_FAILED:
				//解密失败
				if(mDialog != null && mDialog.isShowing()
						&& CloudFragment.this.isAdded()){
					mDialog.dismiss();
					mDialog = null;
				}
			case SHOW_ERROR:
				if (CloudFragment.this.isAdded()) {
					String error_info = (String) msg.obj;
					ToastShow.makeText(ac, R.drawable.delete_seach, error_info,
							Toast.LENGTH_LONG).show();

				}
				break;
			case SHOW_DIALOG_FOR_ERROR:

				if (CloudFragment.this.isAdded()) {
					ToastShow.makeText(ac, R.drawable.delete_seach,getString(R.string.cloud_space_deficiency), Toast.LENGTH_SHORT).show();
				}
				break;
			case SHOW_DIALOG_FOR_GETSPACE_ERROR:
				if (CloudFragment.this.isAdded()) {
					ToastShow.makeText(ac, R.drawable.delete_seach,getString(R.string.cloud_space_get_failed), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Receives the selected count from the adapter in msg.obj. When it equals the row count,
	 * select-all is marked on; when it drops below after select-all, the label reverts. Example: 3
	 * rows and 3 checked show the cancel label; unchecking one gives 2 and the select-all label.
	 */
	private Handler handlerAdapter = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int size = (Integer) msg.obj;
				tv_cloud_frag_option.setText(getString(R.string.cloud_list_edit_option,size));
				boolean isChange = (size == folderList.size()? true : false);
				if(isChange){
					isChoseall = true;
					tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose_cancle));
				}else{
					if(isChoseall){
						isChoseall = false;
						tv_cloud_frag_chose_all.setText(mContext.getString(R.string.clound_file_allchose));
					}
				}
				break;

			}
		}

	};
	/**
	 * 底部更新list 页面
	 */
	private void updateList(){
		// Does nothing unless UIConfig.bFileSetting is set. An open edit mode is left first
		// through btnEdit, since the rows and their selection are about to be replaced.
		if (UIConfig.bFileSetting) {// 显示隐藏设置
			if(isEdit){
				btnEdit();
			}
			folderList.clear();
			List<CloudBaseInfo> newFileList = cfd.getFileList(iPid + "");
			// An empty listing shows the no-data view and sets isShowDialog, so that the next
			// remote fetch shows the loading dialog.
			if(newFileList == null || newFileList.size() <= 0){
				isShowDialog = true;
				//本页没有数据写的显示
				ll_cloud_not_data_show.setVisibility(View.VISIBLE);
			}else{
				ll_cloud_not_data_show.setVisibility(View.GONE);
				isShowDialog = false;
			}
			folderList.addAll(newFileList);
			adapter.notifyDataSetChanged();
			// Ends any pull-to-refresh animation and allows refresh again, which
			// getRemoteFolderList had turned off.
			mListView.onRefreshComplete();
			mListView.setCanRefresh(true);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	/**
	 * 跳转到上传列表界面
	 */
	public void getUpLoadList() {
		Intent intent = new Intent(getActivity(),CloudUpLoadListActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到下载列表界面
	 */
	public void getDownLoadList() {
		Intent intent = new Intent(mContext,CloudDownloadListActivity.class);
		startActivity(intent);
	}

	/**
	 * Called by the host through MainActionInterface; it removes the progress receiver registered
	 * in init.
	 */
	@Override
	public void onMainDestroy() {
		unregisterProgressBroadcast();
	}

	@Override
	public void onRefresh() {
		//从解密页面出来，控制从后台拉去资源
		if (mListView.isCanRefresh()) {
			getCloudSpace();
			getRemoteFolderList();
			handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START); // 下载拉转
			handler.sendEmptyMessage(SHOW_UPLOAD_ICON); // 上传拉转
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i("CloudFragmentOnResume","CloudFragment-OnResume");
		// Data loads on resume only when the safe tab is not active and UIConfig.bFileSetting is
		// set; both badges are recounted from the databases as well.
		if(!UIConfig.bIsSafeTab && UIConfig.bFileSetting){
			initData();
			handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START); // 下载拉转
			handler.sendEmptyMessage(SHOW_UPLOAD_ICON); // 上传拉转
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A move into the folder now shown is refused with a toast; otherwise btn_remove moves the
		// single file.
		if (requestCode == START_ACTIVITY_FOR_RESULT_REMOVE
				&& resultCode == Activity.RESULT_OK) {
			// 移动文件的选择文件的提交
			long newfolderID = data.getLongExtra("newfolderID", 0);
			long fileId = data.getLongExtra("fileID", 0);
			if (newfolderID == iPid) {
				Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
				msg.obj = mContext.getString(R.string.cloud_remove_file_choose_self_parent_folder);
				msg.sendToTarget();
			} else {
				cOperation.btn_remove(fileId, newfolderID);
			}

		} else if (requestCode == START_ACTIVITY_FOR_RESULT_REMOVE_MULTI
				&& resultCode == Activity.RESULT_OK) {
			// 移动多个文件
			long newfolderID = data.getLongExtra("newfolderID", 0);
			if (newfolderID == iPid) {
				Message msg = handler.obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
				msg.obj = mContext.getString(
						R.string.cloud_remove_file_choose_self_parent_folder);
				msg.sendToTarget();
			} else {
				// The ids are copied before btn_remove_multi gets them, because fileIDlist is
				// cleared right after, on both branches.
				List<String> tmp = new ArrayList<String>();
				tmp.addAll(fileIDlist);
				cOperation.btn_remove_multi(newfolderID, tmp);
			}
			fileIDlist.clear();
		} else if (requestCode == CREATE_DIR_CLOUD // 创建文件夹
				&& resultCode == Activity.RESULT_OK) {
			getRemoteFolderList();
		} else if (requestCode == START_ACTIVITY_FOR_RESULT_Folder
				&& resultCode == Activity.RESULT_OK) {
			// Returning from a subfolder may have changed usage and local copies, so space is
			// fetched again and the rows redrawn.
			getCloudSpace();// 空间容量的更新
			adapter.notifyDataSetChanged();
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD //选择多选框图片
				&& resultCode == Activity.RESULT_OK) {
			// The picker returns the chosen paths as the "path" string list; without network an
			// error toast is posted, and on an unconfirmed mobile network the upload waits for the
			// dialog.
			if (data != null && data.hasExtra("path")) {
				final ArrayList<String> paths = data
						.getStringArrayListExtra("path");
				if (paths != null && paths.size() > 0) {
					if (!NetworkHelper.isNetConnected(ac)) {
						handler.obtainMessage(SHOW_ERROR,
								getString(R.string.download_network_error))
								.sendToTarget();
					} else {
						if (!UIConfig.b3GFlag_NO && !ac.get3GFlag()) {
							ShowDialog showDialog = new ShowDialog(mContext,width, height,
									getString(R.string.dialog_title),
									getString(R.string.use_network_3G_content),
									new IShowDialog() {

										@Override
										public void save(String text) {

											startActionUploadFile(paths,EnumType.SafeFileType.PICTURE.value);

										}

										@Override
										public void cancel() {
										}
									});
							showDialog.builder_public();
						} else {

							startActionUploadFile(paths,EnumType.SafeFileType.PICTURE.value);
						}
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO //选择多选框视频
				&& resultCode == Activity.RESULT_OK) {
			if (data != null && data.hasExtra("path")) {
				final ArrayList<String> paths = data
						.getStringArrayListExtra("path");
				if (paths != null && paths.size() > 0) {
					if (!NetworkHelper.isNetConnected(ac)) {
						handler.obtainMessage(SHOW_ERROR,
								getString(R.string.download_network_error))
								.sendToTarget();
					} else {
						if (!UIConfig.b3GFlag_NO && !ac.get3GFlag()) {
							ShowDialog showDialog = new ShowDialog(mContext,
									width, height,
									getString(R.string.dialog_title),
									getString(R.string.use_network_3G_content),
									new IShowDialog() {

										@Override
										public void save(String text) {
											startActionUploadFile(paths,EnumType.SafeFileType.VIDEO.value);
										}

										@Override
										public void cancel() {
										}
									});
							showDialog.builder_public();
						} else {
							startActionUploadFile(paths,EnumType.SafeFileType.VIDEO.value);
						}
					}
				}
			}
		}

	}


	/**
	 * 耗时去解密操作
	 *
	 * @param fileID
	 * @param filePath
	 * @param randKey
	 */
	private void ThreadToDecryption(final String fileID,
			final String filePath, final String randKey) {
		// Decrypts on a pool thread and reports back through handler: the dialog is shown first,
		// then the opened file or an error.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(SHOW_DIALOG_TO_DECRY);
					/**
					 * 文件解密
					 */
					String path = AppConfig.HOST + ac.getEchoAccountNo() + "/Cloud/Decrypt/";

					int i = filePath.lastIndexOf("/");
					String newfilePath = path + "Decry" + filePath.substring(i + 1);
					File file = new File(newfilePath);
					//如果没有 decry 文件就去解密
					if (!file.exists() || file.length() == 0){
						String file_randKey = AESFileUtils.decryptText(randKey,password);
						AESFileUtils.decryptFile(filePath, newfilePath, file_randKey);
					}
					try {
						// The three-second pause runs even when the cached copy is reused, so the
						// progress dialog always stays up at least that long.
						Thread.sleep(3000);//保证加载进度条的最小时间
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage(FILE_OPEN_ALREADY_OWN);
					Bundle data = new Bundle();
					data.putString("FileID", fileID);
					data.putString("path", newfilePath);
					msg.setData(data);
					msg.sendToTarget();
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.obtainMessage(DECRYPT_FILE_FAILED,
							getString(R.string.decrypt_file_is_failed)).sendToTarget();
				}
			}
		});
	}

	/**
	 * Parses the decimal id, loads the row from CloudFilesDb and copies its name, source, time,
	 * size, dimensions and duration into the display object, with date, size and duration
	 * formatted by UnitConversion.
	 */
	private ShowFileInfo getShowFilInfo(String fileID) {
		CloudBaseInfo info = cfd.getFiles(Integer.parseInt(fileID));
		ShowFileInfo sInfo = new ShowFileInfo();
		sInfo.setFile_Name(info.getName());
		sInfo.setFile_From(info.getFrom_type());
		sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getTime(),
				null));
		sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
		sInfo.setFile_Width((int) info.getFile_width());
		sInfo.setFile_Height((int) info.getFile_height());
		sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getTime_length()));
		return sInfo;
	}


	/**
	 * app右上角的自定义popwindow
	 *
	 * v 调用的view
	 *
	 * resource 展示界面的ID
	 *
	 * @return
	 */
	public View buildPopupWindow(final View v, final int resource) {

		// Builds a full-screen focusable popup each time it is called and stores it in window,
		// which the click cases dismiss and clear.
		window = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);// 屏幕宽度（像素）

		window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 水平充满全屏
		window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		View view = ((Activity)mContext).getLayoutInflater().inflate(resource, null);
		window.setContentView(view);
		window.setFocusable(true);// 点击背空白处，popupWindow自动消失
		// 设置PopupWindow的背景
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		window.setBackgroundDrawable(dw);// 背景必须有
		// 设置PopupWindow的位置（相对 v 的位置 ）
		window.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 10, 0);

		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// An ACTION_UP reaching the content view below the top of popup_layout closes the
				// popup. Every touch returns true, so nothing passes through to views underneath.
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
	 * 关键字搜索的弹窗
	 */
	private void showSearchPopWindown() {
		// A new search popup is made per tap, scoped to iPid, with a Handler_Search to get the
		// chosen item.
		searchPopupWindow = new CloudSearchPopupWindow(mContext, iPid,new Handler_Search());
		searchPopupWindow.showAtLocation((View) getActivity().findViewById(R.id.cloud_frag_ll_ment),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	private class Handler_Search extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// The popup is dismissed for any message; only case 1 carries a chosen CloudBaseInfo.
			searchPopupWindow.dismiss();
			switch (msg.what) {
			case 1://文件搜索
				CloudBaseInfo info = (CloudBaseInfo) msg.obj;
				if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
					Intent CloudListintent = new Intent(mContext,
							CloudListActivity.class);
					Bundle data = new Bundle();
					data.putLong("pid", info.getFileID());
					data.putString("folderName", info.getName());
					CloudListintent.putExtras(data);
					getActivity().startActivityForResult(CloudListintent,
							START_ACTIVITY_FOR_RESULT_Folder);
				} else if (info.getType() == EnumType.CloundFolderFile.File.value) {

					// 查询本地是否有该文件，有的话直接打开，但要解密

					if (TextUtils.isEmpty(info.getLocalPath())
							|| !new File(info.getLocalPath()).exists()) {
						Intent openIntent = new Intent(mContext,
								CloudOpenFileActivity.class);
						Bundle data = new Bundle();
						data.putString("fileID", info.getFileID() + "");
						data.putString("fileName", info.getName());
						openIntent.putExtras(data);
						startActivity(openIntent);
					} else {
						ThreadToDecryption(info.getFileID() + "",
								info.getLocalPath(), info.getRandom_key());
					}
				}
				break;
			}
		}
	}

	/**
	 * 云盘向外分享的弹窗
	 *
	 * @param fileIDlist
	 * @param isMix
	 */
	private void showPopwindow(final List<String> fileIDlist, boolean isMix) {
		// A new bulk menu is built on each call; isMix controls which options it offers, and every
		// button dismisses it first.
		menuWindow = new CloudPopupWindow(getActivity(), new OnClickListener() {

			public void onClick(View v) {
				menuWindow.dismiss();
				switch (v.getId()) {
				case R.id.cloud_btn_download: // 开始下载
					cOperation.btn_download_multi(new ArrayList<String>(fileIDlist), folderList); // a copy: the reload it asks for clears fileIDlist
					break;
				case R.id.cloud_btn_delete: // 删除
					// Set so that the reload after the bulk delete shows the loading dialog.
					isShowDialog = true;
					cOperation.btn_delete_multi(fileIDlist);
					break;
				case R.id.cloud_btn_remove: // 移动到
					Intent intent = new Intent(getActivity(),
							CloudFolderListActivity.class);
					intent.putExtra("pid", 0);//开始都是从最顶层出发
					intent.putExtra("folderName",
							mContext.getString(
									R.string.clound_folder_root_directory));
					// Started through the fragment, so the multi-move result comes back to this
					// fragment's onActivityResult as START_ACTIVITY_FOR_RESULT_REMOVE_MULTI.
					intent.putStringArrayListExtra("FolderListChoise", (ArrayList<String>)fileIDlist);
					intent.putExtra("from", "cloud");
					startActivityForResult(intent,
							START_ACTIVITY_FOR_RESULT_REMOVE_MULTI);
					break;
				default:
					break;
				}
			}
		}, isMix);

		menuWindow.showAtLocation((View) getActivity().findViewById(R.id.cloud_frag_ll_ment),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 底部显示
	}

	/**
	 * 选择上传的途径
	 */
	private void showUploadPopupWindow() {
		// The upload chooser is built once and reused. Its buttons reuse the download and delete
		// ids of the shared layout, here meaning pick pictures and pick videos; both pickers start
		// with a count of 0.
		if(uploadLocalWindow == null){
			uploadLocalWindow = new CloudUploadPopupWindow(getActivity(), new OnClickListener() {
				public void onClick(View v) {
					uploadLocalWindow.dismiss();
					switch (v.getId()) {
					case R.id.cloud_btn_download: // 上传图片
						Intent intent = new Intent(getActivity(),
								PhotoAlbum.class);
						intent.putExtra("currentCount", 0);
						startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
						break;
					case R.id.cloud_btn_delete: // 上传视屏
						Intent intentVideo = new Intent(getActivity(),
								VideoAlbum.class);
						intentVideo.putExtra("currentCount", 0);
						startActivityForResult(intentVideo, REQUEST_CODE_GETIMAGE_BYSDCARD_VEDIO);
						break;
					default:
						break;
					}
				}
			});
		}

		uploadLocalWindow.showAtLocation((View) getActivity().findViewById(R.id.cloud_frag_ll_ment),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 底部显示
	}
	/**
	 * 正在下载的数据广播 注册
	 */
	public void registerProgressBroadcast() {
		// Registers only while receiver is null, so repeated calls do not add a second receiver.
		// Each of the five actions is mapped to a handler code, and the intent's extras Bundle is
		// forwarded as the message data.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					//下载进度
					if ("com.dortarex.mixin.cloud.download_progress".equals(action)) {
						// 更新动画效果
						Bundle data = intent.getExtras();
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.cloud.download_complete".equals(action)) {
						//下载完成
						Bundle data = intent.getExtras();// 获取传来的信息
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_PROGRESS_COMEPLETE;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.cloud.upload_progress".equals(action)) {
						//上传进度
						Bundle data = intent.getExtras();// 获取传来的信息
						Message msg = handler.obtainMessage();
						msg.what = UPLOAD_UPDATE_PROGRESS;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.cloud.upload_complete".equals(action)) {
						Bundle data = intent.getExtras();
						Message msg = handler.obtainMessage();
						msg.what = UPLOAD_UPDATE_PROGRESS_COMPLETE;
						msg.setData(data);
						msg.sendToTarget();
					} else if ("com.dortarex.mixin.safe.cloud_delete".equals(action)){
						Bundle data = intent.getExtras();// 获取传来的信息
						Message msg = handler.obtainMessage();
						msg.what = DOWNLOAD_SAFE_DELETE;
						msg.setData(data);
						msg.sendToTarget();
					}
				}

			};
			// 信息特征器
			IntentFilter filter = new IntentFilter();
			// 下面这些将决定哪些广播会被进行接收
			filter.addAction("com.dortarex.mixin.cloud.download_progress");
			filter.addAction("com.dortarex.mixin.cloud.download_complete");
			filter.addAction("com.dortarex.mixin.cloud.upload_progress");
			filter.addAction("com.dortarex.mixin.cloud.upload_complete");
			filter.addAction("com.dortarex.mixin.safe.cloud_delete");

			// Priority 500 orders this receiver among ordered broadcasts for the same actions.
			filter.setPriority(500);

			// 将广播接收器与过滤器绑定
			mContext.registerReceiver(receiver, filter);
		}

	}

	/**
	 * The receiver field is kept after unregistering.
	 */
	public void unregisterProgressBroadcast() {
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
	}

	/**
	 * Thumbnails are saved under the account's Cloud/FileThumb folder. Start requests one per row
	 * with a non-empty thumb URL, keyed by file id, and updateSql writes each saved path back into
	 * CloudFilesDb for that id.
	 */
	public void getImageFiles(final List<CloudBaseInfo> cloudList){
		String dir =AppConfig.HOST + AppContext.getApplication().getEchoAccountNo() + "/Cloud/FileThumb/";
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		IGetHeadPortrait head = new IGetHeadPortrait() {

			@Override
			public void Start() {

				if(cloudList != null){
					for(CloudBaseInfo info : cloudList){
						String msgLinkUrl = info.getFileThumb();
							if(!TextUtils.isEmpty(msgLinkUrl)){
								getImage.getSingleForExternal(msgLinkUrl, "", info.getFileID());
							}
						}
					}
				}

			@Override
			public void updateSql(long id, String filePath) {
				if(!TextUtils.isEmpty(filePath)){
					cfd.updateCloudFileThumb(id, filePath);
				}
			}

			@Override
			public void getErrorInfo(String e) {
			}

			@Override
			public void complete() {

			}
		};
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}
	/**
	 * 长时间上传过程，异步处理
	 *
	 * @param paths
	 */
	protected void startActionUploadFile(final ArrayList<String> paths, final int fileType) {
		// The whole upload runs on a pool thread. Each existing file is first queued as a row in
		// the upload database so the badge can count it, then the space check decides whether to
		// upload all of them or drop all the queued rows.
		if (paths != null && paths.size() > 0) {
			ThreadPoolManager.setThreadToCachePool(new Runnable() {

				@Override
				public void run() {
					Map<Long, String> filePathList = new HashMap<Long, String>();
					List<String> list = new ArrayList<String>();
					long fileTotalSize = 0l;//用来统计文件的大小,之后得到文件的剩余大小
					for (String path : paths) {
						// Empty paths and missing files are skipped and add nothing to
						// fileTotalSize; a failure on one path is logged and the loop goes on.
						if (!TextUtils.isEmpty(path)) {
							try {
								String fileName = FileUtils.getFileNameByRule(path, 0, 28);
								File tmpFile = new File(path);
								if (tmpFile.exists()) {
									fileTotalSize = fileTotalSize + tmpFile.length();

									long fileID = System.currentTimeMillis() + list.size(); // one id per file, even within a millisecond
									CloudDownlistInfo info = new CloudDownlistInfo();
									info.setPid(iPid);
									info.setFileID(fileID);
									info.setSize(tmpFile.length());
									info.setLocalPath("");
									info.setRandom_key("");
									info.setTime(fileID);
									info.setName(fileName);
									info.setFileType(fileType);
									cdlupload.saveFile(info);

									filePathList.put(fileID, path);
									list.add(fileID+"");
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("CloundFragmentUplaodPicture",e.toString());
							}
						}
					}
					handler.sendEmptyMessage(SHOW_UPLOAD_ICON); // 上传拉转


					//在存放图片之前首先查询下云上空间的大小，并查询本地未上传或下载的文件的大小
					getCloudFreeSize();

					// 待上传总量里已含本次新增的文件，扣除时去掉这部分
					long free = cloudTotal - cloudUsed
							- (cdlupload.getUploadOrDownloadSumSize(ac.getLoginUserId()) - fileTotalSize);
					// Example: total 1000, used 600, queued sum 300 of which this batch is 200, so
					// free = 1000 - 600 - 100 = 300; since 300 > 200 every file is uploaded. Each
					// returned size is taken off free and added to cloudUsed, so later uploads see
					// the reduced space.
					if(free > 0 && (free > fileTotalSize)){
						for(Entry<Long,String> entry : filePathList.entrySet()){
							long fileSize = cOperation.upload(entry.getKey(),entry.getValue(),password,
									fileType,iPid,free,false);
							free = free - fileSize;
							cloudUsed = cloudUsed + fileSize;
						}

					}else{
						//超空间
						cdlupload.deleteFileByFileID(list);
						handler.sendEmptyMessage(SHOW_UPLOAD_ICON); // 上传拉转
						handler.sendEmptyMessage(SHOW_DIALOG_FOR_ERROR);

					}
				}
			});
		}
	}
}
