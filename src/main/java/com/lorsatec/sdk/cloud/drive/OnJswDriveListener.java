package com.lorsatec.sdk.cloud.drive;

import java.util.List;

/**
 * Results of a JswDriveManager's requests, called on its worker threads; the download callbacks
 * come on the main thread.
 */
public interface OnJswDriveListener {

	void OnInitSuccess();

	void OnInitFail(int errorCode);

	void OnGetFolderSuccess(JswDriveFolderInfo folderInfo);

	void OnGetFolderFail(int errorCode);

	void OnGetFileSuccess(List<JswDriveFileInfo> fileInfoList);

	void OnGetFileFail(int errorCode);

	void OnDownloadProgress(int progress);

	void OnDownloadFinish(String downloadFilePath);

	void OnDownloadFail(int failReason);
}
