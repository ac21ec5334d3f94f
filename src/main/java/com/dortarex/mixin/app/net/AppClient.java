/*
 * Wraps the app's HTTP calls. checkVersion fetches and parses the update document, and getNetFile
 * and getNetFileForExternal stream a download into a file through FileUtils. convertStream2String
 * turns a response stream into text and reacts to error codes from the server. Every request goes
 * through OkGoUtil.get2, which hands back an InputStream that the caller consumes. Errors are
 * mapped onto AppException: http for AppException causes and network for the rest, except that
 * getNetFileForExternal swallows other exceptions. On an expired-token or forced-update code,
 * convertStream2String stops the polling service and may open MsgPromptDialog.
 */
package com.dortarex.mixin.app.net;

import android.content.Intent;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.UpDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 通过web接口获取操作数据的类
 */
public class AppClient {

	private static final String TAG = "AppClient";

	/**
	 * 获取版本信息
	 */
	public static Map<?, ?> checkVersion(AppContext ac) throws AppException {
		try {
			String versionName = Urls.getInstance().getAPP_UPDATE_URL();
			InputStream is = OkGoUtil.get2(versionName);
			Map<?, ?> resultMap = Util.parse(ac, is);
			return resultMap;
		} catch (Exception e) {
			// An AppException raised while fetching or parsing is rethrown unchanged so its kind
			// is kept; any other exception is wrapped as a network error.
			if (e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}

	/**
	 * 下载文件
	 */
	public static String getNetFile(String url, String fileName, int type)
			throws AppException {
		InputStream is = null;
		// Only the request uses the address rewritten by ControlVersion; FileUtils still receives
		// the original url.
		String newUrl = ControlVersion.getHttpHeaderAddress(url);
		try {
			is = OkGoUtil.get2(newUrl);
			// fileName is replaced by the value FileUtils returns, and that value becomes the
			// method's result.
			fileName = FileUtils.write2SDFromInputStream(url, fileName, is,
					type);
		} catch (AppException e) {
			throw AppException.http(e);
		} catch (Exception e) {
			throw AppException.network(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileName;
	}

	/**
	 * get 请求下载文件(外链专用)
	 * 
	 * @param url
	 * @param fileName
	 * @param type
	 * @return 文件路径，出错时为null
	 */
	public static String getNetFileForExternal(String url, String fileName,
			int type) throws AppException {
		// Stays null when the generic catch below only prints the error, which produces the null
		// return described above.
		String filePath = null;
		InputStream is = null;
		try {
			is = OkGoUtil.get2(url);
			filePath = FileUtils.write2SDFromInputStream(url, fileName, is,
					type);
			is.close();
		} catch (AppException e) {
			throw AppException.http(e);
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
			throw AppException.network(e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream may already be closed by the try block; closing it here covers the paths
			// where the write throws first.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filePath;
	}

	/**
	 * 将返回的数据InputStream流转换成String
	 * 
	 * @param ac
	 * 
	 * @param is
	 *            流
	 * @return 返回String 字符串
	 */
	public static String convertStream2String(AppContext ac, InputStream is) {
		String res = "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		// Copies the stream into memory in 1024-byte chunks; once read returns -1 the bytes are
		// decoded with the platform default charset.
		byte[] buf = new byte[1024];
		try {
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, len);
			}
			res = new String(bos.toByteArray());

			// The body is parsed as JSON only to inspect errCode; the raw text is returned in
			// every case except the early return below.
			Map<?, ?> resultMap = JsonUtil.json2Map(res);
			if (resultMap != null) {
				String errCode = (String) resultMap.get("errCode");

				// 账号异常，需要重新登录
				if (UIConfig.TOKEN_IS_EXPIRED.equals(errCode)) {
					// 判断确认窗是否打开，如果打开就无需弹出
					if (WindowUtils
							.isTopActivity(ac, MsgPromptDialog.class)) {
						// When the prompt is already on top, the caller receives empty text
						// instead of the body, and no second dialog or logout is started.
						return "";
					}
					// 已登录时提示并注销
					if (ac.isLogin()) {

						// If the user is not logged in, an expired-token code changes nothing and
						// the body is returned as usual.
						UpDownloadManager.cleanManager();
						// 停止轮询服务
						PollingUtils.stopPollingService(ac);
						// 关闭锁屏开关
						ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
						// 弹出框提示
						Intent intent = new Intent(ac,
								MsgPromptDialog.class);
						intent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
						intent.putExtra("title",
								ac.getString(R.string.dialog_title));
						intent.putExtra("content", ac
								.getString(R.string.client_account_error_please_relogin));
						// 从非Activity的Context启动Activity需要NEW_TASK
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ac.startActivity(intent);
						// logout runs only after the dialog has been requested, while cleanup and
						// polling shutdown run before it.
						ac.logout();
					}
				} else if (UIConfig.FORCED_UPDATE_CODE.equals(errCode)) {
					// 强制更新：停止轮询服务
					PollingUtils.stopPollingService(ac);
					// Unlike the expired-token branch, polling is stopped even when the prompt is
					// already showing; only the dialog launch is skipped.
					if (!WindowUtils.isTopActivity(ac,
							MsgPromptDialog.class)) {
						Intent intent = new Intent(ac,
								MsgPromptDialog.class);
						intent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
						intent.putExtra("title",
								ac.getString(R.string.version_update));
						intent.putExtra("content", ac
								.getString(R.string.system_forced_update_content));

						// 从非Activity的Context启动Activity需要NEW_TASK
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ac.startActivity(intent);
					}
				}
			}

		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
		} finally {
			try {
				// bos is closed only if closing the input stream succeeds.
				is.close();
				bos.close();
			} catch (IOException e) {
				LogUtil.e(TAG, e.toString());
			}
		}
		return res;
	}

}
