package com.lorsatec.sdk.cloud.drive;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A file on a cloud drive. Camera uploads are titled "Y_M_D_h_m_s_N.ext": the event time as UTC
 * wall clock, then the photo number (1 for a video); ".mp4" is a video and ".jpg" a photo.
 */
public class JswDriveFileInfo {

	private final String title;
	private final String id;
	private final String downloadUrl;
	private final String thumbUrl;
	private final JswDriveFileEnum type;

	public JswDriveFileInfo(String title, String id, String downloadUrl, String thumbUrl, JswDriveFileEnum type) {
		this.title = title;
		this.id = id;
		this.downloadUrl = downloadUrl;
		this.thumbUrl = thumbUrl;
		this.type = type;
	}

	public JswDriveFileEnum getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	/** The event time from the title, in ms since the epoch. */
	public long getDateTime() {
		StringTokenizer tokens = new StringTokenizer(title, "_");
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()) - 1,
				Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()),
				Integer.parseInt(tokens.nextToken()), Integer.parseInt(tokens.nextToken()));
		return calendar.getTimeInMillis();
	}

	/** The number after the time in the title, up to the extension. */
	public int getPhotoNumber() {
		String number = title.split("_")[6];
		return Integer.parseInt(number.substring(0, number.indexOf('.')));
	}
}
