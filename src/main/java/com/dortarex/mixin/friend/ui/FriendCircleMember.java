/*
 * Shows the members of one friend circle in a pinyin-sorted list with a letter index bar, or works
 * as a picker that returns one member when started with the "at" extra. onCreate reads the group
 * from the intent, builds the views and starts a background fetch from the server. On success,
 * that fetch stores the members in the local member table and starts avatar downloads. It then
 * posts code 99, and the handler reloads the table through getLocalData. getLocalData posts
 * FC_MEMBER_FRESH_VIEW, which refills, letters and sorts the shared members list that the adapter
 * was given. Each avatar saved later updates its row and triggers another local reload.
 */
package com.dortarex.mixin.friend.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.adapter.FriendMemberAdapter;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.friend.bean.FriendCircleUserList;
import com.dortarex.mixin.friend.db.FriendMemberDB;
import com.dortarex.mixin.friend.utils.FriendMemberPinyin;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.friend.widge.FriendMemberSlideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendCircleMember extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Codes 32 and 33 are handler message codes. 34 and 35 are request codes passed to
     * startActivityForResult, so onActivityResult can tell the two child screens apart.
     */
    private final static int FC_HASNOT_IN_GROUP = 32;
    private final static int FC_MEMBER_FRESH_VIEW = 33;
    private static final int RESULT_ADD_NEW_FRIEND = 34;
    private static final int RESULT_MEMEBER_INFO = 35;

    private ListView listView = null;
    private FriendMemberSlideBar indexBar = null;
    private TextView letterTv = null, nameTv = null;
    private Button btn_back = null;
    private Button btn_right = null;
    private TextView titleTv = null;
    private TextView countTv = null;

    private long groupId = 0;
    private long updateTiem = 0;
    private String groupName = null;
    private TextView mDialogText;
    private WindowManager mWindowManager = null;
    private FriendMemberAdapter adapter = null;
    /**
     * The same list object is handed to the adapter in initView. It is only cleared and refilled,
     * never reassigned, so that notifyDataSetChanged reflects new data.
     */
    private List<FriendCircleUser> members = new ArrayList<FriendCircleUser>();

    private FriendMemberDB db = null;
    private long userId = 0;
    /**
     * Picker mode, set from the "at" extra. It hides the add button, makes a row click return that
     * member as the result, and drops the logged-in user from the list.
     */
    private boolean bAtFunction = false;
    private boolean isDepart = false;

    /**
     * The handler is created while the activity is constructed, so it runs on the main thread.
     * Worker threads post results here rather than touching views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // A server call threw AppException. Nothing is reloaded, so the list keeps
                // whatever it showed before.
                case -1:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    break;

                case FC_HASNOT_IN_GROUP:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    showShortToast((String) msg.obj);
                    break;
                case FC_MEMBER_FRESH_VIEW:
                    // The letter of each row is taken from the name as resolved without a
                    // UserBean. That name falls back through mark, account mark, nickname and
                    // account name. The list is then sorted with FriendMemberPinyin before the
                    // adapter is told to redraw.
                    members.clear();
                    List<FriendCircleUser> newList = (List<FriendCircleUser>) msg.obj;
                    members.addAll(newList);
                    for (FriendCircleUser contact : members) {

                        String name = getGroupMemBerName(contact, null, false);
                        contact.setLetter(Util.getPinYinHeadChar(name));
                    }
                    Collections.sort(members, new FriendMemberPinyin());
                    adapter.notifyDataSetChanged();
                    indexBar.setListView(listView);
                    break;
                // The remote fetch succeeded and saved the members, so the list is rebuilt from
                // the local table.
                case 99:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    getLocalData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_circle_member_listview);
        userId = ac.getLoginUserId();
        db = new FriendMemberDB(ac);
        Intent intent = getIntent();

        // The extras are read before initView because initView checks isDepart when deciding
        // whether to show the add button.
        groupId = intent.getLongExtra("groupId", 0);
        updateTiem = intent.getLongExtra("updateTime", 0);
        groupName = intent.getStringExtra("groupName");
        isDepart = intent.getBooleanExtra("isDepart", false);
        initView();
        // This check must come after initView, because btn_right is only assigned there.
        if (getIntent().hasExtra("at")) {
            bAtFunction = getIntent().getBooleanExtra("at", false);
            if (bAtFunction) {
                btn_right.setVisibility(View.GONE);
            }
        }
        initData();

        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                if (bAtFunction) {
                    setResult(RESULT_OK);
                    bAtFunction = false;
                }
                finish();
                break;
            case R.id.btn_right_bt:
                addNewFriend();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The list has a header view, so the adapter from parent is the wrapper that counts the
        // header row. Its getItem takes the raw click position.
        FriendCircleUser member = (FriendCircleUser) parent.getAdapter().getItem(position);

        if (bAtFunction) {
            // In picker mode the friend's own remark name from the user profile can also be used,
            // but only when the member is a friend of the logged-in user.
            boolean isMyFriend = PersonalService.getPersonalService(ac)
                    .isFriend(userId, member.getAccountID());
            UserBean userInfo;
            try {
                userInfo = PersonalService
                        .getPersonalService(ac)
                        .getUserInfo(userId, member.getAccountID(),
                                false);
                String friendName = getGroupMemBerName(member, userInfo,
                        isMyFriend);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The result carries the member's account id under "Ids" and the resolved display
                // name under "friendName".
                bundle.putLong("Ids", member.getAccountID());
                bundle.putString("friendName", friendName);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                bAtFunction = false;
                finish();
            } catch (AppException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(this, FriendCircleMemeberInfo.class);
            Bundle bundle = new Bundle();
            bundle.putLong("groupID", groupId);
            bundle.putSerializable("member", member);
            intent.putExtras(bundle);
            startActivityForResult(intent, RESULT_MEMEBER_INFO);
        }
    }

    /**
     * Only the server fetch runs here. The table is read after that fetch succeeds, not before it.
     */
    private void initData() {
        getRemoteData();
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_right = (Button) findViewById(R.id.btn_right_bt);
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        countTv = (TextView) findViewById(R.id.tv_friend_circle_last);
        letterTv = (TextView) findViewById(R.id.friend_circle_list_item_letter);
        nameTv = (TextView) findViewById(R.id.tv_friend_circle_list_item_friend_name);
        indexBar = (FriendMemberSlideBar) findViewById(R.id.friend_circle_group_slidebar);
        listView = (ListView) findViewById(R.id.friend_circle_group_member_all);
        if (isDepart) {
            btn_right.setVisibility(View.GONE);
        }
        btn_right
                .setBackgroundResource(R.drawable.actionbar_add_normal);

        titleTv.setText(R.string.friend_circle_members);
        btn_back.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // An empty ImageView is added as a header row, which shifts every item position in
        // onItemClick up by one.
        listView.addHeaderView(new ImageView(this));
        // The letter popup is added straight to the window manager as a separate window. It is not
        // focusable or touchable, so touches pass through to the list. It starts invisible and is
        // handed to the index bar, which shows the current letter in it. onDestroy removes it.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(
                R.layout.contact_list_selection, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        Collections.sort(members, new FriendMemberPinyin());
        adapter = new FriendMemberAdapter(this, members);
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(adapter);
        indexBar.setListView(listView);
    }

    private void addNewFriend() {
        Intent intent = new Intent(this, FriendCircleAddNew.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        startActivityForResult(intent, RESULT_ADD_NEW_FRIEND);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Runs on a pooled worker thread. The request sends groupID and lastTime, and lastTime comes
     * from the "updateTime" extra. Any error code other than success or "not a member" sends no
     * message.
     */
    private void getRemoteData() {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                Log.d("captain", "get remote");
                Message msg = handler.obtainMessage();
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("groupID", groupId);
                    params.put("lastTime", updateTiem);

                    FriendCircleUserList userList = BusinessClient
                            .getBusinessClient()
                            .getFriendCircleMember(ac, params);

                    if (userList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        // The members are saved under the key (userId, 1, groupId), the same key
                        // getLocalData queries.
                        BusinessService
                                .getBusinessService(ac)
                                .saveFriendMember_All(userList, userId, 1, groupId);
                        // Avatar downloads are started on this worker thread before message 99 is
                        // posted.
                        getMemberImg(userList, AppConfig.MEMBER_AVATAR_DIR);
                        msg.what = 99;
                        handler.sendMessage(msg);
                    } else if (userList.getErrorCode().equals(UIConfig.FRIENDCIRCLE_ISNOT_THE_GROUP_MEMBER)) {//用户被踢出部落
                        msg.what = FC_HASNOT_IN_GROUP;
                        msg.obj = userList.getErrorMsg();
                        handler.sendMessage(msg);
                    }

                } catch (AppException e) {
                    msg.what = -1;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The table is read on the calling thread. The rows are passed to the handler, which updates
     * the view. A null query result posts nothing.
     */
    private void getLocalData() {
        Message msg = handler.obtainMessage();
        FriendCircleUserList list_tmp = db.queryFriendMember(userId, 1, groupId);
        if (list_tmp != null) {
            Log.d("captain", "list_tmp_size:" + list_tmp.getUserList().size());
            if (!list_tmp.getUserList().isEmpty()) {
                Log.d("captain", "list_tmp_size:" + list_tmp.getUserList().get(0).getLocalAvatar());
            }

            List<FriendCircleUser> users = new ArrayList<FriendCircleUser>();

            // In picker mode, the logged-in user's own row is left out.
            if (bAtFunction) {
                for (FriendCircleUser user : list_tmp.getUserList()) {
                    if (user.getAccountID() != userId) {
                        users.add(user);
                    }
                }
            }

            // If nothing is left, the full list is used instead. Outside picker mode this always
            // happens. In picker mode it also covers a group whose only member is the logged-in
            // user.
            if (users.size() == 0) {
                users.addAll(list_tmp.getUserList());
            }

            msg.obj = users;
            msg.what = FC_MEMBER_FRESH_VIEW;
            handler.sendMessage(msg);
        }
    }

    /**
     * The callbacks are registered before getStartImageFiles is called. For each member whose
     * isDelete flag is 1, a single avatar download is requested. The group message store also gets
     * that member's remote avatar URL.
     */
    public void getMemberImg(final FriendCircleUserList list, String dir) {
        final GetImageFileResource getImage = new GetImageFileResource(dir);

        final GroupMessageDb groupMessageDb = new GroupMessageDb(ac);

        GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {

            @Override
            public void Start() {
                if (list != null) {
                    List<FriendCircleUser> users = list.getUserList();
                    if (users != null && users.size() > 0) {
                        for (FriendCircleUser user : users) {
                            if (user.getIsDelete() == 1) {
                                getImage.getSingle(user.getAccountAvatar(),
                                        user.getLocalAvatar(),
                                        user.getAccountID());
                                groupMessageDb
                                        .updateMyFriendMemberMsgHeadPath(userId,
                                                user.getAccountID(),
                                                user.getAccountAvatar());
                            }

                        }
                    }

                }

            }

            @Override
            public void getErrorInfo(String error) {
            }

            @Override
            public void complete() {
            }

            // When an avatar file is saved, the member row gets the local path, and the list is
            // reloaded so the new avatar shows.
            @Override
            public void updateSql(long id, String filePath) {
                Log.d("captain", "update local path");
                db.updateMemberImg(userId, id, filePath);
                getLocalData();
            }
        };
        getImage.setHeadInterFace(head);
        getImage.getStartImageFiles();
    }

    /**
     * Prefers the remark name, then NiCheng, then NickName. Each one is used only when the
     * previous one is null or empty.
     */
    public String getContactMemberName(UserBean userBean) {
        String markName = userBean.getMarkName();
        String memberName;
        if (!TextUtils.isEmpty(markName)) {
            memberName = markName;
        } else {
            memberName = userBean.getNiCheng();
            if (TextUtils.isEmpty(memberName)) {
                memberName = userBean.getNickName();
            }
        }
        return memberName;
    }

    /**
     * Priority is the contact's mark, then account mark, then (only for a friend with a non-null
     * userInfo) the friend's remark name, then account nickname, then account name. For example:
     * mark "", account mark null, friend remark "Bob" gives "Bob". If every field is empty, the
     * result is the last value read, which may be null or empty.
     */
    public String getGroupMemBerName(FriendCircleUser contact, UserBean userInfo,
                                     boolean isMyFriend) {
        String name = contact.getMark();

        if (TextUtils.isEmpty(name)) {
            name = contact.getAccountMark();
            if (TextUtils.isEmpty(name)) {
                if (userInfo != null && isMyFriend) {
                    name = userInfo.getMarkName();
                }

                if (TextUtils.isEmpty(name)) {
                    name = contact.getAccountNicheng();
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getAccountName();
                    }
                }
            }
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Adding members successfully also closes this list. A result from the member-info screen
        // is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_ADD_NEW_FRIEND:
                    finish();
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup was added to the window manager in initView. Removing it here keeps the window
        // from outliving the activity.
        if (mWindowManager != null && mDialogText != null) {
            mWindowManager.removeView(mDialogText);
        }
    }
}
