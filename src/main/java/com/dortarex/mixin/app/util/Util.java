/*
 * Groups helpers for server result parsing, pixel sizes, contact index letters, default avatar
 * files and install time. Both parse overloads turn their input into a string and share parseMap,
 * which parses it with JsonUtil and unwraps a "data" object.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.BeanUtil;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.AppClient;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具方法
 */
public class Util {

	/**
	 * 解析 GET 接口（版本信息、证书 md5）的返回：
	 * 有 data 对象时返回 data，没有时返回整个对象；errCode 不为 "0"、或不是 JSON 对象时返回 null
	 */
	public static Map<?, ?> parse(AppContext ac, InputStream is) {
		if (is == null) {
			return null;
		}
		// A null stream returns null before any reading.
		return parseMap(AppClient.convertStream2String(ac, is));
	}

	public static Map<?, ?> parse(AppContext ac, String result) {
		if (result == null) {
			return null;
		}
		return parseMap(BeanUtil.checkResult(ac, result));
	}

	private static Map<?, ?> parseMap(String result) {
		Map<String, Object> map = JsonUtil.json2Map(result);
		if (map == null) {
			return null;
		}
		Object code = map.get("errCode");
		// A missing errCode is accepted; only a present code whose text differs from
		// JSON_SUCCESS_CODE rejects the result.
		if (code != null && !UIConfig.JSON_SUCCESS_CODE.equals(code.toString())) {
			return null;
		}
		Object data = map.get("data");
		// A data value that is an array, a string or null leaves the whole top-level map as the
		// result.
		if (data instanceof Map) {
			return (Map<?, ?>) data;
		}
		return map;
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 名称的索引字母：数字、@、#、* 开头为 "*"，汉字取拼音首字母，其余取首字符，大写。
	 * 空名称也归入 "*"。
	 */
	public static String getPinYinHeadChar(String str) {
		if (str == null || str.length() == 0) {
			return "*";
		}
		char first = str.charAt(0);
		if (Character.isDigit(first) || first == '@' || first == '#' || first == '*') {
			return "*";
		}
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
		// A non-Han first character has no pinyin and is used itself, so "bob" gives "B".
		String head = pinyin != null && pinyin.length > 0 ? pinyin[0].substring(0, 1) : String.valueOf(first);
		return head.toUpperCase(Locale.getDefault());
	}

	/**
	 * 默认头像的本地文件路径（群组或个人），不存在时由资源图片生成；失败时返回 null
	 */
	public static String getDefaultImag(Context context, int chatType) {
		boolean isGroup = chatType == EnumType.CHATTYPE.GROUP.value;
		File file = new File(AppConfig.GROUP_AVATAR_DIR, isGroup ? "default_group_avatar.png" : "default_avatar.png");
		// Once the file exists it is reused and never regenerated from the resource.
		if (!file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					isGroup ? R.drawable.app_avatar_group : R.drawable.app_avatar_default);
			// A null bitmap skips saving and makes the method return null.
			boolean saved = bitmap != null && ImageUtils.saveBitmap2file(bitmap, file.getAbsolutePath());
			ImageUtils.recycleBitmap(bitmap);
			if (!saved) {
				return null;
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * 头像原图地址：服务器保存的头像就是原图，地址即头像地址
	 */
	public static String getHPAvatar(String avatar) {
		return avatar == null ? "" : avatar.trim();
	}

	/**
	 * 本应用首次安装的时间（毫秒）
	 */
	public static long getTheAppFirstInstallTime() {
		return AppContext.getApplication().getPackageInfo().firstInstallTime;
	}
}
