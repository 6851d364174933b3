/*
 * Guides the user through three paged tip layouts for a battery or Wi-Fi camera, then starts the
 * matching add step from the OK button on the last page. For a battery camera it opens
 * ActivityAddDeviceSupersonic under request 101. For a Wi-Fi camera it checks that the phone is
 * joined to a camera access point, searches the LAN for a device id and opens a P2P connection;
 * once the connected callback arrives, it hands the device to the main package's Wi-Fi add screen,
 * also under request 101. The p2pDev and waitDialog fields are shared by the dialogs, the search
 * callback and the connection listener.
 */
package com.pelvavik.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorsatec.sdk.general.NetworkHelper;
import com.lorsatec.sdk.p2p.device.LanSearchManager;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.P2PDevData;
import com.lorsatec.sdk.p2p.device.P2PDevHandler;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityAddDeviceSupersonic;
import com.velvalia.main.DidChecker;
import com.velvalia.main.MessageDialog;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.List;

public class ActivityAddDeviceTips extends Activity {
    public enum DeviceTipsType {
        BATTERY_CAMERA, WIFI_CAMERA
    }

    /**
     * Read once in onCreate from the "Type" extra and read again by the OK button to pick the
     * flow.
     */
    private DeviceTipsType deviceType;
    /**
     * Holds the current prompt or connecting dialog; each new dialog dismisses the previous one
     * first, and the connection listener closes it after the hand-off.
     */
    private MessageDialog waitDialog;
    /**
     * Set only once a search finds an id; the connecting dialog's cancel listener checks it for
     * null before stopping the connection.
     */
    private P2PDev p2pDev;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // The result of the system Wi-Fi settings screen is not inspected, so the check simply
            // runs again and shows the prompt once more if the phone is still not on a camera
            // network.
            checkWifiAndConnect();
        } else if (requestCode == 101) {
            // A cancel without back_to_main, including one with no data, closes this screen
            // without setting a result, so the menu above receives a null Intent and stays open.
            if (resultCode == Activity.RESULT_CANCELED
                    && (data == null || !data.getBooleanExtra("back_to_main", false))) {
                finish();
            }
            if (data == null) return;
            if (resultCode == Activity.RESULT_OK) {
                // Added a new device
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED
                    && data.getBooleanExtra("back_to_main", false)) {
                // Back to main page
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_wizard_page_add_device_tips);

        TextView tvTitle = findViewById(R.id.tvTitle);
        View ivBack = findViewById(R.id.imgBack);
        ViewPager viewPager = findViewById(R.id.viewPagerBatCamKit);
        Button btnOK = findViewById(R.id.btnOK);
        SpringDotsIndicator springDotsIndicator = findViewById(R.id.springDotsIndicator);

        deviceType = (DeviceTipsType) getIntent().getSerializableExtra("Type");
        int[] layoutIds;
        if (deviceType == DeviceTipsType.BATTERY_CAMERA) {
            tvTitle.setText(R.string.add_gateway);
            layoutIds = new int[]{R.layout.setting_wizard_page_add_battery_camera_tip_0,
                    R.layout.setting_wizard_page_add_battery_camera_tip_1,
                    R.layout.setting_wizard_page_add_battery_camera_tip_2};
        } else if (deviceType == DeviceTipsType.WIFI_CAMERA) {
            tvTitle.setText(R.string.add_wifi_camera);
            layoutIds = new int[]{R.layout.setting_wizard_page_add_wifi_camera_tip_0,
                    R.layout.setting_wizard_page_add_wifi_camera_tip_1,
                    R.layout.setting_wizard_page_add_wifi_camera_tip_2};
        } else {
            finish();
            return;
        }

        List<View> views = new ArrayList<>();
        for (int id : layoutIds) {
            views.add(getLayoutInflater().inflate(id, null));
        }

        TipPagerAdapter pagerAdapter = new TipPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Earlier listeners are cleared so that only this one toggles the OK button.
        viewPager.clearOnPageChangeListeners();
        // onPageScrolled reports the index of the page at the left edge. With three pages the
        // button shows only when index 2 is that page, that is, once the last page is fully in
        // view; while dragging from page 1 to page 2 the index stays 1 and the button stays
        // hidden.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The OK button only appears on the last tip page
                btnOK.setVisibility(i == views.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageSelected(int i) {}

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        // Both branches above supply three layouts, so the dots are attached and OK starts hidden;
        // the else applies only to a single-page list, where OK is shown at once.
        if (views.size() > 1) {
            springDotsIndicator.setViewPager(viewPager);

            btnOK.setVisibility(View.INVISIBLE);
        } else {
            springDotsIndicator.setVisibility(View.GONE);

            btnOK.setVisibility(View.VISIBLE);
        }

        btnOK.setOnClickListener(v -> {
            if (deviceType == DeviceTipsType.BATTERY_CAMERA) {
                Intent intent = new Intent(ActivityAddDeviceTips.this, ActivityAddDeviceSupersonic.class);
                intent.putExtra("NeedToSaveInDatabase", false);
                startActivityForResult(intent, 101);
            } else if (deviceType == DeviceTipsType.WIFI_CAMERA) {
                checkWifiAndConnect();
            }
        });

        ivBack.setOnClickListener(view -> finish());
    }

    /**
     * The third argument is used as the request code for startActivityForResult, so callers pass
     * the request number they handle, which is 1002 everywhere in this package.
     */
    public static void start(Activity activity, DeviceTipsType type, int resultCode) {
        Intent intent = new Intent(activity, ActivityAddDeviceTips.class);
        intent.putExtra("Type", type);
        activity.startActivityForResult(intent, resultCode);
    }

    /**
     * The field is cleared only when the dialog was showing, so a dialog already closed by its own
     * button stays referenced until the next dialog replaces it.
     */
    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void checkWifiAndConnect() {
        // Check if the phone is connected to the camera's wifi
        NetworkHelper networkHelper = new NetworkHelper(this);
        String ssid = networkHelper.getCurrentSSID();
        // The check uses only the current SSID, which searchAndConnect also reuses as the camera's
        // name.
        if (P2PDev.isCameraAp(ssid)) { // Connected
            showConnectingDialog();
            searchAndConnect(ssid);
        } else {
            dismissWaitDialog();
            // Both buttons close the dialog; only OK opens the system Wi-Fi settings under request
            // 1001, and the return from that screen reruns this check.
            waitDialog = new MessageDialog(this);
            MessageDialog dialog = waitDialog;
            dialog.setTitle(getString(R.string.note));
            dialog.setMessage(getString(R.string.tip_wifi_setting));
            dialog.addPositiveButton(getString(R.string.btn_ok), v -> {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 1001);
                waitDialog.dismiss();
            });
            dialog.addButton(getString(R.string.btn_cancel), v -> waitDialog.dismiss());
            waitDialog.show();
        }
    }

    private void showConnectingDialog() {
        dismissWaitDialog();

        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.tips_waiting));
        // Back or a touch outside cancels the dialog, and the cancel listener stops a connection
        // that has been started; before the search assigns p2pDev, a cancel only closes the
        // dialog.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        waitDialog = dialog;
        waitDialog.setOnCancelListener(dialogInterface -> {
            if (p2pDev != null) p2pDev.stopConn(true);
        });
        waitDialog.show();
    }

    private void searchAndConnect(String cameraSSID) {
        LanSearchManager lanSearchManager = new LanSearchManager(this);
        lanSearchManager.setOnSearchListener(result -> {
            // Takes the first id that DidChecker accepts and stops looking at that point.
            String did = null;
            for (SearchLAN_Result dev : result) {
                did = dev.getDevId();
                DidChecker didChecker = new DidChecker();
                if (didChecker.isValid(did)) { // Valid DID
                    break;
                }
            }

            // If the search returns no results, did stays null, so the connecting dialog is closed
            // and the user remains on this page.
            if (did != null && !did.isEmpty()) {
                p2pDev = new P2PDev();
                p2pDev.setCam_name(cameraSSID);
                p2pDev.setDev_id1(did);
                // The view password comes from a string resource, and assembleUID is called only
                // after the name, id and password are set.
                p2pDev.setView_pwd(getString(R.string.device_default_security_psw));
                p2pDev.assembleUID();
                // The listener is registered before startConn, and p2pDev is assigned before
                // either call, so onCallback can read it. Connection states come to AV listeners.
                p2pDev.regAVListener(connectionListener);
                p2pDev.regRecvIOCtrlListener(connectionListener);
                p2pDev.startConn(0);
            } else {
                dismissWaitDialog();
            }
        });
        lanSearchManager.startSearch();
    }

    /**
     * Only the connection state 5009 moves on, once. The device is handed to
     * com.velvalia.main.ActivityAddDeviceWifi, which is not the wizard class of the same name,
     * through its static field. That screen opens as request 101, and the listener unregisters so
     * the hand-off happens once.
     */
    private final P2PDevHandler connectionListener = new P2PDevHandler() {
        @Override
        public void onCallback(P2PDevData.Callback callback) {
            switch (callback.getCode()) {
                case 5009:
                    Log.d("P2P_DEBUG", "onCallback - P2PDev.CONN_INFO_CONNECTED");
                    com.velvalia.main.ActivityAddDeviceWifi.device = p2pDev;
                    Intent intent = new Intent(ActivityAddDeviceTips.this,
                            com.velvalia.main.ActivityAddDeviceWifi.class);
                    // The Intent carries no extras; the device reaches the next screen only
                    // through the static field set above, so that assignment must come before the
                    // screen starts.
                    startActivityForResult(intent, 101);
                    p2pDev.unregAVListener(connectionListener);
                    p2pDev.unregRecvIOCtrlListener(connectionListener);
                    dismissWaitDialog();
                    break;
                default:
                    Log.d("P2P_DEBUG", "onCallback - Other");
                    break;
            }
        }
    };
}
