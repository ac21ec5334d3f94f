/*
 * Shows the user's friend-circle notifications from the local database and lets them accept or
 * reject group applications, filter the list, and delete rows in a multi-select edit mode. Every
 * database and network call runs on a cached thread pool and reports back through one Handler by
 * message code. The Handler then updates the shared row list, the adapter and the buttons on the
 * main thread. Edit mode keeps its state in editFlag, selectFlag, a position-to-checked map and a
 * list of selected rows, which the click handlers keep in step. A broadcast or the initial create
 * reloads local data and fetches remote notifications, and leaving the screen returns the count of
 * untreated invitations.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.adapter.FriendNotifyAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleInfo;
import com.dortarex.mixin.friend.bean.FriendCircleInfoList;
import com.dortarex.mixin.friend.db.FriendCircleNotifyDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendCircleNotify extends BaseActivity implements View.OnClickListener ,FriendNotifyAdapter.onApplyAskClickListenner,AdapterView.OnItemClickListener,AbsListView.OnScrollListener{

	private Button btn_back,btn_edit,btn_select,btn_delete;
	private Dialog mDialog = null;
	private PopupWindow window = null;
	private View popupwindow_right = null;
	private LinearLayout noticLv_has = null;
	private LinearLayout noticLv_none = null;
	private LinearLayout notify_select = null;
	private ListView listView = null;
	private FriendNotifyAdapter adapter = null;
	/**
	 * Login user id read in onCreate; it scopes every notification query, update and deletion
	 * below.
	 */
	private long userId = 0;
	private FriendCircleNotifyDb db = null;
	private FriendGroupDB friendGRoupDb = null;
	/**
	 * Set by selectAllNotify and cleared by cancleAllNotify; together with the selection size it
	 * decides whether the select-all button selects or clears.
	 */
	private boolean selectFlag = false;
	/**
	 * True while the checkbox edit mode is active; onItemClick ignores row taps when it is false.
	 */
	private boolean editFlag = false;
	/**
	 * Same instance the adapter was built with, so it is only refilled in place (clear and addAll)
	 * or trimmed with remove, never reassigned.
	 */
	private List<FriendCircleInfo> list = new ArrayList<FriendCircleInfo>();
	/**
	 * Keyed by list position, not by row, so the entries refer to whatever row now sits at that
	 * position after a reload.
	 */
	private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
	/**
	 * Rows chosen for deletion; the contains checks in onItemClick keep each row in it at most
	 * once.
	 */
	private List<FriendCircleInfo> mSelect_notify = new ArrayList<FriendCircleInfo>();
	/**
	 * Codes for handler messages: getLocalData sends 3, answerApply sends 4 to 9 or -1, and
	 * getRemoteData sends 99, 100 or -1.
	 */
	private static final int RESULT_GETLOCAL_DATA_OVER = 3;
	private static final int RESULT_CIRCLE_NOT_EXIST = 4;
	private static final int RESULT_INVITE_NOT_EXIST = 5;
	private static final int RESULT_ALREADY_IN_CIRCLE = 6;
	private static final int RESULT_APPLY_ACCEPTED = 7;
	private static final int RESULT_APPLY_REJECTED = 8;
	private static final int FRIEND_CIRCLE_COUNT_HAS_REACHED_ITS_LIMIT = 9;
	private static final int RESULT_GET_GROUP_DETAIL_SUCCESS = 16;
	private static final int RESULT_GROUP_NOTIFY = 1019;
	private newGroupReceiver groupReceiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_circle_notify_listview);

		// The two database helpers are created before initReceiver, initView and initData, because
		// the worker threads started by initData read db at once.
		userId = ac.getLoginUserId();
		db = new FriendCircleNotifyDb(ac);
		friendGRoupDb = new FriendGroupDB(ac);
		initReceiver();
		initView();
		initData();
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * Binds the views and wires all click callbacks to this activity; it must run before initData
	 * because the handler writes to these views and to the adapter.
	 */
	private void initView() {
		btn_edit = (Button) findViewById(R.id.btn_right_bt);
		btn_back = (Button) findViewById(R.id.btn_back_btn);
		btn_select = (Button) findViewById(R.id.friend_circle_select_all_btn);
		btn_delete = (Button) findViewById(R.id.friend_circle_select_delete_btn);
		noticLv_has = (LinearLayout) findViewById(R.id.fl_friend_circle_has_notice);
		noticLv_none = (LinearLayout) findViewById(R.id.fl_friend_circle_hasno_notice);
		notify_select = (LinearLayout) findViewById(R.id.ll_friend_circle_select_notify);
		listView = (ListView) findViewById(R.id.friend_circle_nofiy_info_listview);
		
		// Shown at start; the local-data handler hides it again when no row can be deleted.
		btn_edit.setVisibility(View.VISIBLE);
		btn_edit.setBackgroundResource(R.drawable.app_head_nitify_select);
		//set Listener
		btn_back.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		btn_delete.setOnClickListener(this);

		//init the adapter and set adapter for listview
		adapter = new FriendNotifyAdapter(this,list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		adapter.setOnApplyAskClickListenner(this);
	}

	
	/**
	 * The local load gives a fast first display; the remote fetch saves new notifications and then
	 * triggers a second local load through code 99. Both run in the pool, so their results can
	 * arrive in either order, and each result replaces the whole list.
	 */
	private void initData() {
		//default data of notification box list
		getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
		getRemoteData();
	}

	/**
	 * Created as a field of the activity, so it handles messages on the main thread; every view,
	 * list and dialog change from background work goes through here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT_GETLOCAL_DATA_OVER: // data read from the local DB
				//clean list data for multiple reading
				list.clear();

				List<FriendCircleInfo> newList = (List<FriendCircleInfo>) msg.obj;
				// Counts rows still waiting for an answer; those cannot be deleted. If every row
				// is waiting, for example 3 of 3, the edit button and selection bar are hidden. An
				// empty result gives 0 == 0 and hides them as well.
				int friendCircleInfoSize = 0;
				for(FriendCircleInfo friendCircleInfo : newList){
					if(friendCircleInfo.getAgreenType() == EnumType.GroupApplyType.WAITRESULT.value){
						friendCircleInfoSize += 1;
					}
				}
				if(friendCircleInfoSize == newList.size()){
					btn_edit.setVisibility(View.GONE);
					notify_select.setVisibility(View.GONE);
				}else{
					btn_edit.setVisibility(View.VISIBLE);
				}
				// A non-empty result swaps the empty placeholder for the list; an empty one shows
				// the placeholder.
				if(null != newList && newList.size() > 0){
					noticLv_has.setVisibility(View.VISIBLE);
					noticLv_none.setVisibility(View.GONE);
					list.addAll(newList);
					adapter.notifyDataSetChanged();
				}else{
					btn_edit.setVisibility(View.GONE);
					noticLv_none.setVisibility(View.VISIBLE);
					noticLv_has.setVisibility(View.GONE);
				}
				break;
			// For this case answerApply has already deleted the local apply row and put its
			// FriendCircleInfo in msg.obj, so the row is removed from the list by object without a
			// reload.
			case RESULT_CIRCLE_NOT_EXIST:					
				if(mDialog!=null){
					mDialog.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.friend_circle_hasnot_exist_already));
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				
				break;
			case RESULT_INVITE_NOT_EXIST:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				// Same removal as above, but this case also reloads the list from the database
				// afterwards.
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				ac.showToastShortCenter(getString(R.string.friend_circle_invite_isnot_exist));
				//after selecting from Local, it will refresh the page
				getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);

				break;
			case RESULT_ALREADY_IN_CIRCLE:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.friend_circle_you_hasin_already));
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();

				break;
			// The worker has already written the accepted state to the database, so a reload
			// redraws the row with its new state.
			case RESULT_APPLY_ACCEPTED:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.friend_circle_apply_already));
				//after selecting from Local, it will refresh the page
				getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);

				break;
			case RESULT_APPLY_REJECTED:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				ac.showToastShortCenter(getString(R.string.friend_circle_reject_already));
				//after selecting from Local, it will refresh the page
				getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
				break;
			// Sent by answerApply or getRemoteData on failure; a toast is shown only when an
			// AppException is attached, and the list is reloaded either way.
			case -1:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				if (msg.obj != null) {
					((AppException) msg.obj).makeToast(FriendCircleNotify.this);
				}
				//after selecting from Local, it will refresh the page
				getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
				break;
			// The worker deleted the local apply row, so only the in-memory row is dropped here.
			case FRIEND_CIRCLE_COUNT_HAS_REACHED_ITS_LIMIT:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				ac.showToastShortCenter(getString(R.string.friendcircle_member_count_has_reached_its_limit));

				break;
			// Carries the group id as a Long; saves a join-success prompt as a message of that
			// group for the login user.
			case RESULT_GET_GROUP_DETAIL_SUCCESS:
				long groupID = (Long) msg.obj;
				String content = ac.getResources().getString(R.string.prompt_you_join_group_success);
				UIHelper.saveNotifyToGroupMessage(ac, groupID, "", null, ac.getLoginUserId(), content);
				break;
			// Remote notifications were saved to the database, so the list is rebuilt from local
			// data.
			case 99:
				getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
				
				if(mDialog!=null){
					mDialog.dismiss();
				}
				break;
			// The server answered with a non-success code; msg.obj holds its error message string.
			case 100:
				if(mDialog!=null){
					mDialog.dismiss();
				}
				showShortToast((String) msg.obj);
				//after selecting from Local, it will refresh the page
				getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
				
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The right header button toggles edit mode. With no rows it only sets editFlag, so the
		// next tap takes the cancel branch and resets the state.
		switch (v.getId()) {
		case R.id.btn_back_btn:
			KeyBack();
			break;
		case R.id.btn_right_bt:
			if(editFlag){
				btn_edit.setBackgroundResource(R.drawable.app_head_nitify_select);
				cancleEditNotify();
			}else{
				if(null != list && list.size() > 0){
					btn_edit.setBackgroundResource(R.drawable.app_head_nitify_be_select);
					editNotify();
				}else{
					editFlag = true;
				}
			}
			break;
		case R.id.friend_circle_select_all_btn:
			// Clears the selection when every row is already selected or select-all was used last;
			// otherwise it selects every row that is not waiting for an answer.
			if(mSelect_notify.size()==list.size()||selectFlag){
				cancleAllNotify();
			}else{
				selectAllNotify();
			}			
			break;
		case R.id.friend_circle_select_delete_btn:
			delectSelectNotify();
			break;
		// Each popup entry resets the selection and edit mode, loads the matching subset from the
		// database, and closes the popup stored in window by buildPopupWindow.
		case R.id.friend_circle_notify_wait_popupwindow:
			clearStatus();
			getLocalData(EnumType.GroupNotifyType.APPLY.value,EnumType.GroupNotifySelectType.WAITDEAL.value);
			window.dismiss();
			break;
		case R.id.friend_circle_notify_deal_popupwindow:
			clearStatus();
			getLocalData(EnumType.GroupNotifyType.APPLY.value,EnumType.GroupNotifySelectType.HASDEAL.value);
			window.dismiss();
			break;
		case R.id.friend_circle_notify_other_popupwindow:
			clearStatus();
			getLocalData(EnumType.GroupNotifyType.NOTICE.value,EnumType.GroupNotifySelectType.OTHER.value);
			window.dismiss();
			break;
		case R.id.friend_circle_notify_all_popupwindow:
			clearStatus();
			getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
			window.dismiss();
			break;
		default:
			break;
		}
	}
/**
 * if you selected a kind of popupwindow OR clicked the button-select,it will cancel the click effects of other buttons
 */
	public void clearStatus(){
		cancleAllNotify();
		cancleEditNotify();
		if(!editFlag){
			btn_edit.setBackgroundResource(R.drawable.app_head_nitify_select);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if(editFlag){
			//Multiple selection box
			CheckBox box = (CheckBox) v.findViewById(R.id.check_friend_circle_notify);
			FriendCircleInfo info = (FriendCircleInfo) (parent.getAdapter().getItem(position));
			if(EnumType.GroupApplyType.WAITRESULT.value == info.getAgreenType()){
				ac.showToastShortCenter(getString(R.string.friend_notify_edit_prompt));
			}else{	
				// A position without an entry counts as unchecked. editNotify and selectAllNotify
				// put one in for each row of the list.
				if(Boolean.TRUE.equals(checkStateList.get(position))){
					checkStateList.remove(position);
					checkStateList.put(position, false);
					if(mSelect_notify.contains(info)){
						mSelect_notify.remove(info);
					}
				}else{
					checkStateList.remove(position);
					checkStateList.put(position, true);
					if(!mSelect_notify.contains(info)){
						mSelect_notify.add(info);
					}
				}
				adapter.setCheckState(checkStateList);
				adapter.notifyDataSetChanged();
			}
			//the constraint of display text of button
			if(mSelect_notify.size() > 0){
				if(mSelect_notify.size()==list.size()){
					btn_select.setText(getString(R.string.mixin_select_all_cancel));
				}else{
					btn_select.setText(getString(R.string.mixin_select_all));
				}
				btn_delete.setText(getString(R.string.mixin_delete_all,mSelect_notify.size()));
			}else{
				btn_delete.setText(getString(R.string.mixin_delete_one));
				btn_select.setText(getString(R.string.mixin_select_all));
			}
		}

	}

	
	/**
	 * Called by the adapter from a row's accept or reject button. The progress dialog shown here
	 * is dismissed by the handler on every code answerApply can send.
	 */
	public void onContentClick(View v,int position) {

		switch (v.getId()) {
		case R.id.btn_friend_circle_wait_apply:
			mDialog = UIHelper.createProgressBarDialog(this,
					getString(R.string.dialog_loading));
			mDialog.show();
			answerApply(EnumType.GroupAnswerType.APPLY.value,position);

			break;
		case R.id.btn_friend_circle_reject_apply:
			mDialog = UIHelper.createProgressBarDialog(this,
					getString(R.string.dialog_loading));
			mDialog.show();
			answerApply(EnumType.GroupAnswerType.REJECT.value,position);
			break;
		default:
			break;
		}	
	}

	//selectAll
	private void selectAllNotify(){
		// Rows waiting for an answer get false and stay out of the selection. For example, 5 rows
		// with 2 waiting give 3 selected and a delete count of 3, while selectFlag still becomes
		// true.
		mSelect_notify.clear();
		if(null != list && list.size() > 0){
			for (int i = 0; i < list.size(); i++) {
				if (checkStateList.containsKey(i)) {
					checkStateList.remove(i);
				}
				boolean isAgree = false;
				if(!(EnumType.GroupApplyType.WAITRESULT.value == list.get(i).getAgreenType())){
					isAgree = true;
					mSelect_notify.add(list.get(i));
				}
				checkStateList.put(i, isAgree);
				adapter.setCheckState(checkStateList);
			}
			adapter.notifyDataSetChanged();
			btn_delete.setText(getString(R.string.mixin_delete_all,mSelect_notify.size()));
			btn_select.setText(getString(R.string.mixin_select_all_cancel));		
			selectFlag = true;
		}
	}

	//cancleAll
	private void cancleAllNotify(){
		// Puts an explicit false for every position and resets both button labels; with an empty
		// list it only hides the edit button.
		mSelect_notify.clear();
		if(null != list && list.size() > 0){
			selectFlag = false;
			for (int i = 0; i < list.size(); i++) {
				if (checkStateList.containsKey(i)) {
					checkStateList.remove(i);
				}
				checkStateList.put(i, false);
				mSelect_notify.remove(list.get(i));
				adapter.setCheckState(checkStateList);
			}
			adapter.notifyDataSetChanged();
			btn_delete.setText(getString(R.string.mixin_delete_one));
			btn_select.setText(getString(R.string.mixin_select_all));
			selectFlag = false;
		}else{
			btn_edit.setVisibility(View.GONE);
		}

	}

	//delete selected items and display a prompt if nothing has been selected
	private void delectSelectNotify(){
		// APPLY rows are deleted by apply id and NOTICE rows by notice id; rows of any other type
		// are left in the database.
		if(null != mSelect_notify && mSelect_notify.size() > 0){
			for(int i=0;i < mSelect_notify.size();i++){
				FriendCircleInfo info = mSelect_notify.get(i);
				if(info.getInfoType() == EnumType.GroupNotifyType.APPLY.value){
					db.deleteSelect(userId, info.getApplyID(), info.getInfoType());
				}else if(info.getInfoType() == EnumType.GroupNotifyType.NOTICE.value){
					db.deleteSelect(userId, info.getNoticeID(), info.getInfoType());
				}
			}
		}else{
			ac.showToastShortCenter(getString(R.string.friend_file_select_file_is_notify));
		}
		
		// The selection is still unchanged at this point, so the label shows the count that was
		// just deleted; cancleAllNotify resets it below.
		if(mSelect_notify.size() > 0){
			btn_delete.setText(getString(R.string.mixin_delete_all,mSelect_notify.size()));
		}else{
			btn_delete.setText(getString(R.string.mixin_delete_one));
		}
		// The reload is asynchronous, so cancleAllNotify runs on the old rows, and the handler
		// refills list later.
		getLocalData(EnumType.GroupNotifyType.DEFAULT.value,EnumType.GroupNotifySelectType.ALL.value);
		cancleAllNotify();
	}

	/**
	 * Starts edit mode with an empty selection and shows the select-all and delete bar.
	 */
	public void editNotify() {	
		mSelect_notify.clear();
		// Gives every row an explicit false entry for onItemClick.
		for(int i = 0 ; i < list.size(); i++) {
			if (checkStateList.containsKey(i)) {
				checkStateList.remove(i);
			}
			checkStateList.put(i, false);
		}
		adapter.setCheckState(checkStateList);
		adapter.notifyDataSetChanged();	
		notify_select.setVisibility(View.VISIBLE);
		editFlag = true;
	}

	/**
	 * Leaves edit mode: it empties the map and the selection, hides the bar and restores both
	 * button labels.
	 */
	public void cancleEditNotify() {	
		mSelect_notify.clear();
		for(int i = 0 ; i < list.size(); i++) {
			checkStateList.clear();
		}
		adapter.setCheckState(checkStateList);
		adapter.notifyDataSetChanged();	
		notify_select.setVisibility(View.GONE);
		editFlag = false;
		btn_delete.setText(getString(R.string.mixin_delete_one));
		btn_select.setText(getString(R.string.mixin_select_all));
	}
	/**
	 * Answers a group application: accept or reject it
	 * @param type answer type, EnumType.GroupAnswerType APPLY or REJECT
	 * @param position position of the notification in the list
	 */
	public void answerApply(final int type,final int position) {
		// The message is taken on the calling thread but filled on the worker; it is sent once at
		// the end whatever branch ran.
		final Message msg = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {

				try {
					Map<String,Object> params = new HashMap<String, Object>();
					// The row is read from list by position when the worker runs, not when the
					// button was tapped.
					params.put("groupID", list.get(position).getGroupID());
					params.put("fromID", list.get(position).getInviteID());
					params.put("toID", ac.getLoginUserId());
					params.put("type", type);
					params.put("identity", EnumType.FriendCircleVisible.VISIBLE.value);
					params.put("applyID", list.get(position).getApplyID());
					
					Result result = BusinessClient.getBusinessClient().answerOtherMemberApply(ac, params);
					
					// On success an accept marks the apply row applied, makes the user visible in
					// the group's local record and refreshes the local friend-circle list. It
					// passes that refresh a prepared code 16 message carrying the group id. A
					// reject marks the row rejected.
					if(result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)){	
						if(type == EnumType.GroupAnswerType.APPLY.value){
							msg.what = RESULT_APPLY_ACCEPTED;
							db.updateAnswerState(userId,list.get(position).getApplyID(),EnumType.GroupApplyType.APPLIED.value);
							friendGRoupDb.updateGroup_identity(userId,list.get(position).getGroupID(),EnumType.FriendCircleVisible.VISIBLE.value);
							UIHelper.updateLocalFriendCircleList(ac, handler.obtainMessage(RESULT_GET_GROUP_DETAIL_SUCCESS, list.get(position).getGroupID()));
						}else if(type == EnumType.GroupAnswerType.REJECT.value){
							db.updateAnswerState(userId,list.get(position).getApplyID(),EnumType.GroupApplyType.REJECTED.value);
							msg.what = RESULT_APPLY_REJECTED;
						}					
						// The shared pending-application counter drops by one for both accept and
						// reject.
						UIConfig.newGroupApplyCount--;
					}else if(result.getErrorCode().equals("1505")){
						db.deleteSelect(userId, list.get(position).getApplyID(), EnumType.GroupNotifyType.APPLY.value);
						FriendCircleInfo info = list.get(position);
						msg.obj = info;
						msg.what = RESULT_CIRCLE_NOT_EXIST;
					}else if(result.getErrorCode().equals("1508")){
						db.deleteSelect(userId, list.get(position).getApplyID(), EnumType.GroupNotifyType.APPLY.value);
						msg.obj = list.get(position);
						msg.what = RESULT_INVITE_NOT_EXIST;
					}else if(result.getErrorCode().equals(UIConfig.FRIEND_CIRCLE_YOU_HAS_EXIST)){
						db.deleteSelect(userId, list.get(position).getApplyID(), EnumType.GroupNotifyType.APPLY.value);
						msg.obj = list.get(position);
						msg.what = RESULT_ALREADY_IN_CIRCLE;
					}else if(result.getErrorCode().equals(UIConfig.FRIEND_CIRCLE_INVITE_HAS_REACHED_ITS_LIMIT)){
						FriendCircleInfo info =  list.get(position);
						db.deleteSelect(ac.getLoginUserId(),info.getApplyID(),EnumType.GroupNotifyType.APPLY.value);
						msg.obj = info;
						msg.what = FRIEND_CIRCLE_COUNT_HAS_REACHED_ITS_LIMIT;
					}else{
						LogUtil.e("FriendCircleNotify", "answerApply result: "+result.getErrorMessage());
						msg.what = -1;
					}				
				} catch (AppException e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		});	
	}

	/**
	 * gain the local Data from database
	 * @param infoType notification type
	 * @param condition selection condition
	 */
	private void getLocalData(final int infoType, final int condition){
		// With the ALL condition infoType is ignored and every notification of the user is read;
		// any other condition filters by infoType and condition.
		final Message msg = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {
				List<FriendCircleInfo> infoList = new ArrayList<FriendCircleInfo>();

				if(condition == EnumType.GroupNotifySelectType.ALL.value){
					//Query by type from the user notifies to receive all the information from the database
					infoList = db.getFriendCircle_All(userId);
				}else{
					//Query by type from the user notifies to receive information from the database
					infoList = db.getFriendCircle_select(userId,infoType,condition);
				}
				msg.what = RESULT_GETLOCAL_DATA_OVER;
				msg.obj = infoList;
				handler.sendMessage(msg);
			}
		});	
	}

	private void getRemoteData() {
		// Fetches notifications with no parameters. On success it saves them for the user and
		// sends 99; otherwise it sends 100 with the server's message, and an AppException sends
		// -1.
		final Message msg = handler.obtainMessage();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				try {
					FriendCircleInfoList infoList = BusinessClient.getBusinessClient().getFriendCircleNotify(ac, null);
					if (infoList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {

						BusinessService.getBusinessService(ac).saveFriendCircleInfoList(
								infoList, userId);
						//after selecting from Local, it will refresh the page
						msg.what = 99;
						handler.sendMessage(msg); 
					} else {
						msg.what = 100;
						msg.obj = infoList.getErrorMsg();
						handler.sendMessage(msg);
					}
				} catch (AppException e) {
					msg.what = -1;
					handler.sendMessage(msg);
				}

			}
		});
	}
	
	/**
	 * Builds a focusable popup that fills the screen, inflates the given layout into it and shows
	 * it anchored at the top right of parent. It returns the inflated view so the caller can
	 * attach click listeners to its entries, which onClick then handles by id.
	 */
	public View buildPopupWindow(View parent,int popupwindow){
		window = new PopupWindow(ac);
		//get display metrics
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		//get the popupwindow with specified size
		window.setWidth(LayoutParams.MATCH_PARENT); 		
		window.setHeight(LayoutParams.MATCH_PARENT);
		//view
		View view = getLayoutInflater().inflate(popupwindow,null);
		window.setContentView(view);
		window.setFocusable(true);

		//set the background of the PopupWindow (be sure to set it up, otherwise the menu cannot be closed)
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		window.setBackgroundDrawable(dw);
		//display location :view parent is anchor，distance between anchor and X-axis position (xoff)，distance between anchor and Y-axis position (yoff)
		window.showAtLocation(parent, Gravity.TOP|Gravity.RIGHT , 10 ,0 );
		//window click
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				//top of the popup content layout
				int height = v.findViewById(R.id.popo_layout).getTop();
				int y = (int) event.getY();
				//determines whether the click for the table item outside,if so, it will disappear
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// y is relative to the popup content, so with popo_layout's top at 200 a
					// release at y 300 dismisses the popup; releases above it do nothing, and all
					// touches are consumed.
					if (y > height) {
						window.dismiss();
					} 
				}
				return true;
			}
		});

		return view;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Hands the current check map to the adapter again on each scroll callback.
		adapter.setCheckState(checkStateList);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through KeyBack so the caller always receives the untreated-invitation
		// count.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			KeyBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void KeyBack(){
		// The count is read from the database, stored with ac.setNotify under group_notify_count,
		// and returned as the groupNoticeCnt extra with RESULT_OK before finishing.
		int groupNoticeCnt = db.getUntreatedInvitation(ac.getLoginUserId());
		Intent data = new Intent();
		ac.setNotify("group_notify_count", groupNoticeCnt);  
		data.putExtra("groupNoticeCnt", groupNoticeCnt);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration done in initReceiver during onCreate.
		unregisterReceiver(groupReceiver);
	}
	
	private void initReceiver() {
		groupReceiver = new newGroupReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH");
		registerReceiver(groupReceiver, filter);
	}
	
	private class newGroupReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh broadcast reruns the full local-plus-remote load of initData.
			if (intent.getAction().equals(
					"com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH")) {
				initData();
			}
		}
	}
}
