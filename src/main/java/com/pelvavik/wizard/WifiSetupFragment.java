/*
 * Serves as the base for the gateway wizard steps: it sets the title from getTitleId, wires the
 * back button to goBack, and holds the Wi-Fi values and dialog that subclasses share.
 * showWifiDialog builds a dialog from the manage_device_wifi layout and shows the SSID, signal and
 * security fields as they are at the moment it is called. It fills the password box from
 * g_Password, and the typed password stays readable through etWiFiPassword. Only one wifiDialog is
 * referenced at a time, since each new dialog dismisses the previous one.
 */
package com.pelvavik.wizard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.base.BaseFragment;

import com.luda.farmcam.R;
import com.velvalia.main.MessageDialog;

public abstract class WifiSetupFragment extends BaseFragment {
    protected String ssid;
    protected String g_Password;
    protected String g_SignalText;
    protected String g_SecurityText;
    protected EditText etWiFiPassword;
    protected MessageDialog wifiDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // Each subclass layout needs views with the ids tvTitle and btnBack, because findViewById
        // returns null otherwise.
        tvTitle.setText(getTitleId());

        View btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this::onBackClick);

        return view;
    }

    protected void onBackClick(View view) {
        goBack();
    }

    @Override
    protected void goBack() {
        super.goBack();
    }

    protected void dismissWifiDialog() {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }
        // The field is cleared even when the dialog was already closed, so it is always null after
        // this call.
        wifiDialog = null;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    protected void showWifiDialog(View.OnClickListener onPositiveListener
            , View.OnClickListener onNegativeListener) {
        dismissWifiDialog();

        View viewWifi = getLayoutInflater().inflate(R.layout.manage_device_wifi, null);

        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getText(R.string.txtWiFiSetup));
        dialog.setView(viewWifi);
        dialog.setCanceledOnTouchOutside(false);
        wifiDialog = dialog;

        // Either listener may be null, which leaves that button out of the dialog.
        if (onPositiveListener != null) {
            wifiDialog.addPositiveButton(getText(R.string.btn_ok), onPositiveListener);
        }
        if (onNegativeListener != null) {
            wifiDialog.addButton(getText(R.string.btn_cancel), onNegativeListener);
        }

        TextView tvWiFiSSID = viewWifi.findViewById(R.id.tvWiFiSSID);
        View spinWiFiSSID = viewWifi.findViewById(R.id.spinWiFiSSID);

        // Hide spinner
        spinWiFiSSID.setVisibility(View.GONE);

        // Tapping the SSID row opens the system Wi-Fi settings
        View llWiFiSSID = viewWifi.findViewById(R.id.llWiFiSSID);
        // Request 1001 is started from the fragment, so its result reaches the fragment's
        // onActivityResult rather than this dialog.
        llWiFiSSID.setOnClickListener(view1 -> {
            wifiDialog.dismiss();

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 1001);
        });

        TextView tvWiFiSignal = viewWifi.findViewById(R.id.tvWiFiSignal);
        TextView tvWiFiSecurity = viewWifi.findViewById(R.id.tvWiFiSecurity);

        // The values are copied now, not bound: a null field shows as ": null" through string
        // concatenation, and later changes appear only if the dialog is shown again.
        tvWiFiSignal.setText(": " + g_SignalText);
        tvWiFiSecurity.setText(": " + g_SecurityText);
        tvWiFiSSID.setText(ssid);

        etWiFiPassword = viewWifi.findViewById(R.id.etWiFiPassword);
        etWiFiPassword.setText(g_Password);

        CheckBox cbShowHiddenPassword = viewWifi.findViewById(R.id.cbShowHiddenPassword);
        // When checked, the password is shown in plain text; when unchecked, it is masked again.
        cbShowHiddenPassword.setOnCheckedChangeListener((compoundButton, b) ->
                etWiFiPassword.setTransformationMethod(!b ?
                        PasswordTransformationMethod.getInstance() :
                        HideReturnsTransformationMethod.getInstance()));

        wifiDialog.show();
    }
}
