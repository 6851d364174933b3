package com.lorsatec.sdk.cloud.web;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.lorsatec.sdk.cloud.drive.DriveObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorsatec.sdk.general.ServerAddress;

/**
 * Front of the vendor's cloud web server at https://domain: logs this phone in, reads a DID's
 * binding and its cloud drive, and pushes a device's name and password to the account. There is
 * one controller per domain, so values set on it stay for the next screen. Requests run on their
 * own thread; listeners are called on the main thread.
 */
public class JswOmgWebController {

	private static final String TAG = "JswOmgWebController";
	private static final Map<String, JswOmgWebController> controllers = new HashMap<String, JswOmgWebController>();

	private final Context context;
	private final String server;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnOmgWebListener listener = null;
	private String token = null;
	private String did = null;
	private String name = null;
	private String password = null;

	private JswOmgWebController(Context context, String domain) {
		this.context = context.getApplicationContext();
		this.server = "https://" + domain;
	}

	public static synchronized JswOmgWebController getWebController(Context context, String domain) {
		JswOmgWebController controller = controllers.get(domain);
		if (controller == null) {
			controller = new JswOmgWebController(context, domain);
			controllers.put(domain, controller);
		}
		return controller;
	}

	public void setListener(OnOmgWebListener listener) {
		this.listener = listener;
	}

	public boolean isLogined() {
		return token != null;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The page where the user signs in to the cloud settings of the current DID. */
	public String getAdvSettingLoginUrl() {
		return ServerAddress.of(server) + "/omg/advsetting?did=" + Uri.encode(did);
	}

	/** POSTs the form to the server; null when the server cannot be reached or answers no JSON. */
	private JSONObject post(String path, String... keyValues) {
		HttpPost post = new HttpPost(ServerAddress.of(server) + path);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = client.execute(post);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException | JSONException e) {
			Log.w(TAG, path + ": " + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/** Signs in unless signed in already; null on success. */
	private synchronized JswOmgWebFailEnum signIn() {
		if (token != null) {
			return null;
		}
		String phone = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		JSONObject reply = post("/omg/login", "app", context.getPackageName(), "phone", String.valueOf(phone));
		if (reply == null) {
			return JswOmgWebFailEnum.NETWORK_ERROR;
		}
		if (reply.optInt("result", -1) != 0) {
			return JswOmgWebFailEnum.LOGIN_REFUSED;
		}
		token = reply.optString("token");
		return null;
	}

	public void login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JswOmgWebFailEnum fail = signIn();
				final OnOmgWebListener l = listener;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (l == null) {
							return;
						}
						if (fail == null) {
							l.onLoginSuccess();
						} else {
							l.onLoginFail(fail);
						}
					}
				});
			}
		}).start();
	}

	/** Sends the current DID, name and password to the account. */
	public void editDid() {
		final String did = this.did;
		final String name = this.name;
		final String password = this.password;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (signIn() == null) {
					post("/omg/did/edit", "token", token, "did", did, "name", name, "password", password);
				}
			}
		}).start();
	}

	/** Asks the server for the current DID's entry; the reply is null when it gives none. */
	private JSONObject didEntry(String path, String did) {
		return signIn() == null ? post(path, "token", token, "did", did) : null;
	}

	public void getDIDStatus(final OnGetDIDStatusListener l) {
		final String did = this.did;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = didEntry("/omg/did/status", did);
				final int isbind = reply == null ? -2 : reply.optInt("isbind", -2);
				final DIDStatus status = reply == null ? null
						: new DIDStatus(did, reply.isNull("bindingDrive") ? null : reply.optString("bindingDrive"));
				handler.post(new Runnable() {
					@Override
					public void run() {
						l.onResponse(isbind, status);
					}
				});
			}
		}).start();
	}

	public void getDriveObject(final OnGetDriveObjectListener l) {
		final String did = this.did;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = didEntry("/omg/did/drive", did);
				final DriveObject object = reply == null ? new DriveObject(-1, null, null)
						: new DriveObject(reply.optInt("bindingType", -1), reply.optString("bindingDrive"),
								reply.optString("driveToken"));
				handler.post(new Runnable() {
					@Override
					public void run() {
						l.onResponse(object);
					}
				});
			}
		}).start();
	}
}
