package com.dortarex.mixin.app.ui.pageindicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fits its picture in the middle and lets the user zoom it (pinch, double tap)
 * and move it; a single tap reports to the OnViewTapListener. The work is done by
 * PhotoViewAttacher.
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher attacher;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attacher = new PhotoViewAttacher(this);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}

	/**
	 * The attacher takes all touches, so it also detects the long press.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		attacher.setOnLongClickListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// called by ImageView's constructor, before the attacher exists
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		attacher.update();
	}
}
