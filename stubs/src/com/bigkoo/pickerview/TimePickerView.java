/* Stand-in for the pickerview library's TimePickerView (not served): a date picker on Android's
 * own DatePickerDialog, with the range, start date and listener its callers set. */
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {
	public enum Type {
		YEAR_MONTH_DAY
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private final Context context;
	private final Calendar calendar = Calendar.getInstance();
	private int startYear = 1900;
	private int endYear = 2100;
	private boolean cancelable = true;
	private OnTimeSelectListener listener;
	private DatePickerDialog dialog;

	/**
	 * The type is ignored in this stub, which always shows a full date dialog; pickerview uses it
	 * to choose which wheels appear.
	 */
	public TimePickerView(Context context, Type type) {
		this.context = context;
	}

	public void setRange(int startYear, int endYear) {
		this.startYear = startYear;
		this.endYear = endYear;
	}

	public void setTime(Date date) {
		if (date != null) {
			calendar.setTime(date);
		}
	}

	/**
	 * Does nothing in this stub, unlike pickerview, where it makes the wheels loop round.
	 */
	public void setCyclic(boolean cyclic) {
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.listener = listener;
	}

	public void show() {
		dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calendar.set(year, month, day);
				if (listener != null) {
					listener.onTimeSelect(calendar.getTime());
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		Calendar bound = Calendar.getInstance();
		bound.set(startYear, Calendar.JANUARY, 1);
		dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
		bound.set(endYear, Calendar.DECEMBER, 31);
		dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
		dialog.setCancelable(cancelable);
		dialog.show();
	}
}
