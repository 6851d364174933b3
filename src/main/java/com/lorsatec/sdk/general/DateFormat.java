package com.lorsatec.sdk.general;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormat {

	/** The time in ms since the epoch as "yyyy-MM-dd HH:mm:ss" in the phone's time zone. */
	public static String getLocalTime(long utcMs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(utcMs));
	}
}
