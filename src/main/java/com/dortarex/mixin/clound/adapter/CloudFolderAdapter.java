/*
 * Adapts a list of CloudBaseInfo entries to list rows, each showing a folder or file icon, the
 * name and a formatted time. Inflated rows are reused through the ViewHolder kept in each view's
 * tag.
 */
package com.dortarex.mixin.clound.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class CloudFolderAdapter extends BaseAdapter
{
    private Context mContext = null;

    /**
     * The constructor replaces this empty list with the caller's list, held as given; caller
     * changes show after notifyDataSetChanged.
     */
    private List<CloudBaseInfo> files = new ArrayList<CloudBaseInfo>();

    public CloudFolderAdapter(Context context, List<CloudBaseInfo> files)
    {
        this.mContext = context;
        this.files = files;
    }

    @Override
    public int getCount()
    {
        return files.size();
    }

    @Override
    public CloudBaseInfo getItem(int position)
    {
        return files.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the row ID.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (null == convertView)
        {
            convertView = LayoutInflater.from(mContext)
              .inflate(R.layout.clound_folder_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The type is narrowed to int and matched against the folder and file enum values. Any
        // other type sets no icon, so a recycled row keeps its previous one.
        int fileTtpe = (int) files.get(position).getType();
        if (fileTtpe == EnumType.CloundFolderFile.Folder.value)
        {
            viewHolder.imageIv.setImageResource(R.drawable.cloud_folder_icon);
        }
        else if (fileTtpe == EnumType.CloundFolderFile.File.value)
        {
            viewHolder.imageIv.setImageResource(R.drawable.clound_file_dir_2x);
        }

        viewHolder.fileNameTv.setText(files.get(position).getName());

        // Passing null as the second argument leaves the date format up to UnitConversion.
        viewHolder.fileTimeTv.setText(UnitConversion.dateCurrentToDate(files
          .get(position).getTime(), null));

        return convertView;
    }

    public static class ViewHolder
    {
        ImageView imageIv;

        TextView fileNameTv;

        TextView fileTimeTv;

        /**
         * Finds the three widgets once and attaches the holder as the tag that getView reads back
         * on reuse.
         */
        public ViewHolder(View view)
        {
            imageIv = (ImageView) view.findViewById(R.id.folder_imageView_clound_file_type);
            fileNameTv = (TextView) view.findViewById(R.id.folder_item_name_cloudfile);
            fileTimeTv = (TextView) view.findViewById(R.id.folder_item_time_cloudfile);
            view.setTag(this);
        }
    }

}
