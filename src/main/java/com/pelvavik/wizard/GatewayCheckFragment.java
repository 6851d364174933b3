/*
 * Ends the gateway wizard with one of three outcomes for the hosting activity. OK returns
 * RESULT_OK with the gateway id saved earlier in WifiCredentialStore as NewDeviceDID. Reinstall
 * returns RESULT_CANCELED with back_to_main so the screens above close too, and Retry goes back
 * one step. The other-way button opens the Wi-Fi tips screen from the fragment; only a successful
 * result from it finishes the activity, and that result is passed through unchanged.
 */
package com.pelvavik.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.luda.farmcam.R;

public class GatewayCheckFragment extends WifiSetupFragment {

    public static GatewayCheckFragment newInstance() {
        return new GatewayCheckFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // OK
        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent();
                // When the add-device menu opened the gateway activity, it receives this result as
                // request 100 and adds add_method 2 before passing it on.
                intent.putExtra("NewDeviceDID",
                        WifiCredentialStore.getInstance().getGatewayId());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        // Retry
        Button btnResend = view.findViewById(R.id.btnResend);
        btnResend.setOnClickListener(v -> goBack());

        // Using other ways
        Button btnOtherWay = view.findViewById(R.id.btnOtherWay);
        btnOtherWay.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, ActivityAddDeviceTips.class);
                intent.putExtra("Type", ActivityAddDeviceTips.DeviceTipsType.WIFI_CAMERA);
                // The screen is started from the fragment rather than the activity, so its result
                // comes back to this fragment's onActivityResult.
                startActivityForResult(intent, 1002);
            }
        });

        // Reinstall
        Button btnReinstall = view.findViewById(R.id.btnReinstall);
        btnReinstall.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("back_to_main", true);
                activity.setResult(Activity.RESULT_CANCELED, intent);
                activity.finish();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002) {
            // Cancels from the tips screen, including ones that carry back_to_main, are handed to
            // the base class instead of finishing the activity.
            if (resultCode == Activity.RESULT_OK) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(resultCode, data);
                    activity.finish();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_gateway_check;
    }

    @Override
    public int getTitleId() {
        return R.string.add_gateway;
    }
}
