/*
 * Shows one group's shared files and keeps that list in step with the local database, the server
 * and the files on disk. onCreate first loads rows from FriendCircleFileDb into the allFiles list
 * of the FriendFileDownloads object, which also backs the adapter. It then fetches the server list
 * on a pool thread, saves it, and reloads from the database. Background work reaches the UI only
 * through handler messages and posted runnables, which run on the main thread. Long-press deletes
 * go through FriendFileDownloads and come back through delReturn. Tapping a downloaded file
 * decrypts it into a temp folder that onDestroy empties.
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
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringNameSuffix;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.adapter.FriendFilesAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.bean.FriendCircleFileList;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendFileDownloads;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群共享文件界面
 * 
 */
public class FriendCircleFiles extends BaseActivity implements
AdapterView.OnItemClickListener,View.OnClickListener,AdapterView.OnItemLongClickListener{
	private Button btn_back;// 返回
	private ListView listView;
	private FriendFilesAdapter adapter = null;
	private Dialog mDialog = null;
	/**
	 * Read from the "groupId" intent extra, defaulting to 0; it is sent to the server as "groupID"
	 * and keys every database query here.
	 */
	private long group_id ;
	private long userId = 0;
	private FriendCircleFile init = new FriendCircleFile();
	private FriendCircleFileDb db = null ;// 本地群共享文件信息表
	private FriendFileTmpDb tmpdb=null;
	/**
	 * Static so that the static descryFile can read the group public key; it is only assigned in
	 * onCreate, so descryFile relies on an instance having been created first.
	 */
	private static FriendGroupDB groupDb = null ;// 本地群信息表
	// 上传个数和下载个数显示
	private ImageView image_upload, image_download;
	private LinearLayout btn_upload_page, btn_download_page;
	private TextView titleTv;
	private TextView uploadTv;
	private TextView downloadTv;
	private UserDataDB userDataDb = null ;
	/**
	 * Registered in initReceiver and unregistered in onDestroy.
	 */
	private UpDownloadFileReceiver receiver_up = null; 
	private LinearLayout friendFileNone;// 无文件显示
	private DownloadFile downloadFile = null ;
	
	/**
	 * 用于表示是否有文件进入了下载的List中。即后台是否正在启动下载任务
	 * true 后台有下载任务
	 * false 后台没有下载任务
	 */
	boolean mAddDownLoadingFile = false ; 
	
	boolean mBCanWatch = false ;
	
	/**
	 * 是否长按触发<br>
	 * true 长按触发<br>
	 * false 正常点按
	 */
	boolean isLongMode = false ; 
	
	/**
	 * Holds allFiles, the list the adapter shows, and downloadFiles, the download queue; the two
	 * listeners set in initListener are cleared again in onDestroy.
	 */
	FriendFileDownloads mFriendFileDownloads  ;
	
	int upLoadCnt  = 0 ;
	int downLoadCnt  = 0 ;
	
	/**
	 * Last values accepted by showProgress; both are non-negative because showProgress ignores
	 * negative input.
	 */
	private long used =0 ;
	private long total =0 ;
	private ProgressBar progressBar;// 群空间显示
	private TextView tv_show_used_text ;// 群空间显示
	private RelativeLayout friend_file_space_show ;// 群空间显示
	/**
	 * Optional "fileName" extra; the file with exactly this name is marked selected and scrolled
	 * to after each refresh.
	 */
	private String fileName;
	private final int RESULT_UPLOADFILE_FRESH_VIEW = 0x701 ;
	private final int UPDATE_FRESH_DOWNLOAD_VIEW = 0x703 ;//　更新下载界面
	private final int UPDATE_FRESH_UPLOAD_VIEW = 0x704 ;//　更新上传界面
	private final int RESULT_DEL_HAS_NO_FILE = 0x705 ; // 该文件不存在
	private final int RESULT_DEL_HAS_NO_RIGHT = 0x706 ; // 该文件无删除权限
	private final int RESULT_DEL_SUCC = 0x707 ; // 删除成功
	private final int RESULT_DEL_NETWORK_NOT_WELL = 0x708 ; // 网络异常
	private final int UPDATE_GROUP_SHOW_TEXT = 0x709 ; //  更新群显示信息
	private final int SHOW_DIALOG = 0x710;
	private final int HINT_DIALOG_WATCHFILE = 0x711 ; // 打开解密后的文件
	private final int SHOW_TOAST = 0x712 ; // 显示提示
	/**
	 * List position of the file matching fileName, written by the worker in getAllData and read on
	 * the main thread when handling RESULT_UPLOADFILE_FRESH_VIEW; -1 means no scrolling.
	 */
	private int index = -1;
	private int screenHight = 0;
	/**
	 * True from onCreate until the first remote fetch finishes without an AppException; while it
	 * is true, the list refresh leaves the loading dialog open.
	 */
	private boolean isFirst = false;
	private Object obj;
	/**
	 * Set by getAllData when the database has no rows for this group; getRemoteData shows a
	 * loading dialog only when this and isFirst are both true.
	 */
	private boolean noData = false;
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there; every worker in
	 * this class reports back through it.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Sent by getRemoteData when the server call throws AppException; the worker has
			// already cleared mAddDownLoadingFile, so the reload rescans the list.
			case -1:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				getAllData() ;
				break;
			case 99:	// 读取远程数据成功后重新加载本地数据
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				
				// Clearing the flag lets the next getAllData worker run its scan again, because a
				// scan is skipped while the flag is still true from an earlier one.
				mAddDownLoadingFile = false ;
				getAllData() ;
				break;
			case 100:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				getAllData() ;
				break;
			case RESULT_DEL_HAS_NO_FILE:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				adminDialog(getString(R.string.friend_file_group_has_no_file), 0, null, 1);
				break ;
			case RESULT_DEL_HAS_NO_RIGHT:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				adminDialog(getString(R.string.friend_file_group_has_no_right_to_del_file), 0, null, 1);
				break ;
			case RESULT_DEL_SUCC:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				// A successful delete changes the group's used space, so the cached figures are
				// shown and then re-fetched from the server.
				ac.showToastShortCenter(getString(R.string.friend_file_group_file_has_del_succ));
				initializeShowTextAndProgress();
				getFriendSpaceUsed();
				break ;
			case RESULT_DEL_NETWORK_NOT_WELL:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				adminDialog(getString(R.string.friend_file_group_space_net_failed), 0, null, 1);
				break ;
			// Sent at the end of every getAllData worker, after the runnable that removes and
			// queues files, so the notify below already sees those changes.
			case RESULT_UPLOADFILE_FRESH_VIEW:
				if(mDialog != null && mDialog.isShowing())
				{
					// On the first load the dialog opened by getRemoteData stays up until the
					// server answer arrives as message 99.
					if(!isFirst){
						mDialog.dismiss() ;
					}
				}
				if(index >= 0){
					// The 10 ms delay gives the list time to lay out after the notify; the
					// matching row is then placed 200 pixels below the top.
					listView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							listView.setItemChecked(0, true);
							listView.setSelectionFromTop(index,200);
							
						}
					},10);
				}
				adapter.notifyDataSetChanged();
				initializeShowTextAndProgress();
				updateTitleCnt() ;
				break ;

			case UPDATE_FRESH_DOWNLOAD_VIEW:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				downloadTv.setText(""+mFriendFileDownloads.downloadFiles.size());
				break ;
			case UPDATE_FRESH_UPLOAD_VIEW:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				uploadTv.setText(""+FriendFileUpload.files.size());
				break ;
			case UPDATE_GROUP_SHOW_TEXT:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				Bundle data = msg.getData();
				String showText = data.getString("showtext","");
				int progress =  data.getInt("progress");
				// The space bar is hidden whenever the list is empty, even if valid space figures
				// were computed.
				if (mFriendFileDownloads.allFiles.size() <= 0) {
					friend_file_space_show.setVisibility(View.GONE);
				} else {
					tv_show_used_text.setText(showText);
					progressBar.setProgress(progress);
					friend_file_space_show.setVisibility(View.VISIBLE);
				}
				break ;
			// Posted by descryFileAndWatch from its worker, so the dialog is created and shown on
			// the main thread before decryption starts.
			case SHOW_DIALOG:
				mDialog = UIHelper.createProgressBarDialog(FriendCircleFiles.this,getString(R.string.message_status_decryption_ing));
				mDialog.show();
				break ;
			case HINT_DIALOG_WATCHFILE :
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				Bundle bundle = msg.getData();
				String decryFile = bundle.getString("filePath");
				ShowFileInfo showFileInfo = (ShowFileInfo)bundle.getSerializable("showFileInfo");
				// For .gif names the width and height are reset to 0 before the file is opened.
				if(StringNameSuffix.getExtensionNameDot(showFileInfo.getFile_Name()).equals(".gif")){
					showFileInfo.setFile_Height(0);
					showFileInfo.setFile_Width(0);
				}
				// Opens the decrypted temp copy, not the stored encrypted file.
				FileFormatToOpen.opinionFile(FriendCircleFiles.this, decryFile, showFileInfo, EnumType.ForwardMsgType.SAFE.value);
				break ;
			case SHOW_TOAST:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss() ;
				}
				String content = (String)msg.obj;
				ac.showToastShortCenter(content);
				break;
			// Also reached by messages whose what stays 0 from obtainMessage, for example a
			// non-success server code in getRemoteData or "DIALOGDISMISS" in delReturn; these only
			// close the dialog.
			default:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;
			}
		};
	};
	
	/**
	 * Filled by the getAllData worker with list entries that are no longer in the database; it is
	 * copied before the removal is posted, because the next scan clears it.
	 */
	private List<FriendCircleFile> deleteFiles = new ArrayList<FriendCircleFile>();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_circle_files);
		AppManager.getAppManager().addActivity(this);
		group_id = getIntent().getLongExtra("groupId",0) ;
		if(getIntent().hasExtra("fileName")){
			fileName = getIntent().getStringExtra("fileName");
		}else{
			fileName = "";
		}
		userId = ac.getLoginUserId() ;
		db = new FriendCircleFileDb(ac) ;
		tmpdb=new FriendFileTmpDb(ac);
		userDataDb = new UserDataDB(ac);
		groupDb = new FriendGroupDB(ac);
		// The adapter is built on this object's allFiles list, so every change to that list must
		// happen on the main thread and be followed by notifyDataSetChanged.
		mFriendFileDownloads = FriendFileDownloads.getInstance(this, userId, group_id, db);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		screenHight = wm.getDefaultDisplay().getHeight();
		
		// Used in onItemLongClick to check whether the current user created the group.
		group = groupDb.getFriendCircleGroup(userId,group_id) ;  // 获取当前群对象
		
		initListener() ;
		initView() ;
		// Set before the first getAllData so its refresh message keeps the loading dialog open.
		isFirst = true;
		// If the database reports no files waiting to download, queue entries left from an earlier
		// visit are dropped before loading.
		downLoadCnt = db.queryCnt_needDownload(userId, group_id) ;
		if(downLoadCnt == 0){
			mFriendFileDownloads.downloadFiles.clear() ;
		}
		// Local data is loaded first so that noData is known when getRemoteData decides whether to
		// show a loading dialog.
		getAllData();
		getRemoteData();
		initReceiver() ;
	}
	
	
	/**
	 * 初始化回调
	 */
	public void initListener(){
		// 删除文件后请求服务器返回
		mFriendFileDownloads.listener_deal = new FriendFileDownloads.DownLoadProcessDealListener() {
			
			/**
			 * 删除的反馈命令
			 */
			@Override
			public void onReturn(String errorCode) {
				delReturn(errorCode) ;
			}
			
			/**
			 * 解密并打开文件
			 */
			@Override
			public void onWatch(FriendCircleFile file) {		
				// The stored row is read again by group and file id, so decryption uses the path
				// and key saved in the database.
				FriendCircleFile file_db = db.getFriendCircleFile_special(userId, file.getGroupID(), file.getFileID()) ;
				descryFileAndWatch(file_db, FriendCircleFiles.this);
			}
			
			/**
			 * 刷新标题
			 */
			@Override
			public void onShowTitleCnt() {
				updateTitleCnt() ;
			}
			
			/**
			 * 3G网络担心提示
			 */
			@Override
			public void onListener3G(FriendCircleFile file) {
				// Ignored unless this screen is on top, because adminDialog also shows nothing
				// otherwise.
				if(ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendCircleFiles")){
					if(!NetworkHelper.isNetConnected(FriendCircleFiles.this)){
						ac.showToastShortCenter(getString(R.string.friend_file_group_space_net_failed)) ;
					}else{
						if(NetworkHelper.getOpen3GFlag(FriendCircleFiles.this)){ // 判断如果是3G网络
								// A two-button dialog with type 1; confirming it calls
								// downLoadProcess for this file from adminDialog's handler.
								adminDialog(getString(R.string.use_network_3G_content), 1, file, 2) ;
						}else{ // 如是其他网络直接下载
							mFriendFileDownloads.downLoadProcess(file) ;
						}
					}
				}
			}
		};
		
		// 文件列表变化回调
		mFriendFileDownloads.listener = new FriendFileDownloads.DownloadFileListener() {
			
			@Override
			public void onChanged() {
				// Every list and view change from these callbacks is posted to the handler so it
				// runs on the main thread.
				handler.post(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged() ;
						updateTitleCnt();
					}
				}) ;
			}

			@Override
			public void onDeleteFile(final FriendCircleFile file) {
				handler.post(new Runnable() {
					public void run() {
						getFriendSpaceUsed() ;
						// A deleted file is removed from both lists because it may also be in the
						// download queue.
						mFriendFileDownloads.allFiles.remove(file);
						mFriendFileDownloads.downloadFiles.remove(file) ;
						adapter.notifyDataSetChanged();
						updateTitleCnt();
					}
				}) ;
			}

			@Override
			public void onDeleteDownLoadFile(final FriendCircleFile file) {
				handler.post(new Runnable() {
					public void run() {
						mFriendFileDownloads.downloadFiles.remove(file);
						adapter.notifyDataSetChanged();
						updateTitleCnt();
					}
				}) ;
			}

			@Override
			public void onDownLoadSucc(final FriendCircleFile file) {
				handler.post(new Runnable() {
					public void run() {
						mFriendFileDownloads.downloadFiles.remove(file);
						adapter.notifyDataSetChanged();
						updateTitleCnt();
					}
				}) ;
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listeners stops FriendFileDownloads from calling back into this finished
		// activity.
		unregisterReceiver(receiver_up) ;
		mFriendFileDownloads.listener_deal = null ;
		mFriendFileDownloads.listener = null ;
		// The same temp folder that descryFileAndWatch decrypts into; every file directly inside
		// it is deleted here.
		String tmpPath = AppConfig.HOST + AppContext.getApplication().getEchoAccountNo()+"/GroupFile/TMPFile/";
		File file = new File(tmpPath);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (File tmpFile : files) {
				tmpFile.delete();
			}
		}
	}
	private  FriendCircleGroup group = null ;
	/**
	 * 初始化界面
	 */
	private void initView() {
		image_upload = (ImageView) findViewById(R.id.image_uploadfile);
		image_download = (ImageView) findViewById(R.id.image_downloadfile);
		
		btn_upload_page = (LinearLayout) findViewById(R.id.btn_download_file);
		btn_download_page = (LinearLayout) findViewById(R.id.btn_upload_file);
		btn_back = (Button) findViewById(R.id.btn_friend_circle_back_btn);
		titleTv = (TextView) findViewById(R.id.tv__friend_circle_title);
		uploadTv = (TextView)findViewById(R.id.tv_upload_cnt);
		downloadTv = (TextView)findViewById(R.id.tv_download_cnt);
		listView = (ListView) findViewById(R.id.friend_circle_file_list);
		progressBar = (ProgressBar)findViewById(R.id.friend_group_space_used_progressBar);
		tv_show_used_text = (TextView)findViewById(R.id.tv_space_used_pecent);
		friend_file_space_show = (RelativeLayout)findViewById(R.id.friend_file_space_show);
		
		friendFileNone = (LinearLayout)findViewById(R.id.friend_has_no_file);
		// Row download and delete actions are passed straight to mFriendFileDownloads, which
		// reports back through the listeners from initListener.
		adapter = new FriendFilesAdapter(ac,mFriendFileDownloads.allFiles);
		adapter.setFileLv(listView);
		adapter.setOnFileDownLoadListener(mFriendFileDownloads);
		adapter.setOnFileDeleteListener(mFriendFileDownloads);
		listView.setAdapter(adapter);
		
		titleTv.setText(R.string.friend_circle_file_list);
		btn_back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		btn_download_page.setOnClickListener(this);
		btn_upload_page.setOnClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_friend_circle_back_btn:
			finish();
			break;
		case R.id.btn_upload_file:
			// The upload and download pages receive the same group id under "groupId".
			intent = new Intent(FriendCircleFiles.this,FriendFileUpload.class);
			intent.putExtra("groupId", group_id);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_download_file:
			intent = new Intent(FriendCircleFiles.this,FriendFileDownload.class);
			intent.putExtra("groupId", group_id);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		if( mFriendFileDownloads.allFiles != null && mFriendFileDownloads.allFiles.size() > 0 ){
			// isLongMode is set by a long press and cleared when the delete dialog answers, or in
			// delReturn for codes other than SUCCESS.
			if(!isLongMode){
				// position indexes allFiles directly, because it is the adapter's backing list.
				FriendCircleFile fileTmp = mFriendFileDownloads.allFiles.get(position) ;
				FriendCircleFile  file = db.getFriendCircleFile_special(userId, fileTmp.getGroupID(), fileTmp.getFileID());
				// If the list item is already marked finished, the database row and the database
				// copy are marked finished too, so the check below agrees with the list.
				if(fileTmp.getDownLoadState() == EnumType.FileControlStatus.OVER.value){
					db.updateControlState(userId, fileTmp.getFileID(), EnumType.FileControlStatus.OVER.value, group_id);
					file.setDownLoadState(EnumType.FileControlStatus.OVER.value);
				}
				
				
				if(file.getDownLoadState() == EnumType.FileControlStatus.OVER.value){
					// Width and height come from the database row so the viewer gets the stored
					// image size.
					fileTmp.setWidth(file.getWidth());
					fileTmp.setHeight(file.getHeight());
					descryFileAndWatch(fileTmp, FriendCircleFiles.this);
				}
			}
		}
	}

	/**
	 * 是否允许删除文件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long arg3) {
		// Stays true until the delete dialog gets an answer, which keeps onItemClick from opening
		// files meanwhile.
		isLongMode = true ;
		FriendCircleFile file = mFriendFileDownloads.allFiles.get(position);
		int type = 1 ;
		boolean isDelete = false ;
		String content = getString(R.string.friend_file_group_has_no_right_to_del_file) ;
		 // Deleting is offered only to the group's creator or the file's creator; otherwise a type
		 // 1 dialog with the no-right text is shown, and confirming it does nothing because
		 // isDelete is false.
		 if( group.getCreateUserID() == userId || file.getCreateUserID() == userId)
		{
			type = 2 ;
			isDelete = true ;
			content = getString(R.string.safe_list_delete_file_dialog_message) ;
		}
		isAllowedDelete(isDelete,file,content,type) ;
		return true;
	}
	
	/**
	 * 删除反馈命令
	 */
	public void delReturn(String errorCode){
		// "SUCCESS" reloads the list from the server and leaves isLongMode as it is; every other
		// code clears isLongMode and is mapped to a handler message.
		if(errorCode.equals("SUCCESS")){
			getRemoteData() ;
		}else{
			isLongMode = false ;
			Message msg = handler.obtainMessage() ;
			// A code equal to UIConfig.JSON_SUCCESS_CODE, unless it already matched "SUCCESS"
			// above, shows the success toast and refreshes the space figures.
			if(errorCode.equals(UIConfig.JSON_SUCCESS_CODE)){
				msg.what = RESULT_DEL_SUCC ;
			}else if(errorCode.equals(UIConfig.FRIEND_CIRCLE_FILE_FILE_NOT_EXIST) || errorCode.equals("FILENOTFOUND")){
				msg.what = RESULT_DEL_HAS_NO_FILE ;
			}else if(errorCode.equals(UIConfig.FRIEND_CIRCLE_FILE_HAS_NO_RIGHT_DEL)){
				msg.what = RESULT_DEL_HAS_NO_RIGHT ;
			}else if(errorCode.equals("NETWORKNOTWELL")){
				msg.what = RESULT_DEL_NETWORK_NOT_WELL ;
			}else if(errorCode.equals("DIALOGDISMISS")){
				
			}
			handler.sendMessage(msg) ;
		}
	}
	
	/**
	 * 获取远程数据，在本地数据显示好后，以显示本地为优先
	 */
	private void getRemoteData() {
		// On later fetches, or when local rows exist, the list stays visible with no loading
		// dialog while the server is queried.
		if(isFirst && noData){
			mDialog = UIHelper.createProgressBarDialog(FriendCircleFiles.this, getString(R.string.dialog_loading));
			mDialog.show();
		}
		// The message is obtained on the caller's thread, then filled in and sent from the worker.
		final Message msg = handler.obtainMessage();
		if (NetworkHelper.isNetConnected(ac)) {
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("groupID", group_id);
						FriendCircleFileList FClist = BusinessClient
								.getBusinessClient().getFriendCircleFile(ac, params);
						String key = FClist.getErrorCode();
						if (key != null) {
							if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
								// The whole server list is saved to the database; message 99 then
								// rebuilds the list from the database rather than from this
								// result.
								BusinessService.getBusinessService(ac)
										.saveFriendFile_All(FClist, userId, group_id);
								// A null error code sends nothing, so an open dialog is not closed
								// by this path.
								msg.what = 99;
								msg.obj = FClist;
								handler.sendMessage(msg);
							} else {
								// Result对象ErrorMsg不为空，更新群文件失败
								msg.obj = FClist.getErrorMsg();
								handler.sendMessage(msg);
							}
						}
						// Set after any answer that did not throw, whatever its error code.
						isFirst = false;
					} catch (AppException e) {
						mAddDownLoadingFile = false ;
						msg.what = -1;
						handler.sendMessage(msg);
					}
				}
			});
		} else {
			// Without a network connection only the local rows are reloaded, on the calling
			// thread.
			mAddDownLoadingFile = false ;
			getAllData() ;
		}
	}

	/**
	 * 获取数据
	 */
	public void getAllData()
	{
		final Message msg = handler.obtainMessage() ;
		final List<FriendCircleFile> all = db.getFriendCircleFile(userId, group_id) ;
		try {

			if(all != null && all.size()!=0){
				// The database rows are appended to allFiles; the worker below then drops list
				// entries that this read does not contain.
				mFriendFileDownloads.allFiles.addAll(all) ;
				friendFileNone.setVisibility(View.GONE);
			}else{
				mFriendFileDownloads.allFiles.clear();
				friendFileNone.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(all != null && all.size() > 0){
			noData = false;
		}else{
			noData = true;
		}
		// The worker iterates this copy while the main thread may still change allFiles.
		final List<FriendCircleFile> snapshot = new ArrayList<FriendCircleFile>(mFriendFileDownloads.allFiles);
		ThreadPoolManager.setThreadToCachePool(new Runnable()
		{
			@Override
			public void run()
			{
				// Only one scan runs until the flag is cleared by message 99, the AppException
				// path or the offline path; when the scan is skipped, the refresh message is still
				// sent.
				if (mAddDownLoadingFile == false)
				{
					mAddDownLoadingFile = true;
					int i = 0;
					// Only kept files advance i. For example, if fileName is "a.pdf" and it is the
					// third kept file, index ends at 2; if no name is given it ends at -1; if a
					// name is given but nothing matches, it stays 0.
					index = 0;
					String filePath;
					deleteFiles.clear();
					final List<FriendCircleFile> loadingFiles = new ArrayList<FriendCircleFile>();
					if (mFriendFileDownloads.allFiles == null || snapshot.size() <= 0)
					{
						snapshot.clear();
					} else
					{
						for (FriendCircleFile file : snapshot)
						{
							// 本地数据库中已不存在的文件，稍后从列表移除
							if(all!=null && !all.contains(file)){
								deleteFiles.add(file);
								continue;
							}
							filePath = file.getFilePath();
							// 已下载但本地文件丢失时，重置为未下载
							if (file.getDownLoadState() == EnumType.FileControlStatus.OVER.value
									&& filePath != null
									&& (!new File(file
										.getFilePath()).exists()))
							{
								db.updateControlState(userId,
										file.getFileID(),
										EnumType.FileControlStatus.NOT.value,
										group_id);
								file.setDownLoadState(EnumType.FileControlStatus.NOT.value);
								file.setPercentAndRefresh(0);
							}
							// Files still in a loading state are added to the download queue on
							// the main thread below.
							if (file.isLoadingStat())
							{
								loadingFiles.add(file);
							}
							
							if(!TextUtils.isEmpty(fileName)){
								file.isSelect = false;
								if(file.getFileName().equals(fileName)){
									index = i;
									file.isSelect = true;
								}
							}else{
								index = -1;
								file.isSelect = false;
							}
							i++;

						}
						
						final List<FriendCircleFile> removed = new ArrayList<FriendCircleFile>(deleteFiles);
						// Removal from allFiles and additions to downloadFiles are posted because
						// these lists back the adapter and the counters.
						handler.post(new Runnable() {
							public void run() {
								for(FriendCircleFile file : removed){
									mFriendFileDownloads.allFiles.remove(file);
								}
								for(FriendCircleFile file : loadingFiles){
									mFriendFileDownloads.downloadFiles.add(file);
								}
							}
						});
					}
				}
				msg.what = RESULT_UPLOADFILE_FRESH_VIEW;
				handler.sendMessage(msg);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Refreshes the counters when returning from the upload or download page.
		updateTitleCnt() ;
		super.onResume();
	}
	
	/**
	 * 初始化广播
	 */
	public void initReceiver(){
		IntentFilter filter_up = new IntentFilter() ;
		// Any broadcast with this action refreshes the counters and the server list.
		filter_up.addAction("action.refresh.friend.circle.update.filespage");
		receiver_up = new UpDownloadFileReceiver() ;
		registerReceiver(receiver_up, filter_up) ;
	}
	private class UpDownloadFileReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras() ;
			// Space figures are applied only when both "used" and "total" are present.
			if (bundle.containsKey("used") && bundle.containsKey("total")) {
				long used = bundle.getLong("used");
				long total = bundle.getLong("total");
				showProgress(used, total);
			}
			updateTitleCnt() ;
			getRemoteData() ;
		}
		
	}
	
	/**
	 * 提示对话框，3G网络下授权是否使用流量下载<br>
	 * type : 1 表示确认后开始下载<br>
	 */
	public void adminDialog(String content,final int type,final FriendCircleFile file,int btnCnt){
		// Shows nothing unless this screen is on top. Only type 1 with a file acts on the button
		// with index 1, by starting that download; other types are plain notices.
		if(ac.isTopActivity("com.dortarex.mixin.friend.ui.FriendCircleFiles")){
			UIHelper.showDialog_public(this,
					getString(R.string.dialog_title_user),content, btnCnt, 
					"",getString(R.string.i_know), new Handler(){
						public void dispatchMessage(android.os.Message msg) {
							int backIndex = msg.what;
							if(backIndex == 1){
								if(type == 1){
									if(file != null){
										mFriendFileDownloads.downLoadProcess(file) ;
									}
								}
							}
						};
					});
		}
	}
	
	/**
	 * 确认该文件是否允许删除
	 */
	public void isAllowedDelete(final boolean isDelete,final FriendCircleFile file,String  content,int type){
		// Any answer clears isLongMode; only button 1 with isDelete shows the loading dialog
		// (reusing mDialog if one exists) and asks for a server delete, whose result returns
		// through listener_deal.onReturn into delReturn.
		UIHelper.showDialog(this,
				getString(R.string.dialog_title_user),content, type, 
				new Handler(){
					public void dispatchMessage(android.os.Message msg) {
						super.dispatchMessage(msg);
						isLongMode = false ;
						int backIndex = msg.what ;
						if(backIndex == 1){
							if(isDelete){
								if (mDialog == null)
								{
									mDialog = UIHelper.createProgressBarDialog(
													FriendCircleFiles.this,
													getString(R.string.dialog_loading));
								}
									
								if(!mDialog.isShowing()){
									mDialog.show();
								}
								mFriendFileDownloads.deleteFile(file, EnumType.DELETETFORMAT.SERVER.value) ;
							}
						}
					};
				});
	}
	
	/**
	 * 跟新标题处的数据
	 */
	public void updateTitleCnt(){
		// The download badge uses the queue size and falls back to the database count when the
		// queue is empty. For example, an empty queue with 3 files needing download shows 3.
		if(mFriendFileDownloads.downloadFiles != null){
			downLoadCnt = mFriendFileDownloads.downloadFiles.size();
			if(downLoadCnt == 0){
				downLoadCnt = db.queryCnt_needDownload(userId, group_id) ;
			}
			if(downLoadCnt > 0){
				downloadTv.setVisibility(View.VISIBLE);
				image_download.setVisibility(View.VISIBLE);
				downloadTv.setText(""+downLoadCnt);
			}else{
				downloadTv.setVisibility(View.GONE);
				image_download.setVisibility(View.GONE);
			}
		}
		// The upload badge counts rows in the temporary upload table for this user and group.
		upLoadCnt = tmpdb.quetyCnt(userId, group_id) ;
		if(upLoadCnt > 0){
			uploadTv.setVisibility(View.VISIBLE);
			image_upload.setVisibility(View.VISIBLE);
			uploadTv.setText(""+upLoadCnt);
		}else{
			uploadTv.setVisibility(View.GONE);
			image_upload.setVisibility(View.GONE);
		}
		// 无文件显示
		if(mFriendFileDownloads.allFiles.size() > 0){
			friendFileNone.setVisibility(View.GONE);
		}else{
			friendFileNone.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 进入群共享文件时初始化显示空间和百分比
	 * 1.用IntegralInfo看有无群空间信息，无则获取
	 * 2.有则直接显示
	 * 3.获取群空间信息后保存
	 */
	public void initializeShowTextAndProgress( ) {
		if(mFriendFileDownloads.allFiles.size()>0){
			friend_file_space_show.setVisibility(View.VISIBLE);
		}
		// Space figures cached in the user's IntegralInfo are shown directly; if there is no info,
		// or its maximum is 0 or less, they are fetched from the server.
		IntegralInfo info = userDataDb.getInviteInfo(ac.getLoginUserId());//获取群空间信息
		boolean isAlreadlyGet = true;
		if(info != null) {
			if(info.getFriendSpaceMax() <= 0) {
				isAlreadlyGet =false;
			}
		}else {
			isAlreadlyGet = false;
		}
		if(isAlreadlyGet) {
			showProgress(info.getFriendSpaceNowUsed(),info.getFriendSpaceMax());				
		}else{
			getFriendSpaceUsed();
		}
	}
	/**
	 * 获取群空间总大小及已使用大小
	 */
	private void getFriendSpaceUsed(){
		// Runs on a pool thread; an AppException is dropped, leaving the bar as it was.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object> params_s = new HashMap<String, Object>();
				params_s.put("groupID", group_id);
				try{
					// 获取群空间返回
					Result result = BusinessClient.getBusinessClient().getFriendCircleSpace(ac, params_s);
					if(result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)){
						// The result value goes through a JSON round trip, and the code expects
						// numbers back as Double, which are truncated to long; a missing key stays
						// 0.
						String json = JsonUtil.object2Json(result.getValue());
						if(StringUtils.isNotEmpty(json)){
							Map<String, Object> dataMap = JsonUtil.json2Map(json);
							long used = 0 ;
							long total = 0 ;
							if(dataMap.get("used") != null){
								double used_tmp = (Double)dataMap.get("used") ;
								used = (long)used_tmp ;
							}
							if(dataMap.get("total") != null){
								double used_tmp = (Double)dataMap.get("total") ;
								total = (long)used_tmp ;
							}
							if(used >= 0 && total >= 0){
								showProgress(used, total);
							}
						}
					}
				}catch (AppException e) {
					
				}
			}
		});
	}
	/**
	 * 控制显示被使用百分比
	 * @param used
	 * @param total
	 */
	private void showProgress(long used, long total) {
		// Negative input is ignored. Accepted values are saved to userDataDb and turned into text
		// and a percentage on a worker, then sent to the handler as UPDATE_GROUP_SHOW_TEXT.
		if ( used >= 0 && total >= 0) {
			this.used = used;
			this.total = total;
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				
				@Override
				public void run() {
					userDataDb.updateFriendSpace(ac.getLoginUserId(), used, total);
					
					String useStr = UnitConversion.getConverValue(used) ;
					long totalNmu = total - used;
					String freeStr = UnitConversion.getConverValue(totalNmu) ;
					int pecent = 0 ;
					String showString = getString(R.string.setting_cloud_space_reading);
					// For example, used 300 and total 1200 give a free value of 900 and a progress
					// of 25; a total of 0, or used greater than total, keeps the "reading" text
					// and progress 0.
					if(total > 0 && used >= 0 && total >= used){
						showString = getString(R.string.friend_file_group_space_used_show_text,useStr)+
								getString(R.string.friend_file_group_space_free_show_text,freeStr);
						float pecentF = (float)used/total * 100 ;
						pecent = (int)pecentF ;
					}
					Bundle data = new Bundle();
					data.putString("showtext", showString);
					data.putInt("progress", pecent);
					
					Message msg = handler.obtainMessage(UPDATE_GROUP_SHOW_TEXT);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
			
		}
	}
	
	/**
	 * Decrypts on a pool thread, then sends either HINT_DIALOG_WATCHFILE with the temp path and
	 * display info, or a failure toast when no key is returned or any step throws.
	 */
	public void descryFileAndWatch(final FriendCircleFile file,final Context mContext){
		final Message message = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(SHOW_DIALOG);
				ShowFileInfo showFileInfo = getShowFilInfo(file);
				String outFileUrl = AppConfig.HOST + AppContext.getApplication().getEchoAccountNo()+"/GroupFile/TMPFile/";
				try {
					// Throws for names that resolve outside the temp folder, which ends in the
					// failure toast.
					String outFilePath = tmpFilePath(outFileUrl, file.getFileName());
					String randomKey = descryFile(file, outFilePath, userId);
					if(TextUtils.isEmpty(randomKey)){
						message.what = SHOW_TOAST;
						message.obj = mContext.getString(R.string.message_details_decrypt_failed);
						handler.sendMessage(message);
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("filePath",outFilePath);
						bundle.putSerializable("showFileInfo", showFileInfo);
						message.setData(bundle);
						message.what = HINT_DIALOG_WATCHFILE;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					message.what = SHOW_TOAST;
					message.obj = mContext.getString(R.string.message_details_decrypt_failed);
					handler.sendMessage(message);
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Both paths are made canonical, and the target must lie strictly inside the base; for
	 * example, "../x" resolves outside and throws. The returned path is dir plus name as given, so
	 * dir must end with a separator.
	 */
	private static String tmpFilePath(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return dir + name;
	}
	
	/**
	 * Builds the display info for the viewer: size and play time are formatted as text, and width
	 * and height are cast to int.
	 */
	private ShowFileInfo getShowFilInfo(FriendCircleFile info){
		ShowFileInfo sInfo = new ShowFileInfo();
		sInfo.setFile_Name(info.getFileName());
		sInfo.setFile_From(EnumType.SafeFileFromType.FriendCircle.value);
		sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getCreateTime(), null));
		sInfo.setFile_Size(UnitConversion.getConverValue(info.getFileSize()));
		sInfo.setFile_Width((int)info.getWidth());
		sInfo.setFile_Height((int)info.getHeight());
		sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getFileTime()));
		return sInfo;
	}
	
	/**
	 * 解密文件进行查看
	 * 
	 * @param file
	 * @param outFilePath 解密后的输出路径
	 * @param userId
	 * @return 解密用的密钥，失败时为null
	 */
	public static String descryFile(FriendCircleFile file, String outFilePath, long userId) throws Exception {
		// The key has two levels: the group public key is decrypted with the app key, that result
		// decrypts the file's own key, and that key decrypts the stored file into outFilePath. It
		// returns null when the stored file is missing or any step throws.
		String outFileUrl = file.getFilePath();
		String randomKey = null;
		File outFile = new File(outFileUrl);
		if (outFile.exists()) {
			// 解密文件
			try {
				String srcKey = AESFileUtils.decryptText(groupDb.getGroupPubKey(file.getGroupID(), userId), AppConfig.APP_ENCRYPTO_KEY);
				String Key = AESFileUtils.decryptText(file.getKey(), srcKey);
				AESFileUtils.decryptFile(outFileUrl, outFilePath, Key);
				randomKey = Key;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return randomKey;
	}

	
	
}
