package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Stand-in for android.net.http.AndroidHttpClient of Android's Apache HTTP legacy library, which
 * no package registry serves and android-all 15 does not hold. Only the member the app calls.
 */
public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** The entity's content, un-gzipped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && encoding.getValue().contains("gzip")) {
			return new GZIPInputStream(in);
		}
		return in;
	}
}
