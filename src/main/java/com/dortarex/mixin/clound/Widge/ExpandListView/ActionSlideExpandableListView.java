package com.dortarex.mixin.clound.Widge.ExpandListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.dortarex.mixin.clound.Widge.CustomListView;

/**
 * Pull-to-refresh list whose rows open an action row: tapping a row's toggle view shows its
 * expandable view (one row open at a time), and the action buttons in it report to the
 * OnActionClickListener with the row's data position.
 */
public class ActionSlideExpandableListView extends CustomListView {

	/** The refresh callback under this list's name. */
	public interface OnRefreshListener extends CustomListView.OnRefreshListener {
	}

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position);
	}

	private int toggleId, expandableId;
	private int openPosition = -1;
	private OnActionClickListener actionListener;
	private int[] buttonIds = new int[0];

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the adapter's rows with the view toggleButtonId opening the view expandableViewId.
	 * Every call starts with all rows closed.
	 */
	public void setAdapter(ListAdapter adapter, int toggleButtonId, int expandableViewId) {
		toggleId = toggleButtonId;
		expandableId = expandableViewId;
		openPosition = -1;
		setAdapter(new ExpandAdapter(adapter));
	}

	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		actionListener = listener;
		this.buttonIds = buttonIds;
	}

	/** Closes the open row, if any. */
	public void collapse() {
		openPosition = -1;
		invalidateViews();
	}

	/** Wraps the caller's adapter; its observers go straight to that adapter. */
	private class ExpandAdapter extends BaseAdapter {
		private final ListAdapter wrapped;

		ExpandAdapter(ListAdapter wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View itemView = wrapped.getView(position, convertView, parent);
			View expandable = itemView.findViewById(expandableId);
			if (expandable != null) {
				expandable.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
			}
			View toggle = itemView.findViewById(toggleId);
			if (toggle != null) {
				toggle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openPosition = openPosition == position ? -1 : position;
						invalidateViews();
					}
				});
			}
			for (int id : buttonIds) {
				View button = itemView.findViewById(id);
				if (button != null) {
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (actionListener != null) {
								actionListener.onClick(itemView, v, position);
							}
						}
					});
				}
			}
			return itemView;
		}

		@Override
		public int getCount() {
			return wrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			return wrapped.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return wrapped.getItemId(position);
		}

		@Override
		public int getViewTypeCount() {
			return wrapped.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return wrapped.getItemViewType(position);
		}

		@Override
		public boolean hasStableIds() {
			return wrapped.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return wrapped.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return wrapped.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			wrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			wrapped.unregisterDataSetObserver(observer);
		}
	}
}
