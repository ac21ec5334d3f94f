/*
 * Forwards already-encrypted chat items to a friend or to the assistant account. getMessageBean or
 * startUpdateFile passes a MessageBean to dealMessage, which runs on a cached-pool thread, derives
 * the pull key, prepares the send content, saves the row and then posts DEALOVER to sendHandler.
 * sendHandler stores the bean in updateMessages under its client id and submits an UpdateTask to a
 * one-thread executor, so uploads run one at a time. Each task posts a multipart form, writes the
 * resulting status to the database and reports BEGIN, FINISH or FAILED through sendHandler to the
 * ForwardSendMsgInterface callback. Upload progress goes to mForwardHandler, and mHandler_dialog
 * receives DATADEALOVER when preparation ends.
 */
package com.dortarex.mixin.friend.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.db.MessageDb;
import com.dortarex.mixin.app.db.PersonalDb;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Used as a process-wide singleton through getInstance. The sendHandler field is built with the
 * no-argument Handler constructor during construction, so the first getInstance call must come
 * from a thread with a Looper. Handler messages are then delivered on that thread.
 */
public class SafeForwardManager extends BaseActivity {
	// 线程池
	private ExecutorService executorService;
	/**
	 * Held around the whole body of UpdateTask.run, so two upload passes never overlap even if
	 * more than one task runs.
	 */
	Object lock = new Object();//线程锁

	/**
	 * BEGIN through DEALOVER are the what codes understood by sendHandler. DEALOVER marks a bean
	 * that dealMessage has finished preparing and that is ready to be queued for upload.
	 */
	private final int BEGIN = 0;
	private final int SENDING = 1;
	private final int FINISH = 2;
	private final int FAILED = 3;
	private final int DEALOVER = 4;
	/**
	 * The what code sent to mHandler_dialog by dismissDialog. It is kept separate from the
	 * sendHandler codes.
	 */
	private int DATADEALOVER = 10;

	private PersonalDb personalDb;
	private FriendGroupDB groupDB;
	private MessageDb messageDb;
	private FeedErrorBackDb feedBackDb;
	/**
	 * Set to the built request body's length before each upload.
	 */
	private long totalSize;
	// 待发送的消息
	private Map<String, MessageBean> updateMessages = Collections.synchronizedMap(new HashMap<String, MessageBean>());
	// 线程任务列表
	private ArrayList<UpdateTask> taskList = new ArrayList<UpdateTask>();
	/**
	 * The application context. It supplies the login user id, the server time offset, network
	 * checks, and the target for any Activity started from a worker thread.
	 */
	private AppContext ac = null;
	/**
	 * The login base password of the user who was logged in when the singleton was built.
	 * dealMessage uses it as the AES key that unwraps and rewraps each message's random key.
	 */
	private String password = "";
	/**
	 * Set from outside through setmHandler_dialog. When it is null, dismissDialog does nothing.
	 */
	public Handler mHandler_dialog; //关闭dialog
	/**
	 * Holds 0. stopAllUpdateTask uses it as the index it removes from, so tasks are popped from
	 * the head of taskList.
	 */
	private static final int RETRY_TIME = 0;
	/**
	 * Receives a message carrying the bean on every progress tick, and also after an upload
	 * exception. Its what field is left at the default.
	 */
	public  Handler  mForwardHandler;//转存handler
	public ForwardSendMsgInterface sendMessageInterface=null;

	private static SafeForwardManager instance;
	private static final Object syncObj = new Object();

	/**
	 * Opens the database helpers on the application context and reads the password once. A
	 * single-thread pool is used so queued UpdateTasks upload strictly in submission order.
	 */
	private SafeForwardManager() {
		ac = AppContext.getApplication();
		personalDb = new PersonalDb(ac);
		groupDB = new FriendGroupDB(ac);
		messageDb = new MessageDb(ac);
		feedBackDb = new FeedErrorBackDb(ac);

		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		executorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * Returns the shared manager and builds it on first use. After stopAllUpdateTask sets instance
	 * to null, the next call creates a fresh manager with a new executor and handler.
	 */
	public static SafeForwardManager getInstance() {
		if (instance == null) {
			synchronized (syncObj) {
				instance = new SafeForwardManager();
			}
		}
		return instance;
	}

	public  void setSendMessageInterface(ForwardSendMsgInterface SendMessageInterface){
		sendMessageInterface=SendMessageInterface;
	}
	/**
	 * Detaches the callback and both handlers. removeCallbacksAndMessages(null) drops anything
	 * already queued to them, so a closing screen receives no late progress or dialog messages.
	 * Tasks that are still running keep working but report to null targets.
	 */
	public void Retset(){
		if(sendMessageInterface!=null){
			sendMessageInterface=null;
		}
		if (mForwardHandler!=null){
			mForwardHandler.removeCallbacksAndMessages(null);
			mForwardHandler=null;
		}
		if (mHandler_dialog!=null){
			mHandler_dialog.removeCallbacksAndMessages(null);
			mHandler_dialog=null;
		}
	}
	public void setmHandler_dialog(Handler handler){
		mHandler_dialog=handler;
	}
	/**
	 * 设置接收转发进度的handler
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		mForwardHandler = handler;
	}

	/**
	 * 向线程池继续加入转发项目
	 * 转发好友
	 * */
	public void startUpdate(Chat chat,SafeFile safeFile){
		getMessageBean(chat,safeFile);

	}
	/**
	 * 向线程池继续加入转发项目
	 * 转发好友
	 * */
	public void startUpdateFile(MessageBean messageBean){
		dealMessage(messageBean);

	}

	/**
	 * 停止所有转发线程
	 */
	public void stopAllUpdateTask() {
		synchronized (taskList) {
			while (taskList.size() != 0) {
				UpdateTask task = taskList.remove(RETRY_TIME);
				task.stopTask();
			}
		}
		executorService.shutdownNow();
		if (instance != null) {
			instance = null;
			System.gc();
		}
	}

	/*******************************************************************************************************************************
	 * 转发好友
	 */
	// 封装MessageBean 消息实体 
	public void getMessageBean(final Chat chat,final SafeFile safeFile) {// 封装消息体
		final long loginUserId = ac.getLoginUserId();
		final MessageBean bean = new MessageBean();
		long friendId = chat.getFriendId();
		// When the login user is the chat's fromId, the sides are copied as they are. Otherwise
		// they are swapped: the bean's fromId takes the chat's friendId and its friendId takes the
		// chat's fromId.
		if (loginUserId == chat.getFromId()) {
			bean.setFromId(chat.getFromId());
			bean.setNickName(chat.getNickName());
			bean.setAvatar(chat.getAvatar());
			bean.setFriendId(chat.getFriendId());
			bean.setFriendNickName(chat.getFriendNikeName());
			bean.setFriendMark(chat.getFriendMarkName());
			bean.setFriendAvatar(chat.getFriendAvatar());
		} else {
			bean.setFromId(chat.getFriendId());
			bean.setNickName(chat.getFriendNikeName());
			bean.setAvatar(chat.getFriendAvatar());
			bean.setFriendId(chat.getFromId());
			bean.setFriendNickName(chat.getNickName());
			bean.setFriendAvatar(chat.getAvatar());
			friendId = chat.getFromId();
		}
		// A fresh UUID serves as both the bean's client id and the chat's last message id. It is
		// the key used later in updateMessages and in every status update.
		String messageId = UUID.randomUUID().toString();
		bean.setClientMsgId(messageId);
		chat.setLastMessageId(messageId);
		// 音频文件里的语音秒数
		bean.setMessageType(safeFile.getMsgType());
		bean.setTimeLength(safeFile.getTimeLength());
		long nowSeconds = System.currentTimeMillis() / 1000;
		// The server offset is multiplied by 1000, so it is treated as seconds. For example, an
		// offset of 3 moves the sort time 3000 ms past the device clock.
		long sendTime = System.currentTimeMillis() + ac.getServerTime() * 1000;
		bean.setUpdateTime(sendTime);// 以发送时间作为排序的校准时间
		// 图片文件里的图片宽高
		bean.setImageWidth(safeFile.getFileWidth());
		bean.setImageHeight(safeFile.getFileHeight());
		bean.setChatId(chat.getChatId());
		bean.setUserId(loginUserId);
		// Encryption / unEncryption
		if (safeFile.getFileType() == EnumType.SafeFileType.TEXT.value || safeFile.getFileType() == EnumType.SafeFileType.LINK.value) {
			bean.setContent(safeFile.getFileText());
		} else {
			if (safeFile.getName().toLowerCase().endsWith(".gif")) {
				safeFile.setFileType(EnumType.SafeFileType.GIF.value);
			}
			bean.setContent(safeFile.getEncryPath());
		}
		bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
		bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		bean.setFileType(safeFile.getFileType());
		bean.setFileName(safeFile.getName());
		bean.setFileSize(safeFile.getSize());
		bean.setRandomKey(safeFile.getRandomKey());
		bean.setShowData(true);
		// Long.valueOf runs only when liveTime is present. A non-numeric value would throw here,
		// in the caller's thread, before dealMessage is reached.
		Map<String, String> timeAndPubKey = MessageService.getMessageService(ac).getFriendLiveTimeAndPubKey(loginUserId, friendId);
		bean.setFriendPublicKey(timeAndPubKey.get("pubKey"));
		if (timeAndPubKey.get("liveTime") != null) {
			bean.setLiveTime(Long.valueOf(timeAndPubKey.get("liveTime")));
		}
		chat.setUserId(loginUserId);
		// The chat list is updated before preparation starts, so the conversation already points
		// at the new message id while it is still PROCESSING.
		MessageService.getMessageService(ac).updateChartList(chat);
		dealMessage(bean);
	}

	/**
	 * Prepares the bean off the calling thread. Every path that ends, successful or failed, calls
	 * dismissDialog. Only the successful path posts DEALOVER and so queues an upload; a failure
	 * saves the bean as FAILURE and posts FAILED instead.
	 */
	public void dealMessage(final MessageBean bean) {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				try {
					// Local files send their stored path as content. The random key is unwrapped
					// with the password and wrapped again with it before the bean is saved.
					if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {// 手机文件
						bean.setSendContent(bean.getContent());
						try {
							// 解密AES
							String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
							// The pull key is the first four characters of the random key's
							// MD5-derived string, followed by the random key itself when either
							// side is the assistant. For any other friend, the four characters are
							// followed by the random key encrypted with the friend's RSA public
							// key.
							String pullKey = Md5Util.MD5RandomKey(randomKey).substring(0, 4) + (bean.getFriendId() == AppConfig.ASSISTANT_USER_ID || bean.getFromId() == AppConfig.ASSISTANT_USER_ID ? randomKey : RSACoder.encryptByPublicKey(randomKey, bean.getFriendPublicKey()));
							bean.setRandomKey(AESFileUtils.encryptText(randomKey, password));
							bean.setPullKey(pullKey);
							String content = bean.getContent();
							String messageType = bean.getMessageType();
							if (EnumType.MessageType.VOICE.value.equals(messageType)) {
								try {
									if (bean.getLiveTime() > 0) {
										if (bean.getTimeLength() > bean.getLiveTime()) {
											bean.setLiveTime(bean.getTimeLength());
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// 消息体加密
							bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
							MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
						} catch (Exception e) {
							bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
							MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
							sendHandler.obtainMessage(FAILED, bean).sendToTarget();
							dismissDialog();
							return;
						}
					} else if (EnumType.MessageType.LINK.value.equals(bean.getMessageType()) || EnumType.MessageType.TEXT.value.equals(bean.getMessageType())) {// 安全链接、文本
						// RandomKey
						String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
						String pullKey = Md5Util.MD5RandomKey(randomKey).substring(0, 4) + (bean.getFriendId() == AppConfig.ASSISTANT_USER_ID || bean.getFromId() == AppConfig.ASSISTANT_USER_ID ? randomKey : RSACoder.encryptByPublicKey(randomKey, bean.getFriendPublicKey()));
						bean.setRandomKey(AESFileUtils.encryptText(randomKey, password));
						bean.setPullKey(pullKey);
						// AES
						String content = AESFileUtils.decryptText(bean.getContent(), randomKey);
						// 安全链接
						if (content.contains("content") && content.contains("title") && content.contains("linkUrl")) {
							Map<String, String> map = JsonUtil.stringJson2Map(content);
							if (map != null && map.size() > 0) {
								content = map.get("linkUrl");
							}
						}
						// If a URL is found, the message becomes a LINK. Its content is replaced
						// by a JSON built from the page details; any detail not found is stored as
						// an empty string. If building the details fails, the message is saved as
						// TEXT with FAILURE status and no upload is queued.
						Map<String, String> urlMap = StringUtils.getLinkUrl(content);
						if (urlMap.containsKey("url")) {
							try {
								Map<String, String> analysisMap = StringUtils.getHtmlDetails(content);
								bean.setMessageType(EnumType.MessageType.LINK.value);
								String linkContent = "";
								if (analysisMap.containsKey("text")) {
									linkContent = analysisMap.get("text");
									bean.setLinkContent(linkContent);
								}
								String linkTitle = "";
								if (analysisMap.containsKey("title")) {
									linkTitle = analysisMap.get("title");
									bean.setLinkTitle(linkTitle);
								}
								String linkUrl = "";
								if (analysisMap.containsKey("url")) {
									linkUrl = analysisMap.get("url");
									bean.setLinkUrl(linkUrl);
								}
								String image = "";
								if (analysisMap.containsKey("image")) {
									image = analysisMap.get("image");
									bean.setLinkImageURL(image);
								}
								String description = "";
								if (analysisMap.containsKey("description")) {
									description = analysisMap.get("description");
									bean.setLinkDescription(description);
								}
								Map<String, Object> jsonMap = new HashMap<String, Object>();
								jsonMap.put("content", linkContent);
								jsonMap.put("title", linkTitle);
								jsonMap.put("linkUrl", linkUrl);
								jsonMap.put("iconUrl", image);
								jsonMap.put("urlContent", description);
								content = JsonUtil.map2Json(jsonMap);
								bean.setContent(content);
							} catch (Exception e) {
								bean.setMessageType(EnumType.MessageType.TEXT.value);
								bean.setContent(content);
								bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
								MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
								sendHandler.obtainMessage(FAILED, bean).sendToTarget();
								dismissDialog();
								return;
							}
						}
						bean.setSendContent(AESFileUtils.encryptText(content, randomKey));// 加密发送
						// 消息体加密
						bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
						// 保存消息到数据库
						MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
					} else {// 其余未加密 未进行 RandomKey AES 加密 [语音，图片，视频，云盘文件......]
						// Voice, picture, video, cloud-file and other types keep their existing
						// wrapped random key. They send their content unchanged, and only the pull
						// key is computed here.
						bean.setSendContent(bean.getContent());
						try {
							String randomKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
							String pullKey = Md5Util.MD5RandomKey(randomKey).substring(0, 4) + (bean.getFriendId() == AppConfig.ASSISTANT_USER_ID || bean.getFromId() == AppConfig.ASSISTANT_USER_ID ? randomKey : RSACoder.encryptByPublicKey(randomKey, bean.getFriendPublicKey()));
							bean.setPullKey(pullKey);
						} catch (Exception e) {
							e.printStackTrace();
							bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
							MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
							sendHandler.obtainMessage(FAILED, bean).sendToTarget();
							dismissDialog();
							return;
						}
						bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
						MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
					}
				} catch (Exception e) {
					e.printStackTrace();
					bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
					MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
					sendHandler.obtainMessage(FAILED, bean).sendToTarget();
					dismissDialog();
					return;
				}
				Message msg = Message.obtain();
				msg.what = DEALOVER;
				msg.obj = bean;
				sendHandler.sendMessage(msg);
				dismissDialog();//关闭dialog
			}

		});
	}

	/**
	 * Signals the dialog owner that preparation has finished. DATADEALOVER is sent whether
	 * preparation succeeded or failed.
	 */
	public void dismissDialog(){//关闭dialog
		if(mHandler_dialog!=null){
			Message empty= mHandler_dialog.obtainMessage();
			empty.what=DATADEALOVER;
			empty.sendToTarget();
		}
	}
	// updateHandle 更新进度信息
	private Handler sendHandler = new Handler() {
		public void handleMessage(Message msg) {
			MessageBean messageBean = (MessageBean) msg.obj;
			switch (msg.what) {
			case BEGIN:
				if (sendMessageInterface != null) {
					sendMessageInterface.onBeginSend(messageBean);
				}
				break;
			case SENDING:
				if (sendMessageInterface != null) {
					sendMessageInterface.onSending(messageBean);
				}
				break;
			case FINISH:
				messageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
				if (sendMessageInterface != null) {
					sendMessageInterface.onFinish(messageBean);
				}
				break;
			case FAILED:
				messageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
				if (sendMessageInterface != null) {
					sendMessageInterface.onFailed(messageBean);
				}
				break;
			// Replaces any earlier bean with the same client id, so the task reads the latest one.
			// The new task is added to taskList before submission, which lets stopAllUpdateTask
			// find it even before it starts.
			case DEALOVER:
				MessageBean bean = (MessageBean) msg.obj;
				if (updateMessages.containsKey(bean.getClientMsgId())) {
					updateMessages.remove(bean.getClientMsgId());
				}
				updateMessages.put(bean.getClientMsgId(), bean);
				// 启动发送任务
				UpdateTask task = new UpdateTask(bean.getClientMsgId());
				synchronized (taskList) {
					taskList.add(task);
				}
				executorService.submit(task);
				break;
			}
		}
	};


	// 更新线程
	class UpdateTask implements Runnable {
		/**
		 * The key into updateMessages for the bean this task uploads.
		 */
		private String updateMessageId;
		/**
		 * Loop flag for run. Every pass ends in a return or a break, so the loop body runs at most
		 * once. stopTask only has an effect if it is called before the loop is first checked.
		 */
		private boolean isWorking = false;

		// 构造
		public UpdateTask(String threadId) {
			this.isWorking = true;
			this.updateMessageId = threadId;
		}

		public void stopTask() {
			this.isWorking = false;
		}

		/**
		 * Forwards the bean itself to mForwardHandler without a what code. The same bean object
		 * may still be changed by this task after it has been posted.
		 */
		public void update(MessageBean bean) {
			if (mForwardHandler != null) {
				Message mgs = mForwardHandler.obtainMessage();
				mgs.obj = bean;
				mgs.sendToTarget();
			}
		}
		/**
		 * Posts a state change to sendHandler. A null bean leaves obj unset, and the handler would
		 * then cast a null.
		 */
		public void updateInterface(int state, MessageBean bean) {
			Message mgs = sendHandler.obtainMessage();
			mgs.what = state;
			if (bean != null) {
				mgs.obj = bean;
			}
			mgs.sendToTarget();
		}

		@Override
		public void run() {
			// The bean was placed here by the DEALOVER case before this task was submitted, and is
			// removed once the attempt finishes.
			MessageBean sendMessageBean = updateMessages.get(updateMessageId);// 当前项目
			while (isWorking) {
				synchronized (lock) {
					// Each attempt restamps the sort time with the device clock plus the server
					// offset, just before BEGIN is reported.
					long currentSendTime = System.currentTimeMillis() + ac.getServerTime() * 1000;
					sendMessageBean.setUpdateTime(currentSendTime);
					updateInterface(BEGIN, sendMessageBean);
					//判断网络
					if (!NetworkHelper.isNetConnected(ac)) {
						sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
						MessageService.getMessageService(ac).saveMessageBean(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
						updateInterface(FAILED, sendMessageBean);
						updateMessages.remove(sendMessageBean.getClientMsgId());
						synchronized (taskList) {
							taskList.remove(this);
						}
						isWorking = false;
						return;
					}

					// Only PROCESSING beans are uploaded. A bean that arrives with any other
					// status is re-saved and reported as FINISH without contacting the server.
					if (sendMessageBean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
						// 文件类型
						boolean hasFile = false;
						String messageType = sendMessageBean.getMessageType();
						// These four types attach the file at the send-content path. Cloud files
						// send the name, size and type fields but no file part.
						if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.PICTURE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType) || EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
							hasFile = true;
						}
						final boolean bHasFile = hasFile;
						try {
							RequestBody requestBody;
							MultipartBody.Builder builder = new MultipartBody.Builder();
							builder.setType(MultipartBody.FORM);
							builder.addFormDataPart("msgID", sendMessageBean.getClientMsgId());
							builder.addFormDataPart("msgType", sendMessageBean.getMessageType());
							builder.addFormDataPart("toID", String.valueOf(sendMessageBean.getFriendId()));//服务器落地消息的接收者ID
							builder.addFormDataPart("liveTime", String.valueOf(sendMessageBean.getLiveTime()));
							builder.addFormDataPart("key", sendMessageBean.getPullKey());
							if (hasFile || messageType.equals(EnumType.MessageType.CLOUD_FILE.value)) {// 文件
								// 如果发送的是文件自行判断文件是否存在，否则抛异常
								if (hasFile) {
									// A missing file throws here and is handled by the catch
									// block, which falls back to the stored row's status.
									File file = new File(sendMessageBean.getSendContent());
									if (!file.exists()) {
										throw new FileNotFoundException("msgID: " + sendMessageBean.getClientMsgId() + "; content: " + sendMessageBean.getSendContent());
									}
									// Size and type are taken from the file on disk and override
									// the values copied from the stored file. A ".gif" path is
									// always typed as GIF.
									sendMessageBean.setFileSize(file.length());
									if (!sendMessageBean.getSendContent().toLowerCase().trim().endsWith(".gif")) {//获取的是文件的类型
										int fileType = ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
										sendMessageBean.setFileType(fileType);
									} else {
										sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);
									}
									builder.addFormDataPart("files", FileUtils.getFileName(sendMessageBean.getSendContent()) + "", RequestBody.create(MediaType.parse(FileUtils.guessMimeType(sendMessageBean.getSendContent())), new File(sendMessageBean.getSendContent())));
								}
								// An empty stored file name falls back to the last segment of the
								// send-content path.
								if (TextUtils.isEmpty(sendMessageBean.getFileName())) {
									builder.addFormDataPart("fileName", FileUtils.getFileName(sendMessageBean.getSendContent()));
								} else {
									builder.addFormDataPart("fileName", sendMessageBean.getFileName());// 上传后的文件名
								}
								builder.addFormDataPart("fileSize", String.valueOf(sendMessageBean.getFileSize()));
								builder.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
							}
							// A local file is renamed to the type string mapped from its file
							// type. If that string matches voice, video or picture, the matching
							// extra fields below are added.
							if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {// 本地文件以文件后缀名相称
								messageType = ImageTypeIcon.getFileTypeByIntValue(sendMessageBean.getFileType()) + "";
							}
							if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType)) {// 语音，视频
								builder.addFormDataPart("timeLength", String.valueOf(sendMessageBean.getTimeLength()));
							} else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {// 图片
								builder.addFormDataPart("imageWidth", String.valueOf(sendMessageBean.getImageWidth()));
								builder.addFormDataPart("imageHeight", String.valueOf(sendMessageBean.getImageHeight()));
							}
							builder.addFormDataPart("content", sendMessageBean.getSendContent());
							requestBody = builder.build();
							totalSize = requestBody.contentLength();
							String url;// 客服消息走单独的接口
							// Messages to or from the assistant account use their own endpoint.
							// All other messages use the general send endpoint.
							if (sendMessageBean.getFriendId() == AppConfig.ASSISTANT_USER_ID || sendMessageBean.getFromId() == AppConfig.ASSISTANT_USER_ID) {//判断是否为客服
								url = Urls.getInstance().getCUSTOMER_SEND_MSG();
							} else {
								url = Urls.getInstance().getSEND_MESSAGE();
							}
							String resultJson =
									OkGoUtil.postWithProgress(url, requestBody,
											new ProgressRequestBody.Listener() {
												@Override
												public void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed) {
													// Progress is computed only for uploads that carry a
													// file. For example, 512 bytes written of 2048 gives
													// (int)(512f / 2048 * 100) = 25.
													if (bHasFile) {// 计算进度，更新视图
														float bWritten = bytesWritten;
														int progress = (int) (bWritten / contentLength * 100);
														sendMessageBean.setSendProgress(progress);
														update(sendMessageBean);// 通知转发界面更新进度
													}
												}
											});
							// The errCode value chooses the outcome. A response that has no
							// errCode leaves key null, so key.equals throws and the catch block
							// treats the attempt as failed.
							Map<?, ?> rs = JsonUtil.json2Map(resultJson);
							if (rs == null) {
								throw new IllegalStateException("msgID: " + sendMessageBean.getClientMsgId() + "; response: " + resultJson);
							}
							String key = (String) rs.get("errCode");
							// An expired token fails the message. If the prompt dialog is not
							// already on top and the user is still logged in, polling stops, the
							// user is logged out, the lock screen switch is closed, and a
							// forced-exit prompt is opened as a new task.
							if (UIConfig.TOKEN_IS_EXPIRED.equals(key)) {// 账号异常(未登陆）
								sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
								MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
								updateInterface(FAILED, sendMessageBean);
								if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
									if (ac.isLogin()) {
										PollingUtils.stopPollingService(ac);//停止轮询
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
							} else if (UIConfig.FORCED_UPDATE_CODE.equals(key)) {// 需强制更新版本
								sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
								MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
								updateInterface(FAILED, sendMessageBean);
								PollingUtils.stopPollingService(ac);//停止轮询
								if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
									Intent intent = new Intent(ac, MsgPromptDialog.class);
									intent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
									intent.putExtra("title", ac.getString(R.string.version_update));
									intent.putExtra("content", ac.getString(R.string.system_forced_update_content));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									ac.startActivity(intent);
								}
							} else if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {// 发送成功，记录发送时间
								String objectToJson = JsonUtil.object2Json(rs.get("data"));
								if (StringUtils.isNotEmpty(objectToJson)) {
									Map<?, ?> map = JsonUtil.json2Map(objectToJson);
									if (map.get("sendTime") != null) {
										long sendTime = System.currentTimeMillis();
										MessageService.getMessageService(ac).updateMessageSendTime(sendMessageBean.getClientMsgId(), sendTime);
									}
								}
								sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
								MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.SUCCESS.value);
								updateInterface(FINISH, sendMessageBean);
							}else if(key.equals(UIConfig.RELATION_SHIP_ERROR)){//判断是否受约束
								sendMessageBean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.value);
								MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.RELATIONSHIP_ERROR.value);
								updateInterface(FAILED, sendMessageBean);
							} else {// 其他错误码
								sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
								MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
								updateInterface(FAILED, sendMessageBean);
								feedBackDb.saveErrorData(ac.getLoginUserId(),key,3);//Save the data
							}
						} catch (Exception e) {
							LogUtil.e("safeForwardManagerException", "exception: " + e);
							e.printStackTrace();
							sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
							// On exception, the stored row decides the outcome. Only a row still
							// PROCESSING is marked failed here. Otherwise the stored status, which
							// was already reported, is kept.
							MessageBean bean = messageDb.getMessageDetailsByMessageId(sendMessageBean.getClientMsgId(), ac.getLoginUserId());
							// A thrown exception also ends the loop. taskList removal still
							// happens below, because this catch block does not return.
							if (bean.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
								MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
								updateInterface(FAILED, sendMessageBean);
							} else {
								sendMessageBean.setSendStatus(bean.getSendStatus());
							}
							// 标记失败后退出线程
							update(sendMessageBean);
							isWorking = false;
						} finally {
							// Runs on every exit from the try, so the id's entry is always cleared
							// after one upload attempt.
							updateMessages.remove(sendMessageBean.getClientMsgId());
						}
						// This code runs after the try, whether it succeeded or failed. The task
						// then leaves the list and breaks out of the loop.
						synchronized (taskList) {
							taskList.remove(this);
						}
						break;
					} else {
						//将发送状态的数据写进数据库
						MessageService.getMessageService(ac).saveMessageBean(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
						// 通知发送完成
						updateInterface(FINISH, sendMessageBean);
						//清除数据字典
						updateMessages.remove(sendMessageBean.getClientMsgId());
						// 移除任务
						synchronized (taskList) {
							taskList.remove(this);
						}
						// 线程退出
						isWorking = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * The callbacks run on sendHandler's thread. onSending is only reached through the SENDING
	 * code, which the upload task itself never posts.
	 */
	public interface ForwardSendMsgInterface {
		void onBeginSend(MessageBean messageBean);
		void onSending(MessageBean messageBean);
		void onFinish(MessageBean messageBean);
		void onFailed(MessageBean messageBean);
	}
}
