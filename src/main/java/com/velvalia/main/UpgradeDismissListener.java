/*
 * Clears the searching flag when the in-home warning dialog closes, so the old-device button can
 * start another LAN search.
 */
package com.velvalia.main;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {

    final SearchResultRunnable searchResultRunnable;

    UpgradeDismissListener(SearchResultRunnable searchResultRunnable) {
        this.searchResultRunnable = searchResultRunnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        searchResultRunnable.lanSearchListener.oldDeviceClickListener.searching = false;
    }
}
