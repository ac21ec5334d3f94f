/*
 * Builds an outgoing MessageBean from a safe file that is to be forwarded. The bean gets a fresh
 * random client id, the logged-in user and the given type. It also takes the file's length, size,
 * name, dimensions and key. The bean is marked as processing and read.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Activity;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;

import java.util.UUID;

/**
 * 由保险箱文件生成待转发的消息(尚无会话)。Fills the same fields from the file as
 * SafeForwardManager.getMessageBean, which also needs the chat and sends at once.
 */
public class safeMessageForwad {

	private AppContext ac;

	public safeMessageForwad(Activity activity) {
		// Only the application's AppContext is kept; it supplies the login user and the server
		// time.
		ac = (AppContext) activity.getApplication();
	}

	/**
	 * @param msgType 消息类型(EnumType.MessageType的值)
	 */
	public MessageBean getAtempMessage(SafeFile safeFile, String msgType) {
		MessageBean bean = new MessageBean();
		bean.setClientMsgId(UUID.randomUUID().toString());
		bean.setUserId(ac.getLoginUserId());
		bean.setMessageType(msgType);
		bean.setTimeLength(safeFile.getTimeLength());
		// 以发送时间作为排序的校准时间，服务器时差以秒计
		bean.setUpdateTime(System.currentTimeMillis() + ac.getServerTime() * 1000);
		bean.setImageWidth(safeFile.getFileWidth());
		bean.setImageHeight(safeFile.getFileHeight());
		// Text and link files carry their text as content; every other type carries the encrypted
		// file path.
		if (safeFile.getFileType() == EnumType.SafeFileType.TEXT.value || safeFile.getFileType() == EnumType.SafeFileType.LINK.value) {
			bean.setContent(safeFile.getFileText());
		} else {
			bean.setContent(safeFile.getEncryPath());
		}
		bean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
		bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.value);
		// The .gif check ignores case, so "A.GIF" becomes the GIF type; a null name keeps the
		// file's own type.
		if (safeFile.getName() != null && safeFile.getName().toLowerCase().endsWith(".gif")) {
			bean.setFileType(EnumType.SafeFileType.GIF.value);
		} else {
			bean.setFileType(safeFile.getFileType());
		}
		bean.setFileName(safeFile.getName());
		bean.setFileSize(safeFile.getSize());
		bean.setRandomKey(safeFile.getRandomKey());
		bean.setShowData(true);
		return bean;
	}
}
