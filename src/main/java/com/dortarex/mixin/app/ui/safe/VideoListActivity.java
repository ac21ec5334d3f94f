/*
 * Shows the encrypted videos of one safe folder in a grid and lets the user record, import,
 * delete, move, forward or export them. onResume loads the folder's SafeFile records on a
 * background thread, and handleVideoList puts them into the shared files list on the UI thread,
 * queuing decryption for any that are not yet shown. Recordings and imports both go through
 * saveSafeFiletoSD, which AES-encrypts the video and a generated thumbnail with a random
 * 16-character key, stores that key encrypted with the login password, and saves the record. In
 * edit mode the file ids the user taps collect in mSelect, and delete, move, forward and export
 * all resolve those ids against files. Progress and result feedback for saves goes through
 * handleSafeFile's message codes.
 */
package com.dortarex.mixin.app.ui.safe;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafeVideoAdapter;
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
import com.dortarex.mixin.app.ui.message.MessageRecorderVideo;
import com.dortarex.mixin.app.ui.message.VideoAlbum;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.MediaUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.VoiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.safe_video_list)
public class VideoListActivity extends BaseActivity {

	private final String TAG = VideoListActivity.class.getSimpleName();
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.btn_right_bt)
	Button editBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.gv_safe_video_list)
	GridView videoGv;
	@ViewById(R.id.rl_safe_video_list_edit)
	RelativeLayout editF1;
	@ViewById(R.id.iv_safe_video_icon)
	ImageButton deletIcon;
	@ViewById(R.id.rl_safe_video_list_cancel)
	LinearLayout cancelF1;
	@ViewById(R.id.iv_safe_video_list_share_icon)
	ImageButton shareIcon;
	@ViewById(R.id.rl_safe_video_list_delete)
	ImageButton deleteIcon;
	@ViewById(R.id.iv_safe_video_list_move_icon)
	ImageButton moveIcon;

	/**
	 * Progress dialog opened by handleSafeFile code 1 and dismissed by codes -1, 99 and 100.
	 */
	private Dialog mDialog = null;
	/**
	 * When false, a success message (code 99) closes the screen; both shown senders of 99 set it
	 * to true first, so a successful save leaves the list open.
	 */
	private boolean unFinish = false;
	/**
	 * Stays 0 when the intent has no "folderId" extra, because the field is only assigned inside
	 * the hasExtra check.
	 */
	private int folderId;
	private int folderType;
	private String folderName;
	/**
	 * Login base password; each file's randomKey is decrypted with it before the file itself can
	 * be decrypted.
	 */
	private String password = "";

	/**
	 * Keeps a double tap from opening the recorder twice; it is reset on each refusal path and
	 * when the recorder result arrives.
	 */
	private boolean isCanClickVideo = true;

	/**
	 * What-codes for pHandler during export; they are separate from the codes handled by
	 * handleSafeFile.
	 */
	private final int IMG_SAVE_OVER = 2;
	private final int IMG_SPACE_UNENOUGH = 3;
	private Dialog mDialog_saveIMG = null;
	/**
	 * Taken from the adapter in initListView; update() posts a SafeFile to it so the adapter can
	 * redraw that cell.
	 */
	private Handler mHandler = null;
	/**
	 * Request codes for startActivityForResult; FORWARD is 0, MOVE is 1, RECORD_VIDEO is 4 and
	 * IMPORT_VIDEO is 5, and onActivityResult switches on them.
	 */
	private final int RECORD_VIDEO = 4;
	private final int IMPORT_VIDEO = 5;

	private final int MOVE = 1;
	private final int FORWARD = 0;

	private ImageButton iv_import_safe_video_icon;
	private SafeVideoAdapter adapter = null;
	/**
	 * The adapter is built on this same list object, so it is cleared and refilled in place rather
	 * than replaced, and notifyDataSetChanged must follow each change.
	 */
	private List<SafeFile> files = new ArrayList<SafeFile>();
	/**
	 * Ids of selected files in tap order; the move, forward, delete and export loops walk it in
	 * that order.
	 */
	private ArrayList<Long> mSelect = new ArrayList<Long>();
	private List<SafeFile> list_tmp = new ArrayList<SafeFile>();
	List<MessageBean> beanList = new ArrayList<MessageBean>();
	/**
	 * Filled by getSelectSafeFile and handed to the move and forward screens through their static
	 * setters.
	 */
	List<SafeFile> safeFileList = new ArrayList<SafeFile>();
	/**
	 * Length reported by the recorder; saveSafeFiletoSD uses it only when positive and then resets
	 * it to 0.
	 */
	private long timeLen_video = 0;
	/**
	 * Count of selected items; move requires it to be above zero, and delete requires it together
	 * with a non-empty mSelect.
	 */
	int iSize_pic;
	boolean isEdit = false;
	private ImageButton addVideo;
	private String title = "";

	@AfterViews
	void initView() {
		editBt.setVisibility(View.VISIBLE);
		editBt.setText(R.string.safe_picture_list_edit);
		initListView();

		Intent data = getIntent();
		if (data.hasExtra("folderId")) {
			folderId = data.getIntExtra("folderId", -1);
		}

		if (data.hasExtra("folderName")) {
			folderName = data.getExtras().getString("folderName");
			title = folderName;
		}
		// The folder with exactly this stored name gets a localized title instead; any other name
		// is shown as stored.
		if ("Video Files".equals(folderName)) {
			title = getString(R.string.safe_video_list);
		}
		titleTv.setText(title);

		if (data.hasExtra("folderType")) {
			folderType = data.getIntExtra("folderType", -1);
		}

		// Read once here for decryption; saveSafeFiletoSD reads the same password again into a
		// local of its own.
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(
				ac.getLoginUserId());
		addVideo = (ImageButton) findViewById(R.id.iv_safe_video_list_add_icon);
		addVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoSaveToGallery();
			}
		});
		AppManager.getAppManager().addActivity(this);
	}

	@Click({ 2131361851, 2131361869, 2131362658, 2131362659, 2131362661,
			2131362655 })
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		case R.id.btn_right_bt:
			// Entering edit mode sets the share, move and delete icons to their inactive
			// drawables, since nothing is selected yet; setChangeState switches them once a file
			// is picked.
			if (!isEdit) {
				shareIcon.setBackgroundResource(R.drawable.forwardx);
				moveIcon.setBackgroundResource(R.drawable.movex);
				deleteIcon
						.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_normal);

				editBt.setText(R.string.safe_picture_list_edit_cancle);
				titleTv.setText(R.string.safe_picture_list_edit_select_video);
				editF1.setVisibility(View.GONE);
				cancelF1.setVisibility(View.VISIBLE);
				isEdit = true;
			} else {
				titleTv.setText(title);
				editBt.setText(R.string.safe_picture_list_edit);
				editF1.setVisibility(View.VISIBLE);
				cancelF1.setVisibility(View.GONE);
				isEdit = false;

				// Leaving edit mode drops the selection and unmarks every file, redrawing only
				// when something had been selected.
				if (mSelect.size() > 0) {
					mSelect.clear();
					for (SafeFile safeFile : files) {
						safeFile.setSelected(false);
					}
					adapter.notifyDataSetChanged();
				}
			}
			break;

		case R.id.iv_safe_video_icon:
			if (isCanClickVideo) {
				isCanClickVideo = false;
				// Recording needs mounted external storage and more free space than
				// UIConfig.AVAILABLOCK; both refusal branches re-arm isCanClickVideo, otherwise it
				// stays false until onActivityResult.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					long availaBlock = AppContext.readSDCard();
					if (availaBlock > UIConfig.AVAILABLOCK) {
						Intent intent = new Intent(this,
								MessageRecorderVideo.class);
						// The limit is written to the global AppConfig field and also passed as
						// the "videoTimeLen" extra.
						AppConfig.VIDEO_MAX_TIME_TYPE = AppConfig.VIDEO_MAX_TIME_SAFE;
						intent.putExtra("videoTimeLen", AppConfig.VIDEO_MAX_TIME_SAFE);
						startActivityForResult(intent, RECORD_VIDEO);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else {
						showShortToast(getString(R.string.sdcard_unenough));
						isCanClickVideo = true;
					}

				} else {
					showShortToast(R.string.message_sdcard_error);
					isCanClickVideo = true;
				}
			}
			break;
		case R.id.iv_safe_video_list_share_icon:
			forwardSend();
			break;
		case R.id.iv_safe_video_list_move_icon:
			// Builds safeFileList from the selection before the move screen is started, because
			// the list is handed over through a static setter rather than the intent.
			getSelectSafeFile();
			if (iSize_pic > 0) {
				moveSafeFile.setSelectSafeFile(safeFileList);
				Intent move = new Intent(VideoListActivity.this,
						moveSafeFile.class);
				// Sends the VIDEO folder enum value rather than this screen's folderId, together
				// with this screen's folder type and name.
				move.putExtra("folder_Id", EnumType.FolderId.VIDEO.value);
				move.putExtra("Folder_Type", folderType);
				move.putExtra("folder_Name", folderName);
				startActivityForResult(move, MOVE);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		default:
			break;
		}
	}

	@Background
	protected void getVideoList() {
		Message msg = Message.obtain();
		try {
			// The local list_tmp hides the field of the same name; only the local is used here.
			List<SafeFile> list_tmp = SafeService.getSafeService(ac).getSafeFiles(
					ac.getLoginUserId(), folderId,
					EnumType.SafeFileType.VIDEO.value, folderName);
			// Re-marks records whose ids are still in mSelect, so a reload keeps the user's
			// selection visible.
			List<SafeFile> list = SetCheck(list_tmp);

			msg.what = 99;
			msg.obj = list;
			// Calls the @UiThread method directly; the annotation moves the call onto the main
			// thread, with 99 meaning success and -1 failure.
			handleVideoList(msg);

		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			msg.what = -1;
			handleVideoList(msg);
		}
	}

	@UiThread
	protected void handleVideoList(Message msg) {
		// Only 99 is handled; a failed load leaves the current grid as it was.
		switch (msg.what) {
		case 99: {
			List<SafeFile> list = (List<SafeFile>) msg.obj;
			files.clear();
			files.addAll(list);
			adapter.notifyDataSetChanged();
			for (SafeFile safeFile : list) {
				// Files whose data is not shown yet are queued on the FileDecryptManager, the same
				// instance the adapter was given.
				if (!safeFile.isShowData()) {
					FileDecryptManager.getInstance(this)
							.startDecrypt(safeFile);
				}
			}
			break;
		}
		default:
			break;
		}

	}

	private void initListView() {
		iv_import_safe_video_icon = (ImageButton) this
				.findViewById(R.id.iv_import_safe_video_icon);
		iv_import_safe_video_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Intent intentVideo = new Intent(VideoListActivity.this,
						VideoAlbum.class);
				// Import starts VideoAlbum with a current count of 0; the chosen paths come back
				// under IMPORT_VIDEO.
				intentVideo.putExtra("currentCount", 0);
				startActivityForResult(intentVideo, IMPORT_VIDEO);

			}
		});
		adapter = new SafeVideoAdapter(this, files,
				FileDecryptManager.getInstance(this), videoGv);
		videoGv.setAdapter(adapter);
		// Must run after the adapter is created, because update() sends through this handler.
		mHandler = adapter.getmHandler();

		adapter.setPictureClickListener(new SafeVideoAdapter.onPictureClickListener() {

			@Override
			public void onPictureClick(View v, int position) {
				SafeFile safeFile = files.get(position);
				final long fileId = safeFile.getFileId();
				// Set before update so the adapter knows which cell the posted SafeFile belongs
				// to.
				adapter.setCurrentPosition(position);

				if (isEdit) {
					if (mSelect.contains(fileId)) {
						// fileId is a primitive long, which cannot narrow to int, so it is boxed
						// and remove(Object) removes by value rather than by index.
						mSelect.remove(fileId);
						safeFile.setSelected(false);
					} else {
						safeFile.setSelected(true);
						mSelect.add(fileId);
					}
					// The action buttons are active only while at least one file is selected.
					if (mSelect.size() > 0) {
						setChangeState(true);
					} else {
						setChangeState(false);
					}

					update(safeFile);
					iSize_pic = mSelect.size();
				} else {

					// Outside edit mode a tap opens the player screen with the SafeFile serialized
					// in the bundle.
					Bundle bundle = new Bundle();
					bundle.putSerializable("safeFile", safeFile);
					startActivity(ShowVideoSafeFile_.class, bundle);

				}
			}
		});

		deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both counters must be positive, so after a delete resets them a further tap does
				// nothing until a new selection is made.
				if (mSelect.size() > 0 && iSize_pic > 0) {
					showDeleteDialog();
				}
			}
		});

	}

	@SuppressLint("HandlerLeak")
	protected void showDeleteDialog() {

		// The dialog reports confirmation as message what 1; any other code leaves the files
		// untouched.
		UIHelper.showDialog(this, getString(R.string.dialog_title),
				getString(R.string.safe_file_delete_dialog_message),
				2, new Handler() {
					@Override
					public void dispatchMessage(Message msg) {

						if (msg.what == 1) {
							List<Long> perList = new ArrayList<Long>();
							SafeFile file;
							int iCnt = 0;
							// Each selected id is matched against files by a linear scan; a match
							// is removed from the list and its encrypted video, both thumbnail
							// name forms and its database row are deleted.
							for (Long fileId : mSelect) {
								iCnt++;
								for (int i = 0; i < files.size(); i++) {
									file = files.get(i);
									if (file.getFileId() == fileId) {
										files.remove(file);

										String videoPath = file.getLargePath();
										// The thumbnail is the video path with its name prefixed
										// by "thumb_" and ".jpg" appended, or ".mp4" replaced for
										// recordings, e.g. /Videos/12345.mp4 gives
										// /Videos/thumb_12345.jpg.
										String ss = FileUtils
												.getFileName(videoPath);
										String s1 = "thumb_" + ss;
										String s2 = videoPath.replace(ss, s1);

										File DecryImageFile = new File(s2 + ".jpg");
										// File.delete returns false for a missing file, so trying
										// both thumbnail names costs nothing when only one exists.
										DecryImageFile.delete();
										DecryImageFile = new File(s2.replaceAll("\\.mp4$", ".jpg"));
										DecryImageFile.delete();
										DecryImageFile = new File(file
												.getLargePath());
										DecryImageFile.delete();
										SafeService.getSafeService(ac)
												.deleteFile(
														ac.getLoginUserId(),
														file.getFileId());

										perList.add(file.getFileId());

									}
								}
							}
							// iCnt counts every id in mSelect, so the difference is always 0 here;
							// for example, 3 selected gives 3 - 3 = 0, which disables the buttons
							// and sets iSize_pic to 0.
							if (mSelect.size() - iCnt > 0) {
								setChangeState(true);
							} else {
								setChangeState(false);
							}
							adapter.notifyDataSetChanged();
							iSize_pic = mSelect.size() - iCnt;
							mSelect.clear();
						}
					}
				});

	}

	/* Deletes the decrypted temporary files and closes the screen */
	private void goBack() {

		// getMessageList writes decrypted copies under Temp/ and gotoSaveToGallery writes them
		// under Temp/Large/, both inside this directory.
		String path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/";
		FileUtils.deleteDirectory(path);
		finish();

	}

	private void update(SafeFile safeFile) {
		// The message keeps the default what of 0 and carries only the SafeFile.
		Message msg = mHandler.obtainMessage();
		msg.obj = safeFile;
		msg.sendToTarget();
	}

	@Override
	public void onBackPressed() {
		goBack();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static MOVE_OVER flag is cleared as soon as it is seen, so the selection reset
		// happens once per set.
		if (UIConfig.MOVE_OVER) {
			mSelect.clear();
			UIConfig.MOVE_OVER = false;
			setChangeState(false);
		}
		// Reloads on every resume, which also picks up files added by a recording, an import or a
		// move.
		getVideoList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FORWARD:
			// A successful forward is passed up to the caller; the screen closes only when result
			// data came back.
			if (resultCode == RESULT_OK) {
				showShortToast(getString(R.string.long_more_forward_toast));
				setResult(RESULT_OK, data);
				if (data != null) {
					finish();
				}
			}
			break;
		case RECORD_VIDEO:
			// 1 is the handleSafeFile code that opens the progress dialog.
			final int RECORD_OVER = 1;
			try {
				// Releases the shared AppContext recorder if one is still held; any error while
				// stopping it is ignored.
				if (AppContext.audioRecord != null) {

					AppContext.audioRecord.stop();
					AppContext.audioRecord.release();
					AppContext.audioRecord = null;
				}
			} catch (Exception e) {
			}
			isCanClickVideo = true;
			if (resultCode != RESULT_OK) {
				// After a cancelled recording, a pool thread waits one second and then turns the
				// lock-screen switch back on.
				ThreadPoolManager.setThreadToCachePool(new Runnable() {
					public void run() {
						SystemClock.sleep(1000);

						ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
					}
				});
			} else {
				if (data != null) {
					final String videoUrl = data.getExtras().getString(
							"videoUrl");
					long timeLength = data.getExtras().getLong(
							"videoTimeLength");
					timeLen_video = timeLength;
					// Runs on a pool thread; handleSafeFile is @UiThread, so the progress, success
					// and failure calls are posted to the main thread.
					ThreadPoolManager.setThreadToCachePool(new Runnable() {
						@Override
						public void run() {
							Message msg = Message.obtain();
							msg.what = RECORD_OVER;
							handleSafeFile(msg);
							msg = Message.obtain();
							try {
								// An empty name selects the timestamp naming in saveSafeFiletoSD,
								// and from=1 marks the file as coming from the safe box.
								saveSafeFiletoSD(videoUrl, "", 1);
								getVideoList();
								unFinish = true;
								msg.what = 99;
								handleSafeFile(msg);
							} catch (Exception e) {
								LogUtil.e(TAG, e.toString());
								msg.what = -1;
								handleSafeFile(msg);
							}
						}
					});
				}
			}
			break;
		case IMPORT_VIDEO:
			// Import results carry the chosen files as a string-array extra named "path".
			if (data != null && data.hasExtra("path")) {
				final ArrayList<String> paths = data
						.getStringArrayListExtra("path");
				startActionVedio(paths);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the caller's thread, which in the shown callers is a pool thread; it does file I/O
	 * and a database insert.
	 */
	public void saveSafeFiletoSD(String theSrcLarge, String FileName, int from) {
		String password = PersonalService.getPersonalService(ac)
				.getLoginBasePassword(ac.getLoginUserId());
		String randomKey = GenerateRandomUtils
				.generateRandomCharAndNumber(16);
		String largeFilePath;
		String thumbFilePath;

		boolean isName = true;

		// With no name given, a timestamp s names both files, so s = 12345 gives Videos/12345.mp4
		// and Videos/thumb_12345.jpg; otherwise the paths are Videos/<FileName> and
		// Videos/thumb_<FileName>.jpg.
		if (FileName.equals(null) || FileName == "") {
			String s = System.currentTimeMillis() + "";
			largeFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe"
					+ "/Videos/" + s + ".mp4";
			thumbFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe"
					+ "/Videos/" + "thumb_" + s + ".jpg";
			isName = false;
		} else {
			largeFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe"
					+ "/Videos/" + FileName;
			thumbFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe"
					+ "/Videos/" + "thumb_" + FileName + ".jpg";
		}

		// The returned size is stored as the file size, and the same randomKey later encrypts the
		// thumbnail.
		long fileSize = AESFileUtils.encryptFile(theSrcLarge, largeFilePath,
				randomKey);

		Bitmap bitmap = MediaUtils
				.getVideoThumbnail(theSrcLarge, 2);

		// The plain thumbnail is written briefly next to the source video, encrypted to
		// thumbFilePath, then deleted.
		String thumbFileUrl = FileUtils.getFilePathWithoutName(theSrcLarge)
				+ "Thumb_" + System.currentTimeMillis() + ".jpg";

		ImageUtils.saveBitmap2file(bitmap, thumbFileUrl);

		AESFileUtils.encryptFile(thumbFileUrl, thumbFilePath, randomKey);
		new File(thumbFileUrl).delete();

		ImageUtils.recycleBitmap(bitmap);

		// A non-positive recorder length means an import, so the length is measured from the
		// source file instead.
		if (timeLen_video <= 0) {
			timeLen_video = VoiceUtils.getFileShowTimeLength(theSrcLarge);
		}

		SafeFile file = new SafeFile();

		try {
			// If encrypting the key fails, the record is still saved without a key.
			file.setRandomKey(AESFileUtils.encryptText(randomKey, password));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String largeFilePathName = FileUtils.getFileNameByRule(largeFilePath,
				0, 28);
		// 名称
		if (isName) {
			file.setName(largeFilePathName);
		} else {
			file.setName(getString(R.string.safe_file_default_name) + ".mp4");
		}
		// 大文件路径
		file.setSize(fileSize);
		file.setLargePath(largeFilePath);
		file.setThumbPath(thumbFilePath);
		file.setFileType(EnumType.SafeFileType.VIDEO.value);

		file.setTimeLength(timeLen_video);

		timeLen_video = 0;

		file.setFolderId(folderId);
		file.setFolderName(folderName);

		// The new id is one past the current maximum, read just before the record is saved.
		int fileId = SafeService.getSafeService(ac).getMaxFileId() + 1;
		file.setFileId(fileId);
		file.setIsActive(EnumType.IsActive.ACTIVE.value);
		file.setUserId(ac.getLoginUserId());
		file.setFileWidth(0);
		file.setFileHeight(0);
		file.setEncrytorType(EnumType.EncrytorType.ALL.value);
		file.setCreateTime(System.currentTimeMillis());
		file.setFromType(EnumType.SafeFileFromType.SafeGallery.value);
		// 1 marks the file as from the safe box and 2 as from the gallery; any other value leaves
		// the origin unset.
		if (from == 1) {
			file.setFromName(EnumType.SafeFromWhere.SafeBox.value);
		} else if (from == 2) {
			file.setFromName(EnumType.SafeFromWhere.SafeGallery.value);
		}

		SafeService.getSafeService(ac).saveSafeFile(file);
	}

	@UiThread
	protected void handleSafeFile(Message msg) {
		// Every code except 1 dismisses the open progress dialog first; -1 and 100 both show the
		// failure toast.
		switch (msg.what) {
		case -1:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.message_long_more_save_safe_failed);
			break;
		case 100:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.message_long_more_save_safe_failed);
			break;
		case 99:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.message_long_more_save_safe_success);
			if (!unFinish) {
				this.finish();
			}
			break;
		case 1:
			mDialog = UIHelper.createProgressBarDialog(this,
					getString(R.string.dialog_loading));
			mDialog.show();
			break;
		default:
			break;
		}

	}

	/**
	 * Rewrites the selected SafeFile objects in place, the same ones the grid shows: encryPath is
	 * set to the encrypted path, the length is divided by 1000 (65000 becomes 65), and ".mp4" is
	 * appended to the name when missing.
	 */
	public void getSelectSafeFile() {
		SafeFile file;
		safeFileList.clear();
		for (Long fileId : mSelect) {
			for (int i = 0; i < files.size(); i++) {
				file = files.get(i);
				if (file.getFileId() == fileId) {
					file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
					file.setEncryPath(file.getLargePath());
					file.setTimeLength(file.getTimeLength() / 1000);
					if (!file.getName().contains(".mp4")) {
						file.setName(file.getName() + ".mp4");
					} else {
						file.setName(file.getName());
					}
					safeFileList.add(file);
				}
			}
		}
	}

	/**
	 * Each selected video is decrypted into Temp/ as <name>-<millis>.mp4, and its SafeFile is
	 * pointed at that plain copy; a failure on one file is printed and the loop continues.
	 */
	public void getMessageList() {
		SafeFile file;
		String decrypt;
		beanList.clear();
		for (Long fileId : mSelect) {
			for (int i = 0; i < files.size(); i++) {
				file = files.get(i);
				if (file.getFileId() == fileId) {
					try {
						decrypt = AESFileUtils.decryptText(
								file.getRandomKey(), password);
						String content = file.getLargePath();
						String decryptFileDir = AppConfig.HOST
								+ ac.getEchoAccountNo() + "/Safe/Temp/Thumb/";
						String decryptLargeFilePath = AppConfig.HOST
								+ ac.getEchoAccountNo() + "/Safe/Temp/"
								+ FileUtils.getFileName(content) + "-"
								+ System.currentTimeMillis() + ".mp4";
						File Dir = new File(decryptFileDir);
						if (!Dir.exists()) {
							// mkdir creates only the last level, so Temp/Thumb/ is made only when
							// its parent already exists.
							Dir.mkdir();
						}
						AESFileUtils.decryptFile(content,
								decryptLargeFilePath, decrypt);
						file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
						file.setLargePath(decryptLargeFilePath);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Marks the matching records in the list it is given and returns that same list; an empty
	 * selection returns it untouched.
	 */
	public List<SafeFile> SetCheck(List<SafeFile> list) {

		if (mSelect.size() == 0) {
			return list;
		}
		for (Long fileId : mSelect) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getFileId() == fileId) {
					list.get(i).setSelected(true);
				}
			}
		}
		return list;

	}

	public void forwardSend() {
		getSelectSafeFile();
		// Forward receives the selection through a static setter; its result comes back under the
		// FORWARD request code.
		Forward.setSelectSafeFileEncry(safeFileList);
		Intent forward = new Intent(VideoListActivity.this, Forward_.class);
		forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
		startActivityForResult(forward, FORWARD);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void setChangeState(boolean isCanUse) {
		if (isCanUse) {
			shareIcon.setBackgroundResource(R.drawable.forward);
			moveIcon.setBackgroundResource(R.drawable.move);
			deleteIcon
					.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);
			// The add icon's look changes with the selection, but its clickability is left as it
			// is.
			addVideo.setBackgroundResource(R.drawable.safe_pic_list_input_icon_normal);
			shareIcon.setClickable(true);
			moveIcon.setClickable(true);
			deleteIcon.setClickable(true);
		} else {
			shareIcon.setBackgroundResource(R.drawable.forwardx);
			moveIcon.setBackgroundResource(R.drawable.movex);
			deleteIcon
					.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_normal);
			addVideo.setBackgroundResource(R.drawable.safe_pic_list_input_icon_gray);
			shareIcon.setClickable(false);
			moveIcon.setClickable(false);
			deleteIcon.setClickable(false);
		}
	}

	protected void startActionVedio(final ArrayList<String> paths) {
		// A null or empty list returns without showing the progress dialog.
		if (paths == null || paths.size() <= 0) {
			return;
		}
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {

				try {
					Message msg = Message.obtain();
					msg.what = 1;
					handleSafeFile(msg);
					msg = Message.obtain();
					// Empty or missing paths are skipped, and a failure on one file is logged
					// without stopping the rest; each file is saved with from=2.
					for (String path : paths) {
						if (!TextUtils.isEmpty(path)) {
							try {
								File tmpFile = new File(path);
								if (tmpFile.exists()) {
									String largeFilePathName = FileUtils
											.getFileNameByRule(path, 0, 28);
									saveSafeFiletoSD(path, largeFilePathName, 2);
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.i("CloundFragmentUplaodPicture",
										e.toString());
							}
						}
					}
					// The reload and the success toast follow even when some files failed.
					getVideoList();
					unFinish = true;
					msg.what = 99;
					handleSafeFile(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * can touch the export dialog.
	 */
	private Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == IMG_SAVE_OVER) {

				// The success toast appears only if the dialog is still showing.
				if (mDialog_saveIMG.isShowing()) {
					mDialog_saveIMG.dismiss();

					showShortToast(R.string.all_video_saveToLocal);
				}
			} else if (message.what == IMG_SPACE_UNENOUGH) {

				mDialog_saveIMG.dismiss();

				showShortToast(R.string.image_space_unenought);

			}
		}
	};

	public void gotoSaveToGallery() {
		// Export needs a selection; with none, nothing is shown or started.
		if (mSelect != null && mSelect.size() > 0) {
			final Message msg = pHandler.obtainMessage();
			mDialog_saveIMG = UIHelper.createProgressBarDialog(this,
					getString(R.string.dialog_loading));
			mDialog_saveIMG.show();

			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				public void run() {
					SafeFile file = null;
					String decrypt;
					for (Long fileId : mSelect) {
						for (int i = 0; i < files.size(); i++) {
							file = files.get(i);
							if (file.getFileId() == fileId) {
								try {
									decrypt = AESFileUtils.decryptText(
											file.getRandomKey(), password);
									String content = file.getLargePath();

									// Each selected video is decrypted into Temp/Large/ under its
									// stored file name before being copied out.
									String decryptLargeFilePath = AppConfig.HOST
											+ ac.getEchoAccountNo()
											+ "/Safe/Temp/Large/"
											+ FileUtils.getFileName(content);
									AESFileUtils.decryptFile(
											content, decryptLargeFilePath,
											decrypt);

									long availaBlock = AppContext.readSDCard();
									// The file size is divided by 1024 twice before the
									// comparison, so 52,428,800 becomes 50; a shortfall stops the
									// whole export at this file.
									if (availaBlock <= AppContext.getFileSize(decryptLargeFilePath) / 1024 / 1024) {
										msg.what = IMG_SPACE_UNENOUGH;
										pHandler.sendMessage(msg);
										return;
									}

									File appDir = new File(
											Environment
													.getExternalStorageDirectory(),
											"SecEMS_IMG");
									if (!appDir.exists()) {
										appDir.mkdir();
									}
									String fileName = System
											.currentTimeMillis() + ".mp4";
									// The copy gets a timestamp name inside the "SecEMS_IMG"
									// directory on external storage.
									File Outpath = new File(appDir, fileName);

									File inPutfile = new File(
											decryptLargeFilePath);
									FileUtils.copyFile(inPutfile, Outpath);

									MediaStore.Video.Media
											.getContentUri(Outpath.toString());

									// The media-scanner broadcast lets gallery apps find the new
									// file.
									ac.sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://"
													+ Outpath
															.getAbsolutePath())));

								} catch (Exception e) {
									e.printStackTrace();
									// Any exception ends the whole export, closes the dialog and
									// shows the failure toast through handleSafeFile.
									mDialog_saveIMG.dismiss();
									Message fail = Message.obtain();
									fail.what = -1;
									handleSafeFile(fail);
									return;
								}
							}
						}
					}
					// Reached only when every selected file was exported; one shared message
					// object carries the result.
					msg.what = IMG_SAVE_OVER;
					pHandler.sendMessage(msg);
				}
			});

		}
	}

}
