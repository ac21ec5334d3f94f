/*
 * Binds cloud entries to search-result rows that show a folder or file-type icon, the name, a
 * formatted time and, for files, a formatted size. It keeps only the list it was given and reads
 * it again on each bind, so changes to that list show after a redraw.
 */
package com.dortarex.mixin.clound.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * 搜索适配器
 */
public class PicpoPupwinDowadapter extends BaseAdapter {

    private Context context;
    private List<CloudBaseInfo> fileInfos;

    public PicpoPupwinDowadapter(Context context, List<CloudBaseInfo> fileInfos) {
        this.context = context;
        this.fileInfos = fileInfos;
    }

    @Override
    public int getCount() {
        return fileInfos.size();
    }

    @Override
    public CloudBaseInfo getItem(int position) {
        return fileInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the layout params of the row's root element are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_search_item, null);
        }
        // A holder is built on every bind, recycled or not; its constructor sets itself as the
        // tag, so getTag returns this fresh holder.
        new ViewHolder(convertView);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        CloudBaseInfo info = fileInfos.get(position);
        // Only file rows set a size. Folder rows get the folder icon and an empty size text.
        if (info.getType() == EnumType.CloundFolderFile.Folder.value) {
            holder.ivIcon.setImageResource(R.drawable.cloud_folder_icon);
            holder.tvSize.setText("");
        } else if (info.getType() == EnumType.CloundFolderFile.File.value) {
            holder.ivIcon.setImageResource(ImageTypeIcon.getFileTypeImage(info.getFileType()));
            holder.tvSize.setText(UnitConversion.getConverValue(info.getSize()));
        }
        holder.tvName.setText(info.getName());
        // The time is formatted by UnitConversion.dateCurrentToDate with a null second argument,
        // the same call the cloud list rows use.
        holder.tvTime.setText(UnitConversion.dateCurrentToDate(info.getTime(), null));
        return convertView;
    }

    // 根据图片路径获取本地的图片
    Bitmap getLocalBitMapByPath(String path) {
        Bitmap bitmap = null;
        try (FileInputStream fis = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Holds the four child views of a search row and attaches itself to the row as its tag.
     */
    static class ViewHolder {
        ImageView ivIcon;
        TextView tvName, tvTime, tvSize;

        public ViewHolder(View convertView) {
            ivIcon = (ImageView) convertView.findViewById(R.id.iv_cloud_search_item);
            tvName = (TextView) convertView.findViewById(R.id.tv_cloud_search_item_name);
            tvTime = (TextView) convertView.findViewById(R.id.tv_cloud_search_item_time);
            tvSize = (TextView) convertView.findViewById(R.id.tv_cloud_search_item_size);

            convertView.setTag(this);
        }
    }

}
