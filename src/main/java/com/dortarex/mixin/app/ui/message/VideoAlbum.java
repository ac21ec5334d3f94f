/*
 * Lists the device's videos grouped by folder so the user can pick one. A pool thread queries
 * MediaStore, drops some folders, finds or generates a thumbnail for each video and groups entries
 * in a name-sorted map. The handler copies that map into the shared ac.mAlbum on the UI thread and
 * refreshes the list. Tapping a folder opens AlbumDetail with its row position and currentCount,
 * and a "path" list returned from it is passed back to this screen's caller. Thumbnails generated
 * here are tracked under a lock and deleted on destroy.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Activity;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 相册
 */
public class VideoAlbum extends BaseActivity{
	private static final String TAG = "PhotoAlbum";
	
	/**
	 * Column order must match the INDEX_ constants below; SIZE is looked up by column name
	 * instead.
	 */
	private static final String[] PROJECTION_BUCKET = { MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns._ID,MediaStore.MediaColumns.SIZE};
	
	private Button backBtn;
	private TextView titleTv;
	private ListView photoLv;
	private PhoneAlbumAdapter adapter;
	private Dialog mDialog;
	
	/**
	 * Read from the launching intent and forwarded unchanged to AlbumDetail.
	 */
	private int currentCount;
	
	/**
	 * Positions within PROJECTION_BUCKET.
	 */
	private final int INDEX_BUCKET_ID = 0;
	private final int INDEX_BUCKET_NAME = 1;
	private final int INDEX_BUCKET_URL = 2;
	private final int INDEX_ID = 3;
	
	/**
	 * Message codes the scan thread sends to handler.
	 */
	private final int UPDATE_UI = 1000;
	private final int SHOW_DIALOG = 1001;
	
	/**
	 * Paths of thumbnails generated by this screen, shared by the scan thread and onDestroy;
	 * thumbSelfReleased is read and written only while holding this list's lock.
	 */
	private List<String> thumbSelfOption = null;
	private boolean thumbSelfReleased = false;
	/**
	 * Static, but reset in every onCreate to the current account's UpdateTemp folder.
	 */
	private static String thumbSelfDir="";
	private static String thumbColumns[] = { MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
	
	private int selectType = 0;
    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_album);
		// Created before initData starts the scan, since the scan thread adds to it.
		thumbSelfOption = Collections.synchronizedList(new ArrayList<String>());
		thumbSelfDir = AppConfig.HOST+ac.getEchoAccountNo()+"/UpdateTemp/";
		
		// Views and the adapter must exist before listeners are attached, and titleTv before
		// initData sets the title.
		initView();
		initListener();
		initData();
		
		AppManager.getAppManager().addActivity(VideoAlbum.this);
	}
	private void initView(){
		backBtn = (Button) findViewById(R.id.btn_back_btn);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		photoLv = (ListView) findViewById(R.id.lv_phone_album);
		adapter = new PhoneAlbumAdapter();
	}
	private void initListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		photoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is the row index, which follows the sorted key order of ac.mAlbum
				// that the adapter also uses.
				Intent intent = new Intent();
				intent.setClass(VideoAlbum.this, AlbumDetail.class);
				intent.putExtra("position",position);
				intent.putExtra("currentCount",currentCount);
				// Request code 98 is the only one onActivityResult acts on.
				startActivityForResult(intent, 98);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		photoLv.setAdapter(adapter);
		photoLv.setSelector(new ColorDrawable(0));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result carrying data is forwarded: the "path" list passes straight to this
		// screen's caller and the album closes; without data the album stays open.
		if (data != null) {
			if (requestCode == 98) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("path", data.getStringArrayListExtra("path"));
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		}
	}
	private void initData(){
		currentCount = getIntent().getIntExtra("currentCount", 0);
		titleTv.setText(R.string.safe_picture_list_edit_select_video);
		
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
					// The dialog request goes through handler because this code runs off the UI
					// thread.
					handler.sendEmptyMessage(SHOW_DIALOG);
					
		            // TreeMap keeps folders sorted by name, which fixes the row order in the list.
		            Map<String,List<BucketEntry>> mAlbum = new TreeMap<String,List<BucketEntry>>();
		            File fileDir = new File(thumbSelfDir);
		            if (!fileDir.exists()) {
		                fileDir.mkdirs();
		            }
		            Cursor cursor=null;
		            // Sorted by date taken, newest first, so each folder's entries are appended
		            // newest first and the first one supplies the cover.
		            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, null, null, "datetaken DESC");
		            try{
		                while(cursor!= null && cursor.moveToNext()){
		                	int id = cursor.getInt(INDEX_BUCKET_ID);
		                    String name = cursor.getString(INDEX_BUCKET_NAME);
		                    String bucketUrl = cursor.getString(INDEX_BUCKET_URL);
		                    long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
		                    // Skips folders with no name, the app's own working folders and names
		                    // under 4 characters; "Cam" is skipped while "DCIM" is kept.
		                    if(name==null||name.equals("Descrypt")||name.equals("MSource")||name.equals("UpdateTemp")||name.equals("Mource")||name.length()<4){
		                    	continue;
		                    }
		                    int vid = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));  
		                    String thumUrl ="";
		                    // Looks up a system thumbnail for this video id; any failure leaves
		                    // thumUrl empty.
		                    String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";  
		                    String[] selectionArgs = { vid + "" };  
		                    Cursor thumbCursor = null;
	                    	try {  
		                        thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, selection, selectionArgs, null);  
		                        if (thumbCursor != null && thumbCursor.moveToFirst()) {  
		                            thumUrl = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));  
		                        }  
		                    } catch (Exception e) {  
		                        e.printStackTrace();  
		                    }finally{
		                    	if(thumbCursor !=null){
		                    		thumbCursor.close();
		                    	}
		                    }
	                    	
                    	  	Bitmap bitmap = null;
	                    	// With no system thumbnail, one is generated from the video, saved at
	                    	// size 500 under a millisecond-stamped name and recorded for cleanup;
	                    	// if onDestroy has already run, the file is deleted at once instead.
	                    	if(TextUtils.isEmpty(thumUrl)){
	               		     try {  
								 thumUrl = thumbSelfDir+System.currentTimeMillis()+".jpg";
                        		 bitmap = MediaUtils.getVideoThumbnail(bucketUrl,MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        		 ImageUtils.saveImageToSDBySize(thumUrl,bitmap,500);
                        		 synchronized (thumbSelfOption) {
                        		 	if (thumbSelfReleased) {
                        		 		new File(thumUrl).delete();
                        		 	} else {
                        		 		thumbSelfOption.add(thumUrl);
                        		 	}
                        		 }
                        		 }catch (Exception e) {
								 e.printStackTrace();  
								 // A failed generation clears thumUrl so the video is left out
								 // below.
								 thumUrl = "";
							 }finally{
	                        	  ImageUtils.recycleBitmap(bitmap);
							 }
                    	 }
                    	 // Videos without any thumbnail are not listed.
                    	 if(TextUtils.isEmpty(thumUrl)){
                    		 continue;
                    	 }
		                 BucketEntry entry = new BucketEntry(id,name,bucketUrl,thumUrl,fileSize);
		                 String mbkey = entry.bucketName;
		                 // Only the first entry of a folder is checked to exist on disk with
		                 // nonzero length; if that check fails, no folder is created, and a later
		                 // video of the same folder may create it instead.
		                 if (mAlbum.containsKey(mbkey)) {
		                     List<BucketEntry> list = mAlbum.get(mbkey);
		                     list.add(entry);
		                 } else {
		                	 File file = new File(bucketUrl);
		                	 if(file.exists()&&file.length()>0){
		                		 List<BucketEntry> list = new ArrayList<BucketEntry>();
		                         list.add(entry);
		                         mAlbum.put(mbkey, list);
		                	 }
		                 }
		            }
		            }catch(Exception e){
		                // An exception ends the scan early, but finally still posts the partial
		                // map so the list updates and the dialog is dismissed.
		                LogUtil.e(TAG,e.toString());
		            }finally{
		                if(cursor!=null){
		                    cursor.close();
		                }
		               handler.obtainMessage(UPDATE_UI,mAlbum).sendToTarget();
		            }
			}
		});
	}
	
	/**
	 * Created in a field initializer on the UI thread, so it handles messages there.
	 */
	private Handler handler = new Handler() {  
		 @Override
		 public void handleMessage(Message msg) {  
			 switch (msg.what) {  
			 case SHOW_DIALOG:
				 // The null check keeps a second dialog from being created over the first.
				 if(mDialog==null){
					 mDialog=UIHelper.createProgressBarDialog(VideoAlbum.this,getString(R.string.loading_wait));
					 mDialog.show();
				 }
				 break;
			 case UPDATE_UI:
				 Map<String,List<BucketEntry>> mAlbum = (Map<String,List<BucketEntry>>) msg.obj;
				 // The shared map is replaced as a whole, so it holds only this scan's folders.
				 ac.mAlbum.clear();
		         ac.mAlbum.putAll(mAlbum);
				  adapter.notifyDataSetChanged();
		          photoLv.invalidateViews();
		          if(mDialog!=null){
		        	  mDialog.dismiss();
		        	  mDialog = null;
		          }
			 break;
			 }
		 } 
	};
	@Override
	protected void onDestroy() {
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog = null;
		}
		// Set under the lock so a thumbnail finished after this point is deleted by the scan
		// thread instead of being added to a list already handed to cleanup.
		if(thumbSelfOption!=null){
			synchronized (thumbSelfOption) {
				thumbSelfReleased = true;
			}
		}
		// Deletion runs on a pool thread and holds the lock while iterating, as a synchronized
		// list requires.
		if(thumbSelfOption!=null&&thumbSelfOption.size()>0){
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					LogUtil.i("deldeteThumbfile", "删除自己制作的额缩略图");
					synchronized (thumbSelfOption) {
						for(String path:thumbSelfOption){
							File file = new File(path);
							if(file.exists()){
								file.delete();
							}
						}
					}
				}
			});
		}
		super.onDestroy();
	}
	private class PhoneAlbumAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return ac.mAlbum.size();
		}

		@Override
		public Object getItem(int position) {
			// No row object is offered; getView reads ac.mAlbum directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and then reused with their ViewHolder, avoiding repeated view
			// lookups.
			if (view == null) {
				view = LayoutInflater.from(VideoAlbum.this).inflate(R.layout.phone_album_item, null);
				viewHolder = new ViewHolder();
				viewHolder.photo = (ImageView) view.findViewById(R.id.phonealbum_item_photo);
				viewHolder.name = (TextView) view.findViewById(R.id.phonealbum_item_name);
				viewHolder.count = (TextView) view.findViewById(R.id.phonealbum_item_count);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// The row's key is the position-th key in sorted order; each list holds at least one
			// entry, since lists are created with their first entry.
			List<BucketEntry> list = ac.mAlbum.get(
					ac.mAlbum.keySet().toArray()[position]);
			// The cover is the thumbnail of the folder's first, newest video, loaded as a file
			// URI, with the default picture shown while loading or on error.
			String uri = "file://" + list.get(0).thumbUrl;
			Glide.with(VideoAlbum.this)
			.load(uri)
			.placeholder(R.drawable.app_pictures_default)
			.error(R.drawable.app_pictures_default)
			.into(viewHolder.photo);
			viewHolder.name.setText(list.get(0).bucketName);
			// Shows the number of videos in the folder, for example "(3)" for three.
			viewHolder.count.setText("(" + list.size() + ")");
			return view;
		}
		class ViewHolder {
			ImageView photo;
			TextView name;
			TextView count;
		}
	}
}
