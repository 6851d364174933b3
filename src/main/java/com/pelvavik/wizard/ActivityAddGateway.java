/*
 * Hosts the gateway wizard in a single activity. The base class supplies the layout from
 * getLayoutId, and onCreate places GatewayTipFragment as the first step through a fragment
 * navigator; later steps end the activity with a result for its caller.
 */
package com.pelvavik.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.ui.base.BaseActivity;
import app.ui.base.FragmentNavigator;
import app.ui.base.NavigationException;

import com.luda.farmcam.R;

public class ActivityAddGateway extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_gatewey;
    }

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ActivityAddGateway.class), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            FragmentNavigator navigator = createNavigator();
            navigator.setFragment(GatewayTipFragment.newInstance());
            navigator.commit();
        } catch (NavigationException e) {
            Log.d(tag, e.getMessage());
        }
    }
}
