/*
 * Turns a server JSON reply into index-aligned lists of Contact and UserBean, one pair for each
 * element of the reply's data array. Both parse overloads read the same envelope: on the success
 * code they pass the re-serialized data to jsonToBean and record the code, and otherwise they
 * store only errMessage. jsonToBean also builds a comma-joined contact id string. For any element
 * without a public key, it saves an error row through FeedErrorBackDb.
 */
package com.dortarex.mixin.app.beanview;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.BeanUtil;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.bean.base.Base;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactList extends Base{

    private static final long serialVersionUID = -4868279027268580686L;

    private List<Contact> contacts;

    private List<UserBean> users;
    
    private String contactIds = "";
	
	/**
	 * Both lists start empty so the getters never return null and jsonToBean can append to them
	 * directly.
	 */
	public ContactList(){
		contacts = new ArrayList<Contact>();
		users =new ArrayList<UserBean>();
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public List<UserBean> getUsers() {
		return users;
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
    public static ContactList parse(AppContext ac,InputStream istream) throws AppException {
        // The stream is read fully into text first; the String overload instead passes its input
        // through BeanUtil.checkResult.
        String result = AppClient.convertStream2String(ac, istream);
        ContactList returnContactList = new ContactList();
        Map<?,?> resultMap = JsonUtil.json2Map(result);
        if (resultMap != null) {
            // A reply without errCode leaves code null, and the equals call then throws
            // NullPointerException.
            String code = (String) resultMap.get("errCode");
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                // data is turned back into JSON text so jsonToBean can read it as a list; if that
                // text is empty, the fresh empty list is kept and still receives the success code.
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json))
                    returnContactList = jsonToBean(json);
                returnContactList.setErrorCode(code);
            } else {
                String errmsg = (String) resultMap.get("errMessage");
                // On failure only the message is set; the error code stays unset and both lists
                // stay empty.
                returnContactList.setErrorMsg(errmsg);
            }
            resultMap.clear();
        }
        
        return returnContactList;
    }

    public static ContactList parse(AppContext ac,String result) throws AppException {
        // Apart from this BeanUtil.checkResult step, the body matches the stream overload.
        result = BeanUtil.checkResult(ac,result);
        ContactList returnContactList = new ContactList();
        Map<?,?> resultMap = JsonUtil.json2Map(result);

        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            if (code.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(resultMap.get("data"));
                if (StringUtils.isNotEmpty(json))
                    returnContactList = jsonToBean(json);
                returnContactList.setErrorCode(code);
            } else {
                String errmsg = (String) resultMap.get("errMessage");
                returnContactList.setErrorMsg(errmsg);
            }
            resultMap.clear();
        }
        return returnContactList;
    }

    public static ContactList jsonToBean(String json) {
        
		// The error database is opened on every call, even when json turns out to be empty.
		FeedErrorBackDb FeedBackDb = new FeedErrorBackDb(AppContext.getApplication());
        
        ContactList returnContactList = new ContactList();
        if (StringUtils.isNotEmpty(json)) {
            List<Object> list = JsonUtil.json2List(json);
            StringBuffer sb=new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                // Each list element is written back to JSON and read again as a map, so every
                // field lookup below works on plain map values.
                Map<?,?> map = JsonUtil.json2Map(JsonUtil.object2Json(list.get(i)));

                Contact contact = new Contact();
                UserBean user = new UserBean();

                if (map.get("contactID") != null){
					// The cast relies on JsonUtil giving JSON numbers as Double; the cast to long
					// truncates, so 1024.0 becomes 1024.
					double ddoubel = (Double) map.get("contactID");
					contact.setContactId((long) ddoubel);
				}
                if (map.get("nickname") != null)
                    user.setNickName((String) map.get("nickname"));
				if (map.get("nicheng") != null)
					user.setNiCheng((String) map.get("nicheng"));
                if (map.get("mark") != null)
                    contact.setMarkName((String) map.get("mark"));
                if (map.get("avatar") != null)
                    user.setAvatar((String) map.get("avatar"));
                if (map.get("friendID") != null){
					double ddoubel = (Double) map.get("friendID");
					contact.setFriendId((long) ddoubel);
					// The same friendID goes into both the contact and the user, tying together
					// the pair at this index.
					user.setUserId((long) ddoubel);
                }
				if (map.get("status") != null){
					contact.setStatus((String) map.get("status"));
				}
                if (map.get("identity") != null)
                    contact.setIdentity((int) ((double) map.get("identity")));
                if (map.get("pubkey") != null)
                    contact.setFriendPublicKey((String) map.get("pubkey"));
                else
					FeedBackDb.saveErrorData(user.getUserId(),contact.getContactId()+"" , UIConfig.PUBLICKEY);
                if (map.get("updateTime") != null)
                    contact.setUpdateTime((long) (((double) map.get("updateTime")) * 1000));
                sb.append(contact.getContactId());
                // A comma follows every id except the last, so three contacts give "5,7,9".
                if(i!=list.size()-1)
                	sb.append(",");
				// Contacts and users are added in the same step, so index i in each list refers to
				// the same element.
				returnContactList.getContacts().add(contact);
				returnContactList.getUsers().add(user);

				map.clear();
			}
			returnContactList.setContactIds(sb.toString());
		}

		
		return returnContactList;
	}

}
