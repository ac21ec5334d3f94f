/*
 * Supplies a strip of face-package icons, one per FacesPackageBean, and reports icon taps to
 * OnClickFacesListenner with the tapped position. The caller owns the list, can swap it with
 * setFootBeanList, and picks the highlighted icon with setDefaultSelected. Each getView call
 * reloads the icon through Glide, recolours its background from index, and binds the click
 * listener again.
 */
package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.FacesPackageBean;

import java.util.List;

public class MessageFooterAdapter extends BaseAdapter {

    private Context mContext;

    private List<FacesPackageBean> facesBeanList;

    /**
     * Position of the highlighted icon, where -1 means none. It starts at 0, so the first icon is
     * white until setDefaultSelected is called.
     */
    private int index;

    /**
     * Only the list reference changes here; the caller must call notifyDataSetChanged for the
     * strip to redraw.
     */
    public void setFootBeanList(List<FacesPackageBean> facesBeanList){
        this.facesBeanList = facesBeanList;
    }

    public MessageFooterAdapter(Context mContext, List<FacesPackageBean> facesBeanList) {
        this.mContext = mContext;
        this.facesBeanList = facesBeanList;
    }

    /**
     * This takes effect on the next getView pass, because nothing is refreshed here.
     */
    public void setDefaultSelected(int i){
        this.index = i;
    }

    @Override
    public int getCount() {
        return facesBeanList.size();
    }

    @Override
    public FacesPackageBean getItem(int position) {
        return facesBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FacesPackageBean bean = facesBeanList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.message_footer_list_item, parent, false);
            // The constructor stores the holder as the view's tag, which getTag below reads back.
            new ViewHolder(convertView);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Ids above zero load their own icon; other ids show the default footer icon.
        if(bean.getId()>0){
            // A failed load falls back to the default footer icon.
            Glide.with(mContext.getApplicationContext()).load(bean.getIcons_small()).error(R.drawable.footer_for_emotions_all).into(viewHolder.footerIv);
        }else{
            Glide.with(mContext.getApplicationContext()).load(R.drawable.footer_for_emotions_all).into(viewHolder.footerIv);
        }
        // With index 2, position 2 gets white and every other position gets the emotion-layout
        // colour. With index -1, every position gets that colour.
        if(index == -1){
            viewHolder.footerIv.setBackgroundColor(mContext.getResources().getColor(R.color.ll_message_emotion_lay));
        }else{
            if(index == position){
                viewHolder.footerIv.setBackgroundColor(Color.WHITE);
            }else{
                viewHolder.footerIv.setBackgroundColor(mContext.getResources().getColor(R.color.ll_message_emotion_lay));
            }
        }
        // The listener is set again on every bind so that a recycled view reports its current
        // position.
        viewHolder.footerIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickFacesListenner != null){
                    onClickFacesListenner.onClickFaces(view,position);
                }
            }

        });
        return convertView;
    }

    /**
     * footer整个listview的view持有者ViewHolder
     */
    private static class ViewHolder {
        private ImageView footerIv;

        public ViewHolder(View view) {
            this.footerIv = (ImageView) view.findViewById(R.id.footer_for_emotions_all);

            view.setTag(this);

        }
    }
    private OnClickFacesListenner onClickFacesListenner = null;

    public void setOnClickFacesListenner(MessageFooterAdapter.OnClickFacesListenner onClickFacesListenner) {
        this.onClickFacesListenner = onClickFacesListenner;
    }
    public interface OnClickFacesListenner{
        void onClickFaces(View convertView, int position);
    }

}
