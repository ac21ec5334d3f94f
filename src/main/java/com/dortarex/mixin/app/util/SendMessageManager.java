/*
 * Sends chat messages in two stages: encryption on a cached thread pool, then a blocking multipart
 * upload on a single-thread executor. EntryMessage encrypts the bean's content or media file with
 * a fresh 16-character key, saves the bean and posts ENCRYPT to sendHandler. That handler queues
 * the bean in updateMessages and submits an UpdateTask, which posts the request, maps the response
 * errCode to a send status and reports BEGIN/FINISH/FAILED to the listener through sendHandler.
 * Raw bean refreshes go to the external mHandler. setPassWd must run before EntryMessage, because
 * the password protects the stored per-message key.
 */
package com.dortarex.mixin.app.util;

import android.annotation.SuppressLint;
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
import com.dortarex.mixin.app.db.MessageDb;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.inteface.SendMessageInterface;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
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
 * 文件/通知上传
 * 
 */
@SuppressLint("HandlerLeak")
public class SendMessageManager {
	/**
	 * Receives one error row per unrecognised server errCode, keyed by the logged-in user.
	 */
	private FeedErrorBackDb feedBackDb;
	/**
	 * Beans waiting to upload; each UpdateTask finds its bean here by clientMsgId and removes it
	 * once a final outcome is reached.
	 */
	private List<MessageBean> updateMessages = Collections.synchronizedList(new ArrayList<MessageBean>());
	/**
	 * Tasks that have not yet finished; each task removes itself on completion, and
	 * stopAllUpdateTask drains whatever remains.
	 */
	private List<UpdateTask> taskList = Collections.synchronizedList(new ArrayList<UpdateTask>());
	/**
	 * External handler that receives plain bean messages (what left at 0) for list refresh and
	 * progress; while it is null, update() posts nothing.
	 */
	private Handler mHandler;
	/**
	 * One worker thread, so uploads run strictly one at a time in submission order.
	 */
	private ExecutorService executorService;
	private AppContext ac = null;
	/**
	 * what codes handled by sendHandler; ENCRYPT carries a freshly encrypted bean back so it can
	 * be queued for upload.
	 */
	private final int BEGIN = 0x00;
	private final int SENDING = BEGIN + 1;
	private final int FINISH = BEGIN + 2;
	private final int FAILED = BEGIN + 3;
	private final int ENCRYPT = BEGIN + 4;
	private static SendMessageManager instance = null;
	private static final Object syncObj = new Object();
	private MessageDb messageDb;
	private static final int RETRY_TIME = 0;
	/**
	 * AES key for the per-message random key stored through setRandomKey, and for decrypting it
	 * again when a LOCAL_FILE message is resent.
	 */
	private String password = "";
	private SendMessageInterface sendMessageInterface = null;

	/**
	 * Builds the manager lazily; once stopAllUpdateTask clears instance, the next call builds a
	 * new manager with a new executor and handler.
	 */
	public static SendMessageManager getInstance() {
		if (instance == null) {
			synchronized (syncObj) {
				instance = new SendMessageManager();
			}
		}
		return instance;
	}

	/**
	 * Field initialisers run first, so sendHandler is created here with the no-argument Handler
	 * constructor, bound to the Looper of the thread that first calls getInstance.
	 */
	private SendMessageManager() {
		ac = AppContext.getApplication();
		messageDb = new MessageDb(ac);
		feedBackDb = new FeedErrorBackDb(ac);
		executorService = Executors.newFixedThreadPool(1);
	}

	public void setPassWd(String pwd) {
		this.password = pwd;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setSendMessageInterface(SendMessageInterface listener) {
		sendMessageInterface = listener;
	}

	// 重置
	public void Retset() {
		// 释放
		if (sendMessageInterface != null) {
			sendMessageInterface = null;
		}
		// Pending refresh and progress messages are removed before the handler is dropped, so none
		// reach the old target afterwards.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * Goes through EntryMessage, so the bean is encrypted and saved before ENCRYPT queues it for
	 * upload.
	 */
	public void startUpdate(MessageBean messagebean) {
		EntryMessage(messagebean);
	}

	/**
	 * Skips encryption and queues the bean directly, so it must already carry its sendContent and
	 * pullKey.
	 */
	public void startUpdatePictures(MessageBean bean) {
		updateMessages.add(bean);
		UpdateTask task = new UpdateTask(bean.getClientMsgId());
		taskList.add(task);
		executorService.submit(task);
	}

	class UpdateTask implements Runnable {
		private String updateMessageId;
		private boolean isWorking = false;

		public UpdateTask(String messageId) {
			isWorking = true;
			this.updateMessageId = messageId;
		}

		public void stopTask() {
			isWorking = false;
		}

		/**
		 * Used both for per-chunk progress and for the final state, so the receiver sees the
		 * bean's current sendProgress and status.
		 */
		public void update(MessageBean message) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.obj = message;
				msg.sendToTarget();
			}
		}

		/**
		 * Routes the callback through sendHandler so the listener runs on that handler's Looper
		 * thread, not on the executor thread.
		 */
		public void updateInterface(int what, MessageBean message) {
			Message msg = sendHandler.obtainMessage();
			msg.what = what;

			if (message != null) {
				msg.obj = message;
			}
			msg.sendToTarget();
		}

		@Override
		public void run() {
			// If no queued bean matches updateMessageId, count stays 0 and the first queued bean
			// is used.
			int count = 0;
			MessageBean sendMessageBean;
			// Iterating a synchronizedList needs an explicit lock on the list; otherwise add and
			// remove calls from other threads could change it mid-loop.
			synchronized (updateMessages) {
				for (int i = 0; i < updateMessages.size(); i++) {
					MessageBean message = updateMessages.get(i);
					if (updateMessageId.equals(message.getClientMsgId())) {
						count = i;
						break;
					}
				}

				sendMessageBean = updateMessages.get(count);
			}

			// Normally runs once because of the break at the end. The catch block's continue
			// repeats the send only while isWorking is still true, which happens when the database
			// already shows SUCCESS.
			while (isWorking) {
				// obj is shared by every UpdateTask, so only one send body runs at a time.
				synchronized (obj) {
					// 表示更新即将开始
					updateInterface(BEGIN, sendMessageBean);
					// Only PROCESSING and FAILURE beans are uploaded; any other status takes the
					// else branch, which saves the bean and reports FINISH without a request.
					String status = sendMessageBean.getSendStatus();
					// 判断待发、待重发的
					if (EnumType.SendStatus.PROCESSING.value.equals(status)
							|| EnumType.SendStatus.FAILURE.value.equals(status)) {
						// 是否是文件类型(上传时有进度）
						boolean hasFile = false;
						String messageType = sendMessageBean.getMessageType();
						if (EnumType.MessageType.VOICE.value.equals(messageType)
								|| EnumType.MessageType.PICTURE.value.equals(messageType)
								|| EnumType.MessageType.VIDEO.value.equals(messageType)
								|| EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
							hasFile = true;
						}
						// A copy assigned once is needed because hasFile is reassigned and cannot
						// be captured by the anonymous progress listener below.
						boolean fileFlag = hasFile;
						try {
							// Post请求
							MultipartBody.Builder params = new MultipartBody.Builder();
							params.setType(MultipartBody.FORM);
							params.addFormDataPart("msgID", sendMessageBean.getClientMsgId());
							params.addFormDataPart("msgType", sendMessageBean.getMessageType());
							params.addFormDataPart("toID", String.valueOf(sendMessageBean.getFriendId()));
							params.addFormDataPart("liveTime", String.valueOf(sendMessageBean.getLiveTime()));
							params.addFormDataPart("key", sendMessageBean.getPullKey());

							// 文件
							if (fileFlag || messageType.equals(EnumType.MessageType.CLOUD_FILE.value)
									|| messageType.equals(EnumType.MessageType.NOTIFY.value)) {
								// isFile starts from fileFlag, so only voice, picture, video and
								// local-file messages attach file bytes; CLOUD_FILE and NOTIFY
								// send only the fileName, fileSize and fileType fields.
								boolean isFile = fileFlag;
								if (messageType.equals(EnumType.MessageType.NOTIFY.value) && (!TextUtils.isEmpty(sendMessageBean.getFileName())
										&& (sendMessageBean.getFileName().toLowerCase().endsWith(".gif")))) {
									isFile = false;
								}
								if (isFile) {
									File file = new File(sendMessageBean.getSendContent());
									// A missing file throws here, and the catch block then marks
									// the message FAILURE.
									if (!file.exists()) {
										throw new FileNotFoundException("msgID: " + sendMessageBean.getClientMsgId()
												+ "; content: " + sendMessageBean.getSendContent());
									}
									// The size is taken from the file actually uploaded, which for
									// encrypted media is the encrypted copy.
									sendMessageBean.setFileSize(file.length());
									// A path ending in .gif is always typed GIF; any other path
									// gets its type from ImageTypeIcon.
									if (!sendMessageBean.getSendContent().toLowerCase().trim().endsWith(".gif")) {
										int fileType = ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
										sendMessageBean.setFileType(fileType);
									} else {
										sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);
									}
									String fileKey = "files";
									// The part's filename falls back to the last path segment when
									// the bean has none, and the MIME type is guessed from the
									// path.
									params.addFormDataPart(fileKey,
											TextUtils.isEmpty(sendMessageBean.getFileName())
													? FileUtils.getFileName(sendMessageBean.getSendContent())
													: sendMessageBean.getFileName(),
											RequestBody.create(
													MediaType.parse(
															FileUtils.guessMimeType(sendMessageBean.getSendContent())),
													new File(sendMessageBean.getSendContent())));
								}

								// 如果是链接 和 云盘文件发送时没有文件名
								if (TextUtils.isEmpty(sendMessageBean.getFileName())) {
									// Links and cloud files may have no fileName, so the name is
									// derived from sendContent instead.
									params.addFormDataPart("fileName",
											FileUtils.getFileName(sendMessageBean.getSendContent()));
								} else {
									params.addFormDataPart("fileName", sendMessageBean.getFileName());
								}
								params.addFormDataPart("fileSize", String.valueOf(sendMessageBean.getFileSize()));
								params.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
							}
							
							// 本地文件重新转换messageType
							if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
								// Only the local messageType variable is remapped, for example so
								// a local picture also sends image dimensions below; the bean
								// keeps LOCAL_FILE.
								int fileType = ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
								messageType = ImageTypeIcon.getFileTypeByIntValue(fileType) + "";
							}

							// 根据文件类型添加参数
							if (EnumType.MessageType.VOICE.value.equals(messageType)
									|| EnumType.MessageType.VIDEO.value.equals(messageType)) {
								// 语音、视频
								params.addFormDataPart("timeLength", String.valueOf(sendMessageBean.getTimeLength()));
							} else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
								// 图片
								params.addFormDataPart("imageWidth", String.valueOf(sendMessageBean.getImageWidth()));
								params.addFormDataPart("imageHeight", String.valueOf(sendMessageBean.getImageHeight()));
							} else if (EnumType.MessageType.LINK.value.equals(messageType)) {
								// 链接
								params.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
							}

							// Sent for every type: the encrypted file path for media, and
							// ciphertext for text, notify and link messages.
							params.addFormDataPart("content", sendMessageBean.getSendContent());

							RequestBody requestBody = params.build();
							// Records the length of the whole multipart body, form fields
							// included, not just the file.
							sendMessageBean.setTotleSize(requestBody.contentLength());
							String url = null;
							// Assistant conversations use the customer endpoint, matching
							// EntryMessage, which leaves their key outside RSA.
							if (sendMessageBean.getFriendId() == AppConfig.ASSISTANT_USER_ID || sendMessageBean.getFromId() == AppConfig.ASSISTANT_USER_ID) {
								url = Urls.getInstance().getCUSTOMER_SEND_MSG();
							} else {
								url = Urls.getInstance().getSEND_MESSAGE();
							}
							// Blocks the executor thread until the response text returns, which
							// keeps the single worker on this message.
							String jsonData = OkGoUtil.postWithProgress(url, requestBody,new ProgressRequestBody.Listener() {
										@Override
										public void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed) {
											if (fileFlag) {
												// Progress is reported only for file types; for
												// example 512000 of 1024000 bytes gives 50.
												int sendProgress = (int) ((float) bytesWritten / contentLength * 100.0F);
												sendMessageBean.setSendProgress(sendProgress);
												update(sendMessageBean);
											}
										}
									});
							Map<?, ?> jsonMap = JsonUtil.json2Map(jsonData);
							// An unparseable response is turned into an exception, so the catch
							// block applies the failure handling.
							if (jsonMap == null) {
								throw new IllegalStateException("msgID: " + sendMessageBean.getClientMsgId()
										+ "; response: " + jsonData);
							}
							if (jsonMap != null) {
								String errCode = (String) jsonMap.get("errCode");
								// 账号异常
								if (UIConfig.TOKEN_IS_EXPIRED.equals(errCode)) {
									// 标记失败
									sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
									MessageService.getMessageService(ac).updateMessageStatus(
											sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
									updateInterface(FAILED, sendMessageBean);
									// The logout and prompt run only when the prompt is not
									// already on top and the user is still logged in, so repeated
									// expired-token responses do not stack dialogs.
									if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
										// 已登录
										if (ac.isLogin()) {
											// 注销服务
											PollingUtils.stopPollingService(ac);
											// 推出注销系统
											ac.logout();
											// 关闭锁屏
											ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
											// 跳转提示页
											Intent intent = new Intent(ac, MsgPromptDialog.class);
											intent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
											intent.putExtra("title", ac.getString(R.string.dialog_title));
											intent.putExtra("content",
													ac.getString(R.string.client_account_error_please_relogin));
											// An activity started from the application context
											// needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes
											// activities above an existing prompt.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											ac.startActivity(intent);
										}
									}
								} else if (UIConfig.FORCED_UPDATE_CODE.equals(errCode)) {
									// 版本错误
									sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
									MessageService.getMessageService(ac).updateMessageStatus(
											sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
									updateInterface(FAILED, sendMessageBean);
									// 注销服务
									PollingUtils.stopPollingService(ac);
									if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
										// 跳转提示页
										Intent intent = new Intent(ac, MsgPromptDialog.class);
										intent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
										intent.putExtra("title", ac.getString(R.string.version_update));
										intent.putExtra("content", ac.getString(R.string.system_forced_update_content));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										ac.startActivity(intent);
									}
								} else {
									// 消息发送成功
									if (errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
										sendMessageBean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
										MessageService.getMessageService(ac).updateMessageStatus(
												sendMessageBean.getClientMsgId(), EnumType.SendStatus.SUCCESS.value);
										updateInterface(FINISH, sendMessageBean);
										update(sendMessageBean);
									} else if (errCode.equals(UIConfig.RELATION_SHIP_ERROR)) {
										// 好友关系不存在
										sendMessageBean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.value);
										MessageService.getMessageService(ac).updateMessageStatus(
												sendMessageBean.getClientMsgId(),
												EnumType.SendStatus.RELATIONSHIP_ERROR.value);
										updateInterface(FAILED, sendMessageBean);
										update(sendMessageBean);
									} else {
										sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
										MessageService.getMessageService(ac).updateMessageStatus(
												sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
										updateInterface(FAILED, sendMessageBean);
										update(sendMessageBean);
										// Only codes outside the known set are recorded in the
										// feedback database.
										feedBackDb.saveErrorData(ac.getLoginUserId(), errCode, 1);
									}

								}
							}
							// Reached after any parsed server response, so the bean and task are
							// released whatever the outcome.
							updateMessages.remove(sendMessageBean);
							taskList.remove(this);
							isWorking = false;
						} catch (Exception e) {
							e.printStackTrace();
							// The status read back from the database decides the outcome. If
							// another path already stored SUCCESS, the failure is neither written
							// nor reported, and the bean stays queued.
							sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
							MessageBean tempBean = messageDb.getMessageDetailsByMessageId(
									sendMessageBean.getClientMsgId(), ac.getLoginUserId());
							// 网络中断，如果消息下载成功（同时），则不更新失败状态
							if (!tempBean.getSendStatus().equals(EnumType.SendStatus.SUCCESS.value)) {
								MessageService.getMessageService(ac).updateMessageStatus(
										sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
								updateInterface(FAILED, sendMessageBean);
								update(sendMessageBean);
								updateMessages.remove(sendMessageBean);
								taskList.remove(this);
								isWorking = false;
							}
							// 出错时继续循环（仍在工作则重试）
							continue;
						}
					} else {
						// 持久化
						MessageService.getMessageService(ac).saveMessageBean(sendMessageBean,
								EnumType.SaveType.SEND_MESSAGE.value);
						// 刷新界面列表
						update(sendMessageBean);
						// 成功
						updateInterface(FINISH, sendMessageBean);
						updateMessages.remove(sendMessageBean);
						// The task drops itself from taskList when it finishes.
						// stopAllUpdateTask stops whatever is still listed there.
						taskList.remove(this);
						isWorking = false;
					}
				}
				// 发送完成后结束循环
				break;
			}
		}
	}

	/**
	 * stopTask only clears the flag read by the while loop; shutdownNow interrupts the running
	 * upload and discards tasks that have not started.
	 */
	public void stopAllUpdateTask() {
		while (taskList.size() != 0) {
			UpdateTask task = taskList.remove(0);
			task.stopTask();
		}
		executorService.shutdownNow();

		// Clearing instance makes later getInstance calls build a fresh manager, since this
		// executor cannot take new tasks.
		if (null != instance) {
			instance = null;
			System.gc();
		}
	}

	/**
	 * 文件加密入库，完成后启动UpdateTask发送
	 * 
	 * @param bean
	 */
	public void EntryMessage(final MessageBean bean) {
		// 加入加密线程
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			// Runs on the cached pool. Failures save the bean as FAILURE and return before ENCRYPT
			// is posted, so nothing is queued for upload.
			public void run() {
				// 文件加密（明文才加密）
				if (bean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.value) {
					try {
						// 生成16位密钥
						String key = GenerateRandomUtils.generateRandomCharAndNumber(16);
						// 公钥加密
						String pullKey = Md5Util.MD5RandomKey(key).substring(0, 4);
						if (bean.getFriendId() != AppConfig.ASSISTANT_USER_ID && bean.getFromId() != AppConfig.ASSISTANT_USER_ID) {
							pullKey += RSACoder.encryptByPublicKey(key, bean.getFriendPublicKey());
						} else {
							pullKey += key;
						}
						// The random key is stored encrypted with the password so a later resend
						// can recover it.
						bean.setRandomKey(AESFileUtils.encryptText(key, password));
						bean.setPullKey(pullKey);
						String content = bean.getContent();
						String messageType = bean.getMessageType();
						if (EnumType.MessageType.VOICE.value.equals(messageType)
								|| EnumType.MessageType.PICTURE.value.equals(messageType)
								|| EnumType.MessageType.VIDEO.value.equals(messageType)) {
							// 加密文件路径
							String encodeFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/"
									+ "encrypt_" + FileUtils.getFileName(content);
							File encodeFile = new File(encodeFilePath);
							// 判断加密文件是否已经存在
							if (encodeFile.exists()) {
								// 已存在则加上时间戳
								encodeFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/"
										+ "encrypt_" + System.currentTimeMillis() + "_" + FileUtils.getFileName(content);
							}
							File sourceFile = new File(content);
							// 判断源文件是否存在
							if (sourceFile.exists()) {
								// 文件加密
								AESFileUtils.encryptFile(content, encodeFilePath, key);
								bean.setSendContent(encodeFilePath);
								// 存储加密后文件大小
								bean.setFileSize(new File(encodeFilePath).length());
							}
							// 语音类型
							if (EnumType.MessageType.VOICE.value.equals(messageType)) {
								try {
									// 阅后即焚时间不能小于播放时间
									if (bean.getLiveTime() > 0 && bean.getTimeLength() > bean.getLiveTime()) {
										bean.setLiveTime(bean.getTimeLength());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
							// 文字通知
							// 数据 加密 并赋值给sendContent
							bean.setSendContent(AESFileUtils.encryptText(content, key));
							// 文件类型
							bean.setFileType(EnumType.SafeFileType.GIF.value);
						} else {
							// 判断是否为链接
							// 如果是第三方分享，获取里面链接地址
							if (content.contains("content") && content.contains("title") && content.contains("linkUrl")) {
								content = bean.getLinkUrl();
							}
							Map<String, String> mapUrl = StringUtils.getLinkUrl(content);
							// Content containing a URL becomes a LINK whose content is a JSON
							// object of text, title, url, image and description. Any exception,
							// such as a non-numeric isvideo, reverts it to TEXT.
							if (mapUrl.containsKey("url")) {
								try {
									// 如果参数中有网址，则判断为链接
									Map<String, String> map = StringUtils.getHtmlDetails(content);
									// 如果参数中有text，则默认标识链接为其中的内容
									String linkContent = "";
									bean.setMessageType(EnumType.MessageType.LINK.value);
									if (map.containsKey("text")) {
										linkContent = map.get("text");
										bean.setLinkContent(linkContent);
									}

									// 如果参数中有title，则默认标识链接title为其中的内容
									String linkTitle = "";
									if (map.containsKey("title")) {
										linkTitle = map.get("title");
										bean.setLinkTitle(linkTitle);
									}
									String linkUrl = "";
									// 如果参数中有url，则默认标识链接linkUrl为其中的内容
									if (map.containsKey("url")) {
										linkUrl = map.get("url");
										bean.setLinkUrl(linkUrl);
									}

									// 如果参数中有image，则默认标识链接iconUrl为其中的内容
									String iconUrl = "";
									if (map.containsKey("image")) {
										iconUrl = map.get("image");
										bean.setLinkImageURL(iconUrl);
									}

									// 如果参数中有description，则默认标识链接urlContent为其中的内容
									String urlContent = "";
									if (map.containsKey("description")) {
										urlContent = map.get("description");
										bean.setLinkDescription(urlContent);
									}

									// 当前链接是否是链接视频
									int linkType = -1;
									if (map.containsKey("isvideo")) {
										String linkTypeStr = map.get("isvideo");
										// A non-numeric value throws NumberFormatException, which
										// sends the bean back to TEXT in the catch below.
										linkType = Integer.parseInt(linkTypeStr);
										LogUtil.e("sendmsg", "linkTypeStr=====" + linkTypeStr);
										LogUtil.e("sendmsg", "linkType=====" + linkType);
									}

									bean.setFileType(linkType);
									Map<String, Object> sendMap = new HashMap<String, Object>();
									sendMap.put("content", linkContent);
									sendMap.put("title", linkTitle);
									sendMap.put("linkUrl", linkUrl);
									sendMap.put("iconUrl", iconUrl);
									sendMap.put("urlContent", urlContent);
									content = JsonUtil.map2Json(sendMap);
									bean.setContent(content);
								} catch (Exception e) {
									bean.setMessageType(EnumType.MessageType.TEXT.value);
									bean.setContent(content);
								}
							}
							// 内容加密
							bean.setSendContent(AESFileUtils.encryptText(content, key));
						}
						// The ENCRYPTION flag is saved with the bean; the in-memory flag is reset
						// to NO_ENCRYPTION before the handoff below.
						bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
						MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
					} catch (Exception e) {
						bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
						MessageService.getMessageService(ac).saveMessageBean(bean, EnumType.SaveType.SEND_MESSAGE.value);
						return;
					}
				} else {
					// 已加密的消息
					if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
						try {
							// 本地文件如果公钥发生了变化，需要对密钥进行重新加密
							String userKey = AESFileUtils.decryptText(bean.getRandomKey(), password);
							String pullKey = Md5Util.MD5RandomKey(userKey).substring(0, 4)
									+ RSACoder.encryptByPublicKey(userKey, bean.getFriendPublicKey());
							bean.setPullKey(pullKey);
							bean.setSendContent(bean.getContent());
						} catch (Exception e) {
							e.printStackTrace();
							bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
							MessageService.getMessageService(ac).saveMessageBean(bean,
									EnumType.SaveType.SEND_MESSAGE.value);
							return;
						}

						bean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
						MessageService.getMessageService(ac).saveMessageBean(bean,
								EnumType.SaveType.SEND_MESSAGE.value);
					}
				}
				// 加密完成
				bean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
				Message msg = Message.obtain();
				msg.what = ENCRYPT;
				msg.obj = bean;
				// Posting to sendHandler makes that handler's thread create and submit the
				// UpdateTask.
				sendHandler.sendMessage(msg);
			}
		});
	}

	private Charset charset = Charset.forName(AppConfig.CHARACTER_CODE);
	Object obj = new Object();

	// 消息处理
	private Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every sender sets obj to a MessageBean except SENDING, for which it may be null.
			MessageBean bean = (MessageBean) msg.obj;
			switch (msg.what) {
			case BEGIN:
				if (sendMessageInterface != null) {
					sendMessageInterface.onBeginSend(bean);
				}
				break;
			case SENDING:
				if (sendMessageInterface != null) {
					sendMessageInterface.onSending();
				}
				break;
			case FINISH:
				if (sendMessageInterface != null) {
					sendMessageInterface.onFinish(bean);
				}
				break;
			case FAILED:
				if (sendMessageInterface != null) {
					sendMessageInterface.onFailed(bean);
				}
				break;
			case ENCRYPT:
				// After stopAllUpdateTask the executor would reject new submissions, so late
				// ENCRYPT messages are dropped.
				if (executorService.isShutdown()) {
					break;
				}
				MessageBean message = (MessageBean) msg.obj;
				// Same queuing steps as startUpdatePictures: list entry, task record, then
				// executor submission.
				updateMessages.add(message);
				UpdateTask task = new UpdateTask(message.getClientMsgId());
				taskList.add(task);
				executorService.submit(task);
				break;
			default:
				break;
			}
		}
	};
}
