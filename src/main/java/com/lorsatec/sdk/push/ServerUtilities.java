package com.lorsatec.sdk.push;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the push server and keeps what it answered: reg_client for this phone's registration,
 * reg_mapping for the mapping of the phone to its cameras' DIDs.
 */
public class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/** The push token of this phone, handed on by the messaging service when Firebase issues it. */
	public static String regId = null;

	private static ServerUtilities instance = null;
	private static boolean registrationResult = false;
	private static String pushMessage = null;

	public String reg_client = null;
	public String reg_mapping = null;

	public static synchronized ServerUtilities getInstance() {
		if (instance == null) {
			instance = new ServerUtilities();
		}
		return instance;
	}

	/** True when the last registration was accepted and mapped. */
	public static boolean getServerRegistrationResult() {
		return registrationResult;
	}

	/** The push server's last answer as it sent it. */
	public static String getPushMessage() {
		return pushMessage;
	}

	/** POSTs the form; returns the server's text when it accepted it (HTTP 200), else null. */
	private static String post(String url, String... keyValues) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = client.execute(post);
			pushMessage = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200 ? pushMessage : null;
		} catch (IOException e) {
			Log.w(TAG, url + ": " + e);
			pushMessage = e.toString();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Registers this phone (push token and unique id) with the server at serverUrl, then maps it
	 * to the given DIDs.
	 */
	static boolean register(String serverUrl, String uniqueIdType, String uniqueId, String packageName,
			List<String> dids) {
		ServerUtilities utilities = getInstance();
		registrationResult = false;
		utilities.reg_client = post(serverUrl + "/reg_client", "regid", regId, "uid_type", uniqueIdType,
				"uid", uniqueId, "app", packageName, "os", "android");
		if (utilities.reg_client == null) {
			return false;
		}
		utilities.reg_mapping = post(serverUrl + "/reg_mapping", "regid", regId, "dids", String.join(",", dids));
		registrationResult = utilities.reg_mapping != null;
		return registrationResult;
	}
}
