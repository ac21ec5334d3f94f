/*
 * Converts between JSON text and plain Java collections using org.json. Text goes through parse,
 * which reads exactly one JSON value and gives null for blank, malformed or trailing input.
 * json2Map and json2List then check the top-level type and hand it to toMap or toList, which
 * recurse through toJava so nested objects and arrays become LinkedHashMap and ArrayList values.
 * Every writing method funnels into object2Json, which lets JSONObject.wrap build the tree.
 */
package com.dortarex.mixin.app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 与 Map/List 的互转（基于 org.json）。
 * 解析结果：对象为 Map（保持键的顺序），数组为 List，数字一律为 Double，JSON null 为 null。
 * 输入为 null、空白或不是合法 JSON 时解析方法返回 null，不抛异常。
 */
public class JsonUtil {

	/**
	 * JSON 对象文本转 Map，不是对象时返回 null
	 */
	public static Map<String, Object> json2Map(String json) {
		Object value = parse(json);
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		return null;
	}

	/**
	 * JSON 数组文本转 List，不是数组时返回 null
	 */
	public static List<Object> json2List(String json) {
		Object value = parse(json);
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		return null;
	}

	/**
	 * JSON 对象文本转值为字符串的 Map：数字、布尔值取其文字，嵌套的对象和数组取其 JSON 文本
	 */
	public static Map<String, String> stringJson2Map(String json) {
		Object value = parse(json);
		if (!(value instanceof JSONObject)) {
			return null;
		}
		JSONObject object = (JSONObject) value;
		Map<String, String> map = new LinkedHashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object item = object.opt(key);
			// JSON null becomes a Java null rather than the text "null"; a nested object or array
			// keeps its own JSON text, so {"a":{"b":1}} maps "a" to {"b":1}.
			map.put(key, item == null || item == JSONObject.NULL ? null : item.toString());
		}
		return map;
	}

	/**
	 * 任意值转 JSON 文本：Map 为对象，集合和数组为数组，字符串带引号，null 为 "null"
	 */
	public static String object2Json(Object obj) {
		// wrap turns maps into JSONObject and collections and arrays into JSONArray; a null or
		// JSONObject.NULL result prints as the literal null.
		Object value = JSONObject.wrap(obj);
		if (value == null || value == JSONObject.NULL) {
			return "null";
		}
		if (value instanceof String) {
			// A bare String's toString has no quotes or escapes, so quote adds them: hi becomes
			// "hi".
			return JSONObject.quote((String) value);
		}
		if (value instanceof Number) {
			try {
				// numberToString throws JSONException for NaN and infinite values; those print as
				// null instead of failing the caller.
				return JSONObject.numberToString((Number) value);
			} catch (JSONException e) {
				return "null";
			}
		}
		return value.toString();
	}

	public static String map2Json(Map<?, ?> map) {
		return object2Json(map);
	}

	/**
	 * 多条记录转 JSON 数组，每个 Map 为一个对象
	 */
	public static String list2Json(List<Map<String, Object>> list) {
		return object2Json(list);
	}

	/**
	 * 字符串列表转 JSON 字符串数组，如 ["a","b"]
	 */
	public static String list22Json(List<String> list) {
		return object2Json(list);
	}

	/** 解析整段文本，后面还有多余内容的视为无效 */
	private static Object parse(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			JSONTokener tokener = new JSONTokener(json);
			Object value = tokener.nextValue();
			// nextClean skips whitespace and returns 0 at end of input, so "{} " passes while "{}
			// x" gives null.
			if (tokener.nextClean() != 0) {
				return null;
			}
			return value;
		} catch (JSONException e) {
			return null;
		}
	}

	private static Map<String, Object> toMap(JSONObject object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJava(object.opt(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toJava(array.opt(i)));
		}
		return list;
	}

	private static Object toJava(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		if (value instanceof Number) {
			// Every number becomes a Double, so 3 comes back as 3.0 and callers wanting an int
			// must convert.
			return ((Number) value).doubleValue();
		}
		return value;
	}
}
