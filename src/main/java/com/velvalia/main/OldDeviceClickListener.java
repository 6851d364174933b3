/*
 * Handles the old-device firmware upgrade button on ActivitySettingAdvanced. It needs firmware
 * data, an offered upgrade and a device before it starts a LAN search whose results decide which
 * dialog appears. While a search or its dialog is open, the searching flag blocks repeat clicks;
 * the dismiss listeners on those dialogs clear it.
 */
package com.velvalia.main;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lorsatec.sdk.p2p.device.LanSearchManager;
import com.luda.farmcam.R;

class OldDeviceClickListener implements View.OnClickListener {

    final ActivitySettingAdvanced activity;
    boolean searching;

    OldDeviceClickListener(ActivitySettingAdvanced activitySettingAdvanced) {
        this.activity = activitySettingAdvanced;
        searching = false;
    }

    @Override
    public void onClick(View view) {

        Log.d("fw_check_debug", "click button, old device");

        if (activity.deviceFwVersion == null) {
            Toast.makeText(activity, R.string.tips_fw_has_no_data, Toast.LENGTH_LONG).show();
            return;
        }

        CharSequence sequence = activity.getFirmwareUpgradeMessage();

        // The message is compared with the already-up-to-date text; a match means there is nothing
        // to upgrade.
        if (sequence.equals(activity.getResources().getString(R.string.tips_fw_is_new_already))) {
            return;
        }

        if (activity.device == null) {
            return;
        }

        if (searching) {
            return;
        }

        // Set before the search starts, so a second tap while the results are pending does
        // nothing.
        searching = true;

        LanSearchManager m = new LanSearchManager(activity.getApplicationContext());
        m.setOnSearchListener(new LanSearchListener(this, sequence));
        m.startSearch();
    }
}
