/*
 * Kind of a cloud drive file: a video or a photo.
 */
package com.lorsatec.sdk.cloud.drive;

public enum JswDriveFileEnum {
	VIDEO, IMAGE
}
