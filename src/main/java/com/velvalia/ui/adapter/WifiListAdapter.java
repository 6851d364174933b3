package com.velvalia.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the SSIDs a camera sees, one row each, in the order given.
 */
public class WifiListAdapter extends ArrayAdapter<String> {

    public WifiListAdapter(Context context, List<String> ssids) {
        super(context, android.R.layout.simple_list_item_1, ssids);
    }
}
