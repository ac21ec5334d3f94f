/*
 * Shows a pop-up action menu for one long-pressed chat message. onCreate reads the message,
 * nickname, chat kind and a flag from the launching intent, binds the views, then has showDataView
 * choose the visible actions through a sequence of changeStatus calls. Delete and the two undo
 * actions return a result Intent carrying a LongMore type to the caller and finish. Copy puts text
 * on the clipboard and finishes; forward first checks the file size against the VIP or non-VIP
 * limit, then waits for Forward_ in onActivityResult. "Add to safe" encrypts the content on a
 * pooled thread and reports back through the handleSafeFile Handler, which closes the menu.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.MediaUtils;
import com.dortarex.mixin.app.util.StringNameSuffix;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.CreateThumbnail;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.VoiceUtils;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;

/**
 * @ClassName: LongMore
 * @Description:长按查看更多的Activity
 */

public class LongMore extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag used when saving to the safe fails.
     */
    private final String TAG = LongMore.class.getSimpleName();
    /**
     * Request code for the Forward_ launch; onActivityResult matches it to relay the forwarded
     * message to the caller.
     */
    private final int FORWARD = 0;

    /**
     * The message the menu acts on. It stays null when the intent has no "message" extra; then
     * onClick ignores every tap and showDataView only sets the name and applies the flag rule.
     */
    private MessageBean bean = null;
    private Dialog mDialog = null;
    /**
     * Sender display name from the intent. It is the menu title and becomes the source name of a
     * safe file saved from an incoming message.
     */
    String nicheng = "";
    /**
     * Static, so every LongMore instance shares this one reference and each onCreate replaces it.
     */
    public static FriendGroupDB groupDB;
    /**
     * Chat kind from the "groupFlag" extra (0 when absent). Matching EnumType.CHATTYPE.GROUP.value
     * selects the group display rules, and it also blocks the undo rows in changeStatus cases 2
     * and 5.
     */
    private int messageFlag = 0;
    /**
     * Value of the "flag" extra (0 when absent); 1 forces the delete-only menu in both initView
     * and showDataView.
     */
    private int flag = 0;
    private UserDataDB userDataDB = null;

    private Button destoryMsgBtn;
    /**
     * Each action button is paired with a separate divider view, and changeStatus toggles both
     * together.
     */
    private TextView userNameTv, copyTv, forwardingTv, deleteTv, messageShareLine, safeTv, undoMsgLine, undoMsgBtn, undoMsgTimeLine, undoMsgLiveBtn;
    private TextView copyLineTv, forwardingLineTv, safeTvLine;
    private final int NET_ERROR = 0x12;

    /**
     * Read from the stored invite info in onCreate; it picks which size limit vipFileSize applies
     * before forwarding.
     */
    private boolean isVip = false;

    /**
     * Binds every action view and registers this activity as their click listener. onCreate calls
     * it after reading the extras, so flag is already set, and before showDataView, which needs
     * the bound views.
     */
    public void initView() {
        userNameTv = (TextView) findViewById(R.id.tv_message_long_more_user_name);

        copyTv = (TextView) findViewById(R.id.tv_message_long_more_copy);
        copyLineTv = (TextView) findViewById(R.id.tv_message_long_more_copy_line);

        forwardingTv = (TextView) findViewById(R.id.tv_message_long_more_forwarding);
        forwardingLineTv = (TextView) findViewById(R.id.tv_message_long_more_forwarding_line);

        safeTv = (TextView) findViewById(R.id.tv_message_long_more_add_safe);
        safeTvLine = (TextView) findViewById(R.id.tv_message_long_more_add_safe_line);

        deleteTv = (TextView) findViewById(R.id.tv_message_long_more_delete);
        undoMsgLine = (TextView) findViewById(R.id.tv_message_long_more_UndoMsg_line);

        undoMsgBtn = (TextView) findViewById(R.id.tv_message_long_more_UndoMsg_btn);
        undoMsgTimeLine = (TextView) findViewById(R.id.tv_message_long_more_UndoLiveTime_line);
        undoMsgLiveBtn = (TextView) findViewById(R.id.tv_message_long_more_UndoLiveTime_btn);

        copyTv.setOnClickListener(this);
        forwardingTv.setOnClickListener(this);
        safeTv.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
        undoMsgBtn.setOnClickListener(this);
        undoMsgLiveBtn.setOnClickListener(this);

        // showDataView applies this again at its end, since its other changeStatus calls can show
        // the other buttons again.
        if (flag == 1) {
            changeStatus(8);
        }

    }

    @Override
    public void onClick(View v) {
        // Every action needs the message. Without one, a tap does nothing and the menu stays open.
        if (bean != null) {
            switch (v.getId()) {
                case R.id.tv_message_long_more_copy:
                    // Plain messages copy their decrypted text. Links copy the link content
                    // immediately followed by the URL, with no separator between them.
                    String temp = bean.getDecryptContent();
                    if (bean.getMessageType().equals(EnumType.MessageType.LINK.value)) {
                        temp = bean.getLinkContent() + bean.getLinkUrl();
                    }
                    UIHelper.copyContent(this, temp);
                    defaultFinish();
                    break;

                case R.id.tv_message_long_more_forwarding:
                    // The false passed in is only a starting value: vipFileSize overwrites it in
                    // both branches, so the outcome depends only on the file size and isVip.
                    boolean isvipFile = false;
                    if (vipFileSize(isvipFile)) {
                        // Forward_ is started for a result and this menu stays open. The outcome
                        // arrives in onActivityResult under request code FORWARD.
                        Intent intent = new Intent(this, Forward_.class);
                        intent.putExtra("message", bean);
                        intent.putExtra("msgComimg", EnumType.ForwardMsgType.CHAT.value);
                        startActivityForResult(intent, FORWARD);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    break;
                case R.id.tv_message_long_more_delete:
                    // 返回结果，删除当前对象
                    Intent myIntent = new Intent();
                    // Echoes the list position from the launching intent so the caller knows which
                    // item to remove. The launching intent must carry extras here, and getInt
                    // yields 0 if "position" itself is missing.
                    myIntent.putExtra("position", getIntent().getExtras().getInt("position"));
                    myIntent.putExtra("type", EnumType.LongMoreType.DELETE.value);
                    setResult(Activity.RESULT_OK, myIntent);
                    defaultFinish();
                    break;
                // Returns the whole message with the ABORTMESSAGE type. The caller performs the
                // recall; this menu only reports the choice.
                case R.id.tv_message_long_more_UndoMsg_btn:
                    Intent myIntentDeleteBtn = new Intent();
                    myIntentDeleteBtn.putExtra("message", bean);
                    myIntentDeleteBtn.putExtra("type", EnumType.LongMoreType.ABORTMESSAGE.value);
                    setResult(Activity.RESULT_OK, myIntentDeleteBtn);
                    defaultFinish();
                    break;
                // Same result shape as the undo action, but typed ABOTRMESSAGELIVING.
                case R.id.tv_message_long_more_UndoLiveTime_btn:
                    Intent myIntentUndoLiveTime = new Intent();
                    myIntentUndoLiveTime.putExtra("message", bean);
                    myIntentUndoLiveTime.putExtra("type", EnumType.LongMoreType.ABOTRMESSAGELIVING.value);
                    setResult(Activity.RESULT_OK, myIntentUndoLiveTime);
                    defaultFinish();
                    break;
                case R.id.tv_message_long_more_add_safe:
                    // Runs in the background. The activity closes later, when handleSafeFile
                    // receives the outcome.
                    gotoSaveSafeFile();
                    break;
                default:
                    break;
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including backing out of Forward_, closes the menu without
        // calling setResult, so the caller receives the default canceled result.
        if (resultCode != Activity.RESULT_OK) {
            defaultFinish();
        } else {
            // An OK result is acted on only for FORWARD; any other request code leaves the menu
            // open. The forwarded message is passed on only when Forward_ returned one.
            if (requestCode == FORWARD) {
                Intent myIntentForward = new Intent();
                myIntentForward.putExtra("type", EnumType.LongMoreType.FORWARD.value);
                if (data != null && data.hasExtra("message")) {
                    myIntentForward.putExtra("message", (MessageBean) (data.getExtras().getSerializable("message")));
                }
                setResult(Activity.RESULT_OK, myIntentForward);
                defaultFinish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, whose findViewById calls need this layout.
        setContentView(R.layout.message_long_more);

        Intent intent = getIntent();
        // Each extra is read only if present. A missing one keeps its field default: null bean,
        // empty nickname, or 0 for the two flags.
        if (intent.hasExtra("message")) {
            bean = (MessageBean) intent.getExtras().getSerializable("message");
        }
        if (intent.hasExtra("nicheng")) {
            nicheng = intent.getExtras().getString("nicheng");
        }
        if (intent.hasExtra("groupFlag")) {
            messageFlag = intent.getExtras().getInt("groupFlag");
        }
        if (intent.hasExtra("flag")) {
            flag = intent.getExtras().getInt("flag");
        }
        initView();
        // Both databases are created after initView and showDataView's inputs are ready. The user
        // data database must exist before the VIP lookup below.
        groupDB = new FriendGroupDB(ac);
        userDataDB = new UserDataDB(ac);
        showDataView(nicheng);

        // The stored invite info is used directly to set isVip. This runs after showDataView, so
        // the menu layout never depends on VIP state.
        IntegralInfo CloudLocalData = userDataDB.getInviteInfo(ac.getLoginUserId());
        isVip = CloudLocalData.getVip();

        // Registers this activity with the app-wide AppManager registry.
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * Decides which buttons show. The changeStatus calls add up and later ones override earlier
     * ones, so their order decides the final layout. Near the end, copy is hidden for every message
     * type except text and link, and flag == 1 then collapses the menu to the delete button.
     */
    private void showDataView(String str) {
        userNameTv.setText(str);
        if (bean != null) {
            long liveTime = bean.getLiveTime();

            // Group messages start from case 6: the safe button follows the password type and all
            // undo rows are hidden. Copy and forward keep their current visibility until later
            // calls change them.
            if (messageFlag == EnumType.CHATTYPE.GROUP.value) {// 群的显示逻辑
                changeStatus(6);
                // An incoming group file that is still processing, default, failed or not
                // downloaded can only be deleted.
                if (bean.isComing() && bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value) // 群的-收到的-文件
                        && (bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)
                        || bean.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value)
                        || bean.getSendStatus().equals(EnumType.SendStatus.FAILURE.value) || bean.getSendStatus()
                        .equals(EnumType.SendStatus.UNDOWNLOAD.value))) {
                    changeStatus(8);
                }

                // && binds tighter than ||, so this reads as (not processing AND voice) OR video
                // OR picture. Video and picture messages therefore enter whatever their send
                // status is.
                if ((!bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)
                        && bean.getMessageType().equals(EnumType.MessageType.VOICE.value) || bean.getMessageType().equals(EnumType.MessageType.VIDEO.value) || bean.getMessageType().equals(
                        EnumType.MessageType.PICTURE.value))) {
                    // isDownloaded returns false only for video, local-file and group-file types,
                    // so voice and picture messages always take the else branch. An incoming video
                    // whose content lies outside AppConfig.HOST gets delete only.
                    if (!isDownloaded(bean)) {// 视频，语音，图片没有下载
                        changeStatus(8);
                    } else {
                        // Case 0 shows copy, forward and safe, and case 4 then hides copy again,
                        // leaving forward plus safe.
                        changeStatus(0);// 复制、转发
                        changeStatus(4);// 隐藏复制
                    }
                }

                if (!bean.isComing() && bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {// 我自己的，没有发送完成
                    // Case 9 hides delete and shows only forward and safe. A later changeStatus
                    // call shows delete again, because each call starts by making it visible.
                    changeStatus(9);
                }
                if (!bean.isComing() && bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)
                        && bean.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {// 自己发送失败的文件
                    // Restores copy and forward for a failed file of our own. The copy-hiding step
                    // after this block hides copy again, since the message is neither text nor
                    // link and its status is not processing.
                    changeStatus(0);
                }

                if (EnumType.MessageType.TEXT.value.equals(bean.getMessageType())
                        || EnumType.MessageType.LINK.value.equals(bean.getMessageType())) {// 判断是否是文本消息
                    // Runs after the processing check above, so a text message of our own that is
                    // still sending gets copy, forward and delete back.
                    changeStatus(0);// 复制、转发
                }

                if (bean.getMessageType().equals(EnumType.MessageType.GROUP_FILE.value)) {// 群云分享，只能删除
                    // Group cloud shares override everything above and keep only delete.
                    changeStatus(8);
                }

            } else if (EnumType.MessageType.CLOUD_FILE.value.equals(bean.getMessageType())) {// 个人云分享，只能删除
                changeStatus(8);
            } else {// 个人消息的显示逻辑
                // Destroyed or recalled messages are used as passed in. Any other message is
                // reloaded by its client message id, so the menu follows the stored send status.
                // The lookup must find the message, because tempBean is dereferenced right away.
                MessageBean tempBean = null;
                if (bean.getSendStatus().equals(EnumType.SendStatus.DESTROY.value) || bean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.value)) {
                    tempBean = bean;
                } else {
                    tempBean = MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), bean.getClientMsgId());
                }

                // A message counts as our own when its user id equals its sender id.
                if (tempBean.getUserId() == tempBean.getFromId()) {// 自己发送的消息逻辑
                    /* 1.如果是消息发送失败 */
                    if (tempBean.getSendStatus().equals(EnumType.SendStatus.FAILURE.value)) {
                        changeStatus(6);

                    } else if (tempBean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.value) || tempBean.getSendStatus().equals(EnumType.SendStatus.DESTROY.value)) {// 2.如果当前消息撤消或销毁
                        changeStatus(8);// 只有一个删除按钮
                    } else if (tempBean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {// 3.如果当前消息发送未完成
                        changeStatus(9);// 没有撤消时间,没有删除,有转发
                    } else if (tempBean.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value) || tempBean.getLiveTime() != -1) {// 4.消息默认状态或者存活时间不等于-1
                        changeStatus(5);
                    } else {// 消息成功
                        changeStatus(7);
                    }

                } else {// 好友发送的消息
                    // Incoming recalled, default or processing messages get delete only. The
                    // else-if grants case 6 only when live time is -1 and isDownloaded confirms
                    // the content is local.
                    if (tempBean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.value) || tempBean.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value)
                            || tempBean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {// 当前消息撤消、默认或好友发送未完成
                        changeStatus(8);// 只有一个删除按钮
                    } else if (!tempBean.getSendStatus().equals(EnumType.SendStatus.DEFAULT.value) && tempBean.getLiveTime() == -1 && isDownloaded(tempBean)) {// 消息成功,存活时间为-1,且文件已下载
                        changeStatus(6);
                    } else {
                        changeStatus(8);
                    }
                }
            }
            // Final pass for every chat kind: copy is hidden unless the message is text or link. A
            // non-text message that is still processing keeps whatever copy state the earlier
            // calls left.
            if (!bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value) && !EnumType.MessageType.TEXT.value.equals(bean.getMessageType())
                    && !EnumType.MessageType.LINK.value.equals(bean.getMessageType())) {
                changeStatus(4);// 隐藏复制
            }

        }
        // flag == 1 is applied last so that it overrides every earlier choice and leaves only
        // delete.
        if (flag == 1) {
            changeStatus(8);
        }
    }

    /**
     * 根据不同消息类型和发发对象来取得不同的按钮显示状态
     *
     * @param type
     *
     */
    private void changeStatus(int type) {
        // Runs before every case, so delete is visible after any call except case 9, which hides
        // it again further down.
        deleteTv.setVisibility(View.VISIBLE);

        switch (type) {
            case 0:// 显示复制、转发
                copyTv.setVisibility(View.VISIBLE);
                copyLineTv.setVisibility(View.VISIBLE);
                forwardingTv.setVisibility(View.VISIBLE);
                forwardingLineTv.setVisibility(View.VISIBLE);
                // The safe button shows only when the login password type is BASE_PASSWORD.
                // gotoSaveSafeFile encrypts the file key with the base password. Cases 1, 5, 6 and
                // 9 repeat this check.
                if (ac.getLoginPasswordType()==EnumType.PasswordType.BASE_PASSWORD.value) {
                    safeTv.setVisibility(View.VISIBLE);
                    safeTvLine.setVisibility(View.VISIBLE);
                }else{
                    safeTv.setVisibility(View.GONE);
                    safeTvLine.setVisibility(View.GONE);
                }
                break;
            case 1:// 隐藏复制、显示转发
                copyTv.setVisibility(View.GONE);
                copyLineTv.setVisibility(View.GONE);
                forwardingTv.setVisibility(View.VISIBLE);
                forwardingLineTv.setVisibility(View.VISIBLE);
                if (ac.getLoginPasswordType()==EnumType.PasswordType.BASE_PASSWORD.value) {
                    safeTv.setVisibility(View.VISIBLE);
                    safeTvLine.setVisibility(View.VISIBLE);
                }else{
                    safeTv.setVisibility(View.GONE);
                    safeTvLine.setVisibility(View.GONE);
                }
                break;
            // Hides copy, forward and safe. The live-time undo button appears only outside group
            // chats when the message has a live time other than -1, with safeTvLine serving as its
            // divider.
            case 2:// 隐藏复制、转发、分割线,显示删除按钮
                copyTv.setVisibility(View.GONE);
                copyLineTv.setVisibility(View.GONE);
                forwardingTv.setVisibility(View.GONE);
                forwardingLineTv.setVisibility(View.GONE);
                safeTv.setVisibility(View.GONE);
                safeTvLine.setVisibility(View.GONE);

                safeTv.setVisibility(View.GONE);
                safeTvLine.setVisibility(View.GONE);

                // Cases 2, 5 and 7 read bean, so they rely on being called with a message present.
                // showDataView calls changeStatus only inside its bean null check, apart from the
                // final case 8, which does not read bean.
                if (bean.getLiveTime() == -1) {
                    undoMsgLiveBtn.setVisibility(View.GONE);
                    safeTvLine.setVisibility(View.GONE);
                } else {
                    if (messageFlag != EnumType.CHATTYPE.GROUP.value) {
                        undoMsgLiveBtn.setVisibility(View.VISIBLE);
                        safeTvLine.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 3:// 显示删除按钮退出
                copyTv.setVisibility(View.GONE);
                copyLineTv.setVisibility(View.GONE);
                forwardingTv.setVisibility(View.GONE);
                forwardingLineTv.setVisibility(View.GONE);
                safeTv.setVisibility(View.GONE);
                safeTvLine.setVisibility(View.GONE);

                safeTv.setVisibility(View.GONE);
                safeTvLine.setVisibility(View.GONE);
                break;
            case 4:// 隐藏复制和分割线
                copyTv.setVisibility(View.GONE);
                copyLineTv.setVisibility(View.GONE);
                break;
            case 5:// 自己消息的显示逻辑,显示撤消时间,分割线,撤消按钮
                // In group chats case 5 changes nothing beyond the delete button set visible
                // above.
                if (messageFlag != EnumType.CHATTYPE.GROUP.value) {
                    undoMsgTimeLine.setVisibility(View.VISIBLE);
                    // The undo row is withheld when either the sender or the friend is
                    // AppConfig.ASSISTANT_USER_ID. The undo-time line is still shown in that case.
                    if (!(bean.getFromId() == AppConfig.ASSISTANT_USER_ID) && !(bean.getFriendId() == AppConfig.ASSISTANT_USER_ID)) {
                        undoMsgLine.setVisibility(View.VISIBLE);
                        undoMsgBtn.setVisibility(View.VISIBLE);
                    }
                    // The live-time undo button and safeTvLine are shown together exactly when the
                    // live time is not -1.
                    if (bean.getLiveTime() == -1) {
                        undoMsgLiveBtn.setVisibility(View.GONE);
                        safeTvLine.setVisibility(View.GONE);
                    } else {
                        undoMsgLiveBtn.setVisibility(View.VISIBLE);
                        safeTvLine.setVisibility(View.VISIBLE);
                    }

                    if (ac.getLoginPasswordType()==EnumType.PasswordType.BASE_PASSWORD.value) {
                        // Only the safe button itself is toggled here; its divider keeps the state
                        // set by the live-time check above.
                        safeTv.setVisibility(View.VISIBLE);
                    }else{
                        safeTv.setVisibility(View.GONE);
                    }
                }
                break;
            case 6:// 按密码类型显示保险箱按钮,隐藏撤消按钮和分割线
                if (ac.getLoginPasswordType()==EnumType.PasswordType.BASE_PASSWORD.value) {
                    safeTv.setVisibility(View.VISIBLE);
                    safeTvLine.setVisibility(View.VISIBLE);
                }else{
                    safeTv.setVisibility(View.GONE);
                    safeTvLine.setVisibility(View.GONE);
                }
                undoMsgLine.setVisibility(View.GONE);
                undoMsgTimeLine.setVisibility(View.GONE);
                undoMsgBtn.setVisibility(View.GONE);
                undoMsgLiveBtn.setVisibility(View.GONE);
                break;
            case 7:// 个人消息默认发送消息的显示逻辑
                // Case 7 shows the undo-time line and, unless the assistant account is involved,
                // the undo button and line. The live-time button and safeTvLine are always hidden
                // here.
                undoMsgLiveBtn.setVisibility(View.GONE);
                undoMsgTimeLine.setVisibility(View.VISIBLE);
                safeTvLine.setVisibility(View.GONE);
                if (!(bean.getFromId() == AppConfig.ASSISTANT_USER_ID) && !(bean.getFriendId() == AppConfig.ASSISTANT_USER_ID)) {// 给系统
                    // 帮助不显示撤消按钮
                    undoMsgBtn.setVisibility(View.VISIBLE);
                    undoMsgLine.setVisibility(View.VISIBLE);
                }
                break;
            case 8:// 只显示删除按钮
                // Case 8 hides every action and divider except delete. showDataView uses it as the
                // final override for download, share and flag cases.
                copyTv.setVisibility(View.GONE);
                forwardingTv.setVisibility(View.GONE);
                safeTv.setVisibility(View.GONE);
                deleteTv.setVisibility(View.VISIBLE);
                undoMsgBtn.setVisibility(View.GONE);
                undoMsgLiveBtn.setVisibility(View.GONE);
                copyLineTv.setVisibility(View.GONE);
                forwardingLineTv.setVisibility(View.GONE);
                safeTvLine.setVisibility(View.GONE);
                undoMsgLine.setVisibility(View.GONE);
                undoMsgTimeLine.setVisibility(View.GONE);
                break;
            case 9:// 我自己发送的消息未完成
                // Case 9 keeps forward, plus safe when the password type allows. It also hides
                // delete, the only case that does.
                if (ac.getLoginPasswordType()==EnumType.PasswordType.BASE_PASSWORD.value) {
                    safeTv.setVisibility(View.VISIBLE);
                }else{
                    safeTv.setVisibility(View.GONE);
                }
                forwardingTv.setVisibility(View.VISIBLE);
                forwardingLineTv.setVisibility(View.VISIBLE);
                copyTv.setVisibility(View.GONE);
                deleteTv.setVisibility(View.GONE);
                undoMsgBtn.setVisibility(View.GONE);
                undoMsgLiveBtn.setVisibility(View.GONE);
                copyLineTv.setVisibility(View.GONE);
                safeTvLine.setVisibility(View.GONE);
                undoMsgLine.setVisibility(View.GONE);
                undoMsgTimeLine.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * @Title: onBackPressed
     * @Description:点击返回按键调用
     */

    @Override
    public void onBackPressed() {
        // defaultFinish runs first, then the framework's normal back handling. No result is set on
        // this path, so the caller sees a canceled result.
        defaultFinish();
        super.onBackPressed();
    }

    /**
     * @Title: onTouchEvent
     * @Description:重写触摸事件
     * @param event
     * @return
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no child view consumed, so tapping
        // outside the buttons closes the menu. The event is still passed to the default handling.
        defaultFinish();
        return super.onTouchEvent(event);
    }

    /**
     * Shows a progress dialog, then on a pooled thread creates a 16-character random key, stores
     * it encrypted with the login base password, and encrypts the message content with the random
     * key into per-account Safe folders chosen by message type. The SafeFile record gets the next
     * file id and is saved. handleSafeFile then receives 99 on success or -1 on any exception, and
     * both close the menu.
     */
    protected void gotoSaveSafeFile() {
        mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
        mDialog.show();
        // Obtained on the UI thread before the task starts. The worker sets what and sends it
        // exactly once: 99 at the end of try, or -1 in catch.
        final Message msg = handleSafeFile.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {

                    // Every branch depends on this base password, which protects the random key
                    // stored in the record.
                    String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
                    SafeFile file = new SafeFile();
                    String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
                    // The record keeps only the encrypted form of the key. The plain randomKey
                    // encrypts the content below.
                    file.setRandomKey(AESFileUtils.encryptText(randomKey, password));

                    String type = bean.getMessageType();
                    String url = bean.getDecryptContent();

                    // Messages other than local files and notify messages get the default safe
                    // file name from resources. Each branch then adds the extension for its type.
                    if (!EnumType.MessageType.LOCAL_FILE.value.equals(type) && !EnumType.MessageType.NOTIFY.value.equals(type)) {
                        bean.setFileName(getString(R.string.safe_file_default_name));
                    }
                    if (EnumType.MessageType.PICTURE.value.equals(type)) {
                        // Each path calls System.currentTimeMillis() separately, so the thumb,
                        // large and temporary names can carry different timestamps.
                        String decry_Path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Pictures/Thumb/" + System.currentTimeMillis() + "." + FileUtils.getFileFormat(url);


                        String decry_SmallPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Pictures/Large/" + System.currentTimeMillis() + "_"
                                + FileUtils.getFileName(bean.getContent());


                        // The compressed copy is written beside the source, with a "Thumb_" prefix
                        // and the source's file name.
                        String smallPath = FileUtils.getFilePathWithoutName(url) + "Thumb_" + System.currentTimeMillis() + "_"
                                + FileUtils.getFileName(bean.getContent());

                        // Creates the compressed copy at smallPath from the decrypted source,
                        // passing the values 800 and 500.
                        ImageUtils.createCompressedImage(LongMore.this, url, smallPath, 800, 500);// 生成压缩图片




                        long size = 0L;

                        // A .gif source is encrypted unchanged as the large image. Any other
                        // picture uses the compressed copy for it.
                        if (url.toLowerCase().endsWith(".gif")) {
                            size = AESFileUtils.encryptFile(url, decry_SmallPath, randomKey);  //大图存储加密
                        } else {
                            size = AESFileUtils.encryptFile(smallPath, decry_SmallPath, randomKey);  //大图存储加密
                        }
                        // When the encrypted large file exists, its length on disk replaces the
                        // size returned by encryptFile.
                        File encryfile = new File(decry_SmallPath);
                        if (encryfile.exists()) {
                            size = encryfile.length();
                        }
                        file.setLargePath(decry_SmallPath);
                        file.setSize(size);


                        // The same compressed copy is encrypted again as the thumbnail and then
                        // deleted. For non-gif pictures, large and thumb therefore hold the same
                        // image.
                        AESFileUtils.encryptFile(smallPath, decry_Path, randomKey);        //加密缩略图
                        new File(smallPath).delete();
                        file.setFileWidth(bean.getImageWidth());
                        file.setFileHeight(bean.getImageHeight());

                        file.setThumbPath(decry_Path);
                        file.setFileType(EnumType.SafeFileType.PICTURE.value);
                        file.setFolderId(EnumType.FolderId.PICTURE.value);
                        file.setFolderName("Images Files");//添加文件到文件夹
                        //名称添加后缀
                        if (url.toLowerCase().endsWith(".gif")) {
                            file.setName(bean.getFileName() + ".gif");
                        } else {
                            file.setName(bean.getFileName() + ".jpg");
                        }
                    } else if (EnumType.MessageType.VOICE.value.equals(type)) {
                        String decry_Path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Voices/" + System.currentTimeMillis() + ".amr";
                        long size = AESFileUtils.encryptFile(url, decry_Path, randomKey);
                        file.setSize(size);
                        // The stored length is the message's time length times 1000; for example 7
                        // becomes 7000.
                        file.setTimeLength(bean.getTimeLength() * 1000L);
                        file.setLargePath(decry_Path);
                        file.setFileType(EnumType.SafeFileType.VOICE.value);
                        file.setFolderId(EnumType.FolderId.VOICE.value);
                        file.setFolderName("Audio Files");//添加文件到文件夹
                        file.setName(bean.getFileName() + ".amr");
                    } else if (EnumType.MessageType.VIDEO.value.equals(type)) {
                        String decry_Path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Videos/" + System.currentTimeMillis() + ".mp4";
                        String thumb_Path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Videos/" + "thumb_" + System.currentTimeMillis();
                        long size = AESFileUtils.encryptFile(url, decry_Path, randomKey);
                        file.setSize(size);

                        // The thumbnail frame is written to a temporary jpg beside the video,
                        // encrypted to thumb_Path, and then the file is deleted and the bitmap
                        // recycled. Reassigning url does not affect the duration lookup below,
                        // which reads the message content again.
                        Bitmap bitmap = MediaUtils.getVideoThumbnail(url, 2);
                        String tempPath = FileUtils.getFilePathWithoutName(url) + "Thumb_" +
                                System.currentTimeMillis() + ".jpg";
                        ImageUtils.saveBitmap2file(bitmap, tempPath);
                        url = tempPath;

                        AESFileUtils.encryptFile(url, thumb_Path, randomKey);
                        new File(tempPath).delete();
                        ImageUtils.recycleBitmap(bitmap);

                        file.setThumbPath(thumb_Path);
                        long timeLength = bean.getTimeLength();
                        if (timeLength <= 0)// 如果时间为0,获取本地时间
                        {
                            // release runs in finally even when prepare throws. The exception then
                            // reaches the outer catch and the save reports -1.
                            MediaPlayer mediaPlayer = new MediaPlayer();
                            try {
                                mediaPlayer.setDataSource(bean.getDecryptContent());
                                mediaPlayer.prepare();
                                // MediaPlayer.getDuration returns milliseconds, so dividing by
                                // 1000 gives whole seconds that are multiplied back when stored;
                                // 12345 ms gives 12, stored as 12000.
                                timeLength = mediaPlayer.getDuration() / 1000;
                            } finally {
                                mediaPlayer.release();
                            }
                            System.gc();
                        }
                        file.setTimeLength(timeLength * 1000L);

                        file.setLargePath(decry_Path);
                        file.setFileType(EnumType.SafeFileType.VIDEO.value);
                        file.setFolderId(EnumType.FolderId.VIDEO.value);
                        file.setFolderName("Video Files");//添加文件到文件夹
                        file.setName(bean.getFileName() + ".mp4");

                    } else if (EnumType.MessageType.TEXT.value.equals(type) || EnumType.MessageType.LINK.value.equals(type)) {
                        String decryContent = bean.getDecryptContent();
                        if (EnumType.MessageType.LINK.value.equals(type)) {
                            // Link content that lacks any of the three keys is converted with
                            // StringUtils.textToLink before encryption. Content that has all three
                            // is stored as is.
                            if (!(decryContent.contains("content") && decryContent.contains("title") && decryContent.contains("linkUrl"))) {
                                decryContent = StringUtils.textToLink(decryContent);
                            }
                            file.setThumbPath(bean.getLinkImageLocalPath());

                            if (bean.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
                                file.setFileType(EnumType.SafeFileType.LINKVIDEO.value);
                            } else {
                                file.setFileType(EnumType.SafeFileType.LINK.value);
                            }

                        } else if (EnumType.MessageType.TEXT.value.equals(type)) {
                            file.setFileType(EnumType.SafeFileType.TEXT.value);
                        }
                        // Text and link bodies go into the record as encrypted text, not as a
                        // file. The size is the character length of that ciphertext.
                        String content = AESFileUtils.encryptText(decryContent, randomKey);
                        file.setFileText(content);
                        file.setSize(content.length());

                        file.setFolderId(EnumType.FolderId.TEXT.value);
                        file.setFolderName("Text Files");//添加文件到文件夹

                    } else if (EnumType.MessageType.NOTIFY.value.equals(type)) {
                        // Notify messages are handled as gif images: the name is given a ".gif"
                        // suffix if it lacks one.
                        if (!StringNameSuffix.getExtensionNameDot(bean.getFileName()).equals(".gif"))
                            bean.setFileName(bean.getFileName() + ".gif");//设置动态图片后缀

                        String tempImagePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Pictures/Thumb/";
                        String decry_SmallPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Pictures/Large/";


                        File tempFile = new File(tempImagePath);
                        File tempLargeFile = new File(decry_SmallPath);
                        if (!tempFile.exists()) {
                            tempFile.mkdirs();
                        }

                        if (!tempLargeFile.exists()) {
                            tempLargeFile.mkdirs();
                        }

                        // The thumb name joins a timestamp, a dot and the file name, which already
                        // ends in .gif. For example, timestamp 123 and name "a.gif" give
                        // "123.a.gif".
                        String decry_Path = tempImagePath + System.currentTimeMillis() + "." + bean.getFileName();
                        decry_SmallPath = decry_SmallPath + System.currentTimeMillis() + ".gif";

                        // The decrypted content is written to disk first, and that file is then
                        // encrypted into the Large folder.
                        FileUtils.writeImageToDisk(bean.getDecryptContent(), decry_Path);
                        long size = AESFileUtils.encryptFile(decry_Path, decry_SmallPath, randomKey);

                        File file2 = new File(decry_SmallPath);
                        if (file2.exists()) {
                            size = file2.length();
                        }

                        file.setLargePath(decry_SmallPath);
                        file.setSize(size);
                        file.setFileType(EnumType.SafeFileType.PICTURE.value);
                        // Unlike the picture message branch, notify images are filed under the
                        // text folder id and "Text Files".
                        file.setFolderId(EnumType.FolderId.TEXT.value);
                        file.setFolderName("Text Files");
                        file.setName(bean.getFileName());
                    } else if (EnumType.MessageType.LOCAL_FILE.value.equals(type)) {
                        // Local files are first decrypted into Safe/Temp under their original
                        // name. The type class from ImageTypeIcon, turned into a string, is
                        // matched against message type values to choose the sub-branch below.
                        String decry_Path = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/" + FileUtils.getFileName(bean.getContent());
                        String decry_SmallPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe";
                        String tempImagePath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe";
                        int fileType = ImageTypeIcon.getFileType(bean.getContent());
                        String messageTypeStr = ImageTypeIcon.getFileTypeByIntValue(fileType) + "";
                        // descryFile catches its own exceptions and removes any partial output, so
                        // a missing decrypted file is treated as a failure here.
                        descryFile(bean, decry_Path, password);
                        if (!new File(decry_Path).exists()) {
                            // This exception goes to the outer catch, which reports -1 and closes
                            // the menu.
                            throw new Exception("decrypt local file failed");
                        }
                        // Both the Large folder and a TMP folder for the compressed copy are
                        // created on demand. A gif keeps the decrypted original as its large
                        // image; other pictures use the compressed copy.
                        if (messageTypeStr.equals(EnumType.MessageType.PICTURE.value)) {
                            String decry_NamePath = decry_SmallPath + "/Pictures/" + "TMP" + "/";
                            decry_SmallPath = decry_SmallPath + "/Pictures/Large/";
                            File largeFile = new File(decry_SmallPath);
                            if (!largeFile.exists()) {
                                largeFile.mkdirs();
                            }
                            File smallFile = new File(decry_NamePath);
                            if (!smallFile.exists()) {
                                smallFile.mkdirs();
                            }

                            if (bean.getFileName().toLowerCase().trim().endsWith(".gif")) {
                                decry_SmallPath = decry_SmallPath + System.currentTimeMillis() + ".gif";//动态图片
                                decry_NamePath = decry_NamePath + System.currentTimeMillis() + ".jpg";
                            } else {
                                decry_SmallPath = decry_SmallPath + System.currentTimeMillis() + "_" + FileUtils.getFileName(bean.getContent());
                                decry_NamePath = decry_NamePath + System.currentTimeMillis() + "_" + FileUtils.getFileName(bean.getContent());
                                if (bean.getImageWidth() < 0 && bean.getImageHeight() < 0) {
                                    bean.getImageWidth();
                                    bean.getImageHeight();
                                } else {
                                    // Width and height are read from the decrypted file and stored
                                    // only when exactly two values come back.
                                    long[] size = ImageUtils.getImagePicWidthAndHeight(decry_Path);
                                    if (size != null && size.length == 2) {
                                        long imgWidth = size[0];
                                        long imgHeight = size[1];
                                        file.setFileWidth(imgWidth);
                                        file.setFileHeight(imgHeight);
                                    }
                                }

                            }
                            file.setFileType(EnumType.SafeFileType.PICTURE.value);
                            file.setFolderId(EnumType.FolderId.PICTURE.value);
                            file.setFolderName("Images Files");
                            tempImagePath = tempImagePath + "/Pictures/Thumb/";
                            File tempFile = new File(tempImagePath);
                            if (!tempFile.exists()) {
                                tempFile.mkdirs();
                            }
                            ImageUtils.createCompressedImage(LongMore.this, decry_Path, decry_NamePath, 800, 500);
                            // CreateThumbnail builds the encrypted thumbnail in the Thumb folder
                            // from the compressed copy with the random key, and its returned path
                            // becomes the thumb path.
                            String encryDecryPath = CreateThumbnail.getPicImageThumbnailNoDecrypt(tempImagePath, decry_NamePath, randomKey);
                            file.setThumbPath(encryDecryPath);
                            if (bean.getFileName().toLowerCase().trim().endsWith(".gif")) {
                                AESFileUtils.encryptFile(decry_Path, decry_SmallPath, randomKey);
                            } else {
                                AESFileUtils.encryptFile(decry_NamePath, decry_SmallPath, randomKey);    //加密大图
                            }
                            // The unencrypted compressed copy in TMP is removed once the large
                            // image has been encrypted.
                            File tmpNameFile = new File(decry_NamePath);
                            if (tmpNameFile.exists()) {
                                tmpNameFile.delete();
                            }
                            file.setName(bean.getFileName());
                            file.setLargePath(decry_SmallPath);
                            // The local-file branches record the message's own file size, not the
                            // size of the encrypted output.
                            file.setSize(bean.getFileSize());
                        } else if (messageTypeStr.equals(EnumType.MessageType.VOICE.value)) {
                            decry_SmallPath = decry_SmallPath + "/Voices/";
                            File tempFile = new File(decry_SmallPath);
                            if (!tempFile.exists()) {
                                tempFile.mkdirs();
                            }
                            decry_SmallPath = decry_SmallPath + System.currentTimeMillis() + ".amr";
                            long timeLength = bean.getTimeLength();
                            if (timeLength <= 0)// 如果时间为0,获取本地时间
                            {
                                // When the message carries no time length, it is read from the
                                // decrypted file with VoiceUtils and then multiplied by 1000 like
                                // any other length.
                                timeLength = VoiceUtils.getFileShowTimeLength(decry_Path);
                            }
                            file.setTimeLength(timeLength * 1000L);
                            file.setFileType(EnumType.SafeFileType.VOICE.value);
                            file.setFolderId(EnumType.FolderId.VOICE.value);
                            file.setFolderName("Audio Files");
                            file.setName(bean.getFileName());
                            AESFileUtils.encryptFile(decry_Path, decry_SmallPath, randomKey);
                            file.setLargePath(decry_SmallPath);
                            file.setSize(bean.getFileSize());
                        } else if (messageTypeStr.equals(EnumType.MessageType.VIDEO.value)) {
                            decry_SmallPath = decry_SmallPath + "/Videos/Large/";
                            File tempFile = new File(decry_SmallPath);
                            if (!tempFile.exists()) {
                                tempFile.mkdirs();
                            }
                            decry_SmallPath = decry_SmallPath + System.currentTimeMillis() + ".mp4";
                            long timeLength = bean.getTimeLength();
                            if (timeLength <= 0)// 如果时间为0,获取本地时间
                            {
                                // Video duration here also comes from
                                // VoiceUtils.getFileShowTimeLength on the decrypted file.
                                timeLength = VoiceUtils.getFileShowTimeLength(decry_Path);
                            }
                            file.setTimeLength(timeLength * 1000L);
                            file.setFileType(EnumType.SafeFileType.VIDEO.value);
                            file.setFolderId(EnumType.FolderId.VIDEO.value);
                            file.setFolderName("Video Files");
                            tempImagePath = tempImagePath + "/Videos/Thumb/";
                            File tempFile2 = new File(tempImagePath);
                            if (!tempFile2.exists()) {
                                tempFile2.mkdirs();
                            }
                            String encryDecryPath = CreateThumbnail.getVideoImageThumbnailNoDecrypt(tempImagePath, decry_Path, randomKey);
                            file.setThumbPath(encryDecryPath);
                            file.setName(bean.getFileName());
                            AESFileUtils.encryptFile(decry_Path, decry_SmallPath, randomKey);
                            file.setLargePath(decry_SmallPath);
                            file.setSize(bean.getFileSize());
                        } else {
                            decry_SmallPath = decry_SmallPath + "/Other/Large/";
                            File tempFile = new File(decry_SmallPath);
                            if (!tempFile.exists()) {
                                tempFile.mkdirs();
                            }
                            // The suffix keeps the dot: "report.pdf" gives ".pdf", and a name with
                            // no dot gives an empty suffix, so the stored file has only the
                            // timestamp.
                            int index = bean.getFileName().lastIndexOf(".");
                            String Suffix = "";
                            if (index != -1) {
                                Suffix = bean.getFileName().substring(index);
                            }
                            decry_SmallPath = decry_SmallPath + System.currentTimeMillis() + Suffix;
                            file.setFileType(ImageTypeIcon.getFileType(bean.getFileName()));
                            // Other files use the text folder id but are labelled "Other Files".
                            file.setFolderId(EnumType.FolderId.TEXT.value);
                            file.setFolderName("Other Files");
                            file.setName(bean.getFileName());
                            AESFileUtils.encryptFile(decry_Path, decry_SmallPath, randomKey);
                            file.setLargePath(decry_SmallPath);
                            file.setSize(bean.getFileSize());
                        }

                        // After a branch succeeds, the decrypted temporary copy in Safe/Temp is
                        // deleted.
                        File tmpFile = new File(decry_Path);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }
                    // The new id is one more than the largest id in the safe, read just before
                    // saving.
                    int fileId = SafeService.getSafeService(ac).getMaxFileId() + 1;
                    file.setFileId(fileId);
                    file.setIsActive(EnumType.IsActive.ACTIVE.value);
                    file.setUserId(ac.getLoginUserId());

                    file.setEncrytorType(EnumType.EncrytorType.ALL.value);
                    file.setCreateTime(System.currentTimeMillis());
                    file.setFromType(EnumType.SafeFileFromType.SecEMS.value);
                    // Incoming messages record the sender's nickname as their source. Our own
                    // messages record EnumType.SafeFromWhere.Myself.
                    if (bean.isComing()) {
                        file.setFromName(nicheng);
                    } else {
                        file.setFromName(EnumType.SafeFromWhere.Myself.value);
                    }

                    SafeService.getSafeService(ac).saveSafeFile(file);
                    // 99 is set only after saveSafeFile returns, so a failing save ends in the
                    // catch and reports -1.
                    msg.what = 99;

                    handleSafeFile.sendMessage(msg);
                } catch (Exception e) {
                    // Any exception in any branch ends here, including the missing decrypted local
                    // file, and reports -1 to the handler.
                    e.printStackTrace();
                    LogUtil.e(TAG, e.toString());
                    msg.what = -1;
                    handleSafeFile.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Reads the message key with the password, deletes any old file at the target path, and
     * decrypts the message content there. Exceptions are printed and not rethrown, and any partial
     * output is deleted. The returned key is whatever was decrypted before a failure.
     */
    public String descryFile(MessageBean messageBean, String decryFilePath, String password) {
        String randomKey = "";
        File file = new File(decryFilePath);
        try {
            //读取randomKey 解密文件到decryFilePath
            randomKey = AESFileUtils.decryptText(messageBean.getRandomKey(), password);
            if (file.exists()) {
                // Any old file is removed before decrypting, so the existence check in
                // gotoSaveSafeFile reflects only this run.
                file.delete();
            }
            AESFileUtils.decryptFile(messageBean.getContent(), decryFilePath, randomKey);
        } catch (Exception e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        }
        return randomKey;
    }

    /**
     * The dialog appears only when the top activity matches this class's fully qualified name
     * given as a literal string, so renaming or moving the class stops it from showing. The
     * handler closes this activity when it receives what == 1.
     */
    public void adminDialog(String msg) {
        if (ac.isTopActivity("com.dortarex.mixin.app.ui.message.LongMore")) {
            UIHelper.showDialog_public(LongMore.this, getString(R.string.dialog_title_user), msg, 1, "", "", new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    if (msg.what == 1) {
                        LongMore.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Returns true when the message's file size fits the limit for the user's VIP state. Otherwise
     * it shows the matching toast and returns false. The long size is narrowed to int before
     * comparing, so only its low 32 bits are compared. Messages with size 0, such as plain text,
     * pass in both cases.
     */
    public boolean vipFileSize(boolean isvipFileSize) {
        boolean allowed = isvipFileSize;
        int fileTotalSize = (int) bean.getFileSize();
        if (isVip) {
            if (fileTotalSize <= UIConfig.UPLOAD_FILE_MAX_LENGTH_VIP) {
                allowed = true;
            } else {
                allowed = false;
                Toast.makeText(this, getString(R.string.message_forward_max_file_size_restrict_Member), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (fileTotalSize <= UIConfig.UPLOAD_FILE_MAX_LENGTH_NOT_VIP) {
                allowed = true;
            } else {
                allowed = false;
                Toast.makeText(this, getString(R.string.message_forward_max_file_size_restrict_civilian), Toast.LENGTH_SHORT).show();
            }
        }
        return allowed;
    }

    /**
     * 判断文件是否下载，视频、本地文件、群文件
     *
     * @param bean
     * @return
     */
    public boolean isDownloaded(MessageBean bean) {
        // Starts as true, so every type except video, local file and group file counts as
        // downloaded.
        boolean isDownloaded = true;
        String content = bean.getContent();
        String msgType = bean.getMessageType();

        // Not downloaded means incoming, of one of those three types, and with content that does
        // not start with AppConfig.HOST, the prefix the safe paths also use for local storage.
        if ((EnumType.MessageType.VIDEO.value.equals(msgType)
                || EnumType.MessageType.LOCAL_FILE.value.equals(msgType)
                || EnumType.MessageType.GROUP_FILE.value.equals(msgType))
                && !content.startsWith(AppConfig.HOST) && bean.isComing()) {
            isDownloaded = false;
        }
        return isDownloaded;
    }


    /**
     * Created while the activity is constructed, so it runs on the main thread and can touch the
     * dialog and views. On -1 and 99 it dismisses the dialog, shows a toast and finishes without a
     * result. On 100 it dismisses and shows the failure toast but keeps the menu open.
     */
    private final Handler handleSafeFile = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1: {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast(R.string.message_long_more_save_safe_failed);
                    finish();
                    break;
                }
                case 99: {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast(R.string.message_long_more_save_safe_success);
                    finish();
                    break;
                }
                case 100: {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    showShortToast(R.string.message_long_more_save_safe_failed);
                    break;
                }
                default:
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
