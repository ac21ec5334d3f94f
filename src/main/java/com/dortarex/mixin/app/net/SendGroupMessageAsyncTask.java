/*
 * Encrypts one group chat message and uploads it to the group send endpoint as a multipart form,
 * keeping the locally stored copy's send status in step. doInBackground saves the bean, builds a
 * 16-character random key, wraps it once under the group public key (pullKey) and once under the
 * user's login password (randomKey), and encrypts text in memory or media into a new file.
 * Already-encrypted local-file forwards only re-wrap their existing key. The bean is then stored
 * as PROCESSING and handed to sendMessage, whose callbacks turn the server's errCode into a stored
 * status. updateMessageBean pushes each change out as a Bundle.
 */
package com.dortarex.mixin.app.net;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The task uses only the first bean passed to execute. Its result is that same bean after
 * sendMessage, or null when sendMessage throws.
 */
public class SendGroupMessageAsyncTask extends AsyncTask<MessageBean, Integer, MessageBean> {

    private AppContext ac = null;
    public static Handler mHandler;
    /**
     * Read once in the constructor for the current login user. It is the AES key that wraps
     * randomKey for the sender's own copy and unwraps it again when a local file is forwarded.
     */
    private String password = "";
    private int DATADEALOVER = 10;
    /**
     * Holds the content length of the most recently built multipart body.
     */
    private long totalSize;
    private FriendGroupDB groupDB;
    private GroupMessageDb messageDb;
    private FeedErrorBackDb feedBackDb;


    /**
     * The password lookup uses ac.getLoginUserId() at construction time, so the task encrypts for
     * whichever user is logged in when it is created.
     */
    public SendGroupMessageAsyncTask() {
        ac = AppContext.getApplication();
        groupDB = new FriendGroupDB(ac);
        messageDb = new GroupMessageDb(ac);
        feedBackDb = new FeedErrorBackDb(ac);
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
    }

    @Override
    protected MessageBean doInBackground(MessageBean... sendContent) {
        // Further arguments are ignored. Executing with no argument throws
        // ArrayIndexOutOfBoundsException here.
        MessageBean bean = sendContent[0];
        // Stores the bean before any encryption. The failure paths and the later PROCESSING save
        // call the same method again with the updated bean.
        MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
        // getServerTime is scaled by 1000 and added to the local clock as an offset. A value of 3
        // makes the update time now plus 3000 ms.
        long serverTime = ac.getServerTime() * 1000L;
        long currentTime = System.currentTimeMillis();
        long currentSendTime = currentTime + serverTime;
        bean.setUpdateTime(currentSendTime);
        // Only unencrypted beans get a fresh key. Encrypted beans keep their existing keys and go
        // to the else branch.
        if (bean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.value) {
            // Any exception from key lookup, key wrapping or content encryption marks the bean
            // FAILURE, saves it again and returns it without sending.
            try {
                //生成随机密钥
                String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
                //取出对方的公钥
                String circleKey = groupDB.getGroupPubKey(bean.getGroupID(),bean.getUserId());
                //获取解密的key
                String Key = AESFileUtils.decryptText(circleKey, AppConfig.APP_ENCRYPTO_KEY);
                //利用公钥加密相应的内容
                String pullKey = AESFileUtils.encryptText(randomKey, Key);
                //用户登录密码加密随机密钥
                bean.setRandomKey(AESFileUtils.encryptText(randomKey, password));
                bean.setPullKey(pullKey);
                String content = bean.getContent();
                String messageType = bean.getMessageType();
                // Every type other than voice, picture, video and local file is encrypted as a
                // string. Those four types have their file encrypted instead.
                if (!(EnumType.MessageType.VOICE.value).equals(messageType) && !(EnumType.MessageType.PICTURE.value).equals(messageType) && !(EnumType.MessageType.VIDEO.value).equals(messageType)&&!(EnumType.MessageType.LOCAL_FILE.value).equals(messageType)) {
                    // A NOTIFY message encrypts its content as it is and always gets the GIF file
                    // type.
                    if ((EnumType.MessageType.NOTIFY.value).equals(messageType)) {
                        bean.setSendContent(AESFileUtils.encryptText(content, randomKey));
                        bean.setFileType(EnumType.SafeFileType.GIF.value);
                    } else {

                        // Content that already holds the link JSON built below is swapped for the
                        // stored linkUrl. A resent link is then parsed from its raw URL instead of
                        // from nested JSON.
                        if(content.contains("content")&&content.contains("title")&&content.contains("linkUrl")){
                            content=bean.getLinkUrl();
                        }
                        // A "url" key in the returned map is the only signal that the text carries
                        // a hyperlink.
                        Map<String,String> map=StringUtils.getLinkUrl(content);
                        //判断是否有超链接
                        if(map.containsKey("url")){

                            // Any exception here, including a failed parseInt of "isvideo", turns
                            // the message back into TEXT. The content is the value it had before
                            // the JSON was assigned.
                            try{
                                Map<String,String> resultMap = StringUtils.getHtmlDetails(content);
                                //这里只考虑获得超链接的情况
                                bean.setMessageType(EnumType.MessageType.LINK.value);
                                //设置文本
                                String linkContent="";
                                if(resultMap.containsKey("text")){
                                    linkContent = resultMap.get("text");
                                    bean.setLinkContent(linkContent);
                                }
                                String linkTitle="";
                                if(resultMap.containsKey("title")){
                                    linkTitle = resultMap.get("title");
                                    bean.setLinkTitle(linkTitle);
                                }
                                String linkUrl="";
                                if(resultMap.containsKey("url")){
                                    linkUrl = resultMap.get("url");
                                    bean.setLinkUrl(linkUrl);
                                }

                                String linkImage="";
                                if(resultMap.containsKey("image")){
                                    linkImage = resultMap.get("image");
                                    bean.setLinkImageURL(linkImage);
                                }
                                String linkDesc="";
                                if(resultMap.containsKey("description")){
                                    linkDesc = resultMap.get("description");
                                    bean.setLinkDescription(linkDesc);
                                }
                                // Without an "isvideo" entry the link's fileType stays -1.
                                int linkType=-1;
                                if(resultMap.containsKey("isvideo")){
                                    String linkTypeStr = resultMap.get("isvideo");
                                    linkType = Integer.parseInt(linkTypeStr);
                                    LogUtil.e("devtag", "linkTypeStr=====" + linkTypeStr);
                                    LogUtil.e("devtag", "linkType=====" + linkType);
                                }
                                bean.setFileType(linkType);
                                // Fields missing from resultMap go in as empty strings. The keys
                                // "content", "title" and "linkUrl" are the ones tested above, so
                                // this JSON takes the linkUrl path if it is sent again.
                                Map<String,Object> jsonMap=new HashMap<String,Object>();
                                jsonMap.put("content",linkContent);
                                jsonMap.put("title",linkTitle);
                                jsonMap.put("linkUrl",linkUrl);
                                jsonMap.put("iconUrl",linkImage);
                                jsonMap.put("urlContent",linkDesc);
                                content= JsonUtil.map2Json(jsonMap);
                                bean.setContent(content);

                            }catch (Exception e){
                                bean.setMessageType(EnumType.MessageType.TEXT.value);
                                bean.setContent(content);

                            }
                        }
                        // Link JSON and plain text are both encrypted with the same randomKey that
                        // was wrapped into pullKey.
                        bean.setSendContent(AESFileUtils.encryptText(content, randomKey));
                    }
                } else {

				/*加密后文件的输出路径*/
                    String path = AppConfig.HOST  + ac.getEchoAccountNo()+ "/MSource/" + "encrypt_"
                            + FileUtils.getFileName(content);

                    // An existing encrypted copy is never overwritten. A second copy of a.jpg
                    // becomes encrypt_<millis>_a.jpg beside encrypt_a.jpg.
                    File f = new File(path);
                    if (f.exists()) {
                        path = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + "encrypt_" + System.currentTimeMillis() + "_" + FileUtils.getFileName(content);
                    }
                    File encryptContent = new File(content);

                    // A missing source file leaves sendContent at its prior value. The existence
                    // check in sendMessage then decides whether sending goes ahead.
                    if (encryptContent.exists()) {
                        AESFileUtils.encryptFile(content, path, randomKey);
                        bean.setSendContent(path);
                    }

                }
            } catch (Exception e) {
                // Keys were already set on the bean before the failure, but only the FAILURE
                // status matters to the caller, which gets the bean back at once.
                e.printStackTrace();
                bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                //修改数据库中的发送状态
                MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
                return bean;
            }
        }else{
            //处理本地文件转发的情况
            if(bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)){
                // The stored randomKey is unwrapped with the login password and re-wrapped under
                // the group key. The group is found by getFriendId, which is also the id sent as
                // "groupID".
                try {
                    //定义一个randomKey接收自己的localKey
                    String randomKey = bean.getRandomKey();
                    //将该randomKey解析出来
                    String decryRandomKey = AESFileUtils.decryptText(randomKey, password);
                    //取出对方的公钥
                    String circleKey = groupDB.getGroupPubKey(bean.getFriendId(),bean.getUserId());
                    //获取解密的key
                    String Key = AESFileUtils.decryptText(circleKey, AppConfig.APP_ENCRYPTO_KEY);
                    //利用公钥加密相应的内容
                    String pullKey = AESFileUtils.encryptText(decryRandomKey, Key);
                    //直接赋值内部的key，不用再次加密
                    bean.setRandomKey(randomKey);
                    // The file is sent as already stored, so its content path becomes sendContent
                    // without being encrypted again.
                    bean.setPullKey(pullKey);
                    //将本地文件标记为文件发送
                    bean.setSendContent(bean.getContent());
                } catch (Exception e) {
                    e.printStackTrace();
                    bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                    //修改数据库中的发送状态
                    MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
                    return bean;
                }
            }

        }

		/*标记内容已经加密*/
        bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
		/*转发消息，默认消息状态发送中*/
        bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
		/*保存消息转发*/
        MessageService.getMessageService(ac).saveGroupMessage(bean, EnumType.SaveType.SEND_MESSAGE.value);
		/*清除加密标志*/
        bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
        // bean1 stays null when sendMessage throws. In that case the FAILURE status is stored and
        // broadcast, and the task returns null.
        MessageBean bean1 = null;
        try {
            // The bean comes back immediately. Its final status is set later by the callbacks
            // given to postWithProgress.
            bean1 = sendMessage(bean);
        } catch (Exception e) {
            e.printStackTrace();
            bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
            MessageService.getMessageService(ac).updateGroupMessageStatus(bean.getClientMsgId(),
                    EnumType.SendStatus.FAILURE.value);
            updateMessageBean(bean);
        }
        return bean1;
    }

    /**
     * Synchronized on the task instance, so calls on one task are serialized. The update time is
     * stamped again just before the request is built.
     */
    private synchronized MessageBean sendMessage(MessageBean sendMessageBean) throws Exception {
        long serverTime = ac.getServerTime() * 1000L;
        long currentSendTime = System.currentTimeMillis() + serverTime;
        sendMessageBean.setUpdateTime(currentSendTime);
        boolean hasFile = false;
        String messageType = sendMessageBean.getMessageType() ;
        // Only these four types upload a file part.
        if(EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.PICTURE.value.equals(messageType)
                || EnumType.MessageType.VIDEO.value.equals(messageType)
                ||EnumType.MessageType.LOCAL_FILE.value.equals(messageType)){
            hasFile = true;
        }
        // The final copy exists for the progress listener. NOTIFY is not among the four types, so
        // NOTIFY messages never report progress.
        final boolean bHasFile=hasFile;
        MultipartBody.Builder params=new MultipartBody.Builder();
        params.setType(MultipartBody.FORM);

        params.addFormDataPart("msgID",sendMessageBean.getClientMsgId());
        params.addFormDataPart("msgType",sendMessageBean.getMessageType());

        // "key" carries the group-wrapped pullKey. The sender's own randomKey is not sent.
        params.addFormDataPart("groupID",String.valueOf(sendMessageBean.getFriendId()));
        params.addFormDataPart("key",sendMessageBean.getPullKey());

        // File metadata fields are added for the four file types and for NOTIFY.
        if(hasFile || messageType.equals(EnumType.MessageType.NOTIFY.value)){
            // hasFile is already false for NOTIFY, so a NOTIFY message sends only the metadata
            // fields and never a file part.
            if(messageType.equals(EnumType.MessageType.NOTIFY.value) && !TextUtils.isEmpty(sendMessageBean.getFileName()) && sendMessageBean.getFileName().toLowerCase().endsWith(".gif")){
                hasFile = false;
            }
            if(hasFile){
                // sendContent is either the encrypted copy made in doInBackground or the forwarded
                // file's path.
                File file = new File(sendMessageBean.getSendContent());
                if(!file.exists()){
                    throw new FileNotFoundException("msgID: " + sendMessageBean.getClientMsgId() + "; content: " + sendMessageBean.getSendContent());
                }
                // The size reported is that of the file on disk, the encrypted copy when one was
                // made.
                sendMessageBean.setFileSize(file.length());
                // A path ending in ".gif" after lowercasing and trimming always gets the GIF type.
                // Other paths are typed by ImageTypeIcon from the path.
                if(!sendMessageBean.getSendContent().toLowerCase().trim().endsWith(".gif")){
                    int fileType =  ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
                    sendMessageBean.setFileType(fileType);
                }else{
                    sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);
                }
                String fileKey="files";
                // The part is named "files". The bean's fileName is preferred, otherwise the name
                // comes from the path, for example "encrypt_a.jpg". The MIME type is guessed from
                // the path.
                params.addFormDataPart(fileKey,TextUtils.isEmpty(sendMessageBean.getFileName()) ? FileUtils.getFileName(sendMessageBean.getSendContent()) : sendMessageBean.getFileName(),
                        RequestBody.create(MediaType.parse(FileUtils.guessMimeType(sendMessageBean.getSendContent())),new File(sendMessageBean.getSendContent())));
            }

            // "fileName" follows the same preference as the file part's name, so a NOTIFY message
            // without a fileName reports the name taken from sendContent.
            if(TextUtils.isEmpty(sendMessageBean.getFileName())){
                params.addFormDataPart("fileName",FileUtils.getFileName(sendMessageBean.getSendContent()));
            }else{
                params.addFormDataPart("fileName",sendMessageBean.getFileName());
            }
            params.addFormDataPart("fileType",String.valueOf(sendMessageBean.getFileType()));
            params.addFormDataPart("fileSize",String.valueOf(sendMessageBean.getFileSize()));
        }
        // The msgType field already holds LOCAL_FILE. Only the local variable is remapped from
        // fileType, so a forwarded picture still gets width and height fields, and voice or video
        // gets timeLength.
        if(EnumType.MessageType.LOCAL_FILE.value.equals(messageType)){
            messageType = ""+ImageTypeIcon.getFileTypeByIntValue(sendMessageBean.getFileType());
        }
        if(EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType)){
            params.addFormDataPart("timeLength",String.valueOf(sendMessageBean.getTimeLength()));
        }else if(EnumType.MessageType.PICTURE.value.equals(messageType)){
            params.addFormDataPart("imageWidth",String.valueOf(sendMessageBean.getImageWidth()));
            params.addFormDataPart("imageHeight",String.valueOf(sendMessageBean.getImageHeight()));
        }else if(EnumType.MessageType.LINK.value.equals(messageType)){
            // LINK is neither a file type nor NOTIFY, so this is its only "fileType" field. It
            // holds the parsed "isvideo" value or -1.
            params.addFormDataPart("fileType",String.valueOf(sendMessageBean.getFileType()));
        }
        // For text this is the ciphertext. For file types it is the local file path.
        params.addFormDataPart("content",sendMessageBean.getSendContent());
        RequestBody requestBody=params.build();
        sendMessageBean.setTotleSize(requestBody.contentLength());
        totalSize=requestBody.contentLength();

        OkGoUtil.postWithProgress(Urls.getInstance().getFRIEND_CIRCLE_SEND_MESSAGE(), requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                MessageBean newMessage=messageDb.getMessageDetailsByMessageId(ac.getLoginUserId(),sendMessageBean.getClientMsgId());
                if (newMessage.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)){
                    updateMessageBean(sendMessageBean);
                    messageDb.updateMessageStatus(sendMessageBean.getClientMsgId(),
                            EnumType.SendStatus.FAILURE.value);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can only be read once, so it is kept as a string before parsing.
                String responseStr=response.body().string();
                Map<?, ?> obj = JsonUtil.json2Map(responseStr);
                // A body that does not parse to a map changes nothing, and the stored status stays
                // PROCESSING.
                if (obj != null) {
                    String errCode = (String) obj.get("errCode");
                    // An expired token leaves the message status alone. It logs out and shows the
                    // forced-exit prompt only when the prompt is not already on top and the user
                    // is still logged in.
                    if (UIConfig.TOKEN_IS_EXPIRED.equals(errCode)) {
                        if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class) && ac.isLogin()) {
                            // 停止推送服务
                            PollingUtils.stopPollingService(ac);
                            // 登出系统
                            ac.logout();
                            ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                            Intent intent2 = new Intent(ac, MsgPromptDialog.class);
                            intent2.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
                            intent2.putExtra("title", ac.getString(R.string.dialog_title));
                            intent2.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
                            //添加该标志位，表示在任意activity都可以启动MsgPromptDialog
                            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            ac.startActivity(intent2);
                        }
                    }else if(UIConfig.FORCED_UPDATE_CODE.equals(errCode)){//客户端需要强制更新
                        // Polling stops on every forced-update reply. The prompt opens only if it
                        // is not already showing.
                        PollingUtils.stopPollingService(ac);
                        if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                            Intent intent2 = new Intent(ac, MsgPromptDialog.class);
                            intent2.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
                            intent2.putExtra("title",  ac.getString(R.string.version_update));
                            intent2.putExtra("content", ac.getString(R.string.system_forced_update_content));
                            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            ac.startActivity(intent2);
                        }
                    } else if (UIConfig.JSON_SUCCESS_CODE.equals(errCode)) {
                        // Success is stored through MessageService and also broadcast so the chat
                        // view refreshes.
                        LogUtil.d("captain", "forward success msg:"+sendMessageBean.getClientMsgId() + "msg decryptStatus" + sendMessageBean.getDecryptStatus());
                        sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
                        updateMessageBean(sendMessageBean);
                        MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                EnumType.SendStatus.SUCCESS.value);
                    }
                    else if(UIConfig.RELATION_SHIP_ERROR.equals(errCode))
                    {
                        // A relationship error is stored but not broadcast, unlike the success and
                        // generic failure branches.
                        sendMessageBean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.value);
                        MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                EnumType.SendStatus.RELATIONSHIP_ERROR.value);
                    }else{
                        // Any other errCode, including an absent one, is stored as FAILURE,
                        // broadcast, and written to the feedback table with the code 5.
                        sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
                        MessageService.getMessageService(ac).updateGroupMessageStatus(sendMessageBean.getClientMsgId(),
                                EnumType.SendStatus.FAILURE.value);
                        updateMessageBean(sendMessageBean);
                        feedBackDb.saveErrorData(ac.getLoginUserId(), errCode, 5);
                    }
                }

            }
        }, new ProgressRequestBody.Listener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength,long speed) {
                // Example: 512 of 2048 bytes written gives (512/2048)*100 = 25. At 100 the
                // broadcast bean already shows SUCCESS before the server replies, while the stored
                // status is still set by onResponse.
                if(bHasFile){
                    int progress =(int)(((float)bytesWritten / contentLength) * 100);
                    if(progress==100){
                        sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
                    }
                    sendMessageBean.setSendProgress(progress);
                    updateMessageBean(sendMessageBean);
                }
            }
        });


        // This is the same object the callbacks keep mutating after the method returns.
        return sendMessageBean;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Nothing consumes the result here. The UI learns of changes only through updateMessageBean.
     */
    @Override
    protected void onPostExecute(MessageBean result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * mHandler is static, so the last handler set is shared by every instance.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    /**
     * Called from the background thread, the network callbacks and the progress listener. It
     * passes the whole bean under "messageBean" with the action
     * "action.refresh.friend.chat.progress".
     */
    public void updateMessageBean(MessageBean sendMessageBean){
        Bundle data = new Bundle();
        data.putSerializable("messageBean", sendMessageBean);
        UIHelper.startRefreshData(AppContext.getApplication(), data, "action.refresh.friend.chat.progress");
    }
}
