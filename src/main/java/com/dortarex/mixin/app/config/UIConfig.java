/*
 * Holds the app's shared constants and process-wide mutable settings as static members of one
 * class, with nothing to construct or call. Server result codes are strings, for comparison
 * against the value read under ERROR_CODE from a response. Broadcast action names are strings, so
 * senders and receivers must use the same constant. The static final fields with constant
 * initializers are compile-time constants that Java copies into each class that uses them, so
 * changing one means recompiling its users. The non-final statics are one shared copy for the
 * whole process, and any writer changes what every reader sees.
 */
package com.dortarex.mixin.app.config;

/**
 * app配置文件
 * 
 */
public class UIConfig {
	
	/** APP EXCEPTION **/ 
	public static final int APP_EXCEPTION=-1;
	/** dialog */
	public static final int SHOW_DIALOG = 1;
	/** 网络错误返回码 */
	public static final int REQUEST_FAIL = 100;
	/** 未绑定 */
	public static final int REQUEST_RELATION_SHIP_ERROR = 101;
	/** 网络请求成功返回码 */
	public static final int REQUEST_SUCCESS = 99;
	/** 网络请求成功返回码且成功返回处理图片数据*/
	public static final int REQUEST_SUCCESS_DEALPICTURE = 199;
	/** json网络请求返回码0 */
	public static final String JSON_SUCCESS_CODE = "0";
	/** json网络请求返回码1 */
	public static final String JSON_FAILURE_CODE = "1";
	/** json网络请求返回码2 文件上传错误*/
	public static final String JSON_FILE_ERROR_CODE = "2";
	/** json网络请求返回 1009 强制更新 */
	public static final String FORCED_UPDATE_CODE = "1009";
	/** json网络请求返回码 rolatioship error*/
	public static final String RELATION_SHIP_ERROR = "1205";
	/**token失效的错误码**/
	public static final String TOKEN_IS_EXPIRED = "1003";
	/**网络请求返回的 数据data 字符串*/
	public static final String DATA = "data";
	/** 网络请求返回码 */
	public static final String ERROR_CODE = "errCode";
	/** 网络请求返回码 */
	public static final String ERR_MESSAGE = "errMessage";
	/** PUBLICKEY*/
	public static final int PUBLICKEY = 10;
	/** 默认国家码（中国为＋86）*/
	public static final String DEFAULT_COUNTRYCODE= "+86";
	/** 备份文件大小限制 (20M)  */
	public static final int UPLOAD_FILE_MAX_LENGTH_VIP=20971520;
	/** 备份文件大小限制 (5M)  */
	public static final int UPLOAD_FILE_MAX_LENGTH_NOT_VIP=5242880;
	/**修改安全空间名称长度限制**/
	public static final int SAFE_NAME_OF_THE_LENGTH_LIMIT = 28;
	/**修改名称长度限制**/
	public static final int THE_NAME_OF_THE_LENGTH_LIMIT = 40;
	/**小方法的表情个数*/
	public static final int FACES_NUMBER = 20;
	/**小方法搜索的表情个数*/
	public static final int FACES_NUMBER_TOTAL = 16;
	/**小方法最近使用的表情个数*/
	public static final int FACES_NUMBER_LATELY = 8;
	/**
	 * Independent of FACES_NUMBER even though both are 20, so changing one leaves the other as it
	 * is.
	 */
	public static final int INTEGRAL_COUNT = 20;  //积分默认显示个数
	/**大动画的表情个数*/
	public static final int FACES_NUMBER_BIG = 8;
	
	/**表情图片**/
	public static final String FACES_TYPE_GIF = "4";
	
	/**更新表情的手机**/
	public static final int UPDATE_FACES_RECNET = 39169;
	
	/**点击图片之后，添加成功之后更新自定义表情**/
	public static final String MESSAGE_FACESPACKAGE_ADD_REFRESH = "message_facespackage_add_refresh";
	/**点击图片之后，删除成功之后更新自定义表情**/
	public static final String MESSAGE_FACESPACKAGE_DEL_REFRESH = "message_facespackage_del_refresh";
	
	/**
	 * Plain key without the package-qualified action prefix used by the refresh broadcasts below,
	 * paired with PACKAGE_FACESDEAL_END.
	 */
	public static final String PACKAGE_FACESDEAL_START = "message_facesdeal_start";
	/**
	 * Must differ from PACKAGE_FACESDEAL_START, or a listener could not tell the start of
	 * facesdeal from its end.
	 */
	public static final String PACKAGE_FACESDEAL_END = "message_facesdeal_end";
		
	
	/**好友刷新界面的广播**/
	public static final String MESSAGE_DETAILS_REFRESH = "com.dortarex.mixin.app.action.MESSAGE_DETAILS_REFRESH";
	/**群刷新界面的广播**/
	public static final String GROUPMESSAGE_DETAILS_REFRESH = "com.dortarex.mixin.app.action.GROUPMESSAGE_REFRESH";
	
	/**单聊详细页面界面不刷新**/
	public static final String MESSAGE_DETAILS_ABOTR_REFRESH = "message_detail_abotr_refresh";
	/**好友刷新界面状态的广播**/
	public static final String RESET_MESSAGE_DETAILS_SEND_STATUS = "com.dortarex.mixin.app.action.RESET_MESSAGE_DETAILS_SEND_STATUS";
	/**好友更新信息广播**/
	public static final String RESET_DETAILS_PUBLICKEY_NEW = "com.dortarex.mixin.app.action.RESET_PUBLICKEY_MESSAGEDETAIL";
	/**好友刷新界面的前一页**/
	public static final int FLAG_PREVIOUS_PAGE = 0;
	/**好友刷新界面的后一页**/
	public static final int FLAG_NEXT_PAGE = 1;
	/**好友刷新界面的第一页**/
	public static final int FLAG_FIRST_PAGE = 2;
	/**好友刷新界面的最后一页**/
	public static final int FLAG_LAST_PAGE = 3;
	/**好友刷新界面的查找**/
	public static final int FLAG_SEARCH = 4;
	/**动画自动刷新**/
	public static final String POLLING_SERVICE_CHANGE_CHATID = "android.net.conn.POLLING_SERVICE_CHANGE_CHATID";
	
	/**网络状态改变的广播**/
	public static final String APP_CONNECTIVITY_CHANGE= "android.net.conn.CONNECTIVITY_CHANGE";
	
	/**刷新好友列表**/
	public static final String RESET_CONTACT_LIST = "com.dortarex.mixin.app.action.RESET_CONTACT_LIST";
	
	/**消息列表刷新**/
	public static final String CHAT_LIST_REFRESH = "com.dortarex.mixin.app.action.CHAT_LIST_REFRESH";
	/**群监控开关刷新**/
	public static final String GROUP_NOTICE_CNT_REFRESH = "com.dortarex.mixin.app.action.GROUP_NOTICE_CNT_REFRESH";
	/**切换到消息界面**/
	public static final String RESET_MESSAGE_TAB = "com.dortarex.mixin.app.action.RESET_MESSAGE_TAB";
	/**好友界面有更新**/
	public static final String RESET_CONTACT_NEW_INVITE = "com.dortarex.mixin.app.action.RESET_CONTACT_NEW_INVITE";
	/**好友监控界面有更新**/
	public static final String RESET_FRIEND_CIRCLE_NEW_NOTICE = "com.dortarex.mixin.app.action.RESET_FRIEND_CIRCLE_NEW_NOTICE";
	/**圈子加群更新**/
	public static final String RESET_FRIEND_CIRCLE_NEW_GROUP = "com.dortarex.mixin.app.action.RESET_FRIEND_CIRCLE_NEW_GROUP";
	/**列表动画方式 初始化**/
	public static final int LISTVIEW_ACTION_INIT=1;
	/**列表动画方式 下拉刷新**/
	public static final int LISTVIEW_ACTION_REFRESH=2;
	/**列表动画方式 滑动更新**/
	public static final int LISTVIEW_ACTION_SCROLL=3;
	
	/**
	 * An int constant, copied into its users when they compile; the shown code gives it no unit.
	 */
	public static final int PHOTO_CROP_SIZE=800;
	
	//发消息失败原因
	/**发消息中间层未登录**/
	public static final String FRIEND_CIRCLE_FILE_SEND_FAILED = "1304";
	/**您已经退出该圈子**/
	public static final String FRIEND_CIRCLE_FILE_NOTIN_CIRCLE = "1507";
	/**群成员已经退出**/
	public static final String FRIEND_CIRCLE_FILE_CIRCLE_NOT_EXIST = "1508";
	/**圈子空间不足**/
	public static final String FRIEND_CIRCLE_FILE_SPACE_NOT_ENOUGH = "1515";
	//文件刷新
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_FILE =
			"action.refresh.friend.circle.file";
	/**
	 * Unlike the package-prefixed actions above, these circle-file actions begin with
	 * "action.refresh.friend.circle", so each full string must stay unique on its own.
	 */
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_FILE_FILESPAGE =
			"action.refresh.friend.circle.update.filespage";
	/**
	 * Progress action for uploads; separate from the success and prepare actions so a receiver can
	 * tell the three upload events apart.
	 */
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_UPLOADFILE_PROGRESS =
			"action.refresh.friend.circle.uploadfile.progress";
	/**
	 * Upload success action, distinct from the progress and prepare strings.
	 */
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_UPLOADFILE_SUCC =
			"action.refresh.friend.circle.uploadfile.succ";
	//已经进入准备工作
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_UPLOADFILE_PREPARE =
			"action.refresh.friend.circle.uploadfile.prepare";
	
	/**
	 * Download progress action; the MAIN variant below appends ".main" and is a separate action,
	 * not a filter on this one.
	 */
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_DOWNLOADFILE_PROGRESS =
			"action.refresh.friend.circle.downloadfile.progress";
	
	/**
	 * Distinct action string from ACTION_REFRESH_FRIEND_CIRCLE_DOWNLOADFILE_PROGRESS, so a
	 * receiver registered for one does not get the other.
	 */
	public static final String ACTION_REFRESH_FRIEND_CIRCLE_DOWNLOADFILE_PROGRESS_MAIN =
			"action.refresh.friend.circle.downloadfile.progress.main";
	
	//公聊圈子刷新离线消息
	public static final String ACTION_REFRESH_FRIEND_CHAT_PROGRESS =
			"action.refresh.friend.chat.progress";
	//好友圈子删除失败
	//删除失败，该圈子不存在
	public static final String FRIENDCIRCLE_DEL_HAS_DEL = "1508";
	//删除失败，你不是群创建者
    public static final String FRIENDCIRCLE_DEL_FORBIT = "1509";
	//	相同的群名已经存在
	public static final String FRIENDCIRCLE_EXIST_SERVER = "1501";
	//群成员已经存在
	public static final String FRIENDCIRCLE_MEMBER_IS_EXIST = "1502";
	//群成员相同的申请已经存在
	public static final String FRIENDCIRCLE_MEMBER_APPLY_EXIST = "1503";
	//你不是群的成员
    public static final String FRIENDCIRCLE_ISNOT_THE_GROUP_MEMBER = "1510";
	
	/**非会员没有创建圈子个数**/
	public static final int CREATE_FRIEND_CIRCLE_COUNT_NOT_VIP=1;
	/**会员创建圈子**/
	public static final int CREATE_FRIEND_CIRCLE_COUNT_VIP=10;
	//积分兑换记录错误码
	public static final String INTEGRAL_APPLY_MEMBER_CANNOT_YOU = "1803";
	/**
	 * Points-exchange error code, compared as a string like the other server codes.
	 */
	public static final String INTEGRAL_APPLY_MEMBER_IS_EXIST = "1802";
	/**
	 * Points-exchange error code "1800", separate from the "1900" goods code below.
	 */
	public static final String INTEGRAL_APPLY_MEMBER_ISNOT_EXIST = "1800";
	//您的积分不足
	public static final String INTEGRAL_APPLY_CREDIT_NOTENOUGH = "1901";
	//商品已经兑换完
	public static final String INTEGRAL_APPLY_GOODS_HAS_EXCHANGE_OVER = "1902";
	//商品已经下架
	public static final String INTEGRAL_APPLY_GOODS_ISNOT_EXIST = "1900";
	
	/**
	 * Cloud transfer actions share the "com.dortarex.mixin.cloud" prefix; each suffix must stay
	 * unique.
	 */
	public static final String DOWNLOAD_PROGRESS_PROGRESS = "com.dortarex.mixin.cloud.download_progress";
	/**
	 * Completion action, kept apart from the progress action so a receiver can tell a finished
	 * download from one that is still running.
	 */
	public static final String DOWNLOAD_PROGRESS_PROGRESS_COMPLETE = "com.dortarex.mixin.cloud.download_complete";
	/**
	 * Upload counterpart of DOWNLOAD_PROGRESS_PROGRESS.
	 */
	public static final String UPLOAD_PROGRESS_PROGRESS = "com.dortarex.mixin.cloud.upload_progress";
	/**
	 * Upload completion action, distinct from the download completion string.
	 */
	public static final String UPLOAD_PROGRESS_PROGRESS_COMPLETE = "com.dortarex.mixin.cloud.upload_complete";
	/**
	 * Cloud delete action despite the DOWNLOAD prefix in its name.
	 */
	public static final String DOWNLOAD_PROGRESS_PROGRESS_DELETE = "com.dortarex.mixin.cloud.delete";
	/**
	 * Uses the "com.dortarex.mixin.safe" prefix rather than the cloud one, so it is a different
	 * action from DOWNLOAD_PROGRESS_PROGRESS_DELETE.
	 */
	public static final String DOWNLOAD_SAFE_DELETE = "com.dortarex.mixin.safe.cloud_delete";
	
	/**
	 * Cloud action for deleting files when space is insufficient.
	 */
	public static final String DELETE_CLOUD_FILE_SPACE_INSUFFICIENT = "com.dortarex.mixin.cloud.deleteCloudFileForSpaceInsufficient";
	
	//通知
	//新的朋友申请邮箱绑定错误
	public static final String SETTING_EMAIL_HAS_BIND_ACCOUNT = "1112";
	/**
	 * Email setting error code, next after "1112".
	 */
	public static final String SETTING_EMAIL_FORMAT_ERROR = "1113";
	/**
	 * Group limit error for members; "1517" below is the non-member case.
	 */
	public static final String FRIENDCIRCLE_GROUP_VIP_MAX_ERROR = "1518";
	/**
	 * Non-member group limit error code.
	 */
	public static final String FRIENDCIRCLE_GROUP_NOT_VIP_MAX_ERROR = "1517";
	/**
	 * Circle invite error code.
	 */
	public static final String FRIEND_CIRCLE_INVITE_ISNOT_EXISTRING = "1505"; 
	//圈子监控权限错误处理
	//你已经退出了圈子，群主删除了该圈子，圈子成员已经满了，圈子成员已经存在，你已经存在群里，
	//您已经退出群聊，你已经同意过，该圈子监控已经关闭，群成员已经退出,群成员达到上限
	public static final String FRIEND_CIRCLE_YOU_HAS_OUT = "1511";
	/**
	 * Circle permission error code.
	 */
	public static final String FRIEND_CIRCLE_YOU_HAS_EXIST = "1513";
	/**
	 * Same value "1508" as FRIEND_CIRCLE_FILE_CIRCLE_NOT_EXIST and FRIENDCIRCLE_DEL_HAS_DEL, so a
	 * string switch cannot list more than one of them as a case label without a duplicate-label
	 * compile error.
	 */
	public static final String FRIEND_CIRCLE_HAS_ISNOT_EXISTRING = "1508";
	/**
	 * Circle permission error code.
	 */
	public static final String FRIEND_CIRCLE_MEMBER_HAS_OUT = "1512";
	/**
	 * Circle invite limit error code.
	 */
	public static final String FRIEND_CIRCLE_INVITE_HAS_REACHED_ITS_LIMIT = "1516";
	//文件有关错误码
	//文件不存在或被删除或已过期
	public static final String FRIEND_CIRCLE_FILE_FILE_NOT_EXIST = "1600";
	//您没有该文件或文件夹的删除权限
	public static final String FRIEND_CIRCLE_FILE_HAS_NO_RIGHT_DEL = "1602";
	
	/**
	 * Cloud file or folder error code; "final static" means the same as "static final".
	 */
	public final static String CLOUD_FILE_OR_FOLDER_NOT_EXEISTS= "1704";
	/**
	 * 判断是否在安全空间
	 */
	public static boolean bIsSafeTab = false;
	
	/**云盘下载文件不存在**/
	public final static String CLOUD_DOWNLOAD_FILE_NOT_EXISTS = "404";
	/**消息中心异常2**/
	public final static int DOWNLOAD_FILE_EXCEPTION_MESSAGE = 7;
	/**消息中心圈子圈子文件异常**/
	public final static int DOWNLOAD_FILE_EXCEPTION_FRIENDORCLOUND = 8;
	
	/**
	 * Not final, so code can change this threshold at run time, and every later reader sees the
	 * new value.
	 */
	public static long AVAILABLOCK = 50 ; //快传更换SD卡传文件  快传时手机剩余空间（M)
	/**
	 * Mutable process-wide flag that starts false.
	 */
	public static boolean RECORD_SAVE = false;
	/**
	 * Mutable process-wide flag that starts false.
	 */
	public static boolean MOVE_OVER= false;
	/**
	 * Mutable process-wide flag that starts false.
	 */
	public static boolean INFO_BACK= false;
	/**
	 * Mutable process-wide flag that starts false.
	 */
	public static boolean bPushServer = false;
	/**
	 * Mutable process-wide counter that starts at 0.
	 */
	public static int iLastCnt = 0;
	/**
	 * Mutable process-wide flag that starts false.
	 */
	public static boolean bIsFirst = false;
	
	/**
	 * Key-name string, paired with SPKEY_BATTERYSTATUS below.
	 */
	public final static String SPKEY_LASTSCREENOFFTIME = "LastScreenOffTime";
	//判断是否是充电状态
	public final static String SPKEY_BATTERYSTATUS = "BatteryStatus";
	
	/**
	 * Not final, and nothing here keeps it at or below MAX_PUSH_TIME.
	 */
	public static int MIN_PUSH_TIME=5;//默认推送间隔时间（分钟）
	/**
	 * Upper bound paired with MIN_PUSH_TIME; both are reassignable.
	 */
	public static int MAX_PUSH_TIME=60;//最大推送间隔时间（分钟）
	/**
	 * Package name string used as a lookup value.
	 */
	public static String PKGNAME_APP="com.dortarex.mixin.app";
	/**
	 * Fully qualified class name written as a separate literal; it begins with the PKGNAME_APP
	 * text, but changing one does not change the other.
	 */
	public static String PKGNAME_PUSHSERVER="com.dortarex.mixin.app.ui.service.PushService";
	/**
	 * Shared load-more flag; one value serves all screens at once.
	 */
	public static boolean loadflag=false;//是否提供load标识符，用于控制加载更多使用
	
	/** 版本更新 是否是第一次进入文件主界面*/
	public static boolean bFileSetting = false;
	/** 非wifi情况下提示用户是否仍要传文件*/
	public static boolean b3GFlag_NO = false;
	//在Wifi下从eshare服务下载文件到本地的最大限制
	public static long UPLOAD_FILE_MAX_LENGTH_AUTO_TO_SERVER = 20971520;
	/**
	 * 动画handler参数
	 */
	public static final int INT_NORMALGETNOTISECONDS = 5;
	/**
	 * 600 seconds is 10 minutes; INT_SCREENOFFJUDGELAMP below has the same value.
	 */
	public static final int INT_MAXGETNOTISECONDS = 600;//默认10分钟
	/**
	 * Screen-off interval, twice INT_NORMALGETNOTISECONDS (5).
	 */
	public static final int INT_SCREENOFFGETNOTISECONDS = 10;
	/** 认为息屏不久的判断时间间隔 **/
	public static final int INT_SCREENOFFJUDGELAMP = 600;
	/**
	 * Mutable counter shared across the process, starting at 0.
	 */
	public static int newFriendCount = 0;
	/**
	 * One path slot for the whole process, so a later write replaces the earlier one.
	 */
	public static String photoPath ="";
	//各分页加载条数
	public static int PAGE_SIZE = 6;
	/**
	 * Chat records page by 10, separate from the general PAGE_SIZE of 6.
	 */
	public static int CHAT_RECORD_PAGE_SIZE = 10;
	
	/**
	 * 短信发送格式  间隔时间
	 */
	public final static int INT_INTERVAL_TIME_ON = 5; // mix开启情况下间隔时间
	/**
	 * 10*60 evaluates to 600 at compile time.
	 */
	public final static int INT_INTERVAL_TIME_OFF = 10*60; // mix关闭情况下间隔时间
	/**
	 * Separate interval for start at boot.
	 */
	public final static int INT_INTERVAL_TIME_BOOT = 55; //开机自启动
	
	
	//message中使用
	/**发消息中间层到好友用户**/
	public final static int SENDMESSAGE_SEND_PERSON = 1;
	/**发消息客户端到eshare**/
	public final static int SENDMESSAGE_ASYN_PERSON = 2;
	/**转发消息到好友用户**/
	public final static int SENDMESSAGE_FORWARD_PERSON = 3;
	/**发消息中间层到好友圈子**/
	public final static int SENDMESSAGE_SEND_GROUP = 4;
	/**发消息eshare到圈子**/
	public final static int SENDMESSAGE_ASYN_GROUP = 5;
	/**转发消息到好友圈子**/
	public final static int SENDMESSAGE_FORWARD_GROUP = 6;
	//最短轮询时间
	public static int MIN_POLLING_TIME = 5;
	//最长轮询时间
	public static int MAX_POLLING_TIME = 30;
	
	
	/**
	 * Password length bounds; both are reassignable, and nothing here keeps MIN at or below MAX.
	 */
	public static int MAX_PWD_NO_LENGTH=16;
	/**
	 * Lower password length bound, 6.
	 */
	public static int MIN_PWD_NO_LENGTH=6;
	/**
	 * Account length bounds, 6 to 16, the same numbers as the password bounds but kept in separate
	 * fields.
	 */
	public static int MAX_ACCOUNT_NO_LENGTH=16;
	/**
	 * Lower account length bound, 6.
	 */
	public static int MIN_ACCOUNT_NO_LENGTH=6;
	
	//修改昵称
	public static int MAX_NI_CHENG_LENGTH=12;
	/**
	 * Remark name limit, equal to the nickname limit of 12.
	 */
	public static int MAX_MARK_NAME_LENGTH=12;
	/**
	 * Limit for the add-friend remark, 10.
	 */
	public static int MAX_ADD_FRIEND_REMARK_LENGTH=10;
	/**
	 * Video limit of 10; the shown code gives no unit.
	 */
	public static int MAX_VIDEO_LENGTH=10;
	//语音时间长度
	public static int MIN_VOICE_TIME=1;
	/**
	 * Upper voice bound of 60, paired with MIN_VOICE_TIME of 1.
	 */
	public static int MAX_VOICE_TIME=60;
	
	/**修改安全空间文件名称长度**/
	public static int MAX_SAFE_FILE_NAME_LENGTH=12;
	/**修改安全空间文件夹名称长度**/
	public static int MAX_SAFE_FOLDER_NAME_LENGTH=8;
	/**修改安全空间文件备注最大字符转**/
	public static int MAX_FILE_MARK_LENGTH = 140;
	//群申请数量
	public static int newGroupApplyCount = 0;
	//群名最大长度
	public static final int GROUP_NAME_MAX_LENGTH = 40;
	
	/** 本地聊天记录是否已经保存过 */
	public static boolean INFO_SAVE = false;
	/** 是否在前台 **/
	public static boolean isHome = false;
	//多选转发最大数量
	public static int SELECT_PERSON_MAX_FORWARD = 5;
}
