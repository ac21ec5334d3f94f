/*
 * Shows a form for creating a friend circle: a name, a visibility toggle and an optional avatar
 * taken by the camera or picked from the app's album, then cut square by the system crop activity.
 * Picking follows a fixed chain of request codes: camera (99) or album (100), then crop (98), then
 * the result is shown in the avatar view. imgCropPath is shared state: the temp-file helpers write
 * it, the crop result displays it, a cancel clears it, and the upload reads it. The upload runs on
 * a pool thread and reports back through handler messages: SHOW_DIALOG, 99 for success, 100 for a
 * server refusal and -1 for an exception.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseFragmentActivity;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.app.widget.ActionSheet;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FriendCircleCreate extends BaseFragmentActivity implements
		ActionSheet.ActionSheetListener, View.OnClickListener {
	// Dialog
	private Dialog mDialog = null;
	protected InputMethodManager imm;
	private Button btn_back;
	private Button btn_createGroup;
	private EditText groupNameTv;
	private ImageView groupImage;
	/**
	 * Passed as both outputX and outputY to the crop intent, so the cropped avatar is a CROP by
	 * CROP square.
	 */
	private final static int CROP = 130;
	/**
	 * Handler code for showing the progress dialog; it is kept apart from the result codes 99, 100
	 * and -1.
	 */
	private final int SHOW_DIALOG = 10000;
	/**
	 * Only getCameraTempFile sets this; the camera result crops from it, and startActionCrop
	 * ignores it while it is still null.
	 */
	private Uri origUri = null;
	private Uri cropUri = null;
	/**
	 * Where the cropped avatar should land. getCameraTempFile and getUploadTempFile set it; any
	 * cancelled pick or crop sets it to null; FriCleCreate swaps in the default group image when
	 * it is null or the file is missing.
	 */
	private String imgCropPath = null;
	/**
	 * Sent to the server as "identity"; the toggle sets INVISIBLE when checked and VISIBLE when
	 * unchecked.
	 */
	private int identity = EnumType.FriendCircleVisible.VISIBLE.value;
	private String defaultImagePath = null;
	private Button btn_right;
	private ToggleButton btn_identify;

	private FrameLayout identifyLayout;
	private TextView identifyLine;

	/**
	 * Limit on the name measured in bytes by StringUtils.byteLength; with 0 or less, both the
	 * recolouring and the length check on create are skipped.
	 */
	private int contentLengthWran = UIConfig.GROUP_NAME_MAX_LENGTH;
	/**
	 * Fixed copy of the album picture, made so that crop can read a file Uri; onDestroy deletes
	 * it.
	 */
	String PathTemp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_circle_create);
		imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		initView();
		// Set again after initView because the toggle listener only runs when the state changes,
		// so an untouched toggle must still mean VISIBLE.
		identity = EnumType.FriendCircleVisible.VISIBLE.value;
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the lock-screen switch to OPEN on each resume; the camera, album and crop paths set
		// it to CLOSE before they start another activity.
		ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
	}

	/**
	 * 初始化视图控件
	 */
	private void initView() {
		btn_identify = (ToggleButton) findViewById(R.id.fl_identify_friend_circle);
		btn_back = (Button) findViewById(R.id.btn_back_btn);
		btn_right = (Button) findViewById(R.id.btn_right_bt);
		groupNameTv = (EditText) findViewById(R.id.tv_friend_circle_name);
		groupImage = (ImageView) findViewById(R.id.iv_friend_circle_avatar);
		btn_createGroup = (Button) findViewById(R.id.btn_friend_circle_create);
		groupImage.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_createGroup.setOnClickListener(this);
		btn_right.setVisibility(View.GONE);
		btn_identify
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn,
							boolean isChecked) {
						if (isChecked == true) {
							identity = EnumType.FriendCircleVisible.INVISIBLE.value;
						} else {
							identity = EnumType.FriendCircleVisible.VISIBLE.value;
						}
					}
				});
		groupNameTv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recolours the whole name: warning colour when its byte length is over the limit,
				// black otherwise. With a limit of 20, a name of 22 bytes turns the warning
				// colour, and deleting back to 20 bytes turns it black again.
				if (contentLengthWran > 0) {
					// setText below fires afterTextChanged again, so the watcher is detached first
					// to stop endless recursion and attached again at the end.
					groupNameTv.removeTextChangedListener(this);
					String text = s.toString();
					SpannableString spannable = new SpannableString(text);
					int color = Color.BLACK;
					if (StringUtils.byteLength(text) > contentLengthWran) {
						color = FriendCircleCreate.this.getResources()
								.getColor(R.color.edit_text_color_warn);
					}
					spannable
							.setSpan(new ForegroundColorSpan(color), 0,
									text.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					groupNameTv.setText(spannable);
					// setText moves the cursor, so it is put back at the end of the text to keep
					// typing smooth.
					groupNameTv.setSelection(s.toString().length());
					groupNameTv.addTextChangedListener(this);
				}
			}
		});
		
		identifyLayout = (FrameLayout) findViewById(R.id.fl_identify_friend_circle_layout);
		identifyLine = (TextView) findViewById(R.id.fl_identify_friend_circle_line);
		
		// The visibility row is shown for BASE_PASSWORD and hidden for DISGUISE_PASSWORD; any
		// other type keeps the visibility set by the layout.
		if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
			identifyLayout.setVisibility(View.VISIBLE);
			identifyLine.setVisibility(View.VISIBLE);
		} else if (ac.getLoginPasswordType() == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
			identifyLayout.setVisibility(View.GONE);
			identifyLine.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.iv_friend_circle_avatar:
			showSelectDialog();
			break;
		case R.id.btn_friend_circle_create:
			// Empty means empty after trimming, and the trimmed name is the one sent, but the
			// byte-length check below measures the untrimmed text.
			String groupName = groupNameTv.getText().toString().trim();
			if (TextUtils.isEmpty(groupName)) {
				ac.showToastShortCenter(getString(R.string.friend_circle_name_not_space));
				return;
			}
			if (contentLengthWran > 0
					&& StringUtils.byteLength(groupNameTv.getText()
							.toString()) > contentLengthWran) {
				Toast.makeText(
						this,
						getString(
								R.string.friend_circle_name_not_space_max,
								contentLengthWran), Toast.LENGTH_SHORT).show();
				return;
			}
			FriCleCreate(groupName);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the direct children of the group temp folder, including camera and crop files.
		// File.delete does not remove a folder that still has files, so the ImgHeadTemp copy is
		// removed by the separate PathTemp step.
		File file = new File(AppConfig.GROUP_TEMP_DIR);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (File file_tmp : files) {
				file_tmp.delete();
			}
		}
		File f = new File(PathTemp);
		if (f.exists()) {
			f.delete();
		}
	}

	// ======================================创建圈子处理
	/**
	 * 创建圈子
	 * 
	 * @param name
	 *            圈子名称
	 */
	public void FriCleCreate(final String name) {
		final String groupName = name;

		// The message starts as what=100 with no obj, and the finally block sends it whatever
		// happens. An error code that matches none of the branches therefore reaches the handler
		// as a failure with a null message.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {
				// 显示Dialog
				handler.sendEmptyMessage(SHOW_DIALOG);
				// 将错误发给handler处理
				Message hmsg = handler.obtainMessage(100);
				Map<String, Object> Params = new HashMap<String, Object>();
				Params.put("groupName", groupName);
				Params.put("identity", identity);
				// 初始化默认头像的路径
				if (imgCropPath == null) {
					imgCropPath = Util.getDefaultImag(FriendCircleCreate.this,
							EnumType.CHATTYPE.GROUP.value);
				} else {
					File file = new File(imgCropPath);
					if (!file.exists()) {
						imgCropPath = Util.getDefaultImag(
								FriendCircleCreate.this,
								EnumType.CHATTYPE.GROUP.value);
					}
				}
				try {

					Result value;
					try {
						File file = null;
						if (imgCropPath != null) {
							file = new File(imgCropPath);
						}
						value = BusinessClient.getBusinessClient()
								.createFriendCircle(FriendCircleCreate.this.ac,
										Params, file);
						String key = value.getErrorCode().trim();
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							// The result value is turned into JSON and read back as a map to get
							// groupID; a value of {"groupID": 42} gives hmsg.obj = 42L.
							String json = JsonUtil.object2Json(value.getValue());
							Map<String, Object> map = JsonUtil.json2Map(json);
							long groupId = Long.valueOf(map.get("groupID")
									.toString());
							hmsg.what = 99;
							hmsg.obj = groupId;
						} else if (key.equals(UIConfig.FRIENDCIRCLE_EXIST_SERVER)) {
							hmsg.what = 100; // 提示错误
							hmsg.obj = value.getErrorMsg();
						} else if (key.equals(UIConfig.FRIENDCIRCLE_GROUP_NOT_VIP_MAX_ERROR) || key.equals(UIConfig.FRIENDCIRCLE_GROUP_VIP_MAX_ERROR)) {
							hmsg.what = 100; // 提示错误
							hmsg.obj = value.getErrorMsg();
						}
					} catch (AppException ee) {
						hmsg.obj = ee;
						hmsg.what = -1;
						// Returning inside the try still runs the finally block, so the -1 message
						// carrying the exception is still sent.
						return;
					}
				} finally {
					hmsg.sendToTarget();
				}
			}
		});
	}

	/**
	 * 头像选择对话框
	 */
	private void showSelectDialog() {
		// Button index 0 of the sheet is the camera and index 1 is the album; onOtherButtonClick
		// maps them that way.
		ActionSheet.Builder actionSheetBuilder = ActionSheet
				.createBuilder(this, getSupportFragmentManager());
		if (actionSheetBuilder == null) {
			return;
		}
		actionSheetBuilder
				.setCancelButtonTitle(
						getString(R.string.select_picture_dialog_cancel))
				.setOtherButtonTitles(
						getString(R.string.select_picture_dialog_by_camera),
						getString(R.string.select_picture_dialog_by_local))
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		switch (index) {
		// 相机获取图片
		case 0:
			ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
			startActionCamera();
			break;
		// 图库选择图片
		case 1:
			ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
			startImagePick();
			break;
		}
	}

	/**
	 * 开始调用相机拍照上传图片
	 */
	private void startActionCamera() {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full picture to the account-based temp file; if storage is not
		// mounted the extra is null and the toast has already been shown.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
		startActivityForResult(cameraIntent, 99);
	}

	/**
	 * 开始图库选择图片上传
	 */
	private void startImagePick() {
		String[] vs = android.os.Build.VERSION.RELEASE.split("\\.");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < vs.length; i++) {
			b.append(vs[i]);
		}
		Intent intent;
		// Opens the app's album with a pick limit; the chosen paths come back under "path" with
		// request code 100.
		intent = new Intent(this, PhotoAlbum.class);
		intent.putExtra("currentCount", AppConfig.USER_AVATAR_ONLY_ONE_PIC);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, camera (99) and album (100) results both go on to crop, and the crop result
		// (98) is shown rounded with the group placeholder. On a cancel at any step, imgCropPath
		// is cleared, so a cancelled retake also drops an avatar that was chosen before.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 99:
				startActionCrop(origUri);
				break;
			case 98:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
				File file = new File(imgCropPath);
				Glide.with(ac).load(imgCropPath).transform(new GlideRoundTransform(this))
				.placeholder(R.drawable.app_avatar_group).error(R.drawable.app_avatar_group).into(groupImage);
				break;
			case 100:
				ArrayList<String> list = data.getStringArrayListExtra("path");
				if (list != null && list.size() > 0) {
					String path = list.get(0);
					if (!TextUtils.isEmpty(path)) {
						// Each album pick overwrites this one file, and the crop then reads the
						// copy rather than the original.
						PathTemp = AppConfig.GROUP_TEMP_DIR
								+ "ImgHeadTemp/ImgHeadTemp.jpg";
						FileUtils.DiskCopyFile(path, PathTemp);
						Uri uriPic = Uri.fromFile(new File(PathTemp));
						startActionCrop(uriPic);
					}

				}

				break;
			}
		} else { // 如果用户取消
			switch (requestCode) {
			case 98:
				imgCropPath = null;
				ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
				break;
			case 99:
				imgCropPath = null;
				ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
				break;
			case 100:
				imgCropPath = null;
				ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
				break;
			}
		}
	}

	/**
	 * 对头像进行裁剪
	 * 
	 * @param uri
	 */
	private void startActionCrop(Uri uri) {
		// getUploadTempFile runs here and sets imgCropPath to a new UUID-named file in the group
		// temp folder. That name takes the source's extension, e.g. a.png gives "<uuid>.png", and
		// a source without an extension gives ".jpg".
		if (uri == null) {
			return;
		}
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("output", getUploadTempFile(uri));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 输出是X方向的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP);// 输出X方向的像素
		intent.putExtra("outputY", CROP);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);// 黑边
		startActivityForResult(intent, 98);
	}

	/**
	 * 保存裁剪的临时文件
	 */
	private Uri getUploadTempFile(Uri uri) {
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File savedir = new File(AppConfig.GROUP_TEMP_DIR);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		} else {
			showShortToast(R.string.media_error_sdcard_not_ok);
			return null;
		}

		String timeStamp = UUID.randomUUID().toString();
		String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);

		// 如果是标准Uri
		if (StringUtils.isEmpty(thePath)) {
			// Used when the Uri gives no path directly, as for content Uris.
			thePath = ImageUtils.getAbsoluteImagePath(this, uri);
		}
		String ext = FileUtils.getFileFormat(thePath);
		ext = StringUtils.isEmpty(ext) ? "jpg" : ext;

		// 照片命名
		String cropFileName = timeStamp + "." + ext;
		// 裁剪头像的绝对路径
		String protraitPath = AppConfig.GROUP_TEMP_DIR + cropFileName;
		imgCropPath = protraitPath;
		cropUri = Uri.fromFile(new File(protraitPath));

		return this.cropUri;

	}

	/**
	 * 创建临时文件
	 */
	private Uri getCameraTempFile() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File savedir = new File(AppConfig.GROUP_TEMP_DIR);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		} else {
			showShortToast(R.string.media_error_sdcard_not_ok);
			return null;
		}

		// 照片命名
		String cropFileName = Md5Util.MD5(ac.getEchoAccountNo()) + ".jpg";
		// 裁剪头像的绝对路径
		String protraitPath = AppConfig.GROUP_TEMP_DIR + cropFileName;
		imgCropPath = protraitPath;
		cropUri = Uri.fromFile(new File(protraitPath));
		origUri = cropUri;
		return this.cropUri;
	}

	/**
	 * 创建圈子结果处理
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				// Only one progress dialog is made; another SHOW_DIALOG while it is up is ignored.
				if (mDialog == null) {
					mDialog = UIHelper
							.createProgressBarDialog(
									FriendCircleCreate.this,
									getString(R.string.dialog_loading));
					mDialog.show();
				}
				break;
			case -1:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// 有异常---弹出错误消息
				try {
					if (msg.obj != null) {
						// Code 500 gets a general server-error toast, and any other code gets the
						// exception's own toast. In both cases the screen then closes.
						if (((AppException) msg.obj).getCode() == 500) {
							ac.showToastShortCenter(getString(R.string.request_server_status_error));
						} else {
							((AppException) msg.obj).makeToast(FriendCircleCreate.this);
						}
					}
				} catch (Exception e) {
				}
				finish();
				break;
			case 99:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// 创建圈子成功
				long groupId = (Long) msg.obj;
				String content = ac.getResources().getString(
						R.string.prompt_create_group_success);
				UIHelper.saveNotifyToGroupMessage(ac, groupId, "", null,
						ac.getLoginUserId(), content);
				setResult();
				FriendCircleCreate.this.finish();
				break;
			case 100:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// 创建失败提示
				String errMsg = (String) msg.obj;
				// The dialog's button callback does nothing, so the failure dialog only informs
				// and the form stays open for another try.
				Handler hd = new Handler() {
					public void dispatchMessage(Message msg) {
						switch (msg.what) {
						case 1:
							break;
						}
					}
				};
				UIHelper.showDialog_public(FriendCircleCreate.this,
						getString(R.string.friend_circle_create_failed),
						errMsg, 1, "", getString(R.string.i_know), hd);
				break;
			case R.id.btn_back_btn:
				finish();
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(final MotionEvent event) { // 屏幕点击事件监听
		// Any touch not used by a child view hides the keyboard of the name field.
		imm.hideSoftInputFromWindow(groupNameTv.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}

	/**
	 * 设置返回结果
	 */
	public void setResult() {
		// The caller gets only RESULT_OK with an empty intent; the new group id is not passed
		// back.
		Intent intent = new Intent();
		this.setResult(Activity.RESULT_OK, intent);
	}
}
