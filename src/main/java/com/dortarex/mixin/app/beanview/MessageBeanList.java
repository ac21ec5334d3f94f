/*
 * Turns one JSON poll response, read from a stream, into a MessageBeanList that holds private,
 * group, feedback, send-status, notice, reply and abort lists plus counters. parse reads the
 * top-level errCode, errMessage and data keys in stream order and runs checkCode on the code. It
 * hands each recognised data key to a private parser, which consumes that key's array and appends
 * beans to the result's lists through its getters. The single JsonReader is the shared cursor:
 * each parser must leave it just past the value it was given, or later keys are misread. Besides
 * filling the returned object, parsing writes the public-key list into AppContext and can stop
 * polling, show a prompt or log the user out.
 */
package com.dortarex.mixin.app.beanview;

import android.content.Intent;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.AbortMessageBean;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.ReplyBean;
import com.dortarex.mixin.app.bean.SystemNoticeBean;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Result holder for one parsed response, filled in by parse, with error code and message storage
 * inherited from Base. The bean lists start as empty non-null lists, so the parsers can append
 * through the getters without null checks. A response that lacks a key leaves that list empty.
 */
public class MessageBeanList extends Base {
    private static final long serialVersionUID = -472764460454016469L;
    /**
     * Set from data.groupApplyCount; stays 0 when that key is absent.
     */
    private int groupNoticeCnt;
    /**
     * Raw int from data.isVip, stored unchanged.
     */
    private int isVip;
    /**
     * Private chat messages from data.other, filled only by parserOther. There is no setter, so
     * callers work on this same list instance.
     */
    private List<MessageBean> otherBeans = new ArrayList<>();
    /**
     * Send-status updates from data.me; each bean carries just a client message id and a status
     * string.
     */
    private List<MessageBean> myBeans = new ArrayList<>();
    /**
     * Group messages from data.groupMessage, each given a group name looked up in FriendGroupDB.
     */
    private List<MessageBean> groupBeans = new ArrayList<>();
    private List<SystemNoticeBean> noticeBeans = new ArrayList<>();
    private List<AbortMessageBean> abortBeans = new ArrayList<>();
    private List<ReplyBean> replyBeans = new ArrayList<>();
    /**
     * Feedback messages from data.hasFeedback; parseFeedback rewrites their friend id after
     * reading each one.
     */
    private List<MessageBean> feedbackBeans = new ArrayList<>();
    /**
     * Filled from data.newFriend; the separate newFriendCount key is skipped.
     */
    private int newFriendInviteCount;
    /**
     * Holds the value of EnumType.HasPubKeyUpdate.HAS or NOT_HAS once data.updatePubkey has been
     * read. It stays at the int default 0 when that key never arrives.
     */
    private int hasUpdatePubkey;
    /**
     * Never set by parse; only the setter changes it from 0.
     */
    private int currentNotRead = 0;
    /**
     * Copied from data.serverTime as read, with no unit conversion; 0 if the key is absent.
     */
    private long serverTime;

    public int getGroupNoticeCnt() {
        return groupNoticeCnt;
    }

    public void setGroupNoticeCnt(int groupNoticeCnt) {
        this.groupNoticeCnt = groupNoticeCnt;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public List<ReplyBean> getReplyBeans() {
        return replyBeans;
    }

    public void setReplyBeans(List<ReplyBean> replyBeans) {
        this.replyBeans = replyBeans;
    }

    public List<AbortMessageBean> getAbortBeans() {
        return abortBeans;
    }

    public void setAbortBeans(List<AbortMessageBean> abortBeans) {
        this.abortBeans = abortBeans;
    }

    public List<SystemNoticeBean> getNoticeBeans() {
        return noticeBeans;
    }

    public void setNoticeBeans(List<SystemNoticeBean> noticeBeans) {
        this.noticeBeans = noticeBeans;
    }

    public List<MessageBean> getGroupBeans() {
        return groupBeans;
    }

    public void setGroupBeans(List<MessageBean> groupBeans) {
        this.groupBeans = groupBeans;
    }

    public List<MessageBean> getMyBeans() {
        return myBeans;
    }

    public int getNewFriendInviteCount() {
        return newFriendInviteCount;
    }

    public void setNewFriendInviteCount(int newFriendInviteCount) {
        this.newFriendInviteCount = newFriendInviteCount;
    }

    public int getHasUpdatePubkey() {
        return hasUpdatePubkey;
    }

    public void setHasUpdatePubkey(int hasUpdatePubkey) {
        this.hasUpdatePubkey = hasUpdatePubkey;
    }

    public int getCurrentNotRead() {
        return currentNotRead;
    }

    public void setCurrentNotRead(int currentNotRead) {
        this.currentNotRead = currentNotRead;
    }

    public List<MessageBean> getOtherBeans() {
        return otherBeans;
    }

    public List<MessageBean> getFeedbackBeans() {
        return feedbackBeans;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Never returns null. The result object is created first and is returned even after a failure,
     * so the caller gets whatever keys were read before an exception. callByTag is only passed on
     * to parserOther.
     */
    public static MessageBeanList parse(AppContext ac, InputStream tcpResultStream, String callByTag) throws AppException {
        MessageBeanList returnMessageBeanList = new MessageBeanList();

        JsonReader reader = null;
        try {
            // InputStreamReader without an explicit charset decodes with the platform default
            // charset, which is UTF-8 on Android.
            Reader streamReader = new InputStreamReader(tcpResultStream);
            reader = new JsonReader(streamReader);
            reader.beginObject();
            // The data gate below compares against this initial value until an errCode key is
            // read. Keys are handled in stream order, so the real code only governs a data object
            // that arrives after errCode.
            String errorCode = "2";
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("errCode".equals(name)) {
                    errorCode = reader.nextString();
                    // checkCode runs for every received code before it is stored. An expired-token
                    // or forced-update code triggers its UI side effects, and parsing of the
                    // remaining keys then goes on.
                    checkCode(ac, errorCode);
                    // The code is stored even when it is not the success code, so callers can
                    // inspect it on the result.
                    returnMessageBeanList.setErrorCode(errorCode);
                } else if ("errMessage".equals(name)) {
                    returnMessageBeanList.setErrorMsg(reader.nextString());
                } else if ("data".equals(name) && errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String secondName = reader.nextName();
                        // Each parser below is entered with the reader on that key's value and
                        // consumes the value completely. It returns with the reader on the next
                        // name, which this hasNext loop relies on.
                        if ("other".equals(secondName)) {
                            parserOther(reader, returnMessageBeanList, callByTag);
                        } else if ("me".equals(secondName)) {
                            parserMe(reader, returnMessageBeanList);
                        } else if ("updatePubkey".equals(secondName)) {
                            // The value is read as a string. Empty text, the literal [] and any
                            // integer at or below zero clear the stored key list and mark NOT_HAS.
                            // For example, 0 or -1 give NOT_HAS, while 5 stores the text 5 in
                            // AppContext and marks HAS.
                            String newUpdatePubkey = reader.nextString();
                            // The empty and [] tests come first, and || stops at the first true
                            // test, so those values never reach Integer.valueOf. Any other text
                            // that is not an integer makes Integer.valueOf throw
                            // NumberFormatException, which the outer catch handles, leaving the
                            // later keys unread.
                            if (TextUtils.isEmpty(newUpdatePubkey) || newUpdatePubkey.equals("[]")
                                    || Integer.valueOf(newUpdatePubkey) <= 0) {
                                ac.setCurrentPubKeyList("");
                                returnMessageBeanList.setHasUpdatePubkey(EnumType.HasPubKeyUpdate.NOT_HAS.value);
                            } else {
                                ac.setCurrentPubKeyList(newUpdatePubkey);
                                returnMessageBeanList.setHasUpdatePubkey(EnumType.HasPubKeyUpdate.HAS.value);
                            }

                        } else if ("isVip".equals(secondName)) {
                            // nextInt and nextLong throw on a non-numeric value. These calls have
                            // no per-field catch like the sub-parsers use, so such a value ends
                            // the whole parse through the outer catch.
                            returnMessageBeanList.setIsVip(reader.nextInt());
                        } else if ("serverTime".equals(secondName)) {
                            returnMessageBeanList.setServerTime(reader.nextLong());
                            Log.d("captain", "TCP serverTime:" + returnMessageBeanList.getServerTime());
                        } else if ("systemNotice".equals(secondName)) {
                            parserSystemNotice(reader, returnMessageBeanList);
                        } else if ("hasFeedback".equals(secondName)) {
                            parseFeedback(reader, returnMessageBeanList);
                        } else if ("groupMessage".equals(secondName)) {
                            parserGroupMessage(reader, returnMessageBeanList);
                        } else if ("abortMessage".equals(secondName)) {
                            parserAbortMessage(reader, returnMessageBeanList);
                        } else if ("groupCount".equals(secondName)) {
                            // The key is recognised but its value is not used. skipValue still has
                            // to consume it so the next nextName call lines up.
                            reader.skipValue();
                        } else if ("newFriendCount".equals(secondName)) {
                            reader.skipValue();
                        } else if ("newFriend".equals(secondName)) {
                            returnMessageBeanList.setNewFriendInviteCount(reader.nextInt());
                        } else if ("reply".equals(secondName)) {
                            parserReply(reader, returnMessageBeanList);
                        } else if ("groupApplyCount".equals(secondName)) {
                            // groupApplyCount is what feeds groupNoticeCnt.
                            returnMessageBeanList.setGroupNoticeCnt(reader.nextInt());
                        } else {
                            // Unknown data keys are consumed and dropped, so extra server fields
                            // do not break parsing.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    // Reached for unknown top-level keys and for a data object that fails the
                    // success-code gate; either one is consumed whole.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // Failures are only printed. A caller cannot tell a truncated result from a complete
            // one except by which fields were set.
            e.printStackTrace();
        } catch (Exception e) {
            // This also catches unchecked errors. Examples are IllegalStateException from a
            // sub-parser's beginArray when a value is not an array, and NumberFormatException from
            // the updatePubkey check.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the JsonReader closes the underlying InputStreamReader and with it
                    // tcpResultStream, so the caller must not read that stream afterwards.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnMessageBeanList;
    }

    /**
     * 解析other数据集合 (个人聊天消息集合)
     *
     * @param reader
     */
    private static void parserOther(JsonReader reader, MessageBeanList messageBeanList, String callByTag) {
        // A null reader is ignored and nothing is added.
        if (reader != null) {
            try {
                // The value must be a JSON array. A null or an object here makes beginArray throw
                // IllegalStateException, which is not an IOException, so it propagates to the
                // catch in parse.
                reader.beginArray();
                while (reader.hasNext()) {
                    MessageBean orderBean;
                    reader.beginObject();
                    // A fresh bean is made for each array element; fields the element lacks keep
                    // MessageBean's defaults.
                    orderBean = new MessageBean();

                    while (reader.hasNext()) {
                        // Per-field try: a value that cannot be read as the requested type is
                        // skipped, so the rest of the message still fills in.
                        try {
                            String oterName = reader.nextName();

                            // msgID is the client-side id kept in clientMsgId; the server id
                            // arrives separately under id.
                            if (oterName.equals("msgID")) {
                                String cltMsgId = reader.nextString();
                                orderBean.setClientMsgId(cltMsgId);
                            } else if (oterName.equals("fromID")) {
                                long fmId = reader.nextLong();
                                orderBean.setFromId(fmId);
                            } else if (oterName.equals("toID")) {
                                long toId = reader.nextLong();
                                // toID becomes friendId and fromID becomes fromId, so one bean
                                // records both ends of the chat.
                                orderBean.setFriendId(toId);
                            } else if (oterName.equals("msgType")) {
                                String type = reader.nextString();
                                orderBean.setMessageType(type);
                            } else if (oterName.equals("content")) {
                                String content = reader.nextString();
                                orderBean.setContent(content);
                            } else if (oterName.equals("timeLength")) {
                                long timeLength = reader.nextLong();
                                orderBean.setTimeLength(timeLength);
                            } else if (oterName.equals("imageWidth")) {
                                long imageWidth = reader.nextLong();
                                orderBean.setImageWidth(imageWidth);
                            } else if (oterName.equals("imageHeight")) {
                                long imageHeight = reader.nextLong();
                                orderBean.setImageHeight(imageHeight);
                            } else if (oterName.equals("liveTime")) {
                                long livetime = reader.nextLong();
                                orderBean.setLiveTime(livetime);
                            } else if (oterName.equals("fromNickname")) { // 发送方
                                String fromName = reader.nextString();
                                // Here the from* name, nickname and avatar go to the bean's own
                                // nickName, niCheng and avatar fields, and the to* values go to
                                // the friend* fields.
                                orderBean.setNickName(fromName);
                            } else if (oterName.equals("fromNicheng")) { // 发送方
                                String fromName = reader.nextString();
                                orderBean.setNiCheng(fromName);
                            } else if (oterName.equals("fromAvatar")) { // 发送方
                                String fromAvatar = reader.nextString();
                                orderBean.setAvatar(fromAvatar);
                            } else if (oterName.equals("toNickname")) { // 接收方
                                String nickName = reader.nextString();
                                orderBean.setFriendNickName(nickName);
                            } else if (oterName.equals("toNicheng")) { // 接收方
                                String niCheng = reader.nextString();
                                orderBean.setFriendNiCheng(niCheng);
                            } else if (oterName.equals("toAvatar")) { // 接收方
                                String avatar = reader.nextString();
                                orderBean.setFriendAvatar(avatar);
                            } else if (oterName.equals("key")) {
                                String pullKey = reader.nextString();
                                orderBean.setPullKey(pullKey);
                            } else if (oterName.equals("sendTime")) {
                                long sndtime = reader.nextLong();
                                // sendTime is stored as updateTime.
                                orderBean.setUpdateTime(sndtime);
                            } else if (oterName.equals("fileName")) {
                                String fileName = reader.nextString();
                                orderBean.setFileName(fileName);
                            } else if (oterName.equals("fileSize")) {
                                long filesize = reader.nextLong();
                                orderBean.setFileSize(filesize);
                            } else if (oterName.equals("fileType")) {
                                int filetype = reader.nextInt();
                                orderBean.setFileType(filetype);
                            } else if (oterName.equals("id")) {
                                long sMsgId = reader.nextLong();
                                // Server-side message id, kept apart from the client msgID above.
                                orderBean.setServerMsgId(sMsgId);
                            } else {
                                reader.skipValue();
                            }
                        } catch (Exception e) {
                            // Consumes the value that failed to read, so the loop continues at the
                            // next name.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Added after the object closes, even if no field was recognised, so an empty
                    // object still yields a bean.
                    messageBeanList.getOtherBeans().add(orderBean);
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 解析hasFeedback数据集合 (反馈消息集合)
     *
     * @param reader
     */
    private static void parseFeedback(JsonReader reader, MessageBeanList messageBeanList) {
        // Marker id used first as the default sender and later, after the fields are read, to
        // choose the friend id.
        final long FEEDBACK_FRIEND_ID = -2;
        if (reader != null) {
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    MessageBean orderBean;
                    reader.beginObject();
                    orderBean = new MessageBean();

                    // Defaults are set before the fields are read, so a fromID or liveTime in the
                    // element overrides them.
                    orderBean.setFromId(FEEDBACK_FRIEND_ID);
                    orderBean.setLiveTime(-1);

                    while (reader.hasNext()) {
                        try {
                            String oterName = reader.nextName();

                            if (oterName.equals("msgID")) {
                                String cltMsgId = reader.nextString();
                                orderBean.setClientMsgId(cltMsgId);
                            } else if (oterName.equals("fromID")) {
                                long fmId = reader.nextLong();
                                orderBean.setFromId(fmId);
                            } else if (oterName.equals("toID")) {
                                long toId = reader.nextLong();
                                orderBean.setFriendId(toId);
                            } else if (oterName.equals("msgType")) {
                                String type = reader.nextString();
                                orderBean.setMessageType(type);
                            } else if (oterName.equals("content")) {
                                String content = reader.nextString();
                                orderBean.setContent(content);
                            } else if (oterName.equals("timeLength")) {
                                long timeLength = reader.nextLong();
                                orderBean.setTimeLength(timeLength);
                            } else if (oterName.equals("imageWidth")) {
                                long imageWidth = reader.nextLong();
                                orderBean.setImageWidth(imageWidth);
                            } else if (oterName.equals("imageHeight")) {
                                long imageHeight = reader.nextLong();
                                orderBean.setImageHeight(imageHeight);
                            } else if (oterName.equals("liveTime")) {
                                long livetime = reader.nextLong();
                                orderBean.setLiveTime(livetime);
                            } else if (oterName.equals("fromNickname")) { // 发送方
                                String fromName = reader.nextString();
                                orderBean.setNickName(fromName);
                            } else if (oterName.equals("fromNicheng")) { // 发送方
                                String fromName = reader.nextString();
                                orderBean.setNiCheng(fromName);
                            } else if (oterName.equals("fromAvatar")) { // 发送方
                                String fromAvatar = reader.nextString();
                                orderBean.setAvatar(fromAvatar);
                            } else if (oterName.equals("toNickname")) { // 接收方
                                String nickName = reader.nextString();
                                orderBean.setFriendNickName(nickName);
                            } else if (oterName.equals("toNicheng")) { // 接收方
                                String niCheng = reader.nextString();
                                orderBean.setFriendNiCheng(niCheng);
                            } else if (oterName.equals("toAvatar")) { // 接收方
                                String avatar = reader.nextString();
                                orderBean.setFriendAvatar(avatar);
                            } else if (oterName.equals("key")) {
                                String pullKey = reader.nextString();
                                orderBean.setPullKey(pullKey);
                            } else if (oterName.equals("sendTime")) {
                                long sndtime = reader.nextLong();
                                orderBean.setUpdateTime(sndtime);
                            } else if (oterName.equals("fileName")) {
                                String fileName = reader.nextString();
                                orderBean.setFileName(fileName);
                            } else if (oterName.equals("fileSize")) {
                                long filesize = reader.nextLong();
                                orderBean.setFileSize(filesize);
                            } else if (oterName.equals("fileType")) {
                                int filetype = reader.nextInt();
                                orderBean.setFileType(filetype);
                            } else if (oterName.equals("id")) {
                                long sMsgId = reader.nextLong();
                                orderBean.setServerMsgId(sMsgId);
                            } else {
                                reader.skipValue();
                            }
                        } catch (Exception e) {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();


                    // If fromId is still the marker (no fromID, or fromID -2), friendId becomes
                    // the logged-in user's id; any other sender gets the marker as friendId.
                    // Example: fromID 57 gives friendId -2. Any toID read above is overwritten
                    // here.
                    orderBean.setFriendId(FEEDBACK_FRIEND_ID == orderBean.getFromId() ?
                            AppContext.getApplication().getLoginUserId() : FEEDBACK_FRIEND_ID);
                    messageBeanList.getFeedbackBeans().add(orderBean);
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析me集合(我的聊天消息状态)
     *
     * @param reader
     */
    private static void parserMe(JsonReader reader, MessageBeanList messageBeanList) {
        if (reader != null) {
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    MessageBean myBean;
                    reader.beginObject();
                    myBean = new MessageBean();
                    while (reader.hasNext()) {
                        try {
                            String oterName = reader.nextName();
                            // Only msgID and status are kept; every other key is skipped.
                            if (oterName.equals("msgID")) {
                                String msgID = reader.nextString();
                                myBean.setClientMsgId(msgID);
                            } else if (oterName.equals("status")) {
                                long status = reader.nextLong();
                                // The status is read as a long and stored as its decimal text, so
                                // 1 becomes "1"; nextLong also accepts a quoted number such as
                                // "1".
                                myBean.setSendStatus(status + "");
                            } else {
                                reader.skipValue();
                            }
                        } catch (Exception e) {
                            reader.skipValue();
                        }
                    }
                    // Adding before endObject does no harm, because the bean is complete once the
                    // field loop ends.
                    messageBeanList.getMyBeans().add(myBean);
                    reader.endObject();
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析groupMessage集合 (群消息集合)
     *
     * @param reader
     */
    private static void parserGroupMessage(JsonReader reader, MessageBeanList messageBeanList) {
        // Fetched once and used only for the group-name lookups.
        AppContext ac = AppContext.getApplication();
        // Key names for two sender fields, compared below in the same way as the literal keys.
        String FORMNICKNAME = "fromNickname", FORMNICHENG = "fromNicheng";
        if (reader != null) {
            try {
                reader.beginArray();
                // Declared outside the per-message loop, so it keeps the last groupID read across
                // array elements; it is -1 only until the first groupID is read.
                long groupId = -1;
                while (reader.hasNext()) {
                    MessageBean groupBean;
                    reader.beginObject();
                    groupBean = new MessageBean();
                    while (reader.hasNext()) {
                        try {
                            String oterName = reader.nextName();
                            if (oterName.equals("groupID")) {
                                groupId = reader.nextLong();
                                // The group id is written both as groupID and as friendId, so in
                                // group beans friendId holds a group id, where parserOther stores
                                // toID.
                                groupBean.setGroupID(groupId);
                                groupBean.setFriendId(groupId);
                            } else if (oterName.equals("groupAvatar")) {
                                String groupAvatar = reader.nextString();
                                groupBean.setGroupAvatar(groupAvatar);
                            } else if (oterName.equals("msgID")) {
                                String cltMsgId = reader.nextString();
                                groupBean.setClientMsgId(cltMsgId);
                            } else if (oterName.equals("fromID")) {
                                long fmId = reader.nextLong();
                                groupBean.setFromId(fmId);
                            } else if (oterName.equals(FORMNICKNAME)) { // 发送方
                                String fromName = reader.nextString();
                                // Sender names and avatar go to the friend* fields here, not to
                                // nickName, niCheng and avatar as in parserOther.
                                groupBean.setFriendNickName(fromName);
                            } else if (oterName.equals(FORMNICHENG)) { // 发送方
                                String fromName = reader.nextString();
                                groupBean.setFriendNiCheng(fromName);
                            } else if (oterName.equals("fromAvatar")) { // 发送方
                                String fromAvatar = reader.nextString();
                                groupBean.setFriendAvatar(fromAvatar);
                            } else if (oterName.equals("groupMark")) {
                                String gpNick = reader.nextString();
                                groupBean.setGroupMark(gpNick);
                            } else if (oterName.equals("msgType")) {
                                String type = reader.nextString();
                                groupBean.setMessageType(type);
                            } else if (oterName.equals("key")) {
                                String pullKey = reader.nextString();
                                groupBean.setPullKey(pullKey);
                            } else if (oterName.equals("content")) {
                                String content = reader.nextString();
                                groupBean.setContent(content);
                            } else if (oterName.equals("timeLength")) {
                                long timeLength = reader.nextLong();
                                groupBean.setTimeLength(timeLength);
                            } else if (oterName.equals("imageWidth")) {
                                int imageWidth = reader.nextInt();
                                // Image sizes are read as ints here; a value outside int range
                                // throws and is skipped by the catch.
                                groupBean.setImageWidth(imageWidth);
                            } else if (oterName.equals("imageHeight")) {
                                int imageHeight = reader.nextInt();
                                groupBean.setImageHeight(imageHeight);
                            } else if (oterName.equals("liveTime")) {
                                long livetime = reader.nextLong();
                                groupBean.setLiveTime(livetime);
                            } else if (oterName.equals("sendTime")) {
                                long sndtime = reader.nextLong();
                                groupBean.setUpdateTime(sndtime);
                            } else if (oterName.equals("fileName")) {
                                String fileName = reader.nextString();
                                groupBean.setFileName(fileName);
                            } else if (oterName.equals("fileSize")) {
                                long filesize = reader.nextLong();
                                groupBean.setFileSize(filesize);
                            } else if (oterName.equals("fileType")) {
                                // The value is read through nextString, which also returns a
                                // number token as its text. Both 3 and "3" therefore become 3.
                                // Non-numeric text is ignored and the field is left unset.
                                String fileTypeText = reader.nextString();
                                try {
                                    groupBean.setFileType(Integer.parseInt(fileTypeText));
                                } catch (NumberFormatException ignored) {
                                }
                            } else if (oterName.equals("id")) {
                                long sMsgId = reader.nextLong();
                                groupBean.setServerMsgId(sMsgId);
                            } else {
                                reader.skipValue();
                            }
                            // Runs after every field, not once per message. Once any groupID has
                            // been read, each later field triggers a fresh FriendGroupDB query for
                            // the logged-in user, and the last result stands. Fields before the
                            // first groupID do no lookup.
                            if(-1 != groupId){
                                String groupName = new FriendGroupDB(ac).getGroupName(ac.getLoginUserId(), groupId);
                                groupBean.setGroupName(groupName);
                            }
                        } catch (Exception e) {
                            reader.skipValue();
                        }
                    }
                    // Each element adds one bean, even when none of its fields was recognised.
                    messageBeanList.getGroupBeans().add(groupBean);
                    reader.endObject();
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析systemNotice集合 (系统通知)
     *
     * @param reader
     */
    private static void parserSystemNotice(JsonReader reader, MessageBeanList messageBeanList) {
        if (reader != null) {
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    SystemNoticeBean noticeBean;
                    reader.beginObject();
                    noticeBean = new SystemNoticeBean();
                    while (reader.hasNext()) {
                        try {
                            String oterName = reader.nextName();
                            // Only id, content and createTime are kept. Each array element becomes
                            // one SystemNoticeBean, even an empty one.
                            if (oterName.equals("id")) {
                                long noticeId = reader.nextLong();
                                noticeBean.setId(noticeId);
                            } else if (oterName.equals("content")) {
                                String noticeContent = reader.nextString();
                                noticeBean.setContent(noticeContent);
                            } else if (oterName.equals("createTime")) {
                                long createTime = reader.nextLong();
                                // createTime is taken as a long and stored unchanged.
                                noticeBean.setCreateTime((createTime));
                            } else {
                                reader.skipValue();
                            }
                        } catch (Exception e) {
                            reader.skipValue();
                        }
                    }
                    messageBeanList.getNoticeBeans().add(noticeBean);
                    reader.endObject();
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析reply集合 (反馈回复)
     *
     * @param reader
     */
    private static void parserReply(JsonReader reader, MessageBeanList messageBeanList) {
        if (reader != null) {
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    ReplyBean replyBean;
                    reader.beginObject();
                    replyBean = new ReplyBean();
                    while (reader.hasNext()) {
                        try {
                            String oterName = reader.nextName();
                            if (oterName.equals("id")) {
                                // The reply id is read as text; nextString also returns a number
                                // token as its digits, so both 12 and "12" give 12.
                                String id = reader.nextString();
                                replyBean.setId(id);
                            } else if (oterName.equals("content")) {
                                String content = reader.nextString();
                                replyBean.setContent(content);
                            } else if (oterName.equals("createTime")) {
                                // createTime is read as an int here. A value outside int range
                                // throws, and the catch skips it, leaving createTime unset.
                                int createTime = reader.nextInt();
                                replyBean.setCreateTime(createTime);
                            } else {
                                reader.skipValue();
                            }
                        } catch (Exception e) {
                            reader.skipValue();
                        }
                    }
                    messageBeanList.getReplyBeans().add(replyBean);
                    reader.endObject();
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析abortMessage集合
     *
     * @param reader
     */
    private static void parserAbortMessage(JsonReader reader, MessageBeanList messageBeanList) {
        if (reader != null) {
            // One variable is reused across elements, but each element still gets its own new
            // bean.
            AbortMessageBean abortBean;
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    abortBean = new AbortMessageBean();
                    while (reader.hasNext()) {
                        try {
                            String oterName = reader.nextName();
                            // Each entry names a message by its client msgID together with an int
                            // type; both are stored as read.
                            if (oterName.equals("msgID")) {
                                String msgId = reader.nextString();
                                abortBean.setMsgID(msgId);
                            } else if (oterName.equals("type")) {
                                int type = reader.nextInt();
                                abortBean.setType(type);
                            } else {
                                reader.skipValue();
                            }
                        } catch (Exception e) {
                            reader.skipValue();
                        }
                    }
                    messageBeanList.getAbortBeans().add(abortBean);
                    reader.endObject();
                }
                reader.endArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on two special codes and ignores all others, including success. Both branches open
     * MsgPromptDialog only when it is not already the top activity, so repeated responses carrying
     * the same code do not stack prompts.
     */
    private static void checkCode(AppContext ac, String errorCode) {
        // 账号异常，需重新登录
        if (UIConfig.TOKEN_IS_EXPIRED.equals(errorCode)) {
            // Also requires a logged-in user, so after logout has run, a later expired-token
            // response does nothing here.
            if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class) && ac.isLogin()) {
                // Teardown comes before the prompt: transfers are cleared, the polling service
                // stops so no further responses arrive, and the lock-screen switch is turned off.
                UpDownloadManager.cleanManager();
                PollingUtils.stopPollingService(ac);
                ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);

                Intent intent = new Intent(ac, MsgPromptDialog.class);
                intent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
                intent.putExtra("title", ac.getString(R.string.dialog_title));
                intent.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
                // NEW_TASK lets startActivity run from this app-wide context. CLEAR_TOP finishes
                // any activities above an existing dialog instance in its task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ac.startActivity(intent);
                // Logout runs after the dialog has been started, so login state is cleared only
                // once the prompt has been requested.
                ac.logout();
            }
        }
        // 强制更新
        else if (UIConfig.FORCED_UPDATE_CODE.equals(errorCode)) {
            // Polling stops on every forced-update code, even when the dialog is already on top;
            // the user is not logged out in this branch.
            PollingUtils.stopPollingService(ac);
            if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                Intent onekeyUpdateIntent = new Intent(ac, MsgPromptDialog.class);
                onekeyUpdateIntent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
                onekeyUpdateIntent.putExtra("title", ac.getString(R.string.version_update));
                onekeyUpdateIntent.putExtra("content", ac.getString(R.string.system_forced_update_content));
                onekeyUpdateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ac.startActivity(onekeyUpdateIntent);
            }
        } // end [1009]强制更新
    }
}
