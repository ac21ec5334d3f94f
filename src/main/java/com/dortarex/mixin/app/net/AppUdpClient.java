/*
 * Syncs messages in two stages. udpReceiver sends the request parameters and the session id as one
 * UDP datagram and reads a short reply. getNeedUpdateData decodes that reply into a bitmask of
 * pending message kinds and fetches each flagged kind over HTTP POST, adding the results to one
 * MessageBeanList. Callers feed the reply string from the first method into the second with the
 * same params map. An empty reply triggers no HTTP request. A timeout causes one resend, so the
 * UDP stage sends at most two datagrams.
 */
package com.dortarex.mixin.app.net;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.beanview.MessageBeanList;
import com.dortarex.mixin.app.beanview.UDPMessageBeanList;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * 通过UDP向服务器索要未同步的数据的封装类
 */
public class AppUdpClient {
	
	/**
	 * 通过UDP向服务器请求同步状态，超时时重试一次
	 * @param ac
	 * @param params
	 * @param udpIP
	 * @param udpPort
	 * @return 去掉控制字符后的响应内容
	 * @throws AppException
	 */
	public static String udpReceiver(final AppContext ac,
			final Map<String, Object> params, final String udpIP,
			final int udpPort) throws AppException {

		// The loop continues while ifContinue is true and fewer than two timeouts have occurred;
		// every outcome other than a timeout clears ifContinue.
		boolean ifContinue = true;// 是否继续发包
		int cycles = 0;// 超时次数
		String receiveStr = "";
		do {
			DatagramSocket datagramSocket = null;
			try {
				// 初始化SOCKET
				StringBuilder sb = new StringBuilder();
				// Each attempt opens a new socket bound locally to the same port number it sends
				// to; the finally block closes it before any retry.
				datagramSocket = new DatagramSocket(udpPort);
				// 设置超时时间
				datagramSocket.setSoTimeout(AppConfig.UDP_TIMEOUT_SOCKET);
				// 初始化SOCKET地址
				InetAddress inetAddress = InetAddress.getByName(udpIP);

				// Builds key=value pairs, each followed by an ampersand, in the map's iteration
				// order; for example {uid=7} gives uid=7 followed by an ampersand.
				for (String key : params.keySet()) {
					sb.append(key).append("=").append(params.get(key))
							.append("&");
				}

				// 拼装SESSIONID
				String cookieStr = ac.getCookie();

				if (!TextUtils.isEmpty(cookieStr)) {
					String[] array = cookieStr.split(";");

					for (String str : array) {
						// Only the first cookie segment containing PHPSESSID is used; the text
						// after its first equals sign is trimmed and sent as sessionid, so "
						// PHPSESSID=abc" yields sessionid=abc.
						if (str.contains("PHPSESSID")) {
							int index = str.indexOf("=");
							if (index != -1) {
								String cookieID = str.substring(index + 1)
										.trim();
								sb.append("sessionid").append("=")
										.append(cookieID).append("&");
							}
							break;
						}
					}
				} else {
					// Without a cookie, the sessionid pair is still appended and carries the
					// cookie value unchanged.
					sb.append("sessionid").append("=").append(cookieStr)
							.append("&");
				}

				if (sb.length() > 0) {
					// Every pair ends with an ampersand, so exactly one trailing character is
					// dropped; the check covers a builder left empty when there are no params and
					// no PHPSESSID segment.
					sb.setLength(sb.length() - 1);// 去掉末尾"&"
				}
				// 封装SOCKET包
				byte[] sendBuf = sb.toString().getBytes();

				DatagramPacket DatgramPacket = new DatagramPacket(sendBuf,
						sendBuf.length, inetAddress, udpPort);

				// 发送请求
				datagramSocket.send(DatgramPacket);

				// 接收响应
				byte[] recBuf = new byte[1024];
				// A reply longer than 1024 bytes is cut to the buffer size, and the kept bytes are
				// decoded with the platform default charset.
				DatagramPacket recPacket = new DatagramPacket(recBuf,
						recBuf.length);
				datagramSocket.receive(recPacket);

				String returnstr = new String(recPacket.getData(),
						recPacket.getOffset(), recPacket.getLength());
				// 去掉字符串中的控制字符（回车、制表符等）
				receiveStr = returnstr.replaceAll("\\p{Cntrl}", "");
				
				ifContinue = false;
			} catch (UnknownHostException e) {
				ifContinue = false;
				e.printStackTrace();
			} catch (SocketException e) {
				ifContinue = false;
				e.printStackTrace();
			} catch (InterruptedIOException time) {
				// 超时则重试
				cycles++;
				// After the first timeout cycles is 1 and ifContinue stays true, so the request is
				// sent again; a second timeout makes cycles 2 and ends the loop with an empty
				// result.
				time.printStackTrace();
			} catch (IOException ee) {
				ifContinue = false;
				ee.printStackTrace();
			} catch (Exception ee) {
				ifContinue = false;
				ee.printStackTrace();
			} finally {
				if (datagramSocket != null) {
					datagramSocket.disconnect();
					datagramSocket.close();
				}
				// 如果返回数据不为空，那么结束循环
				if (!TextUtils.isEmpty(receiveStr)) {
					ifContinue = false;
				}
			}

		} while (ifContinue && cycles < 2);
		return receiveStr;
	}
	
	/**
	 * 通过HTTP获取对应数据
	 * @param receiveStr
	 * @param ac
	 * @param params
	 * @param callByTag
	 * @return
	 * @throws AppException
	 */
	public static MessageBeanList getNeedUpdateData(String receiveStr, final AppContext ac,
			final Map<String, Object> params, String callByTag) throws AppException {
		MessageBeanList messageBeanList = new MessageBeanList();
		// 如果返回数据不为空，那么再获取具体的数据
		
		if (!TextUtils.isEmpty(receiveStr)) {
			// parse fills messageBeanList from the UDP text and returns an int whose bits 1, 2, 4,
			// 8, 16 and 32 each select one request below; for example 5 fetches messages sent to
			// me and then withdrawn messages.
			int value = UDPMessageBeanList.parse(ac, receiveStr, messageBeanList);

			/*
			 * 按位标记判断需要同步的数据类型
			 */
			// 发给我的消息
			if (1 == (value & 1)) {
				// Every flagged request posts the same params map, and its parser adds to the same
				// messageBeanList, so results build up in bit order.
				InputStream is = OkGoUtil.post2(Urls.getInstance()
						.getGET_FOR_ME_MSG(), params);
				UDPMessageBeanList.parseOther(ac, is, messageBeanList, callByTag);
			}

			// 我发送的消息
			if (2 == (value & 2)) {
				InputStream is = OkGoUtil.post2(Urls.getInstance()
						.getGET_MY_SEND_MSG(), params);
				UDPMessageBeanList.parseMe(ac, is, messageBeanList);
			}

			// 撤回消息
			if (4 == (value & 4)) {
				InputStream is = OkGoUtil.post2(Urls.getInstance()
						.getGET_ABORT_MSG(), params);
				UDPMessageBeanList.parseAbortMessage(ac, is, messageBeanList);
			}

			// 群组消息
			if (8 == (value & 8)) {
				InputStream is = OkGoUtil.post2(Urls.getInstance().getGET_GROUP_MSG(), params);
				UDPMessageBeanList.parseGroupMessage(ac, is, messageBeanList);
			}

			// 系统通知
			if (16 == (value & 0x10)) {
				// 0x10 and 0x20 equal 16 and 32, so these tests work like the decimal masks above.
				InputStream is = OkGoUtil.post2(Urls.getInstance().getGET_NOTICE_MSG(), params);
				UDPMessageBeanList.parseSystemNotice(ac, is, messageBeanList);
			}

			// 反馈消息
			if (32 == (value & 0x20)) {
				InputStream is = OkGoUtil.post2(Urls.getInstance().getGET_FEEDBACK_LIST(), params);
				UDPMessageBeanList.parseFeedback(ac, is, messageBeanList);
			}
		}

		// When receiveStr is empty, no request is made and the new, empty list is returned.
		return messageBeanList;
	}
}
