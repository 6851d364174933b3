package com.lorsatec.sdk.general;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The phone's current Wi-Fi network, as the add-device screens show and send it. */
public class NetworkHelper {
	private final WifiManager mWifiManager;

	public NetworkHelper(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The SSID without quotes, or "" when the phone is on no Wi-Fi network. */
	public String getCurrentSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid))
			return "";
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	/** The SSID once the network has given the phone an IP address, else "". */
	public String getNowSSIDWithIpVisible() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null || info.getIpAddress() == 0 ? "" : getCurrentSSID();
	}

	/** The signal of the current network in percent (0-100). */
	public String getSignalLevel() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? "0" : String.valueOf(WifiManager.calculateSignalLevel(info.getRssi(), 101));
	}

	/** The capabilities (e.g. "[WPA2-PSK-CCMP][ESS]") of the last scan's network with this SSID, else "". */
	public String getSecurityCapabilities(String ssid) {
		for (ScanResult result : mWifiManager.getScanResults()) {
			if (result.SSID != null && result.SSID.equals(ssid))
				return result.capabilities;
		}
		return "";
	}
}
