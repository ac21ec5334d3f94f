package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line title view for the Safe text list: shows a name that may hold face spans and ends
 * it with an ellipsis when it is too long.
 */
public class OtherFaceTextView extends TextView {

	public OtherFaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Shows the text with its spans (face pictures) kept.
	 */
	public void setSpanText(CharSequence text) {
		setText(text, BufferType.SPANNABLE);
	}
}
