/*
 * Groups the device's videos and images into folders and lists one row per folder with a
 * thumbnail, the folder name and an item count. Tapping a row opens AlbumDetail, and any path list
 * it returns is passed back to this screen's caller. Loading runs on a pool thread, which posts
 * SHOW_DIALOG, builds a map keyed by folder name, and then posts UPDATE_UI with that map. The
 * handler copies the map into the shared ac.mAlbum, which the adapter reads by position. Videos
 * without a system thumbnail get one generated into thumbSelfDir; these files are tracked under
 * the thumbSelfOption lock and deleted in onDestroy.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.BucketEntry;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.MediaUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PictureAll extends BaseActivity{
	
	private static final String TAG = "PhotoAlbum";
	
	@SuppressWarnings("static-access")
	private static String thumbSelfDir = "";
	@SuppressWarnings("static-access")
	private static String[] thumbColumns = new String[]{ MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID };
	/**
	 * Paths of thumbnails this screen generated. The list also serves as the lock that guards
	 * itself and thumbSelfReleased.
	 */
	private List<String> thumbSelfOption = null;
	/**
	 * Set to true in onDestroy while holding the lock. After that, the loader deletes each new
	 * thumbnail instead of recording it.
	 */
	private boolean thumbSelfReleased = false;
	
	//----------  控件 ----------//
	private Button backBtn;
	private TextView titleTv;
	private ListView photoLv;
	// ----------  其它组件 ----------//
	private Dialog mDialog = null;
	private PhoneAlbumAdapter adapter = null; 
	/**
	 * Read from the intent (default 0) and forwarded unchanged to AlbumDetail.
	 */
	private int currentCount;
	private int selectType = 0; 
	
	boolean pauseOnScroll = false;
    boolean pauseOnFling = true;
	
    
	// ----------  列索引与 handler msg what ----------//
	private final int INDEX_BUCKET_ID = 0;
	private final int INDEX_BUCKET_NAME = 1;
	private final int INDEX_BUCKET_URL = 2;
	private final int INDEX_ID = 3;
	private final int UPDATE_UI = 1000;
	private final int SHOW_DIALOG = 1001;
	/**
	 * Used for both the video and the image query, since both stores share these column names.
	 */
	private final String[] PROJECTION_VIDEO = new String[]{ 
			MediaStore.Images.ImageColumns.BUCKET_ID, 
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, 
			MediaStore.Images.ImageColumns.DATA, 
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.SIZE
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_album);
		// Must exist before initData starts the loader, because the loader synchronizes on it.
		thumbSelfOption = new ArrayList<String>();
		// Holds video thumbnails this screen generates itself. Each one is recorded in
		// thumbSelfOption and deleted in onDestroy, or at once if it is made after that.
		thumbSelfDir = AppConfig.HOST + ac.getEchoAccountNo() + "/" + "UpdateTemp" + "/"; // 缩略图
		// Order matters: initView creates the adapter that initListener attaches, and initData
		// writes to titleTv.
		initView();
		initListener();
		initData();
		AppManager.getAppManager().addActivity(this); // 添加Activity到堆栈
	}
	
	/**
	 * 初始化View
	 */
	private void initView(){
		backBtn = (Button) findViewById(R.id.btn_back_btn);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		photoLv = (ListView) findViewById(R.id.lv_phone_album);
		adapter = new PhoneAlbumAdapter();
	}
	
	/**
	 * 初始化监听
	 */
	private void initListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		photoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(PictureAll.this, AlbumDetail.class);
				// The position is the row's index in the key order of ac.mAlbum, which is how the
				// adapter lays out its rows.
				intent.putExtra("position", position);
				intent.putExtra("currentCount", currentCount);
				// Request code 98 is matched in onActivityResult.
				startActivityForResult(intent,98);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		photoLv.setAdapter(adapter);
		photoLv.setSelector(new ColorDrawable(0));

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any result that carries data is forwarded with RESULT_OK, whatever resultCode was;
		// without data this screen stays open.
		if(data != null && requestCode == 98){
			Intent intent = new Intent();
			intent.putStringArrayListExtra("path", data.getStringArrayListExtra("path"));//将选好的图片路径返回上一页
			setResult(RESULT_OK,intent);
			finish();
		}
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		currentCount = getIntent().getIntExtra("currentCount", 0);
		titleTv.setText(R.string.safe_file_from_image);
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// run() executes on a pool thread, so the dialog is shown by posting to the
				// UI-thread handler.
				handler.sendEmptyMessage(SHOW_DIALOG);
				// A TreeMap sorts folders by name. Folders that share a display name merge into
				// one row.
				Map<String,List<BucketEntry>> mAlbum = new TreeMap<String, List<BucketEntry>>();
				File fileDir = new File(thumbSelfDir);
				// The folder must exist before generated thumbnails are saved into it.
				if(!fileDir.exists()){
					fileDir.mkdirs();
				}
				// Newest first, so the first entry of each folder, whose thumbnail the row shows,
				// is its most recent item.
				Cursor cursor = getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEO, null,
						null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
				Cursor cursorImag = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEO, null,
								null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
				// 文件夹名称为这些时 不显示
				try {
					if (cursor != null) {
						while (cursor.moveToNext()) {
							int id = cursor.getInt(INDEX_BUCKET_ID);
							String name = cursor.getString(INDEX_BUCKET_NAME);
							String url = cursor.getString(INDEX_BUCKET_URL);
							
							long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
							// Rows with a null or excluded folder name are skipped, as are GIF
							// files. The null check comes first, so equals is never called on
							// null.
							if(name == null || name.equals("nubia\u624b\u673a\u5ef6\u65f6\u6444\u5f71") || name.equals("Descrypt") || name.equals("MSource")
								|| name.equals("UpdateTemp") || name.equals("Mource") || url.toLowerCase().endsWith(".gif")){
								continue;
							}
							int thumnid = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
							String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
							String[] selectionArgs = new String[] { thumnid + "" };
							String thumb = "";
							Cursor cur = null;
							// A failed thumbnail lookup is contained here and only leaves thumb
							// empty, so the video falls through to generating its own.
							try {
								cur = getContentResolver().query(
										MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, selection,
										selectionArgs, null);
					
								if (cur != null && cur.moveToFirst()) {
									thumb = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cur != null) {
									cur.close();
								}
							}
		                    // 系统没有缩略图时，自己生成并记录，退出时删除
							if (TextUtils.isEmpty(thumb)) {
								Bitmap bitmap = null;
								try {
									thumb = thumbSelfDir + System.currentTimeMillis() + ".jpg";
									bitmap = MediaUtils.getVideoThumbnail(url, 2);
									ImageUtils.saveImageToSDBySize(thumb, bitmap, 500);
									// Under the lock, a thumbnail either joins the list that
									// onDestroy will delete or, if onDestroy already ran, is
									// deleted at once.
									synchronized (thumbSelfOption) {
										if (thumbSelfReleased) {
											new File(thumb).delete();
										} else {
											thumbSelfOption.add(thumb);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Clearing thumb on failure makes the check below skip this
									// video.
									thumb = "";
								} finally {
									// The bitmap is recycled whether or not saving succeeded.
									ImageUtils.recycleBitmap(bitmap);
								}
							}
							if (TextUtils.isEmpty(thumb)) {
								continue;
							}
							
							BucketEntry entry = new BucketEntry(id, name, url, thumb,fileSize);
							String key = entry.bucketName;
							// Only the entry that would start a new folder must point to an
							// existing, non-empty file. Later entries join that folder without
							// this check.
							if(mAlbum.containsKey(key)){
								List<BucketEntry> list = mAlbum.get(key);
								list.add(entry);
							}else{
								File file = new File(url);
								if(!file.exists() || file.length() <= 0){
									continue;
								}
								List<BucketEntry> list = new ArrayList<BucketEntry>();
								list.add(entry);
								mAlbum.put(key, list);
							}
						}
					}
					if (cursorImag != null) {
						while (cursorImag.moveToNext()) {
							// For images the file itself is the thumbnail, and its size is
							// recorded as 0.
							int id = 0;
							String name = cursorImag.getString(INDEX_BUCKET_NAME);
							String url = cursorImag.getString(INDEX_BUCKET_URL);
							if("Camera".equals(name)){
								LogUtil.d("captain", "camera url:"+url);
							}
							if(name == null || name.equals("Descrypt") || name.equals("MSource") || name.equals("UpdateTemp") || name.equals("Mource")
									 || url.toLowerCase().endsWith(".gif") || url.contains("Pre-loaded")){
								continue;
							}
							id = cursorImag.getInt(INDEX_BUCKET_ID);
							BucketEntry entry = new BucketEntry(id, name, url, url,0);
							long [] img = ImageUtils.getImagePicWidthAndHeight(entry.bucketUrl);
							// Images whose dimensions cannot be read, or come back as zero or
							// less, are skipped.
							if (img == null || 0 >= img[0] || 0 >= img[1]) {
								continue;
							}
							String key = entry.bucketName;
							if(mAlbum.containsKey(key)){
								List<BucketEntry> list = mAlbum.get(key);
								list.add(entry);
							}else{
								File file = new File(url);
								if(!file.exists() || file.length() <= 0){
									continue;
								}
								List<BucketEntry> list = new ArrayList<BucketEntry>();
								list.add(entry);
								mAlbum.put(key, list);
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (cursorImag != null) {
						cursorImag.close();
					}
					// Posting in finally guarantees UPDATE_UI is sent, so the progress dialog is
					// always dismissed. It is queued after SHOW_DIALOG on the same handler.
					handler.obtainMessage(UPDATE_UI, mAlbum).sendToTarget();;
				}
			}
		});
		
	}
	
	/**
	 * Created as the activity is constructed, so it handles messages on the main thread.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UI:
				Map<String,List<BucketEntry>> mAlbum = (Map<String, List<BucketEntry>>) msg.obj;
				// The shared map's contents are replaced, not its reference, so the adapter keeps
				// reading the same map object.
				ac.mAlbum.clear();
				ac.mAlbum.putAll(mAlbum);
				adapter.notifyDataSetChanged();
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			case SHOW_DIALOG:
				if (mDialog == null) {
					// Only one dialog is created. mDialog goes back to null when UPDATE_UI
					// dismisses it.
					mDialog = UIHelper.createProgressBarDialog(PictureAll.this, getString(R.string.loading_wait));
					mDialog.show();
				}
				break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
		// Empties the shared folder map this screen filled.
		ac.mAlbum.clear();
		if (null != thumbSelfOption) {
			synchronized (thumbSelfOption) {
				// Once the flag is set, the loader never adds to the list again, so the delete
				// task below iterates a list that no longer changes.
				thumbSelfReleased = true;
			}
		}
		if(null != thumbSelfOption && thumbSelfOption.size() > 0){
			ThreadPoolManager.setThreadToCachePool(new Runnable() {		//删除自己制作的额缩略图
				@Override
				public void run() {
					LogUtil.i("deldeteThumbfile", "删除自己制作的额缩略图");
					for (String uri : thumbSelfOption) {
						File f = new File(uri);
						if (f.exists()) {
							f.delete();
						}
					}
				}
			});
			
		}
		super.onDestroy();
	}
	
	// 显示图片适配器
	private class PhoneAlbumAdapter extends BaseAdapter{
		
		public PhoneAlbumAdapter(){
			
		}

		@Override
		public int getCount() {
			// One row per folder key.
			return ac.mAlbum.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from ac.mAlbum directly, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(PictureAll.this).inflate(R.layout.phone_album_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView.findViewById(R.id.phonealbum_item_photo);
				holder.name = (TextView) convertView.findViewById(R.id.phonealbum_item_name);
				holder.count = (TextView) convertView.findViewById(R.id.phonealbum_item_count);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Maps the row to the key at that position in sorted order. For example, with keys
			// Camera and Download, position 1 shows Download.
			List<BucketEntry> list = ac.mAlbum.get(ac.mAlbum.keySet().toArray()[position]);
			// This is the first entry's thumbnail, which is either a video thumbnail file or the
			// image file itself.
			String url = "file://" + list.get(0).thumbUrl;
			Glide.with(ac).load(url).placeholder(R.drawable.app_pictures_default).error(R.drawable.app_pictures_default).into(holder.photo);
			holder.name.setText(list.get(0).bucketName);
			holder.count.setText("(" + list.size() + ")");
			return convertView;
		}
		
		class ViewHolder{
			ImageView photo;
			TextView name;
			TextView count;
		}
	}
}
