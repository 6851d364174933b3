/*
 * Lets the user pick a Wi-Fi network for a P2P camera and send that network's credentials to the
 * camera. On create, and again on each tap of the SSID row, it registers a callback on the static
 * device and sends IO control request 27. The callback turns the code-28 reply into wifiList and
 * shows the SSIDs in a dialog. Tapping a row there stores selectedAp and fills the SSID, signal
 * and security labels. The OK button sends request 29 with the chosen network and password, and
 * the first byte of the code-30 reply picks a success prompt or an error dialog.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.P2PDevData;
import com.lorsatec.sdk.p2p.device.P2PDevHandler;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSetWifiReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_SWifiAp;
import com.luda.farmcam.R;
import com.velvalia.ui.adapter.WifiListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityAddDeviceWifi extends AppBaseActivity {
	/**
	 * Static, so it must be assigned before this activity starts: onCreate reads it with no null
	 * check, while onPause and onResume do check for null.
	 */
	public static P2PDev device;  // device to add
	/**
	 * Replaced on every code-28 reply; a row position in the dialog indexes straight into this
	 * list.
	 */
	public List<Ex_SWifiAp> wifiList;
	/**
	 * Null until a dialog row is tapped; that tap also fills ssidText, which the OK handler checks
	 * before reading this field.
	 */
	public Ex_SWifiAp selectedAp;

	public TextView ssidText;

	public TextView signalText;

	public TextView securityText;

	public EditText passwordEdit;
	
	private P2PDevHandler deviceCallback = new P2PDevHandler() {
		@Override
		public void onCallback(P2PDevData.Callback msg) {
			Log.d("P2P_DEBUG", "onCallback");
			// Replies with no payload are dropped before their code is examined.
			if(msg.getData()==null) return;
			// IOCTRL_TYPE_LISTWIFIAP_RESP
			if(msg.getCode()==28) {
				Log.d("P2P_DEBUG", "onCallback - IOCTRL_TYPE_LISTWIFIAP_RESP");
				wifiList = Ex_SWifiAp.getListFromData(msg.getData(), true);
				List<String> listSsid = new ArrayList<String>();

				for(Ex_SWifiAp wifiAp: wifiList) {
					// String.trim removes every leading and trailing char up to U+0020, NUL
					// padding included, so a fixed-size SSID buffer becomes its visible name.
					String ssid = new String(wifiAp.ssid).trim();
					Log.d("P2P_DEBUG", "ssid: "+ssid+", sec: "+wifiAp.getSecurity());
					listSsid.add(ssid);
				}
				showWifiList(listSsid);

			}
			// IOCTRL_TYPE_SETWIFI_RESP
			else if(msg.getCode()==30) {
				// The byte is read unsigned, so 0xFF gives 255 rather than -1 and takes the error
				// branch; only 0, 1 and 2 count as success.
				int  result = msg.getData()[0] & 0xFF;
				Log.d("P2P_DEBUG", "onCallback - IOCTRL_TYPE_SETWIFI_RESP - result="+result );
				if( result >= 0 && result <= 2)
				{
					//show success !
					showConnectPrompt();
				}
				else
				{
					//show error !
					showErrorDialog(getString(R.string.wifi_setting_error));
				}

			}
		}
	};
	/**
	 * send get wifi list message to device
	 */
	private void requestWifiList() {
		resetWifiList();
		// The list arrives through this callback as code 28, so it is registered before the
		// request goes out.
		device.regRecvIOCtrlListener(deviceCallback);
		// An 8-byte payload that stays all zero; a new Java array already holds zeros.
		byte[] data = new byte[8];
		Arrays.fill(data, (byte)0);
		data[0] = 0;
		// IOCTRL_TYPE_LISTWIFIAP_REQ
		device.sendIOCtrl_outer(27, data, data.length);
	}

	/**
	 * add device success
	 */
	private void showConnectPrompt() {
		dismissDialog();
		MessageDialog promptDialog = new MessageDialog(this);
		promptDialog.setTitle(getString(R.string.note));
		promptDialog.setMessage(getString(R.string.tip_wifi_connect));
		promptDialog.setPositiveButton(getString(R.string.btn_ok), v -> {
			// The device id and view password are reported first, then the connection is stopped,
			// and only then is the stored dialog dismissed.
			onDeviceAdded(device.getDev_id1(), device.getView_pwd());
			device.stopConn(true);
			messageDialog.dismiss();
		});
		messageDialog = promptDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Result code 0 is the value of Activity.RESULT_CANCELED.
		setResult(0);
	}

	@Override
	@SuppressLint("SetTextI18n")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_wifi);
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tvDevWifi = (TextView) findViewById(R.id.tvDevWifi);
		tvDevWifi.setText(getString(R.string.device_wifi, device.getCam_name()));

		ssidText = (TextView) findViewById(R.id.tvWiFiSSID);
		signalText = (TextView) findViewById(R.id.tvWiFiSignal);
		securityText = (TextView) findViewById(R.id.tvWiFiSecurity);
		passwordEdit = (EditText) findViewById(R.id.etWiFiPassword);
		
		CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked the text is shown plainly; resetting the selection afterwards keeps
				// the cursor at the end once the transformation changes.
				passwordEdit.setTransformationMethod(isChecked ? HideReturnsTransformationMethod
				        .getInstance() : PasswordTransformationMethod.getInstance());
				passwordEdit.setSelection(passwordEdit.getText().length());
			}
		};
		((CheckBox) findViewById(R.id.cbShowHiddenPassword)).setOnCheckedChangeListener(onCheckedChange);
		findViewById(R.id.llWiFiSSID).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestWifiList();
			}
		});

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is sent until an SSID is shown. An open network (enctype 1) is sent with an
				// empty password; other passwords shorter than 8 characters are ignored with no message.
				if(ssidText.getText().toString().isEmpty()) return;
				int passwordLength = passwordEdit.getText().toString().length();
				// Example: enctype 1 with an empty field is sent; "abc" (3 chars) sends nothing;
				// any 8 or more chars are sent whatever the enctype.
				if((passwordLength==0 && selectedAp.enctype==1) || passwordLength>=8) {
					sendWifiSettings(passwordEdit.getText().toString());
				}
			}
		});

		// The spinner stays hidden; the SSID is chosen through the list dialog instead.
		findViewById(R.id.spinWiFiSSID).setVisibility(View.GONE);

		requestWifiList();
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(device!=null) {
			device.unregRecvIOCtrlListener(deviceCallback);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(device!=null) {
			device.regRecvIOCtrlListener(deviceCallback);
		}
	}

	@SuppressLint("SetTextI18n")
	private void showWifiList(List<String> listSsid) {
		dismissDialog();
		View view = View.inflate(this, R.layout.search_dev, null);
		messageDialog = new MessageDialog(this);
		messageDialog.setTitle(getString(R.string.title_wifi_list));
		messageDialog.setView(view);
		// Not cancelable, so only the Cancel button or picking a row closes it.
		messageDialog.setCancelable(false);
		messageDialog.setNegativeButton(getString(R.string.btn_cancel), v -> messageDialog.dismiss());
		ListView listView = (ListView) view.findViewById(R.id.lstSearchResult);

		WifiListAdapter wifiListAdapter = new WifiListAdapter(messageDialog.getContext(), listSsid);
		listView.setAdapter(wifiListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i matches wifiList because listSsid was built from it in the same
				// order.
				Ex_SWifiAp wifiAp = wifiList.get(i);
				selectedAp = wifiAp;
				ssidText.setText(wifiAp.getSsid());
				signalText.setText(": "+wifiAp.getSignal());
				securityText.setText(": "+wifiAp.getSecurity());

				messageDialog.dismiss();
			}
		});
		view.findViewById(R.id.txtTipConnect).setVisibility(View.VISIBLE);
		messageDialog.show();
	}
	private void showErrorDialog(String errorMessage) {
		dismissDialog();
		MessageDialog errorDialog = new MessageDialog(this);
		errorDialog.setMessage(errorMessage);
		// The button closes messageDialog, which holds the dialog returned by show() below.
		errorDialog.setPositiveButton(getString(R.string.btn_ok), v -> messageDialog.dismiss());
		messageDialog = errorDialog.show();
	}

	private void sendWifiSettings(String password) {
		// The password is encoded with the platform default charset; SSID, mode and encryption
		// type come unchanged from the chosen access point.
		byte[] data = Ex_IOCTRLSetWifiReq.toBytes(selectedAp.ssid, selectedAp.mode, selectedAp.enctype, password.getBytes());

		// IOCTRL_TYPE_SETWIFI_REQ
		device.sendIOCtrl_outer(29, data, data.length);
	}
}
