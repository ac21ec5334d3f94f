/*
 * Draws an on/off switch itself instead of using images. onMeasure asks for a 50 by 30 dp box.
 * onDraw fills a rounded track, green when checked and grey when not, then places a white circle
 * at its right or left end. setChecked redraws after the state change, and tapping toggles through
 * CompoundButton once the constructor makes the view clickable.
 */
package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round thumb; a tap toggles it and reports
 * through the usual OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private final float density;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once so dp sizes can be turned into pixels; at density 2, 50 dp becomes 100 px.
		density = getResources().getDisplayMetrics().density;
		setClickable(true);
		setBackgroundDrawable(null);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the wanted size unless the parent's spec limits it: an AT_MOST of 80
		// px caps the width at 80, and an EXACTLY spec replaces it.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = 2 * density;
		track.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float r = track.height() / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked() ? Color.rgb(76, 217, 100) : Color.rgb(210, 210, 210));
		canvas.drawRoundRect(track, r, r, paint);

		// The thumb is inset pixels smaller than the track's end radius, leaving a ring of track
		// colour. On a 100 by 60 px view at density 2 the track is 92 by 52, r is 26, thumbR is
		// 22, and cx is 70 when checked or 30 when not.
		float thumbR = r - inset;
		float cx = isChecked() ? track.right - r : track.left + r;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, track.centerY(), thumbR, paint);
	}
}
