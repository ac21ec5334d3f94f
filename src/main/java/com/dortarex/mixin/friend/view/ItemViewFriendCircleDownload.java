/*
 * Binds one FriendCircleFile to a row and keeps that row current while the file changes. The first
 * updateData call looks up the views once, picking ids by whether a checkbox exists, and every
 * call then fills the texts and runs the four public update methods. Code that holds the file's
 * view1 or view2 calls those same methods later to refresh progress, state and checks without a
 * rebind, and isShowing keeps a reused row from taking updates meant for its previous file. Button
 * taps go to the download listener and delete taps to the delete listener; the caller sets both.
 */
package com.dortarex.mixin.friend.view;

import android.content.Context;
import android.text.TextUtils;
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
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.bean.FriendCircleFile;

/**
 * Row view for one group file, the download twin of ItemViewFriendCircleUpload. It serves two
 * layouts: the group files list (friend_circle_files_item2, registered as the file's view1) and
 * the download screen (friend_circle_download_item2, with a checkbox and a delete button,
 * registered as view2). The file then refreshes the row through the update methods.
 */
public class ItemViewFriendCircleDownload extends FrameLayout implements BaseItemView<Object> {

	private ProgressBar bar;
	private ImageView imageIv;
	private TextView fileNameTv, fileTimeTv, fileSizeTv;
	/** Group files row only. */
	private TextView deadlineTv, sourceTv, downloadCntTv;
	/** Download screen row only. */
	private CheckBox checkBox;
	/**
	 * Look-or-download button in the group list, deal button on the download screen; updateState
	 * sets its background and text from the file's state.
	 */
	private Button clickBtn;
	private FriendCircleFile file;
	/**
	 * Position from the last bind, passed on to the delete listener.
	 */
	private int position;
	/**
	 * findUI runs once per row view; later binds reuse the views it found.
	 */
	private boolean isFind = false;
	private OnFileDownLoadListener listener = null;
	private OnFileDeleteListener listener_del = null;

	public ItemViewFriendCircleDownload(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateData(Object data, int position) {
		if (!isFind) {
			findUI();
			isFind = true;
		}
		this.position = position;
		// Data of another type still updates position but leaves the views unchanged.
		if (data instanceof FriendCircleFile) {
			updateData((FriendCircleFile) data);
		}
	}

	/**
	 * The checkbox tells the layouts apart: found means download screen ids, otherwise group list
	 * ids. Fields of the other layout stay null, which is why later code tests checkBox or
	 * deadlineTv for null before using them.
	 */
	private void findUI() {
		checkBox = (CheckBox) findViewById(R.id.check_friend_circle_downfile);
		if (checkBox != null) {
			bar = (ProgressBar) findViewById(R.id.friend_circle_downloadfile_probar);
			imageIv = (ImageView) findViewById(R.id.friend_circle_downloadfile_image);
			fileNameTv = (TextView) findViewById(R.id.friend_circle_downloadfile_filename);
			fileTimeTv = (TextView) findViewById(R.id.friend_circle_downloadfile_time);
			fileSizeTv = (TextView) findViewById(R.id.friend_circle_downloadfile_size);
			clickBtn = (Button) findViewById(R.id.btn_downloadfile_deal);
			// The row click toggles the check (FriendFileDownload), not the box itself.
			checkBox.setClickable(false);
			checkBox.setFocusable(false);
			Button deleteBtn = (Button) findViewById(R.id.btn_downloadingfile_delete);
			deleteBtn.setFocusable(false);
			deleteBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Both checks cover a tap before a listener is set or a file is bound.
					if (listener_del != null && file != null) {
						listener_del.onDeleteBtn(position, file, EnumType.DELETETFORMAT.LOCAL.value);
					}
				}
			});
		} else {
			bar = (ProgressBar) findViewById(R.id.friend_circle_file_download_probar);
			imageIv = (ImageView) findViewById(R.id.friend_circle_file_image);
			fileNameTv = (TextView) findViewById(R.id.friend_circle_file_filename);
			fileTimeTv = (TextView) findViewById(R.id.friend_circle_file_time);
			fileSizeTv = (TextView) findViewById(R.id.friend_circle_file_size);
			deadlineTv = (TextView) findViewById(R.id.friend_file__deadline_time);
			sourceTv = (TextView) findViewById(R.id.friend_file_source);
			downloadCntTv = (TextView) findViewById(R.id.friend_circle_download_cnt);
			clickBtn = (Button) findViewById(R.id.friend_circle_look_or_download_btn);
		}
		// Not focusable, so the list still gets row clicks.
		clickBtn.setFocusable(false);
		clickBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (listener != null && file != null) {
					listener.onClickBtn(file);
				}
			}
		});
	}

	/**
	 * Marks this row on the file as its current view, so later progress calls for the file reach
	 * this row. If the row is rebound to another file, isShowing stops the old file's calls from
	 * touching it.
	 */
	private void updateData(FriendCircleFile file) {
		this.file = file;
		if (checkBox != null) {
			file.view2 = this;
		} else {
			file.view1 = this;
		}
		imageIv.setBackgroundResource(ImageTypeIcon.getFileTypeImage(file.getFileType()));
		fileNameTv.setText(file.getFileName());
		fileSizeTv.setText(UnitConversion.getConverValue(file.getFileSize()));
		fileTimeTv.setText(UnitConversion.dateCurrentToDate(file.getCreateTime(), null));
		if (deadlineTv != null) {
			String effectDay = file.getEffectDay();
			// A null or empty effectDay shows nothing; "7" shows 7 followed by the day text.
			if (EnumType.FILEVALIDDY.FOREVER.value.equals(effectDay)) {
				deadlineTv.setText(R.string.friend_circle_file_forwad_valid_forever);
			} else {
				deadlineTv.setText(TextUtils.isEmpty(effectDay) ? ""
						: effectDay + getContext().getString(R.string.friend_file__deadline_time_text));
			}
			// The nickname when present, else the user name.
			sourceTv.setText(TextUtils.isEmpty(file.getCreateUserNicheng()) ? file.getCreateUserName()
					: file.getCreateUserNicheng());
			downloadCntTv.setText(file.getDownloadNumber());
		}
		// this.file is already set, so the isShowing checks in these four calls pass.
		updateState(file);
		updateProcessBar(file);
		updateCheckBox(file);
		updateCheckBoxCheck(file);
	}

	/** True when the row currently shows this file; a reused row ignores its old file. */
	private boolean isShowing(FriendCircleFile file) {
		// Same file means same fileID; a null on either side counts as not showing.
		return this.file != null && file != null && this.file.fileID == file.fileID;
	}

	/**
	 * Button and bar by download state: a pause icon while running, a download icon when paused,
	 * and text otherwise.
	 */
	public void updateState(FriendCircleFile file) {
		if (!isShowing(file)) {
			return;
		}
		// The bar shows only while the file reports a loading state.
		bar.setVisibility(file.isLoadingStat() ? View.VISIBLE : View.GONE);
		// A null state counts as NOT and falls to the default branch, showing the
		// click-to-download text.
		EnumType.FileControlStatus state = file.state == null ? EnumType.FileControlStatus.NOT : file.state;
		switch (state) {
		case RUNNING:
			setButton(R.drawable.friend_file_being_download, 0);
			break;
		case PAUSE:
			setButton(R.drawable.friend_file_not_download, 0);
			break;
		case WAIT:
			setButton(0, R.string.friend_file_await_download);
			break;
		case OVER:
			setButton(0, R.string.friend_file_finish_download);
			break;
		default:
			setButton(0, R.string.friend_file_click_download);
			break;
		}
	}

	/**
	 * Background 0 clears the background; text 0 gives an empty label, since getString(0) would
	 * find no resource.
	 */
	private void setButton(int background, int text) {
		clickBtn.setBackgroundResource(background);
		clickBtn.setText(text == 0 ? "" : getContext().getString(text));
	}

	public void updateProcessBar(FriendCircleFile file) {
		if (isShowing(file)) {
			bar.setProgress(file.getPercent());
		}
	}

	public void updateCheckBox(FriendCircleFile file) {
		if (checkBox != null && isShowing(file)) {
			// Only the download screen row has a checkbox, so the group list row skips this.
			checkBox.setVisibility(file.isShowCheckBox ? View.VISIBLE : View.GONE);
		}
	}

	public void updateCheckBoxCheck(FriendCircleFile file) {
		if (checkBox != null && isShowing(file)) {
			checkBox.setChecked(file.isChecked);
		}
	}

	public void setOnFileDownLoadListener(OnFileDownLoadListener listener) {
		this.listener = listener;
	}

	public void setOnFileDeleteListener(OnFileDeleteListener listener) {
		listener_del = listener;
	}

	/**
	 * Gets the file bound to the row, not its position.
	 */
	public interface OnFileDownLoadListener {
		void onClickBtn(FriendCircleFile file);
	}

	public interface OnFileDeleteListener {
		/**
		 * From this row, type is always DELETETFORMAT.LOCAL.
		 */
		void onDeleteBtn(int position, FriendCircleFile file, int type);
	}
}
