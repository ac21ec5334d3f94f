/*
 * Shows the user's friends as a sorted, indexed list with check boxes, then either creates a
 * friend circle named after the picked friends and invites them, or invites them into the existing
 * circle whose id arrives in the intent. onCreate reads the intent extras, initView wires the
 * list, the side index bar and its floating letter window, and initData loads contacts on a pool
 * thread. Every pool thread reports back only through the handler, which owns all dialog, list and
 * navigation work on the main thread. Taps fill the shared selection lists; the confirm dialog
 * then starts createGroup or gotoAddFriend, and a successful creation chains into gotoAddFriend
 * with the new id.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.PinyinComparator;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.adapter.FriendContactAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.bean.FriendCircleUserList;
import com.dortarex.mixin.friend.db.FriendMemberDB;
import com.dortarex.mixin.friend.widge.FriendContactSlideBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建圈子
 */
public class FriendCircleAddNew extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private FriendContactSlideBar indexBar;
    /**
     * Holds the floating index-letter window that initView adds; onDestroy removes it through this
     * same manager.
     */
    private WindowManager mWindowManager = null;
    private FriendContactAdapter adapter = null;
    /**
     * The same instance is given to the adapter, so the handler refills it in place with clear and
     * addAll instead of replacing the reference.
     */
    private List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Kept in step with mSelect_contact: onItemClick checks this id list to decide between select
     * and deselect, while the contact list supplies names and order.
     */
    private List<Long> mSelect_id = new ArrayList<Long>(); // 保存已勾选通讯录ID
    private List<Contact> mSelect_contact = new ArrayList<Contact>(); // 保存已勾选通讯录联系人
    /**
     * Keyed by adapter index, which is the list position minus one for the header view; handed to
     * the adapter on every scroll.
     */
    private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
    private ListView listView;
    private TextView mDialogText;
    private Button btn_back;
    private Button btn_right;
    private Dialog mDialog = null;
    /**
     * Filled in onCreate; addFriendDialog measures the screen again into locals of the same names.
     */
    private int width, height; // 屏幕宽高
    /**
     * Stays 0 when the intent carries no groupId extra.
     */
    private long groupId = 0; // 群ID
    /**
     * Overwritten by addFriendDialog with the joined names of the first five picks before any use.
     */
    private String groupName = ""; // 群名称
    private final int REQUEST_GROUP_SUCC = 1010; // 受邀成员申请加群成功
    private final int REQUEST_GROUP_FAILED = 1011; // 受邀成员申请加群失败
    private final int REQUEST_GROUP_EXCEPTION = 1012; // 受邀成员申请加群异常
    private final int RESULT_GROUP_FRESH_VIEW = 1017; // 页面刷新
    private final int RESULT_GROUP_MEMBER_EXIST = 1018; // 受邀人员已是群内成员(申请时)
    private final int RESULT_GROUP_APPLY_EXIST = 1019; // 已提交过申请
    private final int RESULT_GROUP_APPLY_HAS_REACHED_ITS_LIMIT = 1020;// 管理员已邀请到上限
    private final int RESULT_GET_GROUP_DETAIL_SUCCESS = 1021; // 获取圈子详情
    private int iCnt = 0;
    /**
     * True while at least one contact is selected; the confirm button needs it because
     * addFriendDialog reads the first selected contact.
     */
    private boolean bHasData = false;
    /**
     * Chooses in the confirm dialog between creating a new circle and inviting into groupId.
     */
    private boolean isCreateGroup = false;
    private boolean bAtFunction = false;
    /**
     * All selected names joined with "、", used in the success toast and the local group notice.
     */
    private String membersName;
    private FriendMemberDB friendMemberDB = null;
    private final int SHOW_DIALOG = 500;
    private final int CREATE_GROUP_SUCCESS = 501;
    private final int CREATE_GROUP_FAIL = 502;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_circle_all_contact_listview);

        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();

        // The current field value, 0, is the default when the extra is missing.
        groupId = getIntent().getLongExtra("groupId", groupId);
        groupName = getIntent().getStringExtra("groupName");
        isCreateGroup = getIntent().getBooleanExtra("isCreateGroup", false);
        friendMemberDB = new FriendMemberDB(ac);

        initView();
        initData();

        AppManager.getAppManager().addActivity(this);
    }

    private void initView() {
        indexBar = (FriendContactSlideBar) findViewById(R.id.friend_circle_contact_slidbar);
        listView = (ListView) findViewById(R.id.friend_circle_contact_all);
        // The empty header shifts every list position up by one, which is why onItemClick stores
        // position - 1 in checkStateList.
        listView.addHeaderView(new ImageView(this));

        // Letter bubble shown by the index bar; it starts invisible and the bar makes it visible
        // while the user drags.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.contact_list_selection, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Application-level window that is neither focusable nor touchable, so the overlay never
        // takes key or touch input from the list under it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);

        Collections.sort(contacts, new PinyinComparator());

        adapter = new FriendContactAdapter(this, contacts);
        // A fully transparent selector, so a pressed row gets no highlight and only the check box
        // shows the state.
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(adapter);
        // Lets the index bar scroll this list; the handler binds it again after new contacts
        // arrive.
        indexBar.setListView(listView);

        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_right = (Button) findViewById(R.id.btn_right_bt);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setText(getString(R.string.confirm));

        btn_back.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.btn_right_bt:
                // Without a selection the user gets a toast and no dialog is built.
                if (bHasData) {
                    addFriendDialog();
                } else {
                    showShortToast(R.string.choose_contacts);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The check box is looked up in the tapped row view, so only that visible row is ticked at
        // once; other rows get their state from checkStateList.
        CheckBox checkBoxView = (CheckBox) v.findViewById(R.id.checkbox_friend_circle_select);
        // Uses the parent's adapter, which accounts for the header view, so position maps to the
        // right contact here.
        Contact contact = (Contact) parent.getAdapter().getItem(position);
        if (mSelect_id.contains(contact.getFriendId())) {
            mSelect_id.remove(contact.getFriendId());
            mSelect_contact.remove(contact);
            checkBoxView.setChecked(false);
            // Example: the first contact sits at list position 1 because of the header, so its
            // state is stored under key 0.
            checkStateList.put(position - 1, false);
        } else {
            mSelect_id.add(contact.getFriendId());
            mSelect_contact.add(contact);
            checkBoxView.setChecked(true);
            checkStateList.put(position - 1, true);
        }

        // Recomputed after every tap, so deselecting the last contact disables confirm again.
        if (mSelect_id.size() > 0) {
            bHasData = true;
        } else {
            bHasData = false;
        }
    }

    /**
     * Receives every result from the worker threads; each case runs on the main thread, where the
     * dialogs, the adapter and finish must be called.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case -1:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                case 99:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // The sorted list built by initData; copying it into contacts keeps the
                    // adapter's reference valid.
                    List<Contact> new_contacts = (List<Contact>) msg.obj;
                    contacts.clear();
                    contacts.addAll(new_contacts);
                    adapter.notifyDataSetChanged();
                    indexBar.setListView(listView);
                    break;
                // The progress dialog is made once and reused; CREATE_GROUP_FAIL sets it back to
                // null, so the next show builds a fresh one.
                case SHOW_DIALOG:
                    if (mDialog == null) {
                        mDialog = UIHelper.createProgressBarDialog(FriendCircleAddNew.this, getString(R.string.dialog_loading));
                    }
                    mDialog.show();
                    break;
                case CREATE_GROUP_SUCCESS: // 群创建成功
                    // A new circle goes straight on to inviting the picked contacts; gotoAddFriend
                    // shows the progress dialog again.
                    long groupId = (Long)msg.obj;
                    gotoAddFriend(groupId);
                    break;
                case CREATE_GROUP_FAIL: // 群创建失败
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // Server text or exception message from createGroup, shown in a dialog with a
                    // single acknowledge button.
                    String errMsg = (String)msg.obj;
                    UIHelper.showDialog_public(FriendCircleAddNew.this, getString(R.string.friend_circle_create_failed), errMsg, 1, "",
                            getString(R.string.i_know), new Handler() {
                                public void dispatchMessage(Message msg) {
                                    if (msg.what == 1) {
                                    }
                                }
                            });
                    break;
                case REQUEST_GROUP_SUCC:// 受邀成员申请加群邀请成功
                    iCnt++;
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    String name_succ = (String) msg.obj;
                    // gotoAddFriend showed the dialog before sending this, so it is normally
                    // non-null and the page returns RESULT_OK and closes.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                    // msg.obj here is membersName, set by gotoAddFriend before the call.
                    ac.showToastShortCenter(getString(R.string.friend_circle_applay_succ, name_succ));
                    break;
                case REQUEST_GROUP_EXCEPTION:// 受邀请通讯录异常
                    iCnt++;
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null)
                    {
                        mDialog.dismiss();
                    }
                    // The page stays open after this error, so the user can change the selection
                    // and confirm again.
                    Toast.makeText(ac, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_GROUP_APPLY_EXIST:// 受邀人员已有申请信息存在
                    iCnt++;
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    String name_apply = (String) msg.obj;
                    // All invitees go out in one request, so this single reply closes the
                    // activity.
                    if (mDialog != null)
                    {
                        mDialog.dismiss();
                    }
                    finish();
                    ac.showToastShortCenter(getString(R.string.friendcircle_member_apply_exist, name_apply));
                    break;
                case RESULT_GROUP_MEMBER_EXIST:// 受邀人员已是群内成员
                    iCnt++;
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    // For this code gotoAddFriend replaced membersName with the server's error
                    // text, which is shown as is.
                    String ErrorMsg = (String) msg.obj;
                    if (mDialog != null)
                    {
                        mDialog.dismiss();
                    }
                    finish();
                    ac.showToastShortCenter(ErrorMsg);
                    break;
                // Reaching the invite limit also closes the page, after the toast.
                case RESULT_GROUP_APPLY_HAS_REACHED_ITS_LIMIT:// 管理员邀请已达上限
                    if (mDialog != null)
                    {
                        mDialog.dismiss();
                    }
                    ac.showToastShortCenter(getString(R.string.friendcircle_member_apply_has_reached_its_limit));
                    finish();
                    break;
                case RESULT_GROUP_FRESH_VIEW:// 页面显示刷新
                    List<?> recent = (List<?>) msg.obj;
                    break;
                case RESULT_GET_GROUP_DETAIL_SUCCESS: // 查询圈子详情成功
                    // Sent through the message that createGroup hands to
                    // UIHelper.updateLocalFriendCircleList, carrying the new group id.
                    long groupID = (Long)msg.obj;
                    String content = ac.getResources().getString(R.string.prompt_create_discuss_success,membersName);
                    // Stores a local notice in the new group's messages, naming every selected
                    // member through membersName.
                    UIHelper.saveNotifyToGroupMessage(ac, groupID, "", null, ac.getLoginUserId(), content);
                    break;
            }

        }
    };

    private void initData() {
        // Obtained on the main thread and filled and sent from the worker thread.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    // The member records of groupId are joined as account IDs; for members 11, 12
                    // and 13 the builder yields "11,12,13", and a null result leaves an empty
                    // string.
                    FriendCircleUserList list_tmp = friendMemberDB.queryFriendMember(ac.getLoginUserId(),1,groupId);
                    StringBuilder builder = new StringBuilder();
                    if (list_tmp != null) {
                        for (int i=0;i<list_tmp.getUserList().size();i++){
                            builder
                                    .append(list_tmp.getUserList().get(i)
                                            .getAccountID());
                            // The comma goes only between entries, so the string has no trailing
                            // separator.
                            if (i+1 < list_tmp.getUserList().size()){
                                builder.append(",");
                            }
                        }
                    }
                    // Receives the joined ID string as its last argument, together with the AGREE
                    // friend status.
                    List<Contact> list = BusinessService.getBusinessService(ac).getSpecialContactsList(ac.getLoginUserId(),
                            ac.getLoginPasswordType(),
                            EnumType.FriendStatus.AGREE.value, false,builder.toString());
                    for (int i=0;i<list.size();i++){
                        // After a removal i is stepped back so the element that moved into slot i
                        // is checked too; with the assistant at index 2, the old index 3 is tested
                        // next at index 2.
                        if (list.get(i).getFriendId() == AppConfig.ASSISTANT_USER_ID){
                            list.remove(i);
                            i--;
                        }
                    }
                    for (Contact contact : list) {
                        String markName = contact.getMarkName();
                        // The index letter comes from the mark name first, then the ni cheng, then
                        // the nickname, the same order getMemberName uses.
                        if (!TextUtils.isEmpty(markName)) {
                            contact.setLetter(Util.getPinYinHeadChar(markName));
                        } else {
                            String niCheng = contact.getFriendNiCheng();
                            if (TextUtils.isEmpty(niCheng)) {
                                niCheng = contact.getFriendNickName();
                            }
                            contact.setLetter(Util.getPinYinHeadChar(niCheng));
                        }
                    }
                    // Sorting happens on the worker thread so the main thread only swaps in the
                    // ready list.
                    Collections.sort(list, new PinyinComparator());
                    msg.what = 99;
                    msg.obj = list;
                    handler.sendMessage(msg);
                } catch (AppException e) {
                    // On failure no message is sent, so the list stays empty and the index bar is
                    // not bound again.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay was added straight to the window manager, so it must be removed here or it
        // would outlive the activity's window.
        if (mWindowManager != null && mDialogText != null) {
            mWindowManager.removeView(mDialogText);
        }
    }

    private void addFriendDialog() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）
        // Needs a non-empty selection, which onClick ensures through bHasData.
        groupName = mSelect_contact.get(0).getFriendNiCheng();
        membersName = groupName;
        // 群名称最多取前五个成员的昵称
        for (int i = 1; i < mSelect_contact.size(); i++) {
            // Example: with seven picks A to G, groupName becomes "A、B、C、D、E" while membersName
            // becomes "A、B、C、D、E、F、G".
            if (i < 5) {
                groupName += "、" + mSelect_contact.get(i).getFriendNiCheng();
            }
            membersName += "、" + mSelect_contact.get(i).getFriendNiCheng();
        }
        // The second line shows the shortened group name and the number of selected contacts as a
        // string.
        ShowDialog showDialog = new ShowDialog(this, width, height, getString(R.string.friend_circle_add_new_title1),
                String.format(getString(R.string.friend_circle_add_new_title2),groupName, mSelect_contact.size()+""),
                new ShowDialog.IShowDialog() {
                    @Override
                    public void save(String str) {
                        // The text passed to save is not read; the choice depends only on
                        // isCreateGroup.
                        if (isCreateGroup) {
                            createGroup();
                        } else {
                            gotoAddFriend(groupId);
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                });

        showDialog.Show_Public();
    }

    /**
     * 创建群
     */
    private void createGroup() {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // Without a network the failure goes out at once and no progress dialog is shown.
                if (!NetworkHelper.isNetConnected(ac)) {
                    Message msg = handler.obtainMessage(CREATE_GROUP_FAIL);
                    msg.obj = ac.getString(R.string.app_error_network_not_connected);
                    handler.sendMessage(msg);
                } else {
                    // The limit is checked in bytes, and the name is cut to
                    // UIConfig.GROUP_NAME_MAX_LENGTH by StringUtils.getSubString.
                    if (StringUtils.byteLength(groupName) >= UIConfig.GROUP_NAME_MAX_LENGTH) {
                        groupName = StringUtils.getSubString(groupName, 0, UIConfig.GROUP_NAME_MAX_LENGTH);
                    }
                    Log.e("csy","群名称：" + groupName + "     群名称长度" + groupName.length());
                    // The progress dialog is shown before the blocking network call.
                    handler.sendEmptyMessage(SHOW_DIALOG);
                    // Each branch below replaces the code 100 before the finally block sends the
                    // message.
                    Message msg = handler.obtainMessage(100);
                    Map<String, Object> Params = new HashMap<String, Object>();
                    Params.put("groupName", groupName);
                    Params.put("identity", EnumType.FriendCircleVisible.VISIBLE.value);
                    String imgCropPath = Util.getDefaultImag(FriendCircleAddNew.this, EnumType.CHATTYPE.GROUP.value);
                    File imgFile = null;
                    try {
                        // A null default image path leaves imgFile null for the request.
                        if (imgCropPath != null) {
                            imgFile = new File(imgCropPath);
                        }
                        Result result = BusinessClient.getBusinessClient().createFriendCircle(ac, Params, imgFile);
                        // The error code is trimmed before being compared with the known codes.
                        String key = result.getErrorCode().trim();
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            // The result value goes through JSON to read groupID; a value with
                            // groupID 123 gives the map entry "123", parsed to 123L.
                            String json = JsonUtil.object2Json(result.getValue());
                            long groupId = Long.valueOf((JsonUtil.json2Map(json).get("groupID")).toString());
                            // Refreshes the local circle list and passes along the message that
                            // later triggers the group notice in the handler.
                            UIHelper.updateLocalFriendCircleList(ac, handler.obtainMessage(RESULT_GET_GROUP_DETAIL_SUCCESS, groupId));
                            msg.what = CREATE_GROUP_SUCCESS;
                            msg.obj = groupId;
                        } else if (key.equals(UIConfig.FRIENDCIRCLE_EXIST_SERVER)) {
                            msg.what = CREATE_GROUP_FAIL;
                            msg.obj = result.getErrorMsg();
                        } else if (key.equals(UIConfig.FRIENDCIRCLE_GROUP_NOT_VIP_MAX_ERROR) || key.equals(UIConfig.FRIENDCIRCLE_GROUP_VIP_MAX_ERROR)) {
                            msg.what = CREATE_GROUP_FAIL;
                            msg.obj = result.getErrorMsg();
                        } else {
                            msg.what = CREATE_GROUP_FAIL;
                            msg.obj = result.getErrorMsg();
                        }
                    } catch (AppException e1) {
                        msg.obj = e1.getMessage();
                        msg.what = CREATE_GROUP_FAIL;
                    } finally {
                        // Sent in finally so the handler hears from every path that sets a result,
                        // success or failure.
                        msg.sendToTarget();
                    }
                }
            }
        });
    }

    private void gotoAddFriend(final long groupId) {
        // Also reached from CREATE_GROUP_SUCCESS, so the dialog may already be showing; show is
        // then repeated on the same dialog.
        handler.sendEmptyMessage(SHOW_DIALOG);
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            public void run() {
                // With nothing selected no request or message is sent, and the progress dialog
                // stays up.
                if (mSelect_id != null && mSelect_id.size() > 0) {
                    // IDs are joined in selection order; picks with friend ids 7 and 9 give "7,9".
                    String toID = mSelect_contact.get(0).getFriendId() + "";
                    for (int i = 1; i < mSelect_contact.size(); i++) {
                        toID += "," + mSelect_contact.get(i).getFriendId();
                    }
                    Message msg = handler.obtainMessage();
                    msg.obj = membersName; // named by the toasts below
                    try {
                        Map<String, Object> Params = new HashMap<String, Object>();
                        Params.put("groupID", groupId);
                        Params.put("fromID", ac.getLoginUserId());
                        Params.put("toID", toID);
                        // The invitation is sent with the WITH_APPLY invite type, together with
                        // group, sender and receiver ids.
                        Params.put("type", EnumType.GroupInviteType.WITH_APPLY.value);
                        FriendCircleGroupList FClist = BusinessClient.getBusinessClient().invite2FriendCircle(ac, Params);
                        String key = FClist.getErrorCode();
                        // A null error code is reported to the handler as a failure.
                        if (key != null) {
                            if (key.equals(UIConfig.FRIEND_CIRCLE_INVITE_HAS_REACHED_ITS_LIMIT))// 管理员邀请申请操作过多问题
                            {
                                msg.what = RESULT_GROUP_APPLY_HAS_REACHED_ITS_LIMIT;
                                // The limit case sends at once and skips the branch chain below.
                                handler.sendMessage(msg);
                            } else {
                                // A code other than 0, 1502 or 1503 is reported to the handler
                                // as a failure.
                                if (key.equals(UIConfig.JSON_SUCCESS_CODE))
                                {
                                    msg.what = REQUEST_GROUP_SUCC;
                                } else if (key.equals(UIConfig.FRIENDCIRCLE_MEMBER_IS_EXIST))
                                {
                                    msg.what = RESULT_GROUP_MEMBER_EXIST;
                                    msg.obj = FClist.getErrorMsg();
                                } else if (key.equals(UIConfig.FRIENDCIRCLE_MEMBER_APPLY_EXIST))
                                {
                                    msg.what = RESULT_GROUP_APPLY_EXIST;
                                } else
                                {
                                    // An empty server message is replaced by a local
                                    // network-failure string, so the toast always has text.
                                    msg.what = REQUEST_GROUP_EXCEPTION;
                                    msg.obj = TextUtils.isEmpty(FClist.getErrorMsg())
                                            ? ac.getString(R.string.friend_file_group_space_net_failed)
                                            : FClist.getErrorMsg();
                                }
                                handler.sendMessage(msg);
                            }

                        } else {
                            msg.what = REQUEST_GROUP_EXCEPTION;
                            msg.obj = ac.getString(R.string.friend_file_group_space_net_failed);
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // Any exception in the request, including a null result, is reported as
                        // REQUEST_GROUP_EXCEPTION with the local network-failure string.
                        msg.what = REQUEST_GROUP_EXCEPTION;
                        msg.obj = ac.getString(R.string.friend_file_group_space_net_failed);
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Gives the current check states to the adapter on every scroll callback, so rows the list
        // reuses show the right box state.
        adapter.setCheckState(checkStateList);
    }
    /**
     * 获取联系人名称
     */
    public String getMemberName(Contact contact) {
        // Picks the mark name, then the ni cheng, then the nickname; with an empty mark name and
        // ni cheng, the nickname is returned.
        String memberName = "";
        String markName = contact.getMarkName();
        if (!TextUtils.isEmpty(markName)) {
            memberName = markName;
        } else {
            String niCheng = contact.getFriendNiCheng();
            if (TextUtils.isEmpty(niCheng)) {
                niCheng = contact.getFriendNickName();
            }
            memberName = niCheng;
        }
        return memberName;
    }
}
