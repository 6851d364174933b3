package com.lorsatec.sdk.cloud.drive;

/**
 * A drive folder as the modules found it: the drive's id for it (a path on Dropbox) and its name.
 */
public class JswDriveFolderInfo {

	final String id;
	final String name;

	JswDriveFolderInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
