/*
 * Backs a four-column GridView of protected pictures, showing each item's decrypted thumbnail
 * through Glide, or a mark image when the item is not ready to show, plus a selection overlay. The
 * constructor registers mHandler with the FileDecryptManager, so decryption results arrive as
 * messages carrying a SafeFile. The handler finds that file in the list and either rebinds only
 * its visible cell through updateView or falls back to notifyDataSetChanged. Taps and long presses
 * on a photo go to caller-set listeners along with the item position.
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

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.WindowUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全空间M1界面图片列表适配器
 */
public class SafePictureAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The constructor replaces this with the caller's list reference, so getCount, getView and the
     * handler all read the same list object the caller holds.
     */
    private List<SafeFile> safeFiles = new ArrayList<SafeFile>();
    /**
     * Read only by updateView, to turn a list index into the cell currently on screen.
     */
    private GridView gridView;
    /**
     * Only the selected item at this position plays the scale animation when bound; other selected
     * items show the overlay without animating.
     */
    private int currentPosition = 0;
    private onPictureClickListener pictureClickListener = null;
    private onPictureLongClickListener pictureLongClickListener = null;

    public SafePictureAdapter(Context context, List<SafeFile> safeFiles, FileDecryptManager fileDecryptManager, GridView gridView) {
        this.safeFiles = safeFiles;
        this.mContext = context;
        this.gridView = gridView;
        // mHandler is a field initializer, so it already exists when this constructor body runs
        // and can be handed to the decrypt manager here.
        fileDecryptManager.setHandler(mHandler);
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A holder is built only for newly inflated cells; it stores itself as the view's tag, so
        // recycled cells reuse it below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.safe_picture_list_item, parent, false);
            new ViewHolder(convertView);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        SafeFile safeFile = safeFiles.get(position);

        // Both visibilities are set on every bind because a recycled cell still carries the
        // previous item's state.
        if (safeFile.isShowData()) {
            viewHolder.mark.setVisibility(View.GONE);
            viewHolder.photo.setVisibility(View.VISIBLE);
            String url = safeFile.getThumbPath();
            Glide.with(mContext).load(url).placeholder(R.drawable.app_pictures_default).error(R.drawable.app_pictures_default).into(viewHolder.photo);
        } else {
            viewHolder.mark.setVisibility(View.VISIBLE);
            viewHolder.photo.setVisibility(View.GONE);
        }
        if (safeFile.isSelected()) {
            viewHolder.select.setVisibility(View.VISIBLE);
            // Limiting the animation to currentPosition keeps rebinding other selected cells from
            // replaying it.
            if (currentPosition == position) {
                addAnimation(viewHolder.select);
            }
        } else {
            viewHolder.select.setVisibility(View.GONE);
        }

        // Listeners are reattached on each bind so the captured position matches the item a
        // recycled cell now shows.
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pictureClickListener != null) {
                    pictureClickListener.onPictureClick(v, position);
                }
            }
        });

        viewHolder.photo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (pictureLongClickListener != null) {
                    pictureLongClickListener.onPictureLongClick(v, position);
                }

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView photo;
        ImageView select;
        ImageView mark;

        public ViewHolder(View view) {
            photo = (ImageView) view.findViewById(R.id.iv_safe_picture_item_picture);
            select = (ImageView) view.findViewById(R.id.iv_safe_picture_item_selected);
            mark = (ImageView) view.findViewById(R.id.iv_safe_picture_item_picture_mark);

            // wSpacing is 10dp in pixels and hSpacing is five of those, the room left for gaps
            // across four columns. On a 1080px-wide screen at density 3, wSpacing is 30, hSpacing
            // is 150, and each cell is (1080 - 150) / 4 = 232px square.
            int wSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    mContext.getResources().getDisplayMetrics());
            int hSpacing = wSpacing * 5;

            // One params object sizes all three images, so photo, mark and selection overlay stack
            // at the same square size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int mScreenWidth = WindowUtils.getScreenWidth(mContext);
            params.width = (mScreenWidth - hSpacing) / 4;
            params.height = (mScreenWidth - hSpacing) / 4;

            photo.setLayoutParams(params);
            mark.setLayoutParams(params);
            select.setLayoutParams(params);

            view.setTag(this);
        }
    }

    public void setPictureClickListener(onPictureClickListener clickListener) {
        this.pictureClickListener = clickListener;
    }

    public void setPictureLongClickListener(onPictureLongClickListener onPictureLongClickListener) {
        this.pictureLongClickListener = onPictureLongClickListener;
    }

    /**
     * 短按监听器
     */
    public interface onPictureClickListener {
        void onPictureClick(View v, int position);
    }

    /**
     * 长按监听器
     */
    public interface onPictureLongClickListener {
        void onPictureLongClick(View v, int position);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj must be a SafeFile; indexOf finds it by SafeFile equality, and -1 leads to a
            // full refresh.
            SafeFile safeFile = (SafeFile) msg.obj;

            int index = safeFiles.indexOf(safeFile);

            if (index < 0) {
                //没有获取到index，刷新所有数据
                notifyDataSetChanged();
            } else {
                //刷新当前数据，避免闪烁
                updateView(index);
            }
        }
    };

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * Rebinds one cell in place. offset is the index relative to the first visible cell; for
     * example, index 12 with first visible 8 gives child 4. A negative offset means the item is
     * above the screen and nothing happens; a missing child or tag falls back to a full refresh.
     */
    private void updateView(int index) {
        int visiblePos = gridView.getFirstVisiblePosition();
        int offset = index - visiblePos;
        if (offset >= 0) {
            //只有当要更新的view已经显示在界面上时才进行更新，如果不在当前页面所以不用更新
            View view = gridView.getChildAt(offset);
            if (view == null) {
                notifyDataSetChanged();
            } else {
                SafeFile safeFile = safeFiles.get(index);
                ViewHolder viewHolder = (ViewHolder) view.getTag();

                if (viewHolder == null) {
                    notifyDataSetChanged();
                } else {
                    // Repeats the getView binding so one cell updates without redrawing the whole
                    // grid.
                    if (safeFile.isShowData()) {
                        viewHolder.mark.setVisibility(View.GONE);
                        viewHolder.photo.setVisibility(View.VISIBLE);
                        String url = safeFile.getThumbPath();
                        Glide.with(mContext).load(url).placeholder(R.drawable.app_pictures_default).error(R.drawable.app_pictures_default).into(viewHolder.photo);
                    } else {
                        viewHolder.mark.setVisibility(View.VISIBLE);
                        viewHolder.photo.setVisibility(View.GONE);
                    }
                    if (safeFile.isSelected()) {
                        viewHolder.select.setVisibility(View.VISIBLE);
                        if (currentPosition == index) {
                            addAnimation(viewHolder.select);
                        }
                    } else {
                        viewHolder.select.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    private void addAnimation(View view) {

        // Keyframes grow the overlay from half size to 1.3 and settle back to 1.0, giving a pop
        // effect.
        float[] vaules = new float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f};

        AnimatorSet set = new AnimatorSet();
        // X and Y scale run together over 150 ms, so the overlay stays proportional.
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules), ObjectAnimator.ofFloat(view, "scaleY", vaules));

        set.setDuration(150);

        set.start();
    }

}
