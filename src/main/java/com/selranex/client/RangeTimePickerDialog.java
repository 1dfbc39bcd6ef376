package com.selranex.client;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker that TimePickerFragment shows; the picked time goes to the listener.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

	public RangeTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}
}
