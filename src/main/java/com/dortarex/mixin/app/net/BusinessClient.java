/*
 * Wraps each server call the app makes in one blocking method that returns only once the response
 * string is in hand. Each method takes its endpoint from the shared Urls instance, sends the
 * caller's parameter map through OkGoUtil, and passes the raw reply to a bean's static parse
 * method, mostly together with the AppContext. Most calls are form POSTs. getMD5 is a GET, and
 * createFriendCircle and modifyGroupInfo send multipart requests with their files under the
 * "files" key. The class keeps no state beyond its one shared instance, so the calls can be made
 * in any order.
 */
package com.dortarex.mixin.app.net;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.beanview.ContactList;
import com.dortarex.mixin.app.beanview.FacesPackageBeanList;
import com.dortarex.mixin.app.beanview.NewFriendList;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.clound.bean.CloudBeanList;
import com.dortarex.mixin.friend.bean.FriendCircleFileList;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.bean.FriendCircleInfoList;
import com.dortarex.mixin.friend.bean.FriendCircleUserList;
import com.dortarex.mixin.integral.bean.IntegralDetailList;
import com.dortarex.mixin.integral.bean.IntegralExchangeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BusinessClient {
    /**
     * Single shared instance, created on the first call to getBusinessClient; the class has no
     * other fields.
     */
    private static BusinessClient bc;
    public static BusinessClient getBusinessClient(){
        // The instance is built on first use; because it holds no per-instance data, every caller
        // gets the same behaviour from it.
        if(bc == null)
            bc = new BusinessClient();
        return bc;

    }
    /**
     * Shared pattern for the methods below: look up the endpoint on Urls, post params exactly as
     * given, and turn the body into the bean type matching the reply. The declared AppException is
     * not caught here, so it reaches the caller.
     */
    public ContactList getContactList(AppContext ac,
                                      Map<String, Object> params) throws AppException {

       String result= OkGoUtil.post(Urls.getInstance().getGET_CONTACT_LIST(),params);

        return   ContactList.parse(ac,result);
    }
    public NewFriendList getNewFriendList(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getGET_NEW_FRIEND_LIST(),params);

        return   NewFriendList.parse(ac,result);
    }
    /**
     * The reply is read as a user record rather than a plain Result, so callers get the user's
     * data back from the friend request.
     */
    public UserBean applyFriend(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getAPPLY_FRIEND(),params);

        return   UserBean.parse(ac,result);
    }
    public Result vaildName(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getVALID_NAME_URL(),params);

        return   Result.parse(ac,result);
    }
    public Result setCamPwd(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getSET_CAMPWD(),params);

        return   Result.parse(ac,result);
    }
    public Result editView(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getEDIT_VIEW(),params);

        return   Result.parse(ac,result);
    }
    public Result editContact(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getEDIT_CONTACT(),params);

        return   Result.parse(ac,result);
    }
    public Result deleteFriend(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getDELETE_FRIEND(),params);

        return   Result.parse(ac,result);
    }
    public Result editMarkName(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getSAVE_REMARK(),params);

        return   Result.parse(ac,result);
    }
    /**
     * No parameters are sent. Util.parse turns the reply into a raw map rather than a bean, so
     * callers read the keys themselves.
     */
    public Map<?,?> getMD5(AppContext ac) throws AppException{
        String result= OkGoUtil.get(Urls.getInstance().getDOWNLOAD_MD5());
        return Util.parse(ac,result);
    }
    /**
     * The method name is kept as it stands; the request posts params to the cloud create-folder
     * endpoint.
     */
    public Result CreateCloundFolder(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_CREATE_FOLDER(),params);
        return Result.parse(ac,result);
    }
    /**
     * Lists both folders and files in one reply, parsed into a CloudBeanList.
     */
    public CloudBeanList getCloundDataList(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_FOLDERORFILELIST(),params);
        return CloudBeanList.parse(ac,result);
    }
    public Result deleteFileOrFolder(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_DELETE(),params);
        return Result.parse(ac,result);
    }
    public Result renameFileOrFolder(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_RENAME(),params);
        return Result.parse(ac,result);
    }
    public Result moveFile(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_MOVE(),params);
        return Result.parse(ac,result);
    }
    public Result getCloudSpace(AppContext ac) throws AppException{
        // Passes null as the parameter map, so this request adds no form fields of its own.
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_SPACE_FREE(),null);
        return Result.parse(ac,result);
    }
    /**
     * Posts to the endpoint used when cloud space runs out, with the caller's params choosing what
     * is deleted.
     */
    public Result deleteCloudSpaceInsufficient(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getCLOUD_SPACE_INSUFFICIENT_DELETE_FILE(),params);
        return Result.parse(ac,result);
    }
    /**
     * Builds a one-file or empty list for the multipart upload, then parses the reply as a plain
     * Result.
     */
    public Result createFriendCircle(AppContext ac, Map<String, Object> params,File file) throws AppException{
        List<File> files=new ArrayList<>();
        // "files" is the multipart field name; modifyGroupInfo and PersonClient.updateFile use the
        // same key.
        String key="files";
        // file must not be null, because exists() is called on it. A path that is not on disk is
        // left out, so the circle is still created, with an empty file list.
        if(file.exists())
            files.add(file);
        String result= OkGoUtil.postWithFile(Urls.getInstance().getFRIEND_CIRCLE_CREATE(),params,key,files);
        return Result.parse(ac,result);
    }
    /**
     * The reply to an invitation is parsed as a group list, not a Result.
     */
    public FriendCircleGroupList invite2FriendCircle(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_INVITE_FRIEND(),params);
        return  FriendCircleGroupList.parse(ac,result);
    }
    public FriendCircleGroupList getFriendGroup(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_GET_GROUP_ALL(),params);
        return  FriendCircleGroupList.parse(ac,result);
    }
    /**
     * The detail of one circle is still parsed as a FriendCircleGroupList, so callers find the
     * single result inside a list.
     */
    public FriendCircleGroupList  getSingleFriendCircleDetailInfo(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_DETAIL_INFO(),params);
        return FriendCircleGroupList.parse(ac,result);
    }
    public Result modifyGroupInfo(AppContext ac, Map<String, Object> params,File file) throws AppException{
        List<File> files=new ArrayList<>();
        String key="files";
        // Unlike createFriendCircle, this checks only for null and not whether the file exists. A
        // null file sends the edit with an empty file list.
        if(file!=null)
            files.add(file);
        String result= OkGoUtil.postWithFile(Urls.getInstance().getFRIEND_CIRCLE_EDIT(),params,key,files);
        return  Result.parse(ac,result);
    }
    public Result modifyGroupSetting(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_GROUP_SETTING(),params);
        return  Result.parse(ac,result);
    }
    public Result dissolveFriendCircle(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_DELETE(),params);
        return  Result.parse(ac,result);
    }
    /**
     * Posts to the into-group list endpoint and parses the entries as FriendCircleInfoList.
     */
    public FriendCircleInfoList getFriendCircleNotify(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_INTOGROUP_LIST(),params);
        return  FriendCircleInfoList.parse(ac,result);
    }
    /**
     * The member list comes back as FriendCircleUserList.
     */
    public FriendCircleUserList getFriendCircleMember(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_GROUP_MEMBER(),params);
        return  FriendCircleUserList.parse(ac,result);
    }
    /**
     * 应答其它成员申请
     */
    public Result answerOtherMemberApply(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_INVITATION_AGREE(),params);
        return  Result.parse(ac,result);
    }
    /**
     * 踢人
     */
    public Result kickMemberApply(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_KICK_GROUP(),params);
        return  Result.parse(ac,result);
    }
    /**
     * 自己退群
     */
    public Result quitFriendCircle(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_QUIT_MYSELF(),params);
        return  Result.parse(ac,result);
    }
    /**
     * 好友圈获取文件
     */
    public FriendCircleFileList getFriendCircleFile(AppContext ac, Map<String, Object> params) throws AppException{
        // The file listing of a circle is parsed into FriendCircleFileList, not a Result.
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_GROUP_FILE_LIST(),params);
        return  FriendCircleFileList.parse(ac,result);
    }
    /**
     * 获取好友圈空间
     */
    public Result getFriendCircleSpace(AppContext ac, Map<String, Object> params) throws AppException{
        // Space figures come back inside a generic Result, so callers read them from its fields.
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_GROUP_SPACE(),params);
        return  Result.parse(ac,result);
    }
    /**
     * 好友删除文件
     */
    public Result deleteFriendFile(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getFRIEND_CIRCLE_FILE_DELETE(),params);
        return  Result.parse(ac,result);
    }

    /**
     * 返回自己好友设置的信息
     */
    public Result mySelfFriendGroupInfo(AppContext ac) throws AppException{
        // Sends null params: the server decides which user's settings to return without any form
        // field from the caller.
        String result= OkGoUtil.post(Urls.getInstance().getUSER_SETTING_INFO(),null);
        return  Result.parse(ac,result);
    }

    /**
     * 返回消息派发/阅后即焚
     */
    public Result abortMessageOrLivingTime(AppContext ac, Map<String, Object> params) throws AppException{
        // One endpoint serves both cases; which one is applied depends only on what the caller
        // puts in params.
        String result= OkGoUtil.post(Urls.getInstance().getSEND_MESSAGE_ABORT(),params);
        return  Result.parse(ac,result);
    }

    /**
     * Posts the caller's params to the points apply-code endpoint and returns the outcome as a
     * Result.
     */
    public Result dealApplyCode(AppContext ac, Map<String, Object> params) throws AppException{
        String result= OkGoUtil.post(Urls.getInstance().getINTEGRAL_APPLY_CODE_USE(),params);
        return  Result.parse(ac,result);
    }


    /**
     * 获取我的积分
     */
    public Result getMyIntegralNum(AppContext ac,Map<String, Object> params) throws AppException{

        // The points total is not a typed bean; it sits inside the returned Result.
        String result = OkGoUtil.post(Urls.getInstance().getINTEGRAL_GET_MY_INTEGRAL_NUM(), params);

        return Result.parse(ac,result);
    }

    /*
     获取我的积分明细*/

    public IntegralDetailList getMyIntegralDetail(AppContext ac, Map<String, Object> params) throws AppException{
        // Detail rows are parsed into IntegralDetailList, the shop in the next method into
        // IntegralExchangeList.
        String result = OkGoUtil.post(Urls.getInstance().getINTEGRAL_GET_MY_INTEGRAL_DETAIL(), params);
        return IntegralDetailList.parse(ac, result);
    }

    /**
     * 积分商店
     *
     */

    public IntegralExchangeList getIntegralShop(AppContext ac, Map<String, Object> params) throws AppException{
        String result = OkGoUtil.post(Urls.getInstance().getINTEGRAL_GET_INTEGRAL_SHOP(), params);
        return IntegralExchangeList.parse(ac, result);
    }


    /**
     * 兑换
     *
     */

    public Result IntegralExchange(AppContext ac, Map<String, Object> params) throws AppException{
        String result = OkGoUtil.post(Urls.getInstance().getINTEGRAL_GET_INTEGRAL_EXCHANGE(), params);
        return Result.parse(ac,result);
    }

    /**
     * 获取服务器地址列表
     *
     */

    public Result getProgramServerHost(AppContext ac, Map<String, Object> params) throws AppException{
        // The instance returned here is not used. The request below goes to a fixed absolute
        // address and not to one taken from Urls, so any address held in Urls does not change
        // where this call goes.
        Urls.getInstance();
        String result = OkGoUtil.post("https://api.server.example/1.9/index/getip", params);
        // Uses the parse overload without the context; every other method in this class passes ac
        // to its parser.
        return Result.parse(result);
    }

    /**
     * 绑定邮箱地址
     *
     */

    public Result emailBind(AppContext ac, Map<String, Object> params) throws AppException{
        String result = OkGoUtil.post(Urls.getInstance().getBIND_EMAIL(), params);
        return Result.parse(ac,result);
    }

    /**
     * 获取验证码
     *
     */

    public Result getCAPTCHA(AppContext ac, Map<String, Object> params) throws AppException{
        // Sends the captcha through the enterprise endpoint; getREGISTER_CAPTCHA below uses the
        // registration endpoint instead.
        String result = OkGoUtil.post(Urls.getInstance().getSEND_CAPTCHA_ENTERPRISE(), params);
        return Result.parse(ac,result);
    }
    /**
     * 获取验证码
     *
     */

    public Result getREGISTER_CAPTCHA(AppContext ac, Map<String, Object> params) throws AppException{
        String result = OkGoUtil.post(Urls.getInstance().getREGISTER_SEND_CAPTCHA(), params);
        return Result.parse(ac,result);
    }

    /**
     * 邮箱解绑
     *
     */
    public Result emailUnbind(AppContext ac) throws AppException{
        // No params are sent; the server works out which binding to remove without any form field
        // from the caller.
        String result = OkGoUtil.post(Urls.getInstance().getUNBIND_EMAIL(), null);
        return Result.parse(ac,result);
    }

    /**
     * 错误反馈
     *
     */
    public Result feedErrorBack(AppContext ac, Map<String, Object> params) throws AppException{
        // Error reports and advice in the next method go to separate endpoints but are both
        // answered with a plain Result.
        String result = OkGoUtil.post(Urls.getInstance().getFEEDBACK_ERROR_LOG(), params);
        return Result.parse(ac,result);
    }

    /**
     * 建议反馈
     *
     */
    public Result feedAdviseBack(AppContext ac, Map<String, Object> params) throws AppException{
        String result = OkGoUtil.post(Urls.getInstance().getFEEDBACK_ADVISE(), params);
        return Result.parse(ac,result);
    }

    /**
     * 消息表情
     *
     */
    public FacesPackageBeanList messageFaces(AppContext ac) throws AppException{
        // Sends null params and parses the reply into face packages.
        String result = OkGoUtil.post(Urls.getInstance().getMessageFaces(), null);
        return FacesPackageBeanList.parse(ac,result);
    }

    /**
     * 移动云盘文件到我的云盘
     *
     */
    public Result moveCloudFileToMyCloud(AppContext ac, Map<String, Object> params) throws AppException{
        // Posts params to the move endpoint; the reply is a plain Result.
        String result = OkGoUtil.post(Urls.getInstance().getMOVE_CLOUD_FILE(), params);
        return Result.parse(ac,result);
    }

    /**
     * 注销
     *
     */
    public Result logOut(AppContext ac) throws AppException{
        // Only the server call is made here; nothing stored locally is cleared by this method.
        String result = OkGoUtil.post(Urls.getInstance().getLOGOUT(), null);
        return Result.parse(ac,result);
    }

}
