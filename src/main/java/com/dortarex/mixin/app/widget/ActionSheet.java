/*
 * Shows a bottom menu of buttons and reports the user's choice to one listener. Builder gathers
 * the titles, the outside-touch flag and the listener, and show() puts the first three into the
 * fragment's arguments and sets the listener on the fragment directly. onCreateDialog reads those
 * arguments back and builds one button per title, tagged with its index, then a cancel button
 * tagged CANCEL_INDEX. A tap on a title button reports its index first, and the later dismissal
 * reports whether the sheet was cancelled.
 */
package com.dortarex.mixin.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Menu that rises from the bottom of the screen: one button per title, then a cancel button.
 * Built with createBuilder(...).set...().show(); the listener hears which button was pressed
 * and when the sheet goes away.
 */
public class ActionSheet extends DialogFragment implements View.OnClickListener {

	public interface ActionSheetListener {
		/**
		 * @param isCancel true unless the sheet closed because a title button was pressed
		 */
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		/**
		 * @param index position of the pressed title, from 0
		 */
		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private static final String ARG_CANCEL_TITLE = "cancel_title";
	private static final String ARG_OTHER_TITLES = "other_titles";
	private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";
	/**
	 * Title indices start at 0, so -1 cannot be mistaken for a title.
	 */
	private static final int CANCEL_INDEX = -1;

	private ActionSheetListener listener;
	/**
	 * Starts true, so the cancel button, the back key and an outside touch all report a cancel;
	 * only a title button sets it to false.
	 */
	private boolean isCancel = true;

	/**
	 * The context is not used; only the fragment manager is kept.
	 */
	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp converted to pixels; at density 2 the margin is 20 px and each button is
		// 92 px tall.
		int margin = (int) (10 * density);
		int buttonHeight = (int) (46 * density);

		LinearLayout panel = new LinearLayout(getActivity());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(margin, margin, margin, margin);
		String[] titles = args.getStringArray(ARG_OTHER_TITLES);
		// With no titles set, the sheet holds only the cancel button.
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				panel.addView(createButton(titles[i], i), buttonParams(buttonHeight, 0));
			}
		}
		// The cancel button comes last, set off from the titles by an extra top margin.
		panel.addView(createButton(args.getString(ARG_CANCEL_TITLE), CANCEL_INDEX),
				buttonParams(buttonHeight, margin));

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(panel);
		// A missing flag reads as false, so an outside touch does not close the sheet unless it
		// was set.
		dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	private Button createButton(String title, int index) {
		Button button = new Button(getActivity());
		button.setText(title);
		button.setTag(index);
		button.setOnClickListener(this);
		return button;
	}

	private static LinearLayout.LayoutParams buttonParams(int height, int topMargin) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp.topMargin = topMargin;
		return lp;
	}

	@Override
	public void onClick(View v) {
		// Every button here gets an Integer tag from createButton, so the cast always finds one.
		int index = (Integer) v.getTag();
		if (index != CANCEL_INDEX) {
			// Set before dismiss() so that the onDismiss callback that follows reports false.
			isCancel = false;
			if (listener != null) {
				listener.onOtherButtonClick(this, index);
			}
		}
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismiss(this, isCancel);
		}
	}

	public static class Builder {

		private final FragmentManager fragmentManager;
		private String cancelTitle;
		private String[] otherTitles;
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		public void show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_TITLE, cancelTitle);
			args.putStringArray(ARG_OTHER_TITLES, otherTitles);
			args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside);
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			// The listener is set on the fragment, not put in the arguments Bundle.
			sheet.listener = listener;
			sheet.show(fragmentManager, "actionSheet");
		}
	}
}
