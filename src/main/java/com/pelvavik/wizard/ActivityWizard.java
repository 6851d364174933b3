/*
 * Runs a multi-page wizard that adds a camera to the app's device list. The user scans for nearby
 * access points whose SSID starts with HD- or SensorCam-, picks one, and the activity joins that
 * AP and runs a LAN search to learn the device ID. It then either changes the camera's default
 * password and sets its Wi-Fi, or offers a setup guide. The current position is held in step,
 * which setStep records and showStep or showPreviousStep act on; each step's displayedChild picks
 * a page of the ViewAnimator that populatePages fills. WifiScanTimer drives the search,
 * DeviceCallbackHandler turns P2P callbacks into later steps, and other add methods return through
 * onActivityResult.
 */
package com.pelvavik.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.general.CountDownTimer;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.P2PDevData;
import com.lorsatec.sdk.p2p.device.P2PDevHandler;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSetWifiReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_SWifiAp;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.ActivitySetting;
import com.velvalia.main.AppConfig;
import com.velvalia.main.ToastUtil;
import com.velvalia.main.DeviceIdChecker;
import com.velvalia.main.MessageDialog;
import com.velvalia.main.LoadingDialog;
import com.sensorcam.wizard.FirstGuideOnActivity;
import com.sensorcam.wizard.SensorCamWizardHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ActivityWizard extends Activity {

	/**
	 * Pages in the order populatePages adds them to the ViewAnimator, so index i here becomes
	 * child i there; the displayedChild values 0 to 6 in WizardStep depend on this order.
	 */
	private static final int[] pageLayouts = {
			R.layout.setting_wizard_page_add_device,
			R.layout.setting_wizard_page_manual_selection,
			R.layout.activity_sc_first_guide_on,
			R.layout.setting_wizard_page_searching_device,
			R.layout.setting_wizard_page_found_device,
			R.layout.setting_wizard_page_device_has_in_the_list,
			R.layout.setting_wizard_page_found_no_device
	};
	
	/**
	 * Wizard states. displayedChild is the ViewAnimator child to show. Steps whose value lies
	 * outside 0 to pageLayouts.length-1 (for example -1, or 7 to 11 when there are 7 pages) only
	 * run an action or open a dialog, because showStep switches pages only for in-range values.
	 */
	private enum WizardStep {
		START(-1, -1),
		ADD_DEVICE(0, pageLayouts[0]),
		MANUAL_SELECTION(1, pageLayouts[1]),
		SC_FIRST_GUIDE(2,pageLayouts[2]),
		SEARCHING_WIFI_DIRECT(3, pageLayouts[3]),
		FOUND_WIFI_DIRECT(4, pageLayouts[4]),
		DEVICE_HAS_IN_LIST(5, pageLayouts[5]),
		FOUND_NO_WIFI_DIRECT(6, pageLayouts[6]),
		CHOOSE_IPC_SC_DIALOG(7,-1),
		CHANGE_DEVICE_PASSWD(8, -1),
		SELECT_WIFI_AP_MODE(9, -1),
		GET_DEVICE_WIFI_LIST(10, -1),
		CHANGE_DEVICE_WIFI(11,-1),
		SEARCHING_LAN(-1, -1),
		FOUND_LAN(-1, -1),
		FOUND_NO_LAN(-1, -1),
		SUCCESS(-1, -1),
		EXIT(-1, -1);
		public final int displayedChild;

		private WizardStep(int displayedChild, int layoutId) {
			this.displayedChild = displayedChild;
		}
	};

	/**
	 * Read by onBackPressed to choose where Back leads; it is written only through setStep, so a
	 * showStep call without setStep leaves it unchanged.
	 */
	private WizardStep step = WizardStep.START;
	
	private ViewAnimator pageAnimator;
	// the following ViewGroup references locate the ViewAnimator's pages,
	// which are inflated from the layouts in pageLayouts
	private ViewGroup addDevicePage;
	private ViewGroup manualSelectionPage;
	private ViewGroup foundDevicePage;
	private ViewGroup foundNoDevicePage;
	private ViewGroup deviceInListPage;
	
	/**
	 * Text field on the manual selection page that receives the SSID picked from the scan dialog;
	 * nextClickListener refuses to go on while it is blank.
	 */
	private EditText ssidInput = null;
	private LoadingDialog progressDialog = null;
	private MessageDialog dialog;
	
			
	private ConnectivityManager connectivityManager = null;
	private WifiManager wifiManager = null;
	private ScanResultReceiver scanReceiver = new ScanResultReceiver();
	private IntentFilter scanResultFilter = new IntentFilter(
			WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	/**
	 * The running search countdown, or null. It is nulled when the timer finds a device and when
	 * Back cancels it.
	 */
	private WifiScanTimer scanTimer = null;
	/**
	 * AP chosen from the last scan, either automatically when only one result survives the filter
	 * or by tapping it in the dialog. WifiScanTimer copies it when constructed, and showStep reads
	 * its SSID for the found, already-listed, dialog, Wi-Fi and success steps.
	 */
	private ScanResult targetAp = null;
	/**
	 * Last device examined by the LAN search; its ID is used by the password dialog to connect and
	 * by the skip dialog to set up the web controller.
	 */
	private SearchLAN_Result lanDevice = null;
	
	private String deviceDid =null;
	/**
	 * Password to store with the device and to send in sendPasswordChange; set by the password
	 * dialog or from the result of another add method.
	 */
	private String devicePassword =null;
	
	/**
	 * Replaced by a new P2PDev on every connectDeviceWithPassword call.
	 */
	private P2PDev device = null;
	/**
	 * AP list reported by the device; spinner positions in showWifiApSettings index directly into
	 * it, so both must hold the same entries in the same order.
	 */
	private ArrayList<Ex_SWifiAp> wifiApList = new ArrayList<Ex_SWifiAp>();
	private ArrayAdapter<String> wifiSpinnerAdapter = null;
	private DeviceCallbackHandler deviceHandler = null;
	/**
	 * When true, the connected callback starts a password change. Paths that already know the
	 * device's own password, or that receive callback 22, set it to false.
	 */
	private boolean needsPasswordCheck = true;
	
	private WifiSearchClickListener searchClickListener = new WifiSearchClickListener();
	private View.OnClickListener nextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DebugName.Debug(DebugName.WIZARD, "onClickNext",
					"ActivityWizard",
					"onClickNext editCameraSsid = "+ssidInput+"\n mTargetAP="+targetAp);
			// Whitespace-only input counts as empty, so a field of spaces still gives the
			// please-choose toast.
			if(ssidInput.getText().toString().trim().equals("")){
				Toast.makeText(ActivityWizard.this, getText(R.string.please_choose_a_device), Toast.LENGTH_SHORT).show();				
			}else{
				// The search can only run against an AP picked from a scan; text typed without a
				// pick leaves targetAp null and leads to the no-device page.
				if(targetAp!=null){
					// 30 s total with a tick every 2 s gives up to 15 ticks of connect-and-search
					// before onFinish shows the no-device page.
					scanTimer = new WifiScanTimer(30 * 1000, 2 * 1000);
					scanTimer.start();
					setStep(WizardStep.SEARCHING_WIFI_DIRECT);
					showStep(WizardStep.SEARCHING_WIFI_DIRECT);
					// Clearing the field means the next press needs a fresh pick from a new scan.
					ssidInput.setText("");
				}else{
					setStep(WizardStep.FOUND_NO_WIFI_DIRECT);
					showStep(WizardStep.FOUND_NO_WIFI_DIRECT);
				}
			}
			
		}
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Request code 1 routes the menu's answer through the case 1 branch of onActivityResult.
	 */
	private View.OnClickListener addWifiCameraListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// go to the add-device method selection screen
			Intent intent = new Intent(ActivityWizard.this,ActivityAddDeviceMenu.class);
			intent.putExtra("Type", ActivityAddDeviceMenu.AddDeviceMenuType.WIFI_CAMERA);
			startActivityForResult(intent, 1);
		}
	};

	private View.OnClickListener addBatteryCameraListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// go to the add-device method selection screen
			Intent intent = new Intent(ActivityWizard.this,ActivityAddDeviceMenu.class);
			intent.putExtra("Type", ActivityAddDeviceMenu.AddDeviceMenuType.BATTERY_CAMERA);
			startActivityForResult(intent, 1);		
		}
	};
	
	/**
	 * SEARCHING_LAN has no page (displayedChild -1), so only the step is recorded before
	 * ActivitySetting opens; its answer also comes back under request code 1.
	 */
	private View.OnClickListener lanSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setStep(WizardStep.SEARCHING_LAN);
			Intent intent = new Intent(ActivityWizard.this, ActivitySetting.class);
			intent.putExtra("action", "add_device");
			startActivityForResult(intent, 1);
		}
	};
	
	/**
	 * CHOOSE_IPC_SC_DIALOG has no page of its own, so showStep only opens the password or skip
	 * dialog for the found AP.
	 */
	private View.OnClickListener foundDeviceListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setStep(WizardStep.CHOOSE_IPC_SC_DIALOG);
			showStep(WizardStep.CHOOSE_IPC_SC_DIALOG);
		}
	};
	
	
	/**
	 * EXIT unregisters the device callbacks and finishes the activity via disconnectDevice.
	 */
	private View.OnClickListener exitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setStep(WizardStep.EXIT);
			showStep(WizardStep.EXIT);
		}
	};
	

	/**
	 * Set as the listener of every incoming page animation. Only the searching page holds the
	 * scanning image, so on other pages both callbacks find nothing and do nothing; when found,
	 * the frame animation is reset to its first frame at start and started at the end.
	 */
	private Animation.AnimationListener scanAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			ImageView scanningImage = findScanningImage(pageAnimator
					.getCurrentView());
			if (scanningImage != null) {
				Drawable drawable = scanningImage.getDrawable();
				((AnimationDrawable) drawable).selectDrawable(0);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ImageView scanningImage = findScanningImage(pageAnimator
					.getCurrentView());
			if (scanningImage != null) {
				Drawable drawable = scanningImage.getDrawable();
				// start next scan's animation
				((AnimationDrawable) drawable).start();
			}
		}

	};

	/**
	 * Set as the listener of every outgoing page animation; it stops the frame animation when the
	 * transition starts and rewinds it to the first frame when it ends.
	 */
	private Animation.AnimationListener stopAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			ImageView scanningImage = findScanningImage(pageAnimator
					.getCurrentView());
			if (scanningImage != null) {
				Drawable drawable = scanningImage.getDrawable();
				// stop finished scan's animation
				((AnimationDrawable) drawable).stop();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ImageView scanningImage = findScanningImage(pageAnimator
					.getCurrentView());
			if (scanningImage != null) {
				Drawable drawable = scanningImage.getDrawable();
				((AnimationDrawable) drawable).selectDrawable(0);
			}
		}

	};
	

	
	/**
	 * A null data returns before anything else, including the super call. Under request code 1,
	 * success with add_method 1002 or 2 connects with the returned credentials and saves the
	 * device; a cancel either passes back_to_main on to the caller or returns to the first page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data==null){
			return;
		}
		switch(requestCode){
		case 1:
			if(resultCode==RESULT_OK){//Success
				// The incoming data is forwarded to this activity's caller unchanged before the
				// connection starts.
				if(data.getIntExtra("add_method", 0)==1002){//LAN search succeeded
					setResult(RESULT_OK,data);
					// The camera's own password comes back too, so connecting must not start a
					// password change either.
					this.needsPasswordCheck = false;
					String deviceDID = data.getStringExtra("NewDeviceDID");
					String devicePWD = data.getStringExtra("NewDevicePwd");
					
					// The device is saved only when both values are present and non-empty;
					// otherwise the activity just exits.
					if(deviceDID!=null&&!deviceDID.isEmpty()&&devicePWD!=null&&!devicePWD.isEmpty()){
						this.deviceDid = deviceDID;
						this.devicePassword = devicePWD;
						this.connectDeviceWithPassword(deviceDID, devicePWD);
						// With targetAp null on this path, SUCCESS names the device from the DID:
						// for example a DID of X-12345-Y gives the name HD-12345.
						showStep(WizardStep.SUCCESS);
					}

					showStep(WizardStep.EXIT);
					
				}else if(data.getIntExtra("add_method", 0)==2){//manual input succeeded
					this.needsPasswordCheck = false;
					deviceDid = data.getStringExtra("NewDeviceDID");
					devicePassword = data.getStringExtra("NewDevicePwd");	
					//设置Did和Password
					this.connectDeviceWithPassword(deviceDid, devicePassword);
					showStep(WizardStep.SUCCESS);
					showStep(WizardStep.EXIT);
				}
					
			}else if(resultCode==RESULT_CANCELED){//add canceled，返回本页面
				// back_to_main passes the cancel on to this activity's caller and closes the
				// wizard; any other cancel shows the first page again.
				if(data.getBooleanExtra("back_to_main", false)){
					this.setResult(RESULT_CANCELED,data);
					showStep(WizardStep.EXIT);
					finish();
				}else{
					this.setStep(WizardStep.ADD_DEVICE);
					this.showPreviousStep(WizardStep.ADD_DEVICE);
				}
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * START and ADD_DEVICE leave the activity; the search, found, not-found and already-listed
	 * steps stop the countdown and any LAN search thread, then return to the first page; other
	 * steps change nothing.
	 */
	@Override
	public void onBackPressed() {
		switch (step) {
		case START:
		case ADD_DEVICE: {
			setStep(WizardStep.EXIT);
			showPreviousStep(WizardStep.EXIT);
			super.onBackPressed();
		}
			break;
		case MANUAL_SELECTION: {
			setStep(WizardStep.ADD_DEVICE);
			showPreviousStep(WizardStep.ADD_DEVICE);
		}
			break;
		case FOUND_WIFI_DIRECT:
		case FOUND_NO_WIFI_DIRECT: {
			// Stopping the thread and cancelling the timer first keeps a later tick or search
			// result from switching the page after Back.
			if(scanTimer!=null){
				scanTimer.stopSearchTask();
				scanTimer.cancel();
				scanTimer=null;}
			setStep(WizardStep.ADD_DEVICE);
			showPreviousStep(WizardStep.ADD_DEVICE);
		}
			break;
		case DEVICE_HAS_IN_LIST: {
			if(scanTimer!=null){
				scanTimer.stopSearchTask();
				scanTimer.cancel();
				scanTimer=null;
			}
			setStep(WizardStep.ADD_DEVICE);
			showPreviousStep(WizardStep.ADD_DEVICE);
		}
			break;
		case SEARCHING_WIFI_DIRECT: {
			if(scanTimer!=null){
				scanTimer.stopSearchTask();
				scanTimer.cancel();
				scanTimer=null;
			}
			setStep(WizardStep.ADD_DEVICE);
			showPreviousStep(WizardStep.ADD_DEVICE);
		}
			break;
		default:
		}
		// Every Back press ends by reporting RESULT_CANCELED, including steps the switch does not
		// handle.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Order matters: the animator must be found before populatePages fills it, and pages must
	 * exist before bindPageClicks, which skips any page whose reference is still null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStep(WizardStep.START);
		setContentView(R.layout.setting_wizard);
		findPageAnimator();
		this.populatePages();
		this.bindPageClicks();
	}

	/**
	 * Existing children are removed first, so the children are exactly the inflated pages in
	 * pageLayouts order. Pages are recognised by their root view id; the searching page is not
	 * kept and the guide page matches no case, so neither gets click handlers.
	 */
	private void populatePages() {
		LayoutInflater inflater = this.getLayoutInflater();
		pageAnimator.removeAllViews();
		for (int i = 0, size = pageLayouts.length; i < size; ++i) {
			View child = inflater.inflate(pageLayouts[i], null);
			pageAnimator.addView(child);
			// identify each page by the id of its layout root
			switch (child.getId()) {
			case R.id.rlSettingWizardPageAddDevice:
				addDevicePage = (ViewGroup) child;
				break;
			case R.id.rlSettingWizardPageManualSelection:
				manualSelectionPage = (ViewGroup) child;
				ssidInput = (EditText) manualSelectionPage.findViewById(R.id.editCameraSsid);
				break;
			case R.id.rlSettingWizardPageSearchingDevice:
				ViewGroup searchingDevicePage = (ViewGroup) child;

				break;
			case R.id.rlSettingWizardPageFoundDevice:
				foundDevicePage = (ViewGroup) child;
				break;
			case R.id.rlSettingWizardPageDeviceHasInTheList:
				deviceInListPage = (ViewGroup) child;
				break;
			case R.id.rlSettingWizardPageFoundNoDevice:
				foundNoDevicePage = (ViewGroup) child;
				break;
			default:
			}
		}
	}

	/**
	 * The found-no-device reconnect button shares the add-device Wi-Fi listener, so both open the
	 * add-device menu.
	 */
	private void bindPageClicks() {
		if (addDevicePage != null) {
			addDevicePage.findViewById(R.id.imgBack).setOnClickListener(backClickListener);
			addDevicePage.findViewById(R.id.ivSettingWizardPageAddDeviceTipsSearchWifiDirect)
				.setOnClickListener(addWifiCameraListener);
			addDevicePage.findViewById(R.id.ivSettingWizardPageAddBatteryCameraKit)
				.setOnClickListener(addBatteryCameraListener);
		}

		if (manualSelectionPage != null) {
			manualSelectionPage.findViewById(R.id.btnSettingWizardPageManualSelectionSearchSsid)
				.setOnClickListener(searchClickListener);
			manualSelectionPage.findViewById(R.id.ivSettingWizardPageManualSelectionNext)
				.setOnClickListener(nextClickListener);
		}

		if (foundDevicePage != null) {
			foundDevicePage.findViewById(R.id.ivSettingWizardPageFoundDeviceToLiveView)
				.setOnClickListener(foundDeviceListener);
		}
		if (foundNoDevicePage != null) {
			foundNoDevicePage.findViewById(R.id.ivSettingWizardPageFoundNoDeviceMenualSearch)
				.setOnClickListener(lanSearchListener);
			foundNoDevicePage.findViewById(R.id.ivSettingWizardPageFoundNoDeviceToReconnect)
				.setOnClickListener(this.addWifiCameraListener);
		}
		
		if(deviceInListPage!=null){
			deviceInListPage.findViewById(R.id.ivSettingWizardPageDeviceInTheListToMain)
				.setOnClickListener(exitListener);
			deviceInListPage.findViewById(R.id.ivSettingWizardPageDeviceInTheListMenualSearch)
				.setOnClickListener(lanSearchListener);
		}
	}
	
	/**
	 * The old-password row and rule hints are hidden since the device still has its default
	 * password. OK checks in order: both fields filled, not the default password (ignoring case),
	 * both equal, at most 32 bytes; each failure shows a toast and keeps the dialog. On success it
	 * connects to the LAN-found device with the default password, and the connected callback then
	 * sends the change.
	 */
	private void showChangePasswordDialog(){
		LayoutInflater inflate = LayoutInflater.from(ActivityWizard.this);
		View contentView = inflate.inflate(R.layout.modify_dev_passwd,null);
		final LinearLayout layoutInputOldPassword = (LinearLayout)contentView.findViewById(R.id.layoutOldPassword);
		final EditText edtNewPassword = (EditText)contentView.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText)contentView.findViewById(R.id.edtConfirmPassword);
		LinearLayout linoutJudgmentCondition = (LinearLayout)contentView.findViewById(R.id.linoutPasswordJudgmentCondition);
		
		//隐藏旧密码输入框以及提示判断条件
		linoutJudgmentCondition.setVisibility(View.GONE);
		layoutInputOldPassword.setVisibility(View.GONE);
		
		MessageDialog dialog =new MessageDialog(this);
		dialog.setTitle(getText(R.string.dialog_ModifyDevPasswd));
		dialog.setView(contentView);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getText(R.string.btn_ok),new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String newPWD = edtNewPassword.getText().toString();
				String confirmPWD = edtConfirmPassword.getText().toString();
				
				if(newPWD.length()==0||confirmPWD.length()==0){
					Activity activity = ActivityWizard.this;
					ToastUtil.show(activity, activity.getText(R.string.tips_all_field_can_not_empty).toString());
					return;
				}
				// the default password may not be kept
				if(newPWD.equalsIgnoreCase(getString(R.string.device_default_security_psw))){
					Activity activity = ActivityWizard.this;
					ToastUtil.show(activity, activity.getText(R.string.tips_fail_set_password).toString());
					return;
				}
				if(!newPWD.equals(confirmPWD)){
					Activity activity = ActivityWizard.this;
					ToastUtil.show(activity, activity.getText(R.string.tips_new_passwords_do_not_match).toString());
					return;
				}
				// the new password must fit its 32-byte field
				if(newPWD.getBytes().length>32){
					Activity activity = ActivityWizard.this;
					ToastUtil.show(activity, activity.getText(R.string.tips_fail_set_password).toString());
					return;
				}
				devicePassword = newPWD;
				// This loading dialog is dismissed by sendPasswordChange when the command is
				// accepted.
				progressDialog = new LoadingDialog(ActivityWizard.this, 60,R.string.tips_setting_wizard_connecting_to_device, null);
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The default password is used to connect because the change itself is only sent
				// once the connection reports in.
				connectDevice(lanDevice.getDevId());
			}
		});
		dialog.show();
	}
	

	
	/**
	 * Plays the backward animations and shows the step's page; when the first page is already
	 * displayed it does nothing and returns false.
	 */
	private boolean showPreviousStep(WizardStep step) {
		if (pageAnimator.getDisplayedChild() == 0)
			return false;
		pageAnimator.setInAnimation(this, R.anim.setting_wizard_prev_for_in);
		pageAnimator.setOutAnimation(this, R.anim.setting_wizard_prev_for_out);
		pageAnimator.getInAnimation().setAnimationListener(scanAnimationListener);
		pageAnimator.getOutAnimation().setAnimationListener(stopAnimationListener);
		pageAnimator.setDisplayedChild(step.displayedChild);
		return true;
	}
	
	private void findPageAnimator() {
		pageAnimator = (ViewAnimator) findViewById(R.id.viewAnimatorSettingWizard);
	}
	
	
	/**
	 * Runs the step's action first, then switches to its page with forward animations when
	 * displayedChild is between 0 and pageLayouts.length-1. SUCCESS and EXIT both end in
	 * disconnectDevice, which finishes the activity.
	 */
	private void showStep(WizardStep step){
		switch(step){
		case FOUND_WIFI_DIRECT:
			View tvName = foundDevicePage.findViewById(R.id.tvSettingWizardPageFoundDeviceName);
			if(tvName instanceof TextView){
				//search found
				((TextView) tvName).setText(getString(R.string.setting_wizard_page_found_device_hint)+targetAp.SSID);
			}
			break;
		case DEVICE_HAS_IN_LIST:
			tvName = deviceInListPage.findViewById(R.id.tvSettingWizardPageDeviceInTheListName);
			if(tvName instanceof TextView){
				//search found
				((TextView) tvName).setText(getString(R.string.setting_wizard_page_found_device_hint)+targetAp.SSID);
			}
			break;
		case CHOOSE_IPC_SC_DIALOG:
			// HD- access points go straight to the password change; any other name, such as a
			// SensorCam- AP, gets the setup-or-skip dialog.
			if(this.isHdDevice(targetAp.SSID)){
				//disable the skip
				showChangePasswordDialog();
			}else{
				// offer the setup guide or skip it
				showSkipWizardDialog(targetAp.SSID);
			}
			break;
		case CHANGE_DEVICE_PASSWD:
			this.sendPasswordChange();
			break;
		case SELECT_WIFI_AP_MODE:
			// The nested call shows the next step at once; since both steps are out of page range,
			// the page does not change.
			setStep(WizardStep.GET_DEVICE_WIFI_LIST);
			showStep(WizardStep.GET_DEVICE_WIFI_LIST);
			break;
		case GET_DEVICE_WIFI_LIST:
			// request the device's Wi-Fi AP list
			progressDialog = new LoadingDialog(ActivityWizard.this, 60,R.string.tips_setting_wizard_connecting_to_device, null);
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Sends command 27 with first byte 0; the device's answer arrives as callback 28,
			// which moves on to CHANGE_DEVICE_WIFI.
			sendWifiSetupCommand(device, 0);				
			break;
		case CHANGE_DEVICE_WIFI:
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The loading dialog opened for the list request is closed before the Wi-Fi dialog
			// opens.
			this.showWifiApSettings(targetAp.SSID, devicePassword);
			
			break;
		case SUCCESS:{
			ScanResult peer = targetAp;
			String devName;
			if(peer!=null){
				devName = peer.SSID;
			}else{
				// Takes the part between the first and second hyphen of the DID; a DID without a
				// hyphen would throw here.
				devName = "HD-"+deviceDid.split("-")[1]; 
			}

			//save camera did, name and password into information
			String devicePwd = devicePassword;
			// Without a chosen password the device is saved with the default one.
			if(devicePwd==null){
				devicePwd = this.getResources().getString(R.string.device_default_security_psw);
			}
			CameraRecordSaver saver = new CameraRecordSaver();
			device.setCam_name(devName);
			device.setView_pwd(devicePwd);
			
			// A duplicate DID gives -1, which is still placed into the result intent as
			// P2PDev_index.
			int index = addDeviceToList(devName,saver);
			//通知 Activity更新
			Intent intent = getIntent();
			intent.putExtra("P2PDev_index", index);
			intent.putExtra("needToCountdown", true);
			ActivityWizard.this.setResult(RESULT_OK, intent);
			disconnectDevice();
			break;
		}
		case EXIT:
			disconnectDevice();

		}
		if(pageAnimator!=null){
			pageAnimator.setInAnimation(this, R.anim.setting_wizard_next_for_in);
			pageAnimator.setOutAnimation(this, R.anim.setting_wizard_next_for_out);
			pageAnimator.getInAnimation().setAnimationListener(scanAnimationListener);
			pageAnimator.getOutAnimation().setAnimationListener(stopAnimationListener);
			if(step.displayedChild<pageLayouts.length&&step.displayedChild>-1)
				pageAnimator.setDisplayedChild(step.displayedChild);
		}
	}
	
	// sends the default password (bytes 0-31) and the new password (bytes 32-63)
	private void sendPasswordChange(){
		// Nothing is sent without a device. Command 21 is sent with a 64-byte buffer; a positive
		// return counts as success and closes the loading dialog from the password dialog.
		if(device!=null)
		{
			if(!device.isConnected()){
				Toast.makeText(this, getString(R.string.tips_setting_wizard_connecting_lost), Toast.LENGTH_SHORT).show();
				return;
			}
			// Fixed 64-byte layout: the default password goes in bytes 0-31 and the new one in
			// bytes 32-63, zero-padded. The dialog refuses a new password longer than 32 bytes.
			// A default longer than 32 bytes runs into the second field.
			byte[] senBuf = new byte[64];
			Arrays.fill(senBuf, (byte) 0);
			byte[] temp = this.getString(R.string.device_default_security_psw).getBytes();
			System.arraycopy(temp, 0, senBuf, 0, temp.length);
			temp = devicePassword.getBytes();
			System.arraycopy(temp, 0, senBuf, 32, temp.length);
			if(device.sendIOCtrl_outer(21, senBuf, senBuf.length)>0 ){
				Toast.makeText(this, getText(R.string.change_password_success), Toast.LENGTH_SHORT).show();
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			else
			{
				Toast.makeText(this, getText(R.string.change_password_fail), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Looks for the scanning image inside any page view and returns null when the page has none or
	 * the view is null.
	 */
	private ImageView findScanningImage(View textView) {
		if (textView == null)
			return null;
		View view = textView.findViewById(R.id.ivSettingWizardPageSearchingScanning);
		if (view instanceof ImageView)
			return (ImageView) view;
		return null;
	}

	/**
	 * Only records the step; a page or action change needs a separate showStep call.
	 */
	private void setStep(WizardStep step) {
		this.step = step;
	}
	
	/**
	 * DIDs are compared ignoring case against every saved device; on a match nothing is saved, a
	 * toast is shown and -1 is returned, otherwise the saver's result is returned.
	 */
	private int addDeviceToList(String devName, CameraRecordSaver saver){
		for(P2PDev dev:ActivityMain.deviceList){
			if(dev.getDev_id1().equalsIgnoreCase(device.getDev_id1())){
				Toast.makeText(this, getText(R.string.tips_same_did), Toast.LENGTH_SHORT).show();
				return -1;
			}
		}
		return saver.saveDevice(this, device, devName, "add_device", ActivityMain.deviceList, -1);
	}

	//connect to device
	private void connectDevice(String devId){
		connectDeviceWithPassword(devId, getString(R.string.device_default_security_psw));
	}

	/**
	 * Each call creates a new handler and device, so earlier ones are no longer referenced here.
	 * Both listeners are registered before startConn(0), so callbacks raised by the connection
	 * attempt reach the handler.
	 */
	private void connectDeviceWithPassword(String devID,String devPWD){
		deviceHandler = new DeviceCallbackHandler();
		device = new P2PDev();
		device.setDev_id1(devID);
		// A null or empty password falls back to the default one.
		devPWD = devPWD==null||devPWD.isEmpty()?getString(R.string.device_default_security_psw):devPWD;
		device.setView_pwd(devPWD);
		device.assembleUID();
		device.regAVListener(deviceHandler);
		device.regRecvIOCtrlListener(deviceHandler);
		device.startConn(0);
	}
	
	/**
	 * Finishes the activity even when no device was ever created.
	 */
	private void disconnectDevice(){
		if(device!=null){
			device.unregAVListener(deviceHandler);
			device.unregRecvIOCtrlListener(deviceHandler);
		}
		finish();
	}

	//search device's AP
	private boolean startWifiScan(ScanResultListener callback) {
		progressDialog = new LoadingDialog(ActivityWizard.this, 60,R.string.tips_scanning, null);
		progressDialog.setCancelable(false);
		progressDialog.show();
		wifiManager = (WifiManager) this.getApplicationContext()
				.getSystemService(
						this.getApplicationContext().WIFI_SERVICE);
		if (wifiManager == null)
			return false;
		this.registerReceiver(scanReceiver, scanResultFilter);
		scanReceiver.setListener(callback);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();
		return true;
	}
	
	/**
	 * Shows surviving APs by SSID. A tap writes the SSID into the input (only when it differs) and
	 * records the AP as targetAp; cancelling leaves targetAp null, because the search click
	 * cleared it, so Next then leads to the no-device page.
	 */
	private void showScanResultDialog(final List<ScanResult> results){
		View scanResultView = View.inflate(this, R.layout.search_dev, null);
		ListView lv_scan_result = (ListView)scanResultView.findViewById(R.id.lstSearchResult);
		ArrayAdapter<ScanResult> arrayAdapter = new ArrayAdapter<ScanResult>(ActivityWizard.this,
				android.R.layout.simple_list_item_1,
				results) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				textView.setText(results.get(position).SSID);
				textView.setTextColor(Color.BLACK);
				textView.setBackgroundColor(Color.WHITE);
				return view;
			}
		};	
		lv_scan_result.setAdapter(arrayAdapter);
		
		dialog = new MessageDialog(this);
		dialog.setTitle(getText(R.string.device_ap_scanning_result));
		dialog.setView(scanResultView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setNegativeButton(getText(R.string.btn_cancel), null);
		dialog.show();
		
		lv_scan_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				String item = results.get(position).SSID;
				if (!item.equals(ssidInput.getText().toString()))
					ssidInput.setText(item);
				//record AP infos real selected
				targetAp = results.get(position);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Prefix check is case-sensitive, so hd-01 does not match.
	 */
	private boolean isHdDevice(String oriname){
		if(oriname.startsWith("HD-"))
			return true;		
		return false;
	}
	
	/**
	 * Detaches the listener and unregisters the receiver so each scan is handled once, and closes
	 * the scanning dialog. No results shows the no-device page, exactly one is chosen
	 * automatically and starts the search countdown, and more than one opens the choice dialog.
	 */
	private boolean handleScanResults(List<ScanResult> results){
		scanReceiver.setListener(null);
		unregisterReceiver(scanReceiver);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
 
		DebugName.Debug(DebugName.WIZARD, "stopScanning",
				"ActivityWizard",
				"\n my AP List = "+results+"\n size = "+results.size());
		
		if (results == null || results.size() == 0) {
			setStep(WizardStep.FOUND_NO_WIFI_DIRECT);
			showStep(WizardStep.FOUND_NO_WIFI_DIRECT);
		} else {
			if (results.size() == 1) {
				targetAp = results.get(0);
				scanTimer = new WifiScanTimer(30 * 1000, 2 * 1000);
				scanTimer.start();
				setStep(WizardStep.SEARCHING_WIFI_DIRECT);
				showStep(WizardStep.SEARCHING_WIFI_DIRECT);
			} else {
				showScanResultDialog(results);
			}
		}
		return true;
	}
	
	/**
	 * Each tick first reports a result found by the LAN search, then otherwise tries to join the
	 * target AP and start a search. The flags are set from the search thread's listener and read
	 * on the next tick. The AP is copied at construction, so a later pick does not change a
	 * running search.
	 */
	private class WifiScanTimer extends CountDownTimer {

		private boolean foundCamera = false;
		private boolean deviceInDb = false;
		private LanSearchThread searchTask;
		/**
		 * Counts attempts to add the target network; checkWifiConnection stops adding once it
		 * exceeds 5.
		 */
		private int retryCount = 0;
		private ScanResult targetAp = null;
		public WifiScanTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.targetAp = ActivityWizard.this.targetAp;
		}

		@Override
		public void onFinish() {
			setStep(WizardStep.FOUND_NO_WIFI_DIRECT);
			showStep(WizardStep.FOUND_NO_WIFI_DIRECT);
			stopSearchTask();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(deviceInDb){
				setStep(WizardStep.DEVICE_HAS_IN_LIST);
				showStep(WizardStep.DEVICE_HAS_IN_LIST);
				// Clearing the activity's reference means Back no longer tries to cancel this
				// finished timer.
				ActivityWizard.this.scanTimer=null;
				stopSearchTask();
				cancel();
				return;
			}
			if (foundCamera) {
				setStep(WizardStep.FOUND_WIFI_DIRECT);
				showStep(WizardStep.FOUND_WIFI_DIRECT);
				ActivityWizard.this.scanTimer=null;
				stopSearchTask();
				cancel();
			} else {
				checkWifiConnection();
			}
			
		}
		
		/**
		 * Asks a running thread to stop; always returns true.
		 */
		private boolean stopSearchTask(){
			if(searchTask!=null){
				searchTask.requestStop(true);
			}
			return true;
		}
		
		/**
		 * Compares the current SSID with the target after removing quotes, since the reported SSID
		 * can be wrapped in quotes: "HD-1234" with quotes matches HD-1234. When on the AP with
		 * Wi-Fi connected and no search running, a LAN search starts; when not on the AP, the
		 * network is added again, up to the retry limit.
		 */
		private boolean checkWifiConnection() {
			wifiManager = (WifiManager) ActivityWizard.this.getApplicationContext()
					.getSystemService(
							ActivityWizard.this.getApplicationContext().WIFI_SERVICE);
			connectivityManager = (ConnectivityManager) ActivityWizard.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (wifiManager == null || connectivityManager == null)
				return false;
			String currentSsid = wifiManager.getConnectionInfo().getSSID();
			String targetSsid = targetAp.SSID;
			// This string is passed to addWifiNetwork as the password for the target AP.
			String targetBssid = ActivityWizard.this.getString(R.string.device_default_wifi_direct_ap_psw);
			if (currentSsid.replaceAll("\"", "").equals(targetSsid.replaceAll("\"", ""))) {
				// connected
				NetworkInfo netInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The null check keeps later ticks from starting a second search; onSearchFinished
				// resets it so a following tick can search again.
				if (netInfo.isConnected() && this.searchTask==null) {
					// network connected
					searchTask = new LanSearchThread();
					searchTask.setListener(new LanSearchThread.LanSearchListener(){

						@Override
						public void onDevicesFound(
								LinkedList<SearchLAN_Result> pList) {
							DatabaseHelper db = new DatabaseHelper(ActivityWizard.this);
							for (int i = 0; i < pList.size(); i++) {
								lanDevice = pList.get(i);
								DeviceIdChecker checker = new DeviceIdChecker();
								if(AppConfig.enabled||checker.isValidId(ActivityWizard.this.lanDevice.getDevId())){
									try {
										// a device already saved in the database is reported separately
										if(db.querySystemName(ActivityWizard.this.lanDevice.getDevId())!=null){
											deviceInDb = true;
											searchTask.requestStop(true);
											return;
										}
										foundCamera = true;
										searchTask.requestStop(true);
										return;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						@Override
						public void onSearchFinished() {
							searchTask=null;
						}
						
					});
					searchTask.setSearchTime(10, 50, 5000);
					searchTask.start();
				}
			} else {
				// With the count starting at 0, networks are added at counts 0 through 5, six
				// attempts, and the seventh tick stops; addWifiNetwork can reset the count to 0,
				// which allows further attempts.
				if(this.retryCount>5){
					return true;
				}
				addWifiNetwork(targetAp.SSID, targetAp.BSSID, targetBssid);
				this.retryCount++;
			}
			return true;
		}
		
		/**
		 * The SSID is wrapped in quotes; a password of exactly 64 hex digits is used as a raw key,
		 * anything else as a quoted passphrase. When addNetwork fails (-1) on the attempt at count
		 * 5, the count resets and the system Wi-Fi settings open so the user can join by hand.
		 */
		private boolean addWifiNetwork(String ssid, String bssid, String password) {
			wifiManager = (WifiManager) ActivityWizard.this.getApplicationContext()
					.getSystemService(
							ActivityWizard.this.getApplicationContext().WIFI_SERVICE);
			if (wifiManager == null)
				return false;
			WifiConfiguration config = new WifiConfiguration();
			config.BSSID = bssid;
			config.SSID = "\"" + ssid + "\"";
			config.status = WifiConfiguration.Status.ENABLED;
			if (password.matches("[0-9A-Fa-f]{64}")) {
				config.preSharedKey = password;
			} else {
				config.preSharedKey = "\"" + password + "\"";
			}
			int networkId = wifiManager.addNetwork(config);
			boolean result = false;
			if (networkId > -1) {
				result = wifiManager.enableNetwork(networkId, true);
			} else if(networkId==-1){
				if(this.retryCount==5){
					this.retryCount=0;
					ActivityWizard.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			}
			// The single & evaluates both sides, so reconnect runs even when enabling the network
			// failed.
			return wifiManager.reconnect() & result;
		}

	}

	/**
	 * Filters the scan list in place: entries with an SSID shorter than 3 characters, without an
	 * HD- or SensorCam- prefix, or equal to a saved device's DID are removed. The index moves only
	 * when an entry is kept, because removal shifts the rest down; for example ab, Home, HD-1 and
	 * an already saved HD-2 leave only HD-1.
	 */
	private final class ScanResultReceiver extends BroadcastReceiver {

		private ScanResultListener listener;

		public void setListener(ScanResultListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// wifiManager is set by startWifiScan before the receiver is registered.
			if (wifiManager == null)
				return;
			List<ScanResult> mScanResults = wifiManager.getScanResults();
			// keep only HD- and SensorCam- access points not yet in the device list
			for(int i = 0; i< mScanResults.size();){
				ScanResult scanResult = mScanResults.get(i);
				if(scanResult.SSID.length()<3){
					mScanResults.remove(scanResult);
					continue;
				}else{
					if(!isHdDevice(scanResult.SSID)&&!isSensorCamDevice(scanResult.SSID)){
						mScanResults.remove(scanResult);
						continue;
					}else{
						boolean saved = false;
						for(P2PDev dev:ActivityMain.deviceList){
							if(scanResult.SSID.equals(dev.getDev_id1())){
								saved = true;
							}
						}
						if(saved){
							mScanResults.remove(scanResult);
						}else{
							i++;
						}
					}
				}
			}
			// The listener is called even when nothing survives the filter, so handleScanResults
			// runs for this scan.
			if (mScanResults != null
					&& listener instanceof ScanResultListener) {
				listener.onScanResults(mScanResults);
			}
		}

	}
	
	private boolean isSensorCamDevice(String name){
		if(name.startsWith("SensorCam-"))
			return true;
		return false;
	}

	
	/**
	 * Receives video frames and connection callbacks for the device created in
	 * connectDeviceWithPassword and turns callback codes into wizard steps.
	 */
	@SuppressLint("HandlerLeak")
	private class DeviceCallbackHandler extends P2PDevHandler {

		/**
		 * Frames are kept only when the device is marked for a real picture; the snapshot is
		 * stored and a message with what 5210 is posted to getHandler().
		 */
		@Override
		public void updateVFrame(Bitmap vBmp, Object obj) {			
			P2PDev dev = (P2PDev)obj;
			if(!dev.isGetRealPic())
				return;
			dev.setSnapshot(vBmp);
			
			Message message = getHandler().obtainMessage();
			message.what = 5210;
			message.obj = obj;
			getHandler().sendMessage(message);
		}

		@Override
		public void onCallback(P2PDevData.Callback callback) {
			switch(callback.getCode()){
			
			// Clears the password check and moves on to requesting the device's AP list.
			case 22:
				ActivityWizard.this.needsPasswordCheck = false;
				setStep(WizardStep.SELECT_WIFI_AP_MODE);
				showStep(WizardStep.SELECT_WIFI_AP_MODE);
				break;
			case 28:// the device's Wi-Fi AP list
				// The dialog is opened before the data is applied because showWifiApSettings
				// creates wifiSpinnerAdapter; the list is then replaced and the adapter refilled
				// with trimmed SSIDs, so the spinner shows the fresh list.
				setStep(WizardStep.CHANGE_DEVICE_WIFI);
				showStep(WizardStep.CHANGE_DEVICE_WIFI);
				byte[] data = callback
						.getData();
				wifiApList.clear();
				wifiApList.addAll(Ex_SWifiAp
						.getListFromData(data, false));
				wifiSpinnerAdapter.clear();
				for (int i = 0; i < wifiApList.size(); ++i) {
					wifiSpinnerAdapter.add(new String(wifiApList.get(i).ssid)
							.trim());
				}
				wifiSpinnerAdapter.notifyDataSetChanged();
				break;
			case 5009:// connected
				// Only paths that left the flag true, such as the password dialog, start the
				// password change here.
				if (ActivityWizard.this.needsPasswordCheck) {
					setStep(WizardStep.CHANGE_DEVICE_PASSWD);
					showStep(WizardStep.CHANGE_DEVICE_PASSWD);
				}
				break;
			case 5001:
			case 5003:
			case 5004:
			case 5005:
				// Of these codes only 5004 stops the connection; 5001, 5003 and 5005 are ignored.
				if (callback.getCode() == 5004) {
					if (device != null)
						device.stopConn(true);
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * A click clears the previous pick and starts a scan with this same object as listener; the
	 * filtered results go straight to handleScanResults.
	 */
	private class WifiSearchClickListener implements View.OnClickListener,
			ScanResultListener {

		private List<ScanResult> scanResults = null;
		@Override
		public void onClick(View v) {
			scanResults = null;
			targetAp = null;
			startWifiScan(searchClickListener);
		}

		@Override
		public void onScanResults(List<ScanResult> results) {
			scanResults = results;
			handleScanResults(scanResults);
		}

	}
	
	private interface ScanResultListener {
		void onScanResults(List<ScanResult> results);
	}
	
	/**
	 * Builds an 8-byte zeroed buffer whose first byte is isModify and sends it as command 27;
	 * returns what sendIOCtrl_outer returns.
	 */
	private int sendWifiSetupCommand(P2PDev device, int isModify) {
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0);
		data[0] = (byte) isModify;
		return device.sendIOCtrl_outer(27,
				data, data.length);
	}
	
	// lets the user choose the Wi-Fi AP the device should join
	private void showWifiApSettings(String SSID,String Password){
		DebugName.Debug(DebugName.WIZARD, "startModifyWiFiAP",
				"ActivityWizard", "m_wifiList size ="
						+ wifiApList.size());
		final Spinner spinWiFiSSID;
		final TextView tvWiFiSignal, tvWiFiSecurity;
		final EditText etWiFiPassword;
		final CheckBox cbShowHiddenPassword;
		View view = View.inflate(this,
				R.layout.manage_device_wifi, null);
		dialog = new MessageDialog(this);
		dialog.setTitle(getResources().getString(
				R.string.dialog_ManagWiFiNetworks));
		dialog.setView(view);
		dialog.setCanceledOnTouchOutside(false);
		spinWiFiSSID = (Spinner) view
				.findViewById(R.id.spinWiFiSSID);
		tvWiFiSignal = (TextView) view.findViewById(R.id.tvWiFiSignal);
		tvWiFiSecurity = (TextView) view
				.findViewById(R.id.tvWiFiSecurity);
		etWiFiPassword = (EditText) view
				.findViewById(R.id.etWiFiPassword);
		cbShowHiddenPassword = (CheckBox) view
				.findViewById(R.id.cbShowHiddenPassword);

		int wifiSize = 0;
		wifiSize = wifiApList.size();
		String[] ssid = new String[wifiSize];
		for (int i = 0; i < ssid.length; i++) {
			ssid[i] = new String(wifiApList.get(i).ssid).trim();
		}
		wifiSpinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				new ArrayList<String>(Arrays.asList(ssid)));

		wifiSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinWiFiSSID.setAdapter(wifiSpinnerAdapter);
		spinWiFiSSID
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Ex_SWifiAp info = wifiApList.get(position);
						String enctype = null;
						// enctype values 0 to 6 map to the fixed labels below; any other value
						// shows the localized unknown text.
						switch (info.enctype) {
						case 0:
							enctype = "Invalid";
							break;
						case 1:
							enctype = "None";
							break;
						case 2:
							enctype = "WEP";
							break;
						case 3:
							enctype = "WPA TKIP";
							break;
						case 4:
							enctype = "WPA AES";
							break;
						case 5:
							enctype = "WPA2 TKIP";
							break;
						case 6:
							enctype = "WPA2 AES";
							break;
						default:
							enctype = ActivityWizard.this.getText(R.string.Unknown).toString();
							break;
						}
						tvWiFiSecurity.setText(enctype);
						tvWiFiSignal.setText(info.signal + " %");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		float density = ActivityWizard.this.getResources()
				.getDisplayMetrics().density;
		// Adds 5 dp of left padding, for example 10 px at a density of 2.0.
		int lm = cbShowHiddenPassword.getPaddingLeft()
				+ (int) (density * 5);// 指定文字框间的边距为5
		cbShowHiddenPassword.setPadding(lm,
				cbShowHiddenPassword.getPaddingTop(),
				cbShowHiddenPassword.getPaddingRight(),
				cbShowHiddenPassword.getPaddingBottom());
		cbShowHiddenPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecked masks the password; checked shows it as plain text.
						if (!isChecked) {
							etWiFiPassword
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						} else {
							etWiFiPassword
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						}
					}
				});
		dialog.setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String passWord = etWiFiPassword.getText()
								.toString();
						// escape XML special characters in the password
						char quoteChar = '"';
						String quote = String.valueOf(quoteChar);
						String passWord1 = "";
						int count = passWord.length();
						// Each character is checked on its own. For example, "a<b&c" becomes
						// "a&lt;b&amp;c" before it is turned into bytes.
						for (int i = 0; i < count; i++) {
							String tmp = passWord.substring(i, i + 1);
							if (tmp.equals("<")) {
								tmp = "&lt;";
							} else if (tmp.equals(">")) {
								tmp = "&gt;";
							} else if (tmp.equals("&")) {
								tmp = "&amp;";
							} else if (tmp.equals("'")) {
								tmp = "&apos;";
							} else if (tmp.equals(quote)) {
								tmp = "&quot;";
							}
							// Characters not in the list are copied unchanged.
							passWord1 += tmp;
						}
						passWord = passWord1;
						// With an empty spinner the position is -1, info stays null and the fail
						// toast is shown.
						int selected = spinWiFiSSID.getSelectedItemPosition();
						Ex_SWifiAp info = selected < 0 ? null : wifiApList
								.get(selected);
						if (device != null && !device.isConnected()) {
							Toast.makeText(ActivityWizard.this,
									getString(R.string.tips_setting_wizard_connecting_lost),
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (device != null && info != null
								&& device.getConnInfo() >= 5009) {
							byte[] passWordbyte = passWord.getBytes();
							byte[] wifiSend = Ex_IOCTRLSetWifiReq.toBytes(
									info.ssid, info.mode, info.enctype,
									passWordbyte);
							device.sendIOCtrl_outer(29,
									wifiSend, wifiSend.length);
							setStep(WizardStep.EXIT);
							// SUCCESS saves the device and finishes; the recorded step is EXIT.
							showStep(WizardStep.SUCCESS);
						} else {
							Toast.makeText(ActivityWizard.this, "fail...",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog.setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		dialog.setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling records and shows EXIT, which unregisters the device
						// callbacks and finishes the activity.
						setStep(WizardStep.EXIT);
						showStep(WizardStep.EXIT);
					}
				});
		dialog.show();
	}
	
	/**
	 * Both buttons fill the same web controller with the camera name, the LAN-found device ID and
	 * the default Wi-Fi direct password, then finish. Setup opens the first-guide activity; skip
	 * marks the guide as shown and opens the main activity on top of a cleared stack with
	 * reconnect requested.
	 */
	private void showSkipWizardDialog(final String cameraName){
		LayoutInflater inflate = LayoutInflater.from(this);
		View contentView = inflate.inflate(R.layout.skip_wizard, null);
		MessageDialog dialog = new MessageDialog(this);
		dialog.setView(contentView);
		dialog.setCancelable(false);
		
		dialog.setPositiveButton(getText(R.string.btn_setup),new View.OnClickListener() {	
			@Override
			public void onClick(View clickedView) {
				JswOmgWebController webController = JswOmgWebController.getWebController(ActivityWizard.this, "ABUS");
				webController.setName(cameraName);
				webController.setDid(lanDevice.getDevId());
				webController.setPassword(getString(R.string.device_default_wifi_direct_ap_psw));
				Intent intent = new Intent();
				intent.setClass(ActivityWizard.this, FirstGuideOnActivity.class);
				startActivity(intent);

				finish();
			}

		});

		//Button skip
		dialog.setNegativeButton(getText(R.string.btn_skip),new View.OnClickListener() {	
			@Override
			public void onClick(View clickedView) {
				JswOmgWebController webController = JswOmgWebController.getWebController(ActivityWizard.this, "ABUS");
				webController.setName(cameraName);
				webController.setDid(lanDevice.getDevId());
				webController.setPassword(getString(R.string.device_default_wifi_direct_ap_psw));
				
				SensorCamWizardHelper.markGuideShown(ActivityWizard.this);
				Intent intent = new Intent();
				intent.setClass(ActivityWizard.this, ActivityMain.class);
				// Index 0 and needReconnect true ask the main activity to reconnect its first
				// device.
				intent.putExtra("P2PDev_index", 0);
				intent.putExtra("EqualsDefaultPWD", false);
				intent.putExtra("needReconnect", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		});
		dialog.show();
	}

}
