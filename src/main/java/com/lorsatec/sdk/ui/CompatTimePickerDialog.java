/*
 * Passes every argument straight to the platform TimePickerDialog constructor and adds no
 * behavior.
 */
package com.lorsatec.sdk.ui;

import android.app.TimePickerDialog;
import android.content.Context;

/** The platform time picker. */
public class CompatTimePickerDialog extends TimePickerDialog {

	/**
	 * hourOfDay is 0-23; is24HourView only picks the display format.
	 */
	public CompatTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
	}
}
