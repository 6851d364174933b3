/*
 * Receives the results of the LAN search started by OldDeviceClickListener and passes them, with
 * the firmware message it was built with, to a SearchResultRunnable on the activity's UI thread,
 * where the dialogs are built.
 */
package com.velvalia.main;

import com.lorsatec.sdk.p2p.device.LanSearchManager;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

import java.util.LinkedList;

class LanSearchListener implements LanSearchManager.OnSearchListener {

    final OldDeviceClickListener oldDeviceClickListener;
    final CharSequence sequence;

    LanSearchListener(OldDeviceClickListener oldDeviceClickListener, CharSequence sequence) {
        this.oldDeviceClickListener = oldDeviceClickListener;
        this.sequence = sequence;
    }

    @Override
    public void onSearch(LinkedList<SearchLAN_Result> list) {
        oldDeviceClickListener.activity.runOnUiThread(new SearchResultRunnable(this, list));
    }
}
