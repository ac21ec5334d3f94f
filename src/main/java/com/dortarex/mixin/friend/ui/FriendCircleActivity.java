/*
 * Shows the signed-in user's friend circles (groups) in a pinyin-sorted list with an alphabet
 * index bar, a header row for the circle notice count and for creating a circle, and a scan button
 * in the title bar. Loading runs on a cached thread pool: getLocalData reads FriendGroupDB and
 * posts the sorted list to the main-thread handler, while getRemoteData fetches from the server,
 * saves into that database, starts avatar downloads and posts message 99, which triggers another
 * local read. Scan results are parsed in onActivityResult to join a circle or apply for a friend
 * through BusinessClient, and those outcomes also come back as handler message codes. The
 * isCanFresh_callback flag, set after a create or settings change, stops onResume from reloading
 * locally until message 99 clears it. A broadcast receiver registered in onCreate and unregistered
 * in onDestroy refreshes the list or the notice badge.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.ShowWebView;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.CaptureResult_;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.adapter.FriendGroupAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.db.FriendCircleNotifyDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.utils.FriendGroupPinyin;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.friend.utils.ValidTimePopup;
import com.dortarex.mixin.friend.widge.FriendGroupSlideBar;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own list item listener and click listener, so one onClick switch serves the
 * title-bar buttons and both header rows.
 */
public class FriendCircleActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    private Button btn_back;
    private Button btn_right;
    private TextView titleTv;
    private ListView listView;
    public TextView fl_friend_circle_hasno_no ;
    /**
     * Set only when the launching intent has a "Forward" extra; being static, it keeps its value
     * across instances of this activity.
     */
    private static int fromType = 0;
    private ValidTimePopup menuWindow;
    private FrameLayout friendNoticeFl;
    private FrameLayout createTv;
    private TextView noticeTv;
    private View headView;
    private TextView mDialogText;
    private boolean isVip = false;
    private FriendGroupSlideBar indexBar;
    private Dialog mDialog = null;
    private FriendGroupAdapter adapter = null;
    private WindowManager mWindowManager = null;
    /**
     * Backing list shared with the adapter; it is refilled in place by the RESULT_GROUP_FRESH_VIEW
     * handler case, so the adapter keeps the same instance.
     */
    private List<FriendCircleGroup> groups =new ArrayList<FriendCircleGroup>();
    private static int validType = 0;
    /**
     * Request code for the QR scanner screen, checked first in onActivityResult.
     */
    private final int SCANNER = 1;
    /**
     * Handler message codes for the join-circle worker; the handler matches these as the literals
     * 1010, 1011 and 1012.
     */
    private final int REQUEST_GROUP_SUCC = 1010;
    private final int REQUEST_GROUP_FAILED = 1011;
    private final int REQUEST_GROUP_EXCEPTION = 1012;

    /**
     * Request codes for screens started from here; onActivityResult branches on them.
     */
    private final int RESULT_GROUP_SETTING = 1013;
    private final int RESULT_GROUP_MEMBER = 1014;
    private final int RESULT_GROUP_FILE = 1015;
    private final int RESULT_GROUP_CREATE = 1016;
    /**
     * Handler message code that carries a freshly read, sorted group list from getLocalData.
     */
    private final int RESULT_GROUP_FRESH_VIEW  = 1017;
    /**
     * Handler message code whose obj is the notice count to show in the header badge.
     */
    private final int UPDATE_GROUP_NOTICE_COUNT = 1018;

    private final int RESULT_GROUP_NOTIFY = 1019;
    private final int REQUEST_FRIEND_SUCC = 1019;
    private final int REQUEST_FRIEND_FAILED = 1020;
    private final int UPDATE_NOTIFY = 16;
    /**
     * Passed by initData as the server's lastTime parameter; it starts at 0.
     */
    private long lastTime = 0;
    /**
     * True when this screen was opened from a circle detail flow, in which case onCreate closes
     * those screens.
     */
    private boolean isCircleDetails;

    /**
     * Login user id, read once in onCreate and used as the key for every FriendGroupDB query and
     * update.
     */
    private long userId  = 0;
    private FriendGroupDB db = null;
    private FriendCircleNotifyDb notifyDb = null;

    private newGroupReceiver groupReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_closefriendcircle);
        // Registers with AppManager so other screens can close this one through it, as this one
        // closes the detail screens below.
        AppManager.getAppManager().addActivity(this);

        if(getIntent().hasExtra("Forward")){
            fromType = getIntent().getIntExtra("fromType", 0);
        }

        if(getIntent().hasExtra("groupNoticeCnt")){
            groupNoticeCnt = getIntent().getIntExtra("groupNoticeCnt",0);
        }
        if(getIntent().hasExtra("isCircleDetails")){
            isCircleDetails = getIntent().getBooleanExtra("isCircleDetails", false);
        }
        // Closes the group message and circle detail screens tracked by AppManager, so going back
        // from here does not return to them.
        if(isCircleDetails){
            AppManager.getAppManager().finishActivity(GroupMessageDetails.class);
            AppManager.getAppManager().finishActivity(FriendCircleDetail.class);
        }

        // Both databases must exist before initData, because getLocalData queries db on a pool
        // thread.
        db = new FriendGroupDB(ac);
        notifyDb = new FriendCircleNotifyDb(ac);
        userId = ac.getLoginUserId();
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // The receiver is registered before the first load so that notice broadcasts arriving
        // during loading are not missed.
        initReceiver();
        initView();
        initData();
        // Shows the stored circle notice count in the header badge through the handler.
        updateNotify();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a remote refresh started by a create or settings result is pending, the local
        // reload is skipped; message 99 clears the flag and reloads instead.
        if(!isCanFresh_callback) {
            getLocalData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initReceiver.
        unregisterReceiver(groupReceiver);
        // The letter overlay was added directly to the window manager in initView, so it has to be
        // removed here or it outlives the activity's window.
        if (mWindowManager != null && mDialogText != null) {
            mWindowManager.removeView(mDialogText);
        }
    }

    /**
     * Listens for three app-wide actions; newGroupReceiver decides what each one does.
     */
    private void initReceiver(){
        groupReceiver =  new newGroupReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortarex.mixin.app.action.RESET_FRIEND_CIRCLE_NEW_NOTICE");
        filter.addAction("com.dortarex.mixin.app.action.RESET_MESSAGE_DETAILS_SEND_STATUS");
        filter.addAction("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH");
        registerReceiver(groupReceiver,filter);
    }

    private void initView() {
        indexBar = (FriendGroupSlideBar)findViewById(R.id.sb_friend_Circle);
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_right = (Button) findViewById(R.id.btn_right_bt);
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        listView = (ListView) findViewById(R.id.list_close_friend_circle_all);

        btn_right.setVisibility(View.VISIBLE);
        btn_right.setBackgroundResource(R.drawable.icon_scanner_info_pressed);
        titleTv.setText(R.string.friend_open_btn);

        btn_back.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        fl_friend_circle_hasno_no = (TextView) findViewById(R.id.fl_friend_circle_hasno_no);

        // The header is built and added before setAdapter, as ListView requires header views to be
        // added first on older platform versions.
        initHeadView();
        listView.addHeaderView(headView);
        // Letter overlay for the index bar: inflated with no parent, hidden until a letter is
        // touched, and added as a non-touchable, non-focusable window so it floats over the list
        // without taking input.
        mDialogText = (TextView)LayoutInflater.from(FriendCircleActivity.this).inflate(R.layout.contact_list_selection, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        // FriendGroupPinyin orders groups by the pinyin of their names, which the alphabet index
        // bar relies on for its jumps.
        Collections.sort(groups, new FriendGroupPinyin());
        adapter = new FriendGroupAdapter(this,groups);
        // A transparent selector hides the default row highlight.
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(adapter);
        // Binds the index bar to the list so touching a letter scrolls to its section; it is bound
        // again after each list refresh.
        indexBar.setListView(listView);
    }

    /**
     * The local read shows cached circles first, then the remote fetch asks for changes since
     * lastTime and, on success, triggers another local read.
     */
    public void initData(){
        getLocalData();
        getRemoteData(lastTime);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position,
                            long arg3) {
        // The parent's adapter is the header-wrapping adapter, so getItem takes the header row
        // into account when mapping position to a group.
        FriendCircleGroup group= (FriendCircleGroup) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, FriendCircleDetail.class);
        Bundle bundle = new Bundle();
        bundle.putInt("msgComimg", EnumType.ForwardMsgType.SAFE.value);
        bundle.putInt("FromTab", EnumType.InputCirCleDetailType.CONTACT_TAB.value);
        bundle.putSerializable("group", group);
        intent.putExtras(bundle);
        // Started for a result under RESULT_GROUP_SETTING so that a changed avatar or name can be
        // reloaded in onActivityResult.
        startActivityForResult(intent, RESULT_GROUP_SETTING);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            // Returns the current notice count to the caller, the same way onKeyDown handles the
            // back key.
            case R.id.btn_back_btn:
                Intent data = new Intent();
                data.putExtra("groupNoticeCnt", groupNoticeCnt);
                setResult(RESULT_OK, data);

                finish();
                break;
            case R.id.btn_right_bt:
                //扫一扫动作
                startActivityForResult(new Intent(this, CaptureActivity.class), SCANNER);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            // Header row that opens the notice list; its result re-reads the notice count.
            case R.id.fl_friend_notice_list:
                Intent intent_notifyG = new Intent(this,FriendCircleNotify.class);
                startActivityForResult(intent_notifyG, RESULT_GROUP_NOTIFY);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            // Header row that opens circle creation; its result forces a server refresh.
            case R.id.lv_create_friend_circle:
                Intent intent_createG = new Intent(this, FriendCircleCreate.class);
                startActivityForResult(intent_createG, RESULT_GROUP_CREATE);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
        }
    }

    /**
     * Builds the list header from its own layout; its two rows use this activity as click
     * listener, so their ids appear in onClick.
     */
    private void initHeadView(){
        headView = LayoutInflater.from(this).inflate(R.layout.friend_list_head_view,null);
        friendNoticeFl = (FrameLayout) headView.findViewById(R.id.fl_friend_notice_list);
        noticeTv = (TextView) headView.findViewById(R.id.tv_friend_notice_cnt);
        createTv = (FrameLayout) headView.findViewById(R.id.lv_create_friend_circle);

        friendNoticeFl.setOnClickListener(this);
        createTv.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result other than RESULT_OK is ignored, including a cancelled scan.
        if(resultCode != RESULT_OK)
            return;
        if (requestCode == SCANNER){
            if(data != null && data.hasExtra("result")){
                String result = data.getStringExtra("result");
                // Circle QR code: the marker prefix is stripped, the rest is decrypted with the
                // app key and split on "_" into group id and inviter id, so a plaintext of "12_34"
                // joins group 12 invited by user 34.
                if (result.contains("Dortarex_GroupID_")) {
                    try {

                        String match = AESFileUtils.decryptText(
                                result.replaceAll("Dortarex_GroupID_", ""),
                                AppConfig.APP_ENCRYPTO_KEY);

                        String[] str = match.split("_");
                        String groupId = str[0];
                        String fromId = str[1];
                        gotoAddGroup(Long.parseLong(groupId), Long.parseLong(fromId));
                    } catch (Exception e) {
                        showShortToast(R.string.add_friend_failed);
                        return;
                    }
                } else if (result.contains("Dortarex_SecretSMS_ID_")) {

                    try {

                        String friendNickName = AESFileUtils.decryptText(
                                result.replaceAll("Dortarex_SecretSMS_ID_", ""),
                                AppConfig.APP_ENCRYPTO_KEY);

                        gotoAddFriend(friendNickName, "我是 " + ac.getLoginUserId() + "");

                    } catch (Exception e) {
                        showShortToast(R.string.add_friend_failed);
                        return;
                    }

                } else if (StringUtils.isLink(result)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("webUrl", result);
                    startActivity(AnnotationUtil.get(ShowWebView.class), bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("result", result);
                    startActivity(CaptureResult_.class, bundle);
                }
            }
        }
        else if(requestCode == RESULT_GROUP_CREATE){
            //创建朋友圈 成功后
            isCanFresh_callback = true;
            long lastTime = db.getMaxGroupUpdateTime(userId);
            // Passes 0 rather than the latest stored update time as the server's lastTime.
            getRemoteData(0);
        }else if(requestCode == RESULT_GROUP_NOTIFY ){
            // After leaving the notice list the count is read again from the app store, the badge
            // updated through the handler, and the notices updated in the notify database.
            groupNoticeCnt = ac.getNotify("group_notify_count");
            handler.obtainMessage(UPDATE_GROUP_NOTICE_COUNT, groupNoticeCnt).sendToTarget();
            FriendCircleNotifyDb fndb = new FriendCircleNotifyDb(ac);
            fndb.updateGroupNotice(ac.getLoginUserId());
        }else if(requestCode == RESULT_GROUP_MEMBER){
        }else if(requestCode == RESULT_GROUP_FILE){
        }else if(requestCode == RESULT_GROUP_SETTING){
            // A "mygroupImg" marker means the avatar changed, so only groups updated after the
            // newest stored update time are fetched; a "groupName" extra alone needs only a local
            // reload.
            if(data.hasExtra("mygroupImg") && data.getStringExtra("mygroupImg").equals("mygroupImg")){
                isCanFresh_callback = true;
                long lastTime = db.getMaxGroupUpdateTime(userId);
                getRemoteData(lastTime);
            }else if(data.hasExtra("groupName")){
                getLocalData();
            }
        }
    }

    /**
     * 解码二维码后加好友或者群
     */
    //加群
    protected void gotoAddGroup(final long groupId, final long fromId) {
        // Checks the in-memory list, so a circle the user already belongs to gets a toast and no
        // network call.
        for (FriendCircleGroup group : groups) {
            if (group.getGroupID() == groupId) {
                showShortToast(getString(R.string.friend_circle_you_hasin_already));
                return;
            }
        }
        // The progress dialog is shown on the main thread before the worker starts; the handler
        // cases dismiss it.
        mDialog = UIHelper.createProgressBarDialog(FriendCircleActivity.this,getString(R.string.dialog_loading));
        mDialog.show();
        // The message is obtained once up front and each branch fills in what and obj before
        // sending it.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> Params = new HashMap<String, Object>();
                    Params.put("groupID", groupId);
                    Params.put("fromID", fromId);
                    Params.put("toID", ac.getLoginUserId());
                    // WITHOUT_APPLY marks a join by invitation that needs no approval.
                    Params.put("type", EnumType.GroupInviteType.WITHOUT_APPLY.value);
                    FriendCircleGroupList	FClist = BusinessClient.getBusinessClient().invite2FriendCircle(ac, Params);
                    String key = FClist.getErrorCode();
                    // A null error code posts no message at all.
                    if (key != null) {
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            // Avatars are downloaded before the success message is sent, and a
                            // join notice is then written into the circle's message history.
                            getImageFiles(FClist, AppConfig.GROUP_AVATAR_DIR);
                            msg.what = REQUEST_GROUP_SUCC;
                            msg.obj = FClist;
                            handler.sendMessage(msg);
                            String content = ac.getResources().getString(R.string.prompt_you_join_group_success);
                            UIHelper.saveNotifyToGroupMessage(ac, groupId, "",null, ac.getLoginUserId(), content);
                        } else {
                            msg.what = REQUEST_GROUP_FAILED;
                            msg.obj = FClist.getErrorMsg();
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    msg.what = REQUEST_GROUP_EXCEPTION;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            }
        });

    }

    //加好友
    protected void gotoAddFriend(final String nickName,final String remarks) {
        // Same pattern as gotoAddGroup: one message, a progress dialog, and a pool thread that
        // reports through the handler.
        final Message msg = handler.obtainMessage();
        mDialog = UIHelper.createProgressBarDialog(FriendCircleActivity.this,getString(R.string.dialog_loading));
        mDialog.show();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    String userNameKey = "friendID";
                    params.put(userNameKey, nickName);
                    // The request is sent under the disguise password identity, matching the
                    // contact type saved on success.
                    params.put("identity", EnumType.PasswordType.DISGUISE_PASSWORD.value);
                    params.put("attach", remarks);
                    UserBean userBean = BusinessClient.getBusinessClient().applyFriend(ac, params);
                    String key = userBean.getErrorCode();

                    if (key != null) {

                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            msg.what = REQUEST_FRIEND_SUCC;
                            msg.obj = userBean;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = REQUEST_FRIEND_FAILED;
                            msg.obj = userBean.getErrorMsg();
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // An exception is reported as -1, whose handler case dismisses the dialog and
                    // reloads the local list.
                    msg.what = -1;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    // 主线程处理加群、加好友及列表刷新的结果
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Join succeeded: each join case reopens the lock screen switch and dismisses the
                // dialog; success then fetches only groups updated after the newest stored update
                // time.
                case 1010:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (null != mDialog)
                        mDialog.dismiss();
                    showShortToast(getString(R.string.friend_circle_add_succ));
                    long lastTime = db.getMaxGroupUpdateTime(userId);
                    getRemoteData(lastTime);
                    break;
                case 1011:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (null != mDialog)
                        mDialog.dismiss();
                    showShortToast((String) msg.obj);
                    break;
                case 1012:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (null != mDialog)
                        mDialog.dismiss();
                    // An AppException shows its own toast; any other object falls back to the
                    // generic failure text.
                    try {
                        if (msg.obj instanceof AppException)
                            ((AppException) msg.obj).makeToast(FriendCircleActivity.this);
                        else
                            showShortToast(R.string.add_friend_failed);
                    }catch (Exception e){

                    }
                    break;
                // On AGREE the friend's profile and a Contact row are saved locally; on APPLY the
                // user is told to wait; in both cases the screen closes.
                case REQUEST_FRIEND_SUCC:
                    if (null != mDialog)
                        mDialog.dismiss();
                    UserBean userInfo = (UserBean)msg.obj;
                    if (userInfo.getStatus().equals(EnumType.FriendStatus.AGREE.value)) {
                        showShortToast(R.string.add_friend_successed);
                        Contact contact = new Contact(userInfo.getContactId(), ac.getLoginUserId(), userInfo.getUserId(),
                                EnumType.PasswordType.DISGUISE_PASSWORD.value, System.currentTimeMillis(), userInfo.getNickName(),
                                userInfo.getNiCheng(), userInfo.getAvatar(), userInfo.getPublicKey(), userInfo.getStatus());

                        PersonalService.getPersonalService(ac).saveContactUserInfo(userInfo);
                        BusinessService.getBusinessService(ac).saveContact(contact);

                    } else if (userInfo.getStatus().equals(EnumType.FriendStatus.APPLY.value)) {
                        showShortToast(R.string.add_friend_successed_wait_confirm);
                    }
                    finish();
                    break;
                case REQUEST_FRIEND_FAILED:
                    if (null != mDialog)
                        mDialog.dismiss();
                    showShortToast((String) msg.obj);
                    break;
                // The list is cleared before addAll so the adapter's list instance stays the same;
                // an empty or null result shows the empty-state text with a count of 0.
                case RESULT_GROUP_FRESH_VIEW:
                    List<FriendCircleGroup> newList = (List<FriendCircleGroup>) msg.obj;
                    groups.clear();
                    if(newList != null && newList.size()>0){
                        fl_friend_circle_hasno_no.setVisibility(View.GONE);
                        groups.addAll(newList);
                        adapter.notifyDataSetChanged();
                        indexBar.setListView(listView);
                    }else {
                        fl_friend_circle_hasno_no.setText(getString(R.string.groups_list_menu_new_friend_count, 0));
                        fl_friend_circle_hasno_no.setVisibility(View.VISIBLE);
                    }
                    break;
                case UPDATE_GROUP_NOTICE_COUNT:
                    // obj is a boxed int from updateNotify, the receiver or onActivityResult, so
                    // toString and parseInt recover it; zero or less hides the badge.
                    int count =  Integer.parseInt(msg.obj.toString().trim());
                    if(count <= 0){
                        noticeTv.setVisibility(View.GONE);
                    }else{
                        noticeTv.setVisibility(View.VISIBLE);
                        noticeTv.setText(""+count);
                    }
                    break;
                // Error text returned by the server in getRemoteData.
                case 100:
                    showShortToast((String)msg.obj);
                    break;
                // Sent after a remote save and by the avatar downloader's complete callback, so
                // the local list can be reloaded twice after one fetch.
                case 99:
                    isCanFresh_callback = false;
                    getLocalData();
                    break;
                case -1:
                    if (null != mDialog)
                        mDialog.dismiss();
                    getLocalData();
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * typeTime is sent as the server's lastTime parameter; 0 and the newest stored update time are
     * the values passed in.
     */
    private void getRemoteData(final long typeTime){
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> Params = new HashMap<String, Object>();
                FriendCircleGroupList FCList = null;
                try {
                    Params.put("lastTime", typeTime);

                    FCList = BusinessClient.getBusinessClient().getFriendGroup(ac,Params);
                    // On success the groups are saved as type 1 for this user, avatars are
                    // fetched, and message 99 triggers a local reload.
                    if(FCList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)){
                        BusinessService.getBusinessService(ac).saveFriendGroup_All(FCList, userId, 1);
                        Log.d("captain","FriendCircleActivity lastTime:"+lastTime+",saveFriendGroup size:"+FCList.getFCList().size());
                        getImageFiles(FCList, AppConfig.GROUP_AVATAR_DIR);
                        msg.what = 99;
                        handler.sendMessage(msg);
                    }else {
                        msg.what = 100;//服务端返回的错误信息，用toast显示
                        msg.obj = FCList.getErrorMsg();
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    msg.obj = e;
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void getLocalData(){
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // Reads type 1 groups for the current login password type; sorting happens on the
                // pool thread so the handler only swaps the list in.
                FriendCircleGroupList list_tmp = db.getFriendCircleGroupList(userId, 1, ac.getLoginPasswordType());
                Collections.sort(list_tmp.getFCList(), new FriendGroupPinyin());
                msg.what = RESULT_GROUP_FRESH_VIEW;
                msg.obj = list_tmp.getFCList();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Set before a remote refresh that must win over onResume's local reload; message 99 clears
     * it.
     */
    private boolean isCanFresh_callback= false;
    /**
     * Current circle notice count, shown in the badge and returned to the caller on back.
     */
    private int groupNoticeCnt = 0;

    /**
     * Reads the stored notice count and posts it so the badge updates on the UI thread.
     */
    private void updateNotify() {
        groupNoticeCnt = ac.getNotify("group_notify_count");
        handler.obtainMessage(UPDATE_GROUP_NOTICE_COUNT, groupNoticeCnt).sendToTarget();
    }

    /**
     * 下载并保存圈子头像
     */
    public void getImageFiles(final FriendCircleGroupList list, final String dir) {
        // GetImageFileResource calls back into the interface below: Start picks the avatars to
        // fetch, updateSql stores each saved path, complete posts message 99.
        final GetImageFileResource getImage = new GetImageFileResource(dir);
        GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {

            @Override
            public void Start() {
                if (list != null) {
                    List<FriendCircleGroup> groups = list.getFCList();
                    if (groups != null && groups.size() > 0) {
                        // Only groups whose getIsDelete() is 1 get an avatar download, keyed by
                        // group id so updateSql can find the row.
                        for (FriendCircleGroup group : groups) {
                            if (group.getIsDelete() == 1)
                                getImage.getSingle(group.getGroupAvatar(), group.getLocalAvatar(), group.getGroupID());
                        }
                    }
                }
            }

            @Override
            public void getErrorInfo(String e) {

            }

            @Override
            public void complete() {
                // Posting 99 clears isCanFresh_callback and reloads the list so new local avatar
                // paths are shown.
                handler.sendEmptyMessage(99);
            }

            @Override
            public void updateSql(long id,String filePath) {
                // Records each downloaded avatar's local file path for this user's group.
                db.updateGroupImg(userId, id, filePath);
            }
        };
        getImage.setHeadInterFace(head);
        getImage.getStartImageFiles();
    }

    private void showDialog(String title,String content){
        UIHelper.showDialog_public(this, getString(R.string.dialog_title_user), content, 1, "", "", new Handler(){
            @Override
            public void dispatchMessage(Message msg) {
                if(msg.what == 1){
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key like the back button: the notice count goes back to the caller and
        // the event is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("groupNoticeCnt", groupNoticeCnt);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the main thread; RESET_FRIEND_CIRCLE_NEW_NOTICE reloads the list and
     * GROUP_NOTICE_CNT_REFRESH updates the badge, while any other action does nothing.
     */
    private class newGroupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.dortarex.mixin.app.action.RESET_FRIEND_CIRCLE_NEW_NOTICE")) {
                getLocalData();
            }else if(!action.equals("com.dortarex.mixin.app.action.RESET_FRIEND_CIRCLE_NEW_NOTICE")
                    && action.equals("com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH")){
                // A count of 0, or a missing extra, falls back to the number of untreated
                // invitations in the notify database.
                groupNoticeCnt = intent.getIntExtra("groupNoticeCnt", 0);
                if(groupNoticeCnt == 0){
                    groupNoticeCnt= notifyDb.getUntreatedInvitation(ac.getLoginUserId());
                }
                handler.obtainMessage(UPDATE_GROUP_NOTICE_COUNT, groupNoticeCnt).sendToTarget();
            }
        }
    }
}
