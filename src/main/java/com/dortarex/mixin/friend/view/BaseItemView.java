package com.dortarex.mixin.friend.view;

/**
 * A list row view that binds itself to the item at a position (see friend.adapter.BaseAdapter).
 */
public interface BaseItemView<T> {

	void updateData(T data, int position);
}
