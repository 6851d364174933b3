/*
 * Shows one tappable image per sensor type and reports the chosen type to the host activity as
 * action 2 with a "sensorType" byte. Layout rows for types the SupportedSensorManager does not
 * support are set to GONE when the view is built. For four types, Ex_IOCTRLSensorSetup is asked
 * first whether the maximum quantity is reached. In that case a dialog shows the limit and nothing
 * is sent. Both helpers arrive through the constructor and are only read afterwards.
 */
package com.velvalia.sensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorSetup;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;
import com.luda.farmcam.R;
import com.velvalia.main.MessageDialog;

public class SensorSelectFragment extends Fragment {
	private ImageView gateMaglockImage;
	private ImageView gatePirImage;
	private ImageView remoteImage;
	private ImageView indoorSirenImage;
	private ImageView powerSwitchImage;
	private ImageView smokeDetectorImage;
	private ImageView buttonImage;
	private ImageView tagImage;
	private ImageView doorchimeImage;
	
	/**
	 * Consulted only for the quantity limits of four sensor types.
	 */
	private Ex_IOCTRLSensorSetup sensorSetup = null;
	/**
	 * Decides, in setSupportedLayouts, which type rows are shown.
	 */
	private SupportedSensorManager sensorManager;
	
	/**
	 * Assigned in onAttach. The click listener calls it whenever no limit was reached.
	 */
	SensorSetupActionListener listener = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity.
		listener = (FragmentActivitySensorSetup) activity;
	}
	
	//Constructor
		@SuppressLint("ValidFragment")
		public SensorSelectFragment(Ex_IOCTRLSensorSetup sensorSetup, SupportedSensorManager sensorManager) {
			this.sensorSetup = sensorSetup;
			this.sensorManager = sensorManager;
		}
	
	//Listener
	View.OnClickListener selectClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Bundle message = new Bundle();
			// Set when a quantity limit blocks the selection, in which case the message, holding
			// only the action, is dropped.
			boolean isReachLimit = false;
			message.putInt("action", 2);
			// Only TYPE_POWER_SWITCH, TYPE_INDOOR_SIREN, TYPE_SMOKE_DETECTOR and TYPE_REMOTE are
			// checked against a maximum quantity; the other types are always sent.
			switch (v.getId()) {
				case R.id.setup_select_gate_maglock: message.putByte("sensorType", SensorInfo.TYPE_MAGNETIC); break;
				case R.id.setup_select_gate_pir: message.putByte("sensorType", SensorInfo.TYPE_PIR); break;
				case R.id.setup_select_power_switch: {
					if ( sensorSetup.isMaxPowerSwitchQuantitiesReached() ) {
						// The dialog text is built from the type name and the limit from the same
						// setup object.
						showMaxQuantityDialog(R.string.power_switch, sensorSetup.getMaxPowerSwitchQuantities() );
						isReachLimit = true;
					} else {
						message.putByte("sensorType", SensorInfo.TYPE_POWER_SWITCH); 
					}
					break;
				}
				case R.id.setup_select_indoor_siren: {
					if ( sensorSetup.isMaxIndoorSirenQuantitiesReached() ) {
						showMaxQuantityDialog(R.string.indoor_siren, sensorSetup.getMaxIndoorSirenQuantities() );
						isReachLimit = true;
					} else {
						message.putByte("sensorType", SensorInfo.TYPE_INDOOR_SIREN); 
					}
					break;
				}
				case R.id.setup_select_smoke_detector: {
					if ( sensorSetup.isMaxSmokeDetectorQuantitiesReached() ) {
						showMaxQuantityDialog(R.string.smoke_detector, sensorSetup.getMaxSmokeDetectorQuantities() );
						isReachLimit = true;
					} else {
						message.putByte("sensorType", SensorInfo.TYPE_SMOKE_DETECTOR); 
					}
					break;
				}
				case R.id.setup_select_remote: {
					if ( sensorSetup.isMaxRemoterQuantitiesReached() ) {
						showMaxQuantityDialog(R.string.remote, sensorSetup.getMaxRemoterQuantities() );
						isReachLimit = true;
					} else {
						message.putByte("sensorType", SensorInfo.TYPE_REMOTE); 
					}
					break;
				}
				case R.id.setup_select_button: message.putByte("sensorType", SensorInfo.TYPE_BUTTON); break;
				case R.id.setup_select_tag: message.putByte("sensorType", SensorInfo.TYPE_TAG); break;
				case R.id.setup_select_doorchime: message.putByte("sensorType", SensorInfo.TYPE_DOORCHIME); break;
				// Any unrecognised view id falls back to TYPE_MAGNETIC.
				default: message.putByte("sensorType", SensorInfo.TYPE_MAGNETIC); break;
			}
			
			// Exactly one message is sent per accepted tap. Blocked taps only show the dialog.
			if (!isReachLimit) {
				listener.onSensorSetupAction(message);	
			}
		}
    };
    
	/**
	 * Each row is either VISIBLE or GONE. A GONE row's image cannot be tapped, so unsupported
	 * types never reach the click listener.
	 */
	private void setSupportedLayouts(View rootView) {
		LinearLayout layoutGateMaglock = (LinearLayout) rootView.findViewById(R.id.layout_gate_maglock);
		// Each layout is dereferenced without a null check, so every one of these ids must exist
		// in the inflated layout.
		layoutGateMaglock.setVisibility(sensorManager.isSupportMagnetic()? View.VISIBLE:View.GONE);
		
		LinearLayout layoutPowerSwitch = (LinearLayout) rootView.findViewById(R.id.layout_power_switch);
		layoutPowerSwitch.setVisibility(sensorManager.isSupportPowerSwitch()? View.VISIBLE:View.GONE);
		
		LinearLayout layoutGatePir = (LinearLayout) rootView.findViewById(R.id.layout_gate_pir);
		layoutGatePir.setVisibility(sensorManager.isSupportPir()? View.VISIBLE:View.GONE);
		
		LinearLayout layoutIndoorSiren = (LinearLayout) rootView.findViewById(R.id.layout_indoor_siren);
		layoutIndoorSiren.setVisibility(sensorManager.isSupportIndoorSiren()? View.VISIBLE:View.GONE);
		
		LinearLayout layoutRemote = (LinearLayout) rootView.findViewById(R.id.layout_remote);
		layoutRemote.setVisibility(sensorManager.isSupportRemote()? View.VISIBLE:View.GONE);
		
		LinearLayout layoutSmokeDetector = (LinearLayout) rootView.findViewById(R.id.layout_smoke_detector);
		layoutSmokeDetector.setVisibility(sensorManager.isSupportSmokeDetector()? View.VISIBLE:View.GONE);

		LinearLayout layoutBUtton = (LinearLayout) rootView.findViewById(R.id.layout_button);
		layoutBUtton.setVisibility(sensorManager.isSupportButton()? View.VISIBLE:View.GONE);

		LinearLayout layoutTag = (LinearLayout) rootView.findViewById(R.id.layout_tag);
		layoutTag.setVisibility(sensorManager.isSupportTag()? View.VISIBLE:View.GONE);

		LinearLayout layoutdoorchime = (LinearLayout) rootView.findViewById(R.id.layout_doorchime);
		layoutdoorchime.setVisibility(sensorManager.isSupportDoorchime()? View.VISIBLE:View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		 
		 rootView = inflater.inflate(R.layout.setting_sensor_select_devices, container,
				 false);
		 gateMaglockImage = (ImageView) rootView.findViewById(R.id.setup_select_gate_maglock);
		 gatePirImage = (ImageView) rootView.findViewById(R.id.setup_select_gate_pir);
		 remoteImage = (ImageView) rootView.findViewById(R.id.setup_select_remote);
         indoorSirenImage = (ImageView) rootView.findViewById(R.id.setup_select_indoor_siren);
         powerSwitchImage = (ImageView) rootView.findViewById(R.id.setup_select_power_switch);
         smokeDetectorImage = (ImageView) rootView.findViewById(R.id.setup_select_smoke_detector);
         buttonImage = (ImageView) rootView.findViewById(R.id.setup_select_button);
         tagImage = (ImageView) rootView.findViewById(R.id.setup_select_tag);
         doorchimeImage = (ImageView) rootView.findViewById(R.id.setup_select_doorchime);
         // Visibility is decided before the listeners are set. All nine images get the same
         // listener, which tells them apart by view id.
         setSupportedLayouts(rootView);
         gateMaglockImage.setOnClickListener(selectClickListener);
         gatePirImage.setOnClickListener(selectClickListener);
         remoteImage.setOnClickListener(selectClickListener);
         indoorSirenImage.setOnClickListener(selectClickListener);
         powerSwitchImage.setOnClickListener(selectClickListener);
         smokeDetectorImage.setOnClickListener(selectClickListener);
         buttonImage.setOnClickListener(selectClickListener);
         tagImage.setOnClickListener(selectClickListener);
         doorchimeImage.setOnClickListener(selectClickListener);
         
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }

	private void showMaxQuantityDialog(int nameId, int maxQuantity) {
		// The dialog is created from the activity, so it needs the fragment to be attached when a
		// tap arrives.
		MessageDialog dialog = new MessageDialog(getActivity());
		
		dialog.setTitle(getText(R.string.tips));
		// Text is the type name, the first message part, the number and the second part. With
		// maxQuantity 4 the number appears as "4" between the two parts.
		dialog.setMessage(getString(nameId) + getString(R.string.reach_sensor_max_quantities_1) + maxQuantity 
				+ getString(R.string.reach_sensor_max_quantities_2));
		// A null listener is passed for the OK button, so this code adds no action of its own on
		// OK.
		dialog.setPositiveButton(getString(R.string.btn_ok), null);
		dialog.show();	
	}
}
