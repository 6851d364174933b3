/*
 * Reads screen size and orientation from a Context's current resources on each call, caching
 * nothing.
 */
package com.lorsatec.sdk.general;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayInformation {

	public static DisplayMetrics geDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getWidthPixels(Context context) {
		return geDisplayMetrics(context).widthPixels;
	}

	public static boolean isPortrait(Context context) {
		// Anything not landscape, including an undefined orientation, counts as portrait.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}
}
