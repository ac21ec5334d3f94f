package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF from a raw resource with android.graphics.Movie, looping, scaled to fit the view.
 * It starts paused on the first frame; setPaused(false) plays it and setPaused(true) holds the
 * current frame.
 */
public class GifView extends View {

	/** Frame length used for a GIF that reports no duration. */
	private static final int DEFAULT_DURATION = 1000;

	private Movie movie;
	private boolean paused = true;
	/** Playing position in ms within the movie. */
	private int movieTime = 0;
	/** Uptime at which the movie would have started to give movieTime now. */
	private long movieStart = 0;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int rawResId) {
		InputStream in = getResources().openRawResource(rawResId);
		try {
			movie = Movie.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
		movieTime = 0;
		movieStart = SystemClock.uptimeMillis();
		requestLayout();
		invalidate();
	}

	/**
	 * Shows a GIF already decoded, e.g. from bytes with Movie.decodeByteArray; null shows nothing.
	 */
	public void setMovie(Movie movie) {
		this.movie = movie;
		movieTime = 0;
		movieStart = SystemClock.uptimeMillis();
		requestLayout();
		invalidate();
	}

	/**
	 * Pauses on the shown frame, or plays on from it.
	 */
	public void setPaused(boolean paused) {
		if (this.paused == paused) {
			return;
		}
		this.paused = paused;
		if (!paused) {
			movieStart = SystemClock.uptimeMillis() - movieTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		if (!paused) {
			int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
			movieTime = (int) ((SystemClock.uptimeMillis() - movieStart) % duration);
		}
		movie.setTime(movieTime);

		float availW = getWidth() - getPaddingLeft() - getPaddingRight();
		float availH = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min(availW / movie.width(), availH / movie.height());
		canvas.save();
		canvas.translate(getPaddingLeft() + (availW - movie.width() * scale) / 2,
				getPaddingTop() + (availH - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();

		if (!paused) {
			postInvalidateOnAnimation();
		}
	}
}
