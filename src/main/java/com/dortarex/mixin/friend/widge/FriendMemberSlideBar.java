package com.dortarex.mixin.friend.widge;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A-Z index bar beside a group's member list; works as the contact bar does.
 */
public class FriendMemberSlideBar extends FriendContactSlideBar {

	public FriendMemberSlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
