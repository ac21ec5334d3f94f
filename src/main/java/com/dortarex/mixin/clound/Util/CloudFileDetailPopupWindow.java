/*
 * Builds a full-width bottom popup showing a cloud entry's size and time, both formatted by
 * UnitConversion, plus its local path when there is one. Everything is filled once in the
 * constructor from the given CloudBaseInfo, so later changes to that entry do not show in an open
 * popup. The cancel button dismisses the window.
 */
package com.dortarex.mixin.clound.Util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

/**
 * Bottom sheet with a cloud file's size, time and, once downloaded, its local path.
 */
public class CloudFileDetailPopupWindow extends PopupWindow {

	public CloudFileDetailPopupWindow(Context context, CloudBaseInfo info) {
		super(context);
		// Inflated without a parent; the width and height set on the popup below decide its size
		// instead.
		View menuView = LayoutInflater.from(context).inflate(R.layout.cloud_file_detail_dialog, null);
		((TextView) menuView.findViewById(R.id.tv_cloud_file_detail_size)).setText(context.getString(
				R.string.cloud_file_detail_size, UnitConversion.getConverValue(info.getSize())));
		((TextView) menuView.findViewById(R.id.tv_cloud_file_detail_time)).setText(context.getString(
				R.string.cloud_file_detail_time, UnitConversion.dateCurrentToDate(info.getTime(), null)));
		TextView pathTv = (TextView) menuView.findViewById(R.id.tv_cloud_file_detail_path);
		// A null or empty path makes the row GONE, so it takes no space rather than showing a
		// label with nothing after it.
		if (TextUtils.isEmpty(info.getLocalPath())) {
			pathTv.setVisibility(View.GONE);
		} else {
			pathTv.setText(context.getString(R.string.cloud_file_detail_path, info.getLocalPath()));
		}
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Focusable, so a touch outside the sheet closes it.
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		// Transparent, so only the inflated layout's own look shows around the sheet.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
