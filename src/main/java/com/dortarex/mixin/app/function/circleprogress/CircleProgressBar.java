package com.dortarex.mixin.app.function.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Round recording timer. Progress counts 100 ms ticks: the arc fills over MAX ticks (ten
 * minutes) and the middle shows the elapsed time as "mm:ss".
 */
public class CircleProgressBar extends View {

	/** Ticks for a full circle: 6000 x 100 ms = 10 minutes. */
	private static final int MAX = 6000;

	/** Elapsed time shown in the middle, "mm:ss". */
	public String text = "00:00";
	/** Whole minutes of the elapsed time. */
	public int minute_msec = 0;
	/** Seconds within the current minute. */
	public int msec_msec = 0;

	private int progress = 0;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float strokeWidth;

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = 4 * getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setColor(Color.rgb(220, 220, 220));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setColor(Color.rgb(66, 145, 241));
		textPaint.setColor(Color.rgb(51, 51, 51));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(28 * getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Sets the tick count, updates the time fields and moves the point image (a sibling in the
	 * same parent) to the head of the arc.
	 */
	public void setProgress(int progress, ImageView point) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		int seconds = this.progress / 10;
		minute_msec = seconds / 60;
		msec_msec = seconds % 60;
		text = String.format(Locale.US, "%02d:%02d", minute_msec, msec_msec);

		if (point != null && point.getParent() == getParent() && getWidth() > 0) {
			double angle = Math.toRadians(360.0 * this.progress / MAX - 90);
			float radius = getRadius();
			float x = getLeft() + getWidth() / 2f + (float) (radius * Math.cos(angle));
			float y = getTop() + getHeight() / 2f + (float) (radius * Math.sin(angle));
			point.setX(x - point.getWidth() / 2f);
			point.setY(y - point.getHeight() / 2f);
		}
		invalidate();
	}

	private float getRadius() {
		return (Math.min(getWidth(), getHeight()) - strokeWidth) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = getRadius();
		canvas.drawCircle(cx, cy, radius, ringPaint);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
		canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
