/*
 * Encrypts outgoing group chat messages and uploads them one at a time as multipart form posts,
 * reporting progress and outcome back to the UI. A message enters through startUpdate:
 * EntryMessage encrypts it on a cached pool thread, saves it, and posts it to sendHandler with
 * ENCRYPT. The handler adds the bean to updateMessages and submits an UpdateTask to a
 * single-thread executor, so uploads run in submission order. Each task posts BEGIN, FINISH,
 * FAILED or GROUPDELET to sendHandler, which forwards them to the registered SendMessageInterface,
 * while progress goes to the separately set mHandler. stopAllUpdateTask stops tasks, shuts the
 * executor down and drops the singleton, so the next getInstance builds a fresh manager.
 */
package com.dortarex.mixin.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.inteface.SendMessageInterface;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * One shared instance whose queue, task list and handlers are touched from three places: the
 * cached pool thread that encrypts, the single executor thread that uploads, and the thread owning
 * sendHandler's Looper.
 */
@SuppressLint("HandlerLeak")
public class SendGroupMessageManager {

    /**
     * Set lazily by getInstance and cleared by stopAllUpdateTask.
     */
    private static SendGroupMessageManager instance;
    /**
     * Lock held only while the instance is constructed.
     */
    private static final Object syncObj = new Object();
    /**
     * Optional receiver for progress and final-state updates from UpdateTask.update, each sent
     * with obj set to the bean and the default what of 0; while null those updates are dropped.
     */
    private Handler mHandler;
    private Context mContext;

    /**
     * Codes for sendHandler's switch; each must stay distinct because handleMessage dispatches on
     * them.
     */
    private final int BEGIN = 0;
    private final int SENDING = 1;
    private final int FINISH = 2;
    private final int FAILED = 3;
    /**
     * Posted by EntryMessage once a bean is ready; tells sendHandler to queue it for upload.
     */
    private final int ENCRYPT = 4;
    private final int GROUPDELET = 5;
    private static final int RETRY_TIME = 0;// 发送消息重试次数

    /**
     * Beans waiting for or under upload; added on the handler thread and removed on the send
     * thread, hence the synchronized wrapper. Each task finds its bean here by clientMsgId.
     */
    private List<MessageBean> updateMessages = Collections.synchronizedList(new ArrayList<MessageBean>());// 待发送的消息
    /**
     * Guarded by its own monitor in every access, so stopAllUpdateTask can stop tasks while others
     * are being added or removed.
     */
    private ArrayList<UpdateTask> taskList = new ArrayList<UpdateTask>();// 正在执行的任务列表
    private FriendGroupDB groupDB; // 数据库访问对象
    private GroupMessageDb messageDb;
    /**
     * After shutdownNow in stopAllUpdateTask it accepts no more tasks, which is why the ENCRYPT
     * case checks isShutdown.
     */
    private ExecutorService executorService; // 线程池
    private FeedErrorBackDb feedBackDb = null; // 异常返回处理数据库对象
    private AppContext ac = null;
    /**
     * Session key: wraps each message's random key for local storage and unwraps it again when a
     * local file is re-sent, so it must be set through setPassWd before startUpdate.
     */
    private String password = ""; // 会话密钥

    /**
     * The field initializer for sendHandler also runs here, so the Handler binds to the Looper of
     * the thread that first calls getInstance.
     */
    private SendGroupMessageManager() {
        ac = AppContext.getApplication();
        groupDB = new FriendGroupDB(ac);
        messageDb = new GroupMessageDb(ac);
        feedBackDb = new FeedErrorBackDb(ac);
        executorService = Executors.newFixedThreadPool(1); // 单线程依次执行发送任务
    }

    /**
     * Creates the manager on first use, and again after stopAllUpdateTask has cleared instance,
     * giving a new executor and new database helpers.
     */
    public static SendGroupMessageManager getInstance() {
        if (instance == null) {
            synchronized (syncObj) {
                instance = new SendGroupMessageManager();
            }
        }
        return instance;

    }

    public void setPassWd(String password) {
        this.password = password;
    }

    /**
     * Target for per-message progress updates; cleared again by Retset.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setSendMessageInterface(SendMessageInterface sendMessageInterface) {
        this.sendMessageInterface = sendMessageInterface;
    }

    /**
     * Detaches the UI: drops the callback and removes pending messages from mHandler. Tasks
     * already running keep going, but their callbacks are skipped because sendHandler and update
     * both check for null.
     */
    public void Retset() {
        if (sendMessageInterface != null) {
            sendMessageInterface = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Returns at once; the upload starts only after encryption finishes and the ENCRYPT message
     * reaches sendHandler.
     */
    public void startUpdate(MessageBean messageBean) {
        EntryMessage(messageBean); // 初始化信息（加密）,下一步发送
    }

    /**
     * Skips EntryMessage, so the bean is queued with whatever sendContent, pullKey and send status
     * it already carries.
     */
    public void startUpdatePictures(MessageBean messageBean) {
        updateMessages.add(messageBean);
        UpdateTask task = new UpdateTask(messageBean.getClientMsgId());
        synchronized (taskList) {
            taskList.add(task);
        }
        executorService.submit(task);
    }

    /**
     * 停止所有发送任务并释放单例
     */
    public void stopAllUpdateTask() {
        // stopTask only clears the flag; a task that has not started exits at its first loop
        // check, while one mid-upload finishes its current pass.
        synchronized (taskList) {
            while (taskList.size() != 0) {
                UpdateTask task = taskList.get(0);
                task.stopTask();
                taskList.remove(0);
            }
        }
        // Interrupts the running upload thread and discards tasks not yet started.
        executorService.shutdownNow();
        // Clearing the singleton makes the next getInstance build a fresh manager instead of
        // reusing the shut-down executor.
        if (instance != null) {
            instance = null;
            System.gc();
        }
    }

    private void removeTask(UpdateTask task) {
        synchronized (taskList) {
            taskList.remove(task);
        }
    }

    /**
     * Uploads one message identified by clientMsgId. Every branch of a pass ends the loop except
     * the catch path when the database already records the message as sent; then the loop runs
     * once more and, since the bean's status is no longer PROCESSING, records SUCCESS.
     */
    class UpdateTask implements Runnable {

        private String updateMessageId;
        /**
         * Loop condition; set true on creation and cleared by stopTask or by the terminal branches
         * of run.
         */
        private boolean isWorking = false;

        public UpdateTask(String messageId) {
            isWorking = true;
            this.updateMessageId = messageId;
        }

        /**
         * Checked only at the top of each pass, so it does not cut off a post already in flight.
         */
        public void stopTask() {
            isWorking = false;
        }

        /**
         * Sends the bean to the UI's mHandler, used both for upload progress and for the final
         * state.
         */
        public void update(MessageBean updateBean) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.obj = updateBean;
                msg.sendToTarget();
            }
        }

        /**
         * Routes status codes through sendHandler so SendMessageInterface callbacks run on that
         * handler's thread; obj is left unset when bean is null.
         */
        public void updateInterface(int what, MessageBean bean) {
            Message msg = sendHandler.obtainMessage();
            msg.what = what;
            if (bean != null) {
                msg.obj = bean;
            }
            msg.sendToTarget();
        }

        @Override
        public void run() {
            // Locates the queued bean whose clientMsgId matches this task.
            int position = 0;
            for (int i = 0; i < updateMessages.size(); i++) {
                MessageBean message = updateMessages.get(i);
                if (updateMessageId.equals(message.getClientMsgId())) {
                    position = i;
                    break;
                }
            }
            MessageBean sendMessageBean = updateMessages.get(position);
            while (isWorking) {
                // Holds the manager-wide obj monitor for a whole send pass.
                synchronized (obj) {
                    updateInterface(BEGIN, sendMessageBean);

                    // Offline: the full bean is saved with FAILURE through saveGroupMessage,
                    // unlike the server-result branches below, which only update the stored
                    // status.
                    if (!NetworkHelper.isNetConnected(ac)) {
                        sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                        MessageService.getMessageService(ac).saveGroupMessage(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
                        updateInterface(FAILED, sendMessageBean); // 通知界面更新状态
                        removeTask(this);
                        isWorking = false;
                        break;
                    } else {

                        // Only PROCESSING messages are uploaded; any other status goes to the else
                        // branch at the end, which records the message as sent.
                        if (sendMessageBean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
                            String messageType = sendMessageBean.getMessageType();
                            // Voice, picture, video and local-file messages carry a file part and
                            // report progress.
                            boolean hasFile = EnumType.MessageType.VOICE.value.equals(messageType)
                                    || EnumType.MessageType.PICTURE.value.equals(messageType)
                                    || EnumType.MessageType.VIDEO.value.equals(messageType)
                                    || EnumType.MessageType.LOCAL_FILE.value.equals(messageType);
                            // Final copy of hasFile for the progress listener, since an anonymous
                            // class can only capture effectively final locals and hasFile is
                            // reassigned below.
                            final boolean fileFlag = hasFile;
                            try {
                                // 参数
                                MultipartBody.Builder params = new MultipartBody.Builder();
                                // Fields sent for every type; key carries the pullKey, the random
                                // key wrapped with the group key, and groupID is taken from
                                // friendId.
                                params.setType(MultipartBody.FORM)
                                        .addFormDataPart("msgID", sendMessageBean.getClientMsgId())
                                        .addFormDataPart("msgType", sendMessageBean.getMessageType())
                                        .addFormDataPart("key", sendMessageBean.getPullKey())
                                        .addFormDataPart("groupID", String.valueOf(sendMessageBean.getFriendId()));
                                // File metadata for file types and NOTIFY. A NOTIFY message sends
                                // fileName, fileSize and fileType but no file part.
                                if (hasFile || messageType.equals(EnumType.MessageType.NOTIFY.value)) {
                                    if (messageType.equals(EnumType.MessageType.NOTIFY.value)) {
                                        if (!TextUtils.isEmpty(sendMessageBean.getFileName())) {
                                            if (sendMessageBean.getFileName().toLowerCase().endsWith(".gif")) {
                                                hasFile = false;
                                            }
                                        }
                                    }
                                    if (hasFile) {
                                        File file = new File(sendMessageBean.getSendContent());
                                        // A missing file throws here, which the catch below turns
                                        // into a FAILURE result.
                                        if (!file.exists()) {
                                            throw new FileNotFoundException("msgID: " + sendMessageBean.getClientMsgId() + "; content: " + sendMessageBean.getSendContent());
                                        }
                                        // Size of the file actually sent, which for encrypted
                                        // media is the encrypted copy.
                                        sendMessageBean.setFileSize(file.length());
                                        int fileType;
                                        // A path ending in .gif, ignoring case and surrounding
                                        // spaces, is tagged as GIF; any other path is typed by
                                        // ImageTypeIcon from its name.
                                        if(!sendMessageBean.getSendContent().toLowerCase().trim().endsWith(".gif")){
                                            fileType = ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
                                            sendMessageBean.setFileType(fileType);
                                        }else{
                                            sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);
                                        }
                                        // The part's filename is the bean's fileName when set,
                                        // otherwise the last name in the path; the MIME type is
                                        // guessed from the path.
                                        params.addFormDataPart("files", TextUtils.isEmpty(sendMessageBean.getFileName()) ? FileUtils.getFileName(sendMessageBean.getSendContent()) : sendMessageBean.getFileName(),
                                                RequestBody.create(MediaType.parse(FileUtils.guessMimeType(sendMessageBean.getSendContent())), new File(sendMessageBean.getSendContent())));
                                    }
                                    // Same fallback as the file part: the bean's fileName if set,
                                    // else the name taken from the path.
                                    if (TextUtils.isEmpty(sendMessageBean.getFileName())){
                                        params.addFormDataPart("fileName", FileUtils.getFileName(sendMessageBean.getSendContent()));
                                        String fileName = FileUtils.getFileName(sendMessageBean.getSendContent());
                                        LogUtil.i("fileDebug",fileName);
                                    }
                                    else{
                                        params.addFormDataPart("fileName", sendMessageBean.getFileName());
                                    }
                                    params.addFormDataPart("fileSize", String.valueOf(sendMessageBean.getFileSize()))
                                            .addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
                                }
                                // Only the local messageType changes: msgType was already sent
                                // with LOCAL_FILE, but the checks below now use the category
                                // mapped from fileType, so a local file mapped to one of those
                                // values gets the matching extra fields.
                                if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
                                    messageType = ImageTypeIcon.getFileTypeByIntValue(sendMessageBean.getFileType()) + "";
                                }
                                // Extra fields per type: duration for voice and video, dimensions
                                // for pictures, fileType for links.
                                if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType)) {
                                    params.addFormDataPart("timeLength", String.valueOf(sendMessageBean.getTimeLength()));
                                } else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
                                    params.addFormDataPart("imageWidth", String.valueOf(sendMessageBean.getImageWidth()))
                                            .addFormDataPart("imageHeight", String.valueOf(sendMessageBean.getImageHeight()));
                                } else if (EnumType.MessageType.LINK.value.equals(messageType)) {
                                    params.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
                                }
                                // sendContent: the encrypted text for text, link and notify
                                // messages, or the local file path for file messages.
                                params.addFormDataPart("content", sendMessageBean.getSendContent());
                                RequestBody requestBody = params.build();
                                // Total size of the whole multipart body, boundaries and every
                                // part included, not just the file.
                                sendMessageBean.setTotleSize(requestBody.contentLength());
                                // Blocks this send thread until the server replies; the JSON reply
                                // is turned into a map for the errCode checks below.
                                Map<?, ?> resultMap = JsonUtil.json2Map(OkGoUtil.postWithProgress(Urls.getInstance().getFRIEND_CIRCLE_SEND_MESSAGE(), requestBody, new ProgressRequestBody.Listener() {
                                    @Override
                                    public void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed) {
                                        // Only file messages report progress. Example: 512000 of
                                        // 1024000 bytes written gives (512000/1024000)*100 = 50.
                                        if (fileFlag) {
                                            int progress = (int) (((float) bytesWritten / contentLength) * 100);
                                            sendMessageBean.setSendProgress(progress);
                                            update(sendMessageBean);
                                        }
                                    }
                                }));
                                // No parsable reply counts as a failed send; only the stored
                                // status is changed.
                                if (resultMap == null) {
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
                                    update(sendMessageBean);
                                    updateInterface(FAILED, sendMessageBean);
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    isWorking = false;
                                    break;
                                }
                                String key = (String) resultMap.get("errCode");
                                // Expired token: the message is marked failed and, unless the
                                // prompt dialog is already on top and only for a logged-in user,
                                // polling stops, the user is logged out, screen lock is turned off
                                // and a forced-exit dialog opens.
                                if (UIConfig.TOKEN_IS_EXPIRED.equals(key)) { // 账号异常，需重新登录
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                                        if (ac.isLogin()) {
                                            PollingUtils.stopPollingService(ac);
                                            ac.logout();
                                            ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                                            Intent intent = new Intent(ac, MsgPromptDialog.class);
                                            intent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
                                            intent.putExtra("title", ac.getString(R.string.dialog_title));
                                            intent.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
                                            // NEW_TASK is required because the dialog is started
                                            // from the application context, not from an Activity.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            ac.startActivity(intent);
                                        }
                                    }
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    // Returns from run directly, ending the task without going
                                    // through isWorking.
                                    return;
                                } else if (UIConfig.FORCED_UPDATE_CODE.equals(key)) { // 强制更新
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    PollingUtils.stopPollingService(ac);
                                    if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                                        Intent intent = new Intent(ac, MsgPromptDialog.class);
                                        intent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
                                        intent.putExtra("title", ac.getString(R.string.version_update));
                                        intent.putExtra("content", ac.getString(R.string.system_forced_update_content));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        ac.startActivity(intent);
                                    }
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    return;
                                } else if (key.equals("1508")) { // 群已删除
                                    updateInterface(GROUPDELET, sendMessageBean);
                                    update(sendMessageBean);
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    isWorking = false;
                                    break;
                                } else if (key.equals(UIConfig.JSON_SUCCESS_CODE)) { // 发送成功
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.SUCCESS.value);
                                    updateInterface(FINISH, sendMessageBean);
                                    update(sendMessageBean);
                                    LogUtil.i("sendDebug", "----------------------send - local file - succ");
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    break;
                                } else if (key.equals(UIConfig.RELATION_SHIP_ERROR)) { // 聊天关系解除
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.value);
                                    update(sendMessageBean);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.RELATIONSHIP_ERROR.value);
                                    updateInterface(FAILED, sendMessageBean);
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    break;
                                } else {
                                    sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
                                    update(sendMessageBean);
                                    updateInterface(FAILED, sendMessageBean);
                                    feedBackDb.saveErrorData(ac.getLoginUserId(), key, 4);
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                                MessageBean messageBean = messageDb.getMessageDetailsByMessageId(ac.getLoginUserId(), sendMessageBean.getClientMsgId());
                                if (!messageBean.getSendStatus().equals(EnumType.SendStatus.SUCCESS.value)) {
                                    update(sendMessageBean);
                                    updateInterface(FAILED, sendMessageBean); // 通知界面更新状态
                                    MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
                                    updateMessages.remove(sendMessageBean);
                                    removeTask(this);
                                    isWorking = false;
                                }
                                // 任务仍在执行时重新尝试发送
                            }
                        } else {
                            // A bean that reaches the task in a status other than PROCESSING is
                            // treated as sent: the full bean is saved as SUCCESS and FINISH is
                            // reported.
                            sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
                            MessageService.getMessageService(ac).saveGroupMessage(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
                            updateInterface(FINISH, sendMessageBean);
                            updateMessages.remove(sendMessageBean);
                            removeTask(this);
                            isWorking = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * UI callback target used by sendHandler; while null, status callbacks are dropped.
     */
    private SendMessageInterface sendMessageInterface = null;

    // 消息加密
    public void EntryMessage(final MessageBean bean) {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // 判断消息加密类型（否/是）
                if (bean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.value) {
                    // 消息加密
                    try {
                        // A per-message 16-character key encrypts the content and is itself
                        // wrapped twice: with the group key as pullKey for the server and with the
                        // session password as randomKey for local storage.
                        String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
                        // The group key is stored encrypted under APP_ENCRYPTO_KEY and is
                        // unwrapped before use.
                        String circleKey = groupDB.getGroupPubKey(bean.getGroupID(), bean.getUserId());// 从库中查询加密存储的群公钥
                        String Key = AESFileUtils.decryptText(circleKey, AppConfig.APP_ENCRYPTO_KEY);// 调用方法解密群公钥
                        String pullKey = AESFileUtils.encryptText(randomKey, Key);// 用群公钥加密随机密钥
                        bean.setRandomKey(AESFileUtils.encryptText(randomKey, password)); // 存数据库

                        bean.setPullKey(pullKey);// 发送给服务器
                        // 消息加密处理
                        String content = bean.getContent();
                        String messageType = bean.getMessageType();
                        if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.PICTURE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType)) {
                            // Encrypted media is written to an encrypt_ copy under the account's
                            // MSource folder; if that name is taken, the current milliseconds are
                            // inserted, e.g. encrypt_<millis>_a.jpg, so an earlier copy is not
                            // overwritten.
                            String outFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/encrypt_" + FileUtils.getFileName(content);
                            File file = new File(outFilePath);
                            if (file.exists()) {
                                outFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/encrypt_" + System.currentTimeMillis() + "_" + FileUtils.getFileName(content);
                            }
                            File file1 = new File(content);
                            // If the source file is missing, no copy is made and sendContent is
                            // left as it was.
                            if (file1.exists()) {
                                AESFileUtils.encryptFile(content, outFilePath, randomKey);// 加密当前发送的文件
                                bean.setSendContent(outFilePath);
                            }
                        } else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
                            // 调用方法加密当前发送消息,消息使用的是客户端生成的随机密钥
                            bean.setSendContent(AESFileUtils.encryptText(content, randomKey));
                            // NOTIFY content is encrypted as text and always tagged with the GIF
                            // file type.
                            bean.setFileType(EnumType.SafeFileType.GIF.value);
                        } else {
                            // Content that already looks like a link JSON built below is replaced
                            // by the stored linkUrl so the URL is parsed again rather than the
                            // JSON.
                            if (content.contains("content") && content.contains("title") && content.contains("linkUrl")) {
                                content = bean.getLinkUrl();
                            }
                            // Only content in which a URL is found becomes a link message;
                            // getHtmlDetails fetches the page details, and any failure there falls
                            // back to a TEXT message.
                            Map<String, String> map = StringUtils.getLinkUrl(content);
                            if (map.containsKey("url")) {
                                String linkDescription;// 描述
                                String linkContent;    // 内容
                                String linkTitle;      // 标题
                                String linkUrl;        // 地址
                                String linkImage;      // 预览图
                                try {
                                    Map<String, String> resultMap = StringUtils.getHtmlDetails(content);
                                    bean.setMessageType(EnumType.MessageType.LINK.value);// 链接
                                    linkContent = "";
                                    if (resultMap.containsKey("text")) {
                                        linkContent = resultMap.get("text");
                                        bean.setLinkContent(linkContent);
                                    }
                                    linkTitle = "";
                                    if (resultMap.containsKey("title")) {
                                        linkTitle = resultMap.get("title");
                                        bean.setLinkTitle(linkTitle);
                                    }

                                    linkUrl = "";
                                    if (resultMap.containsKey("url")) {
                                        linkUrl = resultMap.get("url");
                                        bean.setLinkUrl(linkUrl);
                                    }

                                    linkImage = "";
                                    if (resultMap.containsKey("image")) {
                                        linkImage = resultMap.get("image");
                                        bean.setLinkImageURL(linkImage);
                                    }

                                    linkDescription = "";
                                    if (resultMap.containsKey("description")) {
                                        linkDescription = resultMap.get("description");
                                        bean.setLinkDescription(linkDescription);
                                    }

                                    // -1 when the page details have no isvideo entry; a
                                    // non-numeric value throws and the catch turns the message
                                    // back into TEXT.
                                    int linkType = -1;
                                    if (resultMap.containsKey("isvideo")) {
                                        String linkTypeStr = resultMap.get("isvideo");
                                        linkType = Integer.parseInt(linkTypeStr);
                                        LogUtil.e("linkDebug", "linkTypeStr=====" + linkTypeStr);
                                        LogUtil.e("linkDebug", "linkType=====" + linkType);
                                    }
                                    bean.setFileType(linkType);
                                    // These keys match the ones the contains check above looks
                                    // for, so a re-sent link is recognised.
                                    Map<String, Object> jsonMap = new HashMap<>();
                                    jsonMap.put("content", linkContent);
                                    jsonMap.put("title", linkTitle);
                                    jsonMap.put("linkUrl", linkUrl);
                                    jsonMap.put("iconUrl", linkImage);
                                    jsonMap.put("urlContent", linkDescription);
                                    content = JsonUtil.map2Json(jsonMap);
                                    bean.setContent(content);
                                } catch (Exception e) {
                                    bean.setMessageType(EnumType.MessageType.TEXT.value);
                                    bean.setContent(content);
                                }
                            }
                            // 设置发送给服务器的加密数据
                            // 调用方法加密当前发送消息,消息使用的是客户端生成的随机密钥
                            bean.setSendContent(AESFileUtils.encryptText(content, randomKey));
                        }
                        // The fully prepared bean is saved as ENCRYPTION before it is handed to
                        // the send queue.
                        bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
                        MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);// 存DB
                    } catch (Exception e) {
                        // 保存发送失败状态
                        bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                        MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
                        return;
                    }
                } else {
                    // 如果为本地文件，则加密随机密码和群密钥
                    if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
                        // A local file is sent as stored: its content is not re-encrypted, only
                        // its random key is unwrapped with the session password and rewrapped with
                        // this group's key into a new pullKey.
                        try {
                            String randomKey = bean.getRandomKey(); // 随机密钥
                            String decryRandomKey = AESFileUtils.decryptText(randomKey, password);// 通过会话密钥解密随机密钥
                            String circleKey = groupDB.getGroupPubKey(bean.getFriendId(), bean.getUserId());// 查询加密存储的群密钥
                            String Key = AESFileUtils.decryptText(circleKey, AppConfig.APP_ENCRYPTO_KEY);// 解密群密钥
                            String pullKey = AESFileUtils.encryptText(decryRandomKey, Key);// 通过解密后的随机密钥和群密钥，加密得到新的pullKey
                            bean.setRandomKey(randomKey);
                            bean.setPullKey(pullKey);
                            bean.setSendContent(bean.getContent());
                        } catch (Exception e) {
                            // 保存发送失败状态
                            bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                            MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
                            e.printStackTrace();
                            return;
                        }
                        bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
                        MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);// 存DB
                    }
                }
                // Reset after the database copy was saved as ENCRYPTION, so the bean handed to the
                // send queue reads NO_ENCRYPTION in memory.
                bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
                // Hands the bean to sendHandler's thread, where it is queued and submitted for
                // upload.
                Message msg = Message.obtain();
                msg.what = ENCRYPT;
                msg.obj = bean;
                sendHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created the manager. Status codes become SendMessageInterface calls; ENCRYPT queues the bean
     * for upload.
     */
    private Handler sendHandler = new Handler() {
        public void handleMessage(Message msg) {
            MessageBean message = (MessageBean) msg.obj;
            switch (msg.what) {
                case BEGIN:
                    if (sendMessageInterface != null) {
                        sendMessageInterface.onBeginSend(message);
                    }
                    break;
                case SENDING:
                    if (sendMessageInterface != null) {
                        sendMessageInterface.onSending();
                    }
                    break;
                case FINISH:
                    if (sendMessageInterface != null) {
                        sendMessageInterface.onFinish(message);
                    }
                    break;
                case FAILED:
                    if (sendMessageInterface != null) {
                        sendMessageInterface.onFailed(message);
                    }
                    break;
                case GROUPDELET:
                    if (sendMessageInterface != null) {
                        sendMessageInterface.onGroupDeleted(message);
                    }
                    break;
                case ENCRYPT:
                    // Once the executor is shut down, submit would reject the task, so a bean that
                    // finishes encryption after stopAllUpdateTask is dropped here.
                    if (executorService.isShutdown()) {
                        break;
                    }
                    // The task is registered in taskList before submission so stopAllUpdateTask
                    // can reach it even before it starts.
                    MessageBean bean2 = (MessageBean) msg.obj;
                    updateMessages.add(bean2);
                    UpdateTask task = new UpdateTask(bean2.getClientMsgId());
                    synchronized (taskList) {
                        taskList.add(task);
                    }
                    executorService.submit(task);
                    break;
            }
        }
    };

    /**
     * Monitor that each UpdateTask holds for one whole send pass.
     */
    Object obj = new Object();
}
