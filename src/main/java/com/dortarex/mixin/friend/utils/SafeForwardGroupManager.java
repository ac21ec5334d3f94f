/*
 * Forwards a saved, encrypted file, text or link into a group chat: it builds a message, re-wraps
 * its key for the group, stores it, and uploads it on a background queue. getMessageBean fills a
 * MessageBean from a Chat and SafeFile and hands it to dealMessage. That method re-keys and saves
 * the message on a pooled thread, then posts DEALOVER to sendHandler. sendHandler stores the bean
 * in updateMessages and queues an UpdateTask on the one-thread executor; the task uploads the
 * multipart form. BEGIN, FINISH and FAILED results reach ForwardSendMsgInterface through
 * sendHandler, upload progress goes to mForwardHandler, and dialog dismissal goes to
 * mHandler_dialog.
 */
package com.dortarex.mixin.friend.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.EnumType.MessageType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * @ClassName SafeForwardGroupManager
 * @Description 用于转发加密文件发送到群聊
 */
public class SafeForwardGroupManager {
    /**
     * 消息开始/发送中/成功/失败/消息体更新完成
     */
    private final int BEGIN = 0, SENDING = 1, FINISH = 2, FAILED = 3, DEALOVER = 4;
    private static final int RETRY_TIME = 0;

    /**
     * Lock held around each UpdateTask body, so two sends never run their request and status
     * updates at the same time.
     */
    Object obj = new Object();
    /**
     * 数据逻辑处理完成
     */
    private int DATADEALOVER = 10;
    /**
     * Lazily created singleton; stopAllUpdateTask sets it back to null, so the next getInstance
     * call builds a fresh manager with a new executor.
     */
    private static SafeForwardGroupManager instance;
    private static final Object syncObj = new Object();

    /**
     * 更新完成的消息集合，一个Map存放消息体即可，不用每个任务存一个Map
     */
    private Map<String, MessageBean> updateMessages = Collections.synchronizedMap(new HashMap<String, MessageBean>());
    /**
     * 任务线程列表
     */
    private List<UpdateTask> taskList = Collections.synchronizedList(new ArrayList<UpdateTask>());
    /**
     * Runs UpdateTasks one at a time in submission order, because the pool has one thread. After
     * shutdownNow in stopAllUpdateTask it takes no more tasks.
     */
    private ExecutorService executorService;
    /**
     * Holds the multipart body length of the most recent upload; each task overwrites it.
     */
    private long totalSize;
    private AppContext ac;
    /**
     * Login base password, read once in the constructor. dealMessage uses it to decrypt a
     * message's stored random key and to re-encrypt the new key kept on the bean.
     */
    private String password = "";
    private PersonalDb personalDb;
    private FriendGroupDB groupDB;
    private GroupMessageDb messageDb;
    private FeedErrorBackDb feedBackDb;

    /**
     * 用来处理 进程dialog
     */
    public static Handler
            mHandler_dialog,
    /**
     * 用来更新发送进度
     */
    mForwardHandler;

    /**
     * 发送消息的接口
     */
    public ForwardSendMsgInterface sendMessageInterface = null;

    /**
     * Creates the manager on first use or after stopAllUpdateTask has cleared it; otherwise
     * returns the existing one.
     */
    public static SafeForwardGroupManager getInstance() {
        if (instance == null) {
            synchronized (syncObj) {
                instance = new SafeForwardGroupManager();
            }
            return instance;
        } else {
            return instance;
        }

    }

    /**
     * Opens the group, personal, group-message and error-feedback stores on the application
     * context and reads the login password for the current user. Because the password is read
     * here, a manager built before login or under another account keeps that user's password.
     */
    private SafeForwardGroupManager() {
        ac = AppContext.getApplication();
        groupDB = new FriendGroupDB(ac);
        personalDb = new PersonalDb(ac);
        messageDb = new GroupMessageDb(ac);
        feedBackDb = new FeedErrorBackDb(ac);
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
        //单一线程
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * 设置一个发送消息的回调
     *
     */
    public void setSendMessageInterface(ForwardSendMsgInterface sendMessageInterface) {
        this.sendMessageInterface = sendMessageInterface;
    }

    /**
     * Drops the send callback and both static handlers, and removes their queued messages first,
     * so progress or dialog messages already posted are not delivered to a screen that has gone
     * away.
     */
    public void Retset() {
        if (sendMessageInterface != null) {
            sendMessageInterface = null;
        }
        if (mForwardHandler != null) {
            mForwardHandler.removeCallbacksAndMessages(null);
            mForwardHandler = null;
        }
        if (mHandler_dialog != null) {
            mHandler_dialog.removeCallbacksAndMessages(null);
            mHandler_dialog = null;
        }
    }

    /**
     * Handler that receives DATADEALOVER from dismissDialog once dealMessage has finished, whether
     * it succeeded or failed.
     */
    public void setmHandler_dialog(Handler mhandler_dialog) {
        mHandler_dialog = mhandler_dialog;
    }

    /**
     * Handler that receives the message bean on each progress step and after a successful or
     * failed upload.
     */
    public void setHandler(Handler mhandler) {
        mForwardHandler = mhandler;
    }

    /**
     * 开始更新
     */
    public void startUpdate(Chat chat, SafeFile file) {
        // Entry point for forwarding a SafeFile into the group behind the given chat.
        getMessageBean(chat, file);

    }

    /**
     * Re-runs the key and storage step for a bean that is already built, skipping getMessageBean.
     * The bean must already carry a random key, group ID, user ID and content.
     */
    public void startUpdateFile(MessageBean messageBean) {
        dealMessage(messageBean);
    }

    /**
     * 关闭所有线程
     */
    public void stopAllUpdateTask() {
        // Removes each task and tells it to stop. A task already inside its loop body still
        // finishes that pass, because the flag is only checked on loop entry.
        while (taskList.size() != 0) {
            UpdateTask task = taskList.remove(0);
            task.stopTask();
        }
        // shutdownNow interrupts the running task and discards queued ones, so this executor can
        // no longer be used. Clearing the instance below makes getInstance build a new one.
        executorService.shutdownNow();
        if (instance != null) {
            instance = null;
            System.gc();
        }
    }

    /**
     * 更新任务子线程
     */
    class UpdateTask implements Runnable {
        /**
         * Client message ID used to look up this task's bean in updateMessages when run starts.
         */
        private String updateMessageId;
        /**
         * 是否正在更新
         */
        private boolean isWorking;

        public UpdateTask(String clientMessageId) {
            isWorking = true;
            updateMessageId = clientMessageId;
        }

        /**
         * Only stops a task that has not yet entered its loop body.
         */
        public void stopTask() {
            isWorking = false;
        }

        /**
         * Sends the bean to the progress handler, if one is set, so the UI can redraw percentage
         * and status.
         */
        public void update(final MessageBean updateBean) {
            if (mForwardHandler != null) {
                Message message = mForwardHandler.obtainMessage();
                message.obj = updateBean;
                message.sendToTarget();
            }
        }

        /**
         * Posts a BEGIN, FINISH or FAILED code to sendHandler, which runs the matching callback on
         * that handler's thread. The bean is attached only when it is not null.
         */
        public void updateInterface(int status, MessageBean messageBean) {
            if (sendHandler != null) {
                Message msg = sendHandler.obtainMessage();
                msg.what = status;
                if (messageBean != null)
                    msg.obj = messageBean;
                msg.sendToTarget();
            }
        }

        /**
         * The loop ends with return, so the body runs at most once per task. Every branch removes
         * the bean from updateMessages and the task from taskList: the try branch does it in
         * finally, the others do it explicitly.
         */
        public void run() {
            // The bean must already be in updateMessages. The DEALOVER case in sendHandler puts it
            // there before submitting the task.
            final MessageBean sendMessageBean = updateMessages.get(updateMessageId);
            while (isWorking) {
                synchronized (obj) {
                    // Local clock plus the server time value multiplied by 1000, so that value is
                    // treated as a seconds offset. For example, an offset of 30 adds 30000 ms.
                    long sendTime = System.currentTimeMillis() + ac.getServerTime() * 1000L;
                    sendMessageBean.setUpdateTime(sendTime);
                    updateInterface(BEGIN, sendMessageBean);
                    // When offline, the message is saved as failed and the task ends without
                    // trying a request.
                    if (!NetworkHelper.isNetConnected(ac)) {
                        sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                        MessageService.getMessageService(ac).saveGroupMessage(sendMessageBean,
                                EnumType.SaveType.SEND_MESSAGE.value);
                        updateInterface(FAILED, sendMessageBean);
                        updateMessages.remove(sendMessageBean.getClientMsgId());
                        taskList.remove(this);
                        isWorking = false;
                    } else {
                        /**
                         * 如果消息发送状态是正在发送，就继续发送
                         * ，否则就当作成功发送
                         */
                        if (sendMessageBean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
                            // Voice, picture, video and local-file messages upload a file part and
                            // report progress. NOTIFY gets file metadata below but no file part.
                            boolean isFile = false;
                            String messageType = sendMessageBean.getMessageType();

                            if (MessageType.VOICE.value.equals(messageType)
                                    || MessageType.PICTURE.value.equals(messageType)
                                    || MessageType.VIDEO.value.equals(messageType)
                                    || MessageType.LOCAL_FILE.value.equals(messageType)) {
                                isFile = true;
                            }

                            try {

                                // Final copy of isFile so the progress listener below can read it.
                                final boolean bHasFile = isFile;

                                MultipartBody.Builder builder = new MultipartBody.Builder();
                                builder.setType(MultipartBody.FORM);
                                builder.addFormDataPart("msgID", sendMessageBean.getClientMsgId());
                                builder.addFormDataPart("msgType", sendMessageBean.getMessageType());
                                // friendId holds the group ID when getMessageBean found the group,
                                // so it is sent as groupID.
                                builder.addFormDataPart("groupID", String.valueOf(sendMessageBean.getFriendId()));
                                // pullKey is the message key encrypted with the group key, set in
                                // dealMessage.
                                builder.addFormDataPart("key", sendMessageBean.getPullKey());
                                //发送文件，File
                                if (isFile || messageType.equals(EnumType.MessageType.NOTIFY.value)) {
                                    // For these types, sendContent is a local file path. A missing
                                    // file throws here and ends in the catch, which marks the
                                    // message failed.
                                    File file = new File(sendMessageBean.getSendContent());
                                    if (!file.exists()) {
                                        throw new FileNotFoundException("msgID: " + sendMessageBean.getClientMsgId() + "; content: "
                                                + sendMessageBean.getSendContent());
                                    }
                                    // The size is taken from the file on disk, replacing the size
                                    // copied from the SafeFile.
                                    sendMessageBean.setFileSize(file.length());

                                    // Names ending in .gif, checked case-insensitively after
                                    // trimming, are forced to the GIF type instead of the type
                                    // found by ImageTypeIcon.
                                    if (!sendMessageBean.getSendContent().toLowerCase().trim().endsWith(".gif")) {
                                        int type = ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
                                        sendMessageBean.setFileType(type);
                                    } else {
                                        sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);
                                    }
                                    // If the bean has no file name, the name is taken from the
                                    // path.
                                    if (TextUtils.isEmpty(sendMessageBean.getFileName())) {
                                        builder.addFormDataPart("fileName", FileUtils.getFileName(sendMessageBean.getSendContent()));
                                    } else {
                                        builder.addFormDataPart("fileName", sendMessageBean.getFileName());
                                    }
                                    // Only real file types attach the file bytes under the "files"
                                    // part, with a MIME type guessed from the path.
                                    if (isFile) {
                                        String key = "files";
                                        builder.addFormDataPart(key, FileUtils.getFileName(sendMessageBean.getSendContent()) + ""
                                                , RequestBody.create(MediaType.parse(
                                                        FileUtils.guessMimeType(sendMessageBean.getSendContent())
                                                ), new File(sendMessageBean.getSendContent())));
                                    }
                                    // Size and type fields are sent for both file types and
                                    // NOTIFY.
                                    builder.addFormDataPart("fileSize", String.valueOf(sendMessageBean.getFileSize()));
                                    builder.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
                                }

                                // A local file's type string is replaced with one derived from its
                                // numeric file type, so the voice, video and picture checks below
                                // can match it.
                                if (MessageType.LOCAL_FILE.value.equals(messageType)) {
                                    messageType = ImageTypeIcon.getFileTypeByIntValue(sendMessageBean.getFileType()) + "";
                                }
                                // Voice and video add their duration. Pictures add width and
                                // height. Other types add no extra field.
                                if (MessageType.VOICE.value.equals(messageType)
                                        || MessageType.VIDEO.value.equals(messageType)) {//音频
                                    builder.addFormDataPart("timeLength", String.valueOf(sendMessageBean.getTimeLength()));
                                } else if (MessageType.PICTURE.value.equals(messageType)) {//图片
                                    builder.addFormDataPart("imageWidth", String.valueOf(sendMessageBean.getImageWidth()));
                                    builder.addFormDataPart("imageHeight", String.valueOf(sendMessageBean.getImageHeight()));
                                }
                                // For file types this is the path. For text and link it is the
                                // ciphertext made in dealMessage.
                                builder.addFormDataPart("content", sendMessageBean.getSendContent());

                                // contentLength is read once the form is built and is kept as the
                                // message's total size.
                                MultipartBody body = builder.build();
                                sendMessageBean.setTotleSize(body.contentLength());
                                totalSize = body.contentLength();
                                Map<?, ?> map = null;
                                String result = null;

                                // Blocking upload on the executor thread. The listener is called
                                // as bytes are written.
                                result = OkGoUtil.postWithProgress(Urls.getInstance().getFRIEND_CIRCLE_SEND_MESSAGE(), body, new ProgressRequestBody.Listener() {
                                    @Override
                                    public void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed) {
                                        // Progress is reported only for file messages.
                                        if (bHasFile) {
                                            // Percentage of bytes written; 512 of 2048 bytes gives
                                            // 25.
                                            int current = (int) ((float) bytesWritten / (float) contentLength * 100);
                                            sendMessageBean.setSendProgress(current);
                                            update(sendMessageBean);
                                        }
                                    }
                                });


                                // A response that cannot be parsed to a map throws, and the catch
                                // marks the message failed.
                                map = JsonUtil.json2Map(result);
                                if (map == null) {
                                    throw new IllegalStateException("msgID: " + sendMessageBean.getClientMsgId() + "; response: " + result);
                                }
                                // If errCode is absent, stateCode is null. The constant-first
                                // checks below skip it, and the stateCode.equals call then throws
                                // into the catch.
                                String stateCode = (String) map.get("errCode");
                                //系统强制更新
                                if (UIConfig.FORCED_UPDATE_CODE.equals(stateCode)) {
                                    // Forced update: the message is marked failed, polling stops,
                                    // and an update prompt opens unless it is already on top.
                                    // return still runs the finally cleanup.
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                            EnumType.SendStatus.FAILURE.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    // Polling stops before the prompt, so no further background
                                    // requests go out while the update prompt is shown.
                                    PollingUtils.stopPollingService(ac);
                                    // The prompt is opened only when it is not already the top
                                    // activity, so it does not stack.
                                    if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                                        Intent intent = new Intent(ac, MsgPromptDialog.class);
                                        intent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
                                        intent.putExtra("title", ac.getString(R.string.version_update));
                                        intent.putExtra("content", ac.getString(R.string.system_forced_update_content));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        ac.startActivity(intent);
                                    }
                                    // Returning inside try still runs the finally block, so the
                                    // map entry and task are removed.
                                    return;


                                    //用户账号出错，需要重新登录
                                } else if (UIConfig.TOKEN_IS_EXPIRED.equals(stateCode)) {
                                    // Expired token: the message fails, and if the user is still
                                    // logged in, polling stops, the session is logged out, the
                                    // lock screen is turned off, and a forced-exit prompt opens.
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                            EnumType.SendStatus.FAILURE.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    // As in the forced-update branch, nothing is shown when the
                                    // prompt is already on top.
                                    if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                                        // The logout and prompt happen only while a login session
                                        // exists.
                                        if (ac.isLogin()) {
                                            PollingUtils.stopPollingService(ac);
                                            ac.logout();
                                            ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                                            Intent intent = new Intent(ac, MsgPromptDialog.class);
                                            intent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
                                            intent.putExtra("title", ac.getString(R.string.dialog_title));
                                            intent.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            ac.startActivity(intent);

                                        }
                                    }
                                    // Returning inside try still runs the finally block, so the
                                    // map entry and task are removed.
                                    return;
                                }
                                // On success, a sendTime returned by the server replaces the
                                // stored send time before the status is set to SUCCESS.
                                if (stateCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                                    // The data field is turned back into JSON text and parsed
                                    // again into its own map.
                                    String datastr = JsonUtil.object2Json(map.get("data"));
                                    if (StringUtils.isNotEmpty(datastr)) {
                                        Map<?, ?> data = JsonUtil.json2Map(datastr);
                                        // The send time is written only when the server supplied
                                        // one.
                                        if (data.get("sendTime") != null) {
                                            // The number is read as a Double and cut to a long.
                                            long sendTime1 = (long) ((Double) data.get("sendTime")).doubleValue();
                                            MessageService.getMessageService(ac).updateMessageSendTime(sendMessageBean.getClientMsgId(), sendTime1);
                                        }
                                    }
                                    // Status is set on the bean and in the database before FINISH
                                    // is posted, so the callback and the stored record agree.
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                            EnumType.SendStatus.SUCCESS.value);
                                    updateInterface(FINISH, sendMessageBean);
                                    update(sendMessageBean);

                                } else if (stateCode.equals(UIConfig.RELATION_SHIP_ERROR)) {
                                    //用户与群关系错误提示再次加入
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.value);
                                    // A relationship error is stored as its own status, separate
                                    // from plain failure.
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                            EnumType.SendStatus.RELATIONSHIP_ERROR.value);
                                    updateInterface(FAILED, sendMessageBean);
                                } else {
                                    // Any other code is stored as a failure and logged to the
                                    // error-feedback store under category 6.
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                            EnumType.SendStatus.FAILURE.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    // Records the server's error code together with the current
                                    // user ID.
                                    feedBackDb.saveErrorData(ac.getLoginUserId(), stateCode, 6);
                                }
                            } catch (Exception e1) {
                                // Any thrown error, from a missing file to a bad response, lands
                                // here.
                                e1.printStackTrace();
                                sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                // Reads the stored status again. Only a record still PROCESSING is
                                // turned to FAILURE and reported. A status already changed
                                // elsewhere is copied back onto the bean instead.
                                String stored = messageDb.getMessageDetailsByMessageId(ac.getLoginUserId(), sendMessageBean.getClientMsgId())
                                        .getSendStatus();
                                // Only a record still marked as sending is switched to failed and
                                // reported to the callbacks.
                                if (stored.equals(EnumType.SendStatus.PROCESSING.value)) {
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                            EnumType.SendStatus.FAILURE.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    update(sendMessageBean);
                                } else {
                                    // Keeps the bean in step with the stored record when another
                                    // path has already settled it.
                                    sendMessageBean.setSendStatus(stored);
                                }
                                // The flag is cleared so that continue, after finally runs, leaves
                                // the loop.
                                isWorking = false;
                                continue;
                            } finally {
                                // Runs on every way out of the try, including return and continue.
                                updateMessages.remove(sendMessageBean.getClientMsgId());
                                taskList.remove(this);
                            }
                        } else {
                            // A bean not in PROCESSING state is saved and reported as finished
                            // without any upload.
                            MessageService.getMessageService(ac).saveGroupMessage(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
                            updateInterface(FINISH, sendMessageBean);
                            update(sendMessageBean);
                            updateMessages.remove(sendMessageBean.getClientMsgId());
                            taskList.remove(this);
                            isWorking = false;
                        }
                    }
                }
                // Ends run after one pass even when isWorking is still true.
                return;
            }
        }
    }

    /**
     * 发送消息入口方法
     *
     */
    public void getMessageBean(Chat chat, SafeFile file) {
        // Builds an outgoing group message from the chat and the file.
        MessageBean sendMessageBean = new MessageBean();

        long myUserId = ac.getLoginUserId();
        long faenId = chat.getFriendId();

        // The sender's own name and avatar go into the friend fields. The chat's nickname and
        // avatar go into the plain fields.
        UserBean myBean = personalDb.getMyInfo(myUserId);
        sendMessageBean.setFriendNiCheng(myBean.getNiCheng());
        sendMessageBean.setFriendNickName(myBean.getNiCheng());
        sendMessageBean.setFriendAvatar(myBean.getHeadLocalPath());

        sendMessageBean.setFromId(myUserId);
        sendMessageBean.setNickName(chat.getNickName());

        sendMessageBean.setAvatar(chat.getAvatar());

        // When the group is found, its ID becomes both groupID, used to look up the group key in
        // dealMessage, and friendId, sent as groupID in the upload. Without it both keep the
        // bean's defaults.
        FriendCircleGroup friendCircleGroup = groupDB.getFriendCircleGroup(myUserId, chat.getFriendId());
        if (null != friendCircleGroup) {
            sendMessageBean.setGroupMark(friendCircleGroup.getMark());
            sendMessageBean.setGroupName(friendCircleGroup.getGroupName());
            sendMessageBean.setGroupAvatar(friendCircleGroup.getGroupAvatar());
            sendMessageBean.setGroupID(friendCircleGroup.getGroupID());

            sendMessageBean.setFriendId(friendCircleGroup.getGroupID());

        }


        // A random UUID is the client message ID. It also becomes the chat's last message ID, and
        // it keys updateMessages and the status updates.
        String messageId = UUID.randomUUID().toString();
        sendMessageBean.setClientMsgId(messageId);
        chat.setLastMessageId(messageId);

        /** 发送类型 */
        sendMessageBean.setMessageType(file.getMsgType());

        sendMessageBean.setTimeLength(file.getTimeLength());

        long clientTimeInSeconds = System.currentTimeMillis() / 1000;

        // Same offset rule as in UpdateTask: local milliseconds plus the server time value times
        // 1000.
        long sendTime = System.currentTimeMillis() + ac.getServerTime() * 1000L;
        sendMessageBean.setUpdateTime(sendTime);


        sendMessageBean.setImageWidth(file.getFileWidth());
        sendMessageBean.setImageHeight(file.getFileHeight());

        /**
         * 设置会话id，用户id
         */
        sendMessageBean.setChatId(chat.getChatId());
        // User ID is the logged-in user. dealMessage uses it with the group ID to fetch the group
        // key.
        sendMessageBean.setUserId(myUserId);

        // PROCESSING makes UpdateTask take the upload branch instead of treating the message as
        // already sent.
        sendMessageBean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
        sendMessageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
        sendMessageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
        // Starts as not encrypted. dealMessage sets it to encrypted once it has built the send
        // content.
        sendMessageBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);

        // Text and link store the file's text, which dealMessage decrypts with the file's random
        // key. Other types store the encrypted file path.
        if (file.getFileType() == EnumType.SafeFileType.TEXT.value || file.getFileType() == EnumType.SafeFileType.LINK.value) {
            sendMessageBean.setContent(file.getFileText());
        } else {

            // A name ending in .gif, in any case, changes the SafeFile's own type to GIF before
            // the type is copied.
            if (file.getName().toLowerCase().endsWith(".gif"))
                file.setFileType(EnumType.SafeFileType.GIF.value);

            // The encrypted path is stored as content and is later sent as-is as sendContent.
            sendMessageBean.setContent(file.getEncryPath());
        }

        sendMessageBean.setFileType(file.getFileType());
        sendMessageBean.setFileName(file.getName());
        sendMessageBean.setFileSize(file.getSize());
        sendMessageBean.setRandomKey(file.getRandomKey());
        sendMessageBean.setShowData(true);

        // The chat list is updated with the new last message ID before the background step starts.
        chat.setUserId(myUserId);
        //更新列表
        MessageService.getMessageService(ac).updateChartList(chat);


        // The rest happens on a pooled thread.
        dealMessage(sendMessageBean);
    }

    /**
     * Re-keys a built message for the group and stores it, then hands it to sendHandler for
     * upload. Each outcome posts a message to sendHandler and calls dismissDialog.
     */
    public void dealMessage(final MessageBean bean) {
        // Decryption, link fetching and database writes run off the caller's thread.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override

            public void run() {
                try {

                    String messageType = bean.getMessageType();
                    // Text and link get a fresh key and re-encrypted content. Other types keep
                    // their key and content.
                    if (MessageType.LINK.value.equals(messageType) || MessageType.TEXT.value.equals(messageType)) {//URL地址


                        // The file's random key is stored encrypted with the login password.
                        String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);//获取随机密码
                        // 新加密规则
                        String newKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
                        // The group key is stored encrypted with the app key. The group's members
                        // use it to unwrap pullKey.
                        String groupPubKey = groupDB.getGroupPubKey(bean.getGroupID(), bean.getUserId());
                        String key = AESFileUtils.decryptText(groupPubKey, com.dortarex.mixin.app.AppConfig.APP_ENCRYPTO_KEY);
                        // pullKey carries the new key under the group key. The bean's randomKey
                        // keeps the same new key under the login password.
                        String pullKey = AESFileUtils.encryptText(newKey, key);
                        bean.setRandomKey(AESFileUtils.encryptText(newKey, password));
                        bean.setPullKey(pullKey);


                        // The plaintext is decrypted with the old key, because only the new key is
                        // used for sending.
                        String content = AESFileUtils.decryptText(bean.getContent(), randomKey);


                        //判断消息内容是否为链接消息的JSON格式
                        if (content.contains("content") && content.contains("title") && content.contains("linkUrl")) {
                            // Content that looks like saved link JSON is cut back to its linkUrl
                            // before the link check.
                            Map<String, String> map = JsonUtil.stringJson2Map(content);
                            if (map != null && map.size() > 0) {
                                content = map.get("linkUrl");
                            }
                        }
                        // Content in which a URL is found is fetched and turned into a LINK
                        // message. Other content is sent as plain text.
                        Map<String, String> map1 = StringUtils.getLinkUrl(content);
                        if (map1.containsKey("url")) {
                            try {
                                // Fetches page details over the network. Any failure goes to the
                                // catch below, and the message is saved as failed text.
                                Map<String, String> resultMap = StringUtils.getHtmlDetails(content);
                                bean.setMessageType(MessageType.LINK.value);

                                String text = "";
                                if (resultMap.containsKey("text")) {
                                    text = resultMap.get("text");
                                    bean.setLinkContent(text);
                                }
                                String title = "";
                                if (resultMap.containsKey("title")) {
                                    title = resultMap.get("title");
                                    bean.setLinkTitle(title);
                                }
                                String url = "";
                                if (resultMap.containsKey("url")) {
                                    url = resultMap.get("url");
                                    bean.setLinkUrl(url);
                                }
                                String imagePath = "";
                                if (resultMap.containsKey("image")) {
                                    imagePath = resultMap.get("image");
                                    bean.setLinkImageURL(imagePath);
                                }
                                String description = "";
                                if (resultMap.containsKey("description")) {
                                    description = resultMap.get("description");
                                    bean.setLinkDescription(description);
                                }

                                // The link message content becomes JSON with content, title,
                                // linkUrl, iconUrl and urlContent. Keys missing from the page
                                // result are sent as empty strings.
                                Map<String, Object> paramsMap = new HashMap<String, Object>();
                                paramsMap.put("content", text);//纯文本内容
                                paramsMap.put("title", title);//标题
                                paramsMap.put("linkUrl", url);//加入连接
                                paramsMap.put("iconUrl", imagePath);//图片路径
                                paramsMap.put("urlContent", description);
                                content = JsonUtil.map2Json(paramsMap);
                                bean.setContent(content);//加入连接
                            } catch (Exception e) {
                                // The message falls back to TEXT with the decrypted content, is
                                // saved as failed, and FAILED is posted. No upload is queued.
                                bean.setMessageType(MessageType.TEXT.value);
                                bean.setContent(content);
                                bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                MessageService.getMessageService(ac).saveGroupMessage(bean,
                                        EnumType.SaveType.SEND_MESSAGE.value);
                                sendHandler.obtainMessage(FAILED, bean).sendToTarget();
                                dismissDialog();
                                return;
                            }
                        }

                        // Text and link are sent as ciphertext under the new key.
                        String sendContent = AESFileUtils.encryptText(content, newKey);
                        bean.setSendContent(sendContent);
                        bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
                    } else {//其它类型消息，解密随机串，用群密钥加密后存储并发送

                        // Files keep their existing random key, so the file encrypted under it
                        // needs no rework.
                        String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);

                        // 新加密规则
                        String groupPubKey = groupDB.getGroupPubKey(bean.getGroupID(), bean.getUserId());
                        // Same group key lookup as the text path.
                        String key = AESFileUtils.decryptText(groupPubKey, com.dortarex.mixin.app.AppConfig.APP_ENCRYPTO_KEY);
                        // pullKey wraps the existing key for the group.
                        String pullKey = AESFileUtils.encryptText(randomKey, key);

                        bean.setPullKey(pullKey);


                        String content = bean.getContent();
                        messageType = bean.getMessageType();

                        // The encrypted path is sent as the content, and UpdateTask uploads the
                        // file found there.
                        bean.setSendContent(bean.getContent());
                        bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);

                    }
                    // Saved before DEALOVER is posted, so the database row exists when UpdateTask
                    // updates its status.
                    MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
                } catch (Exception e) {

                    // Any error while re-keying or saving stores the message as failed and reports
                    // it. No upload is queued.
                    bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                    MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
                    sendHandler.obtainMessage(FAILED, bean).sendToTarget();
                    dismissDialog();
                    return;
                }

                // DEALOVER is handled on sendHandler's thread, which adds the bean to
                // updateMessages and queues the upload.
                Message message = Message.obtain();
                message.what = DEALOVER;
                message.obj = bean;
                sendHandler.sendMessage(message);
                dismissDialog();
            }
        });


    }


    /**
     * Tells the dialog handler, if one is set, that message preparation is done, using code
     * DATADEALOVER.
     */
    public void dismissDialog() {
        if (mHandler_dialog != null) {
            Message message = mHandler_dialog.obtainMessage();
            message.what = DATADEALOVER;
            message.sendToTarget();
        }
    }

    /**
     * Callbacks run on sendHandler's thread, after the bean's status has been set for finish and
     * fail.
     */
    public interface ForwardSendMsgInterface {
        /**
         * 开始发送时调用
         */
        void onBeginSend(MessageBean messageBean);

        /**
         * 正在发送时调用
         */
        void onSending(MessageBean messageBean);

        /**
         * 发送成功调用
         */
        void onFinish(MessageBean messageBean);

        /**
         * 发送失败调用
         */
        void onFailed(MessageBean messageBean);
    }

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that first builds
     * the manager. Every callback and every task submission happens there.
     */
    private Handler sendHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every case reads the bean from obj.
            MessageBean messageBean = (MessageBean) msg.obj;
            switch (msg.what) {
                /**
                 * 消息开始
                 */
                case BEGIN:
                    // Each callback is skipped when no interface is set.
                    if (sendMessageInterface != null)
                        sendMessageInterface.onBeginSend(messageBean);
                    break;
                /**
                 * 消息发送中
                 */
                case SENDING:
                    if (sendMessageInterface != null)
                        sendMessageInterface.onSending(messageBean);
                    break;
                /**
                 * 消息发送成功
                 */
                case FINISH:
                    // Status is set on the bean before the callback, whatever the bean held
                    // before.
                    messageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
                    if (sendMessageInterface != null)
                        sendMessageInterface.onFinish(messageBean);
                    break;
                /**
                 * 消息发送失败
                 */
                case FAILED:
                    // Set to FAILURE for any failed result, so a RELATIONSHIP_ERROR already on the
                    // bean is overwritten here.
                    messageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                    if (sendMessageInterface != null)
                        sendMessageInterface.onFailed(messageBean);
                    break;

                /**
                 * 更新完成的消息
                 */
                case DEALOVER:
                    // 把对应的消息放入,更新完成消息容器
                    MessageBean sendMessageBean = (MessageBean) msg.obj;
                    // Any earlier entry with the same client ID is replaced, so the task reads the
                    // latest bean.
                    if (updateMessages.containsKey(sendMessageBean.getClientMsgId()))
                        updateMessages.remove(sendMessageBean.getClientMsgId());
                    updateMessages.put(sendMessageBean.getClientMsgId(), sendMessageBean);
                    // The task is added to taskList before submission so stopAllUpdateTask can
                    // reach it while it waits in the queue.
                    UpdateTask task = new UpdateTask(sendMessageBean.getClientMsgId());
                    taskList.add(task);
                    // Queued behind earlier uploads on the executor's single thread.
                    executorService.submit(task);
                    break;
            }
        }
    };

}
