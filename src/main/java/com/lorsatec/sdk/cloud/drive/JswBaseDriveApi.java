package com.lorsatec.sdk.cloud.drive;

/**
 * What a cloud drive offers the screens: sign in with a refresh token, find the folder of a DID,
 * list its files in a time range, download and delete them.
 */
public interface JswBaseDriveApi {

	void initDrive(String refreshToken);

	void unInitDrive();

	void getDriveFolder(String folderName);

	void getDriveFiles(JswDriveFolderInfo folderInfo, long startTime, long endTime);

	void deleteDriveFile(String fileId);

	void startDownloadFile(String filePath, JswDriveFileInfo driveFileInfo);

	void stopDownloadFile();

	void setListener(OnJswDriveListener listener);
}
