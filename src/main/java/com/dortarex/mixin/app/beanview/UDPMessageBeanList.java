/*
 * Turns the server's JSON replies for message polling into entries of a shared MessageBeanList.
 * parse reads a summary reply and returns a bit mask of which message categories have pending
 * items, also storing counts, server time and public key state. Each category then has its own
 * parser that streams a reply with JsonReader and appends one bean per data element to the
 * matching list. Every streaming parser reads "data" only when the errCode read earlier in the
 * same object equals the success code, so errCode must come before data. checkCode runs only from
 * parse and reacts to the token-expired and forced-update codes with a dialog.
 */
package com.dortarex.mixin.app.beanview;

import android.content.Intent;
import android.util.JsonReader;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.AbortMessageBean;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SystemNoticeBean;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.friend.db.FriendGroupDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * Stateless holder of static parsers; every method fills the MessageBeanList passed in rather than
 * any field of this class.
 */
public class UDPMessageBeanList extends Base {

    /**
     * Builds the category mask by adding one bit per positive counter: other 1, me 2, abortMessage
     * 4, groupMessage 8, systemNotice 16, hasFeedback 32. For data {"other":3,"groupMessage":1}
     * the result is 1 + 8 = 9. The caller can then test each bit to decide which of the category
     * parsers below to run.
     */
    public static int parse(AppContext ac, String result, MessageBeanList returnMessageBeanList) throws AppException {
        // A null map, meaning nothing could be parsed, leaves the list untouched and makes the
        // method return 0.
        Map<?, ?> returnMap = JsonUtil.json2Map(result);
        int msgType = 0;
        if (returnMap != null) {
            // The code is cast straight to String, so the summary must carry errCode as a JSON
            // string; it is stored before any check so callers see it even on failure.
            String errCode = (String) returnMap.get("errCode");
            returnMessageBeanList.setErrorCode(errCode);
            // checkCode runs before the success test, so token-expired and forced-update replies
            // still show their dialog even though the method then returns 0.
            checkCode(ac, errCode);
            if (errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                // The data object is written back to JSON and parsed again, giving a plain map
                // whose numbers are read below.
                String resultData = JsonUtil.object2Json(returnMap.get("data"));
                if (StringUtils.isNotEmpty(resultData)) {
                    // Each cast to double below unboxes the map value, so it only works if numbers
                    // come back as Double; another numeric type would throw ClassCastException out
                    // of this method.
                    Map<?, ?> dataMap = JsonUtil.json2Map(resultData);
                    // A counter that is absent, zero or negative adds nothing, so its bit stays
                    // clear.
                    if (dataMap.get("other") != null && (double) dataMap.get("other") > 0) {
                        msgType++;
                    }
                    if (dataMap.get("me") != null && (double) dataMap.get("me") > 0) {
                        msgType = msgType + 2;
                    }
                    if (dataMap.get("abortMessage") != null && (double) dataMap.get("abortMessage") > 0) {
                        msgType = msgType + 4;
                    }
                    if (dataMap.get("groupMessage") != null && (double) dataMap.get("groupMessage") > 0) {
                        msgType = msgType + 8;
                    }
                    if (dataMap.get("systemNotice") != null && (double) dataMap.get("systemNotice") > 0) {
                        msgType = msgType + 16;
                    }
                    if (dataMap.get("hasFeedback") != null && (double) dataMap.get("hasFeedback") > 0) {
                        msgType = msgType + 32;
                    }
                    // The invite count is set only when positive; zero or a missing field leaves
                    // whatever value the list already held.
                    if (dataMap.get("newFriendCount") != null) {
                        double newFriendCount = (double) dataMap.get("newFriendCount");
                        if (newFriendCount > 0) {
                            returnMessageBeanList.setNewFriendInviteCount((int) newFriendCount);
                        }
                    }
                    // A positive value is kept on the context as text built from the double, so 3
                    // becomes "3.0"; zero or less clears it to an empty string and marks the list
                    // as having no update.
                    if (dataMap.get("updatePubkey") != null) {
                        double updatePubkey = (double) dataMap.get("updatePubkey");
                        if (updatePubkey > 0) {
                            ac.setCurrentPubKeyList(updatePubkey + "");
                            returnMessageBeanList.setHasUpdatePubkey(EnumType.HasPubKeyUpdate.HAS.value);
                        } else {
                            ac.setCurrentPubKeyList("");
                            returnMessageBeanList.setHasUpdatePubkey(EnumType.HasPubKeyUpdate.NOT_HAS.value);
                        }
                    }
                    // The server time arrives as a double and is truncated to long, dropping any
                    // fraction.
                    if (dataMap.get("serverTime") != null) {
                        double serverTime = (double) dataMap.get("serverTime");
                        returnMessageBeanList.setServerTime((long) serverTime);
                    }
                    // Truncated to int, so 1.0 becomes 1.
                    if (dataMap.get("isVip") != null) {
                        double isVip = (double) dataMap.get("isVip");
                        returnMessageBeanList.setIsVip((int) isVip);
                    }
                    // Stored as the group notice count, again truncated to int.
                    if (dataMap.get("groupCount") != null) {
                        double groupCount = (double) dataMap.get("groupCount");
                        returnMessageBeanList.setGroupNoticeCnt((int) groupCount);
                    }
                }
            }
        }
        // Stays 0 when the map is null, the code is not success, or data is empty.
        return msgType;
    }

    /**
     * Reads the reply for messages sent by others into getOtherBeans, one MessageBean per element
     * of the data array, filling sender and receiver details separately.
     */
    public static void parseOther(AppContext ac, InputStream inputStream, MessageBeanList returnMessageBeanList, String callByTag) {
        if (inputStream != null) {
            // Data is parsed only while this value equals the success code, which happens only
            // after an errCode field has been read; a data field that comes first is skipped.
            String errCode = "2";
            try {
                // The reader decodes with the platform default charset.
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                reader.beginObject();

                // Walks the top-level fields in order; anything that is not errCode, errMessage or
                // usable data is skipped at the final else.
                while (reader.hasNext()) {
                    String tagName = reader.nextName();

                    if ("errCode".equals(tagName)) {
                        errCode = reader.nextString();
                        returnMessageBeanList.setErrorCode(errCode);
                    } else if ("errMessage".equals(tagName)) {
                        returnMessageBeanList.setErrorMsg(reader.nextString());
                    } else if ("data".equals(tagName) && errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        // a failure inside the data array does not stop reading the remaining fields
                        try {
                            reader.beginArray();
                            // JSON keys for the sender's and receiver's two kinds of nickname,
                            // kept in locals and compared below.
                            String createUser = "fromNickname";
                            String createNickName = "fromNicheng";
                            String friendUser = "toNickname";
                            String friendNickName = "toNicheng";
                            while (reader.hasNext()) {
                                reader.beginObject();
                                MessageBean orderBean = new MessageBean();

                                // Each field is read in its own try: when a getter fails, such as
                                // nextLong on non-numeric text, the value has not been consumed,
                                // so skipValue in the catch drops it and reading moves on to the
                                // next field.
                                while (reader.hasNext()) {
                                    try {
                                        String oterName = reader.nextName();
                                        if (oterName.equals("msgID")) {
                                            orderBean.setClientMsgId(reader.nextString());
                                        } else if (oterName.equals("fromID")) {
                                            orderBean.setFromId(reader.nextLong());
                                        } else if (oterName.equals("toID")) {
                                            orderBean.setFriendId(reader.nextLong());
                                        } else if (oterName.equals("msgType")) {
                                            orderBean.setMessageType(reader.nextString());
                                        } else if (oterName.equals("content")) {
                                            orderBean.setContent(reader.nextString());
                                        } else if (oterName.equals("timeLength")) {
                                            orderBean.setTimeLength(reader.nextLong());
                                        } else if (oterName.equals("imageWidth")) {
                                            orderBean.setImageWidth(reader.nextLong());
                                        } else if (oterName.equals("imageHeight")) {
                                            orderBean.setImageHeight(reader.nextLong());
                                        } else if (oterName.equals("liveTime")) {
                                            orderBean.setLiveTime(reader.nextLong());
                                        } else if (oterName.equals(createUser)) {
                                            // The sender's names and avatar go to the bean's own
                                            // fields, while the to* keys fill the friend fields.
                                            orderBean.setNickName(reader.nextString());
                                        } else if (oterName.equals(createNickName)) {
                                            orderBean.setNiCheng(reader.nextString());
                                        } else if (oterName.equals("fromAvatar")) {
                                            orderBean.setAvatar(reader.nextString());
                                        } else if (oterName.equals(friendUser)) {
                                            orderBean.setFriendNickName(reader.nextString());
                                        } else if (oterName.equals(friendNickName)) {
                                            orderBean.setFriendNiCheng(reader.nextString());
                                        } else if (oterName.equals("toAvatar")) {
                                            orderBean.setFriendAvatar(reader.nextString());
                                        } else if (oterName.equals("key")) {
                                            orderBean.setPullKey(reader.nextString());
                                        } else if (oterName.equals("sendTime")) {
                                            orderBean.setUpdateTime(reader.nextLong());
                                        } else if (oterName.equals("fileName")) {
                                            orderBean.setFileName(reader.nextString());
                                        } else if (oterName.equals("fileSize")) {
                                            orderBean.setFileSize(reader.nextLong());
                                        } else if (oterName.equals("fileType")) {
                                            orderBean.setFileType(reader.nextInt());
                                        } else if (oterName.equals("id")) {
                                            // The server id is stored apart from msgID, which
                                            // fills the client id.
                                            orderBean.setServerMsgId(reader.nextLong());
                                        } else {
                                            reader.skipValue();
                                        }
                                    } catch (Exception e) {
                                        reader.skipValue();
                                    }

                                }
                                // The object is closed before the bean is added; a bean missing
                                // some fields is still added with their defaults.
                                reader.endObject();

                                returnMessageBeanList.getOtherBeans().add(orderBean);
                            }
                            reader.endArray();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the status reply for the user's own messages into getMyBeans, keeping only msgID and
     * status.
     */
    public static void parseMe(AppContext ac, InputStream inputStream, MessageBeanList returnMessageBeanList) {
        if (inputStream != null) {
            String errCode = "2";
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                reader.beginObject();

                while (reader.hasNext()) {
                    String tagName = reader.nextName();

                    if ("errCode".equals(tagName)) {
                        errCode = reader.nextString();
                        returnMessageBeanList.setErrorCode(errCode);
                    } else if ("errMessage".equals(tagName)) {
                        returnMessageBeanList.setErrorMsg(reader.nextString());
                    } else if ("data".equals(tagName) && errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        try {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                MessageBean myBean = new MessageBean();

                                while (reader.hasNext()) {
                                    try {
                                        String oterName = reader.nextName();
                                        if (oterName.equals("msgID")) {
                                            myBean.setClientMsgId(reader.nextString());
                                        } else if (oterName.equals("status")) {
                                            // The numeric status is stored as text, so 1 becomes
                                            // "1".
                                            long status = reader.nextLong();
                                            myBean.setSendStatus(status + "");
                                        } else {
                                            reader.skipValue();
                                        }
                                    } catch (Exception e) {
                                        reader.skipValue();
                                    }

                                }
                                // Here the bean is added before endObject; the list gets the same
                                // bean either way.
                                returnMessageBeanList.getMyBeans().add(myBean);
                                reader.endObject();
                            }

                            reader.endArray();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the data array into getAbortBeans, one AbortMessageBean per element holding msgID and
     * type.
     */
    public static void parseAbortMessage(AppContext ac, InputStream inputStream, MessageBeanList returnMessageBeanList) {
        if (inputStream != null) {
            String errCode = "2";
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                reader.beginObject();

                while (reader.hasNext()) {
                    String tagName = reader.nextName();

                    if ("errCode".equals(tagName)) {
                        errCode = reader.nextString();
                        returnMessageBeanList.setErrorCode(errCode);
                    } else if ("errMessage".equals(tagName)) {
                        returnMessageBeanList.setErrorMsg(reader.nextString());
                    } else if ("data".equals(tagName) && errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        try {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                AbortMessageBean abortBean = new AbortMessageBean();

                                while (reader.hasNext()) {
                                    try {
                                        String oterName = reader.nextName();
                                        if (oterName.equals("msgID")) {
                                            abortBean.setMsgID(reader.nextString());
                                        } else if (oterName.equals("type")) {
                                            // type is read with nextInt, so a value outside int
                                            // range fails and is skipped by the catch.
                                            abortBean.setType(reader.nextInt());
                                        } else {
                                            reader.skipValue();
                                        }
                                    } catch (Exception e) {
                                        reader.skipValue();
                                    }

                                }
                                returnMessageBeanList.getAbortBeans().add(abortBean);
                                reader.endObject();
                            }

                            reader.endArray();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads group messages into getGroupBeans and adds the group name, looked up in the local
     * group database.
     */
    public static void parseGroupMessage(AppContext ac, InputStream inputStream, MessageBeanList returnMessageBeanList) {
        if (inputStream != null) {
            String errCode = "2";
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                reader.beginObject();

                while (reader.hasNext()) {
                    String tagName = reader.nextName();

                    if ("errCode".equals(tagName)) {
                        errCode = reader.nextString();
                        returnMessageBeanList.setErrorCode(errCode);
                    } else if ("errMessage".equals(tagName)) {
                        returnMessageBeanList.setErrorMsg(reader.nextString());
                    } else if ("data".equals(tagName) && errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        try {
                            reader.beginArray();
                            String createUser = "fromNickname";
                            String createNickName = "fromNicheng";
                            while (reader.hasNext()) {
                                reader.beginObject();
                                MessageBean feedbackBean = new MessageBean();
                                // -1 means no groupID has been read yet for this element; it
                                // resets for every element.
                                long groupID = -1;
                                while (reader.hasNext()) {
                                    try {
                                        String oterName = reader.nextName();
                                        if (oterName.equals("groupID")) {
                                            groupID = reader.nextLong();
                                            feedbackBean.setGroupID(groupID);
                                            // The group id also fills the friend id, so a group
                                            // bean is keyed by its group as a conversation
                                            // partner.
                                            feedbackBean.setFriendId(groupID);
                                        } else if (oterName.equals("groupAvatar")) {
                                            feedbackBean.setGroupAvatar(reader.nextString());
                                        } else if (oterName.equals("msgID")) {
                                            feedbackBean.setClientMsgId(reader.nextString());
                                        } else if (oterName.equals("fromID")) {

                                            feedbackBean.setFromId(reader.nextLong());

                                        } else if (oterName.equals(createUser)) {
                                            // Unlike parseOther, the sender's names and avatar go
                                            // to the friend fields here, because the other side of
                                            // the conversation is the sending member.
                                            feedbackBean.setFriendNickName(reader.nextString());
                                        } else if (oterName.equals(createNickName)) {
                                            feedbackBean.setFriendNiCheng(reader.nextString());
                                        } else if (oterName.equals("fromAvatar")) {
                                            feedbackBean.setFriendAvatar(reader.nextString());
                                        } else if (oterName.equals("groupMark")) {
                                            feedbackBean.setGroupMark(reader.nextString());
                                        } else if (oterName.equals("msgType")) {
                                            feedbackBean.setMessageType(reader.nextString());

                                        } else if (oterName.equals("key")) {
                                            feedbackBean.setPullKey(reader.nextString());


                                        } else if (oterName.equals("content")) {
                                            String content = reader.nextString();

                                            feedbackBean.setContent(content);

                                        } else if (oterName.equals("timeLength")) {
                                            feedbackBean.setTimeLength(reader.nextLong());

                                        } else if (oterName.equals("imageWidth")) {
                                            // Width and height are read with nextInt here, where
                                            // the other parsers use nextLong.
                                            feedbackBean.setImageWidth(reader.nextInt());

                                        } else if (oterName.equals("imageHeight")) {
                                            feedbackBean.setImageHeight(reader.nextInt());

                                        } else if (oterName.equals("liveTime")) {
                                            feedbackBean.setLiveTime(reader.nextLong());
                                        } else if (oterName.equals("sendTime")) {
                                            feedbackBean.setUpdateTime(reader.nextLong());
                                        } else if (oterName.equals("fileName")) {
                                            String filename = reader.nextString();
                                            feedbackBean.setFileName(filename);
                                        } else if (oterName.equals("fileSize")) {
                                            feedbackBean.setFileSize(reader.nextLong());
                                        } else if (oterName.equals("fileType")) {
                                            // nextString also returns a JSON number as text, so
                                            // fileType is parsed with parseInt whether it is sent
                                            // as a number or a string.
                                            feedbackBean.setFileType(Integer.parseInt(reader.nextString()));
                                        } else if (oterName.equals("id")) {
                                            feedbackBean.setServerMsgId(reader.nextLong());
                                        } else {
                                            reader.skipValue();
                                        }
                                        // Once groupID is known, the name is looked up again after
                                        // every later field of the element, so an element with
                                        // groupID first and ten more fields does eleven lookups.
                                        if (groupID != -1) {
                                            // Looks the name up for the logged-in user and this
                                            // group id.
                                            String groupName = new FriendGroupDB(ac).getGroupName(ac.getLoginUserId(), groupID);
                                            feedbackBean.setGroupName(groupName);
                                        }

                                    } catch (Exception e) {
                                        reader.skipValue();
                                    }
                                }
                                // Each element adds one bean, whether or not a groupID was found.
                                returnMessageBeanList.getGroupBeans().add(feedbackBean);
                                reader.endObject();
                            }

                            reader.endArray();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads system notices into getNoticeBeans, keeping only id, content and createTime.
     */
    public static void parseSystemNotice(AppContext ac, InputStream inputStream, MessageBeanList returnMessageBeanList) {
        if (inputStream != null) {
            String errCode = "2";
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                reader.beginObject();
                while (reader.hasNext()) {
                    String tagName = reader.nextName();

                    if ("errCode".equals(tagName)) {
                        errCode = reader.nextString();
                        returnMessageBeanList.setErrorCode(errCode);
                    } else if ("errMessage".equals(tagName)) {
                        returnMessageBeanList.setErrorMsg(reader.nextString());
                    } else if ("data".equals(tagName) && errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        try {
                            reader.beginArray();

                            while (reader.hasNext()) {
                                reader.beginObject();
                                SystemNoticeBean noticeBean = new SystemNoticeBean();

                                while (reader.hasNext()) {
                                    try {
                                        String oterName = reader.nextName();
                                        if (oterName.equals("id")) {
                                            noticeBean.setId(reader.nextLong());
                                        } else if (oterName.equals("content")) {
                                            noticeBean.setContent(reader.nextString());
                                        } else if (oterName.equals("createTime")) {
                                            // createTime is read as a long; other fields of the
                                            // notice are skipped.
                                            noticeBean.setCreateTime(reader.nextLong());
                                        } else {
                                            reader.skipValue();
                                        }
                                    } catch (Exception e) {
                                        reader.skipValue();
                                    }

                                }
                                // The notice is added even when some of its fields are missing or
                                // failed to parse.
                                returnMessageBeanList.getNoticeBeans().add(noticeBean);
                                reader.endObject();
                            }
                            reader.endArray();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the feedback conversation into getFeedbackBeans; unlike the other parsers it first
     * buffers the whole stream in memory.
     */
    public static void parseFeedback(AppContext ac, InputStream inputStream, MessageBeanList returnMessageBeanList) {
        if (inputStream != null) {
            String errCode = "2";
            try {
                // Copies the stream in 1024-byte chunks until read returns -1; a body of any
                // length ends up in outStream.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int count = -1;
                while ((count = inputStream.read(data, 0, 1024)) != -1)
                    outStream.write(data, 0, count);
                // The bytes are decoded to a String and encoded again with the default charset
                // before JsonReader reads them.
                String result = new String(outStream.toByteArray());

                JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes())));
                reader.beginObject();
                while (reader.hasNext()) {
                    String tagName = reader.nextName();

                    if ("errCode".equals(tagName)) {
                        errCode = reader.nextString();
                        returnMessageBeanList.setErrorCode(errCode);
                    } else if ("errMessage".equals(tagName)) {
                        returnMessageBeanList.setErrorMsg(reader.nextString());
                    } else if ("data".equals(tagName) && errCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        try {
                            reader.beginArray();
                            String createUser = "fromNickname";
                            String createNickName = "fromNicheng";
                            String friendUser = "toNickname";
                            String friendNickName = "toNicheng";
                            while (reader.hasNext()) {
                                reader.beginObject();
                                MessageBean orderBean = new MessageBean();
                                // fromId -2 means no fromID field was read; it decides the friend
                                // id at the end of the element, and liveTime defaults to -1.
                                orderBean.setFromId(-2);
                                orderBean.setLiveTime(-1);
                                while (reader.hasNext()) {
                                    try {
                                        String oterName = reader.nextName();
                                        if (oterName.equals("fromID")) {
                                            orderBean.setFromId(reader.nextLong());
                                        } else if (oterName.equals("msgType")) {
                                            orderBean.setMessageType(reader.nextString());
                                        } else if (oterName.equals("content")) {
                                            orderBean.setContent(reader.nextString());
                                        } else if (oterName.equals("timeLength")) {
                                            orderBean.setTimeLength(reader.nextLong());
                                        } else if (oterName.equals("imageWidth")) {
                                            orderBean.setImageWidth(reader.nextLong());
                                        } else if (oterName.equals("imageHeight")) {
                                            orderBean.setImageHeight(reader.nextLong());
                                        } else if (oterName.equals("liveTime")) {
                                            orderBean.setLiveTime(reader.nextLong());
                                        } else if (oterName.equals(createUser)) {
                                            orderBean.setNickName(reader.nextString());
                                        } else if (oterName.equals(createNickName)) {
                                            orderBean.setNiCheng(reader.nextString());
                                        } else if (oterName.equals("fromAvatar")) {
                                            orderBean.setAvatar(reader.nextString());
                                        } else if (oterName.equals(friendUser)) {
                                            orderBean.setFriendNickName(reader.nextString());
                                        } else if (oterName.equals(friendNickName)) {
                                            orderBean.setFriendNiCheng(reader.nextString());
                                        } else if (oterName.equals("toAvatar")) {
                                            orderBean.setFriendAvatar(reader.nextString());
                                        } else if (oterName.equals("key")) {
                                            orderBean.setPullKey(reader.nextString());
                                        } else if (oterName.equals("sendTime")) {
                                            orderBean.setUpdateTime(reader.nextLong());
                                        } else if (oterName.equals("fileName")) {
                                            orderBean.setFileName(reader.nextString());
                                        } else if (oterName.equals("fileSize")) {
                                            orderBean.setFileSize(reader.nextLong());
                                        } else if (oterName.equals("fileType")) {
                                            orderBean.setFileType(reader.nextInt());
                                        } else if (oterName.equals("id")) {
                                            // The server id also fills the client message id as
                                            // text, so id 57 gives server id 57 and client id
                                            // "57".
                                            long serviceId = reader.nextLong();
                                            orderBean.setServerMsgId(serviceId);
                                            orderBean.setClientMsgId(serviceId + "");
                                        } else {
                                            reader.skipValue();
                                        }
                                    } catch (Exception e) {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // If no fromID was read, fromId is still -2 and the friend id
                                // becomes the logged-in user's id; otherwise it is set to -2. So
                                // an element without fromID gets the user as its friend, and one
                                // with fromID 9 gets friend id -2.
                                orderBean.setFriendId(-2 == orderBean.getFromId() ? ac.getLoginUserId() : -2);
                                returnMessageBeanList.getFeedbackBeans().add(orderBean);
                            }
                            reader.endArray();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
            } catch (IOException e) {
                // As in the other parsers, a read error stops parsing and keeps the beans already
                // added.
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the two special reply codes; any other code, including null, does nothing.
     */
    private static void checkCode(AppContext ac, String errCode) {

        if (UIConfig.TOKEN_IS_EXPIRED.equals(errCode)) {
            // If the prompt dialog is already the top activity, nothing is done, so repeated
            // polling replies do not stack dialogs.
            if (WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {

            } else {
                // Only a logged-in session is torn down: transfers are cleared, polling stops, the
                // lock screen switch is turned off, then the exit dialog opens before logout.
                if (ac.isLogin()) {
                    UpDownloadManager.cleanManager();
                    PollingUtils.stopPollingService(ac);
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                    Intent dialogIntent = new Intent(ac, MsgPromptDialog.class);
                    dialogIntent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
                    dialogIntent.putExtra("title", ac.getString(R.string.dialog_title));
                    dialogIntent.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
                    // NEW_TASK lets an activity start from a context that is not an Activity;
                    // CLEAR_TOP reuses an existing instance.
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    ac.startActivity(dialogIntent);
                    ac.logout();
                }

            }

        } else if (UIConfig.FORCED_UPDATE_CODE.equals(errCode)) {
            // Polling is stopped even when the dialog is already showing, so no further requests
            // go out until the update is handled.
            PollingUtils.stopPollingService(ac);
            if (WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {

            } else {
                Intent dialogIntent = new Intent(ac, MsgPromptDialog.class);
                // The forced-update type tells MsgPromptDialog which prompt to show, with the
                // version-update title and text.
                dialogIntent.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
                dialogIntent.putExtra("title", ac.getString(R.string.version_update));
                dialogIntent.putExtra("content", ac.getString(R.string.system_forced_update_content));
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ac.startActivity(dialogIntent);
            }

        }
    }

}
