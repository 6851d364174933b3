/*
 * Clears the searching flag when the firmware message dialog closes, so the old-device button can
 * start a new LAN search.
 */
package com.velvalia.main;

import android.content.DialogInterface;

class ResetSearchFlagOnDismiss implements DialogInterface.OnDismissListener {

    final SearchResultRunnable searchResultRunnable;

    ResetSearchFlagOnDismiss(SearchResultRunnable searchResultRunnable) {
        this.searchResultRunnable = searchResultRunnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        searchResultRunnable.lanSearchListener.oldDeviceClickListener.searching = false;
    }
}
