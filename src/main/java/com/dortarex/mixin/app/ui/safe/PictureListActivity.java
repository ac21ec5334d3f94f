/*
 * Shows the pictures of one encrypted folder as a grid, lets the user select them to forward,
 * move, delete or export to the system gallery, and imports new pictures from the camera or an
 * in-app album. onResume loads the list on a background thread and hands it to handlePictureList
 * on the UI thread, which refills the shared files list behind the adapter. Selection lives in
 * mSelect as file ids and is mirrored on each SafeFile, and update redraws single cells through
 * the adapter's handler. Imports run on pool threads, call saveSafeFiletoSD to compress,
 * AES-encrypt and record each picture, and report progress through handleSafeFile.
 */
package com.dortarex.mixin.app.ui.safe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafePictureAdapter;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.Forward;
import com.dortarex.mixin.app.ui.message.Forward_;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringNameSuffix;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.view.ShowDialogLengthLimit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.safe_picture_list)
public class PictureListActivity extends BaseActivity {
	/**
	 * Progress dialog for imports; created by handleSafeFile on what 1 and dismissed on -1 or 99.
	 */
	private Dialog mDialog = null;
	/**
	 * Progress dialog for gallery export; shown by gotoSaveToGallery and dismissed by pHandler.
	 */
	private Dialog mDialog_saveIMG = null;
	/**
	 * When true, the success branch of handleSafeFile keeps the activity open instead of finishing
	 * it.
	 */
	private boolean unFinish = false;
	private boolean takePhotoBack = false;

	/**
	 * Request code for the forward screen; MOVE below is the request code for the move screen.
	 */
	private final int FORWARD = 0;
	private final int MOVE = 1;
	/**
	 * IMG_SAVE_OVER and IMG_SPACE_UNENOUGH are the what-values pHandler reacts to; the camera and
	 * album requests use the literals 99 and 98 instead.
	 */
	private final int IMG_SAVE_OVER = 2;
	private final int IMG_SPACE_UNENOUGH = 3;
	private final String TAG = "PictureListActivity";
	/**
	 * The adapter's own handler, taken in initListView; update posts a SafeFile to it to redraw
	 * that cell.
	 */
	private Handler mHandler = null;

	@ViewById(R.id.btn_back_btn)
	Button backBt;

	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;

	@ViewById(R.id.btn_right_bt)
	Button editBt;
	
	@ViewById(R.id.iv_safe_picture_list_share_icon)
	ImageButton shareIcon;
	
	@ViewById(R.id.iv_safe_picture_list_move_icon)
	ImageButton moveIcon;
	
	@ViewById(R.id.iv_safe_picture_list_delete_icon)
	ImageView deleteIcon;
	
	@ViewById(R.id.iv_safe_picture_list_camera_icon)
	ImageButton cameraIcon;
	
	@ViewById(R.id.iv_safe_picture_list_imagefile_icon)
	ImageButton imagefileIcon;
	
	ImageButton addIcon;
	
	@ViewById(R.id.gv_safe_picture_list)
	GridView pictureGv;
	
	@ViewById(R.id.rl_safe_picture_list_edit)
	LinearLayout editF1;
	
	@ViewById(R.id.rl_safe_picture_list_cancel)
	LinearLayout cancelF1;
	
	private SafePictureAdapter adapter = null;
	/**
	 * Backing list shared with the adapter; it is refilled in place so the adapter keeps the same
	 * reference.
	 */
	private List<SafeFile> files = new ArrayList<SafeFile>();
	private List<SafeFile> list_tmp;
	/**
	 * Ids of the selected pictures; the selected flag on each SafeFile is kept in step with it.
	 */
	private ArrayList<Long> mSelect = new ArrayList<Long>();
	private int folderId;
	private String folderName;
	
	List<MessageBean> beanList = new ArrayList<MessageBean>();
	/**
	 * Rebuilt by getSelectSafeFile from mSelect and handed to the forward or move screen.
	 */
	List<SafeFile> safeFileList = new ArrayList<SafeFile>();
	private int folderType;
	MessageBean bean;
	
	/**
	 * Path the camera app is told to write to; set in startActionCamera and read in operatoCamera.
	 */
	private String theLarge;
	private String filePath;
    /**
     * Login password used to encrypt randomKey when saving and to decrypt each file's stored key
     * when exporting.
     */
    String password;
    /**
     * One 16-character key per initData call; every picture imported in this instance is encrypted
     * with it, and its encrypted form is stored on each SafeFile.
     */
    String randomKey;
    /**
     * Number of selected pictures after the last grid click; share, move and delete act only when
     * it is above 0.
     */
    int iSize_pic;
    boolean isEdit = false;
    private String title = "";
    /**
     * Set by gotoThumbPicture to the current album file's name and read by saveSafeFiletoSD as the
     * display name.
     */
    private String tempFileName = "";
    @AfterViews
    void initView(){
    	// Must run first: the add listener below and setChangeState dereference addIcon.
    	addIcon = (ImageButton) this.findViewById(R.id.iv_safe_picture_list_add_icon);
    	editBt.setVisibility(View.VISIBLE);
    	editBt.setText(R.string.safe_picture_list_edit);
    	// Builds the adapter and mHandler before onResume triggers getPictureList, which needs
    	// both.
    	initListView();
    	Intent intent = this.getIntent();
		if(intent.hasExtra("folderId")){
			folderId = intent.getIntExtra("folderId", -1);
		}
		if(intent.hasExtra("folderName")){
			folderName = intent.getStringExtra("folderName");
			title = folderName;
		}
		if(intent.hasExtra("folderType")){
			folderType = intent.getIntExtra("folderType", -1);
		}
		// The default picture folder shows the localized list title instead of its stored name.
		if (folderName.equals("Images Files")) {
			title = getString(R.string.safe_picture_list);
		}
		titleTv.setText(title);
		initData();
    	// The add icon exports the selected pictures to the system gallery.
    	addIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		       gotoSaveToGallery();
			}
		});
		AppManager.getAppManager().addActivity(this);
    }
    
    public void initData() {
		// Temporary folder for plain compressed images before they are encrypted; operatoCamera
		// writes its thumbnail here.
		filePath = AppConfig.HOST + ac.getEchoAccountNo() + "/UpdateTemp/";
		password = PersonalService.getPersonalService(ac)
				.getLoginBasePassword(ac.getLoginUserId());
		randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// After a completed move the selection is dropped, the flag reset so this runs once, and
    	// the action icons disabled.
    	if (UIConfig.MOVE_OVER) {
			mSelect.clear();
			UIConfig.MOVE_OVER=false;
			setChangeState(false);
		}
    	// Reloads on every resume so changes made on other screens show up.
    	getPictureList();
    }
    
    @Background
	protected void getPictureList() {
		Message msg = Message.obtain();
		try {
			// Reads picture records for the current user, folder id and folder name.
			List<SafeFile> list_tmp = SafeService.getSafeService(ac)
					.getSafeFiles(ac.getLoginUserId(), folderId,
							EnumType.SafeFileType.PICTURE.value,this.folderName);
			
			// 检查当前记录是否被选择
			List<SafeFile> list = SetCheck(list_tmp);

			// 99 means success; handlePictureList ignores -1 and leaves the grid unchanged.
			msg.what = 99;
			msg.obj = list;
			handlePictureList(msg);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			msg.what = -1;
			handlePictureList(msg);
		}
	}
    
    @UiThread
	protected void handlePictureList(Message msg) {
		switch (msg.what) {
		case 99:
			List<SafeFile> list = (List<SafeFile>) msg.obj;
			// Clear and addAll keep the adapter's list reference valid.
			files.clear();
			files.addAll(list);
			adapter.notifyDataSetChanged();
			// Any picture whose data is not shown yet is queued for decryption by
			// FileDecryptManager.
			for(SafeFile safeFile:list){
				if(!safeFile.isShowData()){
					FileDecryptManager.getInstance(this).startDecrypt(safeFile);
				}
			}
			break;
		}
	}
    
    private void initListView() {
		 adapter = new SafePictureAdapter(this, files,FileDecryptManager.getInstance(this),pictureGv);
		pictureGv.setAdapter(adapter);
		this.mHandler = adapter.getmHandler();
		adapter.setPictureClickListener(new SafePictureAdapter.onPictureClickListener() {
			
			@Override
			public void onPictureClick(View v, int position) {
				// In edit mode a tap toggles selection; otherwise it opens the large viewer at
				// this position.
				SafeFile safeFile = files.get(position);
				long fileId = safeFile.getFileId();
				adapter.setCurrentPosition(position);
				if (isEdit) {
					// Recomputed from mSelect at the end; e.g. selecting two then deselecting one
					// leaves 1 and the icons enabled, while deselecting the last gives 0 and
					// disables them.
					iSize_pic = 0;
					if (mSelect.contains(fileId)) {
						// fileId is a primitive long, so this resolves to remove(Object) on the
						// boxed id, not removal by index.
						mSelect.remove(fileId);
						safeFile.setSelected(false);
					}else {
						safeFile.setSelected(true);
						mSelect.add(fileId);
					}
					if (mSelect.size()>0) {
						setChangeState(true);
					}else {
						setChangeState(false);
					}
					update(safeFile);
					iSize_pic = mSelect.size();
				}else { // 非编辑状态
					Bundle bundle = new Bundle();
		            bundle.putString("folderName", folderName);
		            bundle.putInt("folderId", folderId);
		            bundle.putInt("position", position);
		            startActivity(ShowBigSafePicture.class, bundle);
				}
			}
		});
		
		deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete acts only when both the selection list and the last tap's count are
				// non-empty.
				if(mSelect.size() > 0 && iSize_pic > 0){
					showDeleteDialog();
				}
			}
		});
		
		adapter.setPictureLongClickListener(new SafePictureAdapter.onPictureLongClickListener() {
			
			@Override
			public void onPictureLongClick(View v, int positon) {
				// Long press renames: the extension is kept and only the base name is edited, e.g.
				// "trip.jpg" splits into ".jpg" and "trip", and entering "beach" saves
				// "beach.jpg".
				final SafeFile safeFile = files.get(positon);
				String fileName = safeFile.getName();
				final String fileSuffix = StringNameSuffix.getExtensionNameDot(fileName);
				String fileNameNoSuffix = StringNameSuffix.getFileNameNoEx(fileName);
				Log.d("captain", toString() + ",fileSuffix:" + fileSuffix + ",fileNameWithoutSuffix:" + fileNameNoSuffix);
				DisplayMetrics dm = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
				final int width = dm.widthPixels;
		        final int height = dm.heightPixels;
				
				// The dialog is sized from the screen metrics, and input length is bounded by
				// UIConfig.SAFE_NAME_OF_THE_LENGTH_LIMIT; the prompt string is formatted with 28.
				ShowDialogLengthLimit showDialog = new ShowDialogLengthLimit(PictureListActivity.this,
						width, height, getString(R.string.clound_file_rename),
						getString(R.string.safe_picture_name_mainlimit
								, 28) , fileNameNoSuffix, UIConfig.SAFE_NAME_OF_THE_LENGTH_LIMIT, new ShowDialogLengthLimit.IShowDialog() {
							
							@Override
							public void save(String text) {
								// An empty name only shows a toast; otherwise the name plus the
								// old extension is written to the store and to the in-memory
								// SafeFile.
								if(TextUtils.isEmpty(text)){
									showShortToast(R.string.safe_file_file_name_not_null);
								}else{
									SafeService.getSafeService(ac).saveFileNameAndMark(ac.getLoginUserId(), safeFile.getFileId(), text+fileSuffix, null);
									safeFile.setName(text+fileSuffix);
								}
							}
							
							@Override
							public void cancel() {
							}
						});
				showDialog.Show();
			}
		});
	}
    
    @SuppressLint("HandlerLeak")
	protected void showDeleteDialog(){
		// The handler acts only on what 1; any other reply leaves files and selection untouched.
		UIHelper.showDialog(PictureListActivity.this, getString(R.string.dialog_title),getString(R.string.safe_file_delete_dialog_message),2, new Handler(){
    		@Override
    		public void dispatchMessage(Message msg) {
    			if(msg.what ==1){
    				int iCnt = 0;
					// Each selected id is matched against the grid, and the match's encrypted
					// thumbnail, large file and database record are removed.
					for(Long fileId:mSelect){ //循环所选择的列表
						
						iCnt++;
						for(int i = 0;i<files.size();i++){ //循环整个列表
							SafeFile file = files.get(i);
							if(file.getFileId() == fileId){
								files.remove(file);
								// Maps a thumbnail path under /Temp/ back to the encrypted copy,
								// e.g. ".../Safe/Temp/Thumb/1.jpg" becomes
								// ".../Safe/Pictures/Thumb/1.jpg".
								String encryThumbPath = file.getThumbPath().replace("/Temp/", "/Pictures/");
								File encThumpFile = new File(encryThumbPath);
								encThumpFile.delete(); // 删除缩略图
								File encLargeFile = new File(file.getLargePath());
								encLargeFile.delete(); // 删除大图
								SafeService.getSafeService(ac).deleteFile(ac.getLoginUserId(), file.getFileId());
								
							}
						}
					}
					// iCnt counts every id in mSelect, so after the loop it equals mSelect.size();
					// the icons end disabled and iSize_pic ends at 0.
					if(mSelect.size() - iCnt > 0){
						setChangeState(true);
					}else{
						setChangeState(false);
					}
					adapter.notifyDataSetChanged();
					iSize_pic = mSelect.size() - iCnt;
					mSelect.clear();
    			}
    		}
    	});
	}
    
    
    
    @Click({R.id.btn_back_btn,R.id.btn_right_bt
    		,R.id.iv_safe_picture_list_share_icon ,R.id.iv_safe_picture_list_move_icon
    		,R.id.iv_safe_picture_list_camera_icon ,R.id.iv_safe_picture_list_imagefile_icon})
    void onClick(View v) {
    	switch (v.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		case R.id.btn_right_bt: // 编辑完成或取消操作
			// Entering edit mode grays the action icons, swaps the bottom bars and turns the title
			// into a selection prompt.
			if (!isEdit) {
				deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_normal);
				shareIcon.setBackgroundResource(R.drawable.forwardx);
				moveIcon.setBackgroundResource(R.drawable.movex);
				addIcon.setBackgroundResource(R.drawable.safe_pic_list_input_icon_gray);
				editBt.setText(R.string.safe_picture_list_edit_cancle);
				titleTv.setText(R.string.safe_picture_list_edit_select_picture);
				editF1.setVisibility(View.GONE);
				cancelF1.setVisibility(View.VISIBLE);
				isEdit = true;
			}else {
				titleTv.setText(title);
				editBt.setText(R.string.safe_picture_list_edit);
				editF1.setVisibility(View.VISIBLE);
				cancelF1.setVisibility(View.GONE);
				isEdit = false;
				// Leaving edit mode clears every selected flag and redraws each cell through
				// update.
				if (mSelect.size()>0) { //将列表内的选择状态全部歌清
					mSelect.clear();
					for(SafeFile safeFile:files){
						safeFile.setSelected(false);
						update(safeFile);
					}
				}
			}
			break;
		case R.id.iv_safe_picture_list_share_icon: // 分享
			// safeFileList is rebuilt before the count check; the forward screen receives it
			// through a static setter, and its result comes back under FORWARD.
			getSelectSafeFile();
			if (iSize_pic>0) {
				Forward.setSelectSafeFileEncry(safeFileList);
	            Intent forward = new Intent(PictureListActivity.this, Forward_.class);
	            forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
	            startActivityForResult(forward, FORWARD);
	            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
	            
			break;
		case R.id.iv_safe_picture_list_move_icon: // 移动
			getSelectSafeFile();
			if (iSize_pic>0) {
				// The move screen gets the list the same way; when it finishes, onResume reacts to
				// UIConfig.MOVE_OVER.
				moveSafeFile.setSelectSafeFile(safeFileList);
	            Intent move = new Intent(PictureListActivity.this, moveSafeFile.class);
	            move.putExtra("folder_Id", EnumType.FolderId.PICTURE.value);
	            move.putExtra("Folder_Type", folderType);
	            move.putExtra("folder_Name", folderName);
	            startActivityForResult(move, MOVE);
	            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	        }
			break;

		case R.id.iv_safe_picture_list_camera_icon: // 拍照
			startActionCamera();
			break;
			
		case R.id.iv_safe_picture_list_imagefile_icon: // 相册
			// The album is only opened when external storage is mounted.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				startActionPhoto();
			}else{
				showShortToast(R.string.message_sdcard_error);
			}
			break;

		default:
			break;
		}
	}
    
    private void goBack(){
    	// Removes the decrypted temporary copies under Safe/Temp, including gallery-export copies,
    	// before closing.
    	String path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/";
		FileUtils.deleteDirectory(path);
    	finish();
    }
    
    private void update(SafeFile safeFile){
    	// A message from the adapter's handler with the file as obj and the default what 0.
    	Message msg = mHandler.obtainMessage();
        msg.obj = safeFile;
        msg.sendToTarget();
    }
    
    @Override
    public void onBackPressed() {
    	goBack();
        super.onBackPressed();
    }
   
    
    private void startActionCamera(){
		String savePath = "";
		// savePath stays empty unless storage is mounted, which triggers the error toast below.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			savePath = AppConfig.HOST + ac.getEchoAccountNo()+ "/UpdateTemp/";
		    File savedir = new File(savePath);
		    if (!savedir.exists()) {
		    	savedir.mkdirs();
		    }
		}
		if(StringUtils.isEmpty(savePath)){
			showShortToast(R.string.media_error_sdcard_not_ok);
			return;
		}
		// A random UUID gives each capture a unique name in UpdateTemp.
		String uuid = UUID.randomUUID().toString();
		String fileName = uuid + ".jpg";
    	File out = new File(savePath, fileName);
        Uri uri = Uri.fromFile(out);
		// The app's lock-screen switch is closed while the camera runs; the cancel branch of
		// onActivityResult reopens it.
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
		// Remembered because the camera writes to EXTRA_OUTPUT instead of returning the image in
		// the result.
		theLarge = savePath + fileName;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 99);
    }
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		
		case FORWARD://分享
			// On success the result is passed up, and the activity finishes only when the forward
			// screen returned data.
			if (resultCode == Activity.RESULT_OK) {
				 showShortToast(getString(R.string.long_more_forward_toast));
	                setResult(Activity.RESULT_OK, data);
	                if (data != null) {
	                	finish();
	                }
			}
			break;
		
		case 98: //相册
			if (resultCode == Activity.RESULT_OK) {
				// PhotoAlbum returns the chosen file paths under the "path" extra.
				ArrayList<String> paths = data.getStringArrayListExtra("path");
				gotoThumbPicture(paths);
			}
			break;
		case 99: // 拍照
			takePhotoBack = true;
			if (resultCode != RESULT_OK) {
				// On cancel the lock switch is reopened after a one-second pause on a pool thread,
				// and nothing is saved.
				ThreadPoolManager.setThreadToCachePool(new Runnable() {

					@Override
					public void run() {
						SystemClock.sleep(1000);
						ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
					}
				});
				return;
			}
			operatoCamera(); // 保存到数据库
			break;
		default:
			break;
		}
	}
    
    public void operatoCamera() {
		// E.g. theLarge ".../UpdateTemp/abc.jpg" gives theThumb "<absolute
		// UpdateTemp>/thumb_abc.jpg".
		String tempFileName = "/thumb_"+FileUtils.getFileName(theLarge);
		final String theThumb = new File(filePath).getAbsolutePath()+tempFileName;
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					Message loadingMsg = Message.obtain();
					loadingMsg.what = 1;
					handleSafeFile(loadingMsg);
					
					if (theLarge != null) {
						File file = new File(theLarge);
						if (file.exists()) {
							// The photo is compressed into theThumb with 800 and 500 passed to
							// createCompressedImage.
							int[] new_img_size = ImageUtils .createCompressedImage(PictureListActivity.this, theLarge,
									theThumb, 800, 500);
							int[] obj = (int[]) msg.obj;
							File thumbFile = new File(theThumb);
							if (thumbFile != null && thumbFile.exists()) {
								// The compressed image is encrypted as both thumbnail and large
								// file with no name, so a timestamp path and the default name are
								// used; the raw photo and plain thumbnail are then deleted.
								saveSafeFiletoSD(theThumb, theThumb,
										 "", new_img_size,
										EnumType.SafeFileFromType.SafeGallery.value,1);
								file.delete();
								thumbFile.delete();
							}
							// Set before reporting 99 so handleSafeFile keeps the list open.
							unFinish = true;
							getPictureList();
							msg.what = 99;
							handleSafeFile(msg);
						}
					} 
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
					LogUtil.e(TAG, e.toString());
					unFinish = true;
					msg.what = -1;
					handleSafeFile(msg);
				}
			}
		});
	}
    
    /**
     * Encrypts one picture into Safe/Pictures and inserts its record. A non-empty FileName gives
     * Large/FileName and Thumb/FileName.jpg with tempFileName as the display name; otherwise both
     * paths use the current milliseconds, e.g. Large/T.jpg and Thumb/T.jpg, and the localized
     * default name.
     */
    public void saveSafeFiletoSD(String theSrcThumb,String theSrcLarge,String FileName,int[] img_size,int type,int from) {
		String largeFilePath;
		String thumbFilePath;
		boolean isName = false;
		if (!FileName.equals(null) && FileName!="") {
			isName = true;
			largeFilePath = AppConfig.HOST + ac.getEchoAccountNo()
					+ "/Safe/Pictures/Large/" + FileName;
			thumbFilePath = AppConfig.HOST + ac.getEchoAccountNo()
					+ "/Safe/Pictures/Thumb/" + FileName+ ".jpg";
		} else {
			String timeStamp = System.currentTimeMillis() + "";
			largeFilePath = AppConfig.HOST + ac.getEchoAccountNo()
					+ "/Safe/Pictures/Large/" + timeStamp + ".jpg";
			thumbFilePath = AppConfig.HOST + ac.getEchoAccountNo()
					+ "/Safe/Pictures/Thumb/" + timeStamp + ".jpg";
		}

		SafeFile file = new SafeFile();
		try {
			// The per-file key is stored encrypted with the login password; gotoSaveToGallery
			// reverses this.
			file.setRandomKey(AESFileUtils.encryptText(randomKey, password));
		} catch (Exception e) {
			e.printStackTrace();
		}
		AESFileUtils.encryptFile(theSrcThumb, thumbFilePath, randomKey);
		// The recorded size is the value returned for the encrypted large file.
		long fileSize = AESFileUtils.encryptFile(theSrcLarge, largeFilePath,
				randomKey);
		FileUtils.getFileNameByRule(largeFilePath, 0, 28);
		if (isName) {
			file.setName(tempFileName);
		}else {
			file.setName(getString(R.string.safe_file_default_name)+".jpg");
		}
		
		file.setSize(fileSize);
		file.setLargePath(largeFilePath);
		file.setThumbPath(thumbFilePath);
		file.setFileType(EnumType.SafeFileType.PICTURE.value);
		file.setTimeLength(0);

		file.setFolderId(folderId);
		file.setFolderName(folderName);
		// The new id is the current maximum id plus one.
		int fileId = SafeService.getSafeService(ac).getMaxFileId() + 1;
		file.setFileId(fileId);
		file.setIsActive(EnumType.IsActive.ACTIVE.value);
		file.setUserId(ac.getLoginUserId());

		file.setFileWidth(img_size[0]);
		file.setFileHeight(img_size[1]);
		file.setEncrytorType(EnumType.EncrytorType.ALL.value);
		file.setCreateTime(System.currentTimeMillis());

		file.setFromType(EnumType.SafeFileFromType.SafeGallery.value);
		// from 1 records the safe box as origin and 2 the gallery; any other value leaves the
		// origin name unset.
		if (from==1) {
			file.setFromName(EnumType.SafeFromWhere.SafeBox.value);
		}else if (from == 2) {
			file.setFromName(EnumType.SafeFromWhere.SafeGallery.value);
		}
		SafeService.getSafeService(ac).saveSafeFile(file);
	}
    
    @UiThread
	protected void handleSafeFile(Message msg) {
		switch (msg.what) {
		case -1:
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			showShortToast(R.string.message_long_more_save_safe_failed);
			break;
		case 1:
			// The progress dialog is only created while the activity is not finishing.
			if (isValidContext(this)) {
				mDialog = UIHelper.createProgressBarDialog(this,
						getString(R.string.dialog_loading));
				mDialog.show();
			}
			break;
		case 99: // 返回方式是动态变化的
			if (isValidContext(this)) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
			showShortToast(R.string.message_long_more_save_safe_success);
			// Both import paths here set unFinish before posting 99, so the activity stays open
			// after a save.
			if (!unFinish) {
				finish();
				unFinish = false;
			}
			break;
		}
	}
    
    protected void startActionPhoto() {
		Intent intent = new Intent(this, PhotoAlbum.class);
		// Starts the album with nothing preselected; the result arrives under request code 98.
		intent.putExtra("currentCount", 0);
		startActivityForResult(intent, 98);
	}
    
    @Background
    protected void gotoThumbPicture(final ArrayList<String> paths){
    	ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1;
				handleSafeFile(msg);
				// Each picture is compressed into UpdateTemp under "thumb_", a UUID and its
				// original name, then encrypted.
				String savePath = AppConfig.HOST + ac.getEchoAccountNo()+ "/UpdateTemp/";
				
				for(String url:paths){
					tempFileName = FileUtils.getFileName(url);
					String currentName = tempFileName;
					String realFileName = "thumb_"+UUID.randomUUID().toString()+tempFileName;
					
					File thumeFile = new File(savePath);
					if (!thumeFile.exists()) {
						thumeFile.mkdirs();
					}
					String newSavePath = savePath+realFileName;
					try {
					
						// A path whose target file already exists is skipped.
						if (new File(newSavePath).exists()) {
							continue;
						}
						
						int[] new_img_size  = ImageUtils.createCompressedImage(PictureListActivity.this,url,newSavePath,800, 500);
						
						// For GIFs the original file becomes the large copy and only the thumbnail
						// is compressed; other formats use the compressed image for both.
						if (url.toLowerCase().endsWith(".gif")) {
							saveSafeFiletoSD(newSavePath, url,
									realFileName, new_img_size,
									EnumType.SafeFileFromType.Gallery.value,2);
						}else {
							saveSafeFiletoSD(newSavePath, newSavePath,
									realFileName, new_img_size,
									EnumType.SafeFileFromType.Gallery.value,2);
						}
						
						new File(newSavePath).delete();
					} catch (Exception e) {
						new File(newSavePath).delete();
						LogUtil.e(TAG, e.toString());
						msg = Message.obtain();
						msg.what = -1;
						unFinish = true;
						handleSafeFile(msg);
					}
				}
				msg = Message.obtain();
				msg.what = 99;
				unFinish = true;
				handleSafeFile(msg);
				// Reloads the grid so the imported pictures appear.
				getPictureList();
			}
		});
    }
    
    public void getSelectSafeFile(){ // 配合动态列表设置选择状态
		// Selected files are gathered in mSelect order and tagged as local files, with encryPath
		// set to their encrypted large file for the forward and move screens.
		safeFileList.clear();
		for(Long fileId : mSelect){
			for(int i = 0; i < files.size() ; i++){
				SafeFile file = files.get(i);
				if(file.getFileId() == fileId){
						file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
						file.setEncryPath(file.getLargePath());
						safeFileList.add(file);				
				}
			}
		}	
	}
    
    public List<SafeFile> SetCheck(List<SafeFile> list){ // 配合动态列表设置选择状态
		// Only sets flags to true; it never clears them, and it returns the same list it was
		// given.
		if(mSelect.size() != 0){
			for(Long fileId : mSelect){
				for(int i = 0; i < list.size() ; i++){
					if(list.get(i).getFileId() == fileId){
							list.get(i).setSelected(true);
					}
				}
			}
		}
		return list;
	}
    
    @SuppressLint("NewApi")
	private boolean isValidContext(Context c) {
        // Valid means the activity is not finishing.
        Activity a = (Activity) c;
        if (a.isFinishing()) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Enables or disables the four action icons together, switching their artwork and
     * clickability.
     */
    public void setChangeState(boolean isCanUse){
		if(isCanUse){
			shareIcon.setBackgroundResource(R.drawable.forward);
			moveIcon.setBackgroundResource(R.drawable.move);
			deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);
			addIcon.setBackgroundResource(R.drawable.safe_pic_list_input_icon_normal);
			shareIcon.setClickable(true);
			moveIcon.setClickable(true);
			deleteIcon.setClickable(true);
			addIcon.setClickable(true);
		}else{
			shareIcon.setBackgroundResource(R.drawable.forwardx);
			moveIcon.setBackgroundResource(R.drawable.movex);
			deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_normal);
			addIcon.setBackgroundResource(R.drawable.safe_pic_list_input_icon_gray);
			shareIcon.setClickable(false);
			moveIcon.setClickable(false);
			deleteIcon.setClickable(false);
			addIcon.setClickable(false);
		}
	}
    public void gotoSaveToGallery(){
    	// Without a selection nothing happens and no dialog appears.
    	if(mSelect==null || mSelect.size()==0) { return; }
    	
    	// A single message is obtained up front and sent at most once, because the space check
    	// returns before the final send.
    	final Message msg = pHandler.obtainMessage();
    	mDialog_saveIMG = UIHelper.createProgressBarDialog(this,  getString(R.string.dialog_loading));
    	mDialog_saveIMG.show();
    	ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
		    	for(Long fileId : mSelect){
		    		for(int i = 0;i<files.size(); i++){
						SafeFile safeFile = files.get(i);
						if(safeFile.getFileId() == fileId){
						try {
							// Each selected file's key is decrypted with the login password, and
							// its large file is decrypted into Safe/Temp/Large, where goBack later
							// deletes it.
							String decryptText = AESFileUtils.decryptText(safeFile.getRandomKey(), password);
							String encryPath = safeFile.getLargePath();
							String temPath = AppConfig.HOST + ac.getEchoAccountNo()
									+ "/Safe/Temp/Large/"
									+ FileUtils.getFileName(encryPath);
							AESFileUtils.decryptFile(encryPath, temPath, decryptText);
							
							long availaBlock = AppContext.readSDCard();
							// The file size is divided by 1024 twice, e.g. 5,242,880 becomes 5; if
							// readSDCard returns 5 or less, export stops with the space warning.
							long fileSize = AppContext.getFileSize(temPath)/1024L/1024L;
							if (availaBlock <= fileSize) {
								msg.what = IMG_SPACE_UNENOUGH;
								pHandler.sendMessage(msg); // 空间不足
								return;
							}
						   Bitmap bmp = generateBitmap(temPath);  
						   saveImageToGallery(ac,bmp);  
									
						    } catch (Exception e) {
						   // A failure on one picture is printed and the loop continues with the
						   // next.
						   e.printStackTrace();
						  }
						} 
		    	    }
		    	}
		    	msg.what = IMG_SAVE_OVER;
				pHandler.sendMessage(msg); // 保存 图片到本地相册
			}
    	});
    }
 
    /**
     * Returns null when the file does not exist or cannot be decoded, and always closes the
     * stream.
     */
    public static Bitmap generateBitmap(String url) {  
        Bitmap imgBitmap = null;  
        InputStream fis = null;  
        try {  
            File file = new File(url);  
            if (file.exists()) {  
                fis = new FileInputStream(file);  
                imgBitmap = BitmapFactory.decodeStream(fis);// 生成bitmap  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }  
        return imgBitmap;  
    }  
      
    /** 
     * 保存图片到图库 
     */  
    public static void saveImageToGallery(Context context, Bitmap bmp) {  
        if (bmp == null) {
            return;
        }
     // 首先保存图片  
        File appDir = new File(Environment.getExternalStorageDirectory(), "SecEMS_IMG");  
        if (!appDir.exists()) {  
            appDir.mkdirs();  
        }  
        String fileName = System.currentTimeMillis() + ".jpg";  
        File file = new File(appDir, fileName);  
        try {  
            FileOutputStream fos = new FileOutputStream(file);  
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
                fos.flush();  
            } finally {
                fos.close();  
            }
            // 其次把文件插入到系统图库  
            Cursor cursor = null;  
            try {  
                // insertImage copies the file into the media store; when it returns a URI, the
                // local copy is deleted.
                String cameraPath = android.provider.MediaStore.Images.Media.insertImage(context.getContentResolver(),  
                            file.getAbsolutePath(), fileName, "");  
                if (cameraPath != null) {
                    file.delete();
                }
                String[] proj = { MediaStore.Images.Media.DATA  };  
                // The inserted entry's DATA column gives its absolute path, which is then
                // broadcast for a media scan.
                cursor = context.getContentResolver().query(Uri.parse(cameraPath), proj, null, null, null);  // 获取绝对路径  
                if (null != cursor && cursor.moveToFirst()) {  
                    int column_index = cursor  
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                    cameraPath = cursor.getString(column_index);  
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + cameraPath)));//发送广播  通知图库更新  
                }  
            } catch (FileNotFoundException e) {  
                    e.printStackTrace();  
            } finally {  
                if (null != cursor) cursor.close();  
            }  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            // Always broadcasts a scan of the local path and recycles the bitmap, so callers must
            // not use bmp after this call.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));  
            if (!bmp.isRecycled()) {  
                bmp.recycle();  
                System.gc();  
            }  
        }  
    }  
    
    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity, and gotoSaveToGallery's worker reports to it.
     */
    private Handler pHandler = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == IMG_SAVE_OVER) {
				// The success toast appears only if the export dialog was still showing.
				if (mDialog_saveIMG.isShowing()) {
					mDialog_saveIMG.dismiss();
					showShortToast(R.string.all_image_saveToLocal);
				}
			}else if (msg.what == IMG_SPACE_UNENOUGH) {
				mDialog_saveIMG.dismiss();
				showShortToast(R.string.image_space_unenought);
			}	
		};
	}; 
	
	@Override
	protected void onDestroy() {
		// No cleanup beyond the superclass.
		super.onDestroy();
	}
	
	
}
