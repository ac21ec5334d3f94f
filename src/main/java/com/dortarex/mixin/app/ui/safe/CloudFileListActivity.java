/*
 * Shows the signed-in user's encrypted cloud-folder files from SafeDb in a slide list, and lets
 * the user open, forward, move or delete them. onResume posts UPDATE_LIST_VIEW_DATA to
 * handlerUpdateList. That handler reloads files and queues picture and video thumbnails for
 * decryption, and the background workers for opening and deleting report back through it too.
 * Tapping an item outside edit mode decrypts it into a Decrypt folder, using the file key unlocked
 * with the login password, and then opens it. A long press enters edit mode, where checkStateList
 * records the ticked file ids. getSelectSafeFile or updateSafeFileList fills safeFileList and the
 * two type lists before the forward, move or delete screens use them.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafeCloudAdapter;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.Forward;
import com.dortarex.mixin.app.ui.message.Forward_;
import com.dortarex.mixin.app.ui.message.safeMessageForwad;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.SlideListView;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Background;

/**
 * Handles the header and toolbar buttons itself through onClick; the MediaPlayer completion
 * callback has an empty body.
 */
public class CloudFileListActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener
{
	private final String TAG = "CloudFileListActivity";

	/**
	 * Assigned in Init, so any access before onCreate runs finds null.
	 */
	private static Context mContext = null;

	// 顶部 back
	private Button backBt;

	private TextView titleTv;

	private SlideListView cloudLv;

	// 长按之后的页面还原
	private RelativeLayout cancelF1;

	private ImageButton deleteIcon;

	private ImageButton shareIcon;

	private ImageButton moveIcon;

	/**
	 * Values of msg.what for the messages sent to handlerUpdateList from the UI and from the pool
	 * threads.
	 */
	private static final int UPDATE_LISTVIEW = 10000;
	private static final int FILE_OPEN_ALREADY_OWN = 10001;
	private static final int SHOW_DIALOG_TO_DECRY = 10002;
	private static final int SHOW_FILE_NOT_FIND = 10003;
	private static final int UPDATE_LISTVIEW_CANCEL_EDIT = 10005;
	private static final int UPDATE_LIST_VIEW_DATA = 10006;
	private static final int DECRYPT_FILE_FAILED = 10007;
	private static final int Cloud_Info = 10008;

	/**
	 * True when a delete comes from a row's own option and false when it comes from the toolbar;
	 * after a delete it decides whether BtnEdit leaves edit mode.
	 */
	private Boolean isoption;

	View childView = null;
	CheckBox checkBox = null;
	private ImageView image;

	/**
	 * Filled from the launching intent only when the extra is present, and passed on to the move
	 * screen.
	 */
	private int folderId;
	private String folderName;
	private int folderType;
	/**
	 * Request codes for startActivityForResult; onActivityResult reacts only to FORWARD results.
	 */
	private final int FORWARD = 0;
	private final int MOVE = 1;
	private final int RECORD_OK = 3;

	/**
	 * Current selection, rebuilt by getSelectSafeFile or updateSafeFileList and read by the
	 * forward, move and delete paths.
	 */
	List<SafeFile> safeFileList = new ArrayList<SafeFile>();
	List<MessageBean> beanList = new ArrayList<MessageBean>();

	private SafeCloudAdapter adapter = null;
	private List<SafeFile> files = new ArrayList<SafeFile>();
	// Loaded items whose time length has already been converted to seconds.
	private Set<SafeFile> scaledTimeFiles = Collections.newSetFromMap(new IdentityHashMap<SafeFile, Boolean>());

	// 首页具体文件点击的类型
	List<Integer> fileByFiletype = new ArrayList<Integer>();
	/**
	 * Gets the types of non-gif pictures, voice and video; fileByFiletype gets every other type.
	 * Each type is stored at most once.
	 */
	List<Integer> fileByFoldertype = new ArrayList<Integer>();

	/**
	 * Maps a ticked file id to true; unticking removes the key rather than storing false.
	 */
	private Map<Long, Boolean> checkStateList = new HashMap<Long, Boolean>();

	/**
	 * Login base password, used to decrypt each file's stored random key before decrypting the
	 * file itself.
	 */
	private String password = "";

	private PopupWindow window;

	private final int VOICE_INFO = 0;
	private final int VOICE_RECORD = 1;
	/**
	 * True while the list is in multi-select edit mode.
	 */
	private boolean isLongClickMode = false;
	private int selectedNum = 0;

	private Handler mHandler = null;
	/**
	 * Progress dialog shown while a file decrypts. It is kept null when none is showing, so
	 * repeated SHOW_DIALOG_TO_DECRY messages create only one dialog.
	 */
	private Dialog mDialog = null;

	private SafeDb sd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_cloud_list);

		// Init must run first: initView and initListView use the views and mContext that it sets.
		this.Init();
		this.initView();

	}

	/**
	 * Binds the header, list and toolbar views and routes their clicks to onClick.
	 */
	void Init()
	{
		// The static field keeps the application context; the broadcast and toasts use
		// it.
		mContext = getApplicationContext();
		sd = new SafeDb(mContext);

		backBt = (Button) findViewById(R.id.btn_back_btn);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		cloudLv = (SlideListView) findViewById(R.id.lv_safe_cloud);
		cancelF1 = (RelativeLayout) findViewById(R.id.rl_safe_cloud_list_cancel);
		deleteIcon = (ImageButton) findViewById(R.id.iv_safe_cloud_list_delete_icon);
		shareIcon = (ImageButton) findViewById(R.id.iv_safe_cloud_list_share_icon);
		moveIcon = (ImageButton) findViewById(R.id.iv_safe_cloud_list_move_icon);
		
		backBt.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		moveIcon.setOnClickListener(this);
		deleteIcon.setOnClickListener(this);

	}

	void initView()
	{
		Intent data = getIntent();

		if (data.hasExtra("folderId"))
		{
			// If the key is present but not an int, -1 is used; if the key is absent, the field
			// keeps 0.
			folderId = data.getIntExtra("folderId", -1);
		}

		if (data.hasExtra("folderName"))
		{
			folderName = data.getExtras().getString("folderName");
		}

		if (data.hasExtra("folderType"))
		{
			folderType = data.getExtras().getInt("folderType");
		}

		this.titleTv.setText(R.string.cloud_file_download_safe);
		// Fetched once per creation; ThreadToDecryption reads it from a pool thread.
		this.password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		this.initListView();

	}

	@Override
	protected void onResume()
	{
		cloudLv.setDefault();

		super.onResume();
		// These static flags are set elsewhere after a save or a move. When either is set,
		// isLongClickMode is forced to true so that BtnEdit toggles it to false, leaving edit mode
		// with an empty selection.
		if (UIConfig.INFO_SAVE || UIConfig.MOVE_OVER)
		{
			UIConfig.INFO_SAVE = false;
			UIConfig.MOVE_OVER = false;
			checkStateList.clear();
			isLongClickMode = true;
			this.BtnEdit();
		}
		
		cloudLv.setIsEdit(isLongClickMode);
		// Reloads through the handler, so the query runs on the main thread after onResume
		// returns.
		handlerUpdateList.sendEmptyMessage(UPDATE_LIST_VIEW_DATA);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 推出
		case R.id.btn_back_btn:
			this.goBack();
			break;
		// 分享
		case R.id.iv_safe_cloud_list_share_icon:
			UIConfig.INFO_SAVE = false;
			UIConfig.MOVE_OVER = false;
			// Only the entry count is checked here; getSelectSafeFile later keeps just the files
			// whose entry is true.
			Map<Long, Boolean> checkStatusList = adapter.getCheckStatus();
			int size = checkStatusList.size();
			if (size > 0)
			{
				this.getSelectSafeFile();
				Forward.setSelectSafeFileEncry(safeFileList);
				Intent forward = new Intent(this, Forward_.class);
				forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
				// The result arrives in onActivityResult under FORWARD.
				this.startActivityForResult(forward, FORWARD);
				this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			else
			{
				showShortToast(this.getString(R.string.safe_select_at_least_one));
			}

			break;
		// 移动
		case R.id.iv_safe_cloud_list_move_icon:
			
			UIConfig.INFO_SAVE = false;
			UIConfig.MOVE_OVER = false;
			Map<Long, Boolean> checkStatus = adapter.getCheckStatus();
			int size1 = checkStatus.size();
			if (size1 > 0)
			{
				this.getSelectSafeFile();
				// The selection is handed over through static setters before the move screen
				// starts.
				moveSafeFile.setSelectSafeFile(safeFileList);
				moveSafeFile.setSelectFileByType(fileByFiletype);
				moveSafeFile.setSelectFolderByType(fileByFoldertype);
				Intent move = new Intent(this, moveSafeFile.class);
				move.putExtra("Special_Mutil", true);
				move.putExtra("Folder_Type", folderType);
				move.putExtra("folder_Name", folderName);
				this.startActivityForResult(move, MOVE);
				this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			else
			{
				showShortToast(this.getString(R.string.safe_select_at_least_one));
			}

			break;
		// 删除
		case R.id.iv_safe_cloud_list_delete_icon:
			Map<Long, Boolean> checkStatus3 = adapter.getCheckStatus();
			int size3 = checkStatus3.size();
			if (size3 > 0)
			{
				// False makes UPDATE_LISTVIEW_CANCEL_EDIT call BtnEdit after the delete, so a
				// toolbar delete ends edit mode.
				this.isoption = false;
				this.getSelectSafeFile();
				deleteVoice();
			}
			else
			{
				this.showShortToast(this.getString(R.string.safe_select_at_least_one));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Toggles edit mode, clears the selection, pushes the empty state to the adapter and shows or
	 * hides the toolbar to match.
	 */
	private void BtnEdit()
	{
		if (!isLongClickMode)
		{
			this.isLongClickMode = true;
		}
		else
		{
			this.isLongClickMode = false;
		}
		
		this.cloudLv.setIsEdit(isLongClickMode);
		
		selectedNum = 1;
		checkStateList.clear();
		this.adapter.setCheckState(isLongClickMode, checkStateList);
		this.setChangeState(isLongClickMode);

		if (selectedNum == 1)
		{
			cancelF1.setVisibility(isLongClickMode ? View.VISIBLE : View.GONE);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the account's Safe/Temp folder before finishing; both the back button and the
	 * hardware back key come here.
	 */
	private void goBack()
	{
        String path = AppConfig.HOST + ac.getEchoAccountNo() +"/Safe/Temp/";
		
		FileUtils.deleteDirectory(path);
		finish();
	}

	/**
	 * The adapter shares the files list, so every change to files is followed by
	 * notifyDataSetChanged.
	 */
	private void initListView()
	{
		cloudLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.adapter = new SafeCloudAdapter(this, FileDecryptManager.getInstance(mContext), files);
		adapter.setFileLv(cloudLv);
		adapter.setOptionListener(optionListener);
		cloudLv.setAdapter(adapter);
		cloudLv.setPercentScale(6.6);
		
		cloudLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
			{
				cloudLv.setDefault();
				
				SafeFile info = (SafeFile) parent.getAdapter().getItem(position);

				if (!isLongClickMode)
				{	
					// 解密文件
					if (info.getLargePath() != null && !"".equals(info.getLargePath()))
					{
						File file = new File(info.getLargePath());
						if (file.exists())
						{
							// The id goes as a string and is parsed back with Long.parseLong in
							// getShowFilInfo.
							ThreadToDecryption(info.getFileId() + "", info.getLargePath(), info.getRandomKey());
						}
						else
						{
							// The encrypted file is gone, so its database row is removed, a toast
							// is shown through the handler and the list is reloaded.
							sd.deleteFile(ac.getLoginUserId(), info.getFileId());
							handlerUpdateList.obtainMessage(SHOW_FILE_NOT_FIND, getString(R.string.safe_cloud_file_not_find)).sendToTarget();
							getSafeCloudFileList();
						}
					}
				}
				else
				{
					// A tap in edit mode toggles that file's id in the selection.
					if (checkStateList.containsKey(info.getFileId()))
					{
						checkStateList.remove(info.getFileId());
					}
					else
					{
						checkStateList.put(info.getFileId(), true);
					}

					adapter.setCheckState(isLongClickMode, checkStateList);
					
					// When the last tick is removed, isLongClickMode is set true so that BtnEdit
					// flips it to false and edit mode ends.
					if (checkStateList.size() <= 0)
					{
						isLongClickMode = true;
						cloudLv.setIsEdit(isLongClickMode);
						BtnEdit();
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		});

		cloudLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Acts only when not already in edit mode. Returning true consumes the press in
				// both cases.
				if (!isLongClickMode)
				{
					isLongClickMode = true;

					cloudLv.setIsEdit(isLongClickMode);
					cloudLv.setDefault();
					
					selectedNum = 1;

					if (checkStateList.size() > 0)
					{
						checkStateList.clear();
					}

					setChangeState(true);
					if (selectedNum == 1)
					{
						cancelF1.setVisibility(View.VISIBLE);
						// Pre-ticks the pressed row; a long press at position 2 puts
						// files.get(2)'s id into checkStateList.
						for (int pos = 0; pos < files.size(); pos++)
						{
							if (pos == position)
							{
								checkStateList.put(files.get(pos).getFileId(), true);
								break;
							}
						}
					}
					adapter.setCheckState(isLongClickMode, checkStateList);
					adapter.notifyDataSetChanged();
				}

				return true;
			}
		});
		
		cloudLv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Reapplies the check state while scrolling in edit mode.
				if (isLongClickMode)
				{
					adapter.setCheckState(isLongClickMode, checkStateList);
				}
			}
		});
	}

	/**
	 * 列表文件信息
	 */
	protected void getSafeCloudFileList()
	{
		// Any exception is printed and swallowed, so the list keeps whatever it held at that
		// point.
		try
		{
			List<SafeFile> list = this.sd.getSafeFiles(this.ac.getLoginUserId(),
					EnumType.FolderType.CLOUND.value);
			this.files.clear();
			// The reload creates new SafeFile objects, so the identity set is emptied and their
			// time lengths get scaled again on first selection.
			scaledTimeFiles.clear();
			this.files.addAll(list);
			this.adapter.notifyDataSetChanged();
			
			//开始解密列表文件
			for(SafeFile sf : list)
			{
				// Only items with a non-blank thumb path and the video or picture type are queued
				// for thumbnail decryption.
				if(sf.getThumbPath() != null && sf.getThumbPath().trim().length() > 0)
				{
					if(sf.getFileType() == EnumType.SafeFileType.VIDEO.value
							|| sf.getFileType() == EnumType.SafeFileType.PICTURE.value)
					{
						//加入到列表
						FileDecryptManager.getInstance(mContext).startDecrypt(sf);
					}
				}
			}		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 转发回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled. A MOVE result needs no action here because onResume reloads
		// the list. A FORWARD result shows a toast, is passed back, and this screen finishes only
		// when data is non-null.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == MOVE)
			{
				
			}
			else if (requestCode == FORWARD)
			{
				this.showShortToast(this.getString(R.string.long_more_forward_toast));
				setResult(RESULT_OK, data);

				if (data != null)
					this.finish();
			}
		}
	}

	/**
	 * 删除提示框
	 */
	private void deleteVoice()
	{
		// Asks for confirmation. The dialog handler acts only on msg.what == 1, and deletion then
		// runs on a pool thread so file I/O stays off the main thread.
		String message = getString(R.string.safe_list_delete_file_dialog_message);
		UIHelper.showDialog(this,getString(R.string.dialog_title), 
				message, 2, new Handler()
		{
			@Override
			public void dispatchMessage(android.os.Message msg)
			{
				if (msg.what == 1)
				{
					ThreadPoolManager.setThreadToCachePool(new Runnable()
					{
						
						@Override
						public void run() 
						{
							List<String> fileList = new ArrayList<String>();
							for (SafeFile info : safeFileList)
							{
								// Ids are collected as strings for deleteFileForList.
								fileList.add(info.getFileId() + "");
								
								// 删除文件
								// 清除缓存文件
								if (info.getLargePath() != null && info.getLargePath().trim().length() > 0)
								{
									File file = new File(info.getLargePath());
									if (file.exists())
									{
										// Both the large file and the thumbnail are removed from
										// storage before the database rows are deleted.
										file.delete();
									}
								}
								
								if (info.getThumbPath() != null && info.getThumbPath().trim().length() > 0)
								{
									File file = new File(info.getThumbPath());
									if (file.exists())
									{
										file.delete();
									}
								}
							}
							
							safeFileList.clear();
							
							cloudLv.setIsEdit(isLongClickMode);
							cloudLv.setDefault();
							
							sd.deleteFileForList(ac.getLoginUserId(), fileList);
							
							// Ends with a handler message so the edit-state change, broadcast and
							// reload run on the main thread.
							handlerUpdateList.sendEmptyMessage(UPDATE_LISTVIEW_CANCEL_EDIT);
						}
					});
				}
			}
		});
	}

	/**
	 * 为选中的安全文件生成消息列表
	 */
	public void getMessageList()
	{
		// Builds one MessageBean per selected file, each with the voice message type, in selection
		// order.
		beanList.clear();
		for (int i = 0; i < this.safeFileList.size(); i++)
		{
			SafeFile file = this.safeFileList.get(i);
			safeMessageForwad forwad = new safeMessageForwad(this);
			MessageBean bean = forwad.getAtempMessage(file, EnumType.MessageType.VOICE.value);
			beanList.add(bean);
		}
	}

	/**
	 * Walks files in display order, so the selection follows list order rather than tick order.
	 * Each ticked file gets the LOCAL_FILE message type and its large path as the encrypted path.
	 */
	public void getSelectSafeFile()
	{
		safeFileList.clear();
		fileByFiletype.clear();
		fileByFoldertype.clear();
		Map<Long, Boolean> checkStatusLs = adapter.getCheckStatus();
		for (SafeFile info : this.files)
		{
			if (checkStatusLs.containsKey(info.getFileId()))
			{
				if (checkStatusLs.get(info.getFileId()))
				{
					info.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
					info.setEncryPath(info.getLargePath());
					// The identity set makes sure each loaded object is divided only once, even if
					// it is selected again; 65000 becomes 65 on first selection and stays 65
					// afterwards.
					if (scaledTimeFiles.add(info))
					{
						info.setTimeLength(info.getTimeLength() / 1000);
					}

					// 以下为批量转发时兼容显示和显示的条件
					if ((!(info.getName().toLowerCase().endsWith(".gif")) && info.getFileType() == EnumType.SafeFileType.PICTURE.value)
							|| info.getFileType() == EnumType.SafeFileType.VOICE.value
							|| info.getFileType() == EnumType.SafeFileType.VIDEO.value)
					{
						if (!fileByFoldertype.contains(info.getFileType()))
						{
							fileByFoldertype.add(info.getFileType());
						}
						info.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
					}
					else
					{
						if (info.getName().toLowerCase().endsWith(".gif") && info.getFileType() == EnumType.SafeFileType.PICTURE.value)
						{
							info.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
						}
						if (!fileByFiletype.contains(info.getFileType()))
						{
							fileByFiletype.add(info.getFileType());
						}
					}
					safeFileList.add(info);
				}
			}
		}
	}

	/**
	 * True shows the toolbar and sets its icons and clickable state. False hides the toolbar and
	 * makes the buttons unclickable without resetting their icons.
	 */
	public void setChangeState(boolean isCanUse)
	{
		if (isCanUse)
		{
			cancelF1.setVisibility(View.VISIBLE);
			this.shareIcon.setBackgroundResource(R.drawable.forward);
			this.moveIcon.setBackgroundResource(R.drawable.move);
			this.deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);
			this.shareIcon.setClickable(true);
			this.moveIcon.setClickable(true);
			this.deleteIcon.setClickable(true);
		}
		else
		{
			cancelF1.setVisibility(View.GONE);
			this.shareIcon.setClickable(false);
			this.moveIcon.setClickable(false);
			this.deleteIcon.setClickable(false);
		}
	}

	/**
	 * Returns the text after the last dot: "clip.mp4" gives "mp4". With no dot, or a dot at the
	 * end, the input comes back unchanged: "README" and "notes." stay as they are. Null or empty
	 * input is returned as is.
	 */
	public static String getExtensionName(String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length() - 1)))
			{
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{

	}

	/**
	 * Shows a wrap-content, focusable popup holding the inflated layout below anchor v, keeps it
	 * in window, and returns the inflated view so the caller can bind it.
	 */
	public View buildPopupWindow(View v, int resource)
	{
		window = new PopupWindow(ac);
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		View view = getLayoutInflater().inflate(resource, null);
		window.setContentView(view);
		window.setFocusable(true);

		window.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_image_right));
		window.showAsDropDown(v);
		return view;
	}

	/**
	 * Created as a field of the activity, so it runs its messages on the main thread; pool threads
	 * post here to touch the UI.
	 */
	private Handler handlerUpdateList = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Dismisses the progress dialog, then opens the decrypted copy with details read from
			// the database for that id.
			case FILE_OPEN_ALREADY_OWN:
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss();
					mDialog = null;
				}
				
				Bundle data = msg.getData();
				// 文件已解密完毕 直接打开
				String  filePath = data.getString("path");
				String fileId = data.getString("FileID");
				
				FileFormatToOpen.opinionFile(CloudFileListActivity.this, filePath, getShowFilInfo(fileId) , EnumType.SafeFileFromType.CloudFiles.value);
				break;
			case SHOW_DIALOG_TO_DECRY:

				// Created only when null; the success and failure cases dismiss it and reset it to
				// null.
				if (mDialog == null)
				{
					mDialog = UIHelper.createProgressBarDialog(CloudFileListActivity.this, 
							getString(R.string.cloud_file_open_decry_icon));
					mDialog.show();
				}

				break;
			// No break, so execution falls through and the failure text in msg.obj is shown by the
			// toast below.
			case DECRYPT_FILE_FAILED:
				
				if(mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss();
					mDialog = null;
				}
			case SHOW_FILE_NOT_FIND:
				
				String text = (String) msg.obj;
				ToastShow.makeText(mContext, R.drawable.delete_seach, text, Toast.LENGTH_LONG).show();
				break;
			// After a toolbar delete, edit mode is left. The delete broadcast is then sent, and
			// with no break the case falls through to reload the list.
			case UPDATE_LISTVIEW_CANCEL_EDIT:
				
				if (!isoption)
				{
					BtnEdit();
				}
				
				sendbroadcase();

			case UPDATE_LIST_VIEW_DATA:
				
				getSafeCloudFileList();
				
				break;
			default:
				break;
			}
		}
		
	};

	/**
	 * 点击的时候解密文件
	 * 
	 * @param randKey
	 * @param filePath
	 */
	private void ThreadToDecryption(final String fileID, final String filePath, final String randKey)
	{
		// On a pool thread, writes the plain copy to Cloud/Decrypt/ as "Decry" plus the source
		// name: ".../abc.dat" becomes ".../Cloud/Decrypt/Decryabc.dat". Any earlier copy is
		// deleted first. The file's random key is decrypted with the password and then used to
		// decrypt the file. Any exception posts DECRYPT_FILE_FAILED, which closes the dialog and
		// shows a toast.
		ThreadPoolManager.setThreadToCachePool(new Runnable()
		{
			
			@Override
			public void run() 
			{
				try
				{
					handlerUpdateList.sendEmptyMessage(SHOW_DIALOG_TO_DECRY);
					String path =  AppConfig.HOST + ac.getEchoAccountNo() +"/Cloud/Decrypt/";
					int slashIndex = filePath.lastIndexOf("/");
					String newfilePath = path + "Decry" + filePath.substring(slashIndex + 1);

					File file = new File(newfilePath);
					if (file.exists())
					{
						file.delete();
					}

					String fileRandKey = AESFileUtils.decryptText(randKey, password);
					AESFileUtils.decryptFile(filePath, newfilePath, fileRandKey);

					Message msg = handlerUpdateList.obtainMessage(FILE_OPEN_ALREADY_OWN);
					Bundle data = new Bundle();
					data.putString("FileID", fileID);
					data.putString("path", newfilePath);
					msg.setData(data);
					msg.sendToTarget();
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
					handlerUpdateList.obtainMessage(DECRYPT_FILE_FAILED, getString(R.string.decrypt_file_is_failed)).sendToTarget();
				}
			}
		});
	}

	private ShowFileInfo getShowFilInfo(String fileID)
	{
		// The id always comes from getFileId() plus an empty string, so it is numeric text for
		// parseLong.
		SafeFile info = sd.getSafeFileDetails(ac.getLoginUserId(), Long.parseLong(fileID));
		
		ShowFileInfo sInfo = new ShowFileInfo();

		sInfo.setFile_Name(info.getName());
		sInfo.setFile_From(info.getFromType());
		sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getCreateTime(), null));
		sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
		sInfo.setFile_Width((int) info.getFileWidth());
		sInfo.setFile_Height((int) info.getFileHeight());
		// The stored time length is formatted by msCurrentToTime; the sizes and date are converted
		// to display strings the same way.
		sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getTimeLength()));

		return sInfo;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean flag;
		// The back key always goes through goBack and returns true, so the default back handling
		// never runs for it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			goBack();
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	
	/**
	 * Per-row actions from the adapter. Each acts on the single row at position and replaces any
	 * multi-selection through updateSafeFileList.
	 */
	private SafeCloudAdapter.OptionListener optionListener = new SafeCloudAdapter.OptionListener()
	{
		
		@Override
		public void detailInfo(View v, int position)
		{
			SafeFile safeFile = files.get(position);  
			if (safeFile != null)  
			{  
				Intent intent = new Intent(CloudFileListActivity.this, SafeFileInfo_.class);  
				intent.putExtra("fileId", safeFile.getFileId());  
				startActivityForResult(intent, Cloud_Info);  
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}  
		}
		
		@Override
		public void forward(View v, int position)
		{
			updateSafeFileList(position);
			
			Forward.setSelectSafeFileEncry(safeFileList);
			UIConfig.INFO_SAVE = false;
			UIConfig.MOVE_OVER = false;
			Intent forward = new Intent(CloudFileListActivity.this, Forward_.class);
			forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
			startActivityForResult(forward, FORWARD);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
		@Override
		public void move(View v, int position)
		{
			updateSafeFileList(position);
			UIConfig.INFO_SAVE = false;
			UIConfig.MOVE_OVER = false;
			moveSafeFile.setSelectSafeFile(safeFileList);
			moveSafeFile.setSelectFileByType(fileByFiletype);
			moveSafeFile.setSelectFolderByType(fileByFoldertype);

			Intent move = new Intent(CloudFileListActivity.this, moveSafeFile.class);
			move.putExtra("Special_Mutil", true);
			move.putExtra("Folder_Type", folderType);
			move.putExtra("folder_Name", folderName);
			startActivityForResult(move, MOVE);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
		@Override
		public void delete(View v, int position)
		{
			// True keeps edit mode unchanged after a single-row delete.
			isoption = true;
			updateSafeFileList(position);
			deleteVoice();
		}
	};
	
	/**
	 * Makes the row at position the whole selection. Unlike getSelectSafeFile, this puts every
	 * picture, gif included, in fileByFoldertype.
	 */
	private void updateSafeFileList(int position)
	{
		safeFileList.clear();
		fileByFiletype.clear();
		fileByFoldertype.clear();

		SafeFile info = this.files.get(position);
		info.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
		info.setEncryPath(info.getLargePath());
		if (scaledTimeFiles.add(info))
		{
			info.setTimeLength(info.getTimeLength() / 1000);
		}

		// 以下为批量转发时兼容显示和显示的条件
		if (info.getFileType() == EnumType.SafeFileType.PICTURE.value || 
				info.getFileType() == EnumType.SafeFileType.VOICE.value
				|| info.getFileType() == EnumType.SafeFileType.VIDEO.value)
		{
			if (!fileByFoldertype.contains(info.getFileType()))
			{
				fileByFoldertype.add(info.getFileType());
			}
		}
		else
		{
			if (!fileByFiletype.contains(info.getFileType()))
			{
				fileByFiletype.add(info.getFileType());
			}
		}

		safeFileList.add(info);
	}
	
	/**
	 * Sent through the application context so other components can refresh after files are
	 * deleted.
	 */
	private void sendbroadcase()
	{
		Intent notifybroadcase = new Intent();
		notifybroadcase.setAction("com.dortarex.mixin.safe.cloud_delete");
		mContext.sendBroadcast(notifybroadcase);
	}
}
