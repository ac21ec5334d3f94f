/*
 * Runs the app's main four-tab screen (messages, contacts, safe, files) and keeps the tab icons,
 * unread badges and action-bar buttons in step with the selected tab. setTabSelection is the hub:
 * it resets every tab's look, hides every fragment created so far in one transaction, then shows
 * or creates the chosen one and records it in the static currentIndex. The static UIConfig flags
 * it sets tell onClick what the action-bar buttons do. Three broadcast receivers are registered in
 * initReceiver and unregistered in onDestroy; they update badges, the offline banner, screen and
 * lock state, and warn about active downloads on mobile data. Lifecycle hooks reselect tabs and
 * set tab visibility by password type, and the back key returns to the message tab before offering
 * to exit.
 */
package com.dortarex.mixin.app.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortarex.mixin.app.ActivityLifecycleCallback;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.FacesPackageDb;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.function.lockscreen.LockPatter_unlock_activity;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseFragmentActivity;
import com.dortarex.mixin.app.ui.contact.ContactFragment;
import com.dortarex.mixin.app.ui.inteface.MainActionInterface;
import com.dortarex.mixin.app.ui.message.AddFriend;
import com.dortarex.mixin.app.ui.message.ChatFragment;
import com.dortarex.mixin.app.ui.safe.CreateNewFolder_;
import com.dortarex.mixin.app.ui.safe.SafeFragment;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.PreferenceHelper;
import com.dortarex.mixin.app.util.UpdateManager;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.ui.CloudFragment;
import com.dortarex.mixin.friend.ui.FriendCircleAddNew;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.main_fragment)
public class MainFragment extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Unread-message badge on the message tab. refreshMessageTab hides it for counts of zero or
	 * less.
	 */
	@ViewById(R.id.tv_tab_message_count)
	TextView messageCountTv;

	@ViewById(R.id.iv_main_add_friend)
	ImageView addFriendIv;

	/**
	 * Badge on the contact tab, driven by refreshContactTabBtn.
	 */
	@ViewById(R.id.tv_tab_contact_count)
	TextView contactCountTv;
	
	@ViewById(R.id.iv_setting)
	ImageView settingIv;
	/**
	 * Each tab fragment is created lazily the first time its tab is selected and is then reused
	 * through show and hide. Until its tab is first chosen, the field stays null.
	 */
	public ChatFragment chatFragment = null;
	private ContactFragment contactFragment = null;
	private SafeFragment safeFragment = null;
	/**
	 * Static, so it outlives this activity instance. init resets it to null so a fragment from an
	 * earlier instance is never shown or hidden by this one.
	 */
	public static CloudFragment cloudFragment = null ;
	private FragmentManager fragmentManager = null;
	
	/**
	 * Instance finals initialised with literals are compile-time constants, which is what lets
	 * them serve as case labels in setTabSelection. Together with MESSAGE_INDEX they cover indices
	 * 0 to 3.
	 */
	private final int CONTACT_INDEX = 1;
	private final int SAFE_INDEX = 2;
	private final int FILE_INDEX = 3;
	public static final int MESSAGE_INDEX = 0;
	/**
	 * Static record of the selected tab, written in this class only by setTabSelection. The
	 * receivers and onResume compare against it so they skip badge updates for the visible tab.
	 */
	public static int currentIndex = 0;
	private MainRefreshReceiver mainRefreshReceiver = null;

	/**
	 * Built in the constructor so that it already exists when initReceiver registers it.
	 */
	public BroadcastReceiver networkReceiver ; 

	private FacesPackageDb facesPackageDb;

	@ViewById(R.id.ll_tab_message)
	LinearLayout tabMessgeLl;

	@ViewById(R.id.ll_tab_contact)
	LinearLayout tabContactLl;

	@ViewById(R.id.ll_tab_safe)
	LinearLayout tabSafeLl;

	@ViewById(R.id.ll_tab_file)
	LinearLayout tabFileLl;

	@ViewById(R.id.iv_tab_message_icon)
	ImageView tabMessageIcon;

	@ViewById(R.id.iv_tab_contact_icon)
	ImageView tabContactIcon;

	@ViewById(R.id.iv_tab_safe_icon)
	ImageView tabSafeIcon;

	@ViewById(R.id.iv_tab_file_icon)
	ImageView tabFileIcon;

	@ViewById(R.id.tv_tab_message_title)
	TextView tabMessageTitle;

	@ViewById(R.id.tv_tab_contact_title)
	TextView tabContactTitle;

	@ViewById(R.id.tv_tab_safe_title)
	TextView tabSafeTitle;

	@ViewById(R.id.tv_tab_file_title)
	TextView tabFileTitle;
	
	@ViewById(R.id.app_net_error)
	LinearLayout errToastLay;
	/**
	 * Login user id captured in init and used by MainRefreshReceiver for its guest lookups in
	 * guestDb.
	 */
	private long userId;

	IntentFilter mFilter;
	/**
	 * Catches system dialog closing so the home key can be detected; registered with mFilter in
	 * initReceiver.
	 */
	InnerReceiver mReceiver;

	GuestDb guestDb;

	/**
	 * Holds the most recently attached fragment. onDestroy calls onMainDestroy on it.
	 */
	private MainActionInterface listener = null;

	@AfterViews
	void init() {
		// Fetched first because setTabSelection below begins a transaction on it.
		fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStackImmediate();
		// Drops any cloud fragment left in the static field by a previous instance before the
		// first tab switch runs.
		cloudFragment = null ;
		// Shows the message tab at once, which creates chatFragment and sets the UIConfig flags
		// for that tab.
		setTabSelection(MESSAGE_INDEX);
		initReceiver();
		UpdateManager.getUpdateManager().checkAppUpdate(false);
		guestDb = new GuestDb(this);
		userId = ac.getLoginUserId();
		AppManager.getAppManager().addActivity(this);
		// "nothing" is the chat id set whenever the message tab is shown; the other tabs set an
		// empty string.
		ac.setCurrentChatId("nothing");
		promptIgnoreBatteryOpt();
		// Marks the first onResume after creation so that it leaves the lock-screen switch alone;
		// onResume clears the flag.
		isFirst = true;
		initPopupWindow();
	}

	private PopupWindow popupWindowAdd;

	/**
	 * Builds the add-menu popup once, at 150 by 100 dp with the bubble background. onClick shows
	 * it and dims the window to 0.3 alpha, and the dismiss listener restores full alpha. So every
	 * path that closes the popup, including both buttons, undoes the dimming.
	 */
	public void initPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popup_window_add, null);
		popupWindowAdd = new PopupWindow(contentView);
		popupWindowAdd.setHeight(Util.dp2px(this, 100));
		popupWindowAdd.setWidth(Util.dp2px(this, 150));
		popupWindowAdd.setFocusable(true);
		popupWindowAdd.setTouchable(true);
		popupWindowAdd.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_bubble));
		contentView.findViewById(R.id.btn_add_friend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the add-friend screen with a slide-in animation, then closes the
						// popup.
						Intent addIntent = new Intent(MainFragment.this,
								AnnotationUtil.get(AddFriend.class));
						startActivity(addIntent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						popupWindowAdd.dismiss();
					}
				});
		contentView.findViewById(R.id.btn_create_group).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts FriendCircleAddNew with the isCreateGroup extra set to true,
						// using the same slide animation, then closes the popup.
						Intent intent = new Intent(MainFragment.this,
								FriendCircleAddNew.class);
						intent.putExtra("isCreateGroup", true);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						popupWindowAdd.dismiss();
					}
				});
		popupWindowAdd.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowUtils.setWindowAlpha(MainFragment.this, 1f);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards the result to every tab fragment created so far; tabs never opened are null and
		// are skipped. Each existing fragment receives the result, including for requests it did
		// not start.
		List<Fragment> fragments = java.util.Arrays.<Fragment>asList(chatFragment, contactFragment, safeFragment, cloudFragment);
		for (Fragment f : fragments) {
			if (f != null) f.onActivityResult(requestCode, resultCode, intent);
		}
		LogUtil.i("lulu", "--------------@@@@@@@@@@@@@@@@@@@@@@------mainfragment----onActivityResult");
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// Every fragment attached to this activity must implement MainActionInterface, or a
			// ClassCastException is thrown. Each attach overwrites listener, so only the last
			// attached fragment is kept.
			listener = (MainActionInterface) fragment;
		} catch (Exception e) {
			throw new ClassCastException(toString()
					+ " must implementOnMainListener");
		}
		super.onAttachFragment(fragment);
		LogUtil.i("lulu", "--------------@@@@@@@@@@@@@@@@@@@@@@------mainfragment----onAttachFragment");
	}

	@Override
	@Click({ R.id.iv_main_add_friend, R.id.iv_setting, R.id.app_net_error ,R.id.ll_tab_message,
			R.id.ll_tab_contact, R.id.ll_tab_safe, R.id.ll_tab_file })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_main_add_friend:
			// The add icon changes meaning with the flags that setTabSelection sets. On the safe
			// tab it creates a folder, and on the file tab it calls cloudFragment.btnEdit. On any
			// other tab it opens the add popup anchored at the top right.
			if ( UIConfig.bIsSafeTab ) {
				Intent intent = new Intent(this,CreateNewFolder_.class);
				startActivity(intent);
			} else if ( UIConfig.bFileSetting ){
				cloudFragment.btnEdit();
			} else {
				// Offsets of 80 and 65 dp are measured from the top-right corner because of the
				// RIGHT and TOP gravity.
				popupWindowAdd.showAtLocation(v, Gravity.RIGHT | Gravity.TOP,
					Util.dp2px(this, 80), Util.dp2px(this, 65));
				WindowUtils.setWindowAlpha(this, 0.3f);
			}

			break;
		case R.id.iv_setting:
			// On the file tab this button shows the cloud "more" icon, so the settings screen is
			// not opened there.
			if ( !UIConfig.bFileSetting ) {
				Intent intent = new Intent(this, Setting.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			break;

		case R.id.app_net_error:
			UIHelper.startNetSetting(this);
			break;
		case R.id.ll_tab_message:
			// The message tab sets the chat id to "nothing" and starts the poll service, matching
			// what onResume does while this tab is current.
			ac.setCurrentChatId("nothing");
			PollingUtils.startPollService(ac);
			setTabSelection(MESSAGE_INDEX);
			break;
		case R.id.ll_tab_contact:
			// Every tab other than messages sets the chat id to an empty string before switching.
			ac.setCurrentChatId("");
			setTabSelection(CONTACT_INDEX);
			break;
		case R.id.ll_tab_safe:
			ac.setCurrentChatId("");
			setTabSelection(SAFE_INDEX);
			break;
		case R.id.ll_tab_file:
			ac.setCurrentChatId("");
			setTabSelection(FILE_INDEX);
			break;
		default:
			break;
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示消息，1表示联系人，2表示保险箱，3表示文件。
	 */
	public void setTabSelection(int index) {
		// 每次选中之前先清除掉上次的选中状态
		clearSelection();
		// 开启一个Fragment事务
		final FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// Each case sets the action-bar flags and icons, records currentIndex and highlights its
		// own tab. It then shows or adds its fragment and refreshes both badges.
		switch (index) {
		case MESSAGE_INDEX:
			UIConfig.bIsSafeTab = false;
			UIConfig.bFileSetting = false;
			addFriendIv.setImageResource(R.drawable.actionbar_add_normal);
			settingIv.setBackgroundResource(R.drawable.actionbar_setting_normal);
			currentIndex = MESSAGE_INDEX;
			tabMessageIcon.setImageResource(R.drawable.tab_message_selected);
			tabMessageTitle.setTextColor(getResources().getColor(
					R.color.home_tab_blue));
			// hideFragments has already queued a hide for every existing fragment, so the
			// transaction is non-empty whenever chatFragment exists. In that case the fragment is
			// shown again; otherwise a new one is created and added to R.id.content.
			if (chatFragment != null && !transaction.isEmpty()) {
				transaction.show(chatFragment);
			} else {
				chatFragment = AnnotationUtil.getChatFragment();
				transaction.add(R.id.content, chatFragment);
			}
			// The message badge is cleared while the message tab is visible. refreshContactTab(1)
			// reloads the notice count for the contact badge.
			refreshMessageTab(0);
			refreshContactTab(1);
			break;

		case CONTACT_INDEX:
			UIConfig.bIsSafeTab = false;
			UIConfig.bFileSetting = false;
			addFriendIv.setImageResource(R.drawable.actionbar_add_normal);
			settingIv.setBackgroundResource(R.drawable.actionbar_setting_normal);
			currentIndex = CONTACT_INDEX;
			tabContactIcon.setImageResource(R.drawable.tab_contact_selected);
			tabContactTitle.setTextColor(getResources().getColor(
					R.color.home_tab_blue));
			if (contactFragment != null && !transaction.isEmpty()) {
				transaction.show(contactFragment);
			} else {
				contactFragment = AnnotationUtil.getContactFragment();
				transaction.add(R.id.content, contactFragment);
			}
			// Once the message tab is left, its badge is recounted from the message store.
			// refreshContactTab(0) passes zero, so the contact badge is hidden while its own tab
			// is shown.
			refreshMessageTab(getMessageNotReadCount());
			refreshContactTab(0);
			break;

		case SAFE_INDEX:
			// bIsSafeTab makes the add button open CreateNewFolder_ instead of the popup.
			UIConfig.bIsSafeTab = true;
			UIConfig.bFileSetting = false;
			addFriendIv.setImageResource(R.drawable.actionbar_add_normal);
			settingIv.setBackgroundResource(R.drawable.actionbar_setting_normal);
			currentIndex = SAFE_INDEX;
			tabSafeIcon.setImageResource(R.drawable.tab_safe_selected);
			tabSafeTitle.setTextColor(getResources().getColor(
					R.color.home_tab_blue));
			if (safeFragment != null && !transaction.isEmpty()) {
				transaction.show(safeFragment);
			} else {
				safeFragment = AnnotationUtil.getSafeFragment();
				transaction.add(R.id.content, safeFragment);
			}
			refreshMessageTab(getMessageNotReadCount());
			refreshContactTab(1);
			break;
		case FILE_INDEX:
			UIConfig.bIsSafeTab = false;
			UIConfig.bFileSetting = true ;
			// The add icon reflects the cloud edit mode. On the first visit cloudFragment is still
			// null, so the icon keeps whatever the previous tab set.
			if ( cloudFragment != null ){
				if ( cloudFragment.isEdit ){
					addFriendIv.setImageResource(R.drawable.app_head_nitify_be_select);
				} else {
					addFriendIv.setImageResource(R.drawable.app_head_nitify_select);
				}
			}
			// Swaps the settings icon for the cloud "more" icon; onClick ignores this button while
			// bFileSetting is true.
			settingIv.setBackgroundResource(R.drawable.clound_more);
			currentIndex = FILE_INDEX;
			tabFileIcon.setImageResource(R.drawable.tab_clound_selected);
			tabFileTitle.setTextColor(getResources().getColor(
					R.color.home_tab_blue));
			if (cloudFragment != null && !transaction.isEmpty()) {
				transaction.show(cloudFragment);
			} else {
				cloudFragment = AnnotationUtil.getCloundFragment();
				transaction.add(R.id.content, cloudFragment);
			}
			refreshMessageTab(getMessageNotReadCount());
			refreshContactTab(1);
			break;

		// Any index outside 0 to 3 falls back to the message fragment but leaves the UIConfig
		// flags and action-bar icons as they were.
		default:
			currentIndex = MESSAGE_INDEX;
			tabMessageIcon.setImageResource(R.drawable.tab_message_selected);
			tabMessageTitle.setTextColor(getResources().getColor(
					R.color.home_tab_gray));
			if (chatFragment != null && !transaction.isEmpty()) {
				transaction.show(chatFragment);

			} else {
				chatFragment = AnnotationUtil.getChatFragment();
				transaction.add(R.id.content, chatFragment);
			}

			refreshMessageTab(0);
			refreshContactTab(1);
			break;
		}
		// commit schedules the hide, show and add operations together, so the tab switch takes
		// effect as one step.
		transaction.commit();
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		// Resets all four icons and titles to their normal drawables and grey text, so each case
		// in setTabSelection only has to highlight one tab.
		tabMessageIcon.setImageResource(R.drawable.tab_message_normal);
		tabMessageTitle.setTextColor(getResources().getColor(
				R.color.home_tab_gray));
		tabContactIcon.setImageResource(R.drawable.tab_contact_normal);
		tabContactTitle.setTextColor(getResources().getColor(
				R.color.home_tab_gray));
		tabSafeIcon.setImageResource(R.drawable.tab_safe_normal);
		tabSafeTitle.setTextColor(getResources().getColor(
				R.color.home_tab_gray));
		
		tabFileIcon.setImageResource(R.drawable.tab_clound_normal);
		tabFileTitle.setTextColor(getResources().getColor(
				R.color.home_tab_gray));
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Only fragments that already exist are hidden; the null checks cover tabs that were never
		// opened.
		if (chatFragment != null) {
			transaction.hide(chatFragment);
		}
		if (contactFragment != null) {
			transaction.hide(contactFragment);
		}
		if (safeFragment != null) {
			transaction.hide(safeFragment);
		}
		if (cloudFragment != null) {
			transaction.hide(cloudFragment);
		}
	}

	/**
	 * 删除本地待删除的消息
	 */
	@SuppressLint("HandlerLeak")
	protected void gotoDeleteMessage() {
		// gotoDeleteMessage is called from MainRefreshReceiver.onReceive, which runs on the main
		// thread. This Handler therefore delivers the id list back there and starts the delete
		// request.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String ids = (String) msg.obj;
				Map<String, String> map = new HashMap<String, String>();
				map.put("messageIds", ids);
				UIHelper.gotoDeleteMessage(ac,map, EnumType.DeleteType.LIST.value);
			}
		};
		// A single Message is obtained up front and sent at most once, and only when the worker
		// finds ids.
		final Message msg = Message.obtain();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// A pooled worker thread reads the ids of local deleted messages stored with the
				// NOT_ACTIVE value. A null or empty list sends nothing, so no delete request is
				// made.
				List<String> idList = MessageService.getMessageService(ac).getLocalDeleteMessageIds(EnumType.IsActive.NOT_ACTIVE.value);
				if (idList != null && idList.size() > 0) {
					// The ids are serialized as a JSON list and reach UIHelper under the
					// messageIds key with the LIST delete type.
					String ids = JsonUtil.list22Json(idList);
					msg.obj = ids;
					handler.sendMessage(msg);
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	// 关闭时的提示
	private void showExitDialog() {
		// Starts with the default exit text. It is replaced by the transfer warning if any
		// download reports an active status or the upload list is non-empty.
		String msg = getString(R.string.dialog_message);
		for (Entry<String, DownloadFile> entry : UpDownloadManager
				.getDownloadList().entrySet()) {
			DownloadFile d = entry.getValue();
			if (d.getStatus()) {
				msg = getString(R.string.cloun_file_downlonding);
				break;
			}
		}
		if (UpDownloadManager.getUploadList().size() > 0) {
			msg = getString(R.string.cloun_file_downlonding);
		}
		UIHelper.showDialog(this, getString(R.string.dialog_title),
				msg,
				2, new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						// what 1 confirms the exit: the app icon count is set to the unread total,
						// every download is paused whether active or not, and AppManager exits.
						// what 0 only closes the dialog.
						switch (msg.what) {
						case 1:
							int notReadCnt = MessageService.getMessageService(
									ac).getMessageAllNotReadCount(
									ac.getLoginUserId(),
									ac.getIdentifyFlag());
							UIHelper.setCnt(notReadCnt, ac);
							for (Entry<String, DownloadFile> entry : UpDownloadManager
									.getDownloadList().entrySet()) {
								DownloadFile d = entry.getValue();
								d.pause();
							}
							AppManager.getAppManager().AppExit(MainFragment.this);
							break;
						case 0:
							break;
						}
					}
				});
	}

	/**
	 * Returns the total unread count for the logged-in user under the current password type. It
	 * feeds the message badge whenever another tab is visible.
	 */
	protected int getMessageNotReadCount() {
		int count = MessageService.getMessageService(ac)
				.getMessageAllNotReadCount(ac.getLoginUserId(),
						ac.getLoginPasswordType());
		return count;
	}

	/**
	 * Decides whether to show a lock screen, reusing the caller's intent by setting its target
	 * class and the NEW_TASK and CLEAR_TOP flags. Nothing happens when the app is not in the
	 * foreground or the lock type is NEVER.
	 */
	public void checkScreenLock(Intent intent) {

		LogUtil.e("MainFragmentTopActivityName",Build.VERSION.SDK_INT);
		Intent lockIntent = new Intent();
		if (ActivityLifecycleCallback.isAppForeground()) {
			int lockType = ac.getLockType();
			if (lockType == EnumType.LockType.NOW.value) {
				// The guest unlock activity, with loginFlag set to "login", is chosen only when
				// openFlag is set and at least one guest password is non-empty. These values come
				// from the last MainRefreshReceiver broadcast and start as false and empty.
				if (openFlag && (!TextUtils.isEmpty(guestPwd_super)||!TextUtils.isEmpty(guestPwd_visit))) {
					intent.putExtra("loginFlag", "login");
					intent.setClass(ac, LockPatter_unlock_activity.class);
				} else {
					intent.setClass(ac, AnnotationUtil.get(LockScreen.class));
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (lockType != EnumType.LockType.NEVER.value) {
				// backTime is the screen-off time saved by MainRefreshReceiver. Example:
				// ONE_MINUTE gives 60,000 ms; if the screen went off 45 s ago, 45,000 is below
				// that and nothing opens, while at 61 s the lock screen starts. Any lock type
				// other than the three listed keeps difference at -1, so any non-negative elapsed
				// time passes.
				long backTime = ac.getLockTime();
				long difference = -1;
				if (lockType == EnumType.LockType.ONE_MINUTE.value) {
					difference = 1 * 60 * 1000;
				} else if (lockType == EnumType.LockType.FIVE_MINUTE.value) {
					difference = 5 * 60 * 1000;
				} else if (lockType == EnumType.LockType.HALF_HOUR.value) {
					difference = 30 * 60 * 1000;
				}
				long currentTime = System.currentTimeMillis();
				if ((currentTime - backTime) >= difference ) {
					if (openFlag && (!TextUtils.isEmpty(guestPwd_super)||!TextUtils.isEmpty(guestPwd_visit))) {
						intent.putExtra("loginFlag", "login");
						intent.setClass(ac, LockPatter_unlock_activity.class);
					} else {
						intent.setClass(ac, AnnotationUtil.get(LockScreen.class));
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Registers three receivers: InnerReceiver for system dialog closing, MainRefreshReceiver for
	 * app broadcasts, connectivity and screen on/off, and networkReceiver for connectivity alone.
	 * Connectivity changes reach both of the last two: one handles the offline banner and pending
	 * deletes, the other the mobile-data warning. onDestroy unregisters all three.
	 */
	public void initReceiver() {
		mReceiver = new InnerReceiver();
		// This literal is the value of Intent.ACTION_CLOSE_SYSTEM_DIALOGS, which InnerReceiver
		// compares against.
		mFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(mReceiver, mFilter);
		mainRefreshReceiver = new MainRefreshReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE");
		filter.addAction("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH");
		filter.addAction("com.dortarex.mixin.app.action.RESET_MESSAGE_TAB");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mainRefreshReceiver, filter);
		registerBroadcase(networkReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
	}

	class InnerReceiver extends BroadcastReceiver {

		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// The system puts the reason for closing under the "reason" extra. Only "homekey"
				// acts, setting the app icon count to unread messages plus notices; a missing
				// reason or "recentapps" does nothing.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						// 统计通知数
						int notReadCnt = MessageService.getMessageService(ac).getMessageAllNotReadCount(
										ac.getLoginUserId(),ac.getLoginPasswordType());
						int noticeCnt = BusinessService.getBusinessService(ac)
								.getAllNotce();
						UIHelper.setCnt(notReadCnt + noticeCnt, ac);

					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
					}
				}
			}
		}
	}

	/**
	 * Guest-mode state, reloaded from guestDb on every MainRefreshReceiver broadcast and read by
	 * checkScreenLock.
	 */
	private boolean openFlag;
	String guestPwd_super = ""; // 访客超级密码
	String guestPwd_visit = ""; // 访客密码

	private class MainRefreshReceiver extends BroadcastReceiver {
		public MainRefreshReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The guest cache is refreshed first on every broadcast, whatever the action, before
			// dispatching on that action.
			openFlag = guestDb.getGuestOpenFlag(userId);
			guestPwd_super = guestDb.getGuestSuperPWd(userId);
			guestPwd_visit = guestDb.getGuestVisitPWd(userId);
			if ("com.dortarex.mixin.app.action.RESET_MESSAGE_TAB".equals(action)) {
				// The count arrives as the notReadCount extra. The badge is left alone while the
				// message tab is visible, because setTabSelection keeps it cleared there.
				int notReadCount = intent.getExtras().getInt("notReadCount");
				if (currentIndex != MESSAGE_INDEX) {
					refreshMessageTab(notReadCount);
				}

			} 
			else if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ){
				
				// When the network is back, the error banner is hidden and pending local deletes
				// are retried. When offline, the banner is shown, and clicking it opens the
				// network settings.
				if ( NetworkHelper.isNetConnected(ac) ){
					errToastLay.setVisibility(View.GONE);
					 gotoDeleteMessage();
				} else {
					errToastLay.setVisibility(View.VISIBLE);
				}
			} else if ("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE".equals(action)
					|| "com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH".equals(action)) {
				// The contact badge shows new invites plus group applications from UIConfig, for
				// example 2 + 1 shows "3", but only when the contact tab is not selected.
				if (currentIndex != CONTACT_INDEX) {
					int newInvite = UIConfig.newFriendCount;
					int groupNoticeCount = UIConfig.newGroupApplyCount;
					refreshContactTabBtn(newInvite + groupNoticeCount);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Screen on marks the screen status as ON and reopens the lock-screen switch.
				ac.setScreenStatus(EnumType.ScreenStatus.ON.value);
				LogUtil.i("sfafdasfisTopActivity", ac.getPackageName());
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Screen off clears the foreground state and records the time from which
				// checkScreenLock measures the lock delay.
				ac.setScreenStatus(EnumType.ScreenStatus.OFF.value);
				ac.setForeGround(false);
				ac.setLockTime(System.currentTimeMillis());
			} 
		}
	}

	/**
	 * A count of zero or less hides the badge and clears its text; a count of 5 shows "5".
	 * refreshContactTabBtn applies the same rule to the contact badge.
	 */
	public void refreshMessageTab(int cnt) {
		if (cnt > 0) {
			messageCountTv.setVisibility(View.VISIBLE);
			messageCountTv.setText("" + cnt);
		} else {
			messageCountTv.setVisibility(View.GONE);
			messageCountTv.setText("");
		}
	}

	public void refreshContactTabBtn(int cnt) {
		if (cnt > 0) {
			contactCountTv.setVisibility(View.VISIBLE);
			contactCountTv.setText("" + cnt);
		} else {
			contactCountTv.setVisibility(View.GONE);
			contactCountTv.setText("");
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters each receiver registered in initReceiver, each behind a null check, and then
		// notifies the last attached fragment through listener.
		if ( mainRefreshReceiver != null )
			unregisterReceiver(mainRefreshReceiver);
		
		if ( networkReceiver != null )
		  unregisterReceiver(networkReceiver);
		
		if ( mReceiver != null )
			unregisterReceiver(mReceiver);
		listener.onMainDestroy();
		super.onDestroy();
	}

	/**
	 * True only between init and the end of the first onResume.
	 */
	private boolean isFirst = false;

	@Override
	protected void onResume() {

		if (currentIndex == MESSAGE_INDEX) {
			ac.setCurrentChatId("nothing");
			PollingUtils.startPollService(ac);
		}

		// The notify extra is consumed by removing it, so later resumes of the same intent do not
		// switch tabs again. PERSON chats open the contact tab.
		if (getIntent().hasExtra("notify")) {
			int chatType = getIntent().getIntExtra("notify", 0);
			getIntent().removeExtra("notify");
			if (chatType == EnumType.CHATTYPE.PERSON.value) {
				setTabSelection(CONTACT_INDEX);
			}
		}
		ac.setScreenStatus(EnumType.ScreenStatus.ON.value);

		if (!isFirst)// 非第一次时就需要将屏幕中的brokereceiver打开
			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);

		// changeStatus may reset to the message tab and sets tab visibility for the current
		// password type.
		changeStatus(ac.getLoginPasswordType());

		// Reapplies the last app icon count kept in UIConfig.
		UIHelper.setCnt(UIConfig.iLastCnt, ac);

		super.onResume();
		// Cleared after super.onResume, so every later resume opens the lock-screen switch.
		isFirst = false;

		/**
		 * 在有对方请求进群申请时后需要额外操作
		 */
		Intent intent = getIntent();
		// A GROUP_IN_OUT chatType extra selects the message tab. This extra stays on the intent,
		// so each resume with it selects that tab again.
		if ( intent.hasExtra("chatType") ){
			int chatType = intent.getIntExtra("chatType", 0);
			if ( chatType == EnumType.CHATTYPE.GROUP_IN_OUT.value ){
				setTabSelection(MESSAGE_INDEX);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * needRefresh forces the message tab and is always cleared at the end. BASE_PASSWORD shows all
	 * four tabs, DISGUISE_PASSWORD hides the file tab, and any other type leaves visibility as it
	 * was.
	 */
	private void changeStatus(int passwordType) {
		if (ac.isNeedRefresh() == true) {
			setTabSelection(0);
		}

		if (EnumType.PasswordType.BASE_PASSWORD.value == passwordType) {

			tabMessgeLl.setVisibility(View.VISIBLE);
			tabContactLl.setVisibility(View.VISIBLE);
			tabSafeLl.setVisibility(View.VISIBLE);
			tabFileLl.setVisibility(View.VISIBLE);

		} else if (EnumType.PasswordType.DISGUISE_PASSWORD.value == passwordType) {

			tabMessgeLl.setVisibility(View.VISIBLE);
			tabContactLl.setVisibility(View.VISIBLE);
			tabSafeLl.setVisibility(View.VISIBLE);
			tabFileLl.setVisibility(View.GONE);
		}
		ac.setNeedRefresh(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle;
		// Back is consumed. From another tab it returns to the message tab, whose case already
		// clears both UIConfig flags; on the message tab it opens the exit dialog. Other keys go
		// to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (currentIndex != MESSAGE_INDEX) {
				setTabSelection(MESSAGE_INDEX);
				UIConfig.bIsSafeTab = false;
				UIConfig.bFileSetting = false;
			} else {
				showExitDialog();
			}
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/**
	 * Registers the receiver for the one given action only.
	 */
	public void registerBroadcase(BroadcastReceiver receiver,
			String actionName) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(actionName);
		registerReceiver(receiver, filter);
	}

	/**
	 * A value of 1 loads the total notice count from BusinessService; any other value passes 0 and
	 * hides the contact badge. Example: with 3 notices, refreshContactTab(1) shows "3".
	 */
	public void refreshContactTab(int refreshGroupNoticeCnt) {
		int noticeCnt = 0;
		if (refreshGroupNoticeCnt == 1) {
			noticeCnt = BusinessService.getBusinessService(ac).getAllNotce();
		}
		refreshContactTabBtn(noticeCnt);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// A new intent for the running activity always returns to the message tab. setIntent is
		// not called, so getIntent in onResume still returns the earlier intent.
		setTabSelection(0);
	}

	public void promptIgnoreBatteryOpt() {

		// From API 23, a dialog is shown only if the app is not exempt from battery optimization
		// and the stored preference still allows the prompt.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean isPrompt = PreferenceHelper
					.getPromptIgnoreBatteryOpt(this);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean isIgnore = pm.isIgnoringBatteryOptimizations(getPackageName());
			Log.d("captain", "isPrompt ignore battery optimization:"
					+ isPrompt);
			if (!isIgnore) {
				if (isPrompt) {
					final String title = getString(R.string.dialog_title);
					final String content = getString(R.string.dialog_content_ignoring_battery_opt);
					final String btnOtherText = getString(R.string.dialog_btn_never_show);
					final String neverShowContent = getString(R.string.dialog_content_never_show);
					UIHelper.showDialog(MainFragment.this, title, content,
							5, btnOtherText,
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									// Button 1 opens the system request screen for this package,
									// and a missing settings activity is only logged.
									case 1:
										try {
											Intent intent = new Intent(
													Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
											intent.setData(Uri
													.parse("package:"
															+ getPackageName()));
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											e.printStackTrace();
										}
										break;
									case 2:
										// Button 2 stores false, so the prompt never returns, and
										// a second dialog confirms this.
										PreferenceHelper
												.setPromptIgnoreBatteryOpt(
														MainFragment.this,
														false);
										UIHelper.showDialog(MainFragment.this,
												title, neverShowContent,
												1, null);
										break;
									}

								}
							});
				}
			}

		}
	}

	/**
	 * Set while a mobile-data download warning is being handled, so repeated connectivity
	 * broadcasts do not stack dialogs. It is cleared at once when no dialog is needed, or later
	 * when the dialog reports 1 or 0.
	 */
	private boolean netFlag = false;

	public MainFragment() {
		// Built here so that initReceiver can register it; it reacts only to connectivity changes.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if ( NetworkHelper.isNetConnected(context.getApplicationContext()) ){
						ConnectivityManager manager = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// Connected Wi-Fi sets b3GFlag_NO, while a connected mobile network clears
						// it and may warn. If neither reports CONNECTED, the flag keeps its value,
						// and a missing NetworkInfo counts as not connected.
						State wifi = wifiInfo == null ? null : wifiInfo.getState();
						if (NetworkInfo.State.CONNECTED == wifi) {
							UIConfig.b3GFlag_NO = true;
						} else {
							NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							State mobile = mobileInfo == null ? null : mobileInfo.getState();

							if (NetworkInfo.State.CONNECTED == mobile) {
								UIConfig.b3GFlag_NO = false;
								if (netFlag)
									return;
								netFlag = true;
								// The warning is considered only when ac.get3GFlag() returns false
								// and at least one download reports an active status.
								if (!ac.get3GFlag()) {
									if (UpDownloadManager.getDownloadList().size() > 0) {
										boolean is3G = false;
										for (Entry<String, DownloadFile> entry : UpDownloadManager.getDownloadList().entrySet()) {
											DownloadFile d = entry.getValue();
											if ( d.getStatus() ){
												is3G = true ;
												break;
											}
										}
										
										
										if (is3G) {
											String msg = getString(R.string.download_network_3G);
											UIHelper.showDialog(MainFragment.this, getString(R.string.dialog_title),
													msg, 2, new Handler() {
														@Override
														public void dispatchMessage(Message msg) {
															// Button 1 pauses the downloads that are still
															// active; both 1 and 0 clear netFlag so the next
															// mobile connection can warn again.
															if (msg.what == 1) {
																netFlag = false;
																for (Entry<String, DownloadFile> entry : UpDownloadManager.getDownloadList().entrySet()) {
																	DownloadFile d = entry.getValue();
																	if (d.getStatus())
																		d.pause();
																}
															} else if (msg.what == 0) {
																netFlag = false;
															}
														}
													});
										} else {
											netFlag = false;
										}
									} else {
										netFlag = false;
									}
								} else {
										netFlag = false;
								}
							}
						}
					}

				}
			}
		};
	}
}
