/*
 * Supplies a getView that inflates a row only when the list gives no recycled one, then pushes the
 * item and its position into any BaseItemView row, so subclasses only have to build rows.
 */
package com.dortarex.mixin.friend.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.dortarex.mixin.friend.view.BaseItemView;

public abstract class BaseAdapter extends android.widget.BaseAdapter {

	/***
	 * 复用或创建条目视图，并刷新其数据
	 */
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		
		Object object = getItem(position);
		if(convertView == null){
			convertView = buildView(object);
		}
		
		if(convertView instanceof BaseItemView<?>){
			((BaseItemView<Object>)convertView).updateData(object,position);
		}
		return convertView;
	}
	
	/**
	 * Called only for a new row, with the item it first shows; the row is later rebound to other
	 * items through updateData.
	 */
	protected abstract View buildView(Object object);
}
