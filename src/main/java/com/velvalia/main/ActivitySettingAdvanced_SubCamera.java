/*
 * Shows and edits the settings of one sub camera on a hub device, chosen by the "SubChannel" and
 * "P2PDev_index" intent extras. onCreate reads those extras and builds a
 * SettingAdvancedHelper_SubCamera whose overridden callbacks receive the parameters and the
 * battery level. It then asks the helper for the parameters, binds the views and shows a
 * non-cancelable progress dialog. The callbacks move to the UI thread, fill the views and only
 * then enable the spinners, so later user changes go back to the helper with subChannel. Leaving
 * sets a result whose "getCurrentHubCameraList" extra tells the caller whether to reload its hub
 * camera list.
 */
package com.velvalia.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.SettingAdvancedHelper_SubCamera;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters;
import com.luda.farmcam.R;

import java.util.Locale;

public class ActivitySettingAdvanced_SubCamera extends Activity 
{
	private String tag = ActivitySettingAdvanced_SubCamera.class.getSimpleName();

	private EditText        nameEdit;
	private TextView        fwVersionText;
	private TextView        wifiVersionText;
	private TextView        batteryText;
	private TextView        channelTitleText;
	private SeekBar         pirSeekBar;
	private Spinner         resolutionSpinner;
	private Spinner         ledSpinner;
	private Spinner         environmentSpinner;
	private Button          deleteButton;
	private P2PDev          p2pDev = null;
	/**
	 * Last progress reported by pirSeekBar; it is sent to the helper only when the user lifts a
	 * finger from the bar.
	 */
	private int             pirSensitivity;

	/**
	 * Dismissed by whichever helper callback arrives first, then set to null so the other callback
	 * skips it.
	 */
	private ProgressDialog	progressDialog;

	// Set from onCreate
	private int             subChannel = -1;
	/**
	 * Both stay -1 if the extras are missing; in showParameters a subChannel of 0 picks the
	 * first-channel title and any other value the second.
	 */
	private int             p2pIndex   = - 1;
	
	/**
	 * Every read and write of camera settings goes through this anonymous subclass, and onDestroy
	 * must call finishHelper on it.
	 */
	private SettingAdvancedHelper_SubCamera settingHelper = null;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_advanced_sub_camera);
		
    	// Must run before initSettingHelper, whose constructor call takes p2pDev and subChannel
    	// from these extras.
    	readIntentExtras();

		Log.d(tag, "onCreate: ActivitySettingAdvanced_SubCamera = " + hashCode());

        initSettingHelper();
        // The request goes out before the views exist; the callbacks reach them through
        // runOnUiThread, so an answer from another thread is handled after onCreate has bound the
        // views.
        settingHelper.getSubCameraParameters(subChannel);
		
		bindViews();
		// Keeps the user from editing until a helper callback dismisses it; cancelable is false,
		// so the back key cannot close it.
		progressDialog = ProgressDialog.show(ActivitySettingAdvanced_SubCamera.this, getString(R.string.btn_load), getString(R.string.btn_load) + "...", true, false);
    }
    
    @Override
    protected void onDestroy() 
    {   
    	settingHelper.finishHelper();
    	super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(tag, "onKeyDown");

		// The hardware back key leaves without saving the name and reports false, while the
		// on-screen back button in bindViews saves the name and reports true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("getCurrentHubCameraList", false);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    private boolean isPartnerPackage()
    {
    	// True only for one fixed package name; bindViews uses it to pick the alternate LED
    	// intensity labels.
    	return getPackageName().equals("com.abus.app2camplus.gcm");
    }
    
    private void initSettingHelper()
    {
    	// Each override logs the answer, then does its view work through runOnUiThread, because
    	// Android views may only be changed on the UI thread.
    	settingHelper = new SettingAdvancedHelper_SubCamera(this, p2pDev, subChannel) {
			
			@Override
			public void HubCamera_getBatteryCapacity(final int batteryCapacity) {
				Log.d(tag, "HubCamera_getBatteryCapacity: mBatteryCapacity = " + batteryCapacity);

				// The battery answer also dismisses the progress dialog, so either answer unblocks
				// the screen.
				ActivitySettingAdvanced_SubCamera.this.runOnUiThread(new Runnable() {
					public void run() {
						showBatteryLevel(batteryCapacity);
						dismissProgressDialog();
					}
				});
			}
			
			@Override
			public void HubCamera_getSubCameraParametersResponse(final Ex_IOCTRLRemoteCameraParameters parameters)
			{
				Log.d(tag, "HubCamera_getSubCameraParametersResponse: resolution = " + parameters.getResolutionIndex()
						+ "\n  led Intensity = " 	+ parameters.getLedLevel() 
						+ "\n  environment = " 		+ parameters.getEnvironmentMode() 
						+ "\n  FWVersion = " 		+ settingHelper.getFWVersion(parameters.getChannel())
						+ "\n  WIFI version = "	+ settingHelper.getWIFIVersion(parameters.getChannel()));

				ActivitySettingAdvanced_SubCamera.this.runOnUiThread(new Runnable() {
					public void run() {
						showParameters(parameters);
						dismissProgressDialog();
					}
				});
			}
		};
    }
    
    /**
     * Called only from showParameters, after the device's values are set, so those setSelection
     * calls run with no listener attached and send nothing back to the device.
     */
    private void enableSpinners()
    {
		resolutionSpinner.setEnabled(true);
		ledSpinner.setEnabled(true);
		environmentSpinner.setEnabled(true);
		
		resolutionSpinner.setOnItemSelectedListener(spinnerListener);
		ledSpinner.setOnItemSelectedListener(spinnerListener);
		environmentSpinner.setOnItemSelectedListener(spinnerListener);
    }
    
	View.OnClickListener     deleteClickListener = new View.OnClickListener() 
	{	
		public void onClick(View v) 
		{
			confirmRemoveDevice(subChannel);
		}
	};
	
	private void confirmRemoveDevice(final int channel)
	{
		String msg = getString(R.string.txtRemoveDevice);
		
		// A count of 1 means the camera being removed is the last one, so the message gets the
		// extra last-device warning.
		if (settingHelper.getRemoteCameraCount() == 1) {
			msg += "\n\n" + getString(R.string.txtRemoveLastDevice);
		}
		
		MessageDialog dialogBuilder = new MessageDialog(ActivitySettingAdvanced_SubCamera.this);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setNegativeButton(getText(R.string.btn_cancel), null);
		dialogBuilder.setPositiveButton(getText(R.string.btn_delete), new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// On confirm, the sub camera is removed and the activity closes with true, so the
				// caller is told to reload its list.
				settingHelper.removeSubCamera(subChannel);
				
				// Back to Main UI 
				Intent resultIntent = new Intent();
				resultIntent.putExtra("getCurrentHubCameraList", true);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});
		
		dialogBuilder.show();
	}
	
	/**
	 * One listener shared by the three spinners; the spinner's view id picks the helper update,
	 * and the raw position is passed with subChannel.
	 */
	AdapterView.OnItemSelectedListener spinnerListener = new Spinner.OnItemSelectedListener() 
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			Log.d(tag, "spinOnItemSelectedListener: ");
			
			switch (parent.getId()) 
			{
				case R.id.spin_resolution:
					Log.d(tag, "spinOnItemSelectedListener: spin_resolution position = " + position);
					settingHelper.updateVideoQuality(subChannel, position);
					break;
		    	
				case R.id.spin_led_intensity:
					Log.d(tag, "spinOnItemSelectedListener: spin_led_intensity position = " + position);
					settingHelper.updateLedAdjustment(subChannel, position);
					break;
					
				case R.id.spin_environment:
					Log.d(tag, "spinOnItemSelectedListener: spin_environment position = " + position);
					settingHelper.updateEnvironment(subChannel, position);
					break;

				default:
					break;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{	
		}
	};
    
	private void readIntentExtras()
	{
		Intent intent = getIntent();
		
		subChannel = intent.getIntExtra("SubChannel", -1);
		p2pIndex = intent.getIntExtra("P2PDev_index", -1);
		// The device comes from the shared ActivityMain.deviceList at the index passed in the
		// extra.
		p2pDev   = ActivityMain.deviceList.get(p2pIndex);
		
		Log.d(tag, "getDataFromPreviousActivity: mSubChannel = " + subChannel + " m_curIndex = " + p2pIndex);
	}
	
	private void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
        {
			progressDialog.dismiss();
	    	progressDialog = null;
        }
	}

	private void showBatteryLevel(int param)
	{
		// "%d%%" prints the number followed by a literal percent sign, so 85 is shown as "85%".
		batteryText.setText(String.format(Locale.getDefault(), "%d%%", param));
	}
    
	/**
	 * Device values become spinner positions: resolution and LED level go through the helper's
	 * mappings, while the environment mode is used directly as the position.
	 */
	private void showParameters(Ex_IOCTRLRemoteCameraParameters param)
	{	
		nameEdit.setText(param.getName());
		// When this changes the progress, onProgressChanged also records it in pirSensitivity, so
		// an untouched bar holds the device's day value.
		pirSeekBar.setProgress(param.getPirSensitivityDay());
		resolutionSpinner.setSelection(settingHelper.getVideoQualitySelection((byte) param.getResolutionIndex()), false);
		ledSpinner.setSelection(settingHelper.getLedAdjustmentPosition(param.getLedLevel()), false);
		environmentSpinner.setSelection(param.getEnvironmentMode(), false);
		fwVersionText.setText(settingHelper.getFWVersion(param.getChannel()));
		wifiVersionText.setText(settingHelper.getWIFIVersion(param.getChannel()));
		// subChannel 0 shows the channel 1 title; any other value shows the channel 2 title.
		channelTitleText.setText(subChannel == 0 ? getResources().getString(R.string.channel_1_setting) : getResources().getString(R.string.channel_2_setting));
		
		enableSpinners();
	}
	
	private void bindViews()
	{
		nameEdit             = (EditText) findViewById(R.id.edit_device_name);
		pirSeekBar           = (SeekBar)	  findViewById(R.id.sbar_pir_sensitivity);
		resolutionSpinner    = (Spinner)  findViewById(R.id.spin_resolution);
		ledSpinner           = (Spinner)  findViewById(R.id.spin_led_intensity);
		environmentSpinner   = (Spinner)  findViewById(R.id.spin_environment);
		fwVersionText        = (TextView) findViewById(R.id.txt_fw_version);
		wifiVersionText      = (TextView) findViewById(R.id.txt_wifi_version);
		batteryText          = (TextView) findViewById(R.id.txt_remaining_battery);
		channelTitleText     = (TextView) findViewById(R.id.textChannelSettingTitle);
		deleteButton         = (Button)   findViewById(R.id.btn_delete_device);
		deleteButton.setOnClickListener(deleteClickListener);
		
		// Sensitivity is sent once per drag, on release, using the value onProgressChanged
		// recorded last.
		pirSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(tag, "sbarPirSensitivity onStopTrackingTouch: ");
				settingHelper.updatePirSensitivy(subChannel, pirSensitivity);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.d(tag, "sbarPirSensitivity onProgressChanged: progress = " + progress);
				pirSensitivity = progress;
			}
		});
		
		this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// The name is saved only through this button, just before the activity closes.
				settingHelper.updateCameraName(subChannel, nameEdit.getText().toString());
				Intent resultIntent = new Intent();
				resultIntent.putExtra("getCurrentHubCameraList", true);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				
			}
		});
		
//////////////////// Resolution //////////////////////////////////		
		ArrayAdapter<CharSequence> adapterResolution = ArrayAdapter.createFromResource(
				this, R.array.video_resolution, android.R.layout.simple_spinner_item);
		
		adapterResolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolutionSpinner.setAdapter(adapterResolution);
		// Each spinner starts disabled; enableSpinners turns them on once the device's values have
		// arrived.
		resolutionSpinner.setEnabled(false);
		
//////////////////// LED Intensity /////////////////////////////////		
		ArrayAdapter<CharSequence> adapterLedIntencity = ArrayAdapter.createFromResource(
			this, 
		    isPartnerPackage() ? R.array.led_intensity_abus : R.array.led_intensity, 
		    android.R.layout.simple_spinner_item);
		
		adapterLedIntencity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ledSpinner.setAdapter(adapterLedIntencity);
		ledSpinner.setEnabled(false);
		
//////////////// Environment
		ArrayAdapter<CharSequence> adapterEnvironment = ArrayAdapter.createFromResource(
				this, R.array.environment_mode, android.R.layout.simple_spinner_item);
		
		adapterEnvironment.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		environmentSpinner.setAdapter(adapterEnvironment);
		environmentSpinner.setEnabled(false);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {}
}
