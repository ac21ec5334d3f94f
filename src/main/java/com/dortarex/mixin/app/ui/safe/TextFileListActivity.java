/*
 * Lists the entries of one safe folder (encrypted notes, links and files), shows them through
 * SafeTextAdapter in a swipeable list, and lets the user open, forward, move or delete them.
 * getSafeTextList loads the folder on a background thread and hands the result to
 * handleSafeTextList on the UI thread. That method also drives the progress dialog and the file
 * opening for descryFileAndWatch. Content is decrypted with a per-file random key, which is itself
 * decrypted with the login password read in initView. The selection lives in the static
 * checkStateList, keyed by list position. getSelectSafeFile (toolbar) or updateSafeFileList (one
 * swiped row) turns it into safeFileList plus type lists, which are passed through static setters
 * to Forward or moveSafeFile before those screens start.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.SafeTextAdapter;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.ShowWebView_;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.Forward;
import com.dortarex.mixin.app.ui.message.Forward_;
import com.dortarex.mixin.app.ui.message.ShowTextMessage;
import com.dortarex.mixin.app.ui.message.ShowTextMessage_;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ImageViewActivity;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.SlideListView;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.safe_text_list)
public class TextFileListActivity extends BaseActivity {
	
	private final String TAG = "TextFileListActivity";
	@ViewById(R.id.btn_back_btn) Button backBt;
	@ViewById(R.id.lv_safe_text_listview) SlideListView TextLv;
	@ViewById(R.id.iv_safe_text_list_share_icon) ImageButton shareIcon;
	@ViewById(R.id.iv_safe_text_list_move_icon) ImageButton moveIcon;
	@ViewById(R.id.iv_safe_text_list_delete_icon) ImageButton deleteIcon;
	@ViewById(R.id.rl_safe_text_list_cancel) RelativeLayout cancelF1;
	@ViewById(R.id.tv_title_prompt) TextView titleTv;
	private Button rightBt;
	/**
	 * True while the list is in multi-select mode. In that mode a tap toggles a row's checkbox
	 * instead of opening the item, and the add button is blocked.
	 */
	private boolean isLongClickMode=false;
	/**
	 * Count of checked rows, kept in step with the tap toggles. When it drops to zero, edit mode
	 * ends.
	 */
	private int selectedNum = 0;
	private SafeTextAdapter adapter = null;
	/**
	 * Maps list position to checked state. It is static, so it is shared by every instance and
	 * handed out through getCheckState. It must be cleared whenever files is reloaded, because
	 * positions then point at different entries.
	 */
	private static Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
	/**
	 * Backing list of the adapter. handleSafeTextList replaces its contents in place, so the
	 * adapter keeps the same list object.
	 */
	private List<SafeFile> files = new ArrayList<SafeFile>();
	private int folderId;
	private String folderName;
	/**
	 * Static so that the static getDecryContent and the pool thread in descryFileAndWatch can read
	 * it. It is set in initView before the list is loaded.
	 */
	private static String password = "";
	private int folderType; 
	/**
	 * Output of getSelectSafeFile or updateSafeFileList: the entries that the next forward, move
	 * or delete acts on.
	 */
	List<SafeFile> safeFileList = new ArrayList<SafeFile>();
	List<MessageBean> beanList = new ArrayList<>();
	/**
	 * File types of the selected entries that are not non-gif pictures, voice or video. Each type
	 * appears once, and the list is passed to moveSafeFile.
	 */
	List<Integer> fileByFiletype = new ArrayList<>();
	/**
	 * Types among picture, voice and video of the selected entries, each listed once, for the
	 * folder choice in moveSafeFile.
	 */
	List<Integer> fileByFoldertype = new ArrayList<>();
	/**
	 * Identity set of entries whose time length has already been divided by 1000. It stops a
	 * repeated selection of the same object from dividing again.
	 */
	private final Set<SafeFile> secondsConverted = Collections.newSetFromMap(new IdentityHashMap<SafeFile, Boolean>());
	/**
	 * Request codes for startActivityForResult. Only FORWARD is acted on in onActivityResult.
	 */
	private static final int FORWARD = 0;
	private static final int MOVE = 1;
	private static final int TEXT_INFO = 2;
	/**
	 * Message codes handled by handleSafeTextList alongside 99, which marks a loaded list.
	 */
	private final int SHOW_DIALOG = 3;
	private final int HINT_DIALOG = 4;
	private final int ERROR = 5;
	private Dialog mDialog = null;
	private Context mContext = null;
	View view;
	
	private Handler handler = null;
	private Handler mHandler = null;
	int index = -1;
	int diff = -1;
	private String title = "";
	/**
	 * Actions offered on a single swiped row. Each one works on that position alone, not on the
	 * checkbox selection.
	 */
	private SafeTextAdapter.OptionListener optionListener = new SafeTextAdapter.OptionListener() {
		
		@Override
		public void detailInfo(View v, int position) {
			SafeFile safeFile = files.get(position);
			if (safeFile != null) {
				// Notes, links and link videos have no file, so they are decrypted in memory
				// first. LinkInfo opens only when decryption succeeds; the other types go to
				// SafeFileInfo_ by file id.
				if (safeFile.getFileType() == EnumType.SafeFileType.TEXT.value || safeFile.getFileType() == EnumType.SafeFileType.LINK.value || safeFile.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
					String decryContent=getDecryContent(safeFile, safeFile.getFileText());
					if (decryContent != null) {
						
						Intent intent = new Intent(TextFileListActivity.this, LinkInfo.class);
						intent.putExtra("safeLinkTime", safeFile.getCreateTime());
						intent.putExtra("safeLinkForm", safeFile.getFromName());	
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					
				} else {
					Intent intent = new Intent(TextFileListActivity.this, SafeFileInfo_.class);					
					intent.putExtra("fileId", safeFile.getFileId());
					startActivityForResult(intent, TEXT_INFO);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				
			}
			
		}
		
		/**forward msg list
		 *@param position
		 */
		@Override
		public void forward(View v, int position) {
			// Rebuilds safeFileList from just this row. The returned flag tells Forward whether a
			// note or link is among the items.
			boolean isExistText=updateSafeFileList(position);
			Forward.setSelectSafeFileEncry(safeFileList);
			Intent forward = new Intent(TextFileListActivity.this, Forward_.class);
			forward.putExtra("isExistText", isExistText);
			forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
			startActivityForResult(forward, FORWARD);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			
		}
		
		/**move msg list
		 *@param position
		 */
		@Override
		public void move(View v, int position) {
			updateSafeFileList(position);
			// moveSafeFile reads the selection and type lists from these static setters, so they
			// must be set before the activity starts.
			moveSafeFile.setSelectSafeFile(safeFileList);
			moveSafeFile.setSelectFileByType(fileByFiletype);
			//move folder by the conditions
			moveSafeFile.setSelectFolderByType(fileByFoldertype);
			Intent move = new Intent(TextFileListActivity.this, moveSafeFile.class);
			move.putExtra("Special_Mutil",true);
			move.putExtra("folder_Id",EnumType.FolderId.TEXT.value );
			move.putExtra("Folder_Type",folderType);
			move.putExtra("folder_Name", folderName);				
			startActivityForResult(move, MOVE );
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			
		}
		
		/**delete msg list
		 *@param position
		 */
		@Override
		public void delete(View v, int position) {
			// deleteVoice deletes whatever safeFileList holds, so it has to be rebuilt for this
			// row first.
			updateSafeFileList(position);
			deleteVoice();
		
		}
	};
	@AfterViews
	void initView() {
		// Inflates the row layout without attaching it to any parent, and the result is not kept.
		LayoutInflater mInflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.safe_text_list_item, null);
		mContext=this;
		Intent data = getIntent();		
		if (data.hasExtra("folderId")) {
			folderId = data.getIntExtra("folderId",-1);
		}
		if (data.hasExtra("folderName")) {
			folderName = data.getExtras().getString("folderName");	
			title=folderName;
		}
		// The folder with the name Text Files shows a localized string resource as its title; any
		// other folder shows its own name.
		if (folderName.equals("Text Files")) {
			title=getString(R.string.safe_file_text_folders);
		}
		
		titleTv.setText(title);
		if (data.hasExtra("folderType")) {
			folderType = data.getIntExtra("folderType",-1);				
		}
		// Reads the login password that getDecryContent and descryFileAndWatch use to unlock each
		// file's random key.
		PersonalService personalService = PersonalService.getPersonalService(this.ac);
		password = personalService.getLoginBasePassword(this.ac.getLoginUserId());
		// Must run before getSafeTextList, because handleSafeTextList uses the adapter created
		// here.
		initListView();
		getSafeTextList();		
		AppManager.getAppManager().addActivity(this);
	}
	
	/**
	 * Only the five ids listed are routed to onClick. Only four of them have a branch in the
	 * switch below.
	 */
	@Click({R.id.btn_back_btn, 2131362640, R.id.iv_safe_text_list_share_icon, R.id.iv_safe_text_list_move_icon, R.id.iv_safe_text_list_delete_icon})
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		
		case R.id.iv_safe_text_list_delete_icon:			
			// The toolbar acts on every checked row. It first collects them into safeFileList and
			// the type lists.
			getSelectSafeFile();
			deleteVoice();
			break;

		case R.id.iv_safe_text_list_move_icon:
			getSelectSafeFile();
			 // The move screen starts only when at least one row is checked. Edit mode is left
			 // first, so the list is back to normal on return.
			 if (safeFileList.size() > 0){
				isLongClickMode = false;
				TextLv.setIsEdit(isLongClickMode);
				moveSafeFile.setSelectSafeFile(safeFileList);
				moveSafeFile.setSelectFileByType(fileByFiletype);
				//move folder by the conditions
				moveSafeFile.setSelectFolderByType(fileByFoldertype);
				Intent move = new Intent(TextFileListActivity.this, moveSafeFile.class);
				move.putExtra("Special_Mutil", true);
				move.putExtra("folder_Id", EnumType.FolderId.TEXT.value);
				move.putExtra("Folder_Type", folderType);
				move.putExtra("folder_Name", folderName);				
				startActivityForResult(move, MOVE );
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			break;

		case R.id.iv_safe_text_list_share_icon:
			// Forward starts even with an empty selection. The flag reports whether a note or link
			// is among the forwarded items.
			boolean isExistText=getSelectSafeFile();
			Forward.setSelectSafeFileEncry(safeFileList);
			Intent forward = new Intent(TextFileListActivity.this, Forward_.class);
			forward.putExtra("isExistText", isExistText);
			forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
			startActivityForResult(forward, FORWARD);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		}
		
	}
	  @Override
	    protected void onResume() {
	        // Edit mode is applied once before the refresh checks. It is applied again at the end,
	        // once the mode has been settled from the flags and the selection.
	        TextLv.setIsEdit(isLongClickMode);
			TextLv.setDefault();
			super.onResume();
	        // UIConfig.MOVE_OVER is a global flag read here after a move. In that case the
	        // selection is dropped, the flag is reset and the folder is reloaded, since moved
	        // entries have left it.
	        if(UIConfig.MOVE_OVER){
	            checkStateList.clear();
	            UIConfig.MOVE_OVER=false;
	            adapter.setCheckState(checkStateList);
	            isLongClickMode = false;
	            setChangeState(false);
	            getSafeTextList();
	        }else {
				isLongClickMode=true;
			}

			// Either save flag means a note was created or edited elsewhere. Both flags are
			// cleared and the list is reloaded with no selection.
			if(UIConfig.RECORD_SAVE||UIConfig.INFO_SAVE){
				UIConfig.RECORD_SAVE=false;
				UIConfig.INFO_SAVE=false;
				checkStateList.clear();
				adapter.setCheckState(checkStateList);
				setChangeState(false);
				getSafeTextList();
			}
			// The final mode follows the shared selection: any entry in checkStateList keeps edit
			// mode, and an empty map ends it.
			if (checkStateList!= null && checkStateList.size()>0) {
				isLongClickMode=true;
			}else if(checkStateList!= null && checkStateList.size()==0) {
				isLongClickMode=false;
			}
	        TextLv.setIsEdit(isLongClickMode);
	    }
	
	

	/**
	 * Back to the previous activity
	 * 
	 */

	private void goBack() {
		// Removes this account's temporary decrypted copies and those in the shared temp folder
		// before leaving, and clears the shared selection.
		String path=AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/";
		FileUtils.deleteDirectory(path);
		FileUtils.deleteDirectory(AppConfig.HOST + "Safe/Temp/");
		checkStateList.clear();
		finish();
	}

	/**
	 *  initialize the List View 
	 * 
	 */
	private void initListView() {	
		// The action-bar button is looked up by hand because it is not one of the injected views.
		rightBt=(Button)findViewById(R.id.btn_right_bt);
		
		rightBt.setBackgroundResource(R.drawable.actionbar_add_normal);
		rightBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// New notes cannot be added while rows are being selected.
				if (isLongClickMode) {
					Toast.makeText(TextFileListActivity.this, getString(R.string.edit_ing), Toast.LENGTH_SHORT).show();
					return;
				}
				// The new-note screen gets the folder id, type and name, so that it saves into
				// this folder.
				Intent intentNewText = new Intent(TextFileListActivity.this, TextFileNewText.class);
				intentNewText.putExtra("folderId", folderId);
				intentNewText.putExtra("folderType", folderType);				
				intentNewText.putExtra("folderName",folderName);
				startActivity(intentNewText);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		});
		// The adapter shares the files list and decrypts with the same password and decrypt
		// manager that this activity uses.
		adapter = new SafeTextAdapter(this, files, password,FileDecryptManager.getInstance(TextFileListActivity.this));
		adapter.setListView(TextLv);
		adapter.setOptionListener(optionListener);
		TextLv.setAdapter(adapter);
		// Scale factor passed to the swipe list. Its meaning is defined by SlideListView.
		TextLv.setPercentScale(6.6);
		TextLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
			
				
					SafeFile file = files.get(position);
					// A long press only enters edit mode. While edit mode is on it does nothing,
					// and it always consumes the event.
					if(!isLongClickMode){
						isLongClickMode=true;
						TextLv.setIsEdit(isLongClickMode);
						TextLv.setDefault();
						// The pressed row becomes the only selection. Every other position is
						// stored as false, so checkStateList has an entry for each row.
						selectedNum = 1;
						if (checkStateList.size()> 0) {
							checkStateList.clear();
						}
						//check multi select icon
						setChangeState(true);						
						if(selectedNum==1){
							cancelF1.setVisibility(View.VISIBLE);
							for (int i = 0; i < files.size(); i++) {
								if (i == position) {
									checkStateList.put(i, true);
								} else {
									checkStateList.put(i, false);
								}
							}
							adapter.setCheckState(checkStateList);
							shareIcon.setBackgroundResource(R.drawable.forward);				
							moveIcon.setBackgroundResource(R.drawable.move);	
							deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);
						}
						// Only the rows currently attached to the list get their checkbox shown
						// here. Rows scrolled in later take their state from the adapter's check
						// state.
						CheckBox checkBoxView = (CheckBox) view.findViewById(R.id.iv_safe_text_item_chekbox);
						checkBoxView.setChecked(true);
						int itemNums = TextLv.getChildCount();
						for(int i = 0; i < itemNums; i++){
							View itemView = TextLv.getChildAt(i);
							CheckBox checkBoxView1 = (CheckBox) itemView.findViewById(R.id.iv_safe_text_item_chekbox);
							checkBoxView1.setVisibility(View.VISIBLE);
						}

					}
				
				return true;
			}
		});
        adapter.setInfoClickListener(new SafeTextAdapter.onInfoClickListener() {
			
			@Override
			public void onInfoClick(View v, int position) {
				SafeFile safeFile = files.get(position);
				if (safeFile != null) {
					// Unlike the row tap, only notes and links are shown as text here. Link videos
					// and files go to SafeFileInfo_.
					if (safeFile.getFileType() == EnumType.SafeFileType.TEXT.value || safeFile.getFileType() == EnumType.SafeFileType.LINK.value) {
						String decryContent=getDecryContent(safeFile, safeFile.getFileText());
						if (decryContent != null) {
							String content_dis="";
							int safeType = safeFile.getFileType();
							if (safeType == EnumType.SafeFileType.TEXT.value) {
								LogUtil.e("textMsg", "SafeFileType.TEXT  ");
								content_dis =decryContent;
								
							}else{
								LogUtil.e("textMsg", "SafeFileType.LINK  ");	
								// A link is shown as its content text followed by its URL. If the
								// decrypted JSON lacks the expected keys, a parse-failure toast is
								// shown and nothing opens.
								if (getLinkSafefileContent(decryContent)!=null) {
									content_dis=getLinkSafefileContent(decryContent).get("content")+ getLinkSafefileContent(decryContent).get("linkUrl") ;
									LogUtil.e("textMsg", "content_dis built");
								}else{
									Toast.makeText(TextFileListActivity.this, getString(R.string.safe_textfist_analysis), Toast.LENGTH_LONG).show();
									return ;
								}
							}
							ShowTextMessage.setTextContent(content_dis, safeFile.getFileId(), safeFile.getCreateTime());
							Intent intent = new Intent(TextFileListActivity.this, ShowTextMessage_.class);
							intent.putExtra("safeType", safeType);
							intent.putExtra("folderId", folderId);
							intent.putExtra("folderName", folderName);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
						
					} else {
						Intent intent = new Intent(TextFileListActivity.this, SafeFileInfo_.class);								
						intent.putExtra("fileId", safeFile.getFileId());
						startActivityForResult(intent, TEXT_INFO);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					
				}
				
				
				
			}
		});
        TextLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextLv.setDefault();
                // In edit mode a tap toggles the row's checkbox and updates both checkStateList
                // and selectedNum.
                if (isLongClickMode) {

                    CheckBox checkBoxView = (CheckBox) view.findViewById(R.id.iv_safe_text_item_chekbox);
                    if (!checkBoxView.isChecked()) {
                        checkBoxView.setChecked(true);
                        checkStateList.put(position, true);
                        selectedNum++;
                    } else {
                        checkBoxView.setChecked(false);
                        checkStateList.put(position, false);
                        selectedNum--;
                        // Unchecking the last selected row leaves edit mode. It clears the
                        // selection, hides the bottom bar and hides the visible checkboxes.
                        if (selectedNum <= 0) {
                            checkStateList.clear();
                            cancelF1.setVisibility(View.GONE);
                            setChangeState(false);
                            int itemNums = TextLv.getChildCount();
                            for(int i = 0; i < itemNums; i++){
                                View itemView = TextLv.getChildAt(i);
                                CheckBox checkBoxView1 = (CheckBox) itemView.findViewById(R.id.iv_safe_text_item_chekbox);
                                checkBoxView1.setVisibility(View.GONE);
                            }
                            isLongClickMode=false;
                            TextLv.setIsEdit(isLongClickMode);

                        }
                    }
                } else {
                    SafeFile safeFile = files.get(position);
					if (safeFile.getFileType() == EnumType.SafeFileType.TEXT.value || safeFile.getFileType() == EnumType.SafeFileType.LINK.value || safeFile.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
						String decryContent=getDecryContent(safeFile, safeFile.getFileText());
						if (decryContent != null) {
							String contentStr = null;

							int safeType = safeFile.getFileType();
							// For a link the content text is pulled from the decrypted JSON.
							// Missing keys or an unparsable string give an empty string, never
							// null.
							if(safeType==EnumType.SafeFileType.LINK.value||safeFile.getFileType()==EnumType.SafeFileType.LINKVIDEO.value){
								Map<String, String> linkMap = getLinkSafefileContent(decryContent);
								contentStr = (linkMap != null && linkMap.get("content") != null) ? linkMap.get("content") : "";
							}
							// This is true for notes, and for links with non-empty content. For a
							// note, contentStr stays null, but the first operand is already true,
							// so trim() is never reached. A link whose content is blank falls to
							// the else branch.
							if(!(safeType==EnumType.SafeFileType.LINK.value||safeFile.getFileType()==EnumType.SafeFileType.LINKVIDEO.value)||!TextUtils.isEmpty(contentStr.trim())){
								// A link with content is shown as content plus URL. For example,
								// content "Read this" and linkUrl "u" give the text "Read thisu".
								if ((safeType==EnumType.SafeFileType.LINK.value||safeFile.getFileType()==EnumType.SafeFileType.LINKVIDEO.value) && !TextUtils.isEmpty(contentStr.trim())) {
									if (getLinkSafefileContent(decryContent)!=null) {
										decryContent=getLinkSafefileContent(decryContent).get("content")+ getLinkSafefileContent(decryContent).get("linkUrl");
									}else{
										Toast.makeText(mContext, mContext.getString(R.string.safe_textfist_analysis), Toast.LENGTH_LONG).show();
									}
								}
								// A plain note is passed on as its decrypted text unchanged.
								ShowTextMessage.setTextContent(decryContent, safeFile.getFileId(), safeFile.getCreateTime());
								Intent intent = new Intent(TextFileListActivity.this, ShowTextMessage_.class);
								intent.putExtra("folderId", folderId);
								intent.putExtra("folderName", folderName);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}else{
								// A link with no content text opens its URL in the in-app web
								// view, using the link's title.
								LogUtil.e("textMsg", "SafeFileType.LINK decryContent");
								Map<String, String> content = getLinkSafefileContent(decryContent);
								if (content != null) {
									Intent intent = new Intent(TextFileListActivity.this, ShowWebView_.class);
									intent.putExtra("webUrl", content.get("linkUrl"));
									intent.putExtra("title", content.get("title"));
									startActivity(intent);
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}
							}
							
						}
						

                    } else {
                        // Decrypted copies of files are written into the shared temp folder with a
                        // decrypt_ prefix. goBack deletes that folder.
                        String path = AppConfig.HOST + "Safe/Temp/decrypt_";
                        // A GIF is decrypted here on the UI thread and shown in ImageViewActivity.
                        // Any failure is only printed, so nothing opens.
                        if(safeFile.getName().toLowerCase().endsWith(".gif")){
                            try {
                                path += safeFile.getName();
                                String key = AESFileUtils.decryptText(safeFile.getRandomKey(),
                                        password);
                                AESFileUtils.decryptFile(safeFile.getLargePath(), path, key);
                                
                                Intent intent = new Intent(TextFileListActivity.this, ImageViewActivity.class);
                                Bundle bundle = new Bundle();
                                ShowFileInfo info = new ShowFileInfo();
                                info.setFile_Name(safeFile.getName());
                                bundle.putSerializable("ShowFileInfo", info);
                                bundle.putInt("fromType", safeFile.getFromType());
                                bundle.putString("path",path);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            // Any other file is decrypted on a pool thread and then opened by
                            // handleSafeTextList.
                            descryFileAndWatch(safeFile, path);
                        }
                      
                    }
                }

            }
        });

		TextLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Recycled rows would show stale checkboxes, so the check state is pushed to the
				// adapter again on every scroll while selecting.
				if (isLongClickMode) {
					adapter.setCheckState(checkStateList);					
				}				
			}			
		});	
		
	}


	/**
	 * 
	 * Loads the files of the current folder
	 */
	@Background
	protected void getSafeTextList() {
		// @Background runs this method on a worker thread, so the service query does not block the
		// UI.
		Message msg = Message.obtain();
		try{
			List<SafeFile> list = SafeService.getSafeService(this.ac).getSafeFiles_Mutil(this.ac.getLoginUserId(), folderId);
			msg.what = 99;
			msg.obj = list;
			// Handing the list over through the @UiThread method lets files and the adapter be
			// changed on the main thread.
			handleSafeTextList(msg);
		} catch(Exception e) {
			// On failure the message is only filled and the error logged. handleSafeTextList is
			// not called, so the list keeps its old contents.
			msg.what = -1;
			msg.obj = e;
			LogUtil.e(TAG, e.toString());
		}
	}

    @UiThread
    protected void handleSafeTextList(Message msg) {
        switch (msg.what) {
            case 99:
                List<SafeFile> list = (List<SafeFile>) msg.obj;
                // Replacing the contents in place keeps the adapter bound to the same list. The
                // selection is reset, because old positions no longer match the new entries.
                files.clear();
                files.addAll(list);
                adapter.notifyDataSetChanged();
                checkStateList.clear();
                isLongClickMode = false;
                TextLv.setIsEdit(isLongClickMode);
                adapter.setCheckState(checkStateList);
                // Each picture and video is given to the shared FileDecryptManager, the same
                // instance the adapter holds.
                for (SafeFile safeFile : files) {
                    if (safeFile.getFileType() == EnumType.SafeFileType.PICTURE.value
                            || safeFile.getFileType() == EnumType.SafeFileType.VIDEO.value) {
                        FileDecryptManager.getInstance(ac).startDecrypt(safeFile);
                    }
                }
                break;
            case SHOW_DIALOG:
                // Opens the progress dialog only if none is showing, so a second request does not
                // stack a new dialog.
                if (mDialog == null || !mDialog.isShowing()) {
                    mDialog = UIHelper.createProgressBarDialog(mContext,
                            mContext.getString(R.string.cloud_file_open_decry_icon));
                    mDialog.show();
                }
                break;

            case HINT_DIALOG:
            case ERROR:
                // ERROR shares the cleanup path with HINT_DIALOG. Both close the dialog, and ERROR
                // also shows a decrypt-failed toast.
                if (msg.what == ERROR) {
                    ac.showToastShortCenter(mContext
                            .getString(R.string.message_details_decrypt_failed));
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                Bundle bundle = msg.getData();
                ShowFileInfo showFileInfo = (ShowFileInfo) bundle
                        .getSerializable("ShowFileInfo");
                String decryptFilepath = (String) bundle
                        .getSerializable("decryptFilepath");
                // The file opens only when both extras are present. An ERROR message carries an
                // empty bundle, so it opens nothing.
                if(showFileInfo != null && decryptFilepath != null) {
                    FileFormatToOpen.opinionFile(mContext, decryptFilepath,
                            showFileInfo, EnumType.ForwardMsgType.SAFE.value);
                }
                break;

        }
    }

    private void init() {
        if(handler == null) {
            handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                    if(msg.what == 1) {
                    }
                }
            };
        }
    }
    
    @Override
    protected void onDestroy() {
        if(handler != null) {
            // Drops any pending message with what 1 before the handler is released.
            handler.removeMessages(1);
            handler = null;
        }
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// goBack already calls finish(). The default back handling still runs afterwards.
		goBack();
		super.onBackPressed();
	}

	
	private void update(SafeFile safeFile){
		
		// Sends the entry to mHandler, so mHandler must be set before this is called.
		Message msg = mHandler.obtainMessage();	
		msg.obj = safeFile;
		msg.sendToTarget();
		
	}	

	/**
	 * Collects the checked files; returns whether any of them is a text or a link
	 * 
	 */
	public boolean getSelectSafeFile() {
		boolean isExistText=false;
		safeFileList.clear();
		fileByFiletype.clear();
		fileByFoldertype.clear();
		// Reads the selection from checkStateList, so rows scrolled out of view are collected too.
		for (int i = 0; i < files.size(); i++) {
			// Boolean.TRUE.equals treats positions with no entry or a false entry as unchecked.
			if (Boolean.TRUE.equals(checkStateList.get(i))) {
				SafeFile file = files.get(i);
				// Sets the message type that Forward uses: LINK for links and link videos, TEXT
				// for notes, LOCAL_FILE otherwise. Files also get their encrypted path copied into
				// the forward path.
				if (file.getFileType()==EnumType.SafeFileType.LINK.value||file.getFileType()==EnumType.SafeFileType.LINKVIDEO.value) {
					file.setMsgType(EnumType.MessageType.LINK.value);
				}else{
					if (file.getFileType()==EnumType.SafeFileType.TEXT.value) {
						file.setMsgType(EnumType.MessageType.TEXT.value);
					}else{
						file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
						file.setEncryPath(file.getLargePath());
						// Time length is turned from milliseconds to seconds only on the first
						// selection of each object. For example, 65000 becomes 65, and a second
						// selection leaves 65 unchanged.
						if (secondsConverted.add(file)) {
							file.setTimeLength(file.getTimeLength()/1000);
						}
					}
				}
				
				
				// Non-gif pictures, voice and video count as folder types for the move screen.
				// Every other type, including GIF pictures, counts as a file type.
				if((!file.getName().toLowerCase().endsWith(".gif")&&file.getFileType() == EnumType.SafeFileType.PICTURE.value)
						||file.getFileType() == EnumType.SafeFileType.VOICE.value 
                			|| file.getFileType() == EnumType.SafeFileType.VIDEO.value){	
                	if(!fileByFoldertype.contains(file.getFileType())){
                		fileByFoldertype.add(file.getFileType());
                	}
                	file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
                }else{
                	
                	if (file.getName().toLowerCase().endsWith(".gif")&&file.getFileType() == EnumType.SafeFileType.PICTURE.value) {
	            		file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
					}
                	
    				if(!fileByFiletype.contains(file.getFileType())){
    					fileByFiletype.add(file.getFileType());
    				}
    				// A note or link in the selection sets the flag returned to the caller. It
    				// also restores the TEXT or LINK message type.
    				if(file.getFileType() == EnumType.SafeFileType.TEXT.value || file.getFileType() == EnumType.SafeFileType.LINK.value || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value){
    					isExistText=true;
    					
              	  		if (file.getFileType() == EnumType.SafeFileType.TEXT.value) {
   			               file.setMsgType(EnumType.MessageType.TEXT.value);

              	  		}else if(file.getFileType() == EnumType.SafeFileType.LINK.value || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value){
            			   file.setMsgType(EnumType.MessageType.LINK.value);
            		   }
              	  		
                	}
                }
				
				
				safeFileList.add(file);
			}
		}
		// Example: one note and one non-gif picture give safeFileList with both entries,
		// fileByFiletype holding the note type, fileByFoldertype holding the picture type, and a
		// result of true.
		return isExistText;
	}
	/**
	 * 
	 *  deletes selected files
	 */
	private void deleteVoice() {			
		String message = getString(R.string.safe_list_delete_file_dialog_message);
		// UIHelper.showDialog reports the user's choice through this handler. Only a message with
		// what 1 performs the delete.
		UIHelper.showDialog(this, getString(R.string.dialog_title),message, 2, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (msg.what == 1) {
					for (SafeFile file : safeFileList) {
						// Each entry is removed from the safe service by file id before its file
						// on disk is handled.
						SafeService.getSafeService(TextFileListActivity.this.ac).deleteFile(TextFileListActivity.this.ac.getLoginUserId(), file.getFileId());
						String filePath = file.getLargePath();
						String encrytorPath = filePath;
						// A decrypted entry's path points at its temp copy, so it is mapped back
						// to the encrypted file. For example, .../Temp/decrypt_a.amr becomes
						// .../Voices/a.amr.
						if(file.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value) {
							encrytorPath = filePath.replace("/Temp/", "/Voices/").replace("decrypt_", "");
						}

						// A note has no file of its own, so there is nothing to delete for it.
						if (encrytorPath != null) {
							new File(encrytorPath).delete();
						}
						
						// The entry is removed from the adapter's list by object. Positions shift
						// after that, so the selection map is cleared.
						files.remove(file);
						checkStateList.clear();
					}
					// Hides and unchecks the checkboxes on the visible rows, then leaves edit
					// mode.
					int itemNums = TextLv.getChildCount();
					for (int i = 0; i < itemNums; i++) {
						View itemView = TextLv.getChildAt(i);
						CheckBox checkBoxView = (CheckBox) itemView.findViewById(R.id.iv_safe_text_item_chekbox);
						checkBoxView.setChecked(false);
						checkBoxView.setVisibility(View.GONE);
					}
					setChangeState(false);
					adapter.notifyDataSetChanged();
					isLongClickMode = false;
					TextLv.setIsEdit(isLongClickMode);
					TextLv.setDefault();
				}
			}
		});
	}

	
	/**
	 * The string is parsed only when the words title, content and linkUrl all appear in it.
	 * Otherwise the result is null, which callers treat as a link that cannot be read.
	 */
	public static Map<String, String> getLinkSafefileContent(String decryContent) {
		Map<String, String> content=null;
		if(decryContent.contains("title")&&decryContent.contains("content")&&decryContent.contains("linkUrl")){
			content=JsonUtil.stringJson2Map(decryContent);
		}
		return content;
	}
	
	/**
	 * Two-step decryption: the file's random key is decrypted with the login password, and that
	 * key then decrypts the content. Any exception is printed and yields null, as does a null
	 * file.
	 */
	public static String getDecryContent(SafeFile file,String encryContent) {
		String decryContent=null;
		if(file!=null){		
			try {
				String randomKey = AESFileUtils.decryptText(file.getRandomKey(),
						password);
				decryContent = AESFileUtils.decryptText(encryContent, randomKey);
			} catch (Exception e) {
				e.printStackTrace();
				}

          	return decryContent;
		}
		return null;
		
	}

	/**
	 * Gives other classes the shared, live selection map, not a copy of it.
	 */
	public static Map<Integer, Boolean> getCheckState() {
		return checkStateList;
	}
	/**
	 * check the multi Select icon,photo_share(OnClick), photo_move(OnClick), photo_delete(OnClick)
	 * 
	 * @param isCanUse
	 */
	public void setChangeState(boolean isCanUse) {
		// true shows the bottom bar and makes the share, move and delete icons active. false only
		// hides the bar and leaves the icons as they are.
		if (isCanUse) {
			cancelF1.setVisibility(View.VISIBLE);
			shareIcon.setBackgroundResource(R.drawable.forward);				
			moveIcon.setBackgroundResource(R.drawable.move);	
			deleteIcon.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);

			shareIcon.setClickable(true);
			moveIcon.setClickable(true);
			deleteIcon.setClickable(true);
		}else {
			cancelF1.setVisibility(View.GONE);
		}
	}
	
	
	public void descryFileAndWatch(final SafeFile file, final String outPutFile) {
		// Runs the decryption on ThreadPoolManager's cache pool. Each step reports back through
		// handleSafeTextList, which runs on the UI thread.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				// The progress dialog is requested before the decryption starts. A new Message is
				// obtained for the result, so the first one is not reused.
				msg.what = SHOW_DIALOG;
				handleSafeTextList(msg);
				msg = Message.obtain();
				// The output path is the given prefix plus the encrypted file's name. For example,
				// .../Safe/Temp/decrypt_ and x.pdf give .../Safe/Temp/decrypt_x.pdf.
				String decryptFilePath = outPutFile + FileUtils.getFileName(file.getLargePath());
				ShowFileInfo showFileInfo = getShowFilInfo(file);
				try {
					String key = AESFileUtils.decryptText(file.getRandomKey(),
							TextFileListActivity.password);
					AESFileUtils.decryptFile(file.getLargePath(),
							decryptFilePath, key);
					Bundle bundle = new Bundle();				
					bundle.putSerializable("ShowFileInfo", showFileInfo);
					bundle.putString("decryptFilepath", decryptFilePath);
					msg.setData(bundle);
					// HINT_DIALOG carries the file info and the decrypted path, so
					// handleSafeTextList can open the file. A failure sends ERROR with no bundle.
					msg.what = HINT_DIALOG;					
				} catch (Exception e) {
					msg.what = ERROR;
					e.printStackTrace();
				}
				handleSafeTextList(msg);

			}
		});
	}
	
	/**
	 * Builds the display metadata that FileFormatToOpen needs, formatting date, size and time
	 * length through UnitConversion.
	 */
	private ShowFileInfo getShowFilInfo(SafeFile info) {
		ShowFileInfo sInfo = new ShowFileInfo();
		sInfo.setFile_Name(info.getName());
		sInfo.setFile_From(info.getFromType());
		sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getCreateTime(), null));
		sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
		sInfo.setFile_Width((int) info.getFileWidth());
		sInfo.setFile_Height((int) info.getFileHeight());
		sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getTimeLength()));
		
		return sInfo;
	}
	
	/**
	 * Single-row version of getSelectSafeFile used by the swipe actions. It clears and refills the
	 * same shared lists. Here every picture, including a GIF, counts as a folder type, because no
	 * file-name check is made.
	 */
	private boolean updateSafeFileList(int position){
		boolean isExistText=false;
		safeFileList.clear();
		fileByFiletype.clear();
		fileByFoldertype.clear();

		SafeFile file = files.get(position);
		if (file.getFileType()==EnumType.SafeFileType.LINK.value||file.getFileType()==EnumType.SafeFileType.LINKVIDEO.value) {
			file.setMsgType(EnumType.MessageType.LINK.value);
		}else{
			if (file.getFileType()==EnumType.SafeFileType.TEXT.value) {
				file.setMsgType(EnumType.MessageType.TEXT.value);
			}else{
				file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
				file.setEncryPath(file.getLargePath());
				// Same one-time millisecond-to-second conversion as in getSelectSafeFile, shared
				// through the same identity set.
				if (secondsConverted.add(file)) {
					file.setTimeLength(file.getTimeLength()/1000);
				}
			}
		}
						
		if(file.getFileType() == EnumType.SafeFileType.PICTURE.value
				||file.getFileType() == EnumType.SafeFileType.VOICE.value 
        			|| file.getFileType() == EnumType.SafeFileType.VIDEO.value){	
        	if(!fileByFoldertype.contains(file.getFileType())){
        		fileByFoldertype.add(file.getFileType());
        	}
        	file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
        }else{
			if(!fileByFiletype.contains(file.getFileType())){
				fileByFiletype.add(file.getFileType());
			}
			if(file.getFileType() == EnumType.SafeFileType.TEXT.value || file.getFileType() == EnumType.SafeFileType.LINK.value || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value){
				isExistText=true;
				
				if (file.getFileType() == EnumType.SafeFileType.TEXT.value) {
		               file.setMsgType(EnumType.MessageType.TEXT.value);

				}else if(file.getFileType() == EnumType.SafeFileType.LINK.value || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value){
					file.setMsgType(EnumType.MessageType.LINK.value);
		   }
			}
        }
		
		
		safeFileList.add(file);
		return isExistText;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful forward shows a toast and passes the result to the caller, and closes this
		// screen only when result data came back. Move results are picked up in onResume through
		// UIConfig.MOVE_OVER instead.
		if (resultCode == RESULT_OK && requestCode == FORWARD) {
			showShortToast(getString(R.string.long_more_forward_toast));				
			setResult(RESULT_OK, data);
			if (data != null) {
				finish();
			}
		}
		
	}
}
