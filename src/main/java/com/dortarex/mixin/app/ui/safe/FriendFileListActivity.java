/*
 * Lists the files of one safe folder for the logged-in user and lets them be opened, forwarded,
 * moved or deleted. The list is read from SafeDb on a ThreadPoolManager pool thread and handed to
 * the main-thread handler, which replaces downList and resets any selection. A tap decrypts the
 * file in the background and opens it through FileFormatToOpen. The key for this comes from the
 * file's stored random key and the login password. A long press enters selection mode, where
 * checkStateList records checked positions. The toolbar and the per-row slide options build
 * frienDopt and pass it to the forward or move screens through static setters, or delete it after
 * a confirmation dialog.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.Forward;
import com.dortarex.mixin.app.ui.message.Forward_;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.SlideListView;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.adapter.SafeFriendAdapter;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own click, item-click and long-click listener, so all three handlers read and write
 * the same selection fields directly.
 */
public class FriendFileListActivity extends BaseActivity implements
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private TextView titleTv;
    private Button friendReturn;
    private SlideListView friendLv;
    private RelativeLayout friendListCancel;
    private ImageView friendTransmit, friendMove, friendDelete;

    private SafeFriendAdapter adapter;
    FriendCircleFileDb db;
    SafeDb safeDb;
    long userId = 0;
    /**
     * Set from the "folderId" extra; it picks which folder getSafeFiles loads.
     */
    private int folderId;
    /**
     * Set from the "Folder_Type" extra and passed unchanged to the move screen.
     */
    private int folderType;
    private String folderName;
    private boolean editFlag = false;
    /**
     * Login base password, read once in onCreate. It decrypts each file's random key before the
     * file itself is decrypted.
     */
    private String password = null;
    private long group_id = 0;
    /**
     * Files for the pending forward, move or delete. It is rebuilt by getSelectSafeFile or
     * updateSafeFileList right before each action.
     */
    private List<SafeFile> frienDopt = new ArrayList<SafeFile>();
    /**
     * Maps a position in downList to its checked state. Positions go stale whenever downList
     * changes, so each reload and each delete clears the map.
     */
    private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
    // Loaded items whose time length has already been converted to seconds.
    private Set<SafeFile> scaledTimeFiles = Collections.newSetFromMap(new IdentityHashMap<SafeFile, Boolean>());
    List<MessageBean> beanList = new ArrayList<MessageBean>();
    /**
     * Request codes for startActivityForResult; onActivityResult reacts to FORWARD only.
     */
    private final int MOVE = 1, FORWARD = 0;
    /**
     * Selection mode: while true, a tap toggles a row's check instead of opening the file.
     */
    private boolean isLongClickMode = false;
    /**
     * Number of rows checked in selection mode; reaching zero in onItemClick leaves the mode.
     */
    private int selectedNum = 0;
    /**
     * Backing list given to the adapter by reference. It is mutated in place and then followed by
     * notifyDataSetChanged.
     */
    List<SafeFile> downList = new ArrayList<SafeFile>();
    private List<SafeFile> frienPresent = new ArrayList<SafeFile>();
    /**
     * Distinct file types of the selected files, split by getSelectSafeFile or updateSafeFileList
     * and handed to moveSafeFile.
     */
    List<Integer> fileByFiletype = new ArrayList<Integer>();
    List<Integer> fileByFoldertype = new ArrayList<Integer>();
    /**
     * Message codes for the handler: list loaded, show progress, decryption done, decryption
     * failed.
     */
    private final int RESULT_DOWNLOADFILE_FRESH_VIEW = 0x0901;
    private final int SHOW_DIALOG = 0x0902;
    private final int HINT_DIALOG = 0x0903;
    private final int ERROR = 0x0904;
    private String randomKey;
    private Dialog mDialog = null;
    private Context mContext = null;
    String SafeFriend = AppConfig.HOST+"/Safe/Temp/SafeFriend";

    /**
     * Created during field initialisation on the main thread, so it runs there. Background
     * runnables post results to it instead of touching views themselves.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RESULT_DOWNLOADFILE_FRESH_VIEW:
                    // The list read by getLocalData on the pool thread.
                    List<SafeFile> newList = (List<SafeFile>) msg.obj;
                    downList.clear();
                    // The new list holds fresh objects from the database whose time lengths have
                    // not been scaled yet, so the identity set starts over.
                    scaledTimeFiles.clear();
                    downList.addAll(newList);
                    adapter.notifyDataSetChanged();
                    // Old positions mean nothing for the new list, so selection and selection mode
                    // are reset.
                    checkStateList.clear();
                    isLongClickMode = false;
                    adapter.setCheckState(checkStateList);
                    for (SafeFile safeFile : newList) {
                        // Each loaded file goes to the FileDecryptManager singleton, the same
                        // instance the adapter was built with.
                        FileDecryptManager.getInstance(ac).startDecrypt(safeFile);
                    }
                    break;
                case SHOW_DIALOG:
                    // Keeps a second tap from stacking another progress dialog over one that is
                    // still showing.
                    if (mDialog != null && mDialog.isShowing()) {
                        break;
                    }
                    mDialog = UIHelper.createProgressBarDialog(mContext, getString(R.string.cloud_file_open_decry_icon));
                    mDialog.show();
                    break;
                case ERROR:
                    ac.showToastShortCenter(mContext.getString(R.string.message_details_decrypt_failed));
                    // falls through to close the dialog
                case HINT_DIALOG:
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // ERROR is sent with sendEmptyMessage, so getData yields an empty bundle. Both
                    // lookups then return null, and only the dialog is closed.
                    Bundle bundle = msg.getData();
                    ShowFileInfo showFileInfo = (ShowFileInfo) bundle.getSerializable("ShowFileInfo");
                    // Stored with putString; read back as a Serializable, it is the same String.
                    String decryptFilepath = (String) bundle.getSerializable("decryptFilepath");
                    if (showFileInfo != null && decryptFilepath != null) {
                        FileFormatToOpen.opinionFile(mContext, decryptFilepath, showFileInfo, EnumType.ForwardMsgType.SAFE.value);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_friend_listview);
        mContext = this;
        initView();
        safeDb = new SafeDb(ac);
        Intent data = getIntent();
        group_id = getIntent().getLongExtra("groupId", 0);
        // Fetched once here, before any tap can start a decryption that needs it.
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
        if (data.hasExtra("folderId")) {
            folderId = data.getIntExtra("folderId", -1);
        }
        if (data.hasExtra("folderName")) {
            folderName = data.getStringExtra("folderName");
        }
        if (data.hasExtra("folderType")) {
            folderType = data.getIntExtra("folderType", -1);
        }
        // The folder named exactly "Friend Files" gets a localized title; any other folder shows
        // its raw name.
        if (folderName.equals("Friend Files")) {
            titleTv.setText(R.string.friend_circle_file_download_safe);
        } else {
            titleTv.setText(folderName);
        }
        db = new FriendCircleFileDb(ac);
        // Must follow the SafeDb creation above, since the loading runnable queries safeDb.
        getLocalData();
    }

    private void initView() {
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        friendReturn = (Button) findViewById(R.id.btn_back_btn);
        friendReturn.setOnClickListener(this);
        friendLv = (SlideListView) findViewById(R.id.lv_safe_friend);
        friendListCancel = (RelativeLayout) findViewById(R.id.rl_safe_friend_list_cancel);
        friendTransmit = (ImageView) findViewById(R.id.iv_safe_friend_list_share_icon);
        friendTransmit.setOnClickListener(this);
        friendMove = (ImageView) findViewById(R.id.iv_safe_friend_list_move_icon);
        friendMove.setOnClickListener(this);
        friendDelete = (ImageView) findViewById(R.id.iv_safe_friend_list_delete_icon);
        friendDelete.setOnClickListener(this);
        // The adapter shares downList and the decrypt manager, so changes to downList appear after
        // notifyDataSetChanged.
        adapter = new SafeFriendAdapter(FriendFileListActivity.this, downList, FileDecryptManager.getInstance(FriendFileListActivity.this));
        friendLv.setAdapter(adapter);
        adapter.setListView(friendLv);
        friendLv.setOnItemLongClickListener(FriendFileListActivity.this);
        friendLv.setOnItemClickListener(FriendFileListActivity.this);
        friendLv.setSelector(new ColorDrawable(0));
        friendLv.setPercentScale(6.6);
        adapter.setOptionListener(optionListener);
        // The info button of a row opens SafeFileInfo_ for that row's file id.
        adapter.setInfoClickListener(new SafeFriendAdapter.onInfoClickListener() {
            @Override
            public void onInfoClick(View view, int position) {
                SafeFile friendCircleFile = downList.get(position);
                if (friendCircleFile != null) {
                    Intent intentInfo = new Intent(FriendFileListActivity.this, SafeFileInfo_.class);
                    intentInfo.putExtra("fileId", friendCircleFile.getFileId());
                    startActivity(intentInfo);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
        friendLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While in selection mode, the check map is pushed to the adapter again on every
                // scroll callback, as rows come into view.
                if (isLongClickMode) {
                    adapter.setCheckState(checkStateList);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Resets the slide list before super.onResume, using the mode left over from before the
        // pause.
        friendLv.setIsEdit(isLongClickMode);
        friendLv.setDefault();
        super.onResume();
        // Flags set elsewhere after a move or an info save. They are cleared here so the reload
        // happens once, and the selection is dropped because the folder contents may have changed.
        if (UIConfig.MOVE_OVER || UIConfig.INFO_SAVE) {
            checkStateList.clear();
            UIConfig.MOVE_OVER = false;
            UIConfig.INFO_SAVE = false;
            setChangeState(false);
            isLongClickMode = true;
            friendListCancel.setVisibility(View.GONE);
            getLocalData();
        } else {
            isLongClickMode = true;
        }
        // Whatever the branches above set, the final mode follows the map: entries keep selection
        // mode on, and an empty map turns it off.
        if (checkStateList != null && checkStateList.size() > 0) {
            isLongClickMode = true;
        } else if (checkStateList != null && checkStateList.size() == 0) {
            isLongClickMode = false;
        }
        friendLv.setIsEdit(isLongClickMode);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.iv_safe_friend_list_share_icon:
                // Rebuilds frienDopt from the checked rows. Forward.setSelectSafeFileEncry must
                // receive it before Forward_ starts.
                getSelectSafeFile();
                Forward.setSelectSafeFileEncry(frienDopt);
                Intent forward = new Intent(this, Forward_.class);
                forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
                startActivityForResult(forward, FORWARD);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.iv_safe_friend_list_move_icon:
                getSelectSafeFile();
                // The move screen opens only when at least one row is checked. Its inputs are set
                // on moveSafeFile statically, not through the intent.
                if (frienDopt.size() > 0) {
                    friendLv.setIsEdit(isLongClickMode);
                    {
                        isLongClickMode = true;
                        moveSafeFile.setSelectSafeFile(frienDopt);
                        moveSafeFile.setSelectFileByType(fileByFiletype);
                        moveSafeFile.setSelectFolderByType(fileByFoldertype);
                        Intent move = new Intent(FriendFileListActivity.this, moveSafeFile.class);
                        move.putExtra("Special_Mutil", true);
                        move.putExtra("Folder_Type", folderType);
                        move.putExtra("folder_Name", folderName);
                        startActivityForResult(move, MOVE);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.iv_safe_friend_list_delete_icon:
                getSelectSafeFile();
                deleteFriendFile();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        friendLv.setDefault();
        if (isLongClickMode) {
            // getChildCount counts only rows currently laid out, so only their checkboxes are
            // hidden below.
            int itemCount = friendLv.getChildCount();
            CheckBox checkBoxView = (CheckBox) view.findViewById(R.id.iv_safe_friend_item_chekbox);
            if (!checkBoxView.isChecked()) {
                checkBoxView.setChecked(true);
                checkStateList.put(position, true);
                selectedNum++;
            } else {
                checkBoxView.setChecked(false);
                checkStateList.put(position, false);
                selectedNum--;
                // Unchecking the last checked row leaves selection mode. For example, with two
                // rows checked, unchecking both takes selectedNum from 2 to 1 to 0, hides the
                // toolbar and clears the map.
                if (selectedNum <= 0) {
                    checkStateList.clear();
                    friendListCancel.setVisibility(View.GONE);
                    setChangeState(false);
                    for (int pos = 0; pos < itemCount; pos++) {
                        CheckBox chekBox = (CheckBox) friendLv.getChildAt(pos).findViewById(R.id.iv_safe_friend_item_chekbox);
                        chekBox.setVisibility(View.GONE);
                        isLongClickMode = false;
                        friendLv.setIsEdit(isLongClickMode);
                    }
                }
            }
        } else {
            // Outside selection mode, a tap decrypts and opens the file at that position.
            String decryptFilePath = AppConfig.HOST + "/Safe/Temp/decrypt_";
            SafeFile file = downList.get(position);
            descryFileAndWatch(file, decryptFilePath);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the first long press enters selection mode; later ones change nothing but are still
        // consumed.
        if (!isLongClickMode) {
            isLongClickMode = true;
            selectedNum = 1;
            if (checkStateList.size() > 0) {
                checkStateList.clear();
            }
            setChangeState(true);
            friendLv.setIsEdit(isLongClickMode);
            friendLv.setDefault();
            if (selectedNum == 1) {
                friendListCancel.setVisibility(View.VISIBLE);
                // Every position in downList gets an entry, and only the pressed one is true.
                for (int pos = 0; pos < downList.size(); pos++) {
                    if (pos == position) {
                        checkStateList.put(pos, true);
                    } else {
                        checkStateList.put(pos, false);
                    }
                }
                adapter.setCheckState(checkStateList);
            }
            CheckBox checkBoxView = (CheckBox) view.findViewById(R.id.iv_safe_friend_item_chekbox);
            checkBoxView.setChecked(true);
            int itemNums = friendLv.getChildCount();
            // Shows the checkbox on each visible row; rows scrolled in later depend on the map
            // given to the adapter.
            for (int pos = 0; pos < itemNums; pos++) {
                View itemView = friendLv.getChildAt(pos);
                CheckBox checkBoxView1 = (CheckBox) itemView.findViewById(R.id.iv_safe_friend_item_chekbox);
                checkBoxView1.setVisibility(View.VISIBLE);
            }
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Walks the map in HashMap order, so frienDopt follows no particular row order. Every true
     * entry is marked as a local file with its large path as the encrypted path.
     */
    public void getSelectSafeFile() {
        frienDopt.clear();
        fileByFiletype.clear();
        fileByFoldertype.clear();
        for (Map.Entry<Integer, Boolean> entry : checkStateList.entrySet()) {
            if (entry.getValue()) {
                SafeFile sf = downList.get(entry.getKey());
                sf.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
                sf.setEncryPath(sf.getLargePath());
                // The identity set makes the division happen once per loaded object. A length of
                // 65000 becomes 65 on the first selection; selecting the file again finds it
                // already in the set and leaves 65.
                if (scaledTimeFiles.add(sf)) {
                    sf.setTimeLength(sf.getTimeLength() / 1000);
                }
                // Since && binds tighter than ||, this matches non-GIF pictures, any voice file
                // and any video. "a.jpg" as a picture goes to fileByFoldertype, while "a.gif" as a
                // picture, and every other type, goes to fileByFiletype.
                if (!sf.getName().toLowerCase().endsWith(".gif")
                        && sf.getFileType() == EnumType.SafeFileType.PICTURE.value
                        || sf.getFileType() == EnumType.SafeFileType.VOICE.value
                        || sf.getFileType() == EnumType.SafeFileType.VIDEO.value) {
                    if (!fileByFoldertype.contains(sf.getFileType())) {
                        fileByFoldertype.add(sf.getFileType());
                    }
                    sf.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
                } else {
                    if (sf.getName().toLowerCase().endsWith(".gif")
                            && sf.getFileType() == EnumType.SafeFileType.PICTURE.value) {
                        sf.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
                    }
                    if (!fileByFiletype.contains(sf.getFileType())) {
                        fileByFiletype.add(sf.getFileType());
                    }
                }
                frienDopt.add(sf);
            }
        }
    }

    private void deleteFriendFile() {
        String message = getString(R.string.safe_list_delete_file_dialog_message);
        // The dialog reports its choice through this handler; only what 1 triggers the deletion.
        UIHelper.showDialog(this, getString(R.string.dialog_title), message, 2, new Handler() {
            @Override
            public void dispatchMessage(android.os.Message msg) {
                if (msg.what == 1) {
                    List<String> pathList = new ArrayList<String>();
                    for (SafeFile friendCircleFile : frienDopt) {
                        // Each file is deleted through SafeService by user and file id. It is then
                        // removed from downList, and its large and thumbnail paths are kept for
                        // disk cleanup.
                        SafeService.getSafeService(ac).deleteFile(ac.getLoginUserId(), friendCircleFile.getFileId());
                        // remove(Object) drops the first element equal to this file.
                        downList.remove(friendCircleFile);
                        pathList.add(friendCircleFile.getLargePath());
                        pathList.add(friendCircleFile.getThumbPath());
                    }
                    // Disk files are removed on a pool thread after the records are gone, so the
                    // list updates without waiting for disk work.
                    deleteLocalFile(pathList);
                    frienDopt.clear();
                    // Removal shifts positions in downList, so the old check map is discarded.
                    checkStateList.clear();
                    setChangeState(false);
                    friendLv.setDefault();
                    adapter.notifyDataSetChanged();
                    deleteFriendFileUpdate();
                    friendLv.setIsEdit(isLongClickMode);
                }
            }
        });
    }

    /**
     * 删除本地文件
     *
     * @param pathList
     */
    private void deleteLocalFile(final List<String> pathList) {
        // With an empty or null list, no pool task is started.
        if (pathList != null && pathList.size() > 0) {
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                @Override
                public void run() {
                    for (String filePath : pathList) {
                        File file = new File(filePath);
                        // Paths that no longer exist are skipped; the result of delete is not
                        // checked.
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            });
        }
    }

    private void deleteFriendFileUpdate() {
        // Only laid-out rows get their checkbox reset and hidden here; the mode flag and the
        // toolbar are reset after the loop.
        int itemNums = friendLv.getChildCount();
        for (int pos = 0; pos < itemNums; pos++) {
            CheckBox checkBoxView = (CheckBox) friendLv.getChildAt(pos).findViewById(R.id.iv_safe_friend_item_chekbox);
            checkBoxView.setChecked(false);
            checkBoxView.setVisibility(View.GONE);
        }
        isLongClickMode = false;
        friendListCancel.setVisibility(View.GONE);
    }

    /**
     * Replaces the list contents in place. Selection state and scaledTimeFiles are left as they
     * are.
     */
    public void Update(List<SafeFile> newList) {
        downList.clear();
        downList.addAll(newList);
        adapter.notifyDataSetChanged();
    }

    private void getLocalData() {
        // The message is obtained on the calling thread, filled on the pool thread and sent from
        // there, so the database query stays off the main thread.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                List<SafeFile> list_tmp = safeDb.getSafeFiles(ac.getLoginUserId(), folderId);
                msg.what = RESULT_DOWNLOADFILE_FRESH_VIEW;
                msg.obj = list_tmp;
                handler.sendMessage(msg);
            }
        });
    }

    public void descryFileAndWatch(final SafeFile file, final String outPutFile) {
        final Message message = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is requested through the handler, since this runnable runs
                // on a pool thread.
                handler.sendEmptyMessage(SHOW_DIALOG);
                // Output goes under the account's Safe/Temp/Large folder, using the encrypted
                // file's name.
                String decryptFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Large/"
                        + FileUtils.getFileName(file.getLargePath());
                String decryptFilepath = decryptFilePath;
                // When a "-" comes after the last ".", everything from that "-" on is cut.
                // "x/abc.jpg-17" becomes "x/abc.jpg", while "x/my-file.jpg" stays as it is because
                // its "-" comes before the ".".
                int index_1 = decryptFilePath.lastIndexOf(".");
                int index_2 = decryptFilePath.lastIndexOf("-");
                // drop the "-..." suffix that follows the extension
                if (index_2 > index_1) {
                    decryptFilepath = decryptFilePath.substring(0, index_2);
                }
                ShowFileInfo showFileInfo = getShowFilInfo(file);
                try {
                    // The random key is stored encrypted under the login password. It is decrypted
                    // first, then used as the key for the file itself.
                    String key = AESFileUtils.decryptText(file.getRandomKey(), password);
                    AESFileUtils.decryptFile(file.getLargePath(), decryptFilepath, key);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ShowFileInfo", showFileInfo);
                    bundle.putString("decryptFilepath", decryptFilepath);
                    message.setData(bundle);
                    message.what = HINT_DIALOG;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    handler.sendEmptyMessage(ERROR);
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Builds the display details the file opener shows: name, source, formatted date and size,
     * integer width and height, and the time length formatted from its currently stored value.
     */
    private ShowFileInfo getShowFilInfo(SafeFile info) {
        ShowFileInfo sInfo = new ShowFileInfo();
        sInfo.setFile_Name(info.getName());
        sInfo.setFile_From(EnumType.SafeFileFromType.FriendCircle.value);
        sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getCreateTime(), null));
        sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
        sInfo.setFile_Width((int) info.getFileWidth());
        sInfo.setFile_Height((int) info.getFileHeight());
        sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getTimeLength()));
        return sInfo;
    }

    /**
     * Slide actions on a single row. Each one acts on that row alone through updateSafeFileList
     * and ignores checkStateList.
     */
    private SafeFriendAdapter.OptionListener optionListener = new SafeFriendAdapter.OptionListener() {
        @Override
        public void detailInfo(View v, int position) {
            SafeFile friendCircleFile = downList.get(position);
            if (friendCircleFile != null) {
                Intent intentInfo = new Intent(FriendFileListActivity.this, SafeFileInfo_.class);
                intentInfo.putExtra("fileId", friendCircleFile.getFileId());
                startActivity(intentInfo);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }

        @Override
        public void forward(View v, int position) {
            // frienDopt now holds just this row's file, handed to Forward_ the same way as the
            // toolbar share.
            updateSafeFileList(position);
            Forward.setSelectSafeFileEncry(frienDopt);
            Intent forward = new Intent(FriendFileListActivity.this, Forward_.class);
            forward.putExtra("msgComimg", EnumType.ForwardMsgType.SAFE.value);
            startActivityForResult(forward, FORWARD);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        @Override
        public void move(View v, int position) {
            updateSafeFileList(position);
            moveSafeFile.setSelectSafeFile(frienDopt);
            moveSafeFile.setSelectFileByType(fileByFiletype);
            moveSafeFile.setSelectFolderByType(fileByFoldertype);
            Intent move = new Intent(FriendFileListActivity.this, moveSafeFile.class);
            move.putExtra("Special_Mutil", true);
            // Unlike the toolbar move, this path also passes a folder_Id extra with the VOICE
            // folder id value.
            move.putExtra("folder_Id", EnumType.FolderId.VOICE.value);
            move.putExtra("Folder_Type", folderType);
            move.putExtra("folder_Name", folderName);
            startActivityForResult(move, MOVE);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        @Override
        public void delete(View v, int position) {
            updateSafeFileList(position);
            // Reuses the confirmation flow, so only this one file is deleted.
            deleteFriendFile();
        }
    };

    /**
     * True shows the toolbar with its icons and makes the three buttons clickable. False only
     * hides the toolbar and leaves the buttons as they were.
     */
    public void setChangeState(boolean isCanUse) {
        if (isCanUse) {
            friendListCancel.setVisibility(View.VISIBLE);
            friendTransmit.setBackgroundResource(R.drawable.forward);
            friendMove.setBackgroundResource(R.drawable.move);
            friendDelete.setBackgroundResource(R.drawable.safe_pic_list_delete_icon_selected);
            friendTransmit.setClickable(true);
            friendMove.setClickable(true);
            friendDelete.setClickable(true);
        } else {
            friendListCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Single-row version of getSelectSafeFile. Here every picture, GIF included, goes to
     * fileByFoldertype along with voice and video; any other type goes to fileByFiletype.
     */
    private void updateSafeFileList(int position) {
        frienDopt.clear();
        fileByFiletype.clear();
        fileByFoldertype.clear();
        SafeFile file = downList.get(position);
        file.setMsgType(EnumType.MessageType.LOCAL_FILE.value);
        file.setEncryPath(file.getLargePath());
        // Same once-per-object scaling as in getSelectSafeFile, sharing the same identity set.
        if (scaledTimeFiles.add(file)) {
            file.setTimeLength(file.getTimeLength() / 1000);
        }
        if (file.getFileType() == EnumType.SafeFileType.PICTURE.value || file.getFileType() == EnumType.SafeFileType.VOICE.value || file.getFileType() == EnumType.SafeFileType.VIDEO.value) {
            {
                if (!fileByFoldertype.contains(file.getFileType())) {
                    fileByFoldertype.add(file.getFileType());
                }
            }
        } else {
            if (!fileByFiletype.contains(file.getFileType())) {
                fileByFiletype.add(file.getFileType());
            }
        }
        frienDopt.add(file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful forward is handled. It shows a toast and passes the result up, and
        // finishes only when result data came back; MOVE results are not handled here.
        if (resultCode == RESULT_OK) {
            if (requestCode == FORWARD) {
                showShortToast(getString(R.string.long_more_forward_toast));
                setResult(RESULT_OK, data);
                if (data != null) {
                    finish();
                }
            }
        }
    }
}
