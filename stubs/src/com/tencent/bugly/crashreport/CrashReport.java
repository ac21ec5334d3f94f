/* Stand-in for the Bugly crash-report SDK (not served): crash upload is an outside service, so
 * initCrashReport only records the settings it is given; nothing is sent anywhere. */
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
	private static String appId;

	private CrashReport() {
	}

	public static void initCrashReport(Context context, String id, boolean debug) {
		appId = id;
	}

	public static void initCrashReport(Context context, String id, boolean debug, UserStrategy strategy) {
		appId = id;
	}

	public static class UserStrategy {
		private boolean uploadProcess;

		public UserStrategy(Context context) {
		}

		public void setUploadProcess(boolean uploadProcess) {
			this.uploadProcess = uploadProcess;
		}
	}
}
