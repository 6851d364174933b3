package com.sensorcam.wizard;

import android.content.Context;

/**
 * Holds the camera that was just added while its first-use guide is pending: the name the user
 * gave it, its DID and its view password.
 */
public class SensorCamWizardHelper {
	private static String deviceUid = null;
	private static String devId = null;
	private static String viewPwd = null;

	public static void setDeviceUid(String uid) {
		deviceUid = uid;
	}

	public static void setDevId(String id) {
		devId = id;
	}

	public static void setViewPwd(String pwd) {
		viewPwd = pwd;
	}

	static String getDeviceUid() {
		return deviceUid;
	}

	static String getDevId() {
		return devId;
	}

	static String getViewPwd() {
		return viewPwd;
	}

	/** Drops the pending camera: its guide is skipped or done. */
	public static void clear(Context context) {
		deviceUid = null;
		devId = null;
		viewPwd = null;
	}

	public static void markGuideShown(Context context) {
		clear(context);
	}
}
