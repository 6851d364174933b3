package com.lorsatec.sdk.cloud.drive;

import android.net.http.AndroidHttpClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The download both drive modules run in their DownloadTask: the response body goes to the file,
 * with the percentage published as it grows.
 */
final class JswDriveDownload {

	private JswDriveDownload() {
	}

	/** Returns null on success, else the reason. A cancelled or stopped (null) task stops early. */
	static String download(JswDriveManager.DownloadTask task, HttpUriRequest request, String filePath) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				return "HTTP " + response.getStatusLine().getStatusCode();
			}
			long total = entity.getContentLength();
			long done = 0;
			int percent = -1;
			try (InputStream in = AndroidHttpClient.getUngzippedContent(entity);
					OutputStream out = new FileOutputStream(filePath)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					if (task == null || task.isCancelled()) {
						return "cancelled";
					}
					out.write(buffer, 0, count);
					done += count;
					if (total > 0 && done * 100 / total != percent) {
						percent = (int) (done * 100 / total);
						task.publishProgress(percent);
					}
				}
			}
			return null;
		} catch (IOException e) {
			return e.toString();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
