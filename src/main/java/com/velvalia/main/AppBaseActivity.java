package com.velvalia.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.luda.farmcam.R;

/**
 * Base of the add-device screens that hand a camera the phone's Wi-Fi: it holds the one dialog
 * shown at a time, the Wi-Fi being sent and the new device, and reports the device back to the
 * screen that started it (extras "NewDeviceDID" and "NewDevicePwd").
 */
public class AppBaseActivity extends Activity {

    protected MessageDialog messageDialog;

    protected String deviceDID;
    protected boolean needToSaveInDatabase;
    protected String wifiSsid;
    protected String signalLevel;
    protected String securityCapabilities;
    protected String wifiPassword;
    protected EditText passwordEdit;

    protected void dismissDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * Forgets the Wi-Fi chosen before, while a new list is fetched.
     */
    protected void resetWifiList() {
        wifiSsid = null;
        signalLevel = null;
        securityCapabilities = null;
        wifiPassword = null;
    }

    /**
     * The Wi-Fi dialog: SSID, signal and security of wifiSsid, and passwordEdit. OK leaves closing
     * to its listener, so an empty password can keep the dialog open; Cancel closes it.
     */
    protected void showWifiPasswordDialog(View.OnClickListener okListener, View.OnClickListener cancelListener) {
        dismissDialog();
        View view = View.inflate(this, R.layout.manage_device_wifi, null);
        ((TextView) view.findViewById(R.id.tvWiFiSSID)).setText(wifiSsid);
        ((TextView) view.findViewById(R.id.tvWiFiSignal)).setText(": " + signalLevel);
        ((TextView) view.findViewById(R.id.tvWiFiSecurity)).setText(": " + securityCapabilities);
        view.findViewById(R.id.spinWiFiSSID).setVisibility(View.GONE);
        passwordEdit = (EditText) view.findViewById(R.id.etWiFiPassword);
        ((CheckBox) view.findViewById(R.id.cbShowHiddenPassword)).setOnCheckedChangeListener((button, checked) ->
                passwordEdit.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance()));

        messageDialog = new MessageDialog(this);
        messageDialog.setTitle(getText(R.string.txtWiFiSetup));
        messageDialog.setView(view);
        messageDialog.setCancelable(false);
        messageDialog.addPositiveButton(getText(android.R.string.ok), okListener);
        messageDialog.setNegativeButton(getText(android.R.string.cancel), cancelListener);
        messageDialog.show();
    }

    /**
     * Saves the device in the camera table under the name modelNo.
     */
    protected void saveDevice(Context context, String modelNo, String did, String pwd) {
        ContentValues values = new ContentValues();
        values.put("cam_name", modelNo);
        values.put("dev_id1", DatabaseHelper.encodeString(did));
        values.put("view_pwd", DatabaseHelper.encodeString(pwd));
        DatabaseHelper.insert(context, "TabCameras", values);
    }

    protected void onDeviceAdded(String did, String viewPwd) {
        Intent intent = getIntent();
        intent.putExtra("NewDeviceDID", did);
        intent.putExtra("NewDevicePwd", viewPwd);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected void goBack() {
        dismissDialog();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
