/*
 * Holds one user's account and profile data as a bean and builds it from a server JSON reply. Both
 * static parse methods follow the same path: get the reply text, decode it to a map, copy errCode
 * onto the bean, and only when that code equals UIConfig.JSON_SUCCESS_CODE decode the "data" entry
 * and copy each key that is present through the setters; for any other non-empty code they copy
 * errMessage instead. The stream variant reads the text with AppClient, and the string variant
 * first passes it through BeanUtil.checkResult. A successful parse also writes any sessionid into
 * the shared AppContext, so a call changes that context as well as returning a bean. Any exception
 * is printed and leaves the bean with a null error code.
 */
package com.dortarex.mixin.app.bean;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;

import java.io.InputStream;
import java.util.Map;

/**
 * Every getter returns the stored value as it is and every setter overwrites it, so a bean's
 * content depends entirely on which keys the last parse found.
 */
public class UserBean extends Base {

    private static final long serialVersionUID = -6615638656320013435L;
    private long userId;
    /**
     * Most String fields start as "" rather than null, so their getters return a non-null value
     * unless a setter stores null.
     */
    private String basePassword = "";
    private String guisePassword = "";
    private String nickName = "";
    private String mobileNo = "";
    /**
     * Keeps this default prefix whenever the reply's data has no countryCode key.
     */
    private String mobileZoonId = "+86";
    private String eMail = "";
    private int passwordType;
    private String avatar = "";
    private int Identity;
    private long contactId;
    private long lastUpdateTime;


    private String status = "";
    private String publicKey = "";
    private String privateKey = "";
    /**
     * Unlike most String fields, niCheng and markName start as null, so callers must handle a null
     * from their getters.
     */
    private String niCheng;
    private String markName;
    private String faceUpdateUrl = "";
    private String faceSaveUrl = "";

    private String headLocalPath = "";

    /**
     * Defaults to 1 and changes only when the reply carries sourceType.
     */
    private int sourceType = 1;

    /**
     * The int fields below hold numbers read from the reply's data, truncated from the JSON number
     * to int.
     */
    private int isHideTel = 0;


    private int isInvit = 0;

    /**
     * Filled from the reply's deadline number by truncating it to long, and left at 0 when that
     * key is absent.
     */
    private long deadline = 0;

    private int newFriendCount = 0;

    private int groupCount = 0;
    private int isVip = 0;

    private int isAssistant = 0;

    private String scannerPath = "";

    public int getIsInvit() {
        return isInvit;
    }

    public void setIsInvit(int isInvit) {
        this.isInvit = isInvit;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public int getNewFriendCount() {
        return newFriendCount;
    }

    public void setNewFriendCount(int newFriendCount) {
        this.newFriendCount = newFriendCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public String getHeadLocalPath() {
        return headLocalPath;
    }

    public void setHeadLocalPath(String headLocalPath) {
        this.headLocalPath = headLocalPath;
    }

    public String getFaceSaveUrl() {
        return faceSaveUrl;
    }

    public void setFaceSaveUrl(String faceSaveUrl) {
        this.faceSaveUrl = faceSaveUrl;
    }

    public String getBasePassword() {
        return basePassword;
    }

    public void setBasePassword(String basePassword) {
        this.basePassword = basePassword;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getMobileZoonId() {
        return mobileZoonId;
    }

    public void setMobileZoonId(String mobileZoonId) {
        this.mobileZoonId = mobileZoonId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getGuisePassword() {
        return guisePassword;
    }

    public void setGuisePassword(String guisePassword) {
        this.guisePassword = guisePassword;
    }

    public long getUserId() {
        return userId;
    }

    public String geteMail() {
        return eMail;
    }

    public void seteMail(String eMail) {
        this.eMail = eMail;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(int passwordType) {
        this.passwordType = passwordType;
    }

    public int getIdentity() {
        return Identity;
    }

    public void setIdentity(int identity) {
        Identity = identity;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getNiCheng() {
        return niCheng;
    }

    public void setNiCheng(String niCheng) {
        this.niCheng = niCheng;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public String getScannerPath() {
        return scannerPath;
    }

    public void setScannerPath(String scannerPath) {
        this.scannerPath = scannerPath;
    }

    public String getFaceUpdateUrl() {
        return faceUpdateUrl;
    }

    public void setFaceUpdateUrl(String faceUpdateUrl) {
        this.faceUpdateUrl = faceUpdateUrl;
    }

    public int getIsHideTel() {
        return isHideTel;
    }

    public void setIsHideTel(int isHideTel) {
        this.isHideTel = isHideTel;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getIsAssistant() {
        return isAssistant;
    }

    public void setIsAssistant(int isAssistant) {
        this.isAssistant = isAssistant;
    }

    /**
     * Reads the whole stream as text, then follows the shared parse path, so the caller gets a
     * bean back in every case: blank text gives default values, an error reply gives errorCode and
     * errorMsg, and success gives the copied fields.
     */
    public static UserBean parse(AppContext ac, InputStream inputStream)
    {
        UserBean user = new UserBean();
        try
        {
            String result = AppClient.convertStream2String(ac, inputStream);
            // Null or empty text returns a fresh bean before any error code is set, so it holds
            // only its field defaults.
            if ((result == null) || ("".equals(result)))
            {
                return user;
            }
            Map<?, ?> resultMap = JsonUtil.json2Map(result);
            if (resultMap != null){
                // The cast expects errCode as a JSON string; a numeric or other non-string value
                // throws ClassCastException, which the catch below turns into a null error code.
                String errorCode = (String)resultMap.get("errCode");
                user.setErrorCode(errorCode);
                // A missing or empty errCode skips both branches, so the bean keeps that error
                // code and no fields or message.
                if (StringUtils.isNotEmpty(errorCode))
                {
                    if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE))
                    {
                        // Encoding the "data" entry back to JSON and decoding it again yields a
                        // map whatever object type json2Map first built for that nested entry.
                        String json = JsonUtil.object2Json(resultMap.get("data"));
                        Map<?, ?> map = JsonUtil.json2Map(json);
                        String userNameKey = "nickname";
                        String nickNameKey = "nicheng";
                        String sessionIdKey = "sessionid";
                        // Each field is copied only when its key is present and non-null, so an
                        // absent key keeps the field default instead of overwriting it.
                        if (map.get("userID") != null) {
                            // JSON numbers come back as Double and are narrowed toward zero, e.g.
                            // 10086.0 becomes 10086L; for int targets a value past the int range
                            // saturates at Integer.MAX_VALUE or MIN_VALUE.
                            double userID = (Double) map.get("userID");
                            user.setUserId((long) userID);
                        }
                        if (map.get(userNameKey) != null) {
                            user.setNickName((String) map.get(userNameKey));
                        }
                        if (map.get(nickNameKey)!= null) {
                            user.setNiCheng((String) map.get(nickNameKey));
                        }
                        if (map.get("mobile") != null) {
                            user.setMobileNo((String) map.get("mobile"));
                        }
                        if (map.get("countryCode") != null) {
                            user.setMobileZoonId((String) map.get("countryCode"));
                        }
                        if (map.get("email") != null) {
                            user.seteMail((String) map.get("email"));
                        }
                        if (map.get("avatar") != null) {
                            user.setAvatar((String) map.get("avatar"));
                        }
                        if (map.get("identity") != null) {
                            double identity = (Double)map.get("identity");
                            user.setPasswordType((int) identity);
                        }
                        if (map.get("contactID") != null) {
                            double contactID = (Double)map.get("contactID");
                            user.setContactId((long) contactID);
                        }
                        if (map.get("status") != null) {
                            user.setStatus((String) map.get("status"));
                        }
                        if (map.get("pubkey") != null) {
                            user.setPublicKey((String) map.get("pubkey"));
                        }
                        // The session id is only held in a local here and written to AppContext at
                        // the end, so an exception in any later field cast leaves the context's
                        // session unchanged.
                        String sessionId = null;
                        if (map.get(sessionIdKey) != null) {
                            sessionId = (String) map.get(sessionIdKey);
                        }
                        if (map.get("isInvit") != null) {
                            double isInvit = (Double)map.get("isInvit");
                            user.setIsInvit((int) isInvit);
                        }
                        if (map.get("isVip") != null) {
                            double isVip = (Double)map.get("isVip");
                            user.setIsVip((int) isVip);
                        }
                        if (map.get("deadline") != null) {
                            double deadline = (Double)map.get("deadline");
                            user.setDeadline((long) deadline);
                        }
                        if (map.get("newFriendCount") != null) {
                            double newFriendCount = (Double)map.get("newFriendCount");
                            user.setNewFriendCount((int) newFriendCount);
                        }
                        if (map.get("groupCount") != null) {
                            double groupCount = (Double)map.get("groupCount");
                            user.setGroupCount((int) groupCount);
                        }
                        if (map.get("hideMobile") != null) {
                            double isHideTel = (Double) map.get("hideMobile");
                            user.setIsHideTel((int) isHideTel);
                        }
                        if (map.get("sourceType") != null) {
                            // Going through toString and Float.valueOf accepts either a number or
                            // a numeric string, e.g. Double 2.0 becomes "2.0", then 2.0f, then 2,
                            // and the string "3" becomes 3.
                            int sourceType = Float.valueOf(map.get("sourceType").toString()).intValue();
                            user.setSourceType(sourceType);
                        }
                        if (map.get("isCustomerService") != null) {
                            int isAssistant = Float.valueOf(map.get("isCustomerService").toString()).intValue();
                            user.setIsAssistant(isAssistant);
                        }
                        // A reply without sessionid leaves the session already held by AppContext
                        // in place.
                        if (sessionId != null) {
                            ac.setSessionId(sessionId);
                        }
                        map.clear();
                    } else {
                        // Only a non-empty code that differs from the success code reaches here,
                        // and errMessage is cast to String just as errCode is.
                        user.setErrorMsg((String)resultMap.get("errMessage"));
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            // Fields copied before the failure stay on the bean; only the error code is cleared,
            // so a caller that tests errorCode sees null instead of the success code.
            user.setErrorCode(null);
        }
        return user;
    }

    /**
     * Handles reply text the caller already holds, following the same steps as the stream version
     * but running it through BeanUtil.checkResult first.
     */
    public static UserBean parse(AppContext ac, String result)
    {
        UserBean user = new UserBean();
        try
        {
            String checkedResult = BeanUtil.checkResult(ac, result);
            // Returns a bean with only its defaults when the raw string is null or checkResult
            // gives back an empty string.
            if ((result == null) || ("".equals(checkedResult)))
            {
                return user;
            }
            Map<?, ?> resultMap = JsonUtil.json2Map(result);
            if (resultMap != null){
                String errorCode = (String)resultMap.get("errCode");
                user.setErrorCode(errorCode);
                if (StringUtils.isNotEmpty(errorCode))
                {
                    // Matching the success code is the only way into field copying; any other
                    // non-empty code leaves every field at its default.
                    if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE))
                    {
                        String json = JsonUtil.object2Json(resultMap.get("data"));
                        Map<?, ?> map = JsonUtil.json2Map(json);
                        String userNameKey = "nickname";
                        String nickNameKey = "nicheng";
                        String sessionIdKey = "sessionid";
                        // Same rule as the stream version: JSON numbers arrive as Double and the
                        // cast drops any fraction, e.g. 42.0 becomes 42L.
                        if (map.get("userID") != null) {
                            double userID = (Double) map.get("userID");
                            user.setUserId((long) userID);
                        }
                        if (map.get(userNameKey) != null) {
                            user.setNickName((String) map.get(userNameKey));
                        }
                        if (map.get(nickNameKey)!= null) {
                            user.setNiCheng((String) map.get(nickNameKey));
                        }
                        if (map.get("mobile") != null) {
                            user.setMobileNo((String) map.get("mobile"));
                        }
                        if (map.get("countryCode") != null) {
                            user.setMobileZoonId((String) map.get("countryCode"));
                        }
                        if (map.get("email") != null) {
                            user.seteMail((String) map.get("email"));
                        }
                        if (map.get("avatar") != null) {
                            user.setAvatar((String) map.get("avatar"));
                        }
                        if (map.get("identity") != null) {
                            double identity = (Double)map.get("identity");
                            user.setPasswordType((int) identity);
                        }
                        if (map.get("contactID") != null) {
                            double contactID = (Double)map.get("contactID");
                            user.setContactId((long) contactID);
                        }
                        if (map.get("status") != null) {
                            user.setStatus((String) map.get("status"));
                        }
                        if (map.get("pubkey") != null) {
                            user.setPublicKey((String) map.get("pubkey"));
                        }
                        // The session goes on the shared AppContext, not on the bean, and is
                        // applied only after every field has been read.
                        String sessionId = null;
                        if (map.get(sessionIdKey) != null) {
                            sessionId = (String) map.get(sessionIdKey);
                        }
                        if (map.get("isInvit") != null) {
                            double isInvit = (Double)map.get("isInvit");
                            user.setIsInvit((int) isInvit);
                        }
                        if (map.get("isVip") != null) {
                            double isVip = (Double)map.get("isVip");
                            user.setIsVip((int) isVip);
                        }
                        if (map.get("deadline") != null) {
                            double deadline = (Double)map.get("deadline");
                            user.setDeadline((long) deadline);
                        }
                        if (map.get("newFriendCount") != null) {
                            double newFriendCount = (Double)map.get("newFriendCount");
                            user.setNewFriendCount((int) newFriendCount);
                        }
                        if (map.get("groupCount") != null) {
                            double groupCount = (Double)map.get("groupCount");
                            user.setGroupCount((int) groupCount);
                        }
                        if (map.get("hideMobile") != null) {
                            double isHideTel = (Double) map.get("hideMobile");
                            user.setIsHideTel((int) isHideTel);
                        }
                        // A numeric string or a number both work here, because the value is
                        // printed and re-read as a float before the int is taken.
                        if (map.get("sourceType") != null) {
                            int sourceType = Float.valueOf(map.get("sourceType").toString()).intValue();
                            user.setSourceType(sourceType);
                        }
                        if (map.get("isCustomerService") != null) {
                            int isAssistant = Float.valueOf(map.get("isCustomerService").toString()).intValue();
                            user.setIsAssistant(isAssistant);
                        }
                        if (sessionId != null) {
                            ac.setSessionId(sessionId);
                        }
                        map.clear();
                    } else {
                        // The error branch sets only the message; the error code was already
                        // stored above, so callers get both.
                        user.setErrorMsg((String)resultMap.get("errMessage"));
                    }
                }
            }
        } catch (Exception e){
            // Any runtime failure, such as a ClassCastException from a field of an unexpected JSON
            // type, ends here, with the same partial-bean outcome as the stream version.
            e.printStackTrace();
            user.setErrorCode(null);
        }
        return user;
    }
}
