/*
 * Lists the secure store's folders, choosing a cover icon by folder type and a title by lock
 * state. Each row's option area reports taps to OptionListener. Locked folders show a fixed string
 * resource for their type, while unlocked folders show their stored folder name. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.config.EnumType;

import java.util.ArrayList;
import java.util.List;

public class SafeFolderAdapter extends BaseAdapter {

    private Context mContext = null;

    private List<Folder> folders = new ArrayList<Folder>();

    /**
     * The list is kept by reference, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    public SafeFolderAdapter(Context mContext, List<Folder> folders) {
        this.mContext = mContext;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.safe_fragment_folder_item, parent, false);
            // The holder's constructor stores itself as the view's tag, which getTag below reads
            // back.
            new ViewHolder(convertView);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Folder folder = folders.get(position);
        // setTextSize(float) uses sp units, and the long literal widens to float, so titles are
        // set to 16sp on every bind.
        viewHolder.folderNameTv.setTextSize(16l);
        // A folder type that matches none of these branches sets no background, so a recycled row
        // keeps the cover it had before.
        if( folder.getFolderType() == EnumType.FolderType.PICTURE.value) {
            viewHolder.folderIconIv.setBackgroundResource(R.drawable.safe_default_pic_cover);
        } else if(folder.getFolderType() == EnumType.FolderType.VOICE.value) {
            viewHolder.folderIconIv.setBackgroundResource(R.drawable.safe_default_voice_cover);
        } else if(folder.getFolderType() == EnumType.FolderType.VIDEO.value) {
            viewHolder.folderIconIv.setBackgroundResource(R.drawable.safe_default_video_cover);
        } else if(folder.getFolderType() == EnumType.FolderType.TEXT.value) {
            viewHolder.folderIconIv.setBackgroundResource(R.drawable.safetextfolder);
        } else if (folder.getFolderType() == EnumType.FolderType.CLOUND.value) {
            viewHolder.folderIconIv.setBackgroundResource(R.drawable.clound_download_image);
        } else if (folder.getFolderType() == EnumType.FolderType.FRIEND.value) {
            viewHolder.folderIconIv.setBackgroundResource(R.drawable.friend_download_image);
        }

        // Lock values other than LOCKED and UN_LOCKED set no text, and neither do locked folders
        // of an unlisted type, so such rows keep their previous title.
        if(folder.getIsLock() == EnumType.FolderLockType.LOCKED.value){
            if (folder.getFolderType() == EnumType.FolderType.PICTURE.value) {
                viewHolder.folderNameTv.setText(mContext.getString(R.string.safe_file_picture_folders));
            } else if (folder.getFolderType() == EnumType.FolderType.VOICE.value) {
                viewHolder.folderNameTv.setText(mContext.getString(R.string.safe_file_voice_folders));
            } else if (folder.getFolderType() == EnumType.FolderType.VIDEO.value) {
                viewHolder.folderNameTv.setText(mContext.getString(R.string.safe_file_video_folders));
            } else if (folder.getFolderType() == EnumType.FolderType.TEXT.value) {
                viewHolder.folderNameTv.setText(mContext.getString(R.string.safe_file_text_folders));
            } else if (folder.getFolderType() == EnumType.FolderType.CLOUND.value) {
                viewHolder.folderNameTv.setText(mContext.getString(R.string.safe_folder_clound_download));
            } else if (folder.getFolderType() == EnumType.FolderType.FRIEND.value) {
                viewHolder.folderNameTv.setText(mContext.getString(R.string.safe_folder_friend_download));
            }
        }else if(folder.getIsLock() == EnumType.FolderLockType.UN_LOCKED.value){
            viewHolder.folderNameTv.setText(folder.getFolderName());
        }
        // The listener is bound again on each pass so the callback receives the current position.
        // setOptionListener must be called before any option tap, because the callback is invoked
        // without a null check.
        viewHolder.safe_folder_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionListener.editItem(v,position);
            }
        });
        return convertView;
    }


    private OptionListener optionListener = null;

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * One callback carries the tapped option area and the row position.
     */
    public interface OptionListener {
        void editItem(View v, int position);
    }

    /**
     * The holder stores itself as the view's tag in its constructor, so callers create it and read
     * it back through getTag.
     */
    class ViewHolder {
        private TextView folderNameTv;
        private ImageView folderIconIv;
        private RelativeLayout safe_folder_option;

        public ViewHolder(View view) {
            this.folderNameTv = (TextView) view.findViewById(R.id.tv_safe_folder_item_name);
            this.folderIconIv = (ImageView) view.findViewById(R.id.iv_safe_folder_item_icon);
            this.safe_folder_option = (RelativeLayout) view.findViewById(R.id.safe_folder_option);
            view.setTag(this);
        }
    }
}
