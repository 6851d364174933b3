/*
 * Per-device settings operations for one P2PDev. Auto-login values are read and written through
 * AutoLoginPreferenceHelper keyed by the device's dev_id1. Admin password commands are built as
 * zero-padded fixed-size byte buffers and sent with sendIOCtrl_outer. A Wi-Fi scan filter keeps
 * only matching soft-AP networks, and updateDatabase writes the device's record into the
 * TabCameras table and returns the selection index the caller should use next.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lorsatec.sdk.database.AutoLoginPreferenceHelper;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;
import java.util.List;

public class SettingHelper {
	private P2PDev m_curCamera;
	private String TAG = SettingHelper.class.getSimpleName();
	private SharedPreferences mSharedPreferences = null;
	
	public SettingHelper(P2PDev curCamera){
		m_curCamera = curCamera;
	}
	
	public String getAdminPassword(Context context) {
		Log.d(TAG, "getAdminPassword: ");
		return AutoLoginPreferenceHelper.getAdminPassword(context, m_curCamera.getDev_id1());
	}
	
	public boolean getFlagAutoLoginStatus(Context context) {
		Log.d(TAG, "getFlagAutoLogin: ");
		return AutoLoginPreferenceHelper.getFlagAutoLoginStatus(context, m_curCamera.getDev_id1());
	}
	
	/**
	 * Initialising clears any saved auto-login for this device.
	 */
	public void initAutoLoginParameters(Context context) {
		Log.d(TAG, "initAutoLoginParameters: ");
		AutoLoginPreferenceHelper.cancelAutoLogin(context, m_curCamera.getDev_id1());
		
	}
	
	public void saveAutoLoginParameters(Context context, Boolean flagAutoLogin, String password) {
		Log.d(TAG, "saveAutoLoginParameters:"
				+ "\n  flagAutoLogin = " + flagAutoLogin);
		AutoLoginPreferenceHelper.setAutoLogin(context, m_curCamera.getDev_id1(), flagAutoLogin, password);
	}
	
	public List<ScanResult> scanSoftAP(WifiManager wifiManager) {
		// startScan only requests a scan, so getScanResults returns the latest available results,
		// which may predate this request.
		wifiManager.startScan();
		List<ScanResult> scanResultList = wifiManager.getScanResults();
		if (scanResultList.size() > 0) {
			// Walks backwards so that removing an entry does not shift entries still to be
			// checked; only SSIDs starting with "HD-" remain, removed in place from the list
			// getScanResults returned.
			for (int i=scanResultList.size()-1; i>=0; i--) {
				if (!scanResultList.get(i).SSID.startsWith("HD-"))
					scanResultList.remove(i);
			}
		}
		
		return scanResultList;
	}
	
	public int sendAdminPassword(String password) {
		int ret = -1;
		byte[] password_bytes = password.getBytes();
		int max_password_bytes = 32;
		// Builds a 40-byte zero-filled request holding up to 32 password bytes at the start: a
		// 5-byte password fills bytes 0-4 and leaves 35 zero bytes, while a 40-byte one is cut to
		// 32. Returns sendIOCtrl_outer's result.
		byte[] authReq = new byte[max_password_bytes + 8];
		Arrays.fill(authReq, (byte)0x00);
		
		if (password_bytes.length > max_password_bytes)
			System.arraycopy(password_bytes, 0, authReq, 0, max_password_bytes);
		else
			System.arraycopy(password_bytes, 0, authReq, 0, password_bytes.length);
		
		ret = m_curCamera.sendIOCtrl_outer(47, authReq, authReq.length);
		return ret;
	}
	
	public void setAdminPassword(String password1, String password2) {
		byte[] reserved_bytes = null;
		
		if (m_curCamera != null) {
			// Packs two passwords into a 64-byte buffer, each truncated to 32 bytes: password1 at
			// offset 0, password2 at offset 32. Nothing is sent when m_curCamera is null.
			reserved_bytes = new byte[64];
			Arrays.fill(reserved_bytes, (byte)0x00);
			
			byte[] password1_bytes = password1.getBytes();
			System.arraycopy(password1_bytes, 0, reserved_bytes, 0, Math.min(password1_bytes.length, 32));
			
			byte[] password2_bytes = password2.getBytes();
			System.arraycopy(password2_bytes, 0, reserved_bytes, 32, Math.min(password2_bytes.length, 32));
			
			m_curCamera.sendIOCtrl_outer(49, reserved_bytes, reserved_bytes.length);
		}
	}
	
	/**
	 * Returns the selection index to use afterwards: selIndex for an edit, the new last index for
	 * an add (a list of 3 devices gives 3), and 0 for a failed add or any other put_type, which
	 * writes nothing.
	 */
	public int updateDatabase(Context context, P2PDev cardev, String cam_name, String put_type, List<P2PDev> devList, int selIndex) {
		int newSelIndex = 0;
		ContentValues values = new ContentValues();
		values.put("cam_name", cam_name);
		values.put("dev_id1", DatabaseHelper.encodeString(cardev.getDev_id1()));
		values.put("view_pwd",DatabaseHelper.encodeString(cardev.getView_pwd())); // view password
		
		if (put_type.equals("edit_device")) { // edit device
			cardev.assembleUID();
			try {
				// A database error here is only logged, and the caller still gets selIndex back.
				DatabaseHelper.update(context, "TabCameras", values, (int)cardev.get_id()); // update the current device's record
			} catch (Exception e) {
				e.printStackTrace();
			}
			newSelIndex = selIndex; // keep the current selection
		} else if (put_type.equals("add_device")) { // add device
			try {
				long _id = DatabaseHelper.insert(context, "TabCameras", values); // The device is inserted into the database to generate the inserted rows
				cardev.set_id(_id); // and set the _id for the current addition of the device
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// If insert threw, set_id was skipped, so this check sees whatever _id the device
			// already had.
			if (cardev.get_id() >= 0) { // can correctly generate _id
				cardev.assembleUID(); //assemble UID
				devList.add(cardev); // add device
				newSelIndex = devList.size() - 1; // set currently selected device
			}
		}
		
		return newSelIndex;
	}
	
	
}
