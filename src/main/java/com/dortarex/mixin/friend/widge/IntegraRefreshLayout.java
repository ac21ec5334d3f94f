/*
 * Adds load-more to the first ListView child. dispatchTouchEvent remembers where a touch starts.
 * On lift, if the finger moved up farther than the touch slop while the last adapter row is
 * visible and no load is running, it adds the footer and calls onLoad. The caller must call
 * setLoading(false) when the load ends, to remove the footer and allow the next load; isLoading,
 * shared by both paths, keeps loads from overlapping.
 */
package com.dortarex.mixin.friend.widge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortarex.mixin.app.R;

/**
 * Holds a ListView and loads more rows: pushing the list up past its last row shows a loading
 * footer and calls the OnLoadListener, until setLoading(false).
 */
public class IntegraRefreshLayout extends FrameLayout {

	public interface OnLoadListener {
		void onLoad();
	}

	private OnLoadListener loadListener;
	private final View footerView;
	private final int touchSlop;
	private float downY;
	private boolean isLoading = false;

	public IntegraRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Inflated once and reused; it is added and removed as the loading state flips.
		footerView = LayoutInflater.from(context).inflate(R.layout.integra_listview_footer, null, false);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	/** Shows or hides the loading footer. */
	public void setLoading(boolean loading) {
		ListView listView = getListView();
		// A repeated state is ignored, so the footer is never added twice or removed when absent.
		if (listView == null || loading == isLoading) {
			return;
		}
		isLoading = loading;
		if (loading) {
			// The null data and false make the footer neither selectable nor clickable.
			listView.addFooterView(footerView, null, false);
		} else {
			listView.removeFooterView(footerView);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// An upward push gives a positive difference: down at 800 and up at 700 gives 100,
			// which must exceed the slop.
			if (!isLoading && loadListener != null && downY - event.getRawY() > touchSlop && isAtBottom()) {
				setLoading(true);
				loadListener.onLoad();
			}
			break;
		}
		// The event still goes on to the list, so it scrolls as usual.
		return super.dispatchTouchEvent(event);
	}

	private boolean isAtBottom() {
		ListView listView = getListView();
		if (listView == null) {
			return false;
		}
		ListAdapter adapter = listView.getAdapter();
		// An empty list has count 0 and last visible position -1, which match, so an empty list
		// counts as at the bottom.
		return adapter != null && listView.getLastVisiblePosition() == adapter.getCount() - 1;
	}

	private ListView getListView() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ListView) {
				return (ListView) getChildAt(i);
			}
		}
		return null;
	}
}
