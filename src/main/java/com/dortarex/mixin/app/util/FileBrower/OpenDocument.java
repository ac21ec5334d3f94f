/*
 * Maps a file extension to a MIME type and asks another app to show the file through an
 * ACTION_VIEW intent started for a result; unknown types and launch failures end in a toast and
 * false.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dortarex.mixin.app.R;

import java.io.File;

/**
 * Opens an office or text file in another app (ACTION_VIEW with the file's MIME type).
 */
public class OpenDocument {

	/**
	 * @param name 文件名，按其扩展名定类型(无扩展名时用path的)
	 * @param path 解密后的文件
	 * @return 是否有应用打开了它；没有时提示不支持预览
	 */
	public static boolean openFile(Context context, String name, String path, int requestCode) {
		// A display name without a dot, such as "report", falls back to the path, so
		// "/x/report.docx" still yields docx.
		if (name == null || !name.contains(".")) {
			name = path;
		}
		// lastIndexOf gives -1 when there is no dot at all, so end becomes the whole lowercased
		// string and matches no type.
		String end = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		String type = null;
		if (end.equals("doc")) {
			type = "application/msword";
		} else if (end.equals("docx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (end.equals("xls")) {
			type = "application/vnd.ms-excel";
		} else if (end.equals("xlsx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (end.equals("ppt")) {
			type = "application/vnd.ms-powerpoint";
		} else if (end.equals("pptx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (end.equals("rtf")) {
			type = "application/rtf";
		} else if (end.equals("txt")) {
			type = "text/plain";
		} else if (end.equals("xml")) {
			type = "text/xml";
		} else if (end.equals("html")) {
			type = "text/html";
		}
		if (type != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.fromFile(new File(path)), type);
			try {
				((Activity) context).startActivityForResult(intent, requestCode);
				return true;
			} catch (RuntimeException e) {
				// ActivityNotFoundException: no app takes this type; newer systems also refuse
				// file:// data (FileUriExposedException).
			}
		}
		Toast.makeText(context, context.getString(R.string.cloud_file_detail_file_not_support_preview), Toast.LENGTH_SHORT).show();
		return false;
	}
}
