/*
 * Fills in the drive manager's steps for Dropbox. Metadata, listing and delete requests go through
 * call with the manager's bearer access token, and downloads run in the manager's download task.
 * getFiles lists the path that getFolder stored as the folder id, and both return 0 or -1, writing
 * into the array or list passed in.
 */
package com.lorsatec.sdk.cloud.drive;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorsatec.sdk.general.ServerAddress;

/**
 * Dropbox through its HTTP API (v2): the refresh token buys an access token, the DID's folder is
 * "/DID", and files are listed, downloaded and deleted by path or id.
 */
public class JswDropboxModule extends JswDriveManager {

	private static final String API_SERVER = "https://api.dropboxapi.com";
	private static final String CONTENT_SERVER = "https://content.dropboxapi.com";

	private static JswDropboxModule instance = null;

	/**
	 * Lazily builds one shared instance; the context argument is not used.
	 */
	public static synchronized JswDropboxModule getInstatnce(Context context) {
		if (instance == null) {
			instance = new JswDropboxModule();
		}
		return instance;
	}

	/** POSTs the path argument as JSON to an API endpoint; null when it fails. */
	private JSONObject call(String endpoint, String path) {
		// The endpoint is joined to the API host, and the path travels as the JSON body {"path":
		// ...}.
		HttpPost post = new HttpPost(ServerAddress.of(API_SERVER) + endpoint);
		post.setHeader("Authorization", "Bearer " + accessToken);
		post.setHeader("Content-Type", "application/json");
		try {
			post.setEntity(new StringEntity(new JSONObject().put("path", path).toString(), "UTF-8"));
		} catch (JSONException e) {
			// A null result here means the body could not be built.
			return null;
		}
		return postRequest(post);
	}

	@Override
	int refreshToken() {
		return requestAccessToken(ServerAddress.of(API_SERVER) + "/oauth2/token");
	}

	@Override
	int getFolder(String folderName, JswDriveFolderInfo[] folderInfo) {
		JSONObject folder = call("/2/files/get_metadata", "/" + folderName);
		// Anything that is not a folder, such as a file with that name, counts as not found.
		if (folder == null || !"folder".equals(folder.optString(".tag"))) {
			return -1;
		}
		// The lower-case path becomes the folder id that getFiles lists.
		folderInfo[0] = new JswDriveFolderInfo(folder.optString("path_lower"), folder.optString("name"));
		return 0;
	}

	@Override
	int getFiles(JswDriveFolderInfo folderInfo, List<JswDriveFileInfo> list, long startTime, long endTime) {
		JSONObject reply = call("/2/files/list_folder", folderInfo.id);
		JSONArray entries = reply == null ? null : reply.optJSONArray("entries");
		if (entries == null) {
			return -1;
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			String name = entry.optString("name");
			JswDriveFileEnum type = name.endsWith(".mp4") ? JswDriveFileEnum.VIDEO
					: name.endsWith(".jpg") ? JswDriveFileEnum.IMAGE : null;
			// Folders, and files that are neither .mp4 nor .jpg, are skipped.
			if (!"file".equals(entry.optString(".tag")) || type == null) {
				continue;
			}
			// The file id rides in the URI-encoded arg query parameter, so the download needs no
			// body; the thumbnail URL stays empty.
			String arg = "{\"path\":\"" + entry.optString("id") + "\"}";
			JswDriveFileInfo info = new JswDriveFileInfo(name, entry.optString("id"),
					ServerAddress.of(CONTENT_SERVER) + "/2/files/download?arg=" + Uri.encode(arg), "", type);
			if (isInRange(info, startTime, endTime)) {
				list.add(info);
			}
		}
		return 0;
	}

	@Override
	void deleteFile(String fileId) {
		call("/2/files/delete_v2", fileId);
	}

	@Override
	String doAsyncTaskInBackground(String filePath, String... params) {
		// params[0] is the URL built in getFiles, sent as a POST with the same bearer token.
		HttpPost post = new HttpPost(params[0]);
		post.setHeader("Authorization", "Bearer " + accessToken);
		return JswDriveDownload.download(downloadTask, post, filePath);
	}
}
