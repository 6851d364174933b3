/*
 * Offers two ways to add a Wi-Fi camera: the tips flow, which joins the camera's own access point,
 * and a LAN scan dialog whose chosen device id is handed to the settings screen. Both run as
 * request 1002. A success is tagged add_method 1002 and passed to this screen's caller, and a
 * cancel carrying back_to_main is passed up so the chain unwinds; other results keep the screen
 * open.
 */
package com.pelvavik.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.luda.farmcam.R;
import com.velvalia.main.ActivitySetting;
import com.velvalia.main.DidScanDialog;

public class ActivityAddDeviceWifi extends Activity {
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ActivityAddDeviceWifi.class), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) return;
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // Added a new device
                data.putExtra("add_method", 1002);
                // Rewriting the index makes sure the caller always finds it: if the child result
                // lacks it, it arrives as -1.
                int index = data.getIntExtra("P2PDev_index", -1);
                data.putExtra("P2PDev_index", index);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED
                    && data.getBooleanExtra("back_to_main", false)) {
                // Back to main page
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        } else if (requestCode == 100) {
            // Results for request 100 are relayed unchanged, without an add_method tag.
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
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_wizard_page_add_device_wifi);

        // Add via Wi-Fi
        Button btnAddDeviceViaWifi = findViewById(R.id.btnAddDeviceViaWifi);
        btnAddDeviceViaWifi.setOnClickListener(view -> ActivityAddDeviceTips
                .start(ActivityAddDeviceWifi.this, ActivityAddDeviceTips.DeviceTipsType.WIFI_CAMERA,
                        1002));

        // Search for LAN devices
        Button btnAddDeviceViaLAN = findViewById(R.id.btnAddDeviceVaiLan);
        btnAddDeviceViaLAN.setOnClickListener(view -> {
            DidScanDialog lanSearchHelper = new DidScanDialog(ActivityAddDeviceWifi.this);
            // A boolean resource decides whether the scan dialog filters the ids it lists.
            lanSearchHelper.setFilterEnabled(getResources().getBoolean(R.bool.camera_did_filter_enable));
            lanSearchHelper.setOnDeviceSelectedListener(result -> {
                String did = result.getDevId();
                openSettingWithDid(1, did);
            });
            lanSearchHelper.search();
        });

        View ivBack = findViewById(R.id.imgBack);
        ivBack.setOnClickListener(view -> finish());
    }

    /**
     * layout_style 1 marks the LAN path; search_lan_did is added only for a non-null id, so the
     * extra may be absent.
     */
    private void openSettingWithDid(int layoutStyle, String did) {
        Intent intent = new Intent(ActivityAddDeviceWifi.this, ActivitySetting.class);
        intent.putExtra("action", "add_device");
        intent.putExtra("layout_style", layoutStyle);
        if (did != null) {
            intent.putExtra("search_lan_did", did);
        }
        startActivityForResult(intent, 1002);
    }
}
