package com.dortarex.mixin.app.ui.pageindicator;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView: the picture is fitted in the middle (scale 1), can be zoomed up
 * to MAX_SCALE with a pinch or to DOUBLE_TAP_SCALE with a double tap, and moved while zoomed
 * without leaving gaps at its edges. While the picture can still move, its parent (a
 * ViewPager) is kept from taking the drag; at an edge the parent gets it.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	/** Reports a single tap, at view coordinates. */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final ImageView imageView;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	/** Fits the drawable in the view. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and pan on top of baseMatrix. */
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF rect = new RectF();
	private final float[] values = new float[9];

	private OnViewTapListener viewTapListener;
	private View.OnLongClickListener longClickListener;

	PhotoViewAttacher(ImageView view) {
		imageView = view;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (viewTapListener != null) {
					viewTapListener.onViewTap(imageView, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() < DOUBLE_TAP_SCALE ? DOUBLE_TAP_SCALE : 1f;
				zoomTo(target, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress()) {
					return false;
				}
				suppMatrix.postTranslate(-distanceX, -distanceY);
				boolean atEdge = checkBounds(distanceX);
				ViewParent parent = imageView.getParent();
				if (parent != null && atEdge && Math.abs(distanceX) > Math.abs(distanceY)) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longClickListener != null) {
					longClickListener.onLongClick(imageView);
				}
			}
		});
		scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				float wanted = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				suppMatrix.postScale(wanted / scale, wanted / scale, detector.getFocusX(), detector.getFocusY());
				checkBounds(0);
				return true;
			}
		});
	}

	void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	void setOnLongClickListener(View.OnLongClickListener listener) {
		longClickListener = listener;
	}

	/**
	 * Fits the current drawable in the view again and drops the user's zoom.
	 */
	void update() {
		Drawable d = imageView.getDrawable();
		int viewW = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewH = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		baseMatrix.reset();
		suppMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewW > 0 && viewH > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getScale() > 1f) {
			ViewParent parent = v.getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		float factor = scale / getScale();
		suppMatrix.postScale(factor, factor, focusX, focusY);
		checkBounds(0);
	}

	/**
	 * Keeps the picture on screen: centred on an axis where it is smaller than the view, and
	 * with no gap at the sides where it is larger. Applies the matrix.
	 *
	 * @param distanceX the horizontal drag just made (positive = leftwards)
	 * @return true when the picture could not follow that drag further (it is at that edge)
	 */
	private boolean checkBounds(float distanceX) {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return true;
		}
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(rect);

		float viewW = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		float viewH = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		float dx = 0;
		float dy = 0;
		boolean atEdge;
		if (rect.width() <= viewW) {
			dx = (viewW - rect.width()) / 2 - rect.left;
			atEdge = true;
		} else if (rect.left > 0) {
			dx = -rect.left;
			atEdge = distanceX < 0;
		} else if (rect.right < viewW) {
			dx = viewW - rect.right;
			atEdge = distanceX > 0;
		} else {
			atEdge = false;
		}
		if (rect.height() <= viewH) {
			dy = (viewH - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewH) {
			dy = viewH - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
		apply();
		return atEdge;
	}

	private void apply() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		imageView.setImageMatrix(drawMatrix);
	}
}
