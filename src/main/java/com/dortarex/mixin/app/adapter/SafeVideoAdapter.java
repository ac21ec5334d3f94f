/*
 * Backs a grid of video tiles with a list of SafeFile items, showing either a placeholder mark or
 * a Glide-loaded thumbnail with the clip length, plus a selection overlay. The constructor hands
 * the adapter's handler to FileDecryptManager. When that handler gets a message carrying a
 * SafeFile, it finds the file's index and redraws only the matching visible cell through
 * updateView, or falls back to notifyDataSetChanged. getView and updateView apply the same display
 * rules, so a cell looks the same whichever path drew it. setCurrentPosition picks the single cell
 * whose selection overlay plays a scale animation when drawn.
 */
package com.dortarex.mixin.app.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.util.ArrayList;
import java.util.List;

public class SafeVideoAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so later changes the caller makes to this list are what
     * getCount, getView and the handler's indexOf see.
     */
    private List<SafeFile> safeFiles = new ArrayList<>();
    private Context mContext = null;
    /**
     * Defaults to 0, so until setCurrentPosition is called the first cell animates whenever it is
     * drawn while selected.
     */
    private int currentPosition = 0;
    /**
     * Used by updateView to turn a list index into an on-screen child view.
     */
    private GridView gridView;
    //点击图片监听器
    private onPictureClickListener pictureClickListener = null;

    public interface onPictureClickListener {
        void onPictureClick(View view, int postion);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SafeFile safeFile = (SafeFile) msg.obj;
            int position = safeFiles.indexOf(safeFile);
            // A file that is no longer in the list (index -1) can't be mapped to a cell, so the
            // whole grid is rebound instead.
            if (position < 0) {
                SafeVideoAdapter.this.notifyDataSetChanged();
            } else {
                updateView(position);
            }
        }
    };

    public SafeVideoAdapter(Context mContext, List<SafeFile> safeFiles, FileDecryptManager fileDecryptManager, GridView gridView) {
        this.safeFiles = safeFiles;
        this.mContext = mContext;
        this.gridView = gridView;
        // Messages that FileDecryptManager sends reach this adapter through mHandler.
        fileDecryptManager.setHandler(mHandler);
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    @Override
    public int getCount() {
        return safeFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return safeFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.safe_video_list_item, parent, false);
            // The ViewHolder constructor stores itself as the view's tag, which lets the getTag
            // below work for both new and recycled views.
            holder = new ViewHolder(convertView);
        }
        holder = (ViewHolder) convertView.getTag();
        SafeFile safeFile = safeFiles.get(position);
        // Until isShowData() is true, only the mark image shows. The thumbnail is left as the
        // recycled view had it, behind GONE, and the length text is cleared.
        if (safeFile.isShowData()) {
            holder.mark.setVisibility(View.GONE);
            holder.photo.setVisibility(View.VISIBLE);
            holder.tileTv.setText(UnitConversion.msCurrentToTimeMmSs(safeFile.getTimeLength()));
            String url = "file://" + safeFile.getThumbPath();
            Glide.with(mContext).load(url)
                    .placeholder(R.drawable.app_pictures_default)
                    .error(R.drawable.app_pictures_default)
                    .into(holder.photo);
        } else {
            holder.mark.setVisibility(View.VISIBLE);
            holder.photo.setVisibility(View.GONE);
            holder.tileTv.setText("");
        }
        //处理选中状态
        if (safeFile.isSelected()) {
            holder.select.setVisibility(View.VISIBLE);
            // Only the cell at currentPosition animates, and it replays each time that cell is
            // rebound while selected.
            if (currentPosition == position) {
                addAnimation(holder.select);
            }
        } else {
            holder.select.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so a recycled view reports the position it now
        // shows rather than the one it was made for; while pictureClickListener is null, taps do
        // nothing.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != pictureClickListener) {
                    pictureClickListener.onPictureClick(view, position);
                }
            }
        });
        return convertView;
    }

    //设置本地点击监听器
    public void setPictureClickListener(onPictureClickListener pictureClickListener) {
        this.pictureClickListener = pictureClickListener;
    }

    public Handler getmHandler() {
        return mHandler;
    }

    //更新GridView的item各种状态
    private void updateView(int position) {
        int visiblePosition = gridView.getFirstVisiblePosition();
        // Example: with first visible position 8, item 11 maps to child 3, while item 5 gives -3
        // and is skipped because getView draws it when it scrolls back in.
        int offset = position - visiblePosition;
        //只有当要更新的view在可见区域的时候，才更新（view超过屏幕外面，则不能FindViewByPosition)
        if (offset >= 0) {
            View view = gridView.getChildAt(offset);
            // An offset past the last visible child returns null, for example item 40 when only 20
            // cells are on screen, so the grid is rebound instead.
            if (null == view) {
                notifyDataSetChanged();
                return;
            }
            SafeFile safeFile = safeFiles.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            // A child without a ViewHolder tag was not built by getView, so a full rebind handles
            // it.
            if (null == holder) {
                notifyDataSetChanged();
                return;
            }
            // Same display rules as getView; a change made to one has to be made in the other, or
            // a cell's look will depend on which path drew it.
            if (safeFile.isShowData()) {
                holder.mark.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
                holder.tileTv.setText(UnitConversion.msCurrentToTimeMmSs(safeFile.getTimeLength()));
                String url = "file://" + safeFile.getThumbPath();
                Glide.with(mContext).load(url)
                        .placeholder(R.drawable.app_pictures_default)
                        .error(R.drawable.app_pictures_default)
                        .into(holder.photo);
            } else {
                holder.mark.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.GONE);
                holder.tileTv.setText("");
            }
            //处理选中状态
            if (safeFile.isSelected()) {
                holder.select.setVisibility(View.VISIBLE);
                if (currentPosition == position) {
                    addAnimation(holder.select);
                }
            } else {
                holder.select.setVisibility(View.GONE);
            }
        }

    }

    //添加缩放动画
    private void addAnimation(View view) {
        // Fourteen keyframes over 150 ms: the view grows from half size to 1.3 times, then settles
        // back to its normal scale of 1.0.
        float[] vaules = new float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
                1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f};
        AnimatorSet set = new AnimatorSet();
        // X and Y share the keyframes and play together, so the overlay scales evenly without
        // changing its aspect.
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules));
        set.setDuration(150);
        set.start();
    }

    class ViewHolder {
        ImageView photo;//图片
        ImageView mark;//隐藏部分图片
        ImageView select;//选中
        TextView tileTv;//显示视频长度

        public ViewHolder(View convertView) {
            photo = (ImageView) convertView.findViewById(R.id.iv_safe_video_item_picture);
            select = (ImageView) convertView.findViewById(R.id.iv_safe_video_item_selected);
            mark = (ImageView) convertView.findViewById(R.id.iv_safe_video_item_picture_mark);
            tileTv = (TextView) convertView.findViewById(R.id.tv_safe_video_item_time);

            //调整视频图片和选中框的大小
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, mContext.getResources().getDisplayMetrics()) * 5;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int mScreenWidth = WindowUtils.getScreenWidth(mContext);
            // Example: a screen 1080 pixels wide with 130 pixels of padding gives (1080 - 130) / 4
            // = 237 pixels per side, because integer division drops the remainder.
            params.width = (mScreenWidth - padding) / 4;
            params.height = (mScreenWidth - padding) / 4;

            // All three views share one LayoutParams object, so the photo, mark and selection
            // frame keep the same square size.
            photo.setLayoutParams(params);
            mark.setLayoutParams(params);
            select.setLayoutParams(params);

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
}
