/*
 * Shows the images and videos of one album in a three-column grid, lets the user toggle a
 * selection within size and count limits, and returns the chosen file paths to the caller.
 * onCreate looks up the views, wires the listeners, then builds the filtered list and adapter, so
 * initView must run before the other two. Selection state lives in mSelect as grid positions. The
 * tap handler, the adapter and completeSelectPicture all share it, and each position indexes
 * mList.
 */
package com.dortarex.mixin.app.ui.message;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.BucketEntry;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetail extends BaseActivity {
	/**
	 * mLists is the album's raw entry list. mList keeps only the entries that pass the filter in
	 * initData and is what the grid shows.
	 */
	private List<BucketEntry> mList = new ArrayList<BucketEntry>();
	private List<BucketEntry> mLists = new ArrayList<BucketEntry>();
	private GridView mDisplay;
	private AlbumAdapter mAdapter;
	private Button mBack;
	private Button mCancel;
	private TextView titleTv;
	private Button mComplete;
	/**
	 * Positions are stored as decimal strings, so remove(String) removes by value, not by index.
	 */
	private ArrayList<String> mSelect = new ArrayList<String>();
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	/**
	 * Last tapped grid position. The adapter animates the check mark only in this cell.
	 */
	private int currentPosition = 0;
	private RelativeLayout reLay;
	/**
	 * 当前相册在相册列表中的位置
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	/**
	 * 当前聊天界面选择的图片数量
	 */
	private static final String STATE_CURRENT_COUNT = "STATE_CURRENT_COUNT";

	/**
	 * Index of the album in the key order of ac.mAlbum.
	 */
	private int position;
	/**
	 * Number of pictures already chosen before this screen. MAX_PICTURE_COUNT minus this value is
	 * the quota left here.
	 */
	private int currentCount;
	private long userId = 0;
	private UserDataDB userDataDB = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_detail);
		initView();
		initListener();
		initData(savedInstanceState);
		// These are read only inside the item click handler, which runs after onCreate returns, so
		// setting them after initData is enough.
		userId = ac.getLoginUserId();
		userDataDB = new UserDataDB(ac);
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * 初始化界面上的控件
	 */
	private void initView() {
		mBack = (Button) findViewById(R.id.btn_back_btn);
		mCancel = (Button) findViewById(R.id.btn_right_bt);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		mCancel.setVisibility(View.VISIBLE);
		mCancel.setText(R.string.cancel);
		mDisplay = (GridView) findViewById(R.id.gv_album_display);
		mComplete = (Button) findViewById(R.id.album_complete);
		reLay = (RelativeLayout) findViewById(R.id.rl_lay);
	}

	/**
	 * 初始化监听器
	 */
	private void initListener() {
		mBack.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		mComplete.setOnClickListener(listener);
		reLay.setOnClickListener(listener);

		mDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Recorded before the checks, so a rejected tap still becomes the animated cell.
				currentPosition = position;
				BucketEntry entry = mList.get(position);
				String url = "" + entry.bucketUrl;
				// The size is kept as a long before it is compared against the byte limits below.
				long FileSize = FileUtils.getFileSize(url);
				IntegralInfo CloudLocalData = userDataDB.getInviteInfo(userId);
				Boolean isVip = CloudLocalData.getVip();
				// 会员最大 20MB，普通用户最大 5MB
				if (isVip && UIConfig.UPLOAD_FILE_MAX_LENGTH_VIP < FileSize) {
					long maxUploadSizeMb = 20L;
					Toast.makeText(
							AlbumDetail.this,
							String.format(getString(
									R.string.select_max_file_size_restrict_Member),
									Long.valueOf(maxUploadSizeMb)),
							Toast.LENGTH_SHORT).show();
				} else if (!isVip
						&& UIConfig.UPLOAD_FILE_MAX_LENGTH_NOT_VIP < FileSize) {
					Toast.makeText(AlbumDetail.this, getString(
							R.string.select_max_file_size_restrict_civilian),
							Toast.LENGTH_LONG).show();
				} else {

					// A tap on a selected cell unselects it. Otherwise the cell is added if quota
					// remains. For example, with a maximum of 9 and currentCount 3, the sixth pick
					// passes (size 5 < 6) and the seventh is refused (size 6 >= 6).
					if (mSelect.contains(String.valueOf(position))) {
						mSelect.remove(String.valueOf(position));
					} else if (!mSelect.contains(String.valueOf(position))) {
						if (mSelect.size() >= AppConfig.MAX_PICTURE_COUNT
								- currentCount) {
							showShortToast(getString(
									R.string.picture_max_count_toast,
									AppConfig.MAX_PICTURE_COUNT - currentCount));
							return;
						}
						mSelect.add(String.valueOf(position));
					}
					// Refreshes the button label and redraws the grid so the check marks match
					// mSelect.
					initCount(mSelect.size());
					mAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back_btn:
				finish();
				break;
			case R.id.album_complete:
				completeSelectPicture();
				break;
			// Also finishes the PhotoAlbum activity held by AppManager, while back finishes only
			// this screen.
			case R.id.btn_right_bt: // 取消动作
				AppManager.getAppManager().finishActivity(PhotoAlbum.class);
				finish();
				break;
			default:
				break;
			}
		}
	};

	private void initData(Bundle savedInstanceState) {
		position = getIntent().getIntExtra("position", 0);
		currentCount = getIntent().getIntExtra("currentCount", 0);
		// After recreation the saved values replace the intent extras.
		if (savedInstanceState != null) {
			currentCount = savedInstanceState.getInt(STATE_CURRENT_COUNT, 0);
			position = savedInstanceState.getInt(STATE_POSITION, 0);
		}
		// The album is picked by index into the key set's array order, so position must be below
		// the number of albums.
		mLists = ac.mAlbum.get(ac.mAlbum.keySet().toArray()[position]);
		for (BucketEntry list : mLists) {
			long[] img = ImageUtils.getImagePicWidthAndHeight(list.bucketUrl);
			// Files ending in .mp4 or .3gp, in any letter case, are kept whatever their
			// dimensions. Other files are kept only when both returned dimensions are
			// non-negative.
			if (list.bucketUrl.toLowerCase().endsWith(".mp4")
					|| list.bucketUrl.toLowerCase().endsWith(".3gp")) // 视频文件也显示
				mList.add(list);
			else if (img[0] >= 0 && img[1] >= 0)
				mList.add(list);
		}

		if (mList != null && mList.size() > 0) {
			// The title comes from the first shown entry. An empty list leaves the title
			// unchanged.
			titleTv.setText(mList.get(0).bucketName);
		}
		// mSelect is empty here, so the button starts disabled with a 0 count.
		initCount(mSelect.size());
		mAdapter = new AlbumAdapter();
		mDisplay.setAdapter(mAdapter);
	}

	/*
	 * 保存操作的标志方法
	 * 
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These two values let initData rebuild the same album and quota.
		outState.putInt(STATE_POSITION, position);
		outState.putInt(STATE_CURRENT_COUNT, currentCount);
	}

	/**
	 * Reads mList, mSelect and currentPosition straight from the activity.
	 */
	private class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AlbumDetail.this).inflate(
						R.layout.album_detail_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.album_item_photo);
				holder.select = (ImageView) convertView
						.findViewById(R.id.album_item_select);
				holder.tv_size = (TextView) convertView
						.findViewById(R.id.tv_size);
				int padding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
								.getDisplayMetrics());

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Cells are a third of the screen width less 5dp. For example, with a 1080 px
				// screen and density 3, the padding is 15 px and each side is (1080 - 15) / 3 =
				// 355 px.
				params.width = (mScreenWidth - padding) / 3;
				params.height = (mScreenWidth - padding) / 3;
				holder.photo.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BucketEntry entry = mList.get(position);
			// Glide loads the thumbnail as a file URI and shows the default drawable while loading
			// or on error.
			String url = "file://" + entry.thumbUrl;
			ImageUtils.getImagePicWidthAndHeight(url);
			Glide.with(AlbumDetail.this).load(url)
					.placeholder(R.drawable.app_pictures_default)
					.error(R.drawable.app_pictures_default).into(holder.photo);
			// Both branches set visibility, so a recycled view never keeps another cell's check
			// mark. tv_size is handled the same way below.
			if (mSelect.contains(String.valueOf(position))) {
				holder.select.setVisibility(View.VISIBLE);
				// The animation replays whenever this cell is rebound while it stays the last
				// tapped one.
				if (currentPosition == position) {
					addAnimation(holder.select);
				}
			} else {
				holder.select.setVisibility(View.GONE);
			}
			if (entry.size > 0) {
				holder.tv_size.setText(UnitConversion.getConverValue(entry.size));
				holder.tv_size.setVisibility(View.VISIBLE);
			}else{
				holder.tv_size.setText("");
				holder.tv_size.setVisibility(View.GONE);
			}
			return convertView;
		}

		private void addAnimation(View view) {
			// The scale rises from half size to 1.3, then settles back to 1.0 over 150 ms.
			float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
					1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(view, "scaleX", vaules),
					ObjectAnimator.ofFloat(view, "scaleY", vaules)
					);
			set.setDuration(150);
			set.start();
		}

		class ViewHolder {
			ImageView photo;
			ImageView select;
			TextView tv_size;
		}
	}

	/**
	 * The label reads "selected/remaining". For example, count 2 with a maximum of 9 and
	 * currentCount 3 gives "2/6". The button is enabled only when count is above zero.
	 */
	private void initCount(int count) {
		if (count > 0) {
			mComplete.setText(getString(R.string.picture_complete,
					count + "/" + (AppConfig.MAX_PICTURE_COUNT - currentCount)));
			mComplete.setTextColor(0xFFFFFFFF);
			mComplete.setEnabled(true);
			mComplete.setClickable(true);
		} else {
			mComplete.setText(getString(R.string.picture_complete, "0/"
					+ (AppConfig.MAX_PICTURE_COUNT - currentCount)));
			mComplete.setTextColor(0xFF999999);
			mComplete.setEnabled(false);
			mComplete.setClickable(false);
		}
	}

	/**
	 * 完成图片选择，返回所选图片路径
	 */
	protected void completeSelectPicture() {
		ArrayList<String> thumbPaths = new ArrayList<String>();
		// Paths are added in selection order. An entry that does not parse as an integer is
		// skipped.
		for (String position : mSelect) {
			try {
				String theLarge = mList.get(Integer.valueOf(position)).bucketUrl;
				thumbPaths.add(theLarge);
			} catch (NumberFormatException e) {
			}
		}
		Intent intent = new Intent();
		// The caller reads the list under "path" along with RESULT_OK.
		intent.putStringArrayListExtra("path", thumbPaths);
		setResult(RESULT_OK, intent);
		finish();
	}
}
