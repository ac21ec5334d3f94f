package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;

/**
 * Vertical layout around a list that refreshes it on a pull down. It puts the header
 * (layout refresh_header) above its child, hidden by a negative top margin. When the list is
 * scrolled to its top, a downward drag pulls the header in; released once the whole header
 * shows, it stays with a progress and calls OnHeaderRefreshListener, until the caller calls
 * onHeaderRefreshComplete. Only the header refreshes: there is no pull-up footer.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	/** Told each time a drag moves the header. */
	public interface OnScrollListener {
		void onScroll(PullToRefreshView view);
	}

	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	private final View header;
	private final ImageView arrow;
	private final ProgressBar progress;
	private final TextView tips;
	private final TextView updated;
	private final int headerHeight;
	private final int touchSlop;

	private int state = STATE_PULL;
	private float lastY;
	private OnHeaderRefreshListener headerRefreshListener;
	private OnScrollListener scrollListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.refresh_header_arrow);
		progress = (ProgressBar) header.findViewById(R.id.refresh_header_progress);
		tips = (TextView) header.findViewById(R.id.refresh_header_tips);
		updated = (TextView) header.findViewById(R.id.refresh_header_updated);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		lp.topMargin = -headerHeight;
		addView(header, 0, lp);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerRefreshListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * Pull-up refresh stays off; this view has only the header.
	 */
	public void setFootRefreshDisable() {
	}

	/**
	 * Ends a refresh: hides the header and shows the given last-update line in it.
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		updated.setText(lastUpdated);
		setHeaderTopMargin(-headerHeight);
		setState(STATE_PULL);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			if (state != STATE_REFRESHING && dy > touchSlop && isContentAtTop()) {
				lastY = ev.getRawY();
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// half of the finger's travel, so the pull feels stretched
			int margin = Math.max(-headerHeight, getHeaderTopMargin() + (int) (dy / 2));
			setHeaderTopMargin(margin);
			setState(margin >= 0 ? STATE_RELEASE : STATE_PULL);
			if (scrollListener != null) {
				scrollListener.onScroll(this);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == STATE_RELEASE) {
				setHeaderTopMargin(0);
				setState(STATE_REFRESHING);
				if (headerRefreshListener != null) {
					headerRefreshListener.onHeaderRefresh(this);
				}
			} else {
				setHeaderTopMargin(-headerHeight);
			}
			return true;
		default:
			return true;
		}
	}

	/** True when the content child cannot scroll further up. */
	private boolean isContentAtTop() {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		return content == null || !content.canScrollVertically(-1);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) header.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int margin) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		header.setLayoutParams(lp);
	}

	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		switch (newState) {
		case STATE_PULL:
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(0);
			progress.setVisibility(View.GONE);
			tips.setText(R.string.refresh_header_pull);
			break;
		case STATE_RELEASE:
			arrow.setRotation(180);
			tips.setText(R.string.refresh_header_release);
			break;
		case STATE_REFRESHING:
			arrow.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			tips.setText(R.string.refresh_header_refreshing);
			break;
		default:
			break;
		}
	}
}
