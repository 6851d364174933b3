/*
 * Fills in the drive manager's steps for Google Drive. Folder lookup and file listing are both
 * searches through query, carrying the manager's bearer access token, and getFiles searches for
 * children of the id that getFolder stored. Both return 0 or -1 and write into the array or list
 * passed in; downloads run in the manager's download task.
 */
package com.lorsatec.sdk.cloud.drive;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.lorsatec.sdk.general.ServerAddress;

/**
 * Google Drive through its REST API (v3): the refresh token buys an access token, the DID's
 * folder is found by name, and its files are listed, downloaded and deleted by id.
 */
public class JswGoogleDriveModule extends JswDriveManager {

	private static final String API_SERVER = "https://www.googleapis.com";
	private static final String TOKEN_SERVER = "https://oauth2.googleapis.com";

	private static JswGoogleDriveModule instance = null;

	/**
	 * Lazily builds one shared instance; the context argument is not used.
	 */
	public static synchronized JswGoogleDriveModule getInstatnce(Context context) {
		if (instance == null) {
			instance = new JswGoogleDriveModule();
		}
		return instance;
	}

	/**
	 * Base URL of the files collection, shared by search, download and delete.
	 */
	private String files() {
		return ServerAddress.of(API_SERVER) + "/drive/v3/files";
	}

	@Override
	int refreshToken() {
		return requestAccessToken(ServerAddress.of(TOKEN_SERVER) + "/token");
	}

	private JSONArray query(String q) {
		HttpGet get = new HttpGet(files() + "?q=" + Uri.encode(q));
		get.setHeader("Authorization", "Bearer " + accessToken);
		JSONObject reply = getRequest(get);
		// A failed request or a reply without a files array gives null, which callers turn into
		// -1.
		return reply == null ? null : reply.optJSONArray("files");
	}

	@Override
	int getFolder(String folderName, JswDriveFolderInfo[] folderInfo) {
		// Matches the exact name among folders not in the trash.
		JSONArray folders = query("name='" + folderName
				+ "' and mimeType='application/vnd.google-apps.folder' and trashed=false");
		if (folders == null || folders.length() == 0) {
			return -1;
		}
		// When several folders share the name, the first one returned is used.
		JSONObject folder = folders.optJSONObject(0);
		folderInfo[0] = new JswDriveFolderInfo(folder.optString("id"), folder.optString("name"));
		return 0;
	}

	@Override
	int getFiles(JswDriveFolderInfo folderInfo, List<JswDriveFileInfo> list, long startTime, long endTime) {
		JSONArray files = query("'" + folderInfo.id + "' in parents and trashed=false");
		if (files == null) {
			return -1;
		}
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.optJSONObject(i);
			String mimeType = file.optString("mimeType");
			// The type comes from the MIME type, so folders and other kinds of file are skipped.
			JswDriveFileEnum type = mimeType.startsWith("video/") ? JswDriveFileEnum.VIDEO
					: mimeType.startsWith("image/") ? JswDriveFileEnum.IMAGE : null;
			if (type == null) {
				continue;
			}
			String id = file.optString("id");
			// alt=media makes the file URL return its content; thumbnailLink is "" when the reply
			// has none.
			JswDriveFileInfo info = new JswDriveFileInfo(file.optString("name"), id,
					files() + "/" + id + "?alt=media", file.optString("thumbnailLink"), type);
			if (isInRange(info, startTime, endTime)) {
				list.add(info);
			}
		}
		return 0;
	}

	@Override
	void deleteFile(String fileId) {
		HttpDelete delete = new HttpDelete(files() + "/" + fileId);
		delete.setHeader("Authorization", "Bearer " + accessToken);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// The body is consumed before shutdown; failures are only printed, and the caller gets
			// no result.
			EntityUtils.consume(client.execute(delete).getEntity());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	String doAsyncTaskInBackground(String filePath, String... params) {
		// params[0] is the alt=media URL from getFiles, fetched by GET with the same bearer token.
		HttpGet get = new HttpGet(params[0]);
		get.setHeader("Authorization", "Bearer " + accessToken);
		return JswDriveDownload.download(downloadTask, get, filePath);
	}
}
