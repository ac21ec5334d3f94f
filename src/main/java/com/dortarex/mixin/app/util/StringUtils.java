/*
 * Collects string helpers: blank checks, byte-style lengths, format checks with precompiled
 * patterns, date and countdown text, and link handling. Link handling starts at getLinkUrl, which
 * finds the first URL; getHtmlDetails then fetches that page, decodes it in readHtml and pulls
 * title, description, image and video type out of meta tags through metaContent. textToLink builds
 * link JSON from the text alone, with no network access.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.text.Html;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类：判空、长度、格式校验、日期格式化和链接解析
 */
public class StringUtils {

	/** 网址：http(s):// 或 www. 开头，到空白或汉字为止 */
	private static final Pattern URL_PATTERN = Pattern.compile(
			"(?:https?://|www\\.)[^\\s\\u4e00-\\u9fa5]+", Pattern.CASE_INSENSITIVE);
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	/** 手机号：1 开头的 11 位数字 */
	private static final Pattern TEL_PATTERN = Pattern.compile("^1\\d{10}$");
	/** 账号：字母和数字 */
	private static final Pattern ACCOUNT_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");
	private static final Pattern META_PATTERN = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Groups 2, 3 and 4 hold a double-quoted, single-quoted or bare value; only one of them is set
	 * per match.
	 */
	private static final Pattern ATTR_PATTERN = Pattern.compile(
			"([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	/**
	 * Lazy and DOTALL, so the first title ends at its own closing tag even across line breaks.
	 */
	private static final Pattern TITLE_PATTERN = Pattern.compile(
			"<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET_PATTERN = Pattern.compile(
			"charset\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);
	/** 网址的主机名 */
	private static final Pattern HOST_PATTERN = Pattern.compile(
			"^[a-z][a-z0-9+.-]*://([^/:?#]+)", Pattern.CASE_INSENSITIVE);
	/** 读取网页的最大字节数，标题和 meta 都在页头 */
	private static final int MAX_HTML_BYTES = 256 * 1024;

	public static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int toInt(String str, int defValue) {
		try {
			// A null str throws inside the try and also yields defValue, as does "12a".
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * 字节长度：双字节字符（如汉字）算 2，其余算 1
	 */
	public static int byteLength(String str) {
		int len = 0;
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				len += charBytes(str.charAt(i));
			}
		}
		return len;
	}

	/**
	 * 按 byteLength 的算法截取第 start 到 end 字节之间的完整字符，不拆开双字节字符
	 */
	public static String getSubString(String str, int start, int end) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int next = pos + charBytes(c);
			// With start 1 and end 3 on "a汉b": 'a' spans bytes 0-1 and is skipped, the Han
			// character spans 1-3 and is kept, then next reaches end and the loop stops; a
			// character straddling start or end is dropped whole.
			if (pos >= start && next <= end) {
				sb.append(c);
			}
			if (next >= end) {
				break;
			}
			pos = next;
		}
		return sb.toString();
	}

	private static int charBytes(char c) {
		// Anything above 0xff counts 2, so accented Latin-1 letters still count 1.
		return c > 0xff ? 2 : 1;
	}

	/**
	 * 输入长度：按字符（码点）计数，密码和账号的长度限制用它
	 */
	public static long calculateLength(String str) {
		// Counts code points, so an emoji made of a surrogate pair counts as 1.
		return str == null ? 0 : str.codePointCount(0, str.length());
	}

	public static boolean isAccountNo(String str) {
		return str != null && ACCOUNT_PATTERN.matcher(str).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL_PATTERN.matcher(str.trim()).matches();
	}

	public static boolean isTel(String str) {
		return str != null && TEL_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 文本中是否含有网址
	 */
	public static boolean isLink(String str) {
		// Uses find rather than matches, so a URL anywhere in the text counts.
		return str != null && URL_PATTERN.matcher(str).find();
	}

	/**
	 * 找出文本中的第一个网址：有网址时 "url" 为网址，"text" 为去掉网址后的文字
	 */
	public static Map<String, String> getLinkUrl(String str) {
		Map<String, String> map = new HashMap<String, String>();
		if (str != null) {
			Matcher m = URL_PATTERN.matcher(str);
			if (m.find()) {
				map.put("url", m.group());
				map.put("text", (str.substring(0, m.start()) + str.substring(m.end())).trim());
			}
		}
		return map;
	}

	/**
	 * 读取文本中网址对应的网页，得到链接消息的各项：
	 * text、url 以及网页给出的 title、description、image，视频页另有 isvideo。
	 * 网页取不到时抛出 IOException，调用方按普通文本处理。
	 */
	public static Map<String, String> getHtmlDetails(String str) throws IOException {
		Map<String, String> map = getLinkUrl(str);
		String url = map.get("url");
		if (url == null) {
			// No URL means no request; the empty map comes back as is.
			return map;
		}
		String pageUrl = url.toLowerCase(Locale.US).startsWith("www.") ? "http://" + url : url;
		HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
		String html;
		try {
			conn.setConnectTimeout(AppConfig.TIMEOUT_CONNECTION);
			conn.setReadTimeout(AppConfig.TIMEOUT_SOCKET);
			conn.setInstanceFollowRedirects(true);
			int code = conn.getResponseCode();
			// Any non-2xx status becomes an IOException, the same failure path as a network error.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + pageUrl);
			}
			html = readHtml(conn);
		} finally {
			// Disconnecting in finally also runs when reading the body throws.
			conn.disconnect();
		}

		String title = metaContent(html, "og:title");
		// og:title wins; the title element is only the fallback.
		if (isEmpty(title)) {
			Matcher m = TITLE_PATTERN.matcher(html);
			if (m.find()) {
				title = m.group(1);
			}
		}
		if (isNotEmpty(title)) {
			// fromHtml decodes entities and strips tags, so "A &amp; B" becomes "A & B".
			map.put("title", Html.fromHtml(title).toString().trim());
		}
		String description = metaContent(html, "og:description");
		if (isEmpty(description)) {
			description = metaContent(html, "description");
		}
		if (isNotEmpty(description)) {
			map.put("description", Html.fromHtml(description).toString().trim());
		}
		String image = metaContent(html, "og:image");
		if (isNotEmpty(image)) {
			// Resolving against the connection's URL turns a relative path such as "/img/a.png"
			// into an absolute address.
			map.put("image", new URL(conn.getURL(), image.trim()).toString());
		}
		String type = metaContent(html, "og:type");
		// Any og:type starting with video, such as "video.movie", marks the link as a video.
		if (type != null && type.trim().toLowerCase(Locale.US).startsWith("video")) {
			map.put("isvideo", String.valueOf(EnumType.SafeFileType.LINKVIDEO.value));
		}
		return map;
	}

	/** 读网页正文，字符集取响应头或页内 meta 的，默认 UTF-8 */
	private static String readHtml(HttpURLConnection conn) throws IOException {
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			// The limit is checked before each read, so the body can exceed MAX_HTML_BYTES by up
			// to one buffer less one byte.
			while (bos.size() < MAX_HTML_BYTES && (len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		byte[] data = bos.toByteArray();
		String charset = null;
		String contentType = conn.getContentType();
		if (contentType != null) {
			Matcher m = CHARSET_PATTERN.matcher(contentType);
			if (m.find()) {
				charset = m.group(1);
			}
		}
		if (charset == null) {
			// ISO-8859-1 maps each byte to one char, so an ASCII meta charset can be found before
			// the real charset is known.
			Matcher m = CHARSET_PATTERN.matcher(new String(data, "ISO-8859-1"));
			charset = m.find() ? m.group(1) : "UTF-8";
		}
		try {
			return new String(data, charset);
		} catch (IOException e) {
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException, and decoding falls back to UTF-8.
			return new String(data, "UTF-8");
		}
	}

	/** meta 标签中 property 或 name 为 key 的 content */
	private static String metaContent(String html, String key) {
		Matcher meta = META_PATTERN.matcher(html);
		while (meta.find()) {
			String name = null;
			String content = null;
			Matcher attr = ATTR_PATTERN.matcher(meta.group());
			while (attr.find()) {
				String attrName = attr.group(1).toLowerCase(Locale.US);
				String value = attr.group(2) != null ? attr.group(2)
						: attr.group(3) != null ? attr.group(3) : attr.group(4);
				// If a tag has both property and name, whichever comes last is the one compared.
				if (attrName.equals("property") || attrName.equals("name")) {
					name = value;
				} else if (attrName.equals("content")) {
					content = value;
				}
			}
			// equalsIgnoreCase(null) is false, so meta tags without property or name never match.
			if (key.equalsIgnoreCase(name) && content != null) {
				return content;
			}
		}
		return null;
	}

	/**
	 * 把含网址的文本转成链接 JSON：content 为其余文字，title 和 linkUrl 为网址
	 */
	public static String textToLink(String str) {
		Map<String, String> linkMap = getLinkUrl(str);
		// With no URL, title and linkUrl are empty strings and content is the whole text.
		String url = linkMap.containsKey("url") ? linkMap.get("url") : "";
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("content", linkMap.containsKey("text") ? linkMap.get("text") : (str == null ? "" : str));
		map.put("title", url);
		map.put("linkUrl", url);
		return JsonUtil.map2Json(map);
	}

	/**
	 * 网址主机名的顶级域名（如 "com"），没有域名（空、本地路径或 IP 地址）时为 ""
	 */
	public static String matcherTopLevelDomain(String url) {
		if (url == null) {
			return "";
		}
		Matcher m = HOST_PATTERN.matcher(url.trim());
		if (!m.find()) {
			return "";
		}
		String host = m.group(1);
		int dot = host.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		String tld = host.substring(dot + 1);
		return tld.matches("[A-Za-z]{2,}") ? tld : "";
	}

	public static String formatDate(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	public static String formatYYMMDDDate(Date date) {
		return format("yyyy-MM-dd", date);
	}

	public static String formatHourMinute(Date date) {
		return format("HH:mm", date);
	}

	public static String formatMonthDayHourMinute(Date date) {
		return format("MM-dd HH:mm", date);
	}

	public static String formatYearMonthDayHourMinute(Date date) {
		return format("yyyy-MM-dd HH:mm", date);
	}

	private static String format(String pattern, Date date) {
		// A new formatter is made on each call, so calls from different threads share no
		// SimpleDateFormat state.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 友好时间：当天显示几分钟前/几小时前，之后为昨天、前天、几天前，十天以上显示日期。
	 * sdate 为 formatDate 的格式，无法解析时原样返回。
	 */
	public static String friendly_time(Context context, String sdate) {
		Date time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(sdate);
		} catch (ParseException e) {
			return sdate;
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(time);
		int days = daysBetween(then, now);
		// Same-day and future times both land here; a future time clamps diff to 0 and shows 1
		// minute.
		if (days <= 0) {
			long diff = Math.max(now.getTimeInMillis() - time.getTime(), 0);
			// 90 minutes ago gives hours 1; 30 seconds ago gives hours 0 and minutes max(0, 1) =
			// 1.
			int hours = (int) (diff / 3600000L);
			if (hours == 0) {
				return context.getString(R.string.string_utils_minute_later, Math.max(diff / 60000L, 1L));
			}
			return context.getString(R.string.string_utils_hour_later, hours);
		} else if (days == 1) {
			return context.getString(R.string.string_utils_yesterday);
		} else if (days == 2) {
			return context.getString(R.string.string_utils_the_day_before_yesterday);
		} else if (days <= 10) {
			return context.getString(R.string.string_utils_days_ago, days);
		}
		// Anything more than 10 days back shows only the date.
		return formatYYMMDDDate(time);
	}

	/** 两个时间之间相隔的自然日数 */
	private static int daysBetween(Calendar from, Calendar to) {
		Calendar a = (Calendar) from.clone();
		Calendar b = (Calendar) to.clone();
		for (Calendar c : new Calendar[] { a, b }) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		// Both ends are cut to midnight first; rounding absorbs 23- or 25-hour days around
		// daylight saving changes.
		return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
	}

	/**
	 * 倒计时文字：seconds 秒显示为天、时、分、秒，前面为 0 的单位省去
	 */
	public static String getYearMonthDayHourMinuteSecond(Context context, long seconds) {
		long s = Math.max(seconds, 0);
		long days = s / 86400;
		long hours = s % 86400 / 3600;
		long minutes = s % 3600 / 60;
		long secs = s % 60;
		// 90061 seconds gives days 1, hours 1, minutes 1, secs 1 and so the single-day string;
		// 3661 gives the hour form; negative input clamps to 0 and shows 0 seconds.
		if (days > 1) {
			return context.getString(R.string.string_utils_count_down_days_hour_minute_second, days, hours, minutes, secs);
		} else if (days == 1) {
			return context.getString(R.string.string_utils_count_down_day_hour_minute_second, days, hours, minutes, secs);
		} else if (hours > 0) {
			return context.getString(R.string.string_utils_count_down_hour_minute_second, hours, minutes, secs);
		} else if (minutes > 0) {
			return context.getString(R.string.string_utils_count_down_minute_second, minutes, secs);
		}
		return context.getString(R.string.string_utils_count_down_second, secs);
	}
}
