package com.dortarex.mixin.friend.widge;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A-Z index bar beside the group list; works as the contact bar does.
 */
public class FriendGroupSlideBar extends FriendContactSlideBar {

	public FriendGroupSlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
