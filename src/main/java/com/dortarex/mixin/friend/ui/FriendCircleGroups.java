/*
 * Shows the signed-in user's circle groups in a letter-indexed list and lets the user pick groups
 * to receive either uploaded safe files or forwarded chat messages and safe files. Groups are
 * fetched from the server on a pool thread and saved to the local database. They are then reloaded
 * from that database and posted to the main-thread handler, which sorts them by pinyin initial and
 * refreshes the adapter. Row clicks toggle selection in two position-keyed SparseArrays, up to a
 * maximum count. Uploads go from the validity popup through requestSpace, a per-group space check,
 * showSendDialog, readyUploadFile and uploadFileToGroup, with progress and results sent out as
 * broadcasts. Static fields such as the selected safe files, the forwarded message and the
 * validity type are shared by every instance of the screen.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.SendGroupMessageAsyncTask;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.HttpUploadedFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.friend.adapter.FriendGroupAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.bean.FriendFileTmp;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.utils.FriendCircleSpace;
import com.dortarex.mixin.friend.utils.FriendGroupPinyin;
import com.dortarex.mixin.friend.utils.FriendGroupUtils;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.friend.utils.SafeForwardGroupManager;
import com.dortarex.mixin.friend.utils.SafeForwardManager;
import com.dortarex.mixin.friend.utils.ValidTimePopup;
import com.dortarex.mixin.friend.widge.FriendGroupSlideBar;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FriendCircleGroups extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Static, so when the "Forward" extra is absent the value left by an earlier launch of this
	 * screen is kept.
	 */
	private static int fromType = 0;// 判断所进入界面是从密友圈，还是从发密圈页面进来
	private FriendGroupSlideBar indexBar;
	private TextView titleTv, mDialogText;
	private Dialog mDialog = null;
	private ListView listView;
	private FriendGroupAdapter adapter = null;
	private WindowManager mWindowManager = null;
	private Button btn_back, btn_right_bt;// 用于标题栏左右位置
	/**
	 * Backing list handed to the adapter in initView; the handler replaces its contents in place
	 * so the adapter keeps the same list object.
	 */
	private List<FriendCircleGroup> groups = new ArrayList<FriendCircleGroup>();// 主要存放所有密友圈
	private long userId = 0L;
	private FriendGroupDB db = null;
	/**
	 * Largest "used" space reported by the per-group space checks, plus the bytes of each
	 * successful upload; sent with fGtotal in the file-page broadcast.
	 */
	private long fGused = 0;
	private long fGtotal = 0;
	private boolean isVip = false;// 用于判断是否是会员，若是会员，其会员可选永久有效期，且上传文件不能超过20M
	private ValidTimePopup menuWindow;
	/**
	 * Message codes for the main-thread handler; it also handles the literal codes 100, 99 and -1.
	 */
	private final int RESULT_GROUP_SPACE_NOT_ENOUGH = 1285;
	private final int RESULT_GROUP_NET_NOT_WELL = 1286;
	private final int RESULT_UPLOAD_CIRCLE_FILE_READY = 1283;
	private final int RESULT_GROUP_GET_ALL = 1282;
	private final int RESULT_GROUP_FRESH_VIEW = 1281;
	private final int RESULT_GROUP_HAS_DEL = 1284;
	private final int UPLOAD_GROUP_FILE_FAILED_INFOS = 1287;
	/**
	 * Set by the validity popup and read by requestSpace for the dialog title and by
	 * readyUploadFile as the "day" upload parameter.
	 */
	private static String validType = "";
	private String password = null;
	private FriendCircleFileDb fileDb = null;
	private int currentPro = 0;
	private PersonalDb personalDb;
	public static Object obj = null;
	/**
	 * Replaced only when a CHAT forward carries a "message" extra; otherwise the bean from an
	 * earlier launch stays.
	 */
	private static MessageBean bean = new MessageBean();
	private UserDataDB userdb = null;
	private boolean isGotoGroupFiles = false;
	/**
	 * Counts completion messages that reach mHandler_dismissDialog, compared against
	 * safefileList.size() * chatCount.
	 */
	private int iNumBer = 0;
	/**
	 * Number of target groups in the current forward; showSendMultiDialog sets it to the chosen
	 * group count.
	 */
	private int chatCount = 1;
	private int msgComingFrom = 0;
	private boolean isSendMessage = false;
	private UserDataDB userDataDB = null;
	/**
	 * Files to upload or forward, filled only through setSelectSafeFile; static, so every instance
	 * sees the same list.
	 */
	private static List<SafeFile> safefileList = new ArrayList<SafeFile>();
	/**
	 * Static guard so that repeated network-failure messages open at most one dialog until the
	 * user confirms it.
	 */
	private static boolean isDialogShow = false;
	/**
	 * Written by the isFileSize() method of the same name and read by onItemClick before it
	 * changes a selection.
	 */
	Boolean isFileSize = true;// 是否超过上限的标记
	private SafeForwardManager safeForwardManager;
	private SafeForwardGroupManager safeForwardGroupManager;
	private FriendFileTmpDb tmpDb;
	private FriendGroupDB groupDB;
	/**
	 * Kept equal to the number of entries in personsChecked, and never allowed above
	 * UIConfig.SELECT_PERSON_MAX_FORWARD.
	 */
	private int selectedNum = 0; // 记录点击发送的数量
	/**
	 * Keyed by list position with the header row already removed, so key 0 is groups.get(0).
	 */
	private SparseArray<FriendCircleGroup> personsChecked = new SparseArray<>(); // 存放选择的联系人
	private SparseArray<Boolean> checkedStatus = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_closefriendcircle);// 布局设置，导入新的布局文件
		AppManager.getAppManager().addActivity(this);

		Intent data = getIntent();
		// A missing extra leaves the static fromType untouched rather than resetting it to 0.
		if (data.hasExtra("Forward")) {
			fromType = data.getIntExtra("Forward", 0);
		}

		if (data.hasExtra("msgComimg")) {// 转发传来的消息
			isSendMessage = true;
			msgComingFrom = data.getIntExtra("msgComimg", 0);
			// Only a CHAT forward carries a serialized message bean; a SAFE forward uses
			// safefileList instead.
			if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
				if (data.hasExtra("message")) {
					bean = (MessageBean) data.getExtras().getSerializable("message");
				}
			}
		} else {
			isSendMessage = false;
		}

		obj = new Object();
		userDataDB = new UserDataDB(ac);
		db = new FriendGroupDB(ac);
		personalDb = new PersonalDb(ac);
		userdb = new UserDataDB(ac);
		tmpDb = new FriendFileTmpDb(ac);
		userId = ac.getLoginUserId();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		fileDb = new FriendCircleFileDb(ac);
		groupDB = new FriendGroupDB(ac);
		// Login password used in readyUploadFile to decrypt each safe file's random key before it
		// is re-encrypted for a group.
		password = PersonalService.getPersonalService(ac)
				.getLoginBasePassword(ac.getLoginUserId());
		getSettingInfo();

		// initView must run first, because the loading started by initData ends in handler code
		// that uses the adapter and indexBar created there.
		initView();
		initData();

		// Read from the local database now; the getSettingInfo callback reads it again once the
		// member info has been refreshed.
		isVip = userdb.getIsVip(userId);// 判断会员

		safeForwardManager = SafeForwardManager.getInstance();
		safeForwardGroupManager = SafeForwardGroupManager.getInstance();
		// Both forward managers report each finished item to mHandler_dismissDialog, which counts
		// them to decide when to close the screen.
		safeForwardManager.setmHandler_dialog(mHandler_dismissDialog);
		safeForwardGroupManager.setmHandler_dialog(mHandler_dismissDialog);

	}

	/**
	 * @Title: initView
	 * @Description 屏幕所有View的初始化
	 * @return void
	 */
	private void initView() {

		indexBar = (FriendGroupSlideBar) findViewById(R.id.sb_friend_Circle);
		btn_back = (Button) findViewById(R.id.btn_back_btn);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		listView = (ListView) findViewById(R.id.list_close_friend_circle_all);
		titleTv.setText(R.string.friend_open_btn);

		btn_back.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		// The right-hand send button is only found and wired in message-forward mode, so in other
		// modes it stays null and unclickable.
		if (isSendMessage) {// 用于判断转发的时候
			btn_right_bt = (Button) findViewById(R.id.btn_right_bt);
			btn_right_bt.setText(getString(R.string.message_send_bt));
			btn_right_bt.setOnClickListener(this);
		}
		// The header row shifts every adapter position by one, which is why onItemClick subtracts
		// 1 before using groups or the selection maps.
		listView.addHeaderView(new ImageView(this));
		// Floating letter overlay added straight to the WindowManager; it is not focusable or
		// touchable, so it never takes input from the list, and onDestroy must remove it.
		mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.contact_list_selection, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);

		adapter = new FriendGroupAdapter(FriendCircleGroups.this, groups);
		adapter.setMult(isSendMessage);
		listView.setSelector(new ColorDrawable(0));
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		// On every scroll callback the position-keyed check map is handed to the adapter again, so
		// rows drawn during scrolling get their check state from it.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
                adapter.setCheckStatus(checkedStatus);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long arg3) {
		// Ten or more selected files block any selection change and show a restriction toast
		// instead.
		if(safefileList.size()<=9){
			// Recomputes the isFileSize flag; if any file is over the size limit, a toast is shown
			// and the click changes nothing.
			isFileSize();
			if(isFileSize){
				// Drops the header offset: tapping the first group, at adapter position 1, gives
				// groups index 0.
				position = position - 1;
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.forward_contact_object_item_chekbox);
				// Below the maximum a click toggles the row; at the maximum only unchecking is
				// allowed, and checking shows a toast.
				if(selectedNum < UIConfig.SELECT_PERSON_MAX_FORWARD){
					if (!checkBox.isChecked()) {
						checkBox.setChecked(true);
						selectedNum++;
						personsChecked.put(position, groups.get(position));
						checkedStatus.put(position,true);
					} else {
						checkBox.setChecked(false);
						selectedNum--;
						personsChecked.delete(position);
						checkedStatus.put(position,false);
					}
				}else if (selectedNum == UIConfig.SELECT_PERSON_MAX_FORWARD){
					if (!checkBox.isChecked()) {
						Toast.makeText(FriendCircleGroups.this, getString(R.string.forward_max_size_group), Toast.LENGTH_SHORT).show();
					} else {
						checkBox.setChecked(false);
						selectedNum--;
						personsChecked.delete(position);
						checkedStatus.put(position,false);
					}
				}
			}
		}else{
			Toast.makeText(FriendCircleGroups.this, getString(R.string.forward_max_size_restrict), Toast.LENGTH_SHORT).show();
		}

		// This runs after the selection logic regardless of its outcome, so in upload mode every
		// row click also opens the validity-period popup.
		if (!isSendMessage && fromType == EnumType.InGroupType.FORWARD.value) {// 非消息转发且从转发入口进来时，用于设置时间
			menuWindow = new ValidTimePopup(FriendCircleGroups.this, itemsOnClick, isVip);// 此处提供itemOnClick,传递一个View.OnClickListener给其它类
			menuWindow.showAtLocation((View) findViewById(R.id.friend_circle_group_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}

	/**
	 * Each popup button first closes the popup, then records the validity type and starts
	 * requestSpace; the permanent option does this only for members, and others get a toast with
	 * no request made.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.btn_friend_files_valide_seven_popup:// 7天
					validType = EnumType.FILEVALIDDY.SEVENDAY.value;
					requestSpace();
					break;
				case R.id.btn_friend_files_valide_thirty_popup:// 30天
					validType = EnumType.FILEVALIDDY.THIRTYDAY.value;
					requestSpace();
					break;
				case R.id.btn_friend_files_valide_forever_popup:// 永久有效
					if (isVip) {// 是会员判断
						validType = EnumType.FILEVALIDDY.FOREVER.value;
						requestSpace();
					} else {
						showShortToast(R.string.friend_person_undo_msg);
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		// With groups selected, message-forward mode asks for confirmation and upload mode opens
		// the validity popup; with none selected, only a toast is shown.
		switch (view.getId()) {
			case R.id.btn_back_btn:// 返回
				finish();
				break;
			case R.id.btn_right_bt:// 标题栏，右边按钮
				if (personsChecked != null && personsChecked.size() > 0) {
					if (isSendMessage) {
						showSendMultiDialog(personsChecked);
					} else if (fromType == EnumType.InGroupType.FORWARD.value) {
						menuWindow = new ValidTimePopup(FriendCircleGroups.this, itemsOnClick, isVip);// 此处提供itemOnClick,传递一个View.OnClickListener给其它类
						menuWindow.showAtLocation((View) findViewById(R.id.friend_circle_group_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				} else {
					showShortToast(R.string.long_more_forward_sure_to_send_chose_circle_obj);
				}
				break;
		}
	}

	public void initData() {
		// Passes 0 as lastTime for the remote group request.
		getRemoteData(0);// 初始化时，从远端获取数据
	}

	/**
	 * Shows a progress dialog unless one is already visible, then runs the request on a cached
	 * pool thread. The Message is obtained here but filled and sent from the worker, so each call
	 * sends exactly one message.
	 */
	private void getRemoteData(final long typeTime) {
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = UIHelper.createProgressBarDialog(FriendCircleGroups.this, getString(R.string.dialog_loading));
			mDialog.show();
		}
		final Message msg = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				FriendCircleGroupList FCList = null;
				Map<String, Object> Params = new HashMap<String, Object>();
				try {
					Params.put("lastTime", typeTime);
					FCList = BusinessClient.getBusinessClient().getFriendGroup(ac, Params);
					// On success the groups are saved locally and avatar downloads start on this
					// same thread before RESULT_GROUP_GET_ALL asks the handler to reload from the
					// database.
					if (FCList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
						// 将密友圈数据写入到本地数据库
						BusinessService.getBusinessService(ac).saveFriendGroup_All(FCList, userId, 1);
						getImageFiles(FCList, AppConfig.GROUP_AVATAR_DIR);
						msg.what = RESULT_GROUP_GET_ALL;
						handler.sendMessage(msg);
					} else {
						// A non-success error code goes out as code 100 with the error message
						// attached; the handler only closes the progress dialog for it.
						msg.what = 100;
						msg.obj = FCList.getErrorMsg();
						handler.sendMessage(msg);
					}
				} catch (AppException e) {
					// A request failure goes out as -1; the handler shows the exception toast and
					// still falls back to locally stored groups.
					msg.obj = e;
					msg.what = -1;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 获取头像
	 *
	 * @param list 领域模型
	 */
	public void getImageFiles(final FriendCircleGroupList list, final String dir) {
		// Hooks an IGetHeadPortrait callback into GetImageFileResource: Start asks for each
		// group's avatar, and updateSql stores each downloaded path in the group table.
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		GetImageFileResource.IGetHeadPortrait headDownload = new GetImageFileResource.IGetHeadPortrait() {

			@Override
			public void Start() {
				// 获取组头像资源
				List<FriendCircleGroup> groups = list.getFCList();
				if (groups != null && groups.size() > 0) {
					for (FriendCircleGroup group : groups) {
						// Only groups whose getIsDelete() returns 1 have their avatar requested.
						if (group.getIsDelete() == 1)
							getImage.getSingle(group.getGroupAvatar(), group.getLocalAvatar(),
									group.getGroupID());
					}
				}
			}

			@Override
			public void getErrorInfo(String e) {
			}

			@Override
			public void updateSql(long id, String filePath) {
				// 更新数据库头像
				db.updateGroupImg(userId, id, filePath);
			}

			@Override
			public void complete() {
			}
		};
		getImage.setHeadInterFace(headDownload);
		getImage.getStartImageFiles();
	}

	/**
	 * Handler处理 主要用于界面更新和逻辑代码
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RESULT_GROUP_FRESH_VIEW:// 刷新页面列表
					// The group objects in newList are the same objects that are copied into
					// groups, so the letters set in the loop are visible to the sort that follows.
					List<FriendCircleGroup> newList = (List<FriendCircleGroup>) msg.obj;
					groups.clear();
					groups.addAll(newList);
					for (FriendCircleGroup friendGroup : newList) {
						String gName = friendGroup.getGroupName();
						String name = Util.getPinYinHeadChar(gName);
						friendGroup.setLetter(name);
					}
					// Sorting has to come after the letters are set, because FriendGroupPinyin
					// orders the groups using them.
					Collections.sort(groups, new FriendGroupPinyin());
					adapter.notifyDataSetChanged();
					indexBar.setListView(listView);
					break;
				case RESULT_GROUP_GET_ALL:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					getLocalData();// 从本地获取数据
					break;
				case RESULT_GROUP_HAS_DEL:// 后台返回该密友圈已不存在
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					// Missing keys fall back to -1; the space check in requestSpace sends only
					// groupId, so fileId is -1 on that path.
					Bundle bundle = msg.getData();
					final long groupId = bundle.containsKey("groupId") ? bundle.getLong("groupId") : -1;
					final long fileId = bundle.containsKey("fileId") ? bundle.getLong("fileId") : -1;
					// The dialog appears only while this screen is the top activity; confirming it
					// deletes the matching temporary upload record and reloads the list.
					if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendCircleGroups")) {
						UIHelper.showDialog(AppManager.getAppManager().currentActivity(), getString(R.string.dialog_title_user),
								getString(R.string.friend_file_group_has_del_upf),
								3, new Handler() {
									@Override
									public void dispatchMessage(Message msg) {
										if (msg.what == 1) {
											tmpDb.deleteFile(userId, groupId, fileId);
											getLocalData();
										}
									}
								});
					}
					break;
				case RESULT_GROUP_SPACE_NOT_ENOUGH:// 密友圈空间不足
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					// Confirming the space warning closes this screen and clears the
					// network-dialog guard.
					if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendCircleGroups")) {
						UIHelper.showDialog_public(
								AppManager.getAppManager().currentActivity(),
								getString(R.string.dialog_title_user),
								getString(R.string.friend_file_group_space_not_enough),
								1, "",
								getString(R.string.i_know), new Handler() {
									@Override
									public void dispatchMessage(Message msg) {
										if (msg.what == 1) {
											isDialogShow = false;
											finish();
										}
									}
								});
					}
					break;
				case RESULT_GROUP_NET_NOT_WELL:// 网络连接有问题
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					// Upload failures and space checks can both send this code many times; the
					// static flag lets only the first one open a dialog.
					if (!isDialogShow) {
						isDialogShow = true;
						if (ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendCircleGroups")) {
							UIHelper.showDialog_public(
									AppManager.getAppManager().currentActivity(),
									getString(R.string.dialog_title_user),
									getString(R.string.friend_file_group_space_net_failed),
									1, "",
									getString(R.string.i_know), new Handler() {
										@Override
										public void dispatchMessage(Message msg) {
											if (msg.what == 1) {
												isDialogShow = false;
												finish();
											}
										}
									});
						}
					}
					break;
				case 100:// 后台返回异常
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					break;
				case 99:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					showShortToast(getString(R.string.friend_file_special_file_uploading));
					break;
				case -1:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					if (msg.obj != null) {
						((AppException) msg.obj).makeToast(FriendCircleGroups.this);
					}
					getLocalData();
					break;
				default:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					break;
			}
		}
	};

	/**
	 * @Title: getLocalData
	 * @Description: 从本地中取出所有的圈子
	 * @return void
	 */
	private void getLocalData() {
		final Message msg = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// Reads the stored groups for this user (flag 1 and the current password type) off
				// the main thread, then sends them as RESULT_GROUP_FRESH_VIEW.
				FriendCircleGroupList list_tmp = db.getFriendCircleGroupList(userId, 1, ac.getLoginPasswordType());
				List<FriendCircleGroup> list = list_tmp.getFCList();
				msg.what = RESULT_GROUP_FRESH_VIEW;
				msg.obj = list;
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * <p>
	 * Description: 获得需要上传文件的总大小
	 * </P>
	 *
	 */
	public long getUploadFileTotalSize() {
		// Sum of the sizes of all selected files, 0 for an empty list; for sizes 1, 2 and 0.5 MB
		// it returns 3.5 MB. requestSpace checks this total against each group's space.
		long totalSize = 0;
		for (SafeFile safeFile : safefileList) {
			totalSize = totalSize + safeFile.getSize();
		}
		return totalSize;
	}

	public void showSendDialog(final FriendCircleGroup groupItem) {
		long maxFileLength = 0;
		// The per-file limit depends on membership. Each file is checked on its own: with a limit
		// L, a file of L/2 is uploaded while one of 2L only shows a toast, and the loop goes on
		// with the next file.
		if (isVip) {
			maxFileLength = UIConfig.UPLOAD_FILE_MAX_LENGTH_VIP;// 20M
		} else {
			maxFileLength = UIConfig.UPLOAD_FILE_MAX_LENGTH_NOT_VIP;// 5M
		}

		for (SafeFile sf : safefileList) {
			// Existence and size are checked on the large path, while saveUploadFile records the
			// encrypted path as the file to upload.
			File safe = new File(sf.getLargePath());
			if (safe.exists()) {
				if (safe.length() <= maxFileLength) {// 对文件大小的判断
					readyUploadFile(sf, groupItem);
				} else {
					ac.showToastShortCenter(getString(R.string.friend_file_max_length,
							UnitConversion.getConverValue(maxFileLength)));
				}
			} else {// 本地文件不存在
				ac.showToastShortCenter(getString(R.string.friend_file_local_has_not_found));
			}
		}
	}

	/**
	 * <p>
	 * Description: 确认后逐个检查所选密友圈的空间，空间足够则上传文件
	 * </P>
	 */
	public void requestSpace() {

		// Does nothing with no selection; with no network it shows the network dialog and never
		// asks for confirmation.
		if (personsChecked != null && personsChecked.size() > 0) {
			if (!NetworkHelper.isNetConnected(ac)) {
				sendMessageToHandler(RESULT_GROUP_NET_NOT_WELL, null);
			} else {
				final int size = personsChecked.size();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < size; i++) {
					FriendCircleGroup group = personsChecked.valueAt(i);
					if (group != null) {
						sb.append(group.getGroupName()).append(",");
					}
				}
				if (sb.length() > 0)
					sb.setLength(sb.length() - 1);
				// The forever type gets its own label; any other type shows the validType value
				// followed by the deadline text.
				String timeTitle;
				if (validType.equals(EnumType.FILEVALIDDY.FOREVER.value)) {
					timeTitle = getString(R.string.friend_circle_file_forwad_valid_forever);
				} else {
					timeTitle = validType + getString(R.string.friend_file__deadline_time_text);
				}

				UIHelper.showDialog_public(FriendCircleGroups.this,
						getString(R.string.dialog_title_user),
						getString(R.string.upload_file_to_friend_circle_wran,
								timeTitle),
						2, "", "",
						new Handler() {// 点击确定，上传文件
							// 判断是点击确定还是取消
							@Override
							public void dispatchMessage(Message msg) {
								// Only code 1, the confirm button, starts the work; any other code
								// is ignored.
								switch (msg.what) {
									case 1:
										isGotoGroupFiles = true;
										ThreadPoolManager.setThreadToCachePool(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent();
												// One-element array so the anonymous space callbacks
												// can clear the flag, since captured locals must be
												// effectively final.
												final boolean[] isContinue = new boolean[]{true};
												long totalSize = getUploadFileTotalSize();
												for (int j = 0; j < size; j++) {
													final FriendCircleGroup groupItem = personsChecked.valueAt(j);

													// The group id is added to the result only when
													// exactly one group was chosen.
													if (size == 1) {
														intent.putExtra("groupId", groupItem.getGroupID());
													}
													if (groupItem != null) {
														// 判断空间足够，就发送上传请求，不够就直接提示
														FriendCircleSpace.isFriendSpaceEnough(totalSize, groupItem.getGroupID(),
																ac, new FriendCircleSpace.FriendSpaceInterface() {
																	@Override
																	public void spaceNotEnough() {
																		sendMessageToHandler(RESULT_GROUP_SPACE_NOT_ENOUGH, null);
																		isContinue[0] = false;
																	}

																	@Override
																	public void groupNotExist() {// 表明从后台获取该群组不存在
																		Bundle bundle = new Bundle();
																		bundle.putLong("groupId", groupItem.getGroupID());
																		sendMessageToHandler(RESULT_GROUP_HAS_DEL, bundle);
																	}

																	@Override
																	public void spaceDetail(long used, long total) {
																		// Keeps the highest used value reported across the
																		// checked groups, together with its total.
																		if (fGused < used) {// 用于记录最大使用
																			fGused = used;
																			fGtotal = total;
																		}
																	}

																	@Override
																	public void netNotExist() {
																		sendMessageToHandler(RESULT_GROUP_NET_NOT_WELL, null);
																		isContinue[0] = false;
																	}

																	@Override
																	public void spaceEnough() {
																		showSendDialog(groupItem);
																	}
																});
													}
													// If a callback has already cleared the flag when
													// this runs, the method returns without setResult or
													// finish, and the handler dialog closes the screen
													// when the user confirms it.
													if (!isContinue[0])
														return;
												}
												setResult(Activity.RESULT_OK, intent);
												FriendCircleGroups.this.finish();

											}
										});
										break;
								}
							}
						});
			}
		}
	}

	// 上传文件
	public synchronized void uploadFileToGroup(Map<String, Object> params, final FriendFileTmp fileTmp,
											   final FriendCircleGroup groupItem) {
		// Before the transfer starts, the temporary record is set to the status the code calls
		// CANCEL; the same status is written on each progress update.
		this.tmpDb.updateUpdateFile(userId, fileTmp.getFileID(), groupItem.getGroupID(), fileTmp.getFileSize(), EnumType.FileControlStatus.CANCEL.value);
		try {
			File file = new File(fileTmp.getFilePath());
			// If the file is missing, nothing is started and the record stays in the status set
			// above.
			if (file.exists()) {
				final long fileLength = file.length();
				Map<String, String> filePaths = new HashMap<String, String>();
				filePaths.put("files", fileTmp.getFilePath());
				// The upload is keyed by the file id as a string and registered with
				// UpDownloadManager, so getErrorInfo can find and stop it later.
				HttpUploadedFile uploadFile = new HttpUploadedFile(
						AppContext.getApplication(), fileTmp.getFileID() + "",
						Urls.getInstance().getFRIEND_CIRCLE_UPLOAD_GROUP_FILE(),
						params, filePaths,
						new HttpUploadedFile.IUploadFile() {
							@Override
							public void setProgress(int progress) {
								// Only even percentages are forwarded, so for example 1 and 3 are
								// skipped and 2 and 4 are broadcast.
								if (progress % 2 == 0) {
									updateProgress(fileTmp, progress);
								}
							}

							@Override
							public void uploadComplete(InputStream is) {
								if (is != null) {
									Result result = Result.parse(
											AppContext.getApplication(), is);
									String key = result.getErrorCode();
									if (key != null) {
										// On success the uploaded length is added to fGused, the
										// temporary record and the manager entry are removed, and
										// both the completion and the usage broadcasts are sent.
										if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
											fGused = fGused + fileLength;
											FriendCircleGroups.this.tmpDb.deleteFile(
													fileTmp.getUserId(),
													fileTmp.getGroupId(),
													fileTmp.getFileID());
											UpDownloadManager.removeUpload(fileTmp.getFileID() + "");

											sendUploadComplement(fileTmp, key);
											// 回页面更新页面
											sendBroadcastUpdateFiles(fGused, fGtotal);
										} else if (key.equals(UIConfig.FRIEND_CIRCLE_FILE_SPACE_NOT_ENOUGH)) {
											sendUploadComplement(fileTmp, key);
										}
									}
								}
							}

							@Override
							public void getErrorInfo(String text) {
								// 网络请求出错
								if (fileTmp != null) {
									if (UpDownloadManager.getUpload(fileTmp.getFileID() + "") != null) {
										UpDownloadManager.getUpload(fileTmp.getFileID() + "").stop();
									}
									fileTmp.setUploadState(EnumType.FileControlStatus.FAILED.value);
									FriendCircleGroups.this.tmpDb.updateUpdateFile(userId, fileTmp.getFileID(), groupItem.getGroupID(), fileTmp.getFileSize(), EnumType.FileControlStatus.FAILED.value);
								}
								sendMessageToHandler(RESULT_GROUP_NET_NOT_WELL, null);
							}

							@Override
							public void pauseOrStop() {
							}
						});
				UpDownloadManager.setUpload(fileTmp.getFileID() + "", uploadFile);
				uploadFile.start();
			}
		} catch (Exception e) {
			// Any exception while setting up the upload marks the record FAILED.
			this.tmpDb.updateUpdateFile(userId,
					fileTmp.getFileID(), groupItem.getGroupID(), fileTmp.getFileSize(),
					EnumType.FileControlStatus.FAILED.value);
		}
	}

	private static long lastFileId = 0L;

	/**
	 * Produces strictly increasing ids across all instances and threads: if the last id was 1000
	 * and the clock still reads 1000, the result is 1001; if the clock reads lower than the last
	 * id, it also returns the last id plus 1.
	 */
	private static synchronized long nextFileId() {
		long now = System.currentTimeMillis();
		lastFileId = now > lastFileId ? now : lastFileId + 1;
		return lastFileId;
	}

	public FriendFileTmp saveUploadFile(SafeFile safeFile, String strValid,
										String encryRandomKey, long groupId) {
		// The record starts with currentSize 0 and takes its id from nextFileId, so two files
		// saved in the same millisecond still get different ids.
		FriendFileTmp tmpFile = new FriendFileTmp();
		tmpFile.setUserId(userId);
		tmpFile.setGroupId(groupId);
		tmpFile.setFileID(nextFileId());
		tmpFile.setFileName(safeFile.getName());
		tmpFile.setFilePath(safeFile.getEncryPath());
		tmpFile.setSerPath(Urls.getInstance().getFRIEND_CIRCLE_UPLOAD_GROUP_FILE());
		tmpFile.setFileSize(safeFile.getSize());
		tmpFile.setCurrentSize(0L);
		tmpFile.setFileType(safeFile.getFileType());
		tmpFile.setValidDay(strValid);
		tmpFile.setRandomKey(encryRandomKey);
		tmpFile.setCreateTime(System.currentTimeMillis());
		tmpDb.saveFriendFileTmp(tmpFile, userId, groupId);
		return tmpFile;
	}

	/**
	 * <p>
	 * Description: 对于密组首页界面，需要更新上传进度
	 * </P>
	 *
	 * @param file
	 */
	public void sendBroadcastUpdateUpload(FriendFileTmp file) {
		Bundle bundler = new Bundle();
		bundler.putSerializable("file", file);
		UIHelper.startRefreshData(ac, bundler, "action.refresh.friend.circle.file");
	}

	/**
	 * <p>
	 * Description: 对于密圈文件页面，在上传文件列表中，需要更新使用情况
	 * </P>
	 *
	 * @param used  已使用空间大小
	 * @param total 服务器空间功能总大小
	 */
	public void sendBroadcastUpdateFiles(long used, long total) {
		Bundle bundle = new Bundle();
		bundle.putLong("used", used);
		bundle.putLong("total", total);
		UIHelper.startRefreshData(ac, bundle, "action.refresh.friend.circle.update.filespage");// 发送更新页面动作
	}

	/**
	 * <p>
	 * Description: 刷新需要上传文件列表，更新信息时候，发送广播
	 * </P>
	 *
	 * @param file   文件信息
	 * @param status 返回状态
	 */
	public void sendUploadComplement(FriendFileTmp file, String status) {
		Bundle bundler = new Bundle();
		bundler.putSerializable("file", file);
		bundler.putString("httpstatus", status);
		UIHelper.startRefreshData(ac, bundler, "action.refresh.friend.circle.uploadfile.succ");
	}

	/**
	 * <p>
	 * Description: 刷新需要上传文件列表，开始上传，做一次记录
	 * </P>
	 */
	public void sendUploadPrepare(FriendFileTmp file) {
		Bundle bundler = new Bundle();
		bundler.putSerializable("file", file);
		UIHelper.startRefreshData(ac, bundler, "action.refresh.friend.circle.uploadfile.prepare");
	}

	/**
	 * @Title: readyUploadFile
	 * @Description: 发送上传请求
	 * @return void
	 */
	public void readyUploadFile(SafeFile safeFile, FriendCircleGroup groupItem) {
		try {
			// Key chain: the file's random key is decrypted with the login password, the group key
			// is decrypted with the app key, and the random key is then re-encrypted with the
			// group key. The result goes out as the "key" parameter and is stored in the temporary
			// record.
			String decryrandomKey = AESFileUtils.decryptText(safeFile.getRandomKey(), password);
			String key = AESFileUtils.decryptText(groupItem.getPubkey(), AppConfig.APP_ENCRYPTO_KEY);
			String pubKey = AESFileUtils.encryptText(decryrandomKey, key);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("groupID", groupItem.getGroupID());
			params.put("day", validType);
			params.put("key", pubKey);
			params.put("fileType", safeFile.getFileType());
			params.put("localFileName", safeFile.getName());
			// Duration is only sent for video files.
			if (safeFile.getFileType() == EnumType.SafeFileType.VIDEO.value) {
				params.put("duration", safeFile.getTimeLength());
			}

			FriendFileTmp tmpFile = saveUploadFile(safeFile, validType,
					pubKey, groupItem.getGroupID());// 保存至本地文件表中，以便后续出现问题可重传
			// Writes the status again straight after the record is saved, before the transfer is
			// started.
			tmpDb.updateUpdateFile(userId, tmpFile.getFileID(), groupItem.getGroupID(), tmpFile.getFileSize(), EnumType.FileControlStatus.CANCEL.value);
			// 大小的判断已经在外部作过

			uploadFileToGroup(params, tmpFile, groupItem);// 执行网络请求
			sendUploadPrepare(tmpFile);// 上传前发送广播
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Description: 跳转到密友圈文件页面
	 * </P>
	 */
	public void gotoFriendFilePage(long groupId) {
		Intent intent = new Intent(FriendCircleGroups.this, FriendCircleFiles.class);
		intent.putExtra("groupId", groupId);// 主要是群组标志
		intent.putExtra("fresh", "fresh");
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * @Title: sendMessageToHandler
	 * @return void
	 */
	public void sendMessageToHandler(final int what, final Bundle bundle) {
		// The handler was created on the main thread, so pool threads and network callbacks can
		// call this to get their UI work done there; the bundle is optional.
		final Message msg = handler.obtainMessage();
		msg.what = what;
		if (bundle != null)
			msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * <p>
	 * Description: 更新进度值
	 * </P>
	 *
	 * @param fileTmp  存放的文件信息
	 * @param progress 进度值信息
	 */
	public void updateProgress(final FriendFileTmp fileTmp, final int progress) {
		// Changes the state and percent on the same FriendFileTmp object the upload uses, then
		// sends it with a plain sendBroadcast, not through UIHelper.
		Intent intent = new Intent("action.refresh.friend.circle.uploadfile.progress");
		fileTmp.setUploadState(EnumType.FileControlStatus.CANCEL.value);
		fileTmp.setPercent(progress);
		Bundle bundle = new Bundle();
		bundle.putSerializable("file", fileTmp);
		bundle.putInt("progress", progress);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}


	/**
	 * Method: getSettingInfo
	 *
	 * @Description: 获取最新会员信息
	 */
	private void getSettingInfo() {
		// Errors are ignored; on completion the membership flag is read again from the local user
		// table.
		FriendGroupUtils.getInstance().getSettingInfo(userId, new FriendGroupUtils.IGetValue() {
			@Override
			public void getError(String ex) {
			}

			@Override
			public void complete() {
				isVip = userdb.getIsVip(userId);
			}
		});

	}

	/**
	 * <p>
	 * Description: 设置所选的安全存储文件
	 * </P>
	 */
	public static void setSelectSafeFile(List<SafeFile> files) {
		// Clears and refills the same static list rather than replacing it, so every reader keeps
		// seeing one shared list object.
		safefileList.clear();
		safefileList.addAll(files);
	}

	protected void showSendMessageDialog(final FriendCircleGroup group) {
		String groupMark = group.getGroupName();
		UIHelper.showDialog(AppManager.getAppManager().currentActivity(),
				getString(R.string.long_more_forward_sure_to_send), groupMark,
				2, new Handler() {

					@Override
					public void dispatchMessage(Message msg) {
						if (msg.what == 1) {
							if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
								mDialog = UIHelper.createProgressBarDialog(FriendCircleGroups.this,
										getString(R.string.dialog_loading));
								mDialog.show();
							}
							ThreadPoolManager.setThreadToCachePool(new Runnable() {
								@Override
								public void run() {
									long loginUserId = ac.getLoginUserId();// 获取自己的ID
									Chat chat = MessageService.getMessageService(ac).getGroupChatDetails(loginUserId, group.getGroupID(), EnumType.CHATTYPE.GROUP.value);// 获取群组会话
									if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
										gotoSendMessage(chat, bean);
									} else if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
										safeFileForward(chat);
									}
								}
							});
						}
					}
				});
	}

	protected void showSendMultiDialog(final SparseArray<FriendCircleGroup> choseGroups) {
		UIHelper.showDialog_public(
				FriendCircleGroups.this,
				getString(R.string.dialog_title_user),
				getString(R.string.long_more_forward_sure_to_send_chose_circle),// 提示语
				2, "", "",
				new Handler() {// 点击确定，发送消息
					// 判断是点击确定还是取消
					@Override
					public void dispatchMessage(Message msg) {
						// Only code 1, the confirm button, starts sending; in SAFE mode a progress
						// dialog is shown first and closed later by the completion counter.
						switch (msg.what) {
							case 1:
								if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
									mDialog = UIHelper.createProgressBarDialog(FriendCircleGroups.this,
											getString(R.string.dialog_loading));
									mDialog.show();
								}
								ThreadPoolManager.setThreadToCachePool(new Runnable() {
									@Override
									public void run() {
										long loginUserId = ac.getLoginUserId();// 获取自己的ID
										// chatCount is set before any file forward starts, because
										// mHandler_dismissDialog and safeFileForward compare their
										// counts against files × chatCount.
										chatCount = choseGroups.size();
										// Reset here; gotoSendMessage sets it when a target is the
										// chat the message came from.
										isResult = false;
										for (int i = 0; i < chatCount; i++) {
											FriendCircleGroup group = choseGroups.valueAt(i);
											if (group != null) {
												Chat chat = MessageService.getMessageService(ac).getGroupChatDetails(loginUserId, group.getGroupID(), EnumType.CHATTYPE.GROUP.value);// 获取群组会话
												if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
													gotoSendMessage(chat, bean);
												} else if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
													safeFileForward(chat);
												}
											}
										}
										// If no target matched the source chat, a plain RESULT_OK
										// with no data is returned; otherwise the intent set by
										// gotoSendMessage is kept.
										if (!isResult)
											setResult(Activity.RESULT_OK);
										FriendCircleGroups.this.finish();
									}
								});
								break;
						}
					}
				});
	}

	/**
	 * True once gotoSendMessage has put the rebuilt message into the result intent instead of
	 * sending it.
	 */
	private boolean isResult = false;

	/**
	 * Builds a new outgoing message from sendBean with the sender's own profile as author. It
	 * either hands the message back to the caller or sends it to a group chat, and in both cases
	 * updates the chat entry.
	 */
	protected void gotoSendMessage(Chat chat, MessageBean sendBean) {
		long loginUserId = ac.getLoginUserId();// 获取自己的ID
		long friendId = chat.getFriendId();
		MessageBean newBean = new MessageBean();

		UserBean userBean = personalDb.getMyInfo(loginUserId);
		newBean.setFriendNiCheng(userBean.getNiCheng());
		newBean.setFriendNickName(userBean.getNiCheng());
		newBean.setFriendAvatar(userBean.getHeadLocalPath());
		newBean.setFromId(loginUserId);
		newBean.setNickName(chat.getNickName());
		newBean.setAvatar(chat.getAvatar());
		// The new client id is also stored as the chat's last message id, linking the chat entry
		// to this message.
		String messageId = UUID.randomUUID().toString();
		newBean.setClientMsgId(messageId);
		chat.setLastMessageId(messageId);
		newBean.setMessageType(sendBean.getMessageType());
		newBean.setDecryptContent(sendBean.getDecryptContent());
		newBean.setTimeLength(sendBean.getTimeLength());
		long l = System.currentTimeMillis() / 1000L;
		long sendTime = System.currentTimeMillis() + ac.getServerTime() * 1000L;
		newBean.setUpdateTime(sendTime);
		newBean.setImageWidth(sendBean.getImageWidth());
		newBean.setImageHeight(sendBean.getImageHeight());
		newBean.setChatId(chat.getChatId());
		newBean.setUserId(loginUserId);
		newBean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
		newBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		newBean.setShowData(true);
		// A link has its text and URL joined into one content string and carries no file fields; a
		// local file keeps its encrypted content and random key, marked as not yet decrypted;
		// anything else gets the plain decrypted content.
		if (sendBean.getMessageType().equals(EnumType.MessageType.LINK.value)) {
			newBean.setContent(sendBean.getLinkContent() + sendBean.getLinkUrl());
		} else {
			if (sendBean.getMessageType().equals(
					EnumType.MessageType.LOCAL_FILE.value)) {
				newBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
				newBean.setDecryptStatus(EnumType.DecryptStatus.NOT_YET.value);
				newBean.setContent(sendBean.getContent());
				newBean.setRandomKey(sendBean.getRandomKey());

			} else {
				newBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
				newBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
				newBean.setContent(sendBean.getDecryptContent());
			}
			newBean.setFileName(sendBean.getFileName());
			newBean.setFileType(sendBean.getFileType());
			newBean.setFileSize(sendBean.getFileSize());
		}


		// The chat's friend id is used as the group key here, and when a group is found its id
		// also becomes the message's friend id.
		FriendCircleGroup group = groupDB.getFriendCircleGroup(loginUserId, chat.getFriendId());
		if (group != null) {
			newBean.setGroupMark(group.getMark());
			newBean.setGroupName(group.getGroupName());
			newBean.setGroupAvatar(group.getGroupAvatar());
			newBean.setGroupID(group.getGroupID());
			newBean.setFriendId(group.getGroupID());
		}

		long sendFriendId = sendBean.getFriendId();
		// When the target chat is the one the source message belongs to, the message is not sent
		// from here; it goes back in the result intent. Otherwise only chats flagged as groups get
		// a SendGroupMessageAsyncTask.
		if (friendId == sendFriendId) {
			Intent intent = new Intent();
			intent.putExtra("message", newBean);
			setResult(Activity.RESULT_OK, intent);
			isResult = true;
		} else {
			if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
				new SendGroupMessageAsyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, newBean);
			}
		}
		// Runs in both branches, so the chat's user and update time are always refreshed and
		// saved.
		chat.setUserId(loginUserId);
		chat.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);
		MessageService.getMessageService(ac).updateGroupChartList(chat);
	}


	public void safeFileForward(final Chat chat) {
		int index = 0;
		// index counts the files handled in this call, from 1 up to safefileList.size().
		for (final SafeFile file : safefileList) {
			++index;
			// A note or a link has no file path.
			boolean isExistFile = file.getLargePath() != null && new File(file.getLargePath()).exists();
			// Files whose name ends in ".gif", ignoring case, count as present even when no file
			// is found at their path.
			if (!TextUtils.isEmpty(file.getName())) {
				if (file.getName().toLowerCase().endsWith(".gif")) {
					isExistFile = true;
				}
			}
			if (isExistFile || (file.getFileType() == EnumType.SafeFileType.TEXT.value)
					|| (file.getFileType() == EnumType.SafeFileType.LINK.value)) {
				chat.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000L);
				// Only chats flagged as groups are given to SafeForwardGroupManager, which later
				// reports completion to mHandler_dismissDialog.
				if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
					SafeForwardGroupManager.getInstance().startUpdate(chat, file);
				}
			} else {
				// Closes the progress dialog and the screen when the missing file is the last one
				// counted; for example, with 3 files and chatCount 1 this happens at index 3.
				if ((index) == safefileList.size() * chatCount) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						finish();
					}
				}
				// post runs the toast on the main thread without calling handleMessage, so a
				// missing file is not counted as a completion.
				mHandler_dismissDialog.post(new Runnable() {
					@Override
					public void run() {
						ac.showToastShortCenter(getString(R.string.friend_file_local_has_not_found, file.getName()));
					}
				});

			}

		}
	}

	private Handler mHandler_dismissDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message counts one finished forward; when the count reaches files × groups, for
			// example 2 files to 3 groups gives 6, the screen closes. In SAFE mode it closes only
			// if the progress dialog is still showing.
			iNumBer = iNumBer + 1;
			if (iNumBer == (safefileList.size() * chatCount)) {
				if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						finish();
					}
				} else {
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		// Removes the overlay added to the WindowManager in initView.
		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
	}

	// 判断：发送的文件自身大小是否是在可上传的文件大小范围内，如果超过则提示用户'超限'。
	public void isFileSize() {
		// Membership comes from the invite info record here, not from the isVip field.
		IntegralInfo CloudLocalData = userDataDB.getInviteInfo(ac.getLoginUserId());// 完整数据
		Boolean settingMember = CloudLocalData.getVip();
		try {
			int fileTotalSize;
			// Stops at the first file over the limit, setting the flag false and showing a toast;
			// for a limit L, files of L/2 and 2L end with false. An empty list leaves the previous
			// value.
			for (SafeFile safe : safefileList) {
				fileTotalSize = (int) safe.getSize();
				if (settingMember) {
					if (fileTotalSize <= UIConfig.UPLOAD_FILE_MAX_LENGTH_VIP) {// 20M
						isFileSize = true;
					} else {
						isFileSize = false;
						Toast.makeText(FriendCircleGroups.this,getString(R.string.forward_max_file_size_restrict_Member),Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					if (fileTotalSize <= UIConfig.UPLOAD_FILE_MAX_LENGTH_NOT_VIP) {// 5M
						isFileSize = true;
					} else {
						isFileSize = false;
						Toast.makeText(FriendCircleGroups.this,getString(R.string.forward_max_file_size_restrict_civilian),Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as the member flag being unavailable, sets the flag to true.
			isFileSize = true;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including a return from another screen, clears both selection maps and the
		// count, then redraws the rows unchecked.
		checkedStatus.clear();
		personsChecked.clear();
		selectedNum = 0;
		adapter.setCheckStatus(checkedStatus);
		adapter.notifyDataSetChanged();
	}
}
