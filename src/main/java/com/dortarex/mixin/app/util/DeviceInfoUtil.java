/*
 * Static helpers that read the app version from AppContext's package info, build properties,
 * device identifiers, the system language and whether a permission is both declared and granted.
 * getDeviceUniqueIdentificateNum builds an id once and stores it in shared preferences. It tries
 * ANDROID_ID first, then the telephony device id, and finally a random UUID.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfoUtil {
	private static final String TAG = "DeviceInfoUtil";
	
	public static int getVersionCode(Context context) {
		// Requires the application context to be an AppContext, otherwise the cast throws.
		PackageInfo pi = ((AppContext) context.getApplicationContext())
				.getPackageInfo();
		return pi.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo pi = ((AppContext) context.getApplicationContext())
				.getPackageInfo();
		return pi.versionName;
	}

	public static String getDeviceSystemCode() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceMode() {
		return Build.MODEL;
	}

	public static String getDeviceName() {
		return Build.BRAND;
	}
	
	public static String getUniqueDeviceId(Context context) {
		String id = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		LogUtil.i("devlog", "deviceId= "+id);
		return id;
	}
	
	public static String getUniqueAndroidId(Context context) {
		String id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return id;
	}
	
	public static String getDeviceUniqueIdentificateNum(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"device_unique_uuid", Context.MODE_PRIVATE);
		String gankDeviceId = sharedPreferences.getString("gank_device_id",
				null);
		// Computed only when nothing is stored. Later calls return the saved value unchanged.
		if (TextUtils.isEmpty(gankDeviceId)) {
			gankDeviceId = getUniqueAndroidId(context);
			try {
				// "9774d56d682e549c" is an ANDROID_ID shared by many devices, so it is not used
				if (TextUtils.isEmpty(gankDeviceId)
						|| (!TextUtils.isEmpty(gankDeviceId) && gankDeviceId
								.equals("9774d56d682e549c"))) {
					// Falls back to the telephony device id when ANDROID_ID is empty or is the
					// excluded value.
					gankDeviceId = getUniqueDeviceId(context);
					if(!TextUtils.isEmpty(gankDeviceId)){
						// nameUUIDFromBytes gives the same UUID for the same bytes, so a given
						// source id always maps to the same result.
						gankDeviceId = UUID.nameUUIDFromBytes(
								gankDeviceId.getBytes("UTF-8")).toString();
					}
				} else {
					gankDeviceId = UUID.nameUUIDFromBytes(
							gankDeviceId.getBytes("UTF-8")).toString();
				}
			} catch (UnsupportedEncodingException e) {
				// If the encoding fails, the raw id found so far is kept.
				LogUtil.e(TAG,e.toString());
			}
			if (TextUtils.isEmpty(gankDeviceId)) {
				// A random UUID is the last resort. Because it is saved, it stays the same
				// afterwards.
				gankDeviceId = UUID.randomUUID().toString();
			}
			// commit writes synchronously before the id is returned.
			sharedPreferences.edit()
					.putString("gank_device_id", gankDeviceId).commit();
		}
		return gankDeviceId;
	}

	public static String getSystemLangue(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		return language;
	}
	
	/**
	 * Returns true only if the permission is listed in the app's requested permissions and
	 * checkPermission reports it granted. It returns false if the package lookup fails.
	 */
	public static boolean hasPermisson(Context context, String permisson) {
		boolean perissonLive = false;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			String pkgName = pi.packageName;
			// A second lookup with GET_PERMISSIONS fills in requestedPermissions.
			pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
			String[] sharedPkgList = pi.requestedPermissions;
			for (int i = 0; i < sharedPkgList.length; i++) {
				String permName = sharedPkgList[i];
				if (permName.equals(permisson)) {
					perissonLive = pm.checkPermission(permisson, pkgName) == PackageManager.PERMISSION_GRANTED;
					break;
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(TAG,e.toString());
		}
		return perissonLive;
	}

}
