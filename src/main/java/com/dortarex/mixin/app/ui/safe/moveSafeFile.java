/*
 * Lists the safe-box folders a set of selected files can be moved to, and moves every selected
 * file into the folder the user taps after confirming. The files and their type lists come in
 * through static setters that callers must fill before starting the activity, since initData reads
 * them in onCreate to pick one of the folder queries. getFolders posts its result to mHandler,
 * which refills the list shown by the adapter. The move runs on a pooled thread that reports each
 * updated file to handler, which closes the dialog and finishes once all files are reported.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafeFolderAdapter;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

public class moveSafeFile extends BaseActivity {

	private int folderId;
	private String folderName;
	private int folderType;
	private int file_Type;
	/**
	 * True for a batch selection; it makes initData choose the folder query from the static type
	 * lists.
	 */
	private boolean Special_Mutil;

	private Button backBt;
	private TextView titleTv;
	private ListView listView;

	private SafeDb safeDb;

	/**
	 * Static, so these lists are shared by every instance and stay set until a setter replaces
	 * them.
	 */
	private static List<SafeFile> safeFileList = new ArrayList<SafeFile>();// 批量操作下，所要移动的文件
	private static List<Integer> fileByFiletype = new ArrayList<Integer>();// 所要移动文件的类型包括图片，视频，语音
	private static List<Integer> fileByFoldertype = new ArrayList<Integer>();// 所要移动文件夹的类型
	private SafeFolderAdapter adapter = null;
	private List<Folder> folders = new ArrayList<Folder>();
	private Dialog mDialog = null;// 进度圈
	/**
	 * Message code that each per-file update sends to handler.
	 */
	private int MOVE_OVER = 10;
	/**
	 * Counts messages received by handler, compared with the number of selected files to tell when
	 * the move is done.
	 */
	private int iNumber = 0;
	private final int SELECT_SOMEONE_BUT_ONE = 3;// 选择单个文件移动，但该文件可能是文件夹也可能是文件，最后需要获得文件类型
	private final int SELECT_ONLY_ONE_OF_THREE = 1;// 批量选择三种中的某一种文件
	private final int SELECT_ONE_OF_THREE_AND_OTHER = 2;// 批量选择三中中的文件和文件夹

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_safefile);
		// initView runs first so the adapter bound to folders exists before getFolders posts its
		// result.
		initView();
		initData();
		AppManager.getAppManager().addActivity(this);
	}

	private void initData() {
		Intent data = getIntent();
		if (data.hasExtra("folder_Id")) {
			folderId = data.getIntExtra("folder_Id", -1);
		}
		if (data.hasExtra("folder_Name")) {
			folderName = data.getStringExtra("folder_Name");
		}
		if (data.hasExtra("Folder_Type")) {
			folderType = data.getIntExtra("Folder_Type", -1);
		}
		if (data.hasExtra("file_Type")) {
			file_Type = data.getIntExtra("file_Type", -1);
		}
		if (data.hasExtra("Special_Mutil")) {
			Special_Mutil = data.getBooleanExtra("Special_Mutil", false);
		}
		// In batch mode, more than one folder type or any file type queries with
		// SELECT_ONLY_ONE_OF_THREE; exactly one folder type and no file types, e.g. a single
		// picture type, maps that type to its folder type, clears the folder name and queries with
		// SELECT_ONE_OF_THREE_AND_OTHER. With both lists empty neither branch runs and the list
		// stays empty.
		if (Special_Mutil) {
			if (fileByFoldertype.size() > 1 || fileByFiletype.size() > 0) {// 批量选择不同类型的文件
				getFolders(SELECT_ONLY_ONE_OF_THREE);
			} else if (fileByFoldertype.size() == 1 && fileByFiletype.size() == 0) {// 批量选择同一类型的文件
				folderName = "";
				folderType = getFileType(fileByFoldertype);// 得到所要操作文件的类型
				getFolders(SELECT_ONE_OF_THREE_AND_OTHER);
			}
		} else {
			getFolders(SELECT_ONE_OF_THREE_AND_OTHER);// 查询到同一类型的文件夹和文件或者是想要使用的文件类型的文件夹
		}
		// safeDb is assigned after the folder query; it is first used when a move starts.
		safeDb = new SafeDb(this);

	}

	/**
	 * 处理查询数据
	 */
	public Handler mHandler = new Handler() {
		// Code 99 replaces the folder list in place, keeping the list object the adapter holds,
		// and redraws it.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 99:
				List<Folder> list = (List<Folder>) msg.obj;
				folders.clear();
				folders.addAll(list);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	private void initView() {
		backBt = (Button) findViewById(R.id.btn_back_btn);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		listView = (ListView) findViewById(R.id.lv_safe_folder_special);
		backBt.setVisibility(View.VISIBLE);
		backBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				moveSafeFile.this.finish();
			}
		});
		titleTv.setText(getString(R.string.video_safe_fileList));
		adapter = new SafeFolderAdapter(moveSafeFile.this, folders);
		listView.setAdapter(adapter);
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Folder folder = (Folder) parent.getAdapter().getItem(position);
				final int folderid = folder.getFolderId();
				final String folderName = folder.getFolderName();
				// Asks for confirmation; only a reply with what 1 starts the move, to the tapped
				// folder's id and name.
				UIHelper.showDialog(moveSafeFile.this, getString(R.string.dialog_title_user), getString(R.string.dialog_content_user), 2, new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						switch (msg.what) {
						case 1:
							mDialog = UIHelper.createProgressBarDialog(moveSafeFile.this, getString(R.string.dialog_loading));
							mDialog.show();
							UIConfig.MOVE_OVER = true;
							// 把数据库操作放入在线程池中
							ThreadPoolManager.setThreadToCachePool(new Runnable() {

								@Override
								public void run() {
									// Each file is updated on the pooled thread and reported with
									// its own MOVE_OVER message, so three files give three
									// messages.
									for (SafeFile safeFile : safeFileList) {
										safeDb.updateSafeFile(safeFile, folderid, folderName);
										Message msg = handler.obtainMessage();
										msg.what = MOVE_OVER;
										handler.sendMessage(msg);
									}

								}
							});
							break;
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the folder list for the given mode on the calling thread and posts it to mHandler
	 * with code 99; an unknown mode posts an empty list, and on an exception the trace is printed
	 * and nothing is posted.
	 */
	protected void getFolders(int selectType) {
		try {
			List<Folder> list = new ArrayList<Folder>();
			if (selectType == SELECT_SOMEONE_BUT_ONE) {// 其中包括了类型相同的所有文件和文件夹（单个文件的移动）

				List<Folder> others = SafeService.getSafeService(ac).getFolders_But(ac.getLoginUserId(), ac.getLoginPasswordType(), EnumType.FolderType.TEXT.value, folderId);
				list.addAll(others);// 其他类型的文件夹

			} else if (selectType == SELECT_ONLY_ONE_OF_THREE) {// 所有所选中的数据文件都是相同的相同类型的文件夹，则显示相同类型的文件夹和文本
																// （多个同一类型的文件移动）

				list = SafeService.getSafeService(ac).getFolders_special(ac.getLoginUserId(), ac.getLoginPasswordType(), folderType, folderName);

			} else if (selectType == SELECT_ONE_OF_THREE_AND_OTHER) {// 所有所选中的数据文件是各种中的一种或者其中的几种不同类型的文件夹（多个不同类型的文件移动）

				// Combines the folders matching folderType and folderName with the getFolders_But
				// result for the text folder type and the current folder id.
				list = SafeService.getSafeService(ac).getFolders_special(ac.getLoginUserId(), ac.getLoginPasswordType(), folderType, folderName);

				List<Folder> others = SafeService.getSafeService(ac).getFolders_But(ac.getLoginUserId(), ac.getLoginPasswordType(), EnumType.FolderType.TEXT.value, folderId);
				list.addAll(others);// 其他类型的文件夹

			}
			Message msg = Message.obtain();
			msg.what = 99;
			msg.obj = list;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the caller's list object itself, so the files later moved are whatever that list
	 * holds when the move runs.
	 */
	public static void setSelectSafeFile(List<SafeFile> List) {
		safeFileList = List;
	}

	public static void setSelectFolderByType(List<Integer> list) {
		fileByFoldertype = list;
	}

	public static void setSelectFileByType(List<Integer> list) {
		fileByFiletype = list;
	}

	/**
	 * Maps the first element's safe-file type to the matching folder type for pictures, voice or
	 * video, and returns -1 for anything else; the list must not be empty, and initData calls this
	 * only when it holds exactly one element.
	 */
	public int getFileType(List<Integer> fileByFoldertype) {
		int folderType = -1;
		if (fileByFoldertype.get(0) == EnumType.SafeFileType.PICTURE.value) {
			folderType = EnumType.FolderType.PICTURE.value;
		} else if (fileByFoldertype.get(0) == EnumType.SafeFileType.VOICE.value) {
			folderType = EnumType.FolderType.VOICE.value;
		} else if (fileByFoldertype.get(0) == EnumType.SafeFileType.VIDEO.value) {
			folderType = EnumType.FolderType.VIDEO.value;
		}
		return folderType;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message is counted; the screen closes when a MOVE_OVER message brings the
			// count to the list size, e.g. on the third message for three files, and only while
			// the progress dialog is still showing.
			iNumber++;
			if (msg.what == MOVE_OVER && safeFileList.size() > 0 && iNumber == safeFileList.size()) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					moveSafeFile.this.finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
