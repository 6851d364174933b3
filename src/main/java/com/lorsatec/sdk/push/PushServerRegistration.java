package com.lorsatec.sdk.push;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lorsatec.sdk.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import com.lorsatec.sdk.general.ServerAddress;

/**
 * Registers this phone with the push server, so that the cameras' events reach it. The phone is
 * known to the server by a unique id: its Android id, or else its Wi-Fi MAC address.
 */
public class PushServerRegistration {

	private static final String NO_MAC = "02:00:00:00:00:00";

	private final Context context;

	public PushServerRegistration(Context context) {
		this.context = context.getApplicationContext();
	}

	/** "ANDROID_ID" or "MAC", or null when the phone has neither (Wi-Fi off). */
	public String getUniqueIdType() {
		if (androidId() != null) {
			return "ANDROID_ID";
		}
		return mac() != null ? "MAC" : null;
	}

	private String androidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	private String mac() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
		return mac == null || NO_MAC.equals(mac) ? null : mac;
	}

	/**
	 * Registers the phone's push token with the push server at serverUrl and maps it to the DIDs of
	 * the saved cameras; runs on the caller's thread.
	 */
	public void registerGCM(String serverUrl) {
		String type = getUniqueIdType();
		if (type == null) {
			return;
		}
		List<String> dids = new ArrayList<String>();
		DatabaseHelper db = new DatabaseHelper(context);
		try (Cursor cursor = db.loadAll()) {
			while (cursor.moveToNext()) {
				dids.add(DatabaseHelper.decodeString(cursor.getString(2)));
			}
		}
		db.close();
		ServerUtilities.register(ServerAddress.of(serverUrl), type,
				"ANDROID_ID".equals(type) ? androidId() : mac(), context.getPackageName(), dids);
	}
}
