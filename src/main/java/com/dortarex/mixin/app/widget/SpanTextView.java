package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Chat text view. setSpanText shows text that already carries spans (faces, links) as it is;
 * setNormalText shows plain text and turns the web addresses in it into links.
 */
public class SpanTextView extends TextView {

	public SpanTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the text with its own spans, untouched.
	 */
	public void setSpanText(CharSequence text) {
		setText(text, BufferType.SPANNABLE);
	}

	/**
	 * Shows plain text; web addresses become URLSpans that open on a tap.
	 */
	public void setNormalText(CharSequence text) {
		setText(text, BufferType.SPANNABLE);
		Linkify.addLinks(this, Linkify.WEB_URLS);
	}

	public void setNormalText(int resId) {
		setNormalText(getContext().getText(resId));
	}
}
