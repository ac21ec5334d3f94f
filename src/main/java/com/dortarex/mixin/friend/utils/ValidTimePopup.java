package com.dortarex.mixin.friend.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;

/**
 * Bottom sheet to pick how long a group file stays: 7 days, 30 days or forever. The choice goes to
 * the listener by view id. Forever is for members: without isVip it is greyed, and the caller
 * refuses it.
 */
public class ValidTimePopup extends PopupWindow {

	public ValidTimePopup(Context context, View.OnClickListener itemsOnClick, boolean isVip) {
		super(context);
		View menuView = LayoutInflater.from(context).inflate(R.layout.friend_circle_valid_popup, null);
		String days = context.getString(R.string.friend_file__deadline_time_text);
		Button seven = (Button) menuView.findViewById(R.id.btn_friend_files_valide_seven_popup);
		seven.setText(EnumType.FILEVALIDDY.SEVENDAY.value + days);
		seven.setOnClickListener(itemsOnClick);
		Button thirty = (Button) menuView.findViewById(R.id.btn_friend_files_valide_thirty_popup);
		thirty.setText(EnumType.FILEVALIDDY.THIRTYDAY.value + days);
		thirty.setOnClickListener(itemsOnClick);
		Button forever = (Button) menuView.findViewById(R.id.btn_friend_files_valide_forever_popup);
		forever.setText(R.string.friend_circle_file_forwad_valid_forever);
		forever.setOnClickListener(itemsOnClick);
		if (!isVip) {
			forever.setTextColor(Color.GRAY);
		}
		Button cancel = (Button) menuView.findViewById(R.id.btn_friend_files_cancel_popup);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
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
