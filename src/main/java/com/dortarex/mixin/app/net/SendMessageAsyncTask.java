/*
 * Encrypts an outgoing chat message on a background thread, uploads it as a multipart form and
 * tracks its send status in the local database while broadcasting changes to the chat screen.
 * doInBackground stamps the send time, makes a random 16-character key, encrypts the text or file
 * with it and builds a pullKey from that key. It then saves the record as PROCESSING before
 * sendMessage posts it. The HTTP callbacks and the progress listener later set SUCCESS, FAILURE or
 * RELATIONSHIP_ERROR, or react to token-expiry and forced-update codes by opening MsgPromptDialog;
 * updateMessageBean pushes each in-memory change to the UI.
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
import com.dortarex.mixin.app.db.MessageDb;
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
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;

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
 * 发送消息异步类
 */
public class SendMessageAsyncTask extends AsyncTask<MessageBean, Integer, MessageBean> {
	public static Handler mHandler = null;
	private AppContext ac = null;
	/**
	 * Login base password, used as the AES key that wraps each message's random key, so the same
	 * value both stores randomKey here and recovers it in the LOCAL_FILE branch.
	 */
	private String password = "";
	private MessageDb messageDb;
	private FeedErrorBackDb feedBackDb;
	private int DATADEALOVER = 10;

	/** 请求体总大小 */
	private long totalSize;

	/**
	 * The password is read once at construction, so one task instance keeps using it for both
	 * encrypting and decrypting random keys.
	 */
	public SendMessageAsyncTask() {
		ac = AppContext.getApplication();
		messageDb = new MessageDb(ac);
		feedBackDb = new FeedErrorBackDb(ac);
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
	}

	@Override
	protected MessageBean doInBackground(MessageBean... arg0) {

		// Only the first bean is handled; further arguments are ignored, and an empty call throws
		// before anything is saved.
		MessageBean sendMessageBean = arg0[0];

		// getServerTime is an offset in seconds, scaled to milliseconds; an offset of 30 moves the
		// stamp 30000 ms ahead of the device clock.
		long currentSendTime = System.currentTimeMillis() + ac.getServerTime() * 1000L;

		sendMessageBean.setUpdateTime(currentSendTime);

		// Plain messages get a fresh key here; an already-encrypted LOCAL_FILE rebuilds its
		// pullKey below, and any other encrypted bean goes straight to saving and sending with the
		// keys it already has.
		if (sendMessageBean.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.value) {
			try {
				String strRandNum = GenerateRandomUtils.generateRandomCharAndNumber(16);

				// pullKey
				String pullKey = "";
				// 获得安全因子
				String safeCode = Md5Util.MD5RandomKey(strRandNum).substring(0, 4);
				// Assistant conversations carry the raw random key after the 4-character safe
				// code, with no RSA step.
				if (sendMessageBean.getFriendId() == AppConfig.ASSISTANT_USER_ID || sendMessageBean.getFromId() == AppConfig.ASSISTANT_USER_ID) {
					pullKey = safeCode + strRandNum;
				} else {
					// Other conversations append the key encrypted with the friend's RSA public
					// key, so the pullKey is the 4-character prefix followed by the ciphertext.
					pullKey = safeCode + RSACoder.encryptByPublicKey(strRandNum, sendMessageBean.getFriendPublicKey());
				}

				// randomKey
				String encryRandomKey = AESFileUtils.encryptText(strRandNum, password);

				// The stored randomKey is the random key wrapped with the login password, which
				// lets a later resend recover it.
				sendMessageBean.setRandomKey(encryRandomKey);
				sendMessageBean.setPullKey(pullKey);

				// sendContent
				String content = sendMessageBean.getContent();
				String messageType = sendMessageBean.getMessageType();

				if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.PICTURE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType)) {
					// Encrypted copies go to the account's MSource folder with an "encrypt_"
					// prefix; on a name clash a millisecond stamp is inserted, e.g.
					// encrypt_<millis>_voice.amr.
					String outFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/encrypt_" + FileUtils.getFileName(content);
					File encryFile = new File(outFilePath);
					if (encryFile.exists()) {
						// 同名文件已存在
						outFilePath = AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/" + "encrypt_" + System.currentTimeMillis() + "_" + FileUtils.getFileName(content);
					}

					File file = new File(content);
					// If the source file is missing, sendContent keeps its earlier value; whatever
					// sendMessage then throws is caught at its call and marks the message FAILURE.
					if (file.exists()) {
						AESFileUtils.encryptFile(content, outFilePath, strRandNum);
						sendMessageBean.setSendContent(outFilePath);
					}
				} else if (messageType.equals(EnumType.MessageType.CLOUD_FILE.value)) {
					// 云文件直接发送原内容
					sendMessageBean.setSendContent(sendMessageBean.getContent());
				} else if (EnumType.MessageType.NOTIFY.value.equals(messageType)) {
					// 如果是gif
					sendMessageBean.setSendContent(AESFileUtils.encryptText(content, strRandNum));
					// NOTIFY content is encrypted as text and tagged with the GIF file type.
					sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);

				} else {
					// 如果是数据或文字
					// 判断是否包含链接
					Map<String, String> map = StringUtils.getLinkUrl(content);
					// A detected URL turns the message into LINK, whose content becomes a JSON map
					// of the page details and is encrypted below.
					if (map.containsKey("url")) {
						try {
							Map<String, String> resultMap = StringUtils.getHtmlDetails(content);
							sendMessageBean.setMessageType(EnumType.MessageType.LINK.value);
							String json = "";
							if (resultMap.containsKey("text")) {
								json = resultMap.get("text");
								sendMessageBean.setLinkContent(json);
							}
							String title = "";
							if (resultMap.containsKey("title")) {
								title = resultMap.get("title");
								sendMessageBean.setLinkTitle(title);
							}
							String url = "";
							if (resultMap.containsKey("url")) {
								url = resultMap.get("url");
								sendMessageBean.setLinkUrl(url);
							}
							String image = "";
							if (resultMap.containsKey("image")) {
								image = resultMap.get("image");
								sendMessageBean.setLinkImageURL(image);
							}
							String description = "";
							if (resultMap.containsKey("description")) {
								description = resultMap.get("description");
								sendMessageBean.setLinkDescription(description);
							}
							int linkType = -1;
							if (resultMap.containsKey("isvideo")) {
								String linkTypeStr = resultMap.get("isvideo");
								// A non-numeric "isvideo" value throws here and falls to the
								// catch, which reverts the message to TEXT.
								linkType = Integer.parseInt(linkTypeStr);
								LogUtil.e("devtester", "linkTypeStr=====" + linkTypeStr);
								LogUtil.e("devtester", "linkType=====" + linkType);
							}
							// Stays -1 when the page details hold no "isvideo" entry; LINK
							// messages later send this value as fileType.
							sendMessageBean.setFileType(linkType);

							Map<String, Object> map2 = new HashMap<String, Object>();
							map2.put("content", json);
							map2.put("title", title);
							map2.put("linkUrl", url);
							map2.put("iconUrl", image);
							map2.put("urlContent", description);
							// The JSON replaces both the local content variable and the bean's
							// content, so the encryption at the end of this branch works on the
							// JSON.
							content = JsonUtil.map2Json(map2);
							sendMessageBean.setContent(content);
						} catch (Exception e) {
							// After reverting to TEXT, execution still reaches the encryption and
							// sending below, where the status is set back to PROCESSING.
							sendMessageBean.setMessageType(EnumType.MessageType.TEXT.value);
							sendMessageBean.setContent(content);
							sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
							MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
						}

					}

					sendMessageBean.setSendContent(AESFileUtils.encryptText(content, strRandNum));
				}
			} catch (Exception e) {
				// Any failure while building keys or encrypting saves the message as FAILURE and
				// returns null without contacting the server.
				sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
				MessageService.getMessageService(ac).saveMessageBean(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
				return null;
			}
		} else if (sendMessageBean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.value)) {
			// 本地文件：解密已保存的随机密钥，重新生成pullKey
			try {
				// LOCAL_FILE content is already prepared, so the random key is recovered with the
				// password and RSA-encrypted again; no assistant exception applies here.
				String randomKey = AESFileUtils.decryptText(sendMessageBean.getRandomKey(), password);
				String pullKey = Md5Util.MD5RandomKey(randomKey).substring(0, 4) + RSACoder.encryptByPublicKey(randomKey, sendMessageBean.getFriendPublicKey());
				sendMessageBean.setPullKey(pullKey);
				sendMessageBean.setSendContent(sendMessageBean.getContent());

			} catch (Exception e) {
				e.printStackTrace();
				sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
				MessageService.getMessageService(ac).saveMessageBean(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);
				return null;
			}

		}

		// The saved record is marked ENCRYPTION and PROCESSING; the flag is then set back to
		// NO_ENCRYPTION on the in-memory bean that sendMessage, the callbacks and broadcasts use.
		sendMessageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.value);
		sendMessageBean.setSendStatus(EnumType.SendStatus.PROCESSING.value);

		MessageService.getMessageService(ac).saveMessageBean(sendMessageBean, EnumType.SaveType.SEND_MESSAGE.value);

		sendMessageBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
		MessageBean msg = null;
		try {
			// The bean returned is the same object the HTTP callbacks and progress listener
			// update.
			msg = sendMessage(sendMessageBean);
		} catch (Exception e) {
			e.printStackTrace();
			sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
			MessageService.getMessageService(ac).updateMessageStatus(sendMessageBean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
		}
		// Null when building the request throws, e.g. FileNotFoundException for a missing
		// encrypted file.
		return msg;

	}

	/**
	 * 发送消息
	 * 
	 * @param sendMessageBean
	 */
	private synchronized MessageBean sendMessage(MessageBean sendMessageBean) throws Exception {

		String messageType = sendMessageBean.getMessageType();
		boolean hasFile = false;
		// Types sent with a file part; CLOUD_FILE and NOTIFY send file metadata only.
		if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.PICTURE.value.equals(messageType)
				|| EnumType.MessageType.VIDEO.value.equals(messageType) || EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
			hasFile = true;
		}

		// 发送消息HOST
		String url = "";
		// Assistant conversations post to the customer endpoint, all others to the normal send
		// endpoint.
		if (sendMessageBean.getFriendId() == AppConfig.ASSISTANT_USER_ID || sendMessageBean.getFromId() == AppConfig.ASSISTANT_USER_ID) {
			url = Urls.getInstance().getCUSTOMER_SEND_MSG();
		} else {
			url = Urls.getInstance().getSEND_MESSAGE();
		}

		final MessageBean bean = sendMessageBean;
		// Captured for the progress listener so upload percentages are broadcast only for
		// file-bearing messages.
		final boolean bHasFile = hasFile;

		MultipartBody.Builder params = new MultipartBody.Builder();
		params.setType(MultipartBody.FORM); //上传文件时必须设置 params.setType(MultipartBody.FORM);
		params.addFormDataPart("msgID", sendMessageBean.getClientMsgId());
		params.addFormDataPart("msgType", sendMessageBean.getMessageType());
		params.addFormDataPart("key", sendMessageBean.getPullKey());
		params.addFormDataPart("toID", String.valueOf(sendMessageBean.getFriendId()));
		params.addFormDataPart("liveTime", String.valueOf(sendMessageBean.getLiveTime()));
		if (hasFile || messageType.equals(EnumType.MessageType.CLOUD_FILE.value) || messageType.equals(EnumType.MessageType.NOTIFY.value)) {
			// 如果是gif动态表情
			if (messageType.equals(EnumType.MessageType.NOTIFY.value) && !TextUtils.isEmpty(sendMessageBean.getFileName()) && sendMessageBean.getFileName().toLowerCase().endsWith(".gif")) {
				hasFile = false;
			}
			if (hasFile) {
				File file = new File(sendMessageBean.getSendContent());
				if (!file.exists()) {
					throw new FileNotFoundException("msgID: " + sendMessageBean.getClientMsgId() + "; content: " + sendMessageBean.getSendContent());
				}
				// For encrypted media this is the length of the encrypted copy, because
				// sendContent points at that copy.
				sendMessageBean.setFileSize(file.length());
				// The type comes from sendContent's name; a ".gif" ending, checked
				// case-insensitively, always maps to the GIF type.
				if (!sendMessageBean.getSendContent().toLowerCase().trim().endsWith(".gif")) { // 如果不是gif文件
					int fileType = ImageTypeIcon.getFileType(sendMessageBean.getSendContent());
					sendMessageBean.setFileType(fileType);
				} else {
					sendMessageBean.setFileType(EnumType.SafeFileType.GIF.value);
				}
				String fileKey = "files";
				// The part is named from fileName when set, else from the path's file name, with
				// its MIME type guessed from the path.
				params.addFormDataPart(fileKey,
						TextUtils.isEmpty(sendMessageBean.getFileName()) ? FileUtils.getFileName(sendMessageBean.getSendContent()) : sendMessageBean.getFileName(),
						RequestBody.create(MediaType.parse(FileUtils.guessMimeType(sendMessageBean.getSendContent())), new File(sendMessageBean.getSendContent())));
			}

			// Without a fileName, the name is derived from sendContent, which for NOTIFY is the
			// encrypted text.
			if (TextUtils.isEmpty(sendMessageBean.getFileName())) {
				params.addFormDataPart("fileName", FileUtils.getFileName(sendMessageBean.getSendContent()));
			} else {
				params.addFormDataPart("fileName", sendMessageBean.getFileName());
			}
			params.addFormDataPart("fileSize", String.valueOf(sendMessageBean.getFileSize()));
			params.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
		}

		// Only the local variable changes: LOCAL_FILE is mapped to a type string from fileType, so
		// the next branches add duration or image size as for voice, video or pictures, while
		// msgType stays LOCAL_FILE.
		if (EnumType.MessageType.LOCAL_FILE.value.equals(messageType)) {
			messageType = ImageTypeIcon.getFileTypeByIntValue(sendMessageBean.getFileType()) + "";
		}
		if (EnumType.MessageType.VOICE.value.equals(messageType) || EnumType.MessageType.VIDEO.value.equals(messageType)) {
			params.addFormDataPart("timeLength", String.valueOf(sendMessageBean.getTimeLength()));
		} else if (EnumType.MessageType.PICTURE.value.equals(messageType)) {
			params.addFormDataPart("imageWidth", String.valueOf(sendMessageBean.getImageWidth()));
			params.addFormDataPart("imageHeight", String.valueOf(sendMessageBean.getImageHeight()));
		} else if (EnumType.MessageType.LINK.value.equals(messageType)) {
			params.addFormDataPart("fileType", String.valueOf(sendMessageBean.getFileType()));
		}
		// 内容字段
		params.addFormDataPart("content", sendMessageBean.getSendContent());
		RequestBody requestBody = params.build();
		totalSize = requestBody.contentLength();
		OkGoUtil.postWithProgress(url, requestBody, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
				MessageBean temp = messageDb.getMessageDetailsByMessageId(bean.getClientMsgId(),ac.getLoginUserId());
				// The failure is written only while the stored record is still PROCESSING, so a
				// status already written is not overwritten.
				if (temp.getSendStatus().equals(EnumType.SendStatus.PROCESSING.value)) {
					updateMessageBean(bean);
					messageDb.updateMessageStatus(bean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String info = response.body().string();
				// If the body is not a JSON map, nothing is updated and the record stays
				// PROCESSING.
				Map<?, ?> map = JsonUtil.json2Map(info);
				if (map != null) {
					String key = (String) map.get("errCode");
					if (UIConfig.TOKEN_IS_EXPIRED.equals(key)) {
						// 账号异常,需要重新登录
						if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class) && ac.isLogin()) {
							PollingUtils.stopPollingService(ac);// 停止轮询服务
							ac.logout();// 释放登录用户状态
							// 解锁开关设置为不开启
							ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
							
							// 创建Intent
							Intent intent = new Intent(ac, MsgPromptDialog.class);
							intent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
							intent.putExtra("title", ac.getString(R.string.dialog_title));
							intent.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
							ac.startActivity(intent);
						}
					} else if (UIConfig.FORCED_UPDATE_CODE.equals(key)) {
						// Polling stops on every forced-update reply, even when the dialog is
						// already showing.
						PollingUtils.stopPollingService(ac);
						// 强制升级
						if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
							Intent intent = new Intent(ac, MsgPromptDialog.class);
							intent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
							intent.putExtra("title", ac.getString(R.string.version_update));
							intent.putExtra("content", ac.getString(R.string.system_forced_update_content));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
							ac.startActivity(intent);
						}
					} else if (UIConfig.JSON_SUCCESS_CODE.equals(key)) {
						bean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
						updateMessageBean(bean);
						MessageService.getMessageService(ac).updateMessageStatus(bean.getClientMsgId(), EnumType.SendStatus.SUCCESS.value);
					} else if (UIConfig.RELATION_SHIP_ERROR.equals(key)) {
						// Only the database is updated here; no refresh broadcast is sent for this
						// status.
						bean.setSendStatus(EnumType.SendStatus.RELATIONSHIP_ERROR.value);
						MessageService.getMessageService(ac).updateMessageStatus(bean.getClientMsgId(), EnumType.SendStatus.RELATIONSHIP_ERROR.value);
					} else {
						// 发送失败，记录错误码
						bean.setSendStatus(EnumType.SendStatus.FAILURE.value);
						MessageService.getMessageService(ac).updateMessageStatus(bean.getClientMsgId(), EnumType.SendStatus.FAILURE.value);
						updateMessageBean(bean);
						// Besides marking FAILURE, the server's error code is recorded against the
						// logged-in user.
						feedBackDb.saveErrorData(ac.getLoginUserId(), key, 2);
					}
				}
			}
		}, new ProgressRequestBody.Listener() {
			@Override
			public void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed) {
				if (bHasFile) {
					// sendStatus
					int result = (int) ((bytesWritten / (float) contentLength) * 100);
					if (result == 100) {
						bean.setSendStatus(EnumType.SendStatus.SUCCESS.value);
					}
					bean.setSendProgress(result);
					updateMessageBean(bean);
				}
			}
		});
		return sendMessageBean;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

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
	 * Wraps the whole bean as a serializable extra and broadcasts it under
	 * "action.refresh.friend.chat.progress" for the chat screen to refresh.
	 */
	public void updateMessageBean(MessageBean sendMessageBean) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("messageBean", sendMessageBean);
		UIHelper.startRefreshData(AppContext.getApplication(), bundle, "action.refresh.friend.chat.progress");
	}

}
