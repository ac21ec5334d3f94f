/*
 * Lets the user forward one chat message or a batch of safe files to recent chats, a new chat, a
 * new group or a friend circle, or upload the files to a cloud folder. init reads the launch
 * extras, connects the two forward managers to a completion handler, builds the multi-select list
 * and loads chats in the background. The send button asks for confirmation, then sends to each
 * selected target on a pool thread through gotoSendMessage or safeFileForward. The message bean
 * and file list are static, so a caller fills the file list through setSelectSafeFileEncry before
 * starting this screen. Child screens return through onActivityResult, which passes their result
 * up or starts the cloud upload, and a connectivity receiver keeps isConnectNet and the global 3G
 * flag current.
 */
package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ChatAdapter;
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
import com.dortarex.mixin.app.net.SendMessageAsyncTask;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.HttpUploadedFile;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.ui.CloudFolderListActivity;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.ui.FriendCircleGroups;
import com.dortarex.mixin.friend.utils.SafeForwardGroupManager;
import com.dortarex.mixin.friend.utils.SafeForwardManager;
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout comes from the annotation, and fields marked ViewById are bound before init runs,
 * which is why init can use titleTv and nearChatLv directly.
 */
@EActivity(R.layout.message_forward)
public class Forward extends BaseActivity {

	private final String TAG = "Forward";

	private Context mContext;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.lv_message_forward_near_chat)
	ListView nearChatLv;
	private ChatAdapter adapter;
	private List<Chat> chats = new ArrayList<Chat>();
	FrameLayout safeFilesChatFl;
	FrameLayout createNewGroupFl;
	@ViewById(R.id.fl_message_forward_create_new_chat)
	FrameLayout createNewChatFl;
	TextView safeFilesChatFlHead;
	private Button btn_right_bt;
	private FriendGroupDB groupDB;
	private PersonalDb personalDb;
	private final int CREATE_NEW_CHAT = 0;
	private final int SHOW_DIALOG_FOR_ERROR = 1003;
	//1004:云空间获取失败
	private final int SHOW_DIALOG_FOR_GETSPACE_ERROR = 1004;
	// 上传至云
	private final int UPLOAD_CLOUD_FILE = 1;
	// 上传至云的操作失败提醒
	private final int UPLOAD_CLOUD_FILE_FAILED_INFOS = 2;
	// 上传至云成功提醒
	private final int UPLOAD_CLOUD_FILE_SUCCESS_INFOS = 3;
	// 上传至群
	private final int UPLOAD_GROUP_FILE = 4;
	/**
	 * Static, so the value outlives a single instance and is read by showNetworkHint and
	 * gotoSendMessage even when the launch carried no message; init replaces it only for CHAT
	 * launches that include a message extra.
	 */
	private static MessageBean bean = new MessageBean();
	/**
	 * Static and filled only through setSelectSafeFileEncry; its size drives the file-count limit,
	 * the size checks and the completion count in mHandler_dismissDialog.
	 */
	private static List<SafeFile> safefileList = new ArrayList<SafeFile>();
	private SendMessageAsyncTask aSendMessageAsyncTask;
	/**
	 * Launch mode from the msgComimg extra, compared against the CHAT and SAFE values of
	 * EnumType.ForwardMsgType; 0 when the extra is missing.
	 */
	private int msgComingFrom = 0;
	private Dialog mDialog = null;
	/**
	 * Count of completion messages seen by mHandler_dismissDialog; it is never reset here, so it
	 * accumulates over the screen's life.
	 */
	private int iNumBer = 0;
	/**
	 * Number of targets in the current send; the completion handler expects safefileList.size()
	 * times this many messages.
	 */
	private int chatCount = 1;
	/**
	 * Pending cloud-transfer records: startUpload writes them, and the success callback in upload
	 * removes them by file id.
	 */
	private CloudDownloadListFilesDb cdf = null;
	// 是否带文本消息
	private boolean isSafeExistText = false;
	// 网络是否可用
	private boolean isConnectNet = false;
	private UserDataDB userDataDB = null;
	private long userId = 0;
	Boolean isFileSize=true;//判断文件大小是否符合要求

	// 上传至云盘的存储位置
	private LinearLayout ll_upload_cloud;

	private FrameLayout upload_cloud;

	private SafeForwardManager safeForwardManager;
	private SafeForwardGroupManager safeForwardGroupManager;

	private int selectedNum = 0;
	private SparseArray<Chat> personsChecked = new SparseArray<Chat>();// 被选中的人
	private SparseArray<Boolean> checkedStatus = new SparseArray<Boolean>();// 检测区域的控件选中状况表，true为选中，false为未选中，默认为false
	/**
	 * Set by gotoSendMessage when a target is the original message's counterpart, so
	 * showSendMultiDialog keeps the result that carries that message instead of overwriting it
	 * with a plain RESULT_OK.
	 */
	private boolean isResult = false;

	/**
	 * Counts one message per finished transfer; both forward managers get this handler in init.
	 * Example: 2 files sent to 3 chats close the screen on the 6th message. In SAFE mode it closes
	 * only while the progress dialog is showing; in other modes it finishes directly.
	 */
	private Handler mHandler_dismissDialog = new Handler() {
		public void handleMessage(android.os.Message msg) {
			iNumBer = iNumBer + 1;
			if (iNumBer == safefileList.size() * chatCount) {
				if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
					if (Forward.this.mDialog != null
							&& Forward.this.mDialog.isShowing()) {
						Forward.this.mDialog.dismiss();
						finish();
					}
				} else {
					Forward.this.finish();
				}
			}
		};
	};

	private final int UPDATE_NETWORK_STATUS = 10000;
	/**
	 * Runs on the main thread and turns messages from the upload thread, getCloudFreeSize and the
	 * connectivity receiver into toasts or a network re-check.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPLOAD_CLOUD_FILE_FAILED_INFOS:
				String error_info = (String) msg.obj;
				ToastShow.makeText(Forward.this,R.drawable.delete_seach, error_info,
						Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD_CLOUD_FILE_SUCCESS_INFOS:
				String success_info = (String) msg.obj;
				showShortToast(success_info);
				break;
			case UPDATE_NETWORK_STATUS:
				showNetworkHint();
				break;
			case SHOW_DIALOG_FOR_ERROR :
				String error_infos = (String) msg.obj;
				ToastShow.makeText(Forward.this,R.drawable.delete_seach, error_infos,
						Toast.LENGTH_SHORT).show();
				break;
			case SHOW_DIALOG_FOR_GETSPACE_ERROR :
				ToastShow.makeText(Forward.this,R.drawable.delete_seach, getString(R.string.cloud_space_get_failed),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	 /** 广播接收器 */    
    private BroadcastReceiver receiver = null; 

	/**
	 * Runs once after the views are bound. The launch extras and isSafeExistText must be read
	 * before initView, because initView decides from msgComingFrom and the bean which entry rows
	 * to show.
	 */
	@AfterViews
	void init() {
		mContext = this;
		// Starting network state; afterwards only showNetworkHint changes it.
		isConnectNet = NetworkHelper.isNetConnected(mContext.getApplicationContext());
		titleTv.setText(R.string.long_more_forward_title);
		Intent data = getIntent();
		msgComingFrom = data.getIntExtra("msgComimg", 0);
		// 要转发和接收转发的参数
		if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value && data.hasExtra("message")) {
			// Replaces the static bean; for any other launch the previous value stays.
			bean = (MessageBean) data.getExtras().getSerializable("message");
			String filename = bean.getFileName();
			String content = bean.getContent();
		}
		
		if(data.hasExtra("isExistText")){
			isSafeExistText = data.getBooleanExtra("isExistText", false);
		}
		
		groupDB = new FriendGroupDB(ac);
		personalDb = new PersonalDb(ac);
		cdf = new CloudDownloadListFilesDb(this,false);
		
		safeForwardManager = SafeForwardManager.getInstance();
		safeForwardGroupManager = SafeForwardGroupManager.getInstance();
		// Both singletons report finished transfers to this screen's completion handler, so it
		// must be set before any forward starts.
		safeForwardManager.setmHandler_dialog(mHandler_dismissDialog);
		safeForwardGroupManager.setmHandler_dialog(mHandler_dismissDialog);
		
		userDataDB = new UserDataDB(ac);
		userId = ac.getLoginUserId();
		
		// getChatList runs in the background, so the list starts empty and fills when
		// handleChatList runs.
		initView();
		getChatList();
		//注册广播接收
		RegisterBroadcast();
		
		AppManager.getAppManager().addActivity(this);
	}

	// 初始化控件
	private void initView() {

		// Transparent selector; selection is shown by each row's checkbox instead.
		nearChatLv.setSelector(new ColorDrawable(0));
		adapter = new ChatAdapter(this, chats);
		adapter.setMult(true);
		//不显示消息数量值
		adapter.setCountTv_visible(false);
		nearChatLv.setAdapter(adapter);
		nearChatLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//转发文件数量限制
				if(safefileList.size()<=9){
					// Up to nine files pass the count check, and ten or more show the limit toast.
					// isFileSize() stores its verdict in the isFileSize field and shows its own
					// toast when a file is too large, so the field is read right after the call.
					isFileSize();
					if(isFileSize){
						CheckBox checkBox = (CheckBox) view
								.findViewById(R.id.forward_chat_object_item_chekbox);

						// Below the cap a tap toggles the row; at the cap a tap can only uncheck
						// it. Both branches keep selectedNum, personsChecked and checkedStatus in
						// step, keyed by list position.
						if (selectedNum < UIConfig.SELECT_PERSON_MAX_FORWARD) {
							if (!checkBox.isChecked()) {
								checkBox.setChecked(true);
								selectedNum++;
								personsChecked.put(position, chats.get(position));
								checkedStatus.put(position, true);
							} else {
								checkBox.setChecked(false);

								selectedNum--;
								personsChecked.delete(position);
								checkedStatus.put(position, false);
							}
						} else if (selectedNum == UIConfig.SELECT_PERSON_MAX_FORWARD) {
							if (!checkBox.isChecked()) {
								Toast.makeText(Forward.this,getString(R.string.forward_max_size_person),Toast.LENGTH_SHORT).show();
							}else {// 移除最后加进去的
								checkBox.setChecked(false);
								selectedNum--;
								personsChecked.delete(position);
								checkedStatus.put(position, false);
							}
						}
					
					}
				}else{
					Toast.makeText(Forward.this,getString(R.string.forward_max_size_restrict),Toast.LENGTH_SHORT).show();
				}
				

			}
		});
		btn_right_bt = (Button) findViewById(R.id.btn_right_bt);
		btn_right_bt.setText(getString(R.string.message_send_bt));
		btn_right_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// personsChecked is keyed by position in chats, so the confirm dialog sends to the
				// Chat objects captured when each row was tapped.
				if (personsChecked != null && personsChecked.size() > 0) {
					showSendMultiDialog(personsChecked);
				} else {
					showShortToast(R.string.long_more_forward_sure_to_send_chose_obj);
				}

			}
		});
		
		safeFilesChatFl = (FrameLayout) findViewById(R.id.fl_safefile_forward_create_friend_circle);
		createNewGroupFl = (FrameLayout) findViewById(R.id.fl_message_forward_create_new_groups);
		// 建新群
		createNewGroupFl.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// A new group and checked recent chats exclude each other; the user has to clear
				// the checks first.
				if (personsChecked != null && personsChecked.size() > 0) {
					showLongToast(getString(R.string.forwad_file_first));
				} else {
					if(safefileList.size()<=9){
						isFileSize();
						if(isFileSize){
							//检查网络
							if(isConnectNet){//判断网络状态
								// The group screen reads the files through its own static setter,
								// so they are set before the intent starts; its OK result comes
								// back under CREATE_NEW_CHAT.
								FriendCircleGroups.setSelectSafeFile(safefileList);
								Intent intent = new Intent(Forward.this,FriendCircleGroups.class);
								intent.putExtra("message", bean);
								intent.putExtra("msgComimg", msgComingFrom);
								startActivityForResult(intent,CREATE_NEW_CHAT);
								overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							}else{
								showLongToast(getString(R.string.forwad_file_operation_network_error));
							}
						}
					}else{
						Toast.makeText(Forward.this,getString(R.string.forward_max_size_restrict),Toast.LENGTH_SHORT).show();
					}
					
				}
			};
		});
		//上传至云
		ll_upload_cloud = (LinearLayout) findViewById(R.id.ll_upload_cloud);
		upload_cloud = (FrameLayout) findViewById(R.id.fl_message_forward_upload_cloud);
		// Hidden for chat messages. For other launches it is hidden only when the static bean is
		// null, a link or text, and isSafeExistText is set; otherwise the row opens the cloud
		// folder picker under UPLOAD_CLOUD_FILE.
		if(msgComingFrom==EnumType.ForwardMsgType.CHAT.value){
			ll_upload_cloud.setVisibility(View.GONE);
		}else{
			if( 	bean==null || EnumType.MessageType.LINK.value.equals(bean.getMessageType()) 
					|| 	EnumType.MessageType.TEXT.value.equals(bean.getMessageType())) {
				if(isSafeExistText){
					ll_upload_cloud.setVisibility(View.GONE);
				}else{
					ll_upload_cloud.setVisibility(View.VISIBLE);
					upload_cloud.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intentUpload = new Intent(Forward.this,	CloudFolderListActivity.class);
							intentUpload.putExtra("pid", 0);
							intentUpload.putExtra("folderName",	getString(R.string.clound_folder_root_directory));
							startActivityForResult(intentUpload,UPLOAD_CLOUD_FILE);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					});	
				}
			}else{
				ll_upload_cloud.setVisibility(View.VISIBLE);
				upload_cloud.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intentUpload = new Intent(Forward.this,	CloudFolderListActivity.class);
						intentUpload.putExtra("pid", 0);
						intentUpload.putExtra("folderName",	getString(R.string.clound_folder_root_directory));
						startActivityForResult(intentUpload,UPLOAD_CLOUD_FILE);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}
		}
		safeFilesChatFlHead = (TextView) findViewById(R.id.fl_safefile_forward_create_friend_circle_head);
		// The friend-circle entry is shown only for non-chat launches that carry no text.
		if (msgComingFrom != EnumType.ForwardMsgType.CHAT.value && !isSafeExistText) {
			safeFilesChatFl.setVisibility(View.VISIBLE);
			safeFilesChatFlHead.setVisibility(View.VISIBLE);

		} else {
			safeFilesChatFl.setVisibility(View.GONE);
			safeFilesChatFlHead.setVisibility(View.GONE);
		}

		// Rows are recycled while scrolling, so the check map is pushed to the adapter on each
		// scroll callback to redraw the right checkbox states.
		nearChatLv.setOnScrollListener(new AbsListView.OnScrollListener() {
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
	// 点击事件
	@Click({ R.id.btn_back_btn ,R.id.fl_safefile_forward_create_friend_circle, R.id.fl_message_forward_create_new_chat})
	void onClick(View v) {
		switch (v.getId()) {
		//返回按钮
		case R.id.btn_back_btn:
			finish();
			break;
		//创建好友圈
		case R.id.fl_safefile_forward_create_friend_circle:
			if (personsChecked != null && personsChecked.size() > 0) {
				showLongToast(getString(R.string.forwad_file_first));
			} else {
				isFileSize();
				if(isFileSize){
					CreateFriendCircle();
				}
			}
			 
			break;
		//上传至云	
		case R.id.fl_message_forward_upload_cloud:
			if (personsChecked != null && personsChecked.size() > 0) {
				showLongToast(getString(R.string.forwad_file_first));
			} else {
				Intent intentUpload = new Intent(Forward.this,CloudFolderListActivity.class);
				intentUpload.putExtra("pid", 0);
				intentUpload.putExtra("folderName",getString(R.string.clound_folder_root_directory));
				startActivityForResult(intentUpload, UPLOAD_CLOUD_FILE);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
			break;
		//建新聊天	
		case R.id.fl_message_forward_create_new_chat:
			if (personsChecked != null && personsChecked.size() > 0) {
				showLongToast(getString(R.string.forwad_file_first));
			} else {
			    if(safefileList.size()<=9){
			    	isFileSize();
					if(isFileSize){
						//检查网络
						if(isConnectNet){//判断网络状态
							// The contact picker receives the files through its static setter and
							// the message through the intent; its OK result comes back under
							// CREATE_NEW_CHAT.
							ForwardContact.setSelectSafeFile(safefileList);
				    		
				    		//选择联系人
				    		Intent intent = new Intent(Forward.this, ForwardContact_.class);
							intent.putExtra("message", bean);
							intent.putExtra("msgComimg", msgComingFrom);
							startActivityForResult(intent,CREATE_NEW_CHAT);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}else{
							showLongToast(getString(R.string.forwad_file_operation_network_error));
						}
					}
					
				}else{
					Toast.makeText(Forward.this,getString(R.string.forward_max_size_restrict),Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	//创建好友圈
	public void CreateFriendCircle(){
		// Needs a live network; opens the group list in forward mode and expects the result under
		// UPLOAD_GROUP_FILE.
		if(isConnectNet){//判断网络状态
			FriendCircleGroups.setSelectSafeFile(safefileList);
			Intent intent_friend = new Intent(Forward.this,FriendCircleGroups.class);
			intent_friend.putExtra("Forward", EnumType.InGroupType.FORWARD.value);
			startActivityForResult(intent_friend, UPLOAD_GROUP_FILE);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}else{
			showLongToast(getString(R.string.forwad_file_operation_network_error));
		}
	}
	
	// 保存操作
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child screen closes this screen too.
		if (resultCode == RESULT_OK) {
			// A new chat or group that took the forward returns its message, which is passed up
			// with the FORWARD type so the caller can show it.
			if (requestCode == CREATE_NEW_CHAT) {
				Intent intent = new Intent();
				intent.putExtra("type", EnumType.LongMoreType.FORWARD.value);

				if (data != null && data.hasExtra("message")) {
					intent.putExtra("message", (MessageBean) data.getExtras()
							.getSerializable("message"));
				}

				setResult(RESULT_OK, intent);
				finish();
			} else if (requestCode == UPLOAD_CLOUD_FILE) {// 将该消息体传至云之后到云盘文件列表
				if (data != null && data.hasExtra("newfolderID")){
					final long pid = data.getLongExtra("newfolderID", 0);
						if (NetworkHelper.isNetConnected(ac)) {
							// Uploads at once on Wi-Fi (b3GFlag_NO) or when mobile data was
							// allowed; otherwise asks first.
							if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
								 startUpload(pid); 
							}else {
								UIHelper.showDialog(Forward.this,
										getString(R.string.dialog_title),getString(R.string.download_network_3G_content),
										2, new Handler() {
											public void dispatchMessage(android.os.Message msg) {
												if (msg.what == 1) {
													 startUpload(pid); 
												}
												Forward.this.finish();
											}
										});
								// Confirm (what 1) starts the upload, and either answer closes the
								// screen; the result is set here and the method returns early so
								// the screen stays open until the dialog is answered.
								setResult(RESULT_OK, new Intent().putExtra("result", EnumType.ActivityResult.UPLOAD_CLOUD_FILE.ordinal()));
								return;
							}
						} else {
							showShortToast(mContext.getString(R.string.download_network_error));
						}
				}
				
				// Also reached when no folder id came back or the network is down, so the caller
				// still gets the upload result code.
				Intent intent = new Intent();
				intent.putExtra("result",	EnumType.ActivityResult.UPLOAD_CLOUD_FILE.ordinal());
				setResult(RESULT_OK, intent);
			} else if (requestCode == UPLOAD_GROUP_FILE) {// 转发至群
				// Passes the group screen's data back with the UPLOAD_GROUP_FILE result code
				// added.
				data.putExtra("result",	EnumType.ActivityResult.UPLOAD_GROUP_FILE.ordinal());
				setResult(RESULT_OK, data);
			}
			finish();
		} else {
			finish();
		}
	}
	
	
	private void startUpload(final long pid){
		// Works on a pool thread because it writes to the database and calls the cloud space
		// service.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				if(safefileList!=null && safefileList.size()>0){
					long fileTotalSize = 0;
					List<String> list = new ArrayList<String>();
					for(SafeFile bean : safefileList){
						// Text and link items have no file, so only real files are recorded in cdf
						// and counted in fileTotalSize.
						if (bean.getFileType() != EnumType.SafeFileType.TEXT.value && bean.getFileType() != EnumType.SafeFileType.LINK.value) {
							CloudDownlistInfo info = new CloudDownlistInfo();
							info.setPid(pid);
							info.setFileID(bean.getFileId());
							info.setSize(bean.getSize());
							info.setLocalPath(bean.getLargePath());
							info.setRandom_key(bean.getRandomKey());
							info.setTime(System.currentTimeMillis());
							info.setName(bean.getName());
							info.setFileType(bean.getFileType());
							// 保存到数据库中
							cdf.saveFile(info);

							fileTotalSize += bean.getSize();
							list.add(""+info.getFileID());
						}
					}
					
					//判断云空间剩余可用空间是否满足要上传文件的总大小
					long free = 0;
					try{
						free=getCloudFreeSize();
						// Subtracts the recorded transfer sum less this batch. Example: 100 free
						// in the cloud, a recorded sum of 30 and a batch of 20 give 100 - (30 -
						// 20) = 90, which exceeds 20, so every file is uploaded. If the service
						// call throws, free stays 0 and the batch is rejected.
						free-=cdf.getUploadOrDownloadSumSize(userId)-  fileTotalSize;
					}catch(AppException e){
						e.printStackTrace();
					}
					
					if(free>0){
						if(free>fileTotalSize){
							for(SafeFile bean : safefileList){
								if (bean.getFileType() != EnumType.SafeFileType.TEXT.value && bean.getFileType() != EnumType.SafeFileType.LINK.value) {
									// Each started upload lowers free by the encrypted size that
									// upload returns, or by 0 when it did not start; true keeps
									// the local copy after success.
									free = free - upload(bean.getFileId(),bean.getName(),bean.getLargePath(),bean.getRandomKey(),bean.getTimeLength(),pid,free,true);
								}
							}
						}else{
							// Not enough space: the rows saved above are removed again and an
							// error toast is posted.
							cdf.deleteFileByFileID(list);
							handler.obtainMessage(SHOW_DIALOG_FOR_ERROR,getString(R.string.cloud_space_deficiency)).sendToTarget();
						}
					}else{
						cdf.deleteFileByFileID(list);
						handler.obtainMessage(SHOW_DIALOG_FOR_ERROR,getString(R.string.cloud_space_deficiency)).sendToTarget();
					}
	
				}
			}
		});
	}
	
	
	/**
	 * 获取云空间剩余空间
	 * @return
	 * @throws AppException 
	 */
	private long getCloudFreeSize() throws AppException{
		// Returns total minus used from the service's JSON, or -1 when the call does not report
		// success or the JSON cannot be parsed.
		long free = -1;
		Result resultCloudSpace = BusinessClient.getBusinessClient().getCloudSpace(AppContext.getApplication());
		String keyCloudSpace = resultCloudSpace.getErrorCode();
		if(keyCloudSpace!=null && keyCloudSpace.equals(UIConfig.JSON_SUCCESS_CODE)){
			String freeValue = resultCloudSpace.getValue().toString();
			try {
				JSONObject object = new JSONObject(freeValue);
				long used = object.getLong("used");
				long total = object.getLong("total");
				// Side effect: the server's per-file limit becomes the global cap that upload
				// checks before sending.
				UIConfig.UPLOAD_FILE_MAX_LENGTH_AUTO_TO_SERVER = object.getLong("limit");
				free = total - used;
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(SHOW_DIALOG_FOR_GETSPACE_ERROR);
			}
		}
		return free;
	}

	// 是否将安全文件转发至此人或群
	@SuppressLint("HandlerLeak")
	protected void showSendDialog(final Chat chat) {
		// Display name for the dialog. For a person it is the friend's remark name, falling back
		// to the nickname when the remark is empty or the text null; when the logged-in user is on
		// the friend side, the chat's own remark and nickname are used instead. Groups use the
		// mark name.
		String nicheng = null;
		if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
			nicheng = chat.getFriendMarkName();
			if (TextUtils.isEmpty(nicheng) || "null".equals(nicheng)) {
				nicheng = chat.getFriendNiCheng();
			}
			// 在线联系人(对方是发起人)
			if (ac.getLoginUserId() == chat.getFriendId()) {
				nicheng = chat.getMarkName();
				if (TextUtils.isEmpty(nicheng) || "null".equals(nicheng)) {
					nicheng = chat.getNiCheng();
				}
			}

		} else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
			nicheng = chat.getMarkName();

		}
		UIHelper.showDialog(Forward.this, getString(R.string.long_more_forward_sure_to_send),
				nicheng, 2, new Handler() {
					public void dispatchMessage(android.os.Message msg) {
						if (msg.what == 1) {
							// A single target, so the completion handler expects one message per
							// file.
							chatCount = 1;
							if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
								// Progress dialog only for safe files; mHandler_dismissDialog
								// closes it.
								mDialog = UIHelper.createProgressBarDialog(
										Forward.this,
										getString(R.string.dialog_loading));
								mDialog.show();
							}
							ThreadPoolManager.setThreadToCachePool(new Runnable() {
								@Override
								public void run() {
									if(msgComingFrom ==	EnumType.ForwardMsgType.CHAT.value) {
										gotoSendMessage(chat, bean);
									} else if (msgComingFrom ==	EnumType.ForwardMsgType.SAFE.value) {
										safeFileForward(chat);
									}
								}
							});
							
						}
					}
				});
	}

	/**
	 * 同时将安全文件转发至多人或群确认框
	 * 
	 * @param choseChats
	 *            所有选中的Chat对象
	 */
	protected void showSendMultiDialog(final SparseArray<Chat> choseChats) {
		UIHelper.showDialog_public(
				Forward.this,
				getString(R.string.dialog_title_user),
				getString(R.string.long_more_forward_sure_to_send_chose_chat),
				2, "", "", new Handler() {
					public void dispatchMessage(android.os.Message msg) {
						if (msg.what == 1) {
							if (msgComingFrom == EnumType.ForwardMsgType.SAFE.value) {
								mDialog = UIHelper.createProgressBarDialog(
										Forward.this,
										getString(R.string.dialog_loading));
								mDialog.show();
							}
							// Cloned so that onResume clearing personsChecked cannot change the
							// loop while it runs on the pool thread.
							final SparseArray<Chat> targets = choseChats.clone();
							ThreadPoolManager.setThreadToCachePool(new Runnable() {
								@Override
								public void run() {
									// Set before any forward starts so completion messages are
									// counted against all targets.
									chatCount = targets.size();
									isResult = false;
									for (int i = 0; i < chatCount; i++) {
										Chat chat = targets.valueAt(i);
										if (chat != null) {
											if(msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
												gotoSendMessage(chat, bean);
											} else if(msgComingFrom ==EnumType.ForwardMsgType.SAFE.value) {
												safeFileForward(chat);
											}
										}
									}
									// A plain RESULT_OK only when no target was the original
									// counterpart; otherwise the result carrying the message from
									// gotoSendMessage stays.
									if (!isResult) {
										setResult(RESULT_OK);
									}
									Forward.this.finish();
								}
							});
						}

					}
				});
	}

	/**
	 * Sends each file in safefileList to one chat through the person or group manager, skipping
	 * files whose encrypted copy is missing unless they are text or links.
	 */
	public void safeFileForward(final Chat chat) {

		int index = 0;
		for (final SafeFile file : safefileList) {
			index = index + 1;
			// 本地文件是否存在
			// A note or a link has no file path.
			boolean isExistFile = file.getEncryPath() != null && new File(file.getEncryPath()).exists();
			// GIF files pass without their encrypted path being tested.
			if(file.getName().toLowerCase().endsWith(".gif")){
				isExistFile = true;
			}
			if(isExistFile || (file.getFileType() == EnumType.SafeFileType.TEXT.value || file.getFileType() == EnumType.SafeFileType.LINK.value)){

			}else{
				// 保险文件转发完成
				if (index == safefileList.size() * chatCount) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						finish();
					}
				}
				// 文件不存在
				mHandler_dismissDialog.post(new Runnable() {
					// Posted to the main-thread handler because this method runs on a pool thread
					// and a toast needs the UI thread.
					public void run() {
						ac.showToastShortCenter(getString(
								R.string.friend_file_local_has_not_found,	file.getName()));
					}
				});
				continue;
			
			}
			
			// The local clock plus getServerTime() times 1000, the same time base gotoSendMessage
			// uses.
			chat.setUpdateTime(System.currentTimeMillis()
					+ ac.getServerTime() * 1000L);
			
			// 个人安全文件
			if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
				SafeForwardManager.getInstance().startUpdate(chat, file);
			}
			// 群组安全文件
			else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
				SafeForwardGroupManager.getInstance().startUpdate(chat, file);
			}
		}

	}

	/**
	 * Builds a fresh MessageBean for one chat from sendBean and either sends it or, when the
	 * target is the original counterpart, hands it back as the activity result. Both ways the chat
	 * is stamped with the new message id and time and saved.
	 */
	protected void gotoSendMessage(Chat chat, MessageBean sendBean) {
		// 发送的消息
		long msgFromId = ac.getLoginUserId();
		MessageBean bean = new MessageBean();
		long friendId = chat.getFriendId();
		if (chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {

			// 自己是发起人
			if (msgFromId == chat.getFromId()) {
				bean.setFromId(chat.getFromId());
				bean.setNickName(chat.getNickName());
				bean.setAvatar(chat.getAvatar());
				bean.setFriendId(chat.getFriendId());
				bean.setFriendNickName(chat.getFriendNikeName());
				bean.setFriendMark(chat.getFriendMarkName());
				bean.setFriendAvatar(chat.getFriendAvatar());

			} else {
				bean.setFromId(chat.getFriendId());
				bean.setNickName(chat.getFriendNikeName());
				bean.setAvatar(chat.getFriendAvatar());
				bean.setFriendId(chat.getFromId());
				bean.setFriendNickName(chat.getNickName());
				bean.setFriendAvatar(chat.getAvatar());

				// 对方是发起人
				friendId = chat.getFromId();
			}

		} else if (chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
			// 群消息拼装,field,from,friendFrom用户登陆人,field,Friend群
			UserBean userBean = personalDb.getMyInfo(msgFromId);
			// In a group the sender is the logged-in user, with name and avatar taken from the
			// personal database.
			bean.setFriendNiCheng(userBean.getNiCheng());
			bean.setFriendNickName(userBean.getNiCheng());
			bean.setFriendAvatar(userBean.getHeadLocalPath());
			bean.setFromId(msgFromId);
			bean.setNickName(chat.getNickName());
			bean.setAvatar(chat.getAvatar());

		}

		// A new client id per target, also stored as the chat's last message id.
		UUID uuid = UUID.randomUUID();
		String messageId = uuid.toString();
		bean.setClientMsgId(messageId);
		chat.setLastMessageId(messageId);

		bean.setMessageType(sendBean.getMessageType());
		bean.setDecryptContent(sendBean.getDecryptContent());
		// 聊天记录中语音时长显示
		bean.setTimeLength(sendBean.getTimeLength());

		long l = System.currentTimeMillis() / 1000;
		long sendTime = System.currentTimeMillis() + ac.getServerTime() * 1000L;
		bean.setUpdateTime(sendTime);
		bean.setImageWidth(sendBean.getImageWidth());
		bean.setImageHeight(sendBean.getImageHeight());

		bean.setChatId(chat.getChatId());
		bean.setUserId(msgFromId);
		bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
		// 转发的消息标记为已读
		bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		bean.setShowData(true);

		// 链接消息
		if(sendBean.getMessageType().equals(EnumType.MessageType.LINK.value)) {
			// Link content becomes the link text followed by the URL.
			bean.setContent(sendBean.getLinkContent() + sendBean.getLinkUrl());
			bean.setLinkImageLocalPath(sendBean.getLinkImageLocalPath());
		} else {
			// Local files stay encrypted and keep their random key; all other types are sent as
			// their decrypted content.
			if(sendBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
				bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
				bean.setDecryptStatus(EnumType.DecryptStatus.NOT_YET.value);
				bean.setContent(sendBean.getContent());
				bean.setRandomKey(sendBean.getRandomKey());
			} else {
				bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
				bean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
				bean.setContent(sendBean.getDecryptContent());
			}
			bean.setFileName(sendBean.getFileName());
			bean.setFileType(sendBean.getFileType());
			bean.setFileSize(sendBean.getFileSize());
		}
		
		//判断是私聊还是群聊
		if(chat.getGroupFlag() == EnumType.CHATTYPE.PERSON.value) {
			// Private chats carry the friend's public key and, when stored, the message live time
			// parsed as a long.
			Map<String, String> map = MessageService.getMessageService(ac).getFriendLiveTimeAndPubKey(msgFromId, friendId);
			bean.setFriendPublicKey(map.get("pubKey"));
			if(map.get("liveTime") != null) {
				bean.setLiveTime(Long.valueOf(map.get("liveTime")));
			}
		} else if(chat.getGroupFlag() == EnumType.CHATTYPE.GROUP.value) {
			// Group details come from the local group table by the chat's friend id; the group id
			// also becomes the bean's friend id.
			FriendCircleGroup circleGroup= groupDB.getFriendCircleGroup(msgFromId, chat.getFriendId());
			if(circleGroup!=null) {
				bean.setGroupMark(circleGroup.getMark());
				bean.setGroupName(circleGroup.getGroupName());
				bean.setGroupAvatar(circleGroup.getGroupAvatar());
				bean.setGroupID(circleGroup.getGroupID());
				bean.setFriendId(circleGroup.getGroupID());
			}
		}

		// 在安全文件从另一个人界面转发回此人时，不需要发送消息数据
		long sFriendId = sendBean.getFriendId();// 如果此消息是别人发的就是它发的id;如果是自己发给别人的就是别人的id;
		// Resolves the other party of the original message. Example: user 5 forwarding a message
		// with friendId 5 and fromId 8 gets 8, and forwarding it to the chat with friend 8 takes
		// the result branch instead of sending.
		if (msgFromId == sFriendId) {
			sFriendId = sendBean.getFromId();
		}
		if (friendId == sFriendId) {
			Intent intent = new Intent();
			intent.putExtra("message", bean);
			setResult(RESULT_OK, intent);
			
			isResult = true;
		} else {
			// Sending runs on the AsyncTask thread pool, so several targets from
			// showSendMultiDialog can go out in parallel.
			if (chat.getGroupFlag() ==EnumType.CHATTYPE.PERSON.value) {
				new SendMessageAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean);
				
			} else if (chat.getGroupFlag() ==EnumType.CHATTYPE.GROUP.value) {
				SendGroupMessageAsyncTask m = new SendGroupMessageAsyncTask();
				m.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean);
			}
		}

		// 保存转发信息
		chat.setUserId(msgFromId);
		// Runs in both branches, so the chat list reflects the forward even when nothing was sent.
		chat.setUpdateTime(System.currentTimeMillis()
				+ ac.getServerTime() * 1000L);
		MessageService.getMessageService(ac).updateChartList(chat);
		
	}

	// 获取会话列表
	@Background
	protected void getChatList() {
		// Person and group chats are merged and sorted by Chat's natural order, then handed to
		// handleChatList on the UI thread. On failure the error is only logged and the list stays
		// empty.
		android.os.Message msg = android.os.Message.obtain();
		try {
			List<Chat> chatList = new ArrayList<Chat>();
			List<Chat> list = MessageService.getMessageService(ac)
					.getChatListByIdentity(ac.getLoginUserId(),
							ac.getLoginPasswordType());
			chatList.addAll(list);

			// 群聊会话列表
			List<Chat> list_Group = MessageService.getMessageService(ac)
					.getGroupChatListByIdentity(ac.getLoginUserId(),
							ac.getLoginPasswordType());
			chatList.addAll(list_Group);
			
			Collections.sort(chatList);
			msg.what = 99;
			msg.obj = chatList;
			handleChatList(msg);

		} catch (Exception e) {
			msg.what = -1;
			msg.obj = e;
			LogUtil.e(TAG, e.toString());
		}
	}

	@UiThread
	// 更新聊天列表
	protected void handleChatList(android.os.Message msg) {
		// Refills the list instance given to the adapter and notifies it; what 99 marks a loaded
		// list.
		switch (msg.what) {
		case 99:
			List<Chat> newChats = (List<Chat>) msg.obj;
			chats.clear();
			chats.addAll(newChats);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Must be called before this screen starts a safe-file forward; it copies the entries into the
	 * shared static list and replaces the previous batch.
	 */
	public static void setSelectSafeFileEncry(List<SafeFile> list) {
		safefileList.clear();
		safefileList.addAll(list);
	}

	/**
	 * Dismisses a lingering progress dialog and removes the connectivity receiver registered in
	 * init.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		//解除绑定广播
		UnRegisterBroadcast();
	}
	
	/**
	 * Called through the handler after each connectivity change. Wi-Fi or allowed mobile data sets
	 * isConnectNet. On other mobile connections, content with a real file brings up a dialog that
	 * sets the flag on save and closes the screen on cancel, while content without files leaves
	 * the flag as it was. No network clears it.
	 */
	private void showNetworkHint() {
		if (NetworkHelper.isNetConnected(ac)) {
			if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
				isConnectNet = true;
			} else {

				boolean isContainFile = false;
				if(msgComingFrom == EnumType.ForwardMsgType.CHAT.value
						&& (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)
								|| bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.value)
								|| bean.getMessageType().equals(EnumType.MessageType.GROUP_FILE.value))){
					isContainFile = true;
				} else if(msgComingFrom == EnumType.ForwardMsgType.SAFE.value){
					for(SafeFile sf: safefileList){
						if(!(sf.getFileType() == EnumType.SafeFileType.TEXT.value || sf.getFileType() == EnumType.SafeFileType.LINK.value)){
							isContainFile = true;
							break;
						}
					}
				}
				if(isContainFile){
					DisplayMetrics metric = new DisplayMetrics();    
					getWindowManager().getDefaultDisplay().getMetrics(metric);
					int width = metric.widthPixels;
					int height = metric.heightPixels;
					ShowDialog showDialog = new ShowDialog(Forward.this, width, height, getString(R.string.dialog_title), 
							getString(R.string.use_network_3G_content), new ShowDialog.IShowDialog() {
						
						@Override
						public void save(String text) {
				    		isConnectNet = true;
						}
						
						@Override
						public void cancel() {
				    		finish();
						}
					});	
					showDialog.Show_Public();
					
				}  
			}
		} else {
			isConnectNet = false;
		}
		
	}
		
	 /**
	  * Registers once, guarded by the null check. On each connectivity change it updates the
	  * global b3GFlag_NO, true when Wi-Fi is connected and false when only mobile data is, then
	  * asks the handler to re-check.
	  */
	 private void RegisterBroadcast(){    
		    if (receiver==null){      
		        receiver=new BroadcastReceiver(){      
		       
		            @Override  
		            public void onReceive(Context arg0, Intent arg1) {   
		                String action = arg1.getAction();  
		                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {  
		                	if(NetworkHelper.isNetConnected(ac)) {
		                		ConnectivityManager connectivityManager =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
				                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				                NetworkInfo.State state = wifiInfo == null ? null : wifiInfo.getState();  
				                //判断是否WIFI连接状态  
				                if (NetworkInfo.State.CONNECTED ==state) {  
				                    UIConfig.b3GFlag_NO =  true;  
				                } else {  
				                    //用于获取手机的2G、3G、4G、5G等网络  
				                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				                    NetworkInfo.State statestate = mobileInfo == null ? null : mobileInfo.getState();  
				                    if (NetworkInfo.State.CONNECTED ==statestate) {  
				                    	// 只有是3G网络
				                    	UIConfig.b3GFlag_NO =  false;  
				                    } 
				                } 
		                	}
		                	// Sent for every connectivity change, connected or not.
		                	handler.sendEmptyMessage(UPDATE_NETWORK_STATUS);  
		                }  
		            }    
		        };      
		       
		        IntentFilter filter= new IntentFilter();      
		        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
		        registerReceiver(receiver,filter);      
		    }      
		} 
	/**
	 * Clears the field so a later call does nothing.
	 */
	private void UnRegisterBroadcast(){    
	    if (receiver!=null){      
	        unregisterReceiver(receiver);      
	        receiver=null;
	    }      
	} 
	
	 /**
	 * 文件转发大小限制，（普通用户5兆，付费会员20兆）
	 */
	public void isFileSize(){
		
		// Checks each file against the VIP or regular per-file limit and stores the verdict in the
		// isFileSize field. The first file over the limit sets false, shows a toast and stops the
		// loop. An empty list leaves the previous value, and any exception sets true.
		IntegralInfo CloudLocalData=userDataDB.getInviteInfo(userId);//拿到用户会员信息
		Boolean settingMember=CloudLocalData.getVip();
		
		try {
			for(SafeFile safe : safefileList){
				long fileTotalSize = safe.getSize();
				//判断是否为vip用户
				if(settingMember) {
					if(fileTotalSize<=UIConfig.UPLOAD_FILE_MAX_LENGTH_VIP){
						isFileSize=true;
						continue;
						//判断是否符合要求范围内
					}else{
						isFileSize=false;
						Toast.makeText(Forward.this,getString(R.string.forward_max_file_size_restrict_Member),Toast.LENGTH_SHORT).show();
						break;
					}
				}else {
					if(fileTotalSize<=UIConfig.UPLOAD_FILE_MAX_LENGTH_NOT_VIP) {
						isFileSize=true;
						continue;
					}else {
						isFileSize=false;
						Toast.makeText(Forward.this,getString(R.string.forward_max_file_size_restrict_civilian),Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		} catch (Exception e) {
			isFileSize=true;
		}
		
	} 
	
	//处理上传
	public long upload(final long fileID, String fileShowName,final String filePath, String randkey, long duration, long pid,long free, final boolean isSaveLocal) {
		
		// Starts one asynchronous upload and returns the encrypted file size, or 0 when the path
		// is empty, pid is negative or the file is missing. Problems found before the start are
		// posted in finally as a failure toast, while the transfer's own outcome arrives in
		// uploadComplete. The shown name is cut by FileUtils.getFileNameByRule with the bounds 0
		// and 28.
		int uploadInfo = UPLOAD_CLOUD_FILE_FAILED_INFOS;
		String returnInfos = "";
		Map<String, String> files = null;
		Map<String, Object> fileParams = null;
		long encryFileSize = 0;
		if (!TextUtils.isEmpty(filePath) && pid >= 0) {

			// 限制文件名
			String fileName = FileUtils.getFileNameByRule(fileShowName, 0, 28);
			try {
				// 设置请求的参数
				fileParams = new HashMap<String, Object>();
				fileParams.put("pid", (int) pid);
				fileParams.put("key", randkey);
				fileParams.put("localFileName", fileName);
				fileParams.put("fileName", fileName);
				if(duration>0){
					fileParams.put("duration", duration);
				}
				
				// 待上传的文件
				File file = new File(filePath);
				if (file.exists()) {
					// Compared below against the limit that getCloudFreeSize last loaded from the
					// server.
					encryFileSize = file.length();

					// 上传文件大小过大提示

					if (encryFileSize < UIConfig.UPLOAD_FILE_MAX_LENGTH_AUTO_TO_SERVER) {
						files = new HashMap<String, String>();
						files.put("files", filePath);

						final Intent intentUploadProgress = new Intent();
						intentUploadProgress.setAction("com.dortarex.mixin.cloud.upload_progress");

						// 提交上传
						HttpUploadedFile uploadFile = new HttpUploadedFile(ac,""+fileID,Urls.getInstance().getCLOUD_UPLOAD_FILE(),fileParams,files, new HttpUploadedFile.IUploadFile() {

							// On a success code the pending row and the manager entry are removed
							// and a completion broadcast carries the file id; any other outcome
							// posts the failure text.
							public void uploadComplete(InputStream is) {
								String return_info = mContext.getString(R.string.upload_file_failed);
								boolean isSuccess = false;
								int uploadInt = UPLOAD_CLOUD_FILE_FAILED_INFOS;
								if (is != null) {
									Result result = Result.parse(ac, is);
									String key = result.getErrorCode();
									if (key != null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
										isSuccess = true;

										// 从CloudDownlistInfo中删除该条信息
										cdf.deleteFileByFileID(""+fileID);
										UpDownloadManager.removeUpload(""+fileID);

										// 广播数据
										Intent intentUploadComplete = new Intent();
										intentUploadComplete.setAction("com.dortarex.mixin.cloud.upload_complete");
										// 设置内容
										Bundle data = new Bundle();
										data.putLong("fileID", fileID);
										intentUploadComplete.putExtras(data);
										mContext.sendBroadcast(intentUploadComplete);

									}
								}
								if (isSuccess) {
									uploadInt = UPLOAD_CLOUD_FILE_SUCCESS_INFOS;
									return_info = mContext.getString(R.string.upload_file_success);
									// 不保留本地文件时删除
									if(!isSaveLocal ) {
										// startUpload passes true, so its local files are kept.
										File file = new File(filePath);
										if (file.exists()) {
											file.delete();
										}
									}
								}
								if (!"".equals(return_info)) {
									android.os.Message msg = handler.obtainMessage(uploadInt, return_info);
									msg.sendToTarget();
								}
							}

							// Reuses one Intent for every progress update, overwriting fileID and
							// progress each time.
							public void setProgress(int progress) {
								Bundle data = new Bundle();
								data.putLong("fileID", fileID);
								data.putInt("progress", progress);
								intentUploadProgress.putExtras(data);
								mContext.sendBroadcast(intentUploadProgress);
							}

							@Override
							public void getErrorInfo(String text) {
							}

							@Override
							public void pauseOrStop() {
								
							}
						});
						// Registered under its file id before starting, matching the removal in
						// uploadComplete.
						UpDownloadManager.setUpload(""+fileID, uploadFile);
						uploadFile.start();
					} else {
						returnInfos = mContext.getString(R.string.upload_file_too_much);
					}
				} else {
					returnInfos = mContext.getString(R.string.upload_file_not_exist);
				}
			} catch (Exception e) {
				returnInfos = mContext.getString(R.string.upload_file_failed) + e.getMessage();
			} finally {
				if (!"".equals(returnInfos)) {
					handler.obtainMessage(uploadInfo, returnInfos).sendToTarget();
				}
			}
		}
		
		return encryFileSize;
	}	
	
	@Override
	protected void onResume() {
		// Clears the selection every time the screen resumes, including on return from a child
		// screen, so stale checks are not sent again.
		super.onResume();
		 checkedStatus.clear();
		 personsChecked.clear();
		 selectedNum = 0;
		 adapter.notifyDataSetChanged();
	}
}
