/*
 * Fetches the server node addresses on a cached thread pool and, when both the program host and
 * the TPN host are non-empty, installs them in Urls. Callers get no result, and any failure is
 * only printed, which leaves the current hosts in place.
 */
package com.dortarex.mixin.app.net;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用节点接口获取服务器节点信息
 */
public class UpdateServerHost {
	/**
	 * Counts calls only for the log lines.
	 */
	private static int i = 0;

	/**
	 * 获取服务器节点信息
	 */
	public static void getProgramServerHost(final AppContext ac) {
		LogUtil.i("UpdateServerHostgetProgramServerHost", "i = " + (++i));
		ThreadPoolManager.setThreadToCachePool(new Runnable() {// 线程处理对象

					@Override
					public void run() {
						String host = "";
						String tpn_host = "";
						try {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("v", "5.6.0");
							Result result = BusinessClient.getBusinessClient().getProgramServerHost(ac, params);

							String key = result.getErrorCode();
							if (key != null && UIConfig.JSON_SUCCESS_CODE.equals(key)) {
								@SuppressWarnings("unchecked")
								List<Object> value = (List<Object>) result.getValue();
								// Index 0 holds the program host and index 2 the TPN host; a list
								// shorter than three throws and is caught below.
								String tmpHost = (String) value.get(0);
								String tmpTpnHost = (String) value.get(2);
								LogUtil.i("PushServer", "----------------Server------------- HOST-IP= " + tmpHost);
								LogUtil.i("PushServer", "----------------Server------------- HOST-TPN-IP= " + tmpTpnHost);

								if (!TextUtils.isEmpty(tmpHost)) {
									if (!tmpHost.endsWith("/")) {
										tmpHost = tmpHost + "/";
									}
									host = tmpHost;
								}
								if (!TextUtils.isEmpty(tmpTpnHost)) {
									if (tmpTpnHost.startsWith("http://")) {
										tmpTpnHost = tmpTpnHost.replace("http://", "");
									}
									if (tmpTpnHost.endsWith("/")) {
										tmpTpnHost = tmpTpnHost.substring(0, tmpTpnHost.length() - 1);
									}
									tpn_host = tmpTpnHost;
								}

								// Both hosts must be present, otherwise neither is changed.
								if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(tpn_host)) {
									Urls.getInstance().setProgramHost(host, tpn_host);
								}
							}
							LogUtil.i("UpdateServerHostgetProgramServerHost", "i = " + i);
						} catch (AppException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}
