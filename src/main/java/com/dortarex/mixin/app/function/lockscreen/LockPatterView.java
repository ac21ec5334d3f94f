package com.dortarex.mixin.app.function.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pad. The pad is the largest square centred in the view; its cells are numbered
 * 0..8 row by row, and the centre of cell n lies at
 * (left + (n % 3 + 0.5) * side / 3, top + (n / 3 + 0.5) * side / 3). A finger that comes within
 * 0.4 * side / 3 of a centre selects that cell, and a cell passed over between two selected
 * ones is selected too. When the finger lifts, the pattern goes to the listener as the cell
 * numbers in drawing order (e.g. "01258"), or as "" when fewer than MIN_POINTS cells were
 * selected. The drawn pattern stays shown for a moment (red when too short) and clears by
 * itself or when the next drawing starts.
 */
public class LockPatterView extends View {

	public interface OnPatterChangeLister {
		/** The finished pattern, or "" when it is too short. */
		void onPatterChange(String passwd);

		/** true when a drawing starts, false when the finger lifts. */
		void onPatterStart(boolean isStart);
	}

	private static final int MIN_POINTS = 4;
	private static final long CLEAR_DELAY = 1000;

	private final List<Integer> selected = new ArrayList<Integer>();
	private final boolean[] used = new boolean[9];
	private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	private OnPatterChangeLister lister;
	private boolean drawing = false;
	private boolean error = false;
	private float fingerX;
	private float fingerY;

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearPattern();
		}
	};

	public LockPatterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(4 * density);
	}

	public void SetOnPatterChangeLister(OnPatterChangeLister lister) {
		this.lister = lister;
	}

	private float side() {
		return Math.min(getWidth(), getHeight());
	}

	private float centerX(int cell) {
		return (getWidth() - side()) / 2 + (cell % 3 + 0.5f) * side() / 3;
	}

	private float centerY(int cell) {
		return (getHeight() - side()) / 2 + (cell / 3 + 0.5f) * side() / 3;
	}

	/** The cell whose hit circle holds (x, y), or -1. */
	private int cellAt(float x, float y) {
		float hit = 0.4f * side() / 3;
		for (int cell = 0; cell < 9; cell++) {
			float dx = x - centerX(cell);
			float dy = y - centerY(cell);
			if (dx * dx + dy * dy <= hit * hit) {
				return cell;
			}
		}
		return -1;
	}

	private void select(int cell) {
		if (!selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			// the cell halfway on a straight line (e.g. 4 between 0 and 8)
			if ((last % 3 + cell % 3) % 2 == 0 && (last / 3 + cell / 3) % 2 == 0) {
				int middle = ((last / 3 + cell / 3) / 2) * 3 + (last % 3 + cell % 3) / 2;
				if (!used[middle]) {
					used[middle] = true;
					selected.add(middle);
				}
			}
		}
		used[cell] = true;
		selected.add(cell);
	}

	private void clearPattern() {
		removeCallbacks(clearRunnable);
		selected.clear();
		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
		error = false;
		drawing = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			drawing = true;
			if (lister != null) {
				lister.onPatterStart(true);
			}
			addTouched(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				addTouched(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				addTouched(event);
				finishPattern();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			break;
		default:
			break;
		}
		return true;
	}

	/** Selects the cells under every point of the event, history included. */
	private void addTouched(MotionEvent event) {
		for (int h = 0; h < event.getHistorySize(); h++) {
			addPoint(event.getHistoricalX(h), event.getHistoricalY(h));
		}
		addPoint(event.getX(), event.getY());
		invalidate();
	}

	private void addPoint(float x, float y) {
		fingerX = x;
		fingerY = y;
		int cell = cellAt(x, y);
		if (cell >= 0 && !used[cell]) {
			select(cell);
		}
	}

	private void finishPattern() {
		drawing = false;
		String passwd;
		if (selected.size() < MIN_POINTS) {
			error = true;
			passwd = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int cell : selected) {
				sb.append(cell);
			}
			passwd = sb.toString();
		}
		invalidate();
		postDelayed(clearRunnable, CLEAR_DELAY);
		if (lister != null) {
			lister.onPatterStart(false);
			lister.onPatterChange(passwd);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(clearRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = error ? Color.rgb(229, 57, 53) : Color.rgb(30, 136, 229);
		float radius = 0.3f * side() / 3;

		linePaint.setColor(color);
		for (int i = 1; i < selected.size(); i++) {
			int a = selected.get(i - 1);
			int b = selected.get(i);
			canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), linePaint);
		}
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
		}

		for (int cell = 0; cell < 9; cell++) {
			cellPaint.setStyle(Paint.Style.STROKE);
			cellPaint.setStrokeWidth(2 * density);
			cellPaint.setColor(used[cell] ? color : Color.rgb(189, 189, 189));
			canvas.drawCircle(centerX(cell), centerY(cell), radius, cellPaint);
			if (used[cell]) {
				cellPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(centerX(cell), centerY(cell), radius / 3, cellPaint);
			}
		}
	}
}
