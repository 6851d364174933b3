/*
 * Drives the screen for adding a camera or editing a stored one, chosen by the "action" intent
 * extra. onCreate reads the extras, binds views and resolves the device, and the save listener
 * checks and encodes the DID, then writes the device through SettingHelper. The Advanced button
 * starts an admin-password exchange tracked by the State enum, a 10-second PasswordTimer and a
 * modal progress dialog. Device replies arrive on onRecvIOCtrlData and are passed to a main-thread
 * Handler, which moves the state on. A typed password equal to the default forces a password
 * change before advanced settings open.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import common.app.ActivityCloser;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorsatec.sdk.activity.helper.SettingHelper;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.velvalia.main.AdminPasswordDialog.PasswordDialogType;
import com.velvalia.main.AdminPasswordDialog.PasswordChangeListener;
import com.sensorcam.wizard.FirstGuideOnActivity;
import com.sensorcam.wizard.SensorCamWizardHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the device's IO-control listener only while editing a device. Every dialog it
 * opens is kept in the single dialog field, so each new one first dismisses the one before.
 */
public class ActivitySetting extends Activity implements IRecvIOCtrlListener {
	//<editor-fold defaultstate="collapsed" desc="static fields">
	private static final String TAG = ActivitySetting.class.getSimpleName();
	//</editor-fold>

	private ProgressDialog wifiProgressDialog = null;

	//<editor-fold defaultstate="collapsed" desc="Fields">
	// Member variables of User interface	
	private Button cancelButton;
	private Button saveButton;
	private Button advanceButton;
	private View scanQrButton;
	private View backButton;
	private View searchButton;
	
	private TextView titleText;
	private EditText camNameEdit;
	private EditText devIdEdit;
	private EditText viewPwdEdit;
	private CheckBox eventNotifyCheck;
	private TableRow eventNotifyRow;

	private CheckBox emailCheck;
	private TableRow emailRow;

	
	private MessageDialog dialog;
	/**
	 * Sent back to the caller as "EqualsDefaultPWD" by returnResult.
	 */
	private boolean equalsDefaultPwd = false;

	private DidChecker didChecker = null;

	// return to main page
	private int resultIndex = -1;
	/**
	 * Index into ActivityMain.deviceList from the "P2PDev_index" extra; -1, or any index out of
	 * range, leaves device null.
	 */
	private int deviceIndex = -1;
	/**
	 * Stays null until onCreate calls setState(START); onStop and the handler switch on it.
	 */
	private State state = null;
	/**
	 * Taken from ActivityMain.deviceList when editing; the save listener replaces it with a new
	 * P2PDev when adding.
	 */
	private P2PDev device = null;
	private ModelHelperSDK deviceInfo = null;
	private SettingHelper settingHelper = null;
	private ProgressDialog connectingDialog = null;
	/**
	 * Holds the password typed in the auth dialog until the device answers, so
	 * checkPendingPassword can test it once against the default.
	 */
	private String pendingAdminPassword = null;
	private String action = null;
	private int layoutStyle = 0;
	/**
	 * Set when the DID or view password is edited, and returned as "needReconnect" so the caller
	 * knows the connection details changed.
	 */
	private boolean needReconnect = false;
	/**
	 * Runs for 10 s with 1 s ticks; onFinish turns a password query with no answer into a timeout.
	 */
	private PasswordTimer passwordTimer = new PasswordTimer(10000, 1000);
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Activity callback methods">
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);         
		Intent intent = getIntent();
        action = intent.getStringExtra("action");
        layoutStyle = intent.getIntExtra("layout_style", 0);
        deviceIndex = intent.getIntExtra("P2PDev_index", -1);
             
		// Setup layout content
		setContentView(R.layout.setting);		        
        // findViews must run before initViewState and bindListeners, because both use the view
        // fields it fills.
        findViews();
		initViewState();
        bindListeners();
		
		// Built after initViewState so that, when editing, the helper gets the device already
		// looked up from the list.
		settingHelper = new SettingHelper(device);
		didChecker = new DidChecker();
		camNameEdit.requestFocus();
		
		connectingDialog = new ProgressDialog(this);
		connectingDialog.setCancelable(false);
		connectingDialog.setTitle(R.string.info_connecting);
		// Gives state a value before onStop or the handler read it. START takes setState's default
		// branch, which only dismisses a dialog that is showing.
		setState(State.START);
		
		// case ADD_SEARCH_LAN(Add device from LAN type)
		if(layoutStyle == 1) {
			titleText.setText(R.string.add_wifi_camera);
			String did = intent.getStringExtra("search_lan_did");
			fillDevId(did);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 10 belongs to openAdvancedSetting.
		if(requestCode == 10) {
			if(resultCode == RESULT_OK) {
				// close the setting page
				cancelButton.performClick();				
			} else if(resultCode == 10) {
				int countdown = 200;
				if(intent != null) {
					countdown = intent.getIntExtra("countdown", 200);
				}
				Intent i = new Intent();
				i.putExtra("P2PDev_index", deviceIndex);
				i.putExtra("countdown", countdown);
				setResult(10, i);
				finish();
			} else if(resultCode == 11) {
				// close the setting page
				cancelButton.performClick();	
			}
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// A scanned code's contents replace the DID field; a cancelled scan gives null
			// contents and leaves the field unchanged.
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (result != null) {
				String contents = result.getContents();
				if (contents != null)
					devIdEdit.setText(contents);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void finish() {
		ActivityCloser.close(this);
		super.finish();
	}

	/**
	 * The caller reads the saved device's index from updateDatabase and the two flags from these
	 * extras.
	 */
	private void returnResult() {
		// return to main page
		Intent i = new Intent();
		i.putExtra("P2PDev_index", resultIndex);
		i.putExtra("EqualsDefaultPWD", equalsDefaultPwd);
		i.putExtra("needReconnect", needReconnect);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// Registers here and unregisters in onPause, so replies only reach this page while it is
		// in the foreground.
		if(action.equals("edit_device")) {			
			if(device != null) {			
				device.regRecvIOCtrlListener(this);
				refreshViewPwd();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(action.equals("edit_device")) {			
			if(device != null) {
				device.unregRecvIOCtrlListener(this);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();	
		// Leaving the page while a password query is in flight counts as a cancel. setState then
		// stops the timer, closes the progress dialog and sends the unlock request.
		switch (state) {
		case QUERY_ADMIN_PSW_SENDING:
			Toast.makeText(ActivitySetting.this, R.string.btn_cancel, Toast.LENGTH_SHORT).show();
			setState(State.QUERY_ADMIN_PSW_WAS_CANCEL);
			break;
		}			
		if(this.device != null) {			
			// Any audio/video stream started on the device is stopped whenever the page stops.
			this.device.stopAV();
		}
	}

	@Override
	public void onRecvIOCtrlData(int category, Object sender, byte[] data) {
		Message msg = handler.obtainMessage();
		msg.what = category;
		msg.obj = sender;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Switches on the category codes this page acts on; every other category is ignored. All
	 * branches return true, so the message counts as handled.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			byte[] data = null;
			switch (msg.what) {
			// Refreshes both alarm checkboxes from the device's current flags and enables them for
			// editing.
			case 18:
				emailCheck.setChecked(device.isEmailAlert());
				eventNotifyCheck.setChecked(device.isEventNotify());
				emailCheck.setEnabled(true);
				eventNotifyCheck.setEnabled(true);
				break;
			// Admin authentication reply. RECEIVE_AUTH_RESP only cancels the timer and is never
			// stored, so the inner switch still sees the state held while waiting.
			case 48:
				setState(State.RECEIVE_AUTH_RESP);
				Bundle bundle = msg.getData();
				if (bundle != null)
					data = bundle.getByteArray("data");
				if (data == null)
					break;
				switch (state) {
				case QUERY_ADMIN_PSW_SENDING:
					// A zero first byte means accepted. If the typed password was the default, a
					// change dialog opens instead of advanced settings.
					if (data[0] == 0) {
						if(checkPendingPassword())
							return true;
						openAdvancedSetting();
						setState(State.QUERY_ADMIN_PSW_WAS_READY);
					} else {
						// On rejection, a zero second byte is handled as a wrong password: saved
						// auto-login data is reset and the password is asked again. Any other
						// value is handled as locked by another user. For example, {1,0} asks
						// again and {1,1} stops.
						if(data[1] == 0x00) {
							Toast.makeText(ActivitySetting.this, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
							settingHelper.initAutoLoginParameters(ActivitySetting.this);
							queryAdminPassword();
							setState(State.QUERY_ADMIN_PSW_WAS_WRONG);
						} else {
							Toast.makeText(ActivitySetting.this, R.string.toast_adv_set_locked_by_other_user, Toast.LENGTH_SHORT).show();
							setState(State.QUERY_ADMIN_PSW_WAS_LOCK);
						}
					}					
					break;
				// An auth reply that comes while the change dialog is open sets the state back to
				// START.
				case MODIFY_ADMIN_PSW:
					setState(State.START);
					break;
				}
				break;
			// Password-change reply. The shape is the same: a zero first byte is success.
			case 50:
				bundle = msg.getData();
				if (bundle != null)
					data = bundle.getByteArray("data");
				if (data == null)
					break;
				switch (state) {
				case MODIFY_ADMIN_PSW_SENDING:
					if (data[0] == 0) {
						Toast.makeText(ActivitySetting.this, R.string.toast_change_success, Toast.LENGTH_SHORT).show();
						// Waits 1 s so the success toast can be seen before advanced settings
						// open.
						new CountDownTimer(1000, 100) {
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								openAdvancedSetting();
							}
						}.start();
						setState(State.START);
					} else {
						// After a failed change the lock is released, and no advanced page opens.
						unlockAdminPassword();
						Toast.makeText(ActivitySetting.this, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
					}
					break;
				// Replies that come outside a change request only show a toast, with no state
				// change.
				default:
					{
						if(data[0] == 0) {
							Toast.makeText(ActivitySetting.this, R.string.toast_change_success, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivitySetting.this, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
				break;
			// Sent by the Wi-Fi enabling thread in wifiLongClickListener once the radio has left
			// the enabling state.
			case 1001:
				{
					// close progressDialog
					if (wifiProgressDialog != null && wifiProgressDialog.isShowing()) {
						wifiProgressDialog.dismiss();
					}
				}
				break;
			}
			return true;
		}			
	});
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="layout manager methods">
	private void findViews() {
		cancelButton =  findViewById(R.id.btn_cancel);		
		saveButton =  findViewById(R.id.btn_save);
		searchButton =  findViewById(R.id.btn_search);
		advanceButton = findViewById(R.id.btn_advance);
		scanQrButton = findViewById(R.id.btn_scan_qrcode);
		backButton = findViewById(R.id.btn_Back);
		
		titleText = findViewById(R.id.text_Title);
		camNameEdit =  findViewById(R.id.cam_name);
		devIdEdit =  findViewById(R.id.dev_id1);
		viewPwdEdit =  findViewById(R.id.view_pwd);
		eventNotifyCheck =  findViewById(R.id.check_event_notify);

		emailCheck =  findViewById(R.id.check_email);
		
		// The email checkbox is shown only when this string resource's text equals the class's
		// simple name.
		if(getString(R.string.set_email_alert_in).equals(TAG)) {
			emailCheck.setVisibility(View.VISIBLE);
		} else {
			emailCheck.setVisibility(View.GONE);
		}
		
		emailRow = findViewById(R.id.TableRow_email);
		eventNotifyRow = findViewById(R.id.TableRow_eventnotify);
	}

	/**
	 * Hides the optional rows and buttons first, then shows the ones the action and the device's
	 * features allow. An action other than the two handled keeps the defaults.
	 */
	private void initViewState() {						
		// Initialize default visibility of items		
		emailRow.setVisibility(View.GONE);
		eventNotifyRow.setVisibility(View.GONE);
		advanceButton.setVisibility(View.GONE);
		scanQrButton.setVisibility(View.GONE);

		if(action.equals("edit_device")) {
			titleText.setText(R.string.settings);
			advanceButton.setVisibility(View.VISIBLE);

			// Obtain P2PDev object, and initial editText content or device features. 
			try {
				// Out-of-range indexes leave device null and the Advanced button disabled, instead
				// of throwing.
				if(deviceIndex >= 0 && deviceIndex < ActivityMain.deviceList.size()) {	
					device = ActivityMain.deviceList.get(deviceIndex);							
							
					camNameEdit.setText(device.getCam_name());		
					devIdEdit.setText(device.getDev_id1());
					viewPwdEdit.setText(device.getView_pwd());
					// deviceInfo is built whenever device is set, so the support checks further
					// down can use it.
					deviceInfo  = new ModelHelperSDK(device.getModelOfDevInfo());
					if(device.isConnected())
						advanceButton.setEnabled(true);
					else
						advanceButton.setEnabled(false);
				}
				else {
					advanceButton.setEnabled(false);	
				}
			}
			catch(Exception ex) {
				String msg = "Exception:" + ex.getMessage();
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				dialog = new MessageDialog(ActivitySetting.this);
				dialog.setMessage(msg);
				dialog.setPositiveButton(getText(R.string.btn_ok), new OnClickListener() {
					@Override
	    			public void onClick(View v) {			    		
						dialog.dismiss();
					}	
				});
				dialog.show();
			}
			// Alarm settings can only be edited on a connected device. Otherwise the checkboxes
			// are disabled, and the save listener then skips sending alarm flags.
			if(device != null && device.isConnected()) {
				emailCheck.setChecked(device.isEmailAlert());
				eventNotifyCheck.setChecked(device.isEventNotify());
				device.regRecvIOCtrlListener(this);
				if(!device.isOvSerial()){			
					// Sends the on/off request with the first argument true and zero flags; the
					// return value is only printed.
					int i = device.sendIOCtrl_on_off(true, (byte) 0, (byte) 0, false);
					System.out.println("  sendIOCtrl_on_off(get,.)=" + i);
				}
				// The email row and the Advanced button follow the model's reported features,
				// overriding the visibility set earlier.
				if(deviceInfo.isSupportEmailNotify()) {
					emailRow.setVisibility(View.VISIBLE);
				}
				else {
					emailRow.setVisibility(View.GONE);
				}
				
				if(deviceInfo.isSupportAdvancedSetting()) {
					advanceButton.setVisibility(View.VISIBLE);
				}
				else {
					advanceButton.setVisibility(View.GONE);
				}
				
			}
			else {	
				emailCheck.setEnabled(false);
				eventNotifyCheck.setEnabled(false);
			}
		} else if(action.equals("add_device")) {
			// A new device has no connection yet, so the alarm checkboxes stay disabled and the QR
			// scan button is offered.
			titleText.setText(R.string.add_existing_device);
			emailCheck.setEnabled(false);
			eventNotifyCheck.setEnabled(false);
			scanQrButton.setVisibility(View.VISIBLE);
		}
	}

	protected void bindListeners() {
		saveButton.setOnClickListener(saveClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
		advanceButton.setOnClickListener(advanceClickListener);
		searchButton.setOnClickListener(searchClickListener);
		searchButton.setOnLongClickListener(wifiLongClickListener);
		scanQrButton.setOnClickListener(scanClickListener);
		// Not every layout has a back button, so it is bound only when present.
		if(backButton != null)
			backButton.setOnClickListener(backClickListener);	
	}

	/**
	 * Blocks a second search click while startQrScan is running. It is cleared as soon as
	 * DidScanDialog.search() returns.
	 */
	private boolean qrScanning = false;
	private View.OnClickListener searchClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(qrScanning)
				return;
			qrScanning = true;
			startQrScan();
		}
	};
	
	
	private  WifiManager wifiManager = null;
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	private View.OnLongClickListener wifiLongClickListener=new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) { 
			// Uses the application context for the Wi-Fi service, so the manager does not hold
			// this activity.
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager.isWifiEnabled()) {
				// With Wi-Fi on, a dialog lists the access points from scanSoftAP, and tapping one
				// joins that network.
				View view = View.inflate(ActivitySetting.this, R.layout.search_dev, null);
				dialog = new MessageDialog(ActivitySetting.this);
				dialog.setTitle("Search Wi-Fi AP");
				dialog.setView(view);

				final ListView listView = view.findViewById(R.id.lstSearchResult);
				// The adapter reads the scanResults field on each call, so assigning a new list
				// here or in the "again" button, then notifying, is enough to refresh.
				scanResults = settingHelper.scanSoftAP(wifiManager);
				final WifiListAdapter listAdapter = new WifiListAdapter(dialog.getLayoutInflater());
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						WifiConfiguration wifiConfig = new WifiConfiguration();  
						// WifiConfiguration expects the SSID in double quotes.
						wifiConfig.SSID = "\"" + scanResults.get(position).SSID + "\"";
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
						String defaultPassword = "12345678";
						// A key of 64 or more hex characters is set raw; anything else is quoted
						// as a passphrase. The fixed key here is shorter than 64 characters, so it
						// is quoted.
						if(defaultPassword.matches("[0-9A-Fa-f]{64,}")) {  
							wifiConfig.preSharedKey = defaultPassword;
						} else {  
							wifiConfig.preSharedKey = "\"" + defaultPassword + "\"";  
						}  
						
						// Update an existing network, otherwise add it
						int netId = wifiManager.updateNetwork(wifiConfig);					
						// If updateNetwork gives a negative id, the config is added as a new
						// network. Either way the current network is dropped, and the chosen one
						// is enabled and reconnected.
						if (netId >= 0) { 	
							wifiManager.disconnect(); 
							if (wifiManager.enableNetwork(netId, true)) {  
								wifiManager.reconnect();    
							}
						} else {  
							netId = wifiManager.addNetwork(wifiConfig);  		
							wifiManager.disconnect();
							if(netId >= 0) {
								if (wifiManager.enableNetwork(netId, true)) {							
									wifiManager.reconnect();										
								}
							}
						}
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();
					}
				});
	
				// search again
				dialog.setNeutralButton(getResources().getString(R.string.btn_again), new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						scanResults = settingHelper.scanSoftAP(wifiManager);
						listAdapter.notifyDataSetChanged();
					}
				}, false);
				
				// return
				dialog.setPositiveButton(getResources().getString(R.string.btn_back), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				// With Wi-Fi off, the radio is switched on from a background thread that checks
				// every 100 ms until it is no longer enabling. No list is shown this time, so the
				// user has to long-press again.
				wifiProgressDialog = ProgressDialog.show(ActivitySetting.this, "Turn-on WiFi device", "Wait turn-on WiFi device, please try again later.");
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						wifiManager.setWifiEnabled(true);
						while (wifiManager.getWifiState() ==  WifiManager.WIFI_STATE_ENABLING) {
							try {
								Thread.currentThread().sleep(100);
							} catch (InterruptedException e) {
								;
							}
						}
						handler.sendEmptyMessage(1001);
					}
				});
				thread.start();
			}
			return true;
		}
	};
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelSetting();
		}
	};
	
	/**
	 * The "back_to_main" flag is set only for a manual add; a LAN-search add (layout style 1)
	 * cancels without it.
	 */
	private void cancelSetting() {
		Intent intent = new Intent();
		if (action.equals("add_device") && layoutStyle != 1)
			intent.putExtra("back_to_main", true);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	private View.OnClickListener advanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryAdminPassword();
		}
	};

	private void openAdvancedSetting() {
		Intent i = new Intent();
		i.putExtra("P2PDev_index", deviceIndex);
		// Devices with isOvSerial open ActivityScSettingAdvanced. All others open
		// ActivitySettingAdvanced. Request code 10 must match onActivityResult.
		if ((device != null)&&device.isOvSerial()) {
			i.setClass(ActivitySetting.this, ActivityScSettingAdvanced.class);
		} else {
			i.setClass(ActivitySetting.this, ActivitySettingAdvanced.class);
		}
		startActivityForResult(i, 10);
	}
	
	/**
	 * Called before the setup wizard dialog so the keyboard does not cover it.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Uses the pending password only once and clears it. It returns true only when the password
	 * equals the default resource, and in that case it has already opened the change dialog.
	 */
	private boolean checkPendingPassword() {
		boolean modifyPassword = false;
		if (pendingAdminPassword != null) {
			String defaultPassword = getString(R.string.device_default_admin_psw);
			String currentPassword = pendingAdminPassword;
			pendingAdminPassword = null;
			if (currentPassword.equals(defaultPassword)) {
				modifyPassword = true;
				changeAdminPassword();
			}
		}
		return modifyPassword;
	}

	//<editor-fold defaultstate="collapsed" desc="Click listener">
	private void unlockAdminPassword() {
		// Does nothing when no device is loaded, as when adding.
		if (device != null) {
			device.snedAuthenticateAdminPasswordUnlock();
		}
	}

	/**
	 * Needs device to be non-null; onResume checks this before calling.
	 */
	private void refreshViewPwd() {
		viewPwdEdit.setText(device.getView_pwd());	
	}
	
    private OnClickListener backClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			onBackPressed();			
		}
	};
	
	private void startQrScan() {
		DidScanDialog dialog = new DidScanDialog(this);
		dialog.setFilterEnabled(getResources().getBoolean(R.bool.camera_did_filter_enable));
		// A device picked in the dialog fills the DID field through fillDevId, so a LAN-style page
		// locks the fields again.
		dialog.setOnDeviceSelectedListener(result -> fillDevId(result.getDevId()));
		this.dialog = dialog.search();
		qrScanning = false;
	}
	
	private OnClickListener scanClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The scan result comes back in onActivityResult under IntentIntegrator.REQUEST_CODE.
			IntentIntegrator integrator = new IntentIntegrator(ActivitySetting.this);
			integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
		}		
	};
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// User input verification
			String camName = camNameEdit.getText().toString().trim();
			// The DID is trimmed and upper-cased before it is checked, so "abc…" and "ABC…" are
			// the same.
			String devId = devIdEdit.getText().toString().trim().toUpperCase(Locale.getDefault());
			// A null result means validateInput has already shown the reason.
			String did = validateInput(camName, devId);
			if(did == null)
				return;

			// add_device: check whether the device ID already exists
			if(action.equals("add_device")) {
				// Stops the add if any stored device already has this DID, compared
				// case-insensitively.
				for(P2PDev tempDevice : ActivityMain.deviceList) {
					if(tempDevice.getDev_id1().equalsIgnoreCase(did)) {
						if (dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
						final MessageDialog errorDialog = new MessageDialog(ActivitySetting.this);
						errorDialog.setTitle(getText(R.string.tips));
						errorDialog.setMessage(getText(R.string.tips_same_did));
						errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
						errorDialog.setPositiveButton(getText(R.string.btn_ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();								
							}
						});
						dialog = errorDialog.show();
						
						return;
					}
				}
				
				device = new P2PDev();
			}

			String title = null;
			
			StringBuffer bufMsg = new StringBuffer();
			
			if(action.equals("edit_device")) {
				bufMsg.append(getText(R.string.comfirm_update_system));
			}
			else if(action.equals("add_device")) {				
				bufMsg.append(getText(R.string.comfirm_save_system));
			}
					
			if(action.equals("edit_device")) {				
				title = getText(R.string.update).toString();
			}
			else if(action.equals("add_device")) {				
				title =  getText(R.string.Save).toString();
			}
						
			// Setting save
			device.setCam_name(camName);
			// A reconnect is flagged only when the DID or view password really changes. Saving a
			// renamed camera alone leaves needReconnect false.
			if(!device.getDev_id1().equals(did)) {
				device.setDev_id1(did);
				needReconnect = true;
			}
			if(!device.getView_pwd().equals(viewPwdEdit.getText().toString())) {
				device.setView_pwd(viewPwdEdit.getText().toString());
				needReconnect = true;
			}
			
			if (dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			dialog = new MessageDialog(ActivitySetting.this);
			dialog.setTitle(title);
			dialog.setMessage(bufMsg);
			dialog.setNegativeButton(getResources().getString(R.string.btn_no), null);
			dialog.setPositiveButton(getResources().getString(R.string.btn_yes), new OnClickListener() {
				@Override
				public void onClick(View v) {  
					// The alarm Settings
					if(emailCheck.isEnabled() && eventNotifyCheck.isEnabled()) {						
						if((device.isEmailAlert() != emailCheck.isChecked()) || device.isEventNotify() != eventNotifyCheck.isChecked()) {
							int email_open = emailCheck.isChecked() ? 1 : 0;
							int alarm_open = eventNotifyCheck.isChecked() ? 1 : 0;							
							device.sendIOCtrl_on_off(false, (byte)email_open, (byte)alarm_open, device.isEmailWithJPEG());	
						}
					}
					
					// Saved first, so the new device stays whether its wizard is set up or skipped.
					resultIndex = settingHelper.updateDatabase(ActivitySetting.this, device, camName, action, ActivityMain.deviceList, deviceIndex);

					// After adding the device, display the SensorCam wizard page
					if(action.equals("add_device") && device.isOvSerial()) {
						if(device.isSetupWizardSupported()) {
							showSetupWizard(camName);
							return;
						}
					}
											
					returnResult();
				}
			});

			dialog.show();
		}
	};
	//</editor-fold>

	private void fillDevId(String did) {
		// A null DID, for example a missing search extra, leaves the fields unchanged.
		if(did == null)
			return;
		this.devIdEdit.setText(did);
		
		// For a LAN-found device the DID, the default password and the scan button are locked and
		// greyed out, so the found values cannot be edited.
		if(layoutStyle == 1) {
			int color = ContextCompat.getColor(this, R.color.abus_grey);
			devIdEdit.setEnabled(false);
			devIdEdit.setTextColor(color);
			viewPwdEdit.setText(R.string.device_default_admin_psw);
			viewPwdEdit.setEnabled(false);
			viewPwdEdit.setTextColor(color);
			scanQrButton.setEnabled(false);
			if(scanQrButton instanceof ImageView) {
				ImageViewCompat.setImageTintList((ImageView)scanQrButton, ColorStateList.valueOf(color));
			}
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="State methods">
	private enum State {
		START,
		
		QUERY_ADMIN_PSW,
		QUERY_ADMIN_PSW_SENDING,
		QUERY_ADMIN_PSW_WAS_CANCEL,
		QUERY_ADMIN_PSW_WAS_TIMEOUT,
		QUERY_ADMIN_PSW_WAS_READY,
		QUERY_ADMIN_PSW_WAS_LOCK,
		QUERY_ADMIN_PSW_WAS_WRONG,
		
		MODIFY_ADMIN_PSW,
		MODIFY_ADMIN_PSW_SENDING,

		RECEIVE_AUTH_RESP
	}

	private void setState(State state) {
		// RECEIVE_AUTH_RESP is never stored, so the handler can still read the state it was
		// waiting in.
		if (state != State.RECEIVE_AUTH_RESP) {
			this.state = state;
		}
		
		switch (state) {
		case QUERY_ADMIN_PSW_SENDING:
			// Starts the timer only when the progress dialog is not already up, so sending again
			// does not restart the 10 s count.
			if (!connectingDialog.isShowing()) {
				passwordTimer.start();
				connectingDialog.show();
			}
			break;
			
		case QUERY_ADMIN_PSW_WAS_CANCEL:
		case QUERY_ADMIN_PSW_WAS_TIMEOUT:
			if (connectingDialog != null && connectingDialog.isShowing()) {
				passwordTimer.cancel();
				connectingDialog.dismiss();
			}
			// Cancel and timeout always release the device's admin lock, even when no dialog was
			// showing.
			unlockAdminPassword();
			break;
			
		case RECEIVE_AUTH_RESP:
			passwordTimer.cancel();
			break;
			
		// Every other state, QUERY_ADMIN_PSW included, just closes the progress dialog and stops
		// its timer.
		default:
			if (connectingDialog != null && connectingDialog.isShowing()) {
				passwordTimer.cancel();
				connectingDialog.dismiss();
			}			
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="PasswordTimer">
	private class PasswordTimer extends CountDownTimer {
		private boolean verbose = true;
		private boolean debug = false;
		private String tag = TAG + "." + PasswordTimer.class.getSimpleName();
		
		public PasswordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Any reply that arrived first has already changed or cancelled the state, so only a
			// query still sending is timed out.
			switch (state) {
			case QUERY_ADMIN_PSW_SENDING:
				Toast.makeText(ActivitySetting.this, R.string.Timeout, Toast.LENGTH_SHORT).show();
				setState(State.QUERY_ADMIN_PSW_WAS_TIMEOUT);
				break;
			}			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Logs only when both flags are true; with debug false the ticks are silent.
			if (verbose && debug) Log.v(tag, "onTick(): " + millisUntilFinished);
		}
	}
	//</editor-fold>

	private boolean isKnownPrefix(final String did) {
		return did.startsWith("CGSN") || did.startsWith("DGSN")
			|| did.startsWith("CGLE") || did.startsWith("DGLE")
			|| did.startsWith("CGLA") || did.startsWith("DGLA");
	}
	
	//<editor-fold defaultstate="collapsed" desc="WifiListAdapter">
	private class WifiListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WifiListAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return scanResults.size();
		}

		@Override
		public Object getItem(int position) {
			return scanResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows and their cached TextView instead of searching the layout
			// again.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_dev_result, null);
				holder = new ViewHolder();
				holder.ssidText = (TextView) convertView.findViewById(R.id.did);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.ssidText.setText(scanResults.get(position).SSID);
			return convertView;
		}

		public final class ViewHolder {
		 	public TextView ssidText;
		}
	}

	//</editor-fold>
	
	//
	// After the device for the first time to add success,
	// the default display wizard page
	//
	private int wizardLayoutFor(P2PDev device) {
		// Devices reporting isDdv get their own wizard layout.
		return device.isDdv() ? R.layout.skip_wizard_rvdp : R.layout.skip_wizard;
	}

	/**
	 * Checks the name, the DID's presence, its minimum length of 15, then its format, showing the
	 * first failure and returning null. For example, a 10-character DID shows the 15-character
	 * message. A valid DID is returned after didChecker.encode.
	 */
	private String validateInput(String camName, String devId) {
		Log.d(TAG, "checkUserInputFormat: ");
		
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		final MessageDialog errorDialog = new MessageDialog(ActivitySetting.this);
		errorDialog.setTitle(getText(R.string.tips));
		errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
		errorDialog.setPositiveButton(getText(R.string.btn_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();								
			}
		});
		
		// The shared error dialog becomes the current dialog, so its OK button closes it through
		// the dialog field.
		this.dialog = errorDialog;
		int minDidLen = 15;
		if(camName.length() <= 0) {
			errorDialog.setMessage(getText(R.string.tips_input_camname));
			errorDialog.show();
			return null;
		} 

		if(devId.length() <= 0) {
			errorDialog.setMessage(getText(R.string.tips_input_devid));
			errorDialog.show();
			return null;
		}

		if(devId.length() < minDidLen) {
			errorDialog.setMessage(getText(R.string.tips_did_15_char));
			errorDialog.show();
			return null;
		}

		// AppConfig.skipDidCheck turns off only the format check; the empty and length checks
		// still apply.
		if (!AppConfig.skipDidCheck && !didChecker.isValid(devId)) {
			errorDialog.setMessage(getText(R.string.tips_invalid_did));
			errorDialog.show();
			return null;
		}
		
		return didChecker.encode(devId.getBytes());
	}
	
	private void queryAdminPassword() {
		// With auto-login enabled and its flag saved, the stored password is sent at once.
		// Otherwise the user is asked.
		boolean isAutoLogin = getResources().getBoolean(R.bool.support_auto_login);
		if(isAutoLogin && settingHelper.getFlagAutoLoginStatus(this)) {
			settingHelper.sendAdminPassword(settingHelper.getAdminPassword(ActivitySetting.this));
			setState(State.QUERY_ADMIN_PSW_SENDING);
		} else {
			AuthAdminPasswordDialog passwordDialog = new AuthAdminPasswordDialog(ActivitySetting.this);
			passwordDialog.setDefaultPassword(getString(R.string.device_default_admin_psw));
			passwordDialog.setShowAutoLogin(isAutoLogin);
			passwordDialog.setOnAuthListener(new AuthAdminPasswordDialog.OnAuthListener() {
				@Override
				public void onAuthenticated(String password, boolean saveLogin) {
					// A negative return means sending failed: an error dialog shows, saved
					// auto-login data is reset and no waiting starts.
					int chl = settingHelper.sendAdminPassword(password);
					if (chl >= 0) {
						// Set only on this manual path, so a stored auto-login password never
						// triggers the change prompt.
						pendingAdminPassword = password;
						if(saveLogin) {
							settingHelper.saveAutoLoginParameters(ActivitySetting.this, true, password);
						}
						setState(State.QUERY_ADMIN_PSW_SENDING);
					} else {
						if (dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}
						dialog = new MessageDialog(ActivitySetting.this);
						dialog.setMessage(getText(R.string.toast_fail_send_admin_passwd));
						dialog.setIcon(android.R.drawable.ic_dialog_alert);
						dialog.setPositiveButton(getText(R.string.btn_ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();								
							}
						});
						dialog.show();
						settingHelper.initAutoLoginParameters(ActivitySetting.this);
					}
				}
			});
			this.dialog = passwordDialog;

			passwordDialog.setTitle(getString(R.string.dialog_AuthAdminPasswd));
	        passwordDialog.show();
	        
			// Waiting for the user's input: the default branch closes any progress dialog but
			// starts no timer.
			setState(State.QUERY_ADMIN_PSW);
		}
	}
	
	private void changeAdminPassword() {
		showChangeAdminPassword();
		// Set after the dialog is shown, so a late auth reply in this state sets the state back to
		// START.
		setState(State.MODIFY_ADMIN_PSW);
	}
	
	private void showChangeAdminPassword() {
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		// The enhanced-rule resource takes priority. Without it, a DID with a known prefix gets
		// the first judgment level, and all others get the default.
		PasswordDialogType adminPasswordLevel = PasswordDialogType.ADMIN_DEFAULT;
		
		if(getResources().getBoolean(R.bool.enhance_password_rule)) {
			adminPasswordLevel = PasswordDialogType.ADMIN_JUDGMENT2;
		} else {
			if (isKnownPrefix(device.getDev_id1()))
				adminPasswordLevel = PasswordDialogType.ADMIN_JUDGMENT1;
		}
		
		AdminPasswordDialog dialog = new AdminPasswordDialog(this, adminPasswordLevel);
		dialog.setPasswordChangeListener(new PasswordChangeListener() {
			@Override
			public void onPasswordChanged(String oldPassword, String newPassword) {
				settingHelper.setAdminPassword(oldPassword, newPassword);
				setState(State.MODIFY_ADMIN_PSW_SENDING);
			}

			@Override
			public void onDismiss() {
				// Closing the dialog without submitting a change releases the admin lock. Once a
				// change is sent, the reply handler handles the lock.
				if (state != State.MODIFY_ADMIN_PSW_SENDING) {
					unlockAdminPassword();
				}
			}
		});
		dialog.setDefaultOldPassword(true);
		dialog.setShowOldPasswordLayout(false);
		this.dialog = dialog.show();
	}

	/**
	 * Stores the passed string, the device's DID and its view password in SensorCamWizardHelper
	 * for the wizard activity to use.
	 */
	private void showSetupWizard(String did) {
		hideKeyboard();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(wizardLayoutFor(device), null);
		SensorCamWizardHelper.setDeviceUid(did);
		SensorCamWizardHelper.setDevId(device.getDev_id1());
		SensorCamWizardHelper.setViewPwd(device.getView_pwd());
		dialog = new MessageDialog(this);
		dialog.setView(view);
		// Setup opens the first guide page and closes this page, without returning a result to the
		// caller.
		dialog.setPositiveButton(getText(R.string.btn_setup), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isOvSerial",device.isOvSerial());
				intent.setClass(ActivitySetting.this, FirstGuideOnActivity.class);
				startActivity(intent);
				finish();
			}
		});
		dialog.setNegativeButton(getText(R.string.btn_skip), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip clears the wizard data and brings up ActivityMain with "add_camera",
				// clearing the activities above it.
				SensorCamWizardHelper.clear(ActivitySetting.this);
				Intent intent = new Intent();
				intent.setClass(ActivitySetting.this, ActivityMain.class);
				intent.putExtra("add_camera", true);               
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);	
				finish();
			}
		});
		// Not cancelable, so only Setup or Skip can close it.
		dialog.setCancelable(false);
		dialog.show();
	}
}
