/*
 * Turns epoch-millisecond event times into local-time video file names and paths, and builds
 * numbered channel labels; getVideoFile relies on getVideoFileName, which relies on
 * parseUTC_TimeTOString.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.util.Log;

import com.lorsatec.sdk.p2p.device.P2PDev;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class EventListHelper {
	private String TAG = EventListHelper.class.getSimpleName();
	private Context mContext = null;
	private P2PDev m_curCamera = null;

	public EventListHelper(Context context, P2PDev camera) {
		mContext = context;
		m_curCamera = camera;
	}
	
	public File getVideoFile(long UTC_Time) {
		Log.d(TAG, "getVideoFile: utcTime = " + UTC_Time);

		// No separator is added here, so the storage path must already end with one for the file
		// to land inside that folder.
		return new File(m_curCamera.getStoragePath() + getVideoFileName(UTC_Time) +
				m_curCamera.mParam.getVideoSubName());
	}
	
	public String getVideoFileName(long UTC_Time) {
		Log.d(TAG, "getVideoFileName: ");
		
		return "video_" + parseUTC_TimeTOString(UTC_Time, "yyyyMMddHHmmss");
	}
	
	/**
	 * Only the array length matters, not its byte values: three entries with "CH" give "CH 1", "CH
	 * 2", "CH 3"; an empty array gives an empty array and null gives null.
	 */
	public String[] parseCameraChannelList(String leftString, byte[] cameraIndexlist) {
		if(cameraIndexlist == null) {
			return null;
		}
		
		String[] strCameraChannelList = new String[cameraIndexlist.length];
		
		if(cameraIndexlist.length > 0) {
			for(int i=0; i<cameraIndexlist.length; i++) {
				strCameraChannelList[i] = (leftString + " " + (i + 1));
			}
			
			return strCameraChannelList;
		}
		
		return strCameraChannelList;
	}
	
	public String parseUTC_TimeTOString(long UTC_Time, String dateFormat) {
		Log.d(TAG, "parseUTC_TimeTOString: mUTC_Time = " + UTC_Time +
				"\n  dateFormat = " + dateFormat);
		
		String timeString = null;
		
//UTC轉為當地時區表示
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// Calendar and formatter both use the device's default zone, so names follow local clock
		// time; Locale.US keeps the digits ASCII.
		cal.setTimeInMillis(UTC_Time);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		timeString = simpleDateFormat.format(cal.getTime());

		return timeString;
	}
}
