/*
 * Shows one circle member's details from the serialized "member" extra and offers four actions.
 * These open the avatar full size, remove the member from the group, open a chat, or send a friend
 * request. Which buttons appear depends on whether the logged-in user created the group (read from
 * the local group table), whether the member is a friend, and whether the member is the logged-in
 * user. Removal shows a progress dialog and calls the server on a pooled thread. It then posts one
 * result code to the handler, which dismisses the dialog, shows a toast, and finishes the screen
 * on success.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.AddFriend;
import com.dortarex.mixin.app.ui.message.MessageDetails;
import com.dortarex.mixin.app.ui.message.ShowBigPicture_;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class FriendCircleMemeberInfo extends BaseActivity implements
        View.OnClickListener {

    /**
     * These are message codes for kick outcomes. The handler also uses -1 for failure and 99 for
     * success.
     */
    private static final int RESULT_KICK_NO_RIGHT = 4,
            RESULT_MEMBER_ALREADY_KICKED = 5;
    private Button btn_back = null;
    private Button btn_kick = null;
    private Button btn_chat = null;
    private Button btn_add_to_contact = null;
    private ImageView memberImg = null;
    private TextView nickTv = null, dateTv = null, titleTv = null,
            accountTv = null, markTv = null;
    private FriendCircleUser user = null;
    private long groupId = 0;
    /**
     * The sentinel -1 means no member was passed in. It is used to decide whether the chat and
     * add-friend screens get the member's data.
     */
    private long accountId = -1;
    private Dialog mDialog = null;

    private FriendGroupDB groupDb = null;
    private String accountName = "";

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Failure. obj holds the AppException when one was thrown. It is null when the
                // server returned a code with no handling of its own, in which case only the
                // dialog is dismissed.
                case -1:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        ((AppException) msg.obj)
                                .makeToast(FriendCircleMemeberInfo.this);
                    }
                    break;
                case RESULT_KICK_NO_RIGHT:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast(getString(R.string.friend_circle_you_hasnokick_right));
                    break;
                case RESULT_MEMBER_ALREADY_KICKED:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast(getString(
                            R.string.friend_circle_you_haskick_already,
                            (String) msg.obj));
                    break;
                // Success. obj is the removed member's account name, which is used in the toast,
                // and then the screen closes.
                case 99:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast(getString(
                            R.string.friend_circle_you_kick_succ,
                            (String) msg.obj));
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_circle_member_detail);
        AppManager.getAppManager().addActivity(this);
        groupDb = new FriendGroupDB(this);
        user = (FriendCircleUser) getIntent().getSerializableExtra("member");
        groupId = getIntent().getLongExtra("groupID", 0);
        if (user != null) {
            accountId = user.getAccountID();
            accountName = user.getAccountName();
        }
        initView();

    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_kick = (Button) findViewById(R.id.friend_circle_kick_btn);
        btn_chat = (Button) findViewById(R.id.friend_circle_chat_btn);
        btn_add_to_contact = (Button) findViewById(R.id.friend_circle_add_to_contact_btn);
        markTv = (TextView) findViewById(R.id.friend_circle_member_mark);
        nickTv = (TextView) findViewById(R.id.friend_circle_member_Nickname);
        dateTv = (TextView) findViewById(R.id.friend_circle_member_add_date);
        memberImg = (ImageView) findViewById(R.id.friend_circle_memberdetail_img);
        accountTv = (TextView) findViewById(R.id.friend_circle_member_account);
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);

        markTv.setText(user.getAccountMark());
        // Only null makes the nickname fall back to the account name. An empty nickname is still
        // shown as is.
        if (user.getAccountNicheng() == null) {
            nickTv.setText(user.getAccountName());
        } else {
            nickTv.setText(user.getAccountNicheng());
        }
        accountTv.setText(user.getAccountName());
        String accountAvatar = user.getAccountAvatar();
        Glide.with(ac).load(accountAvatar)
                .transform(new BitmapTransformation[]{new GlideRoundTransform(this)})
                .placeholder(R.drawable.app_avatar_default)
                .error(R.drawable.app_avatar_default)
                .into(memberImg);
        // The avatar URL is kept in the view's tag so the click handler can pass it to the
        // full-size viewer.
        memberImg.setTag(accountAvatar);
        long time = user.getCreateTime();
        // createTime is read as milliseconds since the epoch for the date shown.
        java.sql.Date date = new java.sql.Date(time);
        dateTv.setText(StringUtils.formatYYMMDDDate(date));
        titleTv.setText(getString(R.string.friend_circle_member_info));

        long createUserId = groupDb.getGroupCreateUserId(ac.getLoginUserId(),
                groupId);
        // The kick button shows only when the logged-in user created this group and the member is
        // someone else.
        if (createUserId == ac.getLoginUserId()
                && user.getAccountID() != ac.getLoginUserId()) {
            btn_kick.setVisibility(View.VISIBLE);
        } else {
            btn_kick.setVisibility(View.GONE);
        }

        PersonalService ps = PersonalService.getPersonalService(ac);

        // A friend gets the chat button, and any other non-self member gets the add button. For
        // the user's own entry that is not a friend, neither button is made visible here.
        if (ps.isFriend(ac.getLoginUserId(), accountId)) {
            btn_chat.setVisibility(View.VISIBLE);
        } else if (ac.getLoginUserId() != accountId) {
            btn_add_to_contact.setVisibility(View.VISIBLE);
        }

        btn_back.setOnClickListener(this);
        btn_kick.setOnClickListener(this);
        btn_chat.setOnClickListener(this);
        btn_add_to_contact.setOnClickListener(this);
        memberImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.friend_circle_memberdetail_img:
                String localAvtor = (String) v.getTag();
                Intent PhotoIntent = new Intent(this, ShowBigPicture_.class);
                PhotoIntent.putExtra("HeadLocapath", localAvtor);
                PhotoIntent.putExtra("DefaultImgRes", R.drawable.app_avatar_default);
                startActivity(PhotoIntent);
                break;
            case R.id.friend_circle_kick_btn:
                // The self check from initView is repeated here before any request is sent.
                if (user.getAccountID() == ac.getLoginUserId()) {
                    showShortToast(getString(R.string.friend_circle_cannot_kick_yourself));
                } else {
                    kickMember();
                }
                break;

            case R.id.friend_circle_chat_btn:
                Bundle bundle = new Bundle();
                // The chat screen gets the member's id and account name only when a member was
                // passed in and has a non-empty account name. Otherwise the bundle is empty.
                if (accountId != -1 && (!"".equals(accountName))) {
                    bundle.putLong("friendId", user.getAccountID());
                    bundle.putString("markName", user.getAccountName());
                }
                startActivity(AnnotationUtil.get(MessageDetails.class), bundle);
                break;
            case R.id.friend_circle_add_to_contact_btn:
                Intent addIntent = new Intent(this, AnnotationUtil.get(AddFriend.class));
                if (accountId != -1) {
                    Bundle params = new Bundle();
                    params.putString("accountName", accountName);
                    addIntent.putExtras(params);
                }
                startActivity(addIntent);
                break;
            default:
                break;
        }
    }

    /**
     * The progress dialog is shown first, and every handler code dismisses it. The message is
     * obtained on the main thread, filled in on the worker, and sent exactly once. Each branch
     * sets what, and the server error code picks the branch.
     */
    private void kickMember() {
        mDialog = UIHelper.createProgressBarDialog(this,
                getString(R.string.dialog_loading));
        mDialog.show();
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("groupID", groupId);
                    params.put("userID", user.getAccountID());
                    Result result = BusinessClient.getBusinessClient()
                            .kickMemberApply(ac, params);
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        msg.what = 99;
                        msg.obj = user.getAccountName();
                    } else if (result.getErrorCode().equals(UIConfig.FRIENDCIRCLE_DEL_FORBIT)) {
                        msg.what = RESULT_KICK_NO_RIGHT;
                    } else if (result.getErrorCode().equals(UIConfig.FRIEND_CIRCLE_MEMBER_HAS_OUT)) {
                        msg.what = RESULT_MEMBER_ALREADY_KICKED;
                        msg.obj = user.getAccountName();
                    } else {
                        msg.what = -1;
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
