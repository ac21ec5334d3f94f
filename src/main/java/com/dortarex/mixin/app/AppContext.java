/*
 * Process-wide Application object for the app. onCreate first installs leak watching and stores
 * the instance in a static field that getApplication returns. It then sets up the crash handler
 * and Bugly, the screen and battery receivers, the server host and OkGo, and finally starts an
 * update check. Most other methods are thin getters and setters over named SharedPreferences
 * files, and a few keep an in-memory copy of the last value read. The rest query the platform for
 * network type, storage space, file size, the foreground task or process, version and locale.
 * Lists and flags that other code shares are public static fields that callers read and write
 * directly.
 */
package com.dortarex.mixin.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.crashreport.CrashReport;
import com.dortarex.mixin.app.bean.BucketEntry;
import com.dortarex.mixin.app.bean.FacesBean;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.LockScreenTimeDb;
import com.dortarex.mixin.app.net.UpdateServerHost;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;
import com.dortarex.mixin.app.ui.broadcast.BatteryReceiver;
import com.dortarex.mixin.app.ui.broadcast.ScreenOnOffReceiver;
import com.dortarex.mixin.app.ui.user.Login;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.UpdateCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** 
* @title AppContext.java 
* @describe 
全局的Context对象，本身也是一个Application对象
使得该对象在生命周期中是单例，并且相当于全局变量的作用
 */
public class AppContext extends MultiDexApplication {
	private static final String TAG = AppContext.class.getSimpleName();

	/** 此处使用application对象，使得在使用该application对象时是唯一不变*/
	private static AppContext application = null;


	/**
	 * Static, so one recorder reference is shared by the whole process; nothing in this class
	 * creates or releases it.
	 */
	public static AudioRecord audioRecord;

	/** 相册分组数据 */
	public Map<String, List<BucketEntry>> mAlbum = new TreeMap<String, List<BucketEntry>>();

	/** 声网账号 */
	private String echoAccount = "";

	/**app是否在前端*/
	public boolean isForeGround = false;

	/**
	 * Filled on the first call to getAppHttpAgent and reused after that; because it is static, one
	 * value serves every caller for the life of the process.
	 */
	private static String httpAgent = "";

	/** app是否在运行*/
	public static boolean isRunning = true;

	/** 页面选择 */
	public int position = 0;

	/**系统*/
	public static	int INTERFACE_TYPE	=	0;

	/**
	 * These static face collections start empty and are shared process-wide; apart from creating
	 * them, nothing in this class writes to them.
	 */
	public static List<FacesBean> faceList = new ArrayList<FacesBean>();

	public static Map<Long, List<FacesBean>> facesListMap = new HashMap<Long, List<FacesBean>>();

	public static List<FacesPackageBean> facePkgList = new ArrayList<FacesPackageBean>();

	public static List<List<FacesBean>> list = new ArrayList<List<FacesBean>>();

	public static List<FacesBean> recentFacesList = new ArrayList<FacesBean>();

	public static List<String> faceSmallDecList_zh = new ArrayList<String>();
	public static List<String> faceSmallDecList_en = new ArrayList<String>();
	public static List<String> faceSmallDecList_zh_FT = new ArrayList<String>();

	/**系统电话*/
	public TelephonyManager tm = null;
	/** 用户ID */
	private long userId;
	/** 密码设置类型*/
	private int	passwordType;
	/**用户自动锁屏时间*/
	private LockScreenTimeDb lockTime = null;

	/**
	 * Public and mutable; getCurrentActivities returns a copy of its contents rather than the list
	 * itself.
	 */
	public List<Activity> activityList = new ArrayList<>();
	/**
	 * Both receivers are created with the application object but only start receiving once
	 * initBroadcastReceiver registers them in onCreate.
	 */
	public ScreenOnOffReceiver screenOnOffReceiver = new ScreenOnOffReceiver();
	public BatteryReceiver batteryReceiver = new BatteryReceiver();
	/**内存泄漏*/
	public RefWatcher refWatcher = null;
	/**
	 * 设备编号
	 */
	private String		deviceNo;
	/**
	 * The order matters: the static instance is set before later steps run, and lockTime is built
	 * before any lock-type call can reach it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		//LeakCanary检测内存泄漏
		refWatcher = LeakCanary.install(this);
		// From here on getApplication returns this instance to any code reached from the remaining
		// setup steps; before this line it returns null.
		application = this;
		FacesDataPageUtil.getInstace().parseDefaultFacesDetails(this);
		// 注册App异常崩溃处理器
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
		createFile();
		// setLockType and getLockType dereference lockTime, so they only work after this
		// assignment.
		lockTime = new LockScreenTimeDb(this);
		//bugly上传异常
		initBugly();
		tm = (TelephonyManager) getSystemService(AppContext.TELEPHONY_SERVICE);
		//获取当前激活的页面
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallback());
		//判断当前的系统类型
		if ("1.9".equals("1.7") || "1.9".equals("v1")){
			INTERFACE_TYPE = 1;
		}else if ("1.9".equals("1.8") || "1.9".equals("v2") || "1.9".equals("1.9")){
			// Both tests compare fixed literals: the first is always false, and this one is true
			// through "1.9".equals("1.9"), so INTERFACE_TYPE always ends up as 2.
			INTERFACE_TYPE = 2;
		}

		// 初始化广播
		initBroadcastReceiver();
		//初始化host
		UpdateServerHost.getProgramServerHost(AppContext.this);
		//初始化okgo
		OkGoUtil.init(AppContext.this, false);

		//升级
		UpdateCheck updateCheck = new UpdateCheck(this);
		// 升级接口调用
		updateCheck.checkAndUpdate_Record();
	}

	/**
	 * Returns null until onCreate has assigned the static instance.
	 */
	public static AppContext getApplication() {
		return application;
	}

	/**
	 * Casts the context's application context to AppContext, so it needs this class to be the
	 * app's Application. The watcher it returns is null until onCreate has installed it.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		AppContext application = (AppContext) context.getApplicationContext();
		return application.refWatcher;
	}

	/**
	 * 初始化bugly
	 */
	private void initBugly(){
		// Crash upload is turned on only when the current process name equals the package name, or
		// when the name could not be read. For example, a process named "pkg:remote" under package
		// "pkg" does not upload.
		String packageName = getApplicationContext().getPackageName();
		String processName = getProcessName(android.os.Process.myPid());
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
		strategy.setUploadProcess(processName == null || processName.equals(packageName));
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true, strategy);
	}

	/**
	 * 获取指定进程的进程名
	 */
	private static String getProcessName(int pid){
		BufferedReader reader = null;
		try {
			// cmdline holds the process name padded with NUL characters; trim removes them,
			// because String.trim strips every character up to U+0020.
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			String processName = reader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
			return processName;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		// Reached only when reading failed, so callers must treat null as "name unknown".
		return null;
	}

	/**
	 * 初始化广播
	 */
	private void initBroadcastReceiver(){
		// Screen on/off broadcasts are delivered only to receivers registered at runtime like
		// this, not to receivers declared in the manifest.
		IntentFilter filterOn = new IntentFilter();
		filterOn.addAction(Intent.ACTION_SCREEN_ON);
		filterOn.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOnOffReceiver,filterOn);

		IntentFilter filterBattery = new IntentFilter();
		// Battery-changed is a sticky broadcast, so after registration the receiver also gets the
		// most recent battery state at once.
		filterBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver,filterBattery);
	}

	/**
	 * 创建文件
	 */
	private void createFile() {
		// Runs only when the entry is absent. mkdirs creates the whole path, including the
		// ".nomedia" entry itself, as directories, so the createNewFile call that follows finds it
		// present and creates nothing.
		File nomedia_dir = new File(AppConfig.HOST + ".nomedia");
		if(!nomedia_dir.exists()) {
			nomedia_dir.mkdirs();
			try {
				nomedia_dir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置用户id
	 */
	public void setLoginUserId(long userID) {
		// The id is kept in memory and written with commit, which blocks until it is on disk, so
		// getLoginUserId sees it at once even after a restart.
		this.userId = userID;
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putLong("mixin_login_user_id", userID);
		editor.commit();
	}

	/**
	 * 设置是否刷新首页接口
	 * @param flag 是否刷新首页的标记
	 */
	public void setNeedRefresh(boolean flag){
		SharedPreferences userInfo = getSharedPreferences("mixin_login_info",0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putBoolean("mixin_refresh_home_tab",flag);
		editor.commit();
	}

	/**
	 * 记录屏幕状态
	 * @param  status 屏幕关闭或打开
	 */
	public void setScreenStatus(int status){
		SharedPreferences userInfo = getSharedPreferences("mixin_screen",0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putInt("mixin_screen_statue",status);
		editor.commit();
	}

	/**
	 * 获取屏幕状态
	 */
	public int getScreenStatus(){
		SharedPreferences userInfo =getSharedPreferences("mixin_screen",0);
		// Falls back to the ON value when no status has ever been stored.
		int screenStatus = userInfo.getInt("mixin_screen_statue",EnumType.ScreenStatus.ON.value);
		return screenStatus;
	}

	/**
	 * 设置是否设置过密码
	 */
	public void setLoginPasswordType(int passwordType) {
		// Same pattern as the user id: a memory copy plus a synchronous write.
		// getLoginPasswordType treats 0 as "not loaded yet".
		this.passwordType = passwordType;
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putInt("mixin_login_password_type", passwordType);
		editor.commit();
	}

	/**
	 * 缓存声网账号
	 */
	public void setEchoAccountNo(String account) {
		this.echoAccount = account;
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString("mixin_login_echo_account_no", account);
		editor.commit();
	}

	/**
	 * 设置自动锁屏功能
	 */
	public void setLockType(int contain) {
		// The lock type is stored per user in LockScreenTimeDb under the current getLoginUserId
		// value, separate from the lock time kept in preferences.
		lockTime.HasContainUser(contain,getLoginUserId());
	}


	/**
	 * 设置锁屏的时间
	 */
	public void setLockTime(long time) {
		// Unlike the lock type, this time is one global preference value, not keyed by user.
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putLong("mixin_login_lock_time", time);
		editor.commit();
	}

	/**
	 * 获取用户ID
	 */
	public long getLoginUserId() {
		// 0 means "not loaded", so the stored value is read only while the memory copy is 0 and is
		// adopted only if positive. A stored 0 or a negative value makes every call read the
		// preferences again and return 0.
		if(userId == 0) {
			SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
			long _userId = 0; 
			try{
				_userId = sp.getLong("mixin_login_user_id", 0);
			} catch(Exception e) {}
			if(_userId > 0)
				userId = _userId;
		}
		return userId;
	}

	/**
	 * 获取声网账号
	 */
	public String getEchoAccountNo() {
		// Caches the stored account on the first non-empty read; while nothing is stored, each
		// call rereads the preferences and returns "".
		if(TextUtils.isEmpty(echoAccount)) {
			SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
			String account = sp.getString("mixin_login_echo_account_no", "");
			if(!TextUtils.isEmpty(account)) {
				echoAccount = account;
			}
		}
		return echoAccount;
	}

	/**
	 * 自动锁屏功能
	 */
	public int getLockType() {
		// Reads the per-user value from LockScreenTimeDb using the cached or stored user id.
		return lockTime.getLockTime(getLoginUserId());
	}

	/**
	 * 获取锁屏的时间
	 */
	public long getLockTime() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
		long _lock = 0;
		_lock = sp.getLong("mixin_login_lock_time", 0);
		return _lock;
	}

	/**
	 * 设置服务器时间
	 */
	public void setServerTime(long serverTime) {
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putLong("mixin_server_time", serverTime);
		editor.commit();
	}

	/**
	 * 获取服务器时间
	 */
	public long getServerTime() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
		return sp.getLong("mixin_server_time",0);
	}

	/**
	 * 当前聊天对象id
	 */
	public String getCurrentChatId() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
		String chatId = sp.getString("mixin_login_current_chat_id","");
		return chatId;
	}

	/**
	 * 设置当前聊天对象id
	 * @param userId 当前聊天对象id
	 */
	public void setCurrentChatId(String userId) {
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString("mixin_login_current_chat_id", userId);
		editor.commit();
	}

	/**
	 * 是否需要刷新首页
	 */
	public boolean isNeedRefresh() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		boolean _refresh = sp.getBoolean("mixin_refresh_home_tab",false);
		return _refresh;
	}

	/**
	 * 获取密码类型
	 */
	public int getLoginPasswordType() {
		if(passwordType == 0) {
			SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
			int _type = 0; 
			try{
				_type = sp.getInt("mixin_login_password_type", 0);
			} catch(Exception e) {}
			if(_type > 0)
				passwordType = _type;
		}
		return passwordType;
	}

	/**
	 * 是否退出登录
	 */
	public Boolean logout() {
		// Only the login flag is changed. The cached user id, password type, cookie and other
		// login keys stay in place, and the method always returns true after asking AppManager to
		// close activities.
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putInt("mixin_is_login", EnumType.IsExit.EXIT.value);
		editor.commit();
		AppManager.getAppManager().finishAllActivityWithOutThis(AnnotationUtil.get(Login.class));
		return true;
	}

	/**
	 * 是否登录
	 */
	public Boolean isLogin() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info",0);
		int _isLogin = sp.getInt("mixin_is_login",0);
		// A missing flag reads as 0, so the result is true only when the stored value equals
		// LOGIN's value.
		return _isLogin == EnumType.IsExit.LOGIN.value;
	}

	/**
	 * 设置用户登录标志
	 * @param flag
	 */
	public void setLoginUserStatus(int flag) {
		SharedPreferences userInfo =getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putInt("mixin_is_login", flag);
		editor.commit();
	}

	/**
	 * 设置锁屏切换的状态标识
	 * @param status
	 */
	public void setLockScreenSwitch(int status){
		SharedPreferences sp = getSharedPreferences("lock_screen_switch_pref",0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("lock_screen_switch_mark",status);
		// apply writes in the background, unlike the commit used elsewhere in this class, so a
		// reader in another process may briefly see the old value.
		editor.apply();
	}

	/**
	 * 获取锁屏界面切换状态
	 * @return
	 */
	public int getLockScreenSwitch(){
		SharedPreferences sp = getSharedPreferences("lock_screen_switch_pref",0);
		// Defaults to the OPEN value when the switch was never set.
		int status =sp.getInt("lock_screen_switch_mark",EnumType.SwitchStatus.OPEN.value);
		return status;
	}

	/**
	 * 获取设备编号
	 * @return
	 */
	public String getDeviceNo() {
		// Read from the dedicated "mixin_device_no" file. While nothing is stored, the field
		// becomes "" and is looked up again on the next call.
		if(StringUtils.isEmpty(deviceNo)) {
			SharedPreferences sp = getSharedPreferences("mixin_device_no", Context.MODE_PRIVATE);
			deviceNo = sp.getString("mixin_device_no_value", "");
		}
		return deviceNo;
	}

	/**
	 * Cookie, current chat id, server time and the two public-key list strings all live in
	 * "mixin_login_info", and missing keys read as "" or 0.
	 */
	public String getCookie() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		return sp.getString("mixin_login_cookie", "");
	}

	public void setCookie(String cookie) {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("mixin_login_cookie", cookie);
		editor.commit();
	}

	public void setCurrentPubKeyList(String pubkeylist) {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("mixin_login_current_update_pubkey", pubkeylist);
		editor.commit();
	}

	public void setErrorPubKeyList(String pubkeylist) {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("mixin_login_error_update_pubkey", pubkeylist);
		editor.commit();
	}

	public String getCurrentPubKeyList() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		return sp.getString("mixin_login_current_update_pubkey", "");
	}

	public String getErrorPubKeyList() {
		SharedPreferences sp = getSharedPreferences("mixin_login_info", 0);
		return sp.getString("mixin_login_error_update_pubkey", "");
	}

	public void setDeviceNo(String deviceNo) {
		SharedPreferences sp = getSharedPreferences("mixin_device_no", Context.MODE_PRIVATE);
		//实例化SharedPreferences.Editor对象
		SharedPreferences.Editor editor = sp.edit();
		//用putString的方法保存数据
		editor.putString("mixin_device_no_value", deviceNo);
		//提交当前数据
		editor.commit();
		this.deviceNo = deviceNo;
	}

	/**
	 * 获取当前的版本
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG, e.toString());
		}
		// Never returns null: if the lookup fails, an empty PackageInfo is returned, whose fields
		// hold their default values.
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	/**
	 * 创建session的时候保存sessionid
	 * @param sessionid
	 */
	public void setSessionId(String sessionid) {
		// Session ids use their own preferences file, so they are kept apart from the
		// "mixin_login_info" keys.
		SharedPreferences sp = getSharedPreferences("mixin_sessionid", Context.MODE_PRIVATE);
		//实例化SharedPreferences.Editor对象
		SharedPreferences.Editor editor = sp.edit();
		//用putString的方法保存数据
		editor.putString("mixin_sessionid_value", sessionid);
		//提交当前数据
		editor.commit();
	}

	/**
	 * 获取sessionid
	 * @return
	 */
	public String getSessionId() {
		SharedPreferences sp = getSharedPreferences("mixin_sessionid", Context.MODE_PRIVATE);
		return sp.getString("mixin_sessionid_value", "");
	}

	//判断当前系统版本是否不低于指定版本
	public static boolean isMethodsCompat(int VersionCode) {
		int currentVersion = android.os.Build.VERSION.SDK_INT;
		// Example: on a device at SDK level 23, isMethodsCompat(21) returns true and
		// isMethodsCompat(24) returns false.
		return currentVersion >= VersionCode;
	}


	public boolean isForeGround() {
		return isForeGround;
	}


	public void setForeGround(boolean _isForeGround) {
		this.isForeGround = _isForeGround;
	}


	/*
	 * 检测SD卡是否存在
	 */
	public static boolean checkSDCard() {
		boolean flag = false;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			flag = true;
		}
		return flag;
	}

		/*
         * 获取sd卡剩余内存大小
		 */
	public static long readSDCard() {
		String state = Environment.getExternalStorageState();
		long freeSpace = 0;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			//取得sdcard文件路径
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			//获取block的SIZE
			long blocSize = statFs.getBlockSize();
			//空闲的Block的数量
			long availaBlock = statFs.getAvailableBlocks();
			// Free space in whole megabytes using integer division. For example, 1000 free blocks
			// of 4096 bytes gives 4,096,000 / 1024 = 4000, and 4000 / 1024 = 3. An unmounted card
			// gives 0.
			freeSpace = availaBlock * blocSize / 1024 / 1024;
		}
		return freeSpace;
	}

	/**
	 * 根据路径返回路径文件的大小
	 * @param filePath	文件路径
	 */
	public static long getFileSize(String filePath) {
		long size = 0;

		try {
			java.io.File file = new java.io.File(filePath);

			// Returns 0 for a missing path or on any exception; otherwise the size comes from
			// File.length.
			if (file.exists()) {
				java.io.FileInputStream fis = new java.io.FileInputStream(file);
				try {
					size = file.length();
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public void setFile_MD5(String MD5, String fileName) {
		// setFile_MD5 and setFile_MD5_LOCAL write the same "file_md5_info" file keyed by file
		// name, so the same name used with either method overwrites the other's entry.
		SharedPreferences userInfo =getSharedPreferences("file_md5_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString(fileName, MD5);
		editor.commit();
	}

	public String getFile_MD5(String fileName) {
		SharedPreferences sp = getSharedPreferences("file_md5_info",0);
		return sp.getString(fileName, "");
	}

	/**
	 * 缓存md5值
	 * @param MD5
	 */
	public void setFile_MD5_LOCAL(String MD5,String fileName) {
		SharedPreferences userInfo =getSharedPreferences("file_md5_info", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString(fileName, MD5);
		editor.commit();
	}

	public String getFile_MD5_LOCAL(String LocalFileName) {
		SharedPreferences sp = getSharedPreferences("file_md5_info",0);
		return sp.getString(LocalFileName,"");
	}

	/**
	 * 缓存服务器获取zip名字
	 * @param MD5_SERVER
	 */
	public void setFile_MD5_SERVER(String MD5_SERVER,String fileName_SERVER) {
		// Server-side values go to a separate "file_md5_server" file, so a local and a server
		// entry with the same key do not clash.
		SharedPreferences userInfo =getSharedPreferences("file_md5_server", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString(fileName_SERVER, MD5_SERVER);
		editor.commit();
	}

	public String getFile_MD5_SERVER(String fileName_SERVER) {
		SharedPreferences sp = getSharedPreferences("file_md5_server",0);
		return sp.getString(fileName_SERVER,"");
	}

	/**
	 * 是否需要下载zip
	 * @param isNeedDown
	 */
	public void setFile_MD5_ISNEEDDOWN(Boolean isNeedDown,String isNeedDownzip) {
		SharedPreferences userInfo = getSharedPreferences("file_md5_isneed_down", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putBoolean(isNeedDownzip, isNeedDown);
		editor.commit();
	}

	public boolean getFile_MD5_ISNEEDDOWN(String isNeedDown) {
		SharedPreferences sp = getSharedPreferences("file_md5_isneed_down", 0);
		// Defaults to true, so a key that was never stored counts as needing a download.
		return sp.getBoolean(isNeedDown, true);
	}


	/**
	 * 获取3G开关配置项
	 */
	public void set3GFlag_pref(String flag) {
		SharedPreferences userInfo =getSharedPreferences("setting_config", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString("3G_switch", flag);
		editor.commit();
	}

	public String get3GFlag_pref() {
		SharedPreferences sp = getSharedPreferences("setting_config",0);
		return sp.getString("3G_switch", "");
	}

	public boolean get3GFlag() {
		boolean Switch = false;
		String flag = get3GFlag_pref();
		// Only the exact string "ON" gives true; "OFF", the empty default and any other value all
		// give false.
		if (flag.equals("ON")) {
			Switch = true;
		} else if (flag.equals("OFF")) {
			Switch = false;
		}
		return Switch;
	}

	/**
	 * 消息设置
	 * @param flag
	 */
	public void setPushFlag(int flag) {
		SharedPreferences userInfo =getSharedPreferences("setting_config", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putInt("group_push_switch", flag);
		editor.commit();
	}

	/**
	 * Both the push flag and the identify flag read as 0 when never set.
	 */
	public int getPushFlag() {
		SharedPreferences sp = getSharedPreferences("setting_config",0);
		return sp.getInt("group_push_switch", 0);
	}

	/**
	 * 聊天会话显示是否需要加上“[信息]”
	 * @param flag
	 */
	public void setIdentifyFlag(int flag) {
		SharedPreferences userInfo =getSharedPreferences("setting_config", 0);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putInt("group_identify_switch", flag);
		editor.commit();
	}

	public int getIdentifyFlag() {
		SharedPreferences sp = getSharedPreferences("setting_config",0);
		return sp.getInt("group_identify_switch", 0);
	}

	public String getNetType(Context ctx) {
		String network = null;
		ConnectivityManager cpm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cpm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi wins: mobile data is checked only when Wi-Fi is not connected. The result is
		// "WiFi", "3G", or null when neither is connected.
		NetworkInfo.State state = wifiInfo != null ? wifiInfo.getState() : null;
		if(NetworkInfo.State.CONNECTED == state) {
			network = "WiFi";
		}
		if(network == null || TextUtils.isEmpty(network)) {
			NetworkInfo mobileInfo = cpm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			state = mobileInfo != null ? mobileInfo.getState() : null;
			if(NetworkInfo.State.CONNECTED == state) {
				network = "3G";
			}
		}
		return network;
	}


	/**
	 * Toast提示
	 * @param msg
	 */
	public void showToastShortCenter(String msg) {
		// Uses the application context. Toast.makeText requires the calling thread to have a
		// Looper, so callers normally invoke this on the main thread.
		Toast toast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	/**
	 * 判断前端的Activity 与 传入的参数页面相同
	 */
	@SuppressWarnings("deprecation")
	public boolean isTopActivity(String activity) {
		boolean result = false;
		ActivityManager activityManager =(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		// Compares the full class name of the top task's activity with the argument. On newer
		// platform releases getRunningTasks reports only the caller's own tasks.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return result;
		}
		ActivityManager.RunningTaskInfo cinfo = tasks.get(0);
		String className =cinfo.topActivity.getClassName();
		String packName = cinfo.topActivity.getShortClassName();
		String srcName = cinfo.topActivity.getPackageName();
		if(!TextUtils.isEmpty(className)) {
			if(className.equals(activity)) {
				result = true;
			}
		}
		return result;
	}


	/**for Android System*/
	public boolean isAppTopActivityForAndroidSystem() {
		boolean isTopTask = false;
		ActivityManager  activityManager=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		// Returns false when the package name is empty or the process list is null.
		String strPackage = getPackageName();
		if(!TextUtils.isEmpty(strPackage)){
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null){
				return isTopTask;
			}
			// Only the first entry of the running process list is checked; true when its process
			// name equals this package name and it is in the foreground.
			final ActivityManager.RunningAppProcessInfo info = appProcesses.get(0);
			if(info != null && strPackage.equals(info.processName)
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				isTopTask = true;
			}
		}
		return isTopTask;
	}

	/**
	 * 获取应用顶部activity
	 * @param context
	 */
	public static String getTopActivity(Context context) {
		// Returns a package name on SDK 20 and below, but a process name on later releases. On
		// later releases it returns null if reflection fails or no foreground process has
		// processState 2.
		if (context == null) {
			return null;
		}

		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return null;
		}

		if (android.os.Build.VERSION.SDK_INT <= 20) {
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty()) {
				ComponentName componentName = tasks.get(0).topActivity;
				if (componentName != null) {
					return componentName.getPackageName();
				}
			}
		} else {
			// processState取值为2时表示进程处于前台最顶层
			int START_TASK_TO_FRONT = 2;
			Field field = null;
			try {
				// processState is not public on RunningAppProcessInfo, so it is read through
				// reflection; if the field is missing, the method gives up with null.
				field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			} catch (Exception e) {
				return null;
			}

			List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
			if (appList != null && !appList.isEmpty()) {
				ActivityManager.RunningAppProcessInfo currentInfo = null;
				Integer state = null;
				// The first foreground process whose processState equals 2 is chosen; if field
				// access fails on any entry, the whole call returns null.
				for (ActivityManager.RunningAppProcessInfo app : appList) {
					if (app == null || app.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						continue;
					}
					try {
						state = field.getInt(app);
					} catch (Exception e) {
						return null;
					}
					if (state != null && state == START_TASK_TO_FRONT) {
						currentInfo = app;
						break;
					}
				}
				return currentInfo != null ? currentInfo.processName : null;
			}
		}

		return null;
	}

	/**
	 * 获取user-agent
	 * @return
	 */
	public String getAppHttpAgent() {
		// Built once in the form "SecEMS;<version>;Andriod;<release>;<lang_country>" and then
		// served from the static cache, so a locale change during the process's life is not picked
		// up.
		if(AppContext.httpAgent == null || "".equals(AppContext.httpAgent)) {
			StringBuilder sb = new StringBuilder();
			sb.append("SecEMS").append(";");//产品名称
			sb.append(this.getAppVersionName()).append(";");//版本号
			sb.append("Andriod").append(";");//平台 Android/ios
			sb.append(Build.VERSION.RELEASE).append(";");//系统版本号：如android5.0
			sb.append(this.getSystemCurrentLanguage());//语言地区
			AppContext.httpAgent = sb.toString().trim();
		}
		return AppContext.httpAgent;
	}

	/**
	 * 获取app版本
	 */
	public String getAppVersionName() {
		String versionName = "";
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 获取当前系统语言环境
	 */
	public String getSystemCurrentLanguage() {
		String language = "";
		try {
			Locale local = this.getResources().getConfiguration().locale;
			String languageZh = local.getLanguage();
			String languageCn = local.getCountry();
			// Joins language and country with an underscore. A Chinese/China locale gives "zh_CN";
			// a locale with no country gives "en_" for English.
			language = languageZh + "_" + languageCn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return language;
	}

	/**
	 * 判断前端的应用包名与传入的包名相同
	 */
	@SuppressWarnings("deprecation")
	public boolean isFrontDeskForProgrom(String packname) {
		boolean result = false;
		ActivityManager activityManager =(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		// Looks only at the package of the top task's activity, using the same restricted
		// getRunningTasks call as isTopActivity.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return result;
		}
		ActivityManager.RunningTaskInfo cinfo = tasks.get(0);
		String packName = cinfo.topActivity.getPackageName();
		if(!TextUtils.isEmpty(packName)) {
			if(packName.equals(packname)) {
				result = true;
			}
		}
		return result;
	}

	//更新notify的数量
	public void setNotify(String key,int value){
		// Each key holds its own counter in "notify_count", and an unknown key reads as 0.
		SharedPreferences sp = getSharedPreferences("notify_count",0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key,value);
		editor.commit();
	}
	//返回notify的数量
	public int getNotify(String key){
		SharedPreferences sp = getSharedPreferences("notify_count",0);
		return sp.getInt(key,0);
	}

	/**
	 * 隐藏软键盘
	 * @param viewToken
	 */
	public void HideSoftInput(IBinder viewToken) {
		// A null token is ignored. HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it
		// explicitly.
		if(viewToken!=null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	//mService是否第一次启动
	public boolean getMServiceFirstStart(){
		// Defaults to true, so the first start counts as first until setMServiceFirstStart stores
		// false.
		SharedPreferences sp = getSharedPreferences("mservice_first_start",0);
		return  sp.getBoolean("mservice_first_start", true);
	}

	//mService第一次启动
	public void setMServiceFirstStart(boolean value){
		SharedPreferences sp = getSharedPreferences("mservice_first_start",0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("mservice_first_start",value);
		editor.commit();
	}

	public void onClearData() {
	}

	/**判断是否Android原生机*/
	public static boolean isNative(){
		// Exact, case-sensitive match against the five strings. For example, "Xiaomi" gives false,
		// while "xiaomi" or any other maker gives true.
		boolean flag = true;
		String[] manufactures = {"HUAWEI","Xiaomi","OPPO","vivo","Meizu"};
		for (String manufacture:manufactures){
			if (Build.MANUFACTURER.equals(manufacture)){
				flag = false;
				break;
			}
		}
		return flag;
	}
	public Activity[] getCurrentActivities(){
		// Copies the list into a new array, so later changes to activityList do not affect the
		// array already returned.
		int size = activityList.size();
		Activity[] array = new Activity[size];
		for (int i = 0; i < size; i++) {
			array[i] = activityList.get(i);
		}
		return array;
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onTerminate() {
		// The platform calls onTerminate only in emulated process environments, never on
		// production devices, so this log line does not mark a real shutdown.
		super.onTerminate();
		LogUtil.d("captain", "onTerminate", "PushLog");
	}
}
