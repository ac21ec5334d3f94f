package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.ChatAdapter;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.chat_list)
public class ChatActivity extends BaseActivity {
	@ViewById(R.id.lv_chat)
	ListView chartLv;

	private final String TAG = ChatActivity.class.getSimpleName();
	private ChatRefreshReceiver chatRefreshReceiver;

	private ChatAdapter adapter;
	private List<Chat> chats = new ArrayList<Chat>();

	@AfterViews
	void initView() {
		initReceiver();

		initListView();

		initListener();
	}

	/**
	 * @Title: initListener
	 * @Description: 初始化事件
	 */
	private void initListener() {
		chartLv.setOnItemClickListener(onItemClickListener);
		chartLv.setOnItemLongClickListener(itemLongClickListener);
	}

	/**
	 * @Title: initListView
	 * @Description: 初始化列表
	 */
	private void initListView() {
		//选择的时候背景为透明
		chartLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ChatAdapter(ChatActivity.this, chats);
		chartLv.setAdapter(adapter);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			Chat chat = (Chat) parent.getAdapter().getItem(position);
			// 打开聊天界面
			if (chat != null) {
				gotoDeleteMessage(chat);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@SuppressLint("HandlerLeak")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			boolean flag = false;

			final Chat chat = chats.get(position);

			if (chat != null) {
				flag = true;

				String friendNiCheng = chat.getNiCheng();
				if (ac.getLoginUserId() == chat.getFromId()) {
					friendNiCheng = chat.getFriendNiCheng();
				}
				String message = getString(
						R.string.chat_delete_dialog_message, friendNiCheng);

				UIHelper.showDialog(ChatActivity.this,
						getString(R.string.dialog_title), message,
						2, new Handler() {
							@Override
							public void dispatchMessage(Message msg) {
								switch (msg.what) {
									case 1:
										delete(chat);
										break;
								}
							}
						});
			}

			return flag;
		}
	};

	/**
	 * @Title: delete
	 * @Description: 删除消息
	 */
	private void delete(Chat chat) {
		Map<String, String> params = new HashMap<String, String>();
		if (ac.getLoginUserId() == chat.getFromId()) {
			params.put("friendId", String.valueOf(chat.getFriendId()));
		} else {
			params.put("friendId", String.valueOf(chat.getFromId()));
		}

		UIHelper.gotoDeleteMessage(ac, params, EnumType.DeleteType.EACH_OTHER.value);

		chats.remove(chat);
		adapter.notifyDataSetChanged();
	}

	@Background
	protected void gotoDeleteMessage(Chat chat) {
		Message msg = Message.obtain();

		MessageService messageService = MessageService.getMessageService(ac);
		//将消息列表和消息全部设置为不可用
		messageService.updateMessageActive(EnumType.IsActive.NOT_ACTIVE.value);

		//清除未读消息数
		messageService.clearNotReadCount(chat.getUserId(), chat.getChatId());

		msg.what = 99;
		msg.obj = chat;

		handleDeleteMessage(msg);
	}

	@UiThread
	protected void handleDeleteMessage(Message msg) {
		switch (msg.what) {
			case 99:
				Chat chat = (Chat) msg.obj;

				Bundle bundle = new Bundle();
				//好友Id
				long friendId = chat.getFriendId();

				if (ac.getLoginUserId() == chat.getFriendId()) {
					friendId = chat.getFromId();
				}
				bundle.putLong("friendId", friendId);
				startActivity(AnnotationUtil.get(MessageDetails.class), bundle);
				break;
		}
	}

	@Override
	public void onResume() {
		//清除聊天ChatId
		ac.setCurrentChatId("nothing");

		getChatList();

		super.onResume();
	}

	@Background
	protected void getChatList() {
		Message msg = Message.obtain();

		try {
			MessageService messageService = MessageService
					.getMessageService(ac);
			List<Chat> list = messageService.getChatListByIdentity(
					ac.getLoginUserId(), ac.getLoginPasswordType());
			msg.what = 99;
			msg.obj = list;

			handleChatList(msg);
		} catch (Exception e) {
			msg.what = -1;
			msg.obj = e;

			LogUtil.e(TAG, e.toString());
		}
	}

	@UiThread
	protected void handleChatList(Message msg) {
		switch (msg.what) {
			case 99:
				@SuppressWarnings("unchecked")
				List<Chat> newChats = (List<Chat>) msg.obj;

				chats.clear();
				chats.addAll(newChats);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * @ClassName: ChatRefreshReceiver
	 * @Description: 重置聊天列表
	 */
	private class ChatRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dortarex.mixin.app.action.CHAT_LIST_REFRESH".equals(action)) {
				getChatList();
			}
		}
	}

	private void initReceiver() {
		chatRefreshReceiver = new ChatRefreshReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dortarex.mixin.app.action.CHAT_LIST_REFRESH");

		registerReceiver(chatRefreshReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(chatRefreshReceiver);
	}

}
