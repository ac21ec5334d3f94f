package com.dortarex.mixin.app;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.dortarex.mixin.app.config.UIHelper;

/**
 * The app's error: HTTP status, network and XML failures, shown to the user by makeToast.
 * The instance from getAppExceptionHandler is the handler for uncaught exceptions: it offers
 * the crash report (UIHelper.sendAppCrashReport), whose buttons exit the app.
 */
@SuppressWarnings("serial")
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {

	/** Types of error */
	private static final byte TYPE_NETWORK = 0x01;
	private static final byte TYPE_SOCKET = 0x02;
	private static final byte TYPE_TIME_OUT = 0x03;
	private static final byte TYPE_HTTP_CODE = 0x04;
	private static final byte TYPE_HTTP_ERROR = 0x05;
	private static final byte TYPE_IO = 0x06;
	private static final byte TYPE_XML = 0x07;

	private byte type;
	/** HTTP status code; 0 when there is none */
	private int code;

	/** The system's default handler, used when no report can be shown */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppException() {
		this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private AppException(byte type, int code, Exception excp) {
		super(excp);
		this.type = type;
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Shows the error's message as a short toast.
	 */
	public void makeToast(Context ctx) {
		switch (this.type) {
		case TYPE_HTTP_CODE:
			Toast.makeText(ctx, ctx.getString(R.string.app_error_http_status_code, this.code),
					Toast.LENGTH_SHORT).show();
			return;
		case TYPE_HTTP_ERROR:
			// A rewrapped AppException shows its own reason.
			if (getCause() instanceof AppException) {
				((AppException) getCause()).makeToast(ctx);
			} else {
				Toast.makeText(ctx, R.string.app_error_io_exception, Toast.LENGTH_SHORT).show();
			}
			return;
		case TYPE_NETWORK:
			Toast.makeText(ctx, R.string.app_error_network_not_connected, Toast.LENGTH_SHORT).show();
			return;
		case TYPE_SOCKET:
			Toast.makeText(ctx, R.string.app_error_socket_exception, Toast.LENGTH_SHORT).show();
			return;
		case TYPE_TIME_OUT:
			Toast.makeText(ctx, R.string.app_error_http_time_out, Toast.LENGTH_SHORT).show();
			return;
		case TYPE_XML:
			Toast.makeText(ctx, R.string.app_error_xml_parser_failed, Toast.LENGTH_SHORT).show();
			return;
		default:
			Toast.makeText(ctx, R.string.app_error_io_exception, Toast.LENGTH_SHORT).show();
		}
	}

	/** The server answered with a status other than 2xx. */
	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	/** A failed request or download; an AppException cause keeps its status code. */
	public static AppException http(Exception e) {
		int code = (e instanceof AppException) ? ((AppException) e).getCode() : 0;
		return new AppException(TYPE_HTTP_ERROR, code, e);
	}

	/** The server could not be reached or the connection broke. */
	public static AppException network(Exception e) {
		if (e instanceof UnknownHostException || e instanceof ConnectException) {
			return new AppException(TYPE_NETWORK, 0, e);
		} else if (e instanceof SocketTimeoutException) {
			return new AppException(TYPE_TIME_OUT, 0, e);
		} else if (e instanceof SocketException) {
			return new AppException(TYPE_SOCKET, 0, e);
		}
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException xml(Exception e) {
		return new AppException(TYPE_XML, 0, e);
	}

	/**
	 * The handler for uncaught exceptions that AppContext installs.
	 */
	public static AppException getAppExceptionHandler() {
		return new AppException();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Offers the crash report over the current activity. Returns false when there is none.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		final Activity context = AppManager.getAppManager().currentActivity();
		if (context == null) {
			return false;
		}
		final String crashReport = getCrashReport(ex);
		ex.printStackTrace();
		// The dialog needs a looper; the crashed thread may be the main one.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				UIHelper.sendAppCrashReport(context, crashReport);
				Looper.loop();
			}
		}.start();
		return true;
	}

	/**
	 * Version, device and stack trace as the text of the report.
	 */
	private String getCrashReport(Throwable ex) {
		PackageInfo pinfo = AppContext.getApplication().getPackageInfo();
		StringBuilder exceptionStr = new StringBuilder();
		exceptionStr.append("Version: " + pinfo.versionName + "(" + pinfo.versionCode + ")\n");
		exceptionStr.append("Android: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")\n");
		StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		exceptionStr.append("Exception: " + stack.toString());
		return exceptionStr.toString();
	}
}
