/*
 * Binds a list of credit history entries to list rows, one row per IntegralDetail. getView
 * inflates a row layout only when no recycled view is offered, keeps its text views in a
 * ViewHolder stored as the view's tag, then fills in the entry's content, time and amount. The
 * change type picks which of two sign views is shown, so the same row layout can show either a
 * deduction or a gain.
 */
package com.dortarex.mixin.integral.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.integral.bean.IntegralDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:用户积分明细
 */
public class IntegralDetailAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * The constructor replaces this with the caller's list reference rather than a copy. Later
     * edits to that list therefore show up once notifyDataSetChanged is called.
     */
    private List<IntegralDetail> details = new ArrayList<IntegralDetail>();

    public IntegralDetailAdapter(Context context, List<IntegralDetail> details) {
        this.mContext = context;
        this.details = details;
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when entries are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflating with attachToRoot false lets the ListView attach the row itself while still
        // applying the parent's layout params. A recycled view instead reuses the holder found in
        // its tag and skips every findViewById lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.integral_detail_listview_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.integral_name);
            viewHolder.countTv = (TextView) convertView.findViewById(R.id.integral_total);
            viewHolder.timerTv = (TextView) convertView.findViewById(R.id.integral_timer);
            viewHolder.lineTv = (TextView) convertView.findViewById(R.id.integral_line);
            viewHolder.plus = (TextView) convertView.findViewById(R.id.integral_total_plus);
            viewHolder.subtract = (TextView) convertView.findViewById(R.id.integral_total_subtract);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        IntegralDetail detail = details.get(position);
        viewHolder.nameTv.setText(detail.getContent());
        viewHolder.timerTv.setText(detail.getCreated_at());

        // Each branch sets the visibility of both sign views, because a recycled row may still be
        // showing the other sign. Joining the number with the unit string produces text, so
        // setText(CharSequence) is called rather than the resource-id overload.
        if (detail.getChange_type() == EnumType.InviteChangeType.DESC.value) {
            viewHolder.subtract.setVisibility(View.VISIBLE);
            viewHolder.plus.setVisibility(View.GONE);
            viewHolder.countTv.setText((int) detail.getCredits() + mContext.getString(R.string.integral_name));
        } else if (detail.getChange_type() == EnumType.InviteChangeType.ASEC.value) {
            viewHolder.plus.setVisibility(View.VISIBLE);
            viewHolder.subtract.setVisibility(View.GONE);
            viewHolder.countTv.setText(detail.getCredits() + mContext.getString(R.string.integral_name));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView nameTv;
        TextView countTv;
        TextView timerTv;
        TextView lineTv;
        TextView plus;
        TextView subtract;
    }
}
