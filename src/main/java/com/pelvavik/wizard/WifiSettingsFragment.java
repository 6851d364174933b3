/*
 * Sends the user to the system Wi-Fi settings, then asks for the password of the network now
 * connected and passes both to the sound step. OK launches the settings screen with request code
 * 1001. For that code, onActivityResult reads SSID, signal level and security through
 * NetworkHelper and opens the Wi-Fi dialog. Confirming with a password saves SSID and password to
 * WifiCredentialStore and opens SoundWifiConfigFragment. Cancelling goes back to the gateway tip
 * step.
 */
package com.pelvavik.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.ui.base.FragmentNavigator;
import app.ui.base.NavigationException;

import com.lorsatec.sdk.general.NetworkHelper;
import com.luda.farmcam.R;

public class WifiSettingsFragment extends WifiSetupFragment {
    public static WifiSettingsFragment newInstance() {
        return new WifiSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }
        Button btnOK = v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(v1 -> {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            // 1001 links this launch to the branch in onActivityResult(int, int, Intent).
            startActivityForResult(intent, 1001);
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // Without a context, NetworkHelper cannot be built, so the result is ignored and no
            // dialog appears.
            if (getContext() == null) return;
            NetworkHelper nHelper = new NetworkHelper(getContext());
            ssid = nHelper.getNowSSIDWithIpVisible();
            g_SignalText = nHelper.getSignalLevel();
            g_SecurityText = nHelper.getSecurityCapabilities(ssid);
            showWifiDialog(v -> {
                // An empty password does nothing, and the dialog stays open until one is typed or
                // the user cancels.
                if (etWiFiPassword.length() > 0) {
                    // Save password on router
                    g_Password = etWiFiPassword.getText().toString();

                    // 记录到 WifiCredentialStore
                    WifiCredentialStore.getInstance().setSsid(ssid);
                    // Stored before navigating because SoundWifiConfigFragment reads both values
                    // in onCreate.
                    WifiCredentialStore.getInstance().setPassword(g_Password);

                    wifiDialog.dismiss();
                    goToNextStep();
                }
            }, v -> {
                goBack();
            });
        } else {
            // Results for other request codes go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void goToNextStep() {
        try {
            FragmentNavigator navigator = getNavigator();
            // Uses this fragment's tag as the back-stack name, as the other steps do.
            navigator.setBackStackName(tag);
            navigator.setFragment(SoundWifiConfigFragment.newInstance());
            navigator.commit();
        } catch (NavigationException ne) {
            ne.printStackTrace();
        }
    }

    @Override
    protected void goBack() {
        try {
            FragmentNavigator navigator = getNavigator();
            // A GatewayTipFragment is created only to read its tag. The navigator then goes back
            // to the entry with that name, which GatewayTipFragment.goToNextStep() sets before
            // leaving.
            navigator.goBackTo(GatewayTipFragment.newInstance().tag);
        } catch (NavigationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_gateway_wifi_setting;
    }

    @Override
    public int getTitleId() {
        return R.string.add_gateway;
    }
}
