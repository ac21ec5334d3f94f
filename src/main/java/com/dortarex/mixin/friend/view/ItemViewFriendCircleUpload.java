/*
 * Renders one uploaded-file row in a friend-circle list: an icon chosen by file type, the name
 * taken from the path, a converted size, a validity text, a progress bar, an action button and a
 * checkbox. The generic updateData looks up the child views once through findUI, records the
 * position, then hands the item to the typed updateData, which links the bean back to this row
 * through file.view and refreshes each part in turn. Button clicks go, with the bean shown at that
 * moment, to the listener set through setOnFileDownLoadListenner; with no listener set, a click
 * does nothing.
 */
package com.dortarex.mixin.friend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.bean.FriendFileTmp;

public class ItemViewFriendCircleUpload extends FrameLayout implements BaseItemView {

	Button clickBtn;
	ProgressBar bar;
	TextView fileName;
	ImageView imgeIv;
	FriendFileTmp file;
	TextView fileValidTime;
	TextView fileSizeTv;
	CheckBox checkBox;
	/**
	 * Guards findUI so the child lookups run only on the first updateData(Object, int) call; the
	 * typed updateData never sets it, so findUI must already have run before that overload is
	 * called directly.
	 */
	public boolean  isFind = false;
	@Override
	public void updateData(Object data, int position) {
		if (!isFind) {
			findUI();
			isFind = true;
		}
		this.position = position;
		if (data instanceof FriendCircleFile) {
			FriendFileTmp File = (FriendFileTmp)data;
			updateData(File);
		}
	}
	protected OnFileUpLoadListenner listenner = null;
	protected OnFileDeleteListenner listenner_del = null;
	private Context mContext ;
	public ItemViewFriendCircleUpload(Context context) {
		super(context);
		mContext = context;
	}
	public ItemViewFriendCircleUpload(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public ItemViewFriendCircleUpload(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	int position;
	public void updateData(final FriendFileTmp file) {
		if (this instanceof ItemViewFriendCircleUpload) {
			file.view = this;
		}
		this.file = file;
		int img_id = ImageTypeIcon.getFileTypeImage(file.getFileType());
		imgeIv.setBackgroundResource(img_id);
		fileName.setText(FileUtils.getFileName(file.getFilePath()));
		String fileSize = UnitConversion.getConverValue(file.getFileSize());
		fileSizeTv.setText(fileSize);
		fileValidTime.setText(file.getValidDay()); 
		// Picks the bar visibility and button drawable from the upload state; a state other than
		// NOT, PAUSE or OVER leaves both as they were.
		if (file.getUploadState() == EnumType.FileControlStatus.NOT.value) {
			bar.setVisibility(View.VISIBLE);
			clickBtn.setBackgroundResource(R.drawable.friend_file_not_download);
		} else if(file.getUploadState() == EnumType.FileControlStatus.PAUSE.value){
			bar.setVisibility(View.VISIBLE);
			// At 100 the bar keeps whatever progress it already showed; below that, e.g. 42, the
			// value is set directly.
			if (file.getPercent() != 100) {	
				bar.setProgress(file.getPercent());
			}
			clickBtn.setBackgroundResource(R.drawable.friend_file_being_download);
		} else if(file.getUploadState() == EnumType.FileControlStatus.OVER.value){
			bar.setVisibility(View.INVISIBLE);
			clickBtn.setBackgroundResource(R.drawable.friend_file_finish_download);
		}
		
		// Rebinds the click with the final parameter, so a click reports the bean this row shows
		// now.
		clickBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						if (listenner != null) {
							listenner.onClickBtn(file);
						}
					}
				});
		// Runs after the upload-state branch: for the NOT, CANCEL and OVER cases of file.state it
		// sets the button background to 0 and gives it a text, replacing the drawable chosen
		// above.
		updateState(file);
		updateCheckBox(file);
		updateCheckBoxCheck(file);
	}
	/**
	 * Every field filled here is used without null checks by updateData and setViewState, so this
	 * must run once the layout's children exist; a click before any bind passes a null bean to the
	 * listener.
	 */
	public void findUI() {
		bar = (ProgressBar) findViewById(R.id.friend_circle_uploadfile_probar);
		imgeIv = (ImageView) findViewById(R.id.friend_circle_uploadfile_image);
		fileName = (TextView) findViewById(R.id.friend_circle_uplaodfile_filename);
		fileValidTime = (TextView) findViewById(R.id.friend_circle_uploadfile_validtime);
		fileSizeTv = (TextView)findViewById(R.id.friend_circle_uploadfile_size);
		checkBox = (CheckBox) findViewById(R.id.check_friend_circle_upfile);
		clickBtn  = (Button) findViewById(R.id.btn_upload_deal);
		clickBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						if (listenner != null) {
							listenner.onClickBtn(file);
						}
					}
				});
	}
	
	/**
	 * Same mapping as the upload branch but keyed on the download state, and NOT hides the bar
	 * instead of showing it.
	 */
	public void setViewState(FriendCircleFile file) {
	    if (file.getDownLoadState() == EnumType.FileControlStatus.NOT.value) {
		    bar.setVisibility(View.INVISIBLE);
		    clickBtn.setBackgroundResource(R.drawable.friend_file_not_download);
		} else if (file.getDownLoadState() == EnumType.FileControlStatus.PAUSE.value) {
		    bar.setVisibility(View.VISIBLE);
		    if (file.getPercent() != 100) {	
		        bar.setProgress(file.getPercent());
		    }
		    clickBtn.setBackgroundResource(R.drawable.friend_file_being_download);
		} else if (file.getDownLoadState() == EnumType.FileControlStatus.OVER.value) {
			bar.setVisibility(View.INVISIBLE);
			clickBtn.setBackgroundResource(R.drawable.friend_file_finish_download);
		}
	}
	
	public void updateCheckBoxCheck(FriendFileTmp file) {
		// Both checkbox helpers do nothing when the layout has no checkbox or the bean is null.
		if (checkBox != null && file != null) {
			checkBox.setChecked(file.isChecked);
		}
	}
	public void updateCheckBox(FriendFileTmp file) {
		if (checkBox != null && file != null) {
			checkBox.setVisibility(file.isShowCheckBox ? View.VISIBLE:View.GONE);
		}
	}
	public void updateState(FriendFileTmp file) {
		// Comparing ids means a state update for another file leaves this row alone; states
		// outside the three cases change nothing.
		if (file.fileID == this.file.fileID) {
			switch (file.state) {
				case NOT:
					bar.setVisibility(View.GONE);
					clickBtn.setBackgroundResource(0);
					clickBtn.setText(mContext.getResources().getString(R.string.friend_file_click_download));
					break;
				case CANCEL:
					bar.setVisibility(View.VISIBLE);
					clickBtn.setBackgroundResource(0);
					clickBtn.setText(mContext.getResources().getString(R.string.friend_file_await_download));
					break;
				case OVER:
					bar.setVisibility(View.GONE);
					clickBtn.setBackgroundResource(0);
					clickBtn.setText(mContext.getResources().getString(R.string.friend_file_finish_download));
					break;
				}
		}
	}
	/**
	 * Sets the listener that the action button calls with the shown bean.
	 */
	public void setOnFileDownLoadListenner(OnFileUpLoadListenner OnFileUpLoadListenner) {
		listenner = OnFileUpLoadListenner;
	}
	public void setOnFileDeleteListenner(OnFileDeleteListenner OnFileDeleteListenner) {
		listenner_del = OnFileDeleteListenner;
	}
	public interface OnFileUpLoadListenner {
		public void onClickBtn(FriendFileTmp file);
	}
	public interface OnFileDeleteListenner {
		public void onDeleteBtn(int position,FriendFileTmp file,int type);
	}
}
