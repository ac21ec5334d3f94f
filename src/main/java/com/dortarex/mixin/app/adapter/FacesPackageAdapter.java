/*
 * Lists face packages with an icon, a name and description in the device language, and a button
 * whose label follows the package's download state. Button taps are passed to an
 * OnDownloadFacesPkgInterface together with the bean, the view and the position. Progress and
 * deletion updates arrive as Messages on mHandler. A delete message clears the package from the
 * database and the list. Any other message redraws only that package's row in the ListView given
 * to setPackLv. The downloadPage flag switches every button to a delete label when false.
 */
package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.FacesDetailsDb;
import com.dortarex.mixin.app.db.FacesPackageDb;

import java.util.List;

/**
 * 表情包
 */
public class FacesPackageAdapter extends BaseAdapter {
    /**
     * May be null, in which case taps on the download area do nothing.
     */
    public OnDownloadFacesPkgInterface onDownloadFacesPkgInterface;
    private Context mContext;
    private List<FacesPackageBean> list;
    private boolean isVip;
    private ListView packListView = null;
    private FacesPackageDb facesPackageDb;
    private FacesDetailsDb facesDetailsDb;
    private AppContext ac = AppContext.getApplication();
    /**
     * False on the management page, where every button shows the delete label whatever the
     * download status.
     */
    private boolean downloadPage;
    /**
     * 通过Handler来更新UI
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Each message's obj must be a FacesPackageBean; the handler runs on the looper of the
            // thread that built the adapter, so the adapter should be created on the UI thread for
            // these view updates.
            FacesPackageBean bean = (FacesPackageBean) msg.obj;

            // Beans marked for deletion go through the database cleanup; every other bean only has
            // its row redrawn.
            if (bean.isDelete()) {
                updateDownloadFlag(bean);
            } else {
                updateView(bean);
            }

        }
    };

    public FacesPackageAdapter(Context context, List<FacesPackageBean> list, boolean isVip) {
        this.mContext = context;
        this.list = list;
        this.isVip = isVip;

        facesPackageDb = new FacesPackageDb(context);
        facesDetailsDb = new FacesDetailsDb(context);
    }

    public void setPackLv(ListView packListView) {
        this.packListView = packListView;
    }
    
    public void setDownloadFlag(boolean downloadPage) {
        this.downloadPage = downloadPage;
    }
    
    /**
     * Background work posts bean updates through this handler, so that the handler's thread, not
     * the worker thread, touches the views.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FacesPackageBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final FacesPackageBean bean = list.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.faces_package_list_item, parent, false);

            viewHolder = new ViewHolder();

            // 控件
            viewHolder.image = (ImageView) convertView.findViewById(R.id.faces_package_image);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.faces_package_name);
            viewHolder.detailTv = (TextView) convertView.findViewById(R.id.faces_package_describe);
            viewHolder.downloadLayout = (LinearLayout) convertView.findViewById(R.id.faces_package_download_layout);
            viewHolder.downloadBtn = (Button) convertView.findViewById(R.id.faces_package_download_btn);
            viewHolder.bar = (ProgressBar) convertView.findViewById(R.id.faces_package_downloadfile_probar);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 加载图片
        if (TextUtils.isEmpty(bean.getIcons_big())) {
            // Without a big icon, the small icon is loaded with a placeholder; the big icon gets
            // only an error image.
            Glide.with(mContext).load(bean.getIcons())
                    .error(R.drawable.faces_package_default)
                    .placeholder(R.drawable.faces_package_default).into(viewHolder.image);
        } else {
            Glide.with(mContext).load(bean.getIcons_big())
                    .error(R.drawable.faces_package_default).into(viewHolder.image);
        }

        // The lower-cased language picks the text: "zh_cn" uses simplified Chinese, "zh_tw" and
        // "zh_hk" use traditional, and anything else uses English.
        String systemLauguage = AppContext.getApplication().getSystemCurrentLanguage().toLowerCase();

        if (systemLauguage.equals("zh_cn")) {
            viewHolder.nameTv.setText(bean.getNameZhCn());
            viewHolder.detailTv.setText(bean.getDetailZhCn());
        } else if (systemLauguage.equals("zh_tw") || systemLauguage.equals("zh_hk")) {
            viewHolder.nameTv.setText(bean.getNameZhHant());
            viewHolder.detailTv.setText(bean.getDetailZhHant());
        } else {
            viewHolder.nameTv.setText(bean.getNameEn());
            viewHolder.detailTv.setText(bean.getDetailEn());
        }

        // 加载下载按钮状态
        updateDownLoadView(viewHolder, bean);

        // A new listener is set on every bind, so the captured bean and position always match the
        // row's current item.
        viewHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onDownloadFacesPkgInterface != null) {
                    onDownloadFacesPkgInterface.onDownload(bean, v, position);
                }

            }
        });
        return convertView;
    }

    public void updateView(FacesPackageBean bean) {
        // Packages are matched by id, so a bean from a message still finds its row even when it is
        // a different object from the list entry.
        int updatePosition = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == bean.getId()) {
                updatePosition = i;
                break;
            }
        }

        // 得到第一个可显示控件的位置，
        int visiblePosition = packListView.getFirstVisiblePosition();
        // 只有可见的item才刷新，不可见的重新设置adapter
        if (updatePosition - visiblePosition >= 0) {
            // ListView children cover only the visible rows, so the child index is the position
            // minus the first visible one; with the first visible at 5, item 8 is child 3. Rows
            // above the screen, and an id that was not found (-1), give a negative offset and are
            // skipped.
            View view = packListView.getChildAt(updatePosition - visiblePosition);
            // A null child means the row lies below the visible range, so the whole list is
            // refreshed instead.
            if (view == null) {
                notifyDataSetChanged();
            } else {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    notifyDataSetChanged();
                } else {
                    updateDownLoadView(holder, bean);
                }
            }
        }
    }

    public void updateDownLoadView(ViewHolder holder, FacesPackageBean bean) {
        // The branches are checked in order, so the page flag overrides every download status.
        if (!downloadPage) {
            holder.bar.setVisibility(View.GONE);
            holder.downloadBtn.setText(mContext.getString(R.string.mixin_delete_one));
        } else if (bean.getDownloadStatus() == EnumType.FileControlStatus.OVER.value) {
            holder.bar.setVisibility(View.GONE);
            holder.downloadBtn.setText(mContext.getString(R.string.data_has_download_un_analysis));
        } else if (bean.getDownloadStatus() == EnumType.FileControlStatus.DEALING.value) {
            holder.bar.setVisibility(View.GONE);
            holder.downloadBtn.setText(mContext.getString(R.string.data_has_download_going_analysis));
        } else if (bean.getDownloadStatus() == EnumType.FileControlStatus.DEALOVER.value) {
            holder.bar.setVisibility(View.GONE);
            holder.downloadBtn.setText(mContext.getString(R.string.data_has_download_over));
        } else if (bean.getDownloadStatus() == EnumType.FileControlStatus.RUNNING.value) {
            // The progress bar is visible only while the download is running.
            holder.bar.setVisibility(View.VISIBLE);
            holder.bar.setProgress(bean.getProgress());
            holder.downloadBtn.setText(mContext.getString(R.string.file_downloading));
        } else {
            holder.bar.setVisibility(View.GONE);
            String downStatusText;
            // Packages that have not been downloaded show "free" when getIsVip is 0 and the
            // download label otherwise.
            if (bean.getIsVip() == 0) {
                downStatusText = mContext.getResources().getString(R.string.free);
            } else {
                downStatusText = mContext.getResources().getString(R.string.message_title_faces_page_download_btn);
            }
            holder.downloadBtn.setText(downStatusText);
        }
    }

    public void updateDownloadFlag(FacesPackageBean bean) {
        // Face rows are deleted first, then the bean is reset to the not-downloaded state and
        // saved for the logged-in user.
        facesDetailsDb.deleteFacesByPkgId(AppContext.getApplication().getLoginUserId(), bean.getId());
        bean.setLocalZip("");
        bean.setDownloadTime(0L);
        bean.setDownloadStatus(EnumType.FileControlStatus.NOT.value);
        facesPackageDb.updateDownloadData(bean, ac.getLoginUserId());
        // Removes the bean from the same list the caller passed in, then redraws so the row
        // disappears.
        list.remove(bean);
        notifyDataSetChanged();

        // Tells other screens, by package id, that the package was deleted.
        UIHelper.startRefreshFacesPackage_del(AppContext.getApplication(), bean.getId());
    }
    
    public void setOnDownloadFacesPkgInterface(OnDownloadFacesPkgInterface onDownloadFacesPkgInterface) {
        this.onDownloadFacesPkgInterface = onDownloadFacesPkgInterface;
    }

    public class ViewHolder {
        ProgressBar bar;
        ImageView image;
        TextView nameTv;
        TextView detailTv;
        LinearLayout downloadLayout;
        Button downloadBtn;
    }
    
    public interface OnDownloadFacesPkgInterface {
    	/**
    	 * Receives the bean and position captured when the row was last bound, plus the tapped
    	 * download area.
    	 */
    	public void onDownload(FacesPackageBean bean, View view, int position);
    }

}
