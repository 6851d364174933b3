package com.sensorcam.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.SettingHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;

/**
 * First-use guide for a camera just added. Finishing it saves the pending camera of
 * SensorCamWizardHelper (unless that DID is already in the list) and returns to the device list.
 */
public class FirstGuideOnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_first_guide);
		((TextView) findViewById(R.id.firstGuideText)).setText(getIntent().getBooleanExtra("isOvSerial", false)
				? R.string.first_guide_battery_camera : R.string.first_guide_camera);
		findViewById(R.id.firstGuideDone).setOnClickListener(v -> finishGuide());
	}

	private void finishGuide() {
		int index = savePendingCamera();
		SensorCamWizardHelper.markGuideShown(this);
		Intent intent = new Intent(this, ActivityMain.class);
		intent.putExtra("P2PDev_index", index);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/** The list index of the pending camera, saved now if it is new; -1 without one. */
	private int savePendingCamera() {
		String did = SensorCamWizardHelper.getDevId();
		if (did == null) {
			return -1;
		}
		for (int i = 0; i < ActivityMain.deviceList.size(); i++) {
			if (ActivityMain.deviceList.get(i).getDev_id1().equalsIgnoreCase(did)) {
				return i;
			}
		}
		P2PDev device = new P2PDev();
		String name = SensorCamWizardHelper.getDeviceUid() != null ? SensorCamWizardHelper.getDeviceUid() : did;
		device.setCam_name(name);
		device.setDev_id1(did);
		device.setView_pwd(SensorCamWizardHelper.getViewPwd());
		return new SettingHelper(device).updateDatabase(this, device, name, "add_device", ActivityMain.deviceList, -1);
	}
}
