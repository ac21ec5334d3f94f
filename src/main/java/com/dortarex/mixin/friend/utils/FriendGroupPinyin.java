package com.dortarex.mixin.friend.utils;

import com.dortarex.mixin.friend.bean.FriendCircleGroup;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Comparator;

/**
 * Orders groups A-Z by the pinyin of their names; names not starting with a letter come last
 * (under '#').
 */
public class FriendGroupPinyin implements Comparator<FriendCircleGroup> {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	@Override
	public int compare(FriendCircleGroup o1, FriendCircleGroup o2) {
		return sortKey(o1.getGroupName()).compareTo(sortKey(o2.getGroupName()));
	}

	/** Upper-case pinyin of the text, with '{' (after 'Z') in front when it starts with no letter. */
	static String sortKey(String text) {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			for (char c : text.toCharArray()) {
				String[] pinyin = null;
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
				sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(Character.toUpperCase(c)));
			}
		}
		if (sb.length() == 0 || sb.charAt(0) < 'A' || sb.charAt(0) > 'Z') {
			sb.insert(0, '{');
		}
		return sb.toString();
	}
}
