/*
 * Binds a list of group notifications to rows that show the group avatar, the group name, a line
 * naming who acted, and either accept and reject controls or a fixed result label. getView
 * recycles row views through a ViewHolder kept in the view tag, picks the avatar source by network
 * state, then chooses which panel to show from the info type and the apply or action type. Taps on
 * the accept and reject controls go to one registered callback along with the row position, and
 * the check-box column follows the map passed to setCheckState.
 */
package com.dortarex.mixin.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.friend.bean.FriendCircleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友通知数据适配器
 */
public class FriendNotifyAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<FriendCircleInfo> infos = new ArrayList<FriendCircleInfo>();
	/**
	 * Maps list position to checked state; a non-empty map shows the check box on every row, an
	 * empty map hides them all, and null leaves each box as the recycled row had it.
	 */
	private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();

	/**
	 * The list is kept by reference, so getCount and getView read the caller's current contents.
	 */
	public FriendNotifyAdapter(Context mContext, List<FriendCircleInfo> infos) {
		this.mContext = mContext;
		this.infos = infos;
	}

	/**
	 * 设置checkbox选择状态
	 * 
	 * @param checkStateList
	 */
	public void setCheckState(Map<Integer, Boolean> checkStateList) {
		// The map replaces the current one and takes effect on rows bound after this call, such as
		// after notifyDataSetChanged.
		this.checkStateList = checkStateList;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row is inflated and searched for its child views; a recycled row brings its
		// holder back through the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.friend_circle_notify_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.avatarIv = (ImageView) convertView
					.findViewById(R.id.friend_circle_notify_pic);
			viewHolder.groupName = (TextView) convertView
					.findViewById(R.id.friend_circle_group_name);
			viewHolder.dealer = (TextView) convertView
					.findViewById(R.id.tv_friend_circle_notify_deal_person);
			viewHolder.hasResult = (LinearLayout) convertView
					.findViewById(R.id.ll_friend_circle_apply_fv_has_result);
			viewHolder.waitResult = (LinearLayout) convertView
					.findViewById(R.id.ll_friend_circle_apply_fv_wait_result);
			viewHolder.btn_hasResult = (Button) convertView
					.findViewById(R.id.btn_friend_circle_has_result);
			viewHolder.btn_yes = (LinearLayout) convertView
					.findViewById(R.id.btn_friend_circle_wait_apply);
			viewHolder.btn_no = (LinearLayout) convertView
					.findViewById(R.id.btn_friend_circle_reject_apply);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.check_friend_circle_notify);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final FriendCircleInfo info = infos.get(position);
		if (info != null) {
			// When online, the avatar is fetched from the address built from the avatar field,
			// with the default group picture used as both placeholder and error image.
			if (NetworkHelper.isNetConnected(mContext)) {
				Glide.with(mContext)
						.load(ControlVersion.getHttpHeaderAddress(info
								.getGroupAvatar()))
						.placeholder(R.drawable.app_avatar_group)
						.error(R.drawable.app_avatar_group)
						.into(viewHolder.avatarIv);
			} else {
				// When offline, the avatar is read from the local group avatar directory: any '?'
				// in the file name becomes '-', and ".jpg" is added when it is missing, so a name
				// "g?v=2" becomes "g-v=2.jpg" in that directory.
				String filePath = AppConfig.GROUP_AVATAR_DIR
						+ FileUtils.getFileName(info.getGroupAvatar()).replace(
								"?", "-");
				if (!filePath.endsWith(".jpg")) {
					filePath += ".jpg";
				}
				Glide.with(mContext).load(filePath)
				.error(R.drawable.app_avatar_group).into(viewHolder.avatarIv);
			}

			viewHolder.groupName.setText(info.getGroupName());
			// APPLY rows name the inviter, and the apply state decides between the pending
			// controls and a result label.
			if (info.getInfoType() == EnumType.GroupNotifyType.APPLY.value) {
				viewHolder.dealer.setText(mContext.getString(
						R.string.friend_circle_notify_apply_ower,
						info.getInviteName()));
				if (info.getAgreenType() == EnumType.GroupApplyType.WAITRESULT.value) {
					viewHolder.waitResult.setVisibility(View.VISIBLE);
					viewHolder.hasResult.setVisibility(View.GONE);
					// Both controls report through the same callback with this row's position, so
					// the receiver tells accept from reject by the view it is passed.
					viewHolder.btn_yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (listenner != null) {
								listenner.onContentClick(v, position);
							}
						}
					});
					viewHolder.btn_no.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (listenner != null) {
								listenner.onContentClick(v, position);
							}
						}
					});
				} else if (info.getAgreenType() == EnumType.GroupApplyType.APPLIED.value) {
					viewHolder.hasResult.setVisibility(View.VISIBLE);
					viewHolder.waitResult.setVisibility(View.GONE);
					viewHolder.btn_hasResult
							.setText(mContext
									.getString(R.string.friend_circle_apply_already));
				} else if (info.getAgreenType() == EnumType.GroupApplyType.REJECTED.value) {
					viewHolder.hasResult.setVisibility(View.VISIBLE);
					viewHolder.waitResult.setVisibility(View.GONE);
					viewHolder.btn_hasResult
							.setText(mContext
									.getString(R.string.friend_circle_reject_already));
				}
			} else if (info.getInfoType() == EnumType.GroupNotifyType.NOTICE.value) {
				viewHolder.dealer.setText(mContext.getString(
						R.string.friend_circle_notify_deal_ower,
						info.getActionName()));
				// NOTICE rows always show the result label with the actor's name, and the label
				// text depends on whether the action was a kick or a dissolve.
				viewHolder.waitResult.setVisibility(View.GONE);
				viewHolder.hasResult.setVisibility(View.VISIBLE);
				if (info.getActionType() == EnumType.GroupNotifyQuit.KICK.value) {
					viewHolder.btn_hasResult
							.setText(mContext
									.getString(R.string.friend_circle_quit_already));
				} else if (info.getActionType() == EnumType.GroupNotifyQuit.DISSOLVE.value) {
					// 解散
					viewHolder.btn_hasResult
							.setText(mContext
									.getString(R.string.friend_circle_dissolve_already));
				}
			}
		}
		// A position missing from the map shows unchecked but visible; for example, the map
		// {0=true} checks row 0 and leaves row 3 unchecked.
		if (checkStateList != null && checkStateList.size() > 0) {
			if (checkStateList.get(position) != null) {
				viewHolder.checkBox.setChecked(checkStateList.get(position));
			} else {
				viewHolder.checkBox.setChecked(false);
			}
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		} else if (checkStateList != null && checkStateList.size() == 0) {
			viewHolder.checkBox.setChecked(false);
			viewHolder.checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so that a recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView avatarIv;
		TextView groupName;
		TextView dealer;
		CheckBox checkBox;
		LinearLayout hasResult;
		LinearLayout waitResult;
		Button btn_hasResult;
		LinearLayout btn_yes;
		LinearLayout btn_no;
	}

	/**
	 * One listener serves the accept and reject controls; while it is null, taps are ignored.
	 */
	private onApplyAskClickListenner listenner = null;

	public void setOnApplyAskClickListenner(
			onApplyAskClickListenner listenner) {

		this.listenner = listenner;
	}

	public interface onApplyAskClickListenner {
		/**
		 * paramInt is the adapter position of the tapped row.
		 */
		public void onContentClick(View v, int paramInt);
	}
}
