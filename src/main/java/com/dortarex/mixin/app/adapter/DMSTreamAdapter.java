/*
 * Shows system notices as rows with a formatted creation time and either plain text or a link
 * card. When the content is detected as a link, StringUtils.textToLink turns it into JSON, which
 * JsonUtil parses into a map. The map supplies the body text and the link title. The map is also
 * stored as the tag of the card layout, so the single click listener passed to setOnclickListener
 * can read the tapped notice's data from the clicked view.
 */
package com.dortarex.mixin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SystemNoticeBean;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.util.List;
import java.util.Map;

public class DMSTreamAdapter extends BaseAdapter{

	
	private List<SystemNoticeBean> listBean;
	private Context mContext = null;
	private View.OnClickListener contentOnClickListener = null;
	public DMSTreamAdapter(Context context, List<SystemNoticeBean> snb) {
		super();
		this.listBean = snb;
		this.mContext = context;
	}
	
	/**
	 * Rows bound before this call keep whatever listener they already had, so it should be set
	 * before the list is shown.
	 */
	public void setOnclickListener(View.OnClickListener contentOnClickListener){
		this.contentOnClickListener = contentOnClickListener;
	}

	@Override
	public int getCount() {
		return listBean.size();
	}

	@Override
	public SystemNoticeBean getItem(int position) {
		return listBean.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dmstreamadapter, parent, false);
			// The ViewHolder constructor stores itself as the view's tag, which is why the lookup
			// below works for new and recycled views alike.
			viewHolder = new ViewHolder(convertView);
		}
		viewHolder = (ViewHolder) convertView.getTag();
		SystemNoticeBean bean = getItem(position);
		
		viewHolder.time.setText(UnitConversion.dateCurrentToDate(bean.getCreateTime(), null));
		
		// Link notices show the card; plain notices show the raw content and hide the card.
		if(StringUtils.isLink(bean.getContent())){
			viewHolder.rl_content.setVisibility(View.VISIBLE);
			String result = StringUtils.textToLink(bean.getContent());
			Map<String,Object> map = JsonUtil.json2Map(result);
			if(map.containsKey("content")){
				String content = map.get("content").toString().trim();
				viewHolder.tv_content.setText(content);
			}
			if(map.containsKey("linkUrl") && map.containsKey("title")){
				viewHolder.tv_link.setText(map.get("title").toString());
				// The click listener gets its notice data from this tag rather than from a
				// position.
				viewHolder.ll_content.setTag(map);
				viewHolder.ll_content.setOnClickListener(contentOnClickListener);
			}else{
				// A recycled row may still carry the tag and listener of an earlier link notice,
				// so both are cleared when the link or title key is missing.
				viewHolder.tv_link.setText("");
				viewHolder.ll_content.setTag(null);
				viewHolder.ll_content.setOnClickListener(null);
			}
			
		}else{
			viewHolder.tv_content.setText(bean.getContent());
			viewHolder.rl_content.setVisibility(View.GONE);
			
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		ImageView iv_head;
		TextView time;
		TextView tv_content;
		LinearLayout ll_content;
		ImageView iv_link_img;
		TextView tv_link;
		RelativeLayout rl_content;

		public ViewHolder(View view) {
			iv_head =(ImageView) view.findViewById(R.id.iv_head);
			time = (TextView) view.findViewById(R.id.time);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
			iv_link_img = (ImageView) view.findViewById(R.id.iv_link_img);
			tv_link = (TextView) view.findViewById(R.id.tv_link);
			rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
			view.setTag(this);
		}
	}

}
