/*
 * Shows one picture full-screen in a zoomable PhotoView. The source is a chat message image (the
 * messageBean extra, shown from its decrypted content) or a contact's avatar, with the logo shown
 * for the assistant contact. Tapping the picture or pressing back returns RESULT_OK. A long press
 * on a message image can offer to save it to the encrypted safe. Saving runs on a background
 * thread, reports progress and the result through the UI-thread handleSafeFile using what codes 1,
 * 99 and -1, and stores a SafeFile record.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseFragmentActivity;
import com.dortarex.mixin.app.ui.pageindicator.PhotoView;
import com.dortarex.mixin.app.ui.pageindicator.PhotoViewAttacher;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.ActionSheet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.show_big_picture)
public class ShowBigPicture extends BaseFragmentActivity implements ActionSheet.ActionSheetListener {
	private final String TAG = "ShowBigPicture";
	@ViewById(R.id.pv_big_pic)
	PhotoView photoView;
	@ViewById(R.id.pb_show_big_pic_loading)
	ProgressBar loading;
	private MessageBean bean = null;
	/**
	 * The login base password. It encrypts the per-file random key during saving.
	 */
	private String password = "";
	private String url = "";
	/**
	 * Shown while loading and on error; the DefaultImgRes extra overrides it.
	 */
	private int defaultImgRes = R.drawable.app_pictures_default;
	private Dialog mDialog = null;
	/**
	 * The sender name recorded as the source when saving an incoming message image.
	 */
	String nicheng="";
	private Boolean isAssistant = false;

	@AfterViews
	void init() {
		if (getIntent().hasExtra("DefaultImgRes")) { // 有默认图片资源
			defaultImgRes = getIntent().getExtras().getInt("DefaultImgRes");
		}
		// 获取密码
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		if (getIntent().hasExtra("messageBean")) {// 来自IM
			bean = (MessageBean) getIntent().getExtras().getSerializable("messageBean");
			// The decrypted content is both the display source and the file that gets encrypted
			// when saved.
			url = bean.getDecryptContent();
		}

		if (bean != null) {
			showData(url);
		}
		if(getIntent().hasExtra("nicheng")){
			nicheng = getIntent().getExtras().getString("nicheng");
		}
		if(getIntent().hasExtra("isAssistant")){
			isAssistant = getIntent().getExtras().getBoolean("isAssistant");
		}
		
		if (getIntent().hasExtra("HeadLocapath")) {// 联系人显示原图
			// The assistant contact always shows the bundled logo instead of an avatar file.
			if (!isAssistant) {
				String HPAvatarUrl = Util.getHPAvatar(getIntent().getStringExtra("HeadLocapath"));
				showData(HPAvatarUrl);
			}else { // 当联系人是Mixin助手时，显示特定图片Res
				Glide.with(this).load(R.drawable.logo).into(photoView);
			}
		}
		
		AppManager.getAppManager().addActivity(this); // 添加Activity到堆栈
		initListener();
	}

	private void initListener() {
		photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				gotoBack();
			}
		});
		photoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only message images can be saved, and only when the live time is -1 or the
				// message was sent by the user.
				if (!getIntent().hasExtra("HeadLocapath")) { // 联系人没有显示原图
					if (bean.getLiveTime() == -1 || !bean.isComing()) {
						showSelectDialog();
					}
				}
				return false;
			}
		});
	}

	private void showSelectDialog() {
		// 只有基础密码下才保存
		if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
			String titles = getString(R.string.message_show_big_pic_save_picture_to_safe);
			ActionSheet.createBuilder(this, getSupportFragmentManager())
					.setCancelButtonTitle(getString(R.string.select_picture_dialog_cancel)).setOtherButtonTitles(titles)
					.setCancelableOnTouchOutside(true).setListener(this).show();
		}
	}

	private void gotoBack(){
		Intent intent = new Intent();
		setResult(RESULT_OK,intent);
		finish();
	}
	
	private void showData(final String url) {
		// The spinner is visible from load start until the image either loads or fails.
		Glide.with(this).load(url).placeholder(defaultImgRes).error(defaultImgRes)
				.into(new GlideDrawableImageViewTarget(photoView) {
					@Override
					public void onLoadStarted(Drawable placeholder) {
						super.onLoadStarted(placeholder);
						loading.setVisibility(View.VISIBLE);
					};

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						loading.setVisibility(View.GONE);
					};

					@Override
					public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
						super.onResourceReady(resource, animation);
						loading.setVisibility(View.GONE);
					}
				});
	}
	
	 @Override
	    public void onBackPressed() {
	    	// gotoBack already sets the result and finishes the activity before the default back
	    	// handling runs.
	    	gotoBack();
	        super.onBackPressed();
	    }

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {// 保存到安全文件
		gotoSaveSafeFile();
	}

	/**
	 * Runs on a background thread. Each handleSafeFile call is posted to the UI thread.
	 */
	@Background
	protected void gotoSaveSafeFile() { // 保存安全文件
		Message msg = Message.obtain();
		// Code 1 opens the progress dialog before the slow encryption starts.
		msg.what = 1;
		handleSafeFile(msg);
		try {
			SafeFile file = new SafeFile();
			// 2.随机key
			String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
			file.setRandomKey(AESFileUtils.encryptText(randomKey, password));
			// 3.原图
			String largeFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Pictures/Large/"
					+ System.currentTimeMillis() + "." + FileUtils.getFileFormat(url);
			String thumbFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Pictures/Thumb/"
					+ System.currentTimeMillis() + "." + FileUtils.getFileFormat(url);

			long fileSize = AESFileUtils.encryptFile(url, largeFilePath, randomKey);
			file.setLargePath(largeFilePath);
			file.setSize(fileSize);
			// 4.原图缩略图
			String thumbPath = FileUtils.getFilePathWithoutName(url) + "Thumb_"
					+ System.currentTimeMillis() + ".jpg";
			ImageUtils.createImageThumbnailByWidth(this, url, thumbPath, 100, 100, false);
			AESFileUtils.encryptFile(thumbPath, thumbFilePath, randomKey);
			new File(thumbPath).delete();
			file.setThumbPath(thumbFilePath);
			// 保存到数据库
			int fileId = SafeService.getSafeService(ac).getMaxFileId() + 1;
			file.setFileId(fileId);
			file.setCreateTime(System.currentTimeMillis());
			file.setIsActive(EnumType.IsActive.ACTIVE.value);
			file.setFileType(EnumType.SafeFileType.PICTURE.value);
			file.setUserId(ac.getLoginUserId());
			file.setFolderId(EnumType.FolderId.PICTURE.value);
			file.setFolderName("Images Files");
			file.setFileWidth(bean.getImageWidth());
			file.setFileHeight(bean.getImageHeight());
			file.setTimeLength(bean.getTimeLength());
			file.setEncrytorType(EnumType.EncrytorType.ALL.value);
			file.setFromType(EnumType.SafeFileFromType.SecEMS.value);
			file.setName(getString(R.string.safe_file_default_name));
			
			// An incoming image records the sender's nickname, and an outgoing one records Myself.
			if (bean.isComing()) {
				file.setFromName(nicheng);
			}else{
				file.setFromName(EnumType.SafeFromWhere.Myself.value);
			}
			
			SafeService.getSafeService(ac).saveSafeFile(file);
			msg = Message.obtain();
			msg.what = 99;
			handleSafeFile(msg);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			msg = Message.obtain();
			msg.what = -1; // 保存照片失败
			handleSafeFile(msg);
		}
	}

	@UiThread
	protected void handleSafeFile(Message msg) {
		switch (msg.what) {
		case -1: // 异常
			if (mDialog != null) {
				mDialog.dismiss();
			}
			break;
		case 1:
			// Each save creates a new dialog in mDialog, which the later codes dismiss.
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
			mDialog.show();
			break;
		case 99: // 保存安全照片成功
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.message_long_more_save_safe_success);
			break;
		case 100: // 保存安全照片失败
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.message_long_more_save_safe_failed);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
