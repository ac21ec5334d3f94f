/*
 * Creates a folder in the safe from a typed name and one of four types. selectType keeps
 * folderType, the highlighted option and the cover image in step. createFolder writes the folder
 * through SafeDb and closes the screen only when the insert succeeds. The type is picture until
 * another one is chosen.
 */
package com.dortarex.mixin.app.ui.safe;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 保险箱新建文件夹：名称和类型(图片、语音、视频、文本)。
 * SafeFragment reloads its folders on resume, so this screen only adds the row and closes.
 */
@EActivity(R.layout.safe_create_folder)
public class CreateNewFolder extends BaseActivity {

	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.btn_right_bt)
	Button overBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.folder_name)
	EditText nameEt;
	@ViewById(R.id.create_folder_image)
	ImageView folderIv;
	@ViewById(R.id.folder_camera)
	View cameraV;
	@ViewById(R.id.folder_voice)
	View voiceV;
	@ViewById(R.id.folder_video)
	View videoV;
	@ViewById(R.id.folder_text)
	View textV;

	/**
	 * Starts as picture and changes only through selectType.
	 */
	private int folderType = EnumType.FolderType.PICTURE.value;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.folder_create);
		backBt.setText(R.string.all_cancel);
		overBt.setText(R.string.all_over);
		overBt.setVisibility(View.VISIBLE);
		// Selecting picture at start makes the highlight and cover match folderType.
		selectType(EnumType.FolderType.PICTURE.value);
		AppManager.getAppManager().addActivity(this);
	}

	@Click({ R.id.btn_back_btn, R.id.btn_right_bt, R.id.folder_camera, R.id.folder_voice,
			R.id.folder_video, R.id.folder_text })
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.btn_right_bt:
			createFolder();
			break;
		case R.id.folder_camera:
			selectType(EnumType.FolderType.PICTURE.value);
			break;
		case R.id.folder_voice:
			selectType(EnumType.FolderType.VOICE.value);
			break;
		case R.id.folder_video:
			selectType(EnumType.FolderType.VIDEO.value);
			break;
		case R.id.folder_text:
			selectType(EnumType.FolderType.TEXT.value);
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the chosen type and shows its folder cover, as SafeFolderAdapter draws it.
	 */
	private void selectType(int type) {
		folderType = type;
		// For the four known types, exactly one option ends up selected.
		cameraV.setSelected(type == EnumType.FolderType.PICTURE.value);
		voiceV.setSelected(type == EnumType.FolderType.VOICE.value);
		videoV.setSelected(type == EnumType.FolderType.VIDEO.value);
		textV.setSelected(type == EnumType.FolderType.TEXT.value);
		if (type == EnumType.FolderType.PICTURE.value) {
			folderIv.setBackgroundResource(R.drawable.safe_default_pic_cover);
		} else if (type == EnumType.FolderType.VOICE.value) {
			folderIv.setBackgroundResource(R.drawable.safe_default_voice_cover);
		} else if (type == EnumType.FolderType.VIDEO.value) {
			folderIv.setBackgroundResource(R.drawable.safe_default_video_cover);
		} else {
			// Text, and any other value, uses the text cover.
			folderIv.setBackgroundResource(R.drawable.safetextfolder);
		}
	}

	private void createFolder() {
		String name = nameEt.getText().toString().trim();
		// Names that are empty or only spaces are refused after trimming.
		if (name.length() == 0) {
			showShortToast(R.string.safe_file_file_name_not_null);
			return;
		}
		SafeDb safeDb = new SafeDb(this);
		Folder folder = new Folder();
		// 新ID为本地最大Folder_Id加一
		folder.setFolderId(safeDb.getMaxFolderId() + 1);
		folder.setFolderName(name);
		folder.setFolderType(folderType);
		folder.setCreateTime(System.currentTimeMillis());
		// addFolder gives 0 when a folder of this type already has the name.
		if (safeDb.addFolder(folder, ac.getLoginUserId(), ac.getLoginPasswordType()) > 0) {
			finish();
		} else {
			showShortToast(R.string.foldername_exist);
		}
	}
}
