/*
 * Shows the signed-in user's agreed contacts in an alphabetically indexed list. A header row
 * carries badges for new-friend requests and friend-circle group notices. Contacts are read
 * through BusinessService, given an upper-case index letter by getPinYinHeadChar, sorted with
 * PinyinComparator and copied into the contacts list that ContactAdapter draws from. Blocking work
 * runs on background or pool threads, and each view change goes through handleContactList on the
 * UI thread, keyed by Message.what: 99 replaces the list, -1 only ends a pull-down refresh, and
 * the two notice codes set badge counts. Refreshes come from onResume, pull-down and the
 * broadcasts registered in initReceiver, and that receiver stays registered until onMainDestroy.
 */
package com.dortarex.mixin.app.ui.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ContactAdapter;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseFragment;
import com.dortarex.mixin.app.ui.inteface.MainActionInterface;
import com.dortarex.mixin.app.ui.message.NewFriendActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.PinyinComparator;
import com.dortarex.mixin.app.widget.PullToRefreshView;
import com.dortarex.mixin.app.widget.SideBar;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleInfoList;
import com.dortarex.mixin.friend.db.FriendCircleNotifyDb;
import com.dortarex.mixin.friend.ui.FriendCircleActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.contact)
public class ContactFragment extends BaseFragment implements MainActionInterface
{   
	private final String TAG = "ContactFragment"; 
	private View headView;// 联系人列表HeadView
	private FrameLayout newFriendFl;
	/**
	 * These are Message.what codes for the group-notice and new-friend badges in
	 * handleContactList, kept apart from 99 and -1, which carry list results.
	 */
	private final int UPDATE_GROUP_NOTICE_COUNT = 1018; 
	private final int UPDATE_NEW_FRIEND_NOTICE_COUNT = 1019; 
	private TextView newInviteTv;
	private ContactAdapter adapter;
	@ViewById(R.id.lv_contact)
	ListView contactLv;
	@ViewById(R.id.sb_contact)
	SideBar indexBar;
	private TextView mDialogText;
	private WindowManager mWindowManager = null;

	/**
	 * This is the list handed to the adapter in initView; handleContactList clears and refills it
	 * in place, so the adapter keeps the same reference.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();

	/**
	 * Request code for the SMS screen; getContactList also puts it in a Message's what field.
	 */
	private final int SEND_MESSAGE = 1;
	private FrameLayout closeFriendFl;
	private TextView closeFriendTv;
	private RefreshListReceiver refreshListReceiver;

	private Context mContext = null;
	private AppContext ac = null;
    private PullToRefreshView pullToRefreshView;
    /**
     * Request code for FriendCircleActivity; onActivityResult reloads the group badge only for
     * this code together with RESULT_OK.
     */
    private final int UPDATE_NOTIFY = 0x0010;
    private TextView inviteTv;
    private FriendCircleNotifyDb fndb;
    /**
     * Group-notice badge count, written from pool threads, the receiver and onActivityResult, and
     * passed to FriendCircleActivity as an extra.
     */
    private int groupNoticeCnt = 0;
    /**
     * This is true between a pull-down and the next list result handled in handleContactList, so
     * onHeaderRefreshComplete runs once per pull.
     */
    private boolean  ismanualRefresh = false;

	@AfterViews
	void init() {
		// The context must be set before initView and initReceiver, which inflate views and
		// register the receiver with it.
		mContext = getActivity();
		ac = (AppContext) mContext.getApplicationContext();
		fndb = new FriendCircleNotifyDb(ac);
		initView();
		initReceiver();
		newFriendFl.setOnClickListener(onClickListener);
		inviteTv.setOnClickListener(onClickListener);
		closeFriendFl.setOnClickListener(onClickListener);
		// Loads the stored list at once, so the screen is filled before the refreshed list from
		// getContactList arrives.
		getLocalData();
		updateNotify();
	}
	
	@Override
	public void onResume() {
		// Reopens the lock screen switch that sendSMS and the invite click close, then fetches
		// with action 2, which sets getContactsList's refresh flag.
		initData(2);
		super.onResume();
	}

	private void initView() {
	    
		
        // Looked up in the activity rather than the fragment layout, so it may be null; both uses
        // below check for that.
        pullToRefreshView = (PullToRefreshView) getActivity().findViewById(R.id.contact_pull_to_refresh_view);
        
		initHeadView();
		// The header is added before setAdapter, so ListView wraps the adapter and the header
		// takes position 0.
		contactLv.addHeaderView(headView);
		
		// 侧边索引字母的提示浮层
		mDialogText = (TextView) LayoutInflater.from(mContext)
				.inflate(R.layout.contact_list_selection, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// The letter overlay is its own window, not focusable or touchable, so it never takes
		// input from the list under it; it uses a translucent pixel format.
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,
	            LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE|LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);

    	// On first creation contacts is still empty here; the sort that matters happens in
    	// getLocalData.
    	Collections.sort(contacts, new PinyinComparator());

		adapter = new ContactAdapter(mContext, contacts);
		
		contactLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		contactLv.setAdapter(adapter);
		indexBar.setListView(contactLv);
		contactLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/*
				 * 位置0是列表的headView，不响应点击
				 */
			    if (position != 0) {
			        // With a header present, the wrapping adapter maps position 1 to the first
			        // contact, so the item is read from parent's adapter rather than from adapter.
			        Contact contact = (Contact) parent.getAdapter().getItem(position);
			        gotoDeleteMessage(contact);
			    }
			}
		});
		if (pullToRefreshView != null) {
			pullToRefreshView.setFootRefreshDisable();
		}

		 // A pull-down sets ismanualRefresh, reloads both badges and runs a refreshing contact
		 // fetch; the spinner ends when handleContactList handles 99 or -1.
		 if (pullToRefreshView != null) {
			 pullToRefreshView.setOnScrollListener(new PullToRefreshView.OnScrollListener() {
	                @Override
	                public void onScroll(PullToRefreshView view) {
	                }
	            });
			 
			 pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
	                @Override
	                public void onHeaderRefresh(PullToRefreshView view) {
	                    ismanualRefresh = true;
	                    updateNotify();
	                    getContactList(2);
	                }
	            });
		 }
	}
	
    /**
     * Marks messages inactive on a background thread, then hands the tapped contact to
     * handleDeleteMessage on the UI thread under code 99, which opens its details.
     */
    @Background
    protected void gotoDeleteMessage(Contact contact) {
		Message msg = Message.obtain();
		MessageService.getMessageService(ac).updateMessageActive(EnumType.IsActive.NOT_ACTIVE.value);
		msg.what = 99;			
		msg.obj = contact;
        handleDeleteMessage(msg);
    }
	    
    @UiThread
    protected void handleDeleteMessage(Message msg) {
    	switch (msg.what) {
        case 99:
        	//打开联系人详情
            Contact contact = (Contact) msg.obj;
    		// ContactDetails receives both the friend's user id and the contact row id.
    		Intent bundle = new Intent(mContext, AnnotationUtil.get(ContactDetails.class));
    		bundle.putExtra("userId", contact.getFriendId());
    		bundle.putExtra("contactId", contact.getContactId());
    		startActivity(bundle);
    		((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        	break;
        default:
            break;
        }
    }
    
    /**
     * 初始化联系人ListView的HeadView
     */
    private void initHeadView() {
        headView = LayoutInflater.from(mContext).inflate(R.layout.comtact_list_head_view, null);
        newFriendFl = (FrameLayout) headView.findViewById(R.id.fl_contact_list_head_new_friend);
        inviteTv = (TextView) headView.findViewById(R.id.tv_contact_list_head_invite_friend);
        newInviteTv = (TextView) headView.findViewById(R.id.tv_contact_list_head_new_invite);
        closeFriendFl = (FrameLayout) headView.findViewById(R.id.fl_Close_friend_circle_open);
        closeFriendTv = (TextView) headView.findViewById(R.id.notice_Close_friend_circle);
    }
	
	/**
	 * smsto: with no number leaves the recipient to the user; the lock screen switch is closed
	 * while the SMS app is in front, and initData reopens it on resume.
	 */
	private void sendSMS(String body) {
	    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", body);
		startActivityForResult(intent, SEND_MESSAGE);
	}
	
	
	/**
	 * 初始化ListView数据
	 * 
	 * @param action
	 */
	private void initData(int action) {
		ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
		getContactList(action);
	}
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) 
            {
            case R.id.fl_contact_list_head_new_friend:
    			//跳转到新的朋友
            	AppManager.getAppManager().finishActivity(AnnotationUtil.get(NewFriendActivity.class));
                Intent intent = new Intent(mContext, AnnotationUtil.get(NewFriendActivity.class));
                startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    			break;
            case R.id.tv_contact_list_head_invite_friend:
            	ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
            	// The account number is formatted into the invite text, and the empty check keeps
            	// a blank message from opening the SMS screen.
            	String msg = getString(R.string.contact_list_menu_invite_friend_message, ac.getEchoAccountNo() + "");
                if (!TextUtils.isEmpty(msg)) {
                    sendSMS(msg);
                }
                break;
            case R.id.fl_Close_friend_circle_open:
            	
            	Intent intent_closeF = new Intent(getActivity(), FriendCircleActivity.class);
            	// The current badge count goes along, and the result comes back to
            	// onActivityResult under UPDATE_NOTIFY.
            	intent_closeF.putExtra("groupNoticeCnt", groupNoticeCnt);
            	startActivityForResult(intent_closeF, UPDATE_NOTIFY);
            	break;
            }

        }
    };
    
    /**
     * Runs on whichever thread calls it: the UI thread from init, or a pool thread from
     * getContactList. It does blocking reads and hands results to handleContactList, which runs
     * them on the UI thread.
     */
    private void getLocalData() {
    	// Shows the stored group count before the list is loaded.
    	groupNoticeCnt = ac.getNotify("group_notify_count");
    	//刷新通知消息
		Message msgNotify = Message.obtain();
		msgNotify.what = UPDATE_GROUP_NOTICE_COUNT;
		msgNotify.obj = groupNoticeCnt;
		handleContactList(msgNotify);
		Message msg = Message.obtain();
		msg.what = 99;
        try {
    		// false reads without the refresh flag that getContactList(2) sets.
    		List<Contact> list = BusinessService.getBusinessService(ac).getContactsList(ac.getLoginUserId(),ac.getLoginPasswordType(), EnumType.FriendStatus.AGREE.value, false);
    		List<Contact> lists = new ArrayList<Contact>();
            // lists holds the same Contact objects, so letters set in the loop below also appear
            // in the sorted copy.
            lists.addAll(list);

    		for (Contact contact : list) {
        		String markName = contact.getMarkName();
        		// The string "null" counts as no remark name. The letter comes from the remark
        		// name, then NiCheng, then the nickname; for example, no remark and NiCheng "Ann"
        		// gives "A". If all three are empty the letter is left unchanged, and these checks
        		// keep getPinYinHeadChar from getting empty input.
        		if (!TextUtils.isEmpty(markName) && !"null".equals(markName)) {
                    //进行转化
                    contact.setLetter(getPinYinHeadChar(markName));
        		} else {
        			String niCheng = contact.getFriendNiCheng();
        			if(TextUtils.isEmpty(niCheng)) {
        				niCheng = contact.getFriendNickName();
        			}
    				if (niCheng != null && niCheng.length() > 0) {
        			//进行转化
	                    contact.setLetter(getPinYinHeadChar(niCheng));
                    }
        		}

            }
    		
            Collections.sort(lists, new PinyinComparator());
    		msg.obj = lists;
        } catch (AppException e) {
        	// -1 leaves the list as it was in handleContactList and only completes a pull-down refresh.
        	msg.what = -1;
        }
        handleContactList(msg);
    }
    
    
	/**
	 * 同步联系人列表后重新加载本地数据
	 * 
	 * @param action
	 */
	@Background
    protected void getContactList(final int action) {
		// The fetch runs on the cache pool. A failed fetch is only logged, and getLocalData still
		// runs, so the screen shows whatever is stored.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = SEND_MESSAGE;
				boolean isRefresh = false;
				// Only action 2 asks getContactsList to refresh.
				if(action == 2)
				{
					isRefresh = true;
				}
		        try {
		            BusinessService.getBusinessService(ac).getContactsList(ac.getLoginUserId(),ac.getLoginPasswordType(), EnumType.FriendStatus.AGREE.value, isRefresh);
				} catch (AppException e) {
					LogUtil.e(TAG, e.toString());
				}
				getLocalData();

			}
        });
    }
	
	/**
	 * 联系人列表数据Handler处理
	 */
	@UiThread
	protected void handleContactList(Message msg) {
		switch (msg.what) {
		case 99:
		    @SuppressWarnings("unchecked")
            List<Contact> newContacts = (List<Contact>) msg.obj;

			// Clearing and refilling keeps the adapter's list reference; indexBar is given the
			// list view again after the data changes.
			contacts.clear();
			contacts.addAll(newContacts);
			adapter.notifyDataSetChanged();
			indexBar.setListView(contactLv);
			if(ismanualRefresh)
			{
				ismanualRefresh = false;
				// Ends the pull-down animation only for a refresh the user started.
				pullToRefreshView.onHeaderRefreshComplete(getActivity().getResources().getString(R.string.p2refresh_doing_head_refresh));
			}	    
			break;
		case -1:
			if(ismanualRefresh)
			{
				ismanualRefresh = false;
				pullToRefreshView.onHeaderRefreshComplete(getActivity().getResources().getString(R.string.p2refresh_doing_head_refresh));
			}
			break;
		case UPDATE_GROUP_NOTICE_COUNT:
				// obj holds a boxed int, which toString and parseInt recover. A value of zero or
				// less hides the badge; for example, 0 hides it and 4 shows "4".
				int groupCount = Integer.parseInt(msg.obj.toString().trim());
				if (groupCount <= 0) {
					closeFriendTv.setVisibility(View.GONE);
				} else {
					closeFriendTv.setVisibility(View.VISIBLE);
					closeFriendTv.setText("" + groupCount);
				}
				break;
		case UPDATE_NEW_FRIEND_NOTICE_COUNT:
			int friendCount = Integer.parseInt(msg.obj.toString().trim());
			if (friendCount <= 0) {
				newInviteTv.setVisibility(View.GONE);
			} else {
				newInviteTv.setVisibility(View.VISIBLE);
				newInviteTv.setText("" + friendCount);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 取汉语拼音首字母（英文字符不变）并转为大写，以数字、@、#、*开头的返回"*"
	 * 
	 * @param str
	 *            汉字
	 * @return 首字母
	 */
	public static String getPinYinHeadChar(String str) {
		// str must be non-null and non-empty, since substring(0, 1) needs a first character. Only
		// the first character decides the result: a digit, @, # or * gives "*". Otherwise each
		// char becomes the first letter of its pinyin or stays as it is, and the first one is
		// upper-cased. For example, "bob" gives "B" and "7up" gives "*".
		String convert = "";
		if (str.indexOf("0") == 0 || str.indexOf("1") == 0 ||str.indexOf("2") == 0 ||str.indexOf("3") == 0 ||str.indexOf("4") == 0
			 ||str.indexOf("5") == 0 ||str.indexOf("6") == 0 ||str.indexOf("7") == 0 ||str.indexOf("8") == 0 ||str.indexOf("9") == 0
			 ||str.indexOf("@") == 0 ||str.indexOf("#") == 0 ||str.indexOf("*") == 0) {
			convert = "*";
		} else {
		    for (int j = 0; j < str.length(); j++) {
		        char word = str.charAt(j);
		        // pinyin4j returns null for characters with no pinyin reading, such as Latin
		        // letters, and these are kept as they are; for a character with several readings
		        // the first is used.
		        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
		        if (pinyinArray != null) {
		            convert += pinyinArray[0].charAt(0);
		        } else {
		            convert += word;
		        }
		    }
		}
		// Upper-casing uses the device's default locale.
		Locale locale = Locale.getDefault();
		return convert.substring(0, 1).toUpperCase(locale);
	}
	
	/**
	 * Handles three app broadcasts: a full list refresh, a new-invite count taken from the extras,
	 * and a group count recomputed from stored and unread notices.
	 */
	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dortarex.mixin.app.action.RESET_CONTACT_LIST".equals(action)) {
				getContactList(2);
			}
			else if ("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE".equals(action)) {
				// getInt gives 0 when "count" is missing, which hides the badge.
				int count = intent.getExtras().getInt("count");
				// The count is kept in UIConfig and in AppContext storage as well as shown.
				UIConfig.newFriendCount = count;
				ac.setNotify("friend_notify_count", count);
				//刷新通知消息
				Message msgNotify = Message.obtain();
				msgNotify.what = UPDATE_NEW_FRIEND_NOTICE_COUNT;
				msgNotify.obj = count;
				handleContactList(msgNotify);
			} else if(action.equals("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH")) {
				 // Stored count plus unread group notices in the local db; for example, 2 stored
				 // and 3 unread show 5.
				 groupNoticeCnt = ac.getNotify("group_notify_count")
						 + fndb.getUnReadGroupNotice(ac.getLoginUserId());
				 UIConfig.newGroupApplyCount = groupNoticeCnt;
				 LogUtil.i("groupCountNotify", "contactFragment:" + groupNoticeCnt);
				 Message msgNotify = Message.obtain();
				 msgNotify.what = UPDATE_GROUP_NOTICE_COUNT;
				 msgNotify.obj = groupNoticeCnt;
				 handleContactList(msgNotify); 
			}
			
		}
		
	}

	private void initReceiver() {
		refreshListReceiver = new RefreshListReceiver();
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_LIST");
		refreshFilter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE");
		refreshFilter.addAction("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH");
		// Registered on the activity context; onMainDestroy unregisters it, and onDestroyView does
		// not.
		mContext.registerReceiver(refreshListReceiver, refreshFilter);
	}

    @Override
    public void onDestroyView() {
        // Removes the index overlay added to the window manager in initView.
        if (mWindowManager != null && mDialogText != null) {
            mWindowManager.removeView(mDialogText);
            // Nulling it makes a repeat call skip removeView.
            mWindowManager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onMainDestroy() {
		// Pairs with the registration in initReceiver.
		mContext.unregisterReceiver(refreshListReceiver);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from FriendCircleActivity reloads the stored group count; other
        // results leave the badge as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == UPDATE_NOTIFY) {
      	  	groupNoticeCnt = ac.getNotify("group_notify_count");
        	//刷新通知消息
    		Message msgNotify = Message.obtain();
    		msgNotify.what = UPDATE_GROUP_NOTICE_COUNT;
    		UIConfig.newGroupApplyCount = groupNoticeCnt;
    		msgNotify.obj = groupNoticeCnt;
    		handleContactList(msgNotify);
        } 
    }
    
    private void updateNotify() {   
		// Both syncs run one after the other on a single pool thread.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() { 
				getGroupNotify();
				getNewFriendNotify();
			}
		});
    }
    
    private void getGroupNotify() {
    	try {
    		FriendCircleInfoList infoList = BusinessClient.getBusinessClient().getFriendCircleNotify(ac, null);
    		// count adds the fetched notices to the unread notices in the db, read before the new
    		// list is saved; for example, 3 fetched and 2 unread give 5. When nothing is fetched,
    		// storage and the badge are left unchanged.
    		if (infoList != null && infoList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
    			int size = infoList.getInfoList().size();
    			int count = size + fndb.getUnReadGroupNotice(ac.getLoginUserId());
    			if (size > 0) {
    			    ac.setNotify("group_notify_count", count);
    				BusinessService.getBusinessService(ac).saveFriendCircleInfoList(infoList, ac.getLoginUserId());
    				groupNoticeCnt = count;
    				Message msgNotify = Message.obtain();
    				msgNotify.what = UPDATE_GROUP_NOTICE_COUNT;
    				msgNotify.obj = groupNoticeCnt;
    				handleContactList(msgNotify);	
    			} 
    		}
    	} catch (AppException e) {    		
    		e.printStackTrace();
    	}	
    }
    
    /**
     * 同步新的朋友通知数
     */
    private void getNewFriendNotify() {
        try {     
                
			// A positive result is stored under friend_notify_count and shown; zero or a failure
			// leaves the badge as it was.
			int result = BusinessService.getBusinessService(ac).syncGetNewFriendList(ac.getLoginUserId());
            if (result > 0) {
            	//刷新通知消息
				ac.setNotify("friend_notify_count", result);
				Message msgNotify = Message.obtain();
				msgNotify.what = UPDATE_NEW_FRIEND_NOTICE_COUNT;
				msgNotify.obj = result;
				handleContactList(msgNotify);
            }
       } catch (AppException e) {
    	   e.printStackTrace();
       }
    }
}
