/*
 * Binds items that credits can be exchanged for to list rows, showing each item's name, its price
 * as a whole number and a picture loaded through Glide. Rows are recycled through a ViewHolder
 * kept in the view's tag, so inflation and view lookups happen once per row view rather than once
 * per bind.
 */
package com.dortarex.mixin.integral.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.integral.bean.IntegralExchange;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:积分兑换适配器
 */
public class IntegralExchangeAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<IntegralExchange> exchanges = new ArrayList<IntegralExchange>();

    /**
     * Stores the caller's list reference as given, so the adapter reads whatever that list holds
     * at the time getView runs.
     */
    public IntegralExchangeAdapter(Context context, List<IntegralExchange> exchanges) {
        this.mContext = context;
        this.exchanges = exchanges;
    }

    @Override
    public int getCount() {
        return exchanges.size();
    }

    @Override
    public Object getItem(int position) {
        return exchanges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.integra_exchange_listview_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.integral_exchange_goods_name);
            viewHolder.pointTv = (TextView) convertView.findViewById(R.id.integral_exchange_goods_point);
            viewHolder.imgeTv = (ImageView) convertView.findViewById(R.id.integral_exchange_goods_shop);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        IntegralExchange exchange = exchanges.get(position);
        viewHolder.nameTv.setText(exchange.getName());
        // The empty-string prefix makes the argument a String; the int passed alone would select
        // TextView's resource-id overload. The int cast narrows the price before display.
        viewHolder.pointTv.setText("" + (int) exchange.getPrice());
        // Glide replaces any earlier request bound to a recycled ImageView, so a row does not keep
        // a previous item's picture. The default drawable is shown while loading and again if the
        // load fails.
        Glide.with(mContext).load(exchange.getPicture()).placeholder(R.drawable.app_avatar_default)
                .error(R.drawable.app_avatar_default).into(viewHolder.imgeTv);
        return convertView;
    }

    static class ViewHolder {
        ImageView imgeTv;
        TextView nameTv;
        TextView pointTv;
    }
}
