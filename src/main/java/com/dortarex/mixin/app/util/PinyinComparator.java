/*
 * Orders contacts first by whether their index letter is A-Z, then by that letter, then by the
 * pinyin spelling of the displayed name. compare groups with isLetter, picks the name with
 * showName and turns it into comparable lowercase text with pinyin.
 */
package com.dortarex.mixin.app.util;

import com.dortarex.mixin.app.bean.Contact;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Comparator;
import java.util.Locale;

/**
 * 联系人按索引字母 A-Z 排序，非字母（"*"）排在最后；
 * 同一字母内按显示名称（备注、昵称、账号）的拼音排序
 */
public class PinyinComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact o1, Contact o2) {
		boolean letter1 = isLetter(o1.getLetter());
		boolean letter2 = isLetter(o2.getLetter());
		if (letter1 != letter2) {
			// Letter contacts sort before all others, whichever argument they are passed as.
			return letter1 ? -1 : 1;
		}
		// Non-letter contacts, including null or empty letters, are not compared by letter and go
		// straight to the name order.
		if (letter1) {
			int result = o1.getLetter().compareToIgnoreCase(o2.getLetter());
			if (result != 0) {
				return result;
			}
		}
		return pinyin(showName(o1)).compareTo(pinyin(showName(o2)));
	}

	private static boolean isLetter(String letter) {
		if (letter == null || letter.length() == 0) {
			return false;
		}
		// Upper-casing first lets a lowercase "b" count as a letter.
		char c = Character.toUpperCase(letter.charAt(0));
		return c >= 'A' && c <= 'Z';
	}

	private static String showName(Contact contact) {
		if (!StringUtils.isEmpty(contact.getMarkName())) {
			return contact.getMarkName();
		}
		if (!StringUtils.isEmpty(contact.getFriendNiCheng())) {
			return contact.getFriendNiCheng();
		}
		return contact.getFriendNickName();
	}

	/** 汉字换成拼音后的小写文字 */
	private static String pinyin(String name) {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
				// Characters with no pinyin, such as Latin letters or digits, are kept as they
				// are; a character with several readings uses the first.
				sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
			}
		}
		return sb.toString().toLowerCase(Locale.US);
	}
}
