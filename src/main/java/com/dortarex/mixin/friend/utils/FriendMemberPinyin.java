package com.dortarex.mixin.friend.utils;

import com.dortarex.mixin.friend.bean.FriendCircleUser;

import java.util.Comparator;

/**
 * Orders group members A-Z by their index letter (set from the shown name before sorting);
 * members without a letter come last (under '#').
 */
public class FriendMemberPinyin implements Comparator<FriendCircleUser> {

	@Override
	public int compare(FriendCircleUser o1, FriendCircleUser o2) {
		return FriendGroupPinyin.sortKey(o1.getLetter()).compareTo(FriendGroupPinyin.sortKey(o2.getLetter()));
	}
}
