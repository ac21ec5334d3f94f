/*
 * Routes a local file to a viewer chosen by its lower-cased extension. mp3 and amr go to
 * VoiceFileDetailInfo; aac and the video types go to VideoFileDetaillInfo; common images go to
 * ImageViewActivity; office, text, xml and html go to OpenDocument.openFile; pdf goes to
 * MuPDFActivity. Any other extension shows a toast and deletes the file. The class also has a
 * byte-stream copy helper and a check for whether a package is known to the package manager.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.dortarex.mixin.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileFormatToOpen {
	/**打开文件
	 * @param context	上下文
	 * @param path 文件路径
	 * @return 是否可以打开
	 */
	public static boolean opinionFile(Context context,String path,ShowFileInfo info,int fromType){
		// A request code of -1 makes startActivityForResult act like a plain start with no result
		// delivered.
		return opinionFile(context, path, info, fromType, -1);
	}
	
	public static boolean opinionFile(Context context,String path,ShowFileInfo info,int fromType,int requstCode)
	{
		boolean open = true;
		File f = new File(path);
		String name = f.getName();
		// When the path's file name has no dot, the extension comes from info's file name instead.
		// If that name has no dot either, lastIndexOf returns -1 and the whole name becomes the
		// extension.
		if(!name.contains(".")){
			name = info.getFile_Name();
		}
		// For example, "Clip.MP4" gives "mp4".
		String end = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();

		if(end.equals("mp3") || end.equals("amr"))
		{
			Intent intent = new Intent(context, VoiceFileDetailInfo.class);
			Bundle bundle = new Bundle();
			bundle.putInt("fromType", fromType);
			bundle.putBoolean("ClearFile", true);
			bundle.putString("path", path);
			bundle.putSerializable("ShowFileInfo", info);
			intent.putExtras(bundle);
			((Activity) context).startActivityForResult(intent, requstCode);
		}else if(end.equals("aac") || end.equals("aac") || end.equals("mpeg") || end.equals("mp4") || end.equals("m4a") 
				|| end.equals("rmvb") || end.equals("avi") || end.equals("wmv")  || end.equals("3gp"))
		{
			//video files
			Intent intent = new Intent(context, VideoFileDetaillInfo.class);
			// The video viewer is the only one that gets FLAG_ACTIVITY_NEW_TASK, and only when no
			// result is requested.
			if (requstCode < 0) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("fromType", fromType);
			bundle.putBoolean("ClearFile", true);
			bundle.putString("path", path);
			bundle.putSerializable("ShowFileInfo", info);
			intent.putExtras(bundle);
			((Activity) context).startActivityForResult(intent, requstCode);
		}else if(end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp"))
		{
			//picture files
			Intent intent = new Intent(context, ImageViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("fromType", fromType);
			bundle.putBoolean("ClearFile", true);
			bundle.putString("path", path);
			bundle.putSerializable("ShowFileInfo", info);
			intent.putExtras(bundle);
			((Activity) context).startActivityForResult(intent, requstCode);
		}else if(end.equals("xls") || end.equals("xlsx") || end.equals("rtf") || end.equals("doc") || end.equals("docx") ||
				end.equals("pptx") || end.equals("ppt")  || end.equals("txt") || end.equals("xml") || end.equals("html")){
			// Here the return value comes from OpenDocument rather than staying true.
			open = OpenDocument.openFile(context, info.getFile_Name(), path,requstCode);
		} 
		else if(end.equals("pdf")){
			//文件地址
			Uri uri = Uri.parse(path);
			Intent intent = new Intent(context,MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			// PDF is opened with startActivity, so requstCode has no effect and no result comes
			// back.
			context.startActivity(intent);
		}
		else
		{
			// Unsupported types return false, and the file at path is deleted if it exists.
			open = false;
			String tips = context.getString(R.string.cloud_file_detail_file_not_support_preview);
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
		return open;	
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public static void copyFile(String oldPath, String newPath) {
		// bytesum is an int running total and is printed after every chunk.
		int bytesum = 0;
		int byteread = 0;
		try {                  
		    File oldfile = new File(oldPath); 
		    if (oldfile.exists()) { 
		    	InputStream inStream = new FileInputStream(oldPath);
		    	FileOutputStream fs = null;
		    	try {
		    		fs = new FileOutputStream(newPath);
		    		// The copy runs in 1444-byte chunks and overwrites newPath. A missing source
		    		// does nothing, and I/O errors are printed, not thrown.
		    		byte[] buffer = new byte[1444];
		    		while ( (byteread = inStream.read(buffer)) != -1) {
		    			bytesum += byteread; 
		    			System.out.println(bytesum);
		    			fs.write(buffer, 0, byteread);
		    		}
		    	} finally {
		    		// The nested finally closes the output stream even if closing the input
		    		// throws.
		    		try {
		    			inStream.close(); 
		    		} finally {
		    			if (fs != null) {
		    				fs.close();
		    			}
		    		}
		    	}
	    	} 
		} 
		catch (Exception e) {                  
			System.out.println("复制单个文件操作出错"); 
			e.printStackTrace();
		}                  
	}
	
	/**
	 * Returns true when the package manager has an entry for pkgName; the GET_UNINSTALLED_PACKAGES
	 * flag also counts uninstalled packages whose data is still kept. A null or empty name gives
	 * false.
	 */
	public static boolean checkBrowser(Context context, String pkgName) {
		if (pkgName == null || "".equals(pkgName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(pkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
