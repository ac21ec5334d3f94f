/*
 * Displays the pictures of one safe folder in a swipeable pager, decrypting a picture into a
 * temporary copy the first time its page is built. onCreate takes the folder and start position
 * from the intent, hooks up back, info and delete, and attaches an adapter that shares the files
 * list before getPictureList loads it through a main-thread Handler. pagerPosition, updated by
 * onPageSelected, tells the info button and the delete dialog which file is meant. Confirmed
 * deletion removes the thumbnail, a derived path, the current large path and the database record,
 * then rebuilds the pager or closes the screen when nothing remains.
 */
package com.dortarex.mixin.app.ui.safe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseFragmentActivity;
import com.dortarex.mixin.app.ui.pageindicator.HackyViewPager;
import com.dortarex.mixin.app.ui.pageindicator.PhotoView;
import com.dortarex.mixin.app.ui.pageindicator.PhotoViewAttacher;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ShowSafeFileContent extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

	public final static String IMAGE_POSITION = "position";
	public final static String IMAGES = "images";
	private HackyViewPager pager;
	/**
	 * Cursor into files; it starts at the intent's position and may become -1 once every picture
	 * is deleted.
	 */
	private int pagerPosition = 0;
	private int folderId;
	private String folderName;
	/**
	 * The adapter holds this same list, so refilling it here changes the pages directly.
	 */
	private List<SafeFile> files = new ArrayList<SafeFile>();
	private RelativeLayout deleteRl;
	/**
	 * The logged-in user's base password, used to decrypt each file's own key.
	 */
	private String password = "";
	private Button infoBt;
	private ImagePagerAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_safe_picture);

		Intent intent = getIntent();
		// Absent extras keep the defaults 0, null and 0.
		if (intent.hasExtra("folderId")) {
			folderId = intent.getExtras().getInt("folderId");
		}
		if (intent.hasExtra("folderName")) {
			folderName = intent.getExtras().getString("folderName");
		}
		if (intent.hasExtra(IMAGE_POSITION)) {
			pagerPosition = intent.getIntExtra(IMAGE_POSITION, 0);
		}
		// 获取解密所需秘钥
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());

		this.deleteRl = (RelativeLayout) this.findViewById(R.id.rl_safe_big_pic_delete);
		pager = (HackyViewPager) findViewById(R.id.safe_big_pic);
		pager.setOnPageChangeListener(this);
		
		// 返回按钮
		findViewById(R.id.btn_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 右上角保险箱文件信息按钮
		infoBt = (Button) findViewById(R.id.btn_right_bt);
		infoBt.setBackgroundResource(R.drawable.safe_file_info_bt);
		infoBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取保险箱文件信息，并将文件信息传送到保险箱文件信息页
				SafeFile file = (pagerPosition >= 0 && pagerPosition < files.size()) ? files.get(pagerPosition) : null;
				// file is null when the list is empty or the cursor is out of range, and then
				// nothing opens.
				if (null != file) {
					Bundle bundle = new Bundle();
					bundle.putLong("fileId", file.getFileId());
					ShowSafeFileContent.this.startActivity(SafeFileInfo_.class, bundle);
				}
			}
		});
		// 图片链接展示
		adapter = new ImagePagerAdapter(files, ShowSafeFileContent.this);
		pager.setAdapter(adapter);
		// Has no effect while the adapter is empty; the load handler sets the position again after
		// filling the list.
		pager.setCurrentItem(pagerPosition);
		//获得删除控件，并且加点击事件
		this.deleteRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		getPictureList();
	}
	
	/**
	 * 是否删除文件提示框
	 */
	protected void showDeleteDialog() {
		UIHelper.showDialog(
			this, 
			this.getString(R.string.dialog_title),
			this.getString(R.string.safe_file_delete_dialog_message), 
			2,
			new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					// Deletion happens only for what 1 and only when the cursor points inside
					// files.
					if (msg.what == 1 && pagerPosition >= 0 && pagerPosition < files.size()) {
						// 删除保险箱内文件,缩略图以及大图均删除
						SafeFile file = files.get(pagerPosition);
						// replace changes every /Temp/ segment to /Pictures/, e.g.
						// .../Safe/Temp/Large/b.png to .../Safe/Pictures/Large/b.png.
						String encryLargePath = file.getLargePath().replace("/Temp/", "/Pictures/");
						File thumbFile = new File(file.getThumbPath());
						thumbFile.delete();
						File lageFile = new File(encryLargePath);
						lageFile.delete();
						// Deletes whatever largePath names now, which is the temporary copy if
						// this screen decrypted it; if the path has no /Temp/, this is the same
						// file as above and the second delete just returns false.
						new File(file.getLargePath()).delete();
						SafeService.getSafeService(ac).deleteFile(ac.getLoginUserId(),file.getFileId());
						// 刷新数据
						files.remove(file);
						// Example: removing index 2 of 3 leaves size 2, so the cursor steps back
						// to 1; removing the only file makes it -1 just before finish.
						if (pagerPosition == files.size()) {
							pagerPosition--;
						}
						if (files.size() > 0) {
							// Replacing the adapter forces every page to be rebuilt for the
							// shortened list.
							adapter = new ImagePagerAdapter(files, ShowSafeFileContent.this);
							pager.setAdapter(adapter);
							pager.setCurrentItem(pagerPosition);
						} else {
							finish();
						}
					}
				}
			}
		);
	}
	
	@SuppressLint("HandlerLeak")
	protected void getPictureList() {
		// The handler runs on this thread's looper, so the list is applied after onCreate returns.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The success code; the failure code -1 reaches default and nothing changes.
				case 99:
					List<SafeFile> list = (List<SafeFile>)msg.obj;
					files.clear();
					files.addAll(list);				
					adapter.notifyDataSetChanged();
					pager.setCurrentItem(pagerPosition);
					break;
				default:
					break;
				}
			}
		};
		Message msg = Message.obtain();
		try {
			// Runs synchronously here; the handler only defers applying the result.
			List<SafeFile> list = SafeService.getSafeService(ac).
					getSafeFiles(ac.getLoginUserId(), folderId, EnumType.SafeFileType.PICTURE.value, folderName);
			msg.what = 99;
			msg.obj = list;
			handler.sendMessage(msg);
		} catch (Exception e) {
			msg.what = -1;
			handler.sendMessage(msg);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private List<SafeFile> images = new ArrayList<SafeFile>();
		private LayoutInflater inflater;

		ImagePagerAdapter(List<SafeFile> images,Context context) {
			// Stores the list reference itself, so getCount tracks files.
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.safe_pic_item_pager_image, view, false);
			final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.safe_big_pic);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.safe_big_pic_loading);
			SafeFile file = images.get(position);
			String fPath = file.getLargePath();
			// Only files not yet decrypted are processed; afterwards the status and path point at
			// the temporary copy, so a rebuilt page skips decryption.
			if(file.getDecryptStatus() == EnumType.DecryptStatus.NOT_YET.value) {
				try {
					String randomKey = file.getRandomKey();
					if(!TextUtils.isEmpty(randomKey)) {
						// Recovers the per-file key by decrypting the stored random key with the
						// user's password.
						String filePassword = AESFileUtils.decryptText(file.getRandomKey(), password);
						String filePath = file.getLargePath();
						// The output keeps the original file name under Safe/Temp/Large.
						String decryptPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Large/" + FileUtils.getFileName(filePath);
						AESFileUtils.decryptFile(filePath, decryptPath, filePassword);
						file.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
						file.setLargePath(decryptPath);
						fPath = decryptPath;
					} 
				} catch (Exception e) {
					// 解密失败时加载原路径
				}
			}
			// Loads the decrypted copy, or the stored path when the key was empty or decryption
			// threw.
			Glide.with(ShowSafeFileContent.this).load(fPath)
				.placeholder(R.drawable.app_pictures_default)
				.error(R.drawable.app_pictures_default)
				.into(new GlideDrawableImageViewTarget(imageView) {
				// The spinner is visible from load start until either failure or success hides it.
				@Override
				public void onLoadStarted(Drawable placeholder) {
					super.onLoadStarted(placeholder);
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
					super.onResourceReady(resource, animation);
					spinner.setVisibility(View.GONE);
				}
			 });
			
			imageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 长按不处理
					return false;
				}
			});
			// Tapping the picture closes the screen.
			imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
			((ViewPager) view).addView(imageLayout, 0);
			// Returning the page view lets isViewFromObject match it with equals.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		// The info button and the delete dialog both read this value.
		this.pagerPosition = pos;
	}

}
