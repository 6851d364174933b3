/*
 * Starts the firmware upgrade when OK is pressed in the firmware message dialog. The path depends
 * on the device model: model 3 goes to upgradeModel3Device, and any other model reads the image
 * size before startFirmwareUpgrade.
 */
package com.velvalia.main;

import android.view.View;

class UpgradeConfirmClick implements View.OnClickListener {

    final SearchResultRunnable searchResultRunnable;

    UpgradeConfirmClick(SearchResultRunnable searchResultRunnable) {
        this.searchResultRunnable = searchResultRunnable;
    }

    @Override
    public void onClick(View view) {

        // The device is read again at click time, and a null device stops the upgrade.
        if (searchResultRunnable.lanSearchListener.oldDeviceClickListener.activity.device == null) {
            return;
        }

        if (searchResultRunnable.lanSearchListener.oldDeviceClickListener.activity.device.getParam().getModel() == 3) {
            searchResultRunnable.lanSearchListener.oldDeviceClickListener.activity.upgradeModel3Device();
        } else {
            searchResultRunnable.lanSearchListener.oldDeviceClickListener.activity.readMbootpImageSize();
            searchResultRunnable.lanSearchListener.oldDeviceClickListener.activity.startFirmwareUpgrade();
        }
    }
}
