/*
 * Builds the request URLs the client sends to its server, using a host kept in the private
 * preferences file "URLS_PROGRAM". One shared instance, created on the first getInstance() call,
 * holds the relative endpoint paths. Each instance getter re-reads the host through getHost(). It
 * then joins the path either to that host directly or to getHostUrl(), which adds the "1.9"
 * version segment. setProgramHost() writes the main and TPN hosts to the same preferences, so
 * getters called after it returns use the new host, and a changed TPN host also restarts the push
 * service. getIP() and getTPNHost() give the bare host forms.
 */
package com.dortarex.mixin.app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.ui.service.PushUtil;
import com.dortarex.mixin.app.util.LogUtil;

/**
 * Endpoint table plus host lookup, held as one lazily built singleton whose instance getters all
 * depend on the preferences opened at construction.
 */
public class Urls {

	/**
	 * Absolute URL that already carries its own version segment; it is never combined with the
	 * stored host.
	 */
	public static final String PROGRAM_SERVER_HOST = "https://api.server.example/1.9/index/getip"; // 程序服务地址
	/**
	 * Fixed absolute path under the app's data directory, returned as-is by getCERT_PATH() with no
	 * host involved.
	 */
	public static final String CERT = "/data/data/com.dortarex.mixin.app/app_Cert"; // 路径

		public static final String CERT_ENTERPRISE = "/data/data/com.enterprise.mixin/app_Cert"; // 企业版CERT路径
	/**
	 * Absolute file path of a native library in the same data directory, independent of the host
	 * settings.
	 */
	public static final String SO = "/data/data/com.dortarex.mixin.app/app_libs/libTPN.so";
	public static final String MORE_APP_URL = "http://www.vendor.example/wap/index.php";

	/**
	 * Evaluated once, when LazyHolder builds the single instance; field initializers run in
	 * textual order, so this must stay above sp, which reads ac.
	 */
	private AppContext ac = AppContext.getApplication();
	/**
	 * Backing store for setProgramHost() and getHostByKey(); only the keys PROGRAM_HOST and
	 * PROGRAM_TPN_HOST are read or written here.
	 */
	SharedPreferences sp = ac.getSharedPreferences("URLS_PROGRAM",
			Context.MODE_PRIVATE);

	/**
	 * Overwritten on every getHost() call, so it only mirrors the last value returned and is not a
	 * cache that skips the preferences read.
	 */
	private String PROGRAM_HOST = ""; // 程序主服务地址
	/**
	 * Overwritten on every getTPNHost() call in the same way as PROGRAM_HOST.
	 */
	private String PROGRAM_TPN_HOST = ""; //程序tpn服务地址
	private String APP_UPDATE_URL = "version"; // 程序更新地址
	/**
	 * Enterprise paths of this shape carry the "1.9" segment themselves and have no leading slash,
	 * so they fit a getHost()-relative join rather than getHostUrl().
	 */
	private String APP_UPDATE_URL_ENTERPRISE = "1.9/version/index"; // 企业版程序更新地址
	private String CHECK_LOGIN_URL = "/checkLogin"; // 验证登陆
	private String CHECK_LOGIN_URL_ENTERPRISE = "/user/checkLogin";
	private String LOGIN_URL = "/login"; // 登陆接口
	private String LOGIN_URL_ENTERPRISE = "/user/login"; // 登陆接口
	private String REGISTER_URL = "/register"; // 注册接口
	private String REGISTER_URL_ENTERPRISE = "/user/register"; // 注册接口
	private String SAVE_PUBKEY = "/savePubkey"; // 保存公钥接口
	private String VAILD_PUBKEY = "/vaildPubkey"; // 校验公钥接口
	private String SET_CAMPWD = "/setCamPwd"; // 设置Cam接口
	private String SET_CAMPWD_ENTERPRISE = "/user/setCamPwd"; // 设置Cam接口
	private String RESET_PWD = "/resetPwd"; // 修改密码接口
	private String RESET_PWD_ENTERPRISE = "/user/resetPwd"; // 修改密码接口
	private String FORGET_PWD = "/forgetPwd"; // 忘记密码接口
	private String FORGET_PWD_ENTERPRISE = "/user/forgetPwd"; // 忘记密码接口
	private String EDIT_INFO = "/editInfo"; // 编辑个人信息接口
	private String EDIT_INFO_ENTERPRISE = "/user/editInfo"; // 编辑个人信息接口
	private String GET_USER_INFO = "/getUserInfo"; // 获取个人信息接口
	private String GET_USER_INFO_ENTERPRISE = "/user/getUserInfo"; // 获取个人信息接口
	private String SEND_MESSAGE = "/sendMsg"; // 发送消息接口
	private String SEND_MESSAGE_ENTERPRISE = "/message/send"; // 发送消息接口
	private String GET_MSG_LIST = "/getMsgList"; // 获取消息列表接口
	private String GET_MSG_LIST_ENTERPRISE = "/message/list"; // 获取消息列表接口
	private String DESTROY_MSG = "/destroyMsg"; // 焚毁消息接口
	private String DESTROY_MSG_ENTERPRISE = "/message/destroy"; // 焚毁消息接口
	private String GET_CONTACT_LIST = "/getContactList"; // 获取联系人接口
	private String GET_CONTACT_LIST_ENTERPRISE = "/contact/getList"; // 获取联系人接口
	private String GET_NEW_FRIEND_LIST = "/getNewFriendList"; // 获取新朋友接口
	private String GET_NEW_FRIEND_LIST_ENTERPRISE = "/contact/getApplyList"; // 获取新朋友接口
	private String APPLY_FRIEND = "/applyFriend"; // 添加新朋友接口
	private String APPLY_FRIEND_ENTERPRISE = "/contact/apply"; // 添加新朋友接口
	private String SAVE_REMARK = "/saveMark"; // 保存朋友备注接口
	private String SAVE_REMARK_ENTERPRISE = "/contact/saveMark"; // 保存朋友备注接口
	private String VALID_NAME_URL = "/vaildName"; // 验证用户名接口
	private String VALID_NAME_URL_ENTERPRISE = "/user/validUsername"; // 验证用户名接口
	private String EDIT_VIEW = "/editView"; // 朋友信息界面接口
	private String EDIT_VIEW_ENTERPRISE = "/contact/editView"; // 朋友信息界面接口
	private String EDIT_CONTACT = "/editContact"; // 操作朋友接口
	private String EDIT_CONTACT_ENTERPRISE = "/contact/deal"; // 操作朋友接口
	private String DELETE_FRIEND = "/deleteFriend"; // 删除朋友接口
	private String DELETE_FRIEND_ENTERPRISE = "/contact/delete"; // 删除朋友接口
	private String UPLOAD_AVATAR = "/uploadFile"; // 上传头像接口
	private String UPLOAD_AVATAR_ENTERPRISE = "/user/uploadAvatar"; // 上传头像接口
	private String DOWNLOAD_MD5 = "version/cacert"; // 验证下载cert文件下载
	private String DOWNLOAD_MD5_ENTERPRISE = "1.9/version/cacert"; // 企业版验证下载cert文件下载

	private String CLOUD_FOLDERORFILELIST = "/cloud/index"; //云盘文件夹和文件列表接口
	private String CLOUD_FOLDERORFILELIST_ENTERPRISE = "/cloud/index"; //企业版云盘文件夹和文件列表接口

	private String CLOUD_CREATE_FOLDER = "/cloud/add"; //云盘新建文件夹接口
	private String CLOUD_CREATE_FOLDER_ENTERPRISE = "/cloud/addFolder"; //企业版云盘新建文件夹接口

	/**
	 * Same path as CLOUD_UPLOAD_FILE, so getCLOUD_UPLOAD_LIST() and getCLOUD_UPLOAD_FILE() return
	 * identical URLs.
	 */
	private String CLOUD_UPLOAD_LIST = "/cloud/upload"; //关于云盘上传接口
	private String CLOUD_DOWNLOAD_LIST = "/cloud/download"; //下载文件接口

	private String CLOUD_RENAME = "/cloud/rename"; //重命名文件接口
	private String CLOUD_RENAME_ENTERPRISE = "/cloud/rename"; //企业版重命名文件接口

	private String CLOUD_MOVE = "/cloud/move"; //移动文件接口
	private String CLOUD_MOVE_ENTERPRISE = "/cloud/move"; //企业版移动文件接口

	private String CLOUD_DELETE = "/cloud/destory"; //删除文件接口
	private String CLOUD_DELETE_ENTERPRISE = "/cloud/destory"; //企业版删除文件接口

	private String CLOUD_UPLOAD_FILE = "/cloud/upload"; //上传文件
	private String CLOUD_UPLOAD_FILE_ENTERPRISE = "/cloud/upload"; //企业版上传文件

	private String CLOUD_SPACE_FREE = "/cloud/free"; //查看剩余空间大小
	/**
	 * Same path as USER_SETTING_INFO_ENTERPRISE; the two enterprise lookups share one endpoint.
	 */
	private String CLOUD_SPACE_FREE_ENTERPRISE = "/user/getSetting"; //查看企业版剩余空间大小

	private String CLOUD_SPACE_INSUFFICIENT_DELETE_FILE = "/cloud/isDownload"; //空间不够，删除较早的文件接口

	private String FRIEND_CIRCLE_CREATE = "/group/add"; //创建朋友圈接口
	private String FRIEND_CIRCLE_CREATE_ENTERPRISE = "/group/add"; //企业版创建朋友圈接口

	private String FRIEND_CIRCLE_EDIT = "/group/edit"; //编辑朋友圈接口
	private String FRIEND_CIRCLE_EDIT_ENTERPRISE = "/group/edit"; //企业版编辑朋友圈接口

	private String FRIEND_CIRCLE_DELETE = "/group/delete"; //删除朋友圈接口
	private String FRIEND_CIRCLE_DELETE_ENTERPRISE = "/group/delete"; //企业版删除朋友圈接口

	private String FRIEND_CIRCLE_INVITE_FRIEND = "/group/invite"; // 邀请朋友加入我的朋友圈接口
	private String FRIEND_CIRCLE_INVITE_FRIEND_ENTERPRISE = "/group/invite"; // 企业版邀请朋友加入我的朋友圈接口

	private String FRIEND_INVITATION_AGREE = "/group/agree"; // 同意朋友圈邀请接口
	private String FRIEND_INVITATION_AGREE_ENTERPRISE = "/group/agree"; // 同意朋友圈邀请接口

	private String FRIEND_INTOGROUP_LIST = "/group/applyList"; // 已经加入朋友圈的好友消息
	private String FRIEND_INTOGROUP_LIST_ENTERPRISE = "/group/applyList"; // 已经加入朋友圈的好友消息

	private String FRIEND_CIRCLE_KICK_GROUP = "/group/kick"; //踢人接口
	private String FRIEND_CIRCLE_KICK_GROUP_ENTERPRISE = "/group/kick";

	private String FRIEND_CIRCLE_GROUP_MEMBER = "/group/getGroupUser"; //获取当前朋友圈成员接口和企业版也是
	private String FRIEND_CIRCLE_GrOUP_MEMBER_ENTERPRISE = "/group/getGroupUser";

	private String FRIEND_CIRCLE_QUIT_MYSELF = "/group/quit"; //退出群组接口和企业版也是
	private String FRIEND_CIRCLE_QUIT_MYSELF_ENTERPRISE = "/group/quit";

	private String FRIEND_CIRCLE_GROUP_FILE_LIST = "/group/fileList"; //群组文件列表
	private String FRIEND_CIRCLE_GROUP_FILE_LIST_ENTERPRISE = "/group/fileList";

	/**
	 * Same path as FRIEND_CIRCLE_SEND_MESSAGE, so getFriend_CIRCLE_SENDMSG_URL() and
	 * getFRIEND_CIRCLE_SEND_MESSAGE() build the same URL.
	 */
	private String Friend_CIRCLE_SENDMSG_URL = "/group/message"; // 群组中发送消息和企业版也是

	private String FRIEND_CIRCLE_GET_GROUP_ALL = "/group/my"; // 获取所有的群组
	private String FRIEND_CIRCLE_GET_GROUP_ALL_ENTERPRISE = "/group/my";

	private String FRIEND_CIRCLE_GROUP_SETTING = "/group/setting"; //群组设置接口
	private String FRIEND_CIRCLE_GROUP_SETTING_ENTERPRISE = "/group/setting";

	private String FRIEND_CIRCLE_GROUP_SPACE = "/group/spaceStatus"; //群组空间大小相关
	private String FRIEND_CIRCLE_GROUP_SPACE_ENTERPRISE = "/group/spaceStatus";

	private String FRIEND_CIRCLE_UPLOAD_GROUP_FILE = "/group/uploadFile"; //上传文件到群组
	private String FRIEND_CIRCLE_UPLOAD_GROUP_FILE_ENTERPRISE = "/group/uploadFile";

	private String FRIEND_CIRCLE_FILE_DELETE = "/group/deleteFile"; // 删除朋友圈文件接口
	private String FRIEND_CIRCLE_FILE_DELETE_ENTERPRISE = "/group/deleteFile"; // 删除朋友圈文件接口

	private String USER_SETTING_INFO = "/user/getSettingInfo"; //获取消息焚毁、邀请码等相关信息接口
	private String USER_SETTING_INFO_ENTERPRISE = "/user/getSetting"; //获取企业版消息焚毁、邀请码等相关信息接口

	private String FRIEND_CIRCLE_SEND_MESSAGE = "/group/message"; //群组中发消息及以上命令
	private String FRIEND_CIRCLE_SEND_MESSAGE_ENTERPRISE = "/message/group";

	private String SEND_MESSAGE_ABORT = "/message/abort"; //终止发送
	private String SEND_MESSAGE_ABORT_ENTERPRISE = "/message/abort";

	private String FRIEND_CIRCLE_DETAIL_INFO = "/group/getInfo"; //获取朋友圈详细信息接口
	private String FRIEND_CIRCLE_DETAIL_INFO_ENTERPRISE = "/group/getInfo"; //获取朋友圈详细信息接口

	private String INTEGRAL_APPLY_CODE_USE = "/invit/used"; // 申请获得使用权限接口

	private String INTEGRAL_USER_INTEGRAL_RULE = "index/creditRule"; // 使用积分规则接口

	private String INTEGRAL_GET_MY_INTEGRAL_NUM = "/credit/index"; // 获取我的积分数量接口

	private String INTEGRAL_GET_MY_INTEGRAL_DETAIL = "/credit/log"; // 获取我的积分明细接口

	private String INTEGRAL_GET_INTEGRAL_SHOP = "/credit/shop"; // 获取积分商城ID接口

	private String INTEGRAL_GET_INTEGRAL_EXCHANGE = "/credit/exchange"; // 根据用户选择参数返回兑换链接接口

	private String SEND_MESSAGE_STATUS = "/message/getMsgStatus"; // 消息状态接口
	private String SEND_MESSAGE_STATUS_ENTERPRISE = "/message/getMsgStatus"; // 企业版消息状态接口

    private String BIND_EMAIL = "/user/bindEmail";
	private String BIND_EMAIL_ENTERPRISE = "/user/binding";

    private String UNBIND_EMAIL = "/user/unbindEmail";
	private String UNBIND_EMAIL_ENTERPRISE = "/user/unbinding";

	private String FEEDBACK_ERROR_LOG = "/feedback/errorLog";
	private String FEEDBACK_ADVISE = "/feedback/index";

	private String MessageFaces = "/index/getFaces"; //消息当中的表情

	private String MOVE_CLOUD_FILE = "/moveCloudFile"; //转发文件,将文件添加进云盘
	private String MOVE_CLOUD_FILE_ENTERPRISE = "/message/moveCloudFile";

	private String GET_FOR_ME_MSG = "/message/getForMeMsg"; //转给我的
	private String GET_FOR_ME_MSG_ENTERPRISE = "/message/getForMeMsg";

	private String GET_MY_SEND_MSG = "/message/getMySendMsg"; // 发送的消息
	private String GET_MY_SEND_MSG_ENTERPRISE = "/message/getMySendMsg";

	private String GET_ABORT_MSG = "/message/getAbortMsg"; // 终止
	private String GET_ABORT_MSG_ENTERPRISE = "/message/getAbortMsg";

	private String GET_GROUP_MSG = "/message/getGroupMsg"; // 群组发送
	private String GET_GROUP_MSG_ENTERPRISE = "/message/getGroupMsg";

	private String GET_NOTICE_MSG = "/message/getNoticeMsg"; // 通知消息
	private String GET_NOTICE_MSG_ENTERPRISE = "/message/getNoticeMsg";

	private String LOGOUT = "/user/logout"; // 登出接口
	private String LOGOUT_ENTERPRISE = "/user/logout"; // 登出接口

	private String SEND_CAPTCHA_ENTERPRISE = "/user/sendCaptcha";

	/**
	 * Same path as SEND_CAPTCHA_ENTERPRISE, and both getters use getHostUrl(), so the two captcha
	 * URLs are identical.
	 */
	private String REGISTER_SEND_CAPTCHA = "/user/sendCaptcha"; //普通版注册接口地址

	private String CUSTOMER_READ_MSG = "/customer/readMsg"; //客服消息

	private String CUSTOMER_SEND_MSG = "/customer/sendMsg"; //发送客服消息

	private String GET_FEEDBACK_LIST = "/message/getFeedbackList";

	/**
	 * Relative to getHost() like APP_UPDATE_URL, so it sits outside the "1.9" segment.
	 */
	private String HELP = "helper/index"; //帮助地址

	/**
	 * 设置程序主机host
	 * 
	 */
	public void setProgramHost(String host, String tpn_host) {
		// Read before the edit so the comparison below sees the previous TPN host. When the key
		// has never been written, the default "api.server.example" is used here. So a first call
		// passing that same host restarts nothing.
		String tpn_host_old = sp.getString("PROGRAM_TPN_HOST", "api.server.example");
		SharedPreferences.Editor editor = sp.edit();
		// A null argument leaves that key untouched, so either host can be updated on its own.
		if(null != host){
			editor.putString("PROGRAM_HOST", host);
		}
		if(null != tpn_host) {
			editor.putString("PROGRAM_TPN_HOST", tpn_host);
		}

		// commit() writes to disk before returning, so getHost() and getTPNHost() called after
		// this method read the new values.
		editor.commit();

		if (null != tpn_host && !tpn_host.isEmpty() && !tpn_host_old.equals(tpn_host))
			PushUtil.restartPushService(ac);
	}

	/**
	 * 获取程序主机地址
	 * 
	 * @return host
	 */
	public String getHost() {
		// Read from preferences on every call, so a host set by setProgramHost() takes effect on
		// the next URL built. A missing or empty value falls back to a default ending in '/',
		// which the relative joins below need. Each call is also logged.
		PROGRAM_HOST = getHostByKey("PROGRAM_HOST");
		if(TextUtils.isEmpty(PROGRAM_HOST)){
			PROGRAM_HOST = "https://api.server.example/";
		}
		LogUtil.i("urlgetnewipaddress", "PROGRAM_HOST: " + PROGRAM_HOST);
		return PROGRAM_HOST;
	}

	public String getIP(boolean withoutPort){
		String ip = getHost();
		// Only the two schemes are stripped; a host stored without a scheme passes through
		// unchanged to the '/' cut.
		if(ip.startsWith("http://")){
			ip = ip.replace("http://", "");
		}else if(ip.startsWith("https://")){
			ip = ip.replace("https://", "");
		}

		// With no '/' after the scheme, the whole remaining string is kept as the host.
		int index = ip.indexOf("/");
		if(index != -1){
			ip = ip.substring(0, index);
		}

		// The port cut applies after the path cut, so a ':' inside the path can never be mistaken
		// for a port separator.
		if(withoutPort){
			index = ip.indexOf(":");
			if(index != -1){
				ip = ip.substring(0, index);
			}
		}

		return ip;
	}

	/**
	 * 获取程序tpn主机地址
	 * 
	 * @return host
	 */
	
	public String getTPNHost() {
		// Same fallback rule as getHost(), but the default is a bare host with no scheme or slash,
		// the form setProgramHost() compares against.
		PROGRAM_TPN_HOST = getHostByKey("PROGRAM_TPN_HOST");
		if(TextUtils.isEmpty(PROGRAM_TPN_HOST)){
			PROGRAM_TPN_HOST = "api.server.example";
		}
		LogUtil.i("urlgetnewipaddress", "PROGRAM_TPN_HOST: " + PROGRAM_TPN_HOST);
		return PROGRAM_TPN_HOST;
	}

	/**
	 * Missing keys yield "" rather than null, which is why callers test the result with
	 * TextUtils.isEmpty.
	 */
	private String getHostByKey(String key) {
		return sp.getString(key, "");
	}

	public String getHostUrl() {
		return getHost() + "1.9";
	}

	/**
	 * 获取app更新地址
	 * 
	 * @return url
	 */
	public String getAPP_UPDATE_URL() {
		return getHost() + APP_UPDATE_URL;
	}

	/**
	 * 获取登陆验证地址
	 * 
	 * @return url
	 */
	public String getCHECK_LOGIN_URL() {
		return getHostUrl() + CHECK_LOGIN_URL;
	}

	/**
	 * 获取登陆地址
	 * 
	 * @return url
	 */
	public String getLOGIN_URL() {
		return getHostUrl() + LOGIN_URL;
	}

	/**
	 * 获取注册地址
	 * 
	 * @return url
	 */
	public String getREGISTER_URL() {
		return getHostUrl() + REGISTER_URL;
	}

	/**
	 * 获取保存公钥地址
	 * 
	 * @return url
	 */
	public String getSAVE_PUBKEY() {
		return getHostUrl() + SAVE_PUBKEY;
	}

	/**
	 * 获取验证公钥地址
	 * 
	 * @return url
	 */
	public String getVAILD_PUBKEY() {
		return getHostUrl() + VAILD_PUBKEY;
	}

	/**
	 * 获取设置cam服务器地址
	 * 
	 * @return url
	 */
	public String getSET_CAMPWD() {
		return getHostUrl() + SET_CAMPWD;
	}

	/**
	 * 获取重置密码服务器地址
	 * 
	 * @return url
	 */
	public String getRESET_PWD() {
		return getHostUrl() + RESET_PWD;
	}

	/**
	 * 获取忘记密码服务器地址
	 * 
	 * @return url
	 */
	public String getFORGET_PWD() {
		return getHostUrl() + FORGET_PWD;
	}

	/**
	 * 获取编辑个人信息服务器地址
	 * 
	 * @return url
	 */
	public String getEDIT_INFO() {
		return getHostUrl() + EDIT_INFO;
	}

	/**
	 * 获取用户信息服务器地址
	 * 
	 * @return url
	 */
	public String getGET_USER_INFO() {
		return getHostUrl() + GET_USER_INFO;
	}

	/**
	 * 获取发送消息服务器地址
	 * 
	 * @return url
	 */
	public String getSEND_MESSAGE() {
		return getHostUrl() + SEND_MESSAGE;
	}

	/**
	 * 获取消息列表服务器地址
	 * 
	 * @return url
	 */
	public String getGET_MSG_LIST() {
		return getHostUrl() + GET_MSG_LIST;
	}

	
	/**
	 * 获取焚毁消息服务器地址
	 * 
	 * @return url
	 */
	public String getDESTROY_MSG() {
		return getHostUrl() + DESTROY_MSG;
	}

	/**
	 * 获取联系人服务器地址
	 * 
	 * @return url
	 */
	public String getGET_CONTACT_LIST() {
		return getHostUrl() + GET_CONTACT_LIST;
	}

	/**
	 * 获取新朋友服务器地址
	 * 
	 * @return url
	 */
	public String getGET_NEW_FRIEND_LIST() {
		return getHostUrl() + GET_NEW_FRIEND_LIST;
	}

	/**
	 * 添加新的好友服务器地址
	 * 
	 * @return url
	 */
	public String getAPPLY_FRIEND() {
		return getHostUrl() + APPLY_FRIEND;
	}

	/**
	 * 保存朋友备注服务器地址
	 * 
	 * @return url
	 */
	public String getSAVE_REMARK() {
		return getHostUrl() + SAVE_REMARK;
	}

	/**
	 * 验证用户名服务器地址
	 * 
	 * @return url
	 */
	public String getVALID_NAME_URL() {
		return getHostUrl() + VALID_NAME_URL;
	}

	/**
	 * 朋友信息界面服务器地址
	 * 
	 * @return url
	 */
	public String getEDIT_VIEW() {
		return getHostUrl() + EDIT_VIEW;
	}

	/**
	 * 操作朋友服务器地址
	 * 
	 * @return url
	 */
	public String getEDIT_CONTACT() {
		return getHostUrl() + EDIT_CONTACT;
	}

	/**
	 * 删除好友服务器地址
	 * 
	 * @return url
	 */
	public String getDELETE_FRIEND() {
		return getHostUrl() + DELETE_FRIEND;
	}

	/**
	 * 上传头像服务器地址
	 * 
	 * @return url
	 */
	public String getUPLOAD_AVATAR() {
		return getHostUrl() + UPLOAD_AVATAR;
	}

	/**
	 * 验证下载cert文件下载服务器地址
	 * 
	 * @return url
	 */
	public String getDOWNLOAD_MD5() {
		return getHost() + DOWNLOAD_MD5;
	}

	/**
	 * 云盘文件夹和文件列表请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_FOLDERORFILELIST(){
		return getHostUrl() + CLOUD_FOLDERORFILELIST;
	}

	/**
	 * 云盘新建文件夹请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_CREATE_FOLDER(){
		return getHostUrl() + CLOUD_CREATE_FOLDER;
	}

	/**
	 * 关于云盘上传接口
	 *
	 * @return url
	 */
	public String getCLOUD_UPLOAD_LIST(){
		return getHostUrl() + CLOUD_UPLOAD_LIST;
	}

	/**
	 * 云盘下载接口请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_DOWNLOAD_LIST(){
		return getHostUrl() + CLOUD_DOWNLOAD_LIST;
	}

	/**
	 * 云盘重命名文件接口请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_RENAME(){
		return getHostUrl() + CLOUD_RENAME;
	}

	/**
	 * 云盘移动文件夹接口请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_MOVE(){
		return getHostUrl() + CLOUD_MOVE;
	}

	/**
	 * 云盘删除文件接口请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_DELETE(){
		return getHostUrl() + CLOUD_DELETE;
	}

	/**
	 * 云盘上传文件请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_UPLOAD_FILE(){
		return getHostUrl() + CLOUD_UPLOAD_FILE;
	}

	/**
	 * 云盘查看剩余空间请求地址
	 *
	 * @return url
	 */
	public String getCLOUD_SPACE_FREE(){
		return getHostUrl() + CLOUD_SPACE_FREE;
	}

	/**
	 * 空间不够情况下，删除较早的文件
	 *
	 * @return url
	 */
	public String getCLOUD_SPACE_INSUFFICIENT_DELETE_FILE(){
		return getHostUrl() +CLOUD_SPACE_INSUFFICIENT_DELETE_FILE;
	}

	/**
	 * 创建朋友圈接口地址
	 *
	 * @return url
	 */
	public String getFRIEND_CIRCLE_CREATE(){
		return getHostUrl() +FRIEND_CIRCLE_CREATE;
	}

	/**
	 * @Title:同意朋友圈邀请接口地址
	 * @return
	 */
	public String getFRIEND_INVITATION_AGREE(){
		return getHostUrl() + FRIEND_INVITATION_AGREE;
	}

	/**
	 * @Title: 已经加入朋友圈的好友消息接口
	 * @return
	 */
	public String getFRIEND_INTOGROUP_LIST(){
		return getHostUrl() + FRIEND_INTOGROUP_LIST;
	}

	/**
	 * 删除朋友圈接口地址
	 *
	 * @return url
	 */
	public String getFRIEND_CIRCLE_DELETE(){
		return getHostUrl() +FRIEND_CIRCLE_DELETE;
	}


	/**
	 * 编辑朋友圈接口地址
	 *
	 * @return url
	 */
	public String getFRIEND_CIRCLE_EDIT(){
		return getHostUrl() +FRIEND_CIRCLE_EDIT;
	}

	/**
	 * 朋友圈文件列表接口
	 * @return
	 */
	public String getFRIEND_CIRCLE_GROUP_FILE_LIST(){
		return getHostUrl() + FRIEND_CIRCLE_GROUP_FILE_LIST;
	}

	/**
	 * 获取当前朋友圈成员
	 * @return
	 */
	public String getFRIEND_CIRCLE_GROUP_MEMBER(){
		return getHostUrl() + FRIEND_CIRCLE_GROUP_MEMBER;
	}

	/**
	 * 邀请朋友加入到朋友圈
	 * @return
	 */
	public String getFRIEND_CIRCLE_INVITE_FRIEND(){
		return getHostUrl() + FRIEND_CIRCLE_INVITE_FRIEND;
	}

	/**
	 * 踢人出朋友圈
	 * @return
	 */
	public String getFRIEND_CIRCLE_KICK_GROUP(){
		return getHostUrl() + FRIEND_CIRCLE_KICK_GROUP;
	}

	/**
	 * 人在群组中发送消息
	 * @return
	 */
	public String getFriend_CIRCLE_SENDMSG_URL(){
		return getHostUrl() + Friend_CIRCLE_SENDMSG_URL;
	}

	/**
	 * 获取所有群组
	 * @return
	 */
	public String getFRIEND_CIRCLE_GET_GROUP_ALL(){
		return getHostUrl() + FRIEND_CIRCLE_GET_GROUP_ALL;
	}

	/**
	 * 退出群组
	 * @return
	 */
	public String getFRIEND_CIRCLE_QUIT_MYSELF(){
		return getHostUrl() + FRIEND_CIRCLE_QUIT_MYSELF;
	}

	/**
	 * 群组设置
	 * @return
	 */
	public String getFRIEND_CIRCLE_GROUP_SETTING(){
		return getHostUrl() + FRIEND_CIRCLE_GROUP_SETTING;
	}

	/**
	 * 上传文件到群组中
	 * @return
	 */
	public String getFRIEND_CIRCLE_UPLOAD_GROUP_FILE(){
		return getHostUrl() + FRIEND_CIRCLE_UPLOAD_GROUP_FILE;
	}

	/**
	 * 空间大小
	 * @return
	 */
	public String getFRIEND_CIRCLE_GROUP_SPACE(){
		return getHostUrl() + FRIEND_CIRCLE_GROUP_SPACE;
	}

	/**
	 * 删除群组文件
	 * @return
	 */
	public String getFRIEND_CIRCLE_FILE_DELETE(){
		return getHostUrl() + FRIEND_CIRCLE_FILE_DELETE;
	}

	/**
	 * 获取消息焚毁、邀请码等相关信息
	 * @return
	 */
	public String getUSER_SETTING_INFO(){

		return getHostUrl() + USER_SETTING_INFO;
	}

	/**
	 * 群组中发消息及以上命令
	 * @return
	 */
	public String getFRIEND_CIRCLE_SEND_MESSAGE(){
		return getHostUrl() + FRIEND_CIRCLE_SEND_MESSAGE;
	}

	/**
	 * 终止发送
	 * @return
	 */
	public String getSEND_MESSAGE_ABORT(){
		return getHostUrl() + SEND_MESSAGE_ABORT;
	}

	/**
	 * 获取朋友圈详细信息
	 * @return
	 */
	public String getFRIEND_CIRCLE_DETAIL_INFO(){
		return getHostUrl() + FRIEND_CIRCLE_DETAIL_INFO;
	}

	/**
	 * 申请获得使用权限接口
	 *
	 * @return
	 */
	public String getINTEGRAL_APPLY_CODE_USE(){
		return getHostUrl() + INTEGRAL_APPLY_CODE_USE;
	}

	/**
	 * 使用积分规则接口
	 * @return
	 */
	public String getINTEGRAL_USER_INTEGRAL_RULE(){
		// One of the few getters that skips getHostUrl(), since the path carries no leading slash.
		return getHost() + INTEGRAL_USER_INTEGRAL_RULE;
	}

	/**
	 * 获取我的积分数量
	 * @return
	 */
	public String getINTEGRAL_GET_MY_INTEGRAL_NUM(){
		return getHostUrl() + INTEGRAL_GET_MY_INTEGRAL_NUM;
	}

	/**
	 * 获取我的积分明细
	 * @return
	 */
	public String getINTEGRAL_GET_MY_INTEGRAL_DETAIL(){
		return getHostUrl() + INTEGRAL_GET_MY_INTEGRAL_DETAIL;
	}

	/**
	 * 获取积分商城ID
	 * @return
	 */
	public String getINTEGRAL_GET_INTEGRAL_SHOP(){
		return getHostUrl() + INTEGRAL_GET_INTEGRAL_SHOP;
	}

	/**
	 * 根据用户选择参数返回兑换链接
	 * @return
	 */
	public String getINTEGRAL_GET_INTEGRAL_EXCHANGE(){
		return getHostUrl() + INTEGRAL_GET_INTEGRAL_EXCHANGE;
	}

	public String getSEND_MESSAGE_STATUS(){
		return getHostUrl() + SEND_MESSAGE_STATUS;
	}

    /**
     * 绑定邮箱
     * @return
     */
    public String getBIND_EMAIL(){
        return getHostUrl() + BIND_EMAIL;
    }

    /**
     * 解绑邮箱
     * @return
     */
    public String getUNBIND_EMAIL(){
        return getHostUrl() + UNBIND_EMAIL;
    }
	public String getFEEDBACK_ERROR_LOG() {
		return getHostUrl()+FEEDBACK_ERROR_LOG;
	}
	public String getFEEDBACK_ADVISE() {
		return getHostUrl()+FEEDBACK_ADVISE;
	}
	/**
	 * The path is "/index/getFaces" under the "1.9" segment, unlike INTEGRAL_USER_INTEGRAL_RULE's
	 * "index/..." path, which skips it.
	 */
	public String getMessageFaces() {
		return getHostUrl()+MessageFaces;
	}

	/**
	 * 将云盘文件移动到文件管理中接口
	 * @return
	 */
	public String getMOVE_CLOUD_FILE(){
		return getHostUrl()+MOVE_CLOUD_FILE;
	}

	public String getHELP() {
		return getHost() + HELP;
	}

	/**
	 * 我接收的消息
	 * @return
	 */
	public String getGET_FOR_ME_MSG(){
		return getHostUrl() + GET_FOR_ME_MSG;
	};

	/**
	 * 我发送的消息
	 * @return
	 */
	public String getGET_MY_SEND_MSG(){
		return getHostUrl() + GET_MY_SEND_MSG;
	};

	/**
	 * 终止的消息
	 * @return
	 */
	public String getGET_ABORT_MSG(){
		return getHostUrl() + GET_ABORT_MSG;
	};

	/**
	 * 群组发送的消息
	 * @return
	 */
	public String getGET_GROUP_MSG(){
		return getHostUrl() + GET_GROUP_MSG;
	};

	/**
	 * 通知的消息
	 * @return
	 */
	public String getGET_NOTICE_MSG(){
		return getHostUrl() + GET_NOTICE_MSG;
	};

	/**
	 * 登出接口
	 * @return
	 */
	public String getLOGOUT(){
		return getHostUrl() + LOGOUT;
	}

	/**
	 * 获取企业版注册验证码接口
	 * @return
	 */
	public String getSEND_CAPTCHA_ENTERPRISE() {
		// Returns the same URL as getREGISTER_SEND_CAPTCHA(), since both fields hold
		// "/user/sendCaptcha".
		return getHostUrl() + SEND_CAPTCHA_ENTERPRISE;
	}

	/**
	 * Static and independent of the stored host. It always returns CERT, never CERT_ENTERPRISE.
	 */
	public static String getCERT_PATH() {
		return CERT;
	}
	
	/**
	 * 普通版获取注册验证码接口
	 * @return
	 */
	public String getREGISTER_SEND_CAPTCHA() {
		return getHostUrl()+REGISTER_SEND_CAPTCHA;
	}

	/**
	 * 系统客服服务地址
	 * @return
	 */
	public String getCUSTOMER_READ_MSG(){
		return getHostUrl()+CUSTOMER_READ_MSG;
	}

	/**
	 * 发送消息给客服
	 * @return
	 */
	public String getCUSTOMER_SEND_MSG(){
		return getHostUrl()+CUSTOMER_SEND_MSG;
	}

	/**反馈消息列表
	 *
	 * @return
	 */
	public String getGET_FEEDBACK_LIST(){
		return getHostUrl()+GET_FEEDBACK_LIST;
	}

	/**
	 * Private so that the only instance is the one LazyHolder builds.
	 */
	private Urls() {
	}

	/**
	 * The JVM initializes this holder on its first use inside getInstance(). That builds the
	 * instance exactly once, even under concurrent calls. It also defers the context and
	 * preferences lookups in the field initializers until then.
	 */
	private static class LazyHolder {
		private static final Urls instance = new Urls();
	}

	/**
	 * Every caller shares this instance, and so the same preferences-backed host.
	 */
	public static final Urls getInstance() {
		return LazyHolder.instance;
	}
}
