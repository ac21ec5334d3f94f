/*
 * Turns a server JSON reply into index-aligned lists of NewFriend and UserBean, one pair for each
 * element of the data array, plus a comma-joined string of the positive contact ids. Both parse
 * overloads read the envelope the same way: success passes the re-serialized data to jsonToBean
 * and records the code, while failure stores only errMessage. jsonToBean sets each field only when
 * its key is present.
 */
package com.dortarex.mixin.app.beanview;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.BeanUtil;
import com.dortarex.mixin.app.bean.NewFriend;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewFriendList extends Base {

    /**
     * Has the same value as ContactList's serialVersionUID.
     */
    private static final long serialVersionUID = -4868279027268580686L;

    private List<NewFriend> newFriends;

    private List<UserBean> users;
    
    private String contactIds = "";
	
	/**
	 * Both lists start empty so the getters never return null and jsonToBean can append to them
	 * directly.
	 */
	public NewFriendList(){
	    newFriends = new ArrayList<NewFriend>();
		users = new ArrayList<UserBean>();
	}

    public List<UserBean> getUsers()
    {
        return users;
    }
    
    public List<NewFriend> getNewFriends()
    {
        return newFriends;
    }
    
    public String getContactIds()
    {
        return contactIds;
    }

    public void setContactIds(String contactIds)
    {
        this.contactIds = contactIds;
    }
    //解析json数据至bean
    
    public static NewFriendList parse(AppContext ac, InputStream istream)
            throws AppException
    {
        String result = AppClient.convertStream2String(ac, istream);
        NewFriendList retuNewFriendList = new NewFriendList();
        Map<?,?> resultMap = JsonUtil.json2Map(result);

        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            // A reply without errCode leaves code null, and the equals call then throws
            // NullPointerException.
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json))
                    retuNewFriendList = jsonToBean(json);
                retuNewFriendList.setErrorCode(code);
            } else {
                String errmsg = (String) resultMap.get("errMessage");
                // On failure only the message is set, and both lists stay empty.
                retuNewFriendList.setErrorMsg(errmsg);
            }

            resultMap.clear();
        }
        return retuNewFriendList;
    }

    
    public static NewFriendList parse(AppContext ac, String result)
            throws AppException
    {
    	// Apart from this BeanUtil.checkResult step, the body matches the stream overload.
    	result = BeanUtil.checkResult(ac, result);
    	NewFriendList retuNewFriendList = new NewFriendList();
        Map<?,?> resultMap = JsonUtil.json2Map(result);

        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json))
                    retuNewFriendList = jsonToBean(json);
                retuNewFriendList.setErrorCode(code);
            } else {
                String errmsg = (String) resultMap.get("errMessage");
                retuNewFriendList.setErrorMsg(errmsg);
            }

            resultMap.clear();
        }
        return retuNewFriendList;
    }
    public static NewFriendList jsonToBean(String json)
    {
    	NewFriendList returnList = new NewFriendList();
        if (StringUtils.isNotEmpty(json)) {
        	StringBuffer sb=new StringBuffer();
        	List<Object> list = JsonUtil.json2List(json);
			for (int i = 0; i < list.size(); i++)
			{
			    Map<?,?> map = JsonUtil.json2Map(JsonUtil.object2Json(list.get(i)));
			    NewFriend newFriend = new NewFriend();
			    UserBean user = new UserBean();
        		if (map.get("contactID") != null){
					// JSON numbers are read as Double and truncated to long, so 77.0 becomes 77.
					double ddoubel = (Double) map.get("contactID");
					newFriend.setContactId((long) ddoubel);

				}
                if (map.get("nickname") != null)
                    user.setNickName((String) map.get("nickname"));
				if (map.get("nicheng") != null)
					user.setNiCheng((String) map.get("nicheng"));
				if (map.get("avatar") != null)
					user.setAvatar((String) map.get("avatar"));
                if (map.get("friendID") != null){
					double ddoubel = (Double) map.get("friendID");
					newFriend.setFriendId((long) ddoubel);
					// The same friendID goes into both the new friend and the user, tying together
					// the pair at this index.
					user.setUserId((long) ddoubel);

				}
				if (map.get("status") != null){
					newFriend.setStatus((String) map.get("status"));
				}
                if (map.get("identity") != null){
					double ddoubel = (Double) map.get("identity");
					newFriend.setIdentity((int) ddoubel);
				}
                if (map.get("attach") != null)
                    newFriend.setRemark((String) map.get("attach"));
                long contactId=newFriend.getContactId();
            	// Only positive ids are joined, and a comma is added only when something is
            	// already written, so ids 3, 0 and 8 give "3,8".
            	if(contactId>0){
            	    if(sb.length()>0){
            		sb.append(",");
            	    }
                sb.append(contactId);
            	}
                // Reset on every pass, so after the loop it holds the full string; an empty array
                // leaves it as "".
                returnList.setContactIds(sb.toString());
				// The friend and the user are added together, so index i in each list refers to
				// the same element.
				returnList.getNewFriends().add(newFriend);
				returnList.getUsers().add(user);

				map.clear();
			}
        }
        return returnList;
    }
}
