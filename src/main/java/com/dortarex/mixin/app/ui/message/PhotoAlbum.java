/*
 * Lists the device's image folders so the user can pick one, then passes the chosen photo paths
 * back to the caller. initData scans MediaStore on a pool thread and groups valid images by folder
 * name into a sorted map. The map is posted through the Handler to the UI thread, which copies it
 * into the shared ac.mAlbum map that the adapter reads. The same Handler shows a progress dialog
 * when the scan starts and dismisses it when the map arrives. Tapping a folder opens AlbumDetail
 * for a result, and a returned path list is forwarded as this activity's result.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.BucketEntry;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @function Select the album
 */
public class PhotoAlbum extends BaseActivity{
    private Dialog mDialog = null;
    private int selectType = 0;
	private ListView photoLv;
	private Button backBtn;
	private TextView titleTv;
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	private int currentCount;
	private static final String TAG = "PhotoAlbum";
	/**
	 * Handler codes: the scan thread posts SHOW_DIALOG first and UPDATE_UI last.
	 */
	private final int UPDATE_UI = 1000;
	private final int SHOW_DIALOG = 1001;
	
	/**
	 * Column positions in PROJECTION_BUCKET, in the same order as its entries.
	 */
	private final int INDEX_BUCKET_ID = 0;
	private final int INDEX_BUCKET_NAME = 1;
	private final int INDEX_BUCKET_URL = 2;

	private static final String[] PROJECTION_BUCKET =
		new String[] { 
	            MediaStore.Images.ImageColumns.BUCKET_ID,
	            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
	            MediaStore.Images.ImageColumns.DATA };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_album);
		initView();
		// initListener sets the adapter created in initView on the list, so initView must run
		// first.
		initListener();
		initData();
		
		AppManager.getAppManager().addActivity(this);
	}
	
	private void initView() {
		backBtn = (Button)findViewById(R.id.btn_back_btn);
		titleTv = (TextView)findViewById(R.id.tv_title_prompt);
		photoLv = (ListView)findViewById(R.id.lv_phone_album);
		adapter = new PhoneAlbumAdapter();
	}
	
	private void initListener() {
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
		        intent.setClass(PhotoAlbum.this,AlbumDetail.class);
		        intent.putExtra("position", position);
		        // currentCount from the launching intent is forwarded unchanged to the detail
		        // screen.
		        intent.putExtra("currentCount", currentCount);
		        
		        // Request code 98 is the one matched in onActivityResult.
		        startActivityForResult(intent, 98);
		        PhotoAlbum.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		photoLv.setAdapter(adapter);
		photoLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With a null data intent this screen stays open; otherwise the path list is copied into a
		// new intent and returned with RESULT_OK.
		if (data != null && requestCode == 98) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("path", data.getStringArrayListExtra("path"));
			setResult(RESULT_OK,intent);
			finish();
		}
	}
	
	private void initData() {
		currentCount = getIntent().getIntExtra("currentCount", 0);
		titleTv.setText(R.string.select_photo);
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(SHOW_DIALOG);
				// A TreeMap keeps folders in natural string order of their names, so adapter
				// positions follow that order.
				Map<String, List<BucketEntry>> mAlbum = new TreeMap<String, List<BucketEntry>>();
				Cursor cursor = null;
				try {
					ContentResolver contentResolver = getContentResolver();
					// Rows come newest first by date taken, so each folder's first kept entry is
					// its newest valid image, which the adapter shows as the cover.
					cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    		PROJECTION_BUCKET, null, null, "datetaken DESC");
		                
					if(cursor!=null){  
						while (cursor.moveToNext()) {  
							int bucketID = cursor.getInt(INDEX_BUCKET_ID);
                            String bucketName = cursor.getString(INDEX_BUCKET_NAME);
                            String bucketUrl = cursor.getString(INDEX_BUCKET_URL);
                            // Rows without a name or path are skipped so the scan can continue.
                            if (bucketName == null || bucketUrl == null
                                || bucketName.equals("Descrypt") || bucketName.equals("MSource")
                                || bucketName.equals("UpdateTemp") || bucketName.equals("Mource")  //去掉一些无用的文件夹
                                || bucketUrl.toLowerCase().endsWith(".gif")
                                || bucketUrl.contains("Pre-loaded")) {
                                continue;
                            }
         	               // The file path is passed as both the URL and the thumbnail; the
         	               // adapter loads thumbUrl for the cover.
         	               BucketEntry bucketEntry = new BucketEntry(bucketID, bucketName, bucketUrl, bucketUrl, 0);
         	               long[] picWidthAndHeight = ImageUtils.getImagePicWidthAndHeight(bucketEntry.bucketUrl);
 	               	        // Images whose width or height is not positive are skipped.
 	               	        if( 0 < picWidthAndHeight[0]  && 0 < picWidthAndHeight[1]){
 	               	        	
 	               	        	 	String key = bucketEntry.bucketName;
 	               	            if(mAlbum.containsKey(key)){
 	               	                List<BucketEntry> buEntries = mAlbum.get(key);  
                       	            buEntries.add(bucketEntry);
 	               	            }else{
 	               	            	File file = new File(bucketUrl); 
 	               	            	// The exists and non-zero length check applies only to the
 	               	            	// image that creates a folder entry; later images of the same
 	               	            	// folder are added without it.
 	               	            	if(file.exists() && file.length()>0){
         	               	            List<BucketEntry> firstEnties = new ArrayList<BucketEntry>();  
         	               	            firstEnties.add(bucketEntry);  
         	               	            mAlbum.put(key, firstEnties);
 	               	            	}
 	               	            }
 	               	        }else{
 	               	        	continue;
 	               	        }
                   } 
               } 
				}  catch (Exception e) {
						LogUtil.e(TAG, e.toString());
        		}finally{
            		if(cursor != null){
        			 cursor.close();
            		}
            		
            		// Posted in finally, so the UI always receives a map and dismisses the dialog,
            		// even when an exception leaves the map partial or empty.
            		handler.obtainMessage(UPDATE_UI, mAlbum).sendToTarget();
        		} 
				
			}
		});
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case UPDATE_UI:
                   Map<String,List<BucketEntry>> mAlbum = (Map<String, List<BucketEntry>>) msg.obj;
                   // The shared map is cleared before copying so that folders from an earlier scan
                   // do not remain.
                   ac.mAlbum.clear();
                   ac.mAlbum.putAll(mAlbum);
                   adapter.notifyDataSetChanged();
                   photoLv.invalidateViews();
                   if(mDialog!=null && mDialog.isShowing()){
	                   mDialog.dismiss();
	                   mDialog = null;
                   }
                   break;
				case SHOW_DIALOG:
					if(mDialog==null || !mDialog.isShowing()){
						mDialog = UIHelper.createProgressBarDialog(PhotoAlbum.this,getString(R.string.loading_wait));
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
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog = null;
		}
		
		// The album map lives on ac rather than on this activity, so it is emptied here.
		ac.mAlbum.clear();
        super.onDestroy();
    }
	
	private PhoneAlbumAdapter adapter = null;
	private class PhoneAlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The row count is the number of folders currently in the shared map.
			return ac.mAlbum.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoAlbum.this).inflate(R.layout.phone_album_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView.findViewById(R.id.phonealbum_item_photo);
				holder.name = (TextView)convertView.findViewById(R.id.phonealbum_item_name);
				holder.count = (TextView)convertView.findViewById(R.id.phonealbum_item_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			 //用相册的第一张图片作为封面
            List<BucketEntry> list = ac.mAlbum.get(ac.mAlbum.keySet().toArray()[position]);
            // The position selects the key at that index in the map's key order. Each folder list
            // holds at least one entry, because lists are only created together with their first
            // image, so index 0 always exists.
            String imageUrl = "file://" + list.get(0).thumbUrl;
            Glide.with(PhotoAlbum.this).load(imageUrl).placeholder(R.drawable.app_pictures_default).error(R.drawable.app_pictures_default).into(holder.photo);

			holder.name.setText(list.get(0).bucketName);
			// Shows the number of kept images in the folder in parentheses, for example (12).
			holder.count.setText("(" + list.size() + ")");
			return convertView;
		}

		class ViewHolder {
			ImageView photo;
			TextView name;
			TextView count;
		}

	}
}
