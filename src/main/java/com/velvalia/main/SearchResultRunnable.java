/*
 * Runs on the UI thread with the LAN search results and shows one of two dialogs, each kept in the
 * activity's dialogBuilder field. If checkInHomeUpgrade rejects the results and the model is not
 * 3, a stop dialog with the in-home upgrade warning appears. Otherwise the firmware message
 * appears, and OK hands the work to UpgradeConfirmClick. Each dialog clears the search flag
 * through its dismiss listener when it closes.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;

import com.luda.farmcam.R;

import java.util.LinkedList;

class SearchResultRunnable implements Runnable {

    final LanSearchListener lanSearchListener;
    final LinkedList list;

    SearchResultRunnable(LanSearchListener lanSearchListener, LinkedList list) {
        this.lanSearchListener = lanSearchListener;
        this.list = list;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {

        // A model 3 device makes this condition false, so it always gets the upgrade dialog,
        // whatever the in-home check returns.
        if (!ActivitySettingAdvanced.checkInHomeUpgrade(lanSearchListener.oldDeviceClickListener.activity, list) && lanSearchListener.oldDeviceClickListener.activity.device.getParam().getModel() != 3) {
            lanSearchListener.oldDeviceClickListener.activity.dialogBuilder = new MessageDialog(lanSearchListener.oldDeviceClickListener.activity);
            MessageDialog dialog = lanSearchListener.oldDeviceClickListener.activity.dialogBuilder;
            dialog.setTitle(lanSearchListener.oldDeviceClickListener.activity.getResources().getString(R.string.Stop));
            dialog.setMessage(lanSearchListener.oldDeviceClickListener.activity.getText(R.string.upgradeInHomeWarning) + "\n\n" + lanSearchListener.oldDeviceClickListener.activity.getText(R.string.PressOKToContinue));
            dialog.setNegativeButton(lanSearchListener.oldDeviceClickListener.activity.getResources().getString(R.string.btn_cancel), null);
            // No click action is attached to either button here; the dismiss listener's flag reset
            // is the only follow-up.
            dialog.setPositiveButton(lanSearchListener.oldDeviceClickListener.activity.getResources().getString(R.string.btn_ok), null);
            dialog.setOnDismissListener(new UpgradeDismissListener(this));
            lanSearchListener.oldDeviceClickListener.activity.dialogBuilder.show();
        } else {
            lanSearchListener.oldDeviceClickListener.activity.dialogBuilder = new MessageDialog(lanSearchListener.oldDeviceClickListener.activity);
            MessageDialog dialog = lanSearchListener.oldDeviceClickListener.activity.dialogBuilder;
            dialog.setTitle(lanSearchListener.oldDeviceClickListener.activity.getResources().getString(R.string.tips));
            dialog.setMessage(lanSearchListener.sequence);
            dialog.setNegativeButton(lanSearchListener.oldDeviceClickListener.activity.getResources().getString(R.string.btn_cancel), null);
            dialog.setOnDismissListener(new ResetSearchFlagOnDismiss(this));
            // Only this branch's OK button leads to an upgrade.
            lanSearchListener.oldDeviceClickListener.activity.dialogBuilder.setPositiveButton(lanSearchListener.oldDeviceClickListener.activity.getResources().getString(R.string.btn_ok), new UpgradeConfirmClick(this));
            lanSearchListener.oldDeviceClickListener.activity.dialogBuilder.show();
        }
    }
}
