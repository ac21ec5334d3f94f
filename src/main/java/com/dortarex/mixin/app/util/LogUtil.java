/*
 * Writes debug messages to logcat and, through the three-argument overloads, also appends them to
 * a per-name file under LOG_PATH. Both kinds of output check AppConfig.isDebug first, so nothing
 * is written when it is off.
 */
package com.dortarex.mixin.app.util;

import android.util.Log;

import com.dortarex.mixin.app.AppConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具类：只在 AppConfig.isDebug 打开时输出。
 * 带第三个参数的写法另把这一行追加到 LOG_PATH 下以它命名的日志文件（如 PushLog.log）。
 */
public class LogUtil {

	/**
	 * 日志目录，推送的原生库也把日志写在这里
	 */
	public static final String LOG_PATH = AppConfig.HOST + "Log/";

	public static void d(String tag, Object msg) {
		if (AppConfig.isDebug) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, Object msg, String logFile) {
		d(tag, msg);
		// The logcat call comes first; writeFile repeats the debug check itself and also skips a
		// null file name.
		writeFile(logFile, "D", tag, msg);
	}

	public static void e(String tag, Object msg) {
		if (AppConfig.isDebug) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, Object msg, String logFile) {
		e(tag, msg);
		writeFile(logFile, "E", tag, msg);
	}

	public static void i(String tag, Object msg) {
		if (AppConfig.isDebug) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, Object msg, String logFile) {
		i(tag, msg);
		writeFile(logFile, "I", tag, msg);
	}

	/**
	 * 追加一行到 LOG_PATH + logFile + ".log"；写不进去时不影响调用方
	 */
	private static synchronized void writeFile(String logFile, String level, String tag, Object msg) {
		// The method is synchronized, so concurrent calls append whole lines to the file one at a
		// time.
		if (!AppConfig.isDebug || logFile == null) {
			return;
		}
		FileWriter writer = null;
		try {
			File dir = new File(LOG_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The true flag opens the file in append mode; each line is the time, then level/tag,
			// then the message, e.g. "... D/Push: connected".
			writer = new FileWriter(new File(dir, logFile + ".log"), true);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// I/O failures only reach logcat and never propagate to the caller.
			Log.e("LogUtil", e.toString());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e("LogUtil", e.toString());
				}
			}
		}
	}
}
