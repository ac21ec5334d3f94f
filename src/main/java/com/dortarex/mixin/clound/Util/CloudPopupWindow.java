package com.dortarex.mixin.clound.Util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dortarex.mixin.app.R;

/**
 * Bottom sheet for the selected cloud items: download, delete and move, each reported to the
 * listener by view id. When the selection holds a folder (isMix) download is not offered.
 */
public class CloudPopupWindow extends PopupWindow {

	public CloudPopupWindow(Context context, View.OnClickListener itemsOnClick, boolean isMix) {
		super(context);
		View menuView = LayoutInflater.from(context).inflate(R.layout.cloud_alert_dialog, null);
		View download = menuView.findViewById(R.id.cloud_btn_download);
		download.setOnClickListener(itemsOnClick);
		download.setVisibility(isMix ? View.GONE : View.VISIBLE);
		menuView.findViewById(R.id.cloud_btn_delete).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.cloud_btn_remove).setOnClickListener(itemsOnClick);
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
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
