/*
 * Backs a ListView of cloud download rows, each showing a type icon, name, size, time, a progress
 * bar and a checkbox that appears in edit mode. Three maps keyed by file ID share the state.
 * mapProgress caches each row's latest percent, fed by setProgress or seeded from the item the
 * first time a row is bound. mapPostion caches list indexes so updateItem can find a row without
 * scanning. checkStatus holds the selected IDs. Each change to the selection is reported to the
 * handler as message 1, with the selection count as its object. A row whose progress reaches 100
 * is dropped from the selection when it is next drawn.
 */
package com.dortarex.mixin.clound.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudDownloadListAdapter extends BaseAdapter
{
    private Context mContext = null;

    private List<CloudDownlistInfo> infos = null;

    /**
     * Latest progress percent per file ID; once present, it takes priority over the percent stored
     * in the list item.
     */
    private Map<Long, Integer> mapProgress = null;

    /**
     * Cached list index per file ID, cleared by updateAdapter; it is valid only while the list
     * order is unchanged.
     */
    private Map<Long, Integer> mapPostion = null;

    /**
     * The selection; only keys matter, because membership means checked.
     */
    private Map<Long, Boolean> checkStatus = null;

    private Handler handler = null;

    private boolean isEdit = false;

    /**
     * True only between a select-all setEdit call and the moment the background selection is
     * applied.
     */
    private boolean value = false;

    public CloudDownloadListAdapter(Context context, List<CloudDownlistInfo> list, Handler handler)
    {

        mContext = context;
        this.infos = list;
        this.handler = handler;
        mapProgress = new HashMap<Long, Integer>();
        this.checkStatus = new HashMap<Long, Boolean>();
        mapPostion = new HashMap<Long, Integer>();

    }

    /**
     * Only updates the cache; a row shows the new value after updateItem or a full refresh.
     */
    public void setProgress(long fileID, int progress)
    {
        if (mapProgress.containsKey(fileID))
        {
            mapProgress.remove(fileID);
        }

        mapProgress.put(fileID, progress);
    }

    public Map<Long, Boolean> getCheckBoxStatus()
    {
        return checkStatus;
    }

    /**
     * Clears the selection. When valuea is true, every current row is then marked selected on a
     * background thread, and the count arrives at the handler afterwards.
     */
    public void setEdit(boolean isEdit, boolean valuea)
    {
        this.isEdit = isEdit;
        value = valuea;

        checkStatus.clear();

        if (value)
        {
            // Copied so the background loop is not affected if the adapter's list changes
            // meanwhile.
            final List<CloudDownlistInfo> snapshot = new ArrayList<CloudDownlistInfo>(infos);
            final boolean selected = value;
            ThreadPoolManager.setThreadToCachePool(new Runnable()
              {
                @Override
                public void run()
                {
                    final Map<Long, Boolean> selection = new HashMap<Long, Boolean>();
                    for (CloudDownlistInfo info : snapshot)
                    {
                        selection.put(info.getFileID(), selected);
                    }

                    // The result is applied through the handler, so checkStatus is mutated on the
                    // handler's thread and not on the pool thread; for example, 5 rows produce
                    // message 1 carrying 5.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkStatus.putAll(selection);

                            value = false;

                            handler.obtainMessage(1, checkStatus.size()).sendToTarget();
                        }
                    });
                }
            });

        }
        else
        {
            // Leaving select-all mode reports an empty selection right away.
            handler.obtainMessage(1, 0).sendToTarget();
        }

    }

    /**
     * Toggles the ID: the first call selects it and the second deselects it, then the new count is
     * sent and the rows are redrawn.
     */
    public void setCheckBoxStatus(long fileId)
    {
        if (!checkStatus.containsKey(fileId))
        {
            checkStatus.put(fileId, true);
        }
        else
        {
            checkStatus.remove(fileId);
        }

        handler.obtainMessage(1, checkStatus.size()).sendToTarget();

        this.notifyDataSetChanged();
    }

    /**
     * Positions may have shifted, so the cache is dropped and rebuilt lazily by updateItem.
     */
    public void updateAdapter()
    {
        mapPostion.clear();
        this.notifyDataSetChanged();
    }

    /**
     * True only when the number of cached progress entries equals the row count, e.g. 4 entries
     * for 4 rows.
     */
    public boolean getSetChanged()
    {
        return mapProgress.size() == getCount();
    }

    @Override
    public int getCount()
    {
        return infos.size();
    }

    @Override
    public CloudDownlistInfo getItem(int position)
    {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the row ID, so IDs are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (null == convertView)
        {
            convertView = LayoutInflater.from(mContext)
              .inflate(R.layout.clound_chart_download, parent, false);
            viewHolder = new ViewHolder(convertView);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CloudDownlistInfo info = infos.get(position);

        viewHolder.imageIv.setImageResource(ImageTypeIcon.getFileTypeImage(info.getFileType()));

        viewHolder.fileNameTv.setText(info.getName());
        viewHolder.fileSizeTv.setText(UnitConversion.getConverValue(info.getSize()));
        viewHolder.fileTimeTv.setText(UnitConversion.dateCurrentToDate(info.getTime(), null));

        if (mapProgress.containsKey(info.getFileID()))
        {
            int progress = mapProgress.get(info.getFileID());

            // A finished download cannot stay selected, so it is unchecked when drawn.
            if (progress == 100 && checkStatus.containsKey(info.getFileID()))
            {
                checkStatus.remove(info.getFileID());
            }

            viewHolder.progress.setProgress(progress);

        }
        else
        {
            int percent = info.getPercent();
            // Without any locally stored bytes, the row shows 0 whatever percent the item records.
            if (info.getLocalSize() <= 0)
            {
                percent = 0;
            }

            viewHolder.progress.setProgress(percent);

            // Cached so that later binds and updateItem reuse this value instead of recomputing
            // it.
            mapProgress.put(info.getFileID(), percent);
        }

        if (isEdit)
        {
            viewHolder.cb.setVisibility(View.VISIBLE);

            // Keeping the checkbox unfocusable lets taps on the row reach the list's item click
            // handling.
            viewHolder.cb.setFocusable(false);

            if (checkStatus.containsKey(info.getFileID()))
            {
                viewHolder.cb.setChecked(true);
            }
            else
            {
                viewHolder.cb.setChecked(false);
            }
        }
        else
        {
            viewHolder.cb.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Refreshes one row's progress bar in place. The position comes from the cache or from a scan,
     * and the offset from the first visible row picks the child view; e.g. position 12 with first
     * visible 10 uses child 2.
     */
    public void updateItem(long fileID, ListView listView)
    {
        if (listView == null)
        {
            return;
        }
        int position = 0;
        CloudDownlistInfo infoItem = null;

        // The scan counts the rows before the match, so position ends as the matching index; if no
        // row matches, nothing is cached and the method returns.
        if (!mapPostion.containsKey(fileID))
        {
            for (CloudDownlistInfo info : infos)
            {
                if (fileID == info.getFileID())
                {
                    infoItem = info;
                    break;
                }
                position++;
            }

            if (infoItem != null)
            {
                mapPostion.put(fileID, position);
            }
        }
        else
        {
            // The cached index is used as it stands, so the list must be unchanged since it was
            // cached or updateAdapter must have been called.
            position = mapPostion.get(fileID);

            infoItem = getItem(position);
        }

        if (infoItem == null)
        {
            return;
        }

        int visiblePos = listView.getFirstVisiblePosition();
        int offset = position - visiblePos;
        // A row above the visible window has no view to update and is left for its next bind.
        if (offset < 0)
        {
            return;
        }

        View view = listView.getChildAt(offset);
        if (null == view)
        {
            // No child exists at this offset, as for rows below the window, so the whole list is
            // refreshed instead.
            this.notifyDataSetChanged();
        }
        else
        {
            ViewHolder vItem = (ViewHolder) view.getTag();
            if (mapProgress.containsKey(infoItem.getFileID()))
            {
                int progress = mapProgress.get(infoItem.getFileID());
                // On completion, the row also leaves the position cache, so the next update
                // rescans.
                if (progress == 100 && checkStatus.containsKey(infoItem.getFileID()))
                {
                    checkStatus.remove(infoItem.getFileID());
                    mapPostion.remove(fileID);
                }

                vItem.progress.setProgress(progress);
            }
            else
            {
                // Unlike getView, this uses the stored percent without checking the local size.
                int percent = infoItem.getPercent();

                vItem.progress.setProgress(percent);

                mapProgress.put(infoItem.getFileID(), percent);
            }

        }

    }

    /**
     * Stores itself as the row view's tag, so recycled views reach their widgets without looking
     * them up again.
     */
    public static class ViewHolder
    {
        ImageView imageIv; // 文件类型图片

        TextView fileNameTv; // 文件名称

        ProgressBar progress; // 下载进度

        TextView fileTimeTv;

        TextView fileSizeTv;

        CheckBox cb;

        public ViewHolder(View view)
        {
            imageIv = (ImageView) view.findViewById(R.id.clound_download_imageView);
            fileNameTv = (TextView) view.findViewById(R.id.clound_chart_downame_name);
            progress = (ProgressBar) view.findViewById(R.id.clound_chart_downame_progress);
            fileTimeTv = (TextView) view.findViewById(R.id.clound_chart_downame_time);
            fileSizeTv = (TextView) view.findViewById(R.id.clound_chart_downame_size);
            cb = (CheckBox) view.findViewById(R.id.group_inform_select_a);
            view.setTag(this);
        }
    }
}
