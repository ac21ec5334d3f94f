/*
 * Lists files in the secure store with name, creation time, size, and either a type icon or a
 * decrypted thumbnail. In edit mode each row also shows a checkbox. The constructor hands the
 * adapter's Handler to FileDecryptManager. When a message carrying a SafeFile arrives, the handler
 * redraws only that file's visible row and falls back to a full refresh if the row cannot be
 * found. Checked state is a map keyed by file id that the caller supplies through setCheckState.
 * Outside edit mode, each row's info, forward, move and delete icons report to OptionListener with
 * the row position.
 */
package com.dortarex.mixin.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 安全文件适配器
 *
 */

@SuppressLint("HandlerLeak")
public class SafeCloudAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<SafeFile> files = new ArrayList<SafeFile>();
    /**
     * getView reads only whether a key is present, so a file id mapped to false still shows as
     * checked.
     */
    private Map<Long, Boolean> checkStateList = new HashMap<Long, Boolean>();
    /**
     * updateView uses this to map a list index to a child view, so setFileLv must be called before
     * the decrypt manager posts its first message.
     */
    private ListView fileLv = null;
    private boolean isEdit = false;

    public SafeCloudAdapter(Context context, FileDecryptManager decryptManager, List<SafeFile> files) {
        mContext = context;
        this.files = files;
        // Field initialisers run before the constructor body, so mHandler already exists here.
        // Handler() binds to the current thread's Looper, so the adapter must be built on a looper
        // thread, where messages are then handled.
        decryptManager.setHandler(mHandler);
    }

    public void setFileLv(ListView fileLv) {
        this.fileLv = fileLv;
    }

    /**
     * The map is stored by reference, so the caller and the adapter share one map. A mode change
     * shows only after notifyDataSetChanged.
     */
    public void setCheckState(boolean isEdit, Map<Long, Boolean> checkStateList) {
        this.checkStateList = checkStateList;
        this.isEdit = isEdit;
    }

    public Map<Long, Boolean> getCheckStatus(){
        return checkStateList;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public SafeFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.safe_cloud_list_item, parent, false);
            new ViewHolder(convertView);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        SafeFile file = getItem(position);

        viewHolder.voiceNameTv.setText(file.getName());
        viewHolder.voiceTimeTv.setText(UnitConversion.dateCurrentToDate(file.getCreateTime(), null));
        viewHolder.voiceLenTv.setText(UnitConversion.getConverValue(file.getSize()));

        int picInt = ImageTypeIcon.getFileTypeImageBySize(file.getFileType(), EnumType.PictureSize.SIZE84.value);
        // A file without a thumbnail path shows the type icon. A file with a path shows its
        // thumbnail only once the decrypt status is DESCRYPT_OVER, with the type icon as
        // placeholder and error image.
        if(TextUtils.isEmpty(file.getThumbPath())) {
            viewHolder.voiceIv.setImageResource(picInt);
        } else {

            if(file.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value){
                String url = file.getThumbPath();
                Glide.with(mContext).load(url).placeholder(picInt).error(picInt).into(viewHolder.voiceIv);
            }else {
                viewHolder.voiceIv.setImageResource(picInt);
            }
        }

        if(isEdit){
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is made non-focusable so the row itself still receives list item
            // clicks.
            viewHolder.checkBox.setFocusable(false);
            if (checkStateList.containsKey(file.getFileId())){
                viewHolder.checkBox.setChecked(true);
            }else{
                viewHolder.checkBox.setChecked(false);
            }
        }else{
            viewHolder.checkBox.setVisibility(View.GONE);
            // Option icons are bound only outside edit mode, so in edit mode a recycled row keeps
            // the listeners from its last bind.
            bindOptionListener(viewHolder, position);
        }

        return convertView;
    }

    /**
     * Receives the SafeFile whose decryption state changed. indexOf matches it through
     * SafeFile.equals, and a file no longer in the list triggers a full refresh instead.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msgg){
            SafeFile safeFile = (SafeFile)msgg.obj;
            int position = files.indexOf(safeFile);
            if(position < 0){
                notifyDataSetChanged();
                return;
            }
            updateView(position);
        }
    };

    /**
     * Updates one row in place without binding the whole list again. The offset is the list index
     * minus the first visible position. With first visible 5 and index 8, child 3 is updated.
     * Index 3 gives offset -2 and is skipped, since that row is off screen and will bind when
     * scrolled into view. An index past the last visible child yields a null child and falls back
     * to notifyDataSetChanged.
     */
    private void updateView(int itemIndex){
        int visiblePos = fileLv.getFirstVisiblePosition();
        int offset = itemIndex - visiblePos;
        if(offset < 0)
            return;
        View view = fileLv.getChildAt(offset);
        if(view == null) {
            notifyDataSetChanged();
            return;
        }
        SafeFile info = files.get(itemIndex);
        ViewHolder holder = (ViewHolder)view.getTag();
        if(holder == null) {
            notifyDataSetChanged();
            return;
        }
        String fileName = info.getName();
        String fileSize = UnitConversion.getConverValue(info.getSize());

        String fileCreateTime = UnitConversion.dateCurrentToDate(info.getCreateTime(),null);
        // Unlike getView, this path replaces an empty name with the default voice name string.
        if (TextUtils.isEmpty(fileName)){
            fileName = mContext.getString(R.string.safe_voice_list_default_voice);
        }
        holder.voiceNameTv.setText(fileName);
        holder.voiceTimeTv.setText(fileCreateTime);
        holder.voiceLenTv.setText(fileSize);

        // This uses the same thumbnail rule as getView, so a row updated here matches how it looks
        // after a later full bind.
        int picInt = ImageTypeIcon.getFileTypeImageBySize(info.getFileType(), EnumType.PictureSize.SIZE84.value);
        if(TextUtils.isEmpty(info.getThumbPath())) {
            holder.voiceIv.setImageResource(picInt);
        } else {
            if(info.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value){
                String url = info.getThumbPath();
                Glide.with(mContext).load(url).placeholder(picInt).error(picInt).into(holder.voiceIv);
            }else {
                holder.voiceIv.setImageResource(picInt);
            }
        }
    }


    private OptionListener optionListener = null;

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Each callback receives the tapped icon view and the row position.
     */
    public interface OptionListener {
        void detailInfo(View v,int position);
        void forward(View v,int position);
        void move(View v,int position);
        void delete(View v,int position);
    }

    /**
     * position is captured per bind, so each recycled row reports the position of its most recent
     * bind.
     */
    private void bindOptionListener(ViewHolder viewHolder, final int position){

        viewHolder.detailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.detailInfo(v,position);
                }
            }

        });

        viewHolder.forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.forward(v,position);
                }
            }

        });

        viewHolder.move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.move(v,position);
                }
            }

        });

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.delete(v,position);
                }
            }

        });

    }

    /**
     * item的view持有者ViewHolder
     */
    static class ViewHolder {
        ImageView voiceIv;
        TextView voiceNameTv;
        TextView voiceTimeTv;
        TextView voiceLenTv;
        CheckBox checkBox;
        ImageView detailInfo;
        ImageView forward;
        ImageView move;
        ImageView delete;

        public ViewHolder(View view) {
            this.voiceIv = (ImageView) view.findViewById(R.id.iv_safe_cloud_item_pic);
            this.voiceNameTv = (TextView) view.findViewById(R.id.tv_safe_cloud_item_name);
            this.voiceTimeTv = (TextView) view.findViewById(R.id.tv_safe_cloud_item_time);
            this.voiceLenTv = (TextView) view.findViewById(R.id.tv_safe_cloud_item_size);
            this.checkBox = (CheckBox) view.findViewById(R.id.iv_safe_cloud_item_chekbox);
            this.detailInfo = (ImageView) view.findViewById(R.id.safe_cloud_item_info);
            this.forward = (ImageView) view.findViewById(R.id.safe_cloud_item_forward);
            this.move = (ImageView) view.findViewById(R.id.safe_cloud_item_move);
            this.delete = (ImageView) view.findViewById(R.id.safe_cloud_item_delete);

            view.setTag(this);
        }
    }
}
