/*
 * Sends and reads chat messages. Four calls post to HTTP endpoints and parse a Result. getMsgList
 * first asks for the message list over UDP through AppUdpClient and falls back to an HTTP stream
 * only when that attempt returns nothing. One instance is handed out by getMessageClient, and the
 * private constructor stops other code from making more.
 */
package com.dortarex.mixin.app.net;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.beanview.MessageBeanList;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;

import java.io.InputStream;
import java.util.Map;

public class MessageClient {
    /**
     * Lazily created by getMessageClient; the class holds no other state.
     */
    private static MessageClient mc;

    private MessageClient() {
    }

    public static MessageClient getMessageClient() {
        if (mc == null) {
            mc = new MessageClient();
        }
        return mc;
    }

    public Result sendMessage(AppContext ac, Map<String, Object> params)
            throws AppException {

        String result = OkGoUtil.post(Urls.getInstance().getSEND_MESSAGE(), params);
        return Result.parse(ac, result);
    }

    /**
     * callByTag is not read here. It is passed to whichever parser runs, so both the UDP and the
     * HTTP path tag the list the same way.
     */
    public MessageBeanList getMsgList(AppContext ac, Map<String, Object> params,String callByTag)
            throws AppException {

        // The UDP attempt uses the address from getIP(true) and the message-list port. A null or
        // empty string means no usable UDP reply.
        String result = AppUdpClient.udpReceiver(ac,params,Urls.getInstance().getIP(true), AppConfig.UDP_PORT_GETMESSAGELIST);
        MessageBeanList list = null;
        if(TextUtils.isEmpty(result)) {
            // post2 returns the body as a stream, which MessageBeanList.parse reads directly
            // instead of a String.
            InputStream inputStream = OkGoUtil.post2(Urls.getInstance().getGET_MSG_LIST(), params);
            // 解析数据
            list = MessageBeanList.parse(ac, inputStream,callByTag);
        }else{
            // A UDP reply is handed on with the same params and tag; that helper builds the list
            // this method returns.
            list=AppUdpClient.getNeedUpdateData(result,ac,params,callByTag);
        }
        return list;
    }

    public Result destroyMsg(AppContext ac, Map<String, Object> params)
            throws AppException {

        String result = OkGoUtil.post(Urls.getInstance().getDESTROY_MSG(), params);
        return Result.parse(ac, result);
    }

    /**
     * 已读反馈
     */
    public Result readFeedbackMsg(AppContext ac, Map<String, Object> params)
            throws AppException {

        String result = OkGoUtil.post(Urls.getInstance().getCUSTOMER_READ_MSG(), params);
        return Result.parse(ac, result);
    }
    /**
     * 获取发送消息的状态
     */
    public Result getSendMessageStatus(AppContext ac, Map<String, Object> params)
            throws AppException {

        String result = OkGoUtil.post(Urls.getInstance().getSEND_MESSAGE_STATUS(), params);
        return Result.parse(ac, result);
    }
}
