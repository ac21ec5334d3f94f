/*
 * List adapter for cloud files that supports edit-mode selection, download state and per-file
 * progress bars. Selection is kept in checkBoxStatus, keyed by file ID. Each change sends the
 * handler a message with what 1 and the selected count, and setEdit may fill the map on a pooled
 * thread. Progress is kept in mapProgress, fed by setProgress or, on a row's first draw, derived
 * from the partly downloaded local file. getView reads both maps plus isEdit to show checkboxes,
 * hide the download toggle and set the bar.
 */
package com.dortarex.mixin.clound.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak")
public class CloundListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<CloudBaseInfo> files = new ArrayList<CloudBaseInfo>();
    private boolean isEdit = false;
    /**
     * Holds the checkAll flag for the background fill in setEdit.
     */
    private boolean value = false;
    /**
     * Receives what 1 messages whose obj is the current selection count.
     */
    private Handler handler = null;
    private ImageLoader imageLoader = null;
    /**
     * Rebuilt for each file row so that the placeholder icon matches that file's type.
     */
    private DisplayImageOptions options;
    public static class ViewHolder {
        CheckBox cb;
        ImageView iv_item_download;
        ImageView imageView_clound_file_type;
        TextView item_name_cloudfile;
        TextView item_time_cloudfile;
        TextView item_size_cloudfile;
        TextView tv_item_download;
        RelativeLayout expandable_toggle_button;
        ProgressBar progressBar;

        public ViewHolder(View convertView) {
            cb = (CheckBox) convertView.findViewById(R.id.clound_file_item_checkbox);
            iv_item_download = (ImageView) convertView.findViewById(R.id.iv_item_download);
            imageView_clound_file_type = (ImageView) convertView.findViewById(R.id.imageView_clound_file_type);
            item_name_cloudfile = (TextView) convertView.findViewById(R.id.item_name_cloudfile);
            item_time_cloudfile = (TextView) convertView.findViewById(R.id.item_time_cloudfile);
            item_size_cloudfile = (TextView) convertView.findViewById(R.id.item_size_cloudfile);
            tv_item_download = (TextView) convertView.findViewById(R.id.tv_item_download);
            expandable_toggle_button = (RelativeLayout) convertView.findViewById(R.id.expandable_toggle_button);
            progressBar = (ProgressBar) convertView.findViewById(R.id.cloud_down_progressBar);

            convertView.setTag(this);
        }
    }

    public CloundListAdapter(Context context, List<CloudBaseInfo> files,Handler handler) {
        mContext = context;
        this.files = files;
        this.mapProgress = new HashMap<Long, Integer>();
        // A concurrent map, because setEdit fills it on a worker thread while the UI thread reads
        // it.
        this.checkBoxStatus = new ConcurrentHashMap<Long, Boolean>();
        this.handler = handler;
        imageLoader = ImageLoader.getInstance();
    }
    private Map<Long, Integer> mapProgress;
    private Map<Long, Boolean> checkBoxStatus;

    /**
     * Switching mode always clears the selection. With checkAll, every file ID is added on a
     * cached-pool thread and the resulting count is posted; otherwise a count of 0 is posted at
     * once. The adapter does not redraw here.
     */
    public void setEdit(boolean edit,boolean checkAll) {
        this.isEdit = edit;
        this.value = checkAll;
        checkBoxStatus.clear();
        if(this.value){
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                @Override
                public void run() {
                    for (CloudBaseInfo bean : files) {
                        checkBoxStatus.put(bean.getFileID(), value);
                    }
                    value = false;
                    handler.obtainMessage(1,checkBoxStatus.size()).sendToTarget();
                }
            });
        }else{
            handler.obtainMessage(1,0).sendToTarget();
        }
    }

    public Map<Long, Boolean> getCheckBoxStatus() {
        return this.checkBoxStatus;
    }

    /**
     * Toggles the ID's presence. Only presence counts as checked, so the stored value is
     * irrelevant.
     */
    public void setCheckStatus(long fileID) {
        if (checkBoxStatus.containsKey(fileID)) {
            checkBoxStatus.remove(fileID);
        } else {
            checkBoxStatus.put(fileID, true);
        }
        notifyDataSetChanged();
        handler.obtainMessage(1,checkBoxStatus.size()).sendToTarget();
    }

    /**
     * The new value replaces any earlier one and redraws the list.
     */
    public void setProgress(Long fileID, int progress) {
        if (mapProgress.containsKey(fileID)) {
            mapProgress.remove(fileID);
        }
        mapProgress.put(fileID, progress);
        notifyDataSetChanged();

    }

    public void updateAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public CloudBaseInfo getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.clound_list_item, parent, false);
            new ViewHolder(convertView);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // clound file or folder base info
        CloudBaseInfo info = files.get(position);
        int fileTtpe = (int) info.getType();

		// Clears the icon left over from a recycled row before the type decides a new one.
		viewHolder.imageView_clound_file_type.setImageResource(0);
        if (fileTtpe == EnumType.CloundFolderFile.Folder.value) {
            viewHolder.item_size_cloudfile.setText("");
            viewHolder.imageView_clound_file_type.setImageResource(R.drawable.cloud_folder_icon);
        } else if (fileTtpe == EnumType.CloundFolderFile.File.value) {
            viewHolder.item_size_cloudfile.setText(UnitConversion.getConverValue(info.getSize()));
            // The default icon for the file type at size 84, shown while loading, for an empty URI
            // and on failure.
            int defaultImageId = ImageTypeIcon.getFileTypeImageBySize(info.getFileType(), EnumType.PictureSize.SIZE84.value);
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultImageId)
                    .showImageForEmptyUri(defaultImageId)
                    .showImageOnFail(defaultImageId)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            if(TextUtils.isEmpty(info.getFileThumb())){
                viewHolder.imageView_clound_file_type.setImageResource(defaultImageId);
            }else{
                if(TextUtils.isEmpty(StringUtils.matcherTopLevelDomain(info.getFileThumb()))){
                    imageLoader.displayImage("file://" + info.getFileThumb(), viewHolder.imageView_clound_file_type, options);
                }else{
                    imageLoader.displayImage(info.getFileThumb(), viewHolder.imageView_clound_file_type, options);
                }
            }
        }

        // The filled download icon appears only when a local path is set and that file exists.
        if(info.getLocalPath() != null && info.getLocalPath().length() > 0 && new File(info.getLocalPath()).exists()){
            viewHolder.iv_item_download.setImageResource(R.drawable.cloud_download_1);
        }else{
            viewHolder.iv_item_download.setImageResource(R.drawable.cloud_download_0);
        }

        viewHolder.tv_item_download.setText(mContext.getString(R.string.clound_file_download));

        if (isEdit) {
            // In edit mode the download toggle is hidden and checkboxes show instead.
            viewHolder.expandable_toggle_button.setVisibility(View.GONE);
        } else {
            viewHolder.expandable_toggle_button.setVisibility(View.VISIBLE);
        }
        viewHolder.item_name_cloudfile.setText(info.getName());
        viewHolder.item_time_cloudfile.setText(UnitConversion.dateCurrentToDate(info.getTime(), null));


        // cloud file progressBar
        if (mapProgress.containsKey(info.getFileID())) {
        	float c = mapProgress.get(info.getFileID());
            viewHolder.progressBar.setFocusable(false);
            viewHolder.progressBar.setProgress(mapProgress.get(info.getFileID()));
        } else {
            String path = info.getLocalPath();
            if (path != null && !"".equals(path.trim())) {
                long len = new File(path).length();
                double fileLength = info.getSize();
                if (len != fileLength && len < fileLength) {
                    // A partial file gives its percentage. For example, 250 bytes of 1000 gives
                    // 250 * 100 / 1000 = 25. A complete or larger file gives 0.
                    viewHolder.progressBar.setProgress( (int)(len * 100 / fileLength));
                    // The computed value is cached, so later draws use it until setProgress
                    // replaces it.
                    mapProgress.put(info.getFileID(), (int)(len * 100 / fileLength));
                } else {
                    viewHolder.progressBar.setProgress(0);
                    mapProgress.put(info.getFileID(), 0);
                }
            } else {
                viewHolder.progressBar.setProgress(0);
                // With no local path, progress starts at 0 and is cached the same way.
                mapProgress.put(info.getFileID(), 0);
            }
        }

        if (isEdit) {
            viewHolder.cb.setVisibility(View.VISIBLE);
            viewHolder.cb.setFocusable(false);
            // A row is checked exactly when its file ID is a key in the map.
            if (checkBoxStatus.containsKey(info.getFileID())) {
                viewHolder.cb.setChecked(true);
            } else {
                viewHolder.cb.setChecked(false);
            }
        } else {
            viewHolder.cb.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Decodes the local file at the given path. Returns null if the file is missing or cannot be
     * decoded; the stream is closed either way.
     */
    public Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
