/*
 * Draws a grey full circle, then a blue arc over it sweeping progress percent of 360 degrees from
 * the top, then the value as text in the centre. setProgress clamps the value and posts a redraw,
 * so it may be called off the main thread. The field is volatile so onDraw reads the latest value.
 */
package com.dortarex.mixin.friend.widge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

/**
 * Ring that fills clockwise from the top with a percentage (0 to 100) and shows it in its middle.
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float ringWidth;
	private volatile double progress = 0;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 4 dp in pixels.
		ringWidth = 4 * getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** May be called from any thread. */
	public void setProgress(double progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the stroke is taken off so the ring stays inside the view: a 100 px square with an
		// 8 px stroke gives radius 46.
		float radius = Math.min(cx, cy) - ringWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// -90 is the top; 25 percent sweeps 90 degrees clockwise, ending on the right.
		canvas.drawArc(oval, -90, (float) (360 * progress / 100), false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(radius / 2.5f);
		// "0.##" keeps up to two decimals, so 33.333 shows 33.33% and 50.0 shows 50%; the ascent
		// and descent term centres the text vertically.
		canvas.drawText(new DecimalFormat("0.##").format(progress) + "%", cx,
				cy - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
