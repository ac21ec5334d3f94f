package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A-Z index bar beside a contact list. Touching or sliding over a letter shows it in the given
 * overlay TextView and scrolls the list to that letter's first row, found through the list
 * adapter's SectionIndexer (getPositionForSection(letter)). '!' (drawn as an arrow) is the top
 * of the list and '*' the names that start with a digit or sign.
 */
public class SideBar extends View {

	private static final char[] SECTIONS = { '!', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
			'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '*' };

	private ListView listView;
	private TextView overlay;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(102, 102, 102));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/** The overlay that shows the touched letter; hidden when the finger lifts. */
	public void setTextView(TextView overlay) {
		this.overlay = overlay;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (overlay != null) {
				overlay.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		int index = (int) (event.getY() / getHeight() * SECTIONS.length);
		index = Math.max(0, Math.min(SECTIONS.length - 1, index));
		char section = SECTIONS[index];
		if (overlay != null) {
			overlay.setText(label(section));
			overlay.setVisibility(View.VISIBLE);
		}
		SectionIndexer indexer = getIndexer();
		if (indexer != null) {
			int position = indexer.getPositionForSection(section);
			if (position >= 0) {
				listView.setSelection(position);
			}
		}
		return true;
	}

	private SectionIndexer getIndexer() {
		if (listView == null) {
			return null;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private static String label(char section) {
		return section == '!' ? "\u2191" : String.valueOf(section);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellHeight = (float) getHeight() / SECTIONS.length;
		float x = getWidth() / 2f;
		float baseline = cellHeight / 2 - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < SECTIONS.length; i++) {
			canvas.drawText(label(SECTIONS[i]), x, i * cellHeight + baseline, paint);
		}
	}
}
