/*
 * Adds a pull-down header to a ListView, hidden at first by a negative top padding equal to its
 * own height. onTouchEvent works only while refreshing is enabled and no refresh is running. It
 * tracks the finger from the point where the list top is showing and opens the header by a third
 * of the drag. As it does, the state moves through PULL_TO_REFRESH, RELEASE_TO_REFRESH and
 * REFRESHING, and setState alone changes how the header looks. After onRefresh, the header stays
 * open and touch tracking stays off until the caller calls onRefreshComplete.
 */
package com.dortarex.mixin.clound.Widge;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.R;

import java.util.Date;

/**
 * ListView with a pull-down-to-refresh header. Pulling works only while refreshing is allowed
 * (setCanRefresh); the header stays open until onRefreshComplete.
 */
public class CustomListView extends ListView {

	/** Called when the header is released far enough. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Header states; setState maps each one to a padding, arrow, spinner and tip text.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** Finger distance per pixel of header. */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowIv;
	private ProgressBar progressBar;
	private TextView tipsTv, lastUpdatedTv;
	private int headHeight;
	private int state = DONE;
	/**
	 * -1 means no drag start is recorded.
	 */
	private float startY = -1;
	/** Set from worker threads too, so only the flag is touched there. */
	private volatile boolean canRefresh = false;
	private OnRefreshListener refreshListener;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.clound_head, null);
		arrowIv = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTv = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTv = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured without limits before any layout, so its natural height is known and can be
		// used to hide it.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// Not selectable, so a tap on the header gives no item click.
		addHeaderView(headView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	public boolean isCanRefresh() {
		return canRefresh;
	}

	/** Closes the header and stamps the refresh time. */
	public void onRefreshComplete() {
		lastUpdatedTv.setText(getContext().getString(R.string.cloud_list_last_updated,
				DateFormat.format("yyyy-MM-dd kk:mm", new Date())));
		// Returning to DONE hides the header and turns touch tracking back on, since it is skipped
		// while the state is REFRESHING.
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canRefresh && state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press starts a drag only while the first row, the header, is showing;
				// otherwise -1 marks that there is no drag.
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began lower in the list starts counting once the list has scrolled
				// back to its top.
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					// The cast applies to the difference and the division is integer. A 300 px
					// drag gives 100 px: with a 150 px header that is PULL_TO_REFRESH with top
					// padding -50, and from 450 px on it becomes RELEASE_TO_REFRESH.
					int pull = (int) (ev.getY() - startY) / RATIO;
					if (pull > 0) {
						setState(pull >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						headView.setPadding(0, pull - headHeight, 0, 0);
					} else if (state != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past the header height starts a refresh; ACTION_CANCEL counts as
				// a release.
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else if (state == PULL_TO_REFRESH) {
					setState(DONE);
				}
				startY = -1;
				break;
			}
		}
		// The event is always passed on, so the list still scrolls and clicks work during a pull.
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		// Repeated states are ignored, so moves within one state do not reset the text and
		// rotation each time.
		if (newState == state) {
			return;
		}
		state = newState;
		switch (newState) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			arrowIv.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The arrow points up once releasing would refresh.
			arrowIv.setRotation(newState == RELEASE_TO_REFRESH ? 180 : 0);
			tipsTv.setText(newState == RELEASE_TO_REFRESH ? R.string.cloud_list_release_to_refresh
					: R.string.cloud_list_pull_to_refresh);
			break;
		case REFRESHING:
			// Padding 0 shows the header at exactly its own height for the whole refresh.
			headView.setPadding(0, 0, 0, 0);
			arrowIv.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTv.setText(R.string.cloud_list_refreshing);
			break;
		default:
			// DONE, the only other state ever passed in, hides the header again.
			headView.setPadding(0, -headHeight, 0, 0);
			arrowIv.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTv.setText(R.string.cloud_list_pull_to_refresh);
			break;
		}
	}
}
