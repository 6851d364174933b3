package com.lorsatec.sdk.cloud.drive;

import java.io.Serializable;

/**
 * The cloud drive a DID is bound to, as the cloud web server reports it. bindingType 0 means
 * bound, -2 no cloud storage, any other value no connection. driveToken is the drive's OAuth
 * refresh token.
 */
public class DriveObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int bindingType;
	private final String bindingDrive;
	private final String driveToken;

	public DriveObject(int bindingType, String bindingDrive, String driveToken) {
		this.bindingType = bindingType;
		this.bindingDrive = bindingDrive;
		this.driveToken = driveToken;
	}

	public int getBindingType() {
		return bindingType;
	}

	public String getBindingDrive() {
		return bindingDrive;
	}

	public String getDriveToken() {
		return driveToken;
	}
}
