/*
 * Shows a date picker opened on today's date and limited to minimum and maximum dates given in
 * epoch milliseconds. The bounds are stored in the fragment arguments so they survive recreation.
 * The hosting activity must implement DatePickerDialog.OnDateSetListener, since it receives the
 * chosen date.
 */
package com.selranex.client;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    public DatePickerDialog datePickerDialog;
    /**
     * Both stay 0 when the fragment has no arguments.
     */
    private long MIN = 0, MAX = 0;

    /**
     * The framework recreates the fragment with this constructor; the bounds then come from the
     * arguments.
     */
    public DatePickerFragment() {}

    public DatePickerFragment(long min_date, long max_date) {
        this.MIN = min_date;
        this.MAX = max_date;
        Bundle bounds = new Bundle();
        bounds.putLong("MIN", min_date);
        bounds.putLong("MAX", max_date);
        setArguments(bounds);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The dialog opens on the current date in the default time zone.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Arguments take precedence over the fields, restoring the bounds after the no-argument
        // constructor was used.
        if (getArguments() != null) {
            MIN = getArguments().getLong("MIN");
            MAX = getArguments().getLong("MAX");
        }

        // The cast throws ClassCastException unless the host activity implements
        // OnDateSetListener; PickerTheme styles the dialog through the wrapper.
        datePickerDialog = new DatePickerDialog(new ContextThemeWrapper(getContext(), R.style.PickerTheme), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);

        datePickerDialog.getDatePicker().setMinDate(MIN);
        datePickerDialog.getDatePicker().setMaxDate(MAX);

        return datePickerDialog;
    }

    /**
     * Null until onCreateDialog has run.
     */
    public DatePickerDialog getDatePickerDialog() {
        return this.datePickerDialog;
    }
}
