/*
 * Shows the privacy-space list of shared chat files with each file's name, creation time, size, a
 * thumbnail or type icon, a check box and action icons. getView binds whole rows and passes each
 * icon tap, with the row position, to OptionListener or onInfoClickListener. The constructor
 * registers mHandler with the FileDecryptManager. Each message carries a SafeFile, which is
 * matched to its list index by file id and redrawn in place by updateView through the ListView
 * given to setListView. A file that matches nothing triggers a full refresh instead.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.safe.FriendFileListActivity;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 隐私空间---安全分享聊天文件列表数据适配器
 */
public class SafeFriendAdapter extends BaseAdapter {
    private Context mContext;
    private ListView fileLv = null;
    /**
     * Kept by reference from the constructor; the handler searches it by file id to find which row
     * to redraw.
     */
    private List<SafeFile> downLists = new ArrayList<SafeFile>();
    private FriendFileListActivity friendFileListAcitivty;
    /**
     * Holds the type icon last resolved in getView, which Glide uses as both placeholder and error
     * image.
     */
    int picInt;
    /**
     * Maps position to checked state; a non-empty map shows every check box, an empty map hides
     * them all, and null leaves each box as the recycled row had it.
     */
    private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();

    /**
     * 警惕：该Handler持有适配器引用，可能导致Handler泄露
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a SafeFile. The loop does not stop at the first match, so when ids
            // repeat the last match wins; for example, ids [4,7,4] searched for 4 give pos 2.
            SafeFile safeFile = (SafeFile) msg.obj;

            int pos = -1;
            for (int i = 0; i < downLists.size(); i++) {

                if (safeFile.getFileId() == downLists.get(i).getFileId()) {
                    pos = i;

                }
            }

            // A file that is no longer in the list falls back to redrawing every row.
            if (pos < 0) {

                notifyDataSetChanged();
            } else {

                updateView(pos);
            }
        }
    };

    public SafeFriendAdapter(Context mContext, List<SafeFile> downLists, FileDecryptManager mDecryptManager) {
        this.mContext = mContext;
        this.downLists = downLists;
        friendFileListAcitivty = new FriendFileListActivity();
        // Decrypt updates reach mHandler from here on; setListView has to be called before the
        // first message arrives, because updateView reads fileLv.
        mDecryptManager.setHandler(mHandler);
    }

    /**
     * updateView uses this view to find the on-screen row for a list position.
     */
    public void setListView(ListView lv) {
        fileLv = lv;

    }

    /**
     * 设置checkbox选择状态
     * 
     * @param checkStateList
     */
    public void setCheckState(Map<Integer, Boolean> checkStateList) {
        this.checkStateList = checkStateList;
    }

    @Override
    public int getCount() {
        return downLists.size();
    }

    @Override
    public Object getItem(int position) {
        return downLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a new row is inflated and searched for its child views; a recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.safe_friend_listview_itme, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.friendIv = (ImageView) convertView.findViewById(R.id.iv_safe_friend_item_pic);
            viewHolder.friendNameTv = (TextView) convertView.findViewById(R.id.tv_safe_friend_item_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.iv_safe_friend_item_chekbox);
            viewHolder.friendTimeTv = (TextView) convertView.findViewById(R.id.tv_safe_friend_item_time);
            viewHolder.friendSizeTv = (TextView) convertView.findViewById(R.id.tv_safe_friend_item_size);
            viewHolder.friendFileInfoBt = (LinearLayout) convertView.findViewById(R.id.ll_safe_friend_item_point);
            viewHolder.detailInfo = (ImageView) convertView.findViewById(R.id.safe_friend_item_info);
            viewHolder.forward = (ImageView) convertView.findViewById(R.id.safe_friend_item_forward);
            viewHolder.move = (ImageView) convertView.findViewById(R.id.safe_friend_item_move);
            viewHolder.delete = (ImageView) convertView.findViewById(R.id.safe_friend_item_delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SafeFile safeFile = downLists.get(position);

        String friendName = safeFile.getName();

        Long friendTime_get = safeFile.getCreateTime();
        String friendTime = UnitConversion.dateCurrentToDate(friendTime_get, null);

        Long friendSize_get = safeFile.getSize();
        String friendSize = UnitConversion.getConverValue(friendSize_get);

        viewHolder.friendNameTv.setText(friendName);
        viewHolder.friendTimeTv.setText(friendTime);
        viewHolder.friendSizeTv.setText(friendSize);

        // With no thumbnail path, the file-type icon is shown. A thumbnail is loaded only once
        // decryption is over, with the type icon as placeholder and error image; until then the
        // icon stays.
        if (TextUtils.isEmpty(safeFile.getThumbPath())) {
            viewHolder.friendIv.setImageResource(ImageTypeIcon.getFileTypeImage(safeFile.getFileType()));

        } else {
            if (safeFile.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value) {
                String url = safeFile.getThumbPath();
                picInt = ImageTypeIcon.getFileTypeImage(safeFile.getFileType());

                // Passing the application context ties the Glide request to the application
                // lifecycle instead of the screen's lifecycle.
                Glide.with(mContext.getApplicationContext()).load(url).placeholder(picInt).error(picInt)
                        .into(viewHolder.friendIv);

            } else {
                viewHolder.friendIv.setImageResource(ImageTypeIcon.getFileTypeImage(safeFile.getFileType()));
            }
        }

        // The listener is set again on every bind so that the captured position matches the row's
        // current item.
        viewHolder.friendFileInfoBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (infoClickListener != null) {

                    infoClickListener.onInfoClick(v, position);
                }
            }
        });

        // A position missing from the non-empty map shows unchecked but still visible.
        if (checkStateList != null && checkStateList.size() > 0) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            if (checkStateList.get(position) != null) {
                viewHolder.checkBox.setChecked(checkStateList.get(position));
            } else {
                viewHolder.checkBox.setChecked(false);

            }

        } else if (checkStateList != null && checkStateList.size() == 0) {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkBox.setChecked(false);
        }
        // Rebinding the four action icons on each bind keeps their captured position current for
        // recycled rows.
        bindOptionListener(viewHolder, position);
        return convertView;
    }

    /**
     * Stored in each row's tag by getView; updateView reads it back to redraw a single row.
     */
    public class ViewHolder {
        ImageView friendIv;
        TextView friendNameTv;
        CheckBox checkBox;
        TextView friendTimeTv;
        TextView friendSizeTv;
        LinearLayout friendFileInfoBt;
        ImageView detailInfo;
        ImageView forward;
        ImageView move;
        ImageView delete;

    }

    /**
     * While this is null, taps on the action icons are ignored.
     */
    private OptionListener optionListener = null;

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    private void bindOptionListener(ViewHolder holder, final int position) {
        holder.detailInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.detailInfo(v, position);
                }

            }
        });

        holder.forward.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.forward(v, position);
                }
            }
        });

        holder.move.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.move(v, position);
                }
            }
        });

        holder.delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.delete(v, position);
                }
            }
        });

    }

    /**
     * Each method receives the tapped icon view and the list position of its row.
     */
    public interface OptionListener {
        public void detailInfo(View v, int position);

        public void forward(View v, int position);

        public void move(View v, int position);

        public void delete(View v, int position);

    }

    /**
     * Receives taps on the row's info area; while it is null, those taps are ignored.
     */
    private onInfoClickListener infoClickListener = null;

    public void setInfoClickListener(onInfoClickListener infoClickListener) {
        this.infoClickListener = infoClickListener;

    }

    public interface onInfoClickListener {

        public void onInfoClick(View v, int position);
    }

    /**
     * 更新指定位置的View的数据
     * 
     * @param pos
     */
    private void updateView(int pos) {
        // Converts the list position to a child index. With the first visible row at 10, pos 13 is
        // child 3; pos 8 gives an offset of -2, so the call returns because that row is scrolled
        // off above.
        int visiblePos = fileLv.getFirstVisiblePosition();
        int offset = pos - visiblePos;
        // 只有在可见区域才需要更新
        if (offset < 0) {
            return;
        }

        // 获得指定Item View
        View view = fileLv.getChildAt(offset);
        // getChildAt returns null for an index past the last child, as when the row lies below the
        // visible ones, and then the whole list is refreshed instead.
        if (view == null) {
            notifyDataSetChanged();
        } else {
            SafeFile info = downLists.get(pos);

            // 更新该指定的VIew
            ViewHolder holder = (ViewHolder) view.getTag();
            // A child with no holder in its tag also falls back to a full refresh.
            if (holder == null) {
                notifyDataSetChanged();
            } else {
                // Only the text and the thumbnail are rebound here; the check box and the
                // listeners keep what getView set.
                String fileName = info.getName();

                String fileSize = UnitConversion.getConverValue(info.getSize());

                String fileCreateTime = UnitConversion.dateCurrentToDate(info.getCreateTime(), null);

                // An empty name is shown as the default voice-file label.
                if (TextUtils.isEmpty(fileName))
                    fileName = mContext.getString(R.string.safe_voice_list_default_voice);

                holder.friendNameTv.setText(fileName);
                holder.friendTimeTv.setText(fileCreateTime);
                holder.friendSizeTv.setText(fileSize);

                if (TextUtils.isEmpty(info.getThumbPath())) {
                    holder.friendIv.setImageResource(ImageTypeIcon.getFileTypeImage(info.getFileType()));

                } else {
                    if (info.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value) {
                        String url = "file://" + info.getThumbPath();
                        // This local picInt shadows the field of the same name, so the field keeps
                        // the value set in getView.
                        int picInt = ImageTypeIcon.getFileTypeImage(info.getFileType());

                        Glide.with(mContext.getApplicationContext()).load(url).placeholder(picInt).error(picInt)
                                .into(holder.friendIv);
                    } else {
                        holder.friendIv.setImageResource(ImageTypeIcon.getFileTypeImage(info.getFileType()));
                    }
                }
            }
        }
    }

}
