/*
 * Fills a grid of face images in one of three display styles fixed by the type passed to the
 * constructor. The type picks which row layout is inflated and how each cell is bound. In the
 * SMALL style the last cell is a delete key and the other cells map face names to image resources.
 * In the BIG style each cell shows a drawable with an optional localized label. The LATELY style
 * mixes GIF drawables with named faces.
 */
package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.FacesBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;

import java.util.List;

public class FacesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<FacesBean> data;
    private int size = 0;
    /**
     * Compared against EnumType.DisPlayContentType values; it is never changed after construction,
     * so every recycled view has the layout that matches it.
     */
    int type;

    public FacesAdapter(Context context, List<FacesBean> data, int type) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        // getCount returns the size taken here. setData updates it.
        this.size = data.size();
        this.type = type;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only swaps the list and its cached size; the grid is not refreshed until
     * notifyDataSetChanged is called.
     */
    public void setData(List<FacesBean> data) {
        this.data = data;
        this.size = data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final FacesBean bean = data.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // The layout is chosen only when a view is first inflated, since recycled views
            // already have the right layout for this adapter's fixed type.
            if (type == EnumType.DisPlayContentType.SMALL.value) {
                convertView = inflater.inflate(R.layout.faces_image_list_item, null);
            } else if (type == EnumType.DisPlayContentType.BIG.value ||
                    type == EnumType.DisPlayContentType.LATELY.value) {
                convertView = inflater.inflate(R.layout.faces_big_image_list_item, null);
            } else if (type == EnumType.DisPlayContentType.LATELY.value) {
                convertView = inflater.inflate(R.layout.faces_mulity_image_list_item, null);
            }
            holder.img_face = (ImageView) convertView.findViewById(R.id.item_iv_face);
            holder.tv_faceName = (TextView) convertView.findViewById(R.id.faces_detail_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (type == EnumType.DisPlayContentType.SMALL.value) {
            holder.tv_faceName.setVisibility(View.GONE);
            // With a size of 21, only position 20 shows this image.
            if (position == size - 1) {//删除键
                holder.img_face.setImageResource(R.drawable.ffooter_for_delete);
            } else {// 表情
                // The page size is passed along with the name, so the same name is resolved
                // together with the size of the current page.
                int image = ImageTypeIcon.getImageByFaceName(bean.getFaceName(), size);
                holder.img_face.setImageResource(image);
            }
        } else if (type == EnumType.DisPlayContentType.BIG.value) {
            // The label is considered only when the hasEmojiName flag equals "yes", ignoring case.
            if (!TextUtils.isEmpty(bean.getHasEmojiName()) && bean.getHasEmojiName().toLowerCase().equals("yes")) {
                String emojiName = FacesDataPageUtil.getInstace().getFaceName(bean);

                if (FacesDataPageUtil.getInstace().isEnvEnglish()) {
                    // INVISIBLE rather than GONE keeps the label's space, so cells stay the same
                    // height in English.
                    holder.tv_faceName.setVisibility(View.INVISIBLE);
                } else {
                    holder.tv_faceName.setVisibility(View.VISIBLE);
                    holder.tv_faceName.setText(emojiName);
                }

            } else {
                holder.tv_faceName.setVisibility(View.GONE);
            }
            holder.img_face.setImageDrawable(bean.getDrawable());
        } else if (type == EnumType.DisPlayContentType.LATELY.value) {
            holder.tv_faceName.setVisibility(View.INVISIBLE);

            // GIF entries carry their own drawable; other entries are looked up by face name, and
            // an entry with neither keeps whatever image the recycled view held.
            if (!TextUtils.isEmpty(bean.getEmojiType()) && bean.getEmojiType().equals(UIConfig.FACES_TYPE_GIF)) {
                holder.img_face.setImageDrawable(bean.getDrawable());
            } else if (!TextUtils.isEmpty(bean.getFaceName())) {
                int image = ImageTypeIcon.getImageByFaceName(bean.getFaceName(), size);
                holder.img_face.setImageResource(image);
            }
        }
        return convertView;
    }

    class ViewHolder {
        public TextView tv_faceName;
        public ImageView img_face;
    }
}
