/*
 * Holds application-wide settings as static fields: name strings, ports, timeouts, size limits,
 * notification ids, storage paths and one SDK-level check. Final fields with literal or
 * constant-expression values are compile-time constants, which Java copies into each class that
 * reads them, so changing one means rebuilding those classes. Non-final static fields can be
 * reassigned at run time, and every reader then sees the new value. Directory fields built from
 * the external storage path are computed once, when the class is loaded.
 */
package com.dortarex.mixin.app;

import android.os.Build;
import android.os.Environment;

public class AppConfig {
    public static final String APP_NAME = "dortarex_mixin_";

    /**
     * This field is mutable rather than final, so it can be switched at run time; it starts as
     * false.
     */
    public static boolean isDebug = false;

    public static int TIMEOUT_CONNECTION = 30000;
    public static int TIMEOUT_SOCKET = 30000;

    public static int UDP_TIMEOUT_SOCKET = 5000;

    public static int TIMEOUT_WAKE_LOCK = 500;

    public static String CHARACTER_CODE = "UTF-8";

    public static final String APP_ENCRYPTO_KEY = "PLACEHOLDER_KEY_";

    public static final String APP_MATCH_KEY = "Dortarex_SecretSMS_ID_";
    public static final String GROUP_MATCH_KEY = "Dortarex_GroupID_";
    public static final String APP_CONFIG = "config";

    /**
     * TPN HOST and PORT
     */
    public static final String TPN_CONFIG_FILE_PATH = "/C=CN/O=CMBC/OU=CLOUDPOS/CN=DEV_COMM_TDM_1";
    public static final int TPN_PORT_NUMBER = 9110;
    /**
     * This port shares the value 9110 with TPN_PORT_NUMBER, while the push and message-list ports
     * below use 8111 and 8200. Each is a separate constant, so changing one leaves the others as
     * they are.
     */
    public static final int UDP_PORT_NUMBER = 9110;
    public static final int PUSH_PORT_NUMBER = 8111;
    public static final int UDP_PORT_GETMESSAGELIST = 8200;

    public static int TPN_HAND_SLEEP_TIME = 10000;

    public static final String REFRESH_HOME_TAB = "mixin_refresh_home_tab";
    public static final String NOTIFY_COUNT = "notify_count";
    public static final String FRIEND_NOTIFY_COUNT = "friend_notify_count";
    public static final String GROUP_NOTIFY_COUNT = "group_notify_count";

    /**
     * Account ID
     */
    public static final int ASSISTANT_USER_ID = -2;
    public static final int ASSISTANT_CONTACT_ID = -2;
    public static final String ASSISTANT_NICK_NAME = "SecEMS";

    public static final int CONTACT_PUBLIC_KEY_LENGTH = 216;
    public static final int GROUP_NAME_MAX_LENGTH = 5;

    /**
     * Phone UUID
     */
    public static final String DEVICE_NO = "mixin_device_no";
    public static final String DEVICE_NO_VALUE = "mixin_device_no_value";
    public static final String SESSION_ID = "mixin_sessionid";
    public static final String SESSION_ID_VALUE = "mixin_sessionid_value";
    public static final String IS_LOGIN = "mixin_is_login";
    public static final String LOGIN_USER_ID = "mixin_login_user_id";

    /**
     * Each of these fields holds a fixed name string, not a password. The visit and supper entries
     * each have a matching _EXIST name next to them.
     */
    public static final String GUEST_USER = "mixin_guest_user";
    public static final String GUEST_PASSWD = "mixin_guest_passwd";
    public static final String GUEST_PASSWD_VISIT = "mixin_guest_passwd_visit";
    public static final String GUEST_PASSWD_VISIT_EXIST = "mixin_guest_passwd_visit_exist";
    public static final String GUEST_PASSWD_SUPPER = "mixin_guest_passwd_supper";
    public static final String GUEST_PASSWD_SUPPER_EXIST = "mixin_guest_passwd_supper_exist";
    public static final String GUEST_PASSWD_FLAG = "mixin_guest_passwd_flag";

    public static final String SERVER_TIME = "mixin_server_time";
    public static final String INTEGRAL_TOTAL = "integral_total";
    public static final String INTEGRAL_CONFIG = "integral_config";

    public static final String SHAREDPREFERENCES_NAME = "first_pref";
    public static final String MSERVICE_FIRST_START = "mservice_first_start";
    public static final String SETTING_CONFIG = "setting_config";
    public static final String LOGIN_INFO = "mixin_login_info";
    public static final String LOGIN_CONF_COOKIE = "mixin_login_cookie";
    public static final String LOGIN_ECHO_ACCOUNT_NO = "mixin_login_echo_account_no";
    public static final String LOGIN_CURRENT_CHAT_ID = "mixin_login_current_chat_id";

    public static final String SCREEN = "mixin_screen";
    public static final String SCREEN_STATUE = "mixin_screen_statue";
    public static final String CLOUND_3G_SWITCH = "3G_switch";
    public static final String CLOUD_FREE_SIZE = "cloud_FREE_SIZE";
    public static final String LOGIN_LOCK_TIME = "mixin_login_lock_time";


    public static final String LOCK_SCREEN_SWITCH_PREF = "lock_screen_switch_pref";
    public static final String LOCK_SCREEN_SWITCH_MARK = "lock_screen_switch_mark";

    public static final String LOGIN_PASSWORD_TYPE = "mixin_login_password_type";

    //错误日志提交时间间隔
    public static final int ERROR_LOG_SUBMIT_INTEVQL = 24 * 60 * 60 * 1000;//1天

    public static int MAX_PICTURE_COUNT = 5;
    /**
     * This value is worked out once, when the class loads: 5 - 1 = 4. MAX_PICTURE_COUNT is
     * non-final, but reassigning it later does not change this field, which keeps 4 until it is
     * itself reassigned.
     */
    public static int USER_AVATAR_ONLY_ONE_PIC = MAX_PICTURE_COUNT - 1;

    /**
     * This evaluates to 86400. Unlike ERROR_LOG_SUBMIT_INTEVQL above, it has no factor of 1000, so
     * the two values differ a thousandfold even though both multiply out one day's worth of units.
     */
    public static final int MESSAGE_LIVE_TIME = 24 * 60 * 60;

    public static final String GROUP_IDETIFY_SWITCH = "group_identify_switch";
    public static final String GROUP_PUSH_SWITCH = "group_push_switch";

    /**
     * Group chat @ character
     */
    public static final String groupChatAtCharacter = "@";

    /**
     * THUMB
     */
    public static final int PIC_COMPRESS_SIZE = 500;
    public static final int PIC_THUME_QUALITY = 100;
    public static final int PIC_THUME_WIDTH = 800;//chat image thum
    public static final int SAFE_PIC_THUME_WIDTH = 100;
    public static final int COMPRESS_THUMB_WIDTH = 100;
    public static final int COMPRESS_THUMB_SIZE = 6;
    public static final int SCANNER_WIDTH_AND_HEIGTH = 600;

    public static final int VIDEO_MAX_TIME_CHAT = 10000;

    public static final int VIDEO_MAX_TIME_SAFE = 30000;

    /**
     * This field is non-final, so it can be changed at run time. By its comment, 0 goes with
     * VIDEO_MAX_TIME_CHAT (10000) and 1 with VIDEO_MAX_TIME_SAFE (30000).
     */
    public static int VIDEO_MAX_TIME_TYPE = 0;//0CHAT,1SAFE
    /**
     * Notification ids 4 and 5 here, together with PUSH_SERVICE_NOTIFICATION_ID (2) and
     * UPDATE_SERVICE_NOTIFICATION_ID (3) at the end of the class, are four distinct values, so no
     * two of these notifications share an id.
     */
    public static final int NEW_INVITE_NOTIFICATION_ID = 4;
    public static final int NEW_INVITE_NOTIFICATION_ID1 = 5;

    /**
     * Directory
     */
    public static final String HOST = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DortaRex/Mixin/";

    /**
     * Like HOST, this path calls Environment.getExternalStorageDirectory() during class
     * initialisation, so it reflects the storage path at that moment and is not a compile-time
     * constant. Both paths end in a slash, so sub-paths are simply appended: GROUP_TEMP_DIR below
     * is HOST followed by FriendCircle/Temp/.
     */
    public static final String DOWNLOAD_APK_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DortaRex/apk/";

    public static final String GROUP_TEMP_DIR = HOST + "FriendCircle/Temp/";
    public static final String GROUP_AVATAR_DIR = HOST + "FriendCircle/Photo/";
    public static final String MEMBER_AVATAR_DIR = HOST + "FriendCircle/Member/";
    public static final String FRIEND_CHART_AVATAR_DIR = HOST + "FriendCircle/FriendChart/";
    public static final String GROUP_SCANNER_DIR = HOST + "FriendCircle/Scaner/";
    public static final String INTEGRAL_PICTURE_DIR = HOST + "Integral/Photo/";

    /**
     * CLOUND
     */
    public static final String APP_CACHE_DIRNAME = "/webcache"; //webview缓存的目录
    /**
     * These fragments start and end with a slash and hold no base directory, so they form a full
     * path only once joined to one.
     */
    public static final String CACHE_PATH = "/Cache/"; //缓存路径
    public static final String DESCRYPT_PATH = "/Descrypt/"; //主动解密路径
    public static final String UPDATE_TEMP_PATH = "/UpdateTemp/";
    public static final String FACESPKG_PATH = "/FacePkgZip/";//存放表情更新的下载压缩文件
    public static final String SOURCE_PATH = "/MSource/";
    public static final String CLOUD_FILE_PATH = "/Cloud/CloudFile/";//存放原文件
    public static final String CLOUD_TEMP_PATH = "/Cloud/Temp/";//存放云盘缓存下载文件
    public static final String CLOUD_DECRYPT_FILE_PATH = "/Cloud/Decrypt/";//存放主动解密文件（迷你书）
    public static final String FILETUMB_PATH = "/Cloud/FileThumb/";//存放云盘文件缓存下载文件
    public static final String MESSAGE_LINK_PICTURE_PATH = "/MessagePicture/";//存放消息滑动图片的原始缓存下载文件
    public static final String SCANER_PATH = "/Scaner/";//存放扫描产生的名片

    public static final String GROUP_FILE_DOWNLOAD_PATH = "/GroupFile/SrcFile/";
    public static final String GROUP_FILE_DOWNLOAD_TEMP_PATH = "/GroupFile/TMPFile/";
    public static final String GROUP_FILE_DOWNLOAD_THUMB = "/GroupFile/ThumbFile/";

    /**
     * SAFt_CLOUND
     */

    public final static String SAFE_CLOUND_PATH = "/Clounds/";
    public final static String SAFE_PICTURES_PATH = "/Pictures/";
    public final static String SAFE_VIDEO_PATH = "/Videos/";
    public final static String SAFE_VOICE_PATH = "/Voices/";
    public final static String SAFE_TEXT_PATH = "/Texts/";
    public final static String SAFE_OTHER_PATH = "/Other/";
    public final static String SAFE_TEMP_PATH = "/Temp/";

    /**
     * The names come in sets per file kind. Pem, p12 and so each have an is-need-down flag name, a
     * local MD5 name and a server MD5 name, for example PEM_MD5 and PEM_MD5_SER.
     */
    public static final String FILE_MD5_ISNEED_DOWN = "file_md5_isneed_down";
    public static final String FILE_MD5 = "file_md5_info";
    public static final String FILE_MD5_SERVER = "file_md5_server";
    public static final String FILE_MD5_PEM_ISNEEDDOWN = "file_md5_pem_isneeddown";
    public static final String PEM_MD5 = "pem_md5_info";
    public static final String PEM_MD5_SER = "pem_md5_info_ser";
    public static final String FILE_MD5_P12_ISNEEDDOWN = "file_md5_p12_isneeddown";
    public static final String P12_MD5 = "p12_md5_info";
    public static final String P12_MD5_SER = "p12_md5_info_ser";
    public static final String FILE_MD5_SO_ISNEEDDOWN = "file_md5_so_isneeddown";
    public static final String SO_MD5 = "so_md5_info";
    public static final String SO_MD5_SER = "so_md5_info_ser";

    /**
     * LOG
     */
    public static final int TPN_LOG_LEVEL = 4;
    /**
     * This evaluates to 512 * 1024 = 524288. Both this and TPN_LOG_LEVEL are ints, matching the
     * int log_level and log_size parameters of TPNFunc.TpnInit and TPNFunc.LogInit.
     */
    public static final int TPN_LOG_SIZE = 512 * 1024;

    /**
     * The method compares the running device's Build.VERSION.SDK_INT with the given level, and an
     * equal level counts as compatible. On SDK 19, for example, an argument of 14 returns true and
     * 21 returns false.
     */
    public static boolean isMethodsCompat(int VersionCode) {
        int currentVersion = Build.VERSION.SDK_INT;
        return currentVersion >= VersionCode;
    }

    public static final String LOGIN_LOCK_TYPE = "mixin_login_lock_type";
    public static final String LOGIN_CURRENT_UPDATE_PUBCKEY = "mixin_login_current_update_pubkey";
    public static final String LOGIN_ERROR_UPDATE_PUBCKEY = "mixin_login_error_update_pubkey";

    public static final int PUSH_SERVICE_ALARM_ID = 0;

    public static final int POLLING_SERVICE_ALARM_ID = 1;

    public static final int PUSH_SERVICE_NOTIFICATION_ID = 2;

    public static final int UPDATE_SERVICE_NOTIFICATION_ID = 3;

}
