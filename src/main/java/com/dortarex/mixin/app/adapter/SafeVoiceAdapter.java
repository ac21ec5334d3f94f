/*
 * Backs a list of voice recordings, showing each SafeFile's name (or a default label when the name
 * is empty), its creation time and its length, with four action icons and an optional checkbox.
 * Multi-select is driven by a position-to-boolean map passed in through setCheckState: a non-empty
 * map shows the checkboxes, and an empty one hides them. Code holding the handler from getmHandler
 * can post a SafeFile as msg.obj, and the handler redraws that row's text through updateView,
 * which needs the ListView given by setFileLv. Taps on the action icons are forwarded, with the
 * row position, to the OptionListener set by setOptionListener.
 */
package com.dortarex.mixin.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.ui.safe.VoiceFileListActivity;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class SafeVoiceAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<SafeFile> files = new ArrayList<>();
    /**
     * Keyed by list position, not by file, so each entry refers to whatever item sits at that
     * position.
     */
    private Map<Integer, Boolean> checkStateList = new HashMap<>();
    private ListView fileLv = null;
    private VoiceFileListActivity voiceFileListActivity;
    /**
     * Runs on the looper of the thread that creates the adapter; a file that is not in the list
     * triggers a full rebind, otherwise only its row is redrawn.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SafeFile safeFile = (SafeFile) msg.obj;
            int position = files.indexOf(safeFile);
            if (position < 0) {
                SafeVoiceAdapter.this.notifyDataSetChanged();
            } else {
                updateView(position);
            }
        }
    };

    public SafeVoiceAdapter(Context mContext, List<SafeFile> files) {
        this.mContext = mContext;
        this.files = files;
        voiceFileListActivity = new VoiceFileListActivity();
    }

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * Has to be set before the handler receives a SafeFile that is in the list, because updateView
     * reads the first visible position from it.
     */
    public void setFileLv(ListView fileLv) {
        this.fileLv = fileLv;
    }

    /**
     * Stores the caller's map by reference, so later changes to it show on the next bind; passing
     * null leaves each checkbox as its recycled view had it.
     */
    public void setCheckState(Map<Integer, Boolean> checkStateList) {
        this.checkStateList = checkStateList;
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
        // Positions double as ids, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.safe_voice_list_item, parent, false);
            // The constructor tags the view with itself, and the getTag below relies on that.
            holder = new ViewHolder(convertView);
        }
        holder = (ViewHolder) convertView.getTag();
        SafeFile file = getItem(position);
        String fileName = file.getName();
        long fileTime = file.getCreateTime();
        long fileTimeLen = file.getTimeLength();
        // DateFormat.format reads the create time as epoch milliseconds in the device's time zone;
        // kk is the hour from 1 to 24, so five past midnight reads as 24:05.
        String fileCreateTime = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                fileTime).toString();
        if (TextUtils.isEmpty(fileName)) {
            fileName = mContext.getString(R.string.safe_voice_list_default_voice);
        }
        holder.voiceNameTv.setText(fileName);
        holder.voiceTimeTv.setText(fileCreateTime);
        holder.voiceLenTv.setText(UnitConversion.msCurrentToTimeMmSs(fileTimeLen));
        //设置多选
        if (null != checkStateList && checkStateList.size() > 0) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // A position with no entry in a non-empty map reads as unchecked; for example, the map
            // {2=true} checks row 2 and clears any stale tick a recycled view carries on every
            // other row.
            if (null != checkStateList.get(position)) {
                holder.checkBox.setChecked(checkStateList.get(position));
            } else {
                holder.checkBox.setChecked(false);
            }
        } else if (null != checkStateList && checkStateList.size() == 0) {
            //退出多选
            holder.checkBox.setVisibility(View.GONE);
            // An empty map means multi-select has ended, so the box is hidden and cleared, and a
            // recycled row won't carry an old tick into the next selection.
            holder.checkBox.setChecked(false);
        }
        //绑定操作监听事件
        bindOptionListener(holder, position);
        return convertView;
    }

    private void updateView(int position) {
        int visiblePosition = fileLv.getFirstVisiblePosition();
        int offset = position - visiblePosition;
        //只有当要更新的view在可见区域的时候，才更新
        if (offset >= 0) {
            // Example: with first visible row 4, item 6 maps to child 2; a row above the screen
            // gives a negative offset and is left for getView, while a row below the last visible
            // child yields null here.
            View view = fileLv.getChildAt(offset);
            if (null == view) {
                notifyDataSetChanged();
                return;
            }
            SafeFile safeFile = files.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            if (null == holder) {
                notifyDataSetChanged();
                return;
            }
            // Only the name, time and length text are refreshed; the checkbox and icon listeners
            // keep what the last getView set.
            String fileName = safeFile.getName();
            long fileTime = safeFile.getCreateTime();
            long fileTimeLen = safeFile.getTimeLength();
            String fileCreateTime = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                    fileTime).toString();
            if (TextUtils.isEmpty(fileName)) {
                fileName = mContext.getString(R.string.safe_voice_list_default_voice);
            }
            holder.voiceNameTv.setText(fileName);
            holder.voiceTimeTv.setText(fileCreateTime);
            holder.voiceLenTv.setText(toTime(fileTimeLen));
            holder.voiceLenTv.setText(UnitConversion.msCurrentToTimeMmSs(fileTimeLen));
        }
    }

    public class ViewHolder {
        ImageView voiceIv, detailInfo, forward, move, delete;
        TextView voiceNameTv, voiceTimeTv, voiceLenTv;
        CheckBox checkBox;

        /**
         * Looks up the child views once per inflated row and tags the row with this holder, so
         * getView and updateView can reach them through getTag.
         */
        public ViewHolder(View convertView) {
            voiceIv = (ImageView) convertView.findViewById(R.id.iv_safe_voice_item_pic);
            voiceNameTv = (TextView) convertView.findViewById(R.id.tv_safe_voice_item_name);
            voiceTimeTv = (TextView) convertView.findViewById(R.id.tv_safe_voice_item_time);
            voiceLenTv = (TextView) convertView.findViewById(R.id.tv_safe_voice_item_length);
            checkBox = (CheckBox) convertView.findViewById(R.id.iv_safe_voice_item_chekbox);
            voiceIv = (ImageView) convertView.findViewById(R.id.iv_safe_voice_item_pic);
            detailInfo = (ImageView) convertView.findViewById(R.id.safe_voice_item_info);
            forward = (ImageView) convertView.findViewById(R.id.safe_voice_item_forward);
            move = (ImageView) convertView.findViewById(R.id.safe_voice_item_move);
            delete = (ImageView) convertView.findViewById(R.id.safe_voice_item_delete);
            convertView.setTag(this);
        }
    }

    /**
     * 将s转换成00:00
     */
    private String toTime(long time) {
        long min = time / 60;
        long s = time % 60;
        long h = min % 60;
        return String.format("%02d:%02d", h, s);
    }

    /**
     * Each callback receives the tapped icon and the adapter position of its row.
     */
    public interface OptionListener {
        void detailInfo(View view, int position);

        void forward(View view, int position);

        void move(View view, int position);

        void delete(View view, int position);
    }

    /**
     * Read at click time, so a listener set after rows are bound still receives their taps; while
     * it is null, the icons do nothing.
     */
    private OptionListener optionListener = null;

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Runs on every bind, so each recycled row's four icons report the position the row shows now,
     * replacing the listeners from its previous position.
     */
    private void bindOptionListener(ViewHolder holder, final int position) {
        holder.detailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != optionListener) {
                    optionListener.detailInfo(view, position);
                }
            }

        });
        holder.forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != optionListener) {
                    optionListener.forward(view, position);
                }
            }
        });
        holder.move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != optionListener) {
                    optionListener.move(view, position);
                }
            }

        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != optionListener) {
                    optionListener.delete(view, position);
                }
            }
        });
    }
}
