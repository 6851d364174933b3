package com.lorsatec.sdk.ui;

import android.app.DatePickerDialog;
import android.content.Context;

/** The platform date picker; month is 0-11 as in {@link java.util.Calendar}. */
public class CompatDatePickerDialog extends DatePickerDialog {

	public CompatDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
	}
}
