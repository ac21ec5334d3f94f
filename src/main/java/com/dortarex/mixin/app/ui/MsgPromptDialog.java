/*
 * Shows a blocking prompt whose title, body and mode come from the launching Intent's "type",
 * "title" and "content" extras. In forced-exit mode its single OK button clears every tracked
 * activity and opens the login screen. In forced-update mode it swaps to confirm and cancel
 * buttons: confirm downloads the APK at once on Wi-Fi or asks first on other networks, while
 * cancel exits the app. Touches and the back key are not allowed to dismiss it.
 */
package com.dortarex.mixin.app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.user.Login;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.UpdateManager;

public class MsgPromptDialog extends BaseActivity {
	private TextView titleTv;
	private TextView contentTv;
	private Button okBtn;
	private Button sureBtn;
	private Button cancelBtn;
	/** 通用退出程序框 */
	public static final int FORCED_EXIT_APP_TYPE = 1;
	/** 强制升级框 */
	public static final int FORCED_UPDATE_TYPE = 2;
	
	/**
	 * Mode read from the "type" extra, 0 when absent; any value other than 1 or 2 makes every
	 * button press do nothing.
	 */
	private int entry_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_prompt_dialog);
		AppManager.getAppManager().addActivity(this);
		initView();
		initListener();
		initData();
	}

	private void initData() {
		entry_type = getIntent().getIntExtra("type", 0);
		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		titleTv.setText(title);
		contentTv.setText(content);
		// Only update mode changes button visibility, so the other modes keep the layout's default
		// buttons.
		if (entry_type == FORCED_UPDATE_TYPE) {
			sureBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.GONE);
			// Closes the update notice dialog that UpdateManager may still be showing, so it does
			// not remain alongside this prompt.
			if ((UpdateManager.noticeDialog != null) && (UpdateManager.noticeDialog.isShowing())) {
				UpdateManager.noticeDialog.dismiss();
			}
		}
	}

	private void initListener() {
		okBtn.setOnClickListener(onClickListener);
		sureBtn.setOnClickListener(onClickListener);
		cancelBtn.setOnClickListener(onClickListener);
	}

	private void initView() {
		titleTv = (TextView) findViewById(R.id.tv_msg_prompt_title);
		contentTv = (TextView) findViewById(R.id.tv_msg_prompt_message);
		okBtn = (Button) findViewById(R.id.btn_msg_prompt_ok);
		sureBtn = (Button) findViewById(R.id.bt_dialog_ok);
		cancelBtn = (Button) findViewById(R.id.bt_dialog_cancel);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_dialog_cancel:
				/** 退出应用程序 */
				if (entry_type == FORCED_UPDATE_TYPE) {
					AppManager.getAppManager().AppExit(MsgPromptDialog.this);
				}
				break;
		    case R.id.btn_msg_prompt_ok:
				if (entry_type == FORCED_EXIT_APP_TYPE) {
					AppManager.getAppManager().finishAllActivity();
					Bundle bundle = new Bundle();
					startActivity(AnnotationUtil.get(Login.class), bundle);
					// There is no break after this branch, so control continues into the
					// bt_dialog_ok case, whose body only acts in update mode.
					finish();
				}
		    case R.id.bt_dialog_ok:
	        	if (entry_type == FORCED_UPDATE_TYPE) {
	        	    //判断wifi网络, 如果是3G， 如果有流量时，就做提示
	                boolean mWifiConnected = isWifiNetWork();
	                if (mWifiConnected) {
	            	    // On Wi-Fi the download starts with no further question.
	            	    UpdateManager.getUpdateManager().downloadingApk();
	                } else {
	                	//3G网络
	                    UIHelper.showDialog(MsgPromptDialog.this, getString(R.string.app_upgrade_wran), 
	                    		getString(R.string.app_upgrade_3g_network_wran), 2, new Handler() {
					         @Override
					         public void dispatchMessage(Message msg) {
					        	 // Only a message whose what is 1 starts the download; any other
					        	 // value leaves the app without updating.
					        	 if (msg.what == 1) {
					        		UpdateManager.getUpdateManager().downloadingApk();
					        	 }
					         }
					     });
	                }
	        	}
	        	break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports touches as unhandled, so a touch outside the prompt does not
		// close it.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key this returns false without calling super, which skips the default back
		// handling and keeps the prompt open; all other keys go to super.
		return keyCode == KeyEvent.KEYCODE_BACK ? false : super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private boolean isWifiNetWork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null, so null and every state other than CONNECTED
        // (connecting, for example) count as not on Wi-Fi.
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) {
        	return true;
        } else {
        	return false;
        }
	}
}
