package com.lorsatec.sdk.database;

import android.content.Context;
import android.content.SharedPreferences;

/** Per DID: whether to log in as admin without asking, and the admin password to use. */
public class AutoLoginPreferenceHelper {
	private static final String PREFERENCES = "auto_login";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setAutoLogin(Context context, String did, boolean flagAutoLogin, String adminPassword) {
		getPreferences(context).edit().putBoolean(did + ".auto_login", flagAutoLogin)
				.putString(did + ".admin_password", adminPassword).apply();
	}

	public static boolean getFlagAutoLoginStatus(Context context, String did) {
		return getPreferences(context).getBoolean(did + ".auto_login", false);
	}

	/** The saved admin password, or "" when none is saved. */
	public static String getAdminPassword(Context context, String did) {
		return getPreferences(context).getString(did + ".admin_password", "");
	}

	public static void cancelAutoLogin(Context context, String did) {
		getPreferences(context).edit().remove(did + ".auto_login").remove(did + ".admin_password").apply();
	}
}
