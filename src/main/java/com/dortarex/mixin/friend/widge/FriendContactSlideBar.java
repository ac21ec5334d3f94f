package com.dortarex.mixin.friend.widge;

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
 * A-Z index bar beside a contact list. Touching a letter shows it in the floating text view and
 * scrolls the list to the row the adapter's SectionIndexer gives for it ('!' is the top).
 */
public class FriendContactSlideBar extends View {

	private static final char[] LETTERS = "!ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView dialogText;
	private ListView listView;

	public FriendContactSlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	/** The view that shows the touched letter over the screen. */
	public void setTextView(TextView textView) {
		dialogText = textView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (dialogText != null) {
				dialogText.setVisibility(View.VISIBLE);
				dialogText.setText(label(LETTERS[index]));
			}
			selectLetter(LETTERS[index]);
			break;
		default:
			if (dialogText != null) {
				dialogText.setVisibility(View.INVISIBLE);
			}
			break;
		}
		return true;
	}

	private void selectLetter(char letter) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			// The adapters already count the list's one header row.
			int position = ((SectionIndexer) adapter).getPositionForSection(letter);
			if (position != -1) {
				listView.setSelection(position);
			}
		}
	}

	/** '!' (the top) is shown as an up arrow. */
	private static String label(char letter) {
		return letter == '!' ? "\u2191" : String.valueOf(letter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(label(LETTERS[i]), x, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}
}
