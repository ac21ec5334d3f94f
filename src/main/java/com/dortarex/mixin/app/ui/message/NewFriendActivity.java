/*
 * Shows the logged-in user's pending friend requests and lets the user accept or refuse each one.
 * Loading is a round trip: getNewFriend queries the list on a background thread and packs the
 * outcome into a Message. handleNewFriend then applies that Message on the UI thread to the shared
 * newFriends list that the adapter displays. Accepting or refusing goes through goToEditContact in
 * the background and handleEditContact on the UI thread, which updates stored records and the
 * shared counter, then reloads the list. A broadcast receiver is registered at start and
 * unregistered in onDestroy, and it reloads the list when new invites are signalled.
 */
package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.NewFriendAdapter;
import com.dortarex.mixin.app.bean.NewFriend;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.MainFragment;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 新朋友列表
 */
@EActivity(R.layout.new_friend_list)
public class NewFriendActivity extends BaseActivity {
	
	private final String TAG = "NewFriendActivity";
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.lv_new_friend)
	ListView newFriendLv;
	@ViewById(R.id.tv_new_friend_no_data)
	TextView nodataTv;
	@ViewById(R.id.pb_head_progress)
	ProgressBar headBar;
	private NewFriendAdapter adapter;
	private long loginUserId;
	
	private Dialog mDialog;//等待dialog
	private RefreshListReceiver refreshListReceiver;
	/**
	 * Defaults to DEFAULT and is overwritten from the launching intent's entryType extra. goBack
	 * checks it to decide whether the main screen is started again.
	 */
	private int entryType = EnumType.EntryNewFriendType.DEFAULT.value;
	PullToRefreshView mPullToRefreshView;
	
	/**
	 * The adapter is built with this instance, so the list is cleared and refilled in place and
	 * never reassigned.
	 */
	private List<NewFriend> newFriends = new ArrayList<NewFriend>();
	
	@AfterViews
	void initView(){
		// The extra is read only when present, so a plain launch keeps the DEFAULT entry type.
		if (getIntent().hasExtra("entryType")) {
			entryType = getIntent().getExtras().getInt("entryType");
		}
		titleTv.setText(R.string.new_friend);
		loginUserId = ac.getLoginUserId();
		initReceiver();
		// The adapter is created in initSwipeListView, so that call must come before initListener,
		// which attaches listeners to the adapter.
		initSwipeListView();
		initListener();
		// Action 1 marks the first load and action 2 a pull refresh; the value travels in
		// msg.arg1, but handleNewFriend handles both actions the same way.
		getNewFriend(1);
		AppManager.getAppManager().addActivity(this);
	}
	private void initListener() {
		adapter.setOnAgreeBtClickListener(new NewFriendAdapter.onAgreeBtClickListener() {
			@Override
			public void onAgreeBtClick(View v, int position) {
				NewFriend newFriend = newFriends.get(position);
				if (newFriend != null) {
					// The server request runs in the background; the notice is saved to the
					// message list once the server accepts the request.
					goToEditContact(newFriend, EnumType.EditContactType.AGREE.value);
				}
			}

			@Override
			public void onDeleteClick(View v, int position) {
				// Only hides the pull-to-refresh container when the shared list is already empty;
				// while rows remain, this callback does nothing.
				if (newFriends != null && newFriends.size() == 0) {
					if (mPullToRefreshView != null) {
						// 没有数据，隐藏整个list
						mPullToRefreshView.setVisibility(View.GONE);
					}
				}
			}
		});
		adapter.setContentLongClickListener(new NewFriendAdapter.onContentLongClickListener() {
			@SuppressLint("HandlerLeak")
				@Override
			public boolean onContentLongClick(View v, final int position) {
				final NewFriend newFriend = newFriends.get(position);
				// 拒绝好友
				String message = getString(R.string.new_friend_delete_dialog_message, newFriend.getNickName());
				// The dialog helper receives the Handler below, which reacts only to a message
				// whose what is 1 and then sends the refuse request.
				UIHelper.showDialog(NewFriendActivity.this, 
						getString(R.string.dialog_title),
						message,
						2, new Handler() {

							@Override
							public void dispatchMessage(Message msg) {
								if (msg.what == 1) {
									if (newFriend != null) {
										//告诉服务器拒绝好友
										goToEditContact(newFriend, EnumType.EditContactType.REFUSE.value);
									}
								}
							}
				});
				// Returning true consumes the long click so no other click handling follows.
				return true;
			}
		});
	}
	private void initSwipeListView() {
		newFriendLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The ListView shows the no-data text whenever the adapter reports zero rows.
		newFriendLv.setEmptyView(nodataTv);
		adapter = new NewFriendAdapter(this, newFriends);
		newFriendLv.setAdapter(adapter);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.new_friend_pull_to_refresh_view);
		mPullToRefreshView.setFootRefreshDisable();
		if (mPullToRefreshView != null) {
			mPullToRefreshView.setOnScrollListener(new PullToRefreshView.OnScrollListener() {
				@Override
				public void onScroll(PullToRefreshView view) {
				}
			});

			// Pulling the header reloads with action 2; handleNewFriend ends the refresh animation
			// on both success and failure.
			mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					// 刷新页面
					getNewFriend(2);
				}
			});
		}
		
	}
	
	@Click(R.id.btn_back_btn)
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 查询新朋友列表
	 */
	@Background
	protected void getNewFriend(int action) {
		// Result codes are 99 with the fetched list and the action in arg1, or -1 with the
		// AppException; either way the Message goes to handleNewFriend on the UI thread.
		Message msg = Message.obtain();
		try{
			// Only requests in APPLY status are fetched, using the login user id cached in
			// initView.
			List<NewFriend> list = BusinessService.getBusinessService(ac).getNewFriendList(loginUserId,EnumType.FriendStatus.APPLY.value);
			msg.what = 99;
			msg.obj = list;
			msg.arg1 = action;
		}catch(AppException e){
			msg.what = -1;
			msg.obj = e;
			LogUtil.e(TAG, e.toString());
		}
		handleNewFriend(msg);
	}
	
	@UiThread
	protected void handleNewFriend(Message msg) {
		switch(msg.what){
		case 99:
			int action = msg.arg1;
			@SuppressWarnings("unchecked")
			List<NewFriend> friend2List = (List<NewFriend>)msg.obj;
			// The old entries are always cleared; rows are added when they come back, and a null
			// or empty result hides the view.
			newFriends.clear();
			if (friend2List != null && friend2List.size() > 0) {
				mPullToRefreshView.setVisibility(View.VISIBLE);
				newFriends.addAll(friend2List);
			} else {
				mPullToRefreshView.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
			
			// The header refresh is completed for every load, including the first, with a label
			// made of the loading string followed by the current month, day, hour and minute.
			if (mPullToRefreshView != null ) {
				mPullToRefreshView.onHeaderRefreshComplete(getResources().getString(R.string.message_getting) + StringUtils.formatMonthDayHourMinute(new Date()));
			}
			break;
		case -1:
			// Any exception raised while showing the toast, such as a failed cast of obj, is only
			// logged.
			try{((AppException)msg.obj).makeToast(this);} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			}
			if (mPullToRefreshView != null ) {
				mPullToRefreshView.onHeaderRefreshComplete(getResources().getString(R.string.message_getting) + StringUtils.formatMonthDayHourMinute(new Date()));
			}
			break;
		}
	}
	
	/**
	 * 告诉服务器拒绝或者接受好友
	 */
	@Background
	protected void goToEditContact(NewFriend newFriend,int editType) {
		Message msg = Message.obtain();
		// For an accept, a what=1 message opens the progress dialog before the request is sent; a
		// refuse is sent without one.
		if (editType == EnumType.EditContactType.AGREE.value) {
			Message dialogMsg = Message.obtain();
			dialogMsg.what = 1;
			handleEditContact(dialogMsg);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		try{
			params.put("contactID", newFriend.getContactId());
			params.put("status", editType);
			// identity uses the DISGUISE_PASSWORD value, the same value later passed to editView
			// for this contact.
			params.put("identity", EnumType.PasswordType.DISGUISE_PASSWORD.value);
			Result result = BusinessClient.getBusinessClient().editContact(ac, params);
			String errorCode = result.getErrorCode();
			if (errorCode != null) {
				// Success means the error code equals JSON_SUCCESS_CODE; any other code sends its
				// error text as a what=100 message.
				if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
					msg.what = 99;
					msg.obj = newFriend;
					msg.arg1 = editType;
					handleEditContact(msg);
				} else {
					msg.what = 100;
					msg.obj = result.getErrorMsg();
					handleEditContact(msg);
				}
			}
		}catch (AppException e) {
			LogUtil.e(TAG, e.toString());
			msg.what = -1;
			msg.obj = e;
			handleEditContact(msg);
		}
	}

	@UiThread
	void handleEditContact(Message msg) {
		// Message codes: 1 opens the progress dialog, 99 applies a successful edit, 100 shows the
		// server error text, and -1 toasts the exception. Each of the last three first dismisses
		// the dialog if one exists.
		if (msg.what == 1) {
			mDialog = UIHelper.createProgressBarDialog(NewFriendActivity.this, getString(R.string.dialog_loading));
			mDialog.show();
		} else if (msg.what == 99) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			NewFriend newFriend = (NewFriend) msg.obj;
			// 修改状态为已同意
			newFriend.setStatus(EnumType.FriendStatus.AGREE.value);
			BusinessService.getBusinessService(ac).updateNewFriend(loginUserId, newFriend);
			// 修改浏览状态
			BusinessService.getBusinessService(ac).editView(newFriend.getUserId(), newFriend.getFriendId(), EnumType.PasswordType.DISGUISE_PASSWORD.value);
			if (msg.arg1 == EnumType.EditContactType.AGREE.value) {
				//保存到消息列表
				UIHelper.saveNotifyToMessage(ac, newFriend);
			}
			// The shared new-friend counter drops by one for each successful edit; goBack later
			// resets it from the stored unread count.
			UIConfig.newFriendCount--;
			// Reloads the request list after the edit, then triggers the contact list refresh.
			getNewFriend(1);
			UIHelper.startRefreshContactList(ac);
		} else if (msg.what == 100) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showMessage(String.valueOf(msg.obj));
		} else if (msg.what == -1){
			if (mDialog != null) {
				mDialog.dismiss();
			}
			try{((AppException)msg.obj).makeToast(NewFriendActivity.this);
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			}
		}
	}
	
	private void goBack() {
		if (newFriends != null) {
			// Recomputes the counter from the stored unread count and passes it to the new-invite
			// refresh helper before the screen closes.
			UIConfig.newFriendCount = BusinessService.getBusinessService(ac).getNewFriendNotReadCount();
			UIHelper.startRefreshContactNewInvite(ac, UIConfig.newFriendCount);
		}
		// When the screen was opened from an invite, the main screen is started before this one
		// finishes.
		if (entryType == EnumType.EntryNewFriendType.FROM_INVITE.value) {
			startActivity(AnnotationUtil.get(MainFragment.class));
		}
		finish();
	}
	@Override
	public void onBackPressed() {
		// goBack runs first, so the counter is refreshed before the default back handling.
		goBack();
		super.onBackPressed();
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initReceiver, which initView calls once.
		unregisterReceiver(refreshListReceiver);
    }
	private void initReceiver() {
		refreshListReceiver = new RefreshListReceiver();
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_LIST");
		refreshFilter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE");
		refreshFilter.addAction("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH");
		registerReceiver(refreshListReceiver, refreshFilter);
	}

	private class RefreshListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context content, Intent intent) {
			String action = intent.getAction();
			// Only the new-invite action triggers a reload; the other two registered actions are
			// received but ignored.
			if ("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE".equals(action)) {
				getNewFriend(1);
			}
		}
	}
}
