/*
 * Lets the user browse cloud folders and pick one as a destination, returning the chosen folder id
 * with the file id it was given. Folder rows come from the local CloudFilesDb for the current
 * parent id; when a folder has no local rows, getRemoteFolderList fetches them on a pool thread,
 * saves them to the database, and posts messages to handler, which reloads the list on the main
 * thread. Navigation state (iPid, fileID, folderName, folderChoiseList) is held in static fields
 * that are read by updateList and changed by item clicks and backCode.
 */
package com.dortarex.mixin.clound.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Widge.CustomListView;
import com.dortarex.mixin.clound.Widge.MarqueeTextView;
import com.dortarex.mixin.clound.adapter.CloudFolderAdapter;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudBeanList;
import com.dortarex.mixin.clound.db.CloudFilesDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFolderListActivity extends BaseActivity implements CustomListView.OnRefreshListener, View.OnClickListener {

	public static AppContext ac = null;
	private static Context mContext = null;
    private int width, height;

    private CloudFilesDb cfd;
    private List<CloudBaseInfo> folderList = new ArrayList<CloudBaseInfo>();
    /**
     * Static and passed on to the database query; it is replaced only when the launching intent
     * carries the "FolderListChoise" extra.
     */
    private static List<String> folderChoiseList = null;
    private CloudFolderAdapter adapter;
    private CustomListView mListView;
    private Button btn_back_btn;
    private MarqueeTextView folderText;
	private final int UPDATE_FOLDER_LIST = 0xca;
	private final int START_ACTIVITY_FOR_RESULT_REMOVE = 0xcb;
	private final int UPDATE_FOLDER_FAILED =  0x190;
	// 父目录的ID
    private static long iPid = 0;
    // 当前文件ID
    private static long fileID = 0;
    private static String folderName = "";
    /**
     * When it equals "cloud", the confirm button is labelled as a move and the exit prompt text
     * changes.
     */
    private String from="";
    private TextView btn_confirm;
	private Dialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clound_folder_list);

        Intent intent = getIntent();
        // Each value is overwritten only when its extra is present, so a missing extra keeps
        // whatever the static field already holds.
        if(intent.hasExtra("pid")){
            iPid = intent.getLongExtra("pid", 0);
        }
        if(intent.hasExtra("folderName")){
            folderName = intent.getStringExtra("folderName");
        }
        if(intent.hasExtra("fileID")){
            fileID = intent.getLongExtra("fileID", 0);
        }
        if(intent.hasExtra("from")){
            from = intent.getStringExtra("from");
        }
        if(intent.hasExtra("FolderListChoise")){
            folderChoiseList = intent.getStringArrayListExtra("FolderListChoise");
        }

        // init must run first, because initView binds the adapter and updateList queries cfd, and
        // both are created in init.
        init();
        initView();
    }

    private void init(){
		ac = AppContext.getApplication();
		mContext = this;
		adapter = new CloudFolderAdapter(mContext,folderList);
        cfd = new CloudFilesDb(mContext);
        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();
    }

    public void initView() {
		mListView = (CustomListView) findViewById(R.id.lv_clound_list);

        folderText = (MarqueeTextView) findViewById(R.id.tv_title_prompt);

        btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
        btn_back_btn.setOnClickListener(this);

        btn_confirm = (TextView) findViewById(R.id.tv_right_btn);
		int value = R.string.confirm;
		if("cloud".equals(from)){
			value = R.string.clound_file_move;
		}
       btn_confirm.setText(getString(value));
       btn_confirm.setOnClickListener(this);

        folderText.setText(folderName);

		mListView.setOnRefreshListener(this);

		mListView.setCanRefresh(true);
		mListView.setAdapter(adapter);
        // 点击目录显示该目录下所有信息
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				CloudBaseInfo info = (CloudBaseInfo) parent.getAdapter().getItem(position);
				// Only folder rows are navigable; taps on any other type do nothing.
				if (info.getType() == EnumType.CloundFolderFile.Folder.value) {

                    iPid = info.getFileID();
                    folderName = info.getName();
                    // The local copy is shown first; InitData asks the server only when that copy
                    // is empty, so a folder that has been cached once is not fetched again unless
                    // the user pulls to refresh.
                    updateList();
					InitData();
                }
            }
        });

		updateList();
    }
	private void InitData(){
		if(folderList == null || folderList.size() <= 0 ) {
			getRemoteFolderList();
		}
	}

	Runnable GetFolderListRunnable;
	public void getRemoteFolderList(){
		// The parent id is captured now, so the result is tagged with the folder that was
		// requested even if the user navigates before the response arrives.
		final long requestPid = iPid;
		GetFolderListRunnable = new Runnable() {
			public void run() {
				// Pull-to-refresh is disabled while the request runs, and message 1 asks the main
				// thread to show the progress dialog.
				mListView.setCanRefresh(false);
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);

				Message msg2 = handler.obtainMessage();
				CloudBeanList cloudBeanList ;

				try {

					Map<String, Object> Params = new HashMap<String, Object>();
                    Params.put("pid", requestPid);
					Params.put("type", EnumType.CloundFolderFile.Folder.value);

					cloudBeanList = BusinessClient.getBusinessClient().getCloundDataList(ac, Params);

					//根据上标示对结果进行判断
					String key = cloudBeanList.getErrorCode();
					// A null error code leaves msg2.what at 0, which matches no branch in handler.
					if (key != null) {
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							msg2.what = 99;
                            msg2.obj = requestPid;
                            // Rows are saved under requestPid before the success message is
                            // posted, so the updateList call triggered by handler reads the new
                            // rows.
                            cfd.saveCloudList(cloudBeanList.getCloundBeanList(),requestPid);

						}else{
							msg2.what = 100;    //服务器返回结果，异常情况
							msg2.obj =cloudBeanList.getErrorMsg();
						}
					}
				}catch(AppException e){
					msg2.what = -1;
					msg2.obj = e;
				}
				mListView.setCanRefresh(true);
				handler.sendMessage(msg2);
			}
		};
		ThreadPoolManager.setThreadToCachePool(GetFolderListRunnable);
	}


    private void updateList() {
        folderList.clear();
        // Ids are sent as strings; for example, iPid 42 becomes "42". The list is cleared and
        // refilled in place because the adapter holds this same list object.
        List<CloudBaseInfo> newFileList = cfd.getFolderList("" + iPid, "" + fileID, folderChoiseList);
        folderList.addAll(newFileList);
        folderText.setText(folderName);
        adapter.notifyDataSetChanged();
    }
	@Override
	public void onRefresh() {
		// A pull is ignored while a fetch is already running, because the runnable clears the flag
		// until it finishes.
		if(mListView.isCanRefresh()) {
			getRemoteFolderList();
		}
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static context is cleared only if it still refers to this instance, so a newer
        // instance keeps its own reference.
        if (mContext == this) {
            mContext = null;
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key press is handled as folder navigation instead of closing the screen at once.
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backCode();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back_btn:
				backCode();
				break;
			case R.id.tv_right_btn:
				Intent data = new Intent();
				// The result carries the original file id and the folder currently shown (iPid) as
				// the new parent; 0 means the root.
				data.putExtra("fileID",fileID);
				data.putExtra("newfolderID",iPid);
				setResult(Activity.RESULT_OK,data);
				finish();

				break;
		}
	}
	public void backCode() {
		// Moves up one level using the stored parent id. For example, iPid 42 with a stored pid of
		// "7" becomes 7 and takes folder 7's name, while a pid of "0" or a missing record resets
		// to the root.
		if (iPid != 0) {
            CloudBaseInfo cbi = cfd.getFiles((int)iPid);
            if(cbi != null && !"0".equals(cbi.getPid())){
                iPid = Long.parseLong(cbi.getPid());
                CloudBaseInfo parentInfo = cfd.getFiles((int)iPid);
                folderName = parentInfo != null ? parentInfo.getName() : "";
            }else{
                iPid = 0;
                folderName = mContext.getString(R.string.clound_folder_root_directory);
            }
            // Going up reloads only from the local database; no remote fetch is started.
            updateList();
		}else {//直接关闭activity
			String msg = "";
			if("cloud".equals(from)) {
				msg = mContext.getString(R.string.clound_removefile_prompt);
			}else{
				msg = mContext.getString(R.string.clound_requit_file_prompt);
			}
			// At the root, the screen closes only after the user confirms, when the dialog handler
			// receives message 1.
			UIHelper.showDialog(mContext, getString(R.string.dialog_title),
					msg,
					2, new Handler() {
						@Override
						public void dispatchMessage(android.os.Message msg) {
							if (msg.what == 1) {
								finish();
							}
						}
					});
		}
	}

	/**
	 * Created during construction on the main thread, so the worker's messages are handled there:
	 * 1 shows the progress dialog, 99 means success, 100 means a server error, and -1 means an
	 * exception.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if(mDialog == null || !mDialog.isShowing()) {

					mDialog = UIHelper.createProgressBarDialog(CloudFolderListActivity.this, getString(R.string.cloud_folder_loading));
					mDialog.show();
				}
			} else if (msg.what == 99) {
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				// The list is reloaded only when the fetched parent is still the one on screen;
				// otherwise the saved rows wait in the database.
				long pid = (Long)msg.obj;
				if(mDialog != null) {
					mDialog.dismiss();
				}
				//更新文件列表
				if(pid == iPid) {
					updateList();
				}
				mListView.onRefreshComplete();
				mListView.setCanRefresh(true);
			} else if (msg.what == 100) {
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if(mDialog != null) {
					mDialog.dismiss();
				}
				mListView.onRefreshComplete();

			}else if(msg.what == -1){
				// Same cleanup as a server error, and then the exception shows its own toast.
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if(mDialog != null) {
					mDialog.dismiss();
				}
				mListView.onRefreshComplete();
				((AppException) msg.obj).makeToast(CloudFolderListActivity.this);
			}
		}
	};

}
