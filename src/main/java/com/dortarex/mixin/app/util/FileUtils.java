/*
 * Static helpers for path and name parsing, recursive listing and deletion, copying streams to
 * files, saving downloads, and converting face images to and from Base64 text. Every copy or
 * download ends in the private writeStream. It creates missing parent folders, copies in 8 KB
 * blocks and closes the input as well as the output. The stream copy and writeImageToDisk log
 * failures and delete the partial destination, while write2SDFromInputStream rethrows and
 * downloadHttpFileToLib returns null.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具类：路径和文件名、复制删除、下载保存、表情图片数据
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * 路径或网址的最后一段（含扩展名），空时为 ""
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		// With no slash lastIndexOf is -1, so the whole string is returned; "a/b/c.jpg" gives
		// "c.jpg" and a path ending in "/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 去掉文件名后的目录部分，含末尾的 "/"
	 */
	public static String getFilePathWithoutName(String path) {
		if (path == null) {
			return "";
		}
		// Without a slash this returns "", since substring(0, 0) is empty.
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * 扩展名（不含点），没有时为 ""
	 */
	public static String getFileFormat(String path) {
		String name = getFileName(path);
		// Only the last segment is searched, so a dot in a folder name, as in "a.b/c", gives no
		// extension.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * 限制长度的文件名：去掉扩展名的部分取第 start 到 end 个字符，再接回扩展名
	 */
	public static String getFileNameByRule(String path, int start, int end) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		// Shortened only when the base is longer than end; "abcdefgh.txt" with start 2 and end 5
		// becomes "cde.txt". A start above end is clamped to end, giving an empty base.
		if (base.length() > end) {
			base = base.substring(Math.min(start, end), end);
		}
		return base + ext;
	}

	public static long getFileSize(String path) {
		return path == null ? 0 : new File(path).length();
	}

	/**
	 * 按文件名猜 MIME 类型，猜不出时为 application/octet-stream
	 */
	public static String guessMimeType(String path) {
		// Uses the JDK's built-in file name map, so the result comes from that table and the name,
		// never from the file content.
		String type = URLConnection.getFileNameMap().getContentTypeFor(getFileName(path));
		return type == null ? "application/octet-stream" : type;
	}

	/**
	 * 目录下（含子目录）的所有文件，目录不存在时为空列表
	 */
	public static List<File> getAllFiles(String path) {
		List<File> files = new ArrayList<File>();
		addFiles(new File(path), files);
		return files;
	}

	private static void addFiles(File dir, List<File> files) {
		// listFiles returns null for a missing path or a plain file, so a non-folder path yields
		// an empty list.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addFiles(child, files);
			} else {
				files.add(child);
			}
		}
	}

	/**
	 * 删除文件；是目录时连同其中内容一起删除
	 */
	public static void DeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children go first because File.delete fails on a non-empty folder; for a plain file
		// listFiles is null and it is deleted directly.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFile(child);
			}
		}
		file.delete();
	}

	public static void deleteDirectory(String path) {
		if (path != null) {
			DeleteFile(new File(path));
		}
	}

	/**
	 * 复制文件到 dest，自动建立目录；用于把选中的图片放到临时位置
	 */
	public static void DiskCopyFile(String src, String dest) {
		copyFile(new File(src), new File(dest));
	}

	public static void copyFile(String src, String dest) {
		copyFile(new File(src), new File(dest));
	}

	public static void copyFile(File src, File dest) {
		try {
			copyFile(new FileInputStream(src), dest);
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
		}
	}

	/**
	 * 把输入流写入文件并关闭流；流为 null 时什么也不做
	 */
	public static void copyFile(InputStream is, File dest) {
		if (is == null) {
			return;
		}
		try {
			writeStream(is, dest);
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
			// A failed write leaves no partial file behind.
			dest.delete();
		}
	}

	/**
	 * 保存下载的内容。dir 以 "/" 结尾或是已有目录时，存为 dir 下网址的文件名，否则 dir 就是文件路径。
	 * 调用方都传 type 1（普通文件）。返回保存的路径；流为空或写入失败时抛出 IOException。
	 */
	public static String write2SDFromInputStream(String url, String dir, InputStream is, int type) throws IOException {
		if (is == null) {
			throw new IOException("no content for " + url);
		}
		File file = new File(dir);
		// Dir "/sd/dl/" with url ".../img.png" saves to "/sd/dl/img.png"; a dir "/sd/dl/a.png"
		// that is not a folder is used as the file itself.
		if (dir.endsWith("/") || file.isDirectory()) {
			file = new File(file, getFileName(url));
		}
		try {
			writeStream(is, file);
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		return file.getAbsolutePath();
	}

	/**
	 * 下载到应用私有目录 folder（Context.getDir）下的 name 文件，先写临时文件，完成后替换。
	 * 失败时返回 null。
	 */
	public static File downloadHttpFileToLib(Context context, String url, String name, String folder) {
		File dir = context.getDir(folder, Context.MODE_PRIVATE);
		File file = new File(dir, name);
		// Writing to name.tmp first keeps an older complete file in place until the new download
		// has fully arrived.
		File tmp = new File(dir, name + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(AppConfig.TIMEOUT_CONNECTION);
			conn.setReadTimeout(AppConfig.TIMEOUT_SOCKET);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			writeStream(conn.getInputStream(), tmp);
			if (file.exists()) {
				file.delete();
			}
			// A failed rename returns null and leaves the .tmp file in the folder.
			return tmp.renameTo(file) ? file : null;
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
			tmp.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 文件内容的 Base64 文本（表情图片在库中和消息中的存放形式）
	 */
	public static String getIamgeData(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		// NO_WRAP keeps the text on one line with no line breaks.
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 把 Base64 图片数据还原成文件
	 */
	public static void writeImageToDisk(String content, String path) {
		try {
			// Decoding happens before the file is opened, so malformed Base64 fails without
			// writing any bytes.
			byte[] data = Base64.decode(content, Base64.DEFAULT);
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			if (path != null) {
				new File(path).delete();
			}
		}
	}

	/**
	 * Base64 图片数据转 Drawable（动图取第一帧），数据无效时返回 null
	 */
	public static Drawable getDrawable_face(String content) {
		if (content == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(content, Base64.DEFAULT);
			// decodeByteArray returns null rather than throwing when the bytes are not an image.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return null;
			}
			return new BitmapDrawable(AppContext.getApplication().getResources(), bitmap);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, e.toString());
			return null;
		}
	}

	/** 写入流并关闭，自动建立上级目录 */
	private static void writeStream(InputStream is, File dest) throws IOException {
		try {
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			OutputStream os = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
}
