package com.dortarex.mixin.app.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ContactAdapter;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.beanview.ContactList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.PinyinComparator;
import com.dortarex.mixin.app.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 好友列表
 */
@EActivity(R.layout.contact)
public class ContactActivity extends BaseActivity {
	@ViewById(R.id.lv_contact)
	ListView contactLv;
	@ViewById(R.id.sb_contact)
	SideBar indexBar;

	private final String TAG = ContactActivity.class.getSimpleName();
	private RefreshListReceiver refreshListReceiver;
	// 显示字母
	private TextView mDialogText;
	private WindowManager mWindowManager = null;

	private ContactAdapter adapter;
	private TextView newInviteTv;
	private TextView inviteTv;
	private FrameLayout newFriendFl;
	private View headView;

	private List<Contact> contacts = new ArrayList<Contact>();

	private final int SEND_MESSAGE = 1;

	@AfterViews
	void init() {
		initReceiver();

		initView();

		// 设置控件监听
		newFriendFl.setOnClickListener(onClickListener);
		inviteTv.setOnClickListener(onClickListener);
	}

	private void initView() {
		initHeadView();
		contactLv.addHeaderView(headView);

		mDialogText = (TextView) LayoutInflater.from(this).inflate(
				R.layout.contact_list_selection, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);

		Collections.sort(contacts, new PinyinComparator());

		adapter = new ContactAdapter(ContactActivity.this, contacts);
		contactLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		contactLv.setAdapter(adapter);
		indexBar.setListView(contactLv);

		contactLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// header view其实是占有position的
				if (position != 0) {
					final Contact contact = (Contact) parent.getAdapter()
							.getItem(position);

					gotoDeleteMessage(contact);

				}
			}
		});
	}

	@Background
	protected void gotoDeleteMessage(Contact contact) {
		Message msg = Message.obtain();

		MessageService messageService = MessageService.getMessageService(ac);
		// 将消息列表和消息全部设置为不可用
		messageService.updateMessageActive(EnumType.IsActive.NOT_ACTIVE.value);

		msg.what = 99;
		msg.obj = contact;

		handleDeleteMessage(msg);
	}

	@UiThread
	protected void handleDeleteMessage(Message msg) {
		switch (msg.what) {
			case 99:
				Contact contact = (Contact) msg.obj;
				Bundle bundle = new Bundle();
				bundle.putLong("userId", contact.getFriendId());
				bundle.putLong("contactId", contact.getContactId());
				startActivity(AnnotationUtil.get(ContactDetails.class), bundle);
				break;
		}
	}

	/**
	 * @Title: initHeadView
	 * @Description: 配置head
	 */
	private void initHeadView() {
		headView = getLayoutInflater().inflate(
				R.layout.comtact_list_head_view, null);
		newFriendFl = (FrameLayout) headView
				.findViewById(R.id.fl_contact_list_head_new_friend);
		inviteTv = (TextView) headView
				.findViewById(R.id.tv_contact_list_head_invite_friend);
		newInviteTv = (TextView) headView
				.findViewById(R.id.tv_contact_list_head_new_invite);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.fl_contact_list_head_new_friend:
					AppManager.getAppManager().finishActivity(
							AnnotationUtil.get(NewFriendActivity.class));
					startActivity(AnnotationUtil.get(NewFriendActivity.class));
					break;
				case R.id.tv_contact_list_head_invite_friend:
					ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
					String message = ContactActivity.this.getString(
							R.string.contact_list_menu_invite_friend_message, ac
									.getEchoAccountNo()
									+ "");
					if (!TextUtils.isEmpty(message)) {
						sendSMS(message);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * @Title: sendSMS
	 * @Description: 发送邀请短信
	 */
	private void sendSMS(String message) {
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", message);
		startActivityForResult(intent, SEND_MESSAGE);
	}

	@Override
	public void onResume() {
		initData();
		super.onResume();
	}

	private void initData() {
		// 开屏
		ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);

		getContactList(1);

	}

	/**
	 * 加载好友列表：1 为初始化（先读缓存，随后以 2 刷新），2 为刷新
	 */
	@Background
	protected void getContactList(int action) {
		List<Contact> contactList = null;

		Message msg = Message.obtain();
		msg.what = 1;
		// 用于判断是缓存数据还是服务器数据
		boolean isRefresh = false;
		if (action == 2) {
			isRefresh = true;
		}

		try {
			BusinessService businessService = BusinessService
					.getBusinessService(ac);
			contactList = businessService.getContactsList(ac.getLoginUserId(),
					ac.getLoginPasswordType(),
					EnumType.FriendStatus.AGREE.value, isRefresh);
			msg.what = 99;

			msg.obj = contactList;
			msg.arg1 = action;

		} catch (AppException e) {
			msg.what = -1;
			msg.obj = e;
			LogUtil.e(TAG, e.toString());
		}
		handleContactList(msg);

		if (action == 1) {
			getContactList(2);
		}

	}

	@UiThread
	protected void handleContactList(Message msg) {
		List<Contact> contactList = null;
		switch (msg.what) {
			case 99:
				contactList = (List<Contact>) msg.obj;

				List<Contact> newContacts = contactList;

				contacts.clear();
				contacts.addAll(newContacts);

				Iterator<Contact> iterator = newContacts.iterator();
				while (iterator.hasNext()) {
					Contact contact = iterator.next();

					String name = contact.getFriendNiCheng();
					if (TextUtils.isEmpty(name)) {
						name = contact.getFriendNickName();
					}

					// 汉字转拼音
					String sortString = getPinYinHeadChar(name);
					contact.setLetter(sortString);
				}

				Collections.sort(contacts, new PinyinComparator());

				// 刷新列表
				adapter.notifyDataSetChanged();

				indexBar.setListView(contactLv);
				break;
		}
	}

	public static String getPinYinHeadChar(String str) {
		String convert = "";
		if (str.indexOf("0") == 0 || str.indexOf("1") == 0
				|| str.indexOf("2") == 0 || str.indexOf("3") == 0
				|| str.indexOf("4") == 0 || str.indexOf("5") == 0
				|| str.indexOf("6") == 0 || str.indexOf("7") == 0
				|| str.indexOf("8") == 0 || str.indexOf("9") == 0
				|| str.indexOf("@") == 0 || str.indexOf("#") == 0
				|| str.indexOf("*") == 0) {
			return "*";
		}
		for (int j = 0; j < str.length(); j++) {
			char word = str.charAt(j);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			} else {
				convert += word;
			}
		}
		Locale locale = Locale.getDefault();
		return convert.substring(0, 1).toUpperCase(locale);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
	}

	/**
	 * @ClassName: RefreshListReceiver
	 * @Description: 重置好友列表
	 */
	private class RefreshListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dortarex.mixin.app.action.RESET_CONTACT_LIST".equals(action)) {
				getContactList(2);

			} else if ("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE"
					.equals(action)) {
				Bundle extras = intent.getExtras();
				int count = extras.getInt("count");
				if (count > 0) {
					newInviteTv.setVisibility(View.VISIBLE);
					newInviteTv.setText(count + "");
				} else {
					newInviteTv.setVisibility(View.GONE);
					newInviteTv.setText("");
				}
			}
		}
	}

	private void initReceiver() {
		refreshListReceiver = new RefreshListReceiver();

		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_LIST");
		refreshFilter.addAction("com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE");

		registerReceiver(refreshListReceiver, refreshFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
		unregisterReceiver(refreshListReceiver);
	}
}
