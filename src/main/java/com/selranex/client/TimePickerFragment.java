/*
 * Builds a 24-hour time picker dialog that opens on the current local time, styled with
 * PickerTheme. The chosen time goes straight to the hosting activity, so that activity must
 * implement TimePickerDialog.OnTimeSetListener or the cast throws ClassCastException.
 */
package com.selranex.client;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment {

	private TimePicker timePicker;
	private TimePickerDialog timePickerDialog;

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		DateFormat f1 = new SimpleDateFormat("HH", Locale.getDefault());
		DateFormat f2 = new SimpleDateFormat("mm", Locale.getDefault());

		Date now = Calendar.getInstance().getTime();
		// The "HH" and "mm" strings are parsed to numbers; at 09:05, for example, they give 9 and
		// 5.
		int actualHour = Integer.parseInt(f1.format(now));
		int actualMinute = Integer.parseInt(f2.format(now));

		// The hosting activity receives the selected time
		timePickerDialog = new RangeTimePickerDialog(new ContextThemeWrapper(getContext(), R.style.PickerTheme), (TimePickerDialog.OnTimeSetListener) getActivity(), actualHour, actualMinute, true);

        // The RangeTimePickerDialog is returned as a TimePickerDialog, with is24HourView set to
        // true.
        return timePickerDialog;
	}
}
